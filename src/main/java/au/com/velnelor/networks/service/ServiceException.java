/*
 * Checked exception for service failures; each constructor but the no-argument one writes its
 * message to the Android error log under tag HttpRequest.
 */
package au.com.velnelor.networks.service;

import android.util.Log;

public class ServiceException extends Exception {

	public ServiceException() {
		super();
	}

	public ServiceException(String detailMessage) {
		super(detailMessage);
		logErrorMessage(detailMessage);
	}

	public ServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		logErrorMessage(detailMessage);
	}

	public ServiceException(Throwable throwable) {
		super(throwable);
		logErrorMessage(throwable.getMessage());
	}

	/**
	 * Default helper to log error messages..
	 * 
	 * @param message
	 */
	private void logErrorMessage(String message) {
		// String.valueOf logs a null message as the text null.
		Log.e("HttpRequest", String.valueOf(message));
	}
}
