// Stand-in for the document database API: a database opened by file path over its in-memory store.
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.ACL;
import lotus.domino.NotesException;

/**
 * Access comes from database.properties (see DbStore): acl.<name>.level (0-6), acl.<name>.privileges
 * (bits: 1 create documents, 0x40 read public documents, 0x80 write public documents),
 * acl.<name>.roles ([Role],[Other]) and acl.uniform=true; a name not listed takes the -Default- entry;
 * a database with no ACL entries gives every user Manager access, as a new local database does.
 */
public class Database implements lotus.domino.Database {
	private final Session session;
	private String server;
	private final String path;
	private DbStore store;
	private boolean allowSoftDeleted;

	public Database(Session session, String server, String path) throws NotesException {
		this.session = session;
		this.server = server == null ? "" : server;
		this.path = path;
		this.store = DbStore.open(path);
	}

	/** A database over a store handle (see Handles). */
	public Database(lotus.domino.Session session, long handle) throws NotesException {
		this.session = (Session) session;
		this.server = "";
		this.path = null;
		Object o = Handles.get(handle);
		if (!(o instanceof DbStore)) {
			throw new NotesException(4005, "Invalid database handle " + handle);
		}
		this.store = (DbStore) o;
	}

	public DbStore getStore() throws NotesException {
		if (store == null) {
			throw new NotesException(4063, "Database is not open");
		}
		return store;
	}

	public Session getSession() {
		return session;
	}

	public lotus.domino.Session getParent() {
		return session;
	}

	public boolean isOpen() {
		return store != null;
	}

	public boolean open() throws NotesException {
		if (store == null) {
			store = DbStore.open(path);
		}
		return store != null;
	}

	/** A database option (option.N=true in database.properties). */
	public boolean getOption(int option) throws NotesException {
		return Boolean.parseBoolean(getStore().properties().getProperty("option." + option, "false").trim());
	}

	public boolean openByReplicaID(String server, String replicaId) throws NotesException {
		DbStore s = DbStore.findReplica(replicaId);
		if (s == null) {
			return false;
		}
		this.server = server == null ? "" : server;
		this.store = s;
		return true;
	}

	public String getServer() throws NotesException {
		return server;
	}

	public String getFilePath() throws NotesException {
		return store == null ? "" : store.path;
	}

	public String getFileName() throws NotesException {
		return store == null ? "" : store.fileName();
	}

	public String getTitle() throws NotesException {
		return getStore().title;
	}

	public String getReplicaID() throws NotesException {
		return getStore().replicaId;
	}

	/**
	 * This stub always answers false, unlike Domino, where isFTIndexed is true for a database that
	 * has a full-text index.
	 */
	public boolean isFTIndexed() throws NotesException {
		return false;
	}

	public lotus.domino.Document createDocument() throws NotesException {
		getStore();
		return new Document(this, new NoteData());
	}

	public lotus.domino.Document getDocumentByID(String noteId) throws NotesException {
		int id;
		try {
			id = (int) Long.parseLong(noteId.trim(), 16);
		} catch (NumberFormatException e) {
			throw new NotesException(4091, "Invalid or nonexistent document: " + noteId);
		}
		NoteData n = getStore().byId(id);
		if (n == null) {
			throw new NotesException(4091, "Invalid or nonexistent document: " + noteId);
		}
		return new Document(this, n.copy());
	}

	public lotus.domino.Document getDocumentByUNID(String unid) throws NotesException {
		NoteData n = getStore().byUnid(unid);
		if (n == null) {
			throw new NotesException(4091, "Invalid universal id: " + unid);
		}
		return new Document(this, n.copy());
	}

	public lotus.domino.View getView(String name) throws NotesException {
		for (DbStore.ViewDesign d : getStore().views) {
			for (String n : d.names) {
				if (n.trim().equalsIgnoreCase(name.trim())) {
					return new View(this, d);
				}
			}
		}
		return null;
	}

	public lotus.domino.Form getForm(String name) throws NotesException {
		NoteData n = design(NoteData.CLASS_FORM, name);
		return n == null ? null : new Form();
	}

	public lotus.domino.Agent getAgent(String name) throws NotesException {
		NoteData n = design(NoteData.CLASS_FILTER, name);
		return n == null ? null : new Agent(this, n);
	}

	/** A design note of a class by one of its names ($TITLE). */
	public NoteData design(int noteClass, String name) throws NotesException {
		for (NoteData n : getStore().notes()) {
			if (n.noteClass == noteClass && n.hasTitle(name)) {
				return n;
			}
		}
		return null;
	}

	public ACL getACL() throws NotesException {
		final boolean uniform = Boolean.parseBoolean(acl("uniform", ""));
		return new ACL() {
			public boolean isUniformAccess() {
				return uniform;
			}
			public void recycle() {
				// nothing held
			}
		};
	}

	/** An ACL setting of a user: the entry naming the user, else -Default-; null with no ACL at all. */
	private String acl(String user, String key) throws NotesException {
		java.util.Properties p = getStore().properties();
		if (key.length() == 0) {
			return p.getProperty("acl." + user);
		}
		boolean any = false;
		Name name = new Name(user);
		for (String k : p.stringPropertyNames()) {
			if (k.startsWith("acl.") && k.endsWith("." + key)) {
				any = true;
				String entry = k.substring(4, k.length() - key.length() - 1);
				if (!entry.equals("-Default-") && name.matches(entry)) {
					return p.getProperty(k).trim();
				}
			}
		}
		if (!any) {
			return null;
		}
		return p.getProperty("acl.-Default-." + key, "").trim();
	}

	public int queryAccess(String name) throws NotesException {
		String level = acl(name, "level");
		if (level == null) {
			return lotus.domino.ACL.LEVEL_MANAGER;
		}
		return level.length() == 0 ? lotus.domino.ACL.LEVEL_NOACCESS : Integer.parseInt(level);
	}

	public int queryAccessPrivileges(String name) throws NotesException {
		String bits = acl(name, "privileges");
		if (bits == null || bits.length() == 0) {
			return queryAccess(name) >= lotus.domino.ACL.LEVEL_AUTHOR ? 1 : 0;
		}
		return Integer.decode(bits).intValue();
	}

	public Vector queryAccessRoles(String name) throws NotesException {
		Vector<String> v = new Vector<String>();
		String roles = acl(name, "roles");
		if (roles != null) {
			for (String r : roles.split(",")) {
				if (r.trim().length() > 0) {
					v.add(r.trim());
				}
			}
		}
		return v;
	}

	public boolean isAllowOpenSoftDeleted() {
		return allowSoftDeleted;
	}

	public void setAllowOpenSoftDeleted(boolean allow) {
		this.allowSoftDeleted = allow;
	}

	public void recycle() {
		// nothing held
	}
}
