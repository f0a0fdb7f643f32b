// Stand-in for the outside utility library (com.ibm.commons): in-memory byte buffer with streams.
package com.ibm.commons.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteStreamCache {

	private final Buffer buffer;

	private static class Buffer extends ByteArrayOutputStream {
		Buffer(int size) {
			super(size);
		}
		InputStream in() {
			return new ByteArrayInputStream(buf, 0, count);
		}
		void copyTo(OutputStream os) throws IOException {
			os.write(buf, 0, count);
		}
	}

	public ByteStreamCache() {
		this(4096);
	}
	public ByteStreamCache(int blockSize) {
		buffer = new Buffer(blockSize);
	}
	public OutputStream getOutputStream() {
		return buffer;
	}
	/**
	 * A fresh stream over the bytes written so far.
	 */
	public InputStream getInputStream() {
		return buffer.in();
	}
	public long getLength() {
		return buffer.size();
	}
	public byte[] toByteArray() {
		return buffer.toByteArray();
	}
	public void copyTo(OutputStream os) throws IOException {
		buffer.copyTo(os);
	}
	public void copyFrom(InputStream is) throws IOException {
		StreamUtil.copyStream(is, buffer);
	}
}
