package com.ibm.xsp.http.fileupload.disk;

import com.ibm.xsp.http.fileupload.FileItemFactory;

import java.io.File;
import java.io.IOException;

/**
 * Writes uploads to temporary files in the given directory, else in the repository, else in the
 * system temporary directory. The file keeps the extension of the client file name.
 */
public class DiskFileItemFactory implements FileItemFactory {

	private File repository;

	public void setRepository(File repository) {
		this.repository = repository;
	}

	public File createItemFile(String directory, String clientFileName) throws IOException {
		File dir = directory != null ? new File(directory) : repository;
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		String suffix = ".tmp";
		if (clientFileName != null) {
			int dot = clientFileName.lastIndexOf('.');
			String ext = dot >= 0 ? clientFileName.substring(dot) : "";
			if (ext.matches("\\.[A-Za-z0-9]{1,10}")) {
				suffix = ext;
			}
		}
		return File.createTempFile("xspupload", suffix, dir);
	}
}
