// Stand-in for the server-side script engine (com.ibm.jscript): the shared prototype of a built-in script type.
package com.ibm.jscript.std;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSDefaultObject;

public class Prototype extends FBSDefaultObject {
	private static final long serialVersionUID = 1L;

	public Prototype(JSContext jsContext) {
		super(jsContext);
	}
}
