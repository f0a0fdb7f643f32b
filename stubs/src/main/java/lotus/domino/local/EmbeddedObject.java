// Stand-in for the document database API: a file attached to a document (a $FILE item holding the bytes).
package lotus.domino.local;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

public class EmbeddedObject implements lotus.domino.EmbeddedObject {
	private final Document doc;
	private final NoteData.ItemData file;

	EmbeddedObject(Document doc, NoteData.ItemData file) {
		this.doc = doc;
		this.file = file;
	}

	public String getName() {
		return file.text();
	}

	public String getSource() {
		return file.text();
	}

	public int getType() {
		return EMBED_ATTACHMENT;
	}

	public int getFileSize() {
		return file.data == null ? 0 : file.data.length;
	}

	public lotus.domino.DateTime getFileCreated() {
		return new DateTime(new Date(file.fileCreated));
	}

	public lotus.domino.DateTime getFileModified() {
		return new DateTime(new Date(file.fileModified));
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(file.data == null ? new byte[0] : file.data);
	}

	public void remove() {
		doc.note.items.remove(file);
	}

	public void recycle() {
		// nothing held
	}
}
