// Stand-in for the desktop client platform's content operations registry: the registry; no content types are registered here, so no action is found.
package com.ibm.content.operations.registry.api;

import java.net.URI;

public class COR {
	private static final ContentIntrospector INTROSPECTOR = new ContentIntrospector() {
		public ActionHandler getActionHandler(URI uri, String operation, Object context, Object hints) {
			return new ActionHandler() {
				public Object getAction(URI u, Object c) {
					return null;
				}
			};
		}
	};

	public static ContentIntrospector getContentIntrospector() {
		return INTROSPECTOR;
	}
}
