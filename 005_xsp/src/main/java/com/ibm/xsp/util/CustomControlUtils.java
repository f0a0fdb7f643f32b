/*
 * Reads a named value from a property holder that is either a Map or a script FBSObject and
 * coerces it to a string, char or int. Each typed getter calls getProperty with a null default,
 * tries its known types in turn, and returns its own default when none matches.
 */
package com.ibm.xsp.util;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSValue;

import java.util.Map;

public class CustomControlUtils {

	public static Object getProperty(Object properties, String name, Object defaultValue) {
		// The default survives only when name is null, properties is neither type, or the script
		// lookup throws; a Map lacking the key yields null.
		Object o = defaultValue;
		if(name!=null) {
			if(properties instanceof Map) {
				o = ((Map<?,?>)properties).get(name);
			} else if(properties instanceof FBSObject) {
				try {
					o = ((FBSObject)properties).get(name);
				} catch(InterpretException ex) {
				}
			}
		}
		return o;
	}

	public static String getString(Object properties, String name, String defaultValue) {
		Object o = getProperty(properties, name, null);
		if(o instanceof String) {
			return (String)o;
		}
		if(o instanceof FBSValue) {
			return ((FBSValue)o).stringValue();
		}
		return defaultValue;
	}


	public static char getCharacter(Object properties, String name, char defaultValue) {
		Object o = getProperty(properties, name, null);
		if(o instanceof Character) {
			return (char)(Character)o;
		}
		if(o instanceof String) {
			String s = (String)o;
			if(s.length()>0) {
				return s.charAt(0);
			}
		}
		if(o instanceof FBSValue) {
			String s = ((FBSValue)o).stringValue();
			if(s.length()>0) {
				return s.charAt(0);
			}
		}
		return defaultValue;
	}

	public static int getInt(Object properties, String name, int defaultValue) {
		Object o = getProperty(properties, name, null);
		if(o instanceof Number) {
			return ((Number)o).intValue();
		}
		if(o instanceof String) {
			// A failed parse such as "12x" falls through to the later checks and then the default.
			try {
				return Integer.parseInt((String)o);
			} catch(NumberFormatException ex) {
			}
		}
		if(o instanceof FBSValue) {
			return ((FBSValue)o).intValue();
		}
		return defaultValue;
	}
}
