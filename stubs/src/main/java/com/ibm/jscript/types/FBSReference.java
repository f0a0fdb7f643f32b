// Stand-in for the server-side script engine (com.ibm.jscript): a resolvable name in a script scope.
package com.ibm.jscript.types;

import com.ibm.jscript.InterpretException;

public interface FBSReference {
	FBSValue getValue() throws InterpretException;
}
