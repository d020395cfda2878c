package com.zentalin.glue.web.security;

import java.util.List;
import java.util.Locale;

/** Stand-in for the framework's logged in user. */
public interface PosUserIF {
	String getUserID();

	String getClientIP();

	Locale getLocale();

	List getMenu();
}
