// Stand-in for the document database API: a range of two date-times.
package lotus.domino;

public interface DateRange extends Base {
	DateTime getStartDateTime() throws NotesException;
	DateTime getEndDateTime() throws NotesException;
	String getText() throws NotesException;
	void setText(String text) throws NotesException;
}
