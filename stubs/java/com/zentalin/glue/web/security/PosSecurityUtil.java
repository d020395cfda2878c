package com.zentalin.glue.web.security;

import com.zentalin.glue.web.security.exception.PosValidRequestException;

/** Stand-in for the framework's request checks. */
public class PosSecurityUtil {
	/** A page id is letters, digits, '_' or '-'; none at all passes. */
	public static void checkPageID(String pageID) {
		if (pageID != null && !pageID.matches("[A-Za-z0-9_-]*"))
			throw new PosValidRequestException("Invalid pageID : " + pageID);
	}
}
