/*
 * Exception that carries only a message text, which its constructor passes unchanged to the
 * HttpApiException base.
 */
package com.norrezo.exceptions;

/**
 * Generic exception
 *
 */
public class HttpApiError extends HttpApiException {

	private static final long serialVersionUID = 1L;

	public HttpApiError(String errorText) {
		super(errorText);
	}

}
