// Stand-in for the document database API: a user or server name in its common and abbreviated forms.
package lotus.domino;

public interface Name extends Base {
	String getCommon() throws NotesException;
	String getAbbreviated() throws NotesException;
}
