// Stand-in for the desktop client platform: document complete event.
package com.ibm.rcp.dombrowser.browser;

public class DocumentCompleteEvent {
	private final boolean finalComplete;

	public DocumentCompleteEvent(boolean finalComplete) {
		this.finalComplete = finalComplete;
	}

	public boolean isFinalComplete() {
		return finalComplete;
	}
}
