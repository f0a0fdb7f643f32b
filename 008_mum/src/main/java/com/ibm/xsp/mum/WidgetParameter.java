package com.ibm.xsp.mum;

/**
 * A parameter (property) of a widget, with its default value; the data type is "0" string,
 * "1" number, "2" boolean, "3" date or "4" directory entry.
 */
public class WidgetParameter {
	private String name;
	/**
	 * Kept as a string code; a new parameter defaults to "0", a string.
	 */
	private String dataType = "0";
	private String defValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}
}
