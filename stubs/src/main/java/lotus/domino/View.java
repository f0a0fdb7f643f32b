// Stand-in for the document database API: a view: sorted, categorized rows of the documents its selection picks.
package lotus.domino;

import java.util.Vector;

/**
 * Declares fewer methods than the real View interface: getDocumentByKey, getAllDocumentsByKey,
 * FTSearch and refresh, which it offers, are absent here.
 */
public interface View extends Base {
	String getName() throws NotesException;
	Database getParent() throws NotesException;
	Vector getColumns() throws NotesException;
	Vector getColumnNames() throws NotesException;
	boolean isCategorized() throws NotesException;
	ViewEntryCollection getAllEntries() throws NotesException;
	ViewEntryCollection getAllEntriesByKey(Object key, boolean exact) throws NotesException;
	ViewNavigator createViewNav() throws NotesException;
	ViewNavigator createViewNavFrom(Object entry) throws NotesException;
	ViewNavigator createViewNavFromCategory(String category) throws NotesException;
	ViewNavigator createViewNavFromDescendants(Object entry) throws NotesException;
	void resortView(String column, boolean ascending) throws NotesException;
	int FTSearchSorted(String query, int max, String column, boolean ascending, boolean exact, boolean variants, boolean fuzzy) throws NotesException;
	int FTSearchSorted(String query, int max, int column, boolean ascending, boolean exact, boolean variants, boolean fuzzy) throws NotesException;
	int FTSearchSorted(Vector query, int max, String column, boolean ascending, boolean exact, boolean variants, boolean fuzzy) throws NotesException;
	int FTSearchSorted(Vector query, int max, int column, boolean ascending, boolean exact, boolean variants, boolean fuzzy) throws NotesException;
	void setEnableNoteIDsForCategories(boolean enable) throws NotesException;
}
