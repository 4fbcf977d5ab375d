/**
 * Receives the outcome of a LicenseChecker task: onSuccess or onError, then onFinish.
 */
interface Callback {

	void onSuccess();

	void onError(Exception e);

	void onFinish();

}
