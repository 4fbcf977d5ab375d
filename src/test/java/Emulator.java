import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet in MicroEmulator's Headless with the suite's descriptor, sends keys
 * and waits for states.
 */
final class Emulator {

	static MIDlet start(final String midletClass) {
		Headless.main(new String[] { "--propertiesjad", "FallingHeads.jad", "--appclassloader", "system", midletClass });
		waitFor("the MIDlet's start", () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass));
		return MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Starts FallingHeads, waits for the sound prompt and answers # (sound off): the main menu.
	 */
	static HeadsCanvas startGameAtMenu() {
		start("FallingHeads");
		waitForState(17);
		final HeadsCanvas canvas = canvas();
		canvas.keyPressed('#');
		waitForState(1);
		return canvas;
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static HeadsCanvas canvas() {
		waitFor("the game canvas", () -> current() instanceof HeadsCanvas);
		return (HeadsCanvas) current();
	}

	static void press(final HeadsCanvas canvas, final int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/**
	 * From the menu, a game in play or a finished one: starts a game through the menu with the
	 * given player-count key and holds Fire to dismiss the level's intro hint.
	 */
	static void newGame(final HeadsCanvas canvas, final char players) {
		if (FallingHeads.gameState == 4) {
			waitForGameOverPause(canvas);
			press(canvas, '0');
		}
		if (FallingHeads.gameState == 3) {
			press(canvas, '#');
		}
		canvas.menuIndex = 0;
		press(canvas, '5');
		press(canvas, players);
		dismissHint(canvas);
	}

	/**
	 * Waits the 30 game-over frames before which Fire and 0 are ignored.
	 */
	static void waitForGameOverPause(final HeadsCanvas canvas) {
		waitFor("the game-over pause", () -> getInt(canvas, "gameOverTicks") >= 30);
	}

	static void dismissHint(final HeadsCanvas canvas) {
		waitForState(3);
		canvas.keyPressed('5');
		waitFor("the hint to go", () -> !((Boolean) get(canvas, "showIntroHint")).booleanValue());
		canvas.keyReleased('5');
	}

	/**
	 * Puts a head of the given type (-1 an anvil) in the last slot, just above the bat.
	 */
	static void drop(final HeadsCanvas canvas, final int type) {
		((int[]) get(canvas, "headType"))[9] = type;
		((int[]) get(canvas, "headX"))[9] = canvas.catcher.posX + 4;
		((int[]) get(canvas, "headY"))[9] = (canvas.catcher.posY - 12) << 2;
		((int[]) get(canvas, "headActive"))[9] = 1;
	}

	/**
	 * Ends the turn in play by taking its lives.
	 */
	static void endTurn(final HeadsCanvas canvas) {
		set(canvas, "lives", Integer.valueOf(0));
		waitForState(4);
	}

	static int getInt(final Object target, final String name) {
		return ((Integer) get(target, name)).intValue();
	}

	static void waitForState(final int state) {
		waitFor("game state " + state, () -> FallingHeads.gameState == state);
	}

	static void waitFor(final String what, final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static Object get(final Object target, final String name) {
		try {
			final Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(final Object target, final String name, final Object value) {
		try {
			final Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

}
