// Stand-in for the server-side script engine (com.ibm.jscript): turns Java values into script values.
package com.ibm.jscript.types;

import java.util.Date;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.std.DateObject;

public class FBSUtility {

	public static FBSValue wrap(String s) {
		return s != null ? FBSString.get(s) : FBSNull.nullValue;
	}

	/** A character is a one-character text. */
	public static FBSValue wrap(char c) {
		return FBSString.get(String.valueOf(c));
	}

	public static FBSValue wrap(int i) {
		return FBSNumber.get(i);
	}

	public static FBSValue wrap(double d) {
		return FBSNumber.get(d);
	}

	/**
	 * Null becomes the script null, script values stay, text/numbers/booleans/dates become script
	 * values, a class with a registered wrapper gets it, any other object a plain Java wrapper.
	 */
	public static FBSValue wrap(JSContext cx, Object o) {
		if (o == null) {
			return FBSNull.nullValue;
		}
		if (o instanceof FBSValue) {
			return (FBSValue) o;
		}
		if (o instanceof String) {
			return FBSString.get((String) o);
		}
		if (o instanceof Character) {
			return FBSString.get(o.toString());
		}
		if (o instanceof Number) {
			return FBSNumber.get(((Number) o).doubleValue());
		}
		if (o instanceof Boolean) {
			return FBSBoolean.get(((Boolean) o).booleanValue());
		}
		if (o instanceof Date) {
			return new DateObject(cx, ((Date) o).getTime());
		}
		IWrapperFactory f = cx.getRegistry().findWrapper(o.getClass());
		if (f != null) {
			return f.wrap(cx, o);
		}
		return new JavaWrapperObject(cx, o);
	}
}
