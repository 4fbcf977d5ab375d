/*
 * Checks that toggling vibrate and then choosing Exit writes the FHeads record store and ends the
 * FallingHeads MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 13: Exit from the menu saves the record and ends the MIDlet.
 */
public class ExitTest {

	@Test
	public void exitSavesTheRecordAndEndsTheMidlet() throws Exception {
		final HeadsCanvas canvas = Emulator.startGameAtMenu();
		// Vibrate starts on, so selecting row 5 turns it off before the exit.
		canvas.menuIndex = 5;
		Emulator.press(canvas, '5');
		assertFalse(FallingHeads.vibrateEnabled);
		canvas.menuIndex = 6;
		Emulator.press(canvas, '5');
		Emulator.waitFor("the MIDlet's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof FallingHeads));

		// Opening with create set to false throws if exiting never wrote the store.
		final RecordStore store = RecordStore.openRecordStore("FHeads", false);
		final byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// These fixed offsets tie the test to the record's byte layout; changing that layout means
		// changing them.
		assertEquals(0, record[70]);
		assertEquals(0, record[71]);
	}

}
