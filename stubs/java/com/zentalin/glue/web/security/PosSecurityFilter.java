package com.zentalin.glue.web.security;

import com.zentalin.glue.web.security.exception.PosLoginException;
import com.zentalin.glue.web.security.exception.PosPageAccessException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the framework's security filter. Init-params: excludeUrls (comma separated), useserviceId.
 * A request is let through when its URL is excluded, or when checkSSO gives a user, the session holds its
 * PosUser (loaded once) and isValidPage passes; any exception goes to handleException instead of the chain.
 */
public abstract class PosSecurityFilter implements Filter {
	protected PosMesDBSecurityLoader loader;
	private String[] excludeUrls;
	private String useserviceId;

	public void init(FilterConfig config) throws ServletException {
		String urls = config.getInitParameter("excludeUrls");
		if (urls != null)
			excludeUrls = urls.trim().split("\\s*,\\s*");
		useserviceId = config.getInitParameter("useserviceId");
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest httpReq = (HttpServletRequest) req;
		if (excludeUrls != null) {
			for (String url : excludeUrls) {
				if (isSkipUrl(httpReq.getRequestURI(), url)) {
					filterChain.doFilter(req, res);
					return;
				}
			}
		}
		try {
			String userNo = (String) checkSSO(req, res, filterChain);
			HttpSession session = httpReq.getSession();
			PosUser user = (PosUser) session.getAttribute("Security_User_Info");
			if (user == null) {
				user = loader.loadUser(httpReq, userNo);
				user.setClientIP(req.getRemoteAddr());
				session.setAttribute("Security_User_Info", user);
				log(user);
			}
			isValidPage(httpReq, user);
		} catch (Exception e) {
			try {
				handleException(e, req, res);
			} catch (Exception ex) {
				throw new ServletException(ex);
			}
			return;
		}
		filterChain.doFilter(req, res);
	}

	public abstract Object checkSSO(ServletRequest req, ServletResponse res, FilterChain filterChain)
			throws PosLoginException;

	protected abstract void isValidPage(HttpServletRequest req, PosUserIF user) throws PosPageAccessException;

	public abstract boolean handleException(Exception e, ServletRequest req, ServletResponse res) throws Exception;

	public abstract void log(PosUserIF user);

	protected String[] getExcludeUrls() {
		return excludeUrls;
	}

	protected String getUseserviceId() {
		return useserviceId;
	}

	protected boolean isSkipUrl(String uri, String pattern) {
		return uri.endsWith(pattern);
	}

	protected void goToPage(ServletRequest req, ServletResponse res, String page) throws Exception {
		req.getRequestDispatcher("/" + page).forward(req, res);
	}

	public void destroy() {
	}
}
