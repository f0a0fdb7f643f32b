/*
 * Wraps the delegate factory's JSF application in an ApplicationEx, built on the first
 * getApplication call and reused until setApplication replaces it. Subclasses pick the wrapper
 * type by overriding createApplication.
 */
package com.ibm.xsp.application;

import javax.faces.application.Application;
import javax.faces.application.ApplicationFactory;

/**
 * Application factory (named in core-faces-config.xml) wrapping the JSF application in the
 * runtime one.
 */
public class ApplicationFactoryImpl extends ApplicationFactory {

	private final ApplicationFactory _delegate;
	private Application _application;

	public ApplicationFactoryImpl(ApplicationFactory delegate) {
		// Handed another instance of this class, it takes that one's delegate instead, so one
		// wrapper never wraps another.
		this._delegate = delegate instanceof ApplicationFactoryImpl ? ((ApplicationFactoryImpl)delegate)._delegate : delegate;
	}

	protected ApplicationEx createApplication(Application delegate) {
		return new ApplicationExImpl(delegate);
	}

	@Override
	public synchronized Application getApplication() {
		if(_application==null) {
			_application = createApplication(_delegate.getApplication());
		}
		return _application;
	}

	@Override
	public synchronized void setApplication(Application application) {
		_application = application;
	}
}
