// Stand-in for the server-side script engine (com.ibm.jscript): script comparison rules.
package com.ibm.jscript.engine;

import com.ibm.jscript.types.FBSValue;

public class Utility {
	/**
	 * The script == : null equals undefined, a number or boolean against text compares as numbers,
	 * text against text as text, objects by identity of their Java form.
	 */
	public static boolean isEqual(FBSValue a, FBSValue b) {
		boolean an = a.isNull() || a.isUndefined();
		boolean bn = b.isNull() || b.isUndefined();
		if (an || bn) {
			return an && bn;
		}
		if (a.isString() && b.isString()) {
			return a.stringValue().equals(b.stringValue());
		}
		if (!a.isObject() && !b.isObject()) {
			return a.numberValue() == b.numberValue();
		}
		if (a.isObject() && b.isObject()) {
			Object ja = a.toJavaObject();
			Object jb = b.toJavaObject();
			return ja == jb || (ja != null && ja.equals(jb) && !(ja instanceof FBSValue));
		}
		FBSValue o = a.isObject() ? a : b;
		FBSValue p = a.isObject() ? b : a;
		if (p.isString()) {
			return o.stringValue().equals(p.stringValue());
		}
		return o.numberValue() == p.numberValue();
	}
}
