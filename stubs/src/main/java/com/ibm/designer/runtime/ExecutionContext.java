// Stand-in for the application runtime's execution context (com.ibm.designer.runtime): where an application's design resources are read.
package com.ibm.designer.runtime;

import com.ibm.commons.vfs.VFS;

import java.io.InputStream;

/**
 * The place an Application reads its resources from (for example WEB-INF/xsp.properties).
 */
public abstract class ExecutionContext {

	/** The resource content, or null when it does not exist. */
	public abstract InputStream getResourceAsStream(String name);

	/** The application's resources as a file system. */
	public abstract VFS getVFS();
}
