package com.ibm.xsp.convert;

import com.ibm.commons.util.Converter;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.xml.XMLException;
import com.ibm.commons.xml.XResult;
import com.ibm.icu.math.BigDecimal;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.Currency;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.component.UIInputEx;
import com.ibm.xsp.extsn.ExtsnLogger;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.util.JavaScriptUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.EditableValueHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.faces.el.ValueBinding;

/**
 * Extends the standard JSF number converter with several additions. Each attribute tracks whether
 * it was set explicitly. A pattern may carry a padding extension after a '/'. Currency codes are
 * formatted through ICU, and a client-side converter can be emitted.
 */
public class NumberConverter extends javax.faces.convert.NumberConverter implements ClientSideConverter {

    public static final String CONVERTER_ID = "com.ibm.xsp.Number";

    /**
     * Each *Set flag records that an attribute was given explicitly, not defaulted. All of them go
     * through saveState/restoreState, so the distinction survives a postback.
     */
    private boolean currencyCodeSet;
    
    private boolean currencySymbolSet;
    
    private boolean localeSet;
    
    private boolean maxFractionDigitsSet;
    
    private boolean maxIntegerDigitsSet;
    
    private boolean minFractionDigitsSet;
    
    private boolean minIntegerDigitsSet;
    
    private boolean patternSet;
    
    private boolean typeSet;
    
    private boolean integerOnlySet;
    
    private boolean groupingUsedSet;        
    
    private static final char SEPARATOR = '/';
    /**
     * These locale symbols are not saved with the state. setupSymbols fills them once per instance
     * from getLocale(), so a later locale change is not reflected.
     */
    private transient char DOT = '.';
    private transient char ZERO = '0';
    private transient char THOUSANDSEPARATOR = ',';
    /**
     * PADCHAR and DECPADCHAR start as the locale zero digit. The extension methods then overwrite
     * them with characters 1 and 2 of the pattern extension.
     */
    private transient char PADCHAR = ZERO;
    private transient char DECPADCHAR = ZERO;
    private transient boolean symbolsSetup;
    
    /**
     * Cache key of the form "locale!code!integerOnly", for example "en_US!USD!false".
     * currencyFormat is reused while the key stays the same.
     */
    private transient String currencyFormatKey;
    private transient NumberFormat currencyFormat;
    
    /**
     * The stored extension keeps its leading '/'. That is why the pad characters are read at index
     * 1 and 2.
     */
    private String patternExtension;
    private boolean patternExtensionSet;
    
    /*
     * (non-Javadoc)
     * @see javax.faces.convert.NumberConverter#getAsString(javax.faces.context.FacesContext, javax.faces.component.UIComponent, java.lang.Object)
     */
    @Override
    public String getAsString(FacesContext context, UIComponent component, Object value) {
        // XPath-style results are unwrapped to a Double before formatting. Value type 3 is used
        // directly as a number, and any other type is reparsed from its string. An empty result or
        // an empty string formats as null.
        if( value instanceof XResult ) {
            try {
                XResult result = (XResult)value;
                if(result.isEmpty())
                    return null;
                switch(result.getValueType()) {
                    case 3: {
                        // The result is already double
                        double number = result.getNumberValue();
                        value = new Double(number);
                    } break;
                    default: {
                        // The result is another type, get its string value and reparse it
                        String strValue = result.getStringValue();
                        if( StringUtil.isEmpty(strValue) ) {
                            return null;
                        }
                        value = new Double(Double.parseDouble(strValue));
                    }
                }
                
            } catch( XMLException xe ) {
                throw new FacesExceptionEx(xe);
            }            
        }
        // Integer-only values are not passed through the number format
        if(isIntegerOnly() && !isCurrencyCodeSet() && !isCurrencySymbolSet() && !"percent".equals(getType())) {
            if (value != null) {
                // Just drop the decimal part of whatever the value actually is
                if (value instanceof String) {
                    // A String is returned unchanged, without parsing or truncation.
                    return (String)value;
                }                
                if (value instanceof Number) {
                    Number n = (Number)value;
                    // longValue truncates toward zero: 3.9 gives "3" and -3.9 gives "-3".
                    return Long.toString(n.longValue());
                }
            }
            // A null value or a value that is neither a String nor a Number renders as an empty
            // string.
            return ""; // anything else
        }        
        // set up the decimal and thousand separators 
        setupSymbols();
        String valueStr = null;
        if(isPatternExtensionSet()){            
            // The standard format runs first, and the padding is applied to its output string.
            valueStr = encodeExtensionPatternValue(value, super.getAsString(context, component, value));
        }else if(isCurrencyCodeSet()){           
            valueStr = encodeCurrencyCode(value);
        } else{
            valueStr = super.getAsString(context, component, value);
        }
        // the nbsp has to be replaced by a space as formats allow non-breakable spaces by default
        // but that's not what we want, it's only there to make it look nicer, ...
        if (component instanceof EditableValueHolder) {
            // The non-breaking space is only swapped for input components. getAsObject swaps it
            // back when the locale uses it as a separator, so the value round-trips.
            valueStr = valueStr.replace('\u00a0', ' ');
        }       
        // All done
        return valueStr;
    }
    
    /*
     * (non-Javadoc)
     * @see javax.faces.convert.NumberConverter#getAsObject(javax.faces.context.FacesContext, javax.faces.component.UIComponent, java.lang.String)
     */
    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String value) {        
        try {
            // Integer-only values are parsed directly, without the number format
            if(isIntegerOnly() && !isCurrencyCodeSet() && !isCurrencySymbolSet() && !"percent".equals(getType())) {
                // Spaces are removed, so "1 234" parses as 1234.
                value = StringUtil.replace(value, " ", "");
                if (StringUtil.isNotEmpty(value)) {
                    double parsed;
                    try {
                        // As we don't care about the decimal part anyway, we'll just parse the initial value as a double
                        parsed = Double.parseDouble(value);
                    }
                    catch (NumberFormatException ex) {
                        throw new ConverterException(ex);
                    }
                    // Drops the decimal part: 2.9 gives 2.0 and -2.9 gives -2.0. The result is a
                    // Double, not a Long.
                    return parsed < 0 ? Math.ceil(parsed) : Math.floor(parsed);
                }
                // Anything else is rubbish            
                return null;           
            } 
            
            // Set up symbols
            setupSymbols();
            // replace normal spaces with non-breaking ones when the locale uses them as separators
            if (value.indexOf(' ') > -1) {
                // This reverses the nbsp-to-space replacement done in getAsString. It is needed
                // for locales such as French, where the grouping separator is a non-breaking
                // space.
                if (THOUSANDSEPARATOR=='\u00a0' || DOT=='\u00a0') {
                    value = value.replace(' ', '\u00a0');
                }
            }

            Object newValue = null;
            if(isPatternExtensionSet()){
                // Pad characters must be stripped before the value reaches either the currency
                // parser or the standard parser.
                value = decodeExtensionPatternValue(context,value);
            }
            if(isCurrencyCodeSet()){
                // The currency path returns directly. It skips the separator-tolerant retry and
                // the coercion to the binding type.
                return decodeCurrencyCode(context,value);
            }
            try{
                newValue = super.getAsObject(context, component, value);
            }
            catch( ConverterException cex ) {
                try {
                    Locale locale = getLocale();
                    // retry, tolerating a different decimal separator
                    newValue = Converter.parseFloatWithDecimalSeparatorTolerance(value,locale);
                } catch (Exception e) {
                    // failed, simply rethrow the original exception
                    throw cex;
                }
            }                  
            
            ValueBinding valueBinding = component.getValueBinding("value"); //$NON-NLS-1$
            // Without a value binding there is no target type, so the parsed Number is returned as
            // is.
            if( newValue == null || valueBinding == null ) {
                // If value is unknown or null, we keep it like this
                return newValue;
            }
            
            // Get the class type
            Class<?> resultType = valueBinding.getType(context);
            if( resultType==null || resultType.isAssignableFrom(newValue.getClass()) || resultType==Object.class ) {
                // If the value is unknown or if the value is assignable...
                return newValue;
            }
            // For list-valued bindings with a multiple separator, the parsed value is kept without
            // type conversion.
            if( List.class.isAssignableFrom(resultType) ) {
                // If we use a multiple separator, just keep the default convert as the user can only uses built-in types
                if( component instanceof UIInputEx ) {
                    String multipleSeparator = ((UIInputEx)component).getMultipleSeparator();
                    if( multipleSeparator!=null ) {
                        return newValue;
                    }
                }
            }
            // Create a specific converter for this value
            javax.faces.convert.Converter converter = createConverter(context,resultType);
            if(converter == null) {
                return newValue;
            }
            
            // Convert the newvalue
            newValue = converter.getAsObject(context, component, newValue.toString());
            return newValue;
        } catch (ConverterException ex) {
            // display the integer or number converter message
            // instead of the filter error message
            if(!isCurrencyCodeSet() && !isCurrencySymbolSet() && isIntegerOnly()) {
                throw new ConverterException(new FacesMessage(getMessageInteger()),ex);            
            } else {
                throw new ConverterException(new FacesMessage(getMessageNumber()),ex);            
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.xsp.convert.ClientSideConverter#generateClientSideConverter(javax.faces.context.FacesContext, javax.faces.component.UIComponent)
     */
    @Override
    public String generateClientSideConverter(FacesContext context, UIComponent component) throws IOException {
        // Client-side conversion is generated only when the type was explicitly "number".
        // Otherwise null is returned and no client converter is emitted.
        if(isTypeSet()) {
            String type = getType();
            if(StringUtil.equals(type, "number")) { // $NON-NLS-1$
                StringBuilder builder = new StringBuilder();
                if(isIntegerOnly()) {
                    builder.append("new XSP.IntConverter("); // $NON-NLS-1$
                    JavaScriptUtil.addMessage(builder, getMessageInteger());
                    builder.append(")"); // $NON-NLS-1$                    
                } else {
                    builder.append("new XSP.NumberConverter('"); // $NON-NLS-1$
                    // The decimal separator is written between literal quotes. The thousand
                    // separator goes through addString.
                    builder.append(getDecimalSeparator());
                    builder.append("',"); // $NON-NLS-1$
                    JavaScriptUtil.addString(builder, Character.toString(getThousandSeparator()));
                    builder.append(","); // $NON-NLS-1$                    
                    JavaScriptUtil.addMessage(builder, getMessageNumber());
                    builder.append(")"); // $NON-NLS-1$
                }
                return builder.toString();
            }
        }
        return null;
    }
    private static String getMessageInteger() {
        return ResourceHandler.getString("NumberConverter.Thisfieldisnotavalidinteger"); // $NLX-NumberConverter.Thisfieldisnotavalidinteger-1$
    }
    private static String getMessageNumber() {
        return ResourceHandler.getString("NumberConverter.Thisfieldisnotavalidnumber"); // $NLX-NumberConverter.Thisfieldisnotavalidnumber-1$
    }
    protected char getDecimalSeparator() {
        setupSymbols();
        return DOT;
    }
    protected char getThousandSeparator() {
        setupSymbols();
        return THOUSANDSEPARATOR;
    }
    protected boolean isPatternExtensionSet() {
        return patternExtensionSet;
    }
    public String getPatternExtension() {
        return patternExtension;
    }    
    public void setPatternExtension(String patternExtension) {
        this.patternExtension = patternExtension;
        patternExtensionSet = true;
    }
    @Override
    public Locale getLocale() {
        // When no locale was set, the view root locale is used. This requires a current
        // FacesContext with a view root.
        if(isLocaleSet()) {
            return super.getLocale();
        } else {
            FacesContext context = FacesContext.getCurrentInstance();
            return context.getViewRoot().getLocale();
        }        
    }
    @Override
    public void setCurrencyCode(String currencyCode) {
        super.setCurrencyCode(currencyCode);
        // An empty currency code counts as not set, so the currency code path is not taken.
        currencyCodeSet = currencyCode!=null && currencyCode.length()>0;        
    }
    @Override
    public void setCurrencySymbol(String currencySymbol) {
        super.setCurrencySymbol(currencySymbol);
        currencySymbolSet = currencySymbol!=null && currencySymbol.length()>0;
    }
    @Override
    public void setGroupingUsed(boolean groupingUsed) {
        super.setGroupingUsed(groupingUsed);
        groupingUsedSet = true;        
    }
    @Override
    public void setIntegerOnly(boolean integerOnly) {
        super.setIntegerOnly(integerOnly);
        integerOnlySet = true;
    }
    @Override
    public void setLocale(Locale locale) {
        // A null locale leaves the inherited locale untouched but clears the flag, so getLocale
        // falls back to the view root.
        if (locale!=null) {
            super.setLocale(locale);
        }
        localeSet = locale!=null;
    }
    @Override
    public void setMaxFractionDigits(int maxFractionDigits) {
        super.setMaxFractionDigits(maxFractionDigits);
        maxFractionDigitsSet = true;
    }
    @Override
    public void setMaxIntegerDigits(int maxIntegerDigits) {
        super.setMaxIntegerDigits(maxIntegerDigits);
        maxIntegerDigitsSet = true;
    }
    @Override
    public void setMinFractionDigits(int minFractionDigits) {
        super.setMinFractionDigits(minFractionDigits);
        minFractionDigitsSet = true;
    }
    @Override
    public void setMinIntegerDigits(int minIntegerDigits) {
        super.setMinIntegerDigits(minIntegerDigits);
        minIntegerDigitsSet = true;
    }
    @Override
    public void setPattern(String pattern) {
        if(isPaddedPattern(pattern)) {
            setPatternExtension(pattern.substring(pattern.lastIndexOf(SEPARATOR)));
            pattern = pattern.substring(0, pattern.lastIndexOf(SEPARATOR));
        }
        super.setPattern(pattern);
        // The flag reflects the pattern after the extension has been removed.
        patternSet = pattern!=null && pattern.length()>0;
    }
    @Override
    public void setType(String type) {
        super.setType(type);
        typeSet = type!=null && type.length()>0;
    }
    
    // ===================================================================
    // The methods and the fields below are used to implement the converter
    // ===================================================================
    
    protected boolean isCurrencyCodeSet() {
        return currencyCodeSet;
    }
    protected boolean isCurrencySymbolSet() {
        return currencySymbolSet;
    }
    protected boolean isGroupingUsedSet() {
        return groupingUsedSet;
    }
    protected boolean isIntegerOnlySet() {
        return integerOnlySet;
    }
    protected boolean isLocaleSet() {
        return localeSet;
    }
    protected boolean isMaxFractionDigitsSet() {
        return maxFractionDigitsSet;
    }
    protected boolean isMaxIntegerDigitsSet() {
        return maxIntegerDigitsSet;
    }
    protected boolean isMinFractionDigitsSet() {
        return minFractionDigitsSet;
    }
    protected boolean isMinIntegerDigitsSet() {
        return minIntegerDigitsSet;
    }
    protected boolean isPatternSet() {
        return patternSet;
    }
    protected boolean isTypeSet() {
        return typeSet;
    }
    
    
    private void setupSymbols() {
        // The symbols are computed only once per instance and reused until it is recreated.
        if(!symbolsSetup) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocale());
            DOT = symbols.getDecimalSeparator();
            ZERO = symbols.getZeroDigit();
            PADCHAR = ZERO;
            DECPADCHAR = ZERO;
            THOUSANDSEPARATOR = symbols.getGroupingSeparator();
            symbolsSetup = true;
        }
    }    
    /**
     * A pattern counts as padded only if it contains the zero digit and a '/'. A quote after the
     * last '/' means the slash is literal text, so it is not treated as padding.
     */
    private boolean isPaddedPattern(String pattern) {
        int index = 0;
        if(pattern == null || pattern.indexOf(ZERO) == -1) {
            return false;
        } else if((index = pattern.lastIndexOf(SEPARATOR)) == -1) {
            return false; 
        } else if(pattern.indexOf('\'', index) != -1) {
            return false;
        } else {
            return true;
        }
    }    
    /**
     * Strips pad characters the encoder added, before parsing. The integer part is scanned from
     * the left up to the first digit, and the fraction part from the right. With PADCHAR '*' and
     * DECPADCHAR '_', "**12.5_" becomes "12.5".
     */
    protected String decodeExtensionPatternValue(FacesContext context, String value) {
        StringBuilder paddedValAfterDot = null;
        StringBuilder paddedValBeforeDot = new StringBuilder(value);            
        // The value is split at the first decimal separator only.
        if(value.indexOf(DOT)!=-1){
            //If input value have decimal separator                
            paddedValBeforeDot = new StringBuilder(value.substring(0, value.indexOf(DOT)));
            paddedValAfterDot = new StringBuilder(value.substring(value.indexOf(DOT)+1, value.length()));
        }     
        if(getPatternExtension().length()>1){
            PADCHAR = getPatternExtension().charAt(1);
        }
        if(getPatternExtension().length()>2){
            DECPADCHAR = getPatternExtension().charAt(2);
        }        
        //checking for digits in input value
        boolean containsDigits = false;
        for(int i = 0; i < paddedValBeforeDot.length(); i++) {                
            char c = paddedValBeforeDot.charAt(i);
            if(Character.isDigit(c)){ //any digit in the input string, then don't check further
                containsDigits=true;
                break;
            }else if(c == PADCHAR){
                //if pad character in input string
                paddedValBeforeDot.deleteCharAt(i);
                // Step back after a deletion so the character that moved into this position is
                // still examined.
                i--;
            }else if(PADCHAR!='0' && getPattern().indexOf(PADCHAR)>-1){
                //if something other digit or pad character in input string 
                //and if custom pad character specified in pattern
                int index = getPattern().indexOf(c); //getting the index of that char from pattern
                if(index >-1){                        
                    for(int x=index+1; x<getPattern().length(); x++){
                        if(getPattern().charAt(x) == PADCHAR){
                            //inserting pad character after that char, if it presents in pattern
                            paddedValBeforeDot.insert(paddedValBeforeDot.toString().lastIndexOf(c)+1, PADCHAR);
                            i++;
                        }else{
                            break;
                        }
                    }
                    for(int x=index-1; x>-1; x--){
                        if(getPattern().charAt(x) == PADCHAR){
                            //inserting pad character before that char, if it presents in pattern
                            paddedValBeforeDot.insert(paddedValBeforeDot.toString().indexOf(c), PADCHAR);
                            i++;
                        }else{
                            break;
                        }
                    }
                }
            }
        }            
        if(paddedValAfterDot!=null){               
            //following block excutes only when the input value has decimal separator
            //for reference check corresponding before dot pad character handling
            for(int i = paddedValAfterDot.length()-1; i >=0; i--) {
                char c = paddedValAfterDot.charAt(i);
                if(Character.isDigit(c)){
                    containsDigits=true;                   
                    break;
                }else if(c == DECPADCHAR){
                    paddedValAfterDot.deleteCharAt(i);
                }else if(DECPADCHAR!='0' && getPattern().indexOf(DECPADCHAR)>-1){                       
                    int index = getPattern().indexOf(c);
                    if(index >-1){                            
                        for(int x=index+1; x<getPattern().length(); x++){
                            if(getPattern().charAt(x) == PADCHAR){                                    
                                paddedValAfterDot.insert(paddedValAfterDot.toString().lastIndexOf(c)+1, PADCHAR);                                    
                            }else{
                                break;
                            }
                        }
                        for(int x=index-1; x>-1; x--){
                            if(getPattern().charAt(x) == PADCHAR){                               
                                paddedValAfterDot.insert(paddedValAfterDot.toString().indexOf(c), PADCHAR);
                            }else{
                                break;
                            }
                        }
                    }
                }
            }                
        }         
        String parsedVal = paddedValBeforeDot.toString();            
        if(paddedValAfterDot!=null){                
            parsedVal +=DOT;
            parsedVal +=paddedValAfterDot.toString();
        }           
        value=parsedVal;
        // When nothing is left, or no digit was seen, zero formatted with the pattern is returned
        // instead, for example "0.00" for pattern "0.00". This uses the view root locale, not
        // getLocale().
        if((value!=null && value.length()==0) || !containsDigits) {                
            java.text.NumberFormat nf = java.text.NumberFormat.getInstance(context.getViewRoot().getLocale());
            if(nf instanceof DecimalFormat) {
                ((DecimalFormat)nf).applyPattern(getPattern());                    
                value = ((DecimalFormat)nf).format(0);
            } else {
                value="";
            }
        }
        return value;
    }    
    /**
     * Returns null when no converter is registered for the type or creating one throws. The
     * failure is only logged.
     */
    protected javax.faces.convert.Converter createConverter(FacesContext context, Class<?> resultType) {
        javax.faces.convert.Converter converter = null;
        try {
            Application application = context.getApplication();
            converter = application.createConverter(resultType);                
        }
        catch( Exception e ) {
            if( ExtsnLogger.COMPONENTS.isWarnEnabled() ) {
                ExtsnLogger.COMPONENTS.warnp(this, "createConverter", e, //$NON-NLS-1$                    
                    ResourceHandler.getLoggingString("warn.NumberConverterEx.ProblemCreatingConverterForType"), //$NON-NLS-1$
                    new Object[]{ resultType }
                );
            }
        }
        return converter;
    }
    /**
     * Formats with the cached ICU currency format. If an explicit currency symbol differs from the
     * one ICU produced, it replaces it, so "$1.00" with symbol "US$" becomes "US$1.00".
     */
    protected String encodeCurrencyCode(Object value) {
        // Get the currency format for the given locale & currency code
        NumberFormat format = findCurrencyFormat();
        // Get the currency symbol - this one may differ from the currency code & locale
        String currencySymbol = getCurrencySymbol();
        String currencyObjSymbol = format.getCurrency().getSymbol();
        boolean convertSymbol = !StringUtil.isEmpty(currencySymbol) && 
                                !StringUtil.equals(currencySymbol, currencyObjSymbol);
        // Format the string
        String valueStr;
        try {
            valueStr = format.format(value);
        } 
        catch( NumberFormatException ne ) {
            throw new ConverterException(ne);
        }
        if(convertSymbol && valueStr.contains(currencyObjSymbol)) {
            valueStr = valueStr.replace(currencyObjSymbol, currencySymbol);
        }
        return valueStr;
    }
    /**
     * The currency symbol is not part of the cache key because it is substituted after formatting.
     */
    private NumberFormat findCurrencyFormat() {
        // Get the currency format for the given locale & currency code
        Locale locale = getLocale();
        String code = getCurrencyCode();
        boolean intOnly = isIntegerOnly();
        // Make sure we have a valid currency code (ie valid locale)
        // Get the currency format for that locale
        String currentFormatKey = locale.toString() + "!" + code + "!" + intOnly;
        if( currentFormatKey.equals(currencyFormatKey) ) {
            return currencyFormat;
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        Currency currency;
        try {
            currency = Currency.getInstance(code);
        }
        catch( IllegalArgumentException e ) {
            // An unknown currency code raises FacesExceptionEx, not ConverterException, so
            // getAsObject does not turn it into a field message.
            String msg = ResourceHandler.getString("NumberConverter.UnknownCurrencyCode0"); // $NLX-NumberConverter.UnknownCurrencyCode0-1$
            msg = StringUtil.format(msg, code);
            throw new FacesExceptionEx(msg,e);
        }
        format.setCurrency(currency);
        // Set lenient parsing
        format.setParseStrict(false);
        format.setParseIntegerOnly(intOnly);
        currencyFormat = format;
        currencyFormatKey = currentFormatKey;
        return format;
    }
    /**
     * Reverses encodeCurrencyCode. The custom symbol is mapped back to the ICU symbol before
     * parsing.
     */
    protected Object decodeCurrencyCode(FacesContext context, String valueStr) {
        // An empty value is returned as null and not passed to the format
        if(StringUtil.isEmpty(valueStr)) {
            return null;
        }
        // Get the currency format for the given locale & currency code
        NumberFormat format = findCurrencyFormat();
        // Make sure the number format has the correct currency symbol
        String currencyObjSymbol = format.getCurrency().getSymbol();
        String currencySymbol = getCurrencySymbol();
        boolean convertSymbol = !StringUtil.isEmpty(currencySymbol) && 
                                !StringUtil.equals(currencySymbol, currencyObjSymbol);
        if(convertSymbol && valueStr.contains(currencySymbol)) {
            valueStr = valueStr.replace(currencySymbol, currencyObjSymbol);
        }
        // If there is no currency symbol, add the default currency symbol
        if(!valueStr.contains(currencyObjSymbol)) {
            valueStr = currencyObjSymbol+valueStr;
        }
        // Parse the value
        Object valueObj;
        try {
            valueObj = format.parse(valueStr);
        } catch (ParseException e) {
            throw new ConverterException(e);
        }
        // return a Double instead of an ICU BigDecimal
        if (valueObj instanceof BigDecimal) {
            // ICU BigDecimal results become a Double. Other Number types from the parser are
            // returned unchanged.
            return ((BigDecimal)valueObj).doubleValue();
        }
        return valueObj;        
    }
    
    /**
     * Applies the custom pattern for complete value, decimal part value and negative and zero sign (if specified)
     */
    protected String encodeExtensionPatternValue(Object value, String objectAsString) {
        
        boolean padCharsAreEqual=false;
        // With a currency code set, the pad characters are not read from the extension. They keep
        // whatever values they already have.
        if(!isCurrencyCodeSet()){
            if(getPatternExtension().length()>1){
                PADCHAR = getPatternExtension().charAt(1);
            }
            if(getPatternExtension().length()>2){
                DECPADCHAR = getPatternExtension().charAt(2);
                if(DECPADCHAR == PADCHAR){
                    // checking if PADCHAR and DECPADCHAR are equal
                    //it's required when pad character for complete value and decimal part value are sameand number value is 0
                    padCharsAreEqual = true;                
                }
            }        
        }
        if(objectAsString != null && objectAsString.length()>0){
            Double d = new Double(1);
            if (value instanceof String) {
                d = new Double(Double.parseDouble((String)value));
            } else {
                Number n = (Number)value;
                d = new Double(n.doubleValue());
            }
           // if number value is 0
            if(d.doubleValue() == 0 && padCharsAreEqual){                                                    
                StringBuilder sb = new StringBuilder(objectAsString);
                //checking everychar from objectAsString, whether its separator or ZERO char or
                //zero in another locale or THOUSANDSEPERATOR, then setting it with PADCHAR in StringBuilder
                for(int i=0;i< objectAsString.length(); i++){
                    if(objectAsString.charAt(i) == ZERO ||objectAsString.charAt(i) == DOT 
                            || objectAsString.charAt(i) == THOUSANDSEPARATOR ){
                        sb.setCharAt(i, PADCHAR);
                    }else{
                        sb.setCharAt(i, objectAsString.charAt(i));
                    }
                }                            
                return sb.toString();
            }
            
            String newVal = objectAsString;
            // if number value is other than 0
            // replacing ZERO (padchar) with EMPTY (PADCHAR can be also 0)            
            StringBuilder beforeDot = new StringBuilder(objectAsString);
            StringBuilder afterDot = null;                

            if(objectAsString.indexOf(DOT)!=-1){
                //If objectAsString have decimal separator
                beforeDot = new StringBuilder(objectAsString.substring(0, objectAsString.indexOf(DOT)));
                if(objectAsString.indexOf(DOT)+1 <= objectAsString.length()){
                    afterDot = new StringBuilder(objectAsString.substring(objectAsString.indexOf(DOT)+1));                        
                }
            }
            if(beforeDot!=null && beforeDot.length()>0){
                //pad character handling of DecimalFormat, for value before decimal separator
                for(int i=0; i< beforeDot.length(); i++){
                    char c = beforeDot.charAt(i);
                    //checking, if it is a digit
                    if(Character.isDigit(c) || c == THOUSANDSEPARATOR){
                        // breaking from here if digit after the pad character of DecimalFormater ie ZERO
                        if(c == ZERO || c == THOUSANDSEPARATOR){
                            beforeDot.setCharAt(i, PADCHAR);
                        } else {
                            break;
                        }
                    }
                }
                newVal = beforeDot.toString();
            }
            if(afterDot!=null && afterDot.length()>0){                    
                //pad character handling of DecimalFormat, for value after decimal separator
                for(int i=afterDot.length(); i> 0; i--){
                    char c = afterDot.charAt(i-1);
                    if(Character.isDigit(c)){
                        if(c == ZERO){
                            // padding, if digit is zero
                            afterDot.setCharAt(i-1, DECPADCHAR);
                        } else{
                            break;
                        }
                    }
                }
                newVal +=DOT;
                newVal +=afterDot.toString();                    
            }
            
            return newVal;  
        }
        return objectAsString;
    }
    
    @Override
    public void restoreState(FacesContext context, Object state) {
        // The slot indices must match saveState exactly: 14 entries, with the parent state at 0.
        // The transient symbol and currency caches are not restored, and they are rebuilt on first
        // use.
        Object[] values = (Object[])state;
        super.restoreState(context,values[0]);
        currencyCodeSet = (Boolean)values[1];
        currencySymbolSet = (Boolean)values[2];
        localeSet = (Boolean)values[3];
        maxFractionDigitsSet = (Boolean)values[4];
        maxIntegerDigitsSet = (Boolean)values[5];
        minFractionDigitsSet = (Boolean)values[6];
        minIntegerDigitsSet = (Boolean)values[7];
        patternSet = (Boolean)values[8];
        typeSet = (Boolean)values[9];
        integerOnlySet = (Boolean)values[10];
        groupingUsedSet = (Boolean)values[11];
        patternExtension = (String)values[12];
        patternExtensionSet = (Boolean)values[13]; 
    }
    @Override
    public Object saveState(FacesContext context) {
        // Any new persistent field needs a slot here and the same index in restoreState.
        Object[] values = new Object[14];
        values[0] = super.saveState(context);
        values[1] = currencyCodeSet;
        values[2] = currencySymbolSet;
        values[3] = localeSet;
        values[4] = maxFractionDigitsSet;
        values[5] = maxIntegerDigitsSet;
        values[6] = minFractionDigitsSet;
        values[7] = minIntegerDigitsSet;
        values[8] =	patternSet;
        values[9] =	typeSet;
        values[10] = integerOnlySet;
        values[11] = groupingUsedSet;
        values[12] = patternExtension;
        values[13] = patternExtensionSet;
        return values;
    }
}
