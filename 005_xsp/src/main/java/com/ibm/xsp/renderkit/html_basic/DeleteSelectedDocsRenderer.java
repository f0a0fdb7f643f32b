/*
 * Adapts the confirm renderer to actions that delete the selected documents in a view panel. The
 * generated function first checks whether any row checkbox in the named panel is selected. If none
 * is, it shows an alert and returns false. The confirm prompt is added only when the action has a
 * message, and only the event has to be non-empty for script to be generated.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.actions.DeleteSelectedDocumentsAction;
import com.ibm.xsp.component.FacesDataIterator;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JavaScriptUtil;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;

public class DeleteSelectedDocsRenderer extends ConfirmRenderer {
	
	@Override
	protected void addConfirm(FacesContext context, MethodBinding action, StringBuilder buff, String message){
		if(action instanceof DeleteSelectedDocumentsAction){
			DeleteSelectedDocumentsAction deleteAction = (DeleteSelectedDocumentsAction)action;

			String viewId = deleteAction.getView();

			//Get the view panel
			FacesDataIterator viewPanel = getViewPanel(context, viewId);
			// The prompt is shown only when the action's own message is non-empty; message is the
			// same value, passed in by the base class.
			boolean renderConfirmMessage = StringUtil.isNotEmpty(deleteAction.getMessage());
			
			//check if one row is at least selected
			if(null!=viewPanel){
				String noFilesSelectedMessage = deleteAction.getNoFilesSelectedMessage();
					// Only null falls back to the localized resource text, so an empty message set
					// on the action is kept.
					if(noFilesSelectedMessage == null) {
					noFilesSelectedMessage = ResourceHandler.getString("DeleteSelectedDocumentsAction.Pleaseselectoneormoredocumentstod");//$NON-NLS-1$
				}
				
				String viewPanelClientId = ((UIComponent)viewPanel).getClientId(context);
				buff.append("\tif(!XSP.isViewPanelRowSelected(");
				JavaScriptUtil.addString(buff, viewPanelClientId);
				buff.append(", ");
				// Column checkbox suffix passed to XSP.isViewPanelRowSelected together with the
				// panel's client id.
				JavaScriptUtil.addString(buff, "_colcbox");
				buff.append(")){\n");
				buff.append("\t\tXSP.alert(");
				JavaScriptUtil.addMessage(buff, noFilesSelectedMessage);
				buff.append(");\n");
				buff.append("\t\treturn false;\n");
				buff.append("\t}\n");
				
				if(renderConfirmMessage){
					super.addConfirm(context, action, buff, message);
				}
			}
		}
    }
	
	@Override
	protected boolean isParametersValid(String message,String event){
		//DeleteSelectedDocumentsAction doesn't need message
		if(StringUtil.isNotEmpty(event)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Searches the whole view tree from the root; an empty id, a missing root, or a match that is
	 * not a FacesDataIterator all yield null.
	 */
	private FacesDataIterator getViewPanel(FacesContext context,String view){
		if(StringUtil.isEmpty(view)){
			return null;
		}
		
		UIViewRoot viewRoot = context.getViewRoot();
		if(null==viewRoot){
			return null;
		}
		
		//Search for the view panel from the view root
		UIComponent comp = FacesUtil.findChildComponent(viewRoot,view);
		return (comp instanceof FacesDataIterator)?(FacesDataIterator)comp:null;
	}
}
