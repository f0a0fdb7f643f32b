/*
 * Makes the factory build a DesignerApplicationEx, keeping the base class's lazy creation and
 * delegate unwrapping.
 */
package com.ibm.xsp.application;

import javax.faces.application.Application;
import javax.faces.application.ApplicationFactory;

/**
 * Application factory named in designer-faces-config.xml.
 */
public class DesignerApplicationFactoryImpl extends ApplicationFactoryImpl {

	public DesignerApplicationFactoryImpl(ApplicationFactory delegate) {
		super(delegate);
	}

	@Override
	protected ApplicationEx createApplication(Application delegate) {
		return new DesignerApplicationEx(delegate);
	}
}
