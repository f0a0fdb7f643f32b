/*
 * Links an HTML page's DOM to Java code. init adds a capturing "change" listener to the element
 * with id XspBridgeOut. When that event fires, the listener parses the element's value attribute
 * as JSON into a Map and passes the document, the element's name attribute and the map to the
 * handler. setJSbridgeReturnValue sends a reply the other way by writing JSON into the XspBridgeIn
 * element's value attribute. _XspBridgeOut records the element that is currently listened to, so
 * init can be called again without adding a second listener.
 */
package com.ibm.xsp.rcp;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.json.JsonException;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.commons.util.io.json.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLDocument;

/**
 * Passes JavaScript bridge requests from the page to a {@link JSBridgeHandler}.
 */

public class JSBridge {

    /**
     * Receives every request that parses; set only by the constructor.
     */
    JSBridgeHandler _handler;
    
    /**
     * Element the listener is attached to, or null when it is attached to none.
     */
    private Element _XspBridgeOut;

    JSBridge( JSBridgeHandler handler ) {
        _handler = handler;
    }
    
    /*
     * Listens for JavaScript bridge DIV change event.
     */
    private final EventListener changeListener = new EventListener() {
        /*
         * (non-Javadoc)
         * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
         */
        public void handleEvent(Event event) {
            // Stop propagating this event.
            event.stopPropagation();
            
            // The listener is only added to an Element, so the target is read as one.
            Element eventTarget = (Element) event.getTarget();
            // JSON to MAP
            Map<String,Object> jsonMap = null;
            try {
                // The value must hold a JSON object, because the result is used as a Map.
                jsonMap = (Map<String,Object>)JsonParser.fromJson(new JsonJavaFactory(), eventTarget.getAttribute("value") );  //$NON-NLS-1$
            } catch ( JsonException e ) {
                if (RcpLogger.RCP.isWarnEnabled()) {
                    RcpLogger.RCP.warnp(this, "changeListener", StringUtil.format(ResourceHandler.getLoggingString("warn.XspViewPart.CannotparseJavaScriptparameters0"), eventTarget.getAttribute("value")) );  // $NON-NLS-1$  $NON-NLS-2$
                }
                // Text that cannot be parsed is logged and dropped; the handler is not called.
                return;
            }
                   
            // The owner document is passed on so the handler can reply through
            // setJSbridgeReturnValue.
            _handler.handleJSbridgeRequest(eventTarget.getOwnerDocument(), eventTarget.getAttribute("name"), jsonMap); //$NON-NLS-1$            
        }     
    };
    
    /**
     * Initialize event listener on the JavaScript bridge DIV.
     * 
     * @param doc
     */
    public void init( HTMLDocument doc ) {
        Element newXspBridgeOut = doc.getElementById("XspBridgeOut"); // $NON-NLS-1$
        // The same element, or null both times, means nothing changes and no duplicate listener is
        // added.
        if ( newXspBridgeOut == _XspBridgeOut ) {
            // same DIV
            return;
        }
                
        // The removal uses the same capture flag, true, as the addition; otherwise the old
        // listener would stay attached.
        if ( _XspBridgeOut != null && _XspBridgeOut instanceof EventTarget ) {
             EventTarget xspBridgeOut = (EventTarget) _XspBridgeOut;
            // remove old listener
            xspBridgeOut.removeEventListener( "change", changeListener, true );            //$NON-NLS-1$
            _XspBridgeOut = null;
        }
        
        // If the page has no such element, _XspBridgeOut stays null and a later init call tries
        // again.
        if ( newXspBridgeOut instanceof EventTarget ) {
            // add listener
             EventTarget xspBridgeOut = (org.w3c.dom.events.EventTarget) newXspBridgeOut;
             xspBridgeOut.addEventListener("change", changeListener, true); //$NON-NLS-1$
             _XspBridgeOut = newXspBridgeOut;
        }
    }
    
    /**
     * Sets the return value on the JavaScript bridge input element.
     * 
     * @param retVal return value
     */
    public void setJSbridgeReturnValue( Document doc, Object retVal ) {
        // construct json 
        Map<String,Object> jsonMap = new HashMap<String,Object>();
        // For example, a retVal of 5 becomes a JSON object whose only key, returnvalue, maps to 5.
        jsonMap.put("returnvalue", retVal); //$NON-NLS-1$        
        String jsonVal = null;
        try {
            jsonVal = JsonGenerator.toJson( new JsonJavaFactory(), jsonMap );
        } catch (Exception e) {
            // If generation fails, jsonVal stays null and nothing is written to the page.
            if (RcpLogger.RCP.isWarnEnabled()) {
                RcpLogger.RCP.warnp(this, "setJSbridgeReturnValue", StringUtil.format(ResourceHandler.getLoggingString("warn.XspViewPart.CannotparseJsonobject0"), jsonMap.toString()));  //$NON-NLS-1$ //$NON-NLS-2$
            }         
        }
           
        
        if ( jsonVal != null ) {
            // The page is expected to contain an XspBridgeIn element to receive the reply.
            Element elIn = doc.getElementById("XspBridgeIn"); // $NON-NLS-1$
            elIn.setAttribute("value", jsonVal ); //$NON-NLS-1$
        }
    }
           
}
