package com.zentalin.glue.dao.vo;

/** Stand-in for the framework's row set. */
public interface PosRowSet {
	boolean hasNext();

	PosRow next();
}
