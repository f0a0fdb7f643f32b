package com.ibm.xsp.renderkit.html_basic;

/**
 * Marks a data table renderer that can render a range of rows on its own, so that an Ajax
 * request can refresh only the rows.
 */
public interface DataExAjaxRenderer {
}
