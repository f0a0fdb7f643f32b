// Stand-in for the desktop client platform: skinnable ToolBar widget.
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.Composite;

public class SToolBar extends Composite {
	public SToolBar(Composite parent, int style) {
		super(parent, style);
	}
}
