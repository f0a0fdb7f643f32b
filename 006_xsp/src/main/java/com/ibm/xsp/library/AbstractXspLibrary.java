package com.ibm.xsp.library;

import com.ibm.xsp.core.Version;

/**
 * A library of controls and configuration, registered in META-INF/services/com.ibm.xsp.library.AbstractXspLibrary.
 */
public abstract class AbstractXspLibrary {

	/**
	 * The loader keys libraries by this id. When two libraries give the same id, only the first
	 * one found is kept.
	 */
	public abstract String getLibraryId();

	public abstract String getPluginId();

	/**
	 * Ids of the libraries this one needs.
	 */
	public abstract String[] getDependencies();

	public abstract String[] getFacesConfigFiles();

	public abstract String[] getXspConfigFiles();

	/**
	 * A global library is available to every application, without being enabled by it.
	 */
	public abstract boolean isGlobalScope();

	/**
	 * Version of the tags of the library, recorded in the compiled pages; by default the version
	 * of the runtime.
	 */
	public String getTagVersion() {
		// A library that overrides this keeps its tag version apart from the runtime version.
		return Version.CurrentRuntimeVersion.toString();
	}

	public boolean isCompareTagVersionQualifier() {
		return false;
	}

	/**
	 * The tag versions are written major.minor_micro.
	 */
	public boolean isTagVersionUseMicroUnderscore() {
		return false;
	}
}
