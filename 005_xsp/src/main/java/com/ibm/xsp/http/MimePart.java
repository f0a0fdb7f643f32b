package com.ibm.xsp.http;

import java.io.Serializable;

/**
 * A MIME part known by its content type and length.
 */
public class MimePart implements IMimePart, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are final, so a part never changes after construction.
	 */
	private final String contentType;
	private final long length;

	public MimePart(String contentType, long length) {
		this.contentType = contentType;
		this.length = length;
	}

	public String getContentType() {
		return contentType;
	}

	public long getLength() {
		return length;
	}
}
