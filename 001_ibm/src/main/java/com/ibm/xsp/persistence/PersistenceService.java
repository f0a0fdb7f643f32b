package com.ibm.xsp.persistence;

import java.io.File;
import java.io.IOException;

/**
 * Stores content (uploaded files, embedded images) on disk for the time of a session:
 * &lt;root&gt;/&lt;sessionId&gt;/&lt;folder&gt;/&lt;name&gt;. The root is the folder named by the
 * system property "xsp.persistence.dir", else "xsppersistence" in the temporary folder. The
 * application finds the service through META-INF/services/com.ibm.xsp.persistence.PersistenceService.
 */
public class PersistenceService {

	private File root;

	public PersistenceService() {
		String dir = System.getProperty("xsp.persistence.dir");
		// Read once at construction; later changes of the property are not seen. A relative folder
		// is resolved against the working directory.
		this.root = dir!=null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "xsppersistence"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The content of that name, created (folders included) when written to. */
	public PersistedContent createPersistedContent(String sessionId, String folder, String name) throws IOException {
		File dir = getFolder(sessionId, folder);
		// An existing folder is reused; mkdirs returns false on failure.
		if(!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder "+dir);
		}
		// No file is created here; it appears on the first write through getOutputStream.
		File f = new File(dir, checkName(name));
		return new PersistedContent(folder, name, f);
	}

	/** The stored content, or null when there is none. */
	public PersistedContent getPersistedContent(String sessionId, String folder, String name) throws IOException {
		File f = new File(getFolder(sessionId, folder), checkName(name));
		// A directory of that name counts as no content.
		if(!f.isFile()) {
			return null;
		}
		return new PersistedContent(folder, name, f);
	}

	/** Removes a folder of the session; a null folder removes everything stored for the session. */
	public void deleteFolder(String sessionId, String folder) throws IOException {
		// A null or empty folder removes the whole session folder.
		delete(getFolder(sessionId, folder));
	}

	private File getFolder(String sessionId, String folder) throws IOException {
		// The session id is checked like every other part, so it cannot be "..".
		File dir = new File(root, checkName(sessionId));
		if(folder!=null && folder.length()>0) {
			// "img\\a//b" splits into "img", "a", "", "b". The empty part is skipped, giving
			// root/sid/img/a/b. A ".." part throws.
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
		// Names such as "a..b" pass; only the exact names "." and ".." are refused.
		if(name==null || name.length()==0 || name.equals(".") || name.equals("..") || name.indexOf('/')>=0 || name.indexOf('\\')>=0) {
			throw new IOException("Invalid name: "+name);
		}
		return name;
	}

	private static void delete(File f) throws IOException {
		if(f.isDirectory()) {
			// Children are deleted first, since File.delete fails on a folder that is not empty.
			File[] children = f.listFiles();
			if(children!=null) {
				for(int i=0; i<children.length; i++) {
					delete(children[i]);
				}
			}
		}
		// A missing file is not an error.
		if(f.exists() && !f.delete()) {
			throw new IOException("Cannot delete "+f);
		}
	}
}
