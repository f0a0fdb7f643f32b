// Stand-in for the document database API: a file attached to a document (a $FILE item holding the bytes, or an attachment part of a MIME item).
package lotus.domino.local;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

public class EmbeddedObject implements lotus.domino.EmbeddedObject {
	private final Document doc;
	private final NoteData.ItemData file;
	/** The MIME part holding the file in the item, null for a $FILE item. */
	private final MimeNode part;

	EmbeddedObject(Document doc, NoteData.ItemData file, MimeNode part) {
		this.doc = doc;
		this.file = file;
		this.part = part;
	}

	public String getName() {
		return part == null ? file.text() : new MIMEEntity(doc, file, part).getAttachName();
	}

	public String getSource() {
		return getName();
	}

	public int getType() {
		return EMBED_ATTACHMENT;
	}

	private byte[] bytes() {
		byte[] b = part == null ? file.data : part.content;
		return b == null ? new byte[0] : b;
	}

	public int getFileSize() {
		return bytes().length;
	}

	// a MIME part keeps no file dates: those of the document stand for them
	public lotus.domino.DateTime getFileCreated() {
		return new DateTime(new Date(part == null ? file.fileCreated : doc.note.created));
	}

	public lotus.domino.DateTime getFileModified() {
		return new DateTime(new Date(part == null ? file.fileModified : doc.note.modified));
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes());
	}

	public void remove() {
		if (part == null) {
			doc.note.items.remove(file);
		} else {
			new MIMEEntity(doc, file, part).remove();
		}
	}

	public void recycle() {
		// nothing held
	}
}
