/*
 * Runs the security filters end to end. Each test builds a POST request, sends it through WebApp's
 * filter chain, and checks whether the request reached the page or was forwarded to the login page
 * with a message. Some tests also check the session (the loaded user and the locale) and the
 * login-log table. Every request gets its own new session, so each one starts logged out. The
 * database is shared across tests, so log counts are read before a run and compared after it,
 * never checked as fixed numbers.
 */
package com.privevex.glue.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.poscoict.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.web.security.PosMesSecurityException;
import com.zentalin.glue.web.security.PosUser;
import com.zentalin.glue.web.security.exception.PosEventException;
import com.zentalin.glue.web.security.exception.PosLoginException;
import com.zentalin.glue.web.security.exception.PosPageAccessException;
import com.zentalin.glue.web.security.exception.PosSecurityLoaderException;
import com.zentalin.glue.web.security.exception.PosValidRequestException;

import java.nio.charset.StandardCharsets;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SecurityFilterTest {
	/**
	 * Counts login-log rows for user 1001. Tests read it before and after a run, so other tests'
	 * logins don't change the result.
	 */
	private static final String LOGINS = "SELECT COUNT(*) FROM MES_LOGIN_LOG WHERE USER_NO = '1001'";
	/**
	 * Forward URLs expected from the filter. getForwardedUrl is compared with them character for
	 * character, so the message text must match exactly.
	 */
	private static final String LOGIN_FAILED = "/login.jsp?errMsg=Login에 실패했습니다.";
	private static final String NO_PAGE = "/login.jsp?errMsg=권한이 없는 Page에 접근하였습니다.";
	private static final String NO_USER = "/login.jsp?errMsg=User 또는 Menu정보를 가져오지 못함!!!";

	@BeforeClass
	public static void domain() {
		// Set once for the class, before any test sends a request through the filters.
		System.setProperty("Mes.Domain", "localhost");
	}

	/**
	 * The varargs alternate name and value, so ("USER_NO", "1001") adds USER_NO=1001. An odd count
	 * makes the last name read past the end of the array.
	 */
	static MockHttpServletRequest request(String uri, String... params) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", uri);
		for (int i = 0; i < params.length; i += 2)
			req.addParameter(params[i], params[i + 1]);
		return req;
	}

	@Test
	public void loginSetsCookieLogsAndLoadsUser() throws Exception {
		// The database keeps rows between tests, so the test counts before the run and compares
		// after it.
		int logins = Integer.parseInt(WebApp.query(LOGINS));
		MockHttpServletRequest req = request("/ABC010.jsp", "USER_NO", "1001", "USER_PW", "mes1001", "pageID", "ABC010");
		MockHttpServletResponse res = WebApp.run(req);

		// Only the servlet at the end of the chain sets "served", so a non-null value means every
		// filter passed the request on.
		assertNotNull(req.getAttribute("served"));
		// The _mesid cookie carries the user number encrypted with SapSSO, and decrypting it gives
		// back "1001".
		assertEquals("1001", SapSSO.decrypt(res.getCookie("_mesid").getValue()));
		assertEquals(logins + 1, Integer.parseInt(WebApp.query(LOGINS)));
		PosUser user = (PosUser) req.getSession().getAttribute("Security_User_Info");
		// The user ID expected from the loaded data is "1", which differs from the user number
		// "1001" that was logged in with.
		assertEquals("1", user.getUserID());
		assertEquals(2, user.getMenu().size());
		// No language parameter was sent, and "ko" is the locale the session is expected to get.
		assertEquals(new Locale("ko"), req.getSession().getAttribute("UserUILocale"));
	}

	/** Where the request was forwarded, or "served" when it reached the page. */
	private static String outcome(MockHttpServletRequest req) throws Exception {
		// The run must happen first, because "served" is only set during it. A run that neither
		// forwards nor serves gives null.
		String forwarded = WebApp.run(req).getForwardedUrl();
		return req.getAttribute("served") != null ? "served" : forwarded;
	}

	@Test
	public void wrongPasswordUnknownUserAndNoCredentialsGoToLoginPage() throws Exception {
		// Cases in order: wrong password, unknown user, no credentials at all, and a user number
		// with "|" appended.
		assertEquals(LOGIN_FAILED, outcome(request("/ABC010.jsp", "USER_NO", "1001", "USER_PW", "bad", "pageID", "ABC010")));
		assertEquals(LOGIN_FAILED, outcome(request("/ABC010.jsp", "USER_NO", "9999", "USER_PW", "x", "pageID", "ABC010")));
		assertEquals(LOGIN_FAILED, outcome(request("/ABC010.jsp", "pageID", "ABC010")));
		assertEquals(LOGIN_FAILED, outcome(request("/ABC010.jsp", "USER_NO", "1001|x", "USER_PW", "bad", "pageID", "ABC010")));
	}

	@Test
	public void mesCookieLetsInWithoutPasswordAndLogsAgain() throws Exception {
		int logins = Integer.parseInt(WebApp.query(LOGINS));
		MockHttpServletRequest req = request("/ABC010.jsp", "pageID", "ABC010", "language", "en");
		// A cookie like the one a login sets, with no USER_PW. The filter must accept it and write
		// another login-log row.
		req.setCookies(new javax.servlet.http.Cookie("_mesid", SapSSO.encrypt("1001")));
		assertEquals("served", outcome(req));
		assertEquals(logins + 1, Integer.parseInt(WebApp.query(LOGINS)));
		// The language parameter "en" replaces the session locale.
		assertEquals(new Locale("en"), req.getSession().getAttribute("UserUILocale"));
	}

	@Test
	public void sapSsoLetsInWithoutPassword() throws Exception {
		// MYSAPSSO2 carries the encrypted user number.
		MockHttpServletRequest req = request("/ABC010.jsp", "MYSAPSSO2", SapSSO.encrypt("1001"), "pageID", "ABC010");
		assertEquals("served", outcome(req));
		assertNotNull(req.getSession().getAttribute("Security_User_Info"));
		// The same parameter carrying the plain user number, not encrypted, must not log in.
		assertEquals(LOGIN_FAILED, outcome(request("/ABC010.jsp", "MYSAPSSO2", "1001", "pageID", "ABC010")));
	}

	@Test
	public void expiredUserIsRefused() throws Exception {
		MockHttpServletRequest req = request("/ABC010.jsp", "USER_NO", "1002", "USER_PW", "mes1002", "pageID", "ABC010");
		// A known user with the right password can still be refused at loading time, and then no
		// user is stored in the session.
		assertEquals(NO_USER, outcome(req));
		assertNull(req.getSession().getAttribute("Security_User_Info"));
	}

	@Test
	public void pageAndServiceMustBeTheUsers() throws Exception {
		// A page that is not in the user's menu.
		assertEquals(NO_PAGE, outcome(request("/XYZ999.jsp", "USER_NO", "1001", "USER_PW", "mes1001", "pageID", "XYZ999")));
		// A service that is not listed for the page.
		assertEquals(NO_PAGE, outcome(request("/ABC010.jsp", "USER_NO", "1001", "USER_PW", "mes1001", "pageID", "ABC010",
				"ServiceName", "nope")));
		// No pageID at all is refused.
		assertEquals(NO_PAGE, outcome(request("/ABC010.jsp", "USER_NO", "1001", "USER_PW", "mes1001")));
		// A service that is listed for ABC010 passes.
		assertEquals("served", outcome(request("/ABC010.jsp", "USER_NO", "1001", "USER_PW", "mes1001", "pageID", "ABC010",
				"ServiceName", "abc010-save")));
		// A .do request with ServiceName and no pageID is expected to pass.
		assertEquals("served", outcome(request("/x.do", "USER_NO", "1001", "USER_PW", "mes1001", "ServiceName", "ABC020")));
		// Here pageID and ServiceName come only in the multipart body, so the filter must read the
		// body to allow or refuse them.
		assertEquals("served", outcome(multipart("pageID", "ABC010", "ServiceName", "abc010-search")));
		assertEquals(NO_PAGE, outcome(multipart("pageID", "ABC010", "ServiceName", "nope")));
		// The login page itself passes with no credentials.
		assertEquals("served", outcome(request("/login.jsp")));
	}

	/**
	 * The credentials are ordinary parameters and the given fields go only into the body. The URI
	 * is always /ABC010.jsp.
	 */
	private static MockHttpServletRequest multipart(String... fields) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ABC010.jsp") {
			public String getContentType() { // setContentType needs spring-web
				return "multipart/form-data; boundary=B";
			}
		};
		req.addParameter("USER_NO", "1001");
		req.addParameter("USER_PW", "mes1001");
		// Each pair becomes one part. ("pageID", "ABC010") gives --B, CRLF, Content-Disposition:
		// form-data; name="pageID", a blank line, then ABC010. The closing --B-- must use the same
		// boundary B as the content type.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			body.append("--B\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n")
					.append(fields[i + 1]).append("\r\n");
		req.setContent(body.append("--B--\r\n").toString().getBytes(StandardCharsets.UTF_8));
		return req;
	}

	@Test
	public void handleExceptionSendsEachTypeToItsPage() throws Exception {
		// Pairs each exception type with the forward URL expected for it. Null means
		// handleException forwards nowhere.
		Object[][] cases = {
				{ new PosEventException("e"), "/login.jsp?errMsg=Button에 대한 권한 없음!!!" },
				{ new PosPageAccessException("e"), NO_PAGE },
				{ new PosValidRequestException("e"), "/login.jsp?errMsg=보안에 위반되는 Request Parameter!!!" },
				{ new PosSecurityLoaderException("e"), NO_USER },
				{ new PosLoginException("e"), LOGIN_FAILED },
				{ new PosMesSecurityException("e"), null } };
		for (Object[] c : cases) {
			// A new response for each case, so an earlier case's forwarded URL can't carry over.
			MockHttpServletResponse res = new MockHttpServletResponse();
			// Called directly on a new filter that was never initialized, with no chain involved.
			new PRIVEVEXMesSecurityFilter().handleException((Exception) c[0], new MockHttpServletRequest(), res);
			assertEquals(c[1], res.getForwardedUrl());
		}
	}
}
