// Stand-in for the desktop client platform's content service interfaces (CSI): how documents are listed.
package com.ibm.csi.types;

public class BaseDocumentListingProfile {
}
