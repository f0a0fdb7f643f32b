/*
 * Holds the settings of a type-ahead component. These are strings such as the input id, url, mode,
 * tokens, store type and the start, complete and error scripts, plus a numeric frequency and a
 * minimum character count. String getters use the local value if it is non-null, then a same-named
 * value binding, then null. The two numeric properties cannot use null to mean unset, so each
 * pairs its field with a _set flag that its setter raises, and their getters check the flag before
 * the binding. saveState and restoreState carry every field, flags included, in a fourteen-slot
 * array behind the superclass state.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UITypeAhead;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

public class XspTypeAhead extends UITypeAhead
{
	public static final String RENDERER_TYPE = "com.ibm.xsp.TypeAhead";

	public static final String COMPONENT_TYPE = "com.ibm.xsp.typeAhead";

	private String dojoStoreType;

	private String dojoUsage;

	private double frequency;

	private boolean frequency_set;

	private String inputId;

	private int minChars;

	private boolean minChars_set;

	private String mode;

	private String onComplete;

	private String onError;

	private String onStart;

	private String tokens;

	private String url;

	public XspTypeAhead()
	{
		super();
		// The defaults act as sentinels. Double.MIN_VALUE is the smallest positive double, not a
		// negative one, and 0x80000000 is Integer.MIN_VALUE. The flags, not these values, record
		// whether a setter was called.
		frequency = Double.MIN_VALUE;
		frequency_set = false;
		minChars = 0x80000000;
		minChars_set = false;
		setRendererType(RENDERER_TYPE);
	}

	public String getDojoStoreType()
	{
		if (null != dojoStoreType)
		{
			return dojoStoreType;
		}
		ValueBinding _vb = getValueBinding("dojoStoreType");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getDojoUsage()
	{
		if (null != dojoUsage)
		{
			return dojoUsage;
		}
		ValueBinding _vb = getValueBinding("dojoUsage");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public double getFrequency()
	{
		// Lookup order is an explicit setFrequency value first, even if it equals the sentinel,
		// then the binding, then the field, which still holds the constructor default when no
		// setter ran.
		if (frequency_set)
		{
			return frequency;
		}
		ValueBinding _vb = getValueBinding("frequency");
		if (null != _vb)
		{
			Object _result = _vb.getValue(getFacesContext());
			if (null == _result)
			{
				// A binding that evaluates to null yields the same sentinel as the constructor
				// default, so callers see one value for no frequency.
				return Double.MIN_VALUE;
			}
			else
			{
				// The binding must produce a Double, because an Integer or String result fails
				// this cast.
				return ((Double) _result).doubleValue();
			}
		}
		else
		{
			return frequency;
		}
	}

	public String getInputId()
	{
		if (null != inputId)
		{
			return inputId;
		}
		ValueBinding _vb = getValueBinding("inputId");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public int getMinChars()
	{
		if (minChars_set)
		{
			// For example, after setMinChars(3) this returns 3 even when a minChars binding
			// exists. With no setter call and a binding that evaluates to null, it returns
			// Integer.MIN_VALUE.
			return minChars;
		}
		ValueBinding _vb = getValueBinding("minChars");
		if (null != _vb)
		{
			Object _result = _vb.getValue(getFacesContext());
			if (null == _result)
			{
				return 0x80000000;
			}
			else
			{
				// The binding must produce an Integer, because a Long or Double result fails this
				// cast.
				return ((Integer) _result).intValue();
			}
		}
		else
		{
			return minChars;
		}
	}

	public String getMode()
	{
		if (null != mode)
		{
			return mode;
		}
		ValueBinding _vb = getValueBinding("mode");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getOnComplete()
	{
		if (null != onComplete)
		{
			return onComplete;
		}
		ValueBinding _vb = getValueBinding("onComplete");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getOnError()
	{
		if (null != onError)
		{
			return onError;
		}
		ValueBinding _vb = getValueBinding("onError");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getOnStart()
	{
		if (null != onStart)
		{
			return onStart;
		}
		ValueBinding _vb = getValueBinding("onStart");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getTokens()
	{
		if (null != tokens)
		{
			return tokens;
		}
		ValueBinding _vb = getValueBinding("tokens");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public String getUrl()
	{
		if (null != url)
		{
			return url;
		}
		ValueBinding _vb = getValueBinding("url");
		if (null != _vb)
		{
			return (String) _vb.getValue(getFacesContext());
		}
		return null;
	}

	public void restoreState(FacesContext _context, Object _state)
	{
		Object _values[] = (Object[]) _state;
		super.restoreState(_context, _values[0]);
		this.dojoStoreType = (String) _values[1];
		this.dojoUsage = (String) _values[2];
		// Unboxing here needs slots 3 and 6 to hold non-null Double and Integer objects and slots
		// 4 and 7 to hold non-null Booleans, and saveState always writes them that way.
		this.frequency = ((Double) _values[3]).doubleValue();
		this.frequency_set = ((Boolean) _values[4]).booleanValue();
		this.inputId = (String) _values[5];
		this.minChars = ((Integer) _values[6]).intValue();
		this.minChars_set = ((Boolean) _values[7]).booleanValue();
		this.mode = (String) _values[8];
		this.onComplete = (String) _values[9];
		this.onError = (String) _values[10];
		this.onStart = (String) _values[11];
		this.tokens = (String) _values[12];
		this.url = (String) _values[13];
	}

	public Object saveState(FacesContext _context)
	{
		Object _values[] = new Object[14];
		_values[0] = super.saveState(_context);
		_values[1] = dojoStoreType;
		_values[2] = dojoUsage;
		// Primitives are boxed because the state array holds objects. The flags are saved
		// alongside them so an unset property stays unset after restore instead of turning its
		// default into an explicit value.
		_values[3] = new Double(frequency);
		_values[4] = frequency_set ? Boolean.TRUE : Boolean.FALSE;
		_values[5] = inputId;
		_values[6] = new Integer(minChars);
		_values[7] = minChars_set ? Boolean.TRUE : Boolean.FALSE;
		_values[8] = mode;
		_values[9] = onComplete;
		_values[10] = onError;
		_values[11] = onStart;
		_values[12] = tokens;
		_values[13] = url;
		return ((Object) (_values));
	}

	public void setDojoStoreType(String dojoStoreType)
	{
		this.dojoStoreType = dojoStoreType;
	}

	public void setDojoUsage(String dojoUsage)
	{
		this.dojoUsage = dojoUsage;
	}

	public void setFrequency(double frequency)
	{
		this.frequency = frequency;
		// Raising the flag makes this value win over any binding from now on, and only
		// restoreState can lower it again.
		frequency_set = true;
	}

	public void setInputId(String inputId)
	{
		this.inputId = inputId;
	}

	public void setMinChars(int minChars)
	{
		this.minChars = minChars;
		// The same rule applies as in setFrequency: any int, including Integer.MIN_VALUE, now
		// counts as explicitly set.
		minChars_set = true;
	}

	public void setMode(String mode)
	{
		this.mode = mode;
	}

	public void setOnComplete(String onComplete)
	{
		this.onComplete = onComplete;
	}

	public void setOnError(String onError)
	{
		this.onError = onError;
	}

	public void setOnStart(String onStart)
	{
		this.onStart = onStart;
	}

	public void setTokens(String tokens)
	{
		this.tokens = tokens;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
}
