// Stand-in for the desktop client platform's content operations registry: the registry; an action is registered for a content address and operation (as a plug-in's extension does), and found by them.
package com.ibm.content.operations.registry.api;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class COR {
	private static final Map<String,Object> ACTIONS = new HashMap<String,Object>();

	private static final ContentIntrospector INTROSPECTOR = new ContentIntrospector() {
		public ActionHandler getActionHandler(URI uri, final String operation, Object context, Object hints) {
			return new ActionHandler() {
				public Object getAction(URI u, Object c) {
					synchronized (ACTIONS) {
						return ACTIONS.get(operation + " " + u);
					}
				}
			};
		}
	};

	public static void register(URI uri, String operation, Object action) {
		synchronized (ACTIONS) {
			ACTIONS.put(operation + " " + uri, action);
		}
	}

	public static ContentIntrospector getContentIntrospector() {
		return INTROSPECTOR;
	}
}
