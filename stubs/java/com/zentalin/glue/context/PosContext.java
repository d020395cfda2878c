package com.zentalin.glue.context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpSession;

/** Stand-in for the framework's context: the values of one action, and the session it was made for. */
public class PosContext extends HashMap<String, Object> {
	private static Properties glue;
	private HttpSession session;

	public PosContext() {
	}

	public PosContext(HttpSession session) {
		this.session = session;
	}

	public void setSessionUserData(String key, Object value) {
		session.setAttribute(key, value);
	}

	/** A value of glue.properties on the classpath. */
	public static synchronized String getGlueProperty(String name) {
		if (glue == null) {
			Properties props = new Properties();
			try (InputStream in = PosContext.class.getResourceAsStream("/glue.properties")) {
				props.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			glue = props;
		}
		return glue.getProperty(name);
	}
}
