package com.ibm.xsp.page.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An element of the tree read from a page: a component or a markup tag.
 */
public abstract class FacesElement {

	private final FacesReader.Tag tag;
	private FacesElement parent;
	private final List<FacesElement> children = new ArrayList<FacesElement>();

	protected FacesElement(FacesReader.Tag tag) {
		this.tag = tag;
	}

	public FacesReader.Tag getTag() {
		return tag;
	}

	public FacesElement getParent() {
		return parent;
	}

	public void addChild(FacesElement child) {
		// Sets the parent link; the child's children are left as they are.
		child.parent = this;
		children.add(child);
	}

	public List<FacesElement> getChildren() {
		// Read-only view; children are added with addChild so that their parent is always set.
		return Collections.unmodifiableList(children);
	}
}
