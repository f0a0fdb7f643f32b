// Stand-in for the desktop client platform: scope of administrator-managed settings; nodes are kept in memory for this process.
package com.ibm.rcp.managedsettings;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;

import com.ibm.rcp.managedsettings.preferences.ManagedSettingsPreferences;

@SuppressWarnings("restriction")
public class ManagedSettingsScope implements IScopeContext {
	public static final String SCOPE = "managedsettings";

	private static final Map<String,Node> nodes = new HashMap<String,Node>();

	private static class Node extends EclipsePreferences implements ManagedSettingsPreferences {
		Node(String name) {
			super(null, name);
		}
	}

	public String getName() {
		return SCOPE;
	}

	public IEclipsePreferences getNode(String qualifier) {
		synchronized (nodes) {
			Node n = nodes.get(qualifier);
			if (n == null) {
				n = new Node(qualifier);
				nodes.put(qualifier, n);
			}
			return n;
		}
	}

	public IPath getLocation() {
		return null;
	}
}
