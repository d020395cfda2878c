package com.zentalin.glue.web.security;

import java.util.List;

/** Stand-in for the framework's MES page. */
public class PosMesMenu extends PosMenu {
	public PosMesMenu(String pageID, List<String> service) {
		super(pageID, service);
	}

	/** This page when it is pageID, else curPage. */
	public PosMenuIF isPermitPage(String pageID, PosMenuIF curPage) {
		return this.pageID.equals(pageID) ? this : curPage;
	}
}
