/*
 * Wraps the HTML of a rich text item in an HtmlWrapper and exposes it through IMimeMultipart, with
 * a map of named MIME parts beside it. The constructor builds the wrapper in every branch, so
 * getHTML, toString and isSameAs always go through the wrapper's string. The length, type and part
 * accessors read the part map when one exists and fall back to the HTML otherwise. A separate flag
 * records whether the HTML has been through conversion.
 */
package com.ibm.xsp.http;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.acf.StripTagsProcessor;
import com.ibm.xsp.extsn.ExtsnLogger;
import com.ibm.xsp.extsn.ResourceHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * MimeMultipart holds the HTML of a rich text item, together with any
 * MIME parts it contains.
 */
public class MimeMultipart implements IMimeMultipart, Serializable {
    
    /**
     * Serializable holder of one HTML string; isSameAs compares it against another multipart,
     * first by length and then character by character.
     */
    public static class HtmlWrapper implements Serializable {
    	
    	String i_html;
    	public HtmlWrapper(String html){
    		this.i_html = html;
    	}
    	
        public String getHTML() {
            return i_html;
        }
        
        public int getLength(){
        	return this.i_html!=null?i_html.length():0;
        }
        
        /**
         * Null HTML matches only a null argument; otherwise "<p>a</p>" (length 8) matches only
         * when the other reports content length 8 and returns the identical string.
         */
        public boolean isSameAs(IMimeMultipart mim){
            if(i_html == null){
                if(mim == null){
                	return true;
                }else{
                    return false;
                }
            }
    		if(mim == null){
    			return false;
    		}
    		// A cheap length check rejects most differing values before the full string
    		// comparison.
    		if (getLength() != mim.getContentLength()){
    			return false;
    		}    		
			String s2 = mim.getHTML();
			if (s2 == null) {
				return false;
			}
			int result = this.i_html.compareTo(s2);
			if (result == 0) {
				return true;
			}
			return false;
    	}
    }
    
    private String itemName;
    private HashMap<String,MimePart> mimeParts;

    private HtmlWrapper htmlValue; //this html value is dominant over any contained mime parts
    private boolean isConvertedHTML = false; //this variable indicates if the HTML has already been processed through the HTML converter.
    
    /**
     * A non-String argument is stored as its toString() result, and null gives a wrapper holding
     * null HTML rather than a null wrapper.
     */
    public MimeMultipart(Object s){
    	if(s instanceof String){
    		htmlValue = new HtmlWrapper((String)s);
    	}else if(s != null){
    		htmlValue = new HtmlWrapper(s.toString());
    	}else{
    		htmlValue = new HtmlWrapper(null);
    	}
    }

    /**
     * Returns null when the multipart was built from null.
     */
    public String toString(){
    	return htmlValue.getHTML();
    }
    
    /***
     * The overall length of this MimeMultipart is the sum of the length of all
     * the MimePart's in the MimeMultipart.
     */
    public long getContentLength(){
		// An existing part map wins even when empty, giving 0 without consulting the HTML length.
		if (mimeParts != null) {
			long ret = 0;
			if (mimeParts.size() > 0) {
				Set<String> s = mimeParts.keySet();
				Iterator<String> itr = s.iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					MimePart mp = mimeParts.get(key);
					ret += mp.getLength();
				}
				return ret;
			} else {
				return ret;
			}
		}
		if(htmlValue != null){
			return htmlValue.getLength();
		}
		return 0;
    	
    }
    
    public String getItemName(){
    	return itemName;
    }
    
    /**
     * The three array getters walk the same HashMap, so while it is unchanged index i in each
     * refers to the same part.
     */
    public long[] getMimeLengths(){
		// Returns null, not an empty array, when there are no parts.
		if (mimeParts == null || mimeParts.size() == 0) {
			return null;
		}
		long[] ret = new long[mimeParts.size()];
		Set<String> s = mimeParts.keySet();
		Iterator<String> itr = s.iterator();
		int i = 0;
		while (itr.hasNext()) {
			String key = itr.next();
			MimePart mp = mimeParts.get(key);
			ret[i++] = mp.getLength();
		}
		return ret;    	
    }
    
    public IMimePart[] getMimeParts(){
		if (mimeParts == null || mimeParts.size() == 0) {
			return null;
		}
		IMimePart[] ret = new IMimePart[mimeParts.size()];
		Set<String> s = mimeParts.keySet();
		Iterator<String> itr = s.iterator();
		int i = 0;
		while (itr.hasNext()) {
			String key = itr.next();
			MimePart mp = mimeParts.get(key);
			ret[i++] = mp;
		}
		return ret;    	
    }
    
    public String[] getMimeTypes(){
		if (mimeParts == null || mimeParts.size() == 0) {
			return null;
		}
		String[] ret = new String[mimeParts.size()];
		Set<String> s = mimeParts.keySet();
		Iterator<String> itr = s.iterator();
		int i = 0;
		while (itr.hasNext()) {
			String key = itr.next();
			MimePart mp = mimeParts.get(key);
			ret[i++] = mp.getContentType();
		}
		return ret;    	
    	
    }

	/**
	 * The wrapper's HTML is returned as is, even when it is null.
	 */
	public String getHTML() {
		if(htmlValue != null){
			return this.htmlValue.getHTML();
		}
		// Parts are only inspected for a text/html content type, which logs a warning when warn
		// logging is on.
		if(!mimeParts.isEmpty()){
			StringBuilder sb = new StringBuilder();
			
			Set<String> s = mimeParts.keySet();
			Iterator<String> itr = s.iterator();
			int i = 0;
			while (itr.hasNext()) {
				String key = itr.next();
				MimePart mp = mimeParts.get(key);
				if(mp.getContentType().compareTo("text/html") == 0){
						if(ExtsnLogger.EXTSN.isWarnEnabled()){
							ExtsnLogger.EXTSN.warnp(this, "getHTML", ResourceHandler.getLoggingString("warn.MimeMultipart.needtoaddcontentaccessortoimimepa"), new Object[0]); //$NON-NLS-1$
						}
				}
				i++;
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Returns the String with all HTML-tags stripped out.
	 */
	public String getContentAsText() {
		String html = getHTML();
		// Null or empty HTML is returned without running the tag stripper.
		if (StringUtil.isNotEmpty(html)) {
			String stripped = StripTagsProcessor.instance.processMarkup(html);
			return stripped;
		}
		return html;
	}

	public static MimeMultipart fromHTML(Object s) {
		return new MimeMultipart(s);
	}

	/**
	 * Only this object's HTML takes part in the comparison; its part map does not.
	 */
	public boolean isSameAs(IMimeMultipart mimeMultipart) {
		return this.htmlValue.isSameAs(mimeMultipart);
	}

	public boolean isHTMLConverted() {
		return isConvertedHTML;
	}

	/**
	 * Only stored here; the class itself never reads the flag.
	 */
	public void setHTMLConverted(boolean converted){
		isConvertedHTML = converted;
	}
}
