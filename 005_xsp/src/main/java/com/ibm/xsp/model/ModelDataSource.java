package com.ibm.xsp.model;

/**
 * Data source whose rows are read through a data model.
 */
public interface ModelDataSource extends DataSource {
}
