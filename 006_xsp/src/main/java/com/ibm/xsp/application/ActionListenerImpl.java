package com.ibm.xsp.application;

import com.ibm.xsp.component.FacesNavigationBehaviour;
import com.ibm.xsp.component.FacesSaveBehaviour;
import com.ibm.xsp.component.UIViewRootEx;

import javax.faces.component.ActionSource;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.faces.event.ActionListener;

/**
 * Action listener of the applications (named in core-faces-config.xml): runs the action of a
 * command. Its result, whatever its type (a script may give a boolean), goes to the save and
 * navigation behaviours of the command; only a string is an outcome to navigate by.
 */
public class ActionListenerImpl implements ActionListener {

	public void processAction(ActionEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		UIComponent source = event.getComponent();
		MethodBinding action = ((ActionSource)source).getAction();
		Object result = action!=null ? action.invoke(context, null) : null;
		if(source instanceof FacesSaveBehaviour && ((FacesSaveBehaviour)source).doSave(context, event, result)) {
			((UIViewRootEx)context.getViewRoot()).save();
		}
		if(!(source instanceof FacesNavigationBehaviour) || ((FacesNavigationBehaviour)source).doNavigation(context, event, result)) {
			String outcome = result instanceof String ? (String)result : null;
			context.getApplication().getNavigationHandler().handleNavigation(context, action!=null ? action.getExpressionString() : null, outcome);
		}
		context.renderResponse();
	}
}
