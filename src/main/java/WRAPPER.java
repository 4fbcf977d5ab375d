/*
 * Routes startup and exit through a LicenseChecker: the first startApp runs its start step instead
 * of the game, and later calls run the game's startApp only while shuttingDown is false.
 * restartGame and exitGame clear that flag, then either restart the game or end the app.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends FallingHeads {

	private boolean started;
	private static boolean shuttingDown = false;

	/**
	 * Called from destroyApp; a WRAPPER instance runs the checker's exit step, while any other
	 * MIDlet is destroyed at once.
	 */
	public static void shutdown(MIDlet midlet) {
		if ((midlet instanceof WRAPPER)) {

			shuttingDown = true;
			LicenseChecker licenseChecker = new LicenseChecker(midlet);
			licenseChecker.setProductId("YOUR_APP_ID");
			licenseChecker.setWrapper((WRAPPER) midlet);
			licenseChecker.runOnExit();
		} else {
			midlet.notifyDestroyed();
		}
	}

	public final void exitGame() {
		shuttingDown = false;
		((WRAPPER) this).notifyDestroyed();
	}

	public void startApp() {

		if (this.started) {
			if (shuttingDown == true) return;
			try {
				super.startApp();
			} catch (Exception e) {
			}
		} else {
			shuttingDown = true;
			this.started = true;
			LicenseChecker licenseChecker = new LicenseChecker(this);
			licenseChecker.setProductId("YOUR_APP_ID");
			licenseChecker
					.setWrapper((WRAPPER) this);
			licenseChecker.runOnStart();
		}
	}

	/**
	 * Resets state first, so startApp repeats the game's first-call setup; failures are rethrown
	 * as Error.
	 */
	public final void restartGame() {
		shuttingDown = false;
		try {

			this.resetState();
		} catch (Exception e) {
			throw new Error(e.toString());
		}
		try {
			startApp();
		} catch (Exception e) {

			throw new Error(e.getMessage());
		}
	}

}
