package com.ibm.xsp.application;

import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.component.FacesNavigationBehaviour;
import com.ibm.xsp.component.FacesSaveBehaviour;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.ExternalContextEx;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;

import javax.faces.application.ViewHandler;
import javax.faces.component.ActionSource;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;
import javax.faces.event.ActionListener;

/**
 * Action listener of the applications (named in core-faces-config.xml): runs the action of a
 * command. Its result, whatever its type (a script may give a boolean), goes to the save and
 * navigation behaviours of the command; only a string is an outcome to navigate by, and a page URL
 * (the outcome of an action opening a page) opens that page.
 */
public class ActionListenerImpl implements ActionListener {

	public void processAction(ActionEvent event) {
		FacesContext context = FacesContext.getCurrentInstance();
		UIComponent source = event.getComponent();
		// The event source must be an ActionSource. With no action, the result is null.
		MethodBinding action = ((ActionSource)source).getAction();
		Object result = action!=null ? action.invoke(context, null) : null;
		// The behaviour gets the raw result, which may be a boolean from a script, before any
		// check for a string.
		if(source instanceof FacesSaveBehaviour && ((FacesSaveBehaviour)source).doSave(context, event, result)) {
			((UIViewRootEx)context.getViewRoot()).save();
		}
		// Navigation runs when the command has no navigation behaviour, or when its behaviour
		// allows it for this result.
		if(!(source instanceof FacesNavigationBehaviour) || ((FacesNavigationBehaviour)source).doNavigation(context, event, result)) {
			String outcome = result instanceof String ? (String)result : null;
			if(outcome!=null && (outcome.startsWith("/") || outcome.indexOf(':')>=0)) { //$NON-NLS-1$
				openPage(context, outcome);
			} else {
				context.getApplication().getNavigationHandler().handleNavigation(context, action!=null ? action.getExpressionString() : null, outcome);
			}
		}
		// Always called, so the response is rendered right after the action, whether the view is
		// new or the same.
		context.renderResponse();
	}

	/**
	 * Opens the page of a URL ("/page.xsp?action=editDocument&documentId=...", or a full URL): the
	 * browser is sent there, unless the request's parameters turn redirects off (a widget frame);
	 * then the page's new view answers this request, which takes the URL's parameters.
	 */
	private static void openPage(FacesContext context, String url) {
		int q = url.indexOf('?');
		String viewId = q>=0 ? url.substring(0, q) : url;
		// With "/page.xsp?a=1&b=2": the viewId is "/page.xsp" and the query is "?a=1&b=2", kept
		// with its "?" so it can be appended to the action URL.
		String query = q>=0 ? url.substring(q) : ""; //$NON-NLS-1$
		ViewHandler vh = context.getApplication().getViewHandler();
		try {
			// A full URL is redirected to as is, without going through the view handler.
			if(url.indexOf(':')>=0) {
				context.getExternalContext().redirect(url);
			} else if(FacesUtil.getRequestParameters(context).isRedirect()) {
				context.getExternalContext().redirect(context.getExternalContext().encodeActionURL(vh.getActionURL(context, viewId)+query));
			} else {
				((ExternalContextEx)context.getExternalContext()).changeParameters(query);
				UIViewRoot root = vh.createView(context, viewId);
				((UIViewRootEx)root).setRequestUrl(vh.getActionURL(context, viewId)+query);
				context.setViewRoot(root);
			}
		} catch(IOException e) {
			throw new FacesExceptionEx(e);
		}
	}
}
