// Stand-in for the desktop client platform: request to run a native client command.
package com.ibm.workplace.notes.ipc.common.requests;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExecuteCommandRequest {
	private final int commandId;
	private final Map<String,String> parameters = new LinkedHashMap<String,String>();

	public ExecuteCommandRequest(int commandId) {
		this.commandId = commandId;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String toXmlString() {
		StringBuilder b = new StringBuilder();
		b.append("<request><executecommand id='").append(commandId).append("'>");
		for (Map.Entry<String,String> e : parameters.entrySet()) {
			b.append("<param name='").append(escape(e.getKey())).append("' value='").append(escape(e.getValue())).append("'/>");
		}
		b.append("</executecommand></request>");
		return b.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}
}
