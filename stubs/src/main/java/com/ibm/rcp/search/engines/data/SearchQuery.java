// Stand-in for the desktop client platform: a search query.
package com.ibm.rcp.search.engines.data;

public class SearchQuery {
	private final String text;

	public SearchQuery(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
