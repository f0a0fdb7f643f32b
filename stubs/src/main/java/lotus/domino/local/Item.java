// Stand-in for the document database API: an item of a document, changed in place in the document's copy.
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

public class Item implements lotus.domino.Item {
	final Document doc;
	final NoteData.ItemData data;

	Item(Document doc, NoteData.ItemData data) {
		this.doc = doc;
		this.data = data;
	}

	public String getName() {
		return data.name;
	}

	public int getType() {
		return data.type;
	}

	public Vector getValues() {
		return data.copy().values;
	}

	public int getValueInteger() {
		return data.values.isEmpty() || !(data.values.get(0) instanceof Double) ? 0
				: (int) Math.round(((Double) data.values.get(0)).doubleValue());
	}

	public lotus.domino.DateTime getDateTimeValue() {
		return data.values.isEmpty() || !(data.values.get(0) instanceof DateTime) ? null
				: new DateTime((DateTime) data.values.get(0));
	}

	public void setValueString(String value) {
		data.type = TEXT;
		data.values.clear();
		data.values.add(value);
	}

	public void setDateTimeValue(lotus.domino.DateTime value) throws NotesException {
		data.type = DATETIMES;
		data.values.clear();
		data.values.add(new DateTime(value.toJavaDate()));
	}

	public void setSummary(boolean summary) {
		data.summary = summary;
	}

	public lotus.domino.MIMEEntity getMIMEEntity() {
		return data.mime == null ? null : new MIMEEntity(doc, data, data.mime);
	}

	public void remove() {
		doc.note.items.remove(data);
	}

	public void recycle() {
		// nothing held
	}
}
