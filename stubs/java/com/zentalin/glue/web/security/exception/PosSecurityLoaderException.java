package com.zentalin.glue.web.security.exception;

/** Stand-in for the framework's exception of the same name. */
public class PosSecurityLoaderException extends PosSecurityException {
	public PosSecurityLoaderException(String msg) {
		super(msg);
	}

	public PosSecurityLoaderException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
