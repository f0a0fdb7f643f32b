/*
 * Chooses the Platform implementation: a DominoPlatform when the bootstrap environment reports a
 * server, a NotesPlatform otherwise.
 */
package com.ibm.domino.xsp.module.nsf.platform;

import com.ibm.commons.Platform;
import com.ibm.commons.platform.IPlatformFactory;
import com.ibm.designer.runtime.domino.bootstrap.BootstrapEnvironment;

public class Factory implements IPlatformFactory {

	/* (non-Javadoc)
	 * @see com.ibm.commons.platform.IPlatformFactory#createPlatform()
	 */
	@Override
	public Platform createPlatform() {
		BootstrapEnvironment pd = BootstrapEnvironment.getInstance();
		// Starts as true, so when there is no bootstrap environment the Domino platform is chosen.
		boolean dominoPlatform = true;
		if(pd != null) {
			dominoPlatform = pd.isOnServer();
		}
		
		if(dominoPlatform) {
			return new DominoPlatform();
		}else{
			return new NotesPlatform();
		}
	}

}
