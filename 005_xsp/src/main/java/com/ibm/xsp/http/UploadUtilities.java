/*
 * Validates an uploaded file for an upload component against three rules: its MIME type against
 * the component's "accept" attribute, its extension against the "excluded" attribute, and its
 * length against the application's maximum upload size. Each failing check adds an error
 * FacesMessage under the component's client id. The boolean results point in different directions:
 * the accept check returns true when the file passes, while the exclusion and size checks return
 * true when it fails.
 */
package com.ibm.xsp.http;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.component.UIFileuploadEx;
import com.ibm.xsp.extsn.ResourceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

public class UploadUtilities {

    public static boolean isFileAnAcceptedFile(UIFileuploadEx fileUploadComponent, FacesContext context, String fileMimeType, String localizedErr) {

        String expected_attr = (String) fileUploadComponent.getAttributes().get("accept"); //$NON-NLS-1$
        //now we have a String in mimeType/* format, or in type/subtype format
        if (!StringUtil.isEmpty(expected_attr)) {
			Map<String,List<String>> expected = parseAcceptIntoMap(expected_attr);
			if (expected != null) {
				// fileMimeType must contain a slash, otherwise substring(0, -1) throws
				// StringIndexOutOfBoundsException.
				String first = fileMimeType.substring(0, fileMimeType.indexOf("/")); //$NON-NLS-1$
				String second = fileMimeType.substring(fileMimeType.indexOf("/")+1); //$NON-NLS-1$
				List<String> lookup = expected.get(first);
				// Accept tokens are not trimmed, so a space after a comma becomes part of the
				// major type key and that entry never matches.
				if (lookup==null || (!lookup.contains(second) && !lookup.contains("*"))) { //$NON-NLS-1$
					// build a context error message ourselves.
					String err = StringUtil.format(localizedErr, new Object[] { fileMimeType });
					context.addMessage(fileUploadComponent.getClientId(context), new FacesMessage(
							FacesMessage.SEVERITY_ERROR, err, err));
					return false;
				}
			}
        }
        return true;
    }

    /**
     * Takes the text after the last dot, so "archive.tar.gz" is checked as "gz". The match is
     * case-sensitive, so "EXE" does not match "exe".
     */
    public static boolean isFileAnExcludedFile(UIFileuploadEx fileUploadComponent, FacesContext context, String filename, String localizedErr) {
        String exclude_attr = (String) fileUploadComponent.getAttributes().get("excluded"); //$NON-NLS-1$
        List<String> exclude_expected = parseExcludeIntoList(exclude_attr);
		if (exclude_expected != null) {
			String ext = ""; //$NON-NLS-1$
			int epos = filename.lastIndexOf("."); //$NON-NLS-1$
			if (epos != -1) {
				ext = filename.substring(epos + 1);
			}
			String lookup = ext.trim();
			if (exclude_expected.contains(lookup)) {
				// build a context error message ourselves.
				String err = StringUtil.format(localizedErr, new Object[] { lookup });
				context.addMessage(fileUploadComponent.getClientId(context), new FacesMessage(FacesMessage.SEVERITY_ERROR,
						err, err));
				return true;
			}
		}
        return false;
    }
    
    /**
     * Rounds down to whole kilobytes but never reports below 1: 0 or 500 bytes give 1, 1536 gives
     * 1, 2048 gives 2.
     */
    public static String calculateKbSize(long byteSize) {
        if (byteSize < 1024) {
            byteSize = 1;
        } else {
            byteSize = byteSize / 1024;
        }
        return StringUtil.format("{0}", new Object[] { Long.toString(byteSize) }); //$NON-NLS-1$
    }

    public static boolean isFileExceedingSizeLimit(UIFileuploadEx fileUploadComponent, FacesContext context, String filename, long contentLength, String localizedErr) {
        long maxUploadLength = getFileUploadSizeLimit();
        // The check is strictly greater than, so a file exactly at the limit is accepted; the
        // message's {0} is the file size and {1} the limit, both in KB.
        if (contentLength > maxUploadLength) {
            // Show message
            String err = StringUtil.format(localizedErr,
                    new Object[] { calculateKbSize(contentLength), calculateKbSize(maxUploadLength) });
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, err, null);
            context.addMessage(fileUploadComponent.getClientId(context), msg);
            return true;
        }
        return false;
    }

    /**
     * Splits on commas and trims each entry; returns null for a null or blank attribute so the
     * caller skips the check.
     */
    private static List<String> parseExcludeIntoList(String excludeString) {
        if (excludeString != null && excludeString.trim().length() != 0) {
            List<String> values = new ArrayList<String>();
            StringTokenizer tokenizer = new StringTokenizer(excludeString, ","); //$NON-NLS-1$
            while (tokenizer.hasMoreTokens()) {
                values.add(tokenizer.nextToken().trim());
            }
            return values;
        }
        return null;
    }
	
	/**
	 * Maps each major type to the list of its subtypes in attribute order, keeping duplicates; a
	 * token with no slash throws IllegalArgumentException quoting the whole attribute.
	 */
	private static Map<String,List<String>> parseAcceptIntoMap(String acceptString) {
		if (acceptString != null && acceptString.trim().length() != 0) {
			Map<String,List<String>> prop = new HashMap<String,List<String>>();
			List<String> values = new ArrayList<String>();
			StringTokenizer tokenizer = new StringTokenizer(acceptString, ","); //$NON-NLS-1$
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				int pos = token.indexOf("/"); //$NON-NLS-1$
				if (pos==-1) {
					throw new IllegalArgumentException(StringUtil.format(ResourceHandler
							.getString("UploadUtilities.BadacceptattributeExpectedvalidmi"), new Object[] { acceptString })); //$NON-NLS-1$
				}
				String first = token.substring(0,pos);
				String second = token.substring(pos+1);
				values = prop.get(first);
				if (values==null) {
					List<String> newvec = new ArrayList<String>();
					newvec.add(second);
					prop.put(first, newvec);
				} else {
					values.add(second);
					prop.put(first,values);
				}
			}
			return prop;
		} 
		return null;
	}

	public static long getFileUploadSizeLimit() {
		return getFileUploadSizeLimit(ApplicationEx.getInstance());
	}

	/**
	 * The property is read in kilobytes and converted to bytes, so "2048" gives 2097152. A missing
	 * or non-numeric value gives 1048576 bytes, which is 1024 KB.
	 */
	public static long getFileUploadSizeLimit(ApplicationEx appEx) {
		//max size in KiloBytes
        String value = appEx.getApplicationProperty("xsp.upload.maximumsize",null); //$NON-NLS-1$
        if (value != null) {
            try {
                return Long.parseLong(value.toString())*1024;
            } catch (NumberFormatException ex) {
                return 1024*1024; //return default value when the property is not a number.
            }
        } else {
            return 1024*1024; //return default value when no application's property filled.
        }
	}
}
