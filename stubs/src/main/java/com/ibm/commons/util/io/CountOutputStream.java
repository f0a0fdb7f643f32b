// Stand-in for the outside utility library (com.ibm.commons): output stream that only counts bytes.
package com.ibm.commons.util.io;

import java.io.OutputStream;

public class CountOutputStream extends OutputStream {

	private long count;

	@Override
	public void write(int b) {
		count++;
	}
	@Override
	public void write(byte[] b, int off, int len) {
		count += len;
	}
	public long getCount() {
		return count;
	}
}
