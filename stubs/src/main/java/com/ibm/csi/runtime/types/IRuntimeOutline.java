// Stand-in for the desktop client platform's content service interfaces (CSI): an opened outline (navigator) of a document store.
package com.ibm.csi.runtime.types;

public interface IRuntimeOutline {
	public boolean isClosed();
}
