package com.ibm.xsp.ajax;

/**
 * Collects the items of a list sent back to an Ajax request.
 */
public interface AjaxListBuilder {

	void addItem(String item);
}
