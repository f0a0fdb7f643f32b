// Stand-in for the outside utility library (com.ibm.commons): buffered input stream.
package com.ibm.commons.util.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class FastBufferedInputStream extends BufferedInputStream {

	public FastBufferedInputStream(InputStream in, int size) {
		super(in, size);
	}
}
