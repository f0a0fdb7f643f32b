// Stand-in for the outside utility library (com.ibm.commons): a virtual file system.
package com.ibm.commons.vfs;

import java.util.List;

/**
 * Files and folders are made by the implementation's factory hooks; the hooks for listings,
 * entries and folders are implemented by file systems, the library only reads files here.
 */
public abstract class VFS {

	private boolean entryCache = true;

	/** A listed file or folder with its modification date. */
	protected static class Entry {
		private final VFS parent;
		private final VFSResource resource;
		private final long date;

		protected Entry(VFS parent, VFSResource resource, long date) {
			this.parent = parent;
			this.resource = resource;
			this.date = date;
		}
	}
	protected static class FileEntry extends Entry {
		protected FileEntry(VFS parent, VFSFile file, long date) {
			super(parent, file, date);
		}
	}
	protected static class FolderEntry extends Entry {
		protected FolderEntry(VFS parent, VFSFolder folder, long date) {
			super(parent, folder, date);
		}
	}

	/**
	 * Whether folder listings may be kept between reads.
	 */
	public void setEntryCache(boolean entryCache) {
		this.entryCache = entryCache;
	}

	public VFSFile getFile(String path) {
		return doCreateVFSFile(path);
	}

	/**
	 * Whether the resource is visible in listings; all are here.
	 */
	protected boolean isAccepted(VFSResource resource) {
		return true;
	}

	protected abstract void doClose();
	protected abstract boolean doIsReadonly() throws VFSException;
	protected abstract boolean doExists() throws VFSException;
	protected abstract VFSFile doCreateVFSFile(String path);
	protected abstract VFSFolder doCreateVFSFolder(String path);
	protected abstract FileEntry doCreateFileEntry(VFSFile file);
	protected abstract FolderEntry doCreateFolderEntry(VFSFolder folder);
	protected abstract void doReadEntries(VFS parent, String folderPath, List list);
	protected abstract void doReadResources(String folderPath, List list, VFSFilter.IFilter filter);
}
