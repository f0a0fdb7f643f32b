// Stand-in for the document database API: the base of every database object.
package lotus.domino;

public interface Base {
	void recycle() throws NotesException;
}
