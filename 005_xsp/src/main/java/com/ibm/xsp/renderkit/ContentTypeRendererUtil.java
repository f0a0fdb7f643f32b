package com.ibm.xsp.renderkit;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Writes a text value according to its content type: "html" (and "xml") is markup written as is,
 * any other type is plain text that the writer escapes.
 */
public class ContentTypeRendererUtil {

    public static void render(FacesContext context, UIComponent component, ResponseWriter writer, String contentType, String text) throws IOException {
        if(text==null) {
            return;
        }
        // Only the exact lowercase "html" or "xml" is written raw. "HTML", null or any other type
        // is escaped as text.
        if("html".equals(contentType) || "xml".equals(contentType)) { //$NON-NLS-1$ //$NON-NLS-2$
            writer.write(text);
        } else {
            writer.writeText(text, null);
        }
    }

    /**
     * Makes markup safe to be written as is whatever the page encoding: the markup is kept and
     * every character outside ASCII becomes a numeric character reference.
     */
    public static String encodeHtml(String html) {
        if(html==null) {
            return null;
        }
        int len = html.length();
        int i = 0;
        // A string that is all ASCII is returned unchanged without building a copy.
        while(i<len && html.charAt(i)<0x80) {
            i++;
        }
        if(i==len) {
            return html;
        }
        StringBuilder b = new StringBuilder(len+16);
        b.append(html, 0, i);
        while(i<len) {
            // codePointAt joins a surrogate pair, so one character gives one reference. For
            // example, "é" gives "&#233;", and U+1F600 gives "&#128512;" rather than two
            // references.
            int c = html.codePointAt(i);
            if(c<0x80) {
                b.append((char)c);
            } else {
                b.append("&#").append(c).append(';'); //$NON-NLS-1$
            }
            i += Character.charCount(c);
        }
        return b.toString();
    }
}
