/**
 * Wraps an optional next callback: each event first updates the LicenseChecker's task state, then
 * is forwarded; without a next callback, errors go to showError instead.
 */
final class DelegatingCallback implements Callback {

	private final LicenseChecker app;
	private final Callback next;

	public DelegatingCallback(final LicenseChecker app, final Callback next) {
		this.app = app;
		this.next = next;
	}

	public final void onSuccess() {
		app.completeTask();
		if (next != null) {
			next.onSuccess();
		}
	}

	public final void onError(final Exception e) {
		app.completeTask();
		if (next != null) {
			next.onError(e);
		} else {
			app.showError(e);
		}
	}

	public final void onFinish() {
		app.finishTask();
		if (next != null) {
			next.onFinish();
		}
	}

}
