import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10: pause and resume; the menu offers Continue, which resumes the game.
 */
public class PauseTest {

	@Test
	public void pausedGameResumesThroughContinue() {
		final HeadsCanvas canvas = Emulator.startGameAtMenu();
		Emulator.newGame(canvas, '1');
		final FallingHeads midlet = (FallingHeads) org.microemu.MIDletBridge.getCurrentMIDlet();
		final Thread loop = (Thread) Emulator.get(midlet, "gameThread");
		midlet.pauseApp();
		assertEquals(16, FallingHeads.gameState);
		midlet.startApp();
		assertEquals(1, FallingHeads.gameState);
		// the paused game loop ends; only the new one runs
		Emulator.waitFor("the paused loop to end", () -> !loop.isAlive());
		assertTrue(canvas.continueAvailable);
		assertEquals(-1, canvas.menuIndex);
		// the Continue row takes part in the wrap
		Emulator.press(canvas, '2');
		assertEquals(6, canvas.menuIndex);
		Emulator.press(canvas, '8');
		assertEquals(-1, canvas.menuIndex);
		Emulator.press(canvas, '5');
		assertEquals(3, FallingHeads.gameState);

		canvas.hideNotify();
		assertEquals(16, FallingHeads.gameState);
		canvas.showNotify();
		assertEquals(1, FallingHeads.gameState);
		Emulator.press(canvas, '5');
		assertEquals(3, FallingHeads.gameState);

		Emulator.press(canvas, '#');
		assertEquals(1, FallingHeads.gameState);
		assertEquals(-1, canvas.menuIndex);
		Emulator.press(canvas, '5');
		assertEquals(3, FallingHeads.gameState);
		Emulator.waitFor("frames in play", () -> Emulator.getInt(canvas, "levelTimer") > 2);
	}

}
