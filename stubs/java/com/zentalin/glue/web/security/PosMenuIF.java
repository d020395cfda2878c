package com.zentalin.glue.web.security;

import java.util.List;

/** Stand-in for the framework's page. */
public interface PosMenuIF {
	/** The services allowed on the page, or null when it lists none. */
	List<String> getService();
}
