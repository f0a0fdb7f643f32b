/*
 * Represents a URL as a UrlObject subclass that re-exposes the parent's accessors and adds two
 * features. The first is a path relative to the current web application, found by stripping the
 * request context path from absolute URLs. That context path comes from the FacesContext held by
 * the given XSPContext, so the site-relative methods need a live request. The second is a
 * reversible string encoding that keeps letters, digits, '-', '_' and '.', turns spaces into '+',
 * and writes any other character as '*' plus a hex code.
 */
package com.ibm.xsp.designer.context;

import com.ibm.commons.util.StringUtil;
import com.ibm.designer.runtime.UrlObject;

import javax.faces.context.ExternalContext;

public class XSPUrl extends UrlObject implements Cloneable {
    /**
     * Create a new XSP URL.
     */
    public XSPUrl() {
    }

    /**
     * Create a URL from an address.
     */
    public XSPUrl(String address) {
        super(address);
    }

    /**
     * Clone this object.
     */
    public Object clone() throws CloneNotSupportedException {
        return (XSPUrl)super.clone();
    }

    /**
     * Clone this url.
     */
    public XSPUrl cloneUrl() {
        try {
            // Returns null instead of throwing when cloning is refused, so callers must check the
            // result.
            return (XSPUrl)clone();
        } catch(CloneNotSupportedException ex) {
            return null;
        }
    }
    
    
    // ===================================================================
    // Methods supposed to be delegated methods of UrlObject
    // Note that UrlObject is not an interface, so this is not automatic
    // ===================================================================
    
    public String getQueryString() {
        return super.getQueryString();
    }  
    public String toString() {
        return super.toString();
    }
    
    
    /**
     * Builds the site-relative path, then appends whatever UrlObject returns for the query string
     * and the fragment, in that order.
     */
    public String toSiteRelativeString(XSPContext xspContext) {
        return getSiteRelativeAddress(xspContext) + getQueryString() + getFragment();
    }
    
    public String getScheme() {
        return super.getScheme();
    }
    public void setScheme(String scheme) {
        super.setScheme(scheme);
    }
    public String getHost() {
        return super.getHost();
    }
    public void setHost(String host) {
        super.setHost(host);
    }
    public int getPort() {
        return super.getPort();
    }
    public void setPort(int port) {
        super.setPort(port);
    }
    public String getPath() {
        return super.getPath();
    }
    public void setPath(String path) {
        super.setPath(path);
    }
    public String getFragment() {
        return super.getFragment();
    }
    public void setFragment(String fragment) {
        super.setFragment(fragment);
    }
    public String getAddress() {
        return super.getAddress();
    }
    
    public String getSiteRelativeAddress(XSPContext xspContext) {
        // A URL counts as absolute when it has a scheme or a host, and only then is the context
        // path stripped.
        boolean absUrl = !StringUtil.isEmpty(scheme) || !StringUtil.isEmpty(host);
        
        String s = null;
        if(!StringUtil.isEmpty(path)) {
            s = path;
            
            // If the URL is absolute, remove the current context path
            if(absUrl) {
                // Remove the context path
                if(s.startsWith(getContextPath(xspContext))) {
                    // For example, scheme "http", host "h", path "/app/page.xsp" and context path
                    // "/app" give "/page.xsp"; the same path with no scheme or host is returned
                    // unchanged.
                    s = s.substring(getContextPath(xspContext).length());
                }
            }
        } else {
            // An empty or null path yields an empty string, never null.
            s = "";
        }
        return s;
    }
    
    protected String getContextPath(XSPContext xspContext) {
        ExternalContext extCtx = xspContext.getFacesContext().getExternalContext();
        String ret = extCtx.getRequestContextPath();
        return ret;
    }
    
    public void setAddress(String address) {
        super.setAddress(address);
    }
    public int getParametersCount() {
        return super.getParametersCount();
    }
    public String getParameterName(int i) {
        return super.getParameterName(i);
    }
    public boolean hasParameter(String name) {
        return super.hasParameter(name);
    }
    public void removeParameter(String name) {
        super.removeParameter(name);
    }
    public void removeAllParameters() {
        super.removeAllParameters();
    }
    public String getParameter(String name) {
        return super.getParameter(name);
    }
    public void setParameter(String name, String value) {
        super.setParameter(name, value);
    }
    public static String encodeParameter(String p) {
        return doEncodeParameter(p);
    }
    public static String encodeParameter(String p, String charset) {
        return doEncodeParameter(p,charset);
    }
    public static String decodeParameter(String p) {
        return doDecodeParameter(p);
    }
    public static String decodeParameter(String p, String charset) {
        return doDecodeParameter(p,charset);
    }
    public static String _encodeString(String value) {
        StringBuilder b = new StringBuilder();
        for(int i=0,iLen=value.length(); i<iLen; i++) {
            char c = value.charAt(i);
            if(c==' ') {
                b.append('+');
            } else if((c>='0'&&c<='9') || (c>='A'&&c<='Z') || (c>='a'&&c<='z') || c=='-' || c=='_' || c=='.') {
                b.append(c);
            } else {
                // Any other character, including non-ASCII ones, becomes '*' followed by its code
                // from StringUtil.toUnsignedHex with width 4, which is the form _decodeString
                // reads back.
                b.append('*');
                b.append(StringUtil.toUnsignedHex(c,4));
            }
        }
        return b.toString();
    }
    public static String _decodeString(String value) {
        StringBuilder b = new StringBuilder();
        for(int i=0,iLen=value.length(); i<iLen; i++) {
            char c=value.charAt(i);
            if(c=='+') {
                b.append(' ');
            } else if(c=='*') {
                // A '*' must be followed by four hex digits: for "*002F", parseInt("002F",16) is
                // 47 and '/' is appended; with fewer than four characters left, substring throws.
                String s = value.substring(i+1,i+5);
                int charCode = Integer.parseInt(s,16);
                // Skips the four digits just consumed, and the loop's own increment then moves
                // past the last one.
                i+=4;
                b.append((char)charCode);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

}
