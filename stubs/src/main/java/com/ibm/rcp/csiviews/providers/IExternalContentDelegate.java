// Stand-in for the desktop client platform's CSI views: reads documents from an outside source.
package com.ibm.rcp.csiviews.providers;

import java.util.List;

import com.ibm.csi.types.BaseDocumentListingProfile;
import com.ibm.csi.types.FolderDesign;
import com.ibm.csi.types.ServiceException;

public interface IExternalContentDelegate {
	public List findDocumentSummaries(IExternalRuntimeDocumentStore source, BaseDocumentListingProfile profile,
			FolderDesign folderDesign, boolean refreshHint) throws ServiceException, SecurityException;

	public boolean doAuthentication(String username, String password) throws SecurityException;
}
