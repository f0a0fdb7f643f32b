/*
 * Chooses the XSPContext implementation from the type of the external context object: a
 * LocalServletContext yields a LocalXSPContext, and any other object yields a ServletXSPContext,
 * each built around the given FacesContext.
 */
package com.ibm.xsp.designer.context;

import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.servlet.local.LocalServletContext;

import javax.faces.context.FacesContext;

public class ServletXSPContextFactory implements XSPContextFactory {
    
    public ServletXSPContextFactory() {
    }

    public XSPContext getXSPContext(FacesContext facesContext) throws FacesExceptionEx {
        Object ctx = facesContext.getExternalContext().getContext();
        if(ctx instanceof LocalServletContext) {
            return new LocalXSPContext(facesContext);
        } else {
            return new ServletXSPContext(facesContext);
        }
    }
}
