package com.zentalin.glue.dao.vo;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the framework's row: its columns by upper case name. */
public class PosRow {
	private final Map<String, Object> attributes = new HashMap<>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
