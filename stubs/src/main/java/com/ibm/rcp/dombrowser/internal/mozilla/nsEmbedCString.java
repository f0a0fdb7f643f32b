// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): native C string holder.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsEmbedCString {
	private String value;
	private long address;

	public nsEmbedCString(String value) {
		this.value = value;
	}

	public long getAddress() {
		return address;
	}

	public String toString() {
		return value;
	}

	public void dispose() {
		value = null;
	}
}
