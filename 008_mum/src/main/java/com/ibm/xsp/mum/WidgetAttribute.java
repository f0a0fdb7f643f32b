package com.ibm.xsp.mum;

/**
 * A name/value attribute of a widget definition.
 */
public class WidgetAttribute {
	/**
	 * Neither field has a setter here; both are null for a new instance.
	 */
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
