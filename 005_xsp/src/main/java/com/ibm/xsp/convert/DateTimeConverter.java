/*
 * Converts between strings and java.util.Date using ICU4J formats, and emits JavaScript for
 * matching client-side converters. The locale and time zone default to the view root locale and
 * the user's time zone unless they are set explicitly. Each format is chosen from the pattern, or
 * else from the type and the date and time styles. Formats are cached in a static SystemCache
 * under a key built from all of these settings, and each caller receives a clone. Parsing errors
 * are retried through DateTime.parseDate and a special Greek, Hebrew and Thai path, then reported
 * with a message specific to the type. Subclasses can swap in another format library by overriding
 * the protected create, init, parse, format and cache methods.
 */
package com.ibm.xsp.convert;

import com.ibm.commons.util.DateTime;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.SystemCache;
import com.ibm.commons.xml.XResult;
import com.ibm.commons.xml.util.XMIConverter;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.util.JavaScriptUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;

/**
 * JSF Converter for Dates/Time based on ICU4J
 */
public class DateTimeConverter extends javax.faces.convert.DateTimeConverter implements ClientSideConverter {

    /**
     * Created on first use and shared by all instances; DateTimeConverterNonICU keeps its own
     * cache, so ICU and java.text formats never share keys.
     */
    private static SystemCache icuFormats;
    public static SystemCache getICUDateFormats() {
        if(icuFormats==null) {
            icuFormats = new SystemCache("ICU Date Formats", 200, "ibm.icudatefmt.cachesize"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return icuFormats;
    }

    public static final String CONVERTER_ID = "com.ibm.xsp.DateTime";

	public static final String TYPE_DATE = "date";
	public static final String TYPE_TIME = "time";
	public static final String TYPE_BOTH = "both";
   
	private static String getMessageDate() {
	    // Messages
        return ResourceHandler.getString("DateTimeConverter.Thisfieldisnotavaliddate");
	}
	private static String getMessageTime() {
        return ResourceHandler.getString("DateTimeConverter.Thisfieldisnotavalidtime");
	}
	private static String getMessageBoth() {
        return ResourceHandler.getString("DateTimeConverter.ThisfieldisnotavalidDateTime");
	}

	/**
	 * Captured once when the class loads; used when the user time zone is ignored or cannot be
	 * obtained.
	 */
	private static final TimeZone s_defaultTimeZone = TimeZone.getDefault();

    private boolean _ignoreUserTimeZone;
    /**
     * The set flags let the getters tell an explicit value apart from a fallback, and they are
     * saved with the state so the difference survives a restore.
     */
    private boolean _datePattern_set;   // indicates if the pattern is set
    private boolean _locale_set;        // indicates if the locale is set
    private boolean _timeZone_set;      // indicates if the time zone is set

    /**
     * Without an explicit locale, the view root locale of the current request is used, so a
     * FacesContext with a view root must exist.
     */
    public Locale getLocale() {
        if (_locale_set)
            return super.getLocale();
        return getDefaultLocale();
    }

    protected Locale getDefaultLocale() {
        FacesContext context = FacesContext.getCurrentInstance();
        return context.getViewRoot().getLocale();
    }

    /**
     * A null locale is ignored, leaving the flag unset so the view root locale still applies.
     */
    public void setLocale(Locale locale) {
        if (locale != null) {
            super.setLocale(locale);
            _locale_set = true;
        }
    }

    public void setPattern(String pattern) {
        super.setPattern(pattern);
        _datePattern_set = true;
    }

    /**
     * Without an explicit zone, getDefaultTimeZone decides between the user's zone and the JVM
     * default.
     */
    public TimeZone getTimeZone() {
        if (_timeZone_set)
            return super.getTimeZone();

        return getDefaultTimeZone();
    }

    /**
     * A null zone is ignored, like setLocale.
     */
    public void setTimeZone(TimeZone timeZone) {
        if (timeZone != null) {
            super.setTimeZone(timeZone);
            _timeZone_set = true;
        }
    }

    /**
     * Converts the effective java.util zone through ICU4JUtil for use by ICU formats and cache
     * keys.
     */
    public com.ibm.icu.util.TimeZone getICUTimeZone() {
        TimeZone timeZone = getTimeZone();
        if (timeZone != null) {
            return ICU4JUtil.getICUTimeZone(timeZone);
        }
        return null;
    }

	/**
	 * Asks the application for the user's time zone unless ignoreUserTimeZone is set or there is
	 * no current FacesContext.
	 */
	protected TimeZone getDefaultTimeZone()  {
		if (!isIgnoreUserTimeZone()) {
			FacesContext context = FacesContext.getCurrentInstance();
			if (context != null) {
				try {
					ApplicationEx application = (ApplicationEx) context.getApplication();
					return application.getUserTimeZone(context);
				} catch (NullPointerException e) {
					// Treated as ignoreUserTimeZone = true.
				}
			}
		}
		return s_defaultTimeZone;
	}

    public boolean isDatePatternSet() {
        return _datePattern_set;
    }

    /**
     * Return the pattern to be used for parsing.
     */
    public String getDatePattern(FacesContext context) {
        return toPattern(findDateFormat(context,true,true));
    }
    /**
     * Uses the same (true, true) lookup as getDatePattern, so the format still depends on the
     * type.
     */
    public String getTimePattern(FacesContext context) {
        return toPattern(findDateFormat(context,true,true));
    }
    /**
     * The (true, false) lookup yields a date-only format when no pattern is set;
     * getBothTimePattern uses (false, true) for the time part.
     */
    public String getBothDatePattern(FacesContext context) {
        return toPattern(findDateFormat(context,true,false));
    }
    public String getBothTimePattern(FacesContext context) {
        return toPattern(findDateFormat(context,false,true));
    }

    public boolean isIgnoreUserTimeZone() {
    	return _ignoreUserTimeZone;
    }
    
    public void setIgnoreUserTimeZone(boolean ignoreUserTimeZone) {
    	_ignoreUserTimeZone = ignoreUserTimeZone;
    }

    
    /**
     * XResult values are first turned into a Date or null, then formatted like any other value.
     */
    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) {

        if (value instanceof XResult) {
   			try {
	    		XResult result = (XResult)value;
    			switch(result.getValueType()) {
    				// Value type 3 is read as a number and truncated to a millisecond count.
    				case 3: {
						double number = result.getNumberValue();
						value = new Date( (long) number );
						break;
    				} 
    				case 0:
    					value = null;
    					break;
    				// Any other type is read as a strict XMI date string; an empty string gives
    				// null.
    				default:
    					String dateStr = result.getStringValue();
    					if(StringUtil.isNotEmpty(dateStr)) {
    						long dt = XMIConverter.readXMIDateStrict( dateStr, false);
    						value = new Date(dt);
    					} else {
        					value = null;
    					}
    					break;
    			}
    		} catch(Exception e) {
            	// Any failure while reading the XResult is wrapped in FacesExceptionEx, not
            	// ConverterException.
            	throw new FacesExceptionEx(e);
    		}
        }
        return formatDateAsString(context,component,value);
    }

    private String formatDateAsString(FacesContext context, UIComponent component, Object value) {
    	try {
	        // Null gives "", a String is passed through unformatted, and any other non-Date value
	        // gives null.
	        if(value==null) {
	            return "";
	        }
	        if(value instanceof String) {
	            return (String)value;
	        }
	        if(!(value instanceof Date)) {
	            return null;
	        }
	        Date dateValue = (Date)value;
	        // The (true, true) lookup lets the type pick a date-only, time-only or combined
	        // format.
	        Object df = findDateFormat(context,true,true);
	        return format(df, dateValue);
	    } catch(ConverterException e) {
	        throw e;
	    } catch(Exception e) {
	        // Other exceptions are wrapped so that callers only see ConverterException.
	        throw new ConverterException(e);
	    }
    }

    public Object getAsObject(FacesContext context, UIComponent component, String value) 
    {
        // So we can deal with either a type or a pattern and still fall back on some variation of the patterns
    	try {
            Object result = _getAsObject(context, component, value);
            return result;
        } catch(ConverterException ex) {
            // Try to figure out the error message
            String type = getType();
            // For type date, time or both, the error is rethrown with a type-specific message and
            // the original kept as its cause; any other type rethrows the original unchanged.
            if(StringUtil.isNotEmpty(type)) {
                if(TYPE_DATE.equals(type)) {
                    throw new ConverterException(new FacesMessage(getMessageDate()),ex);
                }
                if(TYPE_TIME.equals(type)) {
                    throw new ConverterException(new FacesMessage(getMessageTime()),ex);
                }
                if(TYPE_BOTH.equals(type)) {
                    throw new ConverterException(new FacesMessage(getMessageBoth()),ex);
                }
            }
            throw ex;
        }
    }
    
    private Object _getAsObject(FacesContext context, UIComponent component, String value) 
    {
        try {
            Object result = parseFromString(context, component, value);
            return result;
        }catch(ConverterException ce){
            // Reached only when the cached format fails; null or blank input never gets here,
            // because parseFromString returns null for it.
            String pattern = getPattern();
            Locale locale = getLocale();
            TimeZone timezone = getTimeZone();
            
            try {
               Date date = DateTime.parseDate(value, pattern, timezone, locale);
               return date;
            }catch(ParseException e){
                try {
                    int dateStyleInt = getStyle(getDateStyle());
                    int timeStyleInt = getStyle(getTimeStyle());
                    
                    // The last attempt applies only when the type is null or "both", both styles
                    // resolve to SHORT, and the locale language is Greek, Hebrew or Thai. In every
                    // other case the first ConverterException is rethrown.
                    if ((getType() == null || "both".equals(getType())) && (dateStyleInt == DateFormat.SHORT && timeStyleInt == DateFormat.SHORT &&  
                                   (locale.getLanguage().equals((new Locale("el", "", "")).getLanguage()) ||    // Greek
                                   locale.getLanguage().equals((new Locale("he", "", "")).getLanguage()) ||    // Hebrew
                                   locale.getLanguage().equals((new Locale("th", "", "")).getLanguage()))))     // Thai
                    {                 
                       String dateFs = DateTime.getFormatString("<date>", locale);
                       String timeFs = DateTime.getFormatString("<time>", locale);
                       // Thai replaces the locale time format with a 24-hour hours-and-minutes
                       // pattern.
                       if (locale.getLanguage().equals((new Locale("th", "", "")).getLanguage())){
                           timeFs = "HH:mm"; 
                       }
                       // The date and time format strings are joined with one space, in the form
                       // "<date> <time>".
                       String dtFs = StringUtil.format("{0} {1}", new Object[]{dateFs, timeFs});
                       SimpleDateFormat inDf = new SimpleDateFormat(dtFs, locale);  
                       
                       //
                       // We need to check am_pm substitution pattern only in case if short Greek format is used    
                       //                            
                       if (locale.getLanguage().equals((new Locale("el", "", "")).getLanguage())){
      
                           // For Greek, the AM/PM markers of the input format are replaced with
                           // the two strings below, so input using those markers can parse.
                           DateFormatSymbols inDfs = inDf.getDateFormatSymbols();
                           inDfs.setAmPmStrings(new String[]{"π.μ.", "μ.μ."});     // Greek ...
                           inDf.setDateFormatSymbols(inDfs);
                       }
                       
                       // The parsed date is re-rendered with the generic date-and-time format and
                       // parsed again with the converter's zone and locale, so the zone applies to
                       // the result.
                       Date inDate = parse(inDf, value);
                       String fs = DateTime.getFormatString("<date and time>");
                       String newValue = DateTime.formatDateTime(inDate, fs);
                       Date date = DateTime.parseDate(newValue, fs, timezone, locale);
                       return date;
                    }
                    
                }catch(ParseException e1){
                    throw new ConverterException(ce);
                }
                throw new ConverterException(ce);
            }
        }
    }

    private Date parseFromString(FacesContext context, UIComponent component, String value) {
    	try {
	        if(value==null) {
	            return null;
	        }
	        // Input is trimmed first, so whitespace-only input counts as empty and gives null.
	        value = value.trim();
	        if(StringUtil.isEmpty(value)) {
	            return null;
	        }
	        Object df = findDateFormat(context,true,true);
	        Date dt = parse(df, value);
	        return dt;
	    } catch(Exception pe) {
	        throw new ConverterException(pe);
	    }
    }
    
    /**
     * The key covers every setting that shapes a format, so formats with different settings never
     * collide. A set pattern replaces the style part. For example, with no pattern, date only,
     * dateStyle "short" and locale en_US, the key is "!short!!en_US!" followed by the zone ID.
     */
    protected String createFormatKey(boolean date, boolean time) {
        StringBuilder b = new StringBuilder();
        // Create a key. If the pattern is set, then it is part of the key
        String pattern = getPattern();
        if(StringUtil.isNotEmpty(pattern)) {
            b.append('!');
            b.append(pattern);
        } else {
            b.append('!');
            if(date) {
                b.append(getDateStyle());
            }
            b.append('!');
            if(time) {
                b.append(getTimeStyle());
            }
        }
        Locale locale = getLocale();
        b.append('!');
        if(locale!=null) {
            b.append(locale.toString());
        }
        b.append('!');
        com.ibm.icu.util.TimeZone timeZone = getICUTimeZone();
        if(timeZone!=null) {
            b.append(timeZone.getID());
        }
        return b.toString();
    }
    
    protected Object getCachedFormat(String key) {
        return getICUDateFormats().get(key);
    }
    protected void putCachedFormat(String key, Object format) {
        getICUDateFormats().put(key,format);
    }

    /**
     * With (true, true), the type narrows the request: "date" drops time and "time" drops date,
     * both in the key and in the choice of format.
     */
    protected Object findDateFormat(FacesContext context, boolean date, boolean time)
    {
        // Check the existing ICU format
    	String key;
    	if( date && time ) {
    		String type = getType();
    		key = createFormatKey( ! TYPE_TIME.equals(type), 
    				               ! TYPE_DATE.equals(type) );
    	} else {
            key = createFormatKey(date,time);
    	}	
        // A cache hit returns a clone, so a caller never uses the cached instance directly.
        Object fmt = getCachedFormat(key);
        if(fmt!=null) {
            return copyFormat(fmt);
        }
        
        // None existing, create a new one
        Locale locale = getLocale();
        String type = getType();
        String pattern = getPattern();
        if(StringUtil.isNotEmpty(pattern)) {
            // Use a pattern
            fmt = createPatternFormat(locale, pattern);
        } else {
            // A pattern takes priority over styles. Otherwise (true, false) or type "date" gives a
            // date-only format, (false, true) or type "time" gives a time-only format, and
            // anything else gives both.
            if( date && (!time || TYPE_DATE.equals(type)) ) {
                // Date
                int dateStyleInt = getStyle(getDateStyle());
                fmt = createDateOnlyFormat(locale, dateStyleInt);
            } else if( time && (!date || TYPE_TIME.equals(type)) ) {
                // Time
                int timeStyleInt = getStyle(getTimeStyle());
                fmt = createTimeOnlyFormat(locale, timeStyleInt);
            } else {
                // Both
                int dateStyleInt = getStyle(getDateStyle());
                int timeStyleInt = getStyle(getTimeStyle());
                fmt = createDateTimeFormat(locale, dateStyleInt, timeStyleInt);
            }
        }
        
        // The zone and strict parsing are set before caching, so every clone inherits them.
        initFormat(fmt);
        
        // Cache it
        putCachedFormat(key,fmt);
        return copyFormat(fmt);
    }
    
    /**
     * Only java.text.Format instances are cloned; any other object is returned as the shared
     * cached instance.
     */
    private static Object copyFormat(Object fmt) {
        return (fmt instanceof java.text.Format) ? ((java.text.Format)fmt).clone() : fmt;
    }

    /**
     * Maps the JSF style names to format constants, and unknown names fall back to DEFAULT; for
     * example, "medium" gives MEDIUM. A null style throws NullPointerException.
     */
    private int getStyle (String style) {
       if(style.equals("default")) return SimpleDateFormat.DEFAULT;
       if(style.equals("short")) return SimpleDateFormat.SHORT;
       if(style.equals("medium")) return SimpleDateFormat.MEDIUM;
       if(style.equals("long")) return SimpleDateFormat.LONG;
       if(style.equals("full")) return SimpleDateFormat.FULL;
            
       return SimpleDateFormat.DEFAULT;
    }
    
    /**
     * Slot order must match saveState; slot 0 holds the superclass state.
     */
    public void restoreState(FacesContext context, Object state) {
        Object values[] = (Object[]) state;
        super.restoreState(context, values[0]);
        _ignoreUserTimeZone  = ((Boolean) values[1]).booleanValue();
        _datePattern_set     = ((Boolean) values[2]).booleanValue();
        _locale_set          = ((Boolean) values[3]).booleanValue();
        _timeZone_set     = ((Boolean) values[4]).booleanValue();
    }
    
    public Object saveState(FacesContext context) {
        Object values[] = new Object[5];
        values[0]       = super.saveState(context);
        values[1]       = _ignoreUserTimeZone;
        values[2]       = _datePattern_set;
        values[3]       = _locale_set;
        values[4]       = _timeZone_set;
        return values;
    }

    
    // ====================================================================
    // Format creation and use, overridable by subclasses
    // ====================================================================

    protected String toPattern(Object dateFormat) {
        // Formats that are not an ICU SimpleDateFormat give an empty pattern.
        if(dateFormat instanceof SimpleDateFormat) {
            return ((SimpleDateFormat)dateFormat).toPattern();
        }
        return "";
    }
    
    protected Object createDateOnlyFormat(Locale locale, int dateStyleInt) {
        return DateFormat.getDateInstance(dateStyleInt, locale);
    }
    
    protected Object createTimeOnlyFormat(Locale locale, int timeStyleInt) {
        return DateFormat.getTimeInstance(timeStyleInt, locale);
    }
    
    protected Object createDateTimeFormat(Locale locale, int dateStyleInt, int timeStyleInt) {
        return DateFormat.getDateTimeInstance(dateStyleInt, timeStyleInt, locale);
    }
    
    protected Object createPatternFormat(Locale locale, String pattern) {
        return new SimpleDateFormat(pattern, locale);
    }

	protected void initFormat(Object dateFormatObj) {
		DateFormat dateFormat = (DateFormat) dateFormatObj;
		// Timezone and leniency
		com.ibm.icu.util.TimeZone icuTimeZone = getICUTimeZone();
		if (icuTimeZone != null) {
			dateFormat.setTimeZone(icuTimeZone);
		}
		// Non-lenient parsing rejects out-of-range fields instead of rolling them over.
		dateFormat.setLenient(false);
	}
	
	protected Date parse(Object dateFormat, String value) throws ParseException {
		return ((DateFormat)dateFormat).parse(value);
	}
	
	protected String format(Object dateFormat, Date dateValue) {
		return ((DateFormat)dateFormat).format(dateValue);
	}

	/**
	 * Returns null when no type is set. A non-empty type other than date, time or both gives an
	 * empty string. For "both", the date and time patterns are passed as separate arguments.
	 */
	public String generateClientSideConverter( FacesContext context, UIComponent component )
			throws IOException {
		// A client-side converter is only generated when the type is set
		String type = getType();
		if( StringUtil.isNotEmpty(type) ) {
			StringBuilder builder = new StringBuilder();
			if(TYPE_DATE.equals(type)) {
		    	builder.append("new XSP.DateConverter(");
		    		JavaScriptUtil.addString(builder, getDatePattern(context));
		    		builder.append(",");
		    		JavaScriptUtil.addMessage(builder, getMessageDate());
				builder.append(")");
			} else if(TYPE_TIME.equals(type)) {
		    	builder.append("new XSP.TimeConverter(");
		    		JavaScriptUtil.addString(builder, getTimePattern(context));
		    		builder.append(",");
		    		JavaScriptUtil.addMessage(builder, getMessageTime());
				builder.append(")");
			} else if(TYPE_BOTH.equals(type)) {
		    	builder.append("new XSP.DateTimeConverter(");
		    		JavaScriptUtil.addString(builder, getBothDatePattern(context));
		    		builder.append(",");
		    		JavaScriptUtil.addString(builder, getBothTimePattern(context));
		    		builder.append(",");
		    		JavaScriptUtil.addMessage(builder, getMessageBoth());
		    	builder.append(")");
			}
	    	return builder.toString();
		}
		return null;
	}
	
}
