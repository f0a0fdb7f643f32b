// Stand-in for the desktop client platform's content operations registry: an action opening content.
package com.ibm.content.operations.eclipse.api;

public interface OpenAction<T, C> {
	public void openWithContext(T content, C context);
}
