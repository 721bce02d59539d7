/*
 * Immutable. isSuccess compares the code with IabHelper.OK, so every other code, USER_CANCELED
 * included, counts as a failure; toString puts the message before the code.
 */
package com.evtetec.Mickey_Google.Net.Goog.Purchasing.util;

// Outcome of a billing operation: the billing response code (0 is OK) and a message.
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
