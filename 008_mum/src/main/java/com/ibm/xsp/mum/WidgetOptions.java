package com.ibm.xsp.mum;

/**
 * A name/value option of a widget definition.
 */
public class WidgetOptions extends WidgetAttribute {
}
