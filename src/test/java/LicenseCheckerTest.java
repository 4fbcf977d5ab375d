/*
 * Exercises the descriptor-value parsers on trimmed, missing, malformed and mixed-case input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The descriptor's values for the wrapper's menu: the value, else the default.
 */
public class LicenseCheckerTest {

	@Test
	public void parseIntTakesTheValueElseTheDefault() {
		// parseInt trims the value first, so the leading space is accepted.
		assertEquals(927802, LicenseChecker.parseInt(" 927802", 1));
		// Calling trim on null throws, and the catch turns that into the default.
		assertEquals(1, LicenseChecker.parseInt(null, 1));
		// Integer.parseInt reads no hex prefix, so the default comes back.
		assertEquals(1, LicenseChecker.parseInt("0x00FF00", 1));
	}

	@Test
	public void parseBooleanTakesTheValueElseTheDefault() {
		assertFalse(LicenseChecker.parseBoolean("FALSE", true));
		assertTrue(LicenseChecker.parseBoolean("true", false));
		assertTrue(LicenseChecker.parseBoolean(null, true));
		// Only true and false are known words; yes falls back to the default.
		assertTrue(LicenseChecker.parseBoolean("yes", true));
	}

}
