/*
 * Keeps local disk copies of archive resources read from an NSF and serves single entries out of
 * them. getNSFCache first compares the timestamp embedded in the resource name with the file
 * system's modification date. On a cache miss it deletes older copies for the same replica id,
 * then streams the resource into a file in the cache directory. The returned NSFCache reopens that
 * file as a zip on every read. One shared instance owns the cache directory, which is resolved
 * once when the instance is built.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.commons.util.QuickSort;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.commons.util.io.TraceFile;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.runtime.domino.bootstrap.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.RuntimeFileSystem.NSFFile;
import com.ibm.domino.xsp.module.nsf.RuntimeFileSystem.NSFResource;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.util.SystemUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RuntimeFileSystemCache {

	private static final RuntimeFileSystemCache instance = new RuntimeFileSystemCache();
	
	private File cacheDirectory;
	
	public static RuntimeFileSystemCache get() {
		return instance;
	}

	/**
	 * Handle on one cached archive that holds only the file path, so each read opens the zip
	 * again.
	 */
	public static final class NSFCache {
		
		private File zipFile;
		private NSFCache(File zipFile) {
			this.zipFile = zipFile;
		}
	
		/**
		 * Scans the entries in order for one whose name equals the file's path. On a match the
		 * ZipFile stays open and is closed by the returned stream's close(), so callers must close
		 * that stream. With no match the zip is closed and null is returned; on an I/O error it is
		 * closed and the error rethrown.
		 */
		public InputStream getContent(NSFFile file) throws IOException {
			// TODO: not very efficient
			String name = file.getPath();
			final ZipFile zf = new ZipFile(zipFile); // Look for the ZipEntry that matches the file that we need
			try {
				for(Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
					ZipEntry ze = e.nextElement();
					String zeName = ze.getName();
					if(StringUtil.equals(zeName, name)) {
						return new FilterInputStream(zf.getInputStream(ze)) {
							@Override
							public void close() throws IOException {
								try {
									super.close();
								} finally {
									zf.close();
								}
							}
						};
					}
				}
			} catch(IOException ex) {
				zf.close();
				throw ex;
			}
			zf.close();
			return null; // We haven't found the file at all ...
		}
	
		/**
		 * Returns false when no entry matches, leaving os untouched. Otherwise it copies the whole
		 * entry into os and closes the entry stream, but not os.
		 */
		public boolean getContent(NSFFile file, OutputStream os) throws IOException {
			InputStream is = getContent(file);
			if(is!=null) {
				try {
					StreamUtil.copyStream(is, os);
				} finally {
					is.close();
				}
				return true;
			} else {
				return false;
			}
		}
	}

	
	private RuntimeFileSystemCache() {
		initCache();
	}
	
	private void initCache() {
		cacheDirectory = SystemUtil.getTemporaryDirectory("xspnsfcache");
	}
	
	/**
	 * True only for names that start with xsp_ and end with .war.
	 */
	public boolean isXPagesWar(NSFResource resource) {
		String fileName = resource.getPath();
		if(fileName.startsWith("xsp_") && fileName.endsWith(".war")) {
			return true;
		}
		return false;
	}
	
	public NSFCache getNSFCache(NotesDatabase db, RuntimeFileSystem fs, NSFResource resource) throws NotesAPIException, IOException {
		String path = resource.getPath();
		
		// First check the date
		int pos = path.indexOf('-');
		// A name like xsp_ABC-123000.war gives 123000/1000 = 123; if the file system date differs
		// from that by more than 10, null is returned and nothing is cached. Names with no dash,
		// or a dash at index 0, skip this check.
		if(pos>0) {
			long modDat = Long.parseLong(path.substring(pos+1, path.length()-4))/1000L;
			if(Math.abs(fs.getLastModificationDate()-modDat)>10) {
				return null;
			}
		}
		
		File f = new File(cacheDirectory, path);
		if(!f.exists()) {
			// Wipe out other classloaders
			final String repId = pos>0 ? path.substring(4, pos) : path.substring(4, path.length()-4);
			wipeOutReplicaId(repId);
			
			// Generate the local ZipFile
			readZipFile(db,fs,resource,f);
		}
		
		return new NSFCache(f);
	}

	/**
	 * Deletes each cache file whose name starts with opt_ or xsp_ followed by the replica id and a
	 * dash. If listFiles returns null, nothing is deleted.
	 */
	private void wipeOutReplicaId(final String repId) {
		final String start1 = "opt_"+repId+'-';
		final String start2 = "xsp_"+repId+'-';
		File[] files = cacheDirectory.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if(pathname.getName().startsWith(start1)) {
					return true;
				}
				if(pathname.getName().startsWith(start2)) {
					return true;
				}
				return false;
			}
		});
		if(files!=null) {
			for(int i=0; i<files.length; i++) {
				files[i].delete();
			}
		}
	}
	
	private void readZipFile(NotesDatabase db, RuntimeFileSystem fs, NSFResource resource, File f) throws NotesAPIException, IOException {
		if(DominoLogger.CORE.isTraceDebugEnabled()) {
			DominoLogger.CORE.traceDebug("Read ZipFile: "+f.getCanonicalPath());
		}
		
		FileOutputStream os = new FileOutputStream(f);
		boolean done = false;
		try {
			InputStream is = fs.getFileContent(db, (NSFFile)resource);
			try {
				StreamUtil.copyStream(is, os);
			} finally {
				StreamUtil.close(is);
			}
			done = true;
		} finally {
			StreamUtil.close(os);
			// Removes the partial file when the copy fails, so a later getNSFCache does not find
			// it and reuse a truncated archive.
			if(!done) {
				f.delete();
			}
		}
	}
	
	/**
	 * Writes the sorted zip entry names and the sorted map keys to two separate trace files, one
	 * name per line, and ignores any exception.
	 */
	private void dumpContent(File zipFile, Map<String,NSFResource> map) {
		try {
			{
				ArrayList<String> list = new ArrayList<String>();
				ZipFile zf = new ZipFile(zipFile);
				for(Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
					ZipEntry ze = e.nextElement();
					list.add(ze.getName());
				}
				new QuickSort.JavaList(list).sort();
				
				for(int i=0; i<list.size(); i++) {
					TraceFile.trace("C:\\allfiles-zip.txt", list.get(i));
				}
			}
			{
				ArrayList<String> list = new ArrayList<String>();
				for(String key: map.keySet()) {
					list.add(key);
				}
				new QuickSort.JavaList(list).sort();
				
				for(int i=0; i<list.size(); i++) {
					TraceFile.trace("C:\\allfiles-fs.txt", list.get(i));
				}
			}
		} catch(Exception ex) {
			
		}
	}
}
