/*
 * Holds one widget resource, stored as a URI string that the caller sets.
 */
package com.ibm.xsp.mum;

public class WidgetResource {
	private String uri;
	
	public WidgetResource() {
		
	}
	
	public WidgetResource(String uri) {
		this.uri = uri;
	}
	
	public String getURI() {
		return this.uri;
	}
	
	public void setURI(String newURI) {
		this.uri = newURI;
	}
}
