/*
 * Replaces the XML content of the action's current document with the value property, which may be
 * a DOM Document or any object whose toString gives XML. A null value or a missing document ends
 * the call with no change. When the target is itself a DOM Document, the value is first applied to
 * it through DOMUtil. In every case the DocumentAdapter then receives a DOM built from the value.
 * XML errors are rethrown as an EvaluationExceptionEx that names the value.
 */
package com.ibm.xsp.actions;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.xml.DOMUtil;
import com.ibm.commons.xml.XMLException;
import com.ibm.xsp.actions.document.DocumentAdapter;
import com.ibm.xsp.exception.EvaluationExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;
import javax.faces.el.ValueBinding;

import org.w3c.dom.Document;

//------------------------------------------------------------------
//  SetDocumentAction
//------------------------------------------------------------------
/**
 * Action that sets the XML content of a document.
 */
public class SetDocumentAction extends AbstractDocumentAction {
	/**
	 * Holds a directly set value; while it is null, getValue evaluates the value binding on each
	 * call instead.
	 */
	private Object	_value;		// value to set

	public Object getValue(){
		if(_value==null){
			ValueBinding vb = getValueBinding("value"); //$NON-NLS-1$
			if(vb!=null) {
				return vb.getValue(FacesContext.getCurrentInstance());
			}
		}
		return _value;		
	}

	public void setValue(Object value){
		this._value=value;
	}
	
    public Object saveState(FacesContext context) {
    	// Slot 0 is the superclass state and slot 1 the value; restoreState reads them in the same
    	// order.
    	Object[] s = new Object[2];
        s[0] =  super.saveState(context);
        s[1] =  _value;
        return s;
    }

    public void restoreState(FacesContext context, Object state) {
    	Object[] s = (Object[])state;
		super.restoreState(context, s[0]);
		_value = s[1];
    }

    //////////////////////////////////////////////////////////////////////////
	// Method binding function
	//////////////////////////////////////////////////////////////////////////

	public Object invoke(FacesContext context, Object params[]) throws EvaluationException, MethodNotFoundException {
		Object value = getValue();
		if(value==null){
			return null;
		}
		Object document = getDocument(context);
		if(document==null){
			return null;
		}
		// Example: a string value on a DOM target is parsed into it here by setXMLString, and then
		// parsed again below for the adapter.
		if(document instanceof Document){
			try{
				if(value instanceof Document){
					DOMUtil.setDocument((Document)value,(Document)document);
				}else{
					DOMUtil.setXMLString((Document)document,value.toString());
				}
			}catch(Exception e){
				String message = ResourceHandler.getString("SetDocument.Unabletosetdocumentvalue0"); //$NON-NLS-1$
				message = StringUtil.format(message, value);
				throw new EvaluationExceptionEx(message,this);
			}
		}
		
		DocumentAdapter documentAdapter = getDocumentAdapter(context);
		if(value instanceof Document){
			documentAdapter.setDocument( context, document, (Document)value );
		}else{
			try{
				// An empty string yields a new empty DOM from createDocument() rather than a parse
				// error.
				if(StringUtil.isEmpty(value.toString())) {
					documentAdapter.setDocument(context, document, DOMUtil.createDocument());
				} else {
					documentAdapter.setDocument(context, document, DOMUtil.createDocument(value.toString()));
				}
			}catch(XMLException xe){
				String message = ResourceHandler.getString("SetDocumentAction.Unabletosetdocumentvalue0"); //$NON-NLS-1$
				message = StringUtil.format(message, value);
				throw new EvaluationExceptionEx(message,xe,this);
			}
		}
		return null;
	}

	public Class getType(FacesContext context) throws MethodNotFoundException {
    	return Void.class;
	}
}
