// Stand-in for the document database API: an agent: Java code stored in a database, run on request.
package lotus.domino;

public interface Agent extends Base {
	void run() throws NotesException;
	void run(String noteId) throws NotesException;
	int runOnServer() throws NotesException;
	int runOnServer(String noteId) throws NotesException;
	void runWithDocumentContext(Document doc) throws NotesException;
	void runWithDocumentContext(Document doc, String noteId) throws NotesException;
}
