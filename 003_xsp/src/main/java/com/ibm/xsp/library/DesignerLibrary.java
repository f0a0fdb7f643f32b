/*
 * Declares the designer XSP library: its id, the plugin it comes from, the core and extension
 * libraries it depends on, one faces-config file under META-INF and no xsp-config files, with
 * global scope.
 */
package com.ibm.xsp.library;

import com.ibm.commons.util.StringUtil;

public class DesignerLibrary extends AbstractXspLibrary {

    public DesignerLibrary() {
    }

    public String[] getDependencies() {
        return new String[]{"com.ibm.xsp.core.library","com.ibm.xsp.extsn.library"};
    }

    public String[] getFacesConfigFiles() {
        return new String[]{
            "META-INF/designer-faces-config.xml",
        };
    }

    public String getLibraryId() {
        return "com.ibm.xsp.designer.library";
    }

    public String getPluginId() {
        return "com.ibm.xsp.designer";
    }

    public String[] getXspConfigFiles() {
        return StringUtil.EMPTY_STRING_ARRAY;
    }

    public boolean isGlobalScope() {
        return true;
    }
}
