// Stand-in for the document database API: native API, a link or image reference found by the HTML converter.
package com.ibm.domino.napi.c.html;

public class HtmlReferenceData {
	private final int refType;
	private final int cmdId;
	private final String url;
	String fileName;
	String newUrl;

	HtmlReferenceData(int refType, int cmdId, String url) {
		this.refType = refType;
		this.cmdId = cmdId;
		this.url = url;
	}

	public int getRefType() {
		return refType;
	}

	public int getCmdID() {
		return cmdId;
	}

	public String getReferenceUrl() {
		return url;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setNewReferenceUrl(String url) {
		this.newUrl = url;
	}
}
