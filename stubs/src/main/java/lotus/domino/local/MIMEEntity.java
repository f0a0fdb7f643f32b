// Stand-in for the document database API: a MIME part of a document item, over its stored MimeNode tree.
package lotus.domino.local;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Vector;

import lotus.domino.NotesException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class MIMEEntity implements lotus.domino.MIMEEntity {
	private final Document doc;
	private final NoteData.ItemData item;
	private final MimeNode node;

	MIMEEntity(Document doc, NoteData.ItemData item, MimeNode node) {
		this.doc = doc;
		this.item = item;
		this.node = node;
	}

	private MIMEEntity wrap(MimeNode n) {
		return n == null ? null : new MIMEEntity(doc, item, n);
	}

	public lotus.domino.MIMEEntity createChildEntity() {
		String type = node.headerValue("Content-Type");
		if (type == null || !type.toLowerCase().startsWith("multipart/")) {
			set(node, "Content-Type", "multipart/mixed; boundary=\"" + node.boundary() + "\"");
		}
		MimeNode c = new MimeNode();
		c.parent = node;
		node.children.add(c);
		return wrap(c);
	}

	public lotus.domino.MIMEEntity createParentEntity() {
		MimeNode p = new MimeNode();
		set(p, "Content-Type", "multipart/mixed; boundary=\"" + p.boundary() + "\"");
		MimeNode old = node.parent;
		if (old == null) {
			item.mime = p;
		} else {
			old.children.set(old.children.indexOf(node), p);
			p.parent = old;
		}
		node.parent = p;
		p.children.add(node);
		return wrap(p);
	}

	public lotus.domino.MIMEEntity getFirstChildEntity() {
		return node.children.isEmpty() ? null : wrap(node.children.get(0));
	}

	public lotus.domino.MIMEEntity getNextSibling() {
		if (node.parent == null) {
			return null;
		}
		int i = node.parent.children.indexOf(node);
		return i + 1 < node.parent.children.size() ? wrap(node.parent.children.get(i + 1)) : null;
	}

	public lotus.domino.MIMEEntity getParentEntity() {
		return wrap(node.parent);
	}

	public lotus.domino.MIMEHeader createHeader(String name) {
		String[] h = new String[] { name, "" };
		node.headers.add(h);
		return new MIMEHeader(h);
	}

	public lotus.domino.MIMEHeader getNthHeader(String name) {
		String[] h = node.header(name);
		return h == null ? null : new MIMEHeader(h);
	}

	public Vector getHeaderObjects() {
		Vector<lotus.domino.MIMEHeader> v = new Vector<lotus.domino.MIMEHeader>();
		for (String[] h : node.headers) {
			v.add(new MIMEHeader(h));
		}
		return v;
	}

	public String getHeaders() {
		StringBuilder b = new StringBuilder();
		for (String[] h : node.headers) {
			b.append(h[0]).append(": ").append(h[1]).append("\r\n");
		}
		return b.toString();
	}

	public String getContentType() {
		String t = node.headerValue("Content-Type");
		if (t == null) {
			return "text";
		}
		int s = t.indexOf('/');
		return s < 0 ? t : t.substring(0, s);
	}

	public String getBoundaryStart() {
		return node.parent == null ? "" : "--" + node.parent.boundary() + "\r\n";
	}

	public String getPreamble() {
		return node.preamble;
	}

	/** The name of the file this part carries (Content-Disposition filename or Content-Type name). */
	public String getAttachName() {
		String n = node.param("Content-Disposition", "filename");
		return n != null ? n : node.param("Content-Type", "name");
	}

	private String charset() {
		String c = node.param("Content-Type", "charset");
		return c == null ? "UTF-8" : c;
	}

	/** The content without its transfer encoding. */
	private byte[] decoded() throws NotesException {
		try {
			return node.encoding == ENC_BASE64 ? Base64.getMimeDecoder().decode(node.content)
					: node.encoding == ENC_QUOTED_PRINTABLE ? QuotedPrintableCodec.decodeQuotedPrintable(node.content) : node.content;
		} catch (DecoderException e) {
			throw new NotesException(4000, "Bad quoted-printable content", e);
		}
	}

	public String getContentAsText() throws NotesException {
		try {
			return new String(decoded(), charset());
		} catch (UnsupportedEncodingException e) {
			throw new NotesException(4000, "Unknown character set " + charset(), e);
		}
	}

	public void getContentAsText(lotus.domino.Stream stream, boolean decoded) throws NotesException {
		if (decoded) {
			stream.writeText(getContentAsText());
		} else {
			((Stream) stream).write(node.content);
		}
	}

	public void getContentAsBytes(lotus.domino.Stream stream, boolean decoded) throws NotesException {
		((Stream) stream).write(decoded ? decoded() : node.content);
	}

	public void setContentFromText(lotus.domino.Stream stream, String contentType, int encoding) throws NotesException {
		String type = contentType;
		if (type.toLowerCase().startsWith("text/") && type.toLowerCase().indexOf("charset") < 0) {
			type = type + "; charset=" + ((Stream) stream).getCharset();
		}
		setContent(stream, type, encoding);
	}

	public void setContentFromBytes(lotus.domino.Stream stream, String contentType, int encoding) throws NotesException {
		setContent(stream, contentType, encoding);
	}

	private void setContent(lotus.domino.Stream stream, String contentType, int encoding) throws NotesException {
		node.content = ((Stream) stream).bytes();
		node.encoding = ENC_NONE;
		String[] old = node.header("Content-Type");
		if (old == null || !old[1].startsWith(contentType)) {
			set(node, "Content-Type", contentType);
		}
		encodeContent(encoding);
	}

	/** The content is kept in its transfer encoding. */
	public void encodeContent(int encoding) throws NotesException {
		byte[] raw = decoded();
		node.content = encoding == ENC_BASE64 ? Base64.getMimeEncoder().encode(raw)
				: encoding == ENC_QUOTED_PRINTABLE ? new QuotedPrintableCodec(true).encode(raw) : raw;
		node.encoding = encoding;
		String name = encoding == ENC_BASE64 ? "base64" : encoding == ENC_QUOTED_PRINTABLE ? "quoted-printable"
				: encoding == ENC_IDENTITY_7BIT ? "7bit" : encoding == ENC_IDENTITY_8BIT ? "8bit"
						: encoding == ENC_IDENTITY_BINARY ? "binary" : null;
		if (name != null) {
			set(node, "Content-Transfer-Encoding", name);
		}
	}

	private static void set(MimeNode n, String name, String value) {
		String[] h = n.header(name);
		if (h == null) {
			n.headers.add(new String[] { name, value });
		} else {
			h[1] = value;
		}
	}

	public void remove() {
		if (node.parent == null) {
			doc.note.items.remove(item);
		} else {
			node.parent.children.remove(node);
		}
	}

	public void recycle() {
		// nothing held
	}
}
