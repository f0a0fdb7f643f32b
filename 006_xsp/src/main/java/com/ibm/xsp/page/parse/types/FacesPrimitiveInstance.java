/*
 * Holds one plain text value read from a page, with the id of where it came from; toString gives
 * the bare text.
 */
package com.ibm.xsp.page.parse.types;

/**
 * A plain text value.
 */
public class FacesPrimitiveInstance implements FacesItemInstance {

	private final String value;
	private final String sourceReferenceId;

	public FacesPrimitiveInstance(String value, String sourceReferenceId) {
		this.value = value;
		this.sourceReferenceId = sourceReferenceId;
	}

	public String getValue() {
		return value;
	}

	public String getSourceReferenceId() {
		return sourceReferenceId;
	}

	@Override
	public String toString() {
		return value;
	}
}
