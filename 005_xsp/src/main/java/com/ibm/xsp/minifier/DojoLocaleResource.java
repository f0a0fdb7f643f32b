/*
 * Builds and caches, per locale, the JavaScript text of a Dojo nls bundle named by a require path
 * of the form "/module!bundle". Callers pass a locale to getInputStream or getDebugFileName;
 * getEntry looks it up in a synchronized map and on a miss calls findEntry, which reads the root,
 * language and full-locale bundle files through the subclass's getInputStreamForModule into one
 * byte buffer stored in CacheManager. The Entry subclasses wrap the possible content sources
 * behind one stream-plus-debug-name interface.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.ByteStreamCache;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.util.JSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public abstract class DojoLocaleResource extends DojoResource {

	/**
	 * A source of a locale's content, paired with a name used for debugging.
	 */
	public static abstract class Entry {
		public abstract InputStream getInputStream() throws IOException ;
		public abstract String getInputStreamFileName() throws IOException ;
	}
	
	// Returned and cached when the locale content cannot be built
	private static EmptyEntry emptyEntry = new EmptyEntry();
	public static class EmptyEntry extends Entry {
		public EmptyEntry() {
		}
		@Override
		public InputStream getInputStream() throws IOException {
			// Null here makes getInputStream(locale) hand null to callers for a locale whose build
			// failed.
			return null;
		}
		@Override
		public String getInputStreamFileName() throws IOException {
			return "<empty>";
		}
	}
	public static class CachedEntry extends Entry {
		private CacheManager.Entry entry;
		public CachedEntry(CacheManager.Entry entry) {
			this.entry = entry;
		}
		@Override
		public InputStream getInputStream() throws IOException {
			return entry.getInputStream();
		}
		@Override
		public String getInputStreamFileName() throws IOException {
			return entry.getInputStreamFileName();
		}
	}
	public static class LibraryEntry extends Entry {
		private DojoLibrary dojoLibrary;
		private String path;
		public LibraryEntry(DojoLibrary dojoLibrary, String path) {
			this.dojoLibrary = dojoLibrary;
			this.path = path;
		}
		@Override
		public InputStream getInputStream() throws IOException {
			return dojoLibrary.getFileInputStream(path);
		}
		@Override
		public String getInputStreamFileName() throws IOException {
			return dojoLibrary.getDebugFileName(path);
		}
	}
	public static class UrlEntry extends Entry {
		private URL url;
		public UrlEntry(URL url) {
			this.url = url;
		}
		@Override
		public InputStream getInputStream() throws IOException {
			return url.openStream();
		}
		@Override
		public String getInputStreamFileName() throws IOException {
			return url.toString();
		}
	}
	public static class FileEntry extends Entry {
		private File file;
		public FileEntry(File file) {
			this.file = file;
		}
		@Override
		public InputStream getInputStream() throws IOException {
			return new FileInputStream(file);
		}
		@Override
		public String getInputStreamFileName() throws IOException {
			return file.getAbsolutePath();
		}
	}
	
	private String module;
	private String bundle;
	private HashMap<String,Entry> entries;
	
	/**
	 * The '!' search starts at index 1 to skip the leading character; "/dojo/cldr!gregorian" gives
	 * module "dojo/cldr" and bundle "gregorian", and a path without '!' throws
	 * IllegalStateException.
	 */
	public DojoLocaleResource(DojoLibrary lib, String requirePath) {
		super(lib,requirePath);
		this.entries = new HashMap<String,Entry>();
		
        // <module>!
        int pos = requirePath.indexOf("!",1);
		if(pos>0) {
			this.module = requirePath.substring(1,pos); // Skip '/'
			this.bundle = requirePath.substring(pos+1);
		} else {
			throw new IllegalStateException();
		}
	}

	public String getRequireName() {
		// This resource applies to all the languages
		String s = getModule()+"/nls/"+getBundle();
		// Dots become slashes, so module "a.b" and bundle "x" give "a/b/nls/x".
		return StringUtil.replace(s, '.', '/');
	}
	
	public String getModule() {
		return module;
	}
	public String getBundle() {
		return bundle;
	}
	
	@Override
	public InputStream getInputStream(String locale) throws IOException {
		Entry e = getEntry(locale);
		if(e!=null) {
			return e.getInputStream();
		}
		return null;
	}

	@Override
	public String getDebugFileName(String locale) throws IOException {
		Entry e = getEntry(locale);
		if(e!=null) {
			return e.getInputStreamFileName();
		}
		return null;
	}
	
	// Return or create the entry
	protected synchronized Entry getEntry(String locale) throws IOException {
		Entry b = entries.get(locale);
		if(b==null) {
			b = findEntry(locale); 
			entries.put(locale, b);
		}
		return b;
	}
	
	protected Entry findEntry(String locale) throws IOException {
		// Search for the aggregation of all the scripts
		try {
			ByteStreamCache bs = new ByteStreamCache();
			OutputStream os = bs.getOutputStream();
			PrintStream ps = new PrintStream(os,false,"UTF-8");
			
			// For module m, bundle b and locale "fr-ca" this emits m.nls.b.ROOT=<root>, then
			// m.nls.b.fr=dojo.mixin(dojo.clone(m.nls.b.ROOT),<fr>), then
			// m.nls.b.fr_ca=dojo.mixin(dojo.clone(m.nls.b.fr),<fr-ca>); a missing file is replaced
			// by {}.
			if(getDojoLibrary().isSyntaxLegacy()) {
				// Create a module with all the text
				String toProvide = module+".nls."+bundle;
				ps.print("dojo.provide(");
				ps.print(toJSString(toProvide));
				ps.print(");\n");
				
				String[] locales = getLocales(locale); 
				for(int i=0; i<locales.length; i++) {
					String moduleName = getModuleName(locales[i]);
					ps.print("dojo.provide(");
					ps.print(toJSString(moduleName));
			        ps.print(");");
					ps.print(moduleName);
					if(i>0) {
						ps.print("=dojo.mixin(");
						ps.print("dojo.clone(");
						ps.print(getModuleName(locales[i-1]));
						ps.print("),");
					} else {
						ps.print("=");
					}
					InputStream is = getInputStreamForModule(getModulePath(locales[i]));
					if(is!=null) {
						try {
							// The PrintStream buffers, so it must be flushed before raw bytes go
							// to os or the printed prefix would land after the file content.
							ps.flush();
							StreamUtil.copyStream(is,os);
						} finally {
							StreamUtil.close(is);
						}
					} else {
		        		ps.print("{}");
					} 
					if(i>0) {
		        		ps.print(")");
					}
					ps.print(";\n");
				}
			} else if(getDojoLibrary().isSyntaxRequire()) {
				String[] locales = getLocales(locale); 
				for(int i=0; i<locales.length; i++) {
					InputStream is = getInputStreamForModule(getModulePath(locales[i]));
					if(is!=null) {
						try {
							ps.flush();
							StreamUtil.copyStream(is,os);
						} finally {
							StreamUtil.close(is);
						}
					}
					ps.print("\n");
				}
			}
			ps.flush();
			// The buffer is stored under this resource's name and served from the cache
			// afterwards.
			return new CachedEntry(CacheManager.get().createEntry(getName(),bs.toByteArray()));
		} catch(Exception ex) {
			Platform.getInstance().log(ex);
		}
		return emptyEntry;
	}
	
	/**
	 * Appends the name through JSUtil.addString to get the JavaScript string form printed inside
	 * dojo.provide.
	 */
	private String toJSString(String string) {
		StringBuilder b = new StringBuilder();
		JSUtil.addString(b, string);
		return b.toString();
	}
	/**
	 * Root first, then language, then full locale, an order the mixin chain depends on: "fr-ca"
	 * gives {"", "fr", "fr-ca"}, "fr" gives {"", "fr"}, and null or empty gives {""}.
	 */
	protected String[] getLocales(String locale) {
		if(StringUtil.isNotEmpty(locale)) {
			String all = locale;
			int pp = locale.indexOf('-');
			if(pp>0) {
				String abr = locale.substring(0,pp);
				return new String[]{"",abr,all};
			}
			return new String[]{"",all};
		}
		return new String[]{""};
	}
	
	/**
	 * The locale sits between nls and the bundle: "" gives m.nls.b, "fr" gives m.nls.fr.b.
	 */
	protected String getModulePath(String locale) {
		if(StringUtil.isEmpty(locale)) {
			return module+".nls."+bundle;
		}
		return module+".nls."+locale+"."+bundle;
	}
	/**
	 * Hyphens become underscores and an empty locale becomes ROOT: "fr-ca" gives m.nls.b.fr_ca.
	 */
	protected String getModuleName(String locale) {
		if(StringUtil.isEmpty(locale)) {
			locale = "ROOT";
		}
		locale = StringUtil.replace(locale,'-','_'); 
		return module+".nls."+bundle+"."+locale;
	}
	
	protected abstract Entry createEntryByName(String bundleFile) throws IOException;
	
	// Return the InputStream for a module path
	protected abstract InputStream getInputStreamForModule(String modulePath) throws IOException;

    /**
     * Reports no direct dependencies by returning null.
     */
    protected List<String> calculateDirectDependencies() throws IOException {
    	return null;
    }
	@Override
	protected Resource loadResource(ResourceFactory f, String path) throws IOException {
		// Dependencies are resolved through the factory against this resource's own Dojo library.
		return f.getDojoResource(path,getDojoLibrary());
	}

	/**
	 * Most specific first, with the locale appended by underscore: "fr-ca" gives {m.nls.b_fr-ca,
	 * m.nls.b_fr}; an empty locale gives an empty array.
	 */
	protected String[] getOptimizedPaths(String resName, String locale) {
		if(StringUtil.isNotEmpty(locale)) {
			String all = module+".nls."+bundle+"_"+locale;
			int pp = locale.indexOf('-');
			if(pp>0) {
				String abr = module+".nls."+bundle+"_"+locale.substring(0,pp);
				return new String[]{all,abr};
			}
			return new String[]{all};
		}
		return StringUtil.EMPTY_STRING_ARRAY;
	}
	/**
	 * Same paths and order as getModulePath over getLocales: "fr-ca" gives {m.nls.b, m.nls.fr.b,
	 * m.nls.fr-ca.b}.
	 */
	protected String[] getResourcesPath(String resName, String locale) {
		String root = module+".nls."+bundle;
		if(StringUtil.isNotEmpty(locale)) {
			String all = module+".nls."+locale+"."+bundle;
			int pp = locale.indexOf('-');
			if(pp>0) {
				String abr = module+".nls."+locale.substring(0,pp)+"."+bundle;
				return new String[]{root,abr,all};
			}
			return new String[]{root,all};
		}
		return new String[]{root};
	}

}
