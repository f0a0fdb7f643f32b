// Stand-in for the document database API: the stored form of a MIME part (headers, content, children).
package lotus.domino.local;

import java.util.ArrayList;
import java.util.List;

public class MimeNode {
	public final List<String[]> headers = new ArrayList<String[]>();
	public byte[] content = new byte[0];
	public String preamble = "";
	public int encoding = lotus.domino.MIMEEntity.ENC_NONE;
	public MimeNode parent;
	public final List<MimeNode> children = new ArrayList<MimeNode>();

	public MimeNode copy(MimeNode newParent) {
		MimeNode c = new MimeNode();
		for (String[] h : headers) {
			c.headers.add(new String[] { h[0], h[1] });
		}
		c.content = content;
		c.preamble = preamble;
		c.encoding = encoding;
		c.parent = newParent;
		for (MimeNode ch : children) {
			c.children.add(ch.copy(c));
		}
		return c;
	}

	public String[] header(String name) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				return h;
			}
		}
		return null;
	}

	/** Header value without its ";" parameters. */
	public String headerValue(String name) {
		String[] h = header(name);
		if (h == null) {
			return null;
		}
		int p = h[1].indexOf(';');
		return (p < 0 ? h[1] : h[1].substring(0, p)).trim();
	}

	/** A ";" parameter of a header, unquoted; null when absent. */
	public String param(String name, String param) {
		String[] h = header(name);
		if (h == null) {
			return null;
		}
		String[] parts = h[1].split(";");
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase(param)) {
				String v = parts[i].substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	public String boundary() {
		String b = param("Content-Type", "boundary");
		if (b == null) {
			b = "=_" + Integer.toHexString(System.identityHashCode(this));
		}
		return b;
	}
}
