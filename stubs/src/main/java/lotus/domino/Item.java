// Stand-in for the document database API: a named item of a document.
package lotus.domino;

import java.util.Vector;

/**
 * Unlike the real Item, this lacks getValueString and the READERS constant.
 */
public interface Item extends Base {
	int RICHTEXT = 1;
	int MIME_PART = 25;
	int NUMBERS = 768;
	int DATETIMES = 1024;
	int ATTACHMENT = 1084;
	int TEXT = 1280;

	String getName() throws NotesException;
	int getType() throws NotesException;
	Vector getValues() throws NotesException;
	int getValueInteger() throws NotesException;
	DateTime getDateTimeValue() throws NotesException;
	void setValueString(String value) throws NotesException;
	void setDateTimeValue(DateTime value) throws NotesException;
	void setSummary(boolean summary) throws NotesException;
	MIMEEntity getMIMEEntity() throws NotesException;
	void remove() throws NotesException;
}
