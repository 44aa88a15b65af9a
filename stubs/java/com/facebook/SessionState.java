/*
 * Stand-in for the Facebook SDK's SessionState (a sign-in service that is not rebuilt here):
 * the states that the app names, plus OPENED.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
