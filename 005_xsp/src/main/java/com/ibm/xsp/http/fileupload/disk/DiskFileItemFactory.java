package com.ibm.xsp.http.fileupload.disk;

import com.ibm.xsp.http.fileupload.FileItemFactory;

/**
 * Keeps small parts in memory and larger ones in temporary files of the repository (the system
 * temporary directory when none is set).
 */
public class DiskFileItemFactory extends org.apache.commons.fileupload.disk.DiskFileItemFactory implements FileItemFactory {
}
