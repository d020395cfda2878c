package com.zentalin.glue.web.security;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Stand-in for the framework's user: its id, pages (PosMenuIF), client IP, other info and locale. */
public class PosUser implements PosUserIF {
	private final String userID;
	private final List menu;
	private String clientIP;
	private final Map extInfo;
	private final Locale locale;

	public PosUser(String userID, List menu, String clientIP, Map extInfo, Locale locale) {
		this.userID = userID;
		this.menu = menu;
		this.clientIP = clientIP;
		this.extInfo = extInfo;
		this.locale = locale;
	}

	public String getUserID() {
		return userID;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public Locale getLocale() {
		return locale;
	}

	public List getMenu() {
		return menu;
	}
}
