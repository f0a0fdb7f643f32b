// Stand-in for the document database API: a stream of text or bytes.
package lotus.domino;

public interface Stream extends Base {
	boolean open(String path) throws NotesException;
	boolean open(String path, String charset) throws NotesException;
	void setContents(java.io.InputStream in) throws NotesException;
	void writeText(String text) throws NotesException;
	String readText() throws NotesException;
	int getBytes() throws NotesException;
	void setPosition(int position) throws NotesException;
	void close() throws NotesException;
}
