// Stand-in for the outside utility library (com.ibm.commons): XMI (ISO 8601) date text.
package com.ibm.commons.xml.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.commons.xml.XMLException;

/**
 * Reads "yyyy-MM-dd", "yyyy-MM-ddTHH:mm[:ss[.SSS]]" with an optional zone ("Z" or +hh:mm).
 */
public class XMIConverter {

	private static final Pattern XMI = Pattern.compile(
		"(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

	/**
	 * Milliseconds of an XMI date. Text without a zone is read in UTC when utc is set, else in
	 * the default zone; with ignoreZone a zone in the text is disregarded the same way.
	 */
	public static long readXMIDateStrict(String s, boolean utc, boolean ignoreZone) throws XMLException {
		Matcher m = s!=null ? XMI.matcher(s.trim()) : null;
		if(m==null || !m.matches()) {
			throw new XMLException(null, "Invalid XMI date {0}", s);
		}
		TimeZone tz = utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
		String zone = m.group(8);
		if(zone!=null && !ignoreZone) {
			tz = TimeZone.getTimeZone(zone.equals("Z") ? "UTC" : "GMT"+(zone.indexOf(':')<0 ? zone.substring(0,3)+":"+zone.substring(3) : zone));
		}
		Calendar c = new GregorianCalendar(tz);
		c.setLenient(false);
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))-1, Integer.parseInt(m.group(3)));
		if(m.group(4)!=null) {
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
			c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
			if(m.group(6)!=null) {
				c.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
			}
			if(m.group(7)!=null) {
				String ms = (m.group(7)+"00").substring(0,3);
				c.set(Calendar.MILLISECOND, Integer.parseInt(ms));
			}
		}
		try {
			return c.getTimeInMillis();
		} catch(IllegalArgumentException e) {
			throw new XMLException(e, "Invalid XMI date {0}", s);
		}
	}
	public static long readXMIDateStrict(String s, boolean utc) throws XMLException {
		return readXMIDateStrict(s, utc, false);
	}
	/**
	 * The date of an XMI text, or null when the text is not one.
	 */
	public static Date parseUtilDate(String s) {
		try {
			return new Date(readXMIDateStrict(s, false, false));
		} catch(XMLException e) {
			return null;
		}
	}
}
