/*
 * Converts a JDK time zone into an ICU TimeZone and caches each result by zone id, so later calls
 * with the same id return the cached object. Ids starting with "Custom " become a SimpleTimeZone
 * built from the JDK zone's raw offset and DST savings. All other ids go through ICU's own id
 * lookup.
 */
package com.ibm.xsp.convert;

import com.ibm.commons.util.StringUtil;
import com.ibm.icu.util.SimpleTimeZone;
import com.ibm.icu.util.TimeZone;

import java.util.HashMap;

public class ICU4JUtil {
	public static synchronized TimeZone getICUTimeZone(java.util.TimeZone tz) {
		String id = tz.getID();
		Object o = icuTZMap.get(id);
		if(o!=null) {
			return (TimeZone)o;
		}
		
		int raw = tz.getRawOffset();	
		int dst = tz.getDSTSavings();
		if(id.startsWith("Custom ")) {
			int beg = id.indexOf('[');
			int end = id.indexOf(']',beg);
			if(beg>=0 && end>=0) {
				String[] s = StringUtil.splitString(id.substring(beg+1,end),',');
				if(s.length==6) {
					int mBegin = Integer.parseInt(s[0]);
					int dBegin = Integer.parseInt(s[1]);
					int tBegin = Integer.parseInt(s[2]);
					int mEnd = Integer.parseInt(s[3]);
					int dEnd = Integer.parseInt(s[4]);
					int tEnd = Integer.parseInt(s[5]);
					o = new SimpleTimeZone(raw,id,mBegin,dBegin,0,tBegin,mEnd,dEnd,0,tEnd,dst);
				}
			}
			// Missing brackets, or a part count other than six, give a zone with no DST rule.
			if(o==null) {
				o = new SimpleTimeZone(raw, id);
			}
		}


		if(o==null) {
			o = TimeZone.getTimeZone(id);
		}
		// The map is a plain HashMap guarded by the class lock, and the cache keeps every id it is given.
		icuTZMap.put(id,(TimeZone)o);
		
		return (TimeZone)o;
	}
	
	private static HashMap<String,TimeZone> icuTZMap = new HashMap<String,TimeZone>();
}
