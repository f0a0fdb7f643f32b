package com.ibm.xsp.renderkit.dojo;

/**
 * Marks a renderer that writes the dojo type and dojo attributes of its component on the
 * element it renders (see {@link DojoUtil#addDojoAttributes}).
 */
public interface FacesDojoRenderer {
}
