package com.ibm.xsp.page.parse;

/**
 * A tag of no library, written as is in the generated markup.
 */
public class MarkupTagElement extends FacesElement {

	public MarkupTagElement(FacesReader.Tag tag) {
		super(tag);
	}

	@Override
	public String toString() {
		// Shows the element by the qualified name of its tag.
		return getTag().getQualifiedName();
	}
}
