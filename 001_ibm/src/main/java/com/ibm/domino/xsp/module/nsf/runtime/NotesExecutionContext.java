package com.ibm.domino.xsp.module.nsf.runtime;

import com.ibm.commons.vfs.VFS;
import com.ibm.designer.runtime.ExecutionContext;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;

import java.io.InputStream;

/**
 * Execution context of an NSF application: its design resources are read from the module's
 * runtime file system.
 */
public class NotesExecutionContext extends ExecutionContext {

	private NSFComponentModule module;
	private VFS vfs;

	public NotesExecutionContext(NSFComponentModule module) {
		this.module = module;
	}

	public NSFComponentModule getModule() {
		return module;
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return module.getResourceAsStream(name);
	}

	/**
	 * Lazily creates one NotesVFS per context. It is synchronized so that concurrent first calls
	 * share a single instance instead of each building its own.
	 */
	@Override
	public synchronized VFS getVFS() {
		if(vfs==null) {
			vfs = new NotesVFS(module);
		}
		return vfs;
	}
}
