// Stand-in for the server-side script engine (com.ibm.jscript): a plain script object ({...}).
package com.ibm.jscript.std;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSDefaultObject;

public class ObjectObject extends FBSDefaultObject {
	private static final long serialVersionUID = 1L;

	public ObjectObject(JSContext jsContext) {
		super(jsContext);
	}
}
