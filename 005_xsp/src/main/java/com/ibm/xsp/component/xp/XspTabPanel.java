/*
 * Holds the string attributes of a tab panel component: direction, language, role, title, click
 * script, inline style, and style classes for the panel, its content area and its start, middle,
 * end, selected and unselected tabs. Each getter returns the locally set string when it is
 * non-null. Otherwise it evaluates the value binding registered under the same property name
 * against the current FacesContext, and if there is no binding it returns null. The thirteen
 * strings live only in instance fields, so they carry between requests only through saveState,
 * which packs them after the superclass state, and restoreState, which reads them back in the same
 * order.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UITabPanel;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

public class XspTabPanel extends UITabPanel
{
	public static final String RENDERER_TYPE = "com.ibm.xsp.TabPanel";

	public static final String COMPONENT_TYPE = "com.ibm.xsp.TabPanel";

	private String contentStyleClass;

	private String dir;

	private String endTabStyleClass;

	private String lang;

	private String middleTabStyleClass;

	private String onclick;

	private String role;

	private String selectedTabStyleClass;

	private String startTabStyleClass;

	private String style;

	private String styleClass;

	private String title;

	private String unselectedTabStyleClass;

	public XspTabPanel()
	{
		super();
		// The constructor fixes the renderer type to the constant above, but a caller can still
		// change it later through setRendererType.
		setRendererType(RENDERER_TYPE);
	}

	public String getContentStyleClass()
	{
		// A non-null local value shadows any binding. Because null means unset, calling
		// setContentStyleClass(null) lets the binding show through again. Every getter below
		// follows the same three-step lookup.
		if (null != contentStyleClass)
		{
			return contentStyleClass;
		}
		ValueBinding _vb = getValueBinding("contentStyleClass");
		if (null != _vb)
		{
			// The binding must evaluate to a String or null, because any other result type fails
			// this cast with a ClassCastException.
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getDir()
	{
		if (null != dir)
		{
			return dir;
		}
		ValueBinding _vb = getValueBinding("dir");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getEndTabStyleClass()
	{
		if (null != endTabStyleClass)
		{
			return endTabStyleClass;
		}
		ValueBinding _vb = getValueBinding("endTabStyleClass");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getLang()
	{
		if (null != lang)
		{
			return lang;
		}
		ValueBinding _vb = getValueBinding("lang");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getMiddleTabStyleClass()
	{
		if (null != middleTabStyleClass)
		{
			return middleTabStyleClass;
		}
		ValueBinding _vb = getValueBinding("middleTabStyleClass");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getOnclick()
	{
		if (null != onclick)
		{
			return onclick;
		}
		ValueBinding _vb = getValueBinding("onclick");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getRole()
	{
		if (null != role)
		{
			return role;
		}
		ValueBinding _vb = getValueBinding("role");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getSelectedTabStyleClass()
	{
		if (null != selectedTabStyleClass)
		{
			return selectedTabStyleClass;
		}
		ValueBinding _vb = getValueBinding("selectedTabStyleClass");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getStartTabStyleClass()
	{
		if (null != startTabStyleClass)
		{
			return startTabStyleClass;
		}
		ValueBinding _vb = getValueBinding("startTabStyleClass");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getStyle()
	{
		if (null != style)
		{
			return style;
		}
		ValueBinding _vb = getValueBinding("style");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getStyleClass()
	{
		if (null != styleClass)
		{
			return styleClass;
		}
		ValueBinding _vb = getValueBinding("styleClass");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getTitle()
	{
		if (null != title)
		{
			return title;
		}
		ValueBinding _vb = getValueBinding("title");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getUnselectedTabStyleClass()
	{
		if (null != unselectedTabStyleClass)
		{
			return unselectedTabStyleClass;
		}
		ValueBinding _vb = getValueBinding("unselectedTabStyleClass");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public void restoreState(FacesContext _context, Object _state)
	{
		// The incoming state must be the fourteen-element array built by saveState. Slot 0 goes
		// back to the superclass first, and slots 1 to 13 map to fields in the same order they
		// were written.
		Object _values[] = (Object[]) _state;
		super.restoreState(_context, _values[0]);
		this.contentStyleClass = (String) _values[1];
		this.dir = (String) _values[2];
		this.endTabStyleClass = (String) _values[3];
		this.lang = (String) _values[4];
		this.middleTabStyleClass = (String) _values[5];
		this.onclick = (String) _values[6];
		this.role = (String) _values[7];
		this.selectedTabStyleClass = (String) _values[8];
		this.startTabStyleClass = (String) _values[9];
		this.style = (String) _values[10];
		this.styleClass = (String) _values[11];
		this.title = (String) _values[12];
		this.unselectedTabStyleClass = (String) _values[13];
	}

	public Object saveState(FacesContext _context)
	{
		// The array has fourteen slots: one for the superclass state plus one for each string
		// field. Adding a property means growing this array and reading the same index in
		// restoreState, or the two methods will disagree about which slot holds which field.
		Object _values[] = new Object[14];
		_values[0] = super.saveState(_context);
		_values[1] = contentStyleClass;
		_values[2] = dir;
		_values[3] = endTabStyleClass;
		_values[4] = lang;
		_values[5] = middleTabStyleClass;
		_values[6] = onclick;
		_values[7] = role;
		_values[8] = selectedTabStyleClass;
		_values[9] = startTabStyleClass;
		_values[10] = style;
		_values[11] = styleClass;
		_values[12] = title;
		_values[13] = unselectedTabStyleClass;
		return ((Object) (_values));
	}

	/**
	 * Setters store the raw string and leave the value binding alone, so a set value wins over the
	 * binding until it is set back to null.
	 */
	public void setContentStyleClass(String contentStyleClass)
	{
		this.contentStyleClass = contentStyleClass;
	}

	public void setDir(String dir)
	{
		this.dir = dir;
	}

	public void setEndTabStyleClass(String endTabStyleClass)
	{
		this.endTabStyleClass = endTabStyleClass;
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}

	public void setMiddleTabStyleClass(String middleTabStyleClass)
	{
		this.middleTabStyleClass = middleTabStyleClass;
	}

	public void setOnclick(String onclick)
	{
		this.onclick = onclick;
	}

	public void setRole(String role)
	{
		this.role = role;
	}

	public void setSelectedTabStyleClass(String selectedTabStyleClass)
	{
		this.selectedTabStyleClass = selectedTabStyleClass;
	}

	public void setStartTabStyleClass(String startTabStyleClass)
	{
		this.startTabStyleClass = startTabStyleClass;
	}

	public void setStyle(String style)
	{
		this.style = style;
	}

	public void setStyleClass(String styleClass)
	{
		this.styleClass = styleClass;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setUnselectedTabStyleClass(String unselectedTabStyleClass)
	{
		this.unselectedTabStyleClass = unselectedTabStyleClass;
	}
}
