/*
 * Evaluates server-side JavaScript against a global object taken from the view root, or a fresh
 * one when there is no root, with a new ServerSideLocalObject per call supplying JSF variables and
 * built-in functions. addScriptLibrary runs library code straight into the global object, while
 * importScriptLibrary only records names that are passed to every later evaluation. The
 * string-based interpret overloads parse the code, log failures and return undefined; the
 * JSExpression overloads let InterpretException escape. Static helpers render an
 * InterpretException as HTML: its call stack, then the source with numbered lines and the failing
 * line in red.
 */
package com.ibm.xsp.javascript;

import com.ibm.commons.util.StringUtil;
import com.ibm.jscript.IValue;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.JSExpression;
import com.ibm.jscript.parser.ParseException;
import com.ibm.jscript.types.FBSGlobalObject;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSUndefined;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.extsn.ExtsnLogger;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.util.HtmlUtil;
import com.ibm.xsp.util.JavaScriptUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * Evaluates server-side JavaScript expressions against the view's global
 * object.
 */
public class JavaScriptInterpreter {
	/**
	 * Each stack frame becomes one escaped, indented HTML row; nothing is written when the
	 * exception has no call stack.
	 */
	public static void encodeCallStack(PrintWriter writer,
			InterpretException iex) {
		InterpretException.CallStack[] cs = iex.getCallStack();
		if (cs != null) {
			for (int i = 0; i < cs.length; i++) {
				String s = cs[i].toString();
				writer
						.print("<span class=\"row\">&#160;&#160;&#160;at&#160;");
				writer.print(HtmlUtil.toHTMLContentString(s, true,
						HtmlUtil.useXHTML));
				writer.print("</span><br/>");
			}
		}
	}

	/**
	 * The call stack is written before the code is checked, so the stack still appears when the
	 * exception carries no expression text.
	 */
	public static void encodeHtmlMessage(InterpretException iex,
			PrintWriter writer) {
		// Encode the exception
		JavaScriptInterpreter.encodeCallStack(writer, iex);
		// Get the JavaScript code
		String code = iex.getExpressionText();
		if (code == null) {
			return;
		}

		// Insert line numbers
		if (StringUtil.isNotEmpty(code)) {

			int codeLength = code.length();
			int pos = 0;
			// Lines are counted from 1; an error line outside the code's range simply highlights
			// nothing.
			int errline = iex.getErrorLine();

			writer
					.println("<p style=\"margin-left : 2em;\"><b>" + ResourceHandler.getString("JavaScriptInterpreter.JavaScriptcode") + "</b><br/><pre>"); //$NON-NLS-1$

			for (int line = 1; pos < codeLength; line++) {
				int start = pos;
				while (pos < codeLength && code.charAt(pos) != '\n'
						&& code.charAt(pos) != '\r') {
					pos++;
				}
				String sLine = StringUtil.toString(line);
				// Left-pads the number to four characters with non-breaking spaces, so "7" gets
				// three; numbers of four or more digits get no padding.
				for (int i = 0, len = 4 - sLine.length(); i < len; i++) {
					writer.print("&#160;");
				}
				writer.print(sLine);
				writer.print(": ");
				if (errline == line) {
					writer.print("<font color=\"red\">"); //$NON-NLS-1$
				}
				writer.print(HtmlUtil.toHTMLContentString(code.substring(start,
						pos), true, HtmlUtil.useXHTML));
				if (errline == line) {
					writer.print("</font>"); //$NON-NLS-1$
				}
				// Treats \n, \r, \r\n and \n\r each as a single break, so mixed line endings don't
				// produce blank numbered lines.
				if (pos < codeLength) {
					if (code.charAt(pos) == '\n') {
						pos++;
						if (pos < codeLength && code.charAt(pos) == '\r') {
							pos++;
						}
					} else if (code.charAt(pos) == '\r') {
						pos++;
						if (pos < codeLength && code.charAt(pos) == '\n') {
							pos++;
						}
					}
				}
				writer.println("");
			}
			writer.println("</pre></p>");
		}
	}

	private JSContext _jsContext;
	private FBSGlobalObject _globalObject;
	/**
	 * Names recorded by importScriptLibrary, in call order with duplicates kept; null until the
	 * first import.
	 */
	private ArrayList<String> libraries;

	/**
	 * Without a view root, the new global object is built from the thread's JSContext rather than
	 * the one passed in; the passed context is still used for parsing.
	 */
	public JavaScriptInterpreter(UIViewRootEx2 root, JSContext jsContext) {
		// The JS Context is needed to parse expressions
		_jsContext = jsContext;

		// Retrieve the global object if available
		if (root != null) {
			_globalObject = root.getGlobalObject();
		} else {
			_globalObject = new FBSGlobalObject(JavaScriptUtil.getJSContext());
		}
	}

	public JSContext getJSContext() {
		return _jsContext;
	}

	/**
	 * Runs the library at once against the global object with no local object or this, so its
	 * top-level definitions land there; null or empty input is ignored, and parse or run errors
	 * propagate.
	 */
	public void addScriptLibrary(String library) throws ParseException,
			InterpretException {
		if (StringUtil.isEmpty(library)) {
			return;
		}

		// Expand the library into the view object
		JSExpression expression = getJSContext().getExpression(library);
		expression.evaluateValue(_globalObject, null, null, null);
	}

	/**
	 * Only records the name; nothing is loaded or evaluated here.
	 */
	public void importScriptLibrary(String libraryName) {
		// store dependency
		if (StringUtil.isEmpty(libraryName)) {
			return;
		}
		if (libraries == null) {
			libraries = new ArrayList<String>();
		}
		libraries.add(libraryName);
	}

	/**
	 * The source reference ID is attached before evaluation. Any exception, including a parse
	 * error, is logged when error logging is on and turned into undefined.
	 */
	public IValue interpret(Object _this, String expressionStr,
			String sourceReferenceID) {
		try {
			// Evaluate the object
			JSExpression expression = getJSContext().getExpression(
					expressionStr);
			expression.setSourceReferenceID(sourceReferenceID);
			return interpret(_this, expression, null);

		} catch (Exception e) {
			if (ExtsnLogger.get().isErrorEnabled()) {
				String msg = ResourceHandler
						.getLoggingString("err.JavaScriptInterpreter.Unabletoevaluatejavascriptforcomp"); //$NON-NLS-1$
				Object[] args = { _this, e.getMessage() };
				ExtsnLogger.get().error(e, msg, args);
			}
			return FBSUndefined.undefinedValue;
		}
	}

	public IValue interpret(Object _this, JSExpression expression)
			throws InterpretException {
		return interpret(_this, expression, null);
	}

	/**
	 * Like the overload above, but passes params through and sets no source reference.
	 */
	public IValue interpret(Object _this, String expressionStr,
			FBSObject params) {
		try {
			// Evaluate the object
			JSExpression expression = getJSContext().getExpression(
					expressionStr);
			return interpret(_this, expression, params);

		} catch (Exception e) {
			if (ExtsnLogger.get().isErrorEnabled()) {
				String msg = ResourceHandler
						.getLoggingString("err.JavaScriptInterpreter.Unabletoevaluatejavascriptforcomp.1"); //$NON-NLS-1$
				Object[] args = { _this, e.getMessage() };
				ExtsnLogger.get().error(e, msg, args);
			}
			return FBSUndefined.undefinedValue;
		}
	}

	/**
	 * A non-null this is wrapped and cast to FBSObject, and a null this gives a null wrapper. A
	 * fresh local object is created for each call, and the imported library names are passed
	 * along.
	 */
	public IValue interpret(Object _this, JSExpression expression,
			FBSObject params) throws InterpretException {

		FBSObject thisWrapper = (_this != null) ? ((FBSObject) FBSUtility
				.wrap(getJSContext(), _this)) : null;

		// Create a local object for processing
		FBSObject localObject = createLocalObject(getJSContext(), _this);

		// Evaluate the object
		IValue retValue = expression.evaluateValue(_globalObject, localObject,
				thisWrapper, params, libraries);

		return retValue;
	}

	/**
	 * Subclasses can override this to give scripts a different local scope.
	 */
	protected FBSObject createLocalObject(JSContext context, Object _this) {
		return new ServerSideLocalObject(context, _this);
	}

	protected final FBSObject createLocalObject(JSContext context,
			Object _this, Map events) {
		return null;
	}
}
