// Stand-in for the document database API: a date and time.
package lotus.domino;

import java.util.Date;

public interface DateTime extends Base {
	Date toJavaDate() throws NotesException;
	String getLocalTime() throws NotesException;
	void setAnyDate() throws NotesException;
	void setAnyTime() throws NotesException;
}
