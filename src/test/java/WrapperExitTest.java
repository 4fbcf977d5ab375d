/*
 * Starts WRAPPER, waits for its first menu and calls shutdown, then checks that the next menu
 * offers community and then exit. It moves down one row and activates it to end the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 17: WRAPPER.shutdown shows the exit menu, whose Exit ends the MIDlet.
 */
public class WrapperExitTest {

	@Test
	public void shutdownShowsTheExitMenuWhoseExitEndsTheMidlet() {
		final WRAPPER wrapper = (WRAPPER) Emulator.start("WRAPPER");
		Emulator.waitFor("the start menu", () -> Emulator.current() instanceof MenuCanvas);
		final MenuCanvas start = (MenuCanvas) Emulator.current();
		WRAPPER.shutdown(wrapper);
		// The start screen is already a MenuCanvas, so the wait looks for a different screen
		// instead of for the type.
		Emulator.waitFor("the exit menu", () -> Emulator.current() != start);
		final MenuCanvas exit = (MenuCanvas) Emulator.current();
		final MenuItem[] rows = (MenuItem[]) Emulator.get(exit, "items");
		assertEquals(2, rows.length);
		assertEquals("cmd:community", rows[0].getCmd());
		assertEquals("cmd:exit", rows[1].getCmd());

		// From the first row, one KEY_NUM8 press reaches exit and KEY_NUM5 activates it.
		exit.keyPressed(Canvas.KEY_NUM8);
		exit.keyPressed(Canvas.KEY_NUM5);
		Emulator.waitFor("the MIDlet's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
	}

}
