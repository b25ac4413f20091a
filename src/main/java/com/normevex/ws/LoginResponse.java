/*
 * Immutable result of a login attempt: a success flag, the session token and how many seconds the
 * token stays valid, all fixed when constructed.
 */
package com.normevex.ws;

public class LoginResponse {

	private final boolean success;
	private final String token;
	private final long validityInSeconds;
	
	public LoginResponse(boolean success, String token, long validityInSeconds) {
		this.success = success;
		this.token = token;
		this.validityInSeconds = validityInSeconds;
	}

	public final boolean isSuccess() {
		return success;
	}

	public final String getToken() {
		return token;
	}

	public final long getValidityInSeconds() {
		return validityInSeconds;
	}

}
