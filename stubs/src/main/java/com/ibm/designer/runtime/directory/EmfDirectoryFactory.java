// Stand-in for the application runtime's directory object factory (com.ibm.designer.runtime.directory).
package com.ibm.designer.runtime.directory;

public class EmfDirectoryFactory {
	public static final EmfDirectoryFactory eINSTANCE = new EmfDirectoryFactory();

	public DirectoryUser createDirectoryUser() {
		return new DirectoryUser();
	}
}
