// Stand-in for the desktop client platform: direction of a broker property.
package com.ibm.rcp.propertybroker.property;

public class Direction {
	public static final Direction IN = new Direction("in");
	public static final Direction OUT = new Direction("out");

	private final String name;

	private Direction(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
