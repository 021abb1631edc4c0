// Stand-in for the Play Store billing helper (see IabHelper): the result of one of its calls.
package game.kemco.billing.gplay.util;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	// the code the shop shows
	public String getAPI2ErrorMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message + " (" + response + ")";
	}
}
