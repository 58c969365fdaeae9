/*
 * Checked exception for login failures, built like the service exception: each constructor but the
 * no-argument one logs its message under tag HttpRequest.
 */
package au.com.velnelor.networks.service;

import android.util.Log;

public class ServiceLoginException extends Exception {

	public ServiceLoginException() {
		super();
	}

	public ServiceLoginException(String detailMessage) {
		super(detailMessage);
		logErrorMessage(detailMessage);
	}

	public ServiceLoginException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		logErrorMessage(detailMessage);
	}

	public ServiceLoginException(Throwable throwable) {
		super(throwable);
		// With only a cause, the cause's message is logged, which may be null.
		logErrorMessage(throwable.getMessage());
	}

	/**
	 * Default helper to log error messages..
	 * 
	 * @param message
	 */
	private void logErrorMessage(String message) {
		Log.e("HttpRequest", String.valueOf(message));
	}
}
