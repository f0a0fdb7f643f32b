// Stand-in for the desktop client platform's content service interfaces (CSI): design of a folder or view.
package com.ibm.csi.types;

public class FolderDesign {
}
