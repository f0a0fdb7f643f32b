package com.ibm.xsp.model;

/**
 * Data source giving one document.
 */
public interface DocDataSource extends DataSource {
}
