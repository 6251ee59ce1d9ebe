/*
 * Stand-in for the Facebook SDK's SessionState: Facebook's sign-in service can't be had here.
 */
package com.facebook;

public enum SessionState {
	OPENED, OPENED_TOKEN_UPDATED, CLOSED
}
