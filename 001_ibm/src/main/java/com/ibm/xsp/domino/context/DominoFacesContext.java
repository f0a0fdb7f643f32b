/*
 * Wraps a FacesContext so its external context is a DominoExternalContext, and copies each
 * non-null view root set on it into the current NotesContext when one exists.
 */
package com.ibm.xsp.domino.context;

import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.context.FacesContextExImpl;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

public class DominoFacesContext extends FacesContextExImpl {
    
    public  DominoFacesContext(FacesContext context) {
        super(context);
    }
    
    /**
     * The wrapper reads its URL settings from application properties in its constructor.
     */
    protected ExternalContext createExternalContext(ExternalContext delegate){
        return new DominoExternalContext(delegate);
    }

    @Override
    public void setViewRoot(UIViewRoot viewRoot) {
        super.setViewRoot(viewRoot);
    
        // keep it in the NotesContext as well
        if (viewRoot != null) {
            // The unchecked lookup can return null, and then the copy is skipped.
            NotesContext ctx = NotesContext.getCurrentUnchecked();
            if(ctx!=null) {
                ctx.setCurrentViewRoot( viewRoot ) ;
            }
        }
    }
}
