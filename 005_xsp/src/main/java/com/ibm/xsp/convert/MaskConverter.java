/*
 * Converts between a masked display string and its stored value for a JSF input. getAsString
 * formats a value through getMaskedString, which puts source characters into placeholder positions
 * and copies literal mask characters. getAsObject reverses this through getStrippedValue, which
 * checks each input character against its placeholder and throws a ConverterException on a
 * mismatch. Both use getMaskedCharacter for the per-character checks and case changes, and the
 * mask and asis settings persist through saveState and restoreState.
 */
package com.ibm.xsp.convert;

import com.ibm.commons.xml.XMLException;
import com.ibm.commons.xml.XResult;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.binding.xpath.XPathValueBinding;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.validator.ConstraintValidator;

import javax.faces.application.FacesMessage;
import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.el.ValueBinding;

/*
 * The method getAsObject() returns the submitted string without the mask
 * characters (they are kept when asis is set).
 * The method getAsString() returns the value formatted with the mask.
 **/
public class MaskConverter implements Converter, javax.faces.component.StateHolder{
	
	/**
	 * Makes the next mask character literal, so a quote before # yields a literal #; a quote at
	 * the very end of the mask is itself kept as a literal.
	 */
	public static final char MASK_ESCAPE 	 = '\'';
	public static final char MASK_DIGIT  	 = '#';
	public static final char MASK_ALPHABET   = '?';
	public static final char MASK_UPPERCASE  = 'U';
	public static final char MASK_LOWERCASE  = 'L';
	public static final char MASK_CHARDIGIT  = 'A';//only digits or letters.
	public static final char MASK_START	 	 = '*';
	public static final char MASK_HEXA		 = 'H';
	
	private String mask;
	/**
	 * When true, literal mask characters are kept in the stored value, and they must already
	 * appear in a value being formatted.
	 */
	private boolean asis;	

	public static final String CONVERTER_ID = "com.ibm.xsp.Mask";

    /**
     * creates a ConverterException with the failed to convert message 
     * from the original object type message.    
	 */
    protected ConverterException createFailedToConvertObjectEx(){
		String userMsg = ResourceHandler.getString("MaskConverter.ErrorFailtocovertoriginalObjectty");
		ConverterException ex = new ConverterException(userMsg);
		return ex;
    }
    
    /**
     * A null mask passes the value through unchanged, even when it is empty; otherwise a null or
     * empty submission becomes null. With an XPath binding, the stripped string is written through
     * the binding and the value read back from it is returned.
     */
    public Object getAsObject(FacesContext context,	UIComponent component, String value){	
    	if(context == null || component == null){
    		throw ConstraintValidator.createNullContextOrComponentEx();
    	}
    	
    	String mask = getMask();    		
		if( mask == null ){
			return value;
		}		
		
		if(value == null || value.length() < 1){ 
			return null;
	    }
	    
	    try{
			ValueBinding vb = component.getValueBinding("value");

			if(vb != null) {
				String maskedValue = getStrippedValue(value, mask, isAsis());
				if(vb instanceof XPathValueBinding){
					((XPathValueBinding)vb).setValue(context, maskedValue);
					return ((XPathValueBinding)vb).getValue(context);
				}	
				return maskedValue;
			}else{
				return getStrippedValue(value, mask, isAsis());
			}
	    }catch(ConverterException ce){
	    	throw ce;
			
		}catch(Exception e){
			throw new ConverterException(e);
		}
    }

    /**
     * Unlike getAsObject, a null mask and an XResult value are handled before the context check,
     * and a null value yields an empty string rather than null.
     */
    public String getAsString(FacesContext context,	UIComponent component,	Object value){  
		String mask = getMask();
    	if( mask == null ){
    		return value == null ? null : value.toString();
		}

		if( value instanceof XResult){
			try {
				XResult result = (XResult)value;				
				value = result.getStringValue();
			} catch (XMLException xe) {
				throw new FacesExceptionEx(xe);				
			}
		}
    	
    	if(context == null || component == null){
    		throw ConstraintValidator.createNullContextOrComponentEx();
    	}
		    	
        if(value == null ){
	    	return "";
	    }
	    		
		try{
			String sourceString = value.toString();			
			return getMaskedString(mask, sourceString, context, component,isAsis());
		}catch(ConverterException ce){
	    	throw ce;
		}catch(Exception e){
			throw new ConverterException(e);
		}	    					
    }
    
    /**
     * Walks the mask, taking one source character per placeholder and matching literal characters
     * only where they appear in the source. Example with mask (###) ### and asis false: (555) 123
     * and 555123 both give 555123. 55512 runs out at the last placeholder and 5551234 leaves a
     * character unread, so both throw.
     */
    private String getStrippedValue(String source, String mask, boolean asis){
    	StringBuilder dataChars = new StringBuilder();
		
		int sourceCharIndex = 0;
    	int sourceLength = source.length(); 
		int maskLength = mask.length();
    	
    	for(int i = 0; i < maskLength; i++){    		
    		
    		char c = mask.charAt(i);
    		switch(c){
	    		case MASK_DIGIT:
	    		case MASK_ALPHABET:
	    		case MASK_UPPERCASE:
	    		case MASK_LOWERCASE:
	    		case MASK_START:
	    		case MASK_CHARDIGIT:
	    		case MASK_HEXA:	    		
	    			if(sourceCharIndex < sourceLength){
	    				char src = source.charAt(sourceCharIndex++);
	    				char maskedChar = getMaskedCharacter(c,src);
	    				if(maskedChar != 0 ){
	    					dataChars.append(maskedChar);
    					}else{
    						throw  new ConverterException(new FacesMessage(getMessageUnmatched()));
    					}			
	    			}else{
	    				throw  new ConverterException(new FacesMessage(getMessageUnmatched()));
	    			}
	    			break;
	    		default:
	    			if(c == MASK_ESCAPE && (++i < maskLength)){
						c = mask.charAt(i);					
					}
					// A literal that does not match the current source character consumes nothing,
					// which is what makes typed literals optional.
					if(sourceCharIndex < sourceLength && source.charAt(sourceCharIndex) == c){
						++sourceCharIndex;
					}

					if(asis){
						dataChars.append(c);
					}

	    	}
    	}  
    	    	
    	// Rejects input that is longer than the placeholders and matched literals can take.
    	if(sourceCharIndex < source.length()){
    		throw  new ConverterException(new FacesMessage(getMessageUnmatched()));
    	}
    	return dataChars.toString();  	
    }
        
	/**
	 * Builds the display form, but returns the source unformatted, instead of throwing, when a
	 * character fails its placeholder or the source is too short. With mask (###) ### and asis
	 * false, 555123 gives (555) 123. With asis true the literals must already be present, so (555)
	 * 123 comes back the same and 555123 is returned as is. Source characters beyond the mask are
	 * dropped.
	 */
	private String getMaskedString(String mask, String source, FacesContext context, UIComponent component, boolean asis){		
		StringBuilder tmp = new StringBuilder();
		
		int sourceCharIndex = 0;
    	int sourceLength = source.length(); 
		
		int maskLength = mask.length();
		
		for(int i = 0; i < maskLength; i++){
			char temp = mask.charAt(i);
			
			switch(temp){
				case MASK_DIGIT:
				case MASK_ALPHABET:
				case MASK_UPPERCASE:
				case MASK_LOWERCASE:
				case MASK_START:
				case MASK_CHARDIGIT:
				case MASK_HEXA:
					if(sourceCharIndex < sourceLength){
						char src = source.charAt(sourceCharIndex++);
		    			char maskedChar = getMaskedCharacter(temp,src);

		    			if(maskedChar != 0){
	    					tmp.append(maskedChar);
	    				}else{
	    					//return the original value	    						    				
	    					return  source;	
	    				}	    				
    				}else{
    					//return the original value	    						    				
    					return  source;	
    				}    			
					break;
				default:
					if(temp == MASK_ESCAPE && (i + 1 < maskLength)){
						temp = mask.charAt(++i);
					}

					if(asis){						
						if(sourceCharIndex < sourceLength){
							char src = source.charAt(sourceCharIndex++);							
							if(src != temp){
								//return the original value	    						    				
		    					return  source;	
							}
						}else{
							//return the original value	    						    				
							return  source;	
						}	
					}
					tmp.append(temp);    			
			}
		}	
		return tmp.toString();
	}   
    
    /**
     * Returns the character to store for a placeholder, upper- or lower-casing it for U and L, or
     * 0 when it does not fit, which callers treat as a mismatch. H accepts only ASCII a-f and A-F
     * besides digits, while # and ? use Character's Unicode-wide tests and * accepts anything.
     */
    private char getMaskedCharacter(char placeHolder, char targetChar){
        switch(placeHolder){
	    	case MASK_DIGIT:
	        	if(Character.isDigit(targetChar)){
	        		return targetChar;
	        	}
	        	break;
	        case MASK_ALPHABET:
	        	if(Character.isLetter(targetChar)){
	        		return targetChar;
	        	}
	        	break;
	        case MASK_UPPERCASE:
	        	if(Character.isLetter(targetChar)){
	        		return Character.toUpperCase(targetChar);
	        	}    				
	        	break;
	        case MASK_LOWERCASE:
	           	if(Character.isLetter(targetChar)){
	        		return Character.toLowerCase(targetChar);
	        	}
	        	break;
	        case MASK_CHARDIGIT:
	           	if(Character.isDigit(targetChar) || Character.isLetter(targetChar)){
	        		return targetChar;
	        	}
	        	break;
	        case MASK_HEXA:
	           	if(Character.isDigit(targetChar) || (targetChar >= 'a' && targetChar <= 'f') || (targetChar >= 'A' && targetChar <= 'F') ){
	        		return targetChar;
	        	}
	        
	        	break;
	        case MASK_START:
	        	return targetChar;	        	
	    }
	    return 0;//if this character doesnt match the place holder type.
    }
    
    /**
     * Reads the two-element array in the order saveState writes it, mask and then asis; the
     * transient flag is not part of the state.
     */
    public void restoreState(FacesContext context, Object state) {
        Object values[] = (Object[])state;
        mask = (String)values[0];
        asis = ((Boolean)values[1]).booleanValue();
    }

    public Object saveState(FacesContext context) {
        Object values[] = new Object[2];
        values[0] = mask;
        values[1] = asis ? Boolean.TRUE : Boolean.FALSE;
        return values;
    }

    public boolean isAsis() {
		return asis;
	}

    public String getMask(){
    	return mask;
    }

    public void setAsis(boolean value) {
		this.asis = value;
	}

    public void setMask(String mask) {
		this.mask = mask;
	}
    
    private boolean transientFlag = false;
    
	public boolean isTransient() {     
		return transientFlag;  
	}

	public void setTransient(boolean newTransientValue) {
  		transientFlag = newTransientValue;
	}	

	private static String getMessageUnmatched(){
		return ResourceHandler.getString("MaskConverter.ConversionErrorSourcestringisunma");		
	}
}
