/*
 * Binds a page to one Domino document and handles opening, creating, saving and deleting it. Each
 * configurable property is read from its explicitly set field first, then from its value binding,
 * and otherwise is null or a default. readRequestParams can overwrite the database name, document
 * id, parent id and action from prefixed request parameters, and the database name passes through
 * a usage and whitelist check first. Once runtime properties exist, the database name and document
 * id come from a snapshot taken in initializeRuntimeProperties. doOpenDocument falls back to
 * doNewDocument for an empty or category id, and both return a DominoDocumentDataContainer that
 * save, delete and the state methods work with.
 */
package com.ibm.xsp.model.domino;

import com.ibm.commons.util.StringUtil;
import com.ibm.domino.napi.c.BackendBridge;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.acl.NoAccessSignal;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.AbstractDataSource;
import com.ibm.xsp.model.AbstractDocumentDataSource;
import com.ibm.xsp.model.DocDataSource;
import com.ibm.xsp.model.DocumentDataContainer;
import com.ibm.xsp.model.domino.wrapped.DominoDocument;

import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * Domino document datasource class. This class is used in the UI and define
 * the properties of a Domino document datasource.
 */

public class DominoDocumentData extends AbstractDocumentDataSource implements DocDataSource {

    public static final String    NEW_NOTE_ID = "000";

    /**
     * Explicitly set property values. A non-null field wins over the value binding of the same
     * name, and all of these except the database name are returned exactly as stored.
     */
    private String               _databaseName;
    private String               _documentId;
    private String               _action;
    private String               _parentId;
    private String               _formName;
    private String               _computeWithForm;
    private String               _concurrencyMode;
    private String               _saveLinksAs;
    private Boolean              _allowDeletedDocs;
    private String               _webQuerySaveAgent;
    
	/**
	 * Per-runtime snapshot of the database name and document id. After it is filled,
	 * getDatabaseName and getDocumentId return these values and stop re-evaluating fields or
	 * bindings.
	 */
	protected static class DocumentProperties extends AbstractDataSource.RuntimeProperties {
		private static final long serialVersionUID = 1L;
		String _computedDatabaseName;
		String _computedDocumentId;
	}
    
    @Override
	protected DocumentProperties getRuntimeProperties() {
    	// The cast holds because createRuntimeProperties below always builds a DocumentProperties.
    	return (DocumentProperties)super.getRuntimeProperties();
    }
    
	protected AbstractDataSource.RuntimeProperties createRuntimeProperties() {
    	return new DocumentProperties();
    }
    
	@Override
    protected void initializeRuntimeProperties(AbstractDataSource.RuntimeProperties rtProps) {
        super.initializeRuntimeProperties(rtProps);
        // we also initialize the database name & the document id
        DocumentProperties p = (DocumentProperties)rtProps;
        // The values are computed through the normal getters at this point, so any binding is
        // evaluated once here and the result is reused for the rest of the runtime.
        p._computedDatabaseName = getDatabaseName();
        p._computedDocumentId = getDocumentId();
    }

    
    // =======================================================================
    // Constructor
    // =======================================================================

    public DominoDocumentData() {
    }


    // =======================================================================
    // Interface
    // =======================================================================

    @Override
    @SuppressWarnings("deprecation")
    public void readRequestParams(FacesContext context, Map<String,Object> requestMap) {
        // Parameters are looked up under names built by prefixRequestParam, so two data sources
        // with different prefixes read different parameters.
        FacesContextEx contextEx = (FacesContextEx)context;
        
    	// skip parameters if needed
    	if(WhitelistUtil.isOptionIgnoreRequestParams(contextEx)) {
    		// no changes to params
    		return;
    	}
        
		// The database name parameter is applied only according to the usage mode from
		// WhitelistUtil. When it is accepted, it is stored as given, without the server prefixing
		// that setDatabaseName applies.
		String databaseName = (String) requestMap.get(prefixRequestParam("databaseName"));
		if(StringUtil.isNotEmpty(databaseName)) {
			int dbParamUsage = WhitelistUtil.getParamDatabaseNameUsage(contextEx);
			if(3==dbParamUsage) {
				// definitely no usage of the param
			}else if(4==dbParamUsage) {
				// definitely disallowed
				WhitelistUtil.handleParamDisallowed(contextEx,databaseName);
			}else if(2==dbParamUsage) {
				// unknown usage - use the param to get started
				_databaseName = databaseName;
			}else{
				// conditional usage - verified by whitelist
	            if(WhitelistUtil.isAllowedByWhitelist(contextEx, databaseName)) {
	    			_databaseName = databaseName;
	            }else{
	            	WhitelistUtil.handleParamDisallowByWhitelist(contextEx, databaseName);
	            }
			}
		}
		
        // The document id, parent id and action replace the configured values only when the
        // parameter is non-empty. An absent or empty parameter leaves the field, and so any value
        // binding fallback, untouched.
        String documentId = (String) requestMap.get(prefixRequestParam("documentId"));
        if (StringUtil.isNotEmpty(documentId)) {
            _documentId = documentId;
        }
        
        String parentId = (String) requestMap.get(prefixRequestParam("parentId"));
        if (StringUtil.isNotEmpty(parentId)) {
            _parentId = parentId;
        }
        
        String action = (String) requestMap.get(prefixRequestParam("action"));
        if (StringUtil.isNotEmpty(action)) {
            _action = action;
        }
    }
    
    // =======================================================================
    // Implementation of the DataSource SPI
    // ======================================================================= 

    @Override
    public Object getDataObject() {
        // Returns null when no container has been created yet, for example before the document is
        // opened.
        DominoDocumentDataContainer container = (DominoDocumentDataContainer) getDataContainer();
        return (container == null) ? null: container.getDocument();
    }
    
    // =======================================================================
    // Implementation of the DocDataSource SPI
    // ======================================================================= 

    public boolean isReadonly() {
        try{
            DominoDocument document = getDocument();
            // A missing document counts as read-only, and any failure while fetching it is
            // rethrown as a FacesExceptionEx.
            return document == null ? true : !document.isEditable();
        }catch (Exception exc) {
            throw new FacesExceptionEx(exc);
        }
    }

    /**
     * "currentDocument" is always exposed, and the var is added as a second name only when it
     * differs. For example, var "doc" gives {"currentDocument","doc"}, while an empty var gives
     * {"currentDocument"}.
     */
    public String[] getVars() {
        String var = getVar();
        if (StringUtil.isEmpty(var) || "currentDocument".equals(var)) {
            return new String[] { "currentDocument" };
        }else {
            return new String[] { "currentDocument", getVar() };
        }
    }

    public boolean isDocument(Object document) {
        // Compares by reference, so only the exact wrapper instance held by the container matches.
        if (getDocument()==document) {
            return true;
        }
        return false;
    }

    // =======================================================================
    // Internal support
    // =======================================================================

    private DominoDocument getDocument() {
        // Goes through the container's getDocument, which restores the backend document if it was
        // discarded at the end of an earlier request.
        DominoDocument _document = (DominoDocument)((DominoDocumentDataContainer)getDataContainer()).getDocument();
        return _document;
    }

    /**
     * The same lookup order is used by every property getter here: first the explicit field, then
     * the binding evaluated against the current FacesContext, and otherwise null.
     */
    public String getComputeWithForm() {
        if (_computeWithForm != null) {
            return _computeWithForm;
        }
        ValueBinding valueBinding = getValueBinding("computeWithForm");
        if (valueBinding != null) {
            return (String) valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    
    public void setAllowDeletedDocs(boolean allowDeletedDocs) {
        _allowDeletedDocs = allowDeletedDocs;
    }
    /**
     * Unlike the string getters, a binding that evaluates to null falls back to false, so the
     * method never returns null.
     */
    public boolean isAllowDeletedDocs() {
        if (_allowDeletedDocs != null) {
            return _allowDeletedDocs;
        }
        ValueBinding valueBinding = getValueBinding("allowDeletedDocs");
        if (valueBinding != null) {
            Boolean b = (Boolean)valueBinding.getValue(FacesContext.getCurrentInstance());
            if(null != b) {
            	return b;
            }
        }
        return false;
    }

    public void setComputeWithForm(String computeWithForm) {
        _computeWithForm = computeWithForm;
    }

    public String getConcurrencyMode() {
        if (_concurrencyMode != null) {
            return _concurrencyMode;
        }
        ValueBinding valueBinding = getValueBinding("concurrencyMode");
        if (valueBinding != null) {
            return (String) valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    
    public String getSaveLinksAs() {
        if (_saveLinksAs != null) {
            return _saveLinksAs;
        }
        ValueBinding valueBinding = getValueBinding("saveLinksAs");
        if (valueBinding != null) {
            return (String) valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }

    public void setSaveLinksAs(String saveLinksAs) {
        _saveLinksAs = saveLinksAs;
    }    

    public void setConcurrencyMode(String concurrencyMode) {
        _concurrencyMode = concurrencyMode;
    }

    public String getAction() {
        if (_action != null) {
            return _action;
        }
        ValueBinding valueBinding = getValueBinding("action");
        if (valueBinding != null) {
            return (String) valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }

    public void setAction(String action) {
        _action = action;
    }

    /**
     * A null or empty action means a new document, so a source with no action creates rather than
     * opens a document.
     */
    public String getEffectiveAction() {
        String action = getAction();
        if (StringUtil.isEmpty(action)) {
            return "newDocument";
        }
        return action;
    }
    
    @Override
    protected boolean isDataShared() {
    	// The exact "newDocument" action is never shared. Every other action defers to the base
    	// class decision.
    	String action = getEffectiveAction();
    	if(action.equals("newDocument")) {
	    	return false;
    	}
    	return super.isDataShared();
    }

    @Override
    protected String composeUniqueId() {
        // Builds the key used as the container's unique id. For example, prefix "p", database
        // "a.nsf" and id "12AB" give "NotesDocument|p|a.nsf|12AB", while no prefix gives
        // "NotesDocument||a.nsf|12AB".
        StringBuilder sb = new StringBuilder();
        sb.append("NotesDocument|"); //$NON-NLS-1$
        String prefix = getRequestParamPrefix();
        if (!StringUtil.isEmpty(prefix)) {
            sb.append(prefix);
        }
        String dbName = getDatabaseName();
        if (!StringUtil.isEmpty(dbName)) {
            sb.append('|');
            sb.append(dbName);
        }
        String docId = getDocumentId();
        if (!StringUtil.isEmpty(docId)) {
            sb.append('|');
            sb.append(docId);
        }
        return sb.toString();
    }
    
    
    
    public String getDocumentId() {
        // Quickly return the cached value if any...
        if(hasRuntimeProperties()) {
        	// Once runtime properties exist, the snapshot is returned even when it is null, and
        	// later field changes are not seen.
        	return getRuntimeProperties()._computedDocumentId;
        }
        
        if (_documentId != null) {
            return _documentId;
        }
        ValueBinding valueBinding = getValueBinding("documentId");
        if (valueBinding != null) {
            return (String) valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }

    public void setDocumentId(String documentId) {
        _documentId = documentId;
    }

    private Database openDatabase() throws NotesException {
        // May return null. Otherwise the database is flagged so the backend bridge does not
        // recycle it together with its parent session.
        Database db = DominoUtils.openDatabaseByName(getDatabaseName());
        // Prevent the notes objects to be recycled...
        if(db!=null) {
        	BackendBridge.setNoRecycle(db.getParent(),db,true);
        }
        return db;
    }

    public DocumentDataContainer doNewDocument(FacesContext context) throws FacesExceptionEx {
        DominoDocument _document = null;
        try {
            Database db = openDatabase();
            
            // if we're running on a server, ensure that the current user
            // has the right to create new documents
            if (!StringUtil.isEmpty(DominoUtils.getCurrentDatabase().getServer())) {
                String userName = DominoUtils.getCurrentSession().getEffectiveUserName();
                int accessPrivileges = db.queryAccessPrivileges(userName);
                // Creation is refused only when both tested privilege bits are clear, and the
                // resulting NoAccessSignal carries the localized "unable to create" message.
                if ((accessPrivileges & 1) == 0 
                        &&  (accessPrivileges & 0x80) == 0) {
                    throw new NoAccessSignal(StringUtil.format(getUnableToCreateNewDocErr()));
                }
            }
            
            String parentId = getParentId();
            // The parent id, form, compute mode, concurrency mode, deleted-docs flag, link format
            // and save agent are all resolved here through the getters, so bindings are evaluated
            // at creation time.
            _document = DominoDocument.wrap(getDatabaseName(), db, parentId, 
                    getFormName(), getComputeWithForm(), getConcurrencyMode(), 
                    isAllowDeletedDocs(), getSaveLinksAs(), getWebQuerySaveAgent());
        } catch (Exception e) {
            throw new FacesExceptionEx(getUnableToCreateNewDocErr(), e); 
        }

        return new DominoDocumentDataContainer(getBeanId(), getUniqueId(), _document);
    }

    private String getUnableToCreateNewDocErr() {
		return ResourceHandler.getString("DominoDocumentData.Unabletocreatenewdocument");	}
    
    public DocumentDataContainer doOpenDocument(FacesContext context) throws FacesExceptionEx {
        DominoDocument _document = null;
        try{
            // A category id is blanked so that it takes the new-document path below, just like a
            // missing id.
            String id = getDocumentId();
            
            // Documents have Note ID, category have their category name
            if(DominoUtils.isCategoryId(id)){
                id = "";
            }
            
            // This is an exception here, there is no current document and we just want to create
            // a new document...
            if( StringUtil.isEmpty(id) ) {
                return doNewDocument(context);
            }

            Database db = openDatabase();
            boolean allowDeletedDocs = isAllowDeletedDocs();
            // The deleted-docs flag is read once and passed to both the lookup and the wrapper so
            // they agree.
            Document doc = DominoUtils.getDocumentById(db, id, allowDeletedDocs);
            
            // Prevent the document from being recycled
            if(doc!=null) {
            	BackendBridge.setNoRecycle(doc.getParentDatabase().getParent(),doc,true);
            }

            _document = DominoDocument.wrap(getDatabaseName(), doc, getComputeWithForm(), 
                    getConcurrencyMode(), allowDeletedDocs, getSaveLinksAs(), getWebQuerySaveAgent());
            
            // And set the readonly state
            // Note that XPage is defaulting the state to "readonly" when the param is not defined.
            String action = getEffectiveAction();
            // Only the exact action "editDocument" makes the document editable. "openDocument",
            // any other value and the default all leave it read-only.
            boolean editable = "editDocument".equals(action);
            _document.setEditable(editable);
            return new DominoDocumentDataContainer(getBeanId(), getUniqueId(), _document);
        }catch (Exception ne) {
            // Every failure, including one from the new-document fallback, is reported under the
            // single "could not open" message with the cause attached.
            throw new FacesExceptionEx(ResourceHandler.getString("DominoDocumentData.Couldnotopenthedocument"), ne);
        }
    }

    @Override
	public void doDeleteDocument(FacesContext context, Object document) throws FacesExceptionEx {
        // Accepts either a container, which is unwrapped to its DominoDocument, or a
        // DominoDocument itself. Anything else, including null, is rejected with a localized
        // message.
        if (document == null) {
            String msg = ResourceHandler.getString("DominoDocumentData.Couldnotdeletedocument");
            throw new FacesExceptionEx(msg);
        }
        if (document instanceof DominoDocumentDataContainer) {
            DominoDocumentDataContainer dddc = (DominoDocumentDataContainer)document;
            document = dddc.getDocument();
        }
        if (!(document instanceof DominoDocument)) {
            String msg = ResourceHandler.getString("DominoDocumentData.Couldnotdeleteanunknowntypeofdocu");
            msg = StringUtil.format(msg, document.toString());
            throw new FacesExceptionEx(msg);
        }
        DominoDocument doc = (DominoDocument) document;
        try {
            // Removes the backend note with remove(true). A NotesException is reported with the
            // document id and rethrown as a FacesExceptionEx.
            doc.getDocument().remove(true);
        } catch (NotesException ne) {
            String message = ResourceHandler.getString("DominoDocumentData.Couldnotdeletegivendocument");
            message = StringUtil.format(message, doc.getDocumentId(),ne);
            throw new FacesExceptionEx(message, ne);
        }
    }

    @Override
	public boolean doSaveDocument(FacesContext context, Object document) throws FacesExceptionEx {
        // Uses the same unwrapping and type rules as doDeleteDocument.
        if (document == null) {
        	String msg = ResourceHandler.getString("DominoDocumentData.Couldnotsaveanulldocument");
            throw new FacesExceptionEx(msg);
        }
        if (document instanceof DominoDocumentDataContainer) {
            DominoDocumentDataContainer dddc = (DominoDocumentDataContainer)document;
            document = dddc.getDocument();
        }        
        if (!(document instanceof DominoDocument)) {
            String msg = ResourceHandler.getString("DominoDocumentData.Couldnotsaveanunknowntypeofdocume");
            msg = StringUtil.format(msg, document.toString());
            throw new FacesExceptionEx(msg);
        }
        DominoDocument doc = (DominoDocument) document;
        try {
            // Returns the wrapper's own save result, and only a NotesException is translated into
            // a FacesExceptionEx.
            return doc.save();
        }catch(NotesException ne) {
        	String message = ResourceHandler.getString("DominoDocumentData.Couldnotsavegivendocument"); 
            message = StringUtil.format(message, doc.getDocumentId(),ne);
            throw new FacesExceptionEx(message, ne);
        }
    }

    @Override
	public void doComputeDocument(FacesContext context, Object document) throws FacesExceptionEx {
    }
    
	@Override
	public boolean isReadOnly(Object document){
        // Expects a DominoDocument. Any other type fails with a ClassCastException rather than
        // being treated as read-only.
        return !((DominoDocument) document).isEditable();
    }

    public boolean isNewDocument(FacesContext context) {
        String action = getEffectiveAction();
        // Compares ignoring case, whereas isDataShared compares "newDocument" exactly.
        return "newDocument".equalsIgnoreCase(action);
    }

    public String getParentId() {
        if (_parentId != null) {
            return _parentId;
        }
        ValueBinding valueBinding = getValueBinding("parentId");
        if (valueBinding != null) {
            return (String) valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    public void setParentId(String parentId) {
        _parentId = parentId;
    }

    /**
     * Uses the same snapshot-first rule as getDocumentId.
     */
    public String getDatabaseName() {
        // Quickly return the cached value if any...
        if(hasRuntimeProperties()) {
        	return getRuntimeProperties()._computedDatabaseName;
        }
        if (_databaseName != null) {
            return _databaseName;
        }
        ValueBinding valueBinding = getValueBinding("databaseName");
        if (valueBinding != null) {
            String computedDatabaseName = (String) valueBinding.getValue(FacesContext.getCurrentInstance());
            // A bound value is passed through prefixServerToDatabaseName on every evaluation, and
            // the explicit field already holds the prefixed form from the setter.
            return DominoUtils.prefixServerToDatabaseName(computedDatabaseName);
        }
        return null;
    }
    
    public void setDatabaseName(String databaseName) {
        _databaseName = DominoUtils.prefixServerToDatabaseName(databaseName);
    }
    
    public String getFormName() {
        if (_formName != null) {
            return _formName;
        }
        ValueBinding valueBinding = getValueBinding("formName");
        if (valueBinding != null) {
            return (String) valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    
    public void setFormName(String formName) {
        _formName = formName;
    }

    public String getWebQuerySaveAgent() {
        if (_webQuerySaveAgent != null) {
            return _webQuerySaveAgent;
        }
        ValueBinding valueBinding = getValueBinding("webQuerySaveAgent");
        if (valueBinding != null) {
            return (String) valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    
    public void setWebQuerySaveAgent(String agentName) {
        _webQuerySaveAgent = agentName;
    }
    
    //
    // State management
    //
    @Override
    public Object saveState(FacesContext context) {
        // Check if this source is transient
        if(isTransient()) {
            return null;
        }
        // Base state goes in slot 0 and the fields go in slots 1 to 10. restoreState reads the
        // same indexes, so the two methods must change together. A transient source saves null.
        Object[] state = new Object[12];
        state[ 0] = super.saveState(context);
        state[ 1] = _documentId;
        state[ 2] = _action;
        state[ 3] = _parentId;
        state[ 4] = _formName;
        state[ 5] = _databaseName;
        state[ 6] = _computeWithForm;
        state[ 7] = _concurrencyMode;
        state[ 8] = _allowDeletedDocs;
        state[ 9] = _saveLinksAs;
        state[10] = _webQuerySaveAgent;
        return state; 
    }

    @Override
    public void restoreState(FacesContext context, Object state) {
        Object[] values = (Object[]) state;
        // Reads fields by the same slot positions that saveState writes, so the order here must
        // match exactly.
        super.restoreState(context, values[0]);
        _documentId         = (String) values[1];
        _action             = (String) values[2];
        _parentId           = (String) values[3];
        _formName           = (String) values[4];
        _databaseName       = (String) values[5]; 
        _computeWithForm    = (String) values[6];
        _concurrencyMode    = (String) values[7];
        _allowDeletedDocs   = (Boolean)values[8];
        _saveLinksAs        = (String) values[9];
        _webQuerySaveAgent  = (String) values[10];
    }
}
