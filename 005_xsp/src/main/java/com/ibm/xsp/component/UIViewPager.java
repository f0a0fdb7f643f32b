/*
 * Pager component that adds attributes on top of XspPager. Each string attribute is held locally
 * or, when unset, read from a value binding of the same name. enableAjax follows the boolean
 * pattern, in which an explicit setter call beats the binding. Before its contents are built the
 * pager gets a first/previous/next/last layout, buildContents builds every declared child, and
 * saveState/restoreState carry sixteen slots of state in a fixed index order.
 */
package com.ibm.xsp.component;

import com.ibm.xsp.component.xp.XspPager;
import com.ibm.xsp.page.FacesComponentBuilder;

import javax.faces.FacesException;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Pager component.
 */
public class UIViewPager extends XspPager implements FacesComponent {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.ViewPager";
    public static final String RENDERER_TYPE = "com.ibm.xsp.XPager";
	
    /**
     * enableAjax_set records a setter call, so an explicitly set false still overrides an
     * enableAjax value binding.
     */
    private boolean enableAjax = false;
    private boolean enableAjax_set = false;
    /**
     * Named with a leading underscore because for is a Java keyword; getFor and setFor expose it,
     * and the binding it falls back to is called "for".
     */
    private String _for;
    /**
     * Kept as a string, like useButtons, rather than a boolean; its getter returns the local text
     * or the bound value cast to String.
     */
    private String hideDisabledButtons;
    private String imageGotoAlt;
    private String imageGotoButton;
    private String location;
    private String panelPosition;
    private String srcFirst;
    private String srcLast;
    private String srcNext;
    private String srcPrevious;
    private String tabindex;
    private String type;
    private String useButtons;

    /**
     * Builds every declared child of the pager; unlike the column header, no extra children are
     * added here.
     */
    public void buildContents(FacesContext context, FacesComponentBuilder builder) throws FacesException {
		builder.buildAll(context, this, true);
	}

    public void initAfterContents(FacesContext context) throws FacesException {
        super.initAfterContents(context);
    }

    /**
     * Gives the pager a starting layout of first, previous, next and last buttons, space separated
     * and in that order, calling the XspPager implementation of setLayout directly.
     */
    public void initBeforeContents(FacesContext context) throws FacesException {
        // Initial layout.
        super.setLayout("first previous next last");
    }

	/**
	 * An explicit setter call wins even when it set false. A binding yielding null counts as
	 * false. With neither, the field's default false is returned.
	 */
	public boolean isEnableAjax() {
		if (this.enableAjax_set) {
			return enableAjax;
		}
		ValueBinding _vb = getValueBinding("enableAjax");
		if (_vb != null) {
			Object o = _vb.getValue(getFacesContext());
			if (null == o) {
				return false;
			}
			return (Boolean)o;
		}
		return enableAjax;
	}

	public void setEnableAjax(boolean enableAjax) {
		this.enableAjax = enableAjax;
		enableAjax_set = true;
	}

	/**
	 * A local value wins, otherwise the "for" binding is evaluated on every call, otherwise null.
	 * Setting null brings the binding back into use. Every string getter below follows the same
	 * three steps with its own attribute name.
	 */
	public String getFor() {
		if (null != this._for) {
			return _for;
		}
		ValueBinding _vb = getValueBinding("for");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setFor(String _for) {
		this._for = _for;
	}

	public String getHideDisabledButtons() {
		if (null != this.hideDisabledButtons) {
			return hideDisabledButtons;
		}
		ValueBinding _vb = getValueBinding("hideDisabledButtons");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setHideDisabledButtons(String hideDisabledButtons) {
		this.hideDisabledButtons = hideDisabledButtons;
	}

	public String getImageGotoAlt() {
		if (null != this.imageGotoAlt) {
			return imageGotoAlt;
		}
		ValueBinding _vb = getValueBinding("imageGotoAlt");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setImageGotoAlt(String imageGotoAlt) {
		this.imageGotoAlt = imageGotoAlt;
	}

	public String getImageGotoButton() {
		if (null != this.imageGotoButton) {
			return imageGotoButton;
		}
		ValueBinding _vb = getValueBinding("imageGotoButton");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setImageGotoButton(String imageGotoButton) {
		this.imageGotoButton = imageGotoButton;
	}

	public String getLocation() {
		if (null != this.location) {
			return location;
		}
		ValueBinding _vb = getValueBinding("location");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPanelPosition() {
		if (null != this.panelPosition) {
			return panelPosition;
		}
		ValueBinding _vb = getValueBinding("panelPosition");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setPanelPosition(String panelPosition) {
		this.panelPosition = panelPosition;
	}

	/**
	 * The image source getters for first, last, next and previous all follow the same
	 * local-then-binding lookup; null means neither a local value nor a binding exists.
	 */
	public String getSrcFirst() {
		if (null != this.srcFirst) {
			return srcFirst;
		}
		ValueBinding _vb = getValueBinding("srcFirst");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setSrcFirst(String srcFirst) {
		this.srcFirst = srcFirst;
	}

	public String getSrcLast() {
		if (null != this.srcLast) {
			return srcLast;
		}
		ValueBinding _vb = getValueBinding("srcLast");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setSrcLast(String srcLast) {
		this.srcLast = srcLast;
	}

	public String getSrcNext() {
		if (null != this.srcNext) {
			return srcNext;
		}
		ValueBinding _vb = getValueBinding("srcNext");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setSrcNext(String srcNext) {
		this.srcNext = srcNext;
	}

	public String getSrcPrevious() {
		if (null != this.srcPrevious) {
			return srcPrevious;
		}
		ValueBinding _vb = getValueBinding("srcPrevious");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setSrcPrevious(String srcPrevious) {
		this.srcPrevious = srcPrevious;
	}

	public String getTabindex() {
		if (null != this.tabindex) {
			return tabindex;
		}
		ValueBinding _vb = getValueBinding("tabindex");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setTabindex(String tabindex) {
		this.tabindex = tabindex;
	}

	public String getType() {
		if (null != this.type) {
			return type;
		}
		ValueBinding _vb = getValueBinding("type");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the raw string; any meaning of values such as "true" is left to whatever reads it.
	 */
	public String getUseButtons() {
		if (null != this.useButtons) {
			return useButtons;
		}
		ValueBinding _vb = getValueBinding("useButtons");
		if (null != _vb) {
			return (String)_vb.getValue(getFacesContext());
		} else {
			return null;
		}
	}

	public void setUseButtons(String useButtons) {
		this.useButtons = useButtons;
	}

	/**
	 * Slot 0 holds XspPager's state, 1-2 enableAjax and its set flag, and 3-15 the string
	 * attributes from _for through useButtons in declaration order. The array length and indices
	 * must match restoreState.
	 */
	public Object saveState(FacesContext context) {
		Object values[] = new Object[16];
		values[0] = super.saveState(context);
		values[1] = (enableAjax) ? Boolean.TRUE : Boolean.FALSE;
		values[2] = (enableAjax_set) ? Boolean.TRUE : Boolean.FALSE;
		values[3] = this._for;
		values[4] = hideDisabledButtons;
		values[5] = imageGotoAlt;
		values[6] = imageGotoButton;
		values[7] = location;
		values[8] = panelPosition;
		values[9] = srcFirst;
		values[10] = srcLast;
		values[11] = srcNext;
		values[12] = srcPrevious;
		values[13] = tabindex;
		values[14] = type;
		values[15] = useButtons;
		return ((Object) (values));
	}

	/**
	 * Expects the array written by saveState. Slots 1 and 2 are unboxed, which works because
	 * saveState always stores Boolean.TRUE or Boolean.FALSE there. A new field needs a slot in
	 * both methods at the same index.
	 */
	public void restoreState(FacesContext context, Object state) {
		Object values[] = (Object[])state;
		super.restoreState(context, values[0]);
		enableAjax = (Boolean)values[1];
		enableAjax_set = (Boolean)values[2];
		_for = (String)values[3];
		hideDisabledButtons = (String)values[4];
		imageGotoAlt = (String)values[5];
		imageGotoButton = (String)values[6];
		location = (String)values[7];
		panelPosition = (String)values[8];
		srcFirst = (String)values[9];
		srcLast = (String)values[10];
		srcNext = (String)values[11];
		srcPrevious = (String)values[12];
		tabindex = (String)values[13];
		type = (String)values[14];
		useButtons = (String)values[15];
	}

}
