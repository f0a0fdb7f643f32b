// Stand-in for the desktop client platform's CSI views: browse dialog picking a source address.
package com.ibm.rcp.csiviews.dialogbox;

public interface IBrowseDialog {
	public String open();

	public void setProtocalFrameset(String protocolFrameset);
}
