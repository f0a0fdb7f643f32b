// Stand-in for the server-side script engine (com.ibm.jscript): a property of an object, read when asked.
package com.ibm.jscript.types;

import com.ibm.jscript.InterpretException;

public class FBSReferenceByName implements FBSReference {
	private final FBSObject base;
	private final String name;

	/** A reference whose value was already read. */
	public static class ResolvedReference extends FBSReferenceByName {
		private final FBSValue value;

		public ResolvedReference(FBSObject base, String name, FBSValue value) {
			super(base, name);
			this.value = value;
		}

		public FBSValue getValue() {
			return value;
		}
	}

	public FBSReferenceByName(FBSObject base, String name) {
		this.base = base;
		this.name = name;
	}

	public FBSValue getValue() throws InterpretException {
		return base.get(name);
	}
}
