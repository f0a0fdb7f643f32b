package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.FacesRowAttrsComponent;

import java.io.IOException;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Writes the extra HTML attributes ("attrs") a page author added to a component on the element
 * being rendered. An attr that is not rendered, or has no name, is skipped; an attr without a value
 * is written with an empty value.
 */
public class AttrsUtil {

    /**
     * getAttrs() may return null; the four-argument overload then writes nothing.
     */
    public static void encodeAttrs(FacesContext context, ResponseWriter writer, FacesAttrsObject attrsHolder) throws IOException {
        encodeAttrs(context, writer, attrsHolder.getAttrs(), 0);
    }

    public static void encodeRowAttrs(FacesContext context, ResponseWriter writer, FacesRowAttrsComponent rowAttrsHolder) throws IOException {
        encodeAttrs(context, writer, rowAttrsHolder.getRowAttrs(), 0);
    }

    public static void encodeAttrs(FacesContext context, ResponseWriter writer, List<Attr> attrs) throws IOException {
        encodeAttrs(context, writer, attrs, 0);
    }

    /**
     * Writes the attrs from index start on.
     */
    public static void encodeAttrs(FacesContext context, ResponseWriter writer, List<Attr> attrs, int start) throws IOException {
        if(attrs==null) {
            return;
        }
        // A negative start counts as 0, and a start at or past the end writes nothing.
        for(int i=Math.max(start,0); i<attrs.size(); i++) {
            Attr attr = attrs.get(i);
            if(attr==null || !attr.isRendered()) {
                continue;
            }
            String name = attr.getName();
            if(StringUtil.isEmpty(name)) {
                continue;
            }
            Object value = attr.getValue();
            // A null value still writes the attribute, with an empty value, so the attribute is
            // present in the markup.
            writer.writeAttribute(name, value!=null ? value : "", null); //$NON-NLS-1$
        }
    }

    /**
     * Returns the index of the first rendered attr, or -1 when none will be written.
     */
    public static int getFirstRenderedAttrIndex(List<Attr> attrs) {
        if(attrs!=null) {
            for(int i=0; i<attrs.size(); i++) {
                Attr attr = attrs.get(i);
                // These are the same tests encodeAttrs uses to skip an attr, so the index returned
                // is the first attr it will actually write.
                if(attr!=null && attr.isRendered() && StringUtil.isNotEmpty(attr.getName())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
