package com.ibm.xsp.application;

import javax.faces.application.Application;

/**
 * Application of the design-element runtime (pages read from the application's design).
 */
public class DesignerApplicationEx extends ApplicationExImpl {

	/**
	 * Adds no behavior; DesignerApplicationFactoryImpl creates it in place of ApplicationExImpl.
	 */
	public DesignerApplicationEx(Application delegate) {
		super(delegate);
	}
}
