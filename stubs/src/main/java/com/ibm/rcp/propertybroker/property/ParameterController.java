// Stand-in for the desktop client platform: a parameter under construction.
package com.ibm.rcp.propertybroker.property;

public interface ParameterController extends Parameter {
}
