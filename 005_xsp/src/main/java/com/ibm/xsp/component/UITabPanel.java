package com.ibm.xsp.component;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * One tab of a tabbed panel: its label, image and link, and its place among the tabs.
 */
public class UITabPanel extends UIPanelEx {

	private String label;
	private String image;
	private String imageAlt;
	private String href;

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
	private String text(String name, String local) {
		if(local!=null) return local;
		ValueBinding vb = getValueBinding(name);
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}

	public boolean isStartTab() {
		List<UIComponent> tabs = siblingTabs();
		return !tabs.isEmpty() && tabs.get(0)==this;
	}
	public boolean isEndTab() {
		List<UIComponent> tabs = siblingTabs();
		return !tabs.isEmpty() && tabs.get(tabs.size()-1)==this;
	}
	public boolean isMiddleTab() {
		return !siblingTabs().isEmpty() && !isStartTab() && !isEndTab();
	}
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
		return new Object[] { super.saveState(context), label, image, imageAlt, href };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		label = (String)values[1];
		image = (String)values[2];
		imageAlt = (String)values[3];
		href = (String)values[4];
	}
}
