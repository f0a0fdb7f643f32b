// Stand-in for the application runtime's directory base (com.ibm.designer.runtime.directory).
package com.ibm.designer.runtime.directory;

import java.util.Map;

/**
 * _getAuthenticatedUser builds the user of each call (groups and roles can differ per request).
 */
public abstract class AbstractDirectoryServer implements DirectoryServer {

	private Map properties;

	protected AbstractDirectoryServer(Map properties) {
		this.properties = properties;
	}

	public DirectoryUser getAuthenticatedUser(String name) throws DirectoryException {
		return _getAuthenticatedUser(name);
	}

	protected abstract DirectoryUser _getAuthenticatedUser(String name) throws DirectoryException;
}
