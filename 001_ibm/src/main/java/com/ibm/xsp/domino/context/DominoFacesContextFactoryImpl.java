/*
 * Each FacesContext made by a delegate factory is wrapped in a DominoFacesContext. The no-argument
 * constructor looks up the delegate under the "faces-context-factory" key. The other constructor
 * takes the delegate as given, but when it is a FacesContextFactoryImpl it uses that object's own
 * delegate instead, so that layer is not wrapped again.
 */
package com.ibm.xsp.domino.context;

import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.context.FacesContextFactoryImpl;
import com.ibm.xsp.util.Delegation;

import javax.faces.FacesException;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.Lifecycle;

/**
 * Creates Domino specific instance of FacesContext.
 * Get the delegate FacesContextFactory to create a standard FacesContext 
 * instance and then creates Domino specific instance.
 */
public class DominoFacesContextFactoryImpl extends FacesContextFactory {
    
    private FacesContextFactory _delegate; // delegate FacesContextFactory
    
    public DominoFacesContextFactoryImpl() {
        try {
            // Any exception from the lookup is rethrown as FacesExceptionEx, so construction fails
            // rather than leaving _delegate null.
            _delegate = (FacesContextFactory)Delegation.getImplementation("faces-context-factory");
        } catch(Exception e) {
            throw new FacesExceptionEx(e);
        }
    }
    
    public DominoFacesContextFactoryImpl(FacesContextFactory delegate) {
        _delegate = delegate;
        if(_delegate instanceof FacesContextFactoryImpl) {
            // Only one level is unwrapped: getDelegate is called once and its result is used as
            // returned.
            _delegate = ((FacesContextFactoryImpl)_delegate).getDelegate();
        }
    }
    
    @Override
    public FacesContext getFacesContext(Object context, Object request, Object response, Lifecycle lifecycle) throws FacesException {
        // The delegate builds the standard context first, and the Domino context is built around
        // it, so every call returns a new wrapper.
        FacesContext facesContext = _delegate.getFacesContext(context, request, response, lifecycle);
        return new DominoFacesContext(facesContext);
    }
}
