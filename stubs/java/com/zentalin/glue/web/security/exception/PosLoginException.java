package com.zentalin.glue.web.security.exception;

/** Stand-in for the framework's exception of the same name. */
public class PosLoginException extends PosSecurityException {
	public PosLoginException(String msg) {
		super(msg);
	}
}
