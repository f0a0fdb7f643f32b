/*
 * Keeps the DateTimeConverter behaviour but builds, initialises, parses and formats with java.text
 * instead of ICU4J. Because the superclass looks up formats only through overridable methods,
 * overriding them redirects the whole lookup to java.text classes. A separate static cache is
 * used, and its keys use the java.util time zone ID.
 */
package com.ibm.xsp.convert;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.SystemCache;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.faces.context.FacesContext;

/**
 * JSF Converter for Dates/Time to use when ICU is not wanted
 */
public class DateTimeConverterNonICU extends DateTimeConverter {

    /**
     * Created on first use and shared by all instances of this class, apart from the ICU format
     * cache.
     */
    private static SystemCache dateFormats;
    public static SystemCache getDateFormats() {
        if(dateFormats==null) {
            dateFormats = new SystemCache("Non-ICU Date Formats", 200, "ibm.datefmt.cachesize"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return dateFormats;
    }
    
    protected Object findDateFormat(FacesContext context, boolean date, boolean time) {
        // Delegates unchanged; the overridden key, cache and create methods below change which
        // formats the shared lookup produces.
        return super.findDateFormat(context,date,time);
    }
    
    /**
     * Same key layout as the superclass, such as "!short!!en_US!" followed by the zone ID. The
     * zone comes from the java.util zone, not its ICU conversion.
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
        TimeZone timeZone = getTimeZone();
        if(timeZone!=null) {
            b.append(timeZone.getID());
        }
        return b.toString();
    }
    protected Object getCachedFormat(String key) {
        return getDateFormats().get(key);
    }
    protected void putCachedFormat(String key, Object format) {
        getDateFormats().put(key,format);
    }

    @Override
    protected String toPattern(Object dateFormat) {
        // Checks for java.text SimpleDateFormat, so formats produced here report their pattern
        // instead of an empty string.
        if(dateFormat instanceof SimpleDateFormat) {
            return ((SimpleDateFormat)dateFormat).toPattern();
        }
        return "";
    }
    
    @Override
    protected Object createDateOnlyFormat(Locale locale, int dateStyleInt) {
        return DateFormat.getDateInstance(dateStyleInt, locale);
    }
    
    @Override
    protected Object createTimeOnlyFormat(Locale locale, int timeStyleInt) {
        return DateFormat.getTimeInstance(timeStyleInt, locale);
    }
    
    @Override
    protected Object createDateTimeFormat(Locale locale, int dateStyleInt, int timeStyleInt) {
        return DateFormat.getDateTimeInstance(dateStyleInt, timeStyleInt, locale);
    }
    
    @Override
    protected Object createPatternFormat(Locale locale, String pattern) {
        return new SimpleDateFormat(pattern, locale);
    }

    /**
     * Applies the effective java.util zone and strict parsing before the format is cached, so
     * clones inherit both.
     */
    @Override
	protected void initFormat(Object dateFormatObj) {
		DateFormat dateFormat = (DateFormat) dateFormatObj;
		// Timezone and leniency
        TimeZone timeZone = getTimeZone();
        if(timeZone!=null) {
        	dateFormat.setTimeZone(timeZone);
        }
        dateFormat.setLenient(false);
    }

    /**
     * Casts to java.text DateFormat, so it accepts only formats produced by this class's create
     * methods.
     */
    @Override
	protected Date parse(Object dateFormat, String value) throws ParseException {
		return ((DateFormat)dateFormat).parse(value);
	}
	
    @Override
	protected String format(Object dateFormat, Date dateValue) {
		return ((DateFormat)dateFormat).format(dateValue);
	}
}
