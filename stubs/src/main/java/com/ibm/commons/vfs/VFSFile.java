// Stand-in for the outside utility library (com.ibm.commons): a file of a virtual file system.
package com.ibm.commons.vfs;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class VFSFile extends VFSResource {

	protected VFSFile(VFS vfs, String path) {
		super(vfs, path);
	}

	protected abstract InputStream doGetInputStream() throws VFSException;
	protected abstract OutputStream doGetOutputStream(boolean append) throws VFSException;
	protected abstract long doGetSize() throws VFSException;

	public InputStream getBufferedInputStream() throws VFSException {
		return new BufferedInputStream(doGetInputStream());
	}
}
