// Stand-in for the desktop client platform's content service interfaces (CSI): position of an entry in a view, e.g. "1.2".
package com.ibm.csi.types;

public class CollectionPosition {
	private final String position;

	public CollectionPosition(String position) {
		this.position = position;
	}

	public String toString() {
		return position;
	}
}
