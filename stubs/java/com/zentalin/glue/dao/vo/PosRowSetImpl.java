package com.zentalin.glue.dao.vo;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's row set: the rows of a query. */
public class PosRowSetImpl implements PosRowSet {
	private final List<PosRow> rows = new ArrayList<>();
	private int cursor;

	public void add(PosRow row) {
		rows.add(row);
	}

	public int count() {
		return rows.size();
	}

	public PosRow get(int index) {
		return rows.get(index);
	}

	public boolean hasNext() {
		return cursor < rows.size();
	}

	public PosRow next() {
		return rows.get(cursor++);
	}
}
