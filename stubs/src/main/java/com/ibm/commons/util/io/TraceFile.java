// Stand-in for the outside utility library (com.ibm.commons): appends trace lines to a file.
package com.ibm.commons.util.io;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class TraceFile {

	/**
	 * Appends the value and a line break to the named file; write errors are ignored.
	 */
	public static synchronized void trace(String fileName, Object value) {
		Writer w = null;
		try {
			w = new FileWriter(fileName, true);
			w.write(String.valueOf(value));
			w.write(System.getProperty("line.separator"));
		} catch(IOException e) {
		} finally {
			StreamUtil.close(w);
		}
	}
}
