package com.ibm.xsp.servlet.local;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * Output stream of a local response, kept in memory.
 */
public class LocalServletOutputStream extends ServletOutputStream {

	private final ByteArrayOutputStream buffer;

	public LocalServletOutputStream(int initialSize) {
		// initialSize is only the starting capacity; the buffer grows as needed.
		this.buffer = new ByteArrayOutputStream(initialSize);
	}

	@Override
	public void write(int b) {
		buffer.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
	}

	/**
	 * What was written so far.
	 */
	public byte[] toByteArray() {
		// The returned array is a copy; later writes do not change it.
		return buffer.toByteArray();
	}
}
