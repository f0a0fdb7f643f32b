package com.ibm.xsp.model;

/**
 * Data source giving rows, read through a TabularDataModel.
 */
public interface TabularDataSource extends DataSource {
}
