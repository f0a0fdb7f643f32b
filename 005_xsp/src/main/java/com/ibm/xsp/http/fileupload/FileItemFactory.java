package com.ibm.xsp.http.fileupload;

/**
 * Provides the items the parts of a multipart request are stored in while it is read.
 */
public interface FileItemFactory extends org.apache.commons.fileupload.FileItemFactory {
}
