package com.ibm.xsp.mum;

/**
 * A name/value option of a widget definition.
 */
public class WidgetOptions {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
