package com.ibm.xsp.model.domino;

import com.ibm.crypto.provider.SHA1PRNG;
import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.BackendBridge;
import com.ibm.domino.napi.c.NotesCredentialStore;
import com.ibm.domino.napi.c.NsfNote;

import java.util.Map;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 *
 * This class contains helper methods to use the Domino Credential Store in applications
 *
 */
public class CredStoreUtil {
	
	/**
	 * Logger name is the fully qualified class name, so entering/exiting records are filed under
	 * this class.
	 */
	private static final String CLASSNAME = CredStoreUtil.class.getName();
	private static final Logger logger = Logger.getLogger(CLASSNAME);
	
	/**
	 * Returns the Database object corresponding to the
	 * Domino Credential Store for a given Domino session.
	 * 
	 * @param session a Domino session
	 * @return the Database object corresponding to the
	 *		Domino credential store for this session
	 * @throws NotesException 
	 */
	public static Database getCredStoreDB(Session session) throws NotesException{
    	
		// Null app and service IDs with flags 0 select the default credential store.
		return CredStoreUtil.getCredStoreDB(session, null, null, 0);
	}
	
	/**
	 * Returns the Database object corresponding to the Domino Credential Store for a given Domino session.
	 * 
	 * @param session a Domino session
	 * @param appId the application ID
	 * @param serviceId the service ID
	 * @param flags
	 *		the flags passed to the credential store
	 * @return  the Database object corresponding to the
	 *		Domino credential store for this session
	 * @throws NotesException
	 */
	public static Database getCredStoreDB(Session session, String appId, String serviceId, int flags) throws NotesException{

		// The exiting record is only logged on success; a wrapped NException skips it.
		final String _method ="getCredStoreDB";
		logger.entering(CLASSNAME, _method);    	
			
		Database credStoreDB = null;
    	try {
    			    			
			// Errors from the native lookup come back as NotesException, keeping the native error
			// code.
			String credStoreName = NotesCredentialStore.getCredentialStoreName(appId, serviceId, flags);
			// A null server name opens the database on the local server of this session.
			credStoreDB = session.getDatabase(null, credStoreName);		
    	} catch (NException e) {		
    		throw new NotesException(e.getErrorCode(), e.getLocalizedMessage(), e);
    	}
    	logger.exiting(CLASSNAME, _method);
		return credStoreDB;
	}
	
	/**
	 * Bulk encrypt the data and write it in the Domino credential store.
	 * @param credStoreDB the actual Credential Store that will contain this information
	 * @param itemName the Note item name
	 * @param value the value in the item to be bulk encrypted
	 * @param keyName the name of the item holding the bulk key
	 * @return the UNID of the document created that contains the encrypted data
	 * @throws NotesException
	 */
    public static String createDocWithEncryption(Database credStoreDB, String itemName, byte[] value, String keyName) throws NotesException {
    	// Null app and service tags; only the key item name is chosen by the caller.
    	return createDocWithEncryption(credStoreDB, null, null, itemName, value, keyName);
    }
    
	/**
	 * Bulk encrypt the data and write it in the Domino credential store.
	 * @param credStoreDB the actual Credential Store that will contain this information
	 * @param appTag the application ID
	 * @param serviceTag the service ID
	 * @param itemName the Note item name
	 * @param value the value in the item to be bulk encrypted
	 * @return the UNID of the document created that contains the encrypted data
	 * @throws NotesException
	 */
    public static String createDocWithEncryption(Database credStoreDB, String appTag, String serviceTag,
    		String itemName, byte[] value) throws NotesException {
    	// Uses the same key item name as the map-based overload.
    	return createDocWithEncryption(credStoreDB, appTag, serviceTag, itemName, value, "$EncryptedBulkKey");
    }
	/**
	 * Bulk encrypt the data and write it in the Domino credential store.
	 * @param credStoreDB the actual Credential Store that will contain this information
	 * @param itemName the Note item name
	 * @param value the value in the item to be bulk encrypted
	 * @param keyName the name of the item holding the bulk key
	 * @return the UNID of the document created that contains the encrypted data
	 * @throws NotesException
	 */
    public static String createDocWithEncryption(Database credStoreDB, String appTag, String serviceTag,
    		String itemName, byte[] value, String keyName) throws NotesException {
    	
    	// The empty initial value is never returned: every path either assigns the UNID or throws.
    	String noteId = "";
    	try {
			long hDatabase = BackendBridge.getDatabaseHandleRO(credStoreDB);
			long hItem = NsfNote.NSFNoteCreate(hDatabase);
			
			// Encryption must come before the update, or the encrypted item would not be saved.
			NotesCredentialStore.bulkEncryptField(hItem, appTag, serviceTag, itemName, value, keyName);
			NsfNote.NSFNoteUpdateExtended(hItem, 0);
			// Read after the update, since the saved note is the one the UNID is returned for.
			noteId = NsfNote.NSFNoteGetInfoUNID(hItem);
			NsfNote.NSFNoteClose(hItem);
		} catch (NException e) {
            throw new NotesException(e.getErrorCode(), e.getLocalizedMessage(), e);
		}
    	return noteId;
    }
    
	/**
	 * Bulk encrypt the data and write it in the Domino credential store.
	 * @param credStoreDB the actual Credential Store that will contain this information
	 * @param appTag the application ID
	 * @param serviceTag the service ID
	 * @param itemsValues the items written as plain text
	 * @param itemsValuesToEncrypt the items to be bulk encrypted
	 * @return the UNID of the document created that contains the encrypted data
	 * @throws NotesException
	 */
    public static String createDocWithEncryption(Database credStoreDB, String appTag, String serviceTag,
    		Map<String,String> itemsValues, Map<String,String> itemsValuesToEncrypt) throws NotesException {
    	
    	final String _method ="createDocWithEncryption";
    	logger.entering(CLASSNAME, _method);
    	
    	// Both maps must be non-null; an empty map just adds no items of that kind.
    	String noteId = "";
    	try {
			long hDatabase = BackendBridge.getDatabaseHandleRO(credStoreDB);
			long hItem = NsfNote.NSFNoteCreate(hDatabase);
			// Plain items are written first, then encrypted items, all in the same note.
			for (String itemName: itemsValues.keySet()){
				NsfNote.NSFItemSetText(hItem, itemName, itemsValues.get(itemName));
			}
			for (String itemToEncrypt: itemsValuesToEncrypt.keySet()){
				 // Values are turned into bytes with the platform default charset; a null value
				 // throws NullPointerException.
				 NotesCredentialStore.bulkEncryptField(hItem, appTag, serviceTag, itemToEncrypt,
						 itemsValuesToEncrypt.get(itemToEncrypt).getBytes(),
						 "$EncryptedBulkKey");
			}
			NsfNote.NSFNoteUpdateExtended(hItem, 0);
			noteId = NsfNote.NSFNoteGetInfoUNID(hItem);
			NsfNote.NSFNoteClose(hItem);
		} catch (NException e) {
            throw new NotesException(e.getErrorCode(), e.getLocalizedMessage(), e);
		}
    	logger.exiting(CLASSNAME, _method);
    	return noteId;
    }
    /**
     * Opens the note by UNID, decrypts one item and returns its raw bytes.
     */
    public static byte[] decryptItemInDoc(Database db, String appTag, String serviceTag, String docUNID, String itemName) throws NotesException{
    	
    	final String _method ="decryptItemInDoc";
    	logger.entering(CLASSNAME, _method);

    	byte[] clearValue;
    	try {
    		long hDatabase = BackendBridge.getDatabaseHandleRO(db);
    		long hNote = NsfNote.NSFOpenNoteByUnidNC(hDatabase, docUNID, 0);
    		clearValue =  NotesCredentialStore.bulkDecryptField(hNote, itemName );
    		NsfNote.NSFNoteClose(hNote);
    	} catch (NException e){
			throw new NotesException(e.getErrorCode(), e.getLocalizedMessage(), e);
		}
    	
    	logger.exiting(CLASSNAME, _method);
    	return clearValue;
    }
    
    /**
     * Returns 40 bytes of seed material from a new SHA1PRNG instance; there is no input.
     */
    public static byte[] createHash(){
    	  SHA1PRNG sha = new SHA1PRNG();
          return sha.engineGenerateSeed(40);
    }

    /**
     * Decrypts the stored item and compares it with value; any NException is rethrown as
     * NotesException.
     */
    public static boolean isEqualToEncrypted(Database crdStoreDB, String appTag, String serviceTag,
    		String value, String docUNID, String itemNameEnc) throws NotesException{
    	
    	final String _method ="isEqualToEncrypted";
    	logger.entering(CLASSNAME, _method);    	
    	
    	boolean result = false;
    	try{
    		long hDatabase = BackendBridge.getDatabaseHandleRO(crdStoreDB);
    		long hItem = NsfNote.NSFOpenNoteByUnidNC(hDatabase, docUNID, 0);    		
    		// Bytes are decoded with the platform default charset, matching the encoding used when
    		// the map-based overload stored them.
    		String savedValue = new String(NotesCredentialStore.bulkDecryptField(hItem, itemNameEnc));
    		// Exact, case-sensitive match; a null value always gives false.
    		if (savedValue.equals(value)){
    			result = true;
    		}
    		NsfNote.NSFNoteClose(hItem);
    	}catch (NException e) {
            throw new NotesException(e.getErrorCode(), e.getLocalizedMessage(), e);
		}
    	logger.exiting(CLASSNAME, _method);
    	return result;
    }
}
