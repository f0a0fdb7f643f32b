// Stand-in for the desktop client platform's content service interfaces (CSI): listing of the documents whose key lies between a find value and an until value.
package com.ibm.csi.types;

public class FindByKeyProfile extends BaseDocumentListingProfile {
	private Object findValue;
	private Object findUntilValue;

	public FindByKeyProfile(Object findValue, Object findUntilValue) {
		this.findValue = findValue;
		this.findUntilValue = findUntilValue;
	}

	public Object getFindValue() {
		return findValue;
	}

	public Object getFindUntilValue() {
		return findUntilValue;
	}

}
