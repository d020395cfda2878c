package com.zentalin.glue.web.security.exception;

/** Stand-in for the framework's security exception, which the others extend. */
public class PosSecurityException extends RuntimeException {
	public PosSecurityException(String msg) {
		super(msg);
	}

	public PosSecurityException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
