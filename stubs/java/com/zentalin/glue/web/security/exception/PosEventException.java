package com.zentalin.glue.web.security.exception;

/** Stand-in for the framework's exception of the same name. */
public class PosEventException extends PosSecurityException {
	public PosEventException(String msg) {
		super(msg);
	}
}
