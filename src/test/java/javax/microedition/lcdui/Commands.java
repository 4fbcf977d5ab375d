package javax.microedition.lcdui;

import java.util.Vector;

/**
 * Test helper: fires a screen's command as a user's press of it would.
 */
public final class Commands {

	public static void fire(final Displayable screen, final String label) {
		final Vector commands = screen.getCommands();
		for (int i = 0; i < commands.size(); i++) {
			final Command command = (Command) commands.elementAt(i);
			if (command.getLabel().equals(label)) {
				screen.getCommandListener().commandAction(command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

}
