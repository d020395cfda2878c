/*
 * Tests two page filters one at a time by calling doFilter directly with a MockFilterChain, which
 * has no servlet at the end. A request passes when the chain recorded it. The logger test reads
 * MES_PAGE_LOG through WebApp.query before and after, checking that only one of several requests
 * adds a row.
 */
package com.zentalin.glue.web.security.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privevex.glue.web.security.WebApp;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class PageFiltersTest {
	private static final String COUNT = "SELECT COUNT(*) FROM MES_PAGE_LOG";

	/** Whether the filter passed the request on. */
	private static boolean passes(Filter filter, String uri, String pageID) throws Exception {
		// Proxy-Client-IP is set on every request. The logger test expects this header, not the
		// remote address, as the client IP.
		MockHttpServletRequest req = new MockHttpServletRequest("GET", uri);
		if (pageID != null)
			req.addParameter("pageID", pageID);
		req.addHeader("Proxy-Client-IP", "10.1.2.3");
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(req, new MockHttpServletResponse(), chain);
		// MockFilterChain records the request only when a filter calls it, so null means the
		// request was stopped.
		return chain.getRequest() != null;
	}

	@Test
	public void pageIdCheckerRefusesMalformedPageId() throws Exception {
		// Letters, digits, "_" and "-" pass, and so does a request with no pageID.
		assertTrue(passes(new PageIdChecker(), "/ABC010.jsp", "ABC_01-x"));
		assertTrue(passes(new PageIdChecker(), "/ABC010.jsp", null));
		try {
			// fail() throws AssertionError, which the catch below doesn't catch, so the test fails
			// if no ServletException comes.
			passes(new PageIdChecker(), "/ABC010.jsp", "ABC010'--");
			fail();
		} catch (ServletException e) {
			assertNotNull(e.getCause());
		}
	}

	@Test
	public void pageLoggerLogsOnlyThePageOfTheUri() throws Exception {
		// Counted first, because the table keeps rows from other tests.
		int rows = Integer.parseInt(WebApp.query(COUNT));
		assertTrue(passes(new PageLogger(), "/app/ABC010.jsp", "ABC010"));
		// The newest row by LOG_ID must hold the page id, the IP from the header and the full URI.
		assertEquals("NULL ABC010 10.1.2.3 /app/ABC010.jsp", WebApp.query("SELECT CONCAT_WS(' ', USER_ID, PGM_ID, "
				+ "CLIENT_IP, REQUEST_URI) FROM MES_PAGE_LOG ORDER BY LOG_ID DESC LIMIT 1"));
		assertTrue(passes(new PageLogger(), "/app/ABC020.jsp", "ABC010"));
		assertTrue(passes(new PageLogger(), "/app/_ABC010.jsp", "_ABC010"));
		// a URI longer than its column fails the insert
		assertTrue(passes(new PageLogger(), "/" + "x".repeat(500) + "/ABC010.jsp", "ABC010"));
		assertEquals(rows + 1, Integer.parseInt(WebApp.query(COUNT)));
	}
}
