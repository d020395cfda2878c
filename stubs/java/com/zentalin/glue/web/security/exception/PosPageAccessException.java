package com.zentalin.glue.web.security.exception;

/** Stand-in for the framework's exception of the same name. */
public class PosPageAccessException extends PosSecurityException {
	public PosPageAccessException(String msg) {
		super(msg);
	}

	public PosPageAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
