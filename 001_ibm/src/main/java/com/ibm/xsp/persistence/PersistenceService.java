package com.ibm.xsp.persistence;

import java.io.File;
import java.io.IOException;

/**
 * Stores content (uploaded files, embedded images) on disk for the time of a session:
 * &lt;root&gt;/&lt;sessionId&gt;/&lt;folder&gt;/&lt;name&gt;.
 */
public class PersistenceService {

	private File root;

	public PersistenceService(File root) {
		this.root = root;
	}

	public File getRoot() {
		return root;
	}

	/** The content of that name, created (folders included) when written to. */
	public PersistedContent createPersistedContent(String sessionId, String folder, String name) throws IOException {
		File dir = getFolder(sessionId, folder);
		if(!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder "+dir);
		}
		File f = new File(dir, checkName(name));
		return new PersistedContent(this, sessionId, folder, name, f);
	}

	/** The stored content, or null when there is none. */
	public PersistedContent getPersistedContent(String sessionId, String folder, String name) throws IOException {
		File f = new File(getFolder(sessionId, folder), checkName(name));
		if(!f.isFile()) {
			return null;
		}
		return new PersistedContent(this, sessionId, folder, name, f);
	}

	public void deleteFolder(String sessionId, String folder) throws IOException {
		delete(getFolder(sessionId, folder));
	}

	/** Removes everything stored for the session (when it ends). */
	public void deleteSession(String sessionId) throws IOException {
		delete(new File(root, checkName(sessionId)));
	}

	private File getFolder(String sessionId, String folder) throws IOException {
		File dir = new File(root, checkName(sessionId));
		if(folder!=null && folder.length()>0) {
			String[] parts = folder.replace('\\','/').split("/");
			for(int i=0; i<parts.length; i++) {
				if(parts[i].length()>0) {
					dir = new File(dir, checkName(parts[i]));
				}
			}
		}
		return dir;
	}

	/** A path part may not leave its folder. */
	private static String checkName(String name) throws IOException {
		if(name==null || name.length()==0 || name.equals(".") || name.equals("..") || name.indexOf('/')>=0 || name.indexOf('\\')>=0) {
			throw new IOException("Invalid name: "+name);
		}
		return name;
	}

	private static void delete(File f) throws IOException {
		if(f.isDirectory()) {
			File[] children = f.listFiles();
			if(children!=null) {
				for(int i=0; i<children.length; i++) {
					delete(children[i]);
				}
			}
		}
		if(f.exists() && !f.delete()) {
			throw new IOException("Cannot delete "+f);
		}
	}
}
