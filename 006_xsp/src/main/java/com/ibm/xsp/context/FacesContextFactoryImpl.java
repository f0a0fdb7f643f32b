/*
 * Wraps each faces context made by the underlying JSF factory in a FacesContextExImpl, whose
 * constructor makes the wrapper the thread's current context.
 */
package com.ibm.xsp.context;

import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.util.Delegation;

import javax.faces.FacesException;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.Lifecycle;

/**
 * Creates the runtime faces context around the one of the JSF implementation.
 */
public class FacesContextFactoryImpl extends FacesContextFactory {

	private FacesContextFactory _delegate;

	public FacesContextFactoryImpl() {
		try {
			// Looks up the delegate factory by the name "faces-context-factory"; any lookup
			// failure is rethrown as a FacesExceptionEx.
			_delegate = (FacesContextFactory)Delegation.getImplementation("faces-context-factory"); //$NON-NLS-1$
		} catch(Exception e) {
			throw new FacesExceptionEx(e);
		}
	}

	public FacesContextFactoryImpl(FacesContextFactory delegate) {
		this._delegate = delegate;
	}

	public FacesContextFactory getDelegate() {
		return _delegate;
	}

	@Override
	public FacesContext getFacesContext(Object context, Object request, Object response, Lifecycle lifecycle) throws FacesException {
		FacesContext facesContext = _delegate.getFacesContext(context, request, response, lifecycle);
		return new FacesContextExImpl(facesContext);
	}
}
