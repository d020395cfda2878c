package com.zentalin.glue.web.security;

import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the framework's DB security loader: loads the user's pages (userMenu-service), then runs
 * userInfo-service, whose activity puts the PosUser in the context.
 */
public class PosMesDBSecurityLoader {
	public PosUser loadUser(HttpServletRequest req, String userNo) {
		PosContext ctx = new PosContext(req.getSession());
		ctx.putAll(req.getParameterMap());
		ctx.put("user_id", userNo);
		ctx.put("isByPass", Boolean.toString(req.getParameter("USER_PW") == null));
		PosBizControlIF controller = PosBizProvider.getController();
		try {
			ctx.put("ServiceName", "userMenu-service");
			controller.doAction(ctx);
			ctx.put("root_menu_list", toMenus((PosRowSet) ctx.get("USER_PAGES")));
			ctx.put("ServiceName", "userInfo-service");
			controller.doAction(ctx);
		} catch (Exception e) {
			throw new PosSecurityLoaderException(e.getMessage(), e);
		}
		return (PosUser) ctx.get("PosUser");
	}

	/** One PosMesMenu a PAGE_ID, with the SERVICE_NAMEs of its rows (null when it has none). */
	private List<PosMenuIF> toMenus(PosRowSet rows) {
		Map<String, List<String>> pages = new LinkedHashMap<>();
		while (rows.hasNext()) {
			PosRow row = rows.next();
			String pageID = (String) row.getAttribute("PAGE_ID");
			String service = (String) row.getAttribute("SERVICE_NAME");
			if (!pages.containsKey(pageID))
				pages.put(pageID, service == null ? null : new ArrayList<>());
			if (service != null)
				pages.get(pageID).add(service);
		}
		List<PosMenuIF> menus = new ArrayList<>();
		pages.forEach((pageID, services) -> menus.add(new PosMesMenu(pageID, services)));
		return menus;
	}
}
