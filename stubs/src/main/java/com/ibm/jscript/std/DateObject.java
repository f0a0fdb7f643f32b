// Stand-in for the server-side script engine (com.ibm.jscript): a script Date, read in the local time zone.
package com.ibm.jscript.std;

import java.util.Calendar;
import java.util.Date;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSObject;

public class DateObject extends FBSObject {
	private static final long serialVersionUID = 1L;

	private long time;

	/** Now. */
	public DateObject(JSContext jsContext) {
		this(jsContext, System.currentTimeMillis());
	}

	public DateObject(JSContext jsContext, long time) {
		super(jsContext);
		this.time = time;
	}

	/** Local date and time; month is 0-based, out-of-range fields roll over. */
	public DateObject(JSContext jsContext, int year, int month, int day, int hour, int minute, int second, int millis) {
		super(jsContext);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, millis);
		time = c.getTimeInMillis();
	}

	private Calendar calendar() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}

	public String getTypeAsString() {
		return "Date";
	}

	public boolean isDate() {
		return true;
	}

	/** A script date holds a Java date (its toJavaObject). */
	public boolean isJavaObject() {
		return true;
	}

	public Date dateValue() {
		return new Date(time);
	}

	public DateObject dateValueJS(JSContext cx) {
		return this;
	}

	public Object toJavaObject() {
		return new Date(time);
	}

	public String stringValue() {
		return new Date(time).toString();
	}

	public double numberValue() {
		return time;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getFullYear() {
		return calendar().get(Calendar.YEAR);
	}

	public int getMonth() {
		return calendar().get(Calendar.MONTH);
	}

	public int getDate() {
		return calendar().get(Calendar.DAY_OF_MONTH);
	}

	/** 0 for Sunday. */
	public int getDay() {
		return calendar().get(Calendar.DAY_OF_WEEK) - 1;
	}

	public int getHour() {
		return calendar().get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return calendar().get(Calendar.MINUTE);
	}

	public int getSecond() {
		return calendar().get(Calendar.SECOND);
	}

	public void setHours(int hour, int minute, int second, int millis) {
		Calendar c = calendar();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, millis);
		time = c.getTimeInMillis();
	}

	public void setFullYear(int year, int month, int day) {
		Calendar c = calendar();
		c.set(year, month, day);
		time = c.getTimeInMillis();
	}

	/**
	 * A new date moved by the given amounts. With useDst the amounts apply to the local clock
	 * (a day stays a calendar day across a daylight-saving change); without it, the hours, minutes,
	 * seconds and milliseconds are counted in elapsed time.
	 */
	public DateObject adjust(int years, int months, int days, int hours, int minutes, int seconds, int millis, boolean useDst) {
		Calendar c = calendar();
		c.add(Calendar.YEAR, years);
		c.add(Calendar.MONTH, months);
		c.add(Calendar.DAY_OF_MONTH, days);
		long t;
		if (useDst) {
			c.add(Calendar.HOUR_OF_DAY, hours);
			c.add(Calendar.MINUTE, minutes);
			c.add(Calendar.SECOND, seconds);
			c.add(Calendar.MILLISECOND, millis);
			t = c.getTimeInMillis();
		} else {
			t = c.getTimeInMillis() + ((hours * 60L + minutes) * 60L + seconds) * 1000L + millis;
		}
		return new DateObject(getJSContext(), t);
	}

}
