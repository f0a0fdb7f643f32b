// Stand-in for the application runtime's user directory (com.ibm.designer.runtime.directory).
package com.ibm.designer.runtime.directory;

/** Answers who the authenticated user is. */
public interface DirectoryServer {
	DirectoryUser getAuthenticatedUser(String name) throws DirectoryException;
	String getDirectoryType();
	String getDirectoryAdministrator();
	String getDirectoryManufacturer();
}
