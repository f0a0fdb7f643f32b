// Stand-in for the desktop client platform's content operations registry: gives the action for a content address.
package com.ibm.content.operations.registry.api;

import java.net.URI;

public interface ActionHandler {
	public Object getAction(URI uri, Object context);
}
