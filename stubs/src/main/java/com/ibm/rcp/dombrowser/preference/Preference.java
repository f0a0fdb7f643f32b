// Stand-in for the desktop client platform: one browser preference.
package com.ibm.rcp.dombrowser.preference;

public class Preference {
	private final String name;
	private Object value;

	public Preference(String name, int type) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean getPrefBooleanValue() {
		return Boolean.TRUE.equals(value);
	}

	public void setPrefBooleanValue(boolean b) {
		value = Boolean.valueOf(b);
	}

	public int getPrefIntValue() {
		return value instanceof Integer ? ((Integer)value).intValue() : 0;
	}

	public void setPrefIntValue(int i) {
		value = Integer.valueOf(i);
	}
}
