// Stand-in for the document database API: a list of view entries in view order.
package lotus.domino;

public interface ViewEntryCollection extends Base {
	int getCount() throws NotesException;
	ViewEntry getFirstEntry() throws NotesException;
	ViewEntry getLastEntry() throws NotesException;
	ViewEntry getNextEntry() throws NotesException;
	ViewEntry getPrevEntry() throws NotesException;
	ViewEntry getNthEntry(int n) throws NotesException;
}
