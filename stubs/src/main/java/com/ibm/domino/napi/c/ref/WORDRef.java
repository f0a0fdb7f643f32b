// Stand-in for the document database API: native API, an out-parameter holding a 16-bit value.
package com.ibm.domino.napi.c.ref;

public class WORDRef {
	public short value;
}
