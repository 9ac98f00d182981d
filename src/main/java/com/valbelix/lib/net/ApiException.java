package com.valbelix.lib.net;

/**
 * A request that failed: no readable answer, or an HTTP status other than success. The code is the
 * HTTP status where there was one, else -1.
 */
public class ApiException extends Exception {

	private final int code;

	public ApiException(String message) {
		this(message, -1);
	}

	public ApiException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
