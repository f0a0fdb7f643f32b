/*
 * Recognises one fixed virtual page name and turns it into the name of the XPage for the Domino
 * document given by the databaseName and documentId request parameters. The database name goes
 * through the same usage and whitelist decision as the document data source. When that decision
 * rejects the name, it is replaced with null and the lookup continues with null. The database is
 * opened, the document is found by id with deleted documents allowed, and the page name is taken
 * from that document. Every failure, including a missing database or document, ends as a
 * FacesExceptionEx that names the document id.
 */
package com.ibm.xsp.model.domino;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.page.VirtualPageTransformer;

import java.util.Map;

import javax.faces.context.FacesContext;

import lotus.domino.Database;
import lotus.domino.Document;

/**
 * Virtual page transformer that maps the page /$$OpenDominoDocument.xsp to the XPage
 * associated with the Domino document identified by the databaseName and documentId
 * request parameters.
 */
public class DominoDocumentPageTransformer implements VirtualPageTransformer,DatabaseConstants {

    public boolean isVirtualPage(FacesContext context, String pageName) {
        // Only this exact, case-sensitive page name is treated as virtual.
        return "/$$OpenDominoDocument.xsp".equals(pageName);
    }

    
    @SuppressWarnings("deprecation")
	public String transformPageName(FacesContext context, String pageName) {
        Map<?,?> requestParameters = context.getExternalContext().getRequestParameterMap();
        // These parameters are read unprefixed, unlike the prefixed names the data source uses.
        String dbName = (String)requestParameters.get("databaseName");
        String docId = (String)requestParameters.get("documentId");
        if(StringUtil.isNotEmpty(dbName)) {
            FacesContextEx contextEx = (FacesContextEx)context;
            int dbParamUsage = WhitelistUtil.getParamDatabaseNameUsage(contextEx);
            if(3==dbParamUsage) {
                // definitely no usage of the param
                dbName = null;
            }else if(4==dbParamUsage) {
                // definitely disallowed
                WhitelistUtil.handleParamDisallowed(contextEx,dbName);
                dbName = null;
            }else if(2==dbParamUsage) {
                // unknown usage - use the param
            }else{
                // conditional usage - verified by whitelist
                if(!WhitelistUtil.isAllowedByWhitelist(contextEx, dbName)) {
                    WhitelistUtil.handleParamDisallowByWhitelist(contextEx, dbName);
                    dbName = null;
                }
            }
        }

        // The specific "cannot open database" and "document does not exist" exceptions thrown
        // inside this block are caught below and rewrapped as the cause of the generic message.
        try {
            // Open the backend database
            Database db = DominoUtils.openDatabaseByName(dbName);
            if(db==null) {
                String message = ResourceHandler.getString("DominoDocumentPageTransformer.Cannotopendatabase0");
                message = StringUtil.format(message, dbName);
                throw new FacesExceptionEx(message);
            }
            
            // Find the document
            Document doc = DominoUtils.getDocumentById(db,docId,true);
            if(doc==null) {
                String message = ResourceHandler.getString("DominoDocumentPageTransformer.Documentid0doesnotexistindatabase");
                message = StringUtil.format(message, docId,dbName);
                throw new FacesExceptionEx(message);
            }
            
            // Finally, compute the XPage redirect
            String formName = DominoUtils.getXPagesForDocument(doc);
            return formName;
            
        }catch(Exception ex) {
            String message = ResourceHandler.getString("XmlDocumentPageTransformer.Unabletogetdocumentpagenamefor0");
            message = StringUtil.format(message, docId);
            throw new FacesExceptionEx(message,ex);
        }
    }
    
}
