package com.ibm.xsp.page.parse.types;

/**
 * A value read from a page: an instance, a primitive, a binding, a collection or a map.
 */
public interface PersistenceTreeContent {
}
