/*
 * Follows startup through the splash to the sound prompt and into the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 1: splash, sound prompt, main menu.
 */
public class SplashTest {

	@Test
	public void splashLeadsThroughTheSoundPromptToTheMenu() {
		Emulator.start("FallingHeads");
		Emulator.waitForState(17);
		// The splash has gone through both images by the time the sound prompt shows.
		assertEquals(2, FallingHeads.splashIndex);
		final HeadsCanvas canvas = Emulator.canvas();
		// # answers the prompt with sound off, and the menu opens with the cursor on row 0.
		canvas.keyPressed('#');
		assertEquals(1, FallingHeads.gameState);
		assertFalse(FallingHeads.soundEnabled);
		assertEquals(0, canvas.menuIndex);
	}

}
