// Stand-in for the desktop client platform: listener told when a page's document is complete.
package com.ibm.rcp.dombrowser.browser;

public interface DocumentCompleteListener {
	public void changed(DocumentCompleteEvent event);
}
