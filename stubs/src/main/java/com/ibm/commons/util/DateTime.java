// Stand-in for the outside utility library (com.ibm.commons): named date formats and parsing.
package com.ibm.commons.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime {

	/**
	 * Pattern for a named format such as "&lt;date&gt;", "&lt;time&gt;", "&lt;date and time&gt;",
	 * "&lt;long date&gt;" or "&lt;long date and time&gt;"; any other text is taken as a pattern.
	 */
	public static String getFormatString(String name, Locale locale) {
		if(locale==null) {
			locale = Locale.getDefault();
		}
		DateFormat f;
		if("<date>".equals(name)) {
			f = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		} else if("<time>".equals(name)) {
			f = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
		} else if("<date and time>".equals(name)) {
			f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
		} else if("<long date>".equals(name)) {
			f = DateFormat.getDateInstance(DateFormat.LONG, locale);
		} else if("<long date and time>".equals(name)) {
			f = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
		} else {
			return name;
		}
		return f instanceof SimpleDateFormat ? ((SimpleDateFormat)f).toPattern() : name;
	}
	public static String getFormatString(String name) {
		return getFormatString(name, Locale.getDefault());
	}

	public static String formatDateTime(Date date, String pattern) {
		return new SimpleDateFormat(getFormatString(pattern)).format(date);
	}

	/**
	 * With no pattern the text is read in the locale's short date and time format.
	 */
	public static Date parseDate(String text, String pattern, TimeZone tz, Locale locale) throws ParseException {
		if(locale==null) {
			locale = Locale.getDefault();
		}
		SimpleDateFormat f = new SimpleDateFormat(getFormatString(pattern!=null ? pattern : "<date and time>",locale), locale);
		if(tz!=null) {
			f.setTimeZone(tz);
		}
		f.setLenient(false);
		return f.parse(text);
	}
	public static Date parseDate(String text, String pattern) throws ParseException {
		return parseDate(text, pattern, null, null);
	}
}
