// Stand-in for the document database API: a range of two date-times, as text "start - end".
package lotus.domino.local;

import lotus.domino.NotesException;

public class DateRange implements lotus.domino.DateRange {
	private DateTime start;
	private DateTime end;

	public DateRange(DateTime start, DateTime end) {
		this.start = start;
		this.end = end;
	}

	public lotus.domino.DateTime getStartDateTime() {
		return start;
	}

	public lotus.domino.DateTime getEndDateTime() {
		return end;
	}

	public String getText() {
		return start == null || end == null ? "" : start.getLocalTime() + " - " + end.getLocalTime();
	}

	public void setText(String text) throws NotesException {
		int p = text.indexOf(" - ");
		if (p < 0) {
			throw new NotesException(4045, "Invalid date range: " + text);
		}
		start = DateTime.parse(text.substring(0, p));
		end = DateTime.parse(text.substring(p + 3));
	}

	public void recycle() {
		// nothing held
	}
}
