/*
 * Describes the core XSP library by fixed values: its library and plugin ids, the faces-config and
 * xsp-config resources it supplies, no dependencies and global scope.
 */
package com.ibm.xsp.library;

import com.ibm.commons.util.StringUtil;

public class CoreLibrary extends AbstractXspLibrary {

    public static final String LIBRARY_ID = "com.ibm.xsp.core.library"; // $NON-NLS-1$
    /**
     * A one-element array holding only LIBRARY_ID, shaped as a dependency list.
     */
    public static final String[] DEPEND_ON_CORE = new String[] { LIBRARY_ID };

    @Override
    public String[] getDependencies() {
        // An empty array rather than null, so this library depends on no other library.
        return StringUtil.EMPTY_STRING_ARRAY;
    }

    @Override
    public String[] getFacesConfigFiles() {
        return new String[] { "META-INF/core-faces-config.xml" }; // $NON-NLS-1$
    }

    @Override
    public String getLibraryId() {
        return LIBRARY_ID;
    }

    @Override
    public String getPluginId() {
        return "com.ibm.xsp.core"; // $NON-NLS-1$
    }

    @Override
    public String[] getXspConfigFiles() {
        // Five META-INF resource paths, returned in this fixed order.
        return new String[] { "META-INF/jsf-base.xsp-config", // $NON-NLS-1$
                "META-INF/jsf-ri-core.xsp-config", // $NON-NLS-1$
                "META-INF/jsf-xtnd.xsp-config", // $NON-NLS-1$
                "META-INF/core-actions.xsp-config", // $NON-NLS-1$
                "META-INF/custom-namespace.xsp-config", // $NON-NLS-1$
        };
    }

    @Override
    public boolean isGlobalScope() {
        return true;
    }
}
