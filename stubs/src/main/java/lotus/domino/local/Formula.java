// Stand-in for the document database API: the formula forms Session.evaluate understands; any other form is refused.
package lotus.domino.local;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;

/**
 * Evaluates one function call with literal arguments: @UserName, @Name([Action]; names),
 * @Text(value [; format]), @DbColumn(class; db; view; column), @DbLookup(class; db; view; key;
 * column or field [; keywords]), and, with a document, @Created, @Modified, @Attachments,
 * @AttachmentNames, @AttachmentLengths, @AttachmentModifiedTimes. Arguments are separated by ";",
 * list values by ":", and are "text", numbers (with the session's decimal separator) or
 * [date-time / keyword]. Anything else throws a NotesException saying so.
 */
class Formula {
	private final Session session;
	private final Document doc;
	private String text;
	private int pos;

	Formula(Session session, Document doc) {
		this.session = session;
		this.doc = doc;
	}

	Vector evaluate(String formula) throws NotesException {
		this.text = formula.trim();
		this.pos = 0;
		if (!text.startsWith("@")) {
			throw unsupported();
		}
		pos = 1;
		int start = pos;
		while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
			pos++;
		}
		String name = text.substring(start, pos);
		List<List<Object>> args = new ArrayList<List<Object>>();
		skipBlanks();
		if (pos < text.length() && text.charAt(pos) == '(') {
			pos++;
			skipBlanks();
			if (text.charAt(pos) != ')') {
				while (true) {
					args.add(list());
					skipBlanks();
					char c = text.charAt(pos++);
					if (c == ')') {
						break;
					}
					if (c != ';') {
						throw unsupported();
					}
				}
			} else {
				pos++;
			}
		}
		skipBlanks();
		if (pos != text.length()) {
			throw unsupported();
		}
		return call(name, args);
	}

	private NotesException unsupported() {
		return new NotesException(4000, "Formula not supported by this database stand-in: " + text);
	}

	private void skipBlanks() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private List<Object> list() throws NotesException {
		List<Object> values = new ArrayList<Object>();
		while (true) {
			skipBlanks();
			values.add(atom());
			skipBlanks();
			if (pos < text.length() && text.charAt(pos) == ':') {
				pos++;
			} else {
				return values;
			}
		}
	}

	private Object atom() throws NotesException {
		if (pos >= text.length()) {
			throw unsupported();
		}
		char c = text.charAt(pos);
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (pos++; pos < text.length() && text.charAt(pos) != '"'; pos++) {
				if (text.charAt(pos) == '\\' && pos + 1 < text.length()) {
					pos++;
				}
				b.append(text.charAt(pos));
			}
			pos++;
			return b.toString();
		}
		if (c == '[') {
			int end = text.indexOf(']', pos);
			if (end < 0) {
				throw unsupported();
			}
			String inner = text.substring(pos + 1, end).trim();
			pos = end + 1;
			try {
				return DateTime.parse(inner);
			} catch (NotesException e) {
				return new Keyword(inner);
			}
		}
		// numbers are written with the session's decimal separator
		String sep = session.getInternational().getDecimalSep();
		int start = pos;
		while (pos < text.length() && ("+-0123456789Ee" + sep).indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		try {
			return Double.valueOf(text.substring(start, pos).replace(sep, "."));
		} catch (NumberFormatException e) {
			throw unsupported();
		}
	}

	private static final class Keyword {
		final String name;

		Keyword(String name) {
			this.name = name;
		}
	}

	private Vector<Object> call(String name, List<List<Object>> args) throws NotesException {
		Vector<Object> out = new Vector<Object>();
		if (name.equalsIgnoreCase("UserName") && args.isEmpty()) {
			out.add(session.getUserName());
		} else if (name.equalsIgnoreCase("Name") && args.size() == 2 && args.get(0).get(0) instanceof Keyword) {
			String action = ((Keyword) args.get(0).get(0)).name;
			for (Object v : args.get(1)) {
				out.add(nameAction(action, new Name(String.valueOf(v))));
			}
		} else if (name.equalsIgnoreCase("Text") && (args.size() == 1 || args.size() == 2)) {
			for (Object v : args.get(0)) {
				out.add(args.size() == 1 ? DateTime.toText(v) : DateTime.toText(v, String.valueOf(args.get(1).get(0))));
			}
		} else if (name.equalsIgnoreCase("DbColumn") && args.size() == 4) {
			// The first argument is never read, so class and cache keywords such as
			// "Notes":"NoCache" have no effect. In Domino, that argument selects the database
			// class and whether the result is cached.
			View view = view(args);
			int column = number(args.get(3).get(0)) - 1;
			List<ViewEntry> entries = new ArrayList<ViewEntry>();
			view.root().documents(entries);
			for (ViewEntry e : entries) {
				add(out, e.values.get(column));
			}
		} else if (name.equalsIgnoreCase("DbLookup") && (args.size() == 5 || args.size() == 6)) {
			lookup(args, out);
		} else if (doc != null && args.isEmpty() && documentFunction(name, out)) {
			return out;
		} else {
			throw unsupported();
		}
		return out;
	}

	private void add(Vector<Object> out, Object value) {
		if (value instanceof Vector) {
			out.addAll((Vector<?>) value);
		} else {
			out.add(value);
		}
	}

	private int number(Object o) throws NotesException {
		if (!(o instanceof Double)) {
			throw unsupported();
		}
		return ((Double) o).intValue();
	}

	private String nameAction(String action, Name n) throws NotesException {
		if (action.equalsIgnoreCase("CN")) {
			return n.getCommon();
		}
		if (action.equalsIgnoreCase("Abbreviate")) {
			return n.getAbbreviated();
		}
		if (action.equalsIgnoreCase("Canonicalize")) {
			return n.getCanonical();
		}
		String prefix = action.equalsIgnoreCase("O") ? "O=" : action.equalsIgnoreCase("C") ? "C=" : null;
		int ou = action.toUpperCase().startsWith("OU") && action.length() == 3 ? action.charAt(2) - '0' : 0;
		int seen = 0;
		for (String part : n.getCanonical().split("/")) {
			if (prefix != null && part.toUpperCase().startsWith(prefix)) {
				return part.substring(prefix.length());
			}
			if (ou > 0 && part.toUpperCase().startsWith("OU=") && ++seen == ou) {
				return part.substring(3);
			}
		}
		if (prefix != null || ou > 0) {
			return "";
		}
		throw unsupported();
	}

	/** The view of a @DbColumn/@DbLookup: argument 2 names the database, argument 3 the view. */
	private View view(List<List<Object>> args) throws NotesException {
		List<Object> dbArg = args.get(1);
		Database db;
		if (dbArg.size() >= 2) {
			db = (Database) session.getDatabase(String.valueOf(dbArg.get(0)), String.valueOf(dbArg.get(1)));
		} else if (String.valueOf(dbArg.get(0)).length() == 16 && String.valueOf(dbArg.get(0)).matches("[0-9A-Fa-f]+")) {
			db = (Database) session.getDatabase(null, null);
			db.openByReplicaID("", String.valueOf(dbArg.get(0)));
		} else {
			db = doc != null ? (Database) doc.getParentDatabase() : (Database) session.getCurrentDatabase();
		}
		if (db == null || !db.isOpen()) {
			throw new NotesException(4005, "Database not found: " + dbArg);
		}
		String viewName = String.valueOf(args.get(2).get(0));
		View view = (View) db.getView(viewName);
		if (view == null) {
			throw new NotesException(4005, "View not found: " + viewName);
		}
		return view;
	}

	private void lookup(List<List<Object>> args, Vector<Object> out) throws NotesException {
		boolean failSilent = false;
		boolean partial = false;
		boolean unids = false;
		if (args.size() == 6) {
			for (Object k : args.get(5)) {
				String kw = k instanceof Keyword ? ((Keyword) k).name : String.valueOf(k);
				failSilent |= kw.equalsIgnoreCase("FailSilent");
				partial |= kw.equalsIgnoreCase("PartialMatch");
				unids |= kw.equalsIgnoreCase("ReturnDocumentUniqueID");
			}
		}
		View view = view(args);
		Object what = args.get(4).get(0);
		List<ViewEntry> entries = new ArrayList<ViewEntry>();
		view.root().documents(entries);
		List<Integer> columns = view.sortColumns();
		for (ViewEntry e : entries) {
			boolean hit = false;
			for (Object key : args.get(3)) {
				hit |= columns.size() > 0 && View.keyCompare(e.values.get(columns.get(0)), key, !partial) == 0;
			}
			if (!hit) {
				continue;
			}
			if (unids) {
				out.add(e.note.unid);
			} else if (what instanceof Double) {
				add(out, e.values.get(((Double) what).intValue() - 1));
			} else {
				NoteData.ItemData i = e.note.get(String.valueOf(what));
				if (i != null) {
					out.addAll(i.copy().values);
				}
			}
		}
		if (out.isEmpty() && !failSilent) {
			throw new NotesException(4005, "Entry not found in index: " + args.get(3));
		}
		if (out.isEmpty()) {
			out.add("");
		}
	}

	private boolean documentFunction(String name, Vector<Object> out) {
		List<NoteData.ItemData> files = new ArrayList<NoteData.ItemData>();
		for (NoteData.ItemData i : doc.note.items) {
			if (i.name.equalsIgnoreCase("$FILE")) {
				files.add(i);
			}
		}
		if (name.equalsIgnoreCase("Created")) {
			out.add(doc.getCreated());
		} else if (name.equalsIgnoreCase("Modified")) {
			out.add(doc.getLastModified());
		} else if (name.equalsIgnoreCase("Attachments")) {
			out.add(Double.valueOf(files.size()));
		} else if (name.equalsIgnoreCase("AttachmentNames")) {
			for (NoteData.ItemData f : files) {
				out.add(f.text());
			}
		} else if (name.equalsIgnoreCase("AttachmentLengths")) {
			for (NoteData.ItemData f : files) {
				out.add(Double.valueOf(f.data == null ? 0 : f.data.length));
			}
		} else if (name.equalsIgnoreCase("AttachmentModifiedTimes")) {
			for (NoteData.ItemData f : files) {
				out.add(new DateTime(new Date(f.fileModified)));
			}
		} else {
			return false;
		}
		return true;
	}
}
