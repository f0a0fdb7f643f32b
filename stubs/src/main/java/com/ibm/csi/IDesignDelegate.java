// Stand-in for the desktop client platform's content service interfaces (CSI): design access to a document store.
package com.ibm.csi;

import com.ibm.csi.types.IParameterizedAction;
import com.ibm.csi.types.ServiceException;

public interface IDesignDelegate {
	public IParameterizedAction getCustomAction(String actionId) throws ServiceException;
}
