package com.zentalin.glue.biz.activity;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/** Stand-in for the framework's activity: one step of a service. */
public abstract class PosActivity {
	protected PosLog logger = PosLogFactory.getLogger(this.getClass());

	public abstract String runActivity(PosContext ctx);
}
