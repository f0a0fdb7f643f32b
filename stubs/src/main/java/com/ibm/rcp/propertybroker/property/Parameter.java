// Stand-in for the desktop client platform: parameter of a broker action.
package com.ibm.rcp.propertybroker.property;

public interface Parameter {
}
