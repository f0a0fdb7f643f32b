package com.ibm.xsp.http.fileupload;

/**
 * A multipart request that cannot be read (malformed, too large, or the files cannot be stored).
 */
public class FileUploadException extends org.apache.commons.fileupload.FileUploadException {
	private static final long serialVersionUID = 1L;

	/**
	 * Always takes the cause; the upload wrapper passes the original failure here.
	 */
	public FileUploadException(String message, Throwable cause) {
		super(message, cause);
	}
}
