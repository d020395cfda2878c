/*
 * Builds the chain of filters declared in web.xml and runs mock requests through it to a servlet
 * that only marks the request "served". It also reads single values from the test database. The
 * filters are created and initialized on the first run and then kept in a static field. Every
 * later request, from any test, goes through those same instances.
 */
package com.privevex.glue.web.security;

import com.zentalin.glue.context.PosContext;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The filters as web.xml sets them up, in front of a page that marks the request "served"; and the database. */
public class WebApp {
	/**
	 * Null until the first run. After that it holds the filters in filter-mapping order.
	 */
	private static Filter[] filters;

	/** Runs the request through the filters of web.xml. */
	public static MockHttpServletResponse run(MockHttpServletRequest req) throws Exception {
		if (filters == null) {
			// The path is relative, so it depends on the working directory being the project root.
			Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("src/main/webapp/WEB-INF/web.xml"));
			Map<String, Filter> byName = new HashMap<>();
			NodeList defs = xml.getElementsByTagName("filter");
			for (int i = 0; i < defs.getLength(); i++) {
				Element def = (Element) defs.item(i);
				// The init-params of each filter definition become its config before init is
				// called.
				MockFilterConfig config = new MockFilterConfig(new MockServletContext(), text(def, "filter-name"));
				NodeList params = def.getElementsByTagName("init-param");
				for (int j = 0; j < params.getLength(); j++)
					config.addInitParameter(text(params.item(j), "param-name"), text(params.item(j), "param-value"));
				Filter filter = (Filter) Class.forName(text(def, "filter-class")).getDeclaredConstructor().newInstance();
				filter.init(config);
				byName.put(config.getFilterName(), filter);
			}
			// Chain order follows the filter-mapping elements. url-pattern is never read, so every
			// mapped filter sees every request. A filter mapped twice appears twice. A mapping
			// whose name has no definition leaves a null entry.
			NodeList maps = xml.getElementsByTagName("filter-mapping");
			filters = new Filter[maps.getLength()];
			for (int i = 0; i < filters.length; i++)
				filters[i] = byName.get(text(maps.item(i), "filter-name"));
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		// A request that a filter forwarded instead of passing on never reaches this servlet. The
		// response then carries the forwarded URL.
		new MockFilterChain(new HttpServlet() {
			protected void service(HttpServletRequest q, HttpServletResponse s) {
				q.setAttribute("served", true);
			}
		}, filters).doFilter(req, res);
		return res;
	}

	private static String text(Object element, String tag) {
		// Takes the first descendant element with the tag, trimmed. A missing tag makes item(0)
		// null and throws NullPointerException.
		return ((Element) element).getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/** The first column of the first row. */
	public static String query(String sql) throws Exception {
		// Opens a new connection for each query, using the jdbc.url from glue.properties. It
		// returns null when there are no rows.
		try (Connection con = DriverManager.getConnection(PosContext.getGlueProperty("jdbc.url"), "sa", "");
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
