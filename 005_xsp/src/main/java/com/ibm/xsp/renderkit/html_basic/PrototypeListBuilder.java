/*
 * Builds an ajax list response as XML. startDocument opens the ajax-response and response
 * wrappers, each addItem writes an item with name and value children, and endDocument closes the
 * wrappers and then returns the text. Items must be added between those two calls.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.ajax.AjaxListBuilder;

public class PrototypeListBuilder extends XmlBuilder implements AjaxListBuilder {

	private static final String ROOT_ELEMENT = "ajax-response";
	private static final String RESPONSE_ELEMENT = "response";
	private static final String ITEM_ELEMENT = "item";
	private static final String NAME_ELEMENT = "name";
	private static final String VALUE_ELEMENT = "value";
	
	
	@Override
	public void startDocument() {
		super.startDocument();
		startElement(ROOT_ELEMENT);
		startElement(RESPONSE_ELEMENT);
	}

	@Override
    public String endDocument() {
    	// Ends the wrappers in the reverse of the startDocument order, because endElement does not
    	// check names.
    	endElement(RESPONSE_ELEMENT);
    	endElement(ROOT_ELEMENT);
    	return super.endDocument();
    }
	
	@Override
	public void addItem(String name) {
		// The one-argument form passes a null value to the two-argument form.
		addItem(name,null);
	}	
	public void addItem(String name,String value) {
		startElement(ITEM_ELEMENT);
		startElement(NAME_ELEMENT);
			addText(name);
		endElement(NAME_ELEMENT);
		startElement(VALUE_ELEMENT);
			if(StringUtil.isNotEmpty(value)) {
				addText(value);
			} else {
				addText(value);
			}
		endElement(VALUE_ELEMENT);
		endElement(ITEM_ELEMENT);
	}
}
