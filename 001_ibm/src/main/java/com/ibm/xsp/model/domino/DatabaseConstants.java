package com.ibm.xsp.model.domino;

/**
 * Marks the classes working on a database from the request parameters "databaseName" and
 * "documentId".
 */
public interface DatabaseConstants {
}
