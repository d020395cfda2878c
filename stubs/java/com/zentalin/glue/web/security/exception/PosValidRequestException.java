package com.zentalin.glue.web.security.exception;

/** Stand-in for the framework's exception of the same name. */
public class PosValidRequestException extends PosSecurityException {
	public PosValidRequestException(String msg) {
		super(msg);
	}
}
