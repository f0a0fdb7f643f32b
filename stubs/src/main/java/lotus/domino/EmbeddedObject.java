// Stand-in for the document database API: a file attached to a document.
package lotus.domino;

import java.io.InputStream;

public interface EmbeddedObject extends Base {
	int EMBED_ATTACHMENT = 1454;

	String getName() throws NotesException;
	String getSource() throws NotesException;
	int getType() throws NotesException;
	int getFileSize() throws NotesException;
	DateTime getFileCreated() throws NotesException;
	DateTime getFileModified() throws NotesException;
	InputStream getInputStream() throws NotesException;
	void remove() throws NotesException;
}
