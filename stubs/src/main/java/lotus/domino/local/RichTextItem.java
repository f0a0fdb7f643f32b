// Stand-in for the document database API: a rich text item: its text, and the document's attached files.
package lotus.domino.local;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import lotus.domino.NotesException;

public class RichTextItem extends Item implements lotus.domino.RichTextItem {
	RichTextItem(Document doc, NoteData.ItemData data) {
		super(doc, data);
	}

	public void appendText(String text) {
		String old = data.values.isEmpty() ? "" : String.valueOf(data.values.get(0));
		data.values.clear();
		data.values.add(old + text);
	}

	public String getText() {
		return data.values.isEmpty() ? "" : String.valueOf(data.values.get(0));
	}

	public String getUnformattedText() {
		return getText();
	}

	public Vector getEmbeddedObjects() {
		return doc.getEmbeddedObjects();
	}

	/** Attaches a file (EMBED_ATTACHMENT only) under the given name, or the file's own name. */
	public lotus.domino.EmbeddedObject embedObject(int type, String className, String path, String name) throws NotesException {
		// Only attachments are supported; any other embed type fails with error 4000, whereas
		// Domino can also embed OLE objects and object links.
		if (type != lotus.domino.EmbeddedObject.EMBED_ATTACHMENT) {
			throw new NotesException(4000, "Only file attachments can be embedded in this database stand-in");
		}
		File f = new File(path);
		NoteData.ItemData file = new NoteData.ItemData("$FILE", ATTACHMENT);
		file.values.add(name == null || name.length() == 0 ? f.getName() : name);
		try {
			file.data = Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new NotesException(4000, "Cannot attach " + path + ": " + e.getMessage(), e);
		}
		file.fileCreated = System.currentTimeMillis();
		file.fileModified = f.lastModified();
		doc.note.items.add(file);
		return new EmbeddedObject(doc, file, null);
	}

	public lotus.domino.EmbeddedObject getEmbeddedObject(String name) {
		return doc.getAttachment(name);
	}
}
