/*
 * Builds an HTML ul fragment on top of XmlBuilder. startDocument opens the ul after the base
 * start, addItem writes each escaped li, and endDocument closes the ul before returning the base
 * result. Items must therefore be added between those two calls.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.xsp.ajax.AjaxListBuilder;

/**
 * Builds an HTML unordered list of items, without an XML header.
 */
public class ListBuilder extends XmlBuilder implements AjaxListBuilder {

	private static final String ROOT_ELEMENT = "ul"; 
	private static final String ITEM_ELEMENT = "li"; 
	
	@Override
	public boolean isXmlHeader() {
		return false;
	}
	
	@Override
	public void startDocument() {
		super.startDocument();
        startElement(ROOT_ELEMENT);
	}
	@Override
	public String endDocument() {
        endElement(ROOT_ELEMENT);
		return super.endDocument();
	}
	
    /*
     * (non-Javadoc)
     * @see com.ibm.xsp.ajax.AjaxListBuilder#addItem(java.lang.String)
     */
	@Override
	public void addItem(String value) {
        startElement(ITEM_ELEMENT);
        addEscapedText(value);
        endElement(ITEM_ELEMENT);
	}
}
