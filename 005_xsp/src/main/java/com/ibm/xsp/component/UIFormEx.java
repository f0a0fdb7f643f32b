package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JavaScriptUtil;

import javax.faces.component.NamingContainer;
import javax.faces.component.UIForm;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Form of a page; the view creates one around its content when the page has none.
 * A post sent on leaving a modified page names the form's save handler ($$xspsubmitid
 * "form:saveActionEventHandler"): the view adds it for the decoding that queues its action.
 */
public class UIFormEx extends UIForm {

	@Override
	public void processDecodes(FacesContext context) {
		UIViewRoot root = context.getViewRoot();
		// True only under UIViewRootEx2 when the posted id names this form's save handler, e.g.
		// "form:saveActionEventHandler".
		boolean save = root instanceof UIViewRootEx2 && StringUtil.equals(FacesUtil.getHiddenFieldValue(context), getClientId(context)+NamingContainer.SEPARATOR_CHAR+JavaScriptUtil.SAVEACTIONEVENTHANDLER_ID);
		if(save) {
			((UIViewRootEx2)root).addModifiedSaveAction(this);
		}
		super.processDecodes(context);
		// The form is removed once its children are decoded, so the view holds it only during this
		// decoding.
		if(save) {
			((UIViewRootEx2)root).removeModifiedSaveAction(this);
		}
	}
}
