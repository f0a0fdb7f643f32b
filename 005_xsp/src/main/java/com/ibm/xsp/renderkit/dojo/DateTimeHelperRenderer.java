/*
 * Renders an input text whose converter is a DateTimeConverter as a Dojo date, time or timestamp
 * text box, but only when the input has a UIDateTimeHelper child and Dojo is enabled. On encode,
 * getCurrentValue reads the bound value, which may be a Date or an XResult holding a number or an
 * XMI string. It shifts that value by the server/client time zone difference and formats it as ISO
 * text. It also stores the value type as an encode parameter, which writeDateTimeAttributes later
 * reads back while adding the widget module, icon class, flags and a constraints object. On
 * decode, getConvertedValue turns the submitted text back into a Date.
 */
package com.ibm.xsp.renderkit.dojo;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.xml.XMLException;
import com.ibm.commons.xml.XResult;
import com.ibm.commons.xml.util.XMIConverter;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.component.UIDateTimeHelper;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.component.xp.XspDateTimeHelper;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.convert.DateTimeConverter;
import com.ibm.xsp.extsn.ExtsnLogger;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.renderkit.html_basic.InputTextRenderer;
import com.ibm.xsp.resource.DojoModuleResource;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.HtmlUtil;
import com.ibm.xsp.util.JavaScriptUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Date/Time helper renderer.
 * This renderer is for all input text inputs with the date/time converter.
 * Optionally a date picker is added to the input text.
 */
public class DateTimeHelperRenderer extends InputTextRenderer {
	
	/**
	 * Exactly one of these modules, chosen by value type, is registered as an encode resource on
	 * the view root and named in the helper child's Dojo attributes.
	 */
	public static final DojoModuleResource DATE_MODULE = new DojoModuleResource("ibm.xsp.widget.layout.DateTextBox");
	public static final DojoModuleResource TIME_MODULE = new DojoModuleResource("ibm.xsp.widget.layout.TimeTextBox");
	public static final DojoModuleResource TIMESTAMP_MODULE = new DojoModuleResource("ibm.xsp.widget.layout.DateTimeTextBox");

	/**
	 * Type codes returned by getValueType; they do not follow the order of ICON_STYLE_CLASSES, so
	 * writeDateTimeAttributes maps each code to its icon index explicitly.
	 */
	private static final int TYPE_DATE = 0;
	private static final int TYPE_TIME = 1;
	private static final int TYPE_TIMESTAMP = 2;
	
	// icon style classes for the 3 types: timestamp, date, time
	private static final String[] ICON_STYLE_CLASSES = {
		"xspInputFieldDateTimePickerIcon", 
		"xspInputFieldDatePickerIcon",
		"xspInputFieldTimePickerIcon"
	};

	/**
	 * The component must be a UIInput carrying a DateTimeConverter, because the casts below depend
	 * on it. The submitted text is first read directly as XMI. If that gives null, the converter
	 * parses it in its own display format, and the result is reformatted as ISO text and read
	 * again as XMI.
	 */
	@Override
	public Object getConvertedValue(FacesContext context, UIComponent component, Object submittedValue) throws ConverterException {
		// We are expecting an XMI "2002-02-02T00:00:00"
		UIInput uiInput = (component instanceof UIInput) ? ((UIInput)component) : null;
		// A non-string submission becomes null, which _getConvertedValue treats like an empty
		// value.
		String value = (submittedValue instanceof String) ? ((String)submittedValue) : null;
		
		Object res = this._getConvertedValue(uiInput, value);
		if(res != null) {
			return res;
		}
		
		// Else, we might need to convert this
		DateTimeConverter converter = (DateTimeConverter)uiInput.getConverter();
		Object result = converter.getAsObject(context, component, value);
		
		if(result != null) {
			// Format as a date time value
			int type = this.getValueType(uiInput);
			Date dateValue = (Date)result;
			// Subtracting (server offset − client offset) makes the server-zone formatting in
			// formatValueAsType show the client's wall-clock time. For example, with a server at
			// UTC+1 and a client at UTC−5, the date moves back 6 hours. Offsets are taken at the
			// current instant, not at the date's own instant.
			TimeZone serverTimeZone = TimeZone.getDefault();
			TimeZone clientTimeZone = converter.getTimeZone();
			if(!serverTimeZone.equals(clientTimeZone)) {
				long now = System.currentTimeMillis();
				dateValue = new Date(dateValue.getTime() - (serverTimeZone.getOffset(now) - clientTimeZone.getOffset(now)));
			}
			value = formatValueAsType(dateValue, type);
			return this._getConvertedValue(uiInput, value);
		}
		
		return null;
	}
	
	/**
	 * Returns null for null or empty text and for text that fails to parse as XMI. That null lets
	 * getConvertedValue fall back to the converter.
	 */
	private Object _getConvertedValue(UIInput component, Object submittedValue) {
		Converter converter = component.getConverter();
		String value = (String)submittedValue;
		if(!StringUtil.isEmpty(value)) {
			try {
				// Read the XMI value on the browser's time zone
				TimeZone tz = ((DateTimeConverter)converter).getTimeZone();
				// A leading "T" marks a time-only value such as "T14:30:00". It is prefixed with
				// today's date, formatted in the converter's zone, to form a full timestamp.
				if(value.startsWith("T")) {
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
					fmt.setTimeZone(tz);
					value = fmt.format(new Date()) + value;
				}
				long dt = XMIConverter.readXMIDateStrict(value,false,true);

				// Perform a Client/Server timezone correction
				long offset = 0L;
				TimeZone clientTimeZone = tz;
				TimeZone serverTimeZone = TimeZone.getDefault();
				if(!serverTimeZone.equals(clientTimeZone)) {
					Date serverNow = new Date();
					Date clientNow = Calendar.getInstance(clientTimeZone).getTime();
					offset = 	(serverTimeZone.getOffset(serverNow.getTime()))
							 -	(clientTimeZone.getOffset(clientNow.getTime()));
				}
				dt += offset;
				return new Date(dt);
				
				
			} catch(XMLException ex) {
				// The parse failure is only traced at debug level, never rethrown.
				if(ExtsnLogger.COMPONENTS.isTraceDebugEnabled()) {
					String debugMsg = "Could not read the XMI date {0}";
					ExtsnLogger.COMPONENTS.traceDebugp(this,"getConvertedValue",ex,debugMsg,new Object[]{(String)submittedValue});
				}
			}
		}
		return null;
	}

	/**
	 * Returns ISO text only when the helper output applies and the value resolves to a Date.
	 * Otherwise the base renderer supplies the value.
	 */
	@Override
    protected String getCurrentValue(FacesContext context, UIInput uiInput) {
		// Only perform the dojo conversion if this renderer will be used
		// If data is an XResult then get the native object from inside and see what type our value is
		if(isOutputDateTimeHelper(context, uiInput)) {
			// Convert to the XMI date representation
			DateTimeConverter converter = (DateTimeConverter)uiInput.getConverter();
			
			// Get the value type, storing in the render data for later
			int type = getValueType(uiInput);
			// writeDateTimeAttributes reads this back as an Integer during the same encode, so
			// this store must happen first.
			HtmlUtil.storeEncodeParameter(context, uiInput, ".dateTimeTypeInt", type);
			
            Object value = FacesUtil.getValue(context, uiInput);
            if(value instanceof XResult) {
            	// We need to read the value from the XResult
            	XResult result = (XResult)value;
            	// XResult errors are wrapped in FacesExceptionEx rather than falling back to the
            	// base value.
            	switch(result.getValueType()) {
        		case 0: // null value
        			value = null;
        			break;
        		case 3: // number value
        			// This is the case for a timestamp stored as double in a document (read both from the doc or the XResult)
        			try {
        				double number = result.getNumberValue();
						// The stored double is truncated to whole milliseconds since the epoch.
						value = new Date((long)number);
					} catch (XMLException e) {
						throw new FacesExceptionEx(e);
					}
        			break;
        		default:
        			// Assume we are in a string format
        			String dateStr;
					try {
						dateStr = result.getStringValue();
	        			// An empty string yields null, so the base renderer handles it.
	        			if(StringUtil.isNotEmpty(dateStr)) {
		        			long dt = XMIConverter.readXMIDateStrict(dateStr, false);
		        			value = new Date(dt);
	        			} else {
	        				value = null;
	        			}
					} catch (XMLException e) {
						throw new FacesExceptionEx(e);
					}
        			break;
            	}
            }
            
            // Now in a date format, convert to a string
            if(value instanceof Date) {
            	Date dateValue = (Date)value;
				long offset = 0L;
				TimeZone serverTimeZone = TimeZone.getDefault();
				TimeZone clientTimeZone = converter.getTimeZone();
				if(!serverTimeZone.equals(clientTimeZone)) {
					Date serverNow = new Date();
					Date clientNow = Calendar.getInstance(clientTimeZone).getTime();
					offset = 	(serverTimeZone.getOffset(serverNow.getTime()))
							 -	(clientTimeZone.getOffset(clientNow.getTime()));
				}
				// Subtracting server minus client offset makes the server-zone formatting show the
				// client's wall time. For example, an instant of 12:00 UTC is 13:00 on a UTC+1
				// server; moving it back 6 hours gives 07:00, the wall time of a UTC−5 client.
				dateValue = new Date(dateValue.getTime() - offset);
            	return formatValueAsType(dateValue, type);
            }
		}
		return super.getCurrentValue(context, uiInput);
	}
	
	/**
	 * Only the exact, case-sensitive strings "date" and "time" select those types. Null, empty or
	 * any other converter type gives TYPE_TIMESTAMP.
	 */
	private int getValueType(UIInput uiInput) {
		DateTimeConverter converter = (DateTimeConverter)uiInput.getConverter();
		String dateType = converter.getType();
		int type = TYPE_TIMESTAMP;
		if(StringUtil.isNotEmpty(dateType)) {
			if(dateType.equals("date")) {
				type = TYPE_DATE;
			} else if(dateType.equals("time")) {
				type = TYPE_TIME;
			}
		}
		return type;
	}
	
	/**
	 * Types map to the patterns yyyy-MM-dd, 'T'HH:mm:ss and yyyy-MM-dd'T'HH:mm:ss.
	 */
	private String formatValueAsType(Date value, int type) {
		if (type==TYPE_DATE){
			return formatDateAsISODate(value);
		}else if (type==TYPE_TIME){
			return formatTimeAsISOTime(value);
		}
		// Else, return a timestamp
		return formatDateAsISODateTime(value);
	}

	/**
	 * True only for a UIInput with a DateTimeConverter, a UIDateTimeHelper child and Dojo enabled.
	 * The result is cached under ".outputDateTimeHelper" for the component.
	 */
	protected boolean isOutputDateTimeHelper(FacesContext context, UIComponent component) {
		// Cache the value in the encode parameters for efficiency
		Boolean shouldOutput = (Boolean)HtmlUtil.readEncodeParameter(context, component, ".outputDateTimeHelper", false);
		if(shouldOutput != null) {
			return shouldOutput;
		}
		boolean outputDateTimeHelper = false;
		if(component instanceof UIInput) {
			UIInput uiInput = (UIInput)component;
			Converter converter = uiInput.getConverter();
			if(converter instanceof DateTimeConverter) {
				// Only when there is a date time helper child and dojo is enabled
				boolean dojoEnabled;
				UIDateTimeHelper childHelper = findDateTimePickerChild(uiInput);
				if (null != childHelper){
					dojoEnabled = DojoUtil.isDojoEnabled(context);
					if (dojoEnabled) {
						outputDateTimeHelper = true;
					}
				}
			}
		}
		// False is cached too, so later calls skip the child search.
		HtmlUtil.storeEncodeParameter(context, component, ".outputDateTimeHelper", outputDateTimeHelper);
		return outputDateTimeHelper;
	}
	
	@Override
	protected void writeTagHtmlAttributes(FacesContext context, UIInput component,
			ResponseWriter writer, String currentValue) throws IOException {
		// The base attributes are written first, then the date/time attributes are appended to the
		// same tag.
		super.writeTagHtmlAttributes(context, component, writer, currentValue);
		writeDateTimeAttributes(context, component, writer, currentValue);
	}
	
	@Override
	protected boolean isUseDojoEvents(FacesContext context, UIInput component) {
		// This is the override to get usual ajax events
		return isOutputDateTimeHelper(context, component);
	}
	
	/**
	 * True only when the number after "MSIE" equals exactly 9. For example, "MSIE 9.0;" gives
	 * "9.0", which is 9.0 and returns true, while "MSIE 10.0" returns false.
	 */
	private boolean isMSIE9(String userAgent) {
		int pos = userAgent.indexOf("MSIE");
		if(pos>=0) {
			String version = parseVersion(userAgent, pos+4);
			if(StringUtil.isNotEmpty(version)) {
				double d = parseNumber(version);
				if(d==9) {
					return true;
				}
				return false;
			}
		}
		return false;
	}	
	/**
	 * Keeps text only up to a second dot, so "9.0.1" parses as 9.0. Empty or unparsable text gives
	 * 0.
	 */
	private double parseNumber(String s) {
		if(StringUtil.isNotEmpty(s)) {
			try {
				int dec = s.indexOf('.');
				if(dec>=0) {
					dec = s.indexOf('.',dec+1);
					if(dec>=0) {
						s = s.substring(0,dec);
					}
				}
				return Double.parseDouble(s);
			} catch(Exception ex) {
				return 0;
			}
		}
		return 0;
	}
	/**
	 * If pos lands on a letter, it skips to a space or slash, then past separators, then collects
	 * digits and dots. For "MSIE 9.0; X" with pos just after "MSIE", the result is "9.0". A pos
	 * outside the string gives "".
	 */
	private String parseVersion(String userAgent, int pos) {
		int length = userAgent.length();
		if(pos<0 || pos>=length) {
			return "";
		}
		if(Character.isLetter(userAgent.charAt(pos))) {
			while(pos<length && !isLeadVersionChar(userAgent.charAt(pos))) {
				pos++;
			}
		}
		while(pos<length && isLeadVersionChar(userAgent.charAt(pos))) {
			pos++;
		}
		int start = pos;
		while(pos<length && isVersionChar(userAgent.charAt(pos))) {
			pos++;
		}
		String version = userAgent.substring(start,pos);
		return version;
	}
	private static boolean isLeadVersionChar(char c) {
		return (c==' ' || c=='/');
	}
	private static boolean isVersionChar(char c) {
        return c=='.' || Character.isDigit(c);
    }
	
	protected void writeDateTimeAttributes(FacesContext context, UIComponent component,
			ResponseWriter rsp, String currentValue) throws IOException {

		// specifically for IE9, force the Dojo text box controls to work
		// by emulating IE8
		HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getRequest();
		HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
		// The X-UA-Compatible header is set only when both request and response exist and the
		// User-Agent header is non-empty.
		if (null != request && null != response){
			String ua = request.getHeader("User-Agent");
			if(StringUtil.isNotEmpty(ua)) {
				if (isMSIE9(ua)){
					response.setHeader("X-UA-Compatible", "IE=EmulateIE8"); 
				}
			}
		}
				     		
		boolean outputDateTimeHelper = isOutputDateTimeHelper(context, component);
		// So we don't write this on the actual control, clear it from render data
		HtmlUtil.removeEncodeParameter(context, component, ".outputDateTimeHelper");
		if(!outputDateTimeHelper) {
			return;
		}
		DateTimeConverter converter = (DateTimeConverter)((UIInput)component).getConverter();

		// See if there's a helper child
		UIDateTimeHelper childHelper = findDateTimePickerChild(component);
		// childHelper is non-null here, since outputDateTimeHelper can only be true when a helper
		// child was found.
		XspDateTimeHelper dateTimePicker = (childHelper instanceof XspDateTimeHelper) ? (XspDateTimeHelper)childHelper : null;
		// Fetch the type, which was stored as a render step value
		int type = (Integer)HtmlUtil.readEncodeParameter(context, component, ".dateTimeTypeInt");
		
		// get attribute data
		String visibleRange;
		String visibleIncrement;
		String clickableIncrement;

		// Helpers other than XspDateTimeHelper are read from the attribute map. Missing entries
		// stay null, and their constraints are then omitted.
		if(dateTimePicker!=null) {
			// This is a xp case
			visibleRange = dateTimePicker.getTimeVisibleRange();
			visibleIncrement = dateTimePicker.getTimeVisibleIncrement();
			clickableIncrement = dateTimePicker.getTimeClickableIncrement();
		} else {
			// This is a xc case
			visibleRange = (String)childHelper.getAttributes().get("timeVisibleRange");
			visibleIncrement = (String)childHelper.getAttributes().get("timeVisibleIncrement");
			clickableIncrement = (String)childHelper.getAttributes().get("timeClickableIncrement");
		}

		// select the resources, add dojo attributes for the js controller, etc
		UIViewRootEx rootEx = (UIViewRootEx) context.getViewRoot();
		DojoModuleResource selectorModule;
		String iconStyleClass;

		// The Dojo attributes are attached to the helper child, not to the input itself.
		if(type==TYPE_DATE) {
			// ie, "ibm.xsp.widget.layout.DateTextBox"
			DojoUtil.addDojoAttributes(context, childHelper, DATE_MODULE.getName());
			selectorModule = DATE_MODULE;
			iconStyleClass = ICON_STYLE_CLASSES[1];
		} else if(type==TYPE_TIME) {
			// ie, "ibm.xsp.widget.layout.TimeTextBox"
			DojoUtil.addDojoAttributes(context, childHelper, TIME_MODULE.getName());
			selectorModule = TIME_MODULE;
			iconStyleClass = ICON_STYLE_CLASSES[2];
		} else {
			// ie, "ibm.xsp.widget.layout.DateTimeTextBox"
			DojoUtil.addDojoAttributes(context, childHelper, TIMESTAMP_MODULE.getName());
			selectorModule = TIMESTAMP_MODULE;
			iconStyleClass = ICON_STYLE_CLASSES[0];
		}
		// Registering the module on the view root adds it to the page's resources so the widget
		// class is available.
		rootEx.addEncodeResource(context, selectorModule);

		// write out icon style
		rsp.writeAttribute("iconStyleClass", iconStyleClass, null);
 
		XspInputText tcomponent = (component instanceof XspInputText) ? (XspInputText)component : null;
		boolean required;
		// Without an XspInputText, required comes from the "required" attribute, and a missing
		// value counts as false.
		if(tcomponent!=null) {
			required = tcomponent.isRequired();
		} else {
			Boolean requiredObj = (Boolean)component.getAttributes().get("required");
			required = (requiredObj!=null && requiredObj);
		}
		if(required) {
			rsp.writeAttribute("required", "true", "required");
		}

		boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(context, component);
		if(readonly) {
			rsp.writeAttribute("readOnly", "true", "readonly");
		}

		// write out constraints
		StringBuilder b = new StringBuilder();
		// An explicit, non-empty date pattern wins. Otherwise a non-empty date style adds both the
		// date and the time pattern. With neither, no pattern is added.
		if (type==TYPE_DATE || type==TYPE_TIMESTAMP) {
			boolean datePatternIsSet = converter.isDatePatternSet();
			String dateStyle = converter.getDateStyle();
			if(datePatternIsSet) {
				String datePattern = converter.getDatePattern(context);
				if(StringUtil.isNotEmpty(datePattern)) {
					addStringConstraint(b, "datePattern", datePattern);
				}
			} else if(StringUtil.isNotEmpty(dateStyle)) {
				addStringConstraint(b, "datePattern", converter.getBothDatePattern(context));
				addStringConstraint(b, "timePattern", converter.getBothTimePattern(context));
			}
		}
		// visibleRange and visibleIncrement are appended unquoted, so their text must already be
		// valid JavaScript literal syntax.
		if(type==TYPE_TIME) {
			String timePattern = converter.getTimePattern(context);
			if(StringUtil.isNotEmpty(timePattern)) {
				addStringConstraint(b, "timePattern", timePattern);
			}
			if(visibleRange!=null) {
				addConstraint(b, "visibleRange", visibleRange);
			}
			if(visibleIncrement!=null) {
				addConstraint(b, "visibleIncrement", visibleIncrement);
			}
		}
		// clickableIncrement is added for every type, as a quoted string.
		if(clickableIncrement!=null) {
			addStringConstraint(b, "clickableIncrement", clickableIncrement);
		}		
		// Timestamps get no selector entry.
		if (type == TYPE_DATE){
			addStringConstraint(b, "selector", "date");
		} else if (type == TYPE_TIME){
			addStringConstraint(b, "selector", "time");
		}

		// For example, a date type with pattern dd/MM/yyyy writes constraints as braces around
		// datePattern with the quoted pattern, followed by selector with the quoted "date".
		// Nothing is written when no entry was added.
		if(b.length() > 0) {
			rsp.writeAttribute("constraints", "{" + b.toString() + "}",null);
		}
	}

	/**
	 * Every entry except the first is preceded by a comma. The value is quoted and escaped through
	 * JavaScriptUtil.addString.
	 */
	private void addStringConstraint(StringBuilder b, String name, String value) {
		if(b.length()>0) {
			b.append(',');
		}
		b.append(name);
		b.append(':');
		JavaScriptUtil.addString(b, value);
	}
	
	/**
	 * The value is appended verbatim, without quoting.
	 */
	private void addConstraint(StringBuilder b, String name, String value) {
		if(b.length()>0) {
			b.append(',');
		}
		b.append(name);
		b.append(':');
		b.append(value);
	}
	
	/**
	 * Returns the first direct child that is a UIDateTimeHelper, or null when there is none.
	 */
	private UIDateTimeHelper findDateTimePickerChild(UIComponent component) {
		if(component.getChildCount()>0) {
			Iterator<UIComponent> it = TypedUtil.getChildren(component).iterator();
			while(it.hasNext()) {
				UIComponent child = it.next();
				if(child instanceof UIDateTimeHelper) {
					return (UIDateTimeHelper)child;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * The formatter uses the JVM default zone, which is why callers shift dates by the zone offset
	 * before formatting. A new formatter is built on each call.
	 */
	public static String formatDateAsISODate(Date date) {
		SimpleDateFormat dojoDate = new SimpleDateFormat("yyyy-MM-dd");
		return dojoDate.format(date);
	}
	
	/**
	 * The output starts with a literal "T", the same prefix _getConvertedValue detects to complete
	 * a time-only value with today's date.
	 */
	public static String formatTimeAsISOTime(Date time) {
		SimpleDateFormat dojoTime = new SimpleDateFormat("'T'HH:mm:ss");
		return dojoTime.format(time); // not really XMI compliant
	}
	
	public static String formatDateAsISODateTime(Date dateTime) {
		SimpleDateFormat dojoTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return dojoTimestamp.format(dateTime);
	}
	
}
