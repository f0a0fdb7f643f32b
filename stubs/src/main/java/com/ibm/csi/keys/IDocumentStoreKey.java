// Stand-in for the desktop client platform's content service interfaces (CSI): key of a document store.
package com.ibm.csi.keys;

public interface IDocumentStoreKey {
	public String getUniqueId();
}
