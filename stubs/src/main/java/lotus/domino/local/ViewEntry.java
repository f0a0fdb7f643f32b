// Stand-in for the document database API: an entry of a view: a category or a document, in the view's tree.
package lotus.domino.local;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;

public class ViewEntry implements lotus.domino.ViewEntry {
	final View view;
	ViewEntry parent;
	final NoteData note;
	final Vector<Object> values;
	final List<ViewEntry> children = new ArrayList<ViewEntry>();
	int[] position;
	int categoryId;
	int responseLevel;
	int score;
	private boolean preferJavaDates;

	ViewEntry(View view, ViewEntry parent, NoteData note, Vector<Object> values) {
		this.view = view;
		this.parent = parent;
		this.note = note;
		this.values = values;
	}

	/** Numbers the subtree: the first child of "1" is "1.1". */
	void number(int[] pos) {
		this.position = pos;
		for (int i = 0; i < children.size(); i++) {
			int[] p = new int[pos.length + 1];
			System.arraycopy(pos, 0, p, 0, pos.length);
			p[pos.length] = i + 1;
			children.get(i).number(p);
		}
	}

	public List<ViewEntry> children() {
		return children;
	}

	/** The note id, or for a category its id with the high bit set. */
	public int getNativeNoteID() {
		return note == null ? categoryId : note.noteId;
	}

	/** All entries below this one, in view order. */
	public void all(List<ViewEntry> out) {
		for (ViewEntry c : children) {
			out.add(c);
			c.all(out);
		}
	}

	public void documents(List<ViewEntry> out) {
		for (ViewEntry c : children) {
			if (c.note != null) {
				out.add(c);
			}
			c.documents(out);
		}
	}

	boolean samePlace(ViewEntry other) {
		return note != null ? other.note != null && other.note.noteId == note.noteId
				: java.util.Arrays.equals(position, other.position);
	}

	Object categoryValue() {
		for (int c = 0; c < values.size(); c++) {
			if (view.design.columns.get(c).category && !"".equals(values.get(c))) {
				return values.get(c);
			}
		}
		return "";
	}

	public boolean isCategory() {
		return note == null;
	}

	public boolean isDocument() {
		return note != null;
	}

	/**
	 * Always false in this stub, unlike Domino, where a view entry that holds column totals
	 * reports true; no total entries are built here.
	 */
	public boolean isTotal() {
		return false;
	}

	public boolean isConflict() {
		return note != null && note.get("$Conflict") != null;
	}

	/** A document entry is invalid once its document is removed from the database; a category stays valid. */
	public boolean isValid() throws NotesException {
		return note == null || view.db.getStore().byId(note.noteId) != null;
	}

	public Vector getColumnValues() {
		Vector<Object> v = new Vector<Object>();
		for (Object o : values) {
			v.add(convert(o));
		}
		return v;
	}

	private Object convert(Object o) {
		if (o instanceof Vector) {
			Vector<Object> v = new Vector<Object>();
			for (Object x : (Vector<?>) o) {
				v.add(convert(x));
			}
			return v;
		}
		if (o instanceof DateTime) {
			return preferJavaDates ? ((DateTime) o).toJavaDate() : new DateTime((DateTime) o);
		}
		return o;
	}

	public int getColumnIndentLevel() {
		return responseLevel;
	}

	public int getIndentLevel() {
		return position.length - 1;
	}

	public int getChildCount() {
		return children.size();
	}

	public int getDescendantCount() {
		List<ViewEntry> all = new ArrayList<ViewEntry>();
		all(all);
		return all.size();
	}

	public int getSiblingCount() {
		return parent == null ? 1 : parent.children.size();
	}

	public int getFTSearchScore() {
		return score;
	}

	public lotus.domino.Document getDocument() throws NotesException {
		return note == null ? null : view.db.getDocumentByID(getNoteID());
	}

	public String getNoteID() {
		if (note == null) {
			return view.categoryNoteIds ? Integer.toHexString(categoryId).toUpperCase() : "";
		}
		return Integer.toHexString(note.noteId).toUpperCase();
	}

	public int getNoteIDAsInt() {
		return note == null ? (view.categoryNoteIds ? categoryId : 0) : note.noteId;
	}

	public String getUniversalID() {
		return note == null ? "" : note.unid;
	}

	public Object getParent() {
		return view;
	}

	public String getPosition(char separator) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < position.length; i++) {
			if (i > 0) {
				b.append(separator);
			}
			b.append(position[i]);
		}
		return b.toString();
	}

	/** Categories count as read; a document once marked read by the user. */
	public boolean getRead() throws NotesException {
		return getRead(view.db.getSession().getUserName());
	}

	public boolean getRead(String name) throws NotesException {
		return note == null || view.db.getStore().isRead(note.unid, name);
	}

	public boolean isPreferJavaDates() {
		return preferJavaDates;
	}

	public void setPreferJavaDates(boolean prefer) {
		this.preferJavaDates = prefer;
	}

	public void recycle(Vector objects) {
		// nothing held
	}

	/**
	 * Does nothing in this stub, unlike Domino, where recycle frees the native object behind the
	 * entry.
	 */
	public void recycle() {
		// nothing held
	}
}
