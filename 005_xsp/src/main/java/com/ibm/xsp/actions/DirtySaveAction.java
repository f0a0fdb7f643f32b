/*
 * Saves the view's dirty data sources and then, unless the request asked for a file save, ends the
 * current request processing through FacesContextEx.closeProcess. The view root is cast to
 * UIViewRootEx and saved first. If that save fails, the call returns null and processing carries
 * on. Any exception along the way is rethrown as an EvaluationExceptionEx with the data source
 * save message.
 */
package com.ibm.xsp.actions;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.exception.EvaluationExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;

//------------------------------------------------------------------
//  DirtySaveAction
//------------------------------------------------------------------
/**
 * Save dirty data sources action
 */
public class DirtySaveAction extends MethodBindingEx{

    /**
     * Value of the $$xspsubmitvalue request parameter that marks a file-save submit; when it
     * matches, invoke returns after saving without closing the process.
     */
    public static final String FILE_SAVE_COMMAND = "$$xsp:file-save$$";

	public Object saveState(FacesContext context) {
		Object[] state = new Object[1];						
		state[0] = super.saveState(context);
		return state;
	}
	public void restoreState(FacesContext context, Object value) {
		Object[] values = (Object[])value;
		super.restoreState(context,values[0]);
	}

	public Object invoke( FacesContext context, Object[] params ) throws EvaluationException, MethodNotFoundException {
		try {
			UIViewRootEx viewRoot = (UIViewRootEx)context.getViewRoot();
			if(viewRoot==null) {
				return null;
			}

			// Save the view
			if (!viewRoot.save(false)) {
				// The save returned false, so nothing further happens and closeProcess is not
				// called.
				return null;
			}

            FacesContextEx fcex = (FacesContextEx)context;
            if (fcex == null) {
                return null;
            }
            // The submit value may be missing from the request
            Object value = fcex.getExternalContext().getRequestParameterMap().get("$$xspsubmitvalue");
            String szValue = value != null ? value.toString() : null;
            // A missing or empty parameter falls through to closeProcess, as does any value other
            // than FILE_SAVE_COMMAND.
            if ( StringUtil.isNotEmpty(szValue)  ) {
                if (szValue.equals(FILE_SAVE_COMMAND)){
                    return null;
                }
            }

            // End the JSF process unless a file save was requested
            fcex.closeProcess(3, true);
		}catch(Exception e){
			throw new EvaluationExceptionEx(ResourceHandler.getString("SaveAction.Errorwhilesavingdatasources"),e,this); //$NON-NLS-1$
		}
		
		return null;
	}

	public Class getType( FacesContext context ) throws MethodNotFoundException {
		return String.class;
	}
}
