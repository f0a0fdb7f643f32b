package com.ibm.xsp.component.internal;

import com.ibm.xsp.component.xp.XspInputCheckbox;

/**
 * Checkbox in the header of a view column showing checkboxes: it selects or clears the
 * checkboxes of all the rows shown.
 */
public class UIViewColumnHeaderCheckbox extends XspInputCheckbox {

	@Override
	public String getStyleKitFamily() {
		// This family is distinct from that of a plain checkbox, so the header checkbox can be
		// styled on its own.
		return "CheckBox.ViewColumnHeader"; //$NON-NLS-1$
	}
}
