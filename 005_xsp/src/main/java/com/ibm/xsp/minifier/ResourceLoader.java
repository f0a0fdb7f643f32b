/*
 * Serves as the base for pluggable resource loaders that map a name and DojoLibrary to a
 * DojoResource or CSSResource, returning null when they do not know the name. It also provides
 * concrete resource classes backed by a File or a URL. Simple file and URL resources open a fresh
 * stream on each call and ignore the locale argument. The locale variants find each module by name
 * under a base directory or base URL, and report a missing module as null.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.util.DoubleMap;
import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.context.DojoLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class ResourceLoader {
	
	// Name of the dojo loader resource
	public final static String DOJO_JS = "dojo.js";

	//
	// Load the resources
	//
	public abstract DojoResource getDojoResource(String name, DojoLibrary dojoLibrary) throws IOException;
	public abstract CSSResource getCSSResource(String name, DojoLibrary dojoLibrary) throws IOException;

	// Some aliases
	public void loadDojoShortcuts(DoubleMap<String, String> aliases, DoubleMap<String, String> prefixes) {
		
	}
	public void loadCSSShortcuts(DoubleMap<String, String> aliases, DoubleMap<String, String> prefixes) {
		
	}

	
	
	
	
	//
	// DOJO
	//
	
	// Simple file dojo
	public static class FileDojoResource extends DojoResource {
		private File file;
		
		public FileDojoResource(DojoLibrary dojoLibrary, String name, File file) {
			super(dojoLibrary,name);
			this.file = file;
		}
		public File getFile() {
			return file;
		}
		
		@Override
		public InputStream getInputStream(String locale) throws IOException {
			return new FileInputStream(file);
		}
		@Override
		public String getDebugFileName(String locale) throws IOException {
			return file.getAbsolutePath();
		}
	}
	
	// Simple url dojo
	public static class UrlDojoResource extends DojoResource {
		URL url;
		public UrlDojoResource(DojoLibrary dojoLibrary, String name, URL url) {
			super(dojoLibrary,name);
			this.url = url;
		}
		public URL getUrl() {
			return url;
		}
		@Override
		public InputStream getInputStream(String locale) throws IOException {
			return url.openStream();
		}
		@Override
		public String getDebugFileName(String locale) throws IOException {
			return url.toString();
		}
	}
	
	// Dojo locale file
	public static class FileDojoLocaleResource extends DojoLocaleResource {
		private File baseDirectory;
		
		public FileDojoLocaleResource(DojoLibrary dojoLibrary, String name, File baseDirectory) {
			super(dojoLibrary,name);
			this.baseDirectory=baseDirectory;
		}
		
		public File getBaseDirectory() {
			return baseDirectory;
		}
		
		@Override
		protected Entry createEntryByName(String name) throws IOException {
			File f = getResourceFile(name);
			if(f.exists()) {
				return new FileEntry(f);
			}
			return null;
		}

		@Override
		protected InputStream getInputStreamForModule(String name) throws IOException {
			File f = getResourceFile(name);
			if(f.exists()) {
				return new FileInputStream(f);
			}
			return null;
		}
		
		protected File getResourceFile(String name) throws IOException {
			// Dots in the module name become path separators under the base directory, and ".js"
			// is appended. For example, "a.nls.b" becomes baseDirectory/a/nls/b.js.
			File f = new File(baseDirectory,StringUtil.replace(name, '.', File.separatorChar)+".js");
			return f;
		}
	}
	
	// Dojo locale url
	public static abstract class UrlDojoLocaleResource extends  DojoLocaleResource {
		String baseUrl;
		
		public UrlDojoLocaleResource(DojoLibrary dojoLibrary, String name, String baseUrl) {
			super(dojoLibrary,name);
			this.baseUrl=baseUrl;
		}
		
		public String getBaseUrl() {
			return baseUrl;
		}
		
		@Override
		protected Entry createEntryByName(String name) throws IOException {
			URL u = getResourceURL(baseUrl,name);
			if(u!=null) {
				return new UrlEntry(u);
			}
			return null;
		}

		@Override
		protected InputStream getInputStreamForModule(String name) throws IOException {
			URL u = getResourceURL(baseUrl,name);
			if(u!=null) {
				return u.openStream();
			}
			return null;
		}
		
		protected abstract URL getResourceURL(String baseUrl, String name) throws IOException;
	}
	

	//
	// CSS
	//
	
	// Simple file CSS
	public static class FileCSSResource extends CSSResource {
		private File file;
		
		public FileCSSResource(DojoLibrary dojoLibrary, String name, File file) {
			super(dojoLibrary,name);
			this.file = file;
		}
		public File getFile() {
			return file;
		}
		@Override
		public InputStream getInputStream(String locale) throws IOException {
			return new FileInputStream(file);
		}
		@Override
		public String getDebugFileName(String locale) throws IOException {
			return file.getAbsolutePath();
		}
	}
	
	// Simple url CSS
	public static class UrlCSSResource extends CSSResource {
		URL url;
		public UrlCSSResource(DojoLibrary dojoLibrary, String name, URL url) {
			super(dojoLibrary,name);
			this.url = url;
		}
		public URL getUrl() {
			return url;
		}
		@Override
		public InputStream getInputStream(String dojoLocale) throws IOException {
			return url.openStream();
		}
		@Override
		public String getDebugFileName(String locale) throws IOException {
			return url.toString();
		}
	}
	
}
