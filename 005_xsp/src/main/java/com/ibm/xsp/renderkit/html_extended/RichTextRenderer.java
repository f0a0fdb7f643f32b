/*
 * Renders and decodes a rich text input as a textarea, optionally turned into a Dojo editor
 * widget, plus two hidden inputs that carry the edited HTML and a modified flag back to the
 * server. encodeBegin opens the wrapper divs and the textarea. It records the client id, read-only
 * and disabled flags, dojo type and which divs it opened with HtmlUtil.storeEncodeParameter.
 * encodeEnd reads that state back to write the escaped value, close the elements in reverse order
 * and emit onload and form-submit scripts. On postback, decode takes the hidden value unless the
 * modified flag says "false", and getConvertedValue turns that string into an IMimeMultipart.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.FacesOutputFiltering;
import com.ibm.xsp.component.UIInputRichText;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.component.xp.XspInputRichText;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.http.IMimeMultipart;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.renderkit.dojo.AbstractDojoRenderer;
import com.ibm.xsp.renderkit.dojo.DojoUtil;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.renderkit.html_basic.InputRendererUtil;
import com.ibm.xsp.resource.DojoModuleResource;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.HtmlUtil;
import com.ibm.xsp.util.JavaScriptUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

/**
 * This class renders a rich text editor backed by a textarea and hidden inputs
 * 
 */
public class RichTextRenderer extends AbstractDojoRenderer {
    
    /**
     * Always true here, so a hidden value-holder input is written for any field that is not
     * disabled, and the submit script copies the editor HTML into it. decode reads the value from
     * that input, not from the textarea.
     */
    private static final boolean USE_TEXTAREA = true;
    /**
     * CKEditor is the default type offered to DojoUtil.addDojoAttributes; whichever of these two
     * modules matches the returned type is added to the view's encode resources.
     */
    public static final DojoModuleResource CKEDITOR_MODULE = new DojoModuleResource("ibm.xsp.widget.layout.xspCKEditor"); //$NON-NLS-1$
    public static final DojoModuleResource DOJO_EDITOR_MODULE = new DojoModuleResource("ibm.xsp.widget.layout.RichText"); //$NON-NLS-1$
    /**
     * Attribute name read from the component map when the component is not an XspInputRichText;
     * encodeEnd compares its value only against the noWarning value, and case-sensitively.
     */
    public static final String HTML_CONVERSION_WARNINGS = "htmlConversionWarning";
    public static final String HTML_CONVERSION_NOWARNINGS = "noWarning";
    public static final String HTML_CONVERSION_WARN_ON_ERRORS = "warnOnConversionError";
    public static final String HTML_CONVERSION_WARN_IF_CONVERTED = "warnOnConversion";

    /**
     * The default constructor
     */
    public RichTextRenderer() {
    }

    /*
     * (non-Javadoc)
     * @see javax.faces.render.Renderer#decode(javax.faces.context.FacesContext,
     * javax.faces.component.UIComponent)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void decode(FacesContext context, UIComponent component) {
        if (context == null) {
            throw new NullPointerException();
        }
        if (component == null) {
            throw new NullPointerException();
        }
        // Only XspInputRichText components are decoded; for any other component no submitted value
        // is set.
        if( !(component instanceof XspInputRichText)) {
            return;
        }

        XspInputRichText rich = (XspInputRichText)component;
        Map<String,String> paramMap = TypedUtil.getRequestParameterMap(context.getExternalContext());

        boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(context,component);
        boolean disabled = rich.isDisabled();
        String submittedValue = null;
        // A read-only or disabled field gets its current value resubmitted when that value is a
        // String. Any other type, such as an IMimeMultipart, leaves submittedValue null, so
        // nothing is set.
        if(readonly || disabled) {
            Object rawValue = rich.getValue();
            if( rawValue != null && ( rawValue instanceof String ) ) {
                submittedValue = (String)rawValue;
            }
        } else {
            String inputID = rich.getValueHolderClientId(context,component);
            submittedValue = paramMap.get(inputID);
        }
        // The modified flag comes from the second hidden input. Only a case-insensitive "false"
        // skips setting the value, so a missing flag, or one left empty by the submit script,
        // still counts as modified.
        if(submittedValue!=null) {
        	final String FALSE_STRING = "false";
        	boolean useValue = true;
        	String modID = rich.getValueHolderIsModifiedClientId(context,component);
        	if( modID != null) {
        		modID = paramMap.get(modID);
        		if(modID != null) {
        			useValue = modID.compareToIgnoreCase(FALSE_STRING)!=0 ;
        		}
        	}
        	if(useValue) {
        		// The input HTML filter runs before setSubmittedValue, so conversion and
        		// validation see the filtered markup.
        		String filterIn = rich.getHtmlFilterInName();
        		if ( filterIn != null ) {
        			submittedValue = ((FacesContextEx)context).filterHtml(filterIn,submittedValue);      
        		}
        		rich.setSubmittedValue( submittedValue );
        	}
        }
    }

    /* 
     * (non-Javadoc)
     * @see com.ibm.xsp.renderkit.FacesRendererEx#getConvertedValue(javax.faces.context.FacesContext, javax.faces.component.UIComponent, java.lang.Object)
     */
    public Object getConvertedValue(	FacesContext context,
                        				UIComponent component, 
                        				Object submittedValue)
    	throws ConverterException {

     	// decode only ever submits a String or nothing; the casts here also require the converter,
     	// when one is set, to return a String.
     	String newValue = (String)submittedValue;
    	// Apply converters (sparingly given the cost of XML/HTML processing)
        Converter converter = ((UIInputRichText)component).getConverter();
        if (converter != null) {
            newValue = (String)converter.getAsObject(context, component, newValue);
        }
        // Convert to an IMimeMultipart
        if( !StringUtil.isEmpty(newValue) ) {
        	IMimeMultipart mime = ((UIInputRichText)component).getValueAsMime(newValue);
        	return mime;
        } 
        return null;    	
    }

    /*
     * (non-Javadoc)
     * @see javax.faces.render.Renderer#encodeBegin(javax.faces.context.FacesContext,
     * javax.faces.component.UIComponent)
     */
    @Override
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        if( (context == null) || (component == null)) {
            throw new NullPointerException();
        }
        ResponseWriter writer = context.getResponseWriter();
        // Nothing is written for the Ajax null writer; encodeEnd makes the same check.
        if(AjaxUtil.isAjaxNullResponseWriter(writer)) {
            return;
        }
        // Check if the component is rendered
        if( !component.isRendered() ) {
            return;
        }

        if(!(component instanceof UIInputRichText)) {
            return;
        }
        UIInputRichText inputRich = (UIInputRichText)component;
        
        // rich stays null for other UIInputRichText types, and every property below then falls
        // back to the component attribute map by name.
        XspInputRichText rich = null;
        if (component instanceof XspInputRichText) {
        	rich = (XspInputRichText)component;
        }
        boolean dojoEnabled = DojoUtil.isDojoEnabled(context);
        boolean disabled = (rich!=null) ? rich.isDisabled() : RenderUtil.getBooleanValue(component.getAttributes().get("disabled"));
        boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(context,component);

        // These stored parameters carry state to encodeEnd, which reads .isReadOnly, .isDisabled
        // and .clientID back under the same keys.
        HtmlUtil.storeEncodeParameter(context,component,".isReadOnly",(readonly)? Boolean.TRUE : Boolean.FALSE);
        HtmlUtil.storeEncodeParameter(context,component,".isDisabled",(disabled)? Boolean.TRUE : Boolean.FALSE);

        // A read-only field uses a separate client id, which becomes the textarea id and the
        // widget id used by the onload script.
        String clientId = (readonly)? inputRich.getValueHolderReadOnlyClientId(context, component) : component.getClientId(context);
        HtmlUtil.storeEncodeParameter(context,component,".clientID",clientId);
        // Both hidden inputs start empty; the submit script fills them, and decode reads them back
        // under the same value-holder client ids. A disabled field gets neither input.
        if(!disabled) {
        	String inputID;
        	if(USE_TEXTAREA) {
        		inputID= inputRich.getValueHolderClientId(context,component);
	            writer.startElement("input", component);  // $NON-NLS-1$
	            writer.writeAttribute("id", inputID, "clientId"); //$NON-NLS-1$
	            writer.writeAttribute("name", inputID, "clientId"); //$NON-NLS-1$
	            writer.writeAttribute("type", "hidden", null); //$NON-NLS-1$
	            writer.writeAttribute("value", ("") , "value");
	            writer.endElement("input"); //$NON-NLS-1$
        	}
        	inputID = inputRich.getValueHolderIsModifiedClientId(context,component);
			writer.startElement("input", component);  // $NON-NLS-1$
			writer.writeAttribute("id", inputID, "clientId"); //$NON-NLS-1$
			writer.writeAttribute("name", inputID, "clientId"); //$NON-NLS-1$
			writer.writeAttribute("type", "hidden", null); //$NON-NLS-1$
			writer.writeAttribute("value", ("") , "value");
			writer.endElement("input"); //$NON-NLS-1$
        }

        String outerStyleClass = getOuterStyleClass( component, rich );

        if (outerStyleClass != null) {
        	// The two-argument form stores the marker under the component's default key, which
        	// encodeEnd checks to close this outer div last.
        	HtmlUtil.storeEncodeParameter(context,component,Boolean.TRUE);

            writer.startElement(RenderUtil.DIV, component); 
            writer.writeAttribute("class", outerStyleClass, "outerStyleClass"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        String styleClass = getStyleClass( component, rich );
        String style = getStyle( component, rich );
        String rtHeight = null;

        if( (styleClass!=null) || (style!=null)) {
            HtmlUtil.storeEncodeParameter(context,component,".writeInnerDiv",Boolean.TRUE);

            writer.startElement(RenderUtil.DIV,component);
            if(styleClass!=null) {
                writer.writeAttribute("class", styleClass, "styleClass"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if(style!=null) {
            	// The height is extracted from the style. Example: for "width:100%;height:200px",
            	// startH moves just past the ':' and endH becomes the string length, so rtHeight
            	// is "200px". With a trailing ';', endH stays on that ';' because the
            	// post-increment's old value is assigned. Text after the ':' is kept as is,
            	// including spaces.
            	if (dojoEnabled){
            		// Extract the height from the style so it can be passed to the editor widget
		            int startH = style.indexOf("height");
		            if (-1 != startH){
		            	int endH = 0;
		            	
		            	if (-1 != startH){
		                	startH = style.indexOf(':', startH)+1;
		                	endH = style.indexOf(';', startH);
		                	endH = (-1 == endH) ? style.length() : endH++;
		                	rtHeight = style.substring(startH, endH);
		                		
		                }
		            }
            	}
                writer.writeAttribute("style", style, "style"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        if (dojoEnabled){

	        // The textarea holds the content of the editor widget
	        writer.startElement("textarea", component); //$NON-NLS-1$
	        writer.writeAttribute("rows", "1", "rows"); //$NON-NLS-1$
	        writer.writeAttribute("cols", "1", "cols"); //$NON-NLS-1$
	        writer.writeAttribute("id", clientId, "id");
	        writer.writeAttribute("name", clientId,"id");
	        if (rich!=null) {
	            String role = rich.getRole();
	            if(StringUtil.isNotEmpty(role)) {
	                writer.writeAttribute("role",role,"role"); //$NON-NLS-1$
	            }
	            if(rich.isRequired()) {
	                writer.writeAttribute("aria-required","true",null); //$NON-NLS-1$
	            }
	            if(!rich.isValid()) {
	                writer.writeAttribute("aria-invalid","true",null); //$NON-NLS-1$
	            }
	        }
	
	        UIViewRootEx rootEx = (UIViewRootEx)context.getViewRoot();
	        
	        Map<String,String> extraAttributes = null;
			// The height is passed as an extra widget attribute only when one was found in the
			// style.
			if (rtHeight != null){
				extraAttributes = Collections.singletonMap("height", rtHeight);
			}
			
	        // Add the dojoType and attributes
			String dojoType = DojoUtil.addDojoAttributes(context, rich, CKEDITOR_MODULE.getName(), extraAttributes);
			if(StringUtil.equals(dojoType, CKEDITOR_MODULE.getName())) {
	            rootEx.addEncodeResource(CKEDITOR_MODULE);
	        } else if(StringUtil.equals(dojoType, DOJO_EDITOR_MODULE.getName())) {
	            rootEx.addEncodeResource(DOJO_EDITOR_MODULE);            
	        }
	        
	        HtmlUtil.storeEncodeParameter(context,component,".dojoType",dojoType);
        } else {
        	writer.startElement("textarea", component); //$NON-NLS-1$
	        writer.writeAttribute("id", clientId,"id");
	        writer.writeAttribute("name", clientId,"id");
	        if (rich!=null) {
	            String role = rich.getRole();
	            if(StringUtil.isNotEmpty(role)) {
	                writer.writeAttribute("role",role,"role"); //$NON-NLS-1$
	            }
	            if(rich.isRequired()) {
	                writer.writeAttribute("aria-required","true",null); //$NON-NLS-1$
	            }
	            if(!rich.isValid()) {
	                writer.writeAttribute("aria-invalid","true",null); //$NON-NLS-1$
	            }
	        }
	        writer.writeAttribute("rows", "1", "rows"); //$NON-NLS-1$
	        writer.writeAttribute("cols", "1", "cols"); //$NON-NLS-1$
        }

        // These attributes land on the textarea, whose start tag is still open; encodeEnd writes
        // its body and closes it.
        if (disabled) {
            writer.writeAttribute("disabled",disabled, "disabled");
        }
        if (readonly) {
            writer.writeAttribute("readonly",readonly, "readonly");
        }
        boolean getFromAttributes =(rich==null);
        Map<String,Object> attrs = TypedUtil.getAttributes(component);
        // Without an XspInputRichText the values come from the attribute map and are cast to
        // String.
        String accesskey = getFromAttributes? (String)attrs.get("accesskey") : rich.getAccesskey();
        if(accesskey != null) {
            writer.writeAttribute("accesskey", accesskey, "accesskey");
        }
        String tabindex = getFromAttributes? (String)attrs.get("tabindex") : rich.getTabindex();
        if(tabindex != null) {
            writer.writeAttribute("tabindex", tabindex, "tabindex");
        }

        if(component instanceof FacesAttrsObject) {
            FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
            AttrsUtil.encodeAttrs(context,writer,attrsHolder);
        }
        // Event handler attributes are written last, while the textarea start tag is still open.
        encodeEvents(context, writer, component, clientId, rich , attrs, dojoEnabled);

    }

	/* (non-Javadoc)
     * @see javax.faces.render.Renderer#encodeEnd(javax.faces.context.FacesContext, javax.faces.component.UIComponent)
     */
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		
        // Depends on the state that encodeBegin stored for the same component.
        if((context==null) || (component==null)) {
			throw new NullPointerException();
		}

		ResponseWriter writer = context.getResponseWriter();
        if(AjaxUtil.isAjaxNullResponseWriter(writer)) {
            return;
        }

        XspInputRichText rich = null;
        if (component instanceof XspInputRichText) {
        	rich = (XspInputRichText)component;
        }
        String clientId = (String) HtmlUtil.readEncodeParameter(context,component,".clientID");
        String dojoType = (String) HtmlUtil.readEncodeParameter(context,component,".dojoType");
        boolean dojoEnabled = (dojoType != null);

        // args acts as an out-parameter: getValue adds the isHTMLConverted flag when the value is
        // an IMimeMultipart and leaves the list empty otherwise.
        ArrayList<Boolean> args = new ArrayList<Boolean>(1);
        String value = getValue( context, component, rich, args);

        // filter value
        if (component instanceof FacesOutputFiltering) {
            String filter = ((FacesOutputFiltering)component).getHtmlFilterName();
            if (filter != null) {
            	value = ((FacesContextEx)context).filterHtml(filter,value);            
            }
        }

        if (dojoEnabled){
            // writeText escapes the HTML, so the markup appears as textarea text.
            writer.writeText(value,"value"); //$NON-NLS-1$
            writer.endElement("textarea");
        } else {
            writer.writeText(value,"value"); //$NON-NLS-1$
            writer.endElement("textarea");            
        }


        // The inner div is closed before the outer one, the reverse of the order in which
        // encodeBegin opened them.
        if(HtmlUtil.readEncodeParameter(context,component,".writeInnerDiv")!=null) {
            writer.endElement(RenderUtil.DIV);
        }

        if (HtmlUtil.readEncodeParameter(context,component)!=null) {
        	writer.endElement(RenderUtil.DIV);
        }

        if (dojoEnabled){

            Object flagValue = HtmlUtil.readEncodeParameter(context,component,".isReadOnly");
            boolean readonly = (flagValue == null)? false : (Boolean)flagValue;

            flagValue = HtmlUtil.readEncodeParameter(context,component,".isDisabled");
            boolean disabled = (flagValue == null)? false : (Boolean)flagValue;


            StringBuilder onLoad = new StringBuilder();

            // add an onload creation script 
            if (disabled || readonly){
                onLoad.append("dijit.byId("); //$NON-NLS-1$
                JavaScriptUtil.addString(onLoad, clientId);
                onLoad.append(").init();");
            } else {
                onLoad.append("dijit.byId("); //$NON-NLS-1$
                JavaScriptUtil.addString(onLoad, clientId);
                onLoad.append(").initForEdit();");
            }

            JavaScriptUtil.addScriptOnLoad(onLoad.toString());


            //  add a submit 
            if (!disabled) {
            	String inputID;
                StringBuilder jsStmts = new StringBuilder();
                String modID = null;
                boolean doMsg = false;
                // modID and doMsg are only set inside this branch, so a read-only field neither
                // updates the modified flag nor asks for confirmation.
                if(!readonly) {
	                modID = (rich!=null)? rich.getValueHolderIsModifiedClientId(context,component) : component.getClientId(context) + "_mod";
	                
	                String conversionMsg = (rich!=null)? rich.getHtmlConversionWarning() : (String) component.getAttributes().get(HTML_CONVERSION_WARNINGS);
	                // noWarning turns the prompt off. Otherwise a multipart value prompts only
	                // when its HTML was converted, and a value that is not a multipart (args
	                // empty) always prompts. Example: a multipart with isHTMLConverted false gives
	                // doMsg false.
	                if(conversionMsg!=null && conversionMsg.compareTo(HTML_CONVERSION_NOWARNINGS)==0) {
	                    doMsg = false;
	                } else {
	                    if(args.size()>0) {
	                        flagValue = args.get(0);
	                        if(flagValue!=null && flagValue instanceof Boolean) {
	                            doMsg = (Boolean)flagValue;
	                        }
	                    } else {
	                        doMsg = true;
	                    }
	                }
                }
                
                // When rich is null, the hidden input ids are derived as the client id plus "_h"
                // and plus "_mod".
                inputID = (rich!=null)? rich.getValueHolderClientId(context,component) : component.getClientId(context) + "_h";


                jsStmts.append(" var rte=dijit.byId("); //$NON-NLS-1$
                JavaScriptUtil.addString(jsStmts, clientId);
                jsStmts.append(");\n");

                jsStmts.append(" var txta=XSP.getElementById("); //$NON-NLS-1$
                JavaScriptUtil.addString(jsStmts, inputID);
                jsStmts.append(");\n");

                // The script stops before touching anything if the widget or the hidden value
                // input is missing.
                jsStmts.append(" if(!rte || !txta) return;\n");

                if(USE_TEXTAREA) {
                	// Note: getValue gives the HTML 
                	// getEditorValue gives what is in the WYSIWYG view
                	jsStmts.append(" txta.value = rte.getValue();\n");
                }

                // The modification check is only done when the value is longer than one character
                if( (value != null) && (value.length()>1) ) {
                    boolean closeModIf = false;
                    if(modID!=null) {
		                jsStmts.append(" var mod=XSP.getElementById("); //$NON-NLS-1$
		                JavaScriptUtil.addString(jsStmts, modID);
		                jsStmts.append(");\n");
		                jsStmts.append(" mod.value=rte.isModified(txta.value);\n");
		                if(doMsg) {
		                    // With prompting on, the confirmation is only asked when the widget
		                    // reports a change.
		                    jsStmts.append(" if (mod.value == \"true\") {\n"); //$NON-NLS-1$
		                    closeModIf = true;
		                }
                    }
                    if(doMsg) {
		                jsStmts.append("   if (!XSP.confirm("); //$NON-NLS-1$
                        String confirmText = ResourceHandler.getString("RichTextRenderer.Savingthisdocumentwillchangeitsfo");
		                JavaScriptUtil.addMessage(jsStmts,confirmText);
		                jsStmts.append("){\n");
		                // If the user declines, both hidden inputs are cleared and the listener
		                // returns false.
		                jsStmts.append("   txta.value=null;\n   mod.value=null;\n   return false; }\n");
                    }
	                if(closeModIf) {
	                    jsStmts.append(" }\n");
	                }
                }
                jsStmts.append(" return true;");
                // The assembled statements become the body of the form-submit listener.
                addSubmitCode(context,component,jsStmts.toString());
            }

        }
		// Validation and dirty-state output is written for every component that reaches this
		// point, with or without Dojo; the casts require a UIInput.
		InputRendererUtil.encodeValidation(context,context.getResponseWriter(),(UIInput)component);
        InputRendererUtil.encodeDirtyState(context,context.getResponseWriter(),(UIInput)component);

    }

    /**
     * Writes handlers in two batches that reuse one array: column 0 holds the event name, and
     * column 1 holds the XspInputRichText handler script. index is the row count passed on: 3 for
     * the click/focus/blur batch and 4 for the key/change batch. When rich is null, column 1 stays
     * null and getFromAttributes is passed along with the names.
     */
    private void encodeEvents(FacesContext context, ResponseWriter writer, UIComponent component, String clientId, XspInputRichText rich, Map<String, Object> attrs, boolean writeAsDojoEvent ) throws IOException {
    	boolean getFromAttributes =(rich==null);
    	
        String[][] values = new String[5][2];
        int index = 0;
        values[index++][0] = "onclick";
        values[index++][0] = "onfocus";
        values[index++][0] = "onblur";
        if(!getFromAttributes) {
            index = 0;
            values[index++][1] = rich.getOnclick();
            values[index++][1] = rich.getOnfocus();
            values[index++][1] = rich.getOnblur();
        }
        encodeEvents(context, writer, component, values, index, getFromAttributes, writeAsDojoEvent, clientId);

        // Key and change events
        index = 0; 
        values[index++][0] = "onkeydown";
        values[index++][0] = "onkeypress";
        values[index++][0] = "onkeyup";
        values[index++][0] = "onchange";
        if(!getFromAttributes) {
            index = 0;
            values[index++][1] = rich.getOnkeydown();
            values[index++][1] = rich.getOnkeypress();
            values[index++][1] = rich.getOnkeyup();
            values[index++][1] = rich.getOnchange();
        }
        encodeEvents(context, writer, component, values, index, getFromAttributes, writeAsDojoEvent, clientId);
    }

    /**
     * Wraps the statements in a JavaScript function named from the client id plus "_rteSubmit" and
     * registers it as a query-submit listener on the form that FacesUtil.needForm returns. The
     * registration itself runs as an onload script.
     */
    private void addSubmitCode(FacesContext context, UIComponent component, String eventValue) {
        String formId = FacesUtil.needForm(component).getClientId(context);
        String clientId = component.getClientId(context);

        StringBuilder buff = new StringBuilder();
        
        // Add a listener on form submit
        String funcName = JavaScriptUtil.startMethodJS2(context, clientId+ "_rteSubmit",buff);
        buff.append(eventValue);
        buff.append("\n");
        JavaScriptUtil.endMethodJS(buff);
        JavaScriptUtil.addQuerySubmitListenerJS(buff, null, formId, funcName);
        // Add this as an onload event
        JavaScriptUtil.addScriptOnLoad( buff.toString() );
    }

    /**
     * The style accessors read the XspInputRichText getters when available, otherwise the
     * attribute map by name; a null result means encodeBegin writes no div for it.
     */
    private String getOuterStyleClass(UIComponent component, XspInputRichText rich ) {
        String outerStyleClass;

        if (rich!=null){ 
            outerStyleClass = rich.getOuterStyleClass();
        } else {
            outerStyleClass = (String) component.getAttributes().get("outerStyleClass");
        }
        return outerStyleClass;
    }

    private String getStyle(UIComponent component, XspInputRichText rich ) {
        String style;
        
        if (rich!=null){ 
            style = rich.getStyle();
        } else {
            style = (String) component.getAttributes().get("style");
        }
        return style;
    }

    private String getStyleClass(UIComponent component, XspInputRichText rich ) {
        String styleClass;
        
        if (rich!=null){
            styleClass = rich.getStyleClass();
        } else {
            styleClass = (String) component.getAttributes().get("styleClass");
        }
        return styleClass;
    }

    /**
     * Returns the HTML of a multipart value, the toString of any other value, or "" for null, so
     * writeText never receives null.
     */
    private String getValue(FacesContext context, UIComponent component, XspInputRichText rich,  ArrayList<Boolean> args) {
        Object value = null;
        
        if(rich!=null) {
        	value = rich.getValue();	
        } else {
        	value = component.getAttributes().get("value");
        }
        // Translate a IMimeMultipart to a String
        String valueStr = null;
        if(value!=null) {
        	if( value instanceof IMimeMultipart ) {
        		IMimeMultipart IMMp = (IMimeMultipart) value;
        		valueStr = IMMp.getHTML();
        		
        		args.add(IMMp.isHTMLConverted());
        		
        	} else {
        		valueStr = value.toString();        		
        	}
        }
        if( valueStr == null ) {
        	valueStr = "";
        }
        return valueStr;
    }
}
