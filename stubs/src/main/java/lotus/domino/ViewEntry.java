// Stand-in for the document database API: a row of a view: a category or a document.
package lotus.domino;

import java.util.Vector;

public interface ViewEntry extends Base {
	boolean isCategory() throws NotesException;
	boolean isDocument() throws NotesException;
	boolean isTotal() throws NotesException;
	boolean isConflict() throws NotesException;
	boolean isValid() throws NotesException;
	Vector getColumnValues() throws NotesException;
	int getColumnIndentLevel() throws NotesException;
	int getIndentLevel() throws NotesException;
	int getChildCount() throws NotesException;
	int getDescendantCount() throws NotesException;
	int getSiblingCount() throws NotesException;
	int getFTSearchScore() throws NotesException;
	Document getDocument() throws NotesException;
	String getNoteID() throws NotesException;
	int getNoteIDAsInt() throws NotesException;
	String getUniversalID() throws NotesException;
	Object getParent() throws NotesException;
	String getPosition(char separator) throws NotesException;
	boolean getRead() throws NotesException;
	boolean getRead(String name) throws NotesException;
	boolean isPreferJavaDates() throws NotesException;
	void setPreferJavaDates(boolean prefer) throws NotesException;
	void recycle(Vector objects) throws NotesException;
}
