/*
 * Carries the state of a platform event component: an event name and an onevent script string.
 * Each getter first uses a locally set value and otherwise evaluates a value binding of the same
 * name. Both strings survive between requests through saveState and restoreState, which wrap the
 * superclass state in a three-slot array.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIPlatformEvent;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

public class XspPlatformEvent extends UIPlatformEvent
{
	public static final String RENDERER_TYPE = "com.ibm.xsp.PlatformEvent";

	public static final String COMPONENT_TYPE = "com.ibm.xsp.PlatformEvent";

	private String eventName;

	private String onevent;

	public XspPlatformEvent()
	{
		super();
		setRendererType(RENDERER_TYPE);
	}

	public String getEventName()
	{
		// A null field means unset, so calling setEventName(null) lets the eventName binding show
		// through again.
		if (null != eventName)
		{
			return eventName;
		}
		ValueBinding _vb = getValueBinding("eventName");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getOnevent()
	{
		if (null != onevent)
		{
			return onevent;
		}
		ValueBinding _vb = getValueBinding("onevent");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public void restoreState(FacesContext _context, Object _state)
	{
		Object _values[] = (Object[]) _state;
		// Slot 0 must be the superclass state, and slots 1 and 2 must follow the order that
		// saveState writes them in.
		super.restoreState(_context, _values[0]);
		this.eventName = (String) _values[1];
		this.onevent = (String) _values[2];
	}

	public Object saveState(FacesContext _context)
	{
		Object _values[] = new Object[3];
		_values[0] = super.saveState(_context);
		_values[1] = eventName;
		_values[2] = onevent;
		return ((Object) (_values));
	}

	public void setEventName(String eventName)
	{
		this.eventName = eventName;
	}

	public void setOnevent(String onevent)
	{
		this.onevent = onevent;
	}
}
