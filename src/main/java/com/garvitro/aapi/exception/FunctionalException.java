package com.garvitro.aapi.exception;

/**
 * A failure the user can be told about, such as a file that cannot be read.
 */
public class FunctionalException extends Exception {

	private static final long serialVersionUID = 1L;

	public FunctionalException(String message) {
		super(message);
	}

	public FunctionalException(String message, Throwable cause) {
		super(message, cause);
	}
}
