package com.ibm.xsp.library;

import com.ibm.commons.util.StringUtil;

/**
 * The extension library of the runtime (data sources, extended controls), needed by the designer
 * and database libraries.
 */
public class ExtsnLibrary extends AbstractXspLibrary {

	public static final String LIBRARY_ID = "com.ibm.xsp.extsn.library"; //$NON-NLS-1$

	@Override
	public String[] getDependencies() {
		// The loader drops this library when the library it depends on is not found.
		return CoreLibrary.DEPEND_ON_CORE;
	}

	@Override
	public String[] getFacesConfigFiles() {
		return new String[] { "META-INF/extsn-faces-config.xml" }; //$NON-NLS-1$
	}

	@Override
	public String getLibraryId() {
		return LIBRARY_ID;
	}

	@Override
	public String getPluginId() {
		return "com.ibm.xsp.extsn"; //$NON-NLS-1$
	}

	@Override
	public String[] getXspConfigFiles() {
		// Has no xsp config files.
		return StringUtil.EMPTY_STRING_ARRAY;
	}

	@Override
	public boolean isGlobalScope() {
		// Global, so getGlobalLibraryServices includes it whenever it is loaded.
		return true;
	}
}
