/*
 * Finds the XspOutputLabel whose for value equals a component's id. getLabelFor climbs from the
 * component to the nearest naming container, and _findLabelFor searches that container's facets
 * and children depth-first.
 */
package com.ibm.xsp.util;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.xp.XspOutputLabel;

import java.util.Iterator;

import javax.faces.component.NamingContainer;
import javax.faces.component.UIComponent;

/**
 * XPages runtime related features. 
 */
public class FacesUtilExtsn {

	// ================================================================
	// For Label control
	// ================================================================

	public static UIComponent getLabelFor(UIComponent _for) {
		if(_for==null) {
			return null;
		}
		String id = _for.getId();
		if(StringUtil.isNotEmpty(id)) {
			// Find the containing label component
			UIComponent parent = _for;
			// The climb starts at the component itself, and only the first naming container found
			// is searched; a miss there returns null without trying outer ones.
			while(parent!=null) {
		       if(parent instanceof NamingContainer) {
		    	   UIComponent c = _findLabelFor(parent, id);
		    	   return c;
		       }
		       parent = parent.getParent();
            }
		}
		return null;
	}

	private static UIComponent _findLabelFor(UIComponent parent, String id) {
		if(parent.getChildCount()>0 || parent.getFacets().size()>0) {
			Iterator<UIComponent> i = TypedUtil.getFacetsAndChildren(parent);
			while(i.hasNext()) {
				UIComponent next = i.next();
				if(next instanceof XspOutputLabel) {
					XspOutputLabel lbl = (XspOutputLabel)next;
					String _for = lbl.getFor();
					if(StringUtil.equals(_for,id)) {
						return lbl;
					}
				}
				// Nested naming containers are not entered, so a label inside one is not matched.
				if(!(next instanceof NamingContainer)) {
					next = _findLabelFor(next, id);
					if(next!=null) {
						return next;
					}
				}
			}
		}
		return null;
	}

}
