package com.zentalin.glue.web.security;

import java.util.List;

/** Stand-in for the framework's page: its id and services, and the page of the current request. */
public class PosMenu implements PosMenuIF {
	private static final ThreadLocal<PosMenuIF> curPage = new ThreadLocal<>();
	protected final String pageID;
	private final List<String> service;

	public PosMenu(String pageID, List<String> service) {
		this.pageID = pageID;
		this.service = service;
	}

	public List<String> getService() {
		return service;
	}

	public static void setCurPage(PosMenuIF page) {
		curPage.set(page);
	}

	public static PosMenuIF getCurPage() {
		return curPage.get();
	}
}
