// Stand-in for the desktop client platform's content service interfaces (CSI): a design action taking parameters.
package com.ibm.csi.types;

public interface IParameterizedAction {
}
