// Stand-in for the document database API: a header of a MIME part, with its ";" parameters.
package lotus.domino.local;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

public class MIMEHeader implements lotus.domino.MIMEHeader {
	private final String[] header;

	MIMEHeader(String[] header) {
		this.header = header;
	}

	public String getHeaderName() {
		return header[0];
	}

	public String getHeaderVal() {
		int p = header[1].indexOf(';');
		return (p < 0 ? header[1] : header[1].substring(0, p)).trim();
	}

	/**
	 * The folded argument is ignored, and the value always comes back unfolded on one line,
	 * because each header is kept as a single string.
	 */
	public String getHeaderVal(boolean folded) {
		return getHeaderVal();
	}

	public String getHeaderValAndParams() {
		return header[1];
	}

	public String getHeaderValAndParams(boolean folded, boolean decoded) {
		if (!decoded) {
			return header[1];
		}
		try {
			return MimeUtility.decodeText(header[1]);
		} catch (UnsupportedEncodingException e) {
			return header[1];
		}
	}

	public boolean setHeaderVal(String value) {
		int p = header[1].indexOf(';');
		header[1] = p < 0 ? value : value + header[1].substring(p);
		return true;
	}

	public boolean setHeaderValAndParams(String value) {
		header[1] = value;
		return true;
	}

	public boolean setParamVal(String name, String value) {
		String[] parts = header[1].split(";");
		StringBuilder b = new StringBuilder(parts[0].trim());
		boolean found = false;
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase(name)) {
				b.append("; ").append(name).append('=').append(value);
				found = true;
			} else if (parts[i].trim().length() > 0) {
				b.append("; ").append(parts[i].trim());
			}
		}
		if (!found) {
			b.append("; ").append(name).append('=').append(value);
		}
		header[1] = b.toString();
		return true;
	}

	public void recycle() {
		// nothing held
	}
}
