// Stand-in for the desktop client platform: root element of a parsed XML message.
package com.ibm.workplace.notes.ipc.xml.util;

public class XMLText extends XMLElement {
	public XMLText(String name) {
		super(name);
	}
}
