// Stand-in for the desktop client platform: broker failure.
package com.ibm.rcp.propertybroker.service;

public class PropertyBrokerException extends Exception {
	private static final long serialVersionUID = 1L;

	public PropertyBrokerException(String message) {
		super(message);
	}
}
