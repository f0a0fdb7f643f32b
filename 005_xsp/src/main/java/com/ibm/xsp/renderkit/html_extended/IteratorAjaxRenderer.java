package com.ibm.xsp.renderkit.html_extended;

/**
 * Marks a repeat renderer that can render a range of rows on its own, so that an Ajax request
 * can refresh only the rows.
 */
public interface IteratorAjaxRenderer {
}
