// Stand-in for the document database API: a rich text item: text and attached files.
package lotus.domino;

import java.util.Vector;

public interface RichTextItem extends Item {
	void appendText(String text) throws NotesException;
	String getText() throws NotesException;
	String getUnformattedText() throws NotesException;
	Vector getEmbeddedObjects() throws NotesException;
	EmbeddedObject getEmbeddedObject(String name) throws NotesException;
	EmbeddedObject embedObject(int type, String className, String path, String name) throws NotesException;
}
