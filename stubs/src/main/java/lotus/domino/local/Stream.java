// Stand-in for the document database API: a stream of bytes in memory, or over a file once opened.
package lotus.domino.local;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

import lotus.domino.NotesException;

public class Stream implements lotus.domino.Stream {
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private int position;
	private String charset = "UTF-8";
	private File file;
	private boolean dirty;

	public boolean open(String path) throws NotesException {
		return open(path, null);
	}

	public boolean open(String path, String charset) throws NotesException {
		this.file = new File(path);
		if (charset != null && charset.length() > 0) {
			this.charset = charset;
		}
		buffer = new ByteArrayOutputStream();
		position = 0;
		dirty = false;
		// A missing file is left uncreated until close runs after a write, whereas Domino creates
		// the file when it is opened.
		if (file.isFile()) {
			try {
				buffer.write(Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				throw new NotesException(4000, "Cannot read " + path + ": " + e.getMessage(), e);
			}
		}
		return true;
	}

	public void writeText(String text) throws NotesException {
		write(bytes(text));
	}

	public void write(byte[] b) {
		buffer.write(b, 0, b.length);
		position = buffer.size();
		dirty = true;
	}

	public String readText() throws NotesException {
		byte[] all = buffer.toByteArray();
		int from = Math.min(position, all.length);
		position = all.length;
		try {
			return new String(all, from, all.length - from, charset);
		} catch (UnsupportedEncodingException e) {
			throw new NotesException(4000, "Unknown character set " + charset, e);
		}
	}

	public void setContents(InputStream in) throws NotesException {
		buffer = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		try {
			for (int n = in.read(b); n >= 0; n = in.read(b)) {
				buffer.write(b, 0, n);
			}
		} catch (IOException e) {
			throw new NotesException(4000, "Cannot read the stream contents: " + e.getMessage(), e);
		}
		position = 0;
		dirty = true;
	}

	/** The number of bytes in the stream. */
	public int getBytes() {
		return buffer.size();
	}

	public byte[] bytes() {
		return buffer.toByteArray();
	}

	public String getCharset() {
		return charset;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void close() throws NotesException {
		if (file != null && dirty) {
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					buffer.writeTo(out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new NotesException(4000, "Cannot write " + file + ": " + e.getMessage(), e);
			}
		}
		file = null;
		buffer = new ByteArrayOutputStream();
		position = 0;
		dirty = false;
	}

	private byte[] bytes(String text) throws NotesException {
		try {
			return text.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new NotesException(4000, "Unknown character set " + charset, e);
		}
	}

	public void recycle() {
		// nothing held
	}
}
