// Stand-in for the desktop client platform's CSI views: summary of a document from an outside source (e.g. a calendar feed).
package com.ibm.rcp.csiviews.providers;

import java.util.Date;

import com.ibm.csi.types.DocumentSummary;

public class ExternalDocumentSummary extends DocumentSummary {
	private Date displayStartDate;
	private Date displayEndDate;
	private String contentAsString;

	public ExternalDocumentSummary() {
	}

	public void setDisplayStartDate(Date d) { displayStartDate = d; }
	public void setDisplayEndDate(Date d) { displayEndDate = d; }
	public void setContentAsString(String s) { contentAsString = s; }
	public String getContentAsString() { return contentAsString; }
}
