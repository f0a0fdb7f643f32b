/*
 * Exposes Notes-style @-functions to a JavaScript engine as built-in functions and evaluates them
 * when scripts call them. The constructor gives each function an integer code, a script-visible
 * name and its signature strings through addFunction, which wraps them in a NotesFunction whose
 * call method switches on that code. Most functions are computed in Java on the engine's value
 * types, usually element by element when an argument is a list. Others build formula text and run
 * it through the Domino Session held in the request map, then turn the returned Vector back into
 * script values with wrap. @If and @Return work on unevaluated syntax nodes through a second call
 * overload, and a case that breaks out of the switch goes to the parent's delegate when one is
 * set.
 */
package com.ibm.xsp.script;

import com.ibm.commons.Platform;
import com.ibm.commons.util.DateTime;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.profiler.Profiler;
import com.ibm.commons.util.profiler.ProfilerAggregator;
import com.ibm.commons.util.profiler.ProfilerType;
import com.ibm.commons.xml.util.XMIConverter;
import com.ibm.jscript.ASTTree.ASTArgumentList;
import com.ibm.jscript.ASTTree.ASTNode;
import com.ibm.jscript.ASTTree.InterpretResult;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.JavaScriptException;
import com.ibm.jscript.engine.IExecutionContext;
import com.ibm.jscript.engine.Utility;
import com.ibm.jscript.std.ArrayObject;
import com.ibm.jscript.std.DateObject;
import com.ibm.jscript.types.BuiltinFunction;
import com.ibm.jscript.types.FBSDefaultObject;
import com.ibm.jscript.types.FBSGlobalObject;
import com.ibm.jscript.types.FBSNumber;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSString;
import com.ibm.jscript.types.FBSUndefined;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.model.domino.wrapped.DominoDocument;
import com.ibm.xsp.util.FacesUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.faces.context.FacesContext;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class NotesFunctions extends FBSDefaultObject {

	/**
	 * Fallback for calls that the switch in NotesFunction.call leaves unanswered.
	 * NotesFunction.call reaches it through parent.delegate only after the switch breaks without
	 * returning. The base implementation raises an error naming the function, so a useful delegate
	 * has to override call.
	 */
	public static abstract class FunctionDelegate {
		public FBSValue call(NotesFunction function,
				IExecutionContext context, FBSValueVector args, FBSObject _this)
				throws JavaScriptException {
			// The message comes from the resource bundle, formatted with the name of the function
			// that had no handler.
			throw new InterpretException((Exception) null, StringUtil.format(ResourceHandler.getString("NotesFunctions.Errorwhileexecutingfunction0"),function.functionName), new Object[0]); //$NON-NLS-1$
		}
	}

	public static final ProfilerType profilerNotesFunctions = new ProfilerType(
			"@Functions"); //$NON-NLS-1$

	// Constants
	private final static int FCT_TRUE = 1;
	/**
	 * Each code is both the index stored in a NotesFunction and a case label in its call method,
	 * so codes must stay distinct; each group uses its own numeric range to keep them apart.
	 */
	private final static int FCT_FALSE = 2;
	private final static int FCT_YES = 3;
	private final static int FCT_NO = 4;
	private final static int FCT_SUCCESS = 5;
	private final static int FCT_FAILURE = 6;
	private final static int FCT_ERROR = 7;
	private final static int FCT_NULL = 8;

	// Date and Time
	private final static int FCT_YEAR = 10;
	private final static int FCT_MONTH = 11;
	private final static int FCT_DAY = 12;
	private final static int FCT_HOUR = 13;
	private final static int FCT_MINUTE = 14;
	private final static int FCT_SECOND = 15;
	private final static int FCT_NOW = 16;
	private final static int FCT_WEEKDAY = 17;
	private final static int FCT_DATE = 18;
	private final static int FCT_TIME = 19;
	private final static int FCT_TODAY = 20;
	private final static int FCT_TOMORROW = 21;
	private final static int FCT_YESTERDAY = 22;
	private final static int FCT_ADJUST = 23;

	// Tests
	private final static int FCT_ISNULL = 30;
	private final static int FCT_ISNUMBER = 31;
	private final static int FCT_ISTEXT = 32;
	private final static int FCT_ISTIME = 33;
	private final static int FCT_ISERROR = 34;

	// Converters
	private final static int FCT_TEXT = 41;
	private final static int FCT_TEXTTONUMBER = 42;
	private final static int FCT_TEXTTOTIME = 43;

	// Text
	private final static int FCT_TRIM = 50;
	private final static int FCT_LEFT = 51;
	private final static int FCT_LEFTBACK = 52;
	private final static int FCT_RIGHT = 53;
	private final static int FCT_RIGHTBACK = 54;
	private final static int FCT_MIDDLE = 55;
	private final static int FCT_MIDDLEBACK = 56;
	private final static int FCT_CONTAINS = 57;
	private final static int FCT_BEGINS = 58;
	private final static int FCT_ENDS = 59;
	private final static int FCT_LOWERCASE = 60;
	private final static int FCT_UPPERCASE = 61;
	private final static int FCT_PROPERCASE = 62;
	private final static int FCT_NAME = 63;
	private final static int FCT_LENGTH = 65;
	private final static int FCT_REPLACESUBSTR = 66;
	private final static int FCT_USERNAME = 67;
	private final static int FCT_NEWLINE = 68;
	private final static int FCT_WORD = 69;
	private final static int FCT_CHAR = 70;
	private final static int FCT_SELECT = 71;
	private final static int FCT_REPEAT = 72;
	private final static int FCT_ABSTRACT = 73;

	// Maths
	private final static int FCT_ABS = 120;
	private final static int FCT_ROUND = 121;
	private final static int FCT_SUM = 122;
	private final static int FCT_INTEGER = 123;
	private final static int FCT_RANDOM = 124;
	private final static int FCT_MODULO = 125;

	// Environment
	private final static int FCT_CREATED = 200;
	private final static int FCT_MODIFIED = 201;
	private final static int FCT_GETFIELD = 202;
	private final static int FCT_GETTEXTFIELD = 203;
	private final static int FCT_GETNUMBERFIELD = 204;
	private final static int FCT_GETDATEFIELD = 205;
	private final static int FCT_GETREADERFIELD = 206;
	private final static int FCT_GETEDITORFIELD = 207;
	private final static int FCT_SETFIELD = 208;
	private final static int FCT_SETTEXTFIELD = 209;
	private final static int FCT_SETNUMBERFIELD = 210;
	private final static int FCT_SETDATEFIELD = 211;
	private final static int FCT_SETREADERFIELD = 212;
	private final static int FCT_SETEDITORFIELD = 213;
	private final static int FCT_DOCID = 214;
	private final static int FCT_SCHEMA = 215;
	private final static int FCT_ISAVAILABLE = 216;
	private final static int FCT_ISUNAVAILABLE = 217;
	private final static int FCT_ISNEWDOC = 218;
	private final static int FCT_ISRESPONSEDOC = 219;
	private final static int FCT_ISDOCSAVED = 220;
	private final static int FCT_ISDOCLOADED = 221;
	private final static int FCT_ATTACHMENTS = 222;
	private final static int FCT_ATTACHMENTNAMES = 223;
	private final static int FCT_ATTACHMENTLENGTHS = 224;
	private final static int FCT_ATTACHMENTMODIFIEDTIMES = 225;
	private final static int FCT_AUTHOR = 226;

	// Database
	public final static int FCT_DBCOLUMN = 300;
	private final static int FCT_DBLOOKUP = 301;
	private final static int FCT_DBNAME = 302;
	private final static int FCT_DBTITLE = 303;
	private final static int FCT_REPLICAID = 304;

	// Lists
	private final static int FCT_ELEMENT = 400;
	private final static int FCT_LIST = 401;
	private final static int FCT_SUBSET = 402;
	private final static int FCT_UNIQUE = 403;
	private final static int FCT_MIN = 404;
	private final static int FCT_MAX = 405;
	private final static int FCT_MEMBER = 406;
	private final static int FCT_ISMEMBER = 407;
	private final static int FCT_ISNOTMEMBER = 408;
	private final static int FCT_IMPLODE = 409;
	private final static int FCT_EXPLODE = 410;
	private final static int FCT_ELEMENTS = 411;
	private final static int FCT_COUNT = 412;
	private final static int FCT_REPLACE = 413;

	// Programming
	private final static int FCT_IF = 550;
	private final static int FCT_DO = 551;
	private final static int FCT_RETURN = 552;
	private final static int FCT_CLIENTTYPE = 554;

	// Forms and Views
	private final static int FCT_COMPUTEFIELDS = 600;

	/**
	 * Shared by every NotesFunction this object creates, because each one keeps a reference back
	 * to this parent; it is consulted only after a switch case breaks.
	 */
	private FunctionDelegate delegate;

	/**
	 * Registers every supported @-function on this object. Each registration gives the code, the
	 * name scripts use and one to four signature strings, one for each accepted form of the call.
	 * Those strings are what getCallParameters later returns.
	 */
	public NotesFunctions(JSContext jsContext) {
		super(jsContext, null, false);

		// Constants
		addFunction(FCT_TRUE, "@True", "():I"); //$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_FALSE, "@False", "():I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_YES, "@Yes", "():I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_NO, "@No", "():I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_SUCCESS, "@Success", "():I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_FAILURE, "@Failure", "():I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ERROR, "@Error", "():LObject;");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_NULL, "@Null", "():W");//$NON-NLS-1$ //$NON-NLS-2$

		// Date and Time
		addFunction(FCT_YEAR, "@Year", "(time:Y):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_MONTH, "@Month", "(time:Y):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_DAY, "@Day", "(time:Y):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_HOUR, "@Hour", "(time:Y):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_MINUTE, "@Minute", "(time:Y):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_SECOND, "@Second", "(time:Y):I");//$NON-NLS-1$ //$NON-NLS-2$
		// Both forms are accepted, but call ignores any arguments and returns the current instant.
		addFunction(FCT_NOW, "@Now", "():Y", "(options:Tservernames:T):Y");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		addFunction(FCT_WEEKDAY, "@Weekday", "(time:Y):I");//$NON-NLS-1$ //$NON-NLS-2$
		// The three signatures match the one, three and six argument branches that call handles
		// for @Date; @Time below follows the same pattern.
		addFunction(FCT_DATE, "@Date", "(time:Y):Y", "(years:Imonths:Idays:I):Y", "(years:Imonths:Idays:Ihours:Iminutes:Iseconds:I):Y");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_TIME, "@Time", "(time:Y):Y", "(hours:Iminutes:Iseconds:I):Y", "(years:Imonths:Idays:Ihours:Iminutes:Iseconds:I):Y");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_TODAY, "@Today", "():Y");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_TOMORROW, "@Tomorrow", "():Y");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_YESTERDAY, "@Yesterday", "():Y");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ADJUST,
				"@Adjust",///$NON-NLS-1$
				"(time:Yyears:Imonths:Idays:Ihours:Iminutes:Iseconds:I):Y",//$NON-NLS-1$
				"(time:Yyears:Imonths:Idays:Ihours:Iminutes:Iseconds:Ikeywords:T):Y");//$NON-NLS-1$

		// Tests
		addFunction(FCT_ISNULL, "@IsNull", "(value:W):Z");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISNUMBER, "@IsNumber", "(value:W):Z");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISTEXT, "@IsText", "(value:W):Z");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISTIME, "@IsTime", "(value:W):Z");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISERROR, "@IsError", "(value:W):Z");//$NON-NLS-1$ //$NON-NLS-2$

		// Converters
		addFunction(FCT_TEXT, "@Text", "(value:W):T", "(value:Wformat:T):T");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addFunction(FCT_TEXTTONUMBER, "@TextToNumber", "(value:T):D");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_TEXTTOTIME, "@TextToTime", "(value:T):Y");//$NON-NLS-1$ //$NON-NLS-2$

		// Text
		addFunction(FCT_TRIM, "@Trim", "(value:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_LEFT, "@Left", "(value:Tn:I):T", "(value:TsubString:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_LEFTBACK, "@LeftBack", "(value:Tn:I):T", "(value:TsubString:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_RIGHT, "@Right", "(value:Tn:I):T", "(value:TsubString:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_RIGHTBACK, "@RightBack", "(value:Tn:I):T", "(value:TsubString:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_MIDDLE, "@Middle", "(value:Toffset:Ilen:I):T", "(value:Toffset:IendString:T):T", //$NON-NLS-1$ //$NON-NLS-2$
				"(value:TstartString:Tlen:I):T", "(value:TstartString:TendString:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_MIDDLEBACK, "@MiddleBack", "(value:Toffset:Ilen:I):T", "(value:Toffset:IendString:T):T", //$NON-NLS-1$ //$NON-NLS-2$
				"(value:TstartString:Tlen:I):T", "(value:TstartString:TendString:T):T");//$NON-NLS-1$//$NON-NLS-2$
		addFunction(FCT_CONTAINS, "@Contains", "(value:TsubString:T):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_BEGINS, "@Begins", "(value:TsubString:T):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ENDS, "@Ends", "(value:TsubString:T):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_LOWERCASE, "@LowerCase", "(value:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_UPPERCASE, "@UpperCase", "(value:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_PROPERCASE, "@ProperCase", "(value:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_NAME, "@Name", "(action:Tname:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_LENGTH, "@Length", "(value:T):I");//$NON-NLS-1$//$NON-NLS-2$
		addFunction(FCT_REPLACESUBSTR, "@ReplaceSubstring", "(sourceList:WfromList:WtoList:W):W");//$NON-NLS-1$//$NON-NLS-2$
		addFunction(FCT_USERNAME, "@UserName", "():T", "(index:I):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_NEWLINE, "@NewLine", "():T");//$NON-NLS-1$//$NON-NLS-2$
		addFunction(FCT_WORD, "@Word", "(value:Tseparator:Tn:I):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_CHAR, "@Char", "(code:I):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_SELECT, "@Select", "(position:Ilist:N):");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_REPEAT, "@Repeat", "(value:Trepeat:I):T", "(value:Trepeat:ImaxChar:I):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ABSTRACT,
				"@Abstract",////$NON-NLS-1$
				"(keywords:Tsize:IIbeginText:TbodyFields:T):T");//$NON-NLS-1$

		// Maths
		addFunction(FCT_ABS, "@Abs", "(value:D):D");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ROUND, "@Round", "(value:D):D", "(value:Dfactor:D):D");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_SUM, "@Sum", "(value:N):");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_INTEGER, "@Integer", "(value:D):D");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_RANDOM, "@Random", "():D");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_MODULO, "@Modulo", "(value:Ddivider:D):D");//$NON-NLS-1$ //$NON-NLS-2$

		// Environment
		addFunction(FCT_CREATED, "@Created", "():Y");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_MODIFIED, "@Modified", "():Y");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_GETFIELD, "@GetField", "(name:T):W");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_SETFIELD, "@SetField", "(name:Tvalue:W):V");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISAVAILABLE, "@IsAvailable", "(name:T):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISUNAVAILABLE, "@IsUnavailable", "(name:T):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISNEWDOC, "@IsNewDoc", "():I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISRESPONSEDOC, "@IsResponseDoc", "():I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISDOCSAVED, "@IsDocBeingSaved", "():I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISDOCLOADED, "@IsDocBeingLoaded", "():I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ATTACHMENTS, "@Attachments", "():I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ATTACHMENTNAMES, "@AttachmentNames", "():W");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ATTACHMENTLENGTHS, "@AttachmentLengths", "():W");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ATTACHMENTMODIFIEDTIMES,
				"@AttachmentModifiedTimes", "():W");//$NON-NLS-1$//$NON-NLS-2$
		addFunction(FCT_AUTHOR, "@Author", "():W");//$NON-NLS-1$//$NON-NLS-2$

		// Database
		addFunction(FCT_DBCOLUMN, "@DbColumn", "(dbName:TviewName:TcolNumber:I):A");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_DBLOOKUP, "@DbLookup", "(dbName:TviewName:Tkey:TcolNumber:I):W", "(dbName:TviewName:Tkey:TfieldName:T):W", "(dbName:TviewName:Tkey:TcolNumber:Ikeywords:T):W", "(dbName:TviewName:Tkey:TfieldName:Tkeywords:T):W");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		addFunction(FCT_DBNAME, "@DbName", "():T");//$NON-NLS-1$//$NON-NLS-2$
		addFunction(FCT_DBTITLE, "@DbTitle", "():T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_REPLICAID, "@ReplicaID", "():T");//$NON-NLS-1$ //$NON-NLS-2$

		// Lists
		addFunction(FCT_ELEMENT, "@Element", "(list:Wposition:I):W");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_LIST, "@List", "(values:N):W");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_SUBSET, "@Subset", "(list:Wlength:I):W");//$NON-NLS-1$ //$NON-NLS-2$
		// The no-argument form returns a random text value and the list form removes duplicates;
		// call handles the two cases separately.
		addFunction(FCT_UNIQUE, "@Unique", "():T", "(list:W):W");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_MIN, "@Min", "(values:N):D");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_MAX, "@Max", "(value:N):D");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_MEMBER, "@Member", "(value:Tlist:W):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISMEMBER, "@IsMember", "(value:Tlist:W):I", "(value:Wlist:W):W");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_ISNOTMEMBER, "@IsNotMember", "(value:Tlist:W):I", "(value:Wlist:W):W");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_IMPLODE, "@Implode", "(textList:W):T", "(textList:Wsep:T):T");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_EXPLODE, "@Explode", "(value:T):W", "(value:Tseparators:T):W", "(value:Tseparators:TincEmpties:I):W", "(value:Tseparators:TincEmpties:InewLineAsSeparator:I):W");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		addFunction(FCT_ELEMENTS, "@Elements", "(list:W):I");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_COUNT, "@Count", "(list:W):I");//$NON-NLS-1$//$NON-NLS-2$
		addFunction(FCT_REPLACE, "@Replace", "(sourceList:WfromList:WtoList:W):W");//$NON-NLS-1$ //$NON-NLS-2$

		// Programming
		addFunction(FCT_IF, "@If", "():");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_DO, "@Do", "(values:N):W");//$NON-NLS-1$ //$NON-NLS-2$
		// Handled, like @If, by the AST-level call overload so that it can stop the running
		// script.
		addFunction(FCT_RETURN, "@Return", "(value:W):V");//$NON-NLS-1$ //$NON-NLS-2$
		addFunction(FCT_CLIENTTYPE, "@ClientType", "():T");//$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Convenience overloads that pack one to four signature strings into an array for the array
	 * form below.
	 */
	private void addFunction(int index, String functionName, String param) {
		addFunction(index, functionName, new String []{param});
	}

	private void addFunction(int index, String functionName, String param1,String param2) {
		addFunction(index, functionName, new String []{param1,param2});
	}

	private void addFunction(int index, String functionName, String param1,String param2,String param3) {
		addFunction(index, functionName, new String []{param1,param2,param3});
	}

	private void addFunction(int index, String functionName, String param1,String param2,String param3,String param4) {
		addFunction(index, functionName, new String []{param1,param2,param3,param4});
	}

	/**
	 * Builds the NotesFunction that carries the code and signatures and installs it as a method
	 * under the @-name; the numeric flag is passed through unchanged.
	 */
	private void addFunction(int index, String functionName, String[] params) {
		this.createMethod(functionName, 5, new NotesFunction(this, getJSContext(), index, functionName, params));
	}

	/**
	 * Only the engine's global object counts as an instance of this object; any other value gives
	 * false.
	 */
	@Override
	public boolean hasInstance(FBSValue v) {
		return ((Object) v instanceof FBSGlobalObject);
	}

	@Override
	public boolean isJavaNative() {
		return false;
	}

	/**
	 * One built-in function per @-name. It keeps the parent for the delegate lookup, the code that
	 * selects a switch case, the name used in error messages and the signatures given at
	 * registration.
	 */
	public static class NotesFunction extends BuiltinFunction {
		private NotesFunctions parent;
		private String functionName;
		private int index;
		private String[] params;

		NotesFunction(NotesFunctions parent, JSContext jsContext, int index,
				String functionName, String[] params) {
			super(jsContext);
			this.parent = parent;
			this.functionName = functionName;
			this.index = index;
			this.params = params;
		}

		/**
		 * Returns the array held at registration as it is; it is not copied.
		 */
		@Override
		protected String[] getCallParameters() {
			return params;
		}

		public int getIndex() {
			return index;
		}

		public String getFunctionName() {
			return functionName;
		}

		/**
		 * Evaluates an @-function on already evaluated arguments. A case returns when the argument
		 * count is one it handles. Otherwise it breaks, and control passes to the parent's
		 * delegate or ends in an error naming the function.
		 */
		public FBSValue call(IExecutionContext context, FBSValueVector args,
				FBSObject _this) throws JavaScriptException {
			// Many cases share one list pattern. An ArrayObject is created only when the first
			// argument has more than one element. With exactly one element the loop returns that
			// element's result at once. With no elements the loop never runs and the case returns
			// its empty value, which is 0 or the empty string.
			try {
				switch (index) {
				// Notes truth values are numbers, so @True, @Yes and @Success give 1 while @False
				// and @No give 0, not script booleans.
				case FCT_TRUE: {
					if (args.size() == 0) {
						return FBSUtility.wrap(1);
					}
					break;
				}

				case FCT_FALSE: {
					if (args.size() == 0) {
						return FBSUtility.wrap(0);
					}
					break;
				}

				case FCT_YES: {
					if (args.size() == 0) {
						return FBSUtility.wrap(1);
					}
					break;
				}

				case FCT_NO: {
					if (args.size() == 0) {
						return FBSUtility.wrap(0);
					}
					break;
				}

				case FCT_SUCCESS: {
					if (args.size() == 0) {
						return FBSUtility.wrap(1);
					}
					break;
				}

				// Each element is turned into text, so @Failure("msg") returns "msg" and an empty
				// list returns the empty string.
				case FCT_FAILURE: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSUtility.wrap(stringValue(v
									.getArrayValue(i)));
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}

				// Gives undefined, which @IsError treats as an error value.
				case FCT_ERROR: {
					if (args.size() == 0) {
						return FBSUndefined.undefinedValue;
					}
					break;
				}

				// Gives the empty string, which is exactly what @IsNull tests for.
				case FCT_NULL: {
					if (args.size() == 0) {
						return FBSString.emptyString;
					}
					break;
				}

				// An element that cannot be read as a date leaves result at 0, because toDate's
				// exception is caught here. A list of two dates therefore yields a list of two
				// years, and text that isn't a date yields 0 in its slot.
				case FCT_YEAR: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSNumber.get(0);
							try {
								DateObject dt = toDate(v.getArrayValue(i));
								result = FBSUtility.wrap(dt.getFullYear());
							} catch (Exception ex) {
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				// Same per-element pattern as @Year; an element that fails to convert gives 0.
				case FCT_MONTH: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSNumber.get(0);
							try {
								DateObject dt = toDate(v.getArrayValue(i));
								// 0 = January -> 11 = December
								result = FBSUtility.wrap(dt.getMonth() + 1.0);
							} catch (Exception ex) {
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				case FCT_DAY: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSNumber.get(0);
							try {
								DateObject dt = toDate(v.getArrayValue(i));
								result = FBSUtility.wrap(dt.getDate());
							} catch (Exception ex) {
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				case FCT_HOUR: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSNumber.get(0);
							try {
								DateObject dt = toDate(v.getArrayValue(i));
								result = FBSUtility.wrap(dt.getHour());
							} catch (Exception ex) {
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				case FCT_MINUTE: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSNumber.get(0);
							try {
								DateObject dt = toDate(v.getArrayValue(i));
								result = FBSUtility.wrap(dt.getMinute());
							} catch (Exception ex) {
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				case FCT_SECOND: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSNumber.get(0);
							try {
								DateObject dt = toDate(v.getArrayValue(i));
								result = FBSUtility.wrap(dt.getSecond());
							} catch (Exception ex) {
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				// Options and server names are accepted but not used; a new DateObject carries the
				// current instant, as the @Tomorrow branch relies on too.
				case FCT_NOW: {
					if (args.size() == 0 || args.size() == 1
							|| args.size() == 2) {
						return new DateObject(getJSContext());
					}
					break;
				}
				// Because getDay is 0-based from Sunday, Sunday gives 1 and Saturday gives 7.
				case FCT_WEEKDAY: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSNumber.get(0);
							try {
								DateObject dt = toDate(v.getArrayValue(i));
								// 0 = Sunday
								result = FBSUtility.wrap(dt.getDay() + 1.0);
							} catch (Exception ex) {
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				// In the one-argument form the date is copied before its time is cleared, so the
				// caller's value is not changed. An element that is not a date passes through
				// unchanged, because result starts as the element itself.
				case FCT_DATE: {
					// 3 or 6 arguments are also supported... (Y,M,D,h,m,s)
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = v.getArrayValue(i);
							try {
								DateObject dt = toDate(v.getArrayValue(i));
								DateObject dt2 = new DateObject(
										getJSContext(), dt.getTime());
								dt2.setHours(0, 0, 0, 0);
								result = dt2;
							} catch (Exception ex) {
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					// Script months are 1-based but DateObject months are 0-based, so month 3
					// becomes index 2 here; the time is set to midnight.
					if (args.size() == 3) {
						int year = args.get(0).intValue();
						int month = args.get(1).intValue() - 1;
						int day = args.get(2).intValue();
						return new DateObject(getJSContext(), year, month, day,
								0, 0, 0, 0);
					}
					if (args.size() == 6) {
						int year = args.get(0).intValue();
						int month = args.get(1).intValue() - 1;
						int day = args.get(2).intValue();
						int hour = args.get(3).intValue();
						int minute = args.get(4).intValue();
						int second = args.get(5).intValue();
						return new DateObject(getJSContext(), year, month, day,
								hour, minute, second, 0);
					}
					break;
				}
				// The time of day is kept and the date part is moved to the same fixed day the
				// three-argument form below uses. An element that fails to convert is passed
				// through unchanged.
				case FCT_TIME: {
					// 3 or 6 arguments are also supported... (h,m,s) (Y,M,D,h,m,s)
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = v.getArrayValue(i);
							try {
								DateObject dt = toDate(v.getArrayValue(i));
								DateObject dt2 = new DateObject(
										getJSContext(), dt.getTime());
								dt2.setFullYear(1900, 0, 1);
								result = dt2;
							} catch (Exception ex) {
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					// Builds a time value on that fixed day from hours, minutes and seconds; the
					// six-argument form below is the same as @Date's.
					if (args.size() == 3) {
						int hour = args.get(0).intValue();
						int minute = args.get(1).intValue();
						int second = args.get(2).intValue();
						return new DateObject(getJSContext(), 1900, 0, 1,
								hour, minute, second, 0);
					}
					if (args.size() == 6) {
						int year = args.get(0).intValue();
						int month = args.get(1).intValue() - 1;
						int day = args.get(2).intValue();
						int hour = args.get(3).intValue();
						int minute = args.get(4).intValue();
						int second = args.get(5).intValue();
						return new DateObject(getJSContext(), year, month, day,
								hour, minute, second, 0);
					}
					break;
				}
				// Midnight at the start of the current day.
				case FCT_TODAY: {
					if (args.size() == 0) {
						DateObject dt = new DateObject(getJSContext());
						dt.setHours(0, 0, 0, 0);
						return dt;
					}
					break;
				}
				// Adds one day in milliseconds (86,400,000, which fits in an int) and then clears
				// the time, giving midnight at the start of the next day. @Yesterday subtracts the
				// same amount.
				case FCT_TOMORROW: {
					if (args.size() == 0) {
						DateObject dt = new DateObject(getJSContext());
						dt.setTime(dt.getTime() + 1000 * 60 * 60 * 24);
						dt.setHours(0, 0, 0, 0);
						return dt;
					}
					break;
				}
				case FCT_YESTERDAY: {
					if (args.size() == 0) {
						DateObject dt = new DateObject(getJSContext());
						dt.setTime(dt.getTime() - 1000 * 60 * 60 * 24);
						dt.setHours(0, 0, 0, 0);
						return dt;
					}
					break;
				}
				// Shifts a date by the six component amounts, with milliseconds fixed at 0.
				// @Adjust(d;0;1;0;0;0;0) moves d forward one month. In the eight-argument form
				// only the [INLOCALTIME] keyword, in any case, sets the local-time flag; any other
				// text is ignored.
				case FCT_ADJUST: {
					if (args.size() == 7 || args.size() == 8) {
						FBSValue v = args.get(0);
						DateObject dt = toDate(v);
						if (dt == null) {
							return FBSUndefined.undefinedValue;
						}
						int years = args.get(1).intValue();
						int months = args.get(2).intValue();
						int days = args.get(3).intValue();
						int hours = args.get(4).intValue();
						int minutes = args.get(5).intValue();
						int seconds = args.get(6).intValue();
						boolean useDst = false;
						if (args.size() == 8) {
							// Only keyword is for time in local time
							String dst = stringValue(args.get(7));
							if (StringUtil.equalsIgnoreCase(dst,
									"[INLOCALTIME]")) {
								useDst = true;
							}
						}
						DateObject result = dt.adjust(years, months, days,
								hours, minutes, seconds, 0, useDst);
						return result;
					}
					break;
				}

				// Returns 1 only when every element is an empty string. ["";"a"] gives 0, and an
				// empty list gives 1 because the loop never runs.
				case FCT_ISNULL: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						for (int i = 0; i < v.getArrayLength(); i++) {
							boolean b = v.getArrayValue(i).isString()
									&& v.getArrayValue(i).stringValue()
											.length() == 0;
							if (!b) {
								return FBSUtility.wrap(0);
							}
						}
						return FBSUtility.wrap(1);
					}
					break;
				}
				// 1 only when every element is a number; as with the other tests below, an empty
				// list gives 1.
				case FCT_ISNUMBER: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						for (int i = 0; i < v.getArrayLength(); i++) {
							boolean b = v.getArrayValue(i).isNumber();
							if (!b) {
								return FBSUtility.wrap(0);
							}
						}
						return FBSUtility.wrap(1);
					}
					break;
				}
				case FCT_ISTEXT: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						for (int i = 0; i < v.getArrayLength(); i++) {
							boolean b = v.getArrayValue(i).isString();
							if (!b) {
								return FBSUtility.wrap(0);
							}
						}
						return FBSUtility.wrap(1);
					}
					break;
				}
				case FCT_ISTIME: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						for (int i = 0; i < v.getArrayLength(); i++) {
							boolean b = v.getArrayValue(i).isDate();
							if (!b) {
								return FBSUtility.wrap(0);
							}
						}
						return FBSUtility.wrap(1);
					}
					break;
				}
				// An element counts as an error when it is undefined or a NaN number, and all
				// elements must be errors for a result of 1.
				case FCT_ISERROR: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						for (int i = 0; i < v.getArrayLength(); i++) {
							boolean b = v.getArrayValue(i).isUndefined();
							if (((v.getArrayValue(i).isNumber()) && Double
									.isNaN(v.getArrayValue(i).numberValue()))) {
								b = true;
							}
							if (!b) {
								return FBSUtility.wrap(0);
							}
						}
						return FBSUtility.wrap(1);
					}
					break;
				}

				// Computed by Domino, not in Java. The arguments are written as formula literals,
				// for example @Text(3.5) when the decimal separator is a dot, and evaluated by the
				// session. Without a session the case breaks to the fallback.
				case FCT_TEXT: {
					if (args.size() == 1 || args.size() == 2) {
						Session currentSession = getCurrentSession();
						if (currentSession != null) {
							StringBuilder command = new StringBuilder(128);
							command.append("@Text("); //$NON-NLS-1$
							appendLiteral(currentSession, command, args.get(0));
							if (args.size() >= 2) {
								command.append(";"); //$NON-NLS-1$
								appendLiteral(currentSession, command, args.get(1));
							}
							command.append(")"); //$NON-NLS-1$
							String cmd = command.toString();
							Vector<?> objects = currentSession.evaluate(cmd);
							return wrap(objects, FBSString.emptyString);
						}
					}
					break;
				}
				// A null or empty element gives 0. Other text is parsed by convertTextToNumber,
				// which keeps the longest numeric prefix, so "12abc" gives 12.
				case FCT_TEXTTONUMBER: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = null;
							if (v.getArrayValue(i) == null || StringUtil.isEmpty(stringValue(v.getArrayValue(i)))) {
								result = FBSNumber.Zero;
							} else {
								result = FBSUtility.wrap(convertTextToNumber(stringValue(v.getArrayValue(i))));
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				// Empty text gives the empty string. Text that convertTextToTime cannot parse also
				// gives the empty string instead of an error.
				case FCT_TEXTTOTIME: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = null;
							if (v.getArrayValue(i) == null || StringUtil.isEmpty(stringValue(v.getArrayValue(i)))) {
								result = FBSString.emptyString;
							} else {
								DateObject dt = convertTextToTime(stringValue(v.getArrayValue(i)));
								result = (dt != null) ? dt : FBSString.emptyString;
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				// One element is simply trimmed, even when it becomes empty. For a longer list
				// each element is trimmed and the ones that become empty are dropped, with j
				// packing the survivors. [" a ";" ";"b"] gives ["a";"b"], and a list that empties
				// completely gives the empty string.
				case FCT_TRIM: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext())
								: null;
						int j = 0;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSUtility.wrap(stringValue(
									v.getArrayValue(i)).trim());
							if (array == null) {
								return result;
							} else {
								if (!stringValue(result).equals("")) {
									array.put(j++, result);
								}
							}
						}
						return (array != null && array.getArrayLength() > 0) ? array : FBSString.emptyString;
					}
					break;
				}
				// A numeric second argument takes the first n characters, clamped to the length,
				// and a negative n keeps the whole text. A text argument keeps what comes before
				// its first occurrence. @Left("abcdef";2) gives "ab", @Left("a-b-c";"-") gives
				// "a", and a missing marker gives the empty string.
				case FCT_LEFT: {
					if (args.size() == 2) {
						FBSValue v = args.get(0);
						FBSValue len = args.get(1);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result;
							if (len.isNumber()) {
								int n = len.intValue();
								if (n < 0)
									result = v.getArrayValue(i).toFBSString();
								else {
									String s = stringValue(v
											.getArrayValue(i));
									n = Math.min(n, s.length());
									result = FBSUtility.wrap(s
											.substring(0, n));
								}
							} else {
								String s = stringValue(v.getArrayValue(i));
								String toFind = stringValue(len);
								int pos = s.indexOf(toFind);
								if (pos >= 0)
									result = FBSUtility.wrap(s.substring(0, pos));
								else
									result = FBSString.emptyString;
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				// A number drops the last n characters, so @LeftBack("abcdef";2) gives "abcd".
				// Text keeps what comes before the last occurrence, so "a-b-c" with "-" gives
				// "a-b".
				case FCT_LEFTBACK: {
					if (args.size() == 2) {
						FBSValue v = args.get(0);
						FBSValue len = args.get(1);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result;
							if (len.isNumber()) {
								int n = len.intValue();
								if (n < 0)
									result = v.getArrayValue(i).toFBSString();
								else {
									String s = stringValue(v
											.getArrayValue(i));
									n = Math.min(n, s.length());
									result = FBSUtility.wrap(s.substring(0,
											s.length() - n));
								}
							} else {
								String s = stringValue(v.getArrayValue(i));
								String toFind = stringValue(len);
								int pos = s.lastIndexOf(toFind);
								if (pos >= 0)
									result = FBSUtility.wrap(s.substring(0, pos));
								else
									result = FBSString.emptyString;
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				// A number keeps the last n characters, so "abcdef" with 2 gives "ef". Text keeps
				// what follows the first occurrence, so "a-b-c" with "-" gives "b-c".
				case FCT_RIGHT: {
					if (args.size() == 2) {
						FBSValue v = args.get(0);
						FBSValue len = args.get(1);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result;
							if (len.isNumber()) {
								int n = len.intValue();
								if (n < 0)
									result = v.getArrayValue(i).toFBSString();
								else {
									String s = stringValue(v
											.getArrayValue(i));
									n = Math.min(n, s.length());
									result = FBSUtility.wrap(s
											.substring(s.length() - n));
								}
							} else {
								String s = stringValue(v.getArrayValue(i));
								String toFind = stringValue(len);
								int pos = s.indexOf(toFind);
								if (pos >= 0)
									result = FBSUtility.wrap(s.substring(pos+toFind.length()));
								else
									result = FBSString.emptyString;
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				// A number drops the first n characters, so "abcdef" with 2 gives "cdef". Text
				// keeps what follows the last occurrence, so "a-b-c" with "-" gives "c".
				case FCT_RIGHTBACK: {
					if (args.size() == 2) {
						FBSValue v = args.get(0);
						FBSValue len = args.get(1);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result;
							if (len.isNumber()) {
								int n = len.intValue();
								if (n < 0)
									result = FBSUtility.wrap(stringValue(v
											.getArrayValue(i)));
								else {
									String s = stringValue(v
											.getArrayValue(i));
									n = Math.min(n, s.length());
									result = FBSUtility.wrap(s
											.substring(n));
								}
							} else {
								String s = stringValue(v.getArrayValue(i));
								String toFind = stringValue(len);
								int pos = s.lastIndexOf(toFind);
								if (pos >= 0)
									result = FBSUtility.wrap(s.substring(pos+toFind.length()));
								else
									result = FBSString.emptyString;
							}
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
				}
				case FCT_MIDDLE: {
					if (args.size() == 3) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							String s = stringValue(v.getArrayValue(i));
							int start, end;
							// The start is a 0-based offset, or the position just after the first
							// occurrence of startString. The end is start+len, or the first
							// occurrence of endString searched from the start position.
							// @Middle("abcdef";1;3) gives start 1 and end 4, so the result is
							// "bcd".
							if (args.get(1).isNumber())
								start = args.get(1).intValue();
							else {
								String toFind = stringValue(args.get(1));
								start = s.indexOf(toFind);
								if (start >= 0)
									start += toFind.length();
							}
							if (args.get(2).isNumber())
								end = start + args.get(2).intValue();
							else {
								String toFind = stringValue(args.get(2));
								end = s.indexOf(toFind, start);
							}
							FBSValue result;
							// A start marker that is not found leaves start at -1, and an end
							// marker not found after start leaves end at -1; both give the empty
							// string. An end past the text is clipped, so @Middle("abc";1;10)
							// gives "bc".
							if (start < 0 || start >= s.length() || end < 0
									|| end <= start)
								result = FBSString.emptyString;
							else
								result = FBSUtility.wrap((end >= s.length()) ? s
										.substring(start) : s.substring(start,
										end));
							
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				// Reads toward the start of the text. A numeric offset counts back from the end,
				// so offset 2 in "abcdef" gives start 4. A text start is the position of the last
				// occurrence of the marker itself.
				case FCT_MIDDLEBACK: {
					if (args.size() == 3) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							String s = stringValue(v.getArrayValue(i));
							int start, end;
							{
								start = -1;
								if (args.get(1).isNumber())
									start = s.length() - args.get(1).intValue();
								else {
									String toFind = stringValue(args.get(1));
									start = s.lastIndexOf(toFind);
								}
								end = -1;
								if (start >= 0) {
									// A numeric length runs forward from start. A text end is the
									// last occurrence of the marker at or before start, moved past
									// the marker.
									if (args.get(2).isNumber())
										end = start + args.get(2).intValue();
									else {
										String toFind = stringValue(args.get(2));
										end = s.lastIndexOf(toFind, start);
										if (end >= 0)
											end = end + toFind.length();
									}

									// When no end marker is found, end becomes 0, the start of
									// the text.
									if (end < 0)
										end = 0;
								}
							}
							FBSValue result;
							// The text-end form returns what lies between the two markers. For
							// "a-b+c" with "+" and "-", start is 3, end is lastIndexOf("-",3)+1 =
							// 2, and the result is "b". A numeric length uses the forward rule of
							// @Middle, so "abcdef" with offset 2 and length 1 gives "e".
							if (!args.get(2).isNumber() && start >= 0 && start <= s.length()
									&& end >= 0 && end <= start)
								result = FBSUtility.wrap(s.substring(end, start));
							else if (start < 0 || start >= s.length() || end < 0
									|| end <= start)
								result = FBSString.emptyString;
							else
								result = FBSUtility.wrap((end >= s.length()) ? s
										.substring(start) : s.substring(start,
										end));

							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
				}
				// Returns 1 when any element of the first list contains any element of the second.
				// An empty search string matches every element of the text, so @Contains("abc";"")
				// gives 1. @Begins and @Ends below test prefixes and suffixes the same way.
				case FCT_CONTAINS: {
					if (args.size() == 2) {
						FBSValue str = args.get(0);
						FBSValue substr = args.get(1);
						for (int i = 0; i < str.getArrayLength(); i++) {
							String s1 = stringValue(str.getArrayValue(i));
							for (int j = 0; j < substr.getArrayLength(); j++) {
								String s2 = stringValue(substr.getArrayValue(j));
								if (s2.length() == 0 || (s1.indexOf(s2) >= 0)) {
									return FBSUtility.wrap(1);
								}
							}
						}
						return FBSUtility.wrap(0);
					}
					break;
				}
				case FCT_BEGINS: {
					if (args.size() == 2) {
						FBSValue str = args.get(0);
						FBSValue substr = args.get(1);
						for (int i = 0; i < str.getArrayLength(); i++) {
							String s1 = stringValue(str.getArrayValue(i));
							for (int j = 0; j < substr.getArrayLength(); j++) {
								String s2 = stringValue(substr.getArrayValue(j));
								if (s2.length() == 0 || s1.startsWith(s2)) {
									return FBSUtility.wrap(1);
								}
							}
						}
						return FBSUtility.wrap(0);
					}
					break;
				}
				case FCT_ENDS: {
					if (args.size() == 2) {
						FBSValue str = args.get(0);
						FBSValue substr = args.get(1);
						for (int i = 0; i < str.getArrayLength(); i++) {
							String s1 = stringValue(str.getArrayValue(i));
							for (int j = 0; j < substr.getArrayLength(); j++) {
								String s2 = stringValue(substr.getArrayValue(j));
								if (s2.length() == 0 || s1.endsWith(s2)) {
									return FBSUtility.wrap(1);
								}
							}
						}
						return FBSUtility.wrap(0);
					}
					break;
				}
				// Each element gets every from/to pair in order. When the to-list is shorter, its
				// last entry is reused, so from ["a";"b"] and to ["x"] turn "ab" into "xx". Pairs
				// apply one after another, so a later pair can rewrite an earlier replacement. An
				// empty to-list makes idxTgt -1 and nothing is replaced.
				case FCT_REPLACESUBSTR: {
					if (args.size() == 3) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							String sv = stringValue(v.getArrayValue(i));
							for (int j = 0; j < args.get(1).getArrayLength(); j++) {
								int idxTgt = Math.min(j, args.get(2)
										.getArrayLength() - 1);
								if (idxTgt >= 0) {
									String s = stringValue(args.get(1).getArrayValue(j));
									String r = stringValue(args.get(2)
											.getArrayValue(idxTgt));
									sv = StringUtil.replace(sv, s, r);
								}
							}
							FBSValue result = FBSUtility.wrap(sv);
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				// Length of each element's text; null and undefined count as the empty string and
				// give 0.
				case FCT_LENGTH: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSUtility.wrap(stringValue(
									v.getArrayValue(i)).length());
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				case FCT_LOWERCASE: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSUtility.wrap(stringValue(
									v.getArrayValue(i)).toLowerCase());
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				case FCT_UPPERCASE: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue result = FBSUtility.wrap(stringValue(
									v.getArrayValue(i)).toUpperCase());
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				// "o'neil-smith" gives "O'neil-Smith": the apostrophe takes the letter path and
				// keeps n lowercase, while the hyphen restarts capitalization.
				case FCT_PROPERCASE: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							String s = stringValue(v.getArrayValue(i));
							// Every letter that doesn't immediately follow
							// another letter or an apostrophe is capitalized.
							StringBuilder b = new StringBuilder();
							boolean upperCase = true;
							for (int j = 0; j < s.length(); j++) {
								char c = s.charAt(j);
								if (!Character.isLetter(c) && c != '\'') {
									b.append(c);
									upperCase = true;
								} else {
									if (upperCase) {
										b.append(Character.toUpperCase(c));
										upperCase = false;
									} else {
										b.append(Character.toLowerCase(c));
									}
								}
							}
							FBSValue result = FBSUtility.wrap(b.toString());
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				// The action is inserted without quotes, so it must already be valid formula
				// syntax. Each name is quoted and escaped, and the names are joined with " : "
				// into a formula list. Without a session the result is the empty string.
				case FCT_NAME: {
					if (args.size() == 2) {
						String action = stringValue(args.get(0));
						FBSValue v = args.get(1);
						Session currentSession = getCurrentSession();
						if (currentSession != null) {
							String command = "@Name(" + action + ";"; //$NON-NLS-1$ //$NON-NLS-2$
							int length = v.getArrayLength();
							for (int i = 0; i < length; i++) {
								command += "\"" + escapeFormulaText(stringValue(v.getArrayValue(i))) + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								if ((i + 1) < length) {
									command += " : "; //$NON-NLS-1$
								}
							}
							command += ")"; //$NON-NLS-1$
							// The profile block is labeled with the function name only, and the
							// finally clause closes it even when evaluate throws.
							if (Profiler.isEnabled()) {
								String param = "@Name()";
								ProfilerAggregator agg = Profiler
										.startProfileBlock(profilerNotesFunctions, param);
								final long ts = Profiler.getCurrentTime();
								try {
									Vector<?> objects = currentSession.evaluate(command);
									return wrap(objects, FBSString.emptyString);
								} finally {
									Profiler.endProfileBlock(agg, ts);
								}
							} else {
								Vector<?> objects = currentSession.evaluate(command);
								return wrap(objects, FBSString.emptyString);
							}
						}
						return FBSString.emptyString;
					}
					break;
				}
				// The optional index is accepted but ignored; the result is the first value of
				// @UserName evaluated by the session.
				case FCT_USERNAME: {
					if (args.size() == 0 || args.size() == 1) {
						return FBSUtility.wrap(getCurrentDirectoryUser());
					}
					break;
				}

				// Only the first element of the first argument is searched for. The result is its
				// 1-based position in the list, so "b" in ["a";"b"] gives 2, and a value not found
				// gives 0.
				case FCT_MEMBER: {
					if (args.size() == 2) {
						FBSValue list1 = args.get(0);
						if (list1.getArrayLength() >= 1) {
							FBSValue s1 = list1.getArrayValue(0);
							FBSValue list2 = args.get(1);
							for (int i = 0; i < list2.getArrayLength(); i++) {
								FBSValue s2 = list2.getArrayValue(i);
								if (Utility.isEqual(s1, s2)) {
									return FBSUtility.wrap(i + 1);
								}
							}
						}
						return FBSUtility.wrap(0);
					}
					break;
				}
				// Returns 1 only when every element of the first list occurs in the second, using
				// the engine's value equality; an empty first list gives 1.
				case FCT_ISMEMBER: {
					if (args.size() == 2) {
						FBSValue list1 = args.get(0);
						FBSValue list2 = args.get(1);
						for (int i = 0; i < list1.getArrayLength(); i++) {
							FBSValue s1 = list1.getArrayValue(i);
							boolean ok = false;
							for (int j = 0; j < list2.getArrayLength(); j++) {
								FBSValue s2 = list2.getArrayValue(j);
								if (Utility.isEqual(s1, s2)) {
									ok = true;
								}

							}
							if (!ok) {
								return FBSUtility.wrap(0);
							}
						}
						return FBSUtility.wrap(1);
					}
					break;
				}
				// Returns 1 only when no element of the first list occurs in the second.
				case FCT_ISNOTMEMBER: {
					if (args.size() == 2) {
						FBSValue list1 = args.get(0);
						FBSValue list2 = args.get(1);
						for (int i = 0; i < list1.getArrayLength(); i++) {
							FBSValue s1 = list1.getArrayValue(i);
							boolean ok = true;
							for (int j = 0; j < list2.getArrayLength(); j++) {
								FBSValue s2 = list2.getArrayValue(j);
								if (Utility.isEqual(s1, s2)) {
									ok = false;
								}
							}
							if (!ok) {
								return FBSUtility.wrap(0);
							}
						}
						return FBSUtility.wrap(1);
					}
					break;
				}
				// Joins elements as text with a single space by default, so ["a";"b"] with ","
				// gives "a,b".
				case FCT_IMPLODE: {
					if (args.size() == 1 || args.size() == 2) {
						FBSValue v = args.get(0);
						String sep = ((args.size() == 2) ? stringValue(args.get(1)) : " "); //$NON-NLS-1$
						StringBuilder b = new StringBuilder();
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue elt = v.getArrayValue(i);
							if (i > 0) {
								b.append(sep);
							}
							b.append(stringValue(elt));
						}
						return FBSUtility.wrap(b.toString());
					}
					break;
				}
				// Each character of the separator string is a separator by itself; the default set
				// is space, comma and semicolon. A newline also splits unless the fourth argument
				// is false. Empty pieces are dropped unless the third argument is true, so "a,,b"
				// gives ["a";"b"] or ["a";"";"b"]. The result is returned as a list even when it
				// has one piece.
				case FCT_EXPLODE: {
					if ((args.size() >= 1) || (args.size() <= 4)) {
						String text = stringValue(args.get(0));
						String sep = ((args.size() >= 2) ? stringValue(args.get(1)) : " ,;"); //$NON-NLS-1$
						boolean inclEmpties = (args.size() >= 3) ? args.get(2)
								.booleanValue() : false;
						boolean newLineSep = (args.size() >= 4) ? args.get(3)
								.booleanValue() : true;
						ArrayObject result = new ArrayObject(getJSContext());
						int pos = 0;
						while (true) {
							int delimPos = -1;
							for (int i = pos; i < text.length(); i++) {
								char c = text.charAt(i);
								if ((sep.indexOf(c) >= 0)
										|| (newLineSep && c == '\n')) {
									delimPos = i;
									break;
								}
							}
							if (delimPos < 0) {
								String str = text.substring(pos);
								if (inclEmpties || str.length() > 0)
									result
											.addArrayValue(FBSUtility.wrap(str));
								return result;
							}
							String str = text.substring(pos, delimPos);
							if (inclEmpties || str.length() > 0)
								result.addArrayValue(FBSUtility.wrap(str));
							pos = delimPos + 1;
						}
					}
					break;
				}
				// Counts elements that are not null, not undefined and not the empty string, so
				// ["a";"";"b"] gives 2; @Count below counts all 3.
				case FCT_ELEMENTS: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						int result = 0;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue elt = v.getArrayValue(i);
							if (!elt.isNull()
									&& !elt.isUndefined()
									&& !(elt.isString() && elt.stringValue()
											.length() == 0)) {
								result++;
							}
						}
						return FBSUtility.wrap(result);
					}
					break;
				}
				case FCT_COUNT: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						// Notes Documentation : "count" is the number of
						// elements.
						return FBSUtility.wrap(v.getArrayLength());
					}
					break;
				}
				// Each element is compared whole against the from-list, and the first match
				// decides. The to-entry at the same position replaces it, or the empty string when
				// the to-list is shorter. Source ["a";"b"], from ["a";"b"], to ["x"] gives
				// ["x";""].
				case FCT_REPLACE: {
					if (args.size() == 3) {
						FBSValue v = args.get(0);
						FBSValue src = args.get(1);
						FBSValue rep = args.get(2);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue val = v.getArrayValue(i);
							for (int j = 0; j < src.getArrayLength(); j++) {
								if (Utility.isEqual(val, src.getArrayValue(j))) {
									if (j < rep.getArrayLength()) {
										val = rep.getArrayValue(j);
									} else {
										val = FBSString.emptyString;
									}
									break;
								}
							}

							if (array == null) {
								return val;
							} else {
								array.setArrayValue(i, val);
							}
						}
						return (array != null) ? array : (FBSValue) FBSString.emptyString;
					}
					break;
				}
				case FCT_NEWLINE: {
					if (args.size() == 0) {
						return FBSUtility.wrap("\n");
					}
					break;
				}
				// Words are counted from 1 by skipping number-1 separators. @Word("a,b,c";",";2)
				// moves start to 2 past the first comma, finds the next comma at 3 and returns
				// "b". Asking past the last word gives the empty string, and a number of 0 or less
				// returns the first word.
				case FCT_WORD: {
					if (args.size() == 3) {
						FBSValue v = args.get(0);
						String sep = stringValue(args.get(1));
						int number = args.get(2).intValue();
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							String txt = stringValue(v.getArrayValue(i));
							FBSValue result = null;
							int start = 0;
							for (int j = 1; j < number && (start >= 0); j++) {
								start = txt.indexOf(sep, start);
								if (start >= 0) {
									start += sep.length();
								}
							}
							if (start >= 0) {
								int end = txt.indexOf(sep, (number > 0) ? start
										: 0);
								if (end >= 0) {
									result = FBSUtility.wrap(txt.substring(start, end));
								} else {
									result = FBSUtility.wrap(txt.substring(start));
								}
							} else {
								result = FBSString.emptyString;
							}

							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				// The int-to-char cast keeps only the low 16 bits of the code.
				case FCT_CHAR: {
					if (args.size() == 1) {
						int ch = args.get(0).intValue();
						return FBSUtility.wrap((char) ch);
					}
					break;
				}
				// The position counts the remaining arguments from 1, so @Select(2;"a";"b")
				// returns "b". A position outside them gives the empty string.
				case FCT_SELECT: {
					if (args.size() > 1) {
						int pos = args.get(0).intValue();
						if (pos > 0 && pos < args.size()) {
							return args.get(pos);
						}
						// Else empty
						return FBSString.emptyString;
					}
					break;
				}
				// The text is repeated num times and then cut to maxChar when given, so "ab"
				// repeated 3 times with maximum 5 gives "ababa". A count of 0 or less gives the
				// empty string.
				case FCT_REPEAT: {
					if (args.size() == 2 || args.size() == 3) {
						FBSValue v = args.get(0);
						int num = args.get(1).intValue();
						int max = (args.size() == 3) ? args.get(2).intValue() : -1;
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							String txt = stringValue(v.getArrayValue(i));
							FBSValue result = FBSString.emptyString;
							if (num > 0) {
								StringBuilder b = new StringBuilder();
								for (int j = 0; j < num; j++) {
									b.append(txt);
								}
								String s = b.toString();
								if (max >= 0 && s.length() > max) {
									s = s.substring(0, max);
								}
								result = FBSUtility.wrap(s);
							}

							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSString.emptyString;
					}
					break;
				}
				// The text is built from the begin text and, for each field, the current
				// document's values joined with no separator, or the field name itself when the
				// field is empty or absent. Keywords then shorten the text in list order, and the
				// final step cuts it to size characters.
				case FCT_ABSTRACT: {
					if (args.size() == 4) {
						FBSValue k = args.get(0);
						int size = args.get(1).intValue();
						String beginText = stringValue(args.get(2));
						FBSValue f = args.get(3);
						String result = "";
						if ((beginText != null) && !StringUtil.isEmpty(beginText)) {
							result += beginText;
						}
						// Field values, or the field names when not available
						for (int i = 0; i < f.getArrayLength(); i++) {
							String currentField = stringValue(f.getArrayValue(i));
							DominoDocument doc = getCurrentDominoDocument();
							if (doc != null) {
								String currentVal = "";
								Vector<?> values = doc.getItemValue(currentField);
								if (values != null && values.size() > 0) {
									for (int j = 0; j < values.size(); j++) {
										currentVal = currentVal + values.elementAt(j);
									}
									result = result + currentVal;
								} else {
									result = result + currentField;
								}
							} else {
								result += currentField;
							}
						}
						for (int i = 0; i < k.getArrayLength(); i++) {
							String txt = stringValue(k.getArrayValue(i));
							// Stops keyword processing as soon as the text already fits, so
							// keywords after [TRYFIT] only run on text that is too long.
							if (StringUtil.equalsIgnoreCase(txt,"[TRYFIT]")) { //$NON-NLS-1$
								if (result.length() <= size) {
									break; // Else nothing !
								}
							}
							if (StringUtil.equalsIgnoreCase(txt,"[DROPVOWELS]")) { //$NON-NLS-1$
								// Only applied when [ABBREV] follows; the first
								// vowel of a word is kept unless the next keyword
								// is [DROPFIRSTVOWEL].
								boolean isAbbrev = false;
								for (int j = i; j < k.getArrayLength(); j++) {
									if (StringUtil.equalsIgnoreCase(stringValue(k.getArrayValue(j)), "[ABBREV]")) { //$NON-NLS-1$
										isAbbrev = true;
										break;
									}
								}
								boolean keepFirstVowel = true;
								if (i < (k.getArrayLength() - 1)) {
									if (StringUtil.equalsIgnoreCase(stringValue(k.getArrayValue(i+1)), "[DROPFIRSTVOWEL]")) { //$NON-NLS-1$
										keepFirstVowel = false;
									}
								}
								if (isAbbrev) {
									result = pruneVowels(result, keepFirstVowel);
								}
							}
							if (StringUtil.equalsIgnoreCase(txt,"[TRIMPUNCT]")) { //$NON-NLS-1$
								boolean isAbbrev = false;
								for (int j = i; j < k.getArrayLength(); j++) {
									if (StringUtil.equalsIgnoreCase(stringValue(k.getArrayValue(j)), "[ABBREV]")) { //$NON-NLS-1$
										isAbbrev = true;
										break;
									}
								}
								if (isAbbrev) {
									result = pruneSpacesAroundPunctuation(result);
								}
							}

							// The text is shortened in stages, each only while it is still too
							// long: first spaces around punctuation are removed, then vowels,
							// keeping the first vowel of each word.
							if (StringUtil.equalsIgnoreCase(txt,"[RULE1]") //$NON-NLS-1$
									|| StringUtil.equalsIgnoreCase(txt,"[RULE3]")) { //$NON-NLS-1$
								if (result.length() > size) { // If still too long
									result = pruneSpacesAroundPunctuation(result);
								}
								if (result.length() > size) { // If still too long
									result = pruneVowels(result, true);
								}
							}
							if (StringUtil.equalsIgnoreCase(txt,"[RULE2]")) { //$NON-NLS-1$
								if (result.length() > size) { // If still too long
									result = pruneSpacesAroundPunctuation(result);
								}
							}
						}
						// A hard cut is the last resort; "hello world" with size 5 gives "hello".
						if (result.length() > size) {
							result = result.substring(0, size);
						}
						return FBSUtility.wrap(result);
					}
					break;
				}
				// The formula always asks for an uncached result. With an empty database argument,
				// view "v" and column 2, the command is @DbColumn("":"NoCache";"":"<current
				// path>";"v";2), with the path taken from constructDBPath.
				case FCT_DBCOLUMN: {
					if (args.size() == 3) {
						String dbPath = constructDBPath(args.get(0));
						String viewName = stringValue(args.get(1));
						int colNumber = args.get(2).intValue();
						Session currentSession = getCurrentSession();
						if (currentSession != null) {
							String command = "@DbColumn(\"\":\"NoCache\";" + dbPath + ";\"" + escapeFormulaText(viewName) + "\";" + colNumber + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
							if (Profiler.isEnabled()) {
								String param = "@DbColumn(" + dbPath + "," + viewName + ")";
								ProfilerAggregator agg = Profiler
										.startProfileBlock(profilerNotesFunctions, param);
								final long ts = Profiler.getCurrentTime();
								try {
									Vector<?> objects = currentSession.evaluate(command);
									return wrap(objects, FBSString.emptyString);
								} finally {
									Profiler.endProfileBlock(agg, ts);
								}
							} else {
								Vector<?> objects = currentSession.evaluate(command);
								return wrap(objects, FBSString.emptyString);
							}
						}
						return FBSString.emptyString;
					}
					break;
				}
				// The key is written by appendLiteral, so numbers, dates and text become the
				// matching formula literals. A numeric fourth argument is a column number;
				// otherwise it is quoted as a field name. The optional keywords are appended
				// without quotes, with each backslash doubled.
				case FCT_DBLOOKUP: {
					if (args.size() == 4 || args.size() == 5) {
						String dbPath = constructDBPath(args.get(0));
						String viewName = stringValue(args.get(1));

						int colNumber = -1;
						StringBuilder command = new StringBuilder();
						command.append("@DbLookup(\"\":\"NoCache\";"); //$NON-NLS-1$
						command.append(dbPath);
						command.append(";\""); //$NON-NLS-1$
						command.append(escapeFormulaText(viewName));
						command.append("\";"); //$NON-NLS-1$
						FBSValue key = args.get(2);
						appendLiteral(getCurrentSession(), command, key);
						command.append(";"); //$NON-NLS-1$
						if (args.get(3).isNumber()) {
							colNumber = args.get(3).intValue();
							command.append(colNumber);
						} else {
							String fieldName = stringValue(args.get(3));
							command.append("\""); //$NON-NLS-1$
							command.append(escapeFormulaText(fieldName));
							command.append("\""); //$NON-NLS-1$
						}
						if (args.size() == 5) {
							command.append(";"); //$NON-NLS-1$
							command.append(NotesFunctions.escapeSlashes(stringValue(args.get(4))));
						}
						command.append(")"); //$NON-NLS-1$
						Session currentSession = getCurrentSession();
						if (currentSession != null) {
							String cmd = command.toString();
							if (Profiler.isEnabled()) {
								String param = "@DbLookup(" + dbPath + "," + viewName + ")";
								ProfilerAggregator agg = Profiler
										.startProfileBlock(profilerNotesFunctions, param);
								final long ts = Profiler.getCurrentTime();
								try {
									Vector<?> objects = currentSession.evaluate(cmd);
									return wrap(objects, FBSString.emptyString);
								} finally {
									Profiler.endProfileBlock(agg, ts);
								}
							} else {
								Vector<?> objects = currentSession.evaluate(cmd);
								return wrap(objects, FBSString.emptyString);
							}
						}
						return FBSString.emptyString;
					}
					break;
				}
				// Returns a two-element list of server and file path; without a database it gives
				// the empty string.
				case FCT_DBNAME: {
					if (args.size() == 0) {
						Database currentDb = getCurrentDatabase();
						if (currentDb != null) {
							ArrayObject serverPath = new ArrayObject(getJSContext(), 2);
							serverPath.setArrayValue(0, FBSUtility.wrap(currentDb.getServer()));
							serverPath.setArrayValue(1, FBSUtility.wrap(currentDb.getFilePath()));
							return serverPath;
						}
						return FBSString.emptyString;
					}
					break;
				}
				case FCT_DBTITLE: {
					if (args.size() == 0) {
						Database currentDb = getCurrentDatabase();
						if (currentDb != null) {
							return FBSUtility.wrap(currentDb.getTitle());
						}
						return FBSString.emptyString;
					}
					break;
				}
				case FCT_REPLICAID: {
					if (args.size() == 0) {
						Database currentDb = getCurrentDatabase();
						if (currentDb != null) {
							return FBSUtility.wrap(currentDb.getReplicaID());
						}
						return FBSString.emptyString;
					}
					break;
				}
				// The document's author names are wrapped as a script value; without a document
				// the result is the empty string.
				case FCT_AUTHOR: {
					if (args.size() == 0) {
						Document currentDoc = getCurrentDocument();
						if (currentDoc != null) {
							return FBSUtility.wrap(getJSContext(),currentDoc.getAuthors());
						}
						return FBSString.emptyString;
					}
					break;
				}
				// The position counts from 1, and one past the end is clamped to the last element,
				// so ["a";"b";"c"] with 5 gives "c". Any negative position also gives the last
				// element, an empty list gives the empty string, and zero raises an error.
				case FCT_ELEMENT: {
					if (args.size() == 2) {
						FBSValue v = args.get(0);
						int idx = args.get(1).intValue();
						int length = v.getArrayLength();
						if (length == 0) {
							return FBSString.emptyString;
						}
						if (idx > length) {
							idx = length;
						}
						if (idx == 0) {
							throw new InterpretException(null,ResourceHandler.getString("NotesFunctions.NotesFunctions.NumParamCannotBeZero.Exception"), new Object[0]); //$NON-NLS-1$
						} else if (idx < 0) {
							// Last index
							return (v.getLastArrayValue());
						} else {
							return (v.getArrayValue(idx - 1));
						}
					}
					break;
				}
				// Runs for any number of arguments and flattens them all into one list. No
				// elements gives the empty string and one element gives that value alone, not a
				// list.
				case FCT_LIST: {
					ArrayObject array = new ArrayObject(getJSContext(), 0);
					for (int i = 0; i < args.size(); i++) {
						FBSValue v = args.get(i);
						for (int j = 0; j < v.getArrayLength(); j++) {
							array.addArrayValue(v.getArrayValue(j));
						}
					}
					switch (array.getArrayLength()) {
					case 0: 
						return FBSString.emptyString;
					case 1: 
						return array.getArrayValue(0);
					default:
						return array;
					}
				}
				// A positive n takes the first n elements and a negative n the last |n|, clamped
				// to the length, so ["a";"b";"c"] with -2 gives ["b";"c"]. When n covers the whole
				// list the original value is returned rather than a copy, and zero raises an
				// error.
				case FCT_SUBSET: {
					if (args.size() == 2) {
						FBSValue v = args.get(0);
						int n = args.get(1).intValue();
						int length = v.getArrayLength();
						if (length == 0) {
							return FBSString.emptyString;
						}
						if (n > 0 && n > length) {
							n = length;
						}
						if (n < 0 && n < -length) {
							n = -length;
						}
						if (n > 0) {
							if (n == 1) {
								return v.getArrayValue(0);
							}
							n = Math.min(n, length);
							if (n == length) {
								return v;
							}
							ArrayObject array = new ArrayObject(getJSContext(), n);
							for (int i = 0; i < n; i++) {
								array.put(i, v.getArrayValue(i));
							}
							return array;
						} else if (n < 0) {
							n = -n;
							if (n == 1) {
								return (v.getArrayValue(v.getArrayLength() - 1));
							}
							n = Math.min(n, length);
							if (n == length) {
								return v;
							}
							ArrayObject array = new ArrayObject(getJSContext(), n);
							for (int i = 0; i < n; i++) {
								array.put(i, v.getArrayValue(i
										+ (length - n)));
							}
							return array;
						} else {
							throw new InterpretException(null,ResourceHandler.getString("NotesFunctions.NotesFunctions.NumParamCannotBeZero2.Exception"), new Object[0]); //$NON-NLS-1$
						}
					}
					break;
				}
				case FCT_UNIQUE: {
					if (args.size() == 0) {
						// A random long in [0, Long.MAX_VALUE) written in base 36.
						return FBSUtility.wrap(Long.toString((long) (Math.random() * Long.MAX_VALUE), Character.MAX_RADIX));
					}
					// Keeps the first occurrence of each value in its original order; the i == 0
					// test adds the first element without a lookup.
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject result = new ArrayObject(getJSContext());
						for (int i = 0; i < v.getArrayLength(); i++) {
							FBSValue val = v.getArrayValue(i);
							if (i == 0
									|| !result
											.contains(val)) {
								result.addArrayValue(val);
							}
						}
						switch (result.getArrayLength()) {
						case 0: 
							return (FBSString.emptyString);
						case 1: 
							return (result.getArrayValue(0));
						default:
							return (result);
						}
					}
					break;
				}
				// Elements that are not numbers are skipped, and one or two arguments are scanned
				// together. [3;"x";1] gives 1, and no numbers at all gives the empty string. @Max
				// below works the same way.
				case FCT_MIN: {
					double result = 0.0;
					boolean used = false;
					if (args.size() == 1 || args.size() == 2) {
						for (int i = 0; i < args.size(); i++) {
							FBSValue v = args.get(i);
							for (int j = 0; j < v.getArrayLength(); j++) {
								if (v.getArrayValue(j).isNumber()) {
									double val = v.getArrayValue(j).doubleValue();
									if (!used || val < result) {
										used = true;
										result = val;
									}
								}
							}
						}
						if (used) {
							return FBSUtility.wrap(result);
						} else {
							return FBSString.emptyString;
						}
					}
					break;
				}
				case FCT_MAX: {
					double result = 0.0;
					boolean used = false;
					if (args.size() == 1 || args.size() == 2) {
						for (int i = 0; i < args.size(); i++) {
							FBSValue v = args.get(i);
							for (int j = 0; j < v.getArrayLength(); j++) {
								if (v.getArrayValue(j).isNumber()) {
									double val = v.getArrayValue(j).doubleValue();
									if (!used || val > result) {
										used = true;
										result = val;
									}
								}
							}
						}
						if (used) {
							return FBSUtility.wrap(result);
						} else {
							return FBSString.emptyString;
						}
					}
					break;
				}

				case FCT_ABS: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							double d = v.getArrayValue(i).doubleValue();
							FBSValue result = FBSUtility.wrap(Math.abs(d));
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				// Math.floor(d + 0.5) rounds halves upward, so 2.5 gives 3 and -2.5 gives -2. With
				// a factor the value is rounded in those units: 123 with factor 10 gives
				// floor(12.3 + 0.5) * 10 = 120.
				case FCT_ROUND: {
					if (args.size() == 1 || args.size() == 2) {
						FBSValue v = args.get(0);
						double round = (args.size() == 2) ? args.get(1)
								.doubleValue() : 1.0;
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							double d = v.getArrayValue(i).doubleValue();
							double dres;
							if (round == 1.0) {
								dres = Math.floor(d + 0.5);
							} else {
								dres = Math.floor((d / round) + 0.5) * round;
							}
							FBSValue result = FBSUtility.wrap(dres);
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				// Adds every element of every argument, whatever the count; each element is
				// converted with doubleValue.
				case FCT_SUM: {
					double sum = 0.0;
					for (int i = 0; i < args.size(); i++) {
						FBSValue v = args.get(i);
						for (int j = 0; j < v.getArrayLength(); j++) {
							double d = v.getArrayValue(j).doubleValue();
							sum += d;
						}
					}
					return FBSUtility.wrap(sum);
				}
				// Math.floor moves toward negative infinity, so -1.5 gives -2.
				case FCT_INTEGER: {
					if (args.size() == 1) {
						FBSValue v = args.get(0);
						ArrayObject array = (v.getArrayLength() > 1) ? new ArrayObject(
								getJSContext(), v.getArrayLength())
								: null;
						for (int i = 0; i < v.getArrayLength(); i++) {
							double d = v.getArrayValue(i).doubleValue();
							FBSValue result = FBSUtility.wrap(Math.floor(d));
							if (array == null) {
								return result;
							} else {
								array.setArrayValue(i, result);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				case FCT_RANDOM: {
					if (args.size() == 0) {
						return FBSUtility.wrap(Math.random());
					}
					break;
				}
				// Pairs elements by position and repeats the last element of the shorter list.
				// Java's % keeps the dividend's sign, so -7 modulo 3 gives -1, and a divisor of 0
				// gives NaN. Two single values give a single number.
				case FCT_MODULO: {
					if (args.size() == 2) {
						int count1 = args.get(0).getArrayLength();
						int count2 = args.get(1).getArrayLength();
						int len = Math.max(count1, count2);
						ArrayObject array = (len > 1) ? new ArrayObject(getJSContext(), len) : null;
						for (int i = 0; i < len; i++) {
							// The shorter list repeats its last element
							double v1 = (i < count1) ? args.get(0).getArrayValue(i).doubleValue()
									: args.get(0).getArrayValue(Math.max(count1 - 1, 0)).doubleValue();
							double v2 = (i < count2) ? args.get(1).getArrayValue(i).doubleValue()
									: args.get(1).getArrayValue(Math.max(count2 - 1, 0)).doubleValue();
							FBSValue res = FBSUtility.wrap(v1 % v2);
							if (array == null) {
								return res;
							} else {
								array.setArrayValue(i, res);
							}
						}
						return (array != null) ? array : FBSNumber.Zero;
					}
					break;
				}
				// The formula is evaluated with the current backend document as its context, so
				// the date is the document's own. @Modified below works the same way.
				case FCT_CREATED: {
					if (args.size() == 0) {
						Document doc = getCurrentDocument();
						Session currentSession = getCurrentSession();
						if (currentSession != null && doc != null) {
							Vector<?> objects = currentSession.evaluate("@Created", doc);
							return wrap(objects, FBSString.emptyString);
						}
						return FBSString.emptyString;
					}
					break;
				}
				case FCT_MODIFIED: {
					if (args.size() == 0) {
						Document doc = getCurrentDocument();
						Session currentSession = getCurrentSession();
						if (currentSession != null && doc != null) {
							Vector<?> objects = currentSession.evaluate("@Modified", doc);
							return wrap(objects, FBSString.emptyString);
						}
						return FBSString.emptyString;
					}
					break;
				}

				// A missing field or document gives an empty list, not the empty string.
				case FCT_GETFIELD: {
					if (args.size() == 1) {
						String fieldName = stringValue(args.get(0));
						DominoDocument currentDoc = getCurrentDominoDocument();
						if (currentDoc != null && currentDoc.hasItem(fieldName)) {
							return FBSUtility.wrap(getJSContext(), currentDoc.getItemValue(fieldName));
						} else {
							ArrayObject array = new ArrayObject(getJSContext(), 0);
							return array;
						}
					}
					break;
				}
				// The value is written through the data-model document in its Java form. With no
				// document nothing is written, and the result is always the empty string.
				case FCT_SETFIELD: {
					if (args.size() == 2) {
						String fieldName = stringValue(args.get(0));
						DominoDocument dd = getCurrentDominoDocument();
						if (dd != null) {
							dd.setValue(fieldName, (args.get(1)).toJavaObject());
						}
						return FBSString.emptyString;
					}
					break;
				}
				case FCT_ISAVAILABLE: {
					if (args.size() == 1) {
						String fieldName = stringValue(args.get(0));
						DominoDocument currentDoc = getCurrentDominoDocument();
						if (currentDoc != null) {
							return FBSUtility.wrap((currentDoc.hasItem(fieldName) ? 1 : 0));
						}
						return FBSUtility.wrap(0);
					}
					break;
				}
				// With no current document this also gives 0, not 1.
				case FCT_ISUNAVAILABLE: {
					if (args.size() == 1) {
						String fieldName = stringValue(args.get(0));
						DominoDocument currentDoc = getCurrentDominoDocument();
						if (currentDoc != null) {
							return FBSUtility.wrap((currentDoc.hasItem(fieldName) ? 0 : 1));
						}
						return FBSUtility.wrap(0);
					}
					break;
				}
				case FCT_ISNEWDOC: {
					if (args.size() == 0) {
						DominoDocument currentDoc = getCurrentDominoDocument();
						if (currentDoc != null) {
							return FBSUtility.wrap((currentDoc.isNewNote() ? 1 : 0));
						}
						return FBSUtility.wrap(0);
					}
					break;
				}
				case FCT_ISRESPONSEDOC: {
					if (args.size() == 0) {
						DominoDocument currentDoc = getCurrentDominoDocument();
						if (currentDoc != null) {
							return FBSUtility.wrap((currentDoc.isResponse() ? 1
									: 0));
						}
						return FBSUtility.wrap(0);
					}
					break;
				}
				case FCT_ISDOCSAVED: {
					if (args.size() == 0) {
						FacesContextEx ctx = FacesContextEx.getCurrentInstance();
						// Data source mode 2: saving
						boolean beingSaved = ctx.getDataSourceMode() == 2;
						return FBSUtility.wrap((beingSaved ? 1 : 0));
					}
					break;
				}
				case FCT_ISDOCLOADED: {
					if (args.size() == 0) {
						FacesContextEx ctx = FacesContextEx.getCurrentInstance();
						// Data source mode 1: loading
						boolean beingLoaded = ctx.getDataSourceMode() == 1;
						return FBSUtility.wrap((beingLoaded ? 1 : 0));
					}
					break;
				}
				// The formula is evaluated only when the document has embedded objects; otherwise
				// the count is 0 without calling Domino. The three attachment functions below use
				// the same guard.
				case FCT_ATTACHMENTS: {
					if (args.size() == 0) {
						Document doc = getCurrentDocument();
						Session currentSession = getCurrentSession();
						if (currentSession != null && doc != null && doc.hasEmbedded()) {
							Vector<?> objects = currentSession.evaluate("@Attachments", doc);
							return wrap(objects, FBSNumber.Zero);
						}
						return FBSNumber.Zero;
					}
					break;
				}
				case FCT_ATTACHMENTNAMES: {
					if (args.size() == 0) {
						Document doc = getCurrentDocument();
						Session currentSession = getCurrentSession();
						if (currentSession != null && doc != null && doc.hasEmbedded()) {
							Vector<?> objects = currentSession.evaluate("@AttachmentNames", doc);
							return wrap(objects, FBSString.emptyString);
						}
						return FBSString.emptyString;
					}
					break;
				}
				case FCT_ATTACHMENTLENGTHS: {
					if (args.size() == 0) {
						Document doc = getCurrentDocument();
						Session currentSession = getCurrentSession();
						if (currentSession != null && doc != null && doc.hasEmbedded()) {
							Vector<?> objects = currentSession.evaluate("@AttachmentLengths", doc);
							return wrap(objects, FBSNumber.Zero);
						}
						return FBSNumber.Zero;
					}
					break;
				}
				case FCT_ATTACHMENTMODIFIEDTIMES: {
					if (args.size() == 0) {
						Document doc = getCurrentDocument();
						Session currentSession = getCurrentSession();
						if (currentSession != null && doc != null && doc.hasEmbedded()) {
							Vector<?> objects = currentSession.evaluate("@AttachmentModifiedTimes", doc);
							return wrap(objects, FBSString.emptyString);
						}
						return FBSString.emptyString;
					}
					break;
				}

				// Arguments reach this method already evaluated, so @Do only has to return the
				// last one.
				case FCT_DO: {
					if (args.size() > 0) {
						return args.get(args.size() - 1);
					}
					return FBSString.emptyString;
				}
				// Reports "Notes" only when the platform says so; any failure in that check gives
				// "Web".
				case FCT_CLIENTTYPE: {
					if (args.size() == 0) {
						boolean notes = isNotes(context);
						String clientType = notes ? "Notes" : "Web";
						return FBSUtility.wrap(clientType);
					}
					break;
				}
				}
			} catch (InterpretException ie) {
				// Rethrown as is so that engine errors are not wrapped a second time.
				throw ie;
			} catch (NotesException ne) {
				// A Domino failure anywhere in the switch yields undefined, which @IsError
				// detects, instead of stopping the script.
				return FBSUndefined.undefinedValue;
			} catch (Exception e) {
				throw new InterpretException(e, StringUtil.format(ResourceHandler.getString("NotesFunctions.NotesFunctions.ExecutingFuctionError.Exception"),functionName), new Object[0]); //$NON-NLS-1$
			}

			// Reached when a case breaks without returning; a set delegate gets the same arguments
			// and produces the result.
			if (parent.delegate != null) {
				FBSValue v = parent.delegate.call(this, context,args, _this);
				return v;
			}

			throw new InterpretException(null, StringUtil.format(ResourceHandler.getString("NotesFunctions.NotesFunctions.ExecutingFuctionError.Exception"),functionName), new Object[0]); //$NON-NLS-1$

		}

		// ---- Special call
		// ----------------------------------------------------------

		@Override
		public boolean call(IExecutionContext context, ASTNode caller,
				ASTArgumentList arguments, FBSObject _this, InterpretResult result)
				throws JavaScriptException {

			// Called with unevaluated argument nodes, so @If evaluates only the branch it picks
			// and @Return can end the script. Other codes fall through to the superclass
			// implementation.
			switch (index) {
			case FCT_IF: {
				int count = arguments != null ? arguments.getSlotCount() : 0;
				if (count > 0) {
					// Slots 0, 2, 4 and so on are conditions, each followed by its action. The
					// else branch is taken only when i+3 equals the count, which means the odd
					// final slot. For @If(c1;a1;c2;a2;e), with five slots, c1 false skips ahead,
					// c2 false at i=2 gives 2+3=5, and e is evaluated.
					for (int i = 0; i < count; i += 2) {
						try {
							// Arguments are evaluated lazily, one by one
							ASTNode cond = arguments.readSlotAt(i);
							// A false return from interpret means evaluation did not finish
							// normally, as after @Return, so it is passed up unchanged.
							if (!cond.interpret(caller, context, result))
								return false;
							if (result.getFBSValue().booleanValue()) {
								ASTNode trueAction = ((i + 1) < count) ? arguments
										.readSlotAt(i + 1)
										: null;
								if (trueAction != null) {
									if (!trueAction.interpret(caller, context,
											result)) {
										return false;
									}
									return true;
								}
								// Else result is empty
							} else {
								ASTNode falseAction = ((i + 3) == count) ? (arguments
										.readSlotAt(i + 2))
										: null;
								if (falseAction != null) {
									if (!falseAction.interpret(caller, context,
											result)) {
										return false;
									}
									return true;
								}
								// Else result is empty
							}
						} catch (InterpretException ie) {
							// Adds the execution context and this call's node to the error before
							// it propagates.
							throw ie.fillException(context, caller);
						}
					}
				}
				// Return empty result...
				result.setNormal(FBSString.emptyString);
				return true;
			}
			// The optional argument is evaluated and stored as the return value. The signal is
			// then set and false is returned, which stops evaluation of the enclosing nodes. Two
			// or more arguments go to the superclass call.
			case FCT_RETURN: {
				int count = arguments != null ? arguments.getSlotCount() : 0;
				if (count == 0 || count == 1) {
					FBSValue v = FBSUndefined.undefinedValue;
					if (count == 1) {
						ASTNode arg = arguments.readSlotAt(0);
						if (!arg.interpret(caller, context, result)) {
							return false;
						}
						v = result.getFBSValue();
					}
					// Signal 1: return
					result.setSignal(1);
					context.setReturnValue(v);
					return false;
				}
				break;
			}

			default:
				break;
			}
			// Call the standard implementation
			super.call(context, caller, arguments, _this, result);
			return true;
		}

		// Checks whether running on the Notes platform
		private boolean isNotes(IExecutionContext context) {
			// Any exception while asking the platform counts as not running on Notes.
			try {
				boolean notes = Platform.getInstance().isPlatform("Notes");
				return notes;
			} catch (Exception ex) {
				return false;
			}
		}

		/**
		 * Null, script null and undefined all read as the empty string, which is why missing
		 * values behave like empty text throughout call.
		 */
		private String stringValue(FBSValue value) {
			if (value == null || value.isNull() || value.isUndefined()) {
				return "";
			} else {
				return value.stringValue();
			}
		}

		/**
		 * Puts a backslash before each backslash and double quote so the text can sit inside a
		 * formula string literal; a"b becomes a\"b.
		 */
		private static String escapeFormulaText(String s) {
			StringBuilder b = new StringBuilder(s.length());
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\\' || c == '"') {
					b.append('\\');
				}
				b.append(c);
			}
			return b.toString();
		}

		/**
		 * Keeps the longest prefix that parses as a double. For "12.5kg" the full text fails, then
		 * "12.5k" fails and "12.5" gives 12.5. Java's parser also accepts forms such as "1d". Text
		 * with no parsable prefix gives 0.
		 */
		private double convertTextToNumber(final String text) throws InterpretException {
			try {
				return Double.parseDouble(text);
			} catch (NumberFormatException ex) {
				// Try ever shorter prefixes of the text
				int tLength = text.length() - 1;
				for (int i = tLength; i > 0; i--) {
					try {
						return Double.parseDouble(text.substring(0, i));
					} catch (NumberFormatException ex1) {
					}
				}
			}
			return 0.0;
		}

		/**
		 * Elements are joined with ":" to form a formula list. Numbers use the session's decimal
		 * separator, so 1.5 becomes 1,5 when that separator is a comma. Date values are written in
		 * brackets as local time, and everything else is quoted and escaped.
		 */
		private void appendLiteral(Session session, StringBuilder command, FBSValue value) throws NotesException, InterpretException {
			int len = value.getArrayLength();
			for (int ki = 0; ki < len; ki++) {
				if (ki > 0) {
					command.append(":");
				}
				FBSValue k = value.getArrayValue(ki);
				if (k.isNumber()) {
					// Check the decimal separator...
					String decimal = session.getInternational().getDecimalSep();
					if (decimal.equals(".")) {
						command.append(k.doubleValue());
					} else {
						command.append((new Double(k.doubleValue())).toString().replace(".", decimal));
					}
				} else {
					// Test if the value comes from a dateTime
					if (k.isJavaObject()) {
						Object o = k.toJavaObject();
						if (o instanceof lotus.domino.DateTime) {
							lotus.domino.DateTime dt = (lotus.domino.DateTime) o;
							String ts = dt.getLocalTime();
							command.append("[");
							command.append(ts);
							command.append("]");
							continue;
						} else if (k.isDate()) {
							Date date = k.dateValue();
							lotus.domino.DateTime dt = session.createDateTime(date);
							String ts = dt.getLocalTime();
							command.append("[");
							command.append(ts);
							command.append("]");
							continue;
						}
					}
					command.append("\""); //$NON-NLS-1$
					command.append(escapeFormulaText(stringValue(k)));
					command.append("\""); //$NON-NLS-1$
				}
			}
		}

		/**
		 * The words Today, Tomorrow and Yesterday are matched in any case and give midnight of
		 * that day. Next comes the XMI date parser, then the four patterns in formats in order.
		 * Text that none of them accepts gives null.
		 */
		private DateObject convertTextToTime(String text) throws InterpretException {
			if (text.equalsIgnoreCase("Today")) {
				DateObject dt = new DateObject(getJSContext());
				dt.setHours(0, 0, 0, 0);
				return dt;
			}
			if (text.equalsIgnoreCase("Tomorrow")) {
				DateObject dt = new DateObject(getJSContext());
				dt.setTime(dt.getTime() + 1000 * 60 * 60 * 24);
				dt.setHours(0, 0, 0, 0);
				return dt;
			}
			if (text.equalsIgnoreCase("Yesterday")) {
				DateObject dt = new DateObject(getJSContext());
				dt.setTime(dt.getTime() - 1000 * 60 * 60 * 24);
				dt.setHours(0, 0, 0, 0);
				return dt;
			}
			Date dt = XMIConverter.parseUtilDate(text);
			if (dt != null) {
				return new DateObject(getJSContext(), dt.getTime());
			} else {
				for (int i = 0; i < formats.length; i++) {
					try {
						dt = DateTime.parseDate(text, formats[i]);
						return new DateObject(getJSContext(), dt.getTime());
					} catch (ParseException ex) {
						// Continue
					}
				}
			}

			return null;
		}

		/**
		 * Computed once when the class loads and ordered from the fullest pattern to the shortest,
		 * so a date with a time part is tried against the time patterns first.
		 */
		private static String[] formats = {
			DateTime.getFormatString("<long date and time>"),////$NON-NLS-1$
			DateTime.getFormatString("<date and time>"), //$NON-NLS-1$
			DateTime.getFormatString("<long date>"), //$NON-NLS-1$
			DateTime.getFormatString("<date>") //$NON-NLS-1$
		};

		/**
		 * Raises an error quoting the value when it cannot be read as a date. The per-element
		 * loops in call catch it and use their default instead.
		 */
		private DateObject toDate(FBSValue value) throws InterpretException {
			DateObject dt = value.dateValueJS(getJSContext());
			if (dt == null) {
				throw new InterpretException(null, StringUtil.format(ResourceHandler.getString("NotesFunctions.NotesFunctions.ValueNotADate.Exception"),value.toString()), new Object[0]); // $NLX-XspDbRequest.Valueisnotadateorvalue-1$ //$NON-NLS-1$
			}
			return dt;
		}

		/**
		 * Converts the Vector a formula returns. Empty or null gives the caller's default, one
		 * value gives a scalar, and several give a list. Domino DateTime values become Java dates
		 * before wrapping, and a value that fails to convert becomes undefined.
		 */
		private FBSValue wrap(Vector<?> values, FBSValue emptyRetValue) {
			if ((values == null) || (values.size() == 0)) {
				return emptyRetValue;
			}
			if (values.size() == 1) {
				try {
					Object object = values.get(0);
					if (object instanceof lotus.domino.DateTime) {
						object = ((lotus.domino.DateTime) object).toJavaDate();
					}
					return FBSUtility.wrap(getJSContext(), object);
				} catch (Exception e) {
					// This is the javascript undefined...
					return FBSUndefined.undefinedValue;
				}
			}
			ArrayObject result = new ArrayObject(getJSContext());
			int i = 0;
			for (Object object : values) {
				try {
					if (object instanceof lotus.domino.DateTime) {
						object = ((lotus.domino.DateTime) object).toJavaDate();
					}
					FBSValue value = FBSUtility.wrap(getJSContext(), object);
					result.put(i++, value);
				} catch (Exception e) {
					result.put(i++, FBSUndefined.undefinedValue);
				}
			}
			return result;
		}

		// Different forms for the db path
		private String constructDBPath(FBSValue v) throws NotesException,
				InterpretException {
			// A single replica ID is quoted as one string, and "srv!!a.nsf" becomes "srv":"a.nsf".
			// Any other single text means the empty server, giving "":"path". A list of two or
			// more uses its first two elements as server and path. An empty value falls back to
			// the current database's file path on the empty server.
			String dbPath = null;
			int arrayLength = v.getArrayLength();
			if (arrayLength == 1) {
				dbPath = stringValue(v.getArrayValue(0));
				if (StringUtil.isNotEmpty(dbPath)) {
					if (DominoUtils.isReplicaID(dbPath)) {
						dbPath = "\"" + escapeFormulaText(dbPath) + "\""; //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						int pos = dbPath.indexOf("!!"); //$NON-NLS-1$
						if (pos >= 0) {
							String dbServer = dbPath.substring(0, pos);
							String dbName = dbPath.substring(pos + 2);
							dbPath = "\"" + escapeFormulaText(dbServer) + "\":\"" + escapeFormulaText(dbName) + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						} else {
							dbPath = "\"\":\"" + escapeFormulaText(dbPath) + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						}
					}
				}
			} else if (arrayLength >= 2) {
				String dbServer = stringValue(v.getArrayValue(0));
				String dbName = stringValue(v.getArrayValue(1));
				dbPath = "\"" + escapeFormulaText(dbServer) + "\":\"" + escapeFormulaText(dbName) + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			if (StringUtil.isEmpty(dbPath)) {
				Database dbase = getCurrentDatabase();
				dbPath = "\"\":\"" + escapeFormulaText(dbase.getFilePath()) + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return dbPath;
		}

		/**
		 * Reads the "currentDocument" request variable and returns the backend document,
		 * unwrapping a data-model document when necessary; any other value gives null.
		 */
		public Document getCurrentDocument() {
			return getDocument("currentDocument"); //$NON-NLS-1$
		}

		public Document getDocument(String name) {
			Object data = FacesUtil.resolveRequestMapVariable(FacesContext
					.getCurrentInstance(), name);
			if (data instanceof DominoDocument) {
				DominoDocument dd = (DominoDocument) data;
				return dd.getDocument();
			} else if (data instanceof Document) {
				return (Document) data;
			}
			return null;
		}

		/**
		 * Unlike getCurrentDocument, this returns only the data-model wrapper; a plain backend
		 * document gives null.
		 */
		public DominoDocument getCurrentDominoDocument() {
			return getDominoDocument("currentDocument"); //$NON-NLS-1$
		}

		public DominoDocument getDominoDocument(String name) {
			Object data = FacesUtil.resolveRequestMapVariable(FacesContext
					.getCurrentInstance(), name);
			if (data instanceof DominoDocument) {
				return (DominoDocument) data;
			}
			return null;
		}

		/**
		 * The cast is not checked, so a variable of another type raises ClassCastException; inside
		 * call that exception is wrapped as a function error. getCurrentSession below works the
		 * same way.
		 */
		public Database getCurrentDatabase() {
			return (Database) FacesUtil.resolveRequestMapVariable(
					FacesContext.getCurrentInstance(), "database"); //$NON-NLS-1$
		}

		public Session getCurrentSession() {
			return (Session) FacesUtil.resolveRequestMapVariable(
					FacesContext.getCurrentInstance(), "session"); //$NON-NLS-1$
		}

		private String getCurrentDirectoryUser() {
			Session currentSession = getCurrentSession();
			try {
				return (String) currentSession.evaluate("@UserName").firstElement();//$NON-NLS-1$
			} catch (NotesException e) {
				return "";
			}
		}
	}

	public final static String escapeSlashes(String strCommand) {
		if (strCommand.indexOf('\\') == -1) {
			return strCommand;
		}
		String strEscaped = ""; //$NON-NLS-1$

		for (int i = 0; i < strCommand.length(); i++) {
			strEscaped += strCommand.charAt(i);
			if (strCommand.charAt(i) == '\\')
				strEscaped += '\\';
		}
		return strEscaped;
	}

	/**
	 * Remove vowels from a string. At the first vowel, keepFirstVowel maters to
	 * know if the word starts with the first vowel or not.
	 */
	public final static String pruneVowels(String s, boolean keepFirstVowel) {
		// Drops the lowercase vowels, y and the listed accented letters; uppercase letters are
		// kept. With keepFirstVowel set, a vowel at index 0 or right after a non-letter in the
		// output is kept, so "hello apple" gives "hll appl".
		StringBuilder newWord = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch != 'a' && ch != 'e' && ch != 'i' && ch != 'o' && ch != 'u'
					&& ch != 'y' && ch != '\u00E0' && ch != '\u00E2'
					&& ch != '\u00E4' && ch != '\u00E9' && ch != '\u00E8'
					&& ch != '\u00EA' && ch != '\u00EB' && ch != '\u00EF'
					&& ch != '\u00EE' && ch != '\u00F4' && ch != '\u00F6'
					&& ch != '\u00F9' && ch != '\u00FC' && ch != '\u00FB')
				newWord.append(ch);
			else if ((keepFirstVowel && i == 0)
					|| (keepFirstVowel && i >= 1
							&& newWord.length() >= 1 && !Character
							.isLetter(newWord.charAt(newWord
									.length() - 1))))
				newWord.append(ch);
		}
		return newWord.toString();
	}

	/**
	 * StringTokenizer splits on its default whitespace set, so runs of spaces, tabs and newlines
	 * become single spaces with both ends trimmed: "  a \t b " gives "a b".
	 */
	public final static String pruneSpaces(String s) {
		StringBuilder builder = new StringBuilder();

		StringTokenizer tokenizer = new StringTokenizer(s);
		int count = tokenizer.countTokens();
		for (int j = 0; j < count; j++) {
			if (j > 0)
				builder.append(' ');
			builder.append(tokenizer.nextToken());
		}
		return builder.toString();
	}

	/**
	 * After the whitespace is collapsed, a space is dropped when the character before it in the
	 * output or after it in the input is one of the listed punctuation marks. "a , b" loses both
	 * spaces and gives "a,b".
	 */
	public final static String pruneSpacesAroundPunctuation(String s) {
		s = pruneSpaces(s);
		// then remove spaces around punctuation
		StringBuilder newWord = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch != ' ')
				newWord.append(ch);
			else {
				boolean mustBeAdded = true;
				// Check before
				if (newWord.length() >= 1) {
					// Looks at the output built so far, which already has earlier spaces removed.
					char before = newWord.charAt(newWord.length() - 1);
					if (before == ',' || before == '.'
							|| (before == '!' | before == '?' | before == ';' | before == ':')
							|| before == '!' || before == '/' || before == '-'
							|| before == '=' || before == '\"'
							|| before == '\'' || before == '(' || before == ')')
						mustBeAdded = false;
				}
				// Check after
				if (i < (s.length() - 1)) {
					char after = s.charAt(i + 1);
					if (after == ',' || after == '.'
							|| (after == '!' | after == '?' | after == ';' | after == ':')
							|| after == '!' || after == '/' || after == '-'
							|| after == '=' || after == '\"'
							|| after == '\'' || after == '(' || after == ')')
						mustBeAdded = false;
				}
				if (mustBeAdded)
					newWord.append(ch);
			}
		}
		return newWord.toString();
	}

}
