import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 8 and 11: a placing score goes through the Top Score form into the table and the record
 * store, which the next start reads back with the sound and vibrate flags.
 */
public class HighScoreTest {

	@Test
	public void aPlacingScoreIsNamedSavedAndReadBackOnTheNextStart() throws Exception {
		final HeadsCanvas canvas = Emulator.startGameAtMenu();
		canvas.menuIndex = 5;
		Emulator.press(canvas, '5');
		assertFalse(FallingHeads.vibrateEnabled);

		Emulator.newGame(canvas, '1');
		// ties do not place: 800 is beaten only by a higher score, so 800 takes the third slot
		FallingHeads.pendingScore = 800;
		Emulator.endTurn(canvas);
		Emulator.waitForGameOverPause(canvas);
		Emulator.press(canvas, '5');
		Emulator.waitFor("the Top Score form", () -> Emulator.current() instanceof Form);
		final Form form = (Form) Emulator.current();
		assertEquals("Top Score", form.getTitle());
		((TextField) form.get(2)).setString("Tester");
		((ChoiceGroup) form.get(3)).setSelectedFlags(new boolean[] { false });
		Commands.fire(form, "Ok");

		assertEquals(1, FallingHeads.gameState);
		assertEquals(800, FallingHeads.highScores[1]);
		assertEquals(800, FallingHeads.highScores[2]);
		assertEquals(600, FallingHeads.highScores[3]);
		assertEquals(400, FallingHeads.highScores[4]);
		assertEquals("Tester    ", FallingHeads.highScoreNames[2]);
		final RecordStore store = RecordStore.openRecordStore("FHeads", false);
		assertEquals(73, store.getRecord(1).length);
		store.closeRecordStore();

		// the next start: fresh tables in memory, then the record read at start
		FallingHeads.highScores = new int[5];
		FallingHeads.highScoreNames = new String[5];
		FallingHeads.vibrateEnabled = true;
		FallingHeads.splashIndex = 0;
		final FallingHeads midlet = (FallingHeads) org.microemu.MIDletBridge.getCurrentMIDlet();
		midlet.resetState();
		midlet.startApp();
		Emulator.waitFor("the saved table", () -> FallingHeads.highScores[4] == 400);
		assertEquals(1000, FallingHeads.highScores[0]);
		assertEquals(800, FallingHeads.highScores[2]);
		assertEquals("Tester    ", FallingHeads.highScoreNames[2]);
		assertEquals("HighScorer", FallingHeads.highScoreNames[4]);
		assertFalse(FallingHeads.vibrateEnabled);
		assertFalse(FallingHeads.soundEnabled);
	}

}
