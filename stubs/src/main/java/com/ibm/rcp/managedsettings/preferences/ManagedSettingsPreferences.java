// Stand-in for the desktop client platform: a node of administrator-managed settings.
package com.ibm.rcp.managedsettings.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public interface ManagedSettingsPreferences extends IEclipsePreferences {
}
