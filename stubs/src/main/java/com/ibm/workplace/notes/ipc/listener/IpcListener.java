// Stand-in for the desktop client platform: receives messages from the native client.
package com.ibm.workplace.notes.ipc.listener;

public interface IpcListener {
	public void handleEvent(IpcEvent event);
}
