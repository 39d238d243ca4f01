package com.briririx.connect;

/***
 * Exception thrown when parsing data fails.
 */
public class SearchDataParserException extends Exception {

	/**
	 * A fixed id keeps serialized instances readable after the class changes.
	 */
	private static final long serialVersionUID = -9203356568950430250L;

	/**
	 * Instantiates a new parser exception.
	 * 
	 * @param errorCode
	 *			the error code, used as message
	 * @param e
	 *			the cause
	 */
	public SearchDataParserException(String errorCode, Throwable e) {
		// The error code becomes the message returned by getMessage.
		super(errorCode, e);
	}
}
