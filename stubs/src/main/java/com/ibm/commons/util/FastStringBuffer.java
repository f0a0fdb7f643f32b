// Stand-in for the outside utility library (com.ibm.commons): growable character buffer.
package com.ibm.commons.util;

import java.io.IOException;
import java.io.Reader;

public class FastStringBuffer {

	private final StringBuilder b;

	public FastStringBuffer() {
		this(128);
	}
	public FastStringBuffer(int capacity) {
		b = new StringBuilder(capacity);
	}
	public FastStringBuffer append(String s) {
		b.append(s);
		return this;
	}
	/**
	 * Appends everything the reader holds, up to its end; the reader is not closed.
	 */
	public FastStringBuffer append(Reader r) throws IOException {
		char[] buf = new char[4096];
		for(int n=r.read(buf); n>=0; n=r.read(buf)) {
			b.append(buf,0,n);
		}
		return this;
	}
	@Override
	public String toString() {
		return b.toString();
	}
}
