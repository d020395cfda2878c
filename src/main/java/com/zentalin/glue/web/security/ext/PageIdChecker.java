/*
 * Servlet filter that logs who asked for a page and then requires the request's pageID parameter
 * to pass PosSecurityUtil.checkPageID before the request goes on. A logging failure is only
 * logged, but a failed check ends the request with a ServletException, and the rest of the filter
 * chain is never called.
 */
package com.zentalin.glue.web.security.ext;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.web.security.PosSecurityUtil;
import com.zentalin.glue.web.security.PosUser;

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
 * 페이지 ID 체크용 Filter
 * <filter>
 *	<filter-name>PageIdChecker</filter-name>
 *	<filter-class>com.zentalin.glue.web.security.ext.PageIdChecker</filter-class>
 * </filter>
 *
 * <filter-mapping>
 *   <filter-name>PageIdChecker</filter-name>
 *  <url-pattern>/*</url-pattern>
 * </filter-mapping>
 */
public class PageIdChecker implements  Filter
{
	/**
	 * PosServiceLog
	 */
	protected PosLog logger = PosLogFactory.getLogger(this.getClass());

	/* (Non Java-doc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	/* (Non Java-doc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain)
			throws IOException, ServletException {

		try {
			HttpServletRequest httpReq = (HttpServletRequest) req;
			// getSession() creates a session when none exists, so the attribute lookup always has
			// a session to read. A non-HTTP request fails the cast above and lands in the catch,
			// which only logs it.
			HttpSession session = httpReq.getSession();
			PosUser user		= (PosUser) session.getAttribute("Security_User_Info");

			String pageId, req_uri, userIp, userid, pgmId;
			pageId  = req.getParameter("pageID");
			req_uri = httpReq.getRequestURI();
			userIp = httpReq.getHeader("Proxy-Client-IP");   // L7에서 Client IP 가져오기..

			// A missing session user is logged as the literal text NULL rather than a null
			// reference.
			if (user == null) userid = "NULL";
			else {
				userid = user.getUserID();
			}
			// pgmId is never filled in here, so it always logs as an empty value.
			pgmId  = "";

			logger.logInfo(	  "[PageIdChecker] Check userid : " 	+ userid
							+ ", pgmId : " 		+ pgmId
							+ ", userIp : "		+ userIp
							+ ", reqUri : "		+ req_uri
							+ ", pageId : "		+ pageId);

		} catch (Exception e) {
			logger.logInfo("$$$$$$  PageIdChecker user definded doFilter :  Exception Log Start");
			e.printStackTrace();
			logger.logInfo("$$$$$$  PageIdChecker user definded doFilter :  Exception Log End");
		}

		// This runs whether or not the logging block succeeded. Any exception from the check is
		// wrapped in a ServletException, so the request stops here and never reaches the chain
		// call.
		try {
			PosSecurityUtil.checkPageID( req.getParameter("pageID") );
		} catch (Exception e) {
			logger.logInfo("[PageIdChecker] Page ID check failed : " + e.getMessage());
			throw new ServletException(e);
		}

		filterChain.doFilter(req, res);
	}

	public void destroy() {
	}
}
