/*
 * HttpApiException subtype that holds only a message, passed as-is to the base constructor.
 */
package com.norrezo.exceptions;

public class HttpApiParseException extends HttpApiException {

	private static final long serialVersionUID = 1L;

	public HttpApiParseException(String errorText) {
		super(errorText);
	}

}
