/*
 * Registers Notes-style @functions on a script-engine object and runs them when script calls them.
 * The constructor binds each integer code to an @-name and its signature strings through
 * addFunction, which wraps them in a NotesFunction. A call to one of them enters
 * NotesFunction.call, whose switch computes the result; most list-aware cases map over every
 * element of the first argument. Domino cases read the request-scope variables "currentDocument",
 * "database" and "session", and several build formula text for the session to evaluate. @If and
 * @Return use the AST-level call overload, and whatever no case completes goes to an optional
 * delegate or ends in an error.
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
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.faces.context.FacesContext;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class NotesFunctions extends FBSDefaultObject {
	
	public static final ProfilerType profilerNotesFunctions = new ProfilerType("@Functions");
	
	/**
	 * Function codes compared by value in NotesFunction.call's switch, loosely grouped by range:
	 * constants and dates from 1, type tests from 30, text from 41, numbers from 120, document
	 * access from 200, database access from 300, lists from 400 and control from 550. A code
	 * reaches call only if the constructor passes it to addFunction.
	 */
	private static final int FCT_TRUE 				   = 1;
	private static final int FCT_FALSE 				   = 2;
	private static final int FCT_YES   				   = 3;
	private static final int FCT_NO    				   = 4;
	private static final int FCT_SUCCESS 			   = 5;
	private static final int FCT_FAILURE 			   = 6;
	private static final int FCT_ERROR				   = 7;
	private static final int FCT_NULL				   = 8;
	private static final int FCT_YEAR				   = 10;
	private static final int FCT_MONTH				   = 11;
	private static final int FCT_DAY                   = 12;
	private static final int FCT_HOUR				   = 13;
	private static final int FCT_MINUTE				   = 14;
	private static final int FCT_SECOND				   = 15;
	private static final int FCT_NOW				   = 16;
	private static final int FCT_WEEKDAY			   = 17;
	private static final int FCT_DATE				   = 18;
	private static final int FCT_TIME				   = 19;
	private static final int FCT_TODAY				   = 20;
	private static final int FCT_TOMORROW			   = 21;
	private static final int FCT_YESTERDAY			   = 22;
	private static final int FCT_ADJUST				   = 23;
	private static final int FCT_ISNULL				   = 30;
	private static final int FCT_ISNUMBER			   = 31;
	private static final int FCT_ISTEXT				   = 32;
	private static final int FCT_ISTIME				   = 33;
	private static final int FCT_ISERROR			   = 34;
	private static final int FCT_TEXT				   = 41;
	private static final int FCT_TEXTTONUMBER		   = 42;
	private static final int FCT_TEXTTOTIME			   = 43;
	private static final int FCT_TRIM				   = 50;
	private static final int FCT_LEFT				   = 51;
	private static final int FCT_LEFTBACK			   = 52;
	private static final int FCT_RIGHT				   = 53;
	private static final int FCT_RIGHTBACK			   = 54;
	private static final int FCT_MIDDLE				   = 55;
	private static final int FCT_MIDDLEBACK			   = 56;
	private static final int FCT_CONTAINS			   = 57;
	private static final int FCT_BEGINS				   = 58;
	private static final int FCT_ENDS				   = 59;
	private static final int FCT_LOWERCASE			   = 60;
	private static final int FCT_UPPERCASE			   = 61;
	private static final int FCT_PROPERCASE			   = 62;
	private static final int FCT_NAME				   = 63;
	private static final int FCT_LENGTH				   = 65;
	private static final int FCT_REPLACESUBSTR		   = 66;
	private static final int FCT_USERNAME			   = 67;
	private static final int FCT_NEWLINE			   = 68;
	private static final int FCT_WORD				   = 69;
	private static final int FCT_CHAR				   = 70;
	private static final int FCT_SELECT				   = 71;
	private static final int FCT_REPEAT				   = 72;
	private static final int FCT_ABSTRACT			   = 73;
	private static final int FCT_ABS				   = 120;
	private static final int FCT_ROUND				   = 121;
	private static final int FCT_SUM				   = 122;
	private static final int FCT_INTEGER			   = 123;
	private static final int FCT_RANDOM				   = 124;
	private static final int FCT_MODULO				   = 125;
	private static final int FCT_CREATED			   = 200;
	private static final int FCT_MODIFIED			   = 201;
	private static final int FCT_GETFIELD			   = 202;
	private static final int FCT_GETTEXTFIELD		   = 203;
	private static final int FCT_GETNUMBERFIELD	       = 204;
	private static final int FCT_GETDATEFIELD		   = 205;
	private static final int FCT_GETREADERFIELD		   = 206;
	private static final int FCT_GETEDITORFIELD		   = 207;
	private static final int FCT_SETFIELD			   = 208;
	private static final int FCT_SETTEXTFIELD		   = 209;
	private static final int FCT_SETNUMBERFIELD	       = 210;
	private static final int FCT_SETDATEFIELD		   = 211;
	private static final int FCT_SETREADERFIELD		   = 212;
	private static final int FCT_SETEDITORFIELD		   = 213;
	private static final int FCT_DOCID				   = 214;
	private static final int FCT_SCHEMA				   = 215;
	private static final int FCT_ISAVAILABLE		   = 216;
	private static final int FCT_ISUNAVAILABLE		   = 217;
	private static final int FCT_ISNEWDOC			   = 218;
	private static final int FCT_ISRESPONSEDOC		   = 219;
	private static final int FCT_ISDOCSAVED			   = 220;
	private static final int FCT_ISDOCLOADED		   = 221;
	private static final int FCT_ATTACHMENTS		   = 222;
	private static final int FCT_ATTACHMENTNAMES	   = 223;
	private static final int FCT_ATTACHMENTLENGTHS	   = 224;
	private static final int FCT_ATTACHMENTMODIFIEDTIMES = 225;
	private static final int FCT_AUTHOR                  = 226;
	public static final int FCT_DBCOLUMN			   = 300;
	private static final int FCT_DBLOOKUP			   = 301;
	private static final int FCT_DBNAME				   = 302;
	private static final int FCT_DBTITLE			   = 303;
	private static final int FCT_REPLICAID			   = 304;
	private static final int FCT_ELEMENT 	    	   = 400;
	private static final int FCT_LIST				   = 401;
	private static final int FCT_SUBSET				   = 402;
	private static final int FCT_UNIQUE				   = 403;
	private static final int FCT_MIN				   = 404;
	private static final int FCT_MAX				   = 405;
	private static final int FCT_MEMBER				   = 406;
	private static final int FCT_ISMEMBER			   = 407;
	private static final int FCT_ISNOTMEMBER		   = 408;
	private static final int FCT_IMPLODE			   = 409;
	private static final int FCT_EXPLODE			   = 410;
	private static final int FCT_ELEMENTS			   = 411;
	private static final int FCT_COUNT  			   = 412;
	private static final int FCT_REPLACE			   = 413;
	private static final int FCT_IF  	    		   = 550;
	private static final int FCT_DO					   = 551;
	private static final int FCT_RETURN				   = 552;
	private static final int FCT_CLIENTTYPE			   = 554;
	private static final int FCT_COMPUTEFIELDS         = 600;

	/**
	 * Fallback for calls that no branch of NotesFunction.call completes, either because the code
	 * has no case or because the argument count matches none of that case's forms. While it stays
	 * null, such calls end in an InterpretException naming the function.
	 */
	private FunctionDelegate delegate=null;

	// Extension point delegated execution 
	public static abstract class FunctionDelegate {
		public FunctionDelegate() {
		}
		/**
		 * The default handles nothing and throws an InterpretException carrying the function name,
		 * so a subclass must override this method for any function it is meant to serve.
		 */
		public FBSValue call(NotesFunction f, IExecutionContext context, FBSValueVector args, FBSObject thisObj)throws JavaScriptException {
			throw new InterpretException(null,StringUtil.format(ResourceHandler.getString("NotesFunctions.Errorwhileexecutingfunction0"),new Object[]{f.functionName}));
		}
	}

  	public NotesFunctions(JSContext cx) {
		super(cx,null,false);

		addFunction(FCT_TRUE, 			"@True", 			 "():I");
		addFunction(FCT_FALSE, 			"@False", 			 "():I");
		addFunction(FCT_YES, 			"@Yes", 	   		 "():I");
		addFunction(FCT_NO, 			"@No", 				 "():I");
		addFunction(FCT_SUCCESS, 		"@Success", 		 "():I");
		addFunction(FCT_FAILURE, 		"@Failure", 		 "():I");
		addFunction(FCT_ERROR, 			"@Error", 			 "():LObject;");
		addFunction(FCT_NULL, 			"@Null", 			 "():W");
		addFunction(FCT_YEAR, 			"@Year", 			 "(time:Y):I");
		addFunction(FCT_MONTH, 			"@Month", 			 "(time:Y):I");
		addFunction(FCT_DAY, 			"@Day", 			 "(time:Y):I");
		addFunction(FCT_HOUR, 			"@Hour", 			 "(time:Y):I");
		addFunction(FCT_MINUTE, 		"@Minute", 			 "(time:Y):I");
		addFunction(FCT_SECOND, 		"@Second", 			 "(time:Y):I");
		// Two forms are declared, but call accepts zero, one or two arguments, reads none of them,
		// and returns the current time.
		addFunction(FCT_NOW, 			"@Now", 			 "():Y",
											  				 "(options:Tservernames:T):Y");
		addFunction(FCT_WEEKDAY, 		"@Weekday", 		 "(time:Y):I");
		addFunction(FCT_DATE, 			"@Date", 			 "(time:Y):Y",
										     "(years:Imonths:Idays:I):Y",
								  		     "(years:Imonths:Idays:Ihours:Iminutes:Iseconds:I):Y");
		addFunction(FCT_TIME, 			"@Time", 			 "(time:Y):Y",
											 "(hours:Iminutes:Iseconds:I):Y",
								  			 "(years:Imonths:Idays:Ihours:Iminutes:Iseconds:I):Y");
		addFunction(FCT_TODAY, 			"@Today", 			 "():Y");
		addFunction(FCT_TOMORROW, 		"@Tomorrow", 		 "():Y");
		addFunction(FCT_YESTERDAY, 		"@Yesterday", 		 "():Y");
		// The second form adds a keyword string, and call recognises only [INLOCALTIME] in it.
		addFunction(FCT_ADJUST, 	    "@Adjust", 			 "(time:Yyears:Imonths:Idays:Ihours:Iminutes:Iseconds:I):Y",
                                    			  			 "(time:Yyears:Imonths:Idays:Ihours:Iminutes:Iseconds:Ikeywords:T):Y");
		addFunction(FCT_ISNULL, 		"@IsNull", 			 "(value:W):Z");
		addFunction(FCT_ISNUMBER, 		"@IsNumber", 		 "(value:W):Z");
		addFunction(FCT_ISTEXT, 		"@IsText",			 "(value:W):Z");
		addFunction(FCT_ISTIME,			"@IsTime", 			 "(value:W):Z");
		addFunction(FCT_ISERROR, 		"@IsError", 		 "(value:W):Z");
		addFunction(FCT_TEXT, 			"@Text", 			 "(value:W):T",
										                     "(value:Wformat:T):T");
		addFunction(FCT_TEXTTONUMBER, 	"@TextToNumber", 	 "(value:T):D");
		addFunction(FCT_TEXTTOTIME, 	"@TextToTime", 	  	 "(value:T):Y");
		addFunction(FCT_TRIM, 			"@Trim", 			 "(value:T):T");
		addFunction(FCT_LEFT, 			"@Left", 			 "(value:Tn:I):T",
												   	         "(value:TsubString:T):T");
		addFunction(FCT_LEFTBACK, 		"@LeftBack", 		 "(value:Tn:I):T",
													         "(value:TsubString:T):T");
		addFunction(FCT_RIGHT, 			"@Right", 			 "(value:Tn:I):T",
												   	         "(value:TsubString:T):T");
		addFunction(FCT_RIGHTBACK, 		"@RightBack", 		 "(value:Tn:I):T",
													         "(value:TsubString:T):T");
		addFunction(FCT_MIDDLE, 		"@Middle", 			 "(value:Toffset:Ilen:I):T",
												 			 "(value:Toffset:IendString:T):T",
										   		 			 "(value:TstartString:Tlen:I):T",
													 		 "(value:TstartString:TendString:T):T");
		addFunction(FCT_MIDDLEBACK, 	"@MiddleBack", 		 "(value:Toffset:Ilen:I):T",
													 		 "(value:Toffset:IendString:T):T",
												   	 		 "(value:TstartString:Tlen:I):T",
													 		 "(value:TstartString:TendString:T):T");

		addFunction(FCT_CONTAINS, 		"@Contains", 		 "(value:TsubString:T):I");
		addFunction(FCT_BEGINS, 		"@Begins", 			 "(value:TsubString:T):I");
		addFunction(FCT_ENDS, 			"@Ends", 			 "(value:TsubString:T):I");
		addFunction(FCT_LOWERCASE, 		"@LowerCase", 		 "(value:T):T");
		addFunction(FCT_UPPERCASE, 		"@UpperCase", 		 "(value:T):T");
		addFunction(FCT_PROPERCASE, 	"@ProperCase", 		 "(value:T):T");
		addFunction(FCT_NAME, 			"@Name", 			 "(action:Tname:T):T");
		addFunction(FCT_LENGTH, 		"@Length", 			 "(value:T):I");
		addFunction(FCT_REPLACESUBSTR, 	"@ReplaceSubstring", "(sourceList:WfromList:WtoList:W):W");
		addFunction(FCT_USERNAME, 		"@UserName", 		 "():T",
												   	         "(index:I):T");
		addFunction(FCT_NEWLINE, 		"@NewLine", 		 "():T");
		addFunction(FCT_WORD, 			"@Word", 			 "(value:Tseparator:Tn:I):T");
		addFunction(FCT_CHAR, 			"@Char", 			 "(code:I):T");
		// The list is declared as one parameter, yet call takes the position from the first
		// argument and picks among all the arguments after it.
		addFunction(FCT_SELECT, 		"@Select", 			 "(position:Ilist:N):");
		addFunction(FCT_REPEAT, 		"@Repeat", 			 "(value:Trepeat:I):T",
											               	 "(value:Trepeat:ImaxChar:I):T");
		addFunction(FCT_ABSTRACT, 		"@Abstract", 		 "(keywords:Tsize:IIbeginText:TbodyFields:T):T");
		addFunction(FCT_ABS,			"@Abs",				 "(value:D):D");
		addFunction(FCT_ROUND, 			"@Round", 		     "(value:D):D",
											   		         "(value:Dfactor:D):D");

		addFunction(FCT_SUM, 		  	"@Sum", 		     "(value:N):");
		addFunction(FCT_INTEGER, 	  	"@Integer", 		 "(value:D):D");
		addFunction(FCT_RANDOM, 	  	"@Random",  		 "():D");
		addFunction(FCT_MODULO,		  	"@Modulo",  		 "(value:Ddivider:D):D");
		addFunction(FCT_CREATED, 	  	"@Created", 		 "():Y");
		addFunction(FCT_MODIFIED, 	  	"@Modified", 		 "():Y");
		addFunction(FCT_GETFIELD, 	  	"@GetField", 		 "(name:T):W");
		addFunction(FCT_SETFIELD,        "@SetField", 		 "(name:Tvalue:W):V");
		addFunction(FCT_ISAVAILABLE, 	  "@IsAvailable", 	 "(name:T):I");
		addFunction(FCT_ISUNAVAILABLE,   "@IsUnavailable", 	 "(name:T):I");
		addFunction(FCT_ISNEWDOC, 	 	  "@IsNewDoc", 		 "():I");
		addFunction(FCT_ISRESPONSEDOC,   "@IsResponseDoc",   "():I");
		addFunction(FCT_ISDOCSAVED, 	  "@IsDocBeingSaved", "():I");
		addFunction(FCT_ISDOCLOADED, 	  "@IsDocBeingLoaded","():I");
		addFunction(FCT_ATTACHMENTS, 	  "@Attachments", 	 "():I");
		addFunction(FCT_ATTACHMENTNAMES, "@AttachmentNames", "():W");
		addFunction(FCT_ATTACHMENTLENGTHS, "@AttachmentLengths", "():W");
		addFunction(FCT_ATTACHMENTMODIFIEDTIMES,    "@AttachmentModifiedTimes", "():W");
		addFunction(FCT_AUTHOR,	          "@Author",	       "():W");
		addFunction(FCT_DBCOLUMN,		  "@DbColumn",		 "(dbName:TviewName:TcolNumber:I):A");
		addFunction(FCT_DBLOOKUP,		  "@DbLookup",		 "(dbName:TviewName:Tkey:TcolNumber:I):W",
												             "(dbName:TviewName:Tkey:TfieldName:T):W",
												             "(dbName:TviewName:Tkey:TcolNumber:Ikeywords:T):W",
												             "(dbName:TviewName:Tkey:TfieldName:Tkeywords:T):W");
		addFunction(FCT_DBNAME,		  "@DbName",		     "():T");
		addFunction(FCT_DBTITLE,		  "@DbTitle",		 "():T");
		addFunction(FCT_REPLICAID,		  "@ReplicaID",		 "():T");
		addFunction(FCT_ELEMENT,	      "@Element",	 	 "(list:Wposition:I):W");
		addFunction(FCT_LIST,	  	  "@List",		 	 	 "(values:N):W");
		addFunction(FCT_SUBSET,	  	  "@Subset",	 	 	 "(list:Wlength:I):W");
		addFunction(FCT_UNIQUE,	  	  "@Unique",		 	 "():T",
												   	         "(list:W):W");
		addFunction(FCT_MIN,	  		  "@Min",		 	 	 "(values:N):D");
		addFunction(FCT_MAX,	  		  "@Max",		 	 	 "(value:N):D");
		addFunction(FCT_MEMBER,	  	  "@Member",	 	 	 "(value:Tlist:W):I");
		addFunction(FCT_ISMEMBER,		  "@IsMember",	 	 "(value:Tlist:W):I",
												 	         "(value:Wlist:W):W");
		addFunction(FCT_ISNOTMEMBER,	  "@IsNotMember",	 "(value:Tlist:W):I",
												  	         "(value:Wlist:W):W");
		addFunction(FCT_IMPLODE,	      "@Implode",	 	 "(textList:W):T",
											   	 	         "(textList:Wsep:T):T");

		addFunction(FCT_EXPLODE,		  "@Explode",		 "(value:T):W",
										  	 		         "(value:Tseparators:T):W",
										  	 		         "(value:Tseparators:TincEmpties:I):W",
										  	 		         "(value:Tseparators:TincEmpties:InewLineAsSeparator:I):W"
										  	 		         );
		addFunction(FCT_ELEMENTS,		  "@Elements",		 "(list:W):I");
		addFunction(FCT_COUNT,	  	  "@Count",		 	 "(list:W):I");
		addFunction(FCT_REPLACE,	      "@Replace",		 "(sourceList:WfromList:WtoList:W):W");
		// The empty signature is nominal: @If is served by the AST-level call overload, which
		// reads the argument nodes itself.
		addFunction(FCT_IF,	          "@If",	  		 "():");
		addFunction(FCT_DO,	          "@Do",	  		 "(values:N):W");
		addFunction(FCT_RETURN,	      "@Return",	  	 "(value:W):V");
		addFunction(FCT_CLIENTTYPE, 	  "@ClientType", 	 "():T");
	}

	private void addFunction( int index, String name, String params ) {
		addFunction(index,name,new String[]{params});
	}
	private void addFunction( int index, String name, String params1, String params2 ) {
		addFunction(index,name,new String[]{params1,params2});
	}
	private void addFunction( int index, String name, String params1, String params2, String params3 ) {
		addFunction(index,name,new String[]{params1,params2,params3});

	}
	private void addFunction( int index, String name, String params1, String params2, String params3, String params4 ) {
		addFunction(index,name,new String[]{params1,params2,params3,params4});
	}

	/**
	 * Every overload ends here. The NotesFunction carries the code, so registering it under the
	 * @-name lets a script lookup of that name reach the matching switch branch.
	 */
	private void addFunction( int index, String name, String[] params ) {
		createMethod(name,5,new NotesFunction(this,getJSContext(),index,name,params));
	}

	/**
	 * Only global objects count as instances of this object.
	 */
	public boolean hasInstance(FBSValue value) {
		return value instanceof FBSGlobalObject;
	}

	public boolean isJavaNative() {
		return false;
	}


	// Function definition
	public static class NotesFunction extends BuiltinFunction {

		/**
		 * Owning object, consulted after the switch for its delegate.
		 */
		private NotesFunctions parent;
		private String functionName;
		/**
		 * The FCT_ code that selects this function's branch in both call methods.
		 */
		private int index;
		/**
		 * Signature strings handed to the base class through getCallParameters.
		 */
		private String[] params;

		NotesFunction(NotesFunctions parent, JSContext cx, int index,String functionName, String[] params ) {
			super(cx);
			this.parent = parent;
			this.functionName = functionName;
			this.index = index;
			this.params = params;
		}

		protected String[] getCallParameters() {
			return params;
		}

		public int getIndex() {
			return index;
		}

		public String getFunctionName() {
			return functionName;
		}

		public FBSValue call(IExecutionContext context, FBSValueVector args,
				FBSObject thisObj) throws JavaScriptException {
			try {
				switch( index ) {
				// The truth and status constants are numbers, 1 for the affirmative ones and 0 for
				// @False and @No, and answer only when called with no arguments.
				case FCT_TRUE:
					if( args.size()==0 )
						return FBSUtility.wrap(1);
					break;
				case FCT_FALSE:
					if( args.size()==0 )
						return FBSUtility.wrap(0);
					break;
				case FCT_YES:
					if( args.size()==0 )
						return FBSUtility.wrap(1);
					break;
				case FCT_NO:
					if( args.size()==0 )
						return FBSUtility.wrap(0);
					break;
				case FCT_SUCCESS:
					if( args.size()==0 )
						return FBSUtility.wrap(1);
					break;
				case FCT_FAILURE:
					// Each element is turned into its string form; a null or undefined element
					// becomes the empty string through stringValue.
					if( args.size()==1 ) {
						FBSValue v = args.get(0);
						ArrayObject ret = (v.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),v.getArrayLength())
								:null);
						for( int i=0; i<v.getArrayLength(); i++ ) {
							String text = stringValue(v.getArrayValue(i));
							FBSValue value = FBSUtility.wrap(text);
							if( ret==null ) {
								return value;
							}
							ret.setArrayValue(i,value);
						}
						return ret!=null ? (FBSValue)ret : FBSString.emptyString;
					}
					break;
				case FCT_ERROR:
					// Yields the undefined value, which @IsError counts as an error.
					if( args.size()==0 )
						return FBSUndefined.undefinedValue;
					break;
				case FCT_NULL:
					// Yields the empty string, the value @IsNull tests for.
					if( args.size()==0 )
						return FBSString.emptyString;
					break;
				case FCT_YEAR:
					// When toDate cannot turn an element into a date it throws inside the try, and
					// the catch leaves that element's result at 0. So a text element that is not a
					// date gives 0 rather than an error; @Month, @Day, @Hour, @Minute, @Second and
					// @Weekday use the same fallback.
					if( args.size()==1 ) {
						FBSValue v = args.get(0);
						ArrayObject ret = (v.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),v.getArrayLength())
								:null);
						for( int i=0; i<v.getArrayLength(); i++ ) {
							FBSValue value = FBSNumber.get(0);
							try {
								value = FBSUtility.wrap(toDate(v.getArrayValue(i)).getFullYear());
							} catch( Exception ex ) {
								// Nothing
							}
							if( ret==null ) {
								return value;
							}
							ret.setArrayValue(i,value);
						}
						return ret!=null ? (FBSValue)ret : FBSNumber.Zero;
					}
					break;
				case FCT_MONTH:
					if( args.size()==1 ) {
						FBSValue v = args.get(0);
						ArrayObject ret = (v.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),v.getArrayLength())
								:null);
						for( int i=0; i<v.getArrayLength(); i++ ) {
							FBSValue value = FBSNumber.get(0);
							try {
								// getMonth counts from zero, so adding one gives 1 to 12; an
								// element in the third month yields 2+1=3.
								value = FBSUtility.wrap(toDate(v.getArrayValue(i)).getMonth()+1.0d);
							} catch( Exception ex ) {
								// Nothing
							}
							if( ret==null ) {
								return value;
							}
							ret.setArrayValue(i,value);
						}
						return ret!=null ? (FBSValue)ret : FBSNumber.Zero;
					}
					break;
				case FCT_DAY:
					if( args.size()==1 ) {
						FBSValue v = args.get(0);
						ArrayObject ret = (v.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),v.getArrayLength())
								:null);
						for( int i=0; i<v.getArrayLength(); i++ ) {
							FBSValue value = FBSNumber.get(0);
							try {
								value = FBSUtility.wrap(toDate(v.getArrayValue(i)).getDate());
							} catch( Exception ex ) {
								// Nothing
							}
							if( ret==null ) {
								return value;
							}
							ret.setArrayValue(i,value);
						}
						return ret!=null ? (FBSValue)ret : FBSNumber.Zero;
					}
					break;
				case FCT_HOUR:
					if( args.size()==1 ) {
						FBSValue v = args.get(0);
						ArrayObject ret = (v.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),v.getArrayLength())
								:null);
						for( int i=0; i<v.getArrayLength(); i++ ) {
							FBSValue value = FBSNumber.get(0);
							try {
								value = FBSUtility.wrap(toDate(v.getArrayValue(i)).getHour());
							} catch( Exception ex ) {
								// Nothing
							}
							if( ret==null ) {
								return value;
							}
							ret.setArrayValue(i,value);
						}
						return ret!=null ? (FBSValue)ret : FBSNumber.Zero;
					}
					break;
				case FCT_MINUTE:
					if( args.size()==1 ) {
						FBSValue v = args.get(0);
						ArrayObject ret = (v.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),v.getArrayLength())
								:null);
						for( int i=0; i<v.getArrayLength(); i++ ) {
							FBSValue value = FBSNumber.get(0);
							try {
								value = FBSUtility.wrap(toDate(v.getArrayValue(i)).getMinute());
							} catch( Exception ex ) {
								// Nothing
							}
							if( ret==null ) {
								return value;
							}
							ret.setArrayValue(i,value);
						}
						return ret!=null ? (FBSValue)ret : FBSNumber.Zero;
					}
					break;
				case FCT_SECOND:
					if( args.size()==1 ) {
						FBSValue v = args.get(0);
						ArrayObject ret = (v.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),v.getArrayLength())
								:null);
						for( int i=0; i<v.getArrayLength(); i++ ) {
							FBSValue value = FBSNumber.get(0);
							try {
								value = FBSUtility.wrap(toDate(v.getArrayValue(i)).getSecond());
							} catch( Exception ex ) {
								// Nothing
							}
							if( ret==null ) {
								return value;
							}
							ret.setArrayValue(i,value);
						}
						return ret!=null ? (FBSValue)ret : FBSNumber.Zero;
					}
					break;
				case FCT_NOW:
					// The arguments are accepted but never read.
					if( args.size()==0 || args.size()==1 || args.size()==2 ) {
						return new DateObject(getJSContext());
					}
					break;
				case FCT_WEEKDAY:
					if( args.size()==1 ) {
						FBSValue v = args.get(0);
						ArrayObject ret = (v.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),v.getArrayLength())
								:null);
						for( int i=0; i<v.getArrayLength(); i++ ) {
							FBSValue value = FBSNumber.get(0);
							try {
								// getDay counts from zero, and the added one makes the result
								// start at 1.
								value = FBSUtility.wrap(toDate(v.getArrayValue(i)).getDay()+1.0d);
							} catch( Exception ex ) {
								// Nothing
							}
							if( ret==null ) {
								return value;
							}
							ret.setArrayValue(i,value);
						}
						return ret!=null ? (FBSValue)ret : FBSNumber.Zero;
					}
					break;
				case FCT_DATE:
					// Each date element is copied and its copy reset to midnight, so the input is
					// left untouched. An element that is not a date keeps its original value,
					// because v is set before the try; @Year substitutes 0 instead.
					if( args.size()==1 ) {
						FBSValue date = args.get(0);
						ArrayObject ret = (date.getArrayLength()>1 ?
																				   new ArrayObject(getJSContext(),date.getArrayLength())
																				   :null);

						for( int i=0; i<date.getArrayLength(); i++ ) {
							FBSValue v = date.getArrayValue(i);
							try {
								DateObject obj = toDate(date.getArrayValue(i));
								DateObject dateObj= new DateObject(getJSContext(), obj.getTime());
								dateObj.setHours(0,0,0,0);
								v = dateObj;
							} catch( Exception ex ) {
								// Nothing
							}
							if( ret==null ) {
								return v;
							}
							ret.setArrayValue(i,v);
						}
						return ret!=null ? (FBSValue)ret : FBSString.emptyString;
					}
					// The month is shifted down by one because DateObject takes a zero-based month
					// index, so @Date(y;3;d) passes index 2. The time of day is zero.
					if( args.size()==3 ) {
						int y = args.get(0).intValue();
						int m = args.get(1).intValue()-1;
						int d = args.get(2).intValue();
						return new DateObject(getJSContext(),y,m,d,0,0,0,0);
					}
					if( args.size()==6 ) {
						int y = args.get(0).intValue();
						int m = args.get(1).intValue()-1;
						int d = args.get(2).intValue();
						int h = args.get(3).intValue();
						int min = args.get(4).intValue();
						int s = args.get(5).intValue();
						return new DateObject(getJSContext(),y,m,d,h,min,s,0);
					}
					break;
				case FCT_TIME:
					// Each date is copied and its date part forced to year 1900, month index 0,
					// day 1, so only the time of day carries information; non-date elements pass
					// through unchanged.
					if( args.size()==1 ) {
						FBSValue date = args.get(0);
						ArrayObject ret = (date.getArrayLength()>1? 
																					new ArrayObject(getJSContext(),date.getArrayLength())
																					:null);

						for( int i=0; i<date.getArrayLength(); i++ ) {
							FBSValue v = date.getArrayValue(i);
							try {

								DateObject obj = toDate(date.getArrayValue(i));
								DateObject dateObj= new DateObject(getJSContext(), obj.getTime());
								dateObj.setFullYear(1900,0,1);
								v = (FBSValue)dateObj;
							} catch( Exception ex ) {
								// Nothing
							}
							if( ret==null ) {
								return v;
							}
							ret.setArrayValue(i,v);
						}
						return ret!=null ? (FBSValue)ret : FBSString.emptyString;
					}
					// The three-argument form puts the time on the same fixed date as above, so
					// such results compare by time of day alone.
					if( args.size()==3 ) {
						int h = args.get(0).intValue();
						int min = args.get(1).intValue();
						int s = args.get(2).intValue();
						return new DateObject(getJSContext(),1900,0,1,h,min,s,0);
					}
					// With six arguments @Time builds the same full date and time as the
					// six-argument @Date.
					if( args.size()==6 ) {
						int y = args.get(0).intValue();
						int m = args.get(1).intValue()-1;
						int d = args.get(2).intValue();
						int h = args.get(3).intValue();
						int min = args.get(4).intValue();
						int s = args.get(5).intValue();
						return new DateObject(getJSContext(),y,m,d,h,min,s,0);
					}
					break;
				case FCT_TODAY:
					if( args.size()==0 ) {
						DateObject d = new DateObject(getJSContext());
						// setHours(0,0,0,0) clears hours, minutes, seconds and milliseconds,
						// giving local midnight of the current day.
						d.setHours(0,0,0,0);
						return d;
					}
					break;
				case FCT_TOMORROW:
					if( args.size()==0 ) {
						DateObject d = new DateObject(getJSContext());
						// Adds one day of milliseconds, 24*60*60*1000 = 86,400,000, computed as a
						// long through the 24L factor, before clearing the time; @Yesterday
						// subtracts the same amount.
						d.setTime(d.getTime()+(24L*60*60*1000));
						d.setHours(0,0,0,0);
						return d;
					}
					break;
				case FCT_YESTERDAY:
					if( args.size()==0 ) {
						DateObject d = new DateObject(getJSContext());
						d.setTime(d.getTime()-(24L*60*60*1000));
						d.setHours(0,0,0,0);
						return d;
					}
					break;
				case FCT_ADJUST:
					// toDate throws when the first argument is not a date, and the outer catch
					// turns that into an error naming @Adjust. The six offsets are truncated to
					// int and applied in a single adjust call with zero milliseconds.
					if( args.size()==7 || args.size()==8 ) {
						DateObject date = toDate(args.get(0));
						if(date==null) {
							return FBSUndefined.undefinedValue;
						}
						int years = args.get(1).intValue();
						int months = args.get(2).intValue();
						int days = args.get(3).intValue();
						int hours = args.get(4).intValue();
						int minutes = args.get(5).intValue();
						int seconds = args.get(6).intValue();
						boolean inlocaltime = false;
						if( args.size()==8 ) {
							// Only the eighth argument is inspected, compared ignoring case; any
							// other keyword leaves the adjustment in its default mode.
							String keyword = stringValue(args.get(7));
							if( StringUtil.equalsIgnoreCase(keyword,"[INLOCALTIME]") ) {
								inlocaltime = true;
							}
						}
						return date.adjust(years,months,days,hours,minutes,seconds,0,inlocaltime);
					}
					break;
				case FCT_ISNULL:
					// Returns 1 only when every element is a zero-length string; the number 0 or
					// an undefined element gives 0. An argument with no elements gives 1 because
					// the loop never clears r.
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						boolean r = true;
						for( int i=0; i<value.getArrayLength(); i++ ) {

							if( !(value.getArrayValue(i).isString() && value.getArrayValue(i).stringValue().length()==0) ) {
								r = false;
								break;
							}
						}
						return FBSUtility.wrap(r ? 1 : 0);
					}
					break;
				case FCT_ISNUMBER:
					// Like @IsNull, this test and the next ones return 1 when every element
					// passes, and also for an argument with no elements.
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						boolean r = true;
						for( int i=0; i<value.getArrayLength(); i++ ) {
							if( !value.getArrayValue(i).isNumber() ) {
								r = false;
								break;
							}
						}
						return FBSUtility.wrap(r ? 1 : 0);
					}
					break;
				case FCT_ISTEXT:
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						boolean r = true;
						for( int i=0; i<value.getArrayLength(); i++ ) {
							if( !value.getArrayValue(i).isString() ) {
								r = false;
								break;
							}
						}
						return FBSUtility.wrap(r ? 1 : 0);
					}
					break;
				case FCT_ISTIME:
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						boolean r = true;
						for( int i=0; i<value.getArrayLength(); i++ ) {
							if( !value.getArrayValue(i).isDate() ) {
								r = false;
								break;
							}
						}
						return FBSUtility.wrap(r ? 1 : 0);
					}
					break;
				case FCT_ISERROR:
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						boolean r = true;
						for( int i=0; i<value.getArrayLength(); i++ ) {
							// An element counts as an error when it is undefined or a NaN number.
							// So the value from @Error, or from a case whose Domino call threw a
							// NotesException, tests as 1.
							boolean item = value.getArrayValue(i).isUndefined();
							if( value.getArrayValue(i).isNumber() && Double.isNaN(value.getArrayValue(i).numberValue()) )
								item = true;
							if( !item ) {
								r = false;
								break;
							}
						}
						return FBSUtility.wrap(r ? 1 : 0);
					}
					break;
				case FCT_TEXT:
					// The arguments are written into an @Text formula and evaluated by the Domino
					// session, so formatting follows the session. With no session the case breaks
					// out and reaches the delegate or the error. For the number 5 and a "."
					// separator the formula is @Text(5.0).
					if( args.size()==1 || args.size()==2 ) {
						Session s = getCurrentSession();
						if( s!=null ) {
							StringBuilder b = new StringBuilder(128);
							b.append("@Text(");
							appendLiteral(s,b,args.get(0));
							if( args.size()>=2 ) {
								b.append(";");
								appendLiteral(s,b,args.get(1));
							}
							b.append(")");
							Vector value = s.evaluate(b.toString());
							return wrap(value,FBSString.emptyString);
						}
					}
					break;
				case FCT_TEXTTONUMBER:

					// Empty, null and undefined elements become 0; the rest go through
					// convertTextToNumber, which keeps the longest leading part that parses.
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						ArrayObject array = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value.getArrayLength())
								:null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							Object v = null;
							FBSValue item;
							if(value.getArrayValue(i)!=null &&!StringUtil.isEmpty(stringValue(value.getArrayValue(i)))){
								item = FBSUtility.wrap(convertTextToNumber(stringValue(value.getArrayValue(i))));

							}else{
								item = FBSNumber.Zero;
							}
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSNumber.Zero;
					}
					break;

				case FCT_TEXTTOTIME:
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						ArrayObject array = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value.getArrayLength())
								:null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							Object v = null;
							FBSValue item;
							if(value.getArrayValue(i)!=null &&!StringUtil.isEmpty(stringValue(value.getArrayValue(i)))){
								// Text that convertTextToTime cannot read, and empty elements,
								// give the empty string instead of a date.
								DateObject object = convertTextToTime(stringValue(value.getArrayValue(i)));
								item = object!=null ? ((FBSValue)object) : FBSString.emptyString;
							}else{
								item = FBSString.emptyString;
							}
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;
				case FCT_TRIM:
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						// The multi-element array is created without a length because elements
						// that trim to nothing are dropped and n counts only those kept, so ["a
						// ";" ";"b"] becomes ["a";"b"]. A single element is returned trimmed even
						// when that leaves it empty.
						ArrayObject array = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext())
								:null);
						int n=0;
						for( int i1=0; i1<value.getArrayLength(); i1++ ) {
							
							FBSValue item = FBSUtility.wrap(stringValue(value.getArrayValue(i1)).trim());
							if( array==null ) {
								return item;
							}
							// keep only the non-empty values
							if(!(stringValue(item).equals(""))){
 							    array.put(n,item);
							    n++;
							}
						}
						
						// When every element trimmed to nothing, the empty string stands in for an
						// empty array.
						return array!=null && array.getArrayLength()>0 ? (FBSValue)array: FBSString.emptyString;
					}
					break;
				case FCT_LEFT:
					if( args.size()==2 ) {
						FBSValue value = args.get(0);
						FBSValue param1 = args.get(1);
						ArrayObject array = (value.getArrayLength()>1 ?
										     new ArrayObject(getJSContext(),value.getArrayLength())
										     :null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							FBSValue item;
							// A number argument counts characters and a text argument searches. A
							// negative count returns the whole text, and a count past the end is
							// clamped. A search returns what precedes the first match, or the
							// empty string when there is none, so @Left("abcdef";"cd") is "ab".
							if( param1.isNumber() ) {
								int n = param1.intValue();
								if( n<0 ) {
									item = value.getArrayValue(i).toFBSString();
								} else {
									String text = stringValue(value.getArrayValue(i));
									item = FBSUtility.wrap(text.substring(0,Math.min(n,text.length())));
								}
							} else {
								String text = stringValue(value.getArrayValue(i));
								int pos = text.indexOf(stringValue(param1));
								if( pos>=0 ) {
									item = FBSUtility.wrap(text.substring(0,pos));
								} else {
									item = FBSString.emptyString;
								}
							}
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;
				case FCT_LEFTBACK:
					if( args.size()==2 ) {
						FBSValue value = args.get(0);
						FBSValue param1 = args.get(1);
						ArrayObject array = (value.getArrayLength()>1 ?
										  	 new ArrayObject(getJSContext(),value.getArrayLength())
										  	 :null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							FBSValue item;
							// Here a count drops characters from the end, so @LeftBack("abcdef";2)
							// is "abcd", and a text argument keeps what precedes its last
							// occurrence.
							if( param1.isNumber() ) {
								int n = param1.intValue();
								if( n<0 ) {
									item = value.getArrayValue(i).toFBSString();
								} else {
									String text = stringValue(value.getArrayValue(i));
									n = Math.min(n,text.length());
									item = FBSUtility.wrap(text.substring(0,text.length()-n));
								}
							} else {
								String text = stringValue(value.getArrayValue(i));
								int pos = text.lastIndexOf(stringValue(param1));
								if( pos>=0 ) {
									item = FBSUtility.wrap(text.substring(0,pos));
								} else {
									item = FBSString.emptyString;
								}
							}
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;
				case FCT_RIGHT:
					if( args.size()==2 ) {
						FBSValue value = args.get(0);
						FBSValue param1 = args.get(1);
						ArrayObject array = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value.getArrayLength())
								:null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							FBSValue item;
							// A count keeps the last n characters, and a text argument keeps what
							// follows its first occurrence, so @Right("abcdef";"cd") is "ef".
							if( param1.isNumber() ) {
								int n = param1.intValue();
								if( n<0 ) {
									item = value.getArrayValue(i).toFBSString();
								} else {
									String text = stringValue(value.getArrayValue(i));
									n = Math.min(n,text.length());
									item = FBSUtility.wrap(text.substring(text.length()-n));
								}
							} else {
								String text = stringValue(value.getArrayValue(i));
								String substring = stringValue(param1);
								int pos = text.indexOf(substring);
								if( pos>=0 ) {
									item = FBSUtility.wrap(text.substring(pos+substring.length()));
								} else {
									item = FBSString.emptyString;
								}
							}
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;
				case FCT_RIGHTBACK:
					if( args.size()==2 ) {
						FBSValue value = args.get(0);
						FBSValue param1 = args.get(1);
						ArrayObject array = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value.getArrayLength())
								:null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							FBSValue item;
							// A count drops n characters from the start, so @RightBack("abcdef";2)
							// is "cdef", and a text argument keeps what follows its last
							// occurrence.
							if( param1.isNumber() ) {
								int n = param1.intValue();
								if( n<0 ) {
									item = FBSUtility.wrap(stringValue(value.getArrayValue(i)));
								} else {
									String text = stringValue(value.getArrayValue(i));
									n = Math.min(n,text.length());
									item = FBSUtility.wrap(text.substring(n));
								}
							} else {
								String text = stringValue(value.getArrayValue(i));
								String substring  = stringValue(param1);
								int pos = text.lastIndexOf(substring);
								if( pos>=0 ) {
									item = FBSUtility.wrap(text.substring(pos+substring.length()));
								} else {
									item = FBSString.emptyString;
								}
							}
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					// falls through
				case FCT_MIDDLE:
					// pos1 marks where the result starts: a number is used as an offset, while a
					// text is located and pos1 moved past it. pos2 is pos1 plus a length, or the
					// next occurrence of the end text searched from pos1.
					// @Middle("abcdef";"b";"e") gives pos1=2 and pos2=4, so "cd";
					// @Middle("abcdef";1;3) gives "bcd".
					if( args.size()==3 ) {
						FBSValue str = args.get(0);
						ArrayObject array = (str.getArrayLength()>1 ?
										  	 new ArrayObject(getJSContext(),str.getArrayLength())
										  	 :null);
						for( int i=0; i<str.getArrayLength(); i++ ) {
							String text = stringValue(str.getArrayValue(i));
							int pos1;
							if( args.get(1).isNumber() ) {
								pos1 = args.get(1).intValue();
							} else {
								String s = stringValue(args.get(1));
								pos1 = text.indexOf(s);
								if( pos1>=0 ) {
									pos1 += s.length();
								}
							}
							int pos2;
							if( args.get(2).isNumber() ) {
								pos2 = pos1 + args.get(2).intValue();
							} else {
								pos2 = text.indexOf(stringValue(args.get(2)),pos1);
							}

							FBSValue item;
							// A start outside the text, a start text not found (pos1 of -1), an
							// end text not found or a non-positive length gives the empty string;
							// a pos2 past the end takes the rest of the text.
							if( pos1>=0 && pos1<text.length() && pos2>=0 && pos2>pos1) {
								item = FBSUtility.wrap((pos2>=text.length() ? text.substring(pos1) : text.substring(pos1,pos2)));
							} else {
								item = FBSString.emptyString;
							}

							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;
				case FCT_MIDDLEBACK:
					if( args.size()==3 ) {
						FBSValue str = args.get(0);
						ArrayObject array = (str.getArrayLength()>1 ?
										  	 new ArrayObject(getJSContext(),str.getArrayLength())
										  	 :null);
						for( int i=0; i<str.getArrayLength(); i++ ) {
							String text = stringValue(str.getArrayValue(i));
							int pos1;
							// Offsets count back from the end, and a start text is found by its
							// last occurrence; pos1 marks where that text begins, not where it
							// ends.
							if( args.get(1).isNumber() ) {
								pos1 = text.length() - args.get(1).intValue();
							} else {
								pos1 = text.lastIndexOf(stringValue(args.get(1)));
							}
							int pos2 = -1;
							if( pos1>=0 ) {
								// A numeric length reads forward from pos1. An end text is
								// searched backward from pos1 and pos2 placed just after it, so
								// the result lies between the two texts; when the end text is
								// absent, pos2 becomes 0 and everything before the start text is
								// taken.
								if( args.get(2).isNumber() ) {
									pos2 = pos1 + args.get(2).intValue();
								} else {
									String s = stringValue(args.get(2));
									pos2 = text.lastIndexOf(s,pos1);
									if( pos2>=0 ) {
										pos2 += s.length();
									}
								}
								if( pos2<0 ) {
									pos2 = 0;
								}
							}

							FBSValue item;
							// The first branch serves forward reads; the second serves the
							// backward case where pos2 lies at or before pos1.
							// @MiddleBack("abcdef";"e";"b") has pos1=4 and pos2=2 and gives "cd",
							// and with an end text absent from "abcdef" it gives "abcd".
							if( pos1>=0 && pos1<text.length() && pos2>=0 && pos2>pos1) {
								item = FBSUtility.wrap((pos2>=text.length() ? text.substring(pos1) : text.substring(pos1,pos2)));
							} else if( !args.get(2).isNumber() && pos1>=0 && pos1<=text.length() && pos2>=0 && pos2<=pos1 ) {
								item = FBSUtility.wrap(text.substring(pos2,pos1));
							} else {
								item = FBSString.emptyString;
							}

							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					// falls through
				case FCT_CONTAINS:
					// Returns 1 as soon as any element contains any of the search strings, and an
					// empty search string matches everything. An empty first argument, or an empty
					// list of search strings, gives 0. @Begins and @Ends follow the same rules
					// with startsWith and endsWith.
					if( args.size()==2 ) {
						FBSValue value = args.get(0);
						FBSValue param1 = args.get(1);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							String v = stringValue(value.getArrayValue(i));
							for( int j=0; j<param1.getArrayLength(); j++ ) {
								String p1 = stringValue(param1.getArrayValue(j));
								if( p1.length()==0 || v.indexOf(p1)>=0 ) {
									return FBSUtility.wrap(1);
								}
							}
						}
						return FBSUtility.wrap(0);
					}
					break;
				case FCT_BEGINS:
					if( args.size()==2 ) {
						FBSValue value = args.get(0);
						FBSValue param1 = args.get(1);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							String v = stringValue(value.getArrayValue(i));
							for( int j=0; j<param1.getArrayLength(); j++ ) {
								String p1 = stringValue(param1.getArrayValue(j));
								if( p1.length()==0 || v.startsWith(p1) ) {
									return FBSUtility.wrap(1);
								}
							}
						}
						return FBSUtility.wrap(0);
					}
					break;
				case FCT_ENDS:
					if( args.size()==2 ) {
						FBSValue value = args.get(0);
						FBSValue param1 = args.get(1);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							String v = stringValue(value.getArrayValue(i));
							for( int j=0; j<param1.getArrayLength(); j++ ) {
								String p1 = stringValue(param1.getArrayValue(j));
								if( p1.length()==0 || v.endsWith(p1) ) {
									return FBSUtility.wrap(1);
								}
							}
						}
						return FBSUtility.wrap(0);
					}
					break;
				case FCT_LOWERCASE:
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						ArrayObject array = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value.getArrayLength())
								:null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							FBSValue item = FBSUtility.wrap(stringValue(value.getArrayValue(i)).toLowerCase());
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;
				case FCT_UPPERCASE:
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						ArrayObject array = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value.getArrayLength())
								:null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							FBSValue item = FBSUtility.wrap(stringValue(value.getArrayValue(i)).toUpperCase());
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;
				case FCT_PROPERCASE:
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						ArrayObject array = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value.getArrayLength())
								:null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							// Letters and apostrophes continue a word and any other character ends
							// it. The first letter after a break is upper-cased and the rest
							// lowered, so "o'neil-smith" becomes "O'neil-Smith".
							String v = stringValue(value.getArrayValue(i));
							StringBuilder buffer = new StringBuilder();
							boolean upper = true;
							for( int j=0; j<v.length(); j++ ) {
								char c = (char)v.charAt(j);
								if( Character.isLetter(c) || c=='\'' ) {
									if( upper ) {
										buffer.append(Character.toUpperCase(c));
										upper = false;
									} else {
										buffer.append(Character.toLowerCase(c));
									}
								} else {
									buffer.append(c);
									upper = true;
								}
							}
							FBSValue item = FBSUtility.wrap(buffer.toString());
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i, item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;
				case FCT_NAME:
					if( args.size()==2 ) {
						String name = stringValue(args.get(0));
						FBSValue part = args.get(1);
						Session s = getCurrentSession();
						if( s!=null ) {
							// The first argument goes into the formula unquoted, so it must be
							// valid formula text such as an action keyword, while each element of
							// the name list is quoted by formulaString and joined with " : ". For
							// the action [CN] and the name x the formula is @Name([CN];"x").
							String cmd = "@Name("+name+";";
							int c = part.getArrayLength();
							for( int i=0; i<c; i++ ) {
								cmd += formulaString(stringValue(part.getArrayValue(i)));
								if( i+1<c ) {
									cmd += " : ";
								}
							}
							cmd += ")";
							// The timed and untimed branches run the same evaluation; the finally
							// block closes the profiler block even when evaluate throws.
							if( Profiler.isEnabled() ) {
								ProfilerAggregator a=Profiler.startProfileBlock(profilerNotesFunctions,"@Name()");
								long t = Profiler.getCurrentTime();
								try {
									Vector value = s.evaluate(cmd);
									return wrap(value,FBSString.emptyString);
								} finally {
									Profiler.endProfileBlock(a,t);
								}
							} else {
								Vector value = s.evaluate(cmd);
								return wrap(value,FBSString.emptyString);
							}
							
						}
						// With no session @Name gives the empty string rather than falling through
						// to the delegate.
						return FBSString.emptyString;
					}
					break;
				case FCT_LENGTH:
					if( args.size()==1 ) {
						FBSValue value = args.get(0);
						ArrayObject array = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value.getArrayLength())
								:null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							FBSValue item = FBSUtility.wrap(stringValue(value.getArrayValue(i)).length());
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSNumber.Zero;
					}
					break;
				case FCT_REPLACESUBSTR:
					if( args.size()==3 ) {
						FBSValue value1 = args.get(0);
						FBSValue fromList = args.get(1);
						FBSValue toList = args.get(2);
						ArrayObject array = (value1.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value1.getArrayLength())
								:null);
						for( int i=0; i<value1.getArrayLength(); i++ ) {
							String item = stringValue(value1.getArrayValue(i));
							// Each from-string is replaced in turn, so later replacements see
							// earlier output. The to-index is clamped to the last to-element, and
							// an empty to-list leaves k at -1 and skips replacing. "abc" with from
							// ["a";"b"] and to ["x"] becomes "xxc".
							for( int j=0; j<fromList.getArrayLength(); j++ ) {
								int k = Math.min(j,toList.getArrayLength()-1);
								if( k>=0 ) {
									item = StringUtil.replace(item,stringValue(fromList.getArrayValue(j)),stringValue(toList.getArrayValue(k)));
								}
							}
							FBSValue value = FBSUtility.wrap(item);
							if( array==null ) {
								return value;
							}
							array.setArrayValue(i,value);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;
				case FCT_USERNAME:
					// The optional index is accepted but ignored; the name comes from evaluating
					// @UserName in the session.
					if( args.size()==0 || args.size()==1 ) {
						return FBSUtility.wrap(getCurrentDirectoryUser());
					}
					break;
				case FCT_NEWLINE:
					if( args.size()==0 ) {
						return FBSUtility.wrap("\n");
					}
					break;
				case FCT_WORD: {
					if( args.size()==3 ) {
						FBSValue  value = args.get(0);
						String    sep   = stringValue(args.get(1));
						int       n     = args.get(2).intValue();
						ArrayObject result = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value.getArrayLength())
								:null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							String text = stringValue(value.getArrayValue(i));
							FBSValue r = null;
							int start=0;
                            // Skips past n-1 separators so start points at the n-th segment, or
                            // becomes -1 when there are too few separators. For "a,b,c" with ","
                            // and 2, start ends at 2, the next separator is at 3, and the result
                            // is "b". An n of zero or less leaves start at 0 and returns the first
                            // segment.
                            for( int j=1; j<n && start>=0; j++ ) {
                                start = text.indexOf(sep, start);
                                // If found, skip past the separator
                                if (start >= 0)
                                    start+= sep.length();
                            }
							if( start>=0 ) {
								int end = text.indexOf(sep,n>0?start:0);
								if( end>=0 ) {
									r = FBSUtility.wrap(text.substring(start,end));
								} else {
									r = FBSUtility.wrap(text.substring(start));
								}
							} else {
								r = FBSString.emptyString;
							}
							if( result==null ) {
								return r;
							}
							result.setArrayValue(i,r);
						}
						return result!=null ? (FBSValue)result : FBSString.emptyString;
					}
					break;
				}
				case FCT_CHAR:
					if( args.size()==1 ) {
						// The code is narrowed to a Java char, so values beyond 65535 wrap modulo
						// 65536.
						char c = (char)args.get(0).intValue();
						return FBSUtility.wrap(c);
					}
					break;
				case FCT_SELECT: {
					if( args.size()>1 ) {
						// The position is 1-based among the arguments that follow it, which is why
						// it indexes args directly: @Select(2;"a";"b") returns args.get(2), which
						// is "b". A position outside that range gives the empty string.
						int pick = args.get(0).intValue();
						if( pick<=0 || pick>=args.size() ) {
							return FBSString.emptyString;
						}
						return args.get(pick);
					}
					break;
				}
				case FCT_REPEAT:
					if( args.size()==2 || args.size()==3) {
						FBSValue list = args.get(0);
						int repeats = args.get(1).intValue();
						// A max of -1 means no limit. Each element is concatenated repeats times
						// and then cut to max characters, so "ab" repeated 3 times with max 5 is
						// "ababa"; a repeat count of zero or less gives the empty string.
						int max = (args.size()==3 ? args.get(2).intValue() : -1);
						ArrayObject array = (list.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),list.getArrayLength())
								:null);
						for( int i=0; i<list.getArrayLength(); i++ ) {
							String value = stringValue(list.getArrayValue(i));
							FBSValue item = FBSString.emptyString;
							if( repeats>0 ) {
								StringBuilder r = new StringBuilder();
								for( int j=0; j<repeats; j++ ) {
									r.append(value);
								}
								value = r.toString();
								if( max>=0 && value.length()>max ) {
									value = value.substring(0,max);
								}
								item = FBSUtility.wrap(value);
							}
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;
				case FCT_ABSTRACT:
					if( args.size()==4 ) {
						FBSValue keywords = args.get(0);
						int targetSize = args.get(1).intValue();
						String beginText = stringValue(args.get(2));
						FBSValue bodyList = args.get(3);

						// The abstract starts from the begin text and then appends the values of
						// each listed body field from the current data source document,
						// concatenated without separators. When there is no document, or the item
						// is absent or empty, the field name itself is appended.
						String bodybuf = "";
						if( !StringUtil.isEmpty(beginText) ) {
							bodybuf += beginText;
						}
						for( int i=0; i<bodyList.getArrayLength(); i++ ) {
							String field = stringValue(bodyList.getArrayValue(i));
							DominoDocument doc = getCurrentDominoDocument();
							if( doc!=null ) {
								String fieldVal = "";
								Vector fieldValues = doc.getItemValue(field);
 								if( fieldValues!=null && fieldValues.size()>0 ) {
									for( int j=0; j<fieldValues.size(); j++ ) {
										fieldVal += fieldValues.elementAt(j);
									}
									bodybuf += fieldVal;
								} else {
									// add name of field to text buffer

									bodybuf += field;
								}
							} else {
								// add name of field to text buffer

								bodybuf += field;
							}
						}

						// Keywords act in order on the growing buffer. [TRYFIT] ends keyword
						// processing as soon as the buffer already fits targetSize, so any
						// keywords after it are then ignored.
						for( int i=0; i<keywords.getArrayLength(); i++ ) {
							String keyword = stringValue(keywords.getArrayValue(i));

							if( StringUtil.equalsIgnoreCase(keyword,"[TRYFIT]") && bodybuf.length()<=targetSize ) {
								// at this point dont do more to bodybuf

								break;
							}

							if( StringUtil.equalsIgnoreCase(keyword,"[DROPVOWELS]") ) {

								// Look ahead for ABBREV keyword

								boolean abbrev = false;
								// The search starts at the [DROPVOWELS] position and runs to the
								// end, so [ABBREV] must appear at or after it for vowels to be
								// dropped.
								for( int j=i; j<keywords.getArrayLength(); j++ ) {
									if( StringUtil.equalsIgnoreCase(stringValue(keywords.getArrayValue(j)),"[ABBREV]") ) {
										abbrev = true;
										break;
									}
								}

								boolean dropFirstVowel = true;
								// A [DROPFIRSTVOWEL] right after [DROPVOWELS] clears the flag, so
								// pruneVowels then also removes the vowels that begin words.
								if( i<keywords.getArrayLength()-1 ) {
										String str = stringValue(keywords.getArrayValue(i+1));
										if( StringUtil.equalsIgnoreCase(str, "[DROPFIRSTVOWEL]" ) )

											dropFirstVowel = false;
								}

								// Only dropping vowels [if there are any] if ABBREV is in keywords

								if( abbrev )
									bodybuf = pruneVowels(bodybuf, dropFirstVowel);
							}
							if( StringUtil.equalsIgnoreCase(keyword,"[TRIMPUNCT]") ) {

								// Look ahead for ABBREV keyword

								boolean abbrev = false;
								for( int j=i; j<keywords.getArrayLength(); j++ ) {
									if( StringUtil.equalsIgnoreCase(stringValue(keywords.getArrayValue(j)),"[ABBREV]") ) {
										abbrev = true;
										break;
									}
								}

								// Don't do PunctTrim unless ABBREV is in keywords

								if( abbrev )
									bodybuf = pruneSpacesAroundPunctuation(bodybuf);
							}
							// These rule keywords act only while the buffer is longer than
							// targetSize and need no [ABBREV]; the size is checked again before
							// each step.
							if( StringUtil.equalsIgnoreCase(keyword,"[RULE1]") || StringUtil.equalsIgnoreCase(keyword,"[RULE3]") ) {
								// RULE1 and RULE3 are handled the same way

								// Apply PunctTrim

								if( bodybuf.length()>targetSize ) {
									bodybuf = pruneSpacesAroundPunctuation(bodybuf);
								}

								// Apply Remove Vowels

								if( bodybuf.length()>targetSize ) {
									bodybuf = pruneVowels(bodybuf,true);
								}
							}

							if( StringUtil.equalsIgnoreCase(keyword,"[RULE2]") ) {

								// Apply only PunctTrim

								if( bodybuf.length()>targetSize ) {
									bodybuf = pruneSpacesAroundPunctuation(bodybuf);
								}
							}
						}
						// Whatever the keywords did, the result is finally cut to targetSize
						// characters.
						if( bodybuf.length()>targetSize ) {
							bodybuf = bodybuf.substring(0, targetSize);
						}
						return FBSUtility.wrap(bodybuf);
					}
					break;


					// NUMERIC FUNCTIONS
					//-------------------

				case FCT_ABS:
					// Each element is read through doubleValue, so text elements pass through the
					// engine's number conversion before the absolute value is taken.
					if( args.size()==1 ) {
						FBSValue v = args.get(0);
						FBSValue data = v;
						ArrayObject array = (data.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),data.getArrayLength())
								:null);

						for( int i=0; i<data.getArrayLength(); i++ ) {                             	
							FBSValue result = FBSUtility.wrap(Math.abs(data.getArrayValue(i).doubleValue()));
							if( array==null ) {
								return result;
							}
							array.setArrayValue(i,result);
						}
						return array!=null ? (FBSValue)array : FBSNumber.Zero;
					}
					break;
				case FCT_ROUND:
					if( args.size()==1 || args.size()==2 ) {
						FBSValue data = args.get(0);
						double step = (args.size()==2 ? args.get(1).doubleValue() : 1.0d);
						ArrayObject array = (data.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),data.getArrayLength())
								:null);
						for( int i=0; i<data.getArrayLength(); i++ ) {
							double value = data.getArrayValue(i).doubleValue();
							// Halves round upward, so 2.5 gives 3 and -2.5 gives -2. With a factor
							// the value is rounded to the nearest multiple: 17 with factor 5 is
							// 5*floor(3.4+0.5) = 15.
							if( step==1.0d ) {
								value = Math.floor(value+0.5d);
							} else {
								double n = value/step;
								value = step * Math.floor(n+0.5d);
							}
							FBSValue result = FBSUtility.wrap(value);
							if( array==null ) {
								return result;
							}
							array.setArrayValue(i,result);
						}
						return array!=null ? (FBSValue)array : FBSNumber.Zero;
					}
					break;

				case FCT_SUM: {

					// Adds every element of every argument as a double; with no arguments the sum
					// is 0.
					double result=0.0d;
					for( int i=0; i<args.size(); i++ ) {
						FBSValue v = args.get(i);
						for( int j=0; j<v.getArrayLength(); j++ ) {
							double n = v.getArrayValue(j).doubleValue();
							result += n;
						}
					}
					return FBSUtility.wrap(result);				
				}

				case FCT_INTEGER:
					if( args.size()==1 ) {
						FBSValue data = args.get(0);
						ArrayObject array = (data.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),data.getArrayLength())
								:null);
						for( int i=0; i<data.getArrayLength(); i++ ) {
							// Math.floor rounds toward negative infinity, so -2.5 gives -3, not
							// -2.
							FBSValue value = FBSUtility.wrap(Math.floor(data.getArrayValue(i).doubleValue()));
							if( array==null ) {
								return value;
							}
							array.setArrayValue(i,value);
						}
						return array!=null ? (FBSValue)array : FBSNumber.Zero;
					}
					break;
				case FCT_RANDOM:
					if( args.size()==0 ) {
						// Math.random gives a value from 0 inclusive up to 1 exclusive.
						return FBSUtility.wrap(Math.random());
					}
					break;
				case FCT_MODULO:
					if( args.size()==2 ) {
						int size = args.get(0).getArrayLength();
						int size2 = args.get(1).getArrayLength();

						// The longer list sets the result length, and the shorter one repeats its
						// last element, so [7;8;9] with [4] gives [3;0;1]. Java's % keeps the sign
						// of the dividend, so -7 with 4 gives -3.
						int length = (size>size2 ? size : size2);
						ArrayObject array = (length>1 ? 
								new ArrayObject(getJSContext(),length)
								:null);
						for( int i=0; i<length; i++ ) {
							double n1 = (i<size ? args.get(0).getArrayValue(i) : args.get(0).getArrayValue(size-1)).doubleValue();
							double n2 = (i<size2 ? args.get(1).getArrayValue(i) : args.get(1).getArrayValue(size2-1)).doubleValue();
							FBSValue item = FBSUtility.wrap(n1 % n2);
							if( array==null ) {
								return item;
							}
							array.setArrayValue(i,item);
						}
						return array!=null ? (FBSValue)array : FBSNumber.Zero;
					}
					break;




					// *****************************************************************
					// *                                                               *
					// *                     DOMINO SPECIFIC                           *
					// *                                                               *
					// *****************************************************************



				case FCT_CREATED:
					if( args.size()==0 ) {
						// @Created and @Modified are evaluated as formulas against the raw
						// Document behind the current data source; without both a session and a
						// document they give the empty string.
						Document doc = getCurrentDocument();

						Session s = getCurrentSession();
						if( s!=null  && doc!=null ) {
							Vector result = s.evaluate("@Created",doc);
							return wrap(result,FBSString.emptyString);
						}

						return FBSString.emptyString;
					}
					break;
				case FCT_MODIFIED:
					if( args.size()==0 ) {
						Document doc = getCurrentDocument();

						Session s = getCurrentSession();
						if( s!=null  && doc!=null ) {
							Vector result = s.evaluate("@Modified",doc);
							return wrap(result,FBSString.emptyString);
						}
						return FBSString.emptyString;
					}
					break;
				case FCT_GETFIELD:
					if( args.size()==1 ) {
						// Read the item from the data source document rather than evaluating @GetField
						String fieldName = stringValue(args.get(0));
						DominoDocument doc = getCurrentDominoDocument();
						// An absent document or item gives an empty ArrayObject rather than the
						// empty string.
						if( doc!=null && doc.hasItem(fieldName) ) {
							return FBSUtility.wrap(getJSContext(),doc.getItemValue(fieldName)); 
						}
						return new ArrayObject(getJSContext(),0);				
					}
					break;					
				case FCT_SETFIELD:
					if( args.size()==2 ) {
						String fieldName = stringValue(args.get(0));
						DominoDocument doc = getCurrentDominoDocument();
						if( doc!=null ) {
							// The script value is converted to a Java object before it is stored.
							// Without a document the write is skipped silently, and either way the
							// result is the empty string.
							doc.setValue(fieldName, args.get(1).toJavaObject());
						}
						return FBSString.emptyString;
					}
					break;
				case FCT_ISAVAILABLE:
					if( args.size()==1 ) {					
						String fieldname = stringValue(args.get(0));
						DominoDocument doc = getCurrentDominoDocument();
						if( doc!=null ) {							
							// Without a current document both @IsAvailable and @IsUnavailable
							// return 0.
							return FBSUtility.wrap( doc.hasItem(fieldname)? 1 : 0 ); 
						}
						return FBSUtility.wrap(0);
					}
					break;					
				case FCT_ISUNAVAILABLE:
					if( args.size()==1 ) {					
						String fieldname = stringValue(args.get(0));
						DominoDocument doc = getCurrentDominoDocument();
						if( doc!=null ) {							
							return FBSUtility.wrap( doc.hasItem(fieldname)? 0 : 1 ); 
						}
						return FBSUtility.wrap(0);
					}
					break;										
				case FCT_ISNEWDOC:
					if( args.size()==0 ) {
						DominoDocument doc = getCurrentDominoDocument();
						if( doc!=null ) {							
							// @IsNewDoc and @IsResponseDoc report 0 when there is no data source
							// document.
							return FBSUtility.wrap(doc.isNewNote()?1:0); 
						}
						return FBSUtility.wrap(0);
					}
					break;
				case FCT_ISRESPONSEDOC:
					if( args.size()==0 ) {
						DominoDocument doc = getCurrentDominoDocument();
						if( doc!=null ) {							
							return FBSUtility.wrap(doc.isResponse()?1:0); 
						}
						return FBSUtility.wrap(0);
					}
					break;
				case FCT_ISDOCSAVED:
					if( args.size()==0 ) {
						// data source mode 2: saving
						return FBSUtility.wrap( FacesContextEx.getCurrentInstance().getDataSourceMode()==2? 1:0);
					}
					break;
				case FCT_ISDOCLOADED:					
					if( args.size()==0 ) {
						// data source mode 1: loading
						return FBSUtility.wrap( FacesContextEx.getCurrentInstance().getDataSourceMode()==1? 1:0);
					}
					break;
				case FCT_ATTACHMENTS:
					if( args.size()==0 ) {
						Document doc = getCurrentDocument();
						Session s = getCurrentSession();
						if( s!=null && doc!=null ) {
							// A document with no embedded objects is answered without a formula
							// evaluation: 0 for the count and the lengths, the empty string for
							// names and times.
							if( doc.hasEmbedded() ) {
								Vector result = s.evaluate("@Attachments",doc);
								return wrap(result,FBSNumber.Zero);
							} else {
								return FBSNumber.Zero;
							}
						}
						return FBSNumber.Zero;
					}
					break;
				case FCT_ATTACHMENTNAMES:
					if( args.size()==0 ) {
						Document doc = getCurrentDocument();
						Session s = getCurrentSession();
						if( s!=null && doc!=null ) {
							if( doc.hasEmbedded() ) {
								Vector result = s.evaluate("@AttachmentNames",doc);
								return wrap(result,FBSString.emptyString);
							} else {
								return FBSString.emptyString;
							}
						}
						return FBSString.emptyString;
					}
					break;
				case FCT_ATTACHMENTLENGTHS:
					if( args.size()==0 ) {
						Document doc = getCurrentDocument();
						Session s = getCurrentSession();
						if( s!=null && doc!=null ) {
							if( doc.hasEmbedded() ) {
								Vector result = s.evaluate("@AttachmentLengths",doc);
								return wrap(result,FBSNumber.Zero);
							} else {
								return FBSNumber.Zero;
							}
						}
						return FBSNumber.Zero;
					}
					break;
				case FCT_ATTACHMENTMODIFIEDTIMES:
					if( args.size()==0 ) {
						Document doc = getCurrentDocument();
						Session s = getCurrentSession();
						if( s!=null && doc!=null ) {
							if( doc.hasEmbedded() ) {
								Vector result = s.evaluate("@AttachmentModifiedTimes",doc);
								return wrap(result,FBSString.emptyString);
							} else {
								return FBSString.emptyString;
							}
						}
						return FBSString.emptyString;
					}
					break;
				case FCT_AUTHOR:
					if( args.size()==0 ){

						Document doc = getCurrentDocument();
						if (doc != null){
							// Returns the document's author list through FBSUtility.wrap, or the
							// empty string when there is no document.
							return FBSUtility.wrap(getJSContext(), doc.getAuthors());
						}
						return FBSString.emptyString;
					}
					break;				

				case FCT_DBCOLUMN: {
					if( args.size()==3 ) {		    	
						// constructDBPath returns the database part already quoted. The query has
						// the form @DbColumn("":"NoCache";db;"view";col), with the view name
						// quoted by formulaString and the column inserted as an integer.
						String dbPath = constructDBPath(args.get(0));
						String viewName = stringValue(args.get(1));
						int colNumber = args.get(2).intValue();

						Session s = getCurrentSession();
						if( s!=null ) {
							String query = "@DbColumn(\"\":\"NoCache\";"+dbPath+";"+formulaString(viewName)+";"+colNumber+")";
							if( Profiler.isEnabled() ) {
								String name = "@DbColumn("+dbPath+","+viewName+")";
								ProfilerAggregator a=Profiler.startProfileBlock(profilerNotesFunctions,name);
								long t = Profiler.getCurrentTime();
								try {
									Vector value = s.evaluate(query);
									return wrap(value,FBSString.emptyString);
								} finally {
									Profiler.endProfileBlock(a,t);
								}
							} else {
								Vector value = s.evaluate(query);
								return wrap(value,FBSString.emptyString);
							}				    
						}
						return FBSString.emptyString;
					}
					break;
				}
				case FCT_DBLOOKUP: {
					if( (args.size()==4 || args.size()==5) ) {
						String dbPath = constructDBPath(args.get(0));
						String viewName = stringValue(args.get(1));

						int sortDir = -1;
						StringBuilder b = new StringBuilder();
						b.append("@DbLookup(\"\":\"NoCache\";");				

						b.append(dbPath);
						b.append(";");
						b.append(formulaString(viewName));
						b.append(";");

						FBSValue value = args.get(2);
						// The key goes through appendLiteral, so numbers, dates and lists keep
						// their formula types instead of becoming quoted text.
						appendLiteral(getCurrentSession(),b,value);

						b.append(";");

						FBSValue returnField = args.get(3);
						// A numeric fourth argument is inserted as a column number, and anything
						// else as a quoted field name.
						if( returnField.isNumber() ) {
							b.append(returnField.intValue());
						} else {
							String rField = stringValue(returnField);
							b.append(formulaString(rField));
						}

						if( args.size()==5 ) {
							String options = stringValue(args.get(4));
							b.append(";");
							// The options string goes in unquoted, with only its backslashes
							// doubled by escapeSlashes, so it must already be valid formula text
							// such as a keyword list.
							b.append(escapeSlashes(options));
						}

						b.append(")");

						Session s = getCurrentSession();
						if( s!=null ) {
							String query = b.toString();
							if( Profiler.isEnabled() ) {
								String name = "@DbLookup("+dbPath+","+viewName+")";
								ProfilerAggregator a=Profiler.startProfileBlock(profilerNotesFunctions,name);
								long t = Profiler.getCurrentTime();
								try {
									Vector value1 = s.evaluate(query);
									return wrap(value1,FBSString.emptyString);
								} finally {
									Profiler.endProfileBlock(a,t);
								}
							} else {
								Vector value1 = s.evaluate(query);
								return wrap(value1,FBSString.emptyString);
							}
						}
						return FBSString.emptyString;
					}
				}
				break;
				case FCT_DBNAME: {
					if( args.size()==0 ) {	
						Database databas  = getCurrentDatabase(); 
						if(databas!=null){	
							// The database name comes back as a two-element array, server first
							// and file path second.
							ArrayObject newArr = new ArrayObject(getJSContext(),2);
							newArr.setArrayValue(0, FBSUtility.wrap(databas.getServer()));
							newArr.setArrayValue(1, FBSUtility.wrap(databas.getFilePath())); 
							
							return newArr;
						}
						return FBSString.emptyString;
					}
				}
				break;
				case FCT_DBTITLE: {
					if( args.size()==0 ) {	
						Database databas  = getCurrentDatabase(); 
						if(databas!=null){							
							return FBSUtility.wrap(databas.getTitle());
						}
						return FBSString.emptyString;
					}
				}
				break;
				case FCT_REPLICAID: {
					if( args.size()==0 ) {	
						Database databas  = getCurrentDatabase(); 
						if(databas!=null){	
							
							return FBSUtility.wrap(databas.getReplicaID());
						}
						return FBSString.emptyString;
					}
				}
				break;

		        // LIST OPERATIONS 


				case FCT_ELEMENT:
					if( args.size()==2 ) {
						FBSValue v = args.get(0);
						// Positions are 1-based. A position past the end is clamped to the last
						// element, a negative one also gives the last element, and zero throws;
						// for ["a";"b";"c"] position 5 gives "c".
						int pos =  args.get(1).intValue();
						int len = v.getArrayLength();
						if( len==0 ) {
							return FBSString.emptyString;
						}
						if( pos > len ) {
							pos = len;
						}
						if( pos==0 ) {
							throw new InterpretException(null,ResourceHandler.getString("NotesFunctions.NotesFunctions.NumParamCannotBeZero.Exception"));
						}
						if( pos<0 ) {
							return v.getLastArrayValue();
						}
						return v.getArrayValue(pos-1);
					}
					break;				

				case FCT_LIST:
					{
						// Flattens every element of every argument into one list. An empty result
						// gives the empty string, and a single element is returned on its own.
						ArrayObject newArr = new ArrayObject(getJSContext(),0);
						for( int i=0; i<args.size(); i++ ) {
							FBSValue a = args.get(i);
							for( int j=0; j<a.getArrayLength(); j++ ) {
								newArr.addArrayValue(a.getArrayValue(j));
							}
						}
						switch( newArr.getArrayLength() ) {
						case 0: 
							return FBSString.emptyString;
						case 1: 
							return newArr.getArrayValue(0);
						default:
							return newArr;
						}
					}

				case FCT_SUBSET:
					if( args.size()==2 ){	
						FBSValue v = args.get(0);
						int num  = args.get(1).intValue(); 
						int length = v.getArrayLength();
						if(length==0){
							return FBSString.emptyString;
						}
						// The count is clamped to the list length in either direction. A positive
						// count takes elements from the front and a negative one from the back, so
						// ["a";"b";"c";"d"] with -2 gives ["c";"d"]. A count covering the whole
						// list returns the argument itself, and zero throws.
						if(num>0 && (num>length)){
							num = length;
						}
						if(num<0 && (num<-length)){
							num = -length;
						}
						if(num>0){
							if(num ==1 ){
								return v.getArrayValue(0);
							}
							int leng = Math.min(num,length);
							if(leng==length){
								return v;
							}
							ArrayObject newArr = new ArrayObject(getJSContext(),leng);
							for( int i=0; i<leng; i++ ) {
								newArr.put(i,v.getArrayValue(i));
							}
							return newArr;

						}
						if(num <0){
							num=-num;
							if(num ==1 ){
								return v.getArrayValue(v.getArrayLength()-1);
							}
							int leng = Math.min(num,length);
							if(leng==length){
								return v;
							}
							ArrayObject newArr = new ArrayObject(getJSContext(),leng);
							for( int i=0; i<leng; i++ ) {
								newArr.put(i,v.getArrayValue(i+(length-leng)));
							}
							return newArr;

						}
						throw new InterpretException(null,ResourceHandler.getString("NotesFunctions.NotesFunctions.NumParamCannotBeZero2.Exception"));
					}
					break;

				case FCT_UNIQUE:
					if( args.size()==0 ) {
						StringBuilder b = new StringBuilder();
						// With no arguments the result is a random base-36 string, made by scaling
						// Math.random up to the range of a long.
						b.append(Long.toString((long)(Math.random()*Long.MAX_VALUE),Character.MAX_RADIX));
						return FBSUtility.wrap(b.toString());
					}
					if( args.size()==1 ) {
						FBSValue v = args.get(0);
						ArrayObject array = new ArrayObject(getJSContext());
						for( int i=0; i<v.getArrayLength(); i++ ) {
							FBSValue item = v.getArrayValue(i);
							// The first element is always added, and later ones only when
							// ArrayObject.contains finds no equal entry, so first occurrences are
							// kept in their original order.
							if( i==0 || !array.contains(item) ) {
								array.addArrayValue(item);
							}
						}
						switch( array.getArrayLength() ) {
						case 0: 
							return FBSString.emptyString;
						case 1: 
							return array.getArrayValue(0);
						default:
							return array;
						}
					}
					break;
				case FCT_MIN: {
					if( args.size()!=1 && args.size()!=2 ) {
						break;
					}
					// Non-numeric elements are skipped, and the elements of both arguments form
					// one pool from which the smallest value is taken, so @Min([3;"x";1];[2]) is
					// 1. With no numeric element the result is the empty string; @Max works the
					// same way.
					double v = 0;
					boolean has = false;
					for( int i=0; i<args.size(); i++ ) {
						FBSValue ins = args.get(i);
						for( int j=0; j<ins.getArrayLength(); j++ ) {
							if( !ins.getArrayValue(j).isNumber() )
								continue;
							double d = ins.getArrayValue(j).doubleValue();
							if( !has || d<v ) {
								has = true;
								v = d;
							}
						}
					}
					if( has ) {
						return FBSUtility.wrap(v);
					}
					return FBSString.emptyString;
				}
				case FCT_MAX: {
					if( args.size()!=1 && args.size()!=2 ) {
						break;
					}
					double v = 0;
					boolean has = false;
					for( int i=0; i<args.size(); i++ ) {
						FBSValue ins = args.get(i);
						for( int j=0; j<ins.getArrayLength(); j++ ) {
							if( !ins.getArrayValue(j).isNumber() )
								continue;
							double d = ins.getArrayValue(j).doubleValue();
							if( !has || d>v ) {
								has = true;
								v = d;
							}
						}
					}
					if( has ) {
						return FBSUtility.wrap(v);
					}
					return FBSString.emptyString;
				}			

				case FCT_MEMBER:
					if( args.size()==2 ){	
						FBSValue value =  args.get(0);
						// Only the first element of the value is looked up. Its 1-based position
						// in the list is returned, or 0 when it is not found or the value is
						// empty.
						if( value.getArrayLength()>=1 ) {
							FBSValue elem = value.getArrayValue(0);
							FBSValue list =  args.get(1);
							for( int i=0; i<list.getArrayLength(); i++ ) {
								if( Utility.isEqual(elem, list.getArrayValue(i)) ) {
									return FBSUtility.wrap(i+1);
								}
							}
						}
						return FBSUtility.wrap(0);
					}
					break;
				case FCT_ISMEMBER:
					if( args.size()==2 ){	
						FBSValue elem =  args.get(0);
						FBSValue list =  args.get(1);
						// Returns 1 only when every element of the first list occurs in the
						// second, so an empty first list gives 1; @IsNotMember instead requires
						// that no element occurs.
						for( int i=0; i<elem.getArrayLength(); i++ ) {
							FBSValue v1 = elem.getArrayValue(i);
							boolean has = false;
							for( int j=0; j<list.getArrayLength(); j++ ) {
								if( Utility.isEqual(v1, list.getArrayValue(j)) )
									has = true;
							}
							if( !has ){	
								return FBSUtility.wrap(0);
							}		
						}
						return FBSUtility.wrap(1);
					}
					break;
				case FCT_ISNOTMEMBER:
					if( args.size()==2 ){	
						FBSValue elem =  args.get(0);
						FBSValue list =  args.get(1);
						for( int i=0; i<elem.getArrayLength(); i++ ) {
							FBSValue v1 = elem.getArrayValue(i);
							boolean about = true;
							for( int j=0; j<list.getArrayLength(); j++ ) {
								if( Utility.isEqual(v1, list.getArrayValue(j)) )
									about = false;
							}
							if( !about ){	
								return FBSUtility.wrap(0);
							}		
						}
						return FBSUtility.wrap(1);
					}
					break;
				case FCT_IMPLODE:
					if( args.size()==1 || args.size()==2 ){	
						FBSValue elems =  args.get(0);
						// Without a separator argument the elements are joined with a single
						// space.
						String sep = (args.size()==2 ? stringValue(args.get(1)):" ");
						StringBuilder b = new StringBuilder();
						for( int i=0; i<elems.getArrayLength(); i++ ) {
							FBSValue str=elems.getArrayValue(i);
							if(i>0){
								b.append(sep);
							}
							b.append(stringValue(str));
						}

						return FBSUtility.wrap(b.toString());
					}
					break;
				case FCT_EXPLODE:
					if( args.size()>=1 || args.size()<=4 ) {	
						String str =stringValue(args.get(0));
						// Each character of the separator string splits on its own, and space,
						// comma and semicolon are the default set. Newline also splits unless the
						// fourth argument is false, and empty pieces are dropped unless the third
						// is true. "a,,b" gives ["a";"b"], or ["a";"";"b"] with empties kept.
						String sets =(args.size()>=2 ? stringValue(args.get(1)):" ,;");
						boolean incempties =(args.size()>=3 ? args.get(2).booleanValue():false);
						boolean onnl =(args.size()>=4 ? args.get(3).booleanValue():true);
						ArrayObject newArr = new ArrayObject(getJSContext());
						int lastEnd=0;
						while(true){
							int newEnd=-1;
							for(int i=lastEnd;i<str.length(); i++){
								char c = str.charAt(i);
								if(sets.indexOf(c)>=0||(onnl && c=='\n')){									
									newEnd=i;
									break;
								}
							}
							if(newEnd<0){
								String item =str.substring(lastEnd);
								if(incempties||item.length()>0){
									newArr.addArrayValue(FBSUtility.wrap(item));
								}
								break;
							}
							String item =str.substring(lastEnd,newEnd);
							if(incempties||item.length()>0){
								newArr.addArrayValue(FBSUtility.wrap(item));
							}
							lastEnd=newEnd+1;

						}
						// The result is an ArrayObject even when it holds one element or none.
						return newArr;
					}
					break;
				case FCT_ELEMENTS:
					if( args.size()==1 ) {	
						FBSValue list = args.get(0);
						int result = 0;
						for( int i=0; i<list.getArrayLength(); i++ ) {
							FBSValue value = list.getArrayValue(i);
							// Unlike @Count, which reports the raw length, @Elements skips null,
							// undefined and empty-string elements.
							if( !(value.isNull() ||
									value.isUndefined() ||
									(value.isString() && value.stringValue().length()==0)) ) {
								result++;
							}
						}
						return FBSUtility.wrap(result);
					}
					break;

				case FCT_COUNT:
					if( args.size()==1 ) {	
						return FBSUtility.wrap(args.get(0).getArrayLength()); 
					}


					break;

				case FCT_REPLACE:
					if( args.size()==3 ) {	
						FBSValue value = args.get(0);
						FBSValue fromList = args.get(1);
						FBSValue toList = args.get(2);
						ArrayObject array = (value.getArrayLength()>1 ? 
								new ArrayObject(getJSContext(),value.getArrayLength())
								:null);
						for( int i=0; i<value.getArrayLength(); i++ ) {
							FBSValue result = value.getArrayValue(i);
							for( int j=0; j<fromList.getArrayLength(); j++ ) {
								// Whole elements are compared with Utility.isEqual, and only the
								// first matching from-entry applies. The to-entry at the same
								// index replaces the element, or the empty string when the to-list
								// is shorter; ["a";"b"] with from ["b"] and to ["x"] gives
								// ["a";"x"].
								if( Utility.isEqual(result,fromList.getArrayValue(j)) ) {
									if( j < toList.getArrayLength() ) {
										result = toList.getArrayValue(j);
									} else {
										result = FBSString.emptyString;
									}
									break;
								}
							}
							if( array==null ) {
								return result;
							}
							array.setArrayValue(i,result);
						}
						return array!=null ? (FBSValue)array : FBSString.emptyString;
					}
					break;

					// CONTROL FUNCTIONS 


				case FCT_DO: {
					// Returns the value of the last argument, or the empty string when there are
					// none.
					if(args.size()>0){ 
						return args.get(args.size()-1);
					}

					return FBSString.emptyString;		
				}
				case FCT_CLIENTTYPE:{
					if( args.size()==0 ){	
						// Reports "Notes" when the platform identifies itself as Notes, and "Web"
						// otherwise.
						return FBSUtility.wrap(isNotes(context)?"Notes":"Web");
					}
				}
				break;

				default:	
				}

			} catch( InterpretException ex ) {
				// InterpretExceptions pass through unchanged so their own messages survive. A
				// NotesException from the Domino API becomes the undefined value, which @IsError
				// counts as an error, and any other exception is wrapped with the function name.
				throw ex;
			} catch( NotesException ex ) {
				return FBSUndefined.undefinedValue;
			} catch( Exception ex ) {
				throw new InterpretException(ex,StringUtil.format(ResourceHandler.getString("NotesFunctions.NotesFunctions.ExecutingFuctionError.Exception"),functionName));
			}
			// Reached only when a case breaks out, meaning the code or the argument count matched
			// nothing above.
			if( parent.delegate!=null ) {
				return parent.delegate.call(this,context, args, thisObj);
			}
			throw new InterpretException(null,StringUtil.format(ResourceHandler.getString("NotesFunctions.NotesFunctions.ExecutingFuctionError.Exception"),functionName));
		}

		// @If, @Return require special handling
		public boolean call(IExecutionContext context, ASTNode caller, ASTArgumentList params, FBSObject thisObj, InterpretResult resultOut) throws JavaScriptException {

			// This overload receives the argument nodes before evaluation, which lets @If
			// interpret only the conditions and the value it needs. A false result from a nested
			// interpret is returned at once, and nothing further is evaluated.
			switch( index ) {
			case FCT_IF:
				// Process arguments 
				int c = (params!=null ? params.getSlotCount() : 0);
				if( c>0 ) {
					// Arguments are condition/value pairs, optionally followed by an else value
					for( int i1=0; i1<c; i1+=2 ) {
						// With five slots, the conditions sit at 0 and 2 and their values at 1 and
						// 3. If both conditions are false, i1+3==c holds on the second pair, so
						// slot 4 is interpreted as the else value.
						try {
							// Evaluate the condition
							if( !params.readSlotAt(i1).interpret(caller, context, resultOut) ) {				
								return false;
							}
							// If it's true, then evaluate its value
							if( resultOut.getFBSValue().booleanValue() ) {
								// Process the output
								ASTNode exp = (i1+1<c ? params.readSlotAt(i1+1) : null);
								// A true condition in the last slot, with no value slot after it,
								// does not end the loop, so the result falls to the empty string
								// below.
								if( exp!=null ) {
									if( !exp.interpret(caller, context, resultOut) ) {				
										return false;
									}
									return true;
								}					
							} else {
								// The else value may be the last one
								ASTNode exp = (i1+3==c ? params.readSlotAt(i1+2) : null);
								if( exp!=null ) {
									if( exp.interpret(caller, context, resultOut)) {
										return true;
									}
									return false;					
								}
							}
						} catch( InterpretException e ) {
							// Make sure that the offsets are correct
							throw e.fillException(context,caller);
						}
					}
				}
				// Reached when there are no arguments or when no condition held and no else value
				// applied.
				resultOut.setNormal(FBSString.emptyString);
				return true;

			case FCT_RETURN:
				// Check how many arguments
				int n = (params!=null ? params.getSlotCount() : 0);
				// Only zero or one argument is handled here, and more arguments go to the base
				// class below. Without an argument the returned value is undefined, and the method
				// answers false once the value is stored.
				if( n==0 || n==1 ) {
					// Read the value
					FBSValue value = FBSUndefined.undefinedValue;
					if( n==1 ) {
						if( !params.readSlotAt(0).interpret(caller, context, resultOut) ) {				
							return false;
						}
						value = resultOut.getFBSValue();
					}
					// Signal a return
					resultOut.setSignal(1);
					// Set the return value
					context.setReturnValue(value);				
					return false;
				}
				break;
			}
			// Else call the default
			super.call(context, caller, params, thisObj, resultOut);
			return true;
		}

		//////////////////////////////////////////////////////////////////////////
		///////////////////// Helper Function ///////////////////////////////////
		private boolean isNotes( IExecutionContext context ){
			try {
				// Any exception from the platform lookup is taken to mean the code is not running
				// in Notes.
				return Platform.getInstance().isPlatform("Notes");
			} catch (Exception e) {
				return false;
			}
		}
		private String stringValue( FBSValue value ) {
			// Maps null, script null and undefined to the empty string, so the string operations
			// in call never receive null.
			if( value==null || value.isNull() || value.isUndefined() ) {
				return "";
			}
			return value.stringValue();
		}
		private double convertTextToNumber(String data) throws InterpretException {
			try {
				// If the whole text does not parse, ever-shorter prefixes are tried, down to a
				// single character. "12abc" fails as "12ab" and as "12a" and then parses "12" as
				// 12, while text whose first character starts no number gives 0.
				return Double.parseDouble(data);
			} catch (NumberFormatException e) {
				// If that failed, prune the data until we have a working pattern
				int len = data.length()-1;
				while( len>0 ) {
					try {
						double d = Double.parseDouble(data.substring(0,len));
						return d;
					} catch (NumberFormatException e1) {
						--len;
					} 	
				}
			}
			return 0;
		}
		private void appendLiteral(Session s, StringBuilder b, FBSValue value) throws NotesException, InterpretException {
			// Writes each element as a formula literal, separated by ":" to form a formula list.
			// Numbers use Java's double formatting, so 5 is written 5.0 and large values use
			// exponent form; the "." is swapped for the session's decimal separator when that
			// differs, giving 5,0 for a comma.
			int len = value.getArrayLength();
			for( int i=0; i<len; i++ ) {
				if( i>0 ) {
					b.append(":");
				}
				FBSValue v = value.getArrayValue(i);
				if( v.isNumber() ) {
					String sep = s.getInternational().getDecimalSep();
					if( sep.equals(".") ) {
						b.append(v.doubleValue());
					} else {
						String text = new Double(v.doubleValue()).toString();
						text = text.replace(".",sep);
						b.append(text);
					}
				} else if( v.isJavaObject() ) {
					// Domino DateTime objects and Java-object dates are written in square brackets
					// from their local time text. Dates reach this form only when isJavaObject
					// holds, and anything else is quoted as a string.
					Object o= v.toJavaObject();
					if( o instanceof lotus.domino.DateTime ) {
						String date = ((lotus.domino.DateTime)o).getLocalTime();
						b.append("[");
						b.append(date);
						b.append("]");
					} else if( v.isDate() ) {
						lotus.domino.DateTime dt = s.createDateTime(v.dateValue());
						String date = dt.getLocalTime();
						b.append("[");
						b.append(date);
						b.append("]");
					} else {
						b.append(formulaString(stringValue(v)));
					}
				} else {
					b.append(formulaString(stringValue(v)));
				}
			}
		}
		/**
		 * Builds a quoted formula string, with a backslash put before each double quote and each
		 * backslash, so a"b becomes "a\"b".
		 */
		private String formulaString(String text) {
			StringBuilder b = new StringBuilder(text.length()+2);
			b.append('"');
			for( int i=0; i<text.length(); i++ ) {
				char c = text.charAt(i);
				if( c=='"' || c=='\\' ) {
					b.append('\\');
				}
				b.append(c);
			}
			b.append('"');
			return b.toString();
		}
		private DateObject convertTextToTime(String data) throws InterpretException {
			// Today, Tomorrow and Yesterday are matched ignoring case and give midnight of that
			// day. Other text goes first to XMIConverter.parseUtilDate and then to each pattern in
			// formats in turn, and null means nothing matched.
			if(data.equalsIgnoreCase("Today")){
				DateObject d = new DateObject(getJSContext());
				d.setHours(0,0,0,0);
				return d;
			}
			if(data.equalsIgnoreCase("Tomorrow")){
				DateObject d = new DateObject(getJSContext());
				d.setTime(d.getTime()+(24L*60*60*1000));
				d.setHours(0,0,0,0);
				return d;
			}
			if(data.equalsIgnoreCase("Yesterday")){
				DateObject d = new DateObject(getJSContext());
				d.setTime(d.getTime()-(24L*60*60*1000));
				d.setHours(0,0,0,0);
				return d;
			}
			Date date = XMIConverter.parseUtilDate(data);
			if( date!=null ) {
				return new DateObject(getJSContext(),date.getTime());
			}        
			for(int i=0; i<formats.length; i++){
				try {
					Date parseDate = DateTime.parseDate(data, formats[i]);
					return new DateObject(getJSContext(),parseDate.getTime());
				} catch (ParseException e) {
				}
			}	
			return null;
		}

		/**
		 * Patterns fetched once, when the class is initialised, from DateTime's named formats, and
		 * tried in array order.
		 */
		private static final String[] formats = new String[]{
			DateTime.getFormatString("<long date and time>"),
			DateTime.getFormatString("<date and time>"),
			DateTime.getFormatString("<long date>"),
			DateTime.getFormatString("<date>"),
		};

		private DateObject toDate( FBSValue value ) throws InterpretException {
			// Throws instead of returning null. That lets the per-element date cases fall back
			// through their catch blocks, and turns a non-date @Adjust argument into an error.
			DateObject d = value.dateValueJS(getJSContext());
			if( d==null ) {
				throw new InterpretException(null,StringUtil.format(ResourceHandler.getString("NotesFunctions.NotesFunctions.ValueNotADate.Exception"),value.toString()));
			}
			return d;
		}

		@SuppressWarnings("unchecked")
		private FBSValue wrap(Vector vector, FBSValue none) {
			// Turns a formula result into a script value: no result gives the supplied default,
			// one element is returned alone, and several become an ArrayObject. Domino DateTime
			// values are converted to Java dates first, and an element that fails to convert
			// becomes undefined but keeps its position.
			if( vector==null || vector.size()==0 )
				return none;
			if( vector.size()==1 ) {
				// If there is one value, return this value
				try {
					Object obj = vector.get(0);
					if (obj instanceof lotus.domino.DateTime) {
						obj = ((lotus.domino.DateTime)obj).toJavaDate();
					}

					return FBSUtility.wrap(getJSContext(),obj);
				} catch( Exception ex ) {
					return FBSUndefined.undefinedValue;
				}
			}

			// If there is multiple values
			ArrayObject array = new ArrayObject(getJSContext());
			int index = 0;
			for (Iterator iterator = vector.iterator(); iterator.hasNext();) {
				Object obj = iterator.next();
				try {
					if (obj instanceof lotus.domino.DateTime) {
						obj = ((lotus.domino.DateTime)obj).toJavaDate();
					}
					FBSValue w = FBSUtility.wrap(getJSContext(),obj);
					array.put(index++,w);
				} catch( Exception ex ) {
					array.put(index++,FBSUndefined.undefinedValue);
				}
			}
			return array;
		}


		private String constructDBPath(FBSValue db) throws NotesException, InterpretException{
			/*
			 *  @DBColumn
			 *  @DbLookup
			 *  "databaseName" which can be one of:
			 * 		<empty> if the database is the current database
			 * 		one element "ReplicaID"  
			 *		one element "server!!filePath"  
			 * 		two elements  ["Server", "filePath"] 
			 * 		
			 */
			String dbPath=null;
			// A single element is either a replica ID, quoted on its own, or a path that may carry
			// a server before "!!". So "srv!!a.nsf" becomes "srv":"a.nsf", and a plain path gets
			// an empty quoted server in front. With two or more elements the first two give server
			// and path, and the rest are ignored.
			int len = db.getArrayLength();
			if(len==1 ){
				// one element
				dbPath = stringValue(db.getArrayValue(0));
				if(StringUtil.isNotEmpty(dbPath)){
					if(DominoUtils.isReplicaID(dbPath)){	//is replicaID
						dbPath=formulaString(dbPath);
						
					}else{
						int i=dbPath.indexOf("!!");
						if(i>=0){	// server!!file path
							String server =dbPath.substring(0, i);
							String path	  =dbPath.substring(i+2);
							dbPath=formulaString(server)+":"+formulaString(path);
						}else{
							dbPath ="\"\":"+formulaString(dbPath);
						}
					}
				}
			}else if(len>=2){
				String server =stringValue(db.getArrayValue(0));
				String path =stringValue(db.getArrayValue(1));
				dbPath=formulaString(server)+":"+formulaString(path);
			}
			// An empty argument, or a single element that is empty, falls back to the file path of
			// the request's database variable.
			if(StringUtil.isEmpty(dbPath)){ //current database
				Database curDb = getCurrentDatabase(); 
				dbPath="\"\":"+formulaString(curDb.getFilePath());
			}
		
			return dbPath;
		}
		
		public Document getCurrentDocument(){
			return getDocument("currentDocument");		    
		}
		/**
		 * Resolves the named request-scope variable. A DominoDocument wrapper is unwrapped to its
		 * Document, a bare Document is returned as is, and anything else gives null.
		 */
		public Document getDocument(String key){
			FacesContext facesContext = FacesContext.getCurrentInstance();
			Object doc = FacesUtil.resolveRequestMapVariable(facesContext,key);
			if(doc instanceof DominoDocument){
				return ((DominoDocument)doc).getDocument();
			}else if(doc instanceof Document){
				return (Document)doc;
			}
			return null;
		}
		
		public DominoDocument getCurrentDominoDocument(){
			return getDominoDocument("currentDocument");			
		}
		
		/**
		 * Unlike getDocument, only a DominoDocument wrapper is returned, so a bare Document gives
		 * null.
		 */
		public DominoDocument getDominoDocument(String key){
            FacesContext facesContext = FacesContext.getCurrentInstance();
			Object doc = FacesUtil.resolveRequestMapVariable(facesContext,key);
            
			if(doc instanceof DominoDocument){
				return ((DominoDocument)doc);		        
			}				
			return null;

		}
		
		public Database getCurrentDatabase(){
			FacesContext facesContext = FacesContext.getCurrentInstance();
			// The variable is cast directly, so a value of another type bound to this name raises
			// a ClassCastException, which call wraps as an error.
			return (Database)FacesUtil.resolveRequestMapVariable(facesContext,"database");
            
		}
		
		
		public Session getCurrentSession(){
			FacesContext facesContext = FacesContext.getCurrentInstance();
			// Returns null when no session variable is bound; the same direct cast applies as for
			// the database.
			return (Session)FacesUtil.resolveRequestMapVariable(facesContext,"session");
            
		}
		private String getCurrentDirectoryUser(){
			Session s = getCurrentSession();
			try {
				// Takes the first value that the @UserName formula returns; a NotesException gives
				// the empty string instead.
				return (String)s.evaluate("@UserName").firstElement();
			} catch (NotesException e) {
				return "";
			}
		}
		
	}
	/**
	 * Doubles every backslash and returns the input unchanged when it has none, so a\b becomes
	 * a\\b. This matches the backslash escaping that formulaString applies inside quoted strings.
	 */
	public static final String escapeSlashes(String query){
		if(query.indexOf('\\')==-1){
			return query;
		}
		String s="";
		for(int i=0; i<query.length(); i++){
			s+=query.charAt(i);
			if(query.charAt(i)=='\\'){
				s+='\\';
			}
		}
		return s;
	}
	
	//////////////////////////////// @Abstract Functions ////////////////////////////
	public static final String pruneVowels(String text, boolean aExceptFirst)
	{
		// Removes lower-case vowels, y and the listed accented vowels, leaving upper-case letters
		// untouched. When aExceptFirst is true, a vowel is kept at the start of the text or after
		// a kept character that is not a letter, so word-initial vowels survive. "an idea" becomes
		// "an id", or "n d" when the flag is false.
		char currentChar;
		StringBuilder result = new StringBuilder();

		for (int i=0; i<text.length(); i++) {
			currentChar = text.charAt(i);

			if (currentChar == 'a' || currentChar == 'e' || currentChar == 'i' || currentChar == 'o' || currentChar == 'u' || currentChar == 'y' ||
					currentChar == 'à' || currentChar == 'â' || currentChar == 'ä' ||
					currentChar == 'é' || currentChar == 'è' || currentChar == 'ê' || currentChar == 'ë' || 
					currentChar == 'ï' || currentChar == 'î' ||
					currentChar == 'ô' || currentChar == 'ö' ||
					currentChar == 'ù' || currentChar == 'ü' || currentChar == 'û') {
				// Do nothing, remove the vowel
				if (aExceptFirst && i==0) {
					// First character was a vowel, you're supposed to keep it
					result.append(currentChar);
				} else if (aExceptFirst && i>=1 && result.length()>=1) {
					// The check looks at the output built so far, so a vowel that was dropped
					// never counts as the preceding letter.
					char previousChar = result.charAt(result.length()-1);
					if (!Character.isLetter(previousChar)) { 
						// Preceeded by whitespace or something, you're supposed to keep it
						result.append(currentChar);
					}
				}
			} else {
				result.append(currentChar);
			}
		}

		return result.toString();
	}

	// Trim extra spaces from a string
	public static final String pruneSpaces(String text)
	{
		// StringTokenizer's default delimiters are space, tab, newline, carriage return and form
		// feed. So runs of them collapse to one space and leading and trailing whitespace
		// disappears: "  a \t b " becomes "a b".
		StringBuilder result = new StringBuilder();
		StringTokenizer st = new StringTokenizer(text);

		int c =  st.countTokens();
		for(int i=0; i<c; i++) {
			if(i>0) result.append(' ');
			result.append(st.nextToken());
		}

		return result.toString();
	}

	public static final String pruneSpacesAroundPunctuation(String aText)
	{
		// After whitespace is collapsed, a space is dropped when the character kept before it or
		// the character after it is one of the listed punctuation marks, so "a , b" becomes "a,b".
		String spacedText = pruneSpaces(aText);
		StringBuilder trimmedButtSpaced = new StringBuilder();

		for (int i=0; i<spacedText.length(); i++) {

			char currentChar = spacedText.charAt(i);

			if (currentChar != ' ') {
				// No big deal
				trimmedButtSpaced.append(currentChar);
			} else {				
				boolean nextToPunctuationCharInResult = false;
				if (trimmedButtSpaced.length() >= 1) {
					char previousChar = trimmedButtSpaced.charAt(trimmedButtSpaced.length()-1);
					if (previousChar == ',' || previousChar == '.' || previousChar == '?' || previousChar == ';' || previousChar == ':' ||
							previousChar == '!' || previousChar == '/' || previousChar == '-' || previousChar == '=' || previousChar == '"' ||
							previousChar == '\'' || previousChar == '(' || previousChar == ')') {
						nextToPunctuationCharInResult = true;
					}
				}

				boolean nextToPunctuationCharInOrig = false;
				if ((i < spacedText.length() - 1)) {
					char nextChar = spacedText.charAt(i+1);
					if (nextChar == ',' || nextChar == '.' || nextChar == '?' || nextChar == ';' || nextChar == ':' ||
							nextChar == '!' || nextChar == '/' || nextChar == '-' || nextChar == '=' || nextChar == '"' ||
							nextChar == '\'' || nextChar == '(' || nextChar == ')') {
						nextToPunctuationCharInOrig = true;
					}
				}
				if (!nextToPunctuationCharInResult && !nextToPunctuationCharInOrig) {
					trimmedButtSpaced.append(currentChar);
				}
			}
		}

		return trimmedButtSpaced.toString();
	}
}
