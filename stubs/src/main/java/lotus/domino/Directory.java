// Stand-in for the document database API: the user directory (names.nsf).
package lotus.domino;

import java.util.Vector;

public interface Directory extends Base {
	Vector getMailInfo(String userName) throws NotesException;
}
