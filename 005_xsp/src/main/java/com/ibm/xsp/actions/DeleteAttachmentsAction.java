package com.ibm.xsp.actions;

import com.ibm.xsp.actions.document.DocumentAdapter;
import com.ibm.xsp.component.UIFileDownload;
import com.ibm.xsp.exception.EvaluationExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.model.FileDownloadValue;
import com.ibm.xsp.util.TypedUtil;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;
import javax.faces.el.ValueBinding;

/**
 * Addition action to delete the attachments from a document.
 */
public class DeleteAttachmentsAction extends AbstractDocumentConfirmAction {
	private String		_names;		// list of attachments to delete
	private boolean		_deleteAll;	// used to delete all the attachments
	/**
	 * Tracks whether setDeleteAll was called, so an explicit false still wins over the "deleteAll"
	 * binding.
	 */
	private boolean		_deleteAll_set;

	/**
	 * A value set locally wins. Otherwise the "deleteAll" binding is used, and false is returned
	 * when there is no binding or it yields null.
	 */
	public boolean isDeleteAll(){
		if(_deleteAll_set){
			return _deleteAll;
		}
		ValueBinding vb = getValueBinding("deleteAll"); //$NON-NLS-1$
		if(vb!=null) {
			Object value = vb.getValue(getFacesContext());
			if(value!=null) {
				return (Boolean)value;
			}
		}
		return false;
	}
	public void setDeleteAll(boolean deleteAll){
		this._deleteAll = deleteAll;
		this._deleteAll_set= true;
	}
	
	/**
	 * A local value wins. Otherwise the "names" binding is used, or null when there is none.
	 */
	public String getNames(){
		if(_names==null){
			ValueBinding vb = getValueBinding("names"); //$NON-NLS-1$
			if(vb!=null) {
				return (String)vb.getValue(getFacesContext());
			}
		}
		return _names;
	}

	public void setNames(String names){
		this._names=names;
	}
	

	//////////////////////////////////////////////////////////////////////////
	// Method binding function
	//////////////////////////////////////////////////////////////////////////

	public Class getType(FacesContext context) throws MethodNotFoundException {
    	return Void.class;
	}

	public Object invoke(FacesContext context, Object params[]) throws EvaluationException, MethodNotFoundException {
    	try {
			UIComponent comp = getComponent();
			// There is a hack handler in the file:download case
			//
			// In some cases, if the user wants to call the file download action
			// at the same time as the delete, he should set a var to be able to retrieve the 
			// delete download value.
			if(comp instanceof UIFileDownload) {
				FileDownloadValue val = ((UIFileDownload)comp).getCurrentFileDownloadValue();
				if(val!=null) {
					// Save the value in a request variable
					String var = comp.getId()+"_fileDownloadValue";
					setVar(var);	
					TypedUtil.getRequestMap(context.getExternalContext()).put(var,val.getValue());
				}
			}
			Object document = getDocument(context);
			// With no current document, nothing is deleted and null is returned.
			if(document!=null) {
				DocumentAdapter documentAdapter = getDocumentAdapter(context);
				documentAdapter.deleteAttachments(context,document,getNames(),isDeleteAll());
			}
    		return null;
    	} catch(Exception e) {
    		// Any failure, including from the request variable step, is wrapped in one evaluation
    		// error.
    		throw new EvaluationExceptionEx(ResourceHandler.getString("DeleteAttachmentsAction.Errorwhiledeletingattachment"), e, this);
    	}
	}

	public Object saveState(FacesContext context) {
		// Slot order must match restoreState.
		Object[] state = new Object[4];
		state[0] = super.saveState(context);
		state[1] = _names;
		state[2] = _deleteAll;
		state[3] = _deleteAll_set;
		return state;
	}

	public void restoreState(FacesContext context, Object value) {
		Object[] state = (Object[])value;
		super.restoreState(context, state[0]);
		_names = (String)state[1];
		_deleteAll = (Boolean)state[2];
		_deleteAll_set = (Boolean)state[3];
	}
}
