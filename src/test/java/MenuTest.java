/*
 * Drives the main menu on a single shared canvas: cursor movement with wrap, the vibrate toggle,
 * and the info states that each return to state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 2 and 3: the main menu and its info screens.
 */
public class MenuTest {

	/**
	 * Started only once and shared by both tests, so each test leaves the menu state that the next
	 * one starts from.
	 */
	private static HeadsCanvas canvas;

	private static HeadsCanvas menu() {
		if (canvas == null) {
			canvas = Emulator.startGameAtMenu();
		}
		return canvas;
	}

	/**
	 * Sets the cursor directly and then presses Fire ('5'), which skips the key-by-key movement.
	 */
	private static void select(final int index) {
		menu().menuIndex = index;
		Emulator.press(canvas, '5');
	}

	@Test
	public void upAndDownMoveWithWrapAndVibrateToggles() {
		menu().menuIndex = 0;
		Emulator.press(canvas, '8');
		assertEquals(1, canvas.menuIndex);
		// From 1, one up gives 0 and a second up wraps to the last row, 6, so the menu has seven
		// rows.
		Emulator.press(canvas, '2');
		Emulator.press(canvas, '2');
		assertEquals(6, canvas.menuIndex);
		Emulator.press(canvas, '8');
		assertEquals(0, canvas.menuIndex);

		// Holds the canvas's own array, so the same reference reflects each toggle below.
		final String[] labels = (String[]) Emulator.get(canvas, "menuLabels");
		assertTrue(FallingHeads.vibrateEnabled);
		assertEquals("Vibrate: On", labels[5]);
		select(5);
		assertFalse(FallingHeads.vibrateEnabled);
		assertEquals("Vibrate: Off", labels[5]);
		select(5);
		assertTrue(FallingHeads.vibrateEnabled);
		assertEquals("Vibrate: On", labels[5]);
	}

	/**
	 * Fire (5) moves helpPage on from 0 to 5, and the sixth press leaves state 11 for the menu.
	 */
	@Test
	public void helpHasSixPagesAndCreditsAndTopScoresGoBack() {
		select(1);
		assertEquals(11, FallingHeads.gameState);
		for (int page = 1; page < 6; page++) {
			Emulator.press(canvas, '5');
			assertEquals(page, ((Integer) Emulator.get(canvas, "helpPage")).intValue());
		}
		Emulator.press(canvas, '5');
		assertEquals(1, FallingHeads.gameState);

		select(3);
		assertEquals(12, FallingHeads.gameState);
		Emulator.press(canvas, '5');
		assertEquals(1, FallingHeads.gameState);

		select(2);
		assertEquals(10, FallingHeads.gameState);
		// State 10 is left with # here, not with Fire.
		Emulator.press(canvas, '#');
		assertEquals(1, FallingHeads.gameState);
	}

}
