/*
 * Declares a global-scope XSP library that depends on the core and extension libraries and adds
 * one faces config file and no XSP config files. It also reports a tag version, which isEnabled
 * checks against the running server version. A failed check only logs a warning, and the
 * superclass still decides whether the library is enabled.
 */
package com.ibm.xsp.library;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.core.Version;
import com.ibm.xsp.designer.DesignerLogger;

public class DesignerLibrary extends AbstractXspLibrary {
	
    @Override
    public String[] getDependencies() {
        return new String[]{
            "com.ibm.xsp.core.library",
            "com.ibm.xsp.extsn.library"
        };
    }

    @Override
    public String[] getFacesConfigFiles() {
        return new String[] {
		    "META-INF/designer-faces-config.xml"
        };
    }

    @Override
    public String getLibraryId() {
        return "com.ibm.xsp.designer.library";
    }

    @Override
    public String getPluginId() {
        return "com.ibm.xsp.designer";
    }

    @Override
    public String[] getXspConfigFiles() {
        return StringUtil.EMPTY_STRING_ARRAY;
    }
    
    @Override
    public boolean isGlobalScope() {
        return true;
    }
    
    @Override
    public Boolean isCompareTagVersionQualifier() {
        return Boolean.TRUE;
    }
    
    @Override
    public int getBaseXspLibraryVersion() {
        return 3;
    }
    
    /**
     * The text before the underscore is the required server version, so isEnabled needs an
     * underscore here; without one, indexOf returns -1 and substring throws.
     */
    public String getTagVersion() {
        return "9.0.1.v10_00";
    }
    
    @Override
    public boolean isEnabled() {
        // When the runtime is older than the version this library requires, only a warning is logged;
        // the library is not disabled because of it.
        String tagVersion = this.getTagVersion();
        String expectedVersion = tagVersion.substring(0, tagVersion.indexOf('_'));
        // For "9.0.1.v10_00", the cut gives "9.0.1.v10", which becomes "9.0.100.v10" before
        // parsing.
        Version requiredVersion = Version.parseVersion(expectedVersion.replace(".v", "00.v"));
        Version currentVersion = Version.CurrentRuntimeVersion;
        // The warning is logged if the runtime is lower in either comparison, with or without the
        // qualifier.
        if (currentVersion.compareTo(requiredVersion) < 0 || currentVersion.compareToWithQualifier(requiredVersion) < 0) {
            String libraryId = this.getLibraryId();
            String msg = StringUtil.format("The library {0} requires the server version {1} or higher. The current server version is {2}.", new Object[] { libraryId, requiredVersion.toString(), currentVersion.toString() });
            DesignerLogger.DESIGNER.warnp(this, "isEnabled", msg);
        }
        return super.isEnabled();
    }
    
}
