// Stand-in for the server-side script engine (com.ibm.jscript): a script value seen from Java.
package com.ibm.jscript;

public interface IValue {
	boolean isUndefined();
	boolean isNull();
	String stringValue();
	boolean booleanValue();
	double doubleValue();
	int intValue();
	long longValue();
	short shortValue();
	Object toJavaObject();
}
