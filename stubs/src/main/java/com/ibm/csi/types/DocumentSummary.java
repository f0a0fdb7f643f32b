// Stand-in for the desktop client platform's content service interfaces (CSI): summary of one listed document.
package com.ibm.csi.types;

import java.util.HashMap;
import java.util.Map;

import com.ibm.csi.keys.IDocumentKey;

public class DocumentSummary {
	private IDocumentKey documentKey;
	private CollectionPosition position;
	private String url;
	private String dbUrl;
	private boolean unread;
	private final Map<String,String> properties = new HashMap<String,String>();
	private final Map<String,Object> columns = new HashMap<String,Object>();

	public void setDocumentKey(IDocumentKey documentKey) { this.documentKey = documentKey; }
	public void setPosition(CollectionPosition position) { this.position = position; }
	public void setUrl(String url) { this.url = url; }
	public void setDBUrl(String dbUrl) { this.dbUrl = dbUrl; }
	public void setUnread(boolean unread) { this.unread = unread; }

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/* Column values by programmatic column name, e.g. "STARTDATE$". */
	public Map<String,Object> getColumnValues() {
		return columns;
	}
}
