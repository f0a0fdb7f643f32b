// Stand-in for the desktop client platform's content service interfaces (CSI): runtime access to a document store.
package com.ibm.csi;

import com.ibm.csi.runtime.types.IRuntimeDocumentStore;
import com.ibm.csi.runtime.types.IRuntimeOutline;
import com.ibm.csi.types.ServiceException;

public interface IRuntimeDelegate {
	public IRuntimeOutline openOutline(IRuntimeDocumentStore store, String outlineName) throws ServiceException;
}
