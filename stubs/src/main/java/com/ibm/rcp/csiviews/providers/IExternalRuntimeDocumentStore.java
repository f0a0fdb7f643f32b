// Stand-in for the desktop client platform's CSI views: an outside document source (a feed address) shown as a store.
package com.ibm.rcp.csiviews.providers;

import java.util.Date;

import com.ibm.csi.runtime.types.IRuntimeDocumentStore;

public interface IExternalRuntimeDocumentStore extends IRuntimeDocumentStore {
	public String getKey();

	public boolean isAutoRefresh();

	public boolean isOfflineRequest();

	public void setOfflineRequest(boolean offline);

	public boolean isInitialFetch();

	public void setInitialFetch(boolean initial);

	public boolean isModified();

	public void setModified(boolean modified);

	public Date getModifiedSince();

	public void setModifiedSince(Date date);
}
