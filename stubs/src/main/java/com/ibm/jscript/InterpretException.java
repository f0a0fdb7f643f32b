// Stand-in for the server-side script engine (com.ibm.jscript): an error raised while a script runs.
package com.ibm.jscript;

import java.text.MessageFormat;

import com.ibm.jscript.ASTTree.ASTNode;
import com.ibm.jscript.engine.IExecutionContext;
import com.ibm.jscript.types.FBSValue;

public class InterpretException extends JavaScriptException {
	private static final long serialVersionUID = 1L;

	/**
	 * One frame of the script call stack, shown as "name (source:line)".
	 */
	public static class CallStack {
		private final String text;

		public CallStack(String text) {
			this.text = text;
		}

		public String toString() {
			return text;
		}
	}

	private String expressionText;
	private int errorLine = -1;
	private CallStack[] callStack;

	public InterpretException() {
	}

	public InterpretException(Throwable cause) {
		super(cause, cause != null ? cause.getMessage() : null);
	}

	public InterpretException(Throwable cause, String message, Object[] params) {
		super(cause, params != null && params.length > 0 ? MessageFormat.format(message, params) : message);
	}

	public InterpretException(Throwable cause, FBSValue errorObject) {
		super(cause, errorObject != null ? errorObject.stringValue() : null);
	}

	public CallStack[] getCallStack() {
		return callStack;
	}

	public String getExpressionText() {
		return expressionText;
	}

	public int getErrorLine() {
		return errorLine;
	}

	/**
	 * Records where the script failed: its text, the 1-based line and the frame.
	 */
	public InterpretException setLocation(String text, int line, String frame) {
		if (expressionText == null) {
			expressionText = text;
			errorLine = line;
			if (frame != null) {
				callStack = new CallStack[] { new CallStack(frame) };
			}
		}
		return this;
	}

	/**
	 * The node is kept only for its text; the context adds nothing in this engine.
	 */
	public InterpretException fillException(IExecutionContext context, ASTNode node) {
		return this;
	}
}
