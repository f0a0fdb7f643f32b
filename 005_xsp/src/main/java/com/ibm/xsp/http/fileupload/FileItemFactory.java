package com.ibm.xsp.http.fileupload;

import java.io.File;
import java.io.IOException;

/**
 * Provides the server files that uploaded files are written to.
 */
public interface FileItemFactory {

	/**
	 * A new empty file for an upload; directory, when not null, is where it goes.
	 */
	File createItemFile(String directory, String clientFileName) throws IOException;
}
