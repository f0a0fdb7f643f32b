// Stand-in for the desktop client platform: command handed over by the platform's launcher daemon.
package com.ibm.rcp.core.daemon;

import org.eclipse.core.runtime.IConfigurationElement;

public interface RcpDCommand {
	public void execute(String[] args, int clientId, IConfigurationElement config);
}
