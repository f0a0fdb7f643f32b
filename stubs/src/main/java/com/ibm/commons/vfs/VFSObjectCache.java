// Stand-in for the outside utility library (com.ibm.commons): objects loaded from files of a virtual file system.
package com.ibm.commons.vfs;

import java.util.HashMap;

/**
 * An object is reloaded when its file's modification date changed since it was loaded.
 */
public class VFSObjectCache {

	public interface ObjectLoader {
		Object loadObject(VFSFile file) throws VFSException;
	}

	private static class Item {
		final Object object;
		final long date;
		Item(Object object, long date) {
			this.object = object;
			this.date = date;
		}
	}

	private final VFS vfs;
	private final HashMap<String,Item> items = new HashMap<String,Item>();

	public VFSObjectCache(VFS vfs) {
		this.vfs = vfs;
	}

	public Object get(String path, ObjectLoader loader) throws VFSException {
		VFSFile file = vfs.getFile(path);
		long date = file.exists() ? file.getLastModificationDate() : -1;
		synchronized(items) {
			Item it = items.get(path);
			if(it!=null && it.date==date) {
				return it.object;
			}
		}
		Object o = loader.loadObject(file);
		synchronized(items) {
			items.put(path, new Item(o, date));
		}
		return o;
	}
}
