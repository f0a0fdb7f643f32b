// Stand-in for the desktop client platform: told of the embedded web container's HTTP settings (e.g. "http.port").
package com.ibm.pvc.webcontainer.listeners;

import java.util.Dictionary;

public interface HttpSettingListener {
	public void settingsAdded(String pid, Dictionary properties);

	public void settingsModified(String pid, Dictionary properties);

	public void settingsRemoved(String pid);
}
