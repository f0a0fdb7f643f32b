// Stand-in for the document database API: a database kept in memory, loaded from and saved to a folder.
package lotus.domino.local;

/*
 * On-disk form of a database: one folder per database, e.g. <data>/app.nsf/ (a path is taken
 * relative to the data directory, system property "lotus.domino.data", default the working folder):
 *
 *   database.properties   title=..., replicaid=<16 hex> (added when missing); the program only reads
 *                         this file, written by hand or by a setup tool:
 *                         view.N.name=Name|alias          view.N.form=Form1,Form2 (none: all documents)
 *                         view.N.responses=true (responses, by $REF, show under their parent)
 *                         view.N.col.M.title=Title         view.N.col.M.item=ItemName
 *                         view.N.col.M.sort=asc|desc|none  view.N.col.M.category=true|false
 *                         view.N.col.M.resort=asc,desc (the reader may resort by the column)
 *                         special.N=<note id>   (special note N; 0 is otherwise the first icon note)
 *                         option.N=true (database option N)   acl.* (see Database)
 *   notes/<note id hex>.properties, one per note (documents and design elements alike):
 *                         $unid=<32 hex>, $class=<note class, 1 document, 4 form, 16 icon, 32 design
 *                         element, 512 agent>, $created / $modified=<ms>
 *                         item.K.name, item.K.type (1280 text, 768 number, 1024 date-time, 1 rich text,
 *                         25 MIME, 1084 attachment, other: bytes), item.K.summary=true|false,
 *                         item.K.count, item.K.v.J=<value; numbers as text, date-times as
 *                         MM/dd/yyyy hh:mm:ss AM>, item.K.data=<base64 bytes>, item.K.fcreated/fmodified
 *                         item.K.mime.count, item.K.mime.P.parent=<index|-1>, .headers ("Name: value"
 *                         lines), .content (base64 of the content in its transfer encoding),
 *                         .preamble, .encoding
 *
 * A design element that is a file (an XPage, script library, theme, Java class or jar) is a note of
 * class 32 with $TITLE (its path), $Flags (design flags, e.g. "gK" for an XPage) and $FileData (the
 * bytes); an XPage also lists its class files in $ClassIndexItem ("a.class|b.class") with their
 * bytes in $ClassData0, $ClassData1...; a custom control has $ConfigData. The signer of a note is
 * its last $UpdatedBy. The database icon note (class 16, made when missing) holds $Flags and the
 * launch settings.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import java.util.Base64;

import lotus.domino.Item;
import lotus.domino.NotesException;

public class DbStore {
	private static final Map<String, DbStore> OPEN = new HashMap<String, DbStore>();

	public final String path;
	public final File folder;
	public String title = "";
	public String replicaId;
	private int nextId = 0x100;
	public long nonDataModified;
	public int version;
	private final Map<Integer, NoteData> notes = new LinkedHashMap<Integer, NoteData>();
	public final List<ViewDesign> views = new ArrayList<ViewDesign>();
	private Properties props = new Properties();

	public static class ViewDesign {
		public String[] names;
		public String[] forms;
		public boolean responses;
		public final List<ColumnDesign> columns = new ArrayList<ColumnDesign>();
	}

	public static class ColumnDesign {
		public String title;
		public String itemName;
		public int sort; // 0 none, 1 ascending, -1 descending
		public boolean category;
		public boolean resortAscending;
		public boolean resortDescending;
	}

	public static File dataDir() {
		return new File(System.getProperty("lotus.domino.data", System.getProperty("user.dir")));
	}

	private DbStore(String path, File folder) {
		this.path = path;
		this.folder = folder;
	}

	/** The database at a path (relative to the data directory or absolute), or null when no such folder exists. */
	public static DbStore open(String path) throws NotesException {
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		String p = path.trim().replace('\\', '/');
		File f = new File(p);
		if (!f.isAbsolute() || (!f.isDirectory() && p.startsWith("/"))) {
			f = new File(dataDir(), p.replaceFirst("^/+", ""));
		}
		if (!f.isDirectory()) {
			return null;
		}
		try {
			String key = f.getCanonicalPath();
			synchronized (OPEN) {
				DbStore s = OPEN.get(key);
				if (s == null) {
					s = new DbStore(p, f);
					s.load();
					OPEN.put(key, s);
				}
				return s;
			}
		} catch (IOException e) {
			throw new NotesException(4063, "Cannot open database " + path + ": " + e.getMessage(), e);
		}
	}

	/** Finds a database folder (*.nsf) in the data directory or one level below by its replica id. */
	public static DbStore findReplica(String replicaId) throws NotesException {
		File dir = dataDir();
		List<String> candidates = new ArrayList<String>();
		File[] top = dir.listFiles();
		if (top != null) {
			for (File f : top) {
				if (f.isDirectory() && f.getName().endsWith(".nsf")) {
					candidates.add(f.getName());
				} else if (f.isDirectory()) {
					File[] sub = f.listFiles();
					for (int i = 0; sub != null && i < sub.length; i++) {
						if (sub[i].isDirectory() && sub[i].getName().endsWith(".nsf")) {
							candidates.add(f.getName() + "/" + sub[i].getName());
						}
					}
				}
			}
		}
		for (String c : candidates) {
			DbStore s = open(c);
			if (s != null && s.replicaId.equalsIgnoreCase(replicaId)) {
				return s;
			}
		}
		return null;
	}

	/** The settings of database.properties (title, views, special notes, ACL). */
	public synchronized Properties properties() {
		return props;
	}

	public String fileName() {
		return folder.getName();
	}

	// ---------------------------------------------------------------- notes

	public synchronized Collection<NoteData> notes() {
		return new ArrayList<NoteData>(notes.values());
	}

	public synchronized NoteData byId(int id) {
		return notes.get(id);
	}

	public synchronized NoteData byUnid(String unid) {
		for (NoteData n : notes.values()) {
			if (n.unid.equalsIgnoreCase(unid)) {
				return n;
			}
		}
		return null;
	}

	/** The first note of a note class. */
	public synchronized NoteData firstOfClass(int noteClass) {
		for (NoteData n : notes.values()) {
			if (n.noteClass == noteClass) {
				return n;
			}
		}
		return null;
	}

	public synchronized int specialId(int index) {
		String s = props.getProperty("special." + index);
		if (s != null) {
			return Integer.parseInt(s.trim());
		}
		NoteData icon = index == 0 ? firstOfClass(NoteData.CLASS_ICON) : null;
		return icon == null ? 0 : icon.noteId;
	}

	/** Stores a copy of the note; a new note gets its id and universal id here. Written to disk at once. */
	public synchronized void save(NoteData n) throws NotesException {
		long now = System.currentTimeMillis();
		if (n.noteId == 0) {
			n.noteId = nextId;
			nextId += 4;
			n.created = now;
		}
		if (n.unid == null) {
			n.unid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		}
		n.modified = now;
		if (n.noteClass != NoteData.CLASS_DOCUMENT) {
			nonDataModified = now;
		}
		notes.put(n.noteId, n.copy());
		version++;
		writeNote(n);
	}

	public synchronized boolean delete(int noteId) {
		NoteData n = notes.remove(noteId);
		if (n == null) {
			return false;
		}
		version++;
		new File(new File(folder, "notes"), Integer.toHexString(noteId) + ".properties").delete();
		return true;
	}

	private final Map<String, String> locks = new HashMap<String, String>();
	private final java.util.Set<String> readMarks = new java.util.HashSet<String>();

	/** Read marks are kept in memory only. */
	public synchronized void markRead(String unid, String user) {
		readMarks.add(unid + "|" + user.toLowerCase());
	}

	public synchronized boolean isRead(String unid, String user) {
		return readMarks.contains(unid + "|" + user.toLowerCase());
	}

	/** Locks a document for a user; false when another user holds the lock. */
	public synchronized boolean lock(String unid, String user) {
		String holder = locks.get(unid);
		if (holder != null && !holder.equalsIgnoreCase(user)) {
			return false;
		}
		// A lock lives only in memory and ends with the process, unlike Domino, which stores the
		// lock with the document in the database.
		locks.put(unid, user);
		return true;
	}

	public synchronized void unlock(String unid, String user) throws NotesException {
		String holder = locks.get(unid);
		if (holder != null && !holder.equalsIgnoreCase(user)) {
			throw new NotesException(4592, "Document is locked by " + holder);
		}
		locks.remove(unid);
	}

	// ---------------------------------------------------------------- disk

	private void load() throws IOException, NotesException {
		Properties p = read(new File(folder, "database.properties"));
		title = p.getProperty("title", "");
		replicaId = p.getProperty("replicaid");
		for (int v = 0; p.getProperty("view." + v + ".name") != null; v++) {
			String k = "view." + v + ".";
			ViewDesign d = new ViewDesign();
			d.names = p.getProperty(k + "name").split("\\|");
			String forms = p.getProperty(k + "form", "").trim();
			d.forms = forms.length() == 0 ? null : forms.split("\\s*,\\s*");
			d.responses = Boolean.parseBoolean(p.getProperty(k + "responses", "false").trim());
			for (int c = 0; p.getProperty(k + "col." + c + ".item") != null; c++) {
				String ck = k + "col." + c + ".";
				ColumnDesign col = new ColumnDesign();
				col.itemName = p.getProperty(ck + "item").trim();
				col.title = p.getProperty(ck + "title", col.itemName);
				String sort = p.getProperty(ck + "sort", "none").trim();
				col.sort = sort.equals("asc") ? 1 : sort.equals("desc") ? -1 : 0;
				col.category = Boolean.parseBoolean(p.getProperty(ck + "category", "false").trim());
				String resort = p.getProperty(ck + "resort", "");
				col.resortAscending = resort.contains("asc");
				col.resortDescending = resort.contains("desc");
				d.columns.add(col);
			}
			views.add(d);
		}
		props = p;
		File[] files = new File(folder, "notes").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (name.endsWith(".properties")) {
				NoteData n = readNote(Integer.parseInt(name.substring(0, name.length() - 11), 16), read(files[i]));
				notes.put(n.noteId, n);
				if (n.noteClass != NoteData.CLASS_DOCUMENT) {
					nonDataModified = Math.max(nonDataModified, n.modified);
				}
				nextId = Math.max(nextId, n.noteId + 4);
			}
		}
		if (replicaId == null) {
			replicaId = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
			Writer w = new OutputStreamWriter(new FileOutputStream(new File(folder, "database.properties"), true), "ISO-8859-1");
			try {
				w.write(System.getProperty("line.separator") + "replicaid=" + replicaId + System.getProperty("line.separator"));
			} finally {
				w.close();
			}
		}
		if (firstOfClass(NoteData.CLASS_ICON) == null) {
			// every database has its icon note, which holds the database-wide design settings
			NoteData icon = new NoteData();
			icon.noteClass = NoteData.CLASS_ICON;
			save(icon);
		}
	}

	private static Properties read(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		return p;
	}

	private static void write(File f, Properties p) throws NotesException {
		try {
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new NotesException(4000, "Cannot write " + f + ": " + e.getMessage(), e);
		}
	}

	private void writeNote(NoteData n) throws NotesException {
		Properties p = new Properties();
		p.setProperty("$unid", n.unid);
		p.setProperty("$class", Integer.toString(n.noteClass));
		p.setProperty("$created", Long.toString(n.created));
		p.setProperty("$modified", Long.toString(n.modified));
		for (int k = 0; k < n.items.size(); k++) {
			NoteData.ItemData i = n.items.get(k);
			String key = "item." + k + ".";
			p.setProperty(key + "name", i.name);
			p.setProperty(key + "type", Integer.toString(i.type));
			p.setProperty(key + "summary", Boolean.toString(i.summary));
			p.setProperty(key + "count", Integer.toString(i.values.size()));
			for (int j = 0; j < i.values.size(); j++) {
				p.setProperty(key + "v." + j, DateTime.toText(i.values.get(j)));
			}
			if (i.data != null) {
				p.setProperty(key + "data", Base64.getEncoder().encodeToString(i.data));
				p.setProperty(key + "fcreated", Long.toString(i.fileCreated));
				p.setProperty(key + "fmodified", Long.toString(i.fileModified));
			}
			if (i.mime != null) {
				List<MimeNode> all = new ArrayList<MimeNode>();
				flatten(i.mime, all);
				p.setProperty(key + "mime.count", Integer.toString(all.size()));
				for (int m = 0; m < all.size(); m++) {
					MimeNode node = all.get(m);
					String mk = key + "mime." + m + ".";
					p.setProperty(mk + "parent", Integer.toString(all.indexOf(node.parent)));
					StringBuilder h = new StringBuilder();
					for (String[] hd : node.headers) {
						h.append(hd[0]).append(": ").append(hd[1]).append('\n');
					}
					p.setProperty(mk + "headers", h.toString());
					p.setProperty(mk + "content", Base64.getEncoder().encodeToString(node.content));
					p.setProperty(mk + "preamble", node.preamble);
					p.setProperty(mk + "encoding", Integer.toString(node.encoding));
				}
			}
		}
		write(new File(new File(folder, "notes"), Integer.toHexString(n.noteId) + ".properties"), p);
	}

	private static void flatten(MimeNode n, List<MimeNode> all) {
		all.add(n);
		for (MimeNode c : n.children) {
			flatten(c, all);
		}
	}

	private static NoteData readNote(int id, Properties p) throws IOException {
		NoteData n = new NoteData();
		n.noteId = id;
		n.unid = p.getProperty("$unid");
		n.noteClass = Integer.parseInt(p.getProperty("$class", "1").trim());
		n.created = Long.parseLong(p.getProperty("$created", "0").trim());
		n.modified = Long.parseLong(p.getProperty("$modified", "0").trim());
		for (int k = 0; p.getProperty("item." + k + ".name") != null; k++) {
			String key = "item." + k + ".";
			int type = Integer.parseInt(p.getProperty(key + "type", "1280").trim());
			NoteData.ItemData i = new NoteData.ItemData(p.getProperty(key + "name"), type);
			i.summary = Boolean.parseBoolean(p.getProperty(key + "summary", "true"));
			int count = Integer.parseInt(p.getProperty(key + "count", "0").trim());
			for (int j = 0; j < count; j++) {
				String v = p.getProperty(key + "v." + j, "");
				try {
					if (type == Item.NUMBERS) {
						i.values.add(Double.valueOf(v));
					} else if (type == Item.DATETIMES) {
						i.values.add(DateTime.parse(v));
					} else {
						i.values.add(v);
					}
				} catch (Exception e) {
					throw new IOException("Bad value of item " + i.name + " in note " + Integer.toHexString(id) + ": " + v);
				}
			}
			String data = p.getProperty(key + "data");
			if (data != null) {
				i.data = Base64.getDecoder().decode(data);
				i.fileCreated = Long.parseLong(p.getProperty(key + "fcreated", "0").trim());
				i.fileModified = Long.parseLong(p.getProperty(key + "fmodified", "0").trim());
			}
			int mimes = Integer.parseInt(p.getProperty(key + "mime.count", "0").trim());
			List<MimeNode> all = new ArrayList<MimeNode>();
			for (int m = 0; m < mimes; m++) {
				String mk = key + "mime." + m + ".";
				MimeNode node = new MimeNode();
				for (String line : p.getProperty(mk + "headers", "").split("\n")) {
					int c = line.indexOf(':');
					if (c > 0) {
						node.headers.add(new String[] { line.substring(0, c).trim(), line.substring(c + 1).trim() });
					}
				}
				node.content = Base64.getDecoder().decode(p.getProperty(mk + "content", ""));
				node.preamble = p.getProperty(mk + "preamble", "");
				node.encoding = Integer.parseInt(p.getProperty(mk + "encoding", "1725").trim());
				int parent = Integer.parseInt(p.getProperty(mk + "parent", "-1").trim());
				if (parent >= 0) {
					node.parent = all.get(parent);
					node.parent.children.add(node);
				}
				all.add(node);
			}
			if (!all.isEmpty()) {
				i.mime = all.get(0);
			}
			n.items.add(i);
		}
		return n;
	}
}
