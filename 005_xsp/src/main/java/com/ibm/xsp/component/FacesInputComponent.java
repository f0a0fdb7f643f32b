package com.ibm.xsp.component;

/**
 * Marks the components that take user input.
 */
public interface FacesInputComponent {
}
