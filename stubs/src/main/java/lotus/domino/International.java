// Stand-in for the document database API: the session's number and date formats.
package lotus.domino;

public interface International extends Base {
	String getDecimalSep() throws NotesException;
}
