/*
 * Adapts an NSF component module to the designer runtime's Application type. The module's class
 * loader serves as both the application loader and the services loader. A class counts as an
 * application class only when that loader's dynamic class loader loaded it. Signer rights for a
 * signed resource are applied to the NotesContext bound to the calling thread, and the directory
 * server is built on first request.
 */
package com.ibm.domino.xsp.module.nsf.runtime;

import com.ibm.designer.runtime.Application;
import com.ibm.designer.runtime.directory.DirectoryServer;
import com.ibm.domino.xsp.module.nsf.ModuleClassLoader;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

public final class NotesApplication extends Application {
	
	private ModuleClassLoader moduleClassLoader;
	private DirectoryServer directoryServer;
	
	public NotesApplication(NSFComponentModule module) {
		super( new NotesExecutionContext(module) );
		// The cast requires the module to hand back a ModuleClassLoader; any other loader type
		// throws ClassCastException here.
		this.moduleClassLoader = (ModuleClassLoader)module.getModuleClassLoader();
	}
	@Override
	public ClassLoader getClassLoader() {
		return moduleClassLoader;
	}
	@Override
	public boolean isApplicationClass(final Class<?> clazz){
		// Runs privileged because Class.getClassLoader needs a permission check when a security
		// manager is installed, and the calling code may lack it.
		return (Boolean)AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				ClassLoader cl = clazz.getClassLoader();
				if(cl==moduleClassLoader.getDynamicClassLoader()){
					return true;
				}
				return false;
			}
		});
	}
	@Override
	public DirectoryServer getDirectoryServer() {
		if(directoryServer==null){
			// Built on first call with no properties, then reused for the life of this
			// application.
			directoryServer = new NotesDirectory(null);
		}
		return directoryServer;
	}

	@Override
	protected ClassLoader getClassLoaderForServices() {
		return moduleClassLoader;
	}
	@Override
	public AccessControlContext getAccessControlContext() {
		// With no security manager there is no context to return, so callers receive null.
		if(System.getSecurityManager()!=null) {
			return moduleClassLoader.getAccessControlContext();
		}
		return null;
	}
	@Override
	public void setSecurity(String signedNFSResourceName) {
		NotesContext ctx = NotesContext.getCurrent();
		if(ctx!=null && signedNFSResourceName!=null){
			// Names ending in ".class" set signer rights; every other resource name is treated as
			// a library. Nothing happens without a current context or with a null name.
			if(signedNFSResourceName.endsWith(".class")) {
		        ctx.setSignerSessionRights(signedNFSResourceName);  
			}
			else {
		        ctx.setLibrarySignerSessionRights(signedNFSResourceName);                 
			}
		}	
	}
}
