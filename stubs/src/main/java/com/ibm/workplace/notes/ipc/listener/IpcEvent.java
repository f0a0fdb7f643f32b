// Stand-in for the desktop client platform: a message from the native client.
package com.ibm.workplace.notes.ipc.listener;

public class IpcEvent {
	public int type;
	public Object data;

	public IpcEvent(int type, Object data) {
		this.type = type;
		this.data = data;
	}
}
