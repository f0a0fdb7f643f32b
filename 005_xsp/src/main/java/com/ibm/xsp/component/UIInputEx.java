package com.ibm.xsp.component;

import com.ibm.xsp.dojo.DojoAttribute;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Input with the html filters applied to what it reads and writes, a default value used when
 * nothing is posted, the separator of multi-valued text and a helper component (type-ahead,
 * date picker) that its renderer works with, and the dojo widget it can be rendered as.
 */
public class UIInputEx extends UIInput implements ThemeControl, FacesInputComponent, FacesInputFiltering, FacesOutputFiltering, FacesDojoComponent {

	private String htmlFilter;
	private String htmlFilterIn;
	private String multipleSeparator;
	private Boolean multipleTrim;
	private Object defaultValue;
	private String requiredMessage;
	private String dojoType;
	private List<DojoAttribute> dojoAttributes;
	/**
	 * Transient and not part of saveState, so it is null after a restore until it is set again.
	 */
	private transient UIComponent rendererComponent;

	public String getStyleKitFamily() {
		return "InputField"; //$NON-NLS-1$
	}

	public UIComponent getRendererComponent() {
		return rendererComponent;
	}
	public void setRendererComponent(UIComponent rendererComponent) {
		this.rendererComponent = rendererComponent;
	}

	/** Value submitted when the request does not carry the field. */
	public Object getDefaultValue() {
		// A local value wins over the binding; an unset binding gives null.
		return value("defaultValue", defaultValue); //$NON-NLS-1$
	}
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
	/** Message shown when a required value is missing; null for the standard message. */
	public String getRequiredMessage() {
		return (String)value("requiredMessage", requiredMessage); //$NON-NLS-1$
	}
	public void setRequiredMessage(String requiredMessage) {
		this.requiredMessage = requiredMessage;
	}
	public String getMultipleSeparator() {
		return (String)value("multipleSeparator", multipleSeparator); //$NON-NLS-1$
	}
	public void setMultipleSeparator(String multipleSeparator) {
		this.multipleSeparator = multipleSeparator;
	}
	/** Multi-valued text is trimmed unless turned off. */
	public boolean isMultipleTrim() {
		Boolean b = (Boolean)value("multipleTrim", multipleTrim); //$NON-NLS-1$
		// Unset, or bound to null, counts as true.
		return b==null || b.booleanValue();
	}
	public void setMultipleTrim(boolean multipleTrim) {
		this.multipleTrim = Boolean.valueOf(multipleTrim);
	}

	public String getHtmlFilter() {
		return (String)value("htmlFilter", htmlFilter); //$NON-NLS-1$
	}
	public void setHtmlFilter(String htmlFilter) {
		this.htmlFilter = htmlFilter;
	}
	public String getDefaultHtmlFilter() {
		return null;
	}
	public String getHtmlFilterName() {
		String f = getHtmlFilter();
		// A set or bound filter wins; otherwise getDefaultHtmlFilter, which gives null here.
		return f!=null ? f : getDefaultHtmlFilter();
	}
	public String getHtmlFilterIn() {
		return (String)value("htmlFilterIn", htmlFilterIn); //$NON-NLS-1$
	}
	public void setHtmlFilterIn(String htmlFilterIn) {
		this.htmlFilterIn = htmlFilterIn;
	}
	public String getDefaultHtmlFilterIn() {
		return null;
	}
	public String getHtmlFilterInName() {
		String f = getHtmlFilterIn();
		// A set or bound filter wins; otherwise getDefaultHtmlFilterIn, which gives null here.
		return f!=null ? f : getDefaultHtmlFilterIn();
	}

	public String getDojoType() {
		if(dojoType!=null) return dojoType;
		ValueBinding vb = getValueBinding("dojoType"); //$NON-NLS-1$
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDojoType(String dojoType) {
		this.dojoType = dojoType;
	}
	public List<DojoAttribute> getDojoAttributes() {
		return dojoAttributes;
	}
	public void setDojoAttributes(List<DojoAttribute> dojoAttributes) {
		this.dojoAttributes = dojoAttributes;
	}
	/**
	 * The list is created on the first add.
	 */
	public void addDojoAttribute(DojoAttribute dojoAttribute) {
		if(dojoAttributes==null) {
			dojoAttributes = new ArrayList<DojoAttribute>();
		}
		dojoAttributes.add(dojoAttribute);
	}

	/** A required field posted empty gets the required message where one is set (JSF 1.1 has only its standard message). */
	@Override
	public void validate(FacesContext context) {
		// Only an empty posted string on a required field uses the custom message; a field that
		// was not posted, a non-empty value, or no custom message takes the standard path.
		String msg = isRequired() && "".equals(getSubmittedValue()) ? getRequiredMessage() : null;
		if(msg==null) {
			super.validate(context);
			return;
		}
		// The custom text is used for both the summary and the detail.
		context.addMessage(getClientId(context), new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg));
		// Marked invalid just as super.validate would be, so the value does not reach the model.
		setValid(false);
	}

	/**
	 * A local value wins over the binding; with neither, the result is null.
	 */
	private Object value(String name, Object local) {
		if(local!=null) return local;
		ValueBinding vb = getValueBinding(name);
		return vb!=null ? vb.getValue(getFacesContext()) : null;
	}

	@Override
	public Object saveState(FacesContext context) {
		// Indexes 0 to 8 must match restoreState; the dojo attributes are saved as a list by
		// StateHolderUtil.
		return new Object[] { super.saveState(context), htmlFilter, htmlFilterIn, multipleSeparator, multipleTrim, defaultValue, requiredMessage,
				dojoType, StateHolderUtil.saveList(context, dojoAttributes) };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		htmlFilter = (String)values[1];
		htmlFilterIn = (String)values[2];
		multipleSeparator = (String)values[3];
		multipleTrim = (Boolean)values[4];
		// Restored as it was saved, with no cast, since the default may be of any type.
		defaultValue = values[5];
		requiredMessage = (String)values[6];
		dojoType = (String)values[7];
		dojoAttributes = StateHolderUtil.<DojoAttribute>restoreList(context, this, values[8]);
	}
}
