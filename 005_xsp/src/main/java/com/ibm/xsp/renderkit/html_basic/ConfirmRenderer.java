/*
 * Emits the client-side script for confirm actions and registers it to run on page load. Message,
 * event and script id are taken from either of two confirm action types, and nothing is emitted
 * unless isParametersValid accepts them. For a UIEventHandler, addConfirm is wrapped in a named
 * function that is attached as a query-submit listener on the form. Any other component gets a
 * simple confirm-on-submit script instead. Subclasses change the check and the generated body by
 * overriding isParametersValid and addConfirm.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.actions.AbstractConfirmAction;
import com.ibm.xsp.actions.AbstractDocumentConfirmAction;
import com.ibm.xsp.component.UIEventHandler;
import com.ibm.xsp.render.ActionRenderer;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JavaScriptUtil;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;

public class ConfirmRenderer extends ActionRenderer {
	
	@Override
	public void encodeAction(FacesContext context,UIComponent component,MethodBinding action){
        String script = getConfirmJS(context, component, action);
        // An empty buffer means the parameters were rejected, so no script is registered.
        if(!StringUtil.isEmpty(script)){
            JavaScriptUtil.addScriptOnLoad(script);        	
        }
	}
	
	private String getConfirmJS(FacesContext context,UIComponent component,MethodBinding action){
    	StringBuilder buff = new StringBuilder();
        // A null event makes the overload take the event from the action itself.
        getConfirmJS(context, component, action ,null, buff);
    	
    	return buff.toString();
	}
	
	private void getConfirmJS(FacesContext context,UIComponent component,MethodBinding action,String event,StringBuilder buff){
		String message = null;
		String scriptId = null;
		
        if(action instanceof AbstractConfirmAction){
        	AbstractConfirmAction confirmAction = (AbstractConfirmAction)action;
        	message = confirmAction.getMessage();
        	// An event argument that is not null takes precedence over the action's event.
        	event = (null==event)? confirmAction.getEvent():event;
        	scriptId = confirmAction.getClientId(context);        	
        }else if(action instanceof AbstractDocumentConfirmAction){
        	AbstractDocumentConfirmAction confirmAction = (AbstractDocumentConfirmAction)action;
        	message = confirmAction.getMessage();
        	event = (null==event)? confirmAction.getEvent():event;
        	scriptId = confirmAction.getClientId(context);
        }

    	// For any other action type, message and event stay null, so the default check returns
    	// with the buffer still empty.
    	if(!isParametersValid(message, event)){
    		return;
    	}
    	
    	//get the formId and componentId
        String clientId = component.getClientId(context);
        String formId = FacesUtil.needForm(component).getClientId(context);
    	
        //confirm
    	if(component instanceof UIEventHandler){
	    	// The function name is built from the action's client id plus "_confirm", and the
	    	// returned name is what gets registered as the listener.
	    	String funcName = JavaScriptUtil.startMethodJS2(context, scriptId+"_confirm", buff);
	    	addConfirm(context, action, buff ,message);
	    	JavaScriptUtil.endMethodJS(buff);

            JavaScriptUtil.addQuerySubmitListenerJS(buff, clientId, formId, funcName);
    	}else{
	    	JavaScriptUtil.appendSimpleConfirmSubmitJS(buff, clientId, clientId,FacesUtil.getHiddenFieldId(), formId, event, message);
	    }    	
	}
	
	protected boolean isParametersValid(String message,String event){
		if(StringUtil.isNotEmpty(message) && StringUtil.isNotEmpty(event)){
			return true;
		}
		
		return false;
	}
	
	protected void addConfirm(FacesContext context,MethodBinding action,StringBuilder buff, String message){
        // The generated code returns false when the user declines XSP.confirm, so the rest of the
        // function and the submit do not go ahead.
        buff.append("\tif (!XSP.confirm(");
        JavaScriptUtil.addMessage(buff, message);
        buff.append(")){\n\t\t return false;\n\t}\n");		
	}
}
