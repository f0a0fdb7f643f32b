// Stand-in for the document database API: a column of a view: its title, the item it shows, how it sorts.
package lotus.domino;

public interface ViewColumn extends Base {
	String getTitle() throws NotesException;
	String getItemName() throws NotesException;
	int getColumnValuesIndex() throws NotesException;
	boolean isCategory() throws NotesException;
	boolean isResortAscending() throws NotesException;
	boolean isResortDescending() throws NotesException;
}
