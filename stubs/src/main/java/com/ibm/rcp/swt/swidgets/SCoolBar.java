// Stand-in for the desktop client platform: skinnable CoolBar widget.
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.Composite;

public class SCoolBar extends Composite {
	public SCoolBar(Composite parent, int style) {
		super(parent, style);
	}
}
