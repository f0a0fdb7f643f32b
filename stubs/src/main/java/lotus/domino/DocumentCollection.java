// Stand-in for the document database API: a list of documents.
package lotus.domino;

public interface DocumentCollection extends Base {
	int getCount() throws NotesException;
	Document getFirstDocument() throws NotesException;
	Document getLastDocument() throws NotesException;
	Document getNextDocument() throws NotesException;
	Document getPrevDocument() throws NotesException;
	Document getNthDocument(int n) throws NotesException;
}
