package com.ibm.xsp.rcp.util;

import com.ibm.commons.util.FastStringBuffer;
import com.ibm.commons.util.StringUtil;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.domino.napi.NotesNote;
import com.ibm.designer.domino.napi.NotesSession;
import com.ibm.domino.napi.c.C;
import com.ibm.rcp.jface.action.SToolBarContributionItem;
import com.ibm.rcp.jface.action.SToolBarManager;
import com.ibm.rcp.topology.ComponentData;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.mum.Widget;
import com.ibm.xsp.rcp.RcpLogger;
import com.ibm.xsp.rcp.ResourceHandler;
import com.ibm.xsp.util.DirLangUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Utility class for RCP.
 */
public class RcpUtil {
    
    /**
     * Determine if the given string has a double between whitespace characters.
     * 
     * @param s
     *        The original string
     * @return True if the whole string is a double value
     */
    public static boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isProductionVersion() {
        return C.getCCodeCompileVersion();
    }
    
    public static boolean isDesignerInstalled() {
        if (Platform.getBundle("com.ibm.designer.domino.navigator") != null) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    static IToolBarManager findActionSet(IWorkbenchWindow window, String actionSetId) {
        if (window instanceof ApplicationWindow) {
            ICoolBarManager cbm = ((ApplicationWindow) window).getCoolBarManager2();
            IContributionItem item = cbm.find(actionSetId);
            if (item instanceof SToolBarContributionItem) {
                return ((SToolBarContributionItem) item).getToolBarManager();
            }
        }
        return null;
    }

    public static Control findToolBarControl(IWorkbenchWindow window, String actionSetId) {
        IToolBarManager manager = findActionSet(window, actionSetId);
        if (manager instanceof SToolBarManager) {
            return ((SToolBarManager) manager).getControl2();
        }
        return null;
    }

    static void flip(ImageData srcData) {
        // Assumes every row holds exactly width pixels with no padding; bytesPerPixel is derived
        // from the row stride, e.g. a 16-wide row of 64 bytes gives 4.
        int bytesPerPixel = srcData.bytesPerLine / srcData.width;
        // Rows of the new buffer are packed at width * bytesPerPixel; when this equals
        // bytesPerLine the layout matches the source.
        int destBytesPerLine = srcData.width * bytesPerPixel;
        byte[] newData = new byte[srcData.data.length];
        for (int srcY = 0; srcY < srcData.height; srcY++) {
            for (int srcX = 0; srcX < srcData.width; srcX++) {
                int destX = 0, destY = 0, destIndex = 0, srcIndex = 0;
                // Mirrors horizontally: source column 0 lands in the last column and the last
                // column lands in column 0. Rows keep their order.
                destX = srcData.width - srcX - 1;
                destY = srcY;
                destIndex = (destY * destBytesPerLine) + (destX * bytesPerPixel);
                srcIndex = (srcY * srcData.bytesPerLine) + (srcX * bytesPerPixel);
                System.arraycopy(srcData.data, srcIndex, newData, destIndex, bytesPerPixel);
            }
        }
        // The ImageData passed in is changed in place, so callers see the mirrored pixels in the
        // same object.
        srcData.data = newData;
    }
    
    /**
     * Returns a new descriptor built from the mirrored pixel data, or null when given null.
     */
    public static ImageDescriptor flip(ImageDescriptor imgDesc) {
        if (imgDesc == null) {
            return null;
        }
        
        ImageData data = imgDesc.getImageData();
        flip(data);
        return ImageDescriptor.createFromImageData(data);
    }
    
    /**
     * The method extracts nsf name from the url string using URLDecoder.
     * The parameter may be any kind of string representing a Domino DB link : notes:///, notes://, http://.
     * 
     * @param url
     * @return e.g.: extractNSFNameFromUrl("notes:///REPLICA.NSF") will return "REPLICA.NSF"
     */
    public static String  extractNSFNameFromUrl(String url){
      String nsfName=null;
      if(StringUtil.isNotEmpty(url)) {
          int eop = -1;
          boolean serverURL = false;
          String lcURL = url.toLowerCase();
          // Without ".nsf" the database part may be a replica id, so it is first swapped for a
          // file name so the ".nsf" search below can succeed.
          if (!lcURL.contains(".nsf")) { //$NON-NLS-1$
              // Replace the replica id...
              url = urlReplaceReplicaId(url);
              lcURL = url.toLowerCase();
          }
    
          if (lcURL.contains("notes:///")) { //$NON-NLS-1$
              
              eop = "notes:///".length();
          }
          // URL is not "notes://NSF" but "notes://Server/NSF"
          else if (lcURL.contains("notes://")) { //$NON-NLS-1$
              serverURL = true;
              eop = "notes://".length();
          }
          // For an http url, the nsf name follows the "/xsp/" context
          else if(lcURL.startsWith("http://")) { //$NON-NLS-1$
              String xspContext = "/xsp/"; //$NON-NLS-1$
              // If "/xsp/" is absent, indexOf gives -1 and eop becomes 4, so the name is cut from
              // just after "http".
              eop = lcURL.indexOf(xspContext) + xspContext.length();              
          }
    
          if (eop != -1) {
              if (lcURL.contains(".nsf")) { //$NON-NLS-1$
                  // Only the first ".nsf" counts; the name runs from eop up to and including that
                  // extension.
                  int eon = lcURL.indexOf(".nsf") + ".nsf".length(); //$NON-NLS-1$ //$NON-NLS-2$
                  nsfName = url.substring(eop, eon);
                  if (serverURL) {
                      // Translate Domino URL style (server/path/dbpath.nsf) to
                      // Designer style (server!!path/dbpath.nsf)
                      nsfName = nsfName.replaceFirst("/", "!!"); //$NON-NLS-1$ //$NON-NLS-2$
                  }
              }
          }
          if (nsfName == null)
              return null;
          
          //decode the url
          try {
              // Decoding happens after the name is cut out, so an encoded "/" in the name cannot
              // shift the bounds found above.
              nsfName = URLDecoder.decode(nsfName, "UTF-8"); //$NON-NLS-1$
          }
          catch(UnsupportedEncodingException e) {
              if(RcpLogger.RCP.isTraceDebugEnabled()) {
                  // On a decode failure the still-encoded name is returned.
                  String debugMsg = ""; //$NON-NLS-1$
                  RcpLogger.RCP.traceDebugp(RcpUtil.class,"extractNSFNameFromUrl",e, debugMsg);  //$NON-NLS-1$
              }
          }
          return nsfName;
      }
      return null;
    }    
    
    /**
     * Search for a Replica Id inside the provided url and replace it with the database file name.
     * 
     * @return The original url with replaced replica id with file name 
     */
    public static String urlReplaceReplicaId(String url) {
        // No way to deal with url which do not provide additional information
        if (StringUtil.isEmpty(url)) {
            return url;
        }
        int eop = -1;
        boolean serverURL = false;
        String lcURL = url.toLowerCase();
        if (lcURL.contains("notes:///")) { //$NON-NLS-1$
            eop = "notes:///".length(); //$NON-NLS-1$
        }
        else if (lcURL.contains("notes://")) { //$NON-NLS-1$
            serverURL = true;
            eop = "notes://".length();//$NON-NLS-1$
        }
        else if(lcURL.startsWith("https://")) { //$NON-NLS-1$
            serverURL = true;
            eop = "https://".length(); //$NON-NLS-1$
        }
        else if(lcURL.startsWith("http://")) { //$NON-NLS-1$
            serverURL = true;
            eop = "http://".length(); //$NON-NLS-1$
        }
        if (eop != -1) {
            // For server URLs the first segment is the server and the second the candidate replica
            // id; a URL with one segment treats that segment as the id with no server.
            String[] segments = url.substring(eop).split("/"); //$NON-NLS-1$
            if (segments.length > 0) {
                String replicaId = null;
                String serverName = null;
                if (serverURL) {
                    if (segments.length > 1) {
                        serverName = segments[0];
                        replicaId = segments[1];
                    } else {
                        replicaId = segments[0];
                    }
                } else {
                    replicaId = segments[0];
                }
                // See that replica id is really a db replica id
                if (DominoUtils.isDBSegment(replicaId)) {
                    String dbName = DominoUtils.getDbNameByReplicaID(serverName, replicaId);
                    if (StringUtil.isNotEmpty(dbName)) {
                        // replace swaps every occurrence of the id string, not only the segment
                        // taken from the path.
                        url = url.replace(replicaId, dbName); 
                    }
                }
            }
        }
        return url;
    }

    private static String getElementName(String url, String elExtension) {
        if (StringUtil.isNotEmpty(url)) { 
            String lcURL = url.toLowerCase();
            if (!lcURL.contains(".nsf")) { //$NON-NLS-1$
                // Replace the replica id...
                url = urlReplaceReplicaId(url);
                lcURL = url.toLowerCase();
            }
            String nsfPart = ".nsf/"; //$NON-NLS-1$
            if (lcURL.contains(nsfPart) && lcURL.contains(elExtension)) {
                int x = lcURL.indexOf(nsfPart) + nsfPart.length();
                // If the extension occurs before ".nsf/", y is less than x and substring throws.
                int y = lcURL.indexOf(elExtension) + elExtension.length();
                return url.substring(x, y);
            }
        }
        return null;
    }

    public static String getXPageName(String url) {
        return getElementName(url, ".xsp"); //$NON-NLS-1$
    }

    public static String getComponentName(String url) {
        return getElementName(url, ".component"); //$NON-NLS-1$
    }

       
    /**
     * Returns the launch xpage set in the icon note for the provided database
     * @param dbName - file path in Domino style (e.g., CompAppTest/RealCompApp.nsf 
     * @return launchXPage - name of the default launch xpage, null if not present
     * @throws NotesAPIException
     */
    public static String getClientLaunchXPage(String dbName) throws NotesAPIException {
        String launchXPage  = null;
        
        if (StringUtil.isNotEmpty(dbName)) {
            try {
                // The Notes thread must be initialised before a session is created; the nested
                // finally blocks release note, database, session and thread in reverse order.
                NotesSession.notesInitThread();
                try {
                    NotesSession session = new NotesSession();
                    try {
                        NotesNote iconNote = null;
                        NotesDatabase db = session.getDatabase(dbName);
                        if (db != null) {
                            db.open();
                            try {
                                // Special note 0 is read as the icon note; the launch XPage item
                                // is only read when its "$Flags" value contains '?'.
                                int iconNoteId = db.getSpecialNoteID(0);
                                iconNote =  db.openNote(iconNoteId, 0);
                                String flags = iconNote.getItemValueAsString("$Flags"); //$NON-NLS-1$
                                if (StringUtil.isNotEmpty(flags) && flags.indexOf('?') != -1) {
                                    // get the default client xpage, if set
                                    launchXPage = iconNote.getItemValueAsString("$DefaultClientXPage"); //$NON-NLS-1$
                                }
                            }
                            finally {
                                if (iconNote != null) {
                                    iconNote.recycle();
                                }
                                db.recycle();
                            }
                        }
                    }
                    finally {
                        session.recycle();
                    }
                }
                finally {
                    NotesSession.notesTermThread();
                }
            } // return null on error
            catch (NotesAPIException e) {}
        }
        
        return launchXPage;
    }
    
    /** 
     * Create an HTML page that wraps all of the errors
     * 
     * @param errMsg
     * @param langAttrs
     * 
     * @return html page that wraps all of the errors
     */
    public static String createStartupErrorPage(String[] errMsg, String langAttrs) {
        String staticMsg = ResourceHandler.getString("XspViewPart.XPagesException"); //$NON-NLS-1$
        FastStringBuffer fsb = new FastStringBuffer();
        // langAttrs is inserted verbatim into the html tag, so it must already be well-formed
        // attribute text.
        fsb.append("<html " + langAttrs + '>' + getHTMLMetaContent() + "\n<body>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        fsb.append(renderHeader(null));
        fsb.append(renderMsgRow( "<b>" + staticMsg + "</b>\n", null)); //$NON-NLS-1$ //$NON-NLS-2$
        for( int i=0; i < errMsg.length; i++ ) {
            // Error messages are inserted without escaping and are aligned left, unlike the
            // centred heading row.
            fsb.append(renderMsgRow( errMsg[i] + "\n", "left")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        fsb.append(renderFooter());
        fsb.append("</body>\n</html>"); //$NON-NLS-1$
        
        return fsb.toString();
    }
    
    
    public static String getDirection(String language) {
        String dir = "ltr"; //$NON-NLS-1$
        if (DirLangUtil.isLanguageRtl(language)) {
            dir = "rtl"; //$NON-NLS-1$
        }

        return dir;
    }
    
    private static String renderHeader(String height) {
        // The height argument is pasted into the style attribute as given and must carry its own
        // trailing ";", e.g. "height: 100%;".
        String header = "<table style=\"width: 100%; " + (StringUtil.isEmpty(height) ? "" : height) //$NON-NLS-1$ //$NON-NLS-2$
        + " border: 0; padding: 0; margin: 0; font-family: Arial; font-size: 11pt;\">\n"; //$NON-NLS-1$
        
        return header;
    }
    
    private static String renderMsgRow(String msg, String alignment) {
        if (StringUtil.isEmpty(alignment)) {
            alignment = "center"; //$NON-NLS-1$
        }
        String row = "<tr><td width=\"20%\"></td><td align=\"" + alignment + "\" valign=\"middle\"\n>"  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + msg + "</td><td width=\"20%\"></td></tr>"; //$NON-NLS-1$
        
        return row;
    }
    
    private static String renderFooter() {        
        return "</table>\n"; //$NON-NLS-1$
    }
    
    private static String getHTMLMetaContent() {
        return "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>"; //$NON-NLS-1$
    }

    /** 
     * Create an HTML page that wraps up the XSP Form 
     * 
     * @param title
     * @param server
     * @param dirLangAttrs
     * 
     * @return html page that wraps up the XSP Form
     */
    public static String createXSPForm(String title, String server, String dirLangAttrs) {
        String msg = null;
        if (StringUtil.isEmpty(server)) {
            msg = StringUtil.format(ResourceHandler.getString("XspViewPart.LoadingXPage"), title);  //$NON-NLS-1$
        }
        else {
            msg = StringUtil.format(ResourceHandler.getString("XspViewPart.LoadingXPageOnServer"), title, server);  //$NON-NLS-1$
        }
        String imgAltText = ResourceHandler.getString("XspViewPart.LoadingApplicationProgress");  //$NON-NLS-1$
        String imgStart = "<img src=\"data:image/gif;base64,"; //$NON-NLS-1$
        String imgEnd = "\" alt=\"" + imgAltText + "\" width=\"16\" height=\"16\" />"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String imgSuffix = "<br/> <br/>"; //$NON-NLS-1$
        String imgMarkup = imgStart + getProgressImageBase64() + imgEnd + imgSuffix;

        // The hidden form has the same field names that appendUrlParameters adds to URLs:
        // xspComponentId, xspMode, xspRunningContext and xspParameters.
        String XSPForm = "<html " + dirLangAttrs + '>' + getHTMLMetaContent() + //$NON-NLS-1$
            "<body><form id=\"XSPForm\" name=\"XSPForm\" method=\"POST\" style=\"display:none\">\n" + //$NON-NLS-1$
            "      <input type=\"hidden\" id=\"xspComponentId\" name=\"xspComponentId\">\n" + //$NON-NLS-1$
            "      <input type=\"hidden\" id=\"xspMode\" name=\"xspMode\">\n" + //$NON-NLS-1$
            "      <input type=\"hidden\" id=\"xspRunningContext\" name=\"xspRunningContext\">\n" + //$NON-NLS-1$
            "      <input type=\"hidden\" name=\"xspParameters\" id=\"xspParameters\">\n" + //$NON-NLS-1$
            "  </form>\n" + renderHeader("height: 100%;") + //$NON-NLS-1$
            renderMsgRow("&#160;" + imgMarkup + msg, null) + //$NON-NLS-1$
            renderFooter() + "</body>\n</html>";  //$NON-NLS-1$

        return XSPForm;
    }
    
    
    /** 
     * Encodes session and conversation IDs into sessionId
     * 
     * @param sessionId
     * @param conversationId
     * 
     * @return encoded session Id
     */    
    public static String encodeSessionConversationIDs(String sessionId, String conversationId) {
        // The first '_' separates the two ids, so a session id containing '_' would be split in
        // the wrong place when decoded.
        return sessionId + '_' + conversationId;
    }
    
    /** 
     * Decodes encoded session and conversation IDs into sessionId and conversationId
     * 
     * @param encodedIDs
     * @param ids
     * 
     */
    private static void decodeSessionConversationIDs(String encodedIDs, String[] ids) {
        
        // Takes the first '_'. If there is none, index is -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int index = encodedIDs.indexOf('_');
        ids[0] = encodedIDs.substring(0, index);
        ids[1] = encodedIDs.substring(index + 1);
    }
    
    
    /**
     * Append the session id to a URL in the format SessionID=id, and place it before any fragments
     * 
     * @param url
     * @param id
     * @return
     */
    public static String appendSessionId(String url, String id) {
        int hash = url.indexOf('#');
        // Uses '&' when a query already exists. A '?' that appears only inside the fragment still
        // counts as a query.
        String link = url.indexOf('?') < 0 ? "?" : "&"; //$NON-NLS-1$ //$NON-NLS-2$
        if (hash < 0) {
            url += link + "SessionID=" + id; //$NON-NLS-1$
        } else {
            // The parameter goes before the '#', e.g. "a.xsp#top" becomes
            // "a.xsp?SessionID=id#top".
            url = url.substring(0, hash) + link + "SessionID=" + id + url.substring(hash); //$NON-NLS-1$
        }
        return url;
    }
    
    /**
     * Sometimes the server name of a notes:// URL comes with a path inside,
     * e.g. notes://server.example%2Fsome%2Fpath/db.nsf. 
     * This causes a link that cannot be opened.
     * 
     * So when a directive is given with this format - we confirm that the server name is correct.
     * 
     * @param url
     * @return
     */
    public static String validateLaunchURL(String url) {
        if (StringUtil.isEmpty(url)) {
            return url; 
        }
        String tmpURL = url.toLowerCase();
        if (tmpURL.contains("notes:///") || !tmpURL.contains("notes://")) { //$NON-NLS-1$ //$NON-NLS-2$
            return url;
        }
        // Skip "notes://"
        String[] segments = url.substring("notes://".length()).split("/"); //$NON-NLS-1$ //$NON-NLS-2$
        if (segments.length > 1) {
            String serverName = segments[0];
            // Be sure that server name does not contain an url encoded character
            // inside.
            try {
                // The server segment is decoded so that an encoded "%2F" shows up as a real '/'
                // here.
                serverName = URLDecoder.decode(serverName, "UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                // Should not happen, at least we hope...
            }
            if (serverName.indexOf("/") != -1) { //$NON-NLS-1$
                // Keeps only the part before the first decoded '/' as the server name; url.replace
                // then swaps every occurrence of the raw segment.
                serverName = serverName.substring(0, serverName.indexOf("/")); //$NON-NLS-1$
                // Rebuild the URL
                url = url.replace(segments[0], serverName);
            }
        }
        return url;
    }
    
    private static boolean isTransientParameter(String key) {
        // Matching is case-insensitive; getNotesUrl drops these keys before building the notes
        // URL.
        String[] transientParameters = { "SessionID", "xspRunningContext", "OpenXPage" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
        for(int i=0; i<transientParameters.length; i++) {
            if(transientParameters[i].equalsIgnoreCase(key))
                return true;
        }
        return false;
    }
    
    public static URLParameter[] extractParameters(String queryString) {
        if (StringUtil.isEmpty(queryString)) {
            return new URLParameter[0];
        }
        StringTokenizer st = new StringTokenizer(queryString, "&");  //$NON-NLS-1$
        // StringTokenizer skips empty tokens, so "a=1&&b=2" gives two parameters and never an
        // empty one.
        URLParameter[] parameters = new URLParameter[st.countTokens()];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = new URLParameter(st.nextToken());
        }
        return parameters;
    }

    public static String getNotesUrl(String httpUrl) {
        URL url = null;
        if (StringUtil.isEmpty(httpUrl)) {
            return null;
        }
        if (httpUrl.toLowerCase().startsWith("notes://")) { //$NON-NLS-1$
            return null;
        }
        // Backslashes are turned into forward slashes so java.net.URL can parse paths written with
        // them.
        httpUrl = httpUrl.replace('\\', '/');
        try {
            url = new URL(httpUrl);
        } catch (MalformedURLException exc) {
            return null;
        }
        
        // Rebuild the http query parameters string by removing the special parameters
        String queryString = ""; //$NON-NLS-1$
        URLParameter[] parameters = extractParameters(url.getQuery());
        for(int i=0; i<parameters.length; i++) {
            if(!isTransientParameter(parameters[i].key)) {
                // Each kept parameter is added using URLParameter's toString, so any separator
                // between parameters has to come from that format.
                queryString += parameters[i];
            }
        }

        // Use the NotesUrl class to do a proper job
        NotesUrl o = NotesUrl.parse(url.getPath(), queryString);

        if (o == null) {
            return null;
        }

        return o.toString();
    }

    /**
     * Test if two notes urls are pointing to the same destination. The two url
     * strings must be parsable as proper NotesUrls
     * 
     * @param s1
     * @param s2
     * @return
     */
    public static boolean isSameNotesUrl(String s1, String s2) {
        return NotesUrl.isUrlEqual(s1, s2);
    }

    public static String getServerName(String url) {
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        String lcURL = url.toLowerCase();
        if (lcURL.startsWith("notes:///")) { //$NON-NLS-1$
            return null;
        }
        if (lcURL.startsWith("notes://")) { //$NON-NLS-1$
            int x = lcURL.indexOf("notes://")+"notes://".length(); //$NON-NLS-1$ //$NON-NLS-2$
            // The server name is returned lowercased, and it is only returned when a '/' follows
            // it.
            int y = lcURL.indexOf("/", x); //$NON-NLS-1$
            if (y > 0) {
                return lcURL.substring(x, y);
            }
        }
        return null;
    }
    
    /** 
     * Composes a URL perspective Id in the format viewId:secondId 
     * @param viewId
     * @param secondId
     * @return viewId:secondId
     */    
    public static String composePerspectiveId(String viewId, String secondId) {
        return viewId + ':' + secondId;
    }

    /**
     * Updates the conversation ID in a URL. If the URL does not have a query
     * string, then the original URL will be returned.
     * 
     * @param httpUrl
     * @param conversationId
     * @return the url with conversation id in it
     */
    public static String updateConversationId(String httpUrl, String conversationId) {
        // A URL with no query, or one ending in '?', is returned unchanged.
        int index = httpUrl.indexOf('?');
        if (index != -1 && index != httpUrl.length() - 1) {
            String prefix = httpUrl.substring(0, index + 1);
            // Rebuild the http query parameters string with the updated
            // conversation id
            String queryString = ""; //$NON-NLS-1$
            URLParameter[] parameters = extractParameters(httpUrl.substring(index + 1));

            for (int i = 0; i < parameters.length; i++) {
                if ("SessionID".equalsIgnoreCase(parameters[i].key)) { //$NON-NLS-1$
                    String[] IDs = new String[2];
                    decodeSessionConversationIDs(parameters[i].value, IDs);
                    // The session part of the SessionID value is kept and the conversation part is
                    // replaced with the new id.
                    parameters[i] = new URLParameter(parameters[i].key, encodeSessionConversationIDs(IDs[0], conversationId));
                }
                // Every parameter, changed or not, is rebuilt in its original order.
                queryString += parameters[i];
            }

            String newUrl = prefix + queryString;
            return newUrl;
        }

        return httpUrl;
    }

    /**
     * Extracts the conversation ID from the URL.
     * 
     * @param httpUrl
     * @return the conversationID if it exists, null otherwise
     */
    public static String extractConversationId(String httpUrl) {
        int index = httpUrl.indexOf('?');

        // Only the first SessionID parameter is read. A SessionID value with no '_' makes the
        // decode throw.
        if (!(index == -1 || index == httpUrl.length() - 1)) {
            URLParameter[] parameters = extractParameters(httpUrl.substring(index + 1));

            for (int i = 0; i < parameters.length; i++) {
                if ("SessionID".equalsIgnoreCase(parameters[i].key)) { //$NON-NLS-1$
                    String[] ids = new String[2];
                    decodeSessionConversationIDs(parameters[i].value, ids);
                    return ids[1];
                }
            }
        }

        // If we make it here, then the url does not contain a conversation id.
        return null;
    }
    
    /**
     * Appends the required parameters to a URL given a ComponentData to a URL 
     * after performing affixing the appropriate parameters.
     * 
     * @param url
     * @param cd
     * @param component
     * @return url with appended information
     */   
    public static String appendUrlParameters(String url, ComponentData cd, Widget component) {
        int index = url.indexOf('?');
        
        // if it doesn't already contain a ? then add one
        if(index == -1)
            url += '?';
        
        // Perform url/param string manipulation
        url += "&xspRunningContext=" + "Notes";  //$NON-NLS-1$//$NON-NLS-2$

        if (cd != null) {
            url += "&xspComponentId=" + cd.getId() + //$NON-NLS-1$
                   "&xspMode=" + "view" +  //$NON-NLS-1$ //$NON-NLS-2$
                   "&xspParameters=" + CompAppUtil.getComponentParameters(cd, component); //$NON-NLS-1$
        }

        return url;
    }

    /**
     * Returns a server key in normalized form.
     * 
     * @param serverKey
     * @return
     */
    public static String normalizeServerKey(String serverKey) {
        // "!!" is replaced before the single characters, so a Designer-style "srv!!db" and a
        // slashed "srv/db" both become "srv.db".
        serverKey = StringUtil.replace(serverKey, "!!", "."); //$NON-NLS-1$ //$NON-NLS-2$
        serverKey = StringUtil.replace(serverKey, '\\', '.');
        serverKey = StringUtil.replace(serverKey, '/', '.');
        serverKey = StringUtil.replace(serverKey, '=', '.');
        return serverKey.toLowerCase();
    }

    public static IPerspectiveDescriptor findPerspective(IWorkbenchPage page, String perspId) {
        // A perspective matches on its exact id or on an id ending in "/" + perspId. The first
        // match in open order wins.
        String suffix = '/' + perspId;
        IPerspectiveDescriptor[] perspectives = page.getOpenPerspectives();
        for (int i = 0; i < perspectives.length; i++) {
            String id = perspectives[i].getId();
            if (id.equals(perspId) || id.endsWith(suffix)) {
                return perspectives[i];
            }
        }
        return null;
    }

    public static boolean closePerspective(IWorkbenchPage page, String perspId) {
        IPerspectiveDescriptor persp = RcpUtil.findPerspective(page, perspId);
        if (persp == null) {
            return false;
        }
        
        // Closes the perspective without saving and without closing the page.
        page.closePerspective(persp, false, false);
        return true;
    }

    
    public static String getRootPerspectiveId(IWorkbenchPage page, String perspId) {
        IPerspectiveDescriptor persp = findPerspective(page, perspId);
        if (persp == null) {
            return null;
        }
        String fullPerspId = persp.getId();
        // An exact id match has no root part, so null is returned.
        if (fullPerspId.length() == perspId.length()) {
            return null;
        }
        // Strips "/" + perspId from the end, e.g. "root/p1" with "p1" gives "root".
        return fullPerspId.substring(0, fullPerspId.length() - perspId.length() - 1);
    }

    /**
     * Convert '/' and ':' to underscores to turn "CompApps/RealCompApp.nsf" to
     * "CompApps_RealCompApp.nsf"
     * 
     * @param nsfName
     * @return
     */
    public static String cleanNSFName(String nsfName) {
        return nsfName.replace('/', '_').replace(':', '_');
    }

    
    /**
     * Add the expandLevel parameter to a URL
     * @param keyCode keycode for keyboard events, no modifiers are considered
     * @param url
     * @return the url with expandLevel parameter set accordingly
     */
    public static String expandCollapseView(int keyCode, String url) {
        
        // holder for the url
        StringBuilder builder = new StringBuilder(url);
        
        // One key code sets expandLevel to 1 and the other sets it to 0. Any other key code
        // returns the URL unchanged.
        if (keyCode == 16777261) {
            // check if url contains ?
            if (builder.indexOf("?")!=-1){ //$NON-NLS-1$
                //ok , it contains some query string 
                String tempURL = builder.toString();
                
                //now check the current expand level
                if (tempURL.indexOf("&expandLevel=0")!=-1 || tempURL.indexOf("?expandLevel=0")!=-1){ //$NON-NLS-1$ //$NON-NLS-2$
                    //we need to set this to 1 from current level 0
                    builder = null; //clear
                    builder = new StringBuilder(tempURL.replace("&expandLevel=0", "&expandLevel=1").replace("?expandLevel=0", "?expandLevel=1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    return builder.toString();
                }else if (tempURL.indexOf("&expandLevel=1")!=-1 || tempURL.indexOf("?expandLevel=1")!=-1){ //$NON-NLS-1$ //$NON-NLS-2$
                    //we don't need to do anything, because it is already expandLevel=1
                    return builder.toString();
                }else {
                    return builder.append("&expandLevel=1").toString(); //$NON-NLS-1$   
                }
            }else {
                //now the URL does not contain any query String
                //we need to add the default one, which is like this: ?expandLevel=1
                builder.append("?expandLevel=1"); //$NON-NLS-1$
            }
        } else if (keyCode == 16777259) {
            // Mirror of the branch above: switches an existing level 1 to 0, or adds 0 when no
            // level is present.
            if (builder.indexOf("?") != -1) { //$NON-NLS-1$
                // ok , it contains some query string
                String tempUrl = builder.toString();
                
                // now check the current expand level
                if (tempUrl.indexOf("&expandLevel=1") != -1 || tempUrl.indexOf("?expandLevel=1") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
                    // we need to set this to 0 from current level 1
                    builder = null; //clear
                    builder = new StringBuilder(tempUrl.replace("&expandLevel=1", "&expandLevel=0").replace("?expandLevel=1", "?expandLevel=0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    return builder.toString();
                } else if (tempUrl.indexOf("&expandLevel=0") != -1 || tempUrl.indexOf("?expandLevel=0") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
                    // we don't need to do anything, because it is already expandLevel=0
                    return builder.toString();
                } else {
                    return builder.append("&expandLevel=0").toString(); //$NON-NLS-1$
                }
            } else {
                
                // now the URL does not contain any query String
                // we need to add the default one, which is like this: ?expandLevel=0
                builder.append("?expandLevel=0"); //$NON-NLS-1$
            }
        }
        
        return builder.toString();
    }
    
    private static String getProgressImageBase64() {
        return "R0lGODlhEAAQAMQAAP///+/v797e3sXFxb29vaysrJycnIyMjHJycmNjY1JSUkJCQjExMSEhIRAQEAAAAP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACH/C05FVFNDQVBFMi4wAwEAAAAh+QQFBwAQACwAAAAAEAAQAAAFdiAkQgGZKOWoQkIjBM8jkKsoPE3gyMGsCrPD47ADpkSBxRDmUChetpRA6SD4kFBkoMC4IlWHhdNQIwXO4cWCXDufzQTEMaoKEBfennWEaBjsB0ACBSR7LDMCDAQFBgKBXyMBCggQBmQCfzUCCDOWIgRzNQQEZSEAIfkEBQcAEAAsAAAAAA8AEAAABWIgJI4QkogBOS5iIwpOoYoM1Dj2Q8yicRsP1kjhMEAcDNPjkUqJFBCGYESY8oQ8SCGBQOyyEIMikfiCX0aVc1RYQNUC52EhM8her7UoISAUAmYqCEZ+IoEoBimFEFZZAo0jIQAh+QQFBwAQACwAAAAAEAAPAAAFXyAkjpBxkKiYiEsTBEwqOgrUBnUalFDRFiMBQYRgABmLwyEmODweAhWNJDA8H8MRIbHTPk4igtIQRb3OBYRaxu61UYlDt21ADAmE85zUPQj+EAJ7JAZDgAFlKUCBZXshACH5BAUHABAALAAAAAAQABAAAAVhICSOokGeIhJAyiIqBAoxCOsm6Co6RBvjAYHokBAuEAaDK2By6BA0iA5CaMggNZKwGFgZCgVZwkGGJQ3CU+LBZpBiJ4FcoBMcTNcRAQ2R56UiAQRdU1cEQl1/fYGFf4koIQAh+QQFBwAQACwAAAAAEAAOAAAFRyAkjtBxkCjaNGIzpBAbs4wLH+5aNAyKMK+GwrQqFUcyUrBRUCZSwpEANlKseAPTKVW7kqbKKKrQDK/AgjLMiwKjBog2dRQCACH5BAUHABAALAAAAAAQABAAAAVvICSOEEGQKBQU4oGIiJAGCHscEC6nQiLcAgeORCjIDgYTglGCLEQBwoEQGAUEigdjJxKwSIGFoaoSmMkkg0KxOJjPKYPIkQCjBAw52EzyPh5PUAJVAWQOD1gPDmgpBQ8KJV92Iw0PJzN3D3opmCMhACH5BAUHABAALAAAAAAQABAAAAVfICSOkCCQqEiIhsGm7Fm4xgKLRzBDS4GaAR3BZEiIFkaRYJhKOBSowAmV8ImCQVghkYBiA9oFg4G4jRQFrBmygiTAMESiAQkYGTfH4wApL2EBelNTgIICDlaACgxwJCEAIfkEBQcAEAAsAAABABAADwAABV0gJEKCSBBiMa4Q2qJEwq4wmriBmItCCRUIkuIwCgh2KwQjyEKODq7ZjICoqqSjmGKI1d2kRp+xAWGyHo/DYUEmLliHB6LRMECIMwG65AgwsAUPLn0QDVErPhAKUiEAIfkEBQcAEAAsAAAAABAAEAAABWMgJI5QEJCoeEKCIBIrKpwta8Rk4LbB4aIrk4lQEB0MKaAhgUyiDD8nSXCoSkcChLb4ahBQvuni8WiOFo6DyvFguBqGQmIBMTQSIsPXyGAUm1EjDQF9EAoOTg5vDCJ0SStaSSEAIfkEBQcAEAAsAAABABAADwAABVwgJI5QYAYCqYqmSKzq+a6pKtTGDI/FQQS2lQ6ScBgTsIKSwHg4FzCDwYcSGBy1kWEH+Y0CCcZW1CAGGgvlQdFVIESFrEGxIDgKJRgDQocg9kJlEAtQRFkwBwcwIQAh+QQFBwAQACwAAAEAEAAPAAAFXCAkjiQUlOgYCKXAosJJPs9RygHxEvTzjgJdCfEotGSihjIFITgFCocUkXIWXoHCAmUsKUQ/0SHRhTAg1IXCaUiIEAaRMF5AJARnpmNrhxi2MIAJXwFUTCIGcSghACH5BAkHABAALAAAAAAQABAAAAVkICSOZEkSjmCuxNOsq/IUsPhCwvOYQiAKNwNtFOiVDA5CyTc6MBaLg6koUCEaWOmyqoL4CAqTkhRAQFKlwmEMCUsTiGrBgBP+RCjCwZzoMkUBDAkQexAFCH8kg4RmEHQ1hkMlIQA7"; //$NON-NLS-1$
    }
}
