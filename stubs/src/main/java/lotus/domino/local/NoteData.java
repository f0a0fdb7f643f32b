// Stand-in for the document database API: one stored note (document or design element) with its items.
package lotus.domino.local;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A note as the store keeps it. Values of an item: String, Double or DateTime (local), in a Vector.
 * File items ($FILE, $FileData, ...) keep their bytes in data; MIME items keep a MimeNode tree.
 */
public class NoteData {
	public static final int CLASS_DOCUMENT = 0x0001;
	public static final int CLASS_FORM = 0x0004;
	public static final int CLASS_VIEW = 0x0008;
	public static final int CLASS_ICON = 0x0010;
	public static final int CLASS_DESIGN = 0x0020;
	public static final int CLASS_FILTER = 0x0200;

	public int noteId;
	public String unid;
	public int noteClass = CLASS_DOCUMENT;
	public long created;
	public long modified;
	public final List<ItemData> items = new ArrayList<ItemData>();

	public static class ItemData {
		public String name;
		public int type;
		public boolean summary = true;
		public Vector<Object> values = new Vector<Object>();
		public byte[] data;
		public long fileCreated;
		public long fileModified;
		public MimeNode mime;

		public ItemData(String name, int type) {
			this.name = name;
			this.type = type;
		}
		public ItemData copy() {
			ItemData c = new ItemData(name, type);
			c.summary = summary;
			for (Object v : values) {
				c.values.add(v instanceof DateTime ? new DateTime(((DateTime) v)) : v);
			}
			c.data = data;
			c.fileCreated = fileCreated;
			c.fileModified = fileModified;
			c.mime = mime != null ? mime.copy(null) : null;
			return c;
		}
		public String text() {
			if (values.isEmpty()) {
				return "";
			}
			return DateTime.toText(values.get(0));
		}
	}

	public NoteData copy() {
		NoteData c = new NoteData();
		c.noteId = noteId;
		c.unid = unid;
		c.noteClass = noteClass;
		c.created = created;
		c.modified = modified;
		for (ItemData i : items) {
			c.items.add(i.copy());
		}
		return c;
	}

	public ItemData get(String name) {
		for (ItemData i : items) {
			if (i.name.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return null;
	}

	public void remove(String name) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).name.equalsIgnoreCase(name)) {
				items.remove(i);
			}
		}
	}

	/** The text of the first value of an item, "" when absent. */
	public String text(String name) {
		ItemData i = get(name);
		return i == null ? "" : i.text();
	}

	/** The design element names: $TITLE split at '|', trimmed. */
	public boolean hasTitle(String name) {
		ItemData t = get("$TITLE");
		if (t == null || name == null) {
			return false;
		}
		for (Object v : t.values) {
			for (String s : String.valueOf(v).split("\\|")) {
				if (s.trim().equalsIgnoreCase(name.trim())) {
					return true;
				}
			}
		}
		return false;
	}
}
