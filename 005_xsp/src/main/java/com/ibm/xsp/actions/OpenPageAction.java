package com.ibm.xsp.actions;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.actions.document.DocumentAdapter;
import com.ibm.xsp.binding.ActionOutcomeUrl;
import com.ibm.xsp.complex.Parameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;
import javax.faces.el.ValueBinding;

//------------------------------------------------------------------
//  OpenPageAction
//------------------------------------------------------------------
/**
 *  Navigation action to open a page.
 *  
 *  This is both used for the navigation panel and to open documents from the view.
 */
public class OpenPageAction extends AbstractDocumentAction {
	/**
	 * Holds Parameter entries added through addParameter. Once this list exists, the "parameters"
	 * binding is ignored.
	 */
	private List _parameters;
	private String _name;
	private String _target;
	private String _documentId;

	public OpenPageAction() {		
	}
	
	/**
	 * A local list, even an empty one, wins over the "parameters" binding.
	 */
	public List getParameters(){
		if(_parameters!=null){
			return _parameters;
		}
		
		ValueBinding vb = getValueBinding("parameters"); //$NON-NLS-1$
		if(vb!=null) {
			return (List)vb.getValue(getFacesContext());
		}
		return null;
	}
	/**
	 * The list is created lazily on the first call.
	 */
	public void addParameter(Parameter parameter){
		if(_parameters==null){
			_parameters = new ArrayList();
		}
		_parameters.add(parameter);
	}
	
	public String getDocumentId(){
		if(_documentId==null){
			ValueBinding vb = getValueBinding("documentId"); //$NON-NLS-1$
			if(vb!=null) {
				return (String)vb.getValue(getFacesContext());
			}
		}
		return _documentId;
	}
	public void setDocumentId(String documentId){
		_documentId = documentId;
	}
	
	public String getName(){
		if(_name==null){
			ValueBinding vb = getValueBinding("name"); //$NON-NLS-1$
			if(vb!=null) {
				return (String)vb.getValue(getFacesContext());
			}
		}
		return _name;
	}
	public void setName(String name){
		this._name = name;
	}

	public String getTarget(){
		if(_target==null){
			ValueBinding vb = getValueBinding("target"); //$NON-NLS-1$
			if(vb!=null) {
				return (String)vb.getValue(getFacesContext());
			}
		}
		return _target;		
	}
	public void setTarget(String target){
		this._target = target;
	}

	public Object saveState(FacesContext context) {
		Object[] saveState = new Object[5];
		saveState[0] = super.saveState(context);
		saveState[1] = _name;
		saveState[2] = _target;
		saveState[3] = _documentId;
		// The list is saved as is, so its Parameter entries become part of the saved state.
		saveState[4] = _parameters;
		return saveState;
	}

	public void restoreState(FacesContext context, Object value) {
		Object[] saveState = (Object[])value;
		super.restoreState(context,saveState[0]);
		_name = (String)saveState[1];
		_target = (String) saveState[2];
		_documentId = (String) saveState[3];
		_parameters = (List) saveState[4];
	}
		
	//////////////////////////////////////////////////////////////////////
	// Method binding
	//////////////////////////////////////////////////////////////////////
	
	public Object invoke(FacesContext context, Object params[]) throws EvaluationException, MethodNotFoundException {
		DocumentAdapter documentAdapter = getDocumentAdapter(context);
		
		// In a view, the current document id is specified because it depends on the
		// content of the loop. However, for other cases, this picks up the current document
		// id
		String target = getTarget();
		String documentId = null;
		// A document id is only resolved for a non-empty target other than "newDocument". With no
		// explicit documentId, it comes from the adapter using var, for example the current row
		// inside a view.
		if (StringUtil.isNotEmpty(target) && !"newDocument".equals(target)) {
			documentId = getDocumentId();	
			if(StringUtil.isEmpty(documentId)) {
				documentId = documentAdapter.getDocumentId(context,getVar());
			}
		}
		
		// Get the name, and calculate it for a data panel or a current document
		String name = getName();
		// With no page name, the adapter derives the page from the document id, which may be null
		// here.
		if(StringUtil.isEmpty(name)){
			name = documentAdapter.getDocumentPage(context,documentId);
		} else {
			name = normalizePageName(context, name);
		}
		
		// Create the action
		ActionOutcomeUrl outcomeUrl = new ActionOutcomeUrl(context, name);
		
		// Add the target action
		if(StringUtil.isNotEmpty(target)){
			// For example, target "editDocument" with id "ABC" adds action=editDocument and
			// documentId=ABC.
			outcomeUrl.addParameter("action", target); //$NON-NLS-1$
		}
		
		// Add the document id
		if(StringUtil.isNotEmpty(documentId)){
			outcomeUrl.addParameter("documentId", documentId); //$NON-NLS-1$
		}
		
		// Add the custom parameters
		addParameters(context,outcomeUrl);
		
		// Add the specific DB parameters - need to be used for from view action
		documentAdapter.addOpenPageParameters(context, getVar(), outcomeUrl);
				
		// Generate the URL
		return outcomeUrl.getUrl();
	}
	public Class getType(FacesContext context) throws MethodNotFoundException {
    	return Void.class;
	}
	
	
	//////////////////////////////////////////////////////////////////////
	// Local functions
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Utility function that adds the parameters
	 * @param context
	 * @param outcomeUrl
	 */
	private void addParameters( FacesContext context, ActionOutcomeUrl outcomeUrl ) {
		Map requestMap = context.getExternalContext().getRequestMap();
		List parameters = getParameters();
		if (parameters!=null) {
			Parameter parameter = null;
			String name = null;
			String value = null;
			Iterator i = parameters.iterator();
			while (i.hasNext()) {
				parameter = (Parameter)i.next();
				name  = parameter.getName();
				value = parameter.getValue();
				requestMap.put(name, value);	
				outcomeUrl.addParameter(name, value);
			}			
		}
	}
}
