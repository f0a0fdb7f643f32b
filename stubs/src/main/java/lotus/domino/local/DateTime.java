// Stand-in for the document database API: a date-time value, parsed and formatted as MM/dd/yyyy hh:mm:ss AM.
package lotus.domino.local;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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

	/**
	 * The text of a value in a format of @Text. Numbers: G (general), F (fixed), S (scientific), C
	 * (currency), "," (thousands grouped), "%" (percent), "()" (negatives in parentheses) and a count
	 * of decimals (F and C: 2 when none). Date-times: D0 (month, day, year), D1 (the year only when
	 * not the current one), D2 (month, day), D3 (month, year), T0 (hours, minutes, seconds), T1
	 * (hours, minutes), S0 (date), S1 (time), S2 (both), S3 (both, Today/Yesterday for those days);
	 * without S the parts the value holds. Text stays as it is.
	 */
	public static String toText(Object v, String format) {
		String f = format.toUpperCase(Locale.US);
		if (v instanceof DateTime) {
			DateTime dt = (DateTime) v;
			Date d = new Date(dt.millis);
			SimpleDateFormat day = new SimpleDateFormat(DATE, Locale.US);
			boolean thisYear = day.format(d).endsWith(day.format(new Date()).substring(6));
			String ds = new SimpleDateFormat(f.contains("D3") ? "MM/yyyy" : f.contains("D2") || f.contains("D1") && thisYear ? "MM/dd" : DATE, Locale.US).format(d);
			if (f.contains("S3") && day.format(d).equals(day.format(new Date()))) {
				ds = "Today";
			} else if (f.contains("S3") && day.format(d).equals(day.format(new Date(System.currentTimeMillis() - 86400000L)))) {
				ds = "Yesterday";
			}
			String ts = new SimpleDateFormat(f.contains("T1") ? "hh:mm a" : TIME, Locale.US).format(d);
			boolean any = f.matches(".*S[0-3].*");
			boolean date = f.matches(".*S[023].*") || !any && dt.hasDate;
			boolean time = f.matches(".*S[123].*") || !any && dt.hasTime;
			return date && time ? ds + " " + ts : date ? ds : ts;
		}
		if (!(v instanceof Double)) {
			return toText(v);
		}
		double n = ((Double) v).doubleValue() * (f.contains("%") ? 100 : 1);
		String digits = f.replaceAll("[^0-9]", "");
		int places = digits.length() > 0 ? Integer.parseInt(digits) : f.contains("F") || f.contains("C") || f.contains("S") ? 2 : -1;
		String s;
		if (f.contains("S")) {
			s = String.format(Locale.US, "%." + places + "E", Math.abs(n));
		} else {
			DecimalFormat df = new DecimalFormat(f.contains(",") ? "#,##0" : "0", DecimalFormatSymbols.getInstance(Locale.US));
			df.setMinimumFractionDigits(Math.max(places, 0));
			df.setMaximumFractionDigits(places >= 0 ? places : 15);
			s = df.format(Math.abs(n));
		}
		s = (f.contains("C") ? "$" : "") + s + (f.contains("%") ? "%" : "");
		return n >= 0 || s.matches("[^1-9]*") ? s : f.contains("()") ? "(" + s + ")" : "-" + s;
	}

	public Date toJavaDate() {
		return new Date(millis);
	}

	public String getLocalTime() {
		String p = hasDate && hasTime ? DATE + " " + TIME : hasDate ? DATE : TIME;
		// Always uses the US pattern and the JVM's default time zone, unlike Domino, which follows
		// the regional date and time settings.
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
