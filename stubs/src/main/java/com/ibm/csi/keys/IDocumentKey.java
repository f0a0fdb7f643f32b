// Stand-in for the desktop client platform's content service interfaces (CSI): key of a document.
package com.ibm.csi.keys;

public interface IDocumentKey {
	public String getUniqueId();
}
