// Stand-in for the document database API: a date-time value, parsed and formatted as MM/dd/yyyy hh:mm:ss AM.
package lotus.domino.local;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lotus.domino.NotesException;

public class DateTime implements lotus.domino.DateTime {
	private static final String DATE = "MM/dd/yyyy";
	private static final String TIME = "hh:mm:ss a";
	private static final String[] PARSE = { DATE + " " + TIME, DATE + " HH:mm:ss", DATE + " HH:mm", DATE,
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", TIME, "HH:mm:ss", "HH:mm" };

	private long millis;
	private boolean hasDate = true;
	private boolean hasTime = true;

	public DateTime(Date date) {
		this.millis = date.getTime();
	}
	public DateTime(DateTime other) {
		this.millis = other.millis;
		this.hasDate = other.hasDate;
		this.hasTime = other.hasTime;
	}

	/** Parses the formats getLocalTime writes, a date alone, a time alone, or ISO forms. */
	public static DateTime parse(String text) throws NotesException {
		String t = text.trim();
		for (int i = 0; i < PARSE.length; i++) {
			SimpleDateFormat f = new SimpleDateFormat(PARSE[i], Locale.US);
			f.setLenient(false);
			try {
				Date d = f.parse(t);
				DateTime dt = new DateTime(d);
				dt.hasTime = PARSE[i].indexOf('H') >= 0 || PARSE[i].indexOf('h') >= 0;
				dt.hasDate = PARSE[i].indexOf('y') >= 0;
				return dt;
			} catch (ParseException e) {
				// next format
			}
		}
		throw new NotesException(4045, "Invalid date/time: " + text);
	}

	/** The text form of an item value: numbers without a needless ".0", date-times as getLocalTime. */
	public static String toText(Object v) {
		if (v instanceof Double) {
			double d = ((Double) v).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return Long.toString((long) d);
			}
			return v.toString();
		}
		if (v instanceof DateTime) {
			return ((DateTime) v).getLocalTime();
		}
		return v == null ? "" : v.toString();
	}

	public Date toJavaDate() {
		return new Date(millis);
	}

	public String getLocalTime() {
		String p = hasDate && hasTime ? DATE + " " + TIME : hasDate ? DATE : TIME;
		return new SimpleDateFormat(p, Locale.US).format(new Date(millis));
	}

	public void setAnyDate() {
		hasDate = false;
	}

	public void setAnyTime() {
		hasTime = false;
	}

	public long getMillis() {
		return millis;
	}

	public void recycle() {
		// nothing held
	}

	public String toString() {
		return getLocalTime();
	}
}
