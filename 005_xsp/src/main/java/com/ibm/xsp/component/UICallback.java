package com.ibm.xsp.component;

/**
 * Editable area of a custom control, filled by the page that uses the control.
 */
public class UICallback extends UIPanelEx {
}
