// Stand-in for the outside utility library (com.ibm.commons): stream copy and close helpers.
package com.ibm.commons.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

public class StreamUtil {

	/**
	 * Closes quietly; null is allowed.
	 */
	public static void close(Closeable c) {
		if(c!=null) {
			try {
				c.close();
			} catch(IOException e) {
			}
		}
	}

	/**
	 * Copies the whole input to the output; neither stream is closed. Returns the byte count.
	 */
	public static long copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		long count = 0;
		for(int n=is.read(buffer); n>=0; n=is.read(buffer)) {
			os.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Reads until the buffer is full or the stream ends; returns the number of bytes read.
	 */
	public static int fillBuffer(byte[] buffer, InputStream is) throws IOException {
		int total = 0;
		while(total<buffer.length) {
			int n = is.read(buffer, total, buffer.length-total);
			if(n<0) {
				break;
			}
			total += n;
		}
		return total;
	}

	/**
	 * Writes a string that may be null.
	 */
	public static void writeUTF(ObjectOutput out, String s) throws IOException {
		out.writeBoolean(s!=null);
		if(s!=null) {
			out.writeUTF(s);
		}
	}
	public static String readUTF(ObjectInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
