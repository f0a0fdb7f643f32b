// Stand-in for the outside utility library (com.ibm.commons): a file or folder of a virtual file system.
package com.ibm.commons.vfs;

import java.io.File;
import java.util.List;

/**
 * The public operations check nothing themselves; each calls the do* hook of the implementation.
 */
public abstract class VFSResource {

	private final VFS vfs;
	private final String path;

	protected VFSResource(VFS vfs, String path) {
		this.vfs = vfs;
		this.path = path;
	}
	public VFS getVFS() {
		return vfs;
	}
	public String getPath() {
		return path;
	}

	public abstract Object getPeer();
	protected abstract File doGetSystemFile();
	protected abstract boolean doExists() throws VFSException;
	protected abstract boolean doIsReadOnly() throws VFSException;
	protected abstract long doGetLastModificationDate() throws VFSException;
	protected abstract void doSetLastModificationDate(long date) throws VFSException;
	protected abstract List doDelete() throws VFSException;
	protected abstract String doRename(String newPath) throws VFSException;

	public boolean exists() throws VFSException {
		return doExists();
	}
	public long getLastModificationDate() throws VFSException {
		return doGetLastModificationDate();
	}
}
