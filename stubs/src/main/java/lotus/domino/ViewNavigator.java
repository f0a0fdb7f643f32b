// Stand-in for the document database API: a cursor over the entry tree of a view.
package lotus.domino;

/**
 * Unlike the real ViewNavigator interface, getLast, getPrev and getCount are absent here.
 */
public interface ViewNavigator extends Base {
	View getParentView() throws NotesException;
	ViewEntry getFirst() throws NotesException;
	ViewEntry getNext() throws NotesException;
	ViewEntry getChild() throws NotesException;
	ViewEntry getNextSibling() throws NotesException;
	ViewEntry getCurrent() throws NotesException;
	ViewEntry getPos(String position, char separator) throws NotesException;
	boolean gotoNext() throws NotesException;
	boolean gotoPrev() throws NotesException;
	boolean gotoNextSibling() throws NotesException;
	boolean gotoPrevSibling() throws NotesException;
	boolean gotoChild() throws NotesException;
	boolean gotoParent() throws NotesException;
	boolean gotoPos(String position, char separator) throws NotesException;
	int skip(int count) throws NotesException;
	int getMaxLevel() throws NotesException;
	void setMaxLevel(int level) throws NotesException;
	int getEntryOptions() throws NotesException;
	void setEntryOptions(int options) throws NotesException;
	void setBufferMaxEntries(int max) throws NotesException;
	void setCacheGuidance(int max, int type) throws NotesException;
	void setAutoExpandGuidance(int max, int[] collapsed, int[] expanded) throws NotesException;
}
