// Stand-in for the document database API: a document: a working copy of a note, written to the store on save.
package lotus.domino.local;

import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import lotus.domino.NotesException;

public class Document implements lotus.domino.Document {
	private final Database db;
	final NoteData note;
	private boolean removed;

	public Document(Database db, NoteData note) {
		this.db = db;
		this.note = note;
		if (note.unid == null) {
			note.unid = java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
		}
	}

	public NoteData getNote() {
		return note;
	}

	public lotus.domino.Database getParentDatabase() {
		return db;
	}

	public String getNoteID() {
		return Integer.toHexString(note.noteId).toUpperCase();
	}

	public String getUniversalID() {
		return note.unid;
	}

	public String getParentDocumentUNID() {
		return note.text("$REF");
	}

	public boolean isNewNote() {
		return note.noteId == 0;
	}

	public boolean isResponse() {
		return note.get("$REF") != null;
	}

	public boolean isValid() throws NotesException {
		return !removed;
	}

	public boolean isDeleted() throws NotesException {
		return removed || (note.noteId != 0 && db.getStore().byId(note.noteId) == null);
	}

	public lotus.domino.DateTime getCreated() {
		return new DateTime(new Date(note.noteId == 0 ? System.currentTimeMillis() : note.created));
	}

	public lotus.domino.DateTime getLastModified() {
		return new DateTime(new Date(note.noteId == 0 ? System.currentTimeMillis() : note.modified));
	}

	public Vector getAuthors() {
		return getItemValue("$UpdatedBy");
	}

	public boolean hasItem(String name) {
		return note.get(name) != null;
	}

	public lotus.domino.Item getFirstItem(String name) {
		NoteData.ItemData i = note.get(name);
		return i == null ? null : wrap(i);
	}

	Item wrap(NoteData.ItemData i) {
		return i.type == lotus.domino.Item.RICHTEXT ? new RichTextItem(this, i) : new Item(this, i);
	}

	public Vector getItemValue(String name) {
		NoteData.ItemData i = note.get(name);
		return i == null ? new Vector<Object>() : i.copy().values;
	}

	public String getItemValueString(String name) {
		NoteData.ItemData i = note.get(name);
		if (i == null || i.values.isEmpty() || !(i.values.get(0) instanceof String)) {
			return "";
		}
		return (String) i.values.get(0);
	}

	public int getItemValueInteger(String name) {
		return (int) Math.round(getItemValueDouble(name));
	}

	public double getItemValueDouble(String name) {
		NoteData.ItemData i = note.get(name);
		if (i == null || i.values.isEmpty() || !(i.values.get(0) instanceof Double)) {
			return 0;
		}
		return ((Double) i.values.get(0)).doubleValue();
	}

	public lotus.domino.Item replaceItemValue(String name, Object value) throws NotesException {
		note.remove(name);
		return appendItemValue(name, value);
	}

	public lotus.domino.Item appendItemValue(String name, Object value) throws NotesException {
		NoteData.ItemData i = toItem(name, value);
		note.items.add(i);
		return wrap(i);
	}

	/** An item from a value: text, number, date-time (lotus or java), or a list of one of these. */
	static NoteData.ItemData toItem(String name, Object value) throws NotesException {
		if (value instanceof Item) {
			NoteData.ItemData c = ((Item) value).data.copy();
			c.name = name;
			return c;
		}
		NoteData.ItemData i = new NoteData.ItemData(name, lotus.domino.Item.TEXT);
		Collection<?> list = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : null;
		if (list == null) {
			if (value != null) {
				addValue(i, value);
			}
		} else {
			for (Object v : list) {
				addValue(i, v);
			}
		}
		return i;
	}

	private static void addValue(NoteData.ItemData i, Object v) throws NotesException {
		int type;
		Object stored;
		if (v instanceof Number) {
			type = lotus.domino.Item.NUMBERS;
			stored = Double.valueOf(((Number) v).doubleValue());
		} else if (v instanceof DateTime) {
			type = lotus.domino.Item.DATETIMES;
			stored = new DateTime((DateTime) v);
		} else if (v instanceof lotus.domino.DateTime) {
			type = lotus.domino.Item.DATETIMES;
			stored = new DateTime(((lotus.domino.DateTime) v).toJavaDate());
		} else if (v instanceof Date) {
			type = lotus.domino.Item.DATETIMES;
			stored = new DateTime((Date) v);
		} else if (v instanceof String || v instanceof Character || v instanceof Boolean) {
			type = lotus.domino.Item.TEXT;
			stored = v.toString();
		} else {
			throw new NotesException(4000, "Unsupported data type for item " + i.name + ": " + (v == null ? "null" : v.getClass().getName()));
		}
		if (i.values.isEmpty()) {
			i.type = type;
		} else if (i.type != type) {
			throw new NotesException(4000, "Item " + i.name + " mixes value types");
		}
		i.values.add(stored);
	}

	public void removeItem(String name) {
		note.remove(name);
	}

	public void copyAllItems(lotus.domino.Document target, boolean replace) throws NotesException {
		Document t = (Document) target;
		for (NoteData.ItemData i : note.items) {
			if (replace) {
				t.note.remove(i.name);
			}
			t.note.items.add(i.copy());
		}
	}

	public void makeResponse(lotus.domino.Document parent) throws NotesException {
		replaceItemValue("$REF", parent.getUniversalID());
	}

	public lotus.domino.RichTextItem createRichTextItem(String name) {
		NoteData.ItemData i = new NoteData.ItemData(name, lotus.domino.Item.RICHTEXT);
		i.values.add("");
		note.items.add(i);
		return new RichTextItem(this, i);
	}

	public lotus.domino.MIMEEntity createMIMEEntity(String name) {
		String n = name == null || name.length() == 0 ? "Body" : name;
		note.remove(n);
		NoteData.ItemData i = new NoteData.ItemData(n, lotus.domino.Item.MIME_PART);
		i.mime = new MimeNode();
		note.items.add(i);
		return new MIMEEntity(this, i, i.mime);
	}

	public lotus.domino.MIMEEntity getMIMEEntity(String name) {
		NoteData.ItemData i = note.get(name == null || name.length() == 0 ? "Body" : name);
		return i == null || i.mime == null ? null : new MIMEEntity(this, i, i.mime);
	}

	public void closeMIMEEntities(boolean save, String name) {
		// The MIME tree lives in this document's working copy; it is stored with save().
	}

	public boolean hasEmbedded() {
		return !getEmbeddedObjects().isEmpty();
	}

	/** The files attached to the document: its $FILE items and the attachment parts of its MIME items. */
	public Vector getEmbeddedObjects() {
		Vector<EmbeddedObject> v = new Vector<EmbeddedObject>();
		for (NoteData.ItemData i : note.items) {
			if (i.name.equalsIgnoreCase("$FILE")) {
				v.add(new EmbeddedObject(this, i, null));
			} else if (i.mime != null) {
				mimeAttachments(i, i.mime, v);
			}
		}
		return v;
	}

	private void mimeAttachments(NoteData.ItemData item, MimeNode part, Vector<EmbeddedObject> v) {
		if ("attachment".equalsIgnoreCase(part.headerValue("Content-Disposition"))) {
			v.add(new EmbeddedObject(this, item, part));
		}
		for (MimeNode child : part.children) {
			mimeAttachments(item, child, v);
		}
	}

	public lotus.domino.EmbeddedObject getAttachment(String fileName) {
		for (Object o : getEmbeddedObjects()) {
			if (((EmbeddedObject) o).getName().equalsIgnoreCase(fileName)) {
				return (EmbeddedObject) o;
			}
		}
		return null;
	}

	public boolean save() throws NotesException {
		return save(false, false);
	}

	public boolean save(boolean force) throws NotesException {
		return save(force, false);
	}

	/**
	 * The force and makeResponse arguments are ignored, and the method returns true on every path
	 * that does not throw. In Domino, save with force false returns false when another copy of the
	 * document was saved in the meantime, and makeResponse true then turns this copy into a
	 * response to that one.
	 */
	public boolean save(boolean force, boolean makeResponse) throws NotesException {
		if (removed) {
			throw new NotesException(4376, "Document has been removed");
		}
		String user = db.getSession().getUserName();
		NoteData.ItemData by = note.get("$UpdatedBy");
		if (by == null) {
			by = new NoteData.ItemData("$UpdatedBy", lotus.domino.Item.TEXT);
			note.items.add(by);
		}
		if (by.values.isEmpty() || !user.equals(by.values.lastElement())) {
			by.values.add(user);
		}
		db.getStore().save(note);
		NoteData stored = db.getStore().byId(note.noteId);
		note.created = stored.created;
		note.modified = stored.modified;
		return true;
	}

	/**
	 * The force argument is ignored, and the method always returns true. In Domino, remove with
	 * force false returns false when the document was changed elsewhere after it was opened.
	 */
	public boolean remove(boolean force) throws NotesException {
		if (note.noteId != 0) {
			db.getStore().delete(note.noteId);
		}
		removed = true;
		return true;
	}

	/** Mail goes to the router's mailbox database, mail.box in the data directory. */
	public boolean send(boolean attachForm) throws NotesException {
		// The attachForm argument is ignored, and no recipient items are read: the whole note is
		// copied into mail.box. Domino instead routes the message to the recipients named in
		// SendTo, CopyTo and BlindCopyTo.
		DbStore box = DbStore.open("mail.box");
		if (box == null) {
			throw new NotesException(4294, "Cannot send mail: no mail.box database in " + DbStore.dataDir());
		}
		NoteData copy = note.copy();
		copy.noteId = 0;
		copy.unid = null;
		box.save(copy);
		return true;
	}

	public void markRead(String userName) throws NotesException {
		db.getStore().markRead(note.unid, userName);
	}

	/**
	 * The provisional argument is ignored, so the call takes the same lock as a full lock.
	 */
	public boolean lock(String name, boolean provisional) throws NotesException {
		return db.getStore().lock(note.unid, name == null ? db.getSession().getUserName() : name);
	}

	public boolean lockProvisional(String name) throws NotesException {
		return lock(name, true);
	}

	public void unlock() throws NotesException {
		db.getStore().unlock(note.unid, db.getSession().getUserName());
	}

	public void recycle() {
		// nothing held
	}
}
