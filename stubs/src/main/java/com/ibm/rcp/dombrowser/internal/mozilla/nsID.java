// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): interface and class id.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsID {
	private String id = "";

	public nsID() {
	}

	public nsID(String id) {
		this.id = id.toLowerCase();
	}

	void clear() {
		id = "";
	}

	public boolean Equals(nsID other) {
		return other != null && id.equals(other.id);
	}

	public boolean equals(Object o) {
		return (o instanceof nsID) && Equals((nsID)o);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id;
	}
}
