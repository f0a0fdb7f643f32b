// Stand-in for the desktop client platform: skinnable Menu widget.
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.Composite;

public class SMenu extends Composite {
	public SMenu(Composite parent, int style) {
		super(parent, style);
	}
}
