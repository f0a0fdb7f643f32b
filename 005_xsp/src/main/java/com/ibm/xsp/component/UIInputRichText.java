/*
 * Rich text input component that, besides holding the edited value, answers a browser upload of an
 * embedded image. processAjaxRequest splits the value binding expression into an object name and a
 * property name and resolves that object. For a multipart POST whose actionType is
 * "embedded-image" it passes the upload to _processEmbeddedImageAjaxRequest, which stores it
 * through the value binding, reads it back through a DocumentAdapter and writes a JSON reply
 * wrapped in an HTML textarea. Afterwards the view is serialized into the request map when the
 * view root asks for it. saveState and restoreState carry the conversion warning and the extra
 * attributes across requests.
 */
package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.json.JsonException;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.xsp.actions.document.DocumentAdapter;
import com.ibm.xsp.actions.document.DocumentAdapterFactory;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.application.ApplicationExImpl;
import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.factory.FactoryLookup;
import com.ibm.xsp.http.FileUploadRequestWrapper;
import com.ibm.xsp.http.IMimeMultipart;
import com.ibm.xsp.http.IUploadedFile;
import com.ibm.xsp.http.MimeMultipart;
import com.ibm.xsp.http.UploadedFile;
import com.ibm.xsp.model.FileRowData;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.StateHolderUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * An XSpot UIInputEx extended component.
 * <p>
 * This component is also part of the XPages component tag library.
 * </p>
 * 
 * @see UIComponent
 * @see UIInputEx
 * @see UIInput
 * 
 */
public class UIInputRichText extends UIInputEx implements ThemeControl,FacesAjaxComponent,FacesAttrsObject {

    /**
     * JSF component type
     * <p>
     * <strong>Value: {@value}</strong>
     * </p>
     */
    public static final String COMPONENT_TYPE = "com.ibm.xsp.UIInputRichText";

    /**
     * JSF component family
     * <p>
     * <strong>Value: {@value}</strong>
     * </p>
     */
    public static final String COMPONENT_FAMILY = "com.ibm.xsp.InputRichText";

    /**
     * Default renderer type
     * <p>
     * <strong>Value: {@value}</strong>
     * </p>
     */
    public static final String RENDERER_TYPE = "com.ibm.xsp.InputRichText";

	/**
	 * Suffixes added to the component's client id to name its companion fields: the value holder,
	 * the read-only holder and the modified flag.
	 */
	public static final String _HIDDENINPUT = "_h";
	public static final String _READONLYINPUT = "_ro";
	public static final String _ISMODIFIED_INPUT = "_mod";

	public UIInputRichText() {
		super();
		setRendererType(RENDERER_TYPE);
	}

    public String getDefaultHtmlFilter() {
    	FacesContext context = getFacesContext();
    	ApplicationEx application = ApplicationEx.getInstance(context);
        // Falls back to "acf" when the application property is not set; getDefaultHtmlFilterIn
        // below reads a separate property with the same fallback.
        String s = application.getProperty("xsp.richtext.default.htmlfilter", "acf");
        return s;
    }

    public String getDefaultHtmlFilterIn() {
    	FacesContext context = getFacesContext();
    	ApplicationEx application = ApplicationEx.getInstance(context);
        String s = application.getProperty("xsp.richtext.default.htmlfilterin", "acf");
        return s;
    }

	public void setParent(UIComponent parent){
		// The parent is set first, so the ancestor walk below starts from the new parent.
		super.setParent(parent);
		// Turn on Dojo Theme 
		UIComponent ivr = parent;
		while(!(ivr instanceof UIViewRootEx) && ivr!=null) ivr = ivr.getParent();
		// The loop stops at the nearest UIViewRootEx or runs off the top as null, since null fails
		// instanceof; if the component is not yet under such a root, no theme flag is set.
		if(ivr instanceof UIViewRootEx) {
			UIViewRootEx p = (UIViewRootEx)ivr;
			p.setDojoTheme(true);
		}
	}

	////////////////////////////////////////////////////////////////////
	// Property: HTML Conversion Warning 
	//
	// Read this from component binding when not set explicitly.
	////////////////////////////////////////////////////////////////////
    private String _htmlConversionWarning;
    
    /**
     *  Returns the HTML conversion warning, from the explicit value or the value binding.
     */
    public String getHtmlConversionWarning() {
        // An explicit value always wins over the binding, so once set it hides any
        // "htmlConversionWarning" binding until it is set back to null.
        if(_htmlConversionWarning != null) {
            return _htmlConversionWarning;
        }
		ValueBinding vb = getValueBinding("htmlConversionWarning"); //$NON-NLS-1$
		if (vb != null) {
            return (String)vb.getValue(getFacesContext());
		}
    	return null;
    }
    
    /**
     *  Sets the HTML conversion warning.
     */
    public void setHtmlConversionWarning(String newValue) {
        _htmlConversionWarning = newValue;
    }
    
    ////////////////////////////////////////////////////////////////////
	// Attrs support
	////////////////////////////////////////////////////////////////////
	
	private List<Attr> _attrs;
	public List<Attr> getAttrs(){
		return _attrs;
	}
	public void addAttr(Attr attr) {
	    if (_attrs == null) {
	        _attrs = new ArrayList<Attr>();
	    }
		_attrs.add(attr);
	}
	public void setAttrs(List<Attr> attrs) {
        _attrs = attrs;
    }

	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponent#getFamily()
	 */
    public String getFamily() {
        return COMPONENT_FAMILY;
    }
	
	public String getStyleKitFamily() {
		return "InputField.RichText";
	}
	

	////////////////////////////////////////////////////////////////////
	// MIME content support for rich text
	////////////////////////////////////////////////////////////////////
	
	public String getValueHolderClientId(FacesContext context, UIComponent component){
		// Uses the component passed in, not this, so the same suffixing works for any component;
		// for example a client id "view:body" gives "view:body_h".
		String id = component.getClientId(context);
		return id+_HIDDENINPUT;
	}
	public String getValueHolderReadOnlyClientId(FacesContext context, UIComponent component) {
		String id = component.getClientId(context);
		return id + _READONLYINPUT;
	}
	public String getValueHolderIsModifiedClientId(FacesContext context, UIComponent component) {
		String id = component.getClientId(context);
		return id + _ISMODIFIED_INPUT;
	}
	public IMimeMultipart getValueAsMime(String qvalue) {
	    // Parses the HTML string into a MIME multipart through MimeMultipart.fromHTML; this
	    // component keeps no state from it.
	    return MimeMultipart.fromHTML(qvalue);
	}
	
	/**
	 * Serializable holder for an uploaded image, assigned to the value binding so the bound data
	 * object can store it.
	 */
	public static class EmbeddedImage implements Serializable {
	    private static final long serialVersionUID = 1L;
	    private String filename;
	    private String mimeType;
	    // keep a local copy of the UploadedFile.
	    private IUploadedFile uploadedFile;
	    /**
	     * No setter exists here, so every instance keeps the state IN_DOCUMENT (0).
	     */
	    private int state = IN_DOCUMENT;
	    public static final int IN_DOCUMENT = 0;
	    
        public EmbeddedImage(IUploadedFile uploadedFile, String fn, String mimeType) {
            super();
            this.uploadedFile = uploadedFile;
            this.filename = fn;
            this.mimeType = mimeType;
        }
        public String getFilename() {
            return filename;
        }
        public String getMimeType() {
            return mimeType;
        }
        public IUploadedFile getUploadedFile() {
            return uploadedFile;
        }
        /**
         * The state for the embedded image, initially it's always IN_DOCUMENT.
         */
        public int getState() {            
            return state;
        }
	}
	
	// ------------------------------------------------------
	// Support for new handling of AJAX requests
	// ------------------------------------------------------
	
	public boolean handles(FacesContext context) {
		// Always false, whatever the request.
		return false;
	}
	
    public String getObjectBinding() {
        // Returns null when there is no "value" binding or it has no expression string; otherwise
        // the text before the first dot, as worked out in getVarPart.
        ValueBinding valueBinding = this.getValueBinding("value");
        String vbExpression = null;
        String objectName = null;
        
        if (valueBinding != null) {
            vbExpression = valueBinding.getExpressionString();
            
            if (vbExpression != null) {
                objectName = getVarPart(vbExpression);
            }
        }
        
        return objectName;
    }

    public String getPropertyBinding() {
        // Same null rules as getObjectBinding; otherwise the text after the first dot, without the
        // closing brace.
        ValueBinding valueBinding = this.getValueBinding("value");
        String vbExpression = null;
        String objectField = null;
        
        if (valueBinding != null) {
            vbExpression = valueBinding.getExpressionString();
            
            if (vbExpression != null) {
                objectField = getFieldNamePart(vbExpression);
            }
        }
        
        return objectField;
    }
    
    public void processAjaxRequest(FacesContext context) throws IOException {
       
        // Returns without running the finally block, so no view state is saved for a null context.
        if (context == null)
            return;
        try {
            String objectBinding  = getObjectBinding();
            String propertyBinding = getPropertyBinding();
            
            javax.faces.context.ExternalContext ec = context.getExternalContext();
            
            // The request is expected to be a servlet request wrapper; the wrapped inner request
            // is what gets checked for a file upload below.
            HttpServletRequestWrapper request = (HttpServletRequestWrapper) ec.getRequest();
            Object requestWrapper = request.getRequest();
            
            // Resolves the object name taken from the value binding, such as "document1" for
            // "#{document1.Body}", into the live data object.
            Object dominoDocumentObj = context.getApplication().getVariableResolver().resolveVariable(context, objectBinding);
            
            if (request != null && request.getMethod().equalsIgnoreCase("POST") && (requestWrapper instanceof FileUploadRequestWrapper)
                    && dominoDocumentObj != null) {
                
                // From here on the inner FileUploadRequestWrapper is read, because its parameter
                // map holds the uploaded file under "upload" and the action under "actionType".
                request = (FileUploadRequestWrapper) requestWrapper;
                UploadedFile uploadedFile = (UploadedFile) request.getParameterMap().get("upload");
                String actionType = (String) request.getParameterMap().get("actionType");
                // Only the "embedded-image" action, matched case-insensitively, is handled; any
                // other action, or none, leaves the response untouched.
                if (actionType != null && actionType.equalsIgnoreCase("embedded-image")) {
                    _processEmbeddedImageAjaxRequest(context, dominoDocumentObj, objectBinding, propertyBinding, uploadedFile);
                }
            }
        } finally {
            // 
            // Since we process this request, let it be aware that a request is processed, so
            // that the view can be saved properly
            //
            boolean saveState = false;
            // Runs even when the upload handling throws, so the view can still be saved after this
            // request.
            UIViewRoot root = context.getViewRoot();
            if (root instanceof UIViewRootEx) {
                saveState = ((UIViewRootEx)root).shouldSaveState(context);
            }
            
            if (saveState) {
                javax.faces.application.StateManager sm = context.getApplication().getStateManager();
                // The serialized view is placed in the request map under "com.ibm.xsp.ViewState"
                // for later use in the same request.
                javax.faces.application.StateManager.SerializedView state = sm.saveSerializedView(context);
                Map requestMap = TypedUtil.getRequestMap(context.getExternalContext());
                requestMap.put("com.ibm.xsp.ViewState", state);
            }
        }
    }
    
    // ------------------------------------------------------
    // Process AJAX requests for embedded images
    // ------------------------------------------------------
    
    protected Boolean _processEmbeddedImageAjaxRequest(FacesContext context, Object dominoDocumentObj, String objectBinding, String propertyBinding, UploadedFile uploadedFile) throws IOException {
        Boolean returnCode = Boolean.TRUE;
        HttpServletResponse response = (HttpServletResponse)context.getExternalContext().getResponse();
        
        // The reply is an HTML page whose textarea carries JSON, so the browser parses it as HTML
        // and the script reads the JSON out of the textarea.
        response.setContentType("text/html; charset=utf-8");
        java.io.PrintWriter out = new java.io.PrintWriter(response.getOutputStream());
        
        // A missing upload or a missing data object writes nothing and returns TRUE.
        if (uploadedFile != null && dominoDocumentObj != null) {
            try {
                
                String imageName = uploadedFile.getClientFileName();
                String mimeType = uploadedFile.getContentType();
                
                // Only exact content types from IMAGE_CONTENT_TYPES pass; other uploads get an
                // error reply with status 500.
                if (isValidImageType(mimeType)) {
                    
                    EmbeddedImage embeddedImage = new EmbeddedImage(uploadedFile, imageName, mimeType);
                    
                    if (embeddedImage != null) {
                        
                        // Writing the EmbeddedImage through the value binding hands the upload to
                        // the bound data object; without a binding the method returns TRUE before
                        // writing any reply.
                        ValueBinding valueBinding = this.getValueBinding("value");
                        
                        if (valueBinding != null)
                            valueBinding.setValue(context, embeddedImage);
                        else
                            return returnCode;
                        
                        embeddedImage = null;                        
                        // The adapter is looked up only after the image is stored, so the list
                        // read next already includes it.
                        DocumentAdapter documentAdapter = getDocumentAdapter(context, dominoDocumentObj);
                        
                        List<FileRowData> embeddedImageList = documentAdapter.getEmbeddedImageList(dominoDocumentObj,propertyBinding);
                        FileRowData fileRowData = null;
                        
                        // Use the last image in the list
                        for (Iterator iterator = embeddedImageList.iterator(); iterator.hasNext();) {
                            fileRowData = (FileRowData) iterator.next();
                        }
                        
                        if (fileRowData != null) {
                            // For example a context path "/app" and an href "/doc/img.png" give
                            // "/app/xsp/doc/img.png", used for both src and dataSrc.
                            String imageSrc = context.getExternalContext().getRequestContextPath() + "/xsp";
                            imageSrc += fileRowData.getHref();
                            
                            String jsonResponse = null;
                            Map<String, String> imageProperties = new HashMap<String, String>();
                            imageProperties.put("tag", "img");
                            imageProperties.put("src", imageSrc);
                            imageProperties.put("dataSrc", imageSrc);
                            imageProperties.put("statusMessage", "SUCCESS");                            
                            jsonResponse = JsonGenerator.toJson(new JsonJavaFactory(),imageProperties);
                            
                            // The JSON goes through encodeTextareaContent so that no '<' inside it
                            // can end the textarea early.
                            out.println("<html><body><textarea>" + encodeTextareaContent(jsonResponse) + "</textarea></body></html>");
                        }
                        
                    }
                    
                } else {
                    String Msg = "{0} is not a valid image file type.";
                    // The client's file name is put into the "{0}" placeholder of the message.
                    Msg = StringUtil.format(Msg, imageName);
                    
                    String jsonResponse = null;
                    Map<String, String> imageProperties = new HashMap<String, String>();                  
                    imageProperties.put("statusMessage", Msg);                    
                    jsonResponse = JsonGenerator.toJson(new JsonJavaFactory(),imageProperties);
                    
                    out.println("<html><body><textarea>" + encodeTextareaContent(jsonResponse) + "</textarea></body></html>");
                    returnCode = Boolean.FALSE;
                    response.setStatus(500);
                }
                
            } catch (Throwable t) {  
                // This literal is the reply if building the JSON below throws a JsonException.
                String jsonResponse = "{statusMessage:\"Error occurred\"}";
                Map<String, String> imageProperties = new HashMap<String, String>();                
                // Catching Throwable turns any failure during storing or lookup into a JSON error
                // reply with status 500.
                imageProperties.put("statusMessage", "Error occurred: " + t.getMessage());  
                try {
                    jsonResponse = JsonGenerator.toJson(new JsonJavaFactory(),imageProperties);
                } catch(JsonException e) {
                    e.printStackTrace();
                }
                out.println("<html><body><textarea>" + encodeTextareaContent(jsonResponse) + "</textarea></body></html>");
                returnCode = Boolean.FALSE;
                response.setStatus(500);
            } finally {
                // The writer wraps the response output stream, so closing it here also closes that
                // stream.
                out.close();
            }
        }
        
        return returnCode;
    }
    
    /**
     * Encodes text so that it is written as the plain text content of a textarea.
     */
    private static String encodeTextareaContent(String text) {
        // Escapes only &, < and >, which is enough to keep text from closing the textarea. For
        // example, "</textarea>" becomes "&lt;/textarea&gt;".
        if (text == null) {
            // A null input yields an empty string, so the surrounding HTML never contains the word
            // "null".
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Checks whether the content type is one of the supported image types.
     */
    private static boolean isValidImageType(String mimeType) {
        
        boolean result = false;
        
        // Null or empty content types are rejected without checking the list; matching is exact
        // and case-sensitive, so "image/PNG" fails.
        if (mimeType != null && !mimeType.equals("")) {
            result = IMAGE_CONTENT_TYPES.contains(mimeType);
        }
        
        return result;
    }
    
    /**
     * The list is created by this initializer before the static block below fills it, because this
     * declaration comes first.
     */
    private static final List<String> IMAGE_CONTENT_TYPES = new ArrayList<String>();
    
    // Initialize the list of supported image types
    static {
        IMAGE_CONTENT_TYPES.add("image/bmp"); // Windows OS/2 Bitmap Graphics
        IMAGE_CONTENT_TYPES.add("image/gif"); // Graphics Interchange Format
        IMAGE_CONTENT_TYPES.add("image/jpeg"); // JPEG JFIF image
        IMAGE_CONTENT_TYPES.add("image/pjpeg"); // JPEG JFIF image
        IMAGE_CONTENT_TYPES.add("image/png"); // Portable Network Graphics
        IMAGE_CONTENT_TYPES.add("image/x-png"); // Portable Network Graphics
        IMAGE_CONTENT_TYPES.add("image/x-icon"); // Icon image
    }
    
    /**
     * Returns the information that makes up the variable in the value property of the component
     * 
     * @param vbExpression
     * @return string
     */
    private String getVarPart(String vbExpression) {
        // Assumes an expression like "#{document1.Body}": the first dot is at index 11 and
        // substring(2, 11) skips "#{" to give "document1". The expression must contain a dot, and
        // the dot must not come before index 2.
        int x = vbExpression.indexOf(".");
        return vbExpression.substring(2, x);
    }
    
    /**
     * Returns the property part of the ValueBinding
     * 
     * @param vbExpression
     * @return string
     */
    private String getFieldNamePart(String vbExpression) {
        // For "#{document1.Body}" x is 12 and the substring ends one before the length, dropping
        // "}", giving "Body"; a nested path keeps every part after the first dot.
        int x = vbExpression.indexOf(".") + 1;
        return vbExpression.substring( x, vbExpression.length()-1);
    }
    
    private DocumentAdapter getDocumentAdapter(FacesContext context, Object document) {
        
        DocumentAdapter adapter = null;
        // The application is cast to ApplicationExImpl to reach its factory lookup.
        ApplicationExImpl applicationEx = (ApplicationExImpl) (Object) context.getApplication();
        FactoryLookup factoryLookup = applicationEx.getFactoryLookup();
        
        Iterator<?> iter = factoryLookup.getFactories(DocumentAdapterFactory.class);
        
        DocumentAdapterFactory adapterFactory = null;
        
        // Factories are tried in the order the lookup gives; the first one that returns a non-null
        // adapter wins, and null comes back when none does.
        while (iter.hasNext()) {
            adapterFactory = (DocumentAdapterFactory) iter.next();
            adapter = adapterFactory.createDocumentAdapter(context, document);
            if (adapter != null)
                return adapter;
        }

        return null;
    }

	////////////////////////////////////////////////////////////////////
	// State Holder
	////////////////////////////////////////////////////////////////////

	public Object saveState(FacesContext context) {
		// The slot order must match restoreState: superclass state, then the warning, then the
		// attrs list.
		Object[] values = new Object[3];
		values[0] = super.saveState(context);
		values[1] = _htmlConversionWarning;
		values[2] = StateHolderUtil.saveList(context,_attrs);
		return values;
	}
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		_htmlConversionWarning = (String)values[1];
		_attrs = StateHolderUtil.restoreList(context,this,values[2]); 
	}
}
