/*
 * Registers the Domino XPages library with its id, plugin, two library dependencies and the faces
 * and xsp config files it contributes, and marks it global scope.
 */
package com.ibm.xsp.domino;

import com.ibm.xsp.library.AbstractXspLibrary;

public class DominoLibrary extends AbstractXspLibrary {

	public DominoLibrary(){
	}
	
    @Override
    public String[] getDependencies() {
        // The trailing comma adds no third entry; the array holds exactly two ids.
        return new String[]{
            "com.ibm.xsp.core.library",
            "com.ibm.xsp.extsn.library",
        };
    }

    @Override
    public String[] getFacesConfigFiles() {
        return new String[] {
            "META-INF/domino-faces-config.xml"
        };
    }

    @Override
    public String getLibraryId() {
        return "com.ibm.xsp.domino.library";
    }
    
    @Override
    public String getPluginId() {
        return "com.ibm.xsp.domino";
    }
    
	@Override
	public String[] getXspConfigFiles() {
		return new String[] {
			"META-INF/domino.xsp-config",
		};
	}
	
    @Override
    public boolean isGlobalScope() {
        return true;
    }
}
