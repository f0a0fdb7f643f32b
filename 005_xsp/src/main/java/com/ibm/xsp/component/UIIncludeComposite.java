package com.ibm.xsp.component;

/**
 * Include of a custom control: the page is the control's own definition.
 */
public class UIIncludeComposite extends UIInclude {
}
