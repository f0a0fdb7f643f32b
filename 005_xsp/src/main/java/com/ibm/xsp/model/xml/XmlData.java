/*
 * Data source that produces a DOM document and wraps it in an XmlDataContainer. The document comes
 * from its value (a Document, InputStream or XML string) or, failing that, from a DocumentLoader
 * reading src. load builds the container through getDocument, which runs the open method bindings
 * around the loader call and then applies namespace prefixes and an optional XPath context to the
 * document. save runs querySave, writes through the loader and then runs postSave. getDataModel
 * turns the container's document into an XPathDataModel filtered by the configured row expressions
 * and row node names. When no loader is set, an anonymous default loader reads and writes src
 * through stream lookups.
 */
package com.ibm.xsp.model.xml;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.profiler.Profiler;
import com.ibm.commons.util.profiler.ProfilerAggregator;
import com.ibm.commons.util.profiler.ProfilerType;
import com.ibm.commons.xml.DOMUtil;
import com.ibm.commons.xml.NamespaceContext;
import com.ibm.commons.xml.XMLException;
import com.ibm.commons.xml.xpath.XPathException;
import com.ibm.commons.xml.xpath.XPathExpression;
import com.ibm.commons.xml.xpath.xml.XmlXPathExpressionFactory;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.model.AbstractDataSource;
import com.ibm.xsp.model.DataContainer;
import com.ibm.xsp.model.ModelDataSource;
import com.ibm.xsp.util.DataPublisher;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.StateHolderUtil;
import com.ibm.xsp.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;

import org.w3c.dom.Document;

/**
 * XML document binding component.
 * This component loads the XML document into a variable.
 */
public class XmlData extends AbstractDataSource implements ModelDataSource {
    /**
     * Profiler categories that time the loader's load and save calls, keyed by the loader class
     * name.
     */
    private static final ProfilerType profilerXmlLoad = new ProfilerType("XML Data: Loading document");
    private static final ProfilerType profilerXmlSave = new ProfilerType("XML Data: Saving document");
    
	private String                  _src;
    private String                  _schema;
	private Object                  _value;
	/**
	 * Namespace prefix mappings applied to the document before XPath evaluation. This list is
	 * created eagerly and never replaced, only restored in place.
	 */
	private XmlNamespaceUriList     _xmlnsList = new XmlNamespaceUriList(); 
	/**
	 * Raw XPath strings. They are compiled only when getDataModel runs.
	 */
	private List<String>              _rowExpressions;
	private List<String>              _rowNodeNames;
	/**
	 * XPath context string pushed onto the loaded document when it is not empty.
	 */
	private String                  _context;
	private DocumentLoader          _documentLoader;
	private MethodBinding           _queryOpenDocument;
	private MethodBinding           _querySaveDocument;
	private MethodBinding           _postOpenDocument;
	private MethodBinding           _postSaveDocument;
    
    static final String SRC = "src";
	static final String VALUE = "value";
	public static final String XML_VERSION = "1.0";
	public static final String XML_ENCODING = "UTF-8";
	public static final int XML_INDENT = 4;
	
	@Override
	protected String composeUniqueId() {
		// The loader's own id wins. Otherwise the id is built from src and var, so src "data.xml"
		// with var "doc" gives "data.xml:doc", and with neither set it is "".
		String uniqueId = null;
		DocumentLoader loader = getDocumentLoader();
		if(loader!=null) {
			uniqueId = loader.getUniqueId();
		}
		if(StringUtil.isEmpty(uniqueId)) {
            String src = getSrc();
            uniqueId = src==null ? "" : src;
			String var = getVar();
			if(StringUtil.isNotEmpty(var)) {
    			uniqueId += ":" + var;
			}
		}
		return uniqueId;
	}
   	public void readRequestParams(FacesContext context, Map<String,Object> params) {
    	// A non-empty request parameter with this source's prefix replaces the src field, which
    	// then overrides any src value binding.
    	String src = (String)params.get(prefixRequestParam(SRC));
    	if( StringUtil.isNotEmpty(src) ) {
    	    _src = src;
    	}
    }

	
	// -----------------------------------------------------------------------
	// ValueBinding Accessors
	// -----------------------------------------------------------------------

	public String getSrc() {
		// A directly set value takes precedence over the value binding. The same pattern holds for
		// schema, documentLoader, value and context.
		if(_src!=null) {
			return _src;
		}
		ValueBinding vb = getValueBinding("src");
		if(vb!=null) {
			String s = (String)vb.getValue(getFacesContext());
			return s;
		}
		return null;
    }
	public void setSrc(String value) {
		_src = value;
    }

	public String getSchema() {
        if(_schema!=null) {
            return _schema;
        }
        ValueBinding b = getValueBinding("schema");
        if(b!=null) {
            return (String)b.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
	public void setSchema(String value) {
        _schema = value;
    }

	public DocumentLoader getDocumentLoader() {
        if(_documentLoader!=null) {
            return _documentLoader;
        }
        ValueBinding b = getValueBinding("documentLoader");
        if(b!=null) {
        	return (DocumentLoader)b.getValue(getFacesContext());
        }
        // This is reached only when the field is null, so it returns null when there is neither a
        // field nor a binding.
        return _documentLoader;
    }
	public void setDocumentLoader(DocumentLoader documentLoader) {
        _documentLoader = documentLoader;
    }

	public Object getValue() {
        if(_value!=null) {
            return _value;
        }
        ValueBinding b = getValueBinding("value");
        if(b!=null) {
            return b.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
	public void setValue(Object value) {
        _value = value;
    }

	public void addNamespaceUri(XmlNamespaceUri xmlNsUri){
		_xmlnsList.addNamespaceUri(xmlNsUri);
	}	

	public void addRowExpression(String nodeName){
		if(_rowExpressions==null){
			_rowExpressions = new ArrayList();
		}
		_rowExpressions.add(nodeName);
	}

	public void addRowNodeName(String rowNodeName){
		if(_rowNodeNames==null){
			_rowNodeNames = new ArrayList();
		}
		_rowNodeNames.add(rowNodeName);
	}
	
    public String getContext() {
        if(_context!=null) {
            return _context;
        }
        ValueBinding vb = getValueBinding("context");
        if(vb!=null) {
            return (String)vb.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    public void setContext(String s) {
        _context = s;
    }

    public void setQueryOpenDocument(MethodBinding methodBinding) {
        this._queryOpenDocument = methodBinding;
    }
    public void setQuerySaveDocument(MethodBinding methodBinding) {
        this._querySaveDocument = methodBinding;
    }
    
    public void setPostOpenDocument(MethodBinding methodBinding) {
        this._postOpenDocument = methodBinding;
    }
    public void setPostSaveDocument(MethodBinding methodBinding) {
        this._postSaveDocument = methodBinding;
    }

    public MethodBinding getQueryOpenDocument() {
        return _queryOpenDocument;
    }
    public MethodBinding getQuerySaveDocument() {
        return _querySaveDocument;
    }
    public MethodBinding getPostOpenDocument() {
        return _postOpenDocument;
    }
    public MethodBinding getPostSaveDocument() {
        return _postSaveDocument;
    }


    
    // =======================================================================
    // DataSource implementation
    // =======================================================================
    
    public Object getDataObject() { 
        XmlDataContainer dc = (XmlDataContainer)getDataContainer();
        // Null when no container has been loaded yet.
        return dc==null ? null : dc.getDocument(); 
    }
    public boolean isReadonly() {
        String src = getSrc();
        // findDocumentLoader falls back to the default loader, so read-only status can still be
        // computed without a configured loader.
        DocumentLoader loader = findDocumentLoader();
        return loader.isReadonly(FacesContext.getCurrentInstance(),src); 
    }

    public boolean save(FacesContext context, DataContainer rowset) throws FacesExceptionEx {
        MethodBinding mb = getQuerySaveDocument();
        if(mb!=null) {
            // A cancelled querySave result stops the save before anything is written, and false is
            // returned.
            if(FacesUtil.isCancelled(invoke(context, mb, null, null))) {
                return false;
            }
        }
        DocumentLoader loader = findDocumentLoader();
        if(loader!=null) {
            // The container passed in must be an XmlDataContainer, or this cast fails.
            Document doc = ((XmlDataContainer)rowset).getXmlDocument();
            String src = getSrc();
            if(Profiler.isEnabled()) {
                ProfilerAggregator agg = Profiler.startProfileBlock(profilerXmlSave, loader.getClass().getName());
                long c = Profiler.getCurrentTime();
                try {
                    loader.save(context,src,doc);
                } finally {
                    Profiler.endProfileBlock(agg, c);
                }
            } else {
                loader.save(context,src,doc);
            }
            // postSave runs only after a successful write and receives the saved document.
            MethodBinding mbPostSave = getPostSaveDocument();
            if(mbPostSave!=null) {
                invoke(context, mbPostSave, null, doc);
            }
            return true;
        }
        return false;
    }

    public DataContainer load(FacesContext context) throws FacesExceptionEx {
        // getDocument throws when no document can be produced.
        return new XmlDataContainer(
                getBeanId(),
                getUniqueId(),
                getDocument(context),
                _xmlnsList,
                _context
            ); 
    }

    public DataModel getDataModel() {
        try {
    		// Builds a new model on each call from the current container's document, so it starts
    		// with an empty row cache.
    		Document document = ((XmlDataContainer)getDataContainer()).getXmlDocument();
            XPathDataModel loader = new XPathDataModel(document);
            loader.setRowDataExpressions(getRowDataExpressions());
            loader.setValidNodeNames(getValidNodeNames());
            return loader;
    	} catch(Exception ex) {
    		String msg = ResourceHandler.getString("XmlData.Unabletocreatexmldocumentdatamode");
    		// The error message is formatted with this source's variable names.
    		msg = StringUtil.format(msg, getVars());
            throw new FacesExceptionEx(msg, ex);
    	}
    }


	// =======================================================================
	// Used by subclasses
	// =======================================================================

    /**
     * Get the NamespaceContext associated with this data source.
     * @return
     */
    protected NamespaceContext getNamespaceContext(){
    	return _xmlnsList.getNamespaceContext();
    }

    /**
     * Load the xml document.
     */
    protected Document getDocument(FacesContext context) throws FacesExceptionEx {
        Document doc = null;
        
    	// A value takes priority over src. If the value is of an unsupported type or fails to
    	// parse, doc stays null and the loader is used instead.
    	Object value = getValue();
    	if(value!=null) {
        	doc = createDocument(context, value);
    	}

    	if(doc==null) {
            String src = getSrc();
            DocumentLoader loader = findDocumentLoader();
            MethodBinding mb = getQueryOpenDocument();
            if(mb!=null) {
                // A cancelled queryOpen result returns null without calling the loader or
                // postOpen.
                if(FacesUtil.isCancelled(invoke(context, mb, null, null))) {
                    return null;
                }
            }
            if(Profiler.isEnabled()) {
                ProfilerAggregator agg = Profiler.startProfileBlock(profilerXmlLoad, loader.getClass().getName());
                long c = Profiler.getCurrentTime();
                try {
                    doc = loader.load(context, src);
                } finally {
                    Profiler.endProfileBlock(agg, c);
                }
            } else {
                doc = loader.load(context, src);
            }
            MethodBinding mbPostLoad = getPostOpenDocument();
            if(mbPostLoad!=null) {
                // postOpen runs even when the loader returned null, and is given that document.
                invoke(context, mbPostLoad, null, doc);
            }
    	  
        }
        
        if( doc != null ){
    		// Namespaces are set before the XPath context is pushed, so prefixes in the context
    		// expression can resolve.
    		DOMUtil.setSelectionNamespaces(doc, getNamespaceContext());
    		String context_v = getContext();
    		if( StringUtil.isNotEmpty(context_v) ){
    			try {
    				DOMUtil.pushXPathContext(doc, context_v);
    			} catch (XMLException ex){
    				// Unable to set XPath context for the current xml document.
    				throw new FacesExceptionEx(ResourceHandler.getString("XmlData.ErrorwhysettingXPathcontext"), ex);
    			}
    		}
    		return doc;
    	}
        // Cannot load the xml document
        throw new FacesExceptionEx(ResourceHandler.getString("XmlData.CannotloadXMLdocument"));
    }

    // Create a document from a document, an input stream or a string
    protected Document createDocument(FacesContext context, Object value) {
        Document document = null;
        try {
        	// Types other than Document, InputStream or String return null without a message.
        	if(value instanceof Document) {
        		document = (Document)value;
        	} else if(value instanceof InputStream) {
        		document = DOMUtil.createDocument((InputStream)value);
        	} else if(value instanceof String) {
        		document = DOMUtil.createDocument((String)value);
        	}
        } catch(XMLException xe) {
    		UIComponent comp = getComponent();
    		String msg = ResourceHandler.getString("XmlData.UnabletocreateXMLdocumentfrom0");
    		msg = StringUtil.format(msg, new Object[]{value});
    		// A parse failure is reported as a faces message on the component instead of being
    		// thrown, letting getDocument fall back to src.
    		FacesUtil.addMessage(context, comp, msg, xe);
        }
        return document;
    }
    
    protected DocumentLoader findDocumentLoader() {
        DocumentLoader loader = getDocumentLoader();
        if(loader!=null) {
            return loader;
        }
        return new DocumentLoader() {
			public Document load(FacesContext context, String src) throws FacesExceptionEx {
		    	InputStream is = null;
		        try {
		    		// An empty src gives a new empty document instead of an error.
		    		if(StringUtil.isEmpty(src)) {
		    			return DOMUtil.createDocument();
		    		} else {
		            	is = StreamUtil.getInputStream(context,src);
		            	if(is==null) {
		        			// A src that resolves to no stream gives null, which makes getDocument
		        			// throw.
		        			return null;
		            	}
		    			Document document = DOMUtil.createDocument(is);
		        		return document;
		    		}
		        } catch(MalformedURLException mue) {
		            throw new FacesExceptionEx(mue);
		        } catch(XMLException xe) {
		            throw new FacesExceptionEx(xe);
	            } catch (IOException ioe) {
	                throw new FacesExceptionEx(ioe);
	    		} finally {
	    			// The input stream is closed in every path, including when an exception is
	    			// thrown.
	    			com.ibm.commons.util.io.StreamUtil.close(is);
	    		}
			}

			public void save(FacesContext context, String src, Document document) throws FacesExceptionEx {
		    	OutputStream os = null;
	            try {
	                os = StreamUtil.getOutputStream(context,src);
                	if(os==null) {
            			// When src has no writable stream, the save is skipped silently.
            			return;
                	}
            	    // The document is serialized and written as UTF-8.
            	    OutputStreamWriter writer = new OutputStreamWriter(os, XML_ENCODING);
                	String xml = DOMUtil.getXMLString(document, false);
            	    writer.write(xml);
            	    writer.close();
	            } catch (MalformedURLException mue) {
	                throw new FacesExceptionEx(mue);
	            } catch (IOException ioe) {
	                throw new FacesExceptionEx(ioe);
	            } catch (XMLException xe) {
	                throw new FacesExceptionEx(xe);
	    		} finally {
	        		com.ibm.commons.util.io.StreamUtil.close(os);
	        	}
			}

			public boolean isReadonly(FacesContext context, String src) {
				// A document counts as read-only when its src does not support output.
				return !StreamUtil.isOutputSupported(context,src); 
			}
			
			public String getUniqueId() {
				// Returning null makes composeUniqueId fall back to src and var.
				return null;
			}

    	};
    }

	private String[] getValidNodeNames(){
		// Null when no row node names were added, which XPathDataModel treats as no filtering.
		if(_rowNodeNames==null){
			return null;
		}
		return StringUtil.toStringArray(_rowNodeNames);
	}

	private XPathExpression[] getRowDataExpressions() throws XPathException{
		if(_rowExpressions==null){
			return null;
		}
		String[] nodeNames = StringUtil.toStringArray(_rowExpressions);
		XmlXPathExpressionFactory factory = new XmlXPathExpressionFactory();
		FacesContext context = FacesContext.getCurrentInstance();
		// Each expression is compiled against the document returned by getDocument for the current
		// faces context.
		return XPathDataModel.createRowDataExpressions(getDocument(context), factory, nodeNames);
	}


	// =======================================================================
	// State saving
	// =======================================================================
	
    @Override
    public Object saveState(FacesContext context) {
    	// A transient source saves no state.
    	if(isTransient()) {
    		return null;
    	}
        // The slot order here must match restoreState exactly. Adding a field means growing the
        // array and using the same index on both sides.
        Object [] values = new Object[13];
        values[0] = super.saveState(context);
        values[1] = _src;
        values[2] = _xmlnsList.saveState(context);
        // The lists are stored directly, and toStringList only casts them back.
        values[3] = _rowExpressions;
        values[4] = _rowNodeNames;
        values[5] = _context;
        values[6] = _schema;
        values[7] = StateHolderUtil.saveObjectState(context, _documentLoader);
        values[8] = StateHolderUtil.saveMethodBinding(context, _queryOpenDocument);
        values[9] = StateHolderUtil.saveMethodBinding(context, _querySaveDocument);
        values[10] = StateHolderUtil.saveMethodBinding(context, _postOpenDocument);
        values[11] = StateHolderUtil.saveMethodBinding(context, _postSaveDocument);
        values[12] = StateHolderUtil.saveObjectState(context, _value);
        return values;
    }

    @Override
    public void restoreState(FacesContext context, Object state) {
        Object [] values = (Object[])state;
        super.restoreState(context, values[0]);
        _src = (String)values[1];
        _xmlnsList.restoreState(context, values[2]);
        _rowExpressions = toStringList( values[3] );
        _rowNodeNames = toStringList( values[4] );
        _context = (String)values[5];
        _schema = (String)values[6];
        UIComponent component = getComponent();
        // Loaders and method bindings are restored relative to the owning component.
        _documentLoader = (DocumentLoader)StateHolderUtil.restoreObjectState(context, component, values[7]);
        _queryOpenDocument = StateHolderUtil.restoreMethodBinding(context, component, values[8]);
        _querySaveDocument = StateHolderUtil.restoreMethodBinding(context, component, values[9]);
        _postOpenDocument = StateHolderUtil.restoreMethodBinding(context, component, values[10]);
        _postSaveDocument = StateHolderUtil.restoreMethodBinding(context, component, values[11]);
        _value = StateHolderUtil.restoreObjectState(context, component, values[12]);
    }
    
    private List<String> toStringList( Object obj ){
    	return ((List)obj) ;
    }
    
	protected Object invoke(FacesContext context, MethodBinding mb, Object[] args, Object document) {
        // The document is published under each var while the method binding runs, and the previous
        // values are restored afterwards.
        List<DataPublisher.ShadowedObject> shadowed = pushData(context,document);    
        Object ret = mb.invoke(context,args);
        ((FacesContextEx)context).getDataPublisher().popObjects(shadowed);
        return ret;
	}
	
	protected List<DataPublisher.ShadowedObject> pushData(FacesContext context, Object document) {
        DataPublisher dataPublisher = ((FacesContextEx)context).getDataPublisher();
        List<DataPublisher.ShadowedObject> shadowed = dataPublisher.createShadowedList();
        String[] vars = getVars();
        // Computed once per push, so every var gets the same read-only flag.
        Boolean readOnly = isReadonly();
        for(int i=0; i<vars.length; i++) {
            // For var "xml" this publishes "xml" as the document and "xml.READONLY" as the flag.
            dataPublisher.pushObject(shadowed, vars[i], document);
            dataPublisher.pushObject(shadowed, vars[i]+".READONLY", readOnly);
        }
        return shadowed;
	}
}
