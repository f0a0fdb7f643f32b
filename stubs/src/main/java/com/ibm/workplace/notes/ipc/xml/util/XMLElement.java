// Stand-in for the desktop client platform: element of a parsed XML message.
package com.ibm.workplace.notes.ipc.xml.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XMLElement {
	private final String name;
	private final HashMap<String,String> attrs = new HashMap<String,String>();
	private final List<XMLElement> children = new ArrayList<XMLElement>();

	public XMLElement(String name) {
		this.name = name;
	}

	public HashMap<String,String> getAttrMap() {
		return attrs;
	}

	public List<XMLElement> getChildren() {
		return children;
	}

	/* First child element with this name, ignoring case; null if none. */
	public XMLElement getChild(String childName) {
		for (XMLElement e : children) {
			if (e.name.equalsIgnoreCase(childName)) {
				return e;
			}
		}
		return null;
	}
}
