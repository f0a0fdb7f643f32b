/*
 * Adds type-ahead suggestions to the input component that is its parent. When attached, it
 * registers itself as the parent's renderer component, may switch the parent's renderer type, and
 * marks the enclosing view root as needing the Dojo theme. During encoding, an Ajax partial
 * refresh in "typeahead" mode aimed at this component's client id is answered directly. The answer
 * is either an XML list of value-list entries that start with the typed text, or the raw value
 * list sent as filtered markup when valueMarkup is on. An encode parameter then tells
 * encodeChildren and encodeEnd to skip normal output. While encoding, the typed text is published
 * under the var name, between pushVar and popVar.
 */
package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.types.FBSValue;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.ajax.AjaxListBuilder;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.application.ViewHandlerEx;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.component.xp.XspTypeAhead;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.dojo.DojoAttribute;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.extsn.ExtsnLogger;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.renderkit.ContentTypeRendererUtil;
import com.ibm.xsp.renderkit.dojo.DojoUtil;
import com.ibm.xsp.renderkit.html_basic.InputRendererUtil;
import com.ibm.xsp.util.DataPublisher;
import com.ibm.xsp.util.DataPublisher.ShadowedObject;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.HtmlUtil;
import com.ibm.xsp.util.StateHolderUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.el.ValueBinding;
import javax.servlet.http.HttpServletResponse;

/**
 * Type-ahead helper attached to an input component. The suggestions are
 * returned to the client through Ajax requests.
 * 
 */
public class UITypeAhead extends UIComponentBase implements FacesDojoComponent, FacesAjaxComponent, FacesOutputFiltering  {

    // request parameter holding the text typed so far
    public static final String VALUE_NAME = "$$value";
    
    /**
     * Integer.MIN_VALUE marks "no limit given". It is returned when neither the setter nor a
     * binding supplies a value, and buildValueList treats any value of zero or below as unlimited.
     */
    private int _maxValues = Integer.MIN_VALUE;
    /**
     * Each _set flag records that the setter was called, so the local value then wins over a
     * "maxValues" value binding; the boolean properties below follow the same pattern.
     */
    private boolean _maxValues_set;
    private boolean _ignoreCase;
    private boolean _ignoreCase_set;
    private boolean _preventFiltering;
    private boolean _preventFiltering_set;
    /**
     * Holds an Object[], a String, a List, or a script array value (FBSValue); buildValueList
     * handles only these four shapes and adds nothing for any other type, including null.
     */
    private Object _valueList;
    private String _valueListSeparator;
    private boolean _valueMarkup;
    private boolean _valueMarkup_set;
    private String _var;
    private String _htmlFilter;
    private String _dojoType;
    
    private List<DojoAttribute> _dojoAttributes;
    
    /**
     * Renderer type that setParent gives the parent input when a change of renderer is allowed; it
     * is saved and restored with the state.
     */
    private String _parentRendererType;
    
    // local variables
    private transient List<ShadowedObject> _shadowedData;
    
    public static final String RENDERER_TYPE = "com.ibm.xsp.TypeAhead";
    
    /**
     * Default renderer type applied to the parent input.
     */
    public static final String PARENT_RENDERER_TYPE = "com.ibm.xsp.TypeAheadInput";
    
    public static final String COMPONENT_FAMILY = "com.ibm.xsp.ajax";
    public static final String COMPONENT_TYPE = "com.ibm.xsp.UITypeAhead";
    
    
    /**
     * Both renderer types are set here, so setParent can already apply the parent renderer type
     * when the component is first attached.
     */
    public UITypeAhead() {
        setRendererType(RENDERER_TYPE);
        setParentRendererType(PARENT_RENDERER_TYPE);
    }
    
    @Override
    public void setParent(UIComponent parent) {
        super.setParent(parent);
        // An extended input is told that this component takes part in its rendering.
        if(parent instanceof UIInputEx) {
            UIInputEx in = (UIInputEx)parent;
            in.setRendererComponent(this);
        }
        if(isChangeParentRenderer()) {
            parent.setRendererType(getParentRendererType());
        }
        
        // Mark the view root as requiring the Dojo theme
        UIComponent c = parent;
        // Walks up the ancestors until it reaches an extended view root or runs past the top of
        // the tree, where c becomes null.
        while(true) {
            if(c instanceof UIViewRootEx || c==null) {
                break;
            }
            c = c.getParent();
        }
        // Only an extended view root can carry the Dojo theme flag; if none was found, nothing is
        // marked.
        if(c instanceof UIViewRootEx) {
            UIViewRootEx r = (UIViewRootEx)c;
            r.setDojoTheme(true);
        }
    }
    
    protected boolean isChangeParentRenderer() {
        // The decision depends only on the parent input and is made by the shared input renderer
        // helper.
        return InputRendererUtil.isAllowChangeRendererToHelper(getParent());
    }
    
    
    //
    // Rendering
    //

    private void buildValueList(AjaxListBuilder b, String starts, boolean isMultipleTrim) {
        // Adds each value-list entry whose text starts with starts, or every entry when filtering
        // is prevented, and stops as soon as max entries have been added.
        boolean prevent = isPreventFiltering();
        boolean ignoreCase = isIgnoreCase(); 
        int max = getMaxValues();
        // For example, a maxValues of 0, or the unset default Integer.MIN_VALUE, becomes
        // Integer.MAX_VALUE, so every matching entry is listed.
        if(max<=0) max = Integer.MAX_VALUE;
        int added = 0;
        Object valueList = getValueList();
        if(valueList instanceof Object[]) {
            Object[] l = (Object[])valueList;
            for(int i=0; i<l.length; i++) {
                Object item = l[i]; 
                // Null array entries are skipped; other entries are turned into text through
                // toString.
                if(item!=null) {
                    String value = item.toString();
                    // When multiple values are trimmed, each entry is trimmed before matching, so
                    // " Bob" matches the typed text "Bo".
                    if(isMultipleTrim && value!=null) value = value.trim();
                    if(prevent || match(value,starts,ignoreCase)) {
                        b.addItem(value);
                        if(++added>=max)
                            return;
                    }
                }
            }
        } else if(valueList instanceof String) {
            String valuesStr = (String)valueList;
            String separator = getValueListSeparator();
            // With no separator given, a value list containing "\r\n" is split on it, and any
            // other text is split on "\n"; for example, "Ann\r\nBob" yields "Ann" and "Bob".
            if(separator==null) {
                if(-1 != valuesStr.indexOf("\r\n")) {
                    separator = "\r\n";
                } else {
                    separator = "\n";
                }
            }
            String[] l = StringUtil.splitString(valuesStr, separator, false);
            for(int i=0; i<l.length; i++) {
                String value = l[i]; 
                if(isMultipleTrim && value!=null) value = value.trim();
                if(prevent || match(value,starts,ignoreCase)) {
                    b.addItem(value);
                    if(++added>=max)
                        return;
                }
            }
        } else if(valueList instanceof List) {
            List<?> l = (List<?>)valueList;
            for(Object o : l) {
                // Unlike array entries, list elements that are not Strings are skipped instead of
                // converted to text.
                if(o instanceof String) {
                    String value = (String)o;
                    if(isMultipleTrim && value!=null) value = value.trim();
                    if(prevent || match(value,starts,ignoreCase)) {
                        b.addItem(value);
                        if(++added>=max)
                            return;
                    }
                }
            }
        } else if(valueList instanceof FBSValue) {
            try {
                FBSValue l = (FBSValue)valueList;
                int count = l.getArrayLength();
                for(int i=0; i<count; i++) {
                    // Each script array element is read as its string value before trimming and
                    // matching.
                    String value = l.getArrayValue(i).stringValue();
                    if(isMultipleTrim && value!=null) value = value.trim();
                    if(prevent || match(value,starts,ignoreCase)) {
                        b.addItem(value);
                        if(++added>=max)
                            return;
                    }
                }
            } catch(InterpretException ex) {
                if(ExtsnLogger.COMPONENTS.isWarnEnabled()) {
                    ExtsnLogger.COMPONENTS.warnp(this, "buildValueList", ex, 
                        ResourceHandler.getLoggingString("warn.UITypeAhead.CouldnotreadtheValueListpropertyi"), new Object[]{getId()});
                }
            }
        }
    }
    public String getDefaultHtmlFilter() {
        // No default filter exists here; getHtmlFilterName falls back to this value when
        // htmlFilter is empty.
        return null;
    }
    public String getHtmlFilterName() {
        // Returns the configured filter, or the default when that is empty; an empty name is
        // returned as null, so callers only test for null.
        String f = getHtmlFilter();
        if(StringUtil.isEmpty(f)) {
            f = getDefaultHtmlFilter();
        }
        if(StringUtil.isNotEmpty(f)) {
            return f;
        }
        return null;
    }

    @Override
    public String getFamily() {
        return COMPONENT_FAMILY;
    }
    
    public String getVar() {
        // A local value wins; otherwise a "var" binding is evaluated on every call and its result
        // turned into text.
        if(_var!=null)
            return _var;
        ValueBinding binding = getValueBinding("var");
        if(binding!=null) {
            Object result = binding.getValue(getFacesContext());
            return result==null ? null : result.toString();
        }
        return null;
    }
    
    public void setVar(String var) {
        // The name is trimmed, so " item " is published as "item".
        _var = var==null?null : var.trim();
    }
    
    public int getMaxValues() {
        // The precedence is the setter value, then the "maxValues" binding, then the field
        // default. A binding that yields null gives Integer.MIN_VALUE, meaning no limit.
        if(_maxValues_set) {
            return _maxValues;
        }
        ValueBinding binding = getValueBinding("maxValues");
        if(binding!=null) {
            Object result = binding.getValue(getFacesContext());
            if(result==null) {
                return Integer.MIN_VALUE;
            }
            return (Integer)result;
        }
        return _maxValues;
    }
    
    public Object getValueList() {
        // A local list wins. Otherwise the "valueList" binding is evaluated on each call, so the
        // list is computed again for every request.
        if(_valueList!=null)
            return _valueList;
        ValueBinding binding = getValueBinding("valueList");
        if(binding!=null) {
            return binding.getValue(getFacesContext());
        }
        return null;
    }
    
    public String getValueListSeparator() {
        // A null result from here lets buildValueList choose between "\r\n" and "\n" itself.
        if(_valueListSeparator!=null)
            return _valueListSeparator;
        ValueBinding binding = getValueBinding("valueListSeparator");
        if(binding!=null) {
            return (String)binding.getValue(getFacesContext());
        }
        return null;
    }
    
    public boolean isIgnoreCase() {
        // The setter value comes first, then the "ignoreCase" binding, with a null binding result
        // read as false. The other boolean getters follow the same order.
        if(_ignoreCase_set) {
            return _ignoreCase;
        }
        ValueBinding binding = getValueBinding("ignoreCase");
        if(binding!=null) {
            Object result = binding.getValue(getFacesContext());
            if(result==null) {
                return false;
            }
            return (Boolean)result;
        }
        return _ignoreCase;
    }
    
    public boolean isPreventFiltering() {
        // When true, buildValueList skips matching and lists entries up to maxValues, regardless
        // of the typed text.
        if(_preventFiltering_set) {
            return _preventFiltering;
        }
        ValueBinding binding = getValueBinding("preventFiltering");
        if(binding!=null) {
            Object result = binding.getValue(getFacesContext());
            if(result==null) {
                return false;
            }
            return (Boolean)result;
        }
        return _preventFiltering;
    }
    public boolean isValueMarkup() {
        // When true, processAjaxRequest sends the value list as markup text instead of building a
        // filtered list.
        if(_valueMarkup_set) {
            return _valueMarkup;
        }
        ValueBinding binding = getValueBinding("valueMarkup");
        if(binding!=null) {
            Object result = binding.getValue(getFacesContext());
            if(result==null) {
                return false;
            }
            return (Boolean)result;
        }
        return _valueMarkup;
    }
    
    protected boolean match(String value, String starts, boolean ignoreCase) {
        // Prefix test over the length of starts. For example, "Boston" matches "bo" only when
        // ignoreCase is true, and a value shorter than starts never matches. The caller must pass
        // a non-null starts.
        if(value!=null) {
            return value.regionMatches(ignoreCase,0, starts,0, starts.length());
        }
        return false;
    }
    

    //
    // Ajax handling
    //

    public boolean handles(FacesContext context) {
        // Returns false; type-ahead requests are recognised in encodeBegin instead.
        return false;
    }

    public void processAjaxRequest(FacesContext context) throws IOException {
        // Computed once, so the typed text is trimmed the same way for the published var and for
        // matching.
        boolean isMultipleTrim = isMultipleTrim();

        if (ExtsnLogger.COMPONENTS.isTraceDebugEnabled()) {
            // The typed text is read here only when trace logging is enabled.
            ExtsnLogger.COMPONENTS.traceDebug("Type-ahead filter text: '" + getStartsValue(context, isMultipleTrim) + "'"); 
        }
        
        // The var is published before the value list is read, so a valueList binding can use the
        // typed text.
        pushVar(context, isMultipleTrim);
        if(!isValueMarkup()) {
            ResponseListBuilder b = new ResponseListBuilder();
            String startsValue = getStartsValue(context, isMultipleTrim);
            // Without any filter text no value is listed
            if(!StringUtil.isEmpty(startsValue)) {
                buildValueList(b, startsValue, isMultipleTrim);
            }
            if (ExtsnLogger.COMPONENTS.isTraceDebugEnabled()) {
                String result = b.toString();
                ExtsnLogger.COMPONENTS.traceDebug("Type-ahead result: " + result);
            }            
            renderXML(context, null, b);
        } else {
            // In markup mode the value list is taken as ready-made text and goes through the HTML
            // filter and encoding in renderXML.
            renderXML(context, (String)getValueList(), null);
        }

        // Popping before dropping the list restores whatever the var name pointed to before
        // pushVar.
        popVar(context);
        // make sure we are clean of EL Objects here to avoid having them serialized with the view
        _shadowedData = null;
    }

    /**
     * Collects suggestion strings, creating the list only on the first addItem. writeTo then emits
     * them as a <ul> of <li><pre> elements, which is an empty <ul> when no item was added.
     */
    private static class ResponseListBuilder implements AjaxListBuilder {
        private List<String> items;
        public void addItem(String item) {
            if(items==null)
                items = new ArrayList<String>();
            items.add( item );
        }
        public void writeTo(ResponseWriter w) throws IOException {
            w.startElement("ul", null);
            if(items!=null) {
                for(String item: items) {
                    w.startElement("li", null);
                    w.startElement("pre", null);
                    // writeText escapes the item, while toString below appends it as is and serves
                    // only the trace log.
                    w.writeText(item, null);
                    w.endElement("pre");
                    w.endElement("li");
                }
            }
            w.endElement("ul");
        }
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("<ul>");
            if(items!=null) {
                for(String item: items) {
                    b.append("<li><pre>");
                    b.append(item);
                    b.append("</pre></li>");
                }
            }
            b.append("</ul>");
            return b.toString();
        }
    }

    /**
     * Writes the whole Ajax answer as UTF-8 XML with status 200 and caching turned off. It writes
     * either the builder's list or the filtered and encoded markup text, never both.
     */
    private void renderXML(FacesContext context, String xmlText, ResponseListBuilder builder) {
        try {
            HttpServletResponse httpResponse = (HttpServletResponse) context.getExternalContext().getResponse();
            httpResponse.setContentType("text/xml; charset=UTF-8");
            httpResponse.setHeader("Cache-Control", "no-cache");
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            // Switch to rendering mode, restored afterwards
            boolean b = AjaxUtil.isRendering(context); 
            try {
                AjaxUtil.setRendering(context,true);
                // Init the render
                ViewHandlerEx viewHandler = (ViewHandlerEx)context.getApplication().getViewHandler();
                // The render is initialised before the response writer is fetched.
                viewHandler.doInitRender(context);
                    
                // Run the real rendering
                ResponseWriter w = context.getResponseWriter();
                try {
                    if(builder!=null) {
                        builder.writeTo(w);
                    } else {
                        // The named HTML filter runs first, and the filtered text is then encoded
                        // for the response.
                        String f = getHtmlFilterName();
                        if(f!=null) {
                            xmlText = ((FacesContextEx)context).filterHtml(f, xmlText);
                        }
                        xmlText = ContentTypeRendererUtil.encodeHtml(xmlText);
                        w.write(xmlText);
                    }
                } finally {
                    // Even if writing fails, the document is ended and the response is marked
                    // complete, so the rest of the page is not rendered into this answer.
                    w.endDocument();
                    context.responseComplete(); // Exit immediately
                }
            } finally {
                AjaxUtil.setRendering(context,b);
            }
        } catch(IOException ex) {
            // I/O errors reach the caller wrapped in an unchecked Faces exception.
            throw new FacesExceptionEx(ex);
        }
    }
    
    
    //
    // Properties
    //
    
    public void setIgnoreCase(boolean ignoreCase) {
        // Setting the flag makes the local value win over any "ignoreCase" binding from now on.
        _ignoreCase = ignoreCase;
        _ignoreCase_set = true;
    }
    public void setPreventFiltering(boolean preventFiltering) {
        _preventFiltering = preventFiltering;
        _preventFiltering_set = true;
    }
    public void setMaxValues(int maxValues) {
        _maxValues = maxValues;
        _maxValues_set = true;
    }
    public void setValueList(Object valueList) {
        // There is no flag here: a null value list falls back to the "valueList" binding.
        _valueList = valueList;
    }
    public void setValueListSeparator(String valueListSeparator) {
        _valueListSeparator = valueListSeparator;
    }

    public void setValueMarkup(boolean valueMarkup) {
        _valueMarkup = valueMarkup;
        _valueMarkup_set = true;
    }
    
    public String getHtmlFilter() {
        // Same lookup order as the other string properties: the local value first, then the
        // "htmlFilter" binding, then null.
        if (null != _htmlFilter)
            return _htmlFilter;
        ValueBinding _vb = getValueBinding("htmlFilter");
        if (null != _vb)
            return (String) _vb.getValue(getFacesContext());
        return null;
    }
    public void setHtmlFilter(String htmlFilter) {
        _htmlFilter = htmlFilter;
    }
    public String getDojoType() {
        if (null != _dojoType)
            return _dojoType;
        ValueBinding _vb = getValueBinding("dojoType");
        if (null != _vb)
            return (String) _vb.getValue(getFacesContext());
        return null;
    }
    public void setDojoType(String dojoType) {
        _dojoType = dojoType;
    }
    public List<DojoAttribute> getDojoAttributes() {
        // Returns the list object itself, which is null until an attribute is added or a list is
        // set.
        return _dojoAttributes;
    }
    public void addDojoAttribute(DojoAttribute attribute) {
        // The list is created on the first added attribute.
        if(_dojoAttributes == null)
            _dojoAttributes = new ArrayList<DojoAttribute>();
        _dojoAttributes.add(attribute);
    }
    public void setDojoAttributes(List<DojoAttribute> dojoAttributes) {
        _dojoAttributes = dojoAttributes;
    }
    
    //
    // Java methods
    //

    private String getStartsValue(FacesContext context, boolean isMultipleTrim) {
        // Reads the "$$value" request parameter, which is null when the request does not send it.
        Map<String, String> requestMap = TypedUtil.getRequestParameterMap(context.getExternalContext());
        String startsValue = requestMap.get(VALUE_NAME);
        // Trimming applies only to multiple values, so " bo " becomes "bo" there and stays as is
        // for a single value.
        if (isMultipleTrim && startsValue != null) {
            // trim the value if required
            startsValue = startsValue.trim();
        }
        return startsValue;
    }

    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        // The typed text is published before any other step, so children and bindings rendered
        // afterwards can read it through the var name.
        pushVar(context, isMultipleTrim());
        
        // See if this is an ajax request
        if(AjaxUtil.isAjaxPartialRefresh(context)) {
            String mode = AjaxUtil.getAjaxMode(context);
            if(StringUtil.equals(mode,"typeahead")) {
                // THis is a typeahead request - check if this is for us
                String cid = getClientId(context);
                // Only the type-ahead whose client id matches the Ajax target answers. Other
                // type-aheads on the page render as usual.
                if(StringUtil.equals(AjaxUtil.getAjaxComponentId(context),cid)) {
                    // Process the ajax request 
                    processAjaxRequest(context);
                    // Remember that we did it
                    HtmlUtil.storeEncodeParameter(context, this, "processAjaxRequest", Boolean.TRUE);
                    // We have written everything
                    return;
                }
            }
        }
        
        // Otherwise standard.
        super.encodeBegin(context);
    }
    @Override
    public void encodeChildren(FacesContext context) throws IOException {
        // Check if we have already written everything
        boolean remove = false;
        // The marker is read but kept here, because encodeEnd still needs it.
        Object processAjaxRequest = HtmlUtil.readEncodeParameter(context, this, "processAjaxRequest", remove);
        if(processAjaxRequest==null) {
            // Processed normally
            super.encodeChildren(context);
        }
    }
    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        // Check if we have already written everything
        boolean remove = true;
        // encodeEnd removes the marker, so it does not stay around for this component after this
        // encoding.
        Object processAjaxRequest = HtmlUtil.readEncodeParameter(context, this, "processAjaxRequest", remove);
        if(processAjaxRequest==null) {
            // Processed normally
            super.encodeEnd(context);
        }
        
        // Balances the pushVar from encodeBegin. After an Ajax answer, _shadowedData is already
        // null and nothing is popped twice.
        popVar(context);
        // make sure we are clean of EL Objects here to avoid having them serialized with the view
        _shadowedData = null;
    }

    private void pushVar(FacesContext context, boolean isMultipleTrim) {
        String var = getVar();
        // Nothing is published when var is empty, and popVar then finds no shadowed data.
        if(!StringUtil.isEmpty(var)) {
            String startsValue = getStartsValue(context, isMultipleTrim);
            if (_shadowedData == null) {
                _shadowedData = new ArrayList<ShadowedObject>(1);
            }
            DataPublisher dataPublisher = ((FacesContextEx)context).getDataPublisher();
            // Publishes the typed text under the var name and records the shadowed previous value
            // in _shadowedData, so popVar can restore it.
            dataPublisher.pushObject(_shadowedData, var, startsValue);
        }
    }
    
    private void popVar(FacesContext context) {
        if (_shadowedData != null) {
            DataPublisher dataPublisher = ((FacesContextEx)context).getDataPublisher();
            dataPublisher.popObjects(_shadowedData);
            // Clearing the list after popping keeps a later popVar from restoring the same values
            // again.
            _shadowedData.clear();
        }
    }
    
    
    //
    // save and state
    //

    @Override
    public void restoreState(FacesContext context, Object state) {
        // Reads the entries back in exactly the order saveState writes them. A new property must
        // be added at the same position in both methods.
        Object values[] = (Object[]) state;
        int i = 0;
        super.restoreState(context, values[i++]);
        
        // Each boolean is restored together with its _set flag, so the choice between local value
        // and binding still holds after a restore.
        _maxValues = (Integer)values[i++];
        _maxValues_set = (Boolean)values[i++];
        _ignoreCase = (Boolean)values[i++];
        _ignoreCase_set = (Boolean)values[i++];
        _preventFiltering = (Boolean)values[i++];
        _preventFiltering_set = (Boolean)values[i++];
        _valueList = values[i++];
        _valueListSeparator = (String)values[i++];
        _valueMarkup = (Boolean)values[i++];
        _valueMarkup_set = (Boolean)values[i++];
        _var = (String)values[i++];
        
        _parentRendererType = (String)values[i++];
        
        _htmlFilter = (String)values[i++];
        _dojoType = (String)values[i++];
        _dojoAttributes = StateHolderUtil.restoreList(context, this, values[i++]);
    }

    @Override
    public Object saveState(FacesContext context) {
        // Sixteen slots: one for the superclass state and fifteen for the fields below; the size
        // must grow with any new field.
        Object values[] = new Object[16];
        int i = 0;
        values[i++] = super.saveState(context);
        
        values[i++] = _maxValues;
        values[i++] = _maxValues_set?Boolean.TRUE:Boolean.FALSE;
        values[i++] = _ignoreCase?Boolean.TRUE:Boolean.FALSE;
        values[i++] = _ignoreCase_set?Boolean.TRUE:Boolean.FALSE;
        values[i++] = _preventFiltering?Boolean.TRUE:Boolean.FALSE;
        values[i++] = _preventFiltering_set?Boolean.TRUE:Boolean.FALSE;
        values[i++] = _valueList;
        values[i++] = _valueListSeparator;
        values[i++] = _valueMarkup?Boolean.TRUE:Boolean.FALSE;
        values[i++] = _valueMarkup_set?Boolean.TRUE:Boolean.FALSE;
        values[i++] = _var;
        
        values[i++] = _parentRendererType;
        
        values[i++] = _htmlFilter;
        values[i++] = _dojoType;
        // Dojo attributes are saved through the shared list helper, and restoreState reads them
        // back with the matching restore call.
        values[i++] = StateHolderUtil.saveList(context, _dojoAttributes);
        return values;
    }
    
    public String getParentRendererType() {
        return _parentRendererType;
    }
    public void setParentRendererType(String parentRendererType) {
        _parentRendererType = parentRendererType;
    }

    public boolean isTypeAheadEnabled(FacesContext context) {
        // Type-ahead is enabled only when four things hold: the parent is a UIInput, this
        // component is rendered, the parent is not disabled, and Dojo is enabled for the request.
        UIComponent parent = getParent();
        if (!(parent instanceof UIInput)) {
            return false;
        }
        
        //  Support rendered = false
        if (!isRendered()) {
            return false; // Do not include any JavaScript functions that aren't needed
        }
        //  Disabled inputs get no type-ahead
        boolean disabled = false;
        if (parent instanceof XspInputText) {
            // the common case: a standard input text
            XspInputText inputText = (XspInputText) parent;
            disabled = inputText.isDisabled();
        } else {
            // Other parents are read through their attributes. Boolean true, "true" or "disabled"
            // counts as disabled, while a value such as "yes" or a missing value does not.
            Object disabledObj = TypedUtil.getAttributes(parent).get("disabled");
            if (disabledObj instanceof Boolean) {
                disabled = ((Boolean) disabledObj).booleanValue();
            } else if (disabledObj instanceof String) {
                disabled = "true".equals((String) disabledObj) || "disabled".equals((String) disabledObj);
            }           
        }
        if (disabled) {
            return false; // Do not include any JavaScript functions that aren't needed
        }

        boolean dojoEnabled = DojoUtil.isDojoEnabled(context);        
        if (!dojoEnabled) {
            return false;
        }
        
        return true;
    }    
    
    
    public boolean isReadonly() { 
        // Read-only state comes only from the parent through FacesUtil; a component without a
        // parent is never read-only.
        UIComponent parent = getParent();
        if (parent != null) {
            FacesContext context = getFacesContext();
            return FacesUtil.isComponentReadOnly(context, parent);
        } else {
            return false;
        }   
    }
    
    /**
     * Trimming applies only to multiple values. These come from a tokens value on this component
     * or from a multipleSeparator on the parent, and the parent's multipleTrim defaults to true
     * when not given. For example, tokens set with a parent multipleTrim of false gives false, and
     * no tokens with no separator gives false.
     */
    private boolean isMultipleTrim() {
        // multiple values come from the tokens on this component or from the multiple separator of the parent
        String tokens;
        // The typed subclass gives its tokens directly; otherwise the "tokens" attribute is read.
        if (this instanceof XspTypeAhead) {
            tokens = ((XspTypeAhead)this).getTokens();
        } else {
            tokens = (String)TypedUtil.getAttributes(this).get("tokens");
        }
        boolean multiple;
        if (tokens!=null) {
            multiple = true;
        } else {
            String multipleSeparator;
            UIComponent parent = getParent();
            if (parent instanceof UIInputEx) {
                // other parent types are read through their attributes
                UIInputEx input = (UIInputEx)parent;
                multipleSeparator = input.getMultipleSeparator();
            } else if (parent == null) {
                multipleSeparator = null;
            } else {
                multipleSeparator = (String)TypedUtil.getAttributes(parent).get("multipleSeparator");
            }
            // Any non-null separator, even an empty one, counts as allowing multiple values.
            multiple = (multipleSeparator!=null);
        }
           
        if (!multiple) {
            return false;
        }
        
        boolean multipleTrim = true;
        UIComponent parent = getParent();
        if (parent instanceof UIInputEx) {
            // other parent types are read through their attributes
            UIInputEx input = (UIInputEx) parent;
            multipleTrim = input.isMultipleTrim();
        } else if (parent != null) {
            // A parent that does not state multipleTrim keeps the default of true.
            Object multipleTrimObj = TypedUtil.getAttributes(parent).get("multipleTrim");
            if (multipleTrimObj != null) {
                multipleTrim = (Boolean) multipleTrimObj;
            }
        }
        
        return multipleTrim;
    }
    
    
    
}
