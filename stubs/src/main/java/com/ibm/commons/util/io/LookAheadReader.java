// Stand-in for the outside utility library (com.ibm.commons): reader with look-ahead matching.
package com.ibm.commons.util.io;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

public class LookAheadReader extends Reader {

	private final PushbackReader in;

	public LookAheadReader(Reader reader, int lookAhead) {
		this.in = new PushbackReader(reader, Math.max(lookAhead,2));
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return in.read(cbuf, off, len);
	}
	@Override
	public void close() throws IOException {
		in.close();
	}

	/**
	 * Consumes the next character if it is c.
	 */
	public boolean match(char c) throws IOException {
		int ch = in.read();
		if(ch==c) {
			return true;
		}
		if(ch>=0) {
			in.unread(ch);
		}
		return false;
	}
	/**
	 * Consumes the next characters if they are s; otherwise nothing is consumed.
	 */
	public boolean match(String s) throws IOException {
		char[] buf = new char[s.length()];
		int n = 0;
		while(n<buf.length) {
			int ch = in.read();
			if(ch<0) {
				break;
			}
			buf[n++] = (char)ch;
			if(ch!=s.charAt(n-1)) {
				break;
			}
		}
		if(n==buf.length && new String(buf).equals(s)) {
			return true;
		}
		in.unread(buf, 0, n);
		return false;
	}
	/**
	 * Skips white space; true if any was skipped.
	 */
	public boolean skipBlanks() throws IOException {
		boolean skipped = false;
		for(int ch=in.read(); ch>=0; ch=in.read()) {
			if(!Character.isWhitespace(ch)) {
				in.unread(ch);
				break;
			}
			skipped = true;
		}
		return skipped;
	}
	/**
	 * Skips up to, not including, the next line break.
	 */
	public void skipUptoEOL() throws IOException {
		for(int ch=in.read(); ch>=0; ch=in.read()) {
			if(ch=='\n' || ch=='\r') {
				in.unread(ch);
				break;
			}
		}
	}
	/**
	 * Skips up to, not including, the next occurrence of s (or to the end).
	 */
	public void skipUpto(String s) throws IOException {
		while(!match(s)) {
			if(in.read()<0) {
				return;
			}
		}
		in.unread(s.toCharArray());
	}
}
