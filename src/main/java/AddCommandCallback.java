/*
 * Callback that adds the stored command to the LicenseChecker when a task succeeds and passes any
 * error to its reportError; finishing does nothing.
 */
import javax.microedition.lcdui.Command;

final class AddCommandCallback implements Callback {

	private final LicenseChecker app;
	private final Command command;

	public AddCommandCallback(final LicenseChecker app, final Command command) {
		this.app = app;
		this.command = command;
	}

	public final void onSuccess() {
		app.addCommand(command);
	}

	public final void onError(final Exception e) {
		app.reportError(e);
	}

	public final void onFinish() {
	}

}
