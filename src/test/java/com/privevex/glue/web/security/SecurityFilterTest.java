package com.privevex.glue.web.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.poscoict.glue.security.ext.sso.SapSSO;
import com.zentalin.glue.web.security.PosUser;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SecurityFilterTest {
	private static final String LOGINS = "SELECT COUNT(*) FROM MES_LOGIN_LOG WHERE USER_NO = '1001'";

	@BeforeClass
	public static void domain() {
		System.setProperty("Mes.Domain", "localhost");
	}

	static MockHttpServletRequest request(String uri, String... params) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", uri);
		for (int i = 0; i < params.length; i += 2)
			req.addParameter(params[i], params[i + 1]);
		return req;
	}

	@Test
	public void loginSetsCookieLogsAndLoadsUser() throws Exception {
		int logins = Integer.parseInt(WebApp.query(LOGINS));
		MockHttpServletRequest req = request("/ABC010.jsp", "USER_NO", "1001", "USER_PW", "mes1001", "pageID", "ABC010");
		MockHttpServletResponse res = WebApp.run(req);

		assertNotNull(req.getAttribute("served"));
		assertEquals("1001", SapSSO.decrypt(res.getCookie("_mesid").getValue()));
		assertEquals(logins + 1, Integer.parseInt(WebApp.query(LOGINS)));
		PosUser user = (PosUser) req.getSession().getAttribute("Security_User_Info");
		assertEquals("1", user.getUserID());
		assertEquals(2, user.getMenu().size());
		assertEquals(new Locale("ko"), req.getSession().getAttribute("UserUILocale"));
	}
}
