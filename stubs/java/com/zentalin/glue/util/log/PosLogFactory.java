package com.zentalin.glue.util.log;

import java.util.logging.Logger;

/** Stand-in for the framework's logger factory. */
public class PosLogFactory {
	public static PosLog getLogger(Class cls) {
		return new PosLog(Logger.getLogger(cls.getName()));
	}
}
