package com.ibm.xsp.util;

import java.io.File;

/**
 * Folders of the runtime on the local file system.
 */
public class SystemUtil {

	/**
	 * Folder for temporary files: the "xsp.temp.dir" system property, else java.io.tmpdir.
	 */
	public static File getTemporaryDirectory() {
		String dir = System.getProperty("xsp.temp.dir"); //$NON-NLS-1$
		// An empty property counts as unset.
		if(dir==null || dir.length()==0) {
			dir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		}
		// Everything goes under an "xsp" folder. The constants below are computed once, when the
		// class loads, so later changes to the property do not move them.
		return new File(dir, "xsp"); //$NON-NLS-1$
	}

	/**
	 * A named folder in the folder for temporary files.
	 */
	public static File getTemporaryDirectory(String name) {
		// Only the path is built; the folder is not created here.
		return new File(getTemporaryDirectory(), name);
	}

	/** Folder of the view states saved by the file state manager. */
	public static final File DEFAULT_SERIALIZEDIR = new File(getTemporaryDirectory(), "xspstate"); //$NON-NLS-1$

	/** Folder of the uploaded files. */
	public static final File DEFAULT_UPLOADDIR = new File(getTemporaryDirectory(), "xspupload"); //$NON-NLS-1$
}
