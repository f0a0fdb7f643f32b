/*
 * Deletes the rows selected in a view control. The action finds the control whose id is given by
 * the view property, takes its data model and, when that model is a TabularDataModel, asks it to
 * delete its selected items. Each property getter prefers a value that was set directly and
 * otherwise evaluates the matching value binding on every call. saveState and restoreState carry
 * the directly set values across requests. A missing control, an unsuitable model or an
 * IOException during deletion each surfaces as an EvaluationExceptionEx with a localized message.
 */
package com.ibm.xsp.actions;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesDataIterator;
import com.ibm.xsp.exception.EvaluationExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.model.TabularDataModel;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;

public class DeleteSelectedDocumentsAction extends AbstractConfirmAction {
	/**
	 * Id of the target view control, which getViewPanel resolves starting from the view root.
	 */
	private String		_view;		// id of the view control
	private String		_noFilesSelectedMessage;
	
	/**
	 * A directly set message takes priority; the binding is consulted only while the field is
	 * null, and its result is not cached.
	 */
	public String getNoFilesSelectedMessage(){
		if(_noFilesSelectedMessage==null){
			ValueBinding vb = getValueBinding("noFilesSelectedMessage"); //$NON-NLS-1$
			if(vb!=null) {
				return (String)vb.getValue(FacesContext.getCurrentInstance());
			}
		}
		return _noFilesSelectedMessage;
	}

	public void setNoFilesSelectedMessage(String noFilesSelectedMessage){
		this._noFilesSelectedMessage=noFilesSelectedMessage;
	}
	
	public String getView(){
		if(_view==null){
			ValueBinding vb = getValueBinding("view"); //$NON-NLS-1$
			if(vb!=null) {
				return (String)vb.getValue(FacesContext.getCurrentInstance());
			}
		}
		return _view;
	}

	public void setView(String view){
		this._view=view;
	}

	/**
	 * Hands this action to encodeAction under RENDER_TYPE, so rendering is keyed on that type
	 * string.
	 */
	public void encodeObject(FacesContext context, UIComponent component) throws IOException {
		encodeAction(context,component,this,RENDER_TYPE);
	}
	
	public Object invoke(FacesContext context, Object[] params) throws EvaluationException, MethodNotFoundException {
		// A null here covers every way getViewPanel can fail: an empty view id, no view root, no
		// component with that id, or a component that is not a FacesDataIterator.
		FacesDataIterator viewPanel = getViewPanel(context);
		if(viewPanel==null) {
			String message = ResourceHandler.getString("DeleteSelectedDocuments.Unabletofindtargetviewcontrol0"); //$NON-NLS-1$
			message = StringUtil.format(message, this.getView());
			throw new EvaluationExceptionEx(message,this);
		}
		
		// Get the model holding the selected documents
		DataModel dataModel = viewPanel.getDataModel();
		// A null model fails this test as well, so it reaches the else branch and the message is
		// formatted with null.
		if(dataModel!=null && dataModel instanceof TabularDataModel) {
			TabularDataModel selectableModel = (TabularDataModel)dataModel;
			try {
				// Delete all the selected documents
				selectableModel.deleteSelectedItems();
				
				return null;
			} catch(IOException ioe) {
				String summary = ResourceHandler.getString("DeleteSelectedDocuments.Unabletoexecutedeleteselecteddocu"); //$NON-NLS-1$
				throw new EvaluationExceptionEx(summary,ioe,this);
			}
		} else {
			String message = ResourceHandler.getString("DeleteSelectedDocuments.Invalidviewcontrolvalue0"); //$NON-NLS-1$
			message = StringUtil.format(message, dataModel);
			throw new EvaluationExceptionEx(message,this);
		}
	}
	
	public Class getType(FacesContext context) throws MethodNotFoundException {
    	return Void.class;
	}

	public Object saveState(FacesContext context) {
		// Slot order 0 to 2 must match restoreState exactly; slot 0 holds the superclass state.
		Object[] state = new Object[3];
		state[0] = super.saveState(context);
		state[1] = _view;
		state[2] = _noFilesSelectedMessage;
		return state;
	}

	public void restoreState(FacesContext context, Object value) {
		Object state[] = (Object[])value;
		super.restoreState(context, state[0]);
		_view = (String)state[1];
		_noFilesSelectedMessage = (String)state[2];
	}
	
	
	
	
	
	//////////////////////////////////////////////////////////////////////
	// Implementation
	//////////////////////////////////////////////////////////////////////
	
	public static final String RENDER_TYPE = "com.ibm.xsp.actions.DeleteSelectedDocuments";
	
	private FacesDataIterator getViewPanel(FacesContext context) {
		// Check for a specified target object
		String id = getView();
		// A null or empty id returns null before any lookup, so invoke reports it as an unknown
		// control.
		if(StringUtil.isEmpty(id)) {
			return null;
		}
			
		// Find the target
		UIViewRoot viewRoot = context.getViewRoot();
		if(viewRoot == null) {
			return null;
		}
			
		// Scan the view for the target component
		UIComponent comp = FacesUtil.findChildComponent( viewRoot, id);
		// Example: if view names a plain panel, the lookup finds that panel but this line returns
		// null because it is not a FacesDataIterator.
		return comp instanceof FacesDataIterator ? (FacesDataIterator)comp : null;
	}
}
