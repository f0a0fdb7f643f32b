// Stand-in for the desktop client platform's content operations registry: finds action handlers for content.
package com.ibm.content.operations.registry.api;

import java.net.URI;

public interface ContentIntrospector {
	public ActionHandler getActionHandler(URI uri, String operation, Object context, Object hints);
}
