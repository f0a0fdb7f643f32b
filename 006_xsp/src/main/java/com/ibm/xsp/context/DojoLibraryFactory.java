package com.ibm.xsp.context;

import com.ibm.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the Dojo libraries installed in the runtime. Factories are registered by the platform
 * (see addFactory) before initializeLibraries is called.
 */
public abstract class DojoLibraryFactory {

	/**
	 * Factories are kept in registration order, and initializeLibraries reads them in that order.
	 */
	private static final List<DojoLibraryFactory> s_factories = new ArrayList<DojoLibraryFactory>();
	/**
	 * Replaced as a whole by initializeLibraries rather than appended to. It stays empty until
	 * that first runs.
	 */
	private static List<DojoLibrary> s_libraries = new ArrayList<DojoLibrary>();
	private static DojoLibrary s_default;
	private static DojoLibrary s_defaultUncompressed;

	/**
	 * Libraries made by this factory.
	 */
	public abstract List<DojoLibrary> getLibraries();

	public static synchronized void addFactory(DojoLibraryFactory factory) {
		s_factories.add(factory);
	}

	/**
	 * Collects the libraries of every factory. The default library is the one with the highest
	 * version (compressed and uncompressed separately).
	 */
	public static synchronized void initializeLibraries() {
		List<DojoLibrary> libs = new ArrayList<DojoLibrary>();
		for(DojoLibraryFactory f: s_factories) {
			List<DojoLibrary> l = f.getLibraries();
			if(l!=null) {
				libs.addAll(l);
			}
		}
		DojoLibrary def = null;
		DojoLibrary defU = null;
		for(DojoLibrary lib: libs) {
			if(lib.isUncompressed()) {
				// A later library wins only with a strictly higher version, so between equal
				// versions the first factory registered keeps the default.
				if(defU==null || compareVersions(lib.getVersionTag(), defU.getVersionTag())>0) {
					defU = lib;
				}
			} else {
				if(def==null || compareVersions(lib.getVersionTag(), def.getVersionTag())>0) {
					def = lib;
				}
			}
		}
		s_libraries = libs;
		s_default = def;
		// With no uncompressed library, the compressed default also answers uncompressed requests.
		// Both are null when no factory gives a library.
		s_defaultUncompressed = defU!=null ? defU : def;
	}

	public static synchronized DojoLibrary getDefaultLibrary(boolean uncompressed) {
		return uncompressed ? s_defaultUncompressed : s_default;
	}

	/**
	 * Library of this version; null gives the default library and "u" or "-u" the default
	 * uncompressed one. An unknown version gives null.
	 */
	public static synchronized DojoLibrary getDojoLibrary(String version) {
		if(StringUtil.isEmpty(version)) {
			return s_default;
		}
		if(version.equals("-u") || version.equals("u")) { //$NON-NLS-1$ //$NON-NLS-2$
			return s_defaultUncompressed;
		}
		boolean uncompressed = false;
		if(version.endsWith("-u")) { //$NON-NLS-1$
			uncompressed = true;
			// "1.6.1-u" is looked up as "1.6.1" among uncompressed libraries only.
			version = version.substring(0, version.length()-2);
		}
		for(DojoLibrary lib: s_libraries) {
			if(lib.isUncompressed()==uncompressed && StringUtil.equals(lib.getVersionTag(), version)) {
				return lib;
			}
		}
		return null;
	}

	private static int compareVersions(String v1, String v2) {
		// Missing parts count as zero, so "1.6" equals "1.6.0". Parts compare as numbers, so
		// "1.10" is higher than "1.9".
		String[] p1 = StringUtil.isEmpty(v1) ? new String[0] : v1.split("\\."); //$NON-NLS-1$
		String[] p2 = StringUtil.isEmpty(v2) ? new String[0] : v2.split("\\."); //$NON-NLS-1$
		for(int i=0; i<Math.max(p1.length, p2.length); i++) {
			int n1 = i<p1.length ? toInt(p1[i]) : 0;
			int n2 = i<p2.length ? toInt(p2[i]) : 0;
			if(n1!=n2) {
				return n1<n2 ? -1 : 1;
			}
		}
		return 0;
	}
	private static int toInt(String s) {
		try {
			// Keeps the leading digits of a part, so "1rc2" gives 1. An empty part, a part with no
			// leading digit, or a number too large for an int gives 0.
			return Integer.parseInt(s.replaceAll("\\D.*", "")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch(NumberFormatException e) {
			return 0;
		}
	}
}
