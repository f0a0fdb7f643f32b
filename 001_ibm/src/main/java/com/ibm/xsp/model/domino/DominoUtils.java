package com.ibm.xsp.model.domino;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.domino.napi.NotesNote;
import com.ibm.designer.domino.napi.NotesSession;
import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.BackendBridge;
import com.ibm.domino.napi.c.C;
import com.ibm.domino.napi.c.Os;
import com.ibm.domino.napi.c.html.HtmlConverter;
import com.ibm.domino.napi.c.html.HtmlReferenceData;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.domino.xsp.module.nsf.SessionCloner;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.acl.NoAccessSignal;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.util.FacesUtil;

import java.util.Vector;

import javax.faces.context.FacesContext;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Form;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewColumn;
import lotus.domino.ViewEntry;

/**
 * Utility routines used by the database objects.
 *
 */
public class DominoUtils {
	// Separator between server and database name, e.g. server!!test.nsf
	public static String SERVER_DB_DELIMITER = "!!";
	/**
	 * These are indices into the array returned by getDbNameParts.
	 */
	public static final int SERVER_SLOT = 0;
	public static final int DB_SLOT     = 1;
	
	public static final short FIND_PARTIAL = 1; 
	public static final short FIND_CASE_INSENSITIVE = 2;
	public static final short FIND_RETURN_DWORD = 4;
	public static final short FIND_ACCENT_INSENSITIVE = 8;
	public static final short FIND_UPDATE_IF_NOT_FOUND = 32;
	public static final short FIND_LESS_THAN = 0x0040;
	public static final short FIND_FIRST_EQUAL = 0x0000;
	public static final short FIND_LAST_EQUAL = 0x0080;
	public static final short FIND_GREATER_THAN = 0x00C0;
	public static final short FIND_EQUAL = 0x0800;
	/**
	 * FIND_FIRST_EQUAL is zero, so it adds no bits. LESS_THAN | LAST_EQUAL equals GREATER_THAN
	 * (0x00C0), so those three share bits.
	 */
	public static final short FIND_COMPARE_MASK = (FIND_FIRST_EQUAL | FIND_LAST_EQUAL | FIND_LESS_THAN | FIND_GREATER_THAN | FIND_EQUAL);
	public static final short FIND_RANGE_OVERLAP = 256;
	public static final short FIND_RETURN_ANY_NON_CATEGORY_MATCH = 512;
	public static final short FIND_NONCATEGORY_ONLY = 1024;

	static{
		// Load the C library for any other JNI calls we have to make.
		C.initLibrary(""); //$NON-NLS-1$
	}

	// ===================================================================================
	// Faces Context Support
	// ===================================================================================

	public static Session getCurrentSession() {
    	return getCurrentSession(FacesContext.getCurrentInstance());
    }
	
	public static Database getCurrentDatabase() {
    	return getCurrentDatabase(FacesContext.getCurrentInstance());
    }

	public static boolean isCurrentDatabase(Database db) {
    	Database currentDatabase = getCurrentDatabase(FacesContext.getCurrentInstance());
    	// Equality is decided by Database.equals. A missing current database throws here rather
    	// than returning false.
    	return currentDatabase.equals(db);
    }

    public static Session getCurrentSession(FacesContext context) {
    	// The session is always in the request map
    	String name = "session"; //$NON-NLS-1$
        // This returns null when the request map has no "session" entry. doOpenDatabase checks for
        // that.
        Session session = (Session)
                FacesUtil.resolveRequestMapVariable(context, name);
        return session;
    }

    public static Database getCurrentDatabase(FacesContext context) {
    	// The database is always in the request map
    	String name = "database"; //$NON-NLS-1$
        Database database = (Database)
                FacesUtil.resolveRequestMapVariable(context, name);
        return database;
    }
	
	// ===================================================================================
	// Database Open Support
	// ===================================================================================
    
    public static String prefixServerToDatabaseName(String dbName){
    	// On other platforms the name is returned unchanged.
    	if(StringUtil.isNotEmpty(dbName) && Platform.getInstance().isPlatform("Notes")){ //$NON-NLS-1$
    		// The database path may not include the server name
    		// We need to prefix it with the server of the current module
	    	String modName = NotesContext.getCurrent().getModule().getModuleName();
	    	if(StringUtil.isNotEmpty(modName)){
				// The prefix is added only when the module name carries a server and dbName does
				// not. Example: module "srv!!app.nsf" with dbName "other.nsf" gives
				// "srv!!other.nsf".
				if(modName.indexOf("!!") != -1 && dbName.indexOf("!!") == -1){ //$NON-NLS-1$ //$NON-NLS-2$
					String serverName = modName.substring(0,modName.indexOf("!!")); //$NON-NLS-1$
					return serverName + "!!" + dbName; //$NON-NLS-1$
				}
	    	}
    	}

    	return dbName;
    }    

	public static Database openDatabase() throws NotesException {
		return openDatabaseByName(null);
	}

	public static Database openDatabaseByName(String dbName) throws NotesException {
		try {
			Database database = null;
			
			// A replica ID in the database part, e.g. "srv!!0123456789ABCDEF", is tried first. If
			// openByReplicaID finds nothing, it returns null and the name is opened again as a
			// path.
			if (hasReplicaID(dbName)) {
				database = openDatabaseByReplicaID(dbName);
			}
			if (database != null) {
				return database;
			}
			return doOpenDatabase(dbName);
		} catch (Exception e) {
			if (e instanceof NotesException) {
				NotesException ex = (NotesException) e;
				// Check if this is a ACL access problem
				if (4060 == ex.id) {
					throw new NoAccessSignal(ex, dbName);
				}
			}
			String summary = StringUtil.format(ResourceHandler
					.getString("DocDBUtils.Unabletoopendatabase0"), //$NON-NLS-1$
					dbName);
			throw new FacesExceptionEx(summary, e);
		}
	}

	public static Database openDatabaseByName(Session session, String dbName) throws NotesException {
		try {
			Database database = null;
			
			// Same order as the no-session variant: replica ID first, then the path through the
			// given session.
			if (hasReplicaID(dbName)) {
				database = openDatabaseByReplicaID(session, dbName);
			}
			if (database != null) {
				return database;
			}
			return doOpenDatabase(session, dbName);
		} catch (Exception e) {
			if (e instanceof NotesException) {
				NotesException ex = (NotesException) e;
				// Check if this is a ACL access problem
				if (4060 == ex.id) {
					throw new NoAccessSignal(ex, dbName);
				}
			}
			String summary = StringUtil.format(ResourceHandler
					.getString("DocDBUtils.Unabletoopendatabase0"), //$NON-NLS-1$
					dbName);
			throw new FacesExceptionEx(summary, e);
		}
	}
	
	private static Database doOpenDatabase(String databaseName) throws NotesException {
		Session session = getCurrentSession();
		if( null == session ) {
			String summary =  ResourceHandler.getString("DominoUtils.SessionNotAvailable");
			throw new FacesExceptionEx(summary);
		}
		if(StringUtil.isEmpty(databaseName)){
			// If null or empty return the current database
			return getCurrentDatabase();
		}	
		// A name without a server opens on the local server.
		Database db = session.getDatabase(getServerPart(databaseName), getDbPart(databaseName));
		if (!db.isOpen()) {
			String summary =  StringUtil.format(ResourceHandler.getString("DominoUtils.Database0cannotbeopened"),  databaseName );
			throw new FacesExceptionEx(summary);
		}
		return db;
	}

	/**
	 * No null check is made, so the caller must pass a live session. An empty name still returns
	 * the request's current database rather than one from this session.
	 */
	private static Database doOpenDatabase(Session session, String databaseName) throws NotesException {
		if(StringUtil.isEmpty(databaseName)){
			// If null or empty return the current database
			return getCurrentDatabase();
		}	
		Database db = session.getDatabase(getServerPart(databaseName), getDbPart(databaseName));
		if (!db.isOpen()) {
			String msg = StringUtil.format(ResourceHandler.getString("DominoUtils.Database0cannotbeopened"),  StringUtil.isNotEmpty(databaseName)?databaseName:"null" );
			throw new FacesExceptionEx(msg);
		}
		return db;
	}

	public static Session openSession() {
		return getCurrentSession();
	}
		
	public static Database openDatabaseByReplicaID (String dbString) throws NotesException {
		try {
			Session session = getCurrentSession();
			// getDatabase(null, null) gives an unopened Database object that openByReplicaID then
			// binds to the replica. A false result means no match was found, not an error.
			Database database = session.getDatabase(null, null);
			String[] parts = DominoUtils.getDbNameParts(dbString);
			if (!database.openByReplicaID(parts[SERVER_SLOT], DominoUtils.normalizeReplicaID(parts[DB_SLOT]))) {
				return null;
			}
			return database;
		} catch (Exception e) {
			if (e instanceof NotesException) {
				NotesException ex = (NotesException) e;
				// Check if this is a ACL access problem
				if (4060 == ex.id) {
					throw new NoAccessSignal(ex, dbString);
				}
			}
			String summary =  StringUtil.format(ResourceHandler.getString("DocDBUtils.Unabletoopendatabase0"),  StringUtil.isNotEmpty(dbString)?dbString:"null" );
			throw new FacesExceptionEx(summary,e);
		}

	}

	public static Database openDatabaseByReplicaID (Session session, String dbString) throws NotesException {
		try {
			Database database = session.getDatabase(null, null);
			String[] parts = DominoUtils.getDbNameParts(dbString);
			if (!database.openByReplicaID(parts[SERVER_SLOT], DominoUtils.normalizeReplicaID(parts[DB_SLOT]))) {
				return null;
			}
			return database;
		} catch (Exception e) {
			if (e instanceof NotesException) {
				NotesException ex = (NotesException) e;
				// Check if this is a ACL access problem
				if (4060 == ex.id) {
					throw new NoAccessSignal(ex, dbString);
				}
			}
			String summary =  StringUtil.format(ResourceHandler.getString("DocDBUtils.Unabletoopendatabase0"),  StringUtil.isNotEmpty(dbString)?dbString:"null" );
			throw new FacesExceptionEx(summary,e);
		}

	}

	// Replica ID utilities
	public static boolean isReplicaID(String replicaID) {
		// 16 digits in hex
		replicaID = DominoUtils.normalizeReplicaID(replicaID);
		if (replicaID != null) {
			// Indexing up to 16 cannot overrun, because normalizeReplicaID returns either null or
			// exactly 16 characters. Lowercase input was already upper-cased, so only upper-case
			// digits are listed here.
			for (int i = 0; i < 16; i++) {
				if ("0123456789ABCDEF".indexOf(replicaID.charAt(i)) < 0) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public static boolean hasReplicaID(String replicaID) {
		if (StringUtil.isNotEmpty(replicaID)) {
			String dbPart = getDbPart(replicaID);
			return isReplicaID(dbPart);
		}
		return false;
	}

	public static String normalizeReplicaID(String replicaID) {
		if (StringUtil.isNotEmpty(replicaID)) {
			// Accepts the colon form "01234567:89ABCDEF" (17 characters, colon at index 8) and
			// joins it to 16 characters. Any other length gives null. Lowercase hex passes because
			// the result is upper-cased before isReplicaID checks it.
			if (replicaID.indexOf(':') == 8 && replicaID.length() == 17) {
				replicaID = replicaID.substring(0, 8) + replicaID.substring(9, 17);
			}
			if (replicaID.length() == 16) {
				return replicaID.toUpperCase();
			}
		}
		return null;
	}
	
	private static String getServerPart(String dbString) {
		// The delimiter must come after at least one character. "!!app.nsf" therefore has no
		// server part and is opened locally.
		if (StringUtil.isNotEmpty(dbString) && dbString.indexOf(SERVER_DB_DELIMITER) > 0) {
			String[] token = StringUtil.splitString(dbString, SERVER_DB_DELIMITER, true);
			return token[SERVER_SLOT];
		}
		return null;
	}

	private static String getDbPart (String dbString) {
		if (StringUtil.isNotEmpty(dbString)) {
			if (dbString.indexOf(SERVER_DB_DELIMITER) == -1) {
				return dbString;
			}
			String[] token = StringUtil.splitString(dbString, SERVER_DB_DELIMITER, true);
			// More than one delimiter gives more than two tokens, so the result is null.
			// hasReplicaID then reports false for such names.
			if (token.length == 2) {
				return token[DB_SLOT];
			}
		}
		return null;
	}

	public static String[] getDbNameParts(String dbString) {
		if (StringUtil.isNotEmpty(dbString)) {
			if (dbString.indexOf(SERVER_DB_DELIMITER) == -1) {
				// The server slot stays null, which openByReplicaID takes as the local server.
				String[] token = new String[2];
				token[DB_SLOT] = dbString;
				return token;
			}

			String[] token = StringUtil.splitString(dbString, SERVER_DB_DELIMITER, true);
			if (token.length == 2) {
				return token;
			}
		}
		// Empty or malformed input gives a zero-length array. Indexing it throws, and the
		// openDatabaseByReplicaID callers turn that into a FacesExceptionEx. Through
		// openDatabaseByName, only names that passed hasReplicaID get here.
		return StringUtil.EMPTY_STRING_ARRAY;
	}
	
	// =================================================================================
	// Retrieve Document by Id
	// =================================================================================

	public static boolean isUNID(String id) {
		// This checks the length only, not whether the characters are hex. A null id throws here.
		boolean unid = id.length() == 32;
		return unid;
	}
	
	// Quick test for category IDs which always start "8" in distributed ID mode.
	// N.B. View keys could also contain category data.
	public static boolean isCategoryId(String id) {
		// Exactly 8 characters with a leading '8'. An ID like "80000004" is treated as a category.
		if( StringUtil.isNotEmpty(id) && id.length() == 8 && id.charAt(0)=='8' ) {
			return true;
		}
		return false;
	}
	
    public static Document getDocumentById(Database db, String id)
            throws NotesException {
    	if( isUNID(id) ) {
    		return db.getDocumentByUNID(id);
    	}
        return db.getDocumentByID(id);
    }

    public static Document getDocumentById(Database db, String id, boolean allowDeletedDocuments)
			throws NotesException {
    	// If deleted, make sure the temporary flag is set in the database
		boolean b = false;
    	// The previous soft-delete flag is restored in finally, even when the lookup throws. The
    	// database is not left permanently allowing soft-deleted documents.
    	if(allowDeletedDocuments) {
    		b = db.isAllowOpenSoftDeleted();
        	try {
        		db.setAllowOpenSoftDeleted(allowDeletedDocuments);
        		return getDocumentById(db,id);
        	} finally {
        		db.setAllowOpenSoftDeleted(b);
        	}
    	}
    	return getDocumentById(db,id);
    }

    // =================================================================================
	// Compute Form
	// =================================================================================

	/**
	 * Delegates ComputeWithForm to the NSF context.
	 */
	public static boolean computeWithForm(Document doc, boolean doDataTypes, boolean raiseError) throws NotesException
	{
		return NotesContext.backDoorComputeWithForm(doc, doDataTypes, raiseError);
	}
	
	/**
	 * Delegates ComputeWithFormEx to the NSF context.
	 */
	public static boolean computeWithFormEx(Document doc, Form form, boolean doDataTypes, boolean raiseError) throws NotesException
	{
		return NotesContext.backDoorComputeWithFormEx(doc, form, doDataTypes, raiseError);
	}
	
	public static String getXPagesForDocument(Document doc) throws NotesException {
		
		try {
			NotesContext notesCtx = NotesContext.getCurrent();
			
			NotesDatabase db;
			
			NotesDatabase newDB = null;
	
			Database docDB = doc.getParentDatabase();
			Database checkDB = notesCtx.getCurrentDatabase();
	
			// This is reference identity. Separate objects for the same file are caught by the
			// path comparison below, which ignores case.
			if( docDB == checkDB ) {
				db = notesCtx.getNotesDatabase();
			} else {
				if (StringUtil.equals(docDB.getServer(), notesCtx.getCurrentSession().getServerName())) {
					// Different database object on the same server: check whether it is the same file
					boolean sameDbInstance = false;
					if (checkDB != null) {
						sameDbInstance = getFilePath(checkDB).equalsIgnoreCase(getFilePath(docDB));
					}
					if (sameDbInstance) {
						db = notesCtx.getNotesDatabase();
					} else {
						NotesSession session = notesCtx.getNotesSession();
						db = newDB = session.getDatabase(getFilePath(docDB));
					}
				} else {
					NotesSession session = notesCtx.getNotesSession();
					db = newDB = session.getDatabase( docDB.getServer(),getFilePath(docDB));
				}
			}
			
			String form = doc.getItemValueString("form");
			// Make sure database is open
			try {
				// Only a database opened here is opened and later recycled. The context's own
				// NotesDatabase belongs to the context and must not be recycled.
				if(newDB!= null){
					newDB.open();
				}
				boolean knowFormName = StringUtil.isNotEmpty(form);
				
				// Without a form name, use the default form
				int hForm = knowFormName? db.findForm(form): db.getSpecialNoteID(3);
											
				// A zero note ID means no form was found. The $XPageAlt and title lookups are
				// skipped, and form stays as read from the document.
				if( hForm != 0 ) {
					NotesNote note = db.openNote(hForm,0);
					try {
						try {
							// An XPage named on the form takes precedence over every form-name
							// mapping below, including the application property.
							String xpage = note.getItemValueAsString("$XPageAlt"); //$NON-NLS-1$
							if(StringUtil.isNotEmpty(xpage)){
								return normalizeName(xpage);
							}
						} catch( NotesAPIException e ) {
							// ignore
						}
						if(!knowFormName) {
							// Fall back to the form title
							try {
								form = note.getItemValueAsString("$Title"); //$NON-NLS-1$
								if( form != null ) {
									// The title is cut at the first '|', then ',', then ';', and
									// trimmed at each step. Example: "Main Form | main, m" gives
									// "Main Form".
									int delimiterIndex = form.indexOf('|');
									if(delimiterIndex != -1) {
										form = form.substring(0, delimiterIndex).trim();
									}
									delimiterIndex = form.indexOf(',');
									if(delimiterIndex != -1) {
										form = form.substring(0, delimiterIndex).trim();
									}
									delimiterIndex = form.indexOf(';');
									if(delimiterIndex != -1) {
										form = form.substring(0, delimiterIndex).trim();
									}
								}
							} catch( NotesAPIException e ) {
								// unlikely
							}
						}
					} finally {
						note.recycle();
					}
					}
				} finally {
					if(newDB!=null){
						newDB.recycle();
					}
				}
	
				// Handle the cases of properties
				String pForm = ApplicationEx.getInstance().getProperty("xsp.domino.form.xpage."+form.toLowerCase(), null); //$NON-NLS-1$
				if(StringUtil.isNotEmpty(pForm)){
					form = pForm;
				}
				
				if(!StringUtil.isNotEmpty(form))
				{
					String msg = StringUtil.format(ResourceHandler.getString("DominoUtils.Thedocumentid0database1ismissinga"),doc.getNoteID(),doc.getParentDatabase().getFileName());
					throw new FacesExceptionEx(msg);
				}
	
			// Example: form "Main" gives "/Main.xsp". The name is not passed through
			// normalizeName, so no check is made for an existing extension.
			return "/"+form + ".xsp"; //$NON-NLS-1$ //$NON-NLS-2$
		} catch( NotesException ex ) {
			throw new FacesExceptionEx(ResourceHandler.getString("DominoUtils.Errorwhilecomputingdocumentform"),ex); //$NON-NLS-1$				
		} catch( NotesAPIException ex ) {
			throw new FacesExceptionEx(ResourceHandler.getString("DominoUtils.Errorwhilecomputingdocumentform.1"),ex); //$NON-NLS-1$				
		}
	}
	
	/**
	 * Example: "page" gives "/page.xsp", while "/a.xsp" is returned unchanged.
	 */
	private static String normalizeName(String name){
		if(!name.startsWith("/")){ //$NON-NLS-1$
			name = "/" + name; //$NON-NLS-1$
		}
		if(!name.endsWith(".xsp")){ //$NON-NLS-1$
			name = name + ".xsp"; //$NON-NLS-1$
		}
		return name;
	}

    // =================================================================================
	// Column position
	// =================================================================================
    public static ViewColumn findColumnPosition(Vector<ViewColumn> viewColumns, String name) throws NotesException {
        if(StringUtil.isEmpty(name)) {
            return null;
        }
        int count = viewColumns.size();

        // First, check with item name
        for( int i=0; i<count; i++ ) {
            String s = viewColumns.get(i).getItemName();
            if( StringUtil.equalsIgnoreCase(s, name) ) {
                return viewColumns.get(i);
            }
        }
        // Then, with title... This is in line with ViewEntry.getColumnValues()
        for( int i=0; i<count; i++ ) {
            String s = viewColumns.get(i).getTitle();
            if( StringUtil.equalsIgnoreCase(s, name) ) {
                return viewColumns.get(i);
            }
        }
        return null;
    }

     // =============================================================================
    // ============ Advanced ID Utils ================
    // =============================================================================

	private static boolean isDriveLetter(String segment) {
		if((StringUtil.isEmpty(segment))|| (segment.length() < 2)) {
			return false;
		}
		
		boolean isAlpha = false;
		segment = segment.toUpperCase();		
		int firstChar = segment.charAt(0);
		if((firstChar >= 'A') &&  (firstChar <= 'Z')) {
			isAlpha = true;
		}
		if(isAlpha)	{
			if(segment.charAt(1) == ':'){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isDBSegment(String seg) {
			// truncate at a query string if there is one
			String tmp = seg;
			if(tmp.indexOf("?")!=-1){
				tmp = tmp.substring(0, tmp.indexOf("?"));
			}
			// For the first case in this fct, we will assume that it's a wanted db, for now - eg c:\tmp\app.nsf
			if(!isDriveLetter(tmp) && tmp.indexOf(":")!=-1){
				tmp = tmp.substring(0, tmp.indexOf(":"));
			}
			String tmp2 = tmp;
			if(tmp2.startsWith("__")){
				// strip the leading "__" prefix
				tmp2 = tmp2.substring(2);
			}
			// Example: "__0123456789ABCDEF.nsf" strips to 16 hex digits and counts as a database
			// segment. Any other name needs the .nsf suffix.
			if(tmp2.toLowerCase().endsWith(".nsf")){
				tmp2 = tmp2.substring(0, tmp2.length() - 4);
			}
			if(tmp2.length()==16) { // test if it's a a HEX string
				boolean validHex = true;
				for( int i = 0; i < tmp2.length() ; i++ ) {
					char ch = tmp2.charAt(i);
					if( Character.isDigit(ch) || ('a' <= ch && ch <= 'f') || ('A' <= ch && ch <= 'F') ) {
						continue;
					}
					validHex = false;
					break;
				}	
				if(validHex) {
					return true; // it's a HEX after all
				}
			}
			// This uses tmp, the name before the "__" strip.
			if(tmp.toLowerCase().endsWith(".nsf")){
				return true;
			}
			return false;		
		}

	/**
	 *  Returns a file path usable by the client to open the NSF. If the database
	 *  is not accessible on the file system, the filename e.g. "/mail.nsf" is returned
	 */
	public static String getFilePath(Database db) throws NotesException {
		
		// The data directory is read from the session environment and is expected without a
		// trailing separator.
		String dataDir = db.getParent().getEnvironmentString("Directory",true);	// The Directory variable should return the path without slash. //$NON-NLS-1$
		String filePath = db.getFilePath();
		if(StringUtil.isNotEmpty(dataDir)){
			if(filePath.startsWith(dataDir)){
				// The +1 skips the separator after the data directory. Example: dataDir "C:\data"
				// with path "C:\data\mail\a.nsf" gives "mail\a.nsf".
				return filePath.substring(dataDir.length()+1);
			}else{
				// TODO this is not completely correct: the database may not be in the internal Notes Data Dir
				return filePath;
			}
		}else{
			// No data dir: probably remote so we get the i.e. "mail.nsf"
			return db.getFileName();	
		}
	}

	/*
	 * This will return the dbPathname based on the replicaID and server name
	 */	
	public static String getDbNameByReplicaID(String serverName, String repId) {
		Database db = null;
		String dbName = null;
		Session session = null;
		// Thread initialisation is paired with stermThread in finally, so every exit path
		// terminates the thread. The session created here is recycled there as well.
		NotesThread.sinitThread();
		try {
			session = NotesFactory.createSession();
			db = session.getDatabase(null, null);
			if (db.openByReplicaID(serverName, repId)) {
				// For a server replica the path is returned as the server reports it. Only local
				// databases are made relative to the data directory.
				if(StringUtil.isNotEmpty(serverName)){
					dbName = db.getFilePath(); 
				}else{
					String dataDir = session.getEnvironmentString("Directory",true);	// The Directory variable should return the path without slash. //$NON-NLS-1$
					String filePath = db.getFilePath();
					if(StringUtil.isNotEmpty(dataDir)){
						if(filePath.startsWith(dataDir)){
							dbName = filePath.substring(dataDir.length()+1);
						}else{
							// TODO this is not completely correct: the database may not be in the internal Notes Data Dir
							dbName = filePath;
						}
					}else{
						dbName = db.getFileName();				
					}
				}
			}
		} catch (NotesException ne) {
			// On a Notes error whatever dbName holds is returned, normally null. The finally block
			// still recycles and terminates the thread.
			return dbName;
		}
		finally {
			if (session != null){
				try {
					session.recycle();
				} catch (NotesException e) {
				}
			}
			if (db != null){
				try {
					db.recycle();
				} catch (NotesException e) {
				}
			}
			NotesThread.stermThread();
		}

		return dbName;
	}

	/*
	 * This is a utility function that takes a Vector and recycles the 
	 * Objects it contains, recursing into nested Vectors.
	 */
	public static void recycle(Vector<?> v) throws NotesException {
	
		if( v == null ) {
			return;
		}
		int size = v.size();
		// Only Base items and nested Vectors are handled; other entries are skipped. The vector
		// itself keeps its now-recycled entries.
		for( int i = 0; i < size; i++ ) {
			Object item =  v.get(i);
			if( item instanceof Base ) {
				Base base = (Base)item;
				base.recycle();
			} else if( item instanceof Vector ) {
				// Recursive management for Vectors
				Vector subVector = (Vector)item;
				recycle(subVector);
			}
		}
	}

   /*
	 * This will return the view entry that corresponds to the keys
	 * @param view - view that holds the entry;
	 * @param startKeys - a single key or a Vector of keys used to find the view entry
	 * @param options - the find options
	 *
	 */
	public static ViewEntry getViewEntryByKeyWithOptions(View view, Object startKeys, int options) throws NotesException {
		Vector<Object> keys =null;
		// A single key is wrapped in a one-element Vector, because the bridge lookup always takes
		// a Vector.
		if(startKeys instanceof Vector) {
			keys =(Vector) startKeys;
		} else {
			keys = new Vector<Object>();
			keys.add(startKeys);
		}
		return BackendBridge.getViewEntryByKeyWithOptions(view, keys, options);
	}
	
	/*
	 * Check if view keys is null or an empty string
	 * The assumption is that the caller handles keys of type Object, and thus
	 * could be called from setStartKey or setEndKey
	 * 
	 */
	public static boolean isKeysEmpty(Object keys) {
		
		if(keys == null){
			return true;
		}

		if (keys instanceof String) {
			return StringUtil.isEmpty((String)keys);
		}
		
		// Any non-String, including an empty Vector, is treated as not empty.
		return false;
	}
	
	

	/*
	 * Get an environment String Variable
	 * The variable will be retrieved from file notes.ini or from OS environment Variables
	 * Any errors will result in a null return
	 */
	public static String getEnvironmentString(String varName){
		String str;

		try {
		  // A lookup failure gives null, so callers cannot tell an error from an unset variable.
		  str= Os.OSGetEnvironmentString(varName);
		} catch (NException e) {
			// any exception results in returning null
			str= null;
		}

		return str;
	}

	/*
	 * Get an environment Int Variable
	 * The variable will be retrieved from file notes.ini or from OS environment Variables
	 * Any errors will result in a returning 0
	 */
	public static int getEnvironmentInt(String varName){
		int i;

		try {
		  // Errors give 0, the same as a variable whose value is 0.
		  i= Os.OSGetEnvironmentInt(varName);
		} catch (NException e) {
			// any exception results in returning 0
			i = 0;
		}

		return i;
	}

	/*
	 * Get an environment Long Variable
	 * The variable will be retrieved from file notes.ini or from OS environment Variables
	 * Any errors will result in a returning 0
	 */
	public static long getEnvironmentLong(String varName){
		long l;

		try {
		  // Errors give 0, the same as a variable whose value is 0.
		  l= Os.OSGetEnvironmentLong(varName);
		} catch (NException e) {
			// any exception results in returning 0
			l = 0;
		}

		return l;
	}

	/**
	 * Fixes paths where the xsp extension configuration is set to a folder on a proxy.
	 * 
	 * @param globalURL The URL to fix up
	 * @return The fixed up version of the URL, or the original URL if no fix-up is needed here.
	 */
	public static String handleProxyPrefix(String globalURL) {
		String proxy = ApplicationEx.getInstance().getApplicationProperty("xsp.application.context.proxy", null); //$NON-NLS-1$
		if(StringUtil.isNotEmpty(proxy)){
			// Example: proxy "px" with "/app.nsf" gives "/px/app.nsf". The URL is expected to
			// start with "/".
			globalURL = "/" + proxy + globalURL; //$NON-NLS-1$
		}
		return globalURL;
	}

	/* ==================================================================================================
	 * Wrapper class for HTML conversion
	 */
	public static class HtmlConverterWrapper
	{
		public static final String ERR_HTMLCONVERSION = "HTML conversion failure";
		
		private HtmlConverter converter = null;
		
		public HtmlConverterWrapper() throws NotesException
		{
			try
			{
				// The field is always null at this point, so each wrapper creates and opens its
				// own converter.
				if( null == converter )
				{
					converter = new HtmlConverter();
					converter.open();
				}
			}
			catch(  NException ex )
			{
				// All conversion failures are reported as NotesException id 4000 with the original
				// cause attached.
				throw new NotesException(4000, ERR_HTMLCONVERSION, ex );
			}
		}
		
		public void recycle()
		{
			try
			{
				if( null != converter )
				{
					// Nulling the field makes a second recycle, such as the one from finalize, do
					// nothing.
					converter.close();
					converter = null;
				}
			}
			catch( NException ex )
			{
			
			}
		}
		
		
		/**
		 * This is a backstop only. Callers should call recycle explicitly to release the converter
		 * when done.
		 */
		@Override
		protected void finalize()
		{
			recycle();
		}

		public void convertItem(Document document, String itemName) throws NotesException
		{
			if( null == converter || null == document || null == itemName )
			{
				throw new NotesException(4000, ERR_HTMLCONVERSION, new NullPointerException() );
			}
			try {
				// Handles are taken from the document on every call, so one wrapper can convert
				// items from different documents.
				converter.setDBHandle( BackendBridge.getDatabaseHandleRO( document.getParentDatabase() ) );
				converter.setNoteHandle( BackendBridge.getDocumentHandleRW( document ) );
				converter.setFieldName( itemName );
				String optionArgs[] = { 
						"AutoClass=2", //$NON-NLS-1$
						"RowAtATimeTableAlt=2", //$NON-NLS-1$
						"SectionAlt=1", //$NON-NLS-1$
						"XMLCompatibleHTML=1", //$NON-NLS-1$
						"AttachmentLink=0", //$NON-NLS-1$
						"TableStyle=1" //$NON-NLS-1$
				};
				converter.ConvertItem(optionArgs);
			} catch (Exception ex) {
				throw new NotesException(4000, ERR_HTMLCONVERSION, ex );
			}
		}

		public String getConverterText() throws NotesException
		{
			if( null == converter )
			{
				throw new NotesException(4000, ERR_HTMLCONVERSION, new NullPointerException() );
			}
			String htmlText = null;
			try {
				htmlText = converter.getConvertText();
			} catch (NException ex) {
				throw new NotesException(4000, ERR_HTMLCONVERSION, ex );
			}
			return htmlText;
		}

		/**
		 * This is valid only after convertItem and before recycle. The count comes from the
		 * converter, not from the array length.
		 */
		public Vector<String> getReferneceUrls() {
			HtmlReferenceData[] refData = converter.getReferences();
			Vector<String> refUrls = new Vector<String>();
			for( int i = 0; i < converter.getNumRefs(); i++ ) {
				refUrls.add(refData[i].getReferenceUrl());
			}
			return refUrls;
		}

	};
	
	public static SessionCloner getSessionCloner(){
		return SessionCloner.getSessionCloner();
	}
	
	public static SessionCloner getDesignerSessionCloner(boolean fullAdminAccess){
		return SessionCloner.getDesignerSessionCloner(fullAdminAccess);
	}
}
