package com.ibm.xsp.http;

import java.io.File;

/**
 * A file received in a multipart request, stored in a server file.
 */
public interface IUploadedFile {

	/** The name the browser gave, without its path. */
	String getClientFileName();

	String getContentType();

	/**
	 * Size of the received content.
	 */
	long getContentLength();

	/**
	 * The server-side file holding the received bytes.
	 */
	File getServerFile();
}
