// Stand-in for the desktop client platform: adapter giving the address of a shown item.
package com.ibm.rcp.ui.launcher;

import java.net.URI;

public interface IURIProvider {
	public URI getURI();
}
