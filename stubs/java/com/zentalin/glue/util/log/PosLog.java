package com.zentalin.glue.util.log;

import java.util.logging.Logger;

/** Stand-in for the framework's logger, over java.util.logging. */
public class PosLog {
	private final Logger logger;

	public PosLog(Logger logger) {
		this.logger = logger;
	}

	public void logDebug(String msg) {
		logger.fine(msg);
	}

	public void logInfo(String msg) {
		logger.info(msg);
	}

	public void logError(String msg) {
		logger.severe(msg);
	}
}
