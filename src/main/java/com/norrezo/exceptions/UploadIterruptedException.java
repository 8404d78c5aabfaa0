/*
 * An unchecked exception with a message; FileEntity.writeTo throws it with "cancelled" or "paused"
 * when the file gets a command.
 */
package com.norrezo.exceptions;

/**
 * Thrown from inside a transfer's progress callback to stop the transfer once its task has been
 * cancelled. Unchecked, because progress callbacks declare no exceptions.
 */
public class UploadIterruptedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UploadIterruptedException(String errorText) {
		super(errorText);
	}

}
