// Stand-in for the application runtime's empty directory (com.ibm.designer.runtime.directory.empty): a user with no groups or roles.
package com.ibm.designer.runtime.directory.empty;

import com.ibm.designer.runtime.directory.AbstractDirectoryServer;
import com.ibm.designer.runtime.directory.DirectoryException;
import com.ibm.designer.runtime.directory.DirectoryUser;
import com.ibm.designer.runtime.directory.EmfDirectoryFactory;

import java.util.Map;

public class EmptyDirectoryServer extends AbstractDirectoryServer {

	public EmptyDirectoryServer(Map properties) {
		super(properties);
	}

	public DirectoryUser _getAuthenticatedUser(String name) throws DirectoryException {
		DirectoryUser u = EmfDirectoryFactory.eINSTANCE.createDirectoryUser();
		u.setName(name);
		u.setFullName(name);
		return u;
	}

	public String getDirectoryType() {
		return "Empty";
	}

	public String getDirectoryAdministrator() {
		return "";
	}

	public String getDirectoryManufacturer() {
		return "";
	}
}
