/*
 * Carries a numeric error code for a failed lock opening, and builds its message from that code,
 * with the code added in brackets.
 */
package com.oblevex.justinmobile.sdk.exceptions;

/**
 * A failed lock opening. The code tells what failed; the message says it in words.
 */
public class SaltoException extends Exception {

	private final int errorCode;

	public SaltoException(int errorCode) {
		// For example, code 410 gives "The lock did not answer in time (410)".
		super(messageFor(errorCode) + " (" + errorCode + ")");
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	private static String messageFor(int errorCode) {
		switch (errorCode) {
			case 400:
				return "Connection to the lock failed";
			case 401:
				return "A lock opening is already running";
			case 402:
				return "The access key is malformed";
			case 403:
				return "Bluetooth is not available";
			case 404:
				return "Bluetooth permissions are missing";
			case 405:
				return "Bluetooth is off";
			case 406:
				return "The lock disconnected";
			case 408:
				return "No lock found";
			case 409:
				return "The lock service was not found";
			case 410:
				return "The lock did not answer in time";
			case 412:
				return "Unsupported lock protocol version";
			case 414:
				return "The lock refused the key";
			default:
				// Codes without their own case, such as 407 or 411, get this general text.
				return "Lock opening error";
		}
	}
}
