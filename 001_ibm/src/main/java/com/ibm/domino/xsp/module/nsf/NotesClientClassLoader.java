/*
 * A single shared class loader that finds classes in two stages. It first tries a loader built
 * over the jar and zip files in the shared/lib and nsf/lib folders under the XSP directory, whose
 * parent is the bundle's loader. It then tries the class loaders of global libraries whose classes
 * the bundle does not load itself. Classes it finds are cached by name in a synchronized map.
 * Resources are looked up in the bundle first and then in those libraries, and getResources merges
 * all their enumerations into one. The constructor builds the jar loader and the custom library
 * list once, so both stay fixed for the life of the instance.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.designer.runtime.domino.bootstrap.BootstrapEnvironment;
import com.ibm.domino.xsp.adapter.AdapterLogger;
import com.ibm.xsp.library.LibraryServiceLoader;
import com.ibm.xsp.library.LibraryWrapper;
import com.ibm.xsp.util.ClassLoaderUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

public class NotesClientClassLoader extends ClassLoader {
	/**
	 * When true, loadClass stores each class it finds in the classes map and returns cached
	 * entries before delegating.
	 */
	private static final boolean CLASS_CACHE = true;
	private static NotesClientClassLoader instance;
	
	/**
	 * Creates the instance on the first call; the constructor scans library folders and library
	 * services, so that first call carries the setup cost.
	 */
	public static NotesClientClassLoader getInstance() {
		if(instance==null) {
			instance=new NotesClientClassLoader();
		}
		return instance;
	}

	/**
	 * This is the same loader the constructor uses as parent of the jar loader.
	 */
	public static ClassLoader getBundleClassLoader() {
		return Activator.class.getClassLoader();
	}
	
	/**
	 * Loader over the shared/lib and nsf/lib jars, or the bundle loader itself when no jar or zip
	 * file is found.
	 */
	private ClassLoader xpagesClassLoader;
	/**
	 * Stays null rather than empty when there are no custom libraries, and every lookup checks for
	 * null before iterating.
	 */
	private LibraryWrapper[] customLibraries;
	/**
	 * Shared by concurrent loadClass calls and guarded by synchronizing on the map itself.
	 */
	private HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();
	
	// ===============================================================================
	// Aggregating enumeration
	// ===============================================================================

	private final class AggregatedEnumeration implements Enumeration<URL> {
		List<Enumeration<URL>> enums;
		int index;

		public AggregatedEnumeration(List<Enumeration<URL>> enums) {
			this.enums = enums;
			// Starts at the last enumeration, so elements come out in reverse list order: for the
			// list bundle, lib A, lib B, the URLs of lib B come first and the bundle's come last.
			this.index = enums.size() - 1;
		}

		public boolean hasMoreElements() {
			// Null or exhausted enumerations are skipped by moving index down; once index is below
			// zero the aggregate stays exhausted.
			while (index >= 0) {
				Enumeration<URL> e = enums.get(index);
				if (e != null && e.hasMoreElements())
					return true;
				index--;
			}
			return false;
		}

		public URL nextElement() {
			while (index >= 0) {
				Enumeration<URL> e = enums.get(index);
				if (e != null && e.hasMoreElements())
					return e.nextElement();
				index--;
			}
			throw new NoSuchElementException();
		}
	};

	// ===============================================================================
	// LifeCycle
	// ===============================================================================

	/**
	 * Class constructor.
	 */
	private NotesClientClassLoader() {
		// The jar loader must exist before any class request, because loadClass uses it without a
		// null check.
		this.xpagesClassLoader = createXPagesClassLoader(Activator.class.getClassLoader());
		
		ArrayList<LibraryWrapper> customLibs = null;
		List<LibraryWrapper> libs = LibraryServiceLoader.getGlobalLibraryServices();
		for (LibraryWrapper l : libs) {
			Class<?> wrappedLibraryClass = l.getLibraryClass();
			Class<?> libc = null;
			try {
				String cname = wrappedLibraryClass.getName();
			    // A library counts as custom when the bundle yields a different Class object for
			    // the same name, or none at all, since libc stays null after
			    // ClassNotFoundException.
			    libc = Activator.getDefault().getBundle().loadClass(cname);
			} catch(ClassNotFoundException ignored) {}
			if(wrappedLibraryClass!=libc) {
				if(customLibs ==null) {
					customLibs =new ArrayList<LibraryWrapper>();
				}
				customLibs.add(l);
			}
		}
		if(customLibs!=null) {
			this.customLibraries = customLibs.toArray(new LibraryWrapper[customLibs.size()]);
		}
	}

	// ===============================================================================
	// ClassLoader implementation
	// ===============================================================================

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.ClassLoader#getResources(java.lang.String)
	 */
	@Override
	public Enumeration<URL> getResources(String resName) throws IOException {
		// Without custom libraries, only the bundle entries are returned
		if (customLibraries == null) {
			// getResources may return null. That case is turned into an empty enumeration so
			// callers never receive null.
			Enumeration<URL> list = Activator.getDefault().getBundle().getResources(resName);
			if (list != null) {
				return list;
			}
			List<URL> empty = Collections.emptyList();
			list = Collections.enumeration(empty);
			return list;
		} else {
			ArrayList<Enumeration<URL>> list = new ArrayList<Enumeration<URL>>();
			// The bundle's enumeration may be null here; AggregatedEnumeration skips null entries.
			list.add(Activator.getDefault().getBundle().getResources(resName));
			for (int i = 0; i < customLibraries.length; i++) {
				list.add(customLibraries[i].getClassLoader().getResources(resName));
			}
			return new AggregatedEnumeration(list);
		}
	}

	/**
	 * Looks up the resource in the bundle first, then in the custom libraries.
	 */
	@Override
	public URL getResource(String resName) {
		URL url = null;
		try {
			// A SecurityException from the bundle lookup is swallowed so the search falls through
			// to the custom libraries.
			url = Activator.findResource(resName);
		} catch(SecurityException ignored) {
		}
		if(url!=null) {
			return url;
		}
		if (customLibraries != null) {
			for (int i = 0; i < customLibraries.length; i++) {
				url = customLibraries[i].getClassLoader().getResource(resName);
				if (url != null) {
					return url;
				}
			}
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
	 */
	@Override
	protected Class<?> loadClass(String name, boolean resolveClass) throws ClassNotFoundException {
		Class<?> c;
		synchronized(classes) {
			c = classes.get(name);
		}
		if(CLASS_CACHE) {
			if(c!=null) {
				if(resolveClass) {
					resolveClass(c);
				}
				return c;
			}
		}
	    // Only this method fills the cache, so names that are already cached have passed this
	    // check earlier.
	    if(ClassLoaderUtil.checkProhibitedClassNames(name)){
	        throw new ClassNotFoundException(name);
	    }
		try {
			// URLClassLoader asks its parent first, so bundle classes win over jar classes of the
			// same name.
			Class<?> c1 = xpagesClassLoader.loadClass(name);
			if(CLASS_CACHE) {
				synchronized(classes) {
					classes.put(name, c1);
				}
			}
			if(resolveClass) {
				resolveClass(c1);
			}
			return c1;
		} catch(ClassNotFoundException e) {
		    // Custom libraries are tried in array order, and the first one that loads the class
		    // wins.
		    if (customLibraries != null) {
				for (int i = 0; i < customLibraries.length; i++) {
					try {
						Class<?> c1 = customLibraries[i].getClassLoader().loadClass(name);
						if(CLASS_CACHE) {
							synchronized(classes) {
								classes.put(name, c1);
							}
						}
						if(resolveClass) {
							resolveClass(c1);
						}
						return c1;
					} catch(ClassNotFoundException ignored) {}
				}
		    }
		    // The exception rethrown is the jar loader's, not one from a custom library.
		    throw e;
		}
	}
	
	private ClassLoader createXPagesClassLoader(ClassLoader parent) {
		// Collect the jars from the shared/lib and nsf/lib folders
		final ArrayList<URL> urls = new ArrayList<URL>();
		BootstrapEnvironment env = BootstrapEnvironment.getInstance();
		
		// Both folders feed one URL list, shared/lib entries before nsf/lib ones, and that order
		// becomes the search order of the URLClassLoader.
		File sharedDir = new File(env.getXspDir(), SHARED_DIRECTORY + File.separator + "lib");
		fillJarList(sharedDir, urls);
		File nsfDir = new File(env.getXspDir(), NSF_DIRECTORY + File.separator + "lib");
		fillJarList(nsfDir, urls);
		
		if (!urls.isEmpty()) {
			ClassLoader cl = new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
			return cl;
		}
		return parent;
	}
	
	private void fillJarList(File libDir, final ArrayList<URL> urls) {
		if (libDir.exists()) {
			File dir = libDir;
			try {
				// If canonicalizing fails, the raw path is used; the error is only traced.
				dir = libDir.getCanonicalFile();
			} catch (IOException ex) {
				if (AdapterLogger.CLASSLOADER.isTraceDebugEnabled()) {
					String debugMsg = ""; //$NON-NLS-1$
					AdapterLogger.CLASSLOADER.traceDebugp(this, "fillJarList", ex, debugMsg); //$NON-NLS-1$
				}
			}
			// listFiles is called only for its filter callback: accept adds each .jar or .zip file
			// URL to urls and returns false, so the array it returns is empty and discarded.
			dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isFile()) {
						String name = pathname.getName();
						// The suffix match is case-sensitive, so a file named with an upper-case
						// .JAR is skipped.
						if (name.endsWith(".jar") || name.endsWith(".zip")) {
							try {
								urls.add(pathname.toURL());
							} catch (MalformedURLException ex) {
								if (AdapterLogger.CLASSLOADER.isTraceDebugEnabled()) {
									String debugMsg = ""; //$NON-NLS-1$
									AdapterLogger.CLASSLOADER.traceDebugp(this, "accept", ex, debugMsg); //$NON-NLS-1$
								}
							}
						}
					}
					return false;
				}
			});
		}
	}
	
	private static final String	SHARED_DIRECTORY = "shared";
	private static final String NSF_DIRECTORY = "nsf";
}
