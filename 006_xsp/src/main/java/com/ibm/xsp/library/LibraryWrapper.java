/*
 * Wraps a library found by the service loader, forwarding its properties and giving the class and
 * class loader of the library's own class. It also holds a tag version parsed elsewhere:
 * setTagVersionObject stores it and marks it set, so isTagVersionObjectSet can tell a null left by
 * a failed parse from a version not parsed yet. These three methods are synchronized on the
 * wrapper.
 */
package com.ibm.xsp.library;

import com.ibm.xsp.core.Version;

/**
 * A library found by the LibraryServiceLoader, with its parsed tag version.
 */
public class LibraryWrapper {

	private final AbstractXspLibrary library;
	private Version tagVersionObject;
	private boolean tagVersionObjectSet;

	public LibraryWrapper(AbstractXspLibrary library) {
		this.library = library;
	}

	public AbstractXspLibrary getWrapped() {
		return library;
	}

	public String getLibraryId() {
		return library.getLibraryId();
	}
	public String getPluginId() {
		return library.getPluginId();
	}
	public String[] getDependencies() {
		String[] d = library.getDependencies();
		// A null array becomes an empty one, so the dependency ordering can loop over it without a
		// null check.
		return d!=null ? d : new String[0];
	}
	public String[] getFacesConfigFiles() {
		return library.getFacesConfigFiles();
	}
	public String[] getXspConfigFiles() {
		return library.getXspConfigFiles();
	}
	public boolean isGlobalScope() {
		return library.isGlobalScope();
	}
	public Class<?> getLibraryClass() {
		return library.getClass();
	}
	public ClassLoader getClassLoader() {
		return library.getClass().getClassLoader();
	}

	public String getTagVersion() {
		return library.getTagVersion();
	}
	public boolean isCompareTagVersionQualifier() {
		return library.isCompareTagVersionQualifier();
	}
	public boolean isTagVersionUseMicroUnderscore() {
		return library.isTagVersionUseMicroUnderscore();
	}

	/**
	 * The parsed tag version, cached by the caller (null when it could not be parsed).
	 */
	public synchronized Version getTagVersionObject() {
		return tagVersionObject;
	}
	public synchronized boolean isTagVersionObjectSet() {
		return tagVersionObjectSet;
	}
	public synchronized void setTagVersionObject(Version version) {
		this.tagVersionObject = version;
		this.tagVersionObjectSet = true;
	}

	/**
	 * "9.0.1" is written "9.0_1" (and "9.0_1.qualifier").
	 */
	public static String toStringWithMicroUnderscore(Version version) {
		StringBuilder b = new StringBuilder();
		b.append(version.getMajor()).append('.').append(version.getMinor());
		// A micro of -1 ends the text at major.minor, and the qualifier is written only after a
		// micro: 9.0.1 with qualifier q gives "9.0_1.q", and 9.0 without micro gives "9.0".
		if(version.getMicro()!=-1) {
			b.append('_').append(version.getMicro());
			if(version.getQualifier()!=null) {
				b.append('.').append(version.getQualifier());
			}
		}
		return b.toString();
	}

	@Override
	public String toString() {
		return getLibraryId();
	}
}
