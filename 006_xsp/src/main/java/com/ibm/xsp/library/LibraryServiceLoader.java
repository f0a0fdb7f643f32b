package com.ibm.xsp.library;

import com.ibm.xsp.core.CoreLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Finds the libraries listed in META-INF/services/com.ibm.xsp.library.AbstractXspLibrary, through
 * ServiceLoader. A library is kept only when every library it depends on is found; the list is
 * ordered so that a library comes after its dependencies.
 */
public class LibraryServiceLoader {

	/**
	 * s_libraries and s_byId are null until the first load() and are then set once; every reader
	 * goes through load().
	 */
	private static List<LibraryWrapper> s_libraries;
	private static Map<String,LibraryWrapper> s_byId;

	private static synchronized void load() {
		if(s_libraries!=null) {
			return;
		}
		Map<String,LibraryWrapper> found = new LinkedHashMap<String,LibraryWrapper>();
		// Only libraries visible to the class loader of this class are found.
		for(AbstractXspLibrary lib: ServiceLoader.load(AbstractXspLibrary.class, LibraryServiceLoader.class.getClassLoader())) {
			// The first library found for an id wins; later ones with the same id are ignored.
			if(!found.containsKey(lib.getLibraryId())) {
				found.put(lib.getLibraryId(), new LibraryWrapper(lib));
			}
		}
		// Order by dependencies, dropping the libraries whose dependencies are missing
		List<LibraryWrapper> ordered = new ArrayList<LibraryWrapper>();
		Map<String,LibraryWrapper> byId = new HashMap<String,LibraryWrapper>();
		for(LibraryWrapper w: found.values()) {
			// Each library starts with an empty path. Unrelated libraries keep the order in which
			// they were found.
			add(w, found, ordered, byId, new ArrayList<String>());
		}
		s_libraries = Collections.unmodifiableList(ordered);
		s_byId = byId;
	}

	private static boolean add(LibraryWrapper w, Map<String,LibraryWrapper> found, List<LibraryWrapper> ordered, Map<String,LibraryWrapper> byId, List<String> path) {
		// A library already placed is not added again, whether it is reached directly or as a
		// dependency.
		if(byId.containsKey(w.getLibraryId())) {
			return true;
		}
		// A library met again on its own path is a cycle. Every library in the cycle is dropped,
		// with a warning.
		if(path.contains(w.getLibraryId())) {
			return false; // cycle
		}
		path.add(w.getLibraryId());
		for(String dep: w.getDependencies()) {
			LibraryWrapper d = found.get(dep);
			if(d==null || !add(d, found, ordered, byId, path)) {
				if(CoreLogger.get().isWarnEnabled()) {
					CoreLogger.get().warn("Library {0} needs the library {1}, which is not available", w.getLibraryId(), dep); //$NLW-LibraryServiceLoader.Library0needsthelibrary1-1$
				}
				// The path is shared with the callers, so this library comes off it before
				// returning.
				path.remove(path.size()-1);
				return false;
			}
		}
		path.remove(path.size()-1);
		// A library is appended only after all its dependencies, so dependencies come first.
		ordered.add(w);
		byId.put(w.getLibraryId(), w);
		return true;
	}

	/**
	 * Every library, dependencies first.
	 */
	public static List<LibraryWrapper> getLibraries() {
		load();
		return s_libraries;
	}

	public static List<LibraryWrapper> getGlobalLibraryServices() {
		// A new list on each call, in dependency order.
		List<LibraryWrapper> l = new ArrayList<LibraryWrapper>();
		for(LibraryWrapper w: getLibraries()) {
			if(w.isGlobalScope()) {
				l.add(w);
			}
		}
		return l;
	}

	/**
	 * The library of this id, or null.
	 */
	public static LibraryWrapper getLibrary(String libraryId) {
		load();
		return s_byId.get(libraryId);
	}
}
