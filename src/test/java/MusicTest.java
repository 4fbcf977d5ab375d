/*
 * Answers the sound prompt with sound on and checks that a started game has a MIDI player in the
 * STARTED state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 12: with sound on, the game music plays from /res/sounds/.
 */
public class MusicTest {

	@Test
	public void soundOnPlaysTheGameMusic() {
		Emulator.start("FallingHeads");
		Emulator.waitForState(17);
		final HeadsCanvas canvas = Emulator.canvas();
		// The * key chooses sound on, where the helper's # chooses sound off; the menu's row 4
		// label shows the choice.
		canvas.keyPressed('*');
		assertEquals(1, FallingHeads.gameState);
		assertTrue(FallingHeads.soundEnabled);
		assertEquals("Sound: On", ((String[]) Emulator.get(canvas, "menuLabels"))[4]);

		Emulator.newGame(canvas, '1');
		// musicPlayer stays null until play creates it, so it is checked for null before its state
		// is read.
		Emulator.waitFor("the game music", () -> Emulator.get(canvas, "musicPlayer") != null
				&& ((Player) Emulator.get(canvas, "musicPlayer")).getState() == Player.STARTED);
		assertEquals("audio/midi", ((Player) Emulator.get(canvas, "musicPlayer")).getContentType());
	}

}
