// Stand-in for the desktop client platform's content service interfaces (CSI): an opened document store.
package com.ibm.csi.runtime.types;

import com.ibm.csi.keys.IDocumentStoreKey;

public interface IRuntimeDocumentStore extends IDocumentStoreKey {
}
