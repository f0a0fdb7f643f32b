// Stand-in for the outside utility library (com.ibm.commons): output stream that drops its bytes.
package com.ibm.commons.util.io;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

	@Override
	public void write(int b) {
	}
	@Override
	public void write(byte[] b, int off, int len) {
	}
}
