// Stand-in for the desktop client platform: message dispatcher to the native client (requests and replies as XML).
package com.ibm.workplace.notes.ipc;

public interface IDispatcherService {
	/* Sends a request and waits; responseAndError[0] gets the reply, [1] the error; 0 means success. */
	public int sendMessage(String xmlRequest, byte[][] responseAndError);

	public int sendMessageFromUIThread(String xmlRequest, byte[][] responseAndError);

	public void postMessage(String xmlRequest);
}
