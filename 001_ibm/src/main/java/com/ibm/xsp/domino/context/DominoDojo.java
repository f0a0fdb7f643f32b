package com.ibm.xsp.domino.context;

import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.context.DojoLibraryFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Dojo libraries installed on the server: each folder "dojo-&lt;version&gt;" of the js directory
 * (holding dojo/dojo.js) is a library; "dojo-&lt;version&gt;-u" is its uncompressed form.
 */
public class DominoDojo {

	private static final String PREFIX = "dojo-"; //$NON-NLS-1$
	private static final String UNCOMPRESSED = "-u"; //$NON-NLS-1$

	/** A library read from a folder of the file system. */
	public static class DominoFileLibrary extends DojoLibrary {
		private File directory;

		public DominoFileLibrary(String versionTag, boolean uncompressed, File directory) {
			super(versionTag, uncompressed);
			this.directory = directory;
		}

		public File getDirectory() {
			return directory;
		}

		@Override
		public InputStream getFileInputStream(String path) throws IOException {
			File f = getFile(path);
			return f!=null ? new FileInputStream(f) : null;
		}

		@Override
		public long getLastModified(String path) {
			// A missing file or a directory gives 0 rather than an exception.
			File f = getFile(path);
			// Whole seconds, as the HTTP dates it is compared with
			return f!=null ? f.lastModified()/1000*1000 : 0;
		}

		private File getFile(String path) {
			if(path==null) {
				return null;
			}
			// A leading slash is dropped so the path stays relative to the library folder. Any
			// "..", even inside a name like "a..b", gives null, so no path can climb out of the
			// folder. "/dojo/dojo.js" resolves to the dojo/dojo.js file in the folder.
			String p = path.startsWith("/") ? path.substring(1) : path; //$NON-NLS-1$
			if(p.indexOf("..")>=0) { //$NON-NLS-1$
				return null;
			}
			File f = new File(directory, p.replace('/', File.separatorChar));
			// Directories and missing files give null, so getFileInputStream returns null and
			// getLastModified returns 0.
			return f.isFile() ? f : null;
		}
	}

	/** Finds the libraries of the js directory when the libraries are initialized. */
	private static class DominoFactory extends DojoLibraryFactory {
		private File jsDirectory;

		DominoFactory(File jsDirectory) {
			this.jsDirectory = jsDirectory;
		}

		@Override
		public List<DojoLibrary> getLibraries() {
			List<DojoLibrary> libs = new ArrayList<DojoLibrary>();
			// A null jsDirectory, or a path that is not a readable folder (listFiles returns
			// null), gives an empty list.
			File[] dirs = jsDirectory!=null ? jsDirectory.listFiles() : null;
			if(dirs!=null) {
				for(int i=0; i<dirs.length; i++) {
					String name = dirs[i].getName();
					if(!dirs[i].isDirectory() || !name.startsWith(PREFIX)) {
						continue;
					}
					// A folder with the right prefix but without dojo/dojo.js is skipped.
					if(!new File(dirs[i], "dojo"+File.separator+"dojo.js").isFile()) { //$NON-NLS-1$ //$NON-NLS-2$
						continue;
					}
					// "dojo-x" gives version "x", compressed; "dojo-x-u" gives the same version
					// "x", uncompressed.
					String version = name.substring(PREFIX.length());
					boolean uncompressed = version.endsWith(UNCOMPRESSED);
					if(uncompressed) {
						version = version.substring(0, version.length()-UNCOMPRESSED.length());
					}
					libs.add(new DominoFileLibrary(version, uncompressed, dirs[i]));
				}
			}
			return libs;
		}
	}

	/**
	 * The folder is listed only when getLibraries runs, not here.
	 */
	public static void installDominoFactory(File jsDirectory) {
		DojoLibraryFactory.addFactory(new DominoFactory(jsDirectory));
	}
}
