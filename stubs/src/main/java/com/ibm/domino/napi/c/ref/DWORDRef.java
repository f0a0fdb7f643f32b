// Stand-in for the document database API: native API, an out-parameter holding a 32-bit value.
package com.ibm.domino.napi.c.ref;

public class DWORDRef {
	public int value;
}
