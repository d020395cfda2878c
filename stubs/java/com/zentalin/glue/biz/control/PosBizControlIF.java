package com.zentalin.glue.biz.control;

import com.zentalin.glue.context.PosContext;

/** Stand-in for the framework's business controller: runs the service named by ServiceName. */
public interface PosBizControlIF {
	void doAction(PosContext ctx) throws Exception;
}
