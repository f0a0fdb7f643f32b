package com.ibm.xsp.mum;

/**
 * Payload definition of widget events; the data type is 0 string, 1 number, 2 boolean, 3 date or
 * 4 directory entry.
 */
public class WidgetPayloadDef {
	private String name;
	/**
	 * An int here, unlike the string code of WidgetParameter; defaults to 0, a string.
	 */
	private int dataType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
}
