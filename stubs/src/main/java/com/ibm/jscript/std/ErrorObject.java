// Stand-in for the server-side script engine (com.ibm.jscript): a script Error object.
package com.ibm.jscript.std;

import java.text.MessageFormat;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSString;

public class ErrorObject extends ObjectObject {
	private static final long serialVersionUID = 1L;

	private final String errorName;
	private final String message;

	/** A TypeError: a value of the wrong type for the operation. */
	public static class TypeErrorObject extends ErrorObject {
		private static final long serialVersionUID = 1L;

		public TypeErrorObject(JSContext jsContext, String message) {
			super(jsContext, "TypeError", message);
		}

		/** The message is a MessageFormat pattern filled with params. */
		public static TypeErrorObject create(JSContext jsContext, String message, Object[] params) {
			String text = params != null && params.length > 0 ? MessageFormat.format(message, params) : message;
			return new TypeErrorObject(jsContext, text);
		}
	}

	public ErrorObject(JSContext jsContext, String errorName, String message) {
		super(jsContext);
		this.errorName = errorName;
		this.message = message;
		createProperty("name", 0, FBSString.get(errorName));
		createProperty("message", 0, FBSString.get(message != null ? message : ""));
	}

	public String getTypeAsString() {
		return errorName;
	}

	public String stringValue() {
		return message != null ? errorName + ": " + message : errorName;
	}
}
