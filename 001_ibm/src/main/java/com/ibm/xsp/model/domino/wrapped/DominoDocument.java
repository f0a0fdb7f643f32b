/*
 * Wraps a Domino backend Document as a DataObject for JSF data binding. Field writes are buffered
 * in a map of FieldValueHolder entries and only merged into the document by applyChanges, which
 * save() calls first. Reads check that buffer first, then any open JSON or XML view of the field,
 * then rich-text wrappers, and only then the stored item, caching what they read. The Notes
 * document is transient: beforeSerializing drops it and restoreWrappedDocument reopens it by note
 * id, or recreates it when the id carries the NEW_ prefix. save() merges changes, can recompute
 * with the form and run a save agent, and resolves concurrent edits by the concurrency mode.
 */
package com.ibm.xsp.model.domino.wrapped;

import com.ibm.commons.util.AbstractIOException;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.TDiag;
import com.ibm.commons.util.io.ByteStreamCache;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.commons.util.io.json.JsonException;
import com.ibm.commons.util.io.json.JsonFactory;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonParser;
import com.ibm.commons.util.profiler.Profiler;
import com.ibm.commons.util.profiler.ProfilerAggregator;
import com.ibm.commons.util.profiler.ProfilerType;
import com.ibm.commons.xml.DOMUtil;
import com.ibm.commons.xml.XMLException;
import com.ibm.commons.xml.io.XmlSerializer;
import com.ibm.designer.runtime.DesignerRuntime;
import com.ibm.designer.runtime.util.MIME;
import com.ibm.domino.napi.c.BackendBridge;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.json.JsonJavaScriptFactory;
import com.ibm.jscript.std.ArrayObject;
import com.ibm.jscript.std.ObjectObject;
import com.ibm.jscript.types.FBSValue;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.acl.NoAccessSignal;
import com.ibm.xsp.component.UIFileuploadEx;
import com.ibm.xsp.component.UIInputRichText;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.http.IMimeMultipart;
import com.ibm.xsp.http.MimeMultipart;
import com.ibm.xsp.model.DataObject;
import com.ibm.xsp.model.FileRowData;
import com.ibm.xsp.model.FileRowDataEx;
import com.ibm.xsp.model.domino.DominoDocumentDataContainer;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.persistence.PersistedContent;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import lotus.domino.Agent;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Form;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Session;
import lotus.domino.Stream;

/**
 * Domino Document wrapper.
 *
 */
@SuppressWarnings("unchecked")
public  class DominoDocument  implements DataObject, Serializable {
	
	/* ******************************************************************************
	 * INTERNAL FACTORY METHOD
	 * ****************************************************************************** */

	public static DominoDocument wrap(String database, Document document, String computeWithForm, String concurrencyMode, boolean allowDeletedDocs, String saveLinksAs, String webQuerySaveAgent) {
		// A null document yields null instead of a wrapper; the mode strings are turned into the
		// COMP_ and CONCUR_ constants before the constructor runs.
		if(null != document) {
			return new DominoDocument(database, document, getComputeWithFormCste(computeWithForm), getConcurrencyModeCste(concurrencyMode),allowDeletedDocs, saveLinksAs, webQuerySaveAgent);
		}
		return null;
	}
	/**
	 * Same as the seven-argument overload but with no save agent, so runWebQuerySaveAgent returns
	 * true without doing anything.
	 */
	public static DominoDocument wrap(String database, Document document, String computeWithForm, String concurrencyMode, boolean allowDeletedDocs, String saveLinksAs) {
		if(null != document) {
			return new DominoDocument(database, document, getComputeWithFormCste(computeWithForm), getConcurrencyModeCste(concurrencyMode),allowDeletedDocs, saveLinksAs, null);
		}
		return null;
	}
	/**
	 * Always builds a wrapper around a freshly created document in db, even when no parent or form
	 * is given.
	 */
	public static DominoDocument wrap(String database, Database db, String parentId, String form, String computeWithForm, String concurrencyMode, boolean allowDeletedDocs, String saveLinksAs, String webQuerySaveAgent) {
		return new DominoDocument(database, db, parentId, form, getComputeWithFormCste(computeWithForm), getConcurrencyModeCste(concurrencyMode),allowDeletedDocs, saveLinksAs, webQuerySaveAgent);
	}
	public static DominoDocument wrap(String database, Database db, String parentId, String form, String computeWithForm, String concurrencyMode, boolean allowDeletedDocs, String saveLinksAs) {
		return new DominoDocument(database, db, parentId, form, getComputeWithFormCste(computeWithForm), getConcurrencyModeCste(concurrencyMode),allowDeletedDocs, saveLinksAs, null);
	}
	
	/* ******************************************************************************
	 * INTERNAL CONSTANTS
	 * ****************************************************************************** */
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Marks ids of documents that have never been saved; checkDocumentValidity, isEditable and
	 * restoreWrappedDocument test for it with startsWith.
	 */
	private static final String NEWDOC_PREFIX  = "NEW_";
	
	/**
	 * Bit flags: COMP_BOTH is 0x01 | 0x02 = 0x03. The constructors and restoreWrappedDocument test
	 * "== 1 || == 3" (load bit set), and save tests "== 2 || == 3" (save bit set).
	 */
	private static final int	COMP_NONE		= 0x00;
	private static final int	COMP_LOAD		= 0x01;
	private static final int	COMP_SAVE		= 0x02;
	private static final int	COMP_BOTH		= COMP_LOAD | COMP_SAVE;
	
	/**
	 * Concurrency modes kept in _concurrencyMode. CONCUR_RESPONSE is 0, so it is also the value an
	 * unrecognised mode string maps to.
	 */
	private static final int	CONCUR_RESPONSE				= 0x00;
	private static final int	CONCUR_FAIL					= 0x01;
	private static final int	CONCUR_EXCEPTION			= 0x02;
	private static final int	CONCUR_FORCE				= 0x03;
	private static final int	CONCUR_LOCK					= 0x04;
	private static final int	CONCUR_LOCKPROVISIONAL		= 0x05;
	
	/**
	 * Compared with NotesException.id in the computeWithForm helpers to turn an access failure
	 * into a NoAccessSignal.
	 */
	private static final int	NOTES_ERR_NO_ACCESS = 582;
	
	/**
	 * Length limit in characters, 30720 = 30 × 1024. saveJson and saveXML store a compact string
	 * of this length or longer in a rich text item instead of a text item.
	 */
	private static final int	TEXT_THRESHOLD     = 30720;
	
	
	/* ******************************************************************************
	 * INTERNAL UTILITIES
	 * ****************************************************************************** */

	private static int getComputeWithFormCste(String v) {
		// Exact, case-sensitive matches: "both" gives 0x03 and "onsave" gives 0x02, while
		// "onLoad", any other string or null give COMP_NONE.
		if(null!=v) {
			if(v.equals("onload")) {
				return COMP_LOAD;
			}
			if(v.equals("onsave")) {
				return COMP_SAVE;
			}
			if(v.equals("both")) {
				return COMP_BOTH;
			}
		}
		return COMP_NONE;
	}
	
	/**
	 * Only four strings are recognised; any other value, including null, gives CONCUR_RESPONSE.
	 */
	private static int getConcurrencyModeCste(String v) {
		if(null!=v) {
			if(v.equals("createResponse")) {
				return CONCUR_RESPONSE;
			}
			if(v.equals("fail")) {
				return CONCUR_FAIL;
			}
			if(v.equals("exception")) {
				return CONCUR_EXCEPTION;
			}
			if(v.equals("force")) {
				return CONCUR_FORCE;
			}
		}
		return CONCUR_RESPONSE;
	}
	
	/**
	 * Returns the last-modified time in milliseconds, or 0 when the document has none. save()
	 * treats a stored tag of 0 as "no concurrency check".
	 */
	private static long getModificationTag(Document doc) throws NotesException {
		DateTime dt = doc.getLastModified();
		if(null!=dt) {
			return dt.toJavaDate().getTime();
		}
		return 0;
	}

	
	/* ******************************************************************************
	 * INSTANCE DATA
	 * ****************************************************************************** */

    private HashMap<String, FieldValueHolder> 	_changedFields;
    /**
     * Rich text wrappers keyed by the field name exactly as given. Unlike _changedFields, these
     * keys are not lowercased, so lookups here are case-sensitive.
     */
    private HashMap<String, DominoRichTextItem> _richTextFields;
    /**
     * Open XML views created by loadXML. Writable ones are written back by applyXmlChanges and
     * take over getValue/setValue for their field.
     */
    private ArrayList<XmlDocument>				_xmlDocuments;
    /**
     * Open JSON views created by loadJson, handled the same way as _xmlDocuments but through
     * applyJsonChanges.
     */
    private ArrayList<JsonDocument>				_jsonDocuments;
    
	private String		_database;
	/**
	 * Holds the note id of a stored document, or NEW_ plus a hex counter for an unsaved one.
	 * save() replaces it with the real note id after a successful save.
	 */
	private String		_documentId;

	/**
	 * Page-level switch: when false, isEditable returns false whatever the user's access.
	 */
	private boolean		_isEditable				= true;
	private boolean    	_allowDeletedDocs;
	private String    	_saveLinksAs;
	/**
	 * _templateDbName is read from the current NotesContext when any constructor runs, the
	 * no-argument one included. _computeWithForm uses it to find the form definition.
	 */
	private String		_parentId,
						_persistenceFolder,
						_formName,
						_templateDbName = NotesContext.getCurrent().getTemplateDBPath();
	
	/**
	 * Hold one of the COMP_ and one of the CONCUR_ constants.
	 */
	private int 		_computeWithForm,
						_concurrencyMode;

	/**
	 * Last-modified milliseconds captured at load time. A nonzero value makes save() compare it
	 * against the document before writing.
	 */
	private long		_lastModificationTag;
	/**
	 * Cached result of isEditable; null until the first call works it out.
	 */
	private Boolean		_documentEditable;
	/**
	 * Set by checkDocumentValidity; once true, _getValidDocument discards the wrapped document and
	 * returns null.
	 */
	private boolean 	invalid;
	private String 		_webQuerySaveAgent;
	
	/**
	 * Not serialized; restoreWrappedDocument rebuilds it from _database and _documentId.
	 */
	private transient Document	_wrappedObject;
	
    /**
     * Counter shared by all instances and used for NEW_ ids. It is only incremented inside a block
     * synchronized on the class.
     */
    private static int newDocId;        
    
    private static final ProfilerType profilerDominoDocument = new ProfilerType("XSP:DominoDocument");

    
	/* ******************************************************************************
	 * INSTANCE METHODS
	 * ****************************************************************************** */
	
	public DominoDocument() {
		// Leaves every field at its default except the declared initializers, so _isEditable is
		// true and _templateDbName comes from the current context.
		super();
	}

	/**
	 * Builds the folder name once from the id at first call. For example, id "NEW_1a" and field
	 * "Body" give "DominoDoc-NEW_1a-Body". Later calls reuse the cached prefix even if save() has
	 * changed _documentId since.
	 */
	public String getPersistenceFolder(String fieldName) {
		if(null==_persistenceFolder) {
			_persistenceFolder = "DominoDoc-" + _documentId;
		}
		return _persistenceFolder + "-" + fieldName;
	}
	
	// called by the wrap(Document...) factory
    DominoDocument(String database, Document wrappedObject, int computeWithForm, int concurrencyMode, boolean allowDeletedDocs, String renderLinksAs, String webQuerySaveAgent) {
    	// Wraps an already stored document. Every NotesException raised while setting up is
    	// rethrown as FacesExceptionEx.
    	try {
	    	_database = database;
	    	_wrappedObject = wrappedObject;
	    	// The real note id is kept, so getNoteID and restoreWrappedDocument work with the
	    	// stored document rather than a NEW_ id.
	    	_documentId = wrappedObject.getNoteID();
	    	_computeWithForm = computeWithForm;
	    	_concurrencyMode = concurrencyMode;
	    	_allowDeletedDocs = allowDeletedDocs;
	    	_saveLinksAs = renderLinksAs;
	    	_webQuerySaveAgent = webQuerySaveAgent;
	    	
	    	// Mark the document as read if needed (database option 37)
	    	if(!_wrappedObject.getParentDatabase().getOption(37)) {
		    	// A failure to mark the document read is only logged; wrapping goes on.
		    	try {
					_wrappedObject.markRead(_wrappedObject.getParentDatabase().getParent().getEffectiveUserName());
		    	}catch(NotesException ex) {
		    		TDiag.exception(ex);
		    	}
	    	}

	    	
	    	// If we are in response mode, track the modifications
	    	if( _concurrencyMode==CONCUR_RESPONSE || _concurrencyMode==CONCUR_FAIL || _concurrencyMode==CONCUR_EXCEPTION ) {
	    		// The three response-style modes record the modification tag for save() to
	    		// compare. The two lock modes lock the document for the current user instead and
	    		// throw when the lock is refused, so the tag stays 0.
	    		_lastModificationTag = getModificationTag(_wrappedObject);
	    	}else if(_concurrencyMode==CONCUR_LOCKPROVISIONAL){
	    		String userName = _wrappedObject.getParentDatabase().getParent().getUserName();
	    		if(!_wrappedObject.lockProvisional(userName)) {
	    	    	throw new FacesExceptionEx(StringUtil.format(ResourceHandler.getString("DominoDocument.Notabletosetaprovisionallockondoc"),_wrappedObject.getNoteID(),_wrappedObject.getParentDatabase().getFilePath()));
	    		}
	    	}else if(_concurrencyMode==CONCUR_LOCK){
	    		String userName = _wrappedObject.getParentDatabase().getParent().getUserName();
	    		if(!_wrappedObject.lock(userName,true)) {
	    	    	throw new FacesExceptionEx(StringUtil.format(ResourceHandler.getString("DominoDocument.Notabletosetalockondocument0datab"),_wrappedObject.getNoteID(),_wrappedObject.getParentDatabase().getFilePath()));
	    		}
	    	}
	    	
	    	// Check if it is a response
	    	if(_wrappedObject.isResponse()) {
	    		// Keeps the parent UNID so getParentId can report it without the document.
	    		_parentId = _wrappedObject.getParentDocumentUNID();
	    	}
	    	
	    	// And run the compute with
	    	if ((_computeWithForm == 1) || (_computeWithForm == 3)) {
	    		// Runs the form computation at load time when the load bit is set (COMP_LOAD or
	    		// COMP_BOTH).
	    		computeWithForm();
	    	}
	    	
	    }catch(NotesException ne) {
	    	throw new FacesExceptionEx(ne);
	    }
    }
    
	// called by the wrap(Database...) factory
    DominoDocument(String database, Database db, String parentId, String formName, int computeWithForm, int concurrencyMode, boolean allowDeletedDocs, String saveLinksAs, String webQuerySaveAgent){
    	// Builds a wrapper around a new, unsaved document; NotesExceptions are rethrown as
    	// FacesExceptionEx.
    	try {
	    	_database = database;
	    	// The document is created before anything else because the form item, the computation
	    	// and makeResponse all act on it.
	    	_wrappedObject = db.createDocument();
	    	_formName = formName;
	    	_computeWithForm = computeWithForm;
	    	_concurrencyMode = concurrencyMode;
	    	_allowDeletedDocs = allowDeletedDocs;
	    	_saveLinksAs = saveLinksAs;
	    	_webQuerySaveAgent = webQuerySaveAgent;
	        if(_wrappedObject!=null) {
	        	// Make sure that this object is not recycled
	        	BackendBridge.setNoRecycle(_wrappedObject.getParentDatabase().getParent(), _wrappedObject, true);
	        }
	        
	    	// Set the form (if needed)
	        if (StringUtil.isNotEmpty(_formName)) {
	            // The form item is written only for a non-empty form name.
	            _wrappedObject.replaceItemValue("form", _formName);
	        }

			// Run the compute with - only if there is a form
	        if( StringUtil.isNotEmpty(_formName) && ((_computeWithForm == 1) || (_computeWithForm == 3)) ) {
	    	    // Unlike the other constructor, the load-time computation runs here only when a
	    	    // form name was given; _computeWithForm would otherwise have only the document's
	    	    // own form item to go on.
	    	    computeWithForm();
	        }

	    	// We need to generate an id now, so
	    	// that the object can be serialized
	        synchronized(DominoDocument.class) {
	        	// The counter is pre-incremented and written in hex: the first new document gets
	        	// "NEW_1", the tenth "NEW_a" and the sixteenth "NEW_10". The class lock keeps two
	        	// threads from taking the same value.
	        	_documentId = NEWDOC_PREFIX + Integer.toString(++newDocId,16);
	        }
	        
	        // Check if a parent should be set
	    	if(StringUtil.isNotEmpty(parentId)) {
	    		// The parent is looked up by id, honouring _allowDeletedDocs, and the new document
	    		// is made its response; the id is kept for restoreWrappedDocument.
	    		Document parentDoc = DominoUtils.getDocumentById(db, parentId, _allowDeletedDocs);
	    		_wrappedObject.makeResponse(parentDoc);
	    		_parentId = parentId;
	    	}
    	}catch(NotesException ne) {
    		throw new FacesExceptionEx(ne);
    	}
    }
    
    public String getDBName() {
    	return _database;
    }
    
    public String getComputeWithFormNamed() {
    	return _formName;
    }
    
    public boolean isAllowDeletedDocs() {
		return _allowDeletedDocs;
	}

	public String getSaveLinksAs() {
		return _saveLinksAs;
	}

    public void setAllowDeletedDocs(boolean allowDeletedDocs) {
    	_allowDeletedDocs = allowDeletedDocs;
    }

    /**
     * Passes saveAfter through to DominoUtils. An access error (id 582) becomes a NoAccessSignal
     * only when runInvalidation is true; any other error, or 582 with runInvalidation false, is
     * rethrown unchanged.
     */
    private boolean computeWithForm(boolean saveAfter, boolean runInvalidation) throws NotesException {
    	try {
	    	return DominoUtils.computeWithForm(_wrappedObject, true, saveAfter);
    	}catch(NotesException ne) {
    		if(ne.id==NOTES_ERR_NO_ACCESS && runInvalidation ) {
    			throw new NoAccessSignal(ne);
    		}
    		throw ne;
    	}
    }

    /**
     * Same error mapping as computeWithForm(boolean, boolean), but validates against the given
     * Form object.
     */
    private boolean computeWithFormEx(Form form, boolean saveAfter, boolean runInvalidation) throws NotesException {
    	try {
	    	return DominoUtils.computeWithFormEx(_wrappedObject, form, true, saveAfter);
    	}catch(NotesException ne) {
    		if(ne.id==NOTES_ERR_NO_ACCESS && runInvalidation) {
    			throw new NoAccessSignal(ne);
    		}
    		throw ne;
    	}
    }

    /**
     * Profiling wrapper: only when the Profiler is enabled is the call timed inside a block named
     * after the method. The getDocument variants and getValidDocument follow the same pattern.
     */
    private boolean computeWithForm() throws NotesException {
    	if(Profiler.isEnabled()) {
	    	ProfilerAggregator agg = Profiler.startProfileBlock(profilerDominoDocument,"computeWithForm()");
		    long ts=Profiler.getCurrentTime();
		    try {
		    	return _computeWithForm();
		    }finally{
		    	Profiler.endProfileBlock(agg,ts);
		    }
    	}else{
    		return _computeWithForm();
    	}
    }
    
    /**
     * Resolves the form name from _formName (only set for new documents) or else from the
     * document's "form" item. When a template path is known and the template holds that form, the
     * computation runs against it. If any step finds nothing, it falls back to computing with the
     * document alone. Both paths pass saveAfter false and runInvalidation true.
     */
    private boolean _computeWithForm() throws NotesException {
    	String formName = _formName;
    	if(StringUtil.isEmpty(formName)) {
    		formName = _wrappedObject.getItemValueString("form");
    	}
    	if(StringUtil.isNotEmpty(formName) && StringUtil.isNotEmpty(_templateDbName)) {
    		Database templateDb = DominoUtils.openDatabaseByName(_templateDbName);
    		if (null != templateDb) {
    			Form form = templateDb.getForm(formName);
    			if (null != form) {
    				return computeWithFormEx(form, false, true);
    			}
    		}
    	}
    	return computeWithForm(false, true);
    }
    
    /**
     * Returns the wrapped document as it is, which may be null after a discard, with no validity
     * check.
     */
    public Document getDocument() {
    	if(Profiler.isEnabled()) {
	    	ProfilerAggregator agg = Profiler.startProfileBlock(profilerDominoDocument,"getDocument()");
		    long ts=Profiler.getCurrentTime();
		    try {
		    	return _getDocument();
		    }finally{
		    	Profiler.endProfileBlock(agg,ts);
		    }
		    
    	}else{
    		return _getDocument();
    	}
    }
    /**
     * Overridable raw access to the wrapped document, used by getDocument when profiling is off or
     * inside the profiling block.
     */
    protected Document _getDocument() {
        return _wrappedObject;
    }
    
    public final Document getValidDocument() throws NotesException {
    	if(Profiler.isEnabled()) {
	    	ProfilerAggregator agg = Profiler.startProfileBlock(profilerDominoDocument,"getValidDocument()");
		    long ts=Profiler.getCurrentTime();
		    try {
		    	return _getValidDocument();
		    }finally{
		    	Profiler.endProfileBlock(agg,ts);
		    }
    	}else{
    		return _getValidDocument();
    	}
    }

    /**
     * Once invalid is set, the first call drops the document and every later call returns null,
     * until setDocument or restoreWrappedDocument supplies a new one.
     */
    public final Document _getValidDocument() throws NotesException {
    	if(invalid) {
    		if(null!=_wrappedObject) {
    			discardWrappedObject();
    		}
    	}
        return _wrappedObject;
    }
    
    /**
     * Documents with a NEW_ id are never checked. A stored document becomes invalid when it is
     * deleted and deleted documents are not allowed, or when isValid is false. A NotesException
     * while checking drops the document at once instead of setting the flag.
     */
    public void checkDocumentValidity()  {
        if(null!=_wrappedObject) {
        	try {
        		if(!_documentId.startsWith(NEWDOC_PREFIX)) {
        			if((_wrappedObject.isDeleted() && (!isAllowDeletedDocs())) || !_wrappedObject.isValid()){
        				invalid = true;
        			}
        		}
        	}catch (NotesException e) {
        		discardWrappedObject();
        	}	
        }
    }

    /**
     * Before a different document is taken, any previous one has its rich text caches cleared, its
     * pending changes dropped and its reference discarded. Open JSON and XML views are kept.
     */
    public void setDocument(Document document) {
    	if(null!=_wrappedObject) {
    		clearCachedData();
    		_changedFields = null;
    		discardWrappedObject();
    	}
        _wrappedObject = document;
    }
    
    public Document getDocument(boolean doMerge) throws NotesException {
    	if(Profiler.isEnabled()) {
	    	ProfilerAggregator agg = Profiler.startProfileBlock(profilerDominoDocument,"getDocument(applyChanges)");
		    long ts=Profiler.getCurrentTime();
		    try {
		    	return _getDocument(doMerge);
		    }finally{
		    	Profiler.endProfileBlock(agg,ts);
		    }
		    
    	}else{
    		return _getDocument(doMerge);
    	}
    }
    /**
     * With doMerge true, pending changes are written into the document first, so the caller sees
     * the bound values on the returned document.
     */
    protected Document _getDocument(boolean doMerge) throws NotesException {
        if (doMerge) {
            applyChanges();
        }
        return _wrappedObject;
    }
    
    /**
     * Rebuilds the transient document after deserialization. An unsaved document is created again
     * with its parent and form, since its field values live in _changedFields until save(). A
     * stored one is reopened by note id, and a missing one raises FacesExceptionEx. Both paths
     * repeat the load-time computation when the load bit is set.
     */
    public void restoreWrappedDocument()  {
    	try {
    	    Database db = DominoUtils.openDatabaseByName(_database);
    	    if (_documentId.startsWith(NEWDOC_PREFIX)) {
    	    	_wrappedObject = db.createDocument();
    	    	BackendBridge.setNoRecycle(_wrappedObject.getParentDatabase().getParent(), _wrappedObject, true);
    	    	
    	    	// Check if a parent should be set
    	    	if(!StringUtil.isEmpty(_parentId)) {
    	    		Document parent = DominoUtils.getDocumentById(db, _parentId,_allowDeletedDocs);
    	    		_wrappedObject.makeResponse(parent);
    	    	}
    	    	
    	    	// Set the form (if needed)
    	        if (StringUtil.isNotEmpty(_formName)) {
    	            _wrappedObject.replaceItemValue("form", _formName);
    	            
    	    	    // And run the compute with
    	    	    if((_computeWithForm == 1) || (_computeWithForm == 3)){
    	    	    	computeWithForm();
    	    	    }
    	        }
        	    
    	    }else{
    	    	// Fetched by the saved note id, so a document deleted in the meantime yields null
    	    	// here unless deleted documents are allowed.
    	    	_wrappedObject = DominoUtils.getDocumentById(db, _documentId,_allowDeletedDocs);
    	    	if( null == _wrappedObject ) {
    	    		throw new FacesExceptionEx(ResourceHandler.getString("DominoDocument.ErrorDominoDocumenthasbeendeleted"));
    	    	}else{
    	    		BackendBridge.setNoRecycle(_wrappedObject.getParentDatabase().getParent(), _wrappedObject, true);
    	    		
    	    	    // And run the compute with
    	    	    if((_computeWithForm == 1) || (_computeWithForm == 3)){
    	    	    	computeWithForm();
    	    	    }
    	    	}
    	    }
        }catch(NotesException ex) {
        	throw new FacesExceptionEx(ResourceHandler.getString("DominoDocument.ErrorwhilerestoringtheDominoDocum"),ex);
        }
    }

    /**
     * The no-recycle flag set at wrap time is cleared first so that recycle can release the
     * backend object; the wrapper then forgets it.
     */
    public void recycle() throws NotesException {
    	if(null!=_wrappedObject) {
        	BackendBridge.setNoRecycle(_wrappedObject.getParentDatabase().getParent(), _wrappedObject, false);
	    	_wrappedObject.recycle();
	    	discardWrappedObject();
    	}
    }

	/**
	 * Rich text wrappers are kept but flagged as discarded. getRichTextField and wrapRichTextItem
	 * reactivate them against the next document instead of creating new wrappers.
	 */
	public void discardWrappedObject() {
		// Nullify the document
    	_wrappedObject = null;

    	// Mark the rich text items as discarded, but keep them
        if(null!=_richTextFields) {
        	for(Map.Entry<String,DominoRichTextItem> me : _richTextFields.entrySet()) {
        		me.getValue().setDiscarded(true);
        	}
        }
	}

	
	/**
	 * Does nothing when the field has no rich text item. Because getRichTextField is called with
	 * false, an existing rich text or MIME item may be wrapped first, but nothing is created.
	 */
	public void closeMIMEEntities(boolean saveChanges,String fieldName) throws NotesException {
	    DominoRichTextItem drti = getRichTextField(fieldName, false);
	    if(null != drti) {
	    	drti.closeMIMEEntities(saveChanges);
	    }
	}
	

    public String getForm() throws NotesException {
        Document doc = getValidDocument();
        if (null != doc) {
        	return doc.getItemValueString("form");
        }
        return null;
    }
    
    /**
     * The answer is computed once and cached in _documentEditable. New documents are editable,
     * stored ones ask NotesContext.isDocEditable, and a null document or a NotesException gives
     * false. _isEditable is tested first, so setEditable(false) wins even over a cached true.
     */
    public boolean isEditable() {
        if(_isEditable) {
            if(_documentEditable==null) {
            	if(_documentId.startsWith(NEWDOC_PREFIX)) {
            		_documentEditable = true;
            	}else{
            		try {
                        Document doc = getValidDocument();
                        if (null != doc) {
                    		NotesContext ctx = NotesContext.getCurrent();
                            _documentEditable = ctx.isDocEditable(doc);
                        }else{
                        	_documentEditable = false;
                        }
    				} catch (NotesException e) {
    					_documentEditable = false;
     				}
            	}
            }
            return _documentEditable;
        }
        return false;
    }
    
    public void setEditable(boolean isEditable) {
        _isEditable = isEditable;
    }
    
    public String getParentId() {
        return _parentId;
    }
    
    /**
     * A pending change wins: a rich text value becomes its plain text in a one-element vector, a
     * vector is returned directly, and anything else is wrapped (pending "abc" gives ["abc"]).
     * Otherwise the stored item's values are returned, or an empty vector when there is no
     * document or item.
     */
    public Vector getItemValue(String name) throws NotesException {
        FieldValueHolder fvh = changedFieldGet(name);
        if (null != fvh) {
            Object val = fvh.getNotesFieldValue();
            if (val instanceof DominoRichTextItem) {
                DominoRichTextItem rt = (DominoRichTextItem)val;
                val = rt.getContentAsText();
            }else{
                if(val instanceof Vector) {
                    return (Vector)val;
                }
            }
            Vector v = new Vector(1);
            v.add(val);
            return v;
        }
        
        Document doc = getValidDocument();
        if (doc != null) {
            Vector v=doc.getItemValue(name);
            if(v!=null) {
                return v;
            }
        }
        return new Vector();        
    }
    
    /**
     * Wraps the same vector as getItemValue in a JavaScript array bound to the current JS context.
     */
    public ArrayObject getItemValueArray(String name) throws NotesException, InterpretException {
        JSContext jsContext = DesignerRuntime.getJSContext();
        return new ArrayObject(jsContext,getItemValue(name));
    }

    /**
     * Uses only the first element of a pending vector: ["x","y"] gives "x". A rich text value
     * gives its text, and any other type, or an empty vector, gives "".
     */
    public String getItemValueString(String name) throws NotesException {
        FieldValueHolder fvh = changedFieldGet(name);
        if (null != fvh) {
            Object val = fvh.getNotesFieldValue();
            if (val instanceof Vector) { // return only the first one
                Vector v = (Vector)val;
                if(v.size()>0) {
                    val = v.get(0);
                }
            }
            if(val instanceof String) {
                return (String)val;
            }
            if (val instanceof DominoRichTextItem) {
                DominoRichTextItem rt = (DominoRichTextItem)val;
                return rt.getContentAsText();
            }
            return "";
        }
        
        Document doc = getValidDocument();
        if (null != doc) {
        	return doc.getItemValueString(name);
        }
        return "";        
    }

    /**
     * The first number of a pending value is truncated with intValue, so 3.9 gives 3; a non-number
     * pending value gives 0 rather than falling back to the stored item.
     */
    public int getItemValueInteger(String name) throws NotesException {
        FieldValueHolder fvh = changedFieldGet(name);
        if (null != fvh) {
            Object o = fvh.getNotesFieldValue();
            if (o instanceof Vector) { // return only the first one
                Vector v = (Vector)o;
                if(v.size()>0) {
                    o = v.get(0);
                }
            }
            if(o instanceof Number) {
                return ((Number)o).intValue();
            }
            return 0;
        }
        
        Document doc = getValidDocument();
        if (null != doc) {
        	return doc.getItemValueInteger(name);
        }
        return 0;
    }

    /**
     * Same rules as getItemValueInteger but keeps the fraction; a pending non-number gives 0.
     */
    public double getItemValueDouble(String name) throws NotesException {
        FieldValueHolder fvh = changedFieldGet(name);
        if (null != fvh) {
            Object o = fvh.getNotesFieldValue();
            if (o instanceof Vector) { // return only the first one
                Vector v = (Vector)o;
                if(v.size()>0) {
                    o = v.get(0);
                }
            }
            if(o instanceof Number) {
                return ((Number)o).doubleValue();
            }
            return 0;
        }
        
        Document doc = getValidDocument();
        if (null != doc) {
        	return doc.getItemValueDouble(name);
        }
        return 0;
    }

    /**
     * Pending Date values come back as DateTime because getNotesFieldValue rebuilds them through
     * the session. For stored data, only the first item of that name is read.
     */
    public DateTime getItemValueDateTime(String name) throws NotesException {
        FieldValueHolder fvh = changedFieldGet(name);
        if (null != fvh) {
            Object o = fvh.getNotesFieldValue();
            if (o instanceof Vector) { // return only the first one
                Vector v = (Vector)o;
                if(v.size()>0) {
                    o = v.get(0);
                }
            }
            if(o instanceof DateTime) {
                return (DateTime)o;
            }
            return null;
        }
        
        Document doc = getValidDocument();
        if (null != doc) {
            Item item = doc.getFirstItem(name);
            return (item!=null) ? item.getDateTimeValue() : null;
        }
        return null;
    }

    /**
     * Converts the DateTime from getItemValueDateTime; null when the field holds no date.
     */
    public Date getItemValueDate(String name) throws NotesException {
    	DateTime dt = getItemValueDateTime(name);
    	if(null!=dt) {
    		return dt.toJavaDate();
    	}
    	return null;
    }
    
    /**
     * Returns the NEW_ id for an unsaved document, not a Notes note id.
     */
    public String getNoteID() throws NotesException {
        return _documentId;        
    }

    public String getDocumentId() {
        return _documentId;        
    }

    /**
     * Uses getDocument, not getValidDocument, so a document marked invalid is still used here.
     */
    public Database getParentDatabase() throws NotesException {
    	return getDocument().getParentDatabase();
    }

    public String getParentDatabaseFileName() throws NotesException {
    	return getDocument().getParentDatabase().getFilePath();
    }
    
    /**
     * A pending holder decides alone: a null Java value means "no item". For example, after
     * removeItem on a field with no rich text wrapper, the holder's value is null and this returns
     * false even though the item is still stored.
     */
    public boolean hasItem(String fieldName) throws NotesException {
        FieldValueHolder fvh = changedFieldGet(fieldName);
        if (fvh!=null) {
            if(fvh.getJavaFieldValue()!=null) {
                return true;
            }
            return false;
        }
        Document doc = getValidDocument();
        if (null!=doc) {
            return doc.hasItem(fieldName);
        }
        return false;
    }

    public boolean isNewNote() throws NotesException {
        Document doc = getValidDocument();
        if (null!=doc) {
            return doc.isNewNote();
        }
        return false;
    }

    public boolean isResponse() throws NotesException {
        Document doc = getValidDocument();
        if (null != doc) {
            return doc.isResponse();
        }
        return false;
    }

    /**
     * The holder carries the cached rich text wrapper, or null. The removal only reaches the
     * document in the non-MIME pass of applyChangesToDoc.
     */
    public void removeItem(String fieldName) throws NotesException {
        DominoRichTextItem drti=getRichTextItem(fieldName);
        changedFieldPut(fieldName,new FieldValueHolder(fieldName,drti,FieldValueHolder.ITEM_REMOVE_OPERATION));
    }

    /**
     * For a field with a cached rich text wrapper, the value is wrapped in a MimeMultipart and set
     * as the wrapper's new content, so the wrapper itself becomes the pending value. Other values
     * are stored as given; FieldValueHolder converts DateTime values.
     */
    public void replaceItemValue(String fieldName, Object value) throws NotesException {
    	DominoRichTextItem drti = getRichTextItem(fieldName);
    	if(null!=drti) {
    		// We need to build a MimeMultipart for it
            MimeMultipart m = new MimeMultipart(value);
            drti.replaceNewValue(m);
            value = drti;
    	}
        changedFieldPut(fieldName,new FieldValueHolder(fieldName,value,FieldValueHolder.ITEM_REPLACE_OPERATION));
    }
    
    /**
     * Keys are lowercased unless the application property is exactly "true", so "Subject" and
     * "SUBJECT" share the key "subject" by default. The property is read on every call, and
     * changedFieldGet must build keys the same way for lookups to hit.
     */
    private FieldValueHolder changedFieldPut(String fieldName, FieldValueHolder fvh) {
        ensureChangedFieldsList();
        String mapKey = fieldName.toLowerCase();
        String caseSensitiveFieldNames = FacesContextEx.getCurrentInstance().getProperty("xsp.domino.document.itemnames.casesensitive");
        if (StringUtil.equals(caseSensitiveFieldNames, "true")) {
            mapKey = fieldName;
        }
        _changedFields.put(mapKey, fvh);
        return fvh;
    }
    
    /**
     * Uses the same key rule as changedFieldPut; returns null when no change has been recorded at
     * all.
     */
    private FieldValueHolder changedFieldGet(String fieldName) {
        String mapKey = fieldName.toLowerCase();
        String caseSensitiveFieldNames = FacesContextEx.getCurrentInstance().getProperty("xsp.domino.document.itemnames.casesensitive");
        if (StringUtil.equals(caseSensitiveFieldNames, "true")) {
            mapKey = fieldName;
        }
        if(_changedFields!=null) {
            return _changedFields.get(mapKey);
        }
        return null;
    }

    
    public boolean save() throws NotesException {

        // Pending changes go into the document first, so the form computation and the save agent
        // both see the bound values.
        applyChanges();
        boolean rt = false;
        
        // Run the computewithform
        if(_computeWithForm==2 || _computeWithForm==3){
        	// A computation error becomes an error message and save() returns false. Nothing is
        	// written and any lock is kept.
        	try {
        		computeWithForm();
			} catch (NotesException ex) {
				String msg = ex.text;
	            FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg);
	            FacesContext.getCurrentInstance().addMessage(null, message);
	            return false;
			}
        }

        // If concurrency tracking is present, run it
        if(_lastModificationTag!=0) {
            // A changed tag means the document was modified since load, so conflict handling runs
            // instead of the save agent and the normal save.
            long tag = getModificationTag(_wrappedObject);
            if(tag!=_lastModificationTag) {
            	// qualify the result - if we are in response mode, this is a save that creates a new doc,
            	//		if not, this is a save conflict
            	rt = handleSaveConflict();
            }else{
            	// Run the WebQuerySave agent
            	if(!runWebQuerySaveAgent()) {
            		return false;
            	}

		    	// Saved without force and without making a response.
		    	rt = getDocument().save(false, false);
		    	if(!rt){
	            	// means it has been saved by someone else in the meantime
		    		rt = handleSaveConflict();
		    	}
            }
        }else{
        	// Run the WebQuerySave agent
        	if(!runWebQuerySaveAgent()) {
        		return false;
        	}
        	
        	// Forced save, taken whenever no tag was recorded: force and lock modes, new
        	// documents, and stored documents with no last-modified date.
        	rt = getDocument().save(true); 
        }
        
        // Unlock the doc
        if (_concurrencyMode==CONCUR_LOCKPROVISIONAL || _concurrencyMode==CONCUR_LOCK){
        	// Only the lock modes hold a lock to release; this runs whether or not the save
        	// succeeded.
        	_wrappedObject.unlock();
        }
        
    	// Mark the document as read if needed (database option 37)
    	if(!_wrappedObject.getParentDatabase().getOption(37)) {
	    	try {
				_wrappedObject.markRead(_wrappedObject.getParentDatabase().getParent().getEffectiveUserName());
	    	}catch(NotesException ex) {
	    		TDiag.exception(ex);
	    	}
    	}


        // Reset internal data
        if(rt){
            // For a new document, the NEW_ id is replaced by the real note id; after a
            // response-mode conflict, it becomes the id of the response. The tag is refreshed in
            // every mode, so a later save of this object compares tags even if none was recorded
            // at load.
            _documentId = getDocument().getNoteID();
            _lastModificationTag = getModificationTag(getDocument());

            if (null != _changedFields) {
            	// Reset HTML converted for the changed fields
            	for(FieldValueHolder fvh:_changedFields.values()) {
            		// Rich text values are flagged as needing HTML conversion again after they
            		// have been written.
            		Object o = fvh.getJavaFieldValue();
            		if(o instanceof DominoRichTextItem) {
            			((DominoRichTextItem)o).setHTMLConverted(false);
            		}
            	}

            	// Pending changes are dropped only after a successful save; on failure they
            	// remain, so a retry writes them again.
            	_changedFields = null;
            }        
        }
        
        // And return
        return rt;
    }

    /**
     * With no agent configured this is a no-op that returns true. Otherwise the agent runs against
     * the in-memory document, and a SaveOptions item it leaves with value 0 cancels the save.
     */
    private boolean runWebQuerySaveAgent() throws NotesException {
    	if(StringUtil.isNotEmpty(_webQuerySaveAgent)) {
    		Document doc = getDocument();
    		Database db = doc.getParentDatabase();
    		Agent agent = db.getAgent(_webQuerySaveAgent);
    		if(null!=agent) {
    			agent.runWithDocumentContext(doc);
    			
    			// Then check the value of the SaveOptions item
    			Item it = doc.getFirstItem("SaveOptions");
        		if(it!=null) {
        			try {
        				// The finally removes SaveOptions whether the value is 0, nonzero, or
        				// getValueInteger throws, so the item is never stored by the save that
        				// follows.
        				if(it.getValueInteger()==0) {
        		            String msg = ResourceHandler.getString("DominoDocument.Documentwebagent");
        		            FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg);
        		            FacesContext.getCurrentInstance().addMessage(null, message);
        		            return false;
        				}
        			}finally {
        				doc.removeItem("SaveOptions");
        			}
        		}
    		}else{
    			// An agent name that is not found in the database raises FacesExceptionEx naming
    			// the agent and the database path.
    			throw new FacesExceptionEx(null,ResourceHandler.getString("DominoDocument.Uknownwebquerysaveagent0indatabas"),_webQuerySaveAgent,db.getFilePath());
    		}
    	}
		return true;
	}


	/**
	 * Returns whether the edits were stored. Fail mode reports an error and returns false,
	 * exception mode throws, and response mode saves the edits as a conflict response. The lock
	 * and force modes fall to the final false.
	 */
	private boolean handleSaveConflict() throws NotesException {
    	if(_concurrencyMode==CONCUR_FAIL) {
            String msg = ResourceHandler.getString("DominoDocument.Documenthasbeensavedbyanotheruser");
            FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg);
            FacesContext.getCurrentInstance().addMessage(null, message);
    		return false;
    	}else if(_concurrencyMode==CONCUR_EXCEPTION) {
            String msg = ResourceHandler.getString("DominoDocument.Documenthasbeensavedbyanotheruser.1");
    		throw new FacesExceptionEx(msg);
    	}else if(_concurrencyMode==CONCUR_RESPONSE) {
    		// We have to create a new response doc
    		Document newDoc = getDocument().getParentDatabase().createDocument();
    		// The edited items are copied into a new document, which becomes a response to the
    		// current one and gets a $Conflict item. When that save succeeds, the response
    		// replaces the wrapped document and a warning is added; when it fails, the result is
    		// false.
    		getDocument().copyAllItems(newDoc,true);
    		newDoc.makeResponse(_wrappedObject);
    		newDoc.replaceItemValue("$Conflict", "");
    		boolean rt = newDoc.save();
    		if(rt) {
    			_wrappedObject = newDoc;
                String msg = ResourceHandler.getString("DominoDocument.Documenthasbeensavedbyanotheruser.2");
                FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN, msg, msg);
                FacesContext.getCurrentInstance().addMessage(null, message);
    			return true;
    		}
    	}
    	return false;
	}


	/**
	 * Lookup order: no valid document gives null, then the pending or cached holder, then an open
	 * JSON view, then an open XML view, then the rich text wrapper, then the plain item. Notes
	 * errors become FacesExceptionEx naming the field.
	 */
	public Object getValue(Object fieldName) {
	    String sfieldName = fieldName.toString();
        try {
        	Document doc = getValidDocument();
        	if(null==doc) {
        		return null;
        	}
        	
    	    FieldValueHolder fvh = changedFieldGet(sfieldName);    	    
    	    if(null != fvh) {
		        return fvh.getJavaFieldValue();
    	    }

    	    // Is there a JSON document stored here?
    	    if(_jsonDocuments!=null) {
    	    	// Only field-level views (attachment name null) are found here, so
    	    	// attachment-based JSON or XML never replaces the field value.
    	    	JsonDocument json = findJson(sfieldName,null);
    	    	if(json!=null) {
    	    		try{
	    	    		// Return it as a string
	    	    		return jsonToString(json,false);
    	    		}catch(Exception ex) {
	        			throw new FacesExceptionEx(ex);
    	    		}
    	    	}
    	    }

    	    // Is there a XML document stored here?
    	    if(_xmlDocuments!=null) {
    	    	XmlDocument xml = findXML(sfieldName,null);
    	    	if(xml!=null) {
    	    		try{
	    	    		// Return it as a string
    	    			return xmlToString(xml,false);
    	    		}catch(Exception ex) {
	        			throw new FacesExceptionEx(ex);
    	    		}
    	    	}
    	    }
    	    
	    	Object value;
        	Item item = null;
    		// A cached wrapper is reused; otherwise a rich text or MIME item is wrapped, and MIME
    		// entities are closed right after wrapping.
    		DominoRichTextItem d = getRichTextItem((String)fieldName);
            if(null == d) {
            	item = doc.getFirstItem((String)fieldName);
            	if(null!=item) {
	            	// Check if a converted item exists
            		d = wrapRichTextItem(item,(String)fieldName,d);
					if(null!=d && d.isMime()){
						d.closeMIMEEntities(false);
					}
            	}
            }
            value = d;
            
    		// Plain items: a single value is unwrapped, so ["a"] gives "a". Two or more values, or
    		// an empty list, are kept as the vector.
    		if(null==value && null!=item) {
        		Vector values = item.getValues();
        		if(values!=null && values.size()==1) {
        			value = values.get(0);
        		}else{
            		value = values;
        		}
    		}

    		// The read is cached as a CACHEVALUE holder, so later reads skip the document.
    		// applyChangesToDoc writes only ADD and REPLACE holders, so a cached read is never
    		// written back unless a later change upgrades it.
    		fvh = changedFieldPut(sfieldName,new FieldValueHolder(sfieldName,value,FieldValueHolder.ITEM_CACHEVALUE_OPERATION));
    		return fvh.getJavaFieldValue();
    		
        }catch(NotesException ne) {
        	throw new FacesExceptionEx(StringUtil.format(ResourceHandler.getString("DominoDocument.NotesexceptionthrownwhilecallingD"),fieldName),ne);
        }
    }
    
	/**
	 * Any Number subclass is reported as Number.class, so an Integer and a Double field look
	 * alike. A list reports the class of its first element, and an empty list or a null first
	 * element gives null. The call goes through getValue and so caches the value.
	 */
	public Class getType(Object key) {
	    Object value = getValue(key);
	    if(null != value) {
		        if(value instanceof List) {
		            List l = (List)value;
		            if (l.isEmpty()) {
		                return null;
		            }
		            value = l.get(0);
		            if (value == null) {
		                return null;
		            }
		        }
		        if (value instanceof Number) {
		            return Number.class;
		        }
		        return value.getClass();
	    	}
		return null;
	}
	
    /**
     * Dispatches on the value type: uploaded files and embedded images are persisted into a rich
     * text field, MIME content replaces rich text content, JSON- or XML-bound fields are parsed,
     * and anything else is normalised and recorded as a REPLACE. Notes errors become
     * FacesExceptionEx naming the field.
     */
    public void setValue(Object fieldName, Object value) {
        try {
        	String sfieldName = (String)fieldName;
            if(value instanceof UIFileuploadEx.UploadedFile) {
            	// We need to persist the attachment
                // Get or convert the MimeMultipart if needed
                DominoRichTextItem drti = getRichTextItem(sfieldName);
                
                // Finds a rich text wrapper in three steps: the cache; getRichTextField with
                // creation, which wraps an existing rich item or creates a MIME item and registers
                // an ADD holder; and, if still null, convertItemToRTField.
                if(null == drti) {
                	drti = getRichTextField(sfieldName, true);
                    if (null==drti) {
                    	drti = convertItemToRTField(sfieldName);
      		    	    drti.closeMIMEEntities(false);
                    }
                }
                
                // Add the attachment to the MimeMultipart
                UIFileuploadEx.UploadedFile file = (UIFileuploadEx.UploadedFile)value;
                if (null == file){
                	return;
                }
                
                // Check if this has not been removed, well the application wins over Notes
                FieldValueHolder fileop = changedFieldGet(sfieldName);
                // A pending removal wins and the upload is ignored. A CACHEVALUE holder is
                // upgraded to REPLACE so applyChanges writes the new attachment. With no holder at
                // all, a REPLACE holder is registered before the file is persisted.
                if (null != fileop){
                	if (fileop.getFieldOperation()!=FieldValueHolder.ITEM_REMOVE_OPERATION) {
                        drti.persistFile(file);
                        if (fileop.getFieldOperation()==FieldValueHolder.ITEM_CACHEVALUE_OPERATION) {
                        	fileop.setFieldOperation(FieldValueHolder.ITEM_REPLACE_OPERATION);
                        }
                	}
                }else {
                	// Add to the operations
                    changedFieldPut(sfieldName,new FieldValueHolder(sfieldName,drti,FieldValueHolder.ITEM_REPLACE_OPERATION));
                    drti.persistFile(file);
                }
                return;
            }else if(value instanceof UIInputRichText.EmbeddedImage) {
            	// We need to persist the attachment
                // Get or convert the MimeMultipart if needed
                DominoRichTextItem drti = getRichTextItem(sfieldName);

                if(null == drti) {
                	// Same three-step lookup as for uploaded files.
                	drti = getRichTextField(sfieldName, true);
                    if (null==drti) {
                    	drti = convertItemToRTField(sfieldName);
      		    	    drti.closeMIMEEntities(false);
                    }
                }

                // Add the attachment to the DominoRichTextItem
                UIInputRichText.EmbeddedImage embeddedImage = (UIInputRichText.EmbeddedImage)value;
                if (null == embeddedImage){
                	return;
                }

				// Check if this has not been removed, well the application wins over Notes
                FieldValueHolder fileop = changedFieldGet(sfieldName);
                // Same removal and upgrade rules as uploads; MIME entities are closed again after
                // each image is persisted.
                if (null != fileop){
                	if (fileop.getFieldOperation()!=FieldValueHolder.ITEM_REMOVE_OPERATION) {
                        drti.persistEmbeddedImage(embeddedImage);            
      		    	    drti.closeMIMEEntities(false);
                        if (fileop.getFieldOperation()==FieldValueHolder.ITEM_CACHEVALUE_OPERATION) {
                        	fileop.setFieldOperation(FieldValueHolder.ITEM_REPLACE_OPERATION);
                        }
                	}
                }else {
                	// Add to the operations
                    changedFieldPut(sfieldName,new FieldValueHolder(sfieldName,drti,FieldValueHolder.ITEM_REPLACE_OPERATION));
                    drti.persistEmbeddedImage(embeddedImage);
      		    	drti.closeMIMEEntities(false);
                }

                return;
            }else if(value instanceof IMimeMultipart) {
            	// Value is a MimeMultipart - this is already the proper type

            	DominoRichTextItem d = getRichTextItem(sfieldName);
                // With no cached wrapper, a rich text field is created from the content, and the
                // ADD holder registered while creating it covers the change, so the method returns
                // without a REPLACE holder.
                if (null == d) {
                	d = createRTFieldWithValue(sfieldName,(IMimeMultipart)value);
                	d.setNewValue((IMimeMultipart)value);
					d.closeMIMEEntities(false);
					return;
                }

            	// Here we need to merge, really...
                d.replaceNewValue((IMimeMultipart)value);
                value = d;
                
                // Continue as a regular save then
            }else{

            	// Is there a JSON document stored here?
            	if(_jsonDocuments!=null) {
            		// A field bound to an open JSON view is parsed into that view and nothing is
            		// recorded in _changedFields; applyJsonChanges writes it at save time.
            		// XML-bound fields below work the same way.
            		JsonDocument json = findJson(sfieldName,null);
            		if(json!=null) {
            			try {
		            		stringToJson(json,value.toString());
		            		return;
            			}catch(Exception ex) {
    	        			throw new FacesExceptionEx(ex);
            			}
            		}
            	}

            	// Is there a XML document stored here?
            	if(_xmlDocuments!=null) {
            		XmlDocument xml = findXML(sfieldName,null);
            		if(xml!=null) {
            			try {
		              		stringToXml(xml,value.toString());
		            		return;
            			}catch(Exception ex) {
    	        			throw new FacesExceptionEx(ex);
            			}
            		}
            	}
            	
            	// Check what it is
                if(value instanceof List && !(value instanceof Vector)) {
                    List l=(List)value;
                    int n=l.size();
                    if(n>1) {
                        Vector vec = new Vector(n);
                        for(int i=0;i<n;i++) {
                            Object val = l.get(i);
                            vec.add(val);
                        }
                        value=vec;
                    }else{
                        if(n==1) {
                            value = l.get(0); 
                        }else{
                            value = null;
                        }
                    }
                }else if(null!=value && value.getClass().isArray()) {
                    int n=java.lang.reflect.Array.getLength(value);
                    if(n>1) {
                    	Vector<Object> vec = new Vector<Object>(n);
                        for(int i=0;i<n;i++) {
                            Object val = java.lang.reflect.Array.get(value,i);
                            vec.add(val);
                        }
                        value=vec;
                    }else{
                        if(n==1) {
                            value = java.lang.reflect.Array.get(value,0); 
                        }else{
                            value = null;
                        }
                    }
 
                }
            }
            
        	// If the value is null, let's check if it is a converted RT item
            // maybe we have really deleted the content
            if(null == value) {
                // When the value ends up null on a field with a rich text wrapper, the wrapper is
                // stored instead, so applyChangesToDoc updates that item instead of writing null
                // into it.
                DominoRichTextItem d = getRichTextItem(sfieldName);
                if (null != d) {
                    value = d;
                }
            }
            
            // In all other cases
            changedFieldPut(sfieldName,new FieldValueHolder(sfieldName, value, FieldValueHolder.ITEM_REPLACE_OPERATION));
        }catch(NotesException ne) {
        	throw new FacesExceptionEx(StringUtil.format(ResourceHandler.getString("DominoDocument.NotesexceptionthrownwhilecallingD.1"),fieldName),ne);
        }
    }    
    
    /**
     * Key-independent: every field is read-only exactly when the whole document is not editable.
     */
    public boolean isReadOnly(Object key) {
        return !isEditable();
    }
    
    
    /**
     * This class is the wrapper that holds the changes in the object.
     */
    public class FieldValueHolder implements Serializable {
        
    	/**
    	 * Inner, non-static class, so each holder reaches the enclosing document's parent database
    	 * to rebuild Notes dates.
    	 */
    	private static final long serialVersionUID = 1L;

    	/**
    	 * ADD comes from getRichTextField when it creates a field, REMOVE from removeItem, REPLACE
    	 * from writes, and CACHEVALUE from getValue reads. applyChangesToDoc writes ADD and
    	 * REPLACE, removes items for REMOVE, and does nothing for CACHEVALUE.
    	 */
    	public static final int ITEM_ADD_OPERATION          = 0;
    	public static final int ITEM_REPLACE_OPERATION      = 1;
    	public static final int ITEM_REMOVE_OPERATION       = 2;
    	public static final int ITEM_CACHEVALUE_OPERATION   = 3;

    	private int     _fieldOperation;
        private String  _fieldName;
        private Object  _fieldValue;
        /**
         * Set when a vector held a DateTime or a java.util.Date. It tells getNotesFieldValue to
         * rebuild the vector with DateTime elements.
         */
        private boolean _hasDateInVector;
        
        /**
         * Stores Java dates instead of Notes DateTime objects: a single DateTime becomes its Date,
         * and a vector containing any DateTime is rebuilt. A Date-only vector is kept as is, but
         * flagged.
         */
        public FieldValueHolder(String fieldName, Object fieldValue, int fieldOperation ) throws NotesException { 
            _fieldName = fieldName;
            if (fieldValue instanceof DateTime) {
                fieldValue = ((DateTime)fieldValue).toJavaDate(); 
            }else if(fieldValue instanceof Vector) {
                boolean hasDateTime = false;
                Vector v=(Vector)fieldValue;
                for (int i=0;i<v.size();i++) {
                    Object o = v.get(i);
                    if(o instanceof DateTime) {
                        _hasDateInVector = true;
                        hasDateTime = true;
                        break;
                    }else if (o instanceof Date){
                    	// Can be DateTime or Date
                    	_hasDateInVector = true;
                    }
                }
                // The rebuilt vector holds the converted DateTime elements. For example, two
                // DateTime entries give a two-element vector of java.util.Date.
                if(hasDateTime) {
                    int size = v.size();
                    Vector v2 = new Vector(size);
                    for(int i=0;i<size;i++) {
                        if(v.get(i) instanceof DateTime) {
                            Date dt=((DateTime)v.get(i)).toJavaDate();
                            v2.add(dt);
                        }
                    }
                    fieldValue = v2;
                }
            }
            _fieldValue = fieldValue;
            _fieldOperation = fieldOperation;
        }

        public Object getJavaFieldValue() {
            return _fieldValue;
        }

        /**
         * Turns stored Dates back into Notes DateTime through the parent database's session, for
         * writing to the document. If creating one fails, the error is logged at debug level and
         * the whole value becomes null. A flagged vector is rebuilt from its Date elements.
         */
        public Object getNotesFieldValue() {
             if (_fieldValue instanceof Date){
            	try {
					return getParentDatabase().getParent().createDateTime((Date)_fieldValue);
				} catch (NotesException e) {															
					if(DominoLogger.DOCUMENT.isTraceDebugEnabled()){
	                	String debugMsg = "";
	                	DominoLogger.DOCUMENT.traceDebugp(this, "getNotesFieldValue",e,debugMsg);
					}
					return null;
				}
            }else if(_hasDateInVector && _fieldValue instanceof Vector) {
                Vector v        = (Vector)_fieldValue;
                int    size     = v.size();
                Vector v2       = new Vector(size);
                for(int i=0;i<size;i++) {
                    if(v.get(i) instanceof Date) {
                    	try {
							DateTime dt=getParentDatabase().getParent().createDateTime((Date)v.get(i));
							v2.add(dt);
						} catch (NotesException e) {
							if(DominoLogger.DOCUMENT.isTraceDebugEnabled()){
				            	String debugMsg = "";
				            	DominoLogger.DOCUMENT.traceDebugp(this, "getNotesFieldValue",e,debugMsg);
							}
							return null;
						}
                    }
                }
                return v2;
            }else {
                return _fieldValue;
            }
        }

        public int getFieldOperation() {
            return _fieldOperation;
        }

        public String getFieldName() {
            return _fieldName;
        }

        /**
         * Clearing the flag makes getNotesFieldValue return the new value unchanged.
         */
        public void setNewFieldValue(Object value) {
            _fieldValue = value;
            _hasDateInVector = false;
        }

        public void setFieldOperation(int newOp) {
            _fieldOperation = newOp;
        }
    }


    /**
     * Returns the live map, creating it if needed, so callers can add or drop pending changes
     * directly.
     */
    public Map<String, FieldValueHolder> getChangedFields() {
        ensureChangedFieldsList();
        return _changedFields;
    }
    
    private void ensureChangedFieldsList() {
        if (null == _changedFields) {
            _changedFields = new HashMap<String, FieldValueHolder>();
        }
    }

    
    /**
     * Writes pending changes. MIME rich text items are written first and all other items in a
     * second pass, then the open XML and JSON documents. Nothing happens without a document.
     */
    private void applyChanges() throws NotesException {
        // Uses the raw document without a validity check; with no document, pending changes stay
        // where they are.
        Document doc = getDocument();        
        if (null == doc) {
            return;
        }
        
        // Generate all changes into RT or regular items
        if (_changedFields != null && !_changedFields.isEmpty()) {
            applyChangesToDoc(true, doc);
            applyChangesToDoc(false, doc);
        }


        // Write the XML documents
        if(_xmlDocuments!=null) {
        	applyXmlChanges(doc);
        }

        // Write the JSON documents
        if(_jsonDocuments!=null) {
        	applyJsonChanges(doc);
        }
    }

	/**
	 * Called twice by applyChanges. The MIME pass writes only MIME rich text wrappers; the other
	 * pass handles removals, non-MIME rich text and plain values. Splitting by the wrapper's
	 * isMime flag keeps each item written exactly once.
	 */
	private void applyChangesToDoc(boolean processMime, Document doc) throws NotesException {
        Set keys = _changedFields.keySet();
        Iterator it = keys.iterator();
        while(it.hasNext()){
            FieldValueHolder field = _changedFields.get(it.next());
            if(field.getFieldOperation() == FieldValueHolder.ITEM_REMOVE_OPERATION) {
                if(!processMime) {
                    doc.removeItem(field.getFieldName());
                }
            }else{
                Object value = field.getNotesFieldValue();
                DominoRichTextItem drti = value instanceof DominoRichTextItem ? (DominoRichTextItem)value : null;
                // ADD: a missing rich text item is added before it is updated, and a plain value
                // replaces an existing item or is appended when the item is absent. REPLACE below
                // updates or replaces without the add step.
                if(field.getFieldOperation() == FieldValueHolder.ITEM_ADD_OPERATION) {
                    if(null!=drti) {
                        	if((processMime && drti.isMime()) || (!processMime && !drti.isMime())) {
	                            if(doc.hasItem(field.getFieldName())) {
	                                drti.updateRichTextItem(1);
	                            }else{
	                                drti.addRichTextItem();
	                                drti.updateRichTextItem(1);
	                            }
                        	}
                    }else{
                    	if(!processMime) {
		                    if(doc.hasItem(field.getFieldName())) {
		                        doc.replaceItemValue(field.getFieldName(),value);
		                    }else{
		                    	doc.appendItemValue(field.getFieldName(),value);
		                    }
                    	}
                    }
                }else if(field.getFieldOperation() == FieldValueHolder.ITEM_REPLACE_OPERATION) {
                    if(null!=drti) {
                    	if((processMime && drti.isMime()) || (!processMime && !drti.isMime())) {
                            drti.updateRichTextItem(1);
                    	}
                    }else{
                    	if(!processMime) {
                        	doc.replaceItemValue(field.getFieldName(),value);
                    	}
                    }
                }
            }
        }
	}
    
	
    /**
     * Each wrapper clears its cached data under the persistence folder, which may still be null if
     * getPersistenceFolder was never called; the map is then dropped.
     */
    private void clearCachedData() {
    	if(null!=_richTextFields) {
			// Clear the cached data of all fields and reset them
    		for(Map.Entry<String, DominoRichTextItem> me :  _richTextFields.entrySet()) {
        	    me.getValue().clearCachedData(_persistenceFolder);
    		}
    		_richTextFields=null;
    	}
	}


	/**
     * <p>
     * <code>AttachmentValueHolder</code> is returned by <code>DominoDocument</code> 
     * objects for files attached to <code>DominoRichTextItems</code>. This is used
     * to return the files information.
     * </p>
     */
    public static class AttachmentValueHolder implements Serializable, FileRowData, FileRowDataEx {

		private static final long serialVersionUID = 1L;

		/**
		 * INDOCUMENT: stored in the document. ADDED: uploaded but not yet saved. REMOVED: stored
		 * but marked for deletion. NOTINDOCUMENT: added and then removed before saving.
		 * getAttachmentList and getEmbeddedImagesList hide the last two.
		 */
		public static final int STATE_INDOCUMENT    = 0;
		public static final int STATE_ADDED         = 1;
		public static final int STATE_REMOVED       = 2;
		public static final int STATE_NOTINDOCUMENT = 3;

		private int 	_state;
		private String  _dbKey,
						_displayName,
		    			_internalName,
		    			_mimeType,
		    			_persistentName,
		    			_href,
		    			_cid;
		private long 	_fileSize,
						_lastModifed,
						_created;
		
		
    	public String getCID() {
			return _cid;
		}
    	public void setCID(String cid){
    		_cid = cid;
    	}

    	
		/**
		 * @return the persistent name
		 */
		public String getPersistentName() {
			return _persistentName;
		}
	    
		
		/**
		 * New added attachments are persisted
		 * 
		 * @param pc
		 */
		public AttachmentValueHolder(FacesContext context, PersistedContent pc, UIFileuploadEx.UploadedFile uploadedFile) throws NotesException {
		    // A new upload: internal, display and persistent names all come from the persisted
		    // content, both timestamps are now, and the link points at the temporary persistence
		    // URL, not the document.
		    _state       	= STATE_ADDED;
		    _internalName   = pc.getName();
		    _mimeType       = uploadedFile.getMimeType();
		    _displayName    = _internalName;
		    _fileSize		= uploadedFile.getUploadedFile().getContentLength();
		    _persistentName = pc.getName();
		    _lastModifed    = System.currentTimeMillis();
		    _created        = System.currentTimeMillis();
		    _href			= getTemporaryAttachmentUrl(context,pc);
		}
		
		/**
		 * Create a new transient embedded image
		 * 
		 * @param pc
		 */
		public AttachmentValueHolder(FacesContext context, PersistedContent pc, UIInputRichText.EmbeddedImage embeddedImage) throws NotesException {
		    _state       	= STATE_ADDED;
		    _internalName   = pc.getName();
		    _mimeType       = embeddedImage.getMimeType();
		    _displayName    = _internalName;
		    _fileSize		= embeddedImage.getUploadedFile().getContentLength();
		    _persistentName = pc.getName();
		    _lastModifed    = System.currentTimeMillis();
		    _created        = System.currentTimeMillis();

		    _href			= getTemporaryAttachmentUrl(context,pc); 
		}

		
		/**
		 * Load the file info of an attachment stored in the document
		 * 
		 * @param displayName
		 * @param embeddedObjectKey
		 */
		public AttachmentValueHolder(FacesContext context, DominoDocument doc, DominoRichTextItem item, EmbeddedObject obj, String displayName, String embeddedObjectKey) throws NotesException {
		    // Stored attachment: when the file has no modified or created date, the document's own
		    // last-modified or created date is used instead. The link is a database attachment
		    // URL.
		    _dbKey			= embeddedObjectKey;
		    _state			= STATE_INDOCUMENT;
		    _internalName 	= obj.getName();
		    if(DominoLogger.DOCUMENT.isInfoEnabled()){
            	String debugMsg = "Embedded Object getName " + _internalName;
            	DominoLogger.DOCUMENT.infop(this, "getNotesFieldValue",debugMsg);
            }
		    
		    _displayName 	= displayName;
		    if(DominoLogger.DOCUMENT.isInfoEnabled()){
            	String debugMsg = "Embedded Object getSource " + _displayName;
            	DominoLogger.DOCUMENT.infop(this, "AttachmentValueHolder",debugMsg);
            }
		    _fileSize		= obj.getFileSize();

		    DateTime modified = obj.getFileModified();
			if(null!=modified) {
			    _lastModifed = modified.toJavaDate().getTime();
			}else{
				_lastModifed = doc.getDocument().getLastModified().toJavaDate().getTime();
			}

		    DateTime created = obj.getFileCreated();
			if(null!=created) {
			    _created = created.toJavaDate().getTime();
			}else{
				_created = doc.getDocument().getCreated().toJavaDate().getTime();
			}

			_href = getDatabaseAttachmentUrl(context,doc,item,_internalName);
		}

		/**
		 * Load the file info when opening from persistence
		 * 
		 * @param source
		 * @param fileSize
		 */
		public AttachmentValueHolder(FacesContext context, PersistedContent pc, DominoDocument doc, DominoRichTextItem item, String source, long fileSize) throws NotesException {
		    // Restored from persistence: the state says it is in the document, but the link still
		    // points at the temporary persisted copy, and both dates come from the document.
		    _state			= STATE_INDOCUMENT;
		    _internalName 	= pc.getName();
		    _displayName 	= source;
		    _fileSize		= fileSize;
		    _lastModifed    = doc.getDocument().getLastModified().toJavaDate().getTime();
		    _created        = doc.getDocument().getCreated().toJavaDate().getTime();
		    _href			= getTemporaryAttachmentUrl(context,pc);
		}

	    
		/*
		 * internal file name for all attachments
		 */
		public String getAttName() {
			return _internalName;
		}

		/*
		 * Displayed name
		 */
		public String getAttDisplayName() {
			return _displayName;
		}
	    
	    /* (non-Javadoc)
	     * @see com.ibm.xsp.model.FileRowDataEx#getState()
	     */
	    public int getState() {
			return _state;
		}
	    public void setState(int state) {
			_state = state;
		}
	    
		/**
		 * Set the persistent name
		 * 
		 * @param pc
		 */
		public void setPersistentName(PersistedContent pc) {
			_persistentName = pc.getName();
		}

		public String getDbKey() {
			return _dbKey;
		}
		
		public String getName() {
            return _displayName;
		}
		
		public String getHref() {
		    return _href;
		}
		
		public long getLastModified() {
		    return _lastModifed;
		}

		public long getCreated() {
		    return _created;
		}

		public long getLength() {
		    return _fileSize;
		}

		/**
		 * Resolution order: the recorded MIME type, then a type looked up from the display name's
		 * extension, then "application/octet-stream" when neither gives one.
		 */
		public String getType() {
            // Try by mime type
            if (StringUtil.isNotEmpty(_mimeType)) {
                return _mimeType;
            }
            // Else try by extension
            String ext = MIME.getFileExtension(getName());
            if (null != ext) {
                String type = MIME.getMIMETypeFromExtension(ext);
                if (StringUtil.isNotEmpty(type)) {
                    return type;
                }
            }
            return "application/octet-stream";
		}

		/**
		 * Example: database "apps\db.nsf" on a system whose separator is a backslash becomes
		 * "apps/db.nsf", giving
		 * "/.ibmmodres/domino/OpenAttachment/apps/db.nsf/<unid>/Body/file.txt". With no database
		 * name, the current module's database path is used.
		 */
		private String getDatabaseAttachmentUrl(FacesContext context, DominoDocument doc, DominoRichTextItem item, String name) throws NotesException {
	    	StringBuilder b = new StringBuilder(256);
		    b.append("/.ibmmodres/");
		    b.append("domino/OpenAttachment");
		    b.append("/");
		    String dbPath = doc.getDBName();
		    if(null==dbPath) {
		    	dbPath = NotesContext.getCurrent().getModule().getDatabasePath();
		    }
		    dbPath = StringUtil.replace(dbPath, File.separatorChar, '/');
		    b.append(dbPath);
		    b.append("/");
		    b.append(doc.getDocument().getUniversalID());
		    b.append("/");
		    b.append(item.getName());
		    b.append("/");
		    b.append(name);
	    	return b.toString();
		}
		/**
		 * Example: folder "DominoDoc-NEW_1-Body" and name "a.txt" give
		 * "/.ibmmodres/persistence/DominoDoc-NEW_1-Body/a.txt".
		 */
		private String getTemporaryAttachmentUrl(FacesContext context, PersistedContent pc) throws NotesException {
	    	StringBuilder b = new StringBuilder(256);
		    b.append("/.ibmmodres/");
		    b.append("persistence");
		    b.append("/");
		    b.append(pc.getFolder());
		    b.append("/");
		    b.append(pc.getName());
		    return b.toString();
		}
	    
    }
    
	
    /**
     * @param fieldName
     */ 
    private List<AttachmentValueHolder> readFieldAttachments(String fieldName) throws NotesException {
    	// Null when the field has no rich text item; nothing is created here.
    	List<AttachmentValueHolder> list = null;
        DominoRichTextItem rtItem = getRichTextField(fieldName, false);
        if(rtItem!=null){
            list = rtItem.getAttachmentList(FacesContext.getCurrentInstance());
        }
        return list;
    }
    
    
    /**
     * @param fieldName
     */
    private ArrayList<AttachmentValueHolder> readFieldEmbeddedImages(String fieldName) throws NotesException {
    	ArrayList<AttachmentValueHolder> list = null;
        DominoRichTextItem rtItem = getRichTextField(fieldName, false);
        if(rtItem!=null){
            list = rtItem.getEmbeddedImagesList();
        }
        return list;
    }

    /**
     * Returns the rich text item of a field, optionally creating it as a MIME item.
     * @param fieldName
     * @param createRTField
     * @throws NotesException
     */
    private DominoRichTextItem getRichTextField(String fieldName, boolean createRTField) throws NotesException {
    	// Returns a live cached wrapper, or wraps the stored item. With createRTField true, a
    	// non-rich item of that name is removed and replaced by a new MIME item, which is cached
    	// and recorded as an ADD. Returns null only when there is no valid document; otherwise it
    	// may return a discarded wrapper or null when nothing is found and nothing is created.
    	DominoRichTextItem rtItem = getRichTextItem(fieldName);
    	if(null!=rtItem && !rtItem.isDiscarded()) {
    		return rtItem;
    	}
        Document doc = getValidDocument();
        if (null != doc) {
	    	Item item = doc.getFirstItem(fieldName);
	    	if ( null != item ) {
		    	// Check first if this is already a rich text item
	            rtItem = wrapRichTextItem(item, fieldName, rtItem);
				if(rtItem!=null) {
					if(rtItem.isMime()) {
			    	    // Important to close now
			            rtItem.closeMIMEEntities(false);
					}
				    return rtItem;
				}
	    	}
	    	if(createRTField) {
				// Any plain item with this name is removed first, so the new MIME entity is the
				// only item for the field.
				if(null!=item){
					item.remove();
				}
            	// We could be expect to serve this rt item as a rich text item
				rtItem = new DominoRichTextItem(this,doc.createMIMEEntity(fieldName),fieldName);
		        setRichTextItem(fieldName, rtItem);
		        // We need to all close MIME entities
				rtItem.closeMIMEEntities(false);
		        
		        // The item does not exist in the document, but we add it anyway
		        changedFieldPut(fieldName,new FieldValueHolder(fieldName, rtItem, FieldValueHolder.ITEM_ADD_OPERATION));
	    	}
            return rtItem;
        }else{
        	return null;
        }
    }

    
    /**
     * Replaces a regular item with a rich text field holding its current value.
     * @param sfieldName
     * @throws NotesException
     */
    private DominoRichTextItem convertItemToRTField(String sfieldName) throws NotesException {
		// The current value must be read before the item is removed, otherwise the converted field
		// would start empty. getValue also caches that value in the holder that
		// createRTFieldWithValue then overwrites.
		Object curVal = getValue(sfieldName);
		MimeMultipart m = new MimeMultipart(curVal);
		getDocument().removeItem(sfieldName);
		return createRTFieldWithValue(sfieldName,m);
    }

    
    /**
     * Creates a rich text field and sets its value.
     * @param sfieldName
     * @param m
     * @throws NotesException
     */
    private DominoRichTextItem createRTFieldWithValue(String sfieldName, IMimeMultipart m) throws NotesException {
		// Expects a holder for the field to exist, as getRichTextField registers one when it
		// creates the item. That holder's value is switched to the wrapper, which keeps its ADD
		// operation.
		DominoRichTextItem drti = getRichTextField(sfieldName,true);
		drti.setNewValue(m);
	    FieldValueHolder addop = changedFieldGet(sfieldName);
	    addop.setNewFieldValue(drti);
	    return drti;
    }
    
    
    /**
     * Method to retrieve the list of all attachments for this
     * rich text object for a given field
     * @param field
     * @throws NotesException
     */
    public List<FileRowData> getAttachmentList(String field) throws NotesException {
    	// Only attachments that are stored or newly added are returned; an empty or missing list
    	// gives an immutable empty list.
    	List<AttachmentValueHolder> list = readFieldAttachments(field);
    	if(null!=list && !list.isEmpty()) {
    		List<FileRowData> newList = new ArrayList<FileRowData>();
    		for(AttachmentValueHolder att:list) {
    			if(att.getState()!=AttachmentValueHolder.STATE_REMOVED && 
    					att.getState()!=AttachmentValueHolder.STATE_NOTINDOCUMENT) {
    				newList.add(att);
    			}
    		}
    		return newList;
    	}
    	return Collections.emptyList();
    }

    /**
     * Method to retrieve the list of all embedded images for this
     * rich text object for a given field
     * @param field
     * @throws NotesException
     */
    public List<FileRowData> getEmbeddedImagesList(String field) throws NotesException {
    	ArrayList<AttachmentValueHolder> list = readFieldEmbeddedImages(field);
    	if(null!=list && !list.isEmpty()) {
    		List<FileRowData> newList = new ArrayList<FileRowData>();
    		for(AttachmentValueHolder att:list) {
    			if(att.getState()!=AttachmentValueHolder.STATE_REMOVED && 
    					att.getState()!=AttachmentValueHolder.STATE_NOTINDOCUMENT) {
    				newList.add(att);
    			}
    		}
    		return newList;
    	}
    	return Collections.emptyList();
    }

    
    /**
     * Called when an attachment has been removed by the user
     * 
     * @param field
     * @param attachmentName
     */
    public boolean removeAttachment(String field, String attachmentName) throws NotesException {
    	// Marking a stored attachment REMOVED flags the field for REPLACE so the rich text is
    	// rewritten at save. Dropping a newly added one only changes its state. The method returns
    	// true only in that second case; a stored match falls through to false.
    	List<AttachmentValueHolder> list = readFieldAttachments(field);
    	if(null!=list && !list.isEmpty()) {
    		for(AttachmentValueHolder att:list) {
    			if(StringUtil.equals(att.getAttName(), attachmentName)) {
    				if(att.getState()==AttachmentValueHolder.STATE_INDOCUMENT) {
    					att.setState(AttachmentValueHolder.STATE_REMOVED);
    					
    					// Add as an operation to replace the content holder
            			FieldValueHolder fileop = changedFieldGet(field);
	                    if (null == fileop) {
	                        DominoRichTextItem drti = getRichTextItem(field);
	                        changedFieldPut(field,new FieldValueHolder(field,drti,FieldValueHolder.ITEM_REPLACE_OPERATION));
	                    } else {
	                        fileop.setFieldOperation(FieldValueHolder.ITEM_REPLACE_OPERATION);
	                    }
            			
    				}else if(att.getState()==AttachmentValueHolder.STATE_ADDED) {
    					att.setState(AttachmentValueHolder.STATE_NOTINDOCUMENT);
   						return true;
    				}
    			}
    		}
    	}
        return false;
    }

    
    /**
     * Called when all the attachments have been removed by the user
     * 
     * @param fieldName
     */
    public void removeAllAttachments(String fieldName) throws NotesException {
        // Does nothing when the field has no cached rich text wrapper; otherwise the field is
        // flagged for REPLACE so the emptied content is written at save.
        DominoRichTextItem drti = getRichTextItem(fieldName);
        if(null!=drti) {
        	drti.removeAllAttachments();
            FieldValueHolder fileop = changedFieldGet(fieldName);
	        if (null == fileop) {
	            changedFieldPut(fieldName,new FieldValueHolder(fieldName,drti,FieldValueHolder.ITEM_REPLACE_OPERATION));
	        } else {
	            fileop.setFieldOperation(FieldValueHolder.ITEM_REPLACE_OPERATION);
	        }
        }
    }
    
    /**
     * Exact-name lookup, so "body" and "Body" are different entries here.
     */
    public DominoRichTextItem getRichTextItem(String fieldName) {
        return (null==_richTextFields) ? null : _richTextFields.get(fieldName);
    }
    public void setRichTextItem(String fieldName, DominoRichTextItem drti) {
        ensureRichTextFields();
        _richTextFields.put(fieldName, drti);
    }
    private void ensureRichTextFields() {
        if(null==_richTextFields) {
            _richTextFields = new HashMap<String, DominoRichTextItem>();
        }
    }

	// Item types: 1 = rich text, 25 = MIME part, 1280 = text
	private DominoRichTextItem wrapRichTextItem(Item item, String fieldName, DominoRichTextItem discarded) throws NotesException  {
		// Rich text (1) and MIME (25) items get a new cached wrapper, or reactivate the discarded
		// one passed in. A text item (1280) returns the discarded wrapper unchanged, possibly
		// null, and any other type gives null.
		if(item.getType()==1 || item.getType()==25) {
            if(discarded==null) {
                DominoRichTextItem rtItem = (item instanceof RichTextItem)
                                            ? new DominoRichTextItem(this, (RichTextItem)item)
                                            : new DominoRichTextItem(this, item.getMIMEEntity(), fieldName);
                setRichTextItem(fieldName, rtItem);
                return rtItem;
            }

			if( item instanceof RichTextItem ) {
				discarded.reActivate(this, (RichTextItem)item);
			}else{
				discarded.reActivate(this, item);
			}
            return discarded;
		} else if(item!=null && item.getType()==1280) {
			return discarded;
		}
		return null;
	}
	
	/**
	 * Drops the transient document so only the wrapper state is serialized; restoreWrappedDocument
	 * has to run before the document is used again.
	 */
	public void beforeSerializing() {
        // Delete the wrapped object
    	discardWrappedObject();
	}
	public void afterDeserializing(DominoDocumentDataContainer container) {
	}
	
	public static JsonFactory getDefaultJsonFactory(){
		return JsonDocument.defaultJsonFactory;
	}
	public static class JsonDocument implements Externalizable {
		/**
		 * Shared by all instances and created once, when the class is loaded, with the JS context
		 * current at that moment.
		 */
		public static JsonFactory defaultJsonFactory = new JsonJavaScriptFactory(DesignerRuntime.getJSContext());
		private String fieldName;
		private String attachmentName;
		private Object document;
		private boolean readOnly;
		
		public JsonDocument() {
		}
		public JsonDocument(String fieldName, String attachmentName, Object document, boolean readOnly) {
			this.fieldName = fieldName;
			this.attachmentName = attachmentName;
			this.document = document;
			this.readOnly = readOnly;
		}
		public JsonFactory getJsonFactory() {
			return defaultJsonFactory;
		}
		
		/**
		 * Reads in the order writeExternal writes: field name, attachment name, read-only flag, a
		 * flag telling whether the document was written as a JavaScript object through FBSValue,
		 * then the document.
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
			fieldName = (String)in.readObject();
			attachmentName = (String)in.readObject();
			readOnly = in.readBoolean();
			boolean isFb = in.readBoolean();
			if(isFb){
				document = (ObjectObject)FBSValue.readValue(in);
			}else{
				document = in.readObject();
			}
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(fieldName);
			out.writeObject(attachmentName);
			out.writeBoolean(readOnly);
			if(document instanceof ObjectObject){
				out.writeBoolean(true);
				FBSValue.writeValue(out, (ObjectObject)document);
			}else{
				out.writeBoolean(false);
				out.writeObject(document);
			}
		}
	}
	/**
	 * Defaults to the shared factory; the one-argument overload below also defaults readOnly to
	 * false.
	 */
	public Object getFieldAsJson(String fieldName, boolean readOnly) throws NotesException, JsonException, IOException {
		return loadJson(fieldName,null,readOnly,JsonDocument.defaultJsonFactory);
	}
	public Object getFieldAsJson(String fieldName, boolean readOnly, JsonFactory jsonFactory) throws NotesException, JsonException, IOException {
		return loadJson(fieldName,null,readOnly,jsonFactory);
	}
	public Object getFieldAsJson(String fieldName) throws NotesException, JsonException, IOException {
		return getFieldAsJson(fieldName,false);
	}
	public Object getFieldAsJson(String fieldName, JsonFactory jsonFactory) throws NotesException, JsonException, IOException {
		return getFieldAsJson(fieldName,false,jsonFactory);
	}

	public Object getAttachmentAsJson(String fieldName, String attachmentName, boolean readOnly) throws NotesException, JsonException, IOException {
		return loadJson(fieldName,attachmentName,readOnly,JsonDocument.defaultJsonFactory);
	}
	public Object getAttachmentAsJson(String fieldName, String attachmentName) throws NotesException, JsonException, IOException {
		return getAttachmentAsJson(fieldName,attachmentName,false);
	}
	public Object getAttachmentAsJson(String fieldName, String attachmentName, boolean readOnly, JsonFactory jsonFactory) throws NotesException, JsonException, IOException {
		return loadJson(fieldName,attachmentName,readOnly,jsonFactory);
	}
	
	/**
	 * An open JSON document for the field is reused; asking for writable access makes it writable
	 * but never back to read-only. Lookup uses both fieldName and attachmentName. Empty content
	 * gives an empty object; no document gives null.
	 */
	private Object loadJson(String fieldName, String attachmentName, boolean readOnly, JsonFactory jsonFactory) throws NotesException, JsonException, IOException {
		JsonDocument jsonDoc = findJson(fieldName,attachmentName);
		if(jsonDoc!=null) {
			if(!readOnly) {
				jsonDoc.readOnly = false;
			}
			// Asking for writable access on an open view makes it writable, but a read-only
			// request never turns a writable view back.
			return jsonDoc.document;
		}
		// The list is created even when no document is available, in which case nothing is added
		// and null is returned.
		if(_jsonDocuments==null) {
			_jsonDocuments = new ArrayList<JsonDocument>();
		}
		
		Document doc = getValidDocument();
		if(null!=doc) {
			ObjectObject json = null;
			if(StringUtil.isEmpty(attachmentName)) {
				Item item = doc.getFirstItem(fieldName);
				if(null != item) {
					// The item is either rich text or a regular text item
					if(item instanceof RichTextItem) {
						String s = ((RichTextItem)item).getUnformattedText();
						if(StringUtil.isNotEmpty(s)) {
							// The parsed result is cast to ObjectObject, so the stored text is
							// expected to be a JSON object.
							json = (ObjectObject)JsonParser.fromJson(jsonFactory, s);
						}
					}else{
						String s = doc.getItemValueString(fieldName);
						if(StringUtil.isNotEmpty(s)) {
							json = (ObjectObject)JsonParser.fromJson(jsonFactory, s);
						}
					}
				}
			}else{
				// If we have an attachment, then it needs to be a rich text item
				Item item = doc.getFirstItem(fieldName);
				if(item instanceof RichTextItem) {
					EmbeddedObject obj = ((RichTextItem) item).getEmbeddedObject(attachmentName);
					if (null != obj && obj.getFileSize() > 0) {
						// An attachment is read only from a rich text item holding an embedded
						// object of that name with a nonzero size, decoded as UTF-8.
						Reader is = new InputStreamReader(obj.getInputStream(),"UTF-8");
						try {
							json = (ObjectObject)JsonParser.fromJson(jsonFactory, is);
						}finally {
							StreamUtil.close(is);
						}
					}
				}
			}
			if(json==null) {
				// A missing item, empty text or missing attachment gives a new empty object, which
				// is still registered and written back at save unless read-only.
				json = new ObjectObject(DesignerRuntime.getJSContext());
			}
			_jsonDocuments.add(new JsonDocument(fieldName,attachmentName,json,readOnly));
			return json;
		}
		
		return null;
	}
	
	/**
	 * Linear search matching both names; a null attachment name matches only views opened for the
	 * field itself.
	 */
	private JsonDocument findJson(String fieldName, String attachmentName) throws NotesException {
		if(null!=_jsonDocuments){
			int length = _jsonDocuments.size();
			for(int i=0;i<length;i++){
				JsonDocument jsonDoc = _jsonDocuments.get(i);
				if(StringUtil.equals(fieldName,jsonDoc.fieldName)) {
					if(StringUtil.equals(attachmentName,jsonDoc.attachmentName)){
						return jsonDoc;
					}
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * Read-only views are skipped. Any failure while saving a view becomes a NotesException with
	 * id 0, which stops applyChanges and so the save.
	 */
	private void applyJsonChanges(Document doc) throws NotesException {
		if(null!=_jsonDocuments){
			int length = _jsonDocuments.size();
			for(int i=0;i<length;i++){
				JsonDocument jsonDoc = _jsonDocuments.get(i);
				if(!jsonDoc.readOnly) {
					try {
						saveJson(doc,jsonDoc);
					}catch(Exception ex){
						throw new NotesException(0,ResourceHandler.getString("DominoDocument.ErrorwhilesavingJSONdocument"),ex);
					}
				}
			}
		}
	}
	
	private void saveJson(Document doc, JsonDocument jsonDoc) throws NotesException, JsonException, IOException {
		if(!StringUtil.isEmpty(jsonDoc.attachmentName)) {
			// Remove the existing field
			while(doc.hasItem(jsonDoc.fieldName)) {
				// Every item of that name is removed, since a document can hold several; the field
				// is then rebuilt as one MIME entity. The attachment name itself is only used to
				// choose this branch.
				doc.removeItem(jsonDoc.fieldName);
			}
		
			// and save it as a MIME attachment
			MIMEEntity et = doc.createMIMEEntity(jsonDoc.fieldName);
			// The JSON is written to an in-memory buffer, then passed to the entity through a
			// Notes stream.
			ByteStreamCache bs = new ByteStreamCache();
			// Writing uses UTF-8, the same encoding loadJson reads.
			Writer w = new OutputStreamWriter(bs.getOutputStream(),"UTF-8");
			JsonGenerator.toJson(jsonDoc.getJsonFactory(), w, jsonDoc.document, true);
			w.flush();
			
			Session session = doc.getParentDatabase().getParent();
			Stream stream = session.createStream();
			stream.setContents(bs.getInputStream());
			// 1725: no content encoding
			et.setContentFromBytes(stream, "application/json", 1725);
		}else{
			// The compact form is stored. For example, a 100-character string becomes a summary
			// text item, while a 40000-character string, being at least 30720, goes to a rich text
			// item.
			String s = jsonToString(jsonDoc,true);
			doc.removeItem(jsonDoc.fieldName);
			
			boolean useRichText;
			// The property forces rich text for JSON of any size. If writing the text item throws
			// a NotesException, control falls through to the rich text path below.
			try {
				// Too large to be saved - use normal rich text as fallback
				useRichText = (s.length() >= TEXT_THRESHOLD) || StringUtil.equals("true",FacesContextEx.getCurrentInstance().getProperty("xsp.save.json.richtext"));
				if(!useRichText) {
					Item item = doc.replaceItemValue(jsonDoc.fieldName, s);
					item.setSummary(true);	// Do this afterwards so this is saved into the document
					return;
				}
			}catch(NotesException ne) {
			}

			// Get the unique RT item
			RichTextItem rti = doc.createRichTextItem(jsonDoc.fieldName);
			rti.appendText(s);
		}
	}
	
	/**
	 * A null view gives an empty string instead of failing.
	 */
	private String jsonToString(JsonDocument jsonDoc, boolean compact) throws JsonException, IOException {
		if(null!=jsonDoc) {
	       String s = JsonGenerator.toJson(jsonDoc.getJsonFactory(), jsonDoc.document, compact);
	       return s;
		}
		return "";
	}
	
	/**
	 * Empty input resets the view to a new empty object instead of parsing.
	 */
	private void stringToJson(JsonDocument jsonDoc, String s) throws JsonException, IOException {
		// Try to get back a Javascript DO object if possible
		if(StringUtil.isNotEmpty(s)) {
			ObjectObject o = (ObjectObject)JsonParser.fromJson(jsonDoc.getJsonFactory(), s);
			jsonDoc.document = o;
		}else{
			ObjectObject o = new ObjectObject(DesignerRuntime.getJSContext());
			jsonDoc.document = o;
		}
	}


	/**
	 * XML counterpart of JsonDocument. Serialization casts to ObjectInputStream/ObjectOutputStream
	 * and writes the read-only flag after the DOM, which is the reverse of JsonDocument's order.
	 */
	public static class XmlDocument implements Externalizable {
		private String fieldName;
		private String attachmentName;
		private org.w3c.dom.Document document;
		private boolean readOnly;
		
		public XmlDocument() {
		}
		public XmlDocument(String fieldName, String attachmentName, org.w3c.dom.Document document, boolean readOnly) {
			this.fieldName = fieldName;
			this.attachmentName = attachmentName;
			this.document = document;
			this.readOnly = readOnly;
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
			try {
				fieldName = (String)in.readObject();
				attachmentName = (String)in.readObject();
				document = XmlSerializer.readDOMObject((ObjectInputStream)in);
				readOnly = in.readBoolean();
			}catch(XMLException ex) {
				// XML errors surface as IOException through AbstractIOException, as the
				// Externalizable signatures require.
				throw new AbstractIOException(ex);
			}
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			try {
				out.writeObject(fieldName);
				out.writeObject(attachmentName);
				XmlSerializer.writeDOMObject((ObjectOutputStream)out, document);
				out.writeBoolean(readOnly);
			}catch(XMLException ex) {
				throw new AbstractIOException(ex);
			}
		}
	}
	/**
	 * The one-argument overload below opens the view as writable.
	 */
	public org.w3c.dom.Document getFieldAsXml(String fieldName, boolean readOnly) throws NotesException, XMLException, IOException {
		return loadXML(fieldName,null,readOnly);
	}
	public org.w3c.dom.Document getFieldAsXml(String fieldName) throws NotesException, XMLException, IOException {
		return getFieldAsXml(fieldName,false);
	}

	public org.w3c.dom.Document getAttachmentAsXML(String fieldName, String attachmentName, boolean readOnly) throws NotesException, XMLException, IOException {
		return loadXML(fieldName,attachmentName,readOnly);
	}
	/**
	 * Same reuse rule as loadJson: one XML document per field and attachment, empty content gives
	 * an empty DOM, and no document gives null.
	 */
	private org.w3c.dom.Document loadXML(String fieldName, String attachmentName, boolean readOnly) throws NotesException, XMLException {
		XmlDocument xmlDoc = findXML(fieldName,attachmentName);
		if(xmlDoc!=null) {
			if(!readOnly) {
				// Same rule as loadJson: a writable request upgrades a read-only view, never the
				// reverse.
				xmlDoc.readOnly = false;
			}
			return xmlDoc.document;
		}
		if(_xmlDocuments==null) {
			_xmlDocuments = new ArrayList<XmlDocument>();
		}
		
		Document doc = getValidDocument();
		if(null!=doc) {
			org.w3c.dom.Document xml = null;
			if(StringUtil.isEmpty(attachmentName)) {
				Item item = doc.getFirstItem(fieldName);
				if(null != item) {
					// The item is either rich text or a regular text item
					if(item instanceof RichTextItem) {
						String s = ((RichTextItem)item).getUnformattedText();
						if(StringUtil.isNotEmpty(s)) {
							// The field text is parsed as XML; empty text leaves xml null, so an
							// empty DOM is created below.
							xml = DOMUtil.createDocument(s);
						}
					}else{
						String s = doc.getItemValueString(fieldName);
						if(StringUtil.isNotEmpty(s)) {
							xml = DOMUtil.createDocument(s);
						}
					}
				}
			}else{
				// If we have an attachment, then it needs to be a rich text item
				Item item = doc.getFirstItem(fieldName);
				if(item instanceof RichTextItem) {
					EmbeddedObject obj = ((RichTextItem) item).getEmbeddedObject(attachmentName);
					if (null != obj && obj.getFileSize() > 0) {
						// Only a nonzero-size embedded object in a rich text item is parsed; the
						// stream is closed even when parsing fails.
						InputStream is = obj.getInputStream();
						try {
							xml = DOMUtil.createDocument(is);
						}finally {
							StreamUtil.close(is);
						}
					}
				}
			}
			if(xml==null) {
				// A missing item or empty content gives an empty DOM, which is registered and
				// written back at save unless read-only.
				xml = DOMUtil.createDocument();
			}
			_xmlDocuments.add(new XmlDocument(fieldName,attachmentName,xml,readOnly));
			return xml;
		}
		
		return null;
	}
	
	/**
	 * Same two-name linear search as findJson.
	 */
	private XmlDocument findXML(String fieldName, String attachmentName) throws NotesException {
		if(null!=_xmlDocuments){
			int length = _xmlDocuments.size();
			for(int i=0;i<length;i++){
				XmlDocument xmlDoc = _xmlDocuments.get(i);
				if(StringUtil.equals(fieldName,xmlDoc.fieldName)) {
					if(StringUtil.equals(attachmentName,xmlDoc.attachmentName)){
						return xmlDoc;
					}
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * Same skipping and error wrapping as applyJsonChanges, with the XML error message.
	 */
	private void applyXmlChanges(Document doc) throws NotesException {
		if(null!=_xmlDocuments){
			int length = _xmlDocuments.size();
			for(int i=0;i<length;i++){
				XmlDocument xmlDoc = _xmlDocuments.get(i);
				if(!xmlDoc.readOnly) {
					try {
						saveXML(doc,xmlDoc);
					}catch(Exception ex){
						throw new NotesException(0,ResourceHandler.getString("DominoDocument.ErrorwhilesavingXMLdocument"),ex);
					}
				}
			}
		}
	}
	
	private void saveXML(Document doc, XmlDocument xmlDoc) throws NotesException, XMLException, IOException {
		if(!StringUtil.isEmpty(xmlDoc.attachmentName)) {
			// Remove the existing field
			while(doc.hasItem(xmlDoc.fieldName)) {
				// All items of the field are removed before it is rebuilt as a single "text/xml"
				// MIME entity, the same way saveJson does.
				doc.removeItem(xmlDoc.fieldName);
			}
		
			// and save it as a MIME attachment
			MIMEEntity et = doc.createMIMEEntity(xmlDoc.fieldName);
			ByteStreamCache bs = new ByteStreamCache();
			DOMUtil.serialize(bs.getOutputStream(), xmlDoc.document, true, true);
			
			Session session = doc.getParentDatabase().getParent();
			Stream stream = session.createStream();
			stream.setContents(bs.getInputStream());
			// 1725: no content encoding
			et.setContentFromBytes(stream, "text/xml", 1725);
		}else{
			// Same threshold rule as saveJson: compact text shorter than 30720 characters goes to
			// a summary text item, longer text or the xsp.save.xml.richtext property goes to rich
			// text, and a NotesException in the text path falls through to rich text.
			String s = xmlToString(xmlDoc,true);
			doc.removeItem(xmlDoc.fieldName);
			
			boolean useRichText;
			try {
				// Too large to be saved - use normal rich text as fallback
				useRichText = (s.length() >= TEXT_THRESHOLD) || StringUtil.equals("true",FacesContextEx.getCurrentInstance().getProperty("xsp.save.xml.richtext"));
				if(!useRichText) {
					Item item = doc.replaceItemValue(xmlDoc.fieldName, s);
					item.setSummary(true);	// Do this afterwards so this is saved into the document
					return;
				}
			}catch(NotesException ne) {
			}

			// Get the unique RT item
			RichTextItem rti = doc.createRichTextItem(xmlDoc.fieldName);
			rti.appendText(s);
		}
	}
	
	/**
	 * getValue passes compact false, and saveXML passes true.
	 */
	private String xmlToString(XmlDocument xmlDoc, boolean compact) throws XMLException, IOException {
	   String s = DOMUtil.getXMLString(xmlDoc.document, compact, true);
       return s;
	}
	
	private void stringToXml(XmlDocument xmlDoc, String s) throws XMLException, IOException {
		// Empty input replaces the view with an empty DOM; otherwise the string is parsed into a
		// new DOM.
		if(StringUtil.isNotEmpty(s)) {
			org.w3c.dom.Document xml = DOMUtil.createDocument(s);
			xmlDoc.document = xml;
		}else{
			org.w3c.dom.Document xml = DOMUtil.createDocument();
			xmlDoc.document = xml;
		}
	}
}
