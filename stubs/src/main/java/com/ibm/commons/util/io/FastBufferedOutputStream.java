// Stand-in for the outside utility library (com.ibm.commons): buffered output stream.
package com.ibm.commons.util.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class FastBufferedOutputStream extends BufferedOutputStream {

	public FastBufferedOutputStream(OutputStream out, int size) {
		super(out, size);
	}
}
