package com.ibm.xsp.domino.context;

import com.ibm.commons.Platform;
import com.ibm.commons.util.PathUtil;
import com.ibm.commons.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.domino.xsp.module.nsf.RuntimeFileSystem;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.context.ExternalContextEx;
import com.ibm.xsp.context.RequestParameters;
import com.ibm.xsp.designer.context.XSPContext;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.webapp.FacesModuleResourceServlet;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Domino specific external context.
 * Optimize Urls to target the Domino Server OSGi Handlers.
 */
public class DominoExternalContext extends ExternalContextEx {
    
    /**
     * Never read within this class.
     */
    public static final boolean OPTIMAL_SESSION_ID = true;
    
    private static final char   SEPARATOR = '/';
    private static final String NSF_EXTENSION = ".nsf"; // $NON-NLS-1$
    private static final int NSF_EXTENSION_LENGTH = NSF_EXTENSION.length();
    /**
     * Evaluated once at class load, so later changes to xsp.resources.location are not seen until
     * the class is reloaded.
     */
    private static final String THEME_BASE_LOCATION = getThemeBaseLocation();
    /**
     * Also fixed at class load; an empty or absent xsp.server.location falls back to
     * "domjava/xsp".
     */
    private static final String SERVER_BASE_LOCATION = getServerBaseLocation();

    private boolean _optimizeForDomino;
    private boolean _optimizeForNotes;
    private boolean _dominoDocumentUrls;
    
    /**
     * On Domino the flags come from application properties; elsewhere they stay false, and on the
     * Notes client _optimizeForNotes is set false explicitly.
     */
    public DominoExternalContext(ExternalContext delegate) {
        super(delegate);
        
        if(Platform.getInstance().isPlatform("Domino")) { //$NON-NLS-1$
            ApplicationEx appEx = ApplicationEx.getInstance();
            {
                // Optimized Urls to serve resources from the OSGi server? ("true" by default)
                String optdom = appEx.getProperty("xsp.domino.server.resurl",null); //$NON-NLS-1$
                // Anything other than empty or exactly "true" disables the optimization, so "TRUE"
                // or "yes" turn it off.
                _optimizeForDomino = StringUtil.isEmpty(optdom) || StringUtil.equals(optdom,"true");  //$NON-NLS-1$
            }
            {
                // Rewrite document Urls to native Domino document Urls? ("false" by default)
                String docurl = appEx.getProperty("xsp.domino.server.docurl",null); //$NON-NLS-1$
                // Only the exact value "true" enables document Url rewriting.
                _dominoDocumentUrls = StringUtil.equals(docurl,"true");  //$NON-NLS-1$
            }
            // If there is no session, or the session is new, and the ID is not from the URL,
            // then disable the url encoding of session IDs...
            HttpSession session = (HttpSession)getSession(false);
            // Session IDs are left out of encoded Urls only when no established session exists and
            // the client did not send its ID in the Url, so Url-based session tracking keeps
            // working.
            if(session==null || session.isNew()) {
                HttpServletRequest req = (HttpServletRequest)getRequest();
                if(!req.isRequestedSessionIdFromURL()) {
                    setDonotEncodeUrl(true);
                }
            }
        } else if(NotesContext.isClient()) {
            // don't optimize for Notes client
            _optimizeForNotes = false;
        }
    }
    
    /**
     * Returns null when no NotesContext is bound to the current thread.
     */
    public String getHomePage(){
       NotesContext ctx = NotesContext.getCurrentUnchecked();
       if(null != ctx){
          return ctx.getModule().getHomePage();
       } 
       return null;
    }   

    // Get the resource location from the xsp.resources.location property,
    // or use the default value when it is not specified
    private static String getThemeBaseLocation() {
        String nsfLocation = ApplicationEx.getInstance().getProperty("xsp.resources.location", null);
        if(nsfLocation == null || nsfLocation.length() == 0) {
            nsfLocation = "domjava/xsp";
        }
        return nsfLocation;
    }
    
    // Get the server location from the xsp.server.location property,
    // or use the default value when it is not specified
    private static String getServerBaseLocation() {
        String svrLocation = ApplicationEx.getInstance().getProperty("xsp.server.location", null);
        if(svrLocation == null || svrLocation.length() == 0) {
            svrLocation = "domjava/xsp";   // the default prefix to use for global resources
        }
        return svrLocation;
    }
    
     
    //
    // Optimized Url processing
    //
    
    public boolean optimizeForDominoServer() {
        return _optimizeForDomino;
    }
    
    public boolean optimizeForNotesClient() {
        return _optimizeForNotes;
    }
    
    public boolean dominoDocumentUrls() {
        return _dominoDocumentUrls;
    }
    
    @Override
    public String encodeActionURL(String url) {
        // Rewriting needs both flags; otherwise the Url goes to the superclass unchanged.
        if(optimizeForDominoServer() && dominoDocumentUrls()) {
            // Try to parse the Url to see if it is a request to a Domino Document
            int pos = url.indexOf("/$$OpenDominoDocument.xsp"); // $NON-NLS-1$
            if(pos>=0) {
                String database=null;
                String docId=null;
                String action=null;
                // The +1 skips the character after the marker, normally '?'. For
                // "/x.nsf/$$OpenDominoDocument.xsp?documentId=ABC&action=openDocument" the
                // parameters are "documentId=ABC" and "action=openDocument".
                String[] params = StringUtil.splitString(url.substring(pos+"/$$OpenDominoDocument.xsp".length()+1),'&'); // $NON-NLS-1$
                for(int i=0; i<params.length; i++) {
                    // Matching is by prefix and the +1 skips '=', so a value is taken from
                    // whatever text follows the name plus one character.
                    if(params[i].startsWith("databaseName")) { // $NON-NLS-1$
                        database=params[i].substring("databaseName".length()+1);  // $NON-NLS-1$
                    } else if(params[i].startsWith("documentId")) { // $NON-NLS-1$
                        docId=params[i].substring("documentId".length()+1); // $NON-NLS-1$
                    } else if(params[i].startsWith("action")) { // $NON-NLS-1$
                        action=params[i].substring("action".length()+1); // $NON-NLS-1$
                    }
                }
                // Only documents in the current database with a valid UNID are rewritten; a named
                // database keeps the XPages Url.
                if(StringUtil.isEmpty(database) && DominoUtils.isUNID(docId)) {
                    String actionCommand = null;
                    if(StringUtil.equals(action, "openDocument")) {
                        actionCommand="?OpenDocument";
                    } else if(StringUtil.equals(action, "editDocument")) {
                        actionCommand="?EditDocument";
                    }
                    if(actionCommand!=null) {
                        // Keeps everything up to and including the slash before the marker, e.g.
                        // "/x.nsf/0/<unid>?OpenDocument". Any other action leaves the Url
                        // untouched.
                        StringBuilder b = new StringBuilder(url.substring(0,pos+1));
                        b.append("0/");
                        b.append(docId);
                        b.append(actionCommand);
                        url = b.toString();
                    }
                }
            }
        }
        return super.encodeActionURL(url);
    }
    
    @Override
    public String encodeResourceURL(String url) {
        FacesContext context = FacesContext.getCurrentInstance();
        // Is it a Dojo Resource?
        if(url.startsWith("/.ibmxspres/dojoroot")) { //$NON-NLS-1$
            RequestParameters rp = FacesUtil.getRequestParameters(context);
            DojoLibrary dojoLibrary = rp.getDojoLibrary();
            String dojoUrl = dojoLibrary.getResourceUrl(url, optimizeForDominoServer());
            // Only Urls still under the XSP resource prefix go through the superclass; a Url the
            // library has already made absolute is left as is.
            if(dojoUrl.startsWith("/.ibmxspres/")) { //$NON-NLS-1$
                dojoUrl = super.encodeResourceURL(dojoUrl);
            }
            if(rp.getUrlProcessor() != null) {
                dojoUrl = rp.getUrlProcessor().processGlobalUrl(dojoUrl);
            }
            return dojoUrl;
        }
        if(optimizeForDominoServer()) {
            if(url.startsWith("/.ibmxspres/")) { //$NON-NLS-1$
                if(url.startsWith("/.ibmxspres/global")) { //$NON-NLS-1$
                    // "/.ibmxspres/global/a.css" becomes THEME_BASE_LOCATION joined with "/a.css",
                    // e.g. "/domjava/xsp/a.css".
                    String globalUrl = PathUtil.concatPath(THEME_BASE_LOCATION,url.substring("/.ibmxspres/global".length()),SEPARATOR); //$NON-NLS-1$
                    globalUrl = DominoUtils.handleProxyPrefix(globalUrl);
                    
                    RequestParameters rp = FacesUtil.getRequestParameters(context);
                    if(rp.getUrlProcessor() != null) {
                        // Theme resources go through processResourceUrl, while server and domino
                        // resources use processGlobalUrl.
                        globalUrl = rp.getUrlProcessor().processResourceUrl(globalUrl);
                    }
                    return globalUrl;
                }
                if(url.startsWith("/.ibmxspres/server")) { //$NON-NLS-1$
                    String globalUrl = PathUtil.concatPath(SERVER_BASE_LOCATION,url.substring("/.ibmxspres/server".length()),SEPARATOR); //$NON-NLS-1$
                    globalUrl = DominoUtils.handleProxyPrefix(globalUrl);
                    
                    RequestParameters rp = FacesUtil.getRequestParameters(context);
                    if(rp.getUrlProcessor() != null) {
                        globalUrl = rp.getUrlProcessor().processGlobalUrl(globalUrl);
                    }
                    return globalUrl;
                }
                if(url.startsWith("/.ibmxspres/domino")) { //$NON-NLS-1$
                    RequestParameters rp = FacesUtil.getRequestParameters(context);
                    // Drops the prefix, so "/.ibmxspres/domino/icons/x.gif" becomes
                    // "/icons/x.gif".
                    String dominoUrl = url.substring("/.ibmxspres/domino".length()); //$NON-NLS-1$
                    dominoUrl = DominoUtils.handleProxyPrefix(dominoUrl);
                    if(rp.getUrlProcessor() != null) {
                        dominoUrl = rp.getUrlProcessor().processGlobalUrl(dominoUrl);
                    }
                    return dominoUrl;
                }
            } else {
                int nsfPos = StringUtil.indexOfIgnoreCase(url, NSF_EXTENSION); 
                if(nsfPos>=0) {
                    // Attachment Urls under /$file are not remapped, but still get the proxy
                    // prefix and processor below.
                    boolean isNSF$File = StringUtil.indexOfIgnoreCase(url, "/$file")>=0; //$NON-NLS-1$
                    if(!isNSF$File) {
                        // if the resource is a module resource, we need to create an appropriate URL
                        boolean isModuleResource = url.startsWith("/.ibmmodres/", nsfPos + NSF_EXTENSION_LENGTH ); //$NON-NLS-1$
                        if (isModuleResource) {
                            url = url.substring(0, nsfPos + NSF_EXTENSION_LENGTH) + 
                                FacesModuleResourceServlet.getResourcePathPrefix() + url.substring(nsfPos + NSF_EXTENSION_LENGTH); 
                        } else {
                            // It is a URL request to a .nsf, ensure that the URL points to the application design
                            String templatePath = NotesContext.getCurrent().getTemplateDBPath();
                            // The template path is assumed to be a substring of a Url that already
                            // targets the design database; any other .nsf is redirected.
                            if(templatePath!=null && url.indexOf(templatePath)==-1) {
                                // Remap the URL
                                int offset = url.lastIndexOf(".nsf/"); // $NON-NLS-1$
                                if(offset>0) {
                                    // the template DB path does not start with a forward slash
                                   url = SEPARATOR + templatePath + url.substring(offset+4);
                                }
                            }
                            // Now resolve JS files and check that they are actually targeting the right resource in the .nsf
                            if(url.endsWith(".js")) { // $NON-NLS-1$
                                int startRes = url.lastIndexOf(SEPARATOR)+1;
                                String jsName = url.substring(startRes);
                                // Check the context
                                RuntimeFileSystem fs = NotesContext.getCurrent().getModule().getRuntimeFileSystem();
                                // The last path segment is looked up, and it is replaced only when
                                // the runtime file system reports a different stored path.
                                RuntimeFileSystem.NSFResource r = fs.getResource(jsName);
                                if(r!=null) {
                                    String nsfPath = r.getNSFPath();
                                    if(!nsfPath.equals(jsName)) {
                                        url = url.substring(0,startRes) + nsfPath;
                                    }
                                }
                            }
                        }
                    }
                    // Do we have to insert a proxy prefix !
                    url = DominoUtils.handleProxyPrefix(url);
                    RequestParameters rp = FacesUtil.getRequestParameters(context);
                    if(rp.getUrlProcessor() != null) {
                        url = rp.getUrlProcessor().processResourceUrl(url);
                    }
                    return url;
                }
            }
        }
        // Notes client handling runs whenever the Domino branch has not already returned.
        if(NotesContext.isClient()) {
            boolean isNSF$File = StringUtil.indexOfIgnoreCase(url, "/$file")>=0; //$NON-NLS-1$
            if(isNSF$File){
                String [] segments = url.split("/"); // $NON-NLS-1$
                String dbName = null;
                String docUID = null;
                String folder = ""; // $NON-NLS-1$
                int idxDBSeg = -1;
                // The last database segment wins. If none is found idxDBSeg stays -1 and
                // segments[idxDBSeg] below throws.
                for(int i = segments.length-1; i>= 0; i--){
                    if(DominoUtils.isDBSegment(segments[i])){
                        idxDBSeg = i;
                        break;
                    }
                }   
                // On Linux and macOS the segments between index 2 and the database segment are
                // kept as a folder prefix of the database name.
                if(org.eclipse.core.runtime.Platform.getOS().equals("linux") //$NON-NLS-1$
                		|| org.eclipse.core.runtime.Platform.getOS().equals("macosx")){ //$NON-NLS-1$
	           		for(int j = 2; j < idxDBSeg; j++){
	            		folder = folder + segments[j] + "/"; //$NON-NLS-1$
	           		}
                }
                if(StringUtil.isNotEmpty(segments[idxDBSeg])){                    
                	if(StringUtil.isNotEmpty(folder)){
						dbName = folder + segments[idxDBSeg];
					}else{
						dbName = segments[idxDBSeg];
					}
                }
                int idxDocUID = -1;
                for(int i = segments.length-1; i>= 0; i--){
                    // Any 32-character segment counts as a document UNID, searching from the end.
                    if(isDocUID(segments[i])){
                        idxDocUID = i;
                        break;
                    }
                }
                String filename = segments [ segments.length-1];
                String ctx = context.getExternalContext().getRequestContextPath();
            
                if(idxDocUID != -1 && StringUtil.isNotEmpty(segments[idxDocUID])){
                    if(segments [ idxDocUID ] != null){
                        docUID = segments[ idxDocUID ];
                    }
                    // Attachments inside a document are served through the module resource
                    // OpenAttachment path under the request context path.
                    url = ctx + "/" + ".ibmmodres/domino/OpenAttachment/" + dbName + "/" + docUID + "/attachment/" + filename; // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$ // $NON-NLS-5$
                }else{
                    // Without a document id only the file name is kept, relative to the context
                    // path.
                    url = ctx + "/" + filename ; // $NON-NLS-1$
                }
            } else if(!url.startsWith("/.ibmxspres/")) {  //$NON-NLS-1$
            	//check if the url is a link to another nsf. if so then
            	//URLS will need to point to the current NSF.
                int nsfPos = StringUtil.indexOfIgnoreCase(url, NSF_EXTENSION); 
                if(nsfPos>=0) {
                    // if the resource is a module resource, it is left as is
                    boolean isModuleResource = url.startsWith("/.ibmmodres/", nsfPos + NSF_EXTENSION_LENGTH ); //$NON-NLS-1$
                    
                    if (!isModuleResource) {

                        // It is a URL request to a .nsf, ensure that the URL points to the application design
                        String templatePath = NotesContext.getCurrent().getTemplateDBPath();
                        if(templatePath!=null && url.indexOf(templatePath) == -1 ) {
                            // Remap the URL
                            int offset = url.lastIndexOf(".nsf/"); // $NON-NLS-1$
                            if(offset>0) {
                                // the template DB path does not start with a forward slash
                                url = "/xsp/" + templatePath + url.substring(offset+4);
                            }
                         }
                    }
                }
            }
        }
        return super.encodeResourceURL(url);
    }
    
    private boolean isDocUID(String seg){
        if(seg.length() == 32){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void changeParameters(String queryString) {
        super.changeParameters(queryString);
        // Reset the URL in the context
        XSPContext ctx = XSPContext.getXSPContext(FacesContext.getCurrentInstance());
        if(ctx!=null) {
            ctx.resetUrlInternal();
        }
    }
}
