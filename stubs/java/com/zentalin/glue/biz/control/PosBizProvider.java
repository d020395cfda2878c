package com.zentalin.glue.biz.control;

/** Stand-in for the framework's provider of the business controller. */
public class PosBizProvider {
	private static final PosBizControlIF controller = new PosBizController();

	public static PosBizControlIF getController() {
		return controller;
	}
}
