/*
 * Servlet filter that records page visits. For each request it takes the JSP file name from the
 * request URI as the program id and logs it with the session user id, the Proxy-Client-IP header
 * and the URI. When that id matches the pageID parameter and does not start with an underscore, it
 * sends a pageConnLogging-service call through the business controller. Every failure in this work
 * is only logged, so the request always continues down the filter chain.
 */
package com.zentalin.glue.web.security.ext;

import com.zentalin.glue.biz.control.PosBizControlIF;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.web.security.PosUser;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 페이지 접속 로깅용 Filter
 * jsp Filter 방식
 * <filter>
 *   <filter-name>PageLogger</filter-name>
 *   <filter-class>com.zentalin.glue.web.security.ext.PageLogger</filter-class>
 * </filter>
 *
 * <filter-mapping>
 *   <filter-name>PageLogger</filter-name>
 *  <url-pattern>/*</url-pattern>
 * </filter-mapping>
 */
public class PageLogger implements Filter {

	/**
	 * PosServiceLog
	 */
	protected PosLog logger = PosLogFactory.getLogger(this.getClass());

	/**
	 * pageConnLogging 호출 함수.
	 *
	 * @param USER_ID
	 * @param PGM_ID
	 * @param CLIENT_IP
	 * @param REQUEST_URI
	 */
	public void pageConnLogging(String USER_ID,
            					 String PGM_ID,
            					 String CLIENT_IP,
           						 String REQUEST_URI) {

		// Builds a new context for each call, holding the four values under fixed keys plus a
		// ServiceName entry naming the service to run.
		PosContext ctx = new PosContext();
        ctx.put("USER_ID"   , USER_ID);
        ctx.put("PGM_ID"    , PGM_ID);
        ctx.put("CLIENT_IP" , CLIENT_IP );
        ctx.put("REQUEST_URI"  , REQUEST_URI);
        ctx.put("ServiceName","pageConnLogging-service");

        PosBizControlIF controller = PosBizProvider.getController();

        // Service failures are logged and swallowed here, so a failed log write never reaches
        // doFilter or its caller.
        try {
			controller.doAction(ctx);

		} catch (Exception e) {
			logger.logInfo("$$$$$$  PageLogger user definded doFilter : Service Exception Log Start");
			e.printStackTrace();
			logger.logInfo("$$$$$$  PageLogger user definded doFilter : Service Exception Log End");
		}
	}

	/* (Non Java-doc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	/* (Non Java-doc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain )
						throws IOException, ServletException
	{
		try {
			HttpServletRequest httpReq = (HttpServletRequest) req;
			HttpSession session = httpReq.getSession();
			// getSession() creates a session if the request has none, so every request passing
			// this filter ends up with one.
			PosUser user		= (PosUser) session.getAttribute("Security_User_Info");

			String pageId, req_uri, userIp, userid, pgmId;
			pageId  = req.getParameter("pageID");
			req_uri = httpReq.getRequestURI();
			userIp = httpReq.getHeader("Proxy-Client-IP");   // L7에서 Client IP 가져오기..

			if (user == null) userid = "NULL";
			else {
				userid = user.getUserID();
			}
			pgmId  = "";
			// Captures the path segment that ends in .jsp, without the extension. For
			// /app/menu/ABC010.jsp the first group is ABC010. A URI without .jsp leaves pgmId
			// empty.
			String pattern = "([^/]*)[.]jsp";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher( req_uri );

			if( m.find() ){
				pgmId = m.group(1);
			}

			logger.logInfo(	  "[PageLogger] Check userid : " 	+ userid
							+ ", pgmId : " 		+ pgmId
							+ ", userIp : "		+ userIp
							+ ", reqUri : "		+ req_uri );

			// 세션유효성 체크 시에는 Logging 하지 않는다.
			if( !pgmId.startsWith("_") ) {
		        // 페이지 ID 와 request_url 이 동일한 경우만 로깅
				if( pgmId.equals(pageId) ) {
					// An empty pgmId never equals a missing (null) pageID parameter, so non-JSP
					// requests without that parameter are not sent to the service.
					logger.logInfo(	  "[PageLogger] Logging userid : " 	+ userid
									+ ", pgmId : " 		+ pgmId
									+ ", userIp : "		+ userIp
									+ ", reqUri : "		+ req_uri);
					pageConnLogging( userid, pgmId, userIp, req_uri );
				}
			}

        } catch (Exception e) {
			logger.logInfo("$$$$$$  PageLogger user definded doFilter :  Exception Log Start");
			e.printStackTrace();
			logger.logInfo("$$$$$$  PageLogger user definded doFilter :  Exception Log End");
		}

        // This call sits outside the try, so the request proceeds even when the user lookup, URI
        // parsing or service call threw.
        filterChain.doFilter(req, res);
	}

	/* (Non Java-doc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {

	}

}
