/*
 * Describes one tab: its label, image, image alt text and link each come from a locally set value
 * or, when none is set, from a value binding of the same name, and it keeps a list of extra
 * attributes. Its place among the tabs is worked out on each call by scanning the parent's
 * rendered UITabPanel children. State is saved as a six-entry array that restoreState reads back
 * by the same indexes.
 */
package com.ibm.xsp.component;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * One tab of a tabbed panel: its label, image and link, its place among the tabs and the extra
 * html attributes of its panel.
 */
public class UITabPanel extends UIPanelEx implements FacesAttrsObject {

	private String label;
	private String image;
	private String imageAlt;
	private String href;
	private List<Attr> attrs;

	public String getLabel() {
		return text("label", label); //$NON-NLS-1$
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getImage() {
		return text("image", image); //$NON-NLS-1$
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getImageAlt() {
		return text("imageAlt", imageAlt); //$NON-NLS-1$
	}
	public void setImageAlt(String imageAlt) {
		this.imageAlt = imageAlt;
	}
	public String getHref() {
		return text("href", href); //$NON-NLS-1$
	}
	public void setHref(String href) {
		this.href = href;
	}
	/**
	 * A non-null local value always wins; otherwise the binding named by name is evaluated on each
	 * call, and null comes back when neither exists. Setting a property back to null lets its
	 * binding show again.
	 */
	private String text(String name, String local) {
		if(local!=null) return local;
		ValueBinding vb = getValueBinding(name);
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}

	public List<Attr> getAttrs() {
		return attrs;
	}
	public void setAttrs(List<Attr> attrs) {
		this.attrs = attrs;
	}
	/**
	 * The list is created on the first add; duplicates are kept in insertion order.
	 */
	public void addAttr(Attr attr) {
		if(attrs==null) {
			attrs = new ArrayList<Attr>();
		}
		attrs.add(attr);
	}

	public boolean isStartTab() {
		List<UIComponent> tabs = siblingTabs();
		// This compares identity, so a lone rendered tab is both start tab and end tab. With no
		// parent or no rendered tabs the result is false.
		return !tabs.isEmpty() && tabs.get(0)==this;
	}
	public boolean isEndTab() {
		List<UIComponent> tabs = siblingTabs();
		return !tabs.isEmpty() && tabs.get(tabs.size()-1)==this;
	}
	public boolean isMiddleTab() {
		return !siblingTabs().isEmpty() && !isStartTab() && !isEndTab();
	}
	/**
	 * The list is rebuilt on each call in child order, skipping non-tab children and tabs whose
	 * isRendered is false. isMiddleTab can scan the children up to three times.
	 */
	private List<UIComponent> siblingTabs() {
		List<UIComponent> tabs = new ArrayList<UIComponent>();
		if(getParent()!=null) {
			for(Object c : getParent().getChildren()) {
				if(c instanceof UITabPanel && ((UITabPanel)c).isRendered()) {
					tabs.add((UIComponent)c);
				}
			}
		}
		return tabs;
	}

	@Override
	public Object saveState(FacesContext context) {
		// The index order here must match restoreState: 0 is the super state, 1 to 4 are the four
		// strings and 5 is the attribute list.
		return new Object[] { super.saveState(context), label, image, imageAlt, href, StateHolderUtil.saveList(context, attrs) };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		label = (String)values[1];
		image = (String)values[2];
		imageAlt = (String)values[3];
		href = (String)values[4];
		attrs = StateHolderUtil.<Attr>restoreList(context, this, values[5]);
	}
}
