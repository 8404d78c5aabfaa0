/*
 * A checked exception that carries only a message text, so callers must catch it or declare it.
 */
package com.norrezo.exceptions;

/**
 * Base of the errors the HTTP layer reports (HttpApiError, HttpApiParseException). It is checked,
 * so every RestClientV1 call declares it.
 */
public class HttpApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpApiException(String errorText) {
		super(errorText);
	}

}
