// Stand-in for the desktop client platform: saves the properties of a composite application component.
package com.ibm.rcp.ca.utils.componentconfig;

public interface ISaveablePropertyManager {
}
