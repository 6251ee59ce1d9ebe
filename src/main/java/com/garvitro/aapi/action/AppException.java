/*
 * Checked exception whose message is a tag, optionally wrapping an underlying cause.
 */
package com.garvitro.aapi.action;

public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppException(String tag, Throwable ex) {
		super(tag, ex);
	}

	public AppException(String tag) {
		super(tag);
	}
}
