/*
 * Exposes two Java model types to the JavaScript engine as script objects named NotesXspDocument
 * and NotesXspViewEntry. For each type, a lazily built, shared method map binds script method
 * names to function objects that each carry an integer index. The wrapper class, the constructor
 * object and the function objects all find that map through the same static getter. When script
 * calls a method, the function object casts the receiver back to its Java type, picks an overload
 * by argument count and type, converts the arguments, invokes the Java method and wraps the result
 * as a script value. register installs one wrapper factory per Java class and the two constructor
 * objects in the context's registry, and it does so only on its first call.
 */
package com.ibm.xsp.script;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.engine.IExecutionContext;
import com.ibm.jscript.std.ErrorObject;
import com.ibm.jscript.types.FBSDefaultObject;
import com.ibm.jscript.types.FBSNull;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSUndefined;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;
import com.ibm.jscript.types.GeneratedWrapperObject;
import com.ibm.jscript.types.IWrapperFactory;
import com.ibm.jscript.types.Registry;
import com.ibm.xsp.model.domino.wrapped.AbstractDominoViewEntry;

import java.util.Vector;

/**
 * Holds only static members and nested classes, so it serves as a holder for the two bindings and
 * the one-time registration.
 */
public class WrapperDominoEx {

	/**
	 * Cached method map for NotesXspDocument, shared by every wrapper, constructor and function
	 * object of that type, and by every JSContext, because it is static. It is built with the
	 * context of the first caller and reused for all later calls.
	 */
	private static GeneratedWrapperObject.MethodMap	methodMap_DominoDocument;

	/**
	 * Returns the shared map, building it on first use. The entries are created with the cx passed
	 * here, so the first caller's context goes into every function object, and later callers get
	 * that same map whatever context they pass.
	 */
	private static GeneratedWrapperObject.MethodMap getMap_DominoDocument(JSContext cx){
        // Checking once outside the lock lets calls after the first skip synchronization. The
        // second check inside the lock stops two threads that both saw null from each building a
        // map.
        if(methodMap_DominoDocument==null){
        	synchronized(WrapperDominoEx.class){
        		if(methodMap_DominoDocument==null){
        			// The map is tied to the wrapped Java class. Each entry's index must equal the
        			// matching case number in both switches of fct_DominoDocument, or a script
        			// call runs a different Java method than its name suggests.
        			GeneratedWrapperObject.MethodMap jc = new GeneratedWrapperObject.MethodMap(cx,com.ibm.xsp.model.domino.wrapped.DominoDocument.class,null);
        			// The indexes run from 0 to 27 with no gaps, one per script-visible method.
        			// Adding a method means adding a put here, a case in getCallParameters and a
        			// case in call, all with the same index.
        			jc.put("getAttachmentAsJson",  	            	new fct_DominoDocument(cx,"getAttachmentAsJson",0));
        			jc.put("getAttachmentAsXML",                	new fct_DominoDocument(cx,"getAttachmentAsXML",1));    
        			jc.put("getAttachmentList",                 	new fct_DominoDocument(cx,"getAttachmentList",2));
        			jc.put("getDocument",                       	new fct_DominoDocument(cx,"getDocument",3));
        			jc.put("getFieldAsJson",                    	new fct_DominoDocument(cx,"getFieldAsJson",4));
        			jc.put("getFieldAsXml",                     	new fct_DominoDocument(cx,"getFieldAsXml",5));
        			jc.put("getForm",                           	new fct_DominoDocument(cx,"getForm",6));
        			jc.put("getItemValue",                      	new fct_DominoDocument(cx,"getItemValue",7));
        			jc.put("getItemValueArray",                 	new fct_DominoDocument(cx,"getItemValueArray",8));
        			jc.put("getItemValueDate",                  	new fct_DominoDocument(cx,"getItemValueDate",9));
        			jc.put("getItemValueDateTime",              	new fct_DominoDocument(cx,"getItemValueDateTime",10));
        			jc.put("getItemValueDouble",                	new fct_DominoDocument(cx,"getItemValueDouble",11));
        			jc.put("getItemValueInteger",               	new fct_DominoDocument(cx,"getItemValueInteger",12));
        			jc.put("getItemValueString",                	new fct_DominoDocument(cx,"getItemValueString",13));
        			jc.put("getNoteID",                         	new fct_DominoDocument(cx,"getNoteID",14));
        			jc.put("getParentDatabase",                 	new fct_DominoDocument(cx,"getParentDatabase",15));
        			jc.put("getParentId",                       	new fct_DominoDocument(cx,"getParentId",16));
        			jc.put("getValue",                          	new fct_DominoDocument(cx,"getValue",17));
        			jc.put("hasItem",                           	new fct_DominoDocument(cx,"hasItem",18));
        			jc.put("isEditable",                        	new fct_DominoDocument(cx,"isEditable",19));
        			jc.put("isNewNote",                         	new fct_DominoDocument(cx,"isNewNote",20));
        			jc.put("isResponse",                        	new fct_DominoDocument(cx,"isResponse",21));
        			jc.put("removeAllAttachments",              	new fct_DominoDocument(cx,"removeAllAttachments",22));
        			jc.put("removeAttachment",                  	new fct_DominoDocument(cx,"removeAttachment",23));
        			jc.put("removeItem",                        	new fct_DominoDocument(cx,"removeItem",24));
        			// Index 25 sends replaceItemValue to the branch that takes a string name and
        			// an arbitrary value and returns undefined.
        			jc.put("replaceItemValue",                     	new fct_DominoDocument(cx,"replaceItemValue",25));
        			jc.put("save",                              	new fct_DominoDocument(cx,"save",26));
        			jc.put("setValue",                          	new fct_DominoDocument(cx,"setValue",27));		

        			// The field is set only after every put has run, so a caller that checks it
        			// inside the lock never gets a map that is only partly filled.
        			methodMap_DominoDocument = jc;
        		}
        	}
        }
        return methodMap_DominoDocument;		
	}

	/**
	 * The script-side object built around one DominoDocument instance. Method lookups on it go
	 * through the shared map, and the type name it passes to the superclass matches the
	 * constructor property and the names used in error messages.
	 */
	public static final class _DominoDocument extends GeneratedWrapperObject {
        public _DominoDocument(JSContext cx, Object wrappedObject) {
        	super(cx,wrappedObject,"NotesXspDocument");
        }
        /**
         * Delegates to the static getter, so each wrapper instance shares one map instead of
         * building its own.
         */
        public GeneratedWrapperObject.MethodMap getMethodMap(){
        	return WrapperDominoEx.getMap_DominoDocument(getJSContext());
        }
        public Class<?> getWrappedClass(){
        	return com.ibm.xsp.model.domino.wrapped.DominoDocument.class;
        }
        public String getTypeAsString(){
            return "NotesXspDocument";
        }
    }
	/**
	 * Constructor object that register publishes as the NotesXspDocument property. It resolves
	 * methods through the same map and class as the wrapper instances.
	 */
	private static final class ctor_DominoDocument extends GeneratedWrapperObject.EmptyConstructor {
		private ctor_DominoDocument(JSContext cx){
			super(cx,"NotesXspDocument");
		}
        protected GeneratedWrapperObject.MethodMap getMethodMap(){
        	return WrapperDominoEx.getMap_DominoDocument(getJSContext());
        }
        protected Class<?> getWrappedClass() {
        	return com.ibm.xsp.model.domino.wrapped.DominoDocument.class;
        }
	}

	/**
	 * One instance exists per script method. The index passed at construction chooses the branch
	 * in both getCallParameters and call.
	 */
	@SuppressWarnings("deprecation")
	private static final class fct_DominoDocument extends GeneratedWrapperObject.Function {
		private fct_DominoDocument(JSContext cx, String label, int index) {
			super(cx,label,index);
		}
		protected GeneratedWrapperObject.MethodMap getMethodMap(){
			return WrapperDominoEx.getMap_DominoDocument(getJSContext());
		}
		protected Class<?> getWrappedClass() {
			return com.ibm.xsp.model.domino.wrapped.DominoDocument.class;
		}
		/**
		 * Returns the signature strings for this index, one string per accepted overload. They are
		 * listed in the same order in which call tests its argument counts. For example, index 3
		 * lists the no-argument form first and then the boolean form, just as call checks size 0
		 * before size 1.
		 */
		protected String[] getCallParameters(){
			switch(index){
				case 0:		return new String[]{"*(fieldName:TattachmentName:TreadOnly:Z):W"};
				case 1:		return new String[]{"*(fieldName:TattachmentName:TreadOnly:Z):Lorg.w3c.dom.Document;"};
				case 2:		return new String[]{"(fieldName:T):Ljava.util.List;"};
				case 3:		return new String[]{"():Llotus.domino.Document;","(applyChanges:Z):Llotus.domino.Document;"};
				case 4:		return new String[]{"*(fieldName:TreadOnly:Z):W","*(fieldName:T):W"};
				case 5:		return new String[]{"*(fieldName:TreadOnly:Z):Lorg.w3c.dom.Document;","*(fieldName:T):Lorg.w3c.dom.Document;"};
				case 6:		return new String[]{"():T"};
				case 7:		return new String[]{"(name:T):Ljava.util.Vector;"};
				case 8:		return new String[]{"(name:T):Lcom.ibm.jscript.std.ArrayObject;"};
				case 9:		return new String[]{"(name:T):Y"};
				case 10:	return new String[]{"(name:T):Llotus.domino.DateTime;"};
				case 11:	return new String[]{"(name:T):D"};
				case 12:	return new String[]{"(name:T):I"};
				case 13:	return new String[]{"(name:T):T"};
				case 14:	return new String[]{"():T"};
				case 15:	return new String[]{"():Llotus.domino.Database;"};
				case 16:	return new String[]{"():T"};
				case 17:	return new String[]{"(fieldName:W):W"};
				case 18:	return new String[]{"(fieldName:T):Z"};
				case 19:	return new String[]{"():Z"};
				case 20:	return new String[]{"():Z"};
				case 21:	return new String[]{"():Z"};
				case 22:	return new String[]{"(fieldName:T):V"};
				case 23:	return new String[]{"(fieldName:TattachmentName:T):Z"};
				case 24:	return new String[]{"(fieldName:T):V"};
				case 25:	return new String[]{"(fieldName:Tvalue:W):V"};
				case 26:	return new String[]{"():Z"};
				case 27:	return new String[]{"(fieldName:Wvalue:W):V"};
				// Indexes that are not in the table fall back to the superclass.
				default:	return super.getCallParameters();
			}
		}
	    /**
	     * The receiver is unwrapped to the Java object. If it is null, or if no branch's
	     * count-and-type check matches the arguments, the switch ends in a break and control
	     * reaches the final throw, which reports that no usable call form was found.
	     */
	    public FBSValue call(IExecutionContext cx, FBSValueVector args, FBSObject call_obj) throws InterpretException{
	    	com.ibm.xsp.model.domino.wrapped.DominoDocument obj = (com.ibm.xsp.model.domino.wrapped.DominoDocument)call_obj.toJavaObject(null);
	    	try{
		    	switch(index){
					// canCall has to accept the script arguments for the listed Java types before
					// any conversion is done. A wrong count or a rejected type falls through to
					// the break, not to an exception from the conversion.
					case 0:		if(obj!=null && args.size()==3 && canCall(args,String.class,String.class,boolean.class))	{
											// A script null becomes a Java null. Any other value,
											// including non-strings, is turned into text with
											// stringValue, so a number argument reaches the Java
											// method as its string form.
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											String a1 = args.getFBSValue(1)==FBSNull.nullValue?null:args.getFBSValue(1).stringValue();
											// Boolean parameters have no null check and are read
											// straight from booleanValue.
											boolean a2 = args.getFBSValue(2).booleanValue();
											return FBSUtility.wrap(getJSContext(),obj.getAttachmentAsJson(a0,a1,a2));
									}
									break;
					case 1:		if(obj!=null && args.size()==3 && canCall(args,String.class,String.class,boolean.class))	{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											String a1 = args.getFBSValue(1)==FBSNull.nullValue?null:args.getFBSValue(1).stringValue();
											boolean a2 = args.getFBSValue(2).booleanValue();
											return FBSUtility.wrap(getJSContext(),obj.getAttachmentAsXML(a0,a1,a2));
									}
									break;
					case 2:		if(obj!=null && args.size()==1 && canCall(args,String.class))	{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.getAttachmentList(a0));
									}
									break;
					// getDocument has two overloads, chosen by argument count. getDocument() runs
					// the no-argument form, getDocument(true) runs the boolean form, and a single
					// argument that canCall rejects reaches the break and then the final error.
					case 3:		if(obj!=null){
										if(args.size()==0)	return FBSUtility.wrap(getJSContext(),obj.getDocument());	else
										if(args.size()==1 && canCall(args,boolean.class))	{
											boolean a0 = args.getFBSValue(0).booleanValue();
											return FBSUtility.wrap(getJSContext(),obj.getDocument(a0));
										}
									}
									break;
					// For getFieldAsJson, the two-argument form is tried before the one-argument
					// form. Because each test checks an exact size, the order does not change
					// which overload is picked.
					case 4:		if(obj!=null){
										if(args.size()==2 && canCall(args,String.class,boolean.class)){
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											boolean a1 = args.getFBSValue(1).booleanValue();
											return FBSUtility.wrap(getJSContext(),obj.getFieldAsJson(a0,a1));
										} else
										if(args.size()==1 && canCall(args,String.class))	{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.getFieldAsJson(a0));
										}
									}
									break;
					case 5:		if(obj!=null){
										if(args.size()==2 && canCall(args,String.class,boolean.class))	{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											boolean a1 = args.getFBSValue(1).booleanValue();
											return FBSUtility.wrap(getJSContext(),obj.getFieldAsXml(a0,a1));
										} else
										if(args.size()==1 && canCall(args,String.class))	{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.getFieldAsXml(a0));
										}
									}
									break;
					// Methods that take no arguments accept only an empty argument list. Calling
					// getForm with any argument skips the branch and ends in the no-matching-call
					// error.
					case 6:		if(obj!=null && args.size()==0)														return FBSUtility.wrap(getJSContext(), obj.getForm());
									break;
					case 7:		if(obj!=null && args.size()==1 && canCall(args,String.class))				{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.getItemValue(a0));
									}
									break;
					case 8:		if(obj!=null && args.size()==1 && canCall(args,String.class))				{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.getItemValueArray(a0));
									}
									break;
					case 9:		if(obj!=null && args.size()==1 && canCall(args,String.class))				{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.getItemValueDate(a0));
									}
									break;
					case 10:	if(obj!=null && args.size()==1 && canCall(args,String.class))				{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.getItemValueDateTime(a0));
									}
									break;
					case 11:	if(obj!=null && args.size()==1 && canCall(args,String.class))				{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.getItemValueDouble(a0));
									}
									break;
					case 12:	if(obj!=null && args.size()==1 && canCall(args,String.class))				{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.getItemValueInteger(a0));
									}
									break;
					case 13:	if(obj!=null && args.size()==1 && canCall(args,String.class))				{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.getItemValueString(a0));
									}
									break;
					case 14:	if(obj!=null && args.size()==0)														return FBSUtility.wrap(getJSContext(), obj.getNoteID());
									break;
					case 15:	if(obj!=null && args.size()==0)														return FBSUtility.wrap(getJSContext(), obj.getParentDatabase());
									break;
					case 16:	if(obj!=null && args.size()==0)														return FBSUtility.wrap(getJSContext(), obj.getParentId());
									break;
					// The argument is declared as Object, so it is converted with toJavaObject
					// instead of the null-to-string mapping used for String parameters.
					case 17:	if(obj!=null && args.size()==1 && canCall(args,Object.class))				{
											Object a0 = args.getFBSValue(0).toJavaObject(Object.class);
											return FBSUtility.wrap(getJSContext(),obj.getValue(a0));
									}
									break;
					case 18:	if(obj!=null && args.size()==1 && canCall(args,String.class))				{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.hasItem(a0));
									}
									break;
					case 19:	if(obj!=null && args.size()==0)														return FBSUtility.wrap(getJSContext(), obj.isEditable());
									break;
					case 20:	if(obj!=null && args.size()==0)														return FBSUtility.wrap(getJSContext(), obj.isNewNote());
									break;
					case 21:	if(obj!=null && args.size()==0)														return FBSUtility.wrap(getJSContext(), obj.isResponse());
									break;
					case 22:	if(obj!=null && args.size()==1 && canCall(args,String.class))				{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											// Void Java methods return the script undefined value,
											// because there is no result to wrap.
											obj.removeAllAttachments(a0);
											return FBSUndefined.undefinedValue;
									}
									break;
					case 23:	if(obj!=null && args.size()==2 && canCall(args,String.class,String.class))	{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											String a1 = args.getFBSValue(1)==FBSNull.nullValue?null:args.getFBSValue(1).stringValue();
											return FBSUtility.wrap(getJSContext(),obj.removeAttachment(a0,a1));
									}
									break;
					case 24:	if(obj!=null && args.size()==1 && canCall(args,String.class))				{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											obj.removeItem(a0);
											return FBSUndefined.undefinedValue;
									}
									break;
					// The item name follows the usual String null mapping. The value can be any
					// script value and is converted to a Java object, so it is passed through as
					// whatever Java type toJavaObject produces.
					case 25:	if(obj!=null && args.size()==2 && canCall(args,String.class,Object.class))	{
											String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
											Object a1 = args.getFBSValue(1).toJavaObject(Object.class);
											obj.replaceItemValue(a0,a1);
											return FBSUndefined.undefinedValue;
									}
									break;
					// The boolean that save returns is wrapped as a script value, so script can
					// test whether the save succeeded.
					case 26:	if(obj!=null && args.size()==0)														return FBSUtility.wrap(getJSContext(), obj.save());
									break;
					// Both the field and the value are converted as plain objects, so setValue
					// accepts non-string field arguments, unlike the String-typed methods above.
					case 27:	if(obj!=null && args.size()==2 && canCall(args,Object.class,Object.class))	{
											Object a0 = args.getFBSValue(0).toJavaObject(Object.class);
											Object a1 = args.getFBSValue(1).toJavaObject(Object.class);
											obj.setValue(a0,a1);
											return FBSUndefined.undefinedValue;
									}
									break;
				}
	    	}catch(Exception ex){    		
	    		// An InterpretException raised during conversion or by the called method is passed
	    		// on unchanged, so script-level errors keep their original form.
	    		if(ex instanceof InterpretException)	throw (InterpretException)ex;
	    		// Any other exception becomes a script TypeError. Its message joins a shared
	    		// template with the Java exception's message, and its arguments carry the type
	    		// name and a description of the attempted call built from args.
	    		throw new InterpretException(ex, ErrorObject.TypeErrorObject.create(cx.getJSContext(), GeneratedWrapperObject.STRING_3 + "\n" + ex.getMessage(), new Object[]{ "NotesXspDocument", getFunctionString(args) }));
	    	}
	    	// Reached only when no branch matched, which covers a null receiver, a wrong argument
	    	// count, a rejected argument type or an index with no case. It uses a different shared
	    	// template and has no underlying cause.
	    	throw new InterpretException(null, ErrorObject.TypeErrorObject.create(cx.getJSContext(), GeneratedWrapperObject.STRING_4, new Object[]{ "NotesXspDocument", getFunctionString(args) }));
		}
	}

	/**
	 * Cached method map for NotesXspViewEntry. It follows the same lazy, lock-guarded pattern as
	 * the document map.
	 */
	private static GeneratedWrapperObject.MethodMap	methodMap_AbstractDominoViewEntry;

	private static GeneratedWrapperObject.MethodMap getMap_AbstractDominoViewEntry(JSContext cx){
        if(methodMap_AbstractDominoViewEntry==null){
        	synchronized(WrapperDominoEx.class){
        		if(methodMap_AbstractDominoViewEntry==null){
        			// Indexes 0 to 33 must line up with the cases in fct_AbstractDominoViewEntry.
        			// The map is keyed on the abstract base class, so the same entries serve every
        			// subclass that register routes here.
        			GeneratedWrapperObject.MethodMap jc = new GeneratedWrapperObject.MethodMap(cx,com.ibm.xsp.model.domino.wrapped.AbstractDominoViewEntry.class,null);
        			jc.put("getChildCount", new fct_AbstractDominoViewEntry(cx,"getChildCount",0));
        			jc.put("getColumnIndentLevel", new fct_AbstractDominoViewEntry(cx,"getColumnIndentLevel",1));
        			jc.put("getColumnValue", new fct_AbstractDominoViewEntry(cx,"getColumnValue",2));
        			jc.put("getColumnValues", new fct_AbstractDominoViewEntry(cx,"getColumnValues",3));
        			jc.put("getDescendantCount", new fct_AbstractDominoViewEntry(cx,"getDescendantCount",4));
        			jc.put("getDocument", new fct_AbstractDominoViewEntry(cx,"getDocument",5));
        			jc.put("getFTSearchScore", new fct_AbstractDominoViewEntry(cx,"getFTSearchScore",6));
        			jc.put("getId", new fct_AbstractDominoViewEntry(cx,"getId",7));
        			jc.put("getIndentLevel", new fct_AbstractDominoViewEntry(cx,"getIndentLevel",8));
        			jc.put("getJavaColumnValues", new fct_AbstractDominoViewEntry(cx,"getJavaColumnValues",9));
        			jc.put("getNavigatorPosition", new fct_AbstractDominoViewEntry(cx,"getNavigatorPosition",10));
        			jc.put("getNoteID", new fct_AbstractDominoViewEntry(cx,"getNoteID",11));
        			jc.put("getOpenPageURL", new fct_AbstractDominoViewEntry(cx,"getOpenPageURL",12));
        			jc.put("getParent", new fct_AbstractDominoViewEntry(cx,"getParent",13));
        			jc.put("getPosition", new fct_AbstractDominoViewEntry(cx,"getPosition",14));
        			jc.put("getRead", new fct_AbstractDominoViewEntry(cx,"getRead",15));
        			jc.put("getResponseCount", new fct_AbstractDominoViewEntry(cx,"getResponseCount",16));
        			jc.put("getResponseLevel", new fct_AbstractDominoViewEntry(cx,"getResponseLevel",17));
        			jc.put("getSiblingCount", new fct_AbstractDominoViewEntry(cx,"getSiblingCount",18));
        			jc.put("getUniversalID", new fct_AbstractDominoViewEntry(cx,"getUniversalID",19));
        			jc.put("isCategory", new fct_AbstractDominoViewEntry(cx,"isCategory",20));
        			jc.put("isConflict", new fct_AbstractDominoViewEntry(cx,"isConflict",21));
        			jc.put("isDocument", new fct_AbstractDominoViewEntry(cx,"isDocument",22));
        			jc.put("isExpanded", new fct_AbstractDominoViewEntry(cx,"isExpanded",23));
        			jc.put("isPreferJavaDates", new fct_AbstractDominoViewEntry(cx,"isPreferJavaDates",24));
        			jc.put("isSelected", new fct_AbstractDominoViewEntry(cx,"isSelected",25));
        			jc.put("isTotal", new fct_AbstractDominoViewEntry(cx,"isTotal",26));
        			jc.put("isValid", new fct_AbstractDominoViewEntry(cx,"isValid",27));
        			jc.put("recycle", new fct_AbstractDominoViewEntry(cx,"recycle",28));
        			jc.put("setExpanded", new fct_AbstractDominoViewEntry(cx,"setExpanded",29));
        			jc.put("setPreferJavaDates", new fct_AbstractDominoViewEntry(cx,"setPreferJavaDates",30));
        			jc.put("setSelected", new fct_AbstractDominoViewEntry(cx,"setSelected",31));
        			jc.put("toggleExpanded", new fct_AbstractDominoViewEntry(cx,"toggleExpanded",32));
        			// Mapping toString explicitly makes a script call to toString go to the
        			// wrapped Java object's toString through index 33.
        			jc.put("toString", new fct_AbstractDominoViewEntry(cx,"toString",33));

        			methodMap_AbstractDominoViewEntry = jc;
        		}
        	}
        }
        return methodMap_AbstractDominoViewEntry;		
	}

	/**
	 * The script wrapper for one view entry. It reports the NotesXspViewEntry type name and the
	 * abstract base class as the wrapped class.
	 */
	public static final class _AbstractDominoViewEntry extends GeneratedWrapperObject {
        public _AbstractDominoViewEntry(JSContext cx, Object wrappedObject) {
        	super(cx,wrappedObject,"NotesXspViewEntry");
        }
        public GeneratedWrapperObject.MethodMap getMethodMap(){
        	return WrapperDominoEx.getMap_AbstractDominoViewEntry(getJSContext());
        }
        public Class<?> getWrappedClass(){
        	return AbstractDominoViewEntry.class;
        }
        public String getTypeAsString(){
            return "NotesXspViewEntry";
        }
    }
	/**
	 * Constructor object published as the NotesXspViewEntry property. It shares the entry map and
	 * class with the wrapper instances.
	 */
	private static final class ctor_AbstractDominoViewEntry extends GeneratedWrapperObject.EmptyConstructor {
		private ctor_AbstractDominoViewEntry(JSContext cx){
			super(cx,"NotesXspViewEntry");
		}
        protected GeneratedWrapperObject.MethodMap getMethodMap(){
        	return WrapperDominoEx.getMap_AbstractDominoViewEntry(getJSContext());
        }
        protected Class<?> getWrappedClass() {
        	return AbstractDominoViewEntry.class;
        }
	}

	/**
	 * Function object for view-entry methods. As with the document functions, its index must agree
	 * with the put in getMap_AbstractDominoViewEntry.
	 */
	@SuppressWarnings("deprecation")
	private static final class fct_AbstractDominoViewEntry extends GeneratedWrapperObject.Function {
		private fct_AbstractDominoViewEntry(JSContext cx, String label, int index) {
			super(cx,label,index);
		}
		protected GeneratedWrapperObject.MethodMap getMethodMap(){
			return WrapperDominoEx.getMap_AbstractDominoViewEntry(getJSContext());
		}
		protected Class<?> getWrappedClass() {
			return AbstractDominoViewEntry.class;
		}
		/**
		 * Signature strings per index, one per overload, listed in the order call tests them. For
		 * example, index 14 lists the one-argument form before the no-argument form, and index 15
		 * lists them the other way round, each matching its branch below.
		 */
		protected String[] getCallParameters(){
			switch(index){
				case 0:		return new String[]{"():I"};
				case 1:		return new String[]{"():I"};
				case 2:		return new String[]{"(name:T):W"};
				case 3:		return new String[]{"():Ljava.util.Vector;"};
				case 4:		return new String[]{"():I"};
				case 5:		return new String[]{"():Llotus.domino.Document;"};
				case 6:		return new String[]{"():I"};
				case 7:		return new String[]{"*d():T"};
				case 8:		return new String[]{"():I"};
				case 9:		return new String[]{"():Ljava.util.Vector;"};
				case 10:	return new String[]{"():T"};
				case 11:	return new String[]{"():T"};
				case 12:	return new String[]{"(pageName:TreadOnly:Z):T"};
				case 13:	return new String[]{"():W"};
				case 14:	return new String[]{"(arg0:C):T","():T"};
				case 15:	return new String[]{"():Z","(arg0:T):Z"};
				case 16:	return new String[]{"*d():I"};
				case 17:	return new String[]{"*d():I"};
				case 18:	return new String[]{"():I"};
				case 19:	return new String[]{"():T"};
				case 20:	return new String[]{"():Z"};
				case 21:	return new String[]{"():Z"};
				case 22:	return new String[]{"():Z"};
				case 23:	return new String[]{"():Z"};
				case 24:	return new String[]{"():Z"};
				case 25:	return new String[]{"():Z"};
				case 26:	return new String[]{"():Z"};
				case 27:	return new String[]{"():Z"};
				case 28:	return new String[]{"():V","(arg0:Ljava.util.Vector;):V"};
				case 29:	return new String[]{"(expanded:Z):V"};
				case 30:	return new String[]{"(javaDate:Z):V"};
				case 31:	return new String[]{"(selected:Z):V"};
				case 32:	return new String[]{"():V"};
				case 33:	return new String[]{"():T"};
					default:
					return super.getCallParameters();
			}
		}
	    @SuppressWarnings("unchecked")
		public FBSValue call(IExecutionContext cx, FBSValueVector args, FBSObject call_obj) throws InterpretException{
	    	AbstractDominoViewEntry obj = (AbstractDominoViewEntry)call_obj.toJavaObject(null);
	    	try{
		    	switch(index){
				// Most entries here are zero-argument getters. Each one runs only when the
				// argument list is empty, and its Java return value is wrapped for script.
				case 0:		if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getChildCount());
							break;
				case 1:		if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getColumnIndentLevel());
							break;
				case 2:		if(obj!=null && args.size()==1 && canCall(args,String.class))																			{
										String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
										return FBSUtility.wrap(getJSContext(),obj.getColumnValue(a0));
								}
							break;
				case 3:		if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getColumnValues());
							break;
				case 4:		if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getDescendantCount());
							break;
				case 5:		if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getDocument());
							break;
				case 6:		if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getFTSearchScore());
							break;
				case 7:		if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getId());
							break;
				case 8:		if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getIndentLevel());
							break;
				case 9:		if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getJavaColumnValues());
							break;
				case 10:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getNavigatorPosition());
							break;
				case 11:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getNoteID());
							break;
				// getOpenPageURL needs exactly a string and a boolean. The page name maps a script
				// null to Java null, and the flag is read with booleanValue.
				case 12:	if(obj!=null && args.size()==2 && canCall(args,String.class,boolean.class))																			{
										String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
										boolean a1 = args.getFBSValue(1).booleanValue();
										return FBSUtility.wrap(getJSContext(),obj.getOpenPageURL(a0,a1));
								}
							break;
				case 13:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getParent());
							break;
				// getPosition is overloaded on a single character. The first argument is turned to
				// text and its first char is used, so getPosition(".") passes '.' and
				// getPosition("ab") passes 'a'. An empty string makes charAt throw, and the catch
				// below turns that into a script TypeError.
				case 14:	if(obj!=null){
									if(args.size()==1 && canCall(args,char.class))									{
										char a0 = args.getFBSValue(0).stringValue().charAt(0);
										return FBSUtility.wrap(getJSContext(),obj.getPosition(a0));
									} else
									if(args.size()==0)												return FBSUtility.wrap(getJSContext(), obj.getPosition());
								}
							break;
				// getRead with no arguments and getRead with one string are chosen by exact
				// argument count. Any other count falls through to the final error.
				case 15:	if(obj!=null){
									if(args.size()==0)												return FBSUtility.wrap(getJSContext(), obj.getRead());
									else if(args.size()==1 && canCall(args,String.class))	{
										String a0 = args.getFBSValue(0)==FBSNull.nullValue?null:args.getFBSValue(0).stringValue();
										return FBSUtility.wrap(getJSContext(),obj.getRead(a0));
									}
								}
							break;
				case 16:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getResponseCount());
							break;
				case 17:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getResponseLevel());
							break;
				case 18:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getSiblingCount());
							break;
				case 19:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.getUniversalID());
							break;
				case 20:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.isCategory());
							break;
				case 21:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.isConflict());
							break;
				case 22:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.isDocument());
							break;
				case 23:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.isExpanded());
							break;
				case 24:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.isPreferJavaDates());
							break;
				case 25:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.isSelected());
							break;
				case 26:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.isTotal());
							break;
				case 27:	if(obj!=null && args.size()==0)																														return FBSUtility.wrap(getJSContext(), obj.isValid());
							break;
				// recycle with no arguments acts on the entry itself. The one-argument form
				// converts the script value to a Vector and passes it to the Java overload. Both
				// forms return undefined.
				case 28:	if(obj!=null){
									if(args.size()==0)								{ obj.recycle();	return FBSUndefined.undefinedValue; }   else
									if(args.size()==1 && canCall(args,Vector.class))	{ obj.recycle((Vector)args.getFBSValue(0).toJavaObject(Vector.class));	return FBSUndefined.undefinedValue; }
								}
							break;
				// setExpanded, setPreferJavaDates and setSelected each take exactly one argument
				// read with booleanValue and return undefined.
				case 29:	if(obj!=null && args.size()==1 && canCall(args,boolean.class))																						{
										boolean a0 = args.getFBSValue(0).booleanValue();
										obj.setExpanded(a0);
										return FBSUndefined.undefinedValue;
								}
							break;
				case 30:	if(obj!=null && args.size()==1 && canCall(args,boolean.class))																						{
										boolean a0 = args.getFBSValue(0).booleanValue();
										obj.setPreferJavaDates(a0);
										return FBSUndefined.undefinedValue;
								}
							break;
				case 31:	if(obj!=null && args.size()==1 && canCall(args,boolean.class))																						{
										boolean a0 = args.getFBSValue(0).booleanValue();
										obj.setSelected(a0);
										return FBSUndefined.undefinedValue;
								}
							break;
				// toggleExpanded takes no arguments and returns undefined, so script gets no
				// indication of the new state from this call.
				case 32:	if(obj!=null && args.size()==0)											{ obj.toggleExpanded();	return FBSUndefined.undefinedValue; }
							break;
				// The string from the Java toString is wrapped and returned as the script result.
				case 33:	if(obj!=null && args.size()==0)																								{
										FBSValue ret_val = FBSUtility.wrap(getJSContext(),obj.toString());
										return ret_val;
								}
							break;
				}
	    	}catch(Exception ex){    		
	    		// As in the document function, InterpretException passes through unchanged and
	    		// other exceptions are wrapped with the NotesXspViewEntry type name.
	    		if(ex instanceof InterpretException)	throw (InterpretException)ex;
	    		throw new InterpretException(ex, ErrorObject.TypeErrorObject.create(cx.getJSContext(), GeneratedWrapperObject.STRING_3 + "\n" + ex.getMessage(), new Object[]{ "NotesXspViewEntry", getFunctionString(args) }));
	    	}
	    	// The no-matching-call error, raised when the receiver is null or the arguments fit no
	    	// overload for this index.
	    	throw new InterpretException(null, ErrorObject.TypeErrorObject.create(cx.getJSContext(), GeneratedWrapperObject.STRING_4, new Object[]{ "NotesXspViewEntry", getFunctionString(args) }));
		}
	}

	/**
	 * Links a registered Java class to its binding through idx. Index 0 selects the document
	 * binding and index 1 the view-entry binding. register builds exactly one factory of each.
	 */
	private static class WrapperFactory implements IWrapperFactory {
		private WrapperFactory(int idx) {
			this.idx = idx;
		}
		/**
		 * Chooses the binding for both methods below. Only 0 and 1 are ever passed in by register.
		 */
		private int idx;
		/**
		 * Gives the registry the same shared map that the wrappers use, so lookups match whether
		 * they start from the factory or from a wrapper instance.
		 */
		public com.ibm.jscript.types.GeneratedWrapperObject.MethodMap getMethodMap(JSContext cx) {
			switch(idx){
				case 0:		return WrapperDominoEx.getMap_DominoDocument(cx);
				case 1:		return WrapperDominoEx.getMap_AbstractDominoViewEntry(cx);
				default:	throw new IllegalStateException("Internal script error");
			}
		}
		/**
		 * Creates a new script wrapper around the given Java object each time it is called.
		 */
		public com.ibm.jscript.types.GeneratedWrapperObject wrap(JSContext cx, Object wrappedObject){
			switch(idx){
				case 0:		return new _DominoDocument(cx,wrappedObject);
				case 1:		return new _AbstractDominoViewEntry(cx,wrappedObject);
				default:	throw new IllegalStateException("Internal script error");
			}
		}
	}

	/**
	 * Static, so it applies process-wide and is not kept per context. A second call to register,
	 * even with a different JSContext, returns at once without touching that context's registry.
	 */
	private static boolean registered = false;

    /**
     * Registers the package, then one wrapper factory per Java class, then the two named
     * constructor properties on the registry object. The wrappers are registered before the
     * properties are created, but every step runs inside a single try.
     */
    public static void register(JSContext cx){
        if(registered)  return;
        // The flag is set before the try, so if any step below throws, registration is not
        // attempted again on later calls.
        registered = true;
        // Any Throwable from the registry steps is caught and discarded. A failure partway through
        // leaves the steps already done in place, and the caller is not told.
        try{
        	Registry registry = cx.getRegistry();
        	registry.registerPackage("XSP", 7340032);
            // Java DominoDocument values met by the engine are wrapped through factory 0, which
            // produces _DominoDocument objects.
            registry.registerWrapper(com.ibm.xsp.model.domino.wrapped.DominoDocument.class, new WrapperFactory(0));
            // Keyed on the abstract base class, so view-entry values of its subclasses are handled
            // by factory 1, provided the registry matches them through that class.
            registry.registerWrapper(AbstractDominoViewEntry.class, new WrapperFactory(1));
			// The registry object holds the global names that script code can refer to.
			FBSDefaultObject reg = registry.getRegistryObject();

			// Creates the NotesXspDocument and NotesXspViewEntry properties, each holding its
			// constructor object, both with the same attribute value.
			reg.createProperty("NotesXspDocument",7340033,new ctor_DominoDocument(cx));
			reg.createProperty("NotesXspViewEntry",7340033,new ctor_AbstractDominoViewEntry(cx));

        }catch(Throwable err){  }
    }

}
