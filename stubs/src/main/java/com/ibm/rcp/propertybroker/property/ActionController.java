// Stand-in for the desktop client platform: an action under construction.
package com.ibm.rcp.propertybroker.property;

import org.eclipse.core.commands.IHandler;

public interface ActionController extends Action {
	public void setName(String name);

	public void setTitle(String title);

	public void setOwnerId(Object owner);

	public void setInitiallyActive(boolean active);

	public void setInvokeIfMultipleActionsActive(boolean invoke);

	public void setParameters(Parameter[] parameters);

	public void setRunnable(IHandler handler);
}
