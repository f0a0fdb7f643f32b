/*
 * Extends the markup builder so that its output is XML. startDocument writes an XML declaration
 * into the shared buffer before the parent's setup runs. Text and attribute values go out
 * unescaped. writeElementCData and addCData write raw content after closing any pending start tag.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;

//
// A XML builder
//

public class XmlBuilder extends MarkupBuilder {
    
    /**
     * Starts as "UTF-8". A null or empty value drops the encoding attribute from the declaration.
     */
    private String encoding;
    
    public XmlBuilder() {
        this.encoding = "UTF-8";
    }
    
    public boolean isXmlHeader() {
        return true;
    }
    
    public String getEncoding() {
        return encoding;
    }
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    //-------------------------------------------------------------------------
    // Overriden methods
    //-------------------------------------------------------------------------
    
    @Override
    public void startDocument() {
        // isXmlHeader returns true here, so the declaration is written unless a subclass overrides
        // it. With the default encoding the output begins `<?xml version="1.0" encoding="UTF-8"
        // ?>`.
        if(isXmlHeader()) {
            buffer.append("<?xml version=\"1.0\"");
            if(StringUtil.isNotEmpty(getEncoding())) {
                buffer.append(" encoding=\"");
                buffer.append(getEncoding());
                buffer.append("\"");
            }
            buffer.append(" ?>");
        }
        super.startDocument();
    }
    @Override
    public String endDocument() {
        return super.endDocument();
    }
    
    public void writeElementCData(String name, String text) {
        startElement(name);
        // For null or empty text nothing goes between start and end, and closing the element is
        // left entirely to endElement.
        if(StringUtil.isNotEmpty(text)) {
            closeStartedElement();
            buffer.append("<![CDATA[");
            buffer.append(text); // Parsing for ]]> ??
            buffer.append("]]>");
        }
        endElement(name);
    }
    public void addCData(String text) {
        closeStartedElement();
        buffer.append(text);
    }
    
    
    @Override
    protected String encodeTextValue(String value) {
        return value;
    }
    @Override
    protected String encodeAttributeValue(String value) {
        return value;
    }

}
