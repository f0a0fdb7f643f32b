// Stand-in for the document database API: a view: documents picked by form, columns from items, sorted and categorized.
package lotus.domino.local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lotus.domino.NotesException;

public class View implements lotus.domino.View {
	final Database db;
	final DbStore.ViewDesign design;
	private int resortColumn = -1;
	private boolean resortAscending = true;
	private Map<Integer, Integer> ftScores;
	private ViewEntry root;
	private int builtVersion = -1;
	boolean categoryNoteIds;

	View(Database db, DbStore.ViewDesign design) {
		this.db = db;
		this.design = design;
	}

	public String getName() {
		return design.names[0].trim();
	}

	public lotus.domino.Database getParent() {
		return db;
	}

	public Vector getColumns() {
		Vector<lotus.domino.ViewColumn> v = new Vector<lotus.domino.ViewColumn>();
		for (int i = 0; i < design.columns.size(); i++) {
			final DbStore.ColumnDesign c = design.columns.get(i);
			final int index = i;
			v.add(new lotus.domino.ViewColumn() {
				public String getTitle() {
					return c.title;
				}
				public String getItemName() {
					return c.itemName;
				}
				public int getColumnValuesIndex() {
					return index;
				}
				public boolean isCategory() {
					return c.category;
				}
				public boolean isResortAscending() {
					return c.resortAscending;
				}
				public boolean isResortDescending() {
					return c.resortDescending;
				}
				public void recycle() {
					// nothing held
				}
			});
		}
		return v;
	}

	public Vector getColumnNames() {
		Vector<String> v = new Vector<String>();
		for (DbStore.ColumnDesign c : design.columns) {
			v.add(c.title);
		}
		return v;
	}

	public boolean isCategorized() {
		for (DbStore.ColumnDesign c : design.columns) {
			if (c.category) {
				return true;
			}
		}
		return false;
	}

	public void setEnableNoteIDsForCategories(boolean enable) {
		this.categoryNoteIds = enable;
	}

	// ---------------------------------------------------------------- building the entry tree

	/** The entry tree of the view (its root holds the top-level entries), rebuilt when the database changed. */
	public synchronized ViewEntry root() throws NotesException {
		DbStore store = db.getStore();
		if (root == null || builtVersion != store.version) {
			builtVersion = store.version;
			root = build(store);
		}
		return root;
	}

	private ViewEntry build(DbStore store) {
		List<ViewEntry> rows = new ArrayList<ViewEntry>();
		for (NoteData n : store.notes()) {
			if (n.noteClass != NoteData.CLASS_DOCUMENT || !selects(n)) {
				continue;
			}
			Vector<Object> values = new Vector<Object>();
			for (DbStore.ColumnDesign c : design.columns) {
				NoteData.ItemData i = n.get(c.itemName);
				Vector<Object> v = i == null ? new Vector<Object>() : i.copy().values;
				values.add(v.isEmpty() ? "" : v.size() == 1 ? v.get(0) : v);
			}
			expand(n, values, 0, rows);
		}
		Collections.sort(rows, order());
		ViewEntry top = new ViewEntry(this, null, null, null);
		int catNo = 0;
		Map<String, ViewEntry> byUnid = new HashMap<String, ViewEntry>();
		List<ViewEntry> responses = new ArrayList<ViewEntry>();
		for (ViewEntry row : rows) {
			ViewEntry parent = top;
			for (int c = 0; c < design.columns.size(); c++) {
				if (!design.columns.get(c).category) {
					continue;
				}
				Object value = row.values.get(c);
				ViewEntry last = parent.children.isEmpty() ? null : parent.children.get(parent.children.size() - 1);
				if (last == null || !last.isCategory() || compare(last.values.get(c), value) != 0) {
					Vector<Object> cv = new Vector<Object>();
					for (int k = 0; k < design.columns.size(); k++) {
						cv.add(k == c ? value : "");
					}
					last = new ViewEntry(this, parent, null, cv);
					last.categoryId = 0x80000000 | ++catNo;
					parent.children.add(last);
				}
				parent = last;
			}
			row.parent = parent;
			if (design.responses && ftScores == null && row.note.get("$REF") != null) { // a searched view lists its matches flat
				responses.add(row);
			} else {
				parent.children.add(row);
			}
			byUnid.put(row.note.unid, row);
		}
		for (ViewEntry r : responses) {
			ViewEntry p = byUnid.get(r.note.text("$REF"));
			if (p != null) {
				r.parent = p;
				r.responseLevel = p.responseLevel + 1;
				p.children.add(r);
			}
		}
		top.number(new int[0]);
		return top;
	}

	private boolean selects(NoteData n) {
		if (ftScores != null && !ftScores.containsKey(n.noteId)) {
			return false;
		}
		if (design.forms == null) {
			return true;
		}
		String form = n.text("Form");
		for (String f : design.forms) {
			if (f.equalsIgnoreCase(form)) {
				return true;
			}
		}
		return false;
	}

	/** A document shows once per value of each multi-valued categorized column. */
	private void expand(NoteData n, Vector<Object> values, int from, List<ViewEntry> rows) {
		for (int c = from; c < design.columns.size(); c++) {
			if (design.columns.get(c).category && values.get(c) instanceof Vector) {
				for (Object v : (Vector<?>) values.get(c)) {
					Vector<Object> copy = new Vector<Object>(values);
					copy.set(c, v);
					expand(n, copy, c + 1, rows);
				}
				return;
			}
		}
		ViewEntry e = new ViewEntry(this, null, n, values);
		if (ftScores != null) {
			e.score = ftScores.get(n.noteId);
		}
		rows.add(e);
	}

	/** Categories first, then the column chosen by resortView, then the sorted columns left to right. */
	private Comparator<ViewEntry> order() {
		final List<Integer> keys = sortColumns();
		return new Comparator<ViewEntry>() {
			public int compare(ViewEntry a, ViewEntry b) {
				for (int c : keys) {
					int r = View.compare(a.values.get(c), b.values.get(c));
					if (r != 0) {
						return direction(c) * r;
					}
				}
				return 0;
			}
		};
	}

	/** The columns that order the view, most significant first. */
	List<Integer> sortColumns() {
		List<Integer> keys = new ArrayList<Integer>();
		for (int c = 0; c < design.columns.size(); c++) {
			if (design.columns.get(c).category) {
				keys.add(c);
			}
		}
		if (resortColumn >= 0 && !keys.contains(resortColumn)) {
			keys.add(resortColumn);
		}
		for (int c = 0; c < design.columns.size(); c++) {
			if (design.columns.get(c).sort != 0 && !keys.contains(c)) {
				keys.add(c);
			}
		}
		return keys;
	}

	private int direction(int column) {
		if (column == resortColumn) {
			return resortAscending ? 1 : -1;
		}
		return design.columns.get(column).sort < 0 ? -1 : 1;
	}

	/** Orders column values: numbers, date-times, then text (case-insensitive); a list by its first value. */
	static int compare(Object a, Object b) {
		Object x = a instanceof Vector && !((Vector<?>) a).isEmpty() ? ((Vector<?>) a).get(0) : a;
		Object y = b instanceof Vector && !((Vector<?>) b).isEmpty() ? ((Vector<?>) b).get(0) : b;
		if (x instanceof Double && y instanceof Double) {
			return ((Double) x).compareTo((Double) y);
		}
		if (x instanceof DateTime && y instanceof DateTime) {
			return Long.compare(((DateTime) x).getMillis(), ((DateTime) y).getMillis());
		}
		int rx = rank(x);
		int ry = rank(y);
		if (rx != ry) {
			return rx - ry;
		}
		return DateTime.toText(x).compareToIgnoreCase(DateTime.toText(y));
	}

	private static int rank(Object o) {
		return o instanceof Double ? 1 : o instanceof DateTime ? 2 : o instanceof String && ((String) o).length() == 0 ? 0 : 3;
	}

	// ---------------------------------------------------------------- entries

	public lotus.domino.ViewEntryCollection getAllEntries() throws NotesException {
		List<ViewEntry> all = new ArrayList<ViewEntry>();
		root().documents(all);
		return new ViewEntryCollection(all);
	}

	public lotus.domino.ViewEntryCollection getAllEntriesByKey(Object key, boolean exact) throws NotesException {
		List<Object> keys = key instanceof Vector ? new ArrayList<Object>((Vector<?>) key) : Collections.singletonList(key);
		List<Integer> columns = sortColumns();
		List<ViewEntry> all = new ArrayList<ViewEntry>();
		root().documents(all);
		List<ViewEntry> found = new ArrayList<ViewEntry>();
		for (ViewEntry e : all) {
			if (matches(e, keys, columns, exact)) {
				found.add(e);
			}
		}
		return new ViewEntryCollection(found);
	}

	static boolean matches(ViewEntry e, List<Object> keys, List<Integer> columns, boolean exact) throws NotesException {
		if (keys.size() > columns.size()) {
			throw new NotesException(4434, "There are more keys than sorted columns in the view");
		}
		for (int k = 0; k < keys.size(); k++) {
			if (keyCompare(e.values.get(columns.get(k)), keys.get(k), exact) != 0) {
				return false;
			}
		}
		return true;
	}

	/** Compares a column value with a lookup key: 0 when it matches (a list matches by any value). */
	static int keyCompare(Object value, Object key, boolean exact) throws NotesException {
		if (value instanceof Vector) {
			int first = 1;
			for (Object v : (Vector<?>) value) {
				int r = keyCompare(v, key, exact);
				if (r == 0) {
					return 0;
				}
				first = first == 1 ? r : first;
			}
			return first;
		}
		if (key instanceof lotus.domino.DateRange) {
			lotus.domino.DateRange r = (lotus.domino.DateRange) key;
			if (!(value instanceof DateTime)) {
				return 1;
			}
			long t = ((DateTime) value).getMillis();
			if (t < r.getStartDateTime().toJavaDate().getTime()) {
				return -1;
			}
			return t > r.getEndDateTime().toJavaDate().getTime() ? 1 : 0;
		}
		if (key instanceof lotus.domino.DateTime || key instanceof java.util.Date) {
			long k = key instanceof java.util.Date ? ((java.util.Date) key).getTime()
					: ((lotus.domino.DateTime) key).toJavaDate().getTime();
			return value instanceof DateTime ? Long.compare(((DateTime) value).getMillis(), k) : 1;
		}
		if (key instanceof Number) {
			return value instanceof Double ? Double.compare((Double) value, ((Number) key).doubleValue()) : 1;
		}
		String v = DateTime.toText(value);
		String k = String.valueOf(key);
		if (!exact && v.length() >= k.length() && v.substring(0, k.length()).equalsIgnoreCase(k)) {
			return 0;
		}
		return v.compareToIgnoreCase(k);
	}

	/**
	 * The entry a native key lookup finds. Options: 1 partial match, 0x800 "or equal", and the mode in
	 * 0xC0: 0 first equal, 0x80 last equal, 0x40 last less than, 0xC0 first greater than.
	 */
	public lotus.domino.ViewEntry findByKey(List<?> keys, int options) throws NotesException {
		boolean exact = (options & 1) == 0;
		boolean orEqual = (options & 0x800) != 0;
		int mode = options & 0xC0;
		List<Integer> columns = sortColumns();
		if (keys.size() > columns.size()) {
			throw new NotesException(4434, "There are more keys than sorted columns in the view");
		}
		List<ViewEntry> all = new ArrayList<ViewEntry>();
		root().documents(all);
		ViewEntry found = null;
		for (ViewEntry e : all) {
			int c = 0;
			for (int k = 0; k < keys.size() && c == 0; k++) {
				c = keyCompare(e.values.get(columns.get(k)), keys.get(k), exact);
			}
			boolean hit = mode == 0 || mode == 0x80 ? c == 0 : mode == 0xC0 ? c > 0 || (orEqual && c == 0) : c < 0 || (orEqual && c == 0);
			if (hit) {
				found = e;
				if (mode == 0 || mode == 0xC0) {
					break;
				}
			}
		}
		return found;
	}

	public lotus.domino.ViewNavigator createViewNav() throws NotesException {
		return new ViewNavigator(this, root(), null);
	}

	public lotus.domino.ViewNavigator createViewNavFrom(Object entry) throws NotesException {
		ViewEntry start = find(entry);
		return new ViewNavigator(this, root(), start);
	}

	/** A navigator over the entries of a category; "A\\B" names sub-category B of A. */
	public lotus.domino.ViewNavigator createViewNavFromCategory(String category) throws NotesException {
		ViewEntry scope = root();
		for (String level : category.split("\\\\")) {
			ViewEntry next = null;
			for (ViewEntry c : scope.children) {
				if (c.isCategory() && DateTime.toText(c.categoryValue()).equalsIgnoreCase(level.trim())) {
					next = c;
					break;
				}
			}
			if (next == null) {
				return new ViewNavigator(this, new ViewEntry(this, null, null, null), null);
			}
			scope = next;
		}
		return new ViewNavigator(this, scope, null);
	}

	public lotus.domino.ViewNavigator createViewNavFromDescendants(Object entry) throws NotesException {
		ViewEntry e = find(entry);
		return new ViewNavigator(this, e == null ? new ViewEntry(this, null, null, null) : e, null);
	}

	/** The entry of this view's current tree for an entry or a document. */
	private ViewEntry find(Object entry) throws NotesException {
		List<ViewEntry> all = new ArrayList<ViewEntry>();
		root().all(all);
		for (ViewEntry e : all) {
			if (entry instanceof ViewEntry ? e.samePlace((ViewEntry) entry)
					: entry instanceof lotus.domino.ViewEntry ? e.getPosition('.').equals(((lotus.domino.ViewEntry) entry).getPosition('.'))
					: e.note != null && entry instanceof Document && e.note.noteId == ((Document) entry).note.noteId) {
				return e;
			}
		}
		return null;
	}

	/** Sorts by a column the design lets readers resort (or one sorted already); error 4766 otherwise. */
	public void resortView(String column, boolean ascending) throws NotesException {
		int c = column == null || column.length() == 0 ? -1 : columnIndex(column);
		if (c >= 0) {
			DbStore.ColumnDesign d = design.columns.get(c);
			if (!(ascending ? d.resortAscending : d.resortDescending) && d.sort == 0) {
				throw new NotesException(4766, "Column " + column + " of view " + getName() + " cannot be resorted");
			}
		}
		resortColumn = c;
		resortAscending = ascending;
		builtVersion = -1;
	}

	private int columnIndex(String column) throws NotesException {
		for (int c = 0; c < design.columns.size(); c++) {
			DbStore.ColumnDesign d = design.columns.get(c);
			if (column.equalsIgnoreCase(d.title) || column.equalsIgnoreCase(d.itemName)) {
				return c;
			}
		}
		throw new NotesException(4766, "No column " + column + " in view " + getName());
	}

	// ---------------------------------------------------------------- full-text search

	public int FTSearchSorted(String query, int max, String column, boolean ascending, boolean exact, boolean variants, boolean fuzzy) throws NotesException {
		// Every FTSearchSorted overload ignores the exact, variants and fuzzy flags, which Domino
		// applies when it matches against its full-text index.
		return search(Collections.singletonList(query), max, column == null || column.length() == 0 ? -1 : columnIndex(column), ascending);
	}

	public int FTSearchSorted(String query, int max, int column, boolean ascending, boolean exact, boolean variants, boolean fuzzy) throws NotesException {
		return search(Collections.singletonList(query), max, column, ascending);
	}

	public int FTSearchSorted(Vector query, int max, String column, boolean ascending, boolean exact, boolean variants, boolean fuzzy) throws NotesException {
		return search(query, max, column == null || column.length() == 0 ? -1 : columnIndex(column), ascending);
	}

	public int FTSearchSorted(Vector query, int max, int column, boolean ascending, boolean exact, boolean variants, boolean fuzzy) throws NotesException {
		return search(query, max, column, ascending);
	}

	/**
	 * Restricts the view to documents whose item texts hold every query (all its words, or any
	 * alternative of an " OR " query), case-insensitively. A column below 512 sorts the result by
	 * that column; 512 (relevance) keeps view order.
	 */
	private synchronized int search(List<?> queries, int max, int column, boolean ascending) throws NotesException {
		// Query words are found anywhere inside the item texts, so "sale" also matches
		// "wholesale", and "*" is stripped rather than used as a wildcard; Domino's full-text
		// search matches whole words and expands wildcards.
		ftScores = null;
		builtVersion = -1;
		Map<Integer, Integer> scores = new HashMap<Integer, Integer>();
		for (NoteData n : db.getStore().notes()) {
			if (n.noteClass != NoteData.CLASS_DOCUMENT || !selects(n)) {
				continue;
			}
			StringBuilder text = new StringBuilder();
			for (NoteData.ItemData i : n.items) {
				for (Object v : i.values) {
					text.append(DateTime.toText(v).toLowerCase()).append(' ');
				}
			}
			int score = 0;
			boolean all = true;
			for (Object q : queries) {
				int s = score(text.toString(), String.valueOf(q));
				all &= s > 0;
				score += s;
			}
			if (all && (max <= 0 || scores.size() < max)) {
				scores.put(n.noteId, score);
			}
		}
		ftScores = scores;
		if (column >= 0 && column < design.columns.size()) {
			resortColumn = column;
			resortAscending = ascending;
		}
		return scores.size();
	}

	private static int score(String text, String query) {
		int best = 0;
		// Only OR and AND are understood here. Other terms Domino accepts, such as NOT,
		// parentheses or [field] conditions, are searched as literal words, and a quoted phrase
		// counts as its separate words rather than as a phrase.
		for (String alt : query.split("(?i)\\s+OR\\s+")) {
			int hits = 0;
			boolean all = true;
			for (String w : alt.replace("\"", " ").split("\\s+")) {
				if (w.length() == 0 || w.equalsIgnoreCase("AND")) {
					continue;
				}
				String word = w.toLowerCase().replace("*", "");
				int count = 0;
				for (int p = text.indexOf(word); p >= 0; p = text.indexOf(word, p + 1)) {
					count++;
				}
				all &= count > 0;
				hits += count;
			}
			if (all && hits > best) {
				best = hits;
			}
		}
		return best;
	}


	public void recycle() {
		// nothing held
	}
}
