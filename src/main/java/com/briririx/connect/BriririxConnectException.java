package com.briririx.connect;

import com.briririx.connect.errorhandling.Error;

/**
 * Exception specific to the connect service.
 */
public class BriririxConnectException extends Exception {
	/**
	 * The error this exception carries, fixed at construction and returned by getError.
	 */
	private final Error mError;

	/**
	 * Instantiates a new exception.
	 * 
	 * @param error the error
	 */
	public BriririxConnectException(Error error) {
		mError = error;
	}

	/**
	 * Instantiates a new exception.
	 * 
	 * @param error the error
	 * @param e the exception
	 */
	public BriririxConnectException(Error error, Exception e) {
		// The wrapped exception becomes the cause, so it appears in the stack trace.
		super(e);
		mError = error;
	}

	/**
	 * Gets the error object associated with the exception.
	 * 
	 * @return the error
	 */
	public Error getError() {
		return mError;
	}
}
