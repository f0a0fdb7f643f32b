package com.ibm.xsp.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One content stored by the PersistenceService, kept in a file.
 */
public class PersistedContent {

	private String folder;
	private String name;
	private File file;

	PersistedContent(String folder, String name, File file) {
		this.folder = folder;
		this.name = name;
		this.file = file;
	}

	public String getFolder() {
		return folder;
	}

	public String getName() {
		return name;
	}

	/** The path of the file holding the content. */
	public String getPath() {
		// Absolute even when the persistence root was given as a relative path.
		return file.getAbsolutePath();
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/** Writing replaces the content. */
	public OutputStream getOutputStream() throws IOException {
		// FileOutputStream truncates an existing file. The folder must exist, which
		// createPersistedContent ensures.
		return new FileOutputStream(file);
	}

	/** The content as a file, to be handed back to releaseContentFile once read. */
	public File getContentAsFile() throws IOException {
		// A missing file, or a directory of that name, gives an IOException rather than a path to
		// nothing.
		if(!file.isFile()) {
			throw new IOException("No content: "+file);
		}
		return file;
	}

	/** The content file is the stored file itself, so nothing is freed. */
	public void releaseContentFile(File content) {
	}
}
