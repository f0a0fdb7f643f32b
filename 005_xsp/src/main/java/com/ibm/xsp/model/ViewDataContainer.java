package com.ibm.xsp.model;

/**
 * Data container holding an opened view.
 */
public interface ViewDataContainer extends DataContainer {
}
