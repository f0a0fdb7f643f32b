// Stand-in for the desktop client platform: a component that takes a saveable property manager.
package com.ibm.rcp.ca.utils.componentconfig;

public interface IComponentConfigurator {
	public void setSaveablePropertyManager(ISaveablePropertyManager manager);
}
