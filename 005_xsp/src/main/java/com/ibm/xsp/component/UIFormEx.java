package com.ibm.xsp.component;

import javax.faces.component.UIForm;

/**
 * Form of a page; the view creates one around its content when the page has none.
 */
public class UIFormEx extends UIForm {
}
