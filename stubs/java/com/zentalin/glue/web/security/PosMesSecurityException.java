package com.zentalin.glue.web.security;

import com.zentalin.glue.web.security.exception.PosSecurityException;

/** Stand-in for the framework's exception of the same name. */
public class PosMesSecurityException extends PosSecurityException {
	public PosMesSecurityException(String msg) {
		super(msg);
	}
}
