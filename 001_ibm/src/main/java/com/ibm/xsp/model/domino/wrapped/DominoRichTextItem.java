package com.ibm.xsp.model.domino.wrapped;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.BackendBridge;
import com.ibm.domino.napi.c.html.HtmlConverter;
import com.ibm.domino.napi.c.html.HtmlReferenceData;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.acf.StripTagsProcessor;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.component.UIFileuploadEx;
import com.ibm.xsp.component.UIInputRichText;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.http.IMimeMultipart;
import com.ibm.xsp.http.IMimePart;
import com.ibm.xsp.http.MimeMultipart;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.model.domino.wrapped.DominoDocument.AttachmentValueHolder;
import com.ibm.xsp.persistence.PersistedContent;
import com.ibm.xsp.persistence.PersistenceService;
import com.ibm.xsp.util.HtmlUtil;
import com.ibm.xsp.util.SessionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.ViewHandler;
import javax.faces.context.FacesContext;
import javax.mail.internet.MimeUtility;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Session;
import lotus.domino.Stream;

/**
 * Used for multi-part mime items, including attachments and embedded images.
 */
public class DominoRichTextItem implements IMimeMultipart, Serializable {
    private static final long serialVersionUID = 1L;
    
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String MULTIPART_MIXED = "multipart/mixed";
    private static final String MULTIPART_RELATED = "multipart/related";
    private static final String TEXT_HTML = "text/html";
    /**
     * Prefix that is added to or stripped from href values so that a link opens in the Notes
     * client rather than as a web URL.
     */
    private static final String NOTES_PROTOCOL = "notes://"; 
    
    // We need to consider different format links 
    private String hrefToken = "href=\"";   
    /**
     * Appended to each href or image src that this class rewrites, so that the save path can find
     * exactly the tags it changed and undo them.
     */
    private static final String XSP_TMP_MARKER = "&XSP_TMP_MARKER";
    /**
     * The same marker after every ampersand in a rewritten tag has been escaped back to &amp;,
     * which is the form the stored HTML carries.
     */
    private static final String XSP_ENCODED_TMP_MARKER = "&amp;XSP_TMP_MARKER";
    /**
     * Distinct marker for links rebuilt from redir.nsf Redirect URLs, so removeNotesClientLinks
     * can rebuild the Redirect query instead of just stripping the protocol.
     */
    private static final String XSP_REDIRECT_TMP_MARKER = "&XSP_TMP_MARKER_REDIRECT";
    
    /**
     * Matches an anchor whose href is server-relative (starts with /) and whose whole body is one
     * self-closed img, the shape that link icons take in converted HTML.
     */
    private static final Pattern _patternNotesLinkIn = Pattern.compile("<a href=\"/[^\"]+\"[^>]*><img\\s[^>]+/></a>");
    /**
     * Matches any anchor with attributes and a body; the body part is lazy, so each match ends at
     * the first closing tag. It is used when links are saved as Notes links and by
     * removeNotesClientLinks2.
     */
    private static final Pattern _patternNotesLinkIn852 = Pattern.compile("<a([^>]+)>(.+?)</a>");
    private static final Pattern _patternNotesLinkOut = Pattern.compile("<a href=\"notes://[^\"]+&amp;XSP_TMP_MARKER[^\"]*\"[^>]*><img\\s[^>]+/></a>");
    /**
     * Matches an img whose src is server-relative and ends in ?OpenImageResource or
     * !OpenImageResource directly before the closing quote.
     */
    private static final Pattern _patternImageResourceIn = Pattern.compile("<img[^>]*src=\"/[^\"]+[?!]OpenImageResource\"[^>]*>");
    /**
     * Matches an img whose src ends in the escaped marker, the form produced by
     * insertedImageResourceTags once ampersands are escaped.
     */
    private static final Pattern _patternImageResourceOut = Pattern.compile("<img[^>]*src=\"/[^\"]+&amp;XSP_TMP_MARKER\"[^>]*>");

    /**
     * Accepted values of the save-links setting, compared case-sensitively in saveAsNotesLinks.
     */
    private static final String XSP_WEB_LINKS = "UseWeb";
    private static final String XSP_NOTES_LINKS = "UseNotes";

    private DominoDocument parent;
    /**
     * Transient backend handles that are not serialized; getRichTextItem reloads the rich text
     * handle when it is null or discarded, while getMIMEEntity reloads only when discarded.
     */
    private transient RichTextItem wrappedObject;
    private transient MIMEEntity wrappedMimeObject;
    /**
     * Null means the attachment list has not been loaded yet; getAttachmentList builds it once and
     * clearCachedData drops it.
     */
    private Attachments allAttachments;
    /**
     * Null until the first image is registered through setEmbeddedImages or getEmbeddedImagesList.
     */
    private EmbeddedImages embeddedImages;
    private String name;
    private boolean discarded;
    /**
     * Selects between the rich text and the MIME code paths; startMimeItem and addRTMime switch it
     * to true when a field is written as MIME.
     */
    private boolean isMime;
    /**
     * Set once getText has converted a rich text item to HTML; updateRichTextItem then skips the
     * in-place MIME update and rebuilds the field as MIME.
     */
    private boolean isConvertedHTML;
    /**
     * Set when insertNotesClientLinks or insertedImageResourceTags changed a tag, so
     * updateMultipartRelated runs removeNotesClientLinks before saving.
     */
    private boolean hasModifiedClientLinks;
    /**
     * Set when insertNotesClientLinks852 changed a tag, so updateMultipartRelated runs
     * removeNotesClientLinks2 before saving.
     */
    private boolean hasModifiedClientLinks852;
        
    /**
     * Lazily allocated list: getAttachments returns null until the first add, which is why callers
     * check both the holder and its list.
     */
    static class Attachments implements Serializable {
        private static final long serialVersionUID = 1L;
        private List <AttachmentValueHolder> _attachments = null;
        
        public Attachments(){}
        
        List <AttachmentValueHolder> getAttachments(){
            return _attachments;
        }
        
        void add(AttachmentValueHolder avh){
            if(_attachments == null){
                _attachments = new ArrayList <AttachmentValueHolder>();
            }
          _attachments.add(avh);
        }
        
    }
 
    /**
     * Same lazy list pattern as Attachments, for inline images; removeAll returns it to the null
     * state that hasEmbeddedImagesToSave reads as empty.
     */
    private static class EmbeddedImages implements Serializable {
        private static final long serialVersionUID = 7415200532527704781L;
        private List <AttachmentValueHolder> _embeddedImages = null;
        
        public EmbeddedImages(){}
        
        public List <AttachmentValueHolder> getEmbeddedImages(){
            return _embeddedImages;
        }
        
        public void add(AttachmentValueHolder avh){
            if(_embeddedImages == null){
                _embeddedImages = new ArrayList <AttachmentValueHolder>();
            }
          _embeddedImages.add(avh);
        }
        public void remove(int index){
            if((_embeddedImages == null) || (index < 0)){
                return;
            }
          _embeddedImages.remove(index);
        }
        public void remove(AttachmentValueHolder avh){
            if((_embeddedImages == null) || (avh == null)){
                return;
            }
          _embeddedImages.remove(avh);
        }
        
        public void removeAll(){
            if(_embeddedImages == null){
                return;
            }
          // Emptying the list and then nulling it restores the not-allocated state, so a later add
          // starts a fresh list.
          _embeddedImages.removeAll(_embeddedImages); 
          _embeddedImages = null;
        }
    }
    
    /**
     * Holds the editor's current value together with a status. getHTML sets status 3 for content
     * just read from the backend, setNewValue sets 0 and replaceNewValue sets 1.
     * updateRichTextItem writes only when the status is not 3.
     */
    static class RTValueHolder implements Serializable {
        private static final long serialVersionUID = 1L;
        private IMimeMultipart    newValue;
        private int             newValueStatus;
        
        RTValueHolder( IMimeMultipart val, int status){
            newValue       = val;
            newValueStatus = status;
         }
        IMimeMultipart getValue() { return newValue;}
        int          getStatus() { return newValueStatus;}
        void        setValue(IMimeMultipart value, int status){
                            newValue = value; 
                            newValueStatus = status;
                                    }
        void        setStatus(int status){ 
                            newValueStatus = status;
                             }
        /**
         * Keeps both value and status when the new value is the same reference or isSameAs the
         * held one. For example, after getHTML (status 3), posting back identical content leaves
         * status 3, so nothing is written.
         */
        void        updateIfChanged(IMimeMultipart value, int status){
                            if (newValue == value){  return ;/*equal*/ }
                            if(newValue.isSameAs(value)){ return ;/*as same as*/ }  
                            setValue(value, status);
                            }
        boolean     isSameAs(IMimeMultipart rval) {
                            return newValue.isSameAs(rval);
                            }

    }
    
    /**
     * Null means no content has been read or set; getHTML fills it lazily and clearCachedData
     * resets it so the next read reconverts.
     */
    private RTValueHolder valueHolder;
    
    // Consturctor for RichtextItem
    public DominoRichTextItem (DominoDocument parent,RichTextItem wrappedObject) throws NotesException {
        // Rich text constructor: the name comes from the item itself, and the null valueHolder
        // makes the first getHTML call convert the content.
        this.parent = parent;
        this.wrappedObject = wrappedObject;
        this.allAttachments = null;
        this.wrappedMimeObject = null;
        this.embeddedImages = null;
        this.name = wrappedObject.getName();
        this.isMime = false;
        this.discarded = false;
        this.hasModifiedClientLinks = false;
        this.hasModifiedClientLinks852 = false;
        this.valueHolder = null;
    }
    
    // Constructor for Mime
    public DominoRichTextItem (DominoDocument parent,MIMEEntity wrappedObject, String name) throws NotesException {
        // MIME constructor: the field name is passed in because it is kept separately from the
        // entity; isMime routes all later reads and writes down the MIME paths.
        this.parent = parent;
        this.wrappedObject = null; 
        this.allAttachments = null;
        this.wrappedMimeObject = wrappedObject;
        this.embeddedImages = null;
        this.name = name;
        this.isMime = true;
        this.discarded = false;
        this.hasModifiedClientLinks = false;
        this.hasModifiedClientLinks852 = false;
        this.valueHolder = null;
    }
    
    public String getName() { return name;}
    
    public DominoDocument getParent() { return parent;}
        
    /**
     * Reloads the handle from the document when it was never set or was released by
     * setDiscarded(true). The discarded flag is cleared after the reload, so the new handle is not
     * recycled.
     */
    public RichTextItem getRichTextItem() throws NotesException {
        if ((wrappedObject == null)|| isDiscarded()) {
            resetRichTextItem();
            setDiscarded(false);
        }
        return wrappedObject;
    }
    
    /**
     * Handles three cases: no item, so any leftover is removed and a new rich text item is
     * created; a MIME or rich text item that is a RichTextItem, which is reused; or an item of
     * those types that is not one, which is removed and recreated. Items of any other type leave
     * wrappedObject as it was.
     */
    private void resetRichTextItem() throws NotesException {
        Item item = getItem();
        if (item == null) {
            parent.getDocument().removeItem(name); // just in case (no harm)
            wrappedObject = parent.getDocument().createRichTextItem(name);
        }else 
            if ((item.getType() == Item.MIME_PART) || (item.getType() == Item.RICHTEXT) )  {
            if (item instanceof RichTextItem) {
                wrappedObject = (RichTextItem)item;
            } else {
                if(DominoLogger.CORE.isWarnEnabled()){
                    DominoLogger.CORE.warnp(this,"resetRichTextItem",ResourceHandler.getLoggingString("warn.DominoRichTextItem.RichTextItem0isinvalid"),new Object[]{name});
                }
                // what to do?  RichTextItem is "invalid" because execution got to this point!
                parent.getDocument().removeItem(name);
                wrappedObject = parent.getDocument().createRichTextItem(name);
            }
        }
    }
    
    public Item getItem() throws NotesException {
    	 // The item cannot be cached if there are cross-references with mime items
         // Always get the one from the document.
         return parent.getDocument().getFirstItem(this.getName());
    }
    
    /**
     * Reloads only when discarded, so a handle that was never set stays null here; getRichTextMime
     * then falls back to asking the document directly.
     */
    public MIMEEntity getMIMEEntity() throws NotesException {
        if (isDiscarded()==true) {
            resetRichTextMime();
            setDiscarded(false);
        }
        return wrappedMimeObject;
    }
    
    /**
     * When the document has no MIME entity under this name, any non-MIME item of that name is
     * removed first and an empty entity is created, so the handle is non-null afterwards.
     */
    private void resetRichTextMime() throws NotesException {
        wrappedMimeObject = parent.getDocument().getMIMEEntity(name);
        if (wrappedMimeObject == null) {
            if (parent.hasItem(name)) {
                parent.getDocument().removeItem(name);
            }
            wrappedMimeObject = parent.getDocument().createMIMEEntity(name);
        }
    }    
    
    @Override
    public String toString() {
        return getHTML();
    }
    
    /**
     * Returns the cached value after the first call. Otherwise it builds the HTML through getText
     * for rich text or getRichTextMime for MIME and stores it with status 3, meaning unchanged
     * since read. A NotesException yields null, and a failed read is retried on the next call
     * because valueHolder stays null.
     */
    @Override
    public String getHTML() { 
        if(valueHolder != null){
            return valueHolder.getValue().getHTML();
        }
        try{
            if(isMime == false) {
                valueHolder = new RTValueHolder(new MimeMultipart(getText()), 3);
            }else {
                valueHolder = new RTValueHolder(new MimeMultipart(this.getRichTextMime(getParent().getDocument(),getName())), 3);
                // Releases the MIME handles opened while reading, without writing back; this also
                // marks the item discarded, so the next getMIMEEntity reloads from the document.
                closeMIMEEntities(false);

            }
            return valueHolder.getValue().getHTML();
        }catch (NotesException e){
            if(DominoLogger.RICHTEXT.isTraceDebugEnabled()){
                String debugMsg = StringUtil.EMPTY_STRING;
                DominoLogger.RICHTEXT.traceDebugp(this, "getHTML", e, debugMsg);
            }
            return null;
        }
    }    
 
    //Check Redirect link and Database tags
    private boolean hrefCheck(String href){
    	// True only when the href contains all three of ?Redirect, a double underscore and .nsf;
    	// for example href="/x.nsf?Redirect&Id=__1" passes, while the same href without the
    	// underscores does not.
    	if (StringUtil.isNotEmpty(href)){
        	int redirect  = href.indexOf("?Redirect");
        	int underbarText = href.indexOf("__");
        	int nsf = href.indexOf(".nsf");
        	if(redirect != -1 && underbarText != -1 && nsf != -1){
        		return true;
        	}
        }    	
    	return false;
    }
    
    private String insertNotesClientLinks852(String htmlContent){
        String hrefText = null;
        String newHrefText = null;
        
        if (StringUtil.isEmpty(htmlContent)) {
            return htmlContent;
        }
        
        Matcher _matcher = null;
        
        // In Notes-links mode every anchor is scanned; in web mode only the icon-only anchors of
        // _patternNotesLinkIn are scanned.
        if(this.saveAsNotesLinks()){  // Checking if the property needs Notes Links.
            _matcher = _patternNotesLinkIn852.matcher(htmlContent);
        }else{
            _matcher = _patternNotesLinkIn.matcher(htmlContent);  
        }
        while (_matcher.find()) {
            String originalLinkTag = _matcher.group();
            String modifiedLinkTag = originalLinkTag;
            
            // Anchors without a quoted href attribute are skipped, so the substring below always
            // has valid bounds.
            int x = modifiedLinkTag.indexOf(this.hrefToken);
            if (x == -1) {
                continue;
            }
            int y = modifiedLinkTag.indexOf("\"", x + this.hrefToken.length());
            if (y == -1) {
                continue;
            }
            
            
            // hrefText runs from the href=" token up to, but not including, the closing quote, for
            // example href="/db.nsf/0/1?OpenDocument.
            hrefText = modifiedLinkTag.substring(x, y);
            newHrefText = hrefText;
            //Add Notes prefix to href
            if((StringUtil.isNotEmpty(hrefText) && modifiedLinkTag.contains("class=\"domino-link-")) || hrefCheck(hrefText) || !this.saveAsNotesLinks()) {
                if(Platform.getInstance().isPlatform("Notes")) {
                    if(!hrefText.contains(NOTES_PROTOCOL) && !hrefText.startsWith("href=\"#")) {
                        newHrefText = StringUtil.replace(hrefText, this.hrefToken, this.hrefToken + NOTES_PROTOCOL);
                   }
                } else {
                    if(hrefText.contains(NOTES_PROTOCOL)) {
                        newHrefText = StringUtil.replace(hrefText, this.hrefToken + NOTES_PROTOCOL, this.hrefToken);
                    }
                }
 
                if(StringUtil.isNotEmpty(newHrefText)) {
                    modifiedLinkTag = modifiedLinkTag.replace(hrefText, newHrefText);
                }
                
                // The text placeholder becomes an icon chosen by getLinkImage;
                // removeNotesClientLinks2 turns such an icon back into the span when saving as
                // Notes links.
                if(modifiedLinkTag.contains("<span>Link</span>")){
                    modifiedLinkTag = modifiedLinkTag.replace("<span>Link</span>", "<img src=\"/xsp/.ibmxspres/icons/" + this.getLinkImage(modifiedLinkTag) + "\"/>");
                }else if (modifiedLinkTag.contains("src=\"/icons")){ 
                	modifiedLinkTag = modifiedLinkTag.replace("src=\"/icons", "src=\"/xsp/.ibmxspres/icons");
                }
                
                // String.replace rewrites every occurrence of the original tag in the content, so
                // identical tags elsewhere receive the same change. The matcher keeps scanning the
                // unmodified input.
                htmlContent = htmlContent.replace(originalLinkTag, modifiedLinkTag); // Replace the ORIGINAL link tag with MODIFIED link tag
                this.hasModifiedClientLinks852 = true;
            }
        }
        htmlContent = insertedImageResourceTags(htmlContent, "852");
        return htmlContent;
    }
    
    /**
     * Maps the domino-link class on the tag to an icon file name; tags with none of the four
     * classes get the document link icon.
     */
    private String getLinkImage(String modifiedLinkTag) {
        if(modifiedLinkTag.contains("class=\"domino-link-doc\"")){
            return "doclink.gif";
        } else if(modifiedLinkTag.contains("class=\"domino-link-db\"")){
            return "dblink.gif";
        } else if(modifiedLinkTag.contains("class=\"domino-link-view\"")){
            return "viewlink.gif";
        } else if(modifiedLinkTag.contains("class=\"domino-link-anchor\"")){
            return "textlink.gif";
        } else 
            return "doclink.gif";

    }
    
    private String insertNotesClientLinks(String htmlContent) {
        if (StringUtil.isEmpty(htmlContent)) {
            return htmlContent;
        }
        Matcher _matcher = _patternNotesLinkIn.matcher(htmlContent);
        while (_matcher.find()) {
            String originalLinktag = _matcher.group();
            boolean isRedirect = isRedirectHref(originalLinktag);
            if((!hasDominoLinks(originalLinktag) && !isRedirect) || originalLinktag.contains(NOTES_PROTOCOL)) {
                continue;
            }
            String linkTag = originalLinktag;
            linkTag = linkTag.replaceAll("&amp;", "&");
            int x = linkTag.indexOf(this.hrefToken);
            int y = linkTag.indexOf("\"", x + this.hrefToken.length());
            String hrefText = linkTag.substring(x, y);
            String newhrefText = StringUtil.EMPTY_STRING;
            
            //Get the local database name 
            Database currentDB = DominoUtils.getCurrentDatabase();
            String currentDBName = null;
            boolean isLocal = false;
            try {
                // The link counts as local when its href contains the current database title. The
                // title lookup can fail, and then the link is treated as non-local.
                if(currentDB != null) {
                    currentDBName = currentDB.getTitle();
                    //If hrefText has currentDBName, then it belongs to local databse.(In a cluster environment, we have multiple servers to a single database,if href is not local checks where the databasePath/link is pointing to.)
                    if(StringUtil.isNotEmpty(currentDBName) && hrefText.contains(currentDBName)) {  
                        isLocal = true;
                    }
                }         
            } catch (NotesException e) {
                // ignored
            }
         
            if(isRedirect) {  
                int actionIndex = hrefText.indexOf("&To=");
                int databaseIndex = hrefText.indexOf("&Id=");
                
                // Both To and Id must be present after the first character; otherwise newhrefText
                // stays empty and the tag is left unchanged.
                if ((databaseIndex > 0) && (actionIndex > 0)){ 
                    int nextArgIndex =  hrefText.indexOf("&", actionIndex + 4);
                    if (nextArgIndex < 0) {
                        nextArgIndex = hrefText.length();
                    } 
                   
                    String action = hrefText.substring(actionIndex + 4, nextArgIndex);
                    nextArgIndex =  hrefText.indexOf("&", databaseIndex + 4);
                    if (nextArgIndex < 0) {
                        nextArgIndex = hrefText.length();
                    }                     
                    String database  = hrefText.substring(databaseIndex+4, nextArgIndex);
                    int serverIndex = hrefText.indexOf("&Name=");
                    
                    if (serverIndex > 0) {  // Redirect link with Name and Id. 
                        nextArgIndex =  hrefText.indexOf("&", serverIndex + 6);
                        if (nextArgIndex < 0) {
                            nextArgIndex = hrefText.length();
                        }                     
                        String server = hrefText.substring(serverIndex + 6, nextArgIndex);
                        try {
                            newhrefText = this.hrefToken + "notes://" + server + "/" + database  + URLDecoder.decode(action, "UTF-8") + XSP_REDIRECT_TMP_MARKER;
                        } catch (UnsupportedEncodingException e) {
                            // ignored
                        }
                    } else {// Redirect link with only Id.  
                        try {
                            newhrefText = this.hrefToken + "notes:///" + database + URLDecoder.decode(action, "UTF-8")  + XSP_REDIRECT_TMP_MARKER;
                        } catch (UnsupportedEncodingException e) {
                            // ignored
                        }           
                    }
                }
            } else if (hrefText.contains("&Name=") && !isLocal) {  // Database path link... Before changing href path, Name should be striped and Id is no more required.
                String serverName = hrefText.substring(hrefText.indexOf("&Name=")+6,hrefText.length());
                
                int nextArgIndex =  serverName.indexOf("&",0);
                if (nextArgIndex < 0) {
                    nextArgIndex = serverName.length();
                }                     
                
                serverName = serverName.substring(0,nextArgIndex); 
                nextArgIndex =  serverName.indexOf("#",0);
                if (nextArgIndex < 0) {
                    nextArgIndex = serverName.length();
                }                     
                
                serverName = serverName.substring(0,nextArgIndex);  
                
                newhrefText = hrefText.replace(this.hrefToken, this.hrefToken + NOTES_PROTOCOL + serverName);
                newhrefText = newhrefText + XSP_TMP_MARKER;
            }else {
                if(isLocal) {  // Remove servername if one on a local database.
                    int endofDB = hrefText.indexOf(currentDBName) + currentDBName.length();
                    String hrefDBName = hrefText.substring(this.hrefToken.length(), endofDB);
                    if(!currentDBName.equalsIgnoreCase(hrefDBName)) {   //Replace only if host name is not same as current DB Name.
                        newhrefText = hrefText.replace(hrefDBName, "/" + currentDBName);
                    }
                }
                // When nothing was replaced, the original href text is used, so these two steps
                // add the protocol and the marker to it.
                if(StringUtil.isEmpty(newhrefText)) {
                    newhrefText = hrefText;
                }
                newhrefText = newhrefText.replace(this.hrefToken, this.hrefToken + NOTES_PROTOCOL);
                newhrefText = newhrefText + XSP_TMP_MARKER;
            } 
            if(StringUtil.isNotEmpty(newhrefText)){
                String newLinkTag = linkTag.replace(hrefText, newhrefText);
                // Every ampersand is escaped, including the one in front of the marker, so the
                // stored tag carries &amp;XSP_TMP_MARKER, which is what _patternNotesLinkOut looks
                // for.
                newLinkTag = newLinkTag.replaceAll("&", "&amp;"); // Escape ampersands
                newLinkTag = newLinkTag.replace("src=\"/icons", "src=\"/xsp/.ibmxspres/icons");  // Adding URL prefix .ibmxspres
                htmlContent = htmlContent.replace(originalLinktag, newLinkTag); // Replace the ORIGINAL link tag with MODIFIED link tag

                // Records the rewrite so that updateMultipartRelated reverts it through
                // removeNotesClientLinks before saving.
                this.hasModifiedClientLinks = true;
            }
        }
        
        htmlContent = insertedImageResourceTags(htmlContent, "851");
        
        return htmlContent;
    }
    
    private String insertedImageResourceTags(String htmlContent, String str) { // Embedded images are represented by image resource URLs
        Matcher _matcher = _patternImageResourceIn.matcher(htmlContent);
        while (_matcher.find()) {
            String src = _matcher.group();
            String srcToken = "src=\"";
            int x = src.indexOf(srcToken);
            int y = src.indexOf("\"",x + srcToken.length());
            String srcText = src.substring(x,y);
            String imageRef = hasNotesImageRef(srcText);
            // Example: src="/db.nsf/logo.gif?OpenImageResource" becomes
            // src="/xsp/db.nsf/logo.gif?OpenImageResource&XSP_TMP_MARKER". The /xsp prefix lets
            // the page load the image, and the marker lets removeImageResourceTags undo both
            // changes.
            if(imageRef != null){  // Add XSP_TMP_MARKER and also replace the rest url action with /xsp and let it be a normal url. 
                String newSrc = src.replace(imageRef, imageRef + XSP_TMP_MARKER);
                newSrc = newSrc.replace("src=\"/", "src=\"/xsp/");
                htmlContent = htmlContent.replace(src, newSrc); // Replace the ORIGINAL img tag with MODIFIED img tag
            }
            // The flag is set for every matched img, so even one image resource makes the save
            // path run removeNotesClientLinks.
            this.hasModifiedClientLinks = true;
        }
        return htmlContent;
    }
    
    /**
     * Undoes insertedImageResourceTags. The marker may be escaped as &amp; by then, so both forms
     * are handled.
     */
    private String removeImageResourceTags(String htmlContent) {
        // Only tags whose src ends in the escaped marker are matched, so images that were not
        // rewritten by insertedImageResourceTags stay as they are.
        Matcher _matcher = _patternImageResourceOut.matcher(htmlContent);
        
        while(_matcher.find()) {
            String src = _matcher.group();
            String imageRef = hasNotesImageRef(src);
            if(StringUtil.isNotEmpty(imageRef) && StringUtil.isNotEmpty(src)) {
                String newSrc;
                if(src.contains(XSP_ENCODED_TMP_MARKER)){
                    newSrc = src.replace(imageRef + XSP_ENCODED_TMP_MARKER, imageRef);  // Restore the original image tag
                }else{
                    newSrc = src.replace(imageRef + XSP_TMP_MARKER, imageRef);
                }
                // Reverses the /xsp/ prefix. For example,
                // src="/xsp/db.nsf/logo.gif?OpenImageResource&amp;XSP_TMP_MARKER" returns to
                // src="/db.nsf/logo.gif?OpenImageResource".
                newSrc = newSrc.replace("src=\"/xsp/", "src=\"/");
                htmlContent = htmlContent.replace(src, newSrc);
            }
        }
        
        return htmlContent;
    }
    
    /**
     * Returns the exact action text found, ? form checked first, so callers replace it with the
     * same separator that was in the URL.
     */
    private String hasNotesImageRef(String href) { // Search for the image resource action in either form
        if(StringUtil.isEmpty(href)) {
            return null;
        }
        if (href.contains("?OpenImageResource")) {
            return "?OpenImageResource"; 
        } else if (href.contains("!OpenImageResource")) {
            return "!OpenImageResource";
        }
        return null;
     }

    /**
     * True when the tag text contains a Redirect action with either separator; null or empty text
     * is false.
     */
    private boolean isRedirectHref(String href) {  // Search for the link type (?Redirect) 
        if(StringUtil.isEmpty(href)) {
            return false;
        }
        if(href.contains("?Redirect")) {
            return true;
        }else if(href.contains("!Redirect")){
            return true;
        }
        return false;    
    }

    private String removeNotesClientLinks2(String htmlContent) {
        if (StringUtil.isEmpty(htmlContent)) {
            return htmlContent;
        }
        Matcher _matcher = _patternNotesLinkIn852.matcher(htmlContent);
        while (_matcher.find()) {
            String originalLinkTag = _matcher.group();          
            String modifiedLinkTag = originalLinkTag;
            
            int x = modifiedLinkTag.indexOf(this.hrefToken);
            if (x == -1) {
                continue;
            }
            int y = modifiedLinkTag.indexOf("\"", x + this.hrefToken.length());
            if (y == -1) {
                continue;
            }
            
            String hrefText = modifiedLinkTag.substring(x,y);
        	if(StringUtil.isNotEmpty(hrefText) && hrefCheck(hrefText)){  // Redirect links need their temporary changes reverted.
        		if(this.saveAsNotesLinks()){  // Property is saved as Notes Links
		            // The icon name is derived from the tag's class, matching the choice made by
		            // getLinkImage when the icon was inserted.
		            String image = this.getLinkImage(originalLinkTag);  //Fetch image name from modified link tag.
		            //Notes client displays only the text, so the image tag is replaced by a span tag.
		            modifiedLinkTag =  modifiedLinkTag.replace("<img src=\"/xsp/.ibmxspres/icons/" + image + "\" />", "<span>Link</span>");
		            //Add the notes:// prefix to the link if it is missing
		            if(StringUtil.isNotEmpty(hrefText) && !hrefText.contains("href=\"" + NOTES_PROTOCOL) && !hrefText.startsWith("href=\"#")) {
		            	modifiedLinkTag = StringUtil.replace(modifiedLinkTag, this.hrefToken, this.hrefToken + NOTES_PROTOCOL );
		            }
             	}else{  //Property is saved as Web URL
            		modifiedLinkTag = StringUtil.replace(modifiedLinkTag, this.hrefToken + NOTES_PROTOCOL , this.hrefToken );
            		modifiedLinkTag = modifiedLinkTag.replace("src=\"/xsp/.ibmxspres/icons", "src=\"/icons"); //Removing the URL prefix
            	}
                htmlContent = htmlContent.replace(originalLinkTag, modifiedLinkTag); // Replace the ORIGINAL link tag with MODIFIED link tag	            
	        }
        }
        htmlContent = removeImageResourceTags(htmlContent);
        return htmlContent;
    }
    
    private String removeNotesClientLinks(String htmlContent) {
        if (StringUtil.isEmpty(htmlContent)) {
            return htmlContent;
        }
        Matcher _matcher = _patternNotesLinkOut.matcher(htmlContent);
        while (_matcher.find()) {
            String href = _matcher.group();
            String newhref = StringUtil.EMPTY_STRING;
            // hrefTag is the opening tag up to the first quote followed by >, so it ends without
            // the closing quote; imageTag is everything from <img to the end, including the
            // closing anchor.
            String hrefTag =  href.substring(0, href.indexOf("\">")); // Extract the href text
            String imageTag = href.substring(href.indexOf("<img"), href.length());
            // Unescaping lets the marker and the &Name= parameter be matched in their plain &
            // form.
            hrefTag = hrefTag.replaceAll("&amp;", "&");
          //Reverting href into Redirect, Host and Path based URLs
            if(hrefTag.contains(XSP_REDIRECT_TMP_MARKER)) { // when href contains Redirect URL.
                hrefTag = hrefTag.replace(XSP_REDIRECT_TMP_MARKER, StringUtil.EMPTY_STRING);
                String action = StringUtil.EMPTY_STRING;
                if(hrefTag.contains("notes:///")){ // Local Redirect which was not having a name.
                    hrefTag = hrefTag.replace("notes://", StringUtil.EMPTY_STRING);
                    String pathArr[] = hrefTag.split("/"); // Spliting the href on /
                    if (pathArr.length >= 2){
                        if (pathArr[1].contains("!Open")) {
                            pathArr[1] = pathArr[1].replace("!Open", "");
                            action = "!Open";
                        } else if (pathArr[1].contains("?Open")) {
                            pathArr[1] = pathArr[1].replace("?Open", "");
                            action = "?Open";
                        } else { // Custom action: keep the remaining path segments as the action
                            for (int i=2; i<pathArr.length; i++) {
                                action = action + "/" + pathArr[i];
                            }
                        }                       
                        try {
                            newhref =  pathArr[0] + "/redir.nsf?Redirect" + "&To=" + URLEncoder.encode(action , "UTF-8") + "&Id=" + pathArr[1] + "\">" + imageTag; //Adding the redirect URL back
                        } catch (UnsupportedEncodingException e) {
                            // ignored
                        } 
                    }
                } else {
                    hrefTag = hrefTag.replace("notes://", "/");
                    String pathArr[] = hrefTag.split("/"); // Spliting the href on /  
                    if (pathArr.length == 3){ // when the href contains all three path segments.
                        if(pathArr[2].contains("!Open")) {
                            pathArr[2] = pathArr[2].replace("!Open", "");
                            action = "!Open";
                        } else {
                            pathArr[2] = pathArr[2].replace("?Open", "");
                            action = "?Open"; 
                        }
                        try {
                            newhref =  pathArr[0] + "/redir.nsf?Redirect" + "&To=" + URLEncoder.encode(action, "UTF-8") + "&Name=" + pathArr[1] + "&Id=" + pathArr[2] + "\">" + imageTag; //Adding the redirect URL back
                        } catch (UnsupportedEncodingException e) {
                            // ignored
                        }
                    } else if (pathArr.length >= 3){ // In case of a custom action
                        // More than three parts means a custom action: the parts after the
                        // database id are joined with / as the action, for example /SRV/DB1/custom
                        // giving To=%2Fcustom.
                        for (int i = 3; i < pathArr.length; i++) {
                            action = action +  "/" + pathArr[i] ;
                        }
                        try {
                            newhref =  pathArr[0] + "/redir.nsf?Redirect" + "&To=" + URLEncoder.encode(action, "UTF-8") + "&Name=" + pathArr[1] + "&Id=" + pathArr[2] + "\">" + imageTag; //Adding the redirect URL back
                        } catch (UnsupportedEncodingException e) {
                            // ignored
                        }
                    }                    
                }
            }else if (hrefTag.contains("&Name=")) {  // Database path link... Before changing href path, Name should be striped and Id is no more required.
                String serverName = hrefTag.substring(hrefTag.indexOf("&Name=")+6,hrefTag.length());
                
                int nextArgIndex =  serverName.indexOf("&",0);
                if (nextArgIndex < 0) {
                    nextArgIndex = serverName.length();
                }                     
                
                serverName = serverName.substring(0,nextArgIndex); 
                nextArgIndex =  serverName.indexOf("#",0);
                if (nextArgIndex < 0) {
                    nextArgIndex = serverName.length();
                }                     
                
                serverName = serverName.substring(0,nextArgIndex); 
                
                hrefTag = hrefTag.replace("&XSP_TMP_MARKER", StringUtil.EMPTY_STRING);
                newhref = hrefTag.replace(NOTES_PROTOCOL + serverName, StringUtil.EMPTY_STRING) + "\">" + imageTag;
            }else{
                // Path links without Name or Redirect only had the protocol and marker added, so
                // only those two are removed, working on the matched tag as found.
                newhref = href.replace(NOTES_PROTOCOL, StringUtil.EMPTY_STRING); // Revert back to original ref by removing notes:// prefix and the marker
                newhref = newhref.replace(XSP_TMP_MARKER, StringUtil.EMPTY_STRING);
            }
            
            if(StringUtil.isNotEmpty(newhref)){
                newhref = newhref.replace("src=\"/xsp/.ibmxspres/icons", "src=\"/icons");

                newhref = newhref.replaceAll("&", "&amp;"); // Escape ampersands
                htmlContent = htmlContent.replace(href, newhref); // Replace the ORIGINAL link tag with MODIFIED link tag
            }
            
        }
		
        htmlContent = removeImageResourceTags(htmlContent);
		return htmlContent;
    }
    
    private boolean hasDominoLinks (String href) { 
        if(StringUtil.isEmpty(href)) {
            return false;
        } else if(href.contains("?OpenDocument") || href.contains("!OpenDocument")) {
            return true;
        } else if (href.contains("?OpenDatabase") || href.contains("!OpenDatabase" )){
            return true;
        } else if (href.contains("?OpenView") || href.contains("!OpenView" )){
            return true;
        } else if (href.contains("?OpenPage") || href.contains("!OpenPage" )){
            return true;
        } else if (href.contains("?OpenFrameset") || href.contains("!OpenFrameset" )){
            return true;
        } else if (href.contains("?OpenForm") || href.contains("!OpenForm" )){
            return true;
        } else if (href.contains("?OpenAgent") || href.contains("!OpenAgent" )){
            return true;
        } else if (href.contains("?OpenDocumentByKey") || href.contains("!OpenDocumentByKey" )){
            return true;
        } else if (href.contains("?EditDocument") || href.contains("!EditDocument" )){
            return true;
        } else if (href.contains("?SearchView") || href.contains("!SearchView" )){
            return true;
        }
        return false;
        
    }

    /**
     * For a rich text handle the item's own plain text is returned. Otherwise getHTML is used with
     * its tags stripped by StripTagsProcessor, and an empty or null HTML value is returned
     * unchanged.
     */
    public String getContentAsText() {
        // The item could be mime or rt
        try {
            if (isMime()) {
                if (wrappedMimeObject != null) {
                    wrappedMimeObject.getContentAsText();
                }
            } else {
                if (wrappedObject != null) {
                    return wrappedObject.getText();
                }
            }
        } 
        catch (NotesException ex) {
            // ignored
        }
        
        // Try to return the converted tag-free content
        String html = getHTML();
        if (StringUtil.isNotEmpty(html)) {
            String text = StripTagsProcessor.instance.processMarkup(html);
            return text;
        }
        
        return html;
    }
    
    /**
     * With no value loaded or set, this item is the same only as null.
     */
    @Override
    public boolean isSameAs(IMimeMultipart rval) {
        if (valueHolder != null){
            return (valueHolder.isSameAs(rval));
        }
        if (rval == null) { return true; }
        return false;
    }
    
    class TagData { 
        boolean isAttachment; int start; int end;
        TagData(boolean b, int startHere, int endHere) { 
            isAttachment = b; start = startHere; end = endHere; 
        }
    }
    
    /**
     * Opens HtmlConverter on the database handle and on the document handle, then converts this
     * field with fixed options, adding LinkHTMLAlt=1 in Notes-links mode. Each embedded file
     * reference is staged through generateOutboundCIDref2 before the converted text is fetched.
     * The text then has its Notes links rewritten. Conversion errors are logged and give an empty
     * string, and the converter is closed in every case.
     */
    public String getText() throws NotesException {
        // Convert the rich text item into HTML
        HtmlConverter converter = new HtmlConverter();
        
        try {
            converter.open();
            converter.setDBHandle(BackendBridge.getDatabaseHandleRO(getParent().getParentDatabase()));
            converter.setNoteHandle(BackendBridge.getDocumentHandleRW(getParent().getDocument()));
            converter.setFieldName(this.getItemName());

            // Now convert the rich text content into HTML, and collect any references
            //   that need to be processed.
            ArrayList<String> options = new ArrayList<String>();
            options.add("AutoClass=2");
            options.add("RowAtATimeTableAlt=2");
            options.add("SectionAlt=1");
            options.add("XMLCompatibleHTML=1");
            options.add("AttachmentLink=1");
            options.add("TableStyle=1");
            options.add("FontConversion=1");
            options.add("LinkHandling=1");
            options.add("ListFidelity=1");
            options.add("ParagraphIndent=2");
            
            if(saveAsNotesLinks()){
            options.add("LinkHTMLAlt=1");
            
            // ConvertItem takes a String array, so the option list is copied into one.
            String []extraOptions = new String[options.toArray().length];
            System.arraycopy(options.toArray(), 0, extraOptions, 0, options.toArray().length);
            converter.ConvertItem(extraOptions);
            } else{
               
                String []extraOptions = new String[options.toArray().length];
                System.arraycopy(options.toArray(), 0, extraOptions, 0, options.toArray().length);
                converter.ConvertItem(extraOptions);
            }
           
            int refs = converter.getNumRefs();
          if (refs > 0) {
            HtmlReferenceData refData [] = converter.getReferences();
            for(int i = 0; i < refs; i++){
                int refType = refData[i].getRefType();
                int cmdID = refData[i].getCmdID();
                // Only references with command 5 and type 2 are handed to generateOutboundCIDref2;
                // other references keep the URL the converter produced.
                if ((cmdID == 5) && (refType == 2 ) ) { //we have an embedded reference to a file
                    generateOutboundCIDref2(refData[i]);
                }
            }
          }
            String rt = converter.getConvertText();
 
            // Marks the value as converted rich text, which setNewValue copies onto posted values
            // and which sends updateRichTextItem down the full MIME rebuild.
            if (rt != null) {
                // We process the returned values !!
                this.isConvertedHTML = true;
                if(StringUtil.isNotEmpty(rt)){
                    rt = this.insertNotesClientLinks852(rt); //Inserts Notes Client links
                }
                return rt;
            }
        }
        catch(NException ex) {
            DominoLogger.RICHTEXT.error(ex, ResourceHandler.getString("DominoRichTextItem.ErrorwhileconvertingNotesRichText"), new Object[]{ this.getItemName() });
        }
        catch(IOException ex) {
            DominoLogger.RICHTEXT.error(ex, ResourceHandler.getString("DominoRichTextItem.ErrorwhileconvertingNotesRichText"), new Object[]{ this.getItemName() });
        }
        finally {
            try {
                converter.close();
            } catch (NException e1) {
                // ignore
            }
        }
        return "";
    }
    
    public boolean isMime() {
        return this.isMime;
    }
    
    /**
     * Builds an IMimeMultipart from an HTML value through MimeMultipart.fromHTML.
     */
    public static IMimeMultipart convertToMime(Object value){ return MimeMultipart.fromHTML(value);}
    
    /**
     * The size and part accessors of IMimeMultipart return zero or null here; content is reached
     * through getHTML and the attachment lists.
     */
    public long getContentLength() {return 0L;}
    
    public String getItemName() { return this.getName();}
       
    public long[] getMimeLengths() { return null;}
    
    public IMimePart[] getMimeParts() { return null;}
    
    public String[] getMimeTypes() { return null;}
    
    /**
     * Example: reference URL /db.nsf/0/K/Body/M2?OpenElement&FieldElemFormat=jpg. The segment
     * between the last / and the ? is M2, so the CID is _1_ plus the current millis plus M2, and
     * the file name adds .jpg. Without FieldElemFormat the extension is .gif. The file is staged
     * in persistence storage and registered under the CID, and the converter is told the stored
     * path and the new URL.
     */
    private void generateOutboundCIDref2(HtmlReferenceData refData) throws IOException, NotesException {
        String rt = refData.getReferenceUrl();
        StringBuilder fname = new StringBuilder();
        fname.append("_1_");
        fname.append(System.currentTimeMillis());
        StringBuilder fldName = new StringBuilder(); 
        fldName.append(this.getItemName());  
        // The segment must end at ? or ! and be preceded by a slash; otherwise the reference is
        // left as the converter produced it.
        int offsetEndIndx = rt.indexOf('?',0);
        if (offsetEndIndx < 0) {
            offsetEndIndx = rt.indexOf('!',0);
        }
        if (offsetEndIndx < 0) { return; }
        int offsetStartIndx = rt.lastIndexOf('/', offsetEndIndx);
        if (offsetStartIndx < 0) { return; }
        fldName.append(rt.substring(offsetStartIndx,offsetEndIndx));
        // Dots inside the segment become dashes, so the only dot in the file name is the one
        // before the extension added below.
        fname.append(rt.substring(offsetStartIndx + 1 , offsetEndIndx).replace('.', '-'));
        fldName.append('/');
        // Modify values to have objects we can use in the cid tag string
        String cid = fname.toString();
        String target = "FieldElemFormat=";
        int suffixStartIndx = rt.indexOf(target, offsetEndIndx);
        if (-1 == suffixStartIndx) {
            fname.append(".gif");
            fldName.append("gif");
        }
        else {
            suffixStartIndx += target.length();
            fname.append('.');
            fname.append(rt.substring(suffixStartIndx));
            fldName.append(rt.substring(suffixStartIndx));
        }
        // The name is made unique against the already registered images only, since
        // computeUniqueAttachmentName(String) checks embeddedImages.
        String attachmentName  = computeUniqueAttachmentName(fname.toString());
        FacesContext context = FacesContext.getCurrentInstance();
        PersistedContent pc = getPersistedContent(context, getName(), attachmentName);   
        AttachmentValueHolder av = new AttachmentValueHolder(FacesContext.getCurrentInstance(),pc,this.getParent(), this, attachmentName, -1L);
        av.setPersistentName(pc);
        this.setEmbeddedImages(cid,av);   
        // Size -1 is passed because the length is unknown until the converter writes the file to
        // this path.
        refData.setFileName(pc.getPath());
        String href = encodeHRef(context, av.getHref());
        refData.setNewReferenceUrl(href);
    }
    
    /**
     * Turns an application-relative href into a page-ready URL through the JSF view handler and
     * then the external context.
     */
    private String encodeHRef(FacesContext context, String href){
        ViewHandler viewHandler = context.getApplication().getViewHandler();
        href = viewHandler.getResourceURL(context, href);
        return context.getExternalContext().encodeResourceURL(href);        
    }

    
    /**
     * Finds the root entity, or asks the document when the cached handle is null. It takes the
     * first text/html part, or converts the first text/plain part to HTML, or takes the first part
     * without a Content-Type. Unquoted cid: image references are turned into URLs, links are
     * rewritten, and the attachment list is loaded while the entity is open. Returns null when
     * there is no MIME entity at all.
     */
    private  String getRichTextMime(Document doc, String name) throws NotesException {
        String rtStr = null;
        MIMEEntity rootMime = this.getMIMEEntity();
        if (rootMime == null) {
            // This is the non-MIME case so try to get a "regular" rich text item
            try {
                // [This next line attempts to get a regular item (like RT) as if it were MIME]
                rootMime = doc.getMIMEEntity(name);
            } catch (NotesException e) {
                // Assume it's the wrong type and just force the code to treat it as text below!
                rootMime = null;
            }
        }
        if (rootMime != null) {
            // Look for both HTML and text formats
            rtStr = extractMimeText(rootMime,TEXT_HTML);
            // Plain text is converted to HTML content so the editor always receives HTML.
            if (rtStr == null) {
                rtStr = extractMimeText(rootMime,"text/plain");
                rtStr = HtmlUtil.toHTMLContentString(rtStr, true, HtmlUtil.useHTML);
            }
            // attempt to extract out regular text w/ no qualifier
            if (rtStr == null) {
                rtStr =  extractMimeText(rootMime,null);
            }
            
            // CID rewriting runs only when images were registered during extraction and at least
            // one =cid: reference exists.
            if (this.embeddedImages != null) {
                int pos = rtStr.indexOf("=cid:", 0);
                if (pos != -1) {
                    rtStr = this.fixupOutboundCIDRefs(rtStr, pos);
                }
            }
            
            if(StringUtil.isNotEmpty(rtStr)) {
            	//Insert Notes Client Links for both MIME and RT
	            if(Platform.getInstance().isPlatform("Notes")) {		
		    		rtStr = insertNotesClientLinks(rtStr);
		    		rtStr = insertNotesClientLinks852(rtStr);
	            } else {
	                rtStr = insertNotesClientLinks852(rtStr);
	            }
            }
            
            // Fills allAttachments from the MIME tree; the returned list is not needed here.
            getAttachmentList(FacesContext.getCurrentInstance());
        }
        return rtStr;
    }
    
    private String extractMimeText(MIMEEntity mime, String encoding) throws NotesException {
        String result=null;
        MIMEHeader header = mime.getNthHeader(CONTENT_TYPE);
        MIMEHeader contentDispHeader = mime.getNthHeader("Content-Disposition");
        String headerName = null;
        if (contentDispHeader != null){
            headerName = contentDispHeader.getHeaderVal();
        }
        MIMEEntity finishedMime = null;
        if (header != null) {
            String contentType = header.getHeaderVal();
            // Multipart entities are searched depth first through their children until one yields
            // text, and each visited child is recycled. If text was found and no images are known
            // yet, the children are walked again to register Content-ID parts as embedded images.
            if (contentType.startsWith("multipart")) {
                MIMEEntity childMime = mime.getFirstChildEntity();
                while (childMime != null && result == null) {
                    result = extractMimeText(childMime, encoding);
                    finishedMime = childMime;
                    childMime = childMime.getNextSibling();
                    finishedMime.recycle();
                }
                if (result != null && this.embeddedImages == null) {
                    // We have embedded images that may not have been processed. So extract them too.
                    childMime = mime.getFirstChildEntity();
                    while (childMime != null) {
                        extractCID(childMime);
                        finishedMime = childMime;
                        childMime = childMime.getNextSibling();
                        finishedMime.recycle();
                    }
                }
            }
            else if (encoding != null && contentType.startsWith(encoding) && StringUtil.equals("attachment", headerName) == false) {
                // A leaf is used when its Content-Type starts with the requested type and its
                // Content-Disposition value is not exactly attachment, so attached text files are
                // not taken as the body.
                result = getContentsAsText(mime);
            }
            header.recycle();
        }
        else if (encoding == null && StringUtil.equals("attachment", headerName) == false){
            // With a null type, only leaves without any Content-Type header match.
            result = getContentsAsText(mime);
        }
        return result;
    }

    private String getContentsAsText(MIMEEntity mime) throws NotesException {
        // Just get them as a text stream, decoded
        Stream stream = DominoUtils.getCurrentSession().createStream();
        mime.getContentAsText(stream, true);
        // The stream is rewound to its start before readText, because the content was just written
        // into it.
        stream.setPosition(0);
        String result = stream.readText();
        stream.recycle();
        return result;
    }
    
    private void extractCID(MIMEEntity mime) throws NotesException {
        MIMEHeader header = mime.getNthHeader("Content-ID");
        if (header == null) {
            MIMEEntity childMime = mime.getFirstChildEntity();
            while (childMime != null) {
                extractCID(childMime);
                MIMEEntity finishedMime = childMime;
                childMime = childMime.getNextSibling();
                finishedMime.recycle();
            }
            return;
        }
        String cid = header.getHeaderVal();
        // A Content-ID such as <part1> becomes part1 by dropping its first and last characters;
        // values of two characters or fewer are ignored.
        if ((cid != null) && (cid.length() > 2)) {
            cid = cid.substring(1, cid.length() -1); // strip off <>'s
            AttachmentValueHolder av = getEmbeddedImage(cid);
            if (av == null) {
                // Need to add embedded image. Only really makes sense during forced conversions
                String xtnsn = cid;
                // The file name is the CID plus the Content-Type subtype, for example part1 with
                // image/png gives part1.png, or just the CID when no subtype is found.
                MIMEHeader ct = mime.getNthHeader(CONTENT_TYPE);
                if (ct != null) {
                    String hv = ct.getHeaderVal();
                    if (hv != null) {
                        int slash = hv.indexOf('/');
                        if (slash != -1) {
                            xtnsn = xtnsn + '.' + hv.substring(slash + 1);
                        }
                    }
                }
                
                String attachmentName  = computeUniqueAttachmentName(xtnsn);
                FacesContext context = FacesContext.getCurrentInstance();
                try {
                    PersistedContent pc = getPersistedContent(context, this.getName(), attachmentName);
                    Stream mis = null;
                    try {
                        Session session = DominoUtils.getCurrentSession();
                        mis = session.createStream();
                        mis.open(pc.getPath());
                        // The part is decoded and written as bytes into the persisted file, which
                        // the new holder then points at through setPersistentName.
                        mime.getContentAsBytes(mis, true);
                        mis.close();
                        av = new AttachmentValueHolder(FacesContext.getCurrentInstance(),pc,this.getParent(),this,cid,-1L);
                        av.setPersistentName(pc);
                        setEmbeddedImages(cid,av);
                        
                    } finally {
                        if (mis != null) {
                            mis.close();
                        }
                    }
                     
                } catch (IOException ioe) {
                    throw new FacesExceptionEx(ResourceHandler.getString("DominoModelUpdate.ProblemcreatingfileforDominoattac"), ioe);
                }
            }
        }
        header.recycle();
    }
    
    private String fixupOutboundCIDRefs(String srcvalue, int pos) throws NotesException {
        StringBuilder sb = new StringBuilder();
        int oldpos = 0;
        while (pos != -1) {
            sb.append(srcvalue.substring(oldpos, pos + 1));
            sb.append('"');
            // The reference ends at the next >, moved back one character for a self-closing /> so
            // the slash is kept outside the new quoted value.
            oldpos = srcvalue.indexOf(">", pos + 5);
            if (oldpos == -1) {
                oldpos = srcvalue.length();
            }
            else {
                // Example: <img src=cid:img1/> yields the key img1 and becomes <img src="URL"/>,
                // while <img src=cid:img1 alt=x> becomes <img src="URL" alt=x>. Only the unquoted
                // src=cid: form contains =cid: and is rewritten.
                if (srcvalue.charAt(oldpos-1) == '/') {
                    oldpos--;
                }
            }
            // A space before the tag end cuts the key short, so other attributes after it are
            // copied unchanged.
            int eocid = srcvalue.indexOf(' ',pos+5);
            if (( -1 == eocid ) || (eocid > oldpos)) {
                eocid = oldpos;
            }
            String cidEntry = srcvalue.substring(pos + 5, eocid);
            AttachmentValueHolder av = getEmbeddedImage(cidEntry);
            if (av != null){
                String href = encodeHRef(FacesContext.getCurrentInstance(), av.getHref());
                sb.append(href);
            }
            else {
                sb.append(cidEntry);
            }
            sb.append('"');
            // The next search starts after the tag end, while copying resumes at the key end, so
            // the text between them is appended on the next step.
            pos = srcvalue.indexOf("=cid:", oldpos);
            oldpos = eocid;
        }
        sb.append(srcvalue.substring(oldpos, srcvalue.length()));
        return sb.toString();
    }
    
    /**
     * Rich text fields only have their item handle reset here; MIME fields get their structure
     * created and their content written through addRTMime.
     */
    public boolean addRichTextItem() throws NotesException {
        boolean rc = false;
        Document domDoc = this.getParent().getDocument();
        if (isMime == false) {
                rc = updateRT(domDoc );
        } else {
            rc = addRTMime(domDoc );
        }
        
        return rc;
    }

    /**
     * Only the exact lowercase strings true and false are recognized; any other value, including
     * TRUE, gives the default.
     */
    private static boolean parseBoolean(String val, boolean def)
    {
        if("true".equals(val))
            return true;
        if("false".equals(val))
            return false;
        return def;
    }
    
    /**
     * Text counts when a value is held. Attachments and images count only when the application
     * property xsp.richtext.attachments.format.mime is true. If anything counts, the field becomes
     * MIME and its tree is started; otherwise a rich text item is created. updateRichTextItem(0)
     * then writes, with 0 marking an add.
     */
    private boolean addRTMime(Document doc) throws NotesException {
        boolean hasText = (valueHolder != null);
        boolean hasAttachments = false;
        boolean hasImages = false;
        
        String value = ApplicationEx.getInstance().getApplicationProperty("xsp.richtext.attachments.format.mime", null);
        if(StringUtil.isNotEmpty(value) && parseBoolean(value, false)) {
            // attachments saved as mime  
            hasAttachments = this.hasAttachmentsToSave();
            hasImages = this.hasEmbeddedImagesToSave();        
        }
        this.isMime = hasText || hasAttachments || hasImages;        
        if (this.isMime) {
            startMimeItem(doc, hasAttachments,hasImages);
        }else {
            this.setWrappedMimeObject(null);
            this.setWrappedObject(this.parent.getDocument().createRichTextItem(this.name));
        }
        return updateRichTextItem(0);
               
    }
    
    public boolean updateRichTextItem(int curOperation) throws NotesException {
        boolean rc = false;
        Document domDoc = this.getParent().getDocument();
        if (this.isConvertedHTML == false && this.isMime == true) {
            // If we are editing an existing document and simply adding
            // a new attachment, we want to avoid a complete flush and
            // rebuilding of the attachments list.
            if((valueHolder != null && valueHolder.getStatus() != 3) || this.hasAttachmentsToSave()) {
                // In-place update of a MIME field, done when the value changed (status other than
                // 3) or attachments exist; curOperation 0 tells updateRTMime that this is an add.
                rc = updateRTMime(domDoc, curOperation == 0);
            }
        } else if (valueHolder != null && valueHolder.getStatus() != 3) {
            // The attachment list must be loaded before startMimeItem removes a rich text item,
            // because it is read from that item's embedded objects.
            if (this.allAttachments == null) {
                // force the load if not already
                getAttachmentList(FacesContext.getCurrentInstance());
            }
            
                // reAddAttachments copies files out of the old item into persistence storage and
                // marks them for adding, so applyAttachments can attach them to the new MIME item.
                boolean hasAttachments = this.reAddAttachments();
                boolean hasImages = this.reAddEmbeddedImages();
        
                MIMEEntity me = startMimeItem(domDoc, hasAttachments,hasImages);
                rc = addMimeToStream(me, domDoc, hasAttachments || hasImages);
   
        }
        
        // Runs after any content write so attachment adds and removals apply to the item just
        // built; for MIME fields the changes are then persisted by closeMIMEEntities(true).
        applyAttachments(); 
        
        if (isMime) {
            closeMIMEEntities(true);
        }
        return rc;
    }
    
    /**
     * A rich text field has its item removed, is switched to MIME and has its handle recycled.
     * When no entity is cached, the root is created with mixed for attachments, related for
     * images, or text/html for neither. With both, a related child is created under the mixed root
     * and returned, so content goes there. A cached entity is returned unchanged.
     */
    private MIMEEntity startMimeItem(Document domDoc, boolean hasAttachments, boolean hasImages) throws NotesException {
        if (isMime == false) {
            domDoc.removeItem(this.getName());
            this.isMime = true;
            if (this.wrappedObject != null) {
                this.wrappedObject.recycle();
                this.wrappedObject = null;
            }
        }
        
        MIMEEntity me = this.wrappedMimeObject;
        // Figure out mime structure then set the content
        //
        if (me == null) {
            if (domDoc.hasItem(this.name) == true) {
                domDoc.removeItem(this.name);
            }
            me = domDoc.createMIMEEntity(this.getName());
            setWrappedMimeObject(me);
            MIMEHeader mh = me.getNthHeader(CONTENT_TYPE);
            if (mh == null) {
                mh = me.createHeader(CONTENT_TYPE);
            }
            // Example: attachments and images both present give a multipart/mixed root with a
            // multipart/related child, and the child is returned.
            if (hasAttachments)  {
                mh.setHeaderVal(MULTIPART_MIXED);
                if (hasImages) {
                    me = me.createChildEntity();
                    mh = me.getNthHeader(CONTENT_TYPE);
                    if (mh == null) {
                        mh = me.createHeader(CONTENT_TYPE);
                    }
                }
            }
            if (hasImages) {
                mh.setHeaderVal(MULTIPART_RELATED);
            } else
                if (hasAttachments == false) {   // Plain content only
                mh.setHeaderVal(TEXT_HTML);
            }
        }
        return me;
    }
    
    /**
     * For each holder in state 0, the first time one is met, the embedded objects are fetched once
     * from the rich text item or, for other item types, from the document. The attachment whose
     * name equals the holder's DB key, or its attName if there is none, is copied into persistence
     * storage. The holder is then set to state 1, so it will be added again.
     */
    private void dumpToPersistentStore(Collection<AttachmentValueHolder>  avhs)throws NotesException {
        Vector<EmbeddedObject> nsfAttachments = null;
        FacesContext context = null;
        for(AttachmentValueHolder avh:avhs){
            if (avh.getState() == 0) {
                // context doubles as the already-fetched flag, so the embedded objects are read
                // only once per call.
                if (context == null) {
                    Item it = getParent().getDocument().getFirstItem(getName());
                    if(it != null) {
                        if(it.getType()==Item.RICHTEXT) {
                            nsfAttachments = ((RichTextItem) it).getEmbeddedObjects();                            
                        }else {
                            // If the fieldname is Mime field we should have got the EmbeddedObjects from the document.
                            nsfAttachments = getParent().getDocument().getEmbeddedObjects();
                        }
                    }
                    context = FacesContext.getCurrentInstance();
                }
                if (nsfAttachments != null) {
                    // The match on the document-side name is exact and case-sensitive, and the
                    // scan stops at the first match.
                    String key = avh.getDbKey();
                    if (key == null) {
                            key = avh.getAttName();
                    }
                    for (EmbeddedObject obj:nsfAttachments) {
                        if (obj.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
                            if (obj.getName().compareTo(key) == 0) {
                                InputStream is = null; 
                                try {
                                    is = obj.getInputStream();
                                    PersistedContent pc = persistFileIO(context, avh.getAttName(), is);
                                    avh.setState(1);
                                    avh.setPersistentName(pc);
                                } catch (IOException ioe) {
                                    throw new FacesExceptionEx(ResourceHandler.getString("DominoRichTextItem.ProblemsavingfileforDominoattachm"), ioe);
                                } finally {
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (Exception e) {}
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Only reacquires or recreates the rich text item handle; the content itself is written by the
     * HTML converter path or not at all.
     */
    private boolean updateRT(Document doc) throws NotesException {
        this.resetRichTextItem();
        return true;
    }
    
    /**
     * Writes only when a value is held. It shapes the tree for the current attachments and images
     * and picks the entity that receives the text/html content. There are three cases: no root
     * entity, a root without Content-Type, or an existing root whose structure is adapted.
     * addMimeToStream then writes the content and, when attachments or images exist, reconciles
     * the images.
     */
    private boolean updateRTMime(Document doc, boolean bIsAdd) throws NotesException {
    	if (valueHolder != null){
    	    // Boolean.parseBoolean is true only for true in any letter case, so a missing property
    	    // means the existing entity is reused instead of the item being removed.
    	    String mimeDocumentTextAttachmentSize = ApplicationEx.getInstance().getApplicationProperty("xsp.richtext.document.mime.revert.attachments", null);
    	    boolean isMimeDocumentTextAttachmentSize = Boolean.parseBoolean(mimeDocumentTextAttachmentSize);

            boolean hasAttachments = this.hasAttachmentsToSave();
            boolean hasImages = this.hasEmbeddedImagesToSave();
            MIMEEntity rootMime = this.getMIMEEntity();
            MIMEHeader mh = null;
            MIMEEntity mrelated = null;
            MIMEEntity mmixed = null;
            // A new root is mixed when attachments exist; images then go into a related child of
            // it, or into the root itself when there are no attachments.
            if (rootMime == null) {
                rootMime = doc.createMIMEEntity(this.getName());
                setWrappedMimeObject(rootMime);
                mh = rootMime.getNthHeader(CONTENT_TYPE);
                if (mh == null) {
                    mh = rootMime.createHeader(CONTENT_TYPE);
                }
                if (hasAttachments) {
                    mmixed = rootMime; // Attachments present, set the top level to mixed.
                    mh.setHeaderVal(MULTIPART_MIXED);
                }
                if (hasImages) {
                    if (mmixed != null) { // Destination of the images is a child of the mixed part.
                        mrelated = mmixed.createChildEntity(); 
                    } else {
                        mrelated = rootMime; // top level is related part, we do not have mixed attachments
                    }
                    
                    MIMEHeader mhr = mrelated.getNthHeader(CONTENT_TYPE);
                    if (mhr == null) {
                        mhr = mrelated.createHeader(CONTENT_TYPE);
                    }
                    
                    mhr.setHeaderVal(MULTIPART_RELATED);
                }
                
            } else {
                // A root without a Content-Type header is given one and shaped as in the new-root
                // case. When it is an update with neither attachments nor images, the item is
                // reset to a single text/html entity.
                mh = rootMime.getNthHeader(CONTENT_TYPE);
                if (mh == null) {
                    mh = rootMime.createHeader(CONTENT_TYPE);
                    if (hasAttachments) {
                        mmixed = rootMime; // Attachments present, set the top level to mixed.
                        mh.setHeaderVal(MULTIPART_MIXED);
                    }
                    if (hasImages) {
                        if (mmixed != null) { // Destination of the images is a child of the mixed part.
                            mrelated = mmixed.createChildEntity(); 
                        } else {
                            mrelated = rootMime; // top level is related part, we do not have mixed attachments
                        }
                        
                        MIMEHeader mhr = mrelated.getNthHeader(CONTENT_TYPE);
                        if (mhr == null) {
                            mhr = mrelated.createHeader(CONTENT_TYPE);
                        }
                        
                        mhr.setHeaderVal(MULTIPART_RELATED);
                    } if(!bIsAdd && (hasImages == false  && hasAttachments == false) ){
                        // field is text or HTML. We remove the item and create a MimeEntity of type HTML.
                        
                        closeMIMEEntities(false);
                        // With the property true, the whole item is removed and recreated, which
                        // drops any other parts it had; otherwise the existing entity is reused or
                        // created.
                        if(isMimeDocumentTextAttachmentSize) {
                            doc.removeItem(this.name);
                            mmixed = doc.createMIMEEntity(this.name);
                        }else{
                            // Keep the existing entity instead of recreating it.
                            mmixed = doc.getMIMEEntity(this.name);
                            if(mmixed == null){
                                mmixed = doc.createMIMEEntity(this.name);
                            }
                        }
                        setWrappedMimeObject(mmixed);
                        mh = mmixed.getNthHeader(CONTENT_TYPE);
                        if (mh == null) {
                            mh = mmixed.createHeader(CONTENT_TYPE);
                        }
                        mh.setHeaderVal(TEXT_HTML);  
                    } else if (mrelated != null){  // the content goes into the related part.
                        mmixed = mrelated;
                    }else if(mmixed == null) {
                        mmixed = rootMime;
                    }
             
                } else {
                    // Both attachments and images: the content must end up in a related part below
                    // a mixed part, so the existing tree is searched or new parent entities are
                    // inserted.
                    if (hasAttachments && hasImages) {
                        if (mh.getHeaderVal().startsWith(MULTIPART_MIXED)) { // we need to find the related part if there is one.
                            mmixed = rootMime;
                            int numKids = 0;
                            mrelated = mmixed.getFirstChildEntity(); // assume single level mixed.
                            while(mrelated != null) {
                                numKids++;
                                mh = mrelated.getNthHeader(CONTENT_TYPE);
                                if (mh != null) {
                                    if (mh.getHeaderVal().startsWith(MULTIPART_RELATED)) {
                                        break;
                                    }
                                }
                                
                                mrelated = mrelated.getNextSibling();
                            }
                            
                            // A mixed root has only its direct children searched for a related
                            // part. If it has no children a related child is created; if it has
                            // other children the mixed root itself receives the content.
                            if (mrelated == null) {  // we have mixed, but no related part, so deal with it.
                                if (numKids == 0) {
                                    mrelated = mmixed.createChildEntity();
                                    mh = mrelated.getNthHeader(CONTENT_TYPE);
                                    if (mh == null) {
                                        mh = mrelated.createHeader(CONTENT_TYPE);
                                    }
                                    mh.setHeaderVal(MULTIPART_RELATED);
                                }
                                else { // we already have a sibling or 2, use the mixed part.
                                    mrelated = mmixed;
                                }
                            }
                            
                            mmixed = mrelated; // assign the single sibling to the multipart related;
                        } else {
                            // A related root is wrapped in a new mixed parent. A text/html root is
                            // wrapped twice, first in related and then in mixed. In both cases the
                            // related entity receives the content.
                            if (mh.getHeaderVal().startsWith(MULTIPART_RELATED)) { // we need to reconstruct structure here
                                mrelated = rootMime;
                                mmixed = mrelated.createParentEntity();
                                mh = mmixed.getNthHeader(CONTENT_TYPE);
                                if (mh == null) {
                                    mh = mmixed.createHeader(CONTENT_TYPE);
                                }
                                
                                mh.setHeaderVal(MULTIPART_MIXED);
                            } else { // it must be TEXT_HTML or maybe at some time in the future, text_plain
                                mrelated = rootMime.createParentEntity();
                                mh = mrelated.getNthHeader(CONTENT_TYPE);
                                if (mh == null) {
                                    mh = mrelated.createHeader(CONTENT_TYPE);
                                }
                                
                                mh.setHeaderVal(MULTIPART_RELATED);
                                mmixed = mrelated.createParentEntity();
                                mh = mmixed.getNthHeader(CONTENT_TYPE);
                                if (mh == null) {
                                    mh = mmixed.createHeader(CONTENT_TYPE);
                                }
                                
                                mh.setHeaderVal(MULTIPART_MIXED);
                            }
                            // The new top of the tree becomes the wrapped entity, so later
                            // getMIMEEntity calls see the whole tree.
                            setWrappedMimeObject(mmixed);
                            mmixed = mrelated;
                        }
                    } else
                        if (hasAttachments) {
                        // Attachments only: a root that is not already mixed is wrapped in a new
                        // mixed parent, which becomes the wrapped root.
                        if (mh.getHeaderVal().startsWith(MULTIPART_MIXED) == false) {
                            mmixed = rootMime.createParentEntity(); // have to set multipart mixed on top
                            setWrappedMimeObject(mmixed);
                            mh = mmixed.getNthHeader(CONTENT_TYPE);
                            if (mh == null) {
                                mh = mmixed.createHeader(CONTENT_TYPE);
                            }
                            
                            mh.setHeaderVal(MULTIPART_MIXED);
                        }
                        else {
                            mmixed = rootMime;
                        }
                    } else
                        if (hasImages) {
                        // Images only: a root that is not already related is wrapped in a new
                        // related parent, which becomes both the wrapped root and the content
                        // target.
                        if (!mh.getHeaderVal().startsWith(MULTIPART_RELATED)) {
                            mrelated = rootMime.createParentEntity();
                            setWrappedMimeObject(mrelated);
                            mh = mrelated.getNthHeader(CONTENT_TYPE);
                            if (mh == null) {
                                mh = mrelated.createHeader(CONTENT_TYPE);
                            }
                            
                            mh.setHeaderVal(MULTIPART_RELATED);
                            mmixed = mrelated;
                        }
                        else {
                            mmixed = rootMime;
                        }
                    }  else {
                        // Neither attachments nor images: an update resets the field to text/html,
                        // using the first child when the reused entity is multipart. An add writes
                        // into the existing root.
                        if(!bIsAdd){
                            // field is text or HTML. We remove the item and create a MimeEntity of type HTML.

                            closeMIMEEntities(false);
                            if(isMimeDocumentTextAttachmentSize) {
                                doc.removeItem(this.name);
                                mmixed = doc.createMIMEEntity(this.name);
                            }else{
                                // Keep the existing entity instead of recreating it.
                                mmixed = doc.getMIMEEntity(this.name);
                                if(mmixed == null){
                                    mmixed = doc.createMIMEEntity(this.name);
                                }else{
                                    String contentType = mmixed.getContentType();
                                    if(contentType != null && contentType.startsWith("multipart")){
                                        MIMEEntity child = mmixed.getFirstChildEntity();
                                        mmixed = child;
                                    }
                                }
                            }

                            setWrappedMimeObject(mmixed);
                            mh = mmixed.getNthHeader(CONTENT_TYPE);
                            if (mh == null) {
                                mh = mmixed.createHeader(CONTENT_TYPE);
                            }
                            mh.setHeaderVal(TEXT_HTML);                            
                        }else{
                            mmixed = rootMime;
                        }
                    }
                }
            }
    
            // The complex flag makes updateMultipartRelated look for the text/html part below the
            // target and reconcile embedded images afterwards.
            addMimeToStream(mmixed, doc, hasAttachments || hasImages);

        }
        return true;
    }
    
    private boolean addMimeToStream(MIMEEntity rootMime, Document doc, boolean complexUpdate) throws NotesException {
        boolean success = false;
        Session session = DominoUtils.getCurrentSession();
        Stream stream = null;
        try {
            stream = session.createStream();
        } catch (NotesException e) {
            if (stream != null) {
                stream.recycle();
            }
            throw new FacesExceptionEx(ResourceHandler.getString("DominoRichTextItem.ProblemcreatingDominorichtextitem"), e);
        }
        
        // A stream that fails to be created is reported as FacesExceptionEx. The content write
        // below throws NotesException upward, and the stream is closed only on success.
        success = updateMultipartRelated(doc, stream, complexUpdate, rootMime);
        stream.close();
        return success;    
    }
    
    private boolean updateMultipartRelated(Document doc, Stream stream, boolean complexUpdate, MIMEEntity rootMime) throws NotesException {
        MIMEEntity savEntity = null;
        String backendvalue = null;
        // The value to store is empty without a held value. With images, their URLs are turned
        // back into cid: references by fixupInboundCIDrefs; otherwise the held HTML is used as is.
        if(valueHolder == null){
            backendvalue = "";  
        }else {
            if (this.hasEmbeddedImagesToSave()) {
                backendvalue = this.fixupInboundCIDrefs(valueHolder.getValue());
            } else {
                backendvalue = valueHolder.getValue().getHTML();
            }
        }
        savEntity = rootMime;
        // In a multipart tree the first text/html part below the target is reused; if none is
        // found a new child is created for the content.
        if(complexUpdate) {
            rootMime = this.getMimePart(rootMime, "text/html");
        }
        if (rootMime == null) {
            rootMime = savEntity.createChildEntity();
        }
        
        // A new part gets the full utf-8 Content-Type; an existing header only has its charset
        // parameter set, and the content is written with the same type below.
        String contentType = "text/html; charset=\"utf-8\""; 
        MIMEHeader mh = rootMime.getNthHeader(CONTENT_TYPE);
        if (mh == null) {
            mh = rootMime.createHeader(CONTENT_TYPE);
            mh.setHeaderValAndParams(contentType);
        } else {
            mh.setParamVal("charset", "utf-8");
        }

        if(StringUtil.isNotEmpty(backendvalue)) {   //before saving the data, revert the temporary changes made to the notes links.
            if(this.hasModifiedClientLinks){    //Check the flag, if any notes link modified  
                backendvalue = removeNotesClientLinks(backendvalue);    //Removes Notes prefix,converts them into path links 
            }
            if(this.hasModifiedClientLinks852){
                backendvalue = removeNotesClientLinks2(backendvalue);   //Removes prefix(Icon tags) added to RedirectLinks.
            }
        }
        // In the text-only case an empty value is stored as a single space so the part gets some
        // content; in the multipart case an empty value is written as is.
        if(StringUtil.isEmpty(backendvalue) && !complexUpdate){
            backendvalue = " ";
        }
        
        stream.writeText(backendvalue);
        
        rootMime.setContentFromText(stream, contentType, MIMEEntity.ENC_NONE);
        
        // Images are reconciled under the parent of the text/html part, after the content is
        // written.
        if (complexUpdate) {
            reconcileEmbeddedImages(rootMime);
        }
        
        return true;
    }
    
    /**
     * First, every image whose href no longer appears in the HTML is set to state 2, so
     * reconcileEmbeddedImages removes its part. Then the quoted base path of the first image's URL
     * (up to its last /) is searched. The file name after it, up to its last dot, becomes the key
     * and is written as cid:key, and the holder's CID is set to that key.
     */
    private String fixupInboundCIDrefs(IMimeMultipart value) throws NotesException {
        String inBuf = value.getHTML();
        if (this.embeddedImages == null) {
            return inBuf;
        }
        
        Iterator<AttachmentValueHolder> em = embeddedImages.getEmbeddedImages().iterator();

        while (em.hasNext()) {
            AttachmentValueHolder avh = em.next();
            int offset = inBuf.indexOf(avh.getHref());
            if ( offset == -1) {
                 avh.setState(2);
            }
        }

        
        Iterator<AttachmentValueHolder> i = embeddedImages.getEmbeddedImages().iterator();
        if (!i.hasNext()) {
            return inBuf;
        }


        // Example: encoded href /app/f/Body/img1.png gives the base "/app/f/Body/. The HTML <img
        // src="/app/f/Body/img1.png"> yields the key img1 and becomes <img src=cid:img1>, the
        // unquoted form that fixupOutboundCIDRefs reads back.
        ArrayList<String> keyList = new ArrayList<String>();
        // Find each entry.
        // Entry is indicated in an IMG tag, with subsequent '>' for termination.
        // Reference is by CID<cidtag> reference.
        // CIDs maps to CID in image handler.
        AttachmentValueHolder av = i.next();
        String href = encodeHRef(FacesContext.getCurrentInstance(), av.getHref());
        StringBuilder urlRef = new StringBuilder();
        urlRef.append('"');
        urlRef.append(href);
        String prefix = "/";
        // All images are assumed to share the first image's base path, since only that prefix is
        // searched for.
        int slashpos = urlRef.lastIndexOf(prefix);
        urlRef.setLength(slashpos+1);
        String refBase = urlRef.toString();
        int refOffset = inBuf.indexOf(refBase);
        StringBuilder outBuf = new StringBuilder(inBuf.length());
        int cidEnd = 0;
        // One holder is consumed per occurrence, and the loop stops when the holders run out, so
        // no more references are rewritten than there are images.
        while ((refOffset != -1) && (av != null)){
            outBuf.append(inBuf.substring(cidEnd, refOffset));
            refOffset += refBase.length();
            int cidStart = refOffset;
            cidEnd = -1;
            String key = null;
            int idxEOF = inBuf.indexOf("\"", cidStart);
            // The key ends at the last dot before the closing quote, dropping the extension;
            // without such a dot the whole name up to the quote is used.
            cidEnd = inBuf.lastIndexOf(".", idxEOF);
            if (cidEnd >= cidStart) {
                key = inBuf.substring(cidStart, cidEnd);
                cidStart = cidEnd; // done
            }
            
            cidEnd = inBuf.indexOf("\"", cidStart);
            if (-1 != cidEnd) {
                if (key == null) {
                    key = inBuf.substring(cidStart, cidEnd);
                }
                cidEnd++;
            }
            
            if ( key == null) {
                outBuf.append(refBase);
                cidEnd = cidStart;
            } else {
                outBuf.append("cid:");
                outBuf.append(key);
                // in some cases avs might not be ordered the same as cids
                // so if the desired one is not explicitly past 
                // find, else use the position av[index] 
                if(!av.getCID().equalsIgnoreCase(key)) {
                    // When holders and references are in a different order, the holder is looked
                    // up by key instead of taking the next one in list order.
                    av = getEmbeddedImage(key);  // get the next entry (position)
                }
                av.setCID(key);
                keyList.add(key);
            }
            
            // Moves to the next holder in list order, and the search resumes after the reference
            // just replaced.
            if (i.hasNext()) {
                av = i.next();
            } else {
                av = null; // no more, exit.
            }
            refOffset = inBuf.indexOf(refBase, cidEnd);
        } 

        outBuf.append(inBuf.substring(cidEnd));
        return outBuf.toString();
    }

    /**
     * Caps the number of getMimeByCID calls in one search; the value is read once at class load
     * from xsp.maximum.mime.tree.scanLevel, with 5000 as the default.
     */
    private static final int  _MAXIMUM_MIME_TREE_SCAN_LEVEL = Integer.parseInt(ApplicationEx.getInstance().getProperty("xsp.maximum.mime.tree.scanLevel", "5000")) ;
    
    /**
     * Per-search call counter; reconcileEmbeddedImages resets it before each search.
     */
    private int _mime_tree_scan_level = 0;


    /**
     * Only a text/html part that has a parent is processed. Holders in state 1 get a new image
     * part under that parent from their persisted file and move to state 0. Holders in state 2
     * have their part found by Content-ID <cid>, first under the parent and then under the
     * text/html part, removed, and move to state 3. A state 2 image whose part is not found keeps
     * its state.
     */
    private void reconcileEmbeddedImages(MIMEEntity rootMime) throws NotesException {
        if (embeddedImages == null) {
            return;
        }

        List<AttachmentValueHolder> eis = embeddedImages.getEmbeddedImages();
        if (eis.size() == 0) {
            return;
        }
        
        MIMEEntity parent = rootMime.getParentEntity();
        if (parent == null) {
            return; // no parent entity to hold the images
        }
    try {
        Iterator<AttachmentValueHolder> iterator = eis.iterator();

        while(iterator.hasNext()) {
            AttachmentValueHolder e = iterator.next();
            switch (e.getState()) {
                case 1: {
                   FacesContext context = FacesContext.getCurrentInstance();
                   PersistedContent pc = getPersistedContent(context, getName(), e.getPersistentName());
                   File content = pc.getContentAsFile();
                   try {
                       addEmbeddedImage(pc, content, e, parent);
                       e.setState(0);
                   } finally {
                       pc.releaseContentFile(content);
                   }
                   break;
                }
                case 2: {
                    // Content-ID values are stored in angle brackets, so the key is wrapped the
                    // same way before comparing.
                    String key = new StringBuilder().append("<").append(e.getCID()).append(">").toString();
                    _mime_tree_scan_level = 0;
                    MIMEEntity me = getMimeByCID(key, parent);
                    try {
                        if (me == null) {
                            _mime_tree_scan_level = 0;
                            me = getMimeByCID(key, rootMime);
                        }
                    }
                    catch(NotesException ex) { 
                        if(DominoLogger.RICHTEXT.isTraceDebugEnabled()){
                            DominoLogger.RICHTEXT.traceDebugp(this, "reconcileEmbeddedImages", ex, StringUtil.format("Problem getting mime entity by key {0}", key));
                        }
                    }
                    if (me != null) { // during a reload, we might not have loaded the data yet.
                        me.remove();
                        e.setState(3);
                    }
                    break;
                }
            }
            
        }
    } catch (IOException ex) {
        NotesException e = new NotesException(0, ResourceHandler.getString("DominoRichTextItem.Errorwhilesavingembeddedimage"));
        e.initCause(ex);
        throw e;
    } 
    }

    private MIMEEntity getMimeByCID(String key, MIMEEntity rootMime) throws NotesException {

        // Reaching the cap ends the search with null instead of continuing down a very large tree.
        if ( _mime_tree_scan_level == _MAXIMUM_MIME_TREE_SCAN_LEVEL ) { return null; }
        
        _mime_tree_scan_level++;
        
        // We have to fall back to a low level called, recursive method ......
        MIMEEntity result = null;
        // The given entity's first child is checked, or its next sibling when it has no children;
        // a match on Content-ID is returned directly.
        MIMEEntity mime = rootMime.getFirstChildEntity();
        if (mime == null) {mime = rootMime.getNextSibling(); if (mime==null) return mime;}
        MIMEEntity finishedMime = null;
        MIMEHeader header = mime.getNthHeader("Content-ID");
        if (header != null) {
            String contentID = header.getHeaderVal();
            header.recycle();
            if ((contentID != null) && contentID.equals(key)) {
               return mime;
            }
        }
            // When the first entity does not match, each later sibling is passed to a recursive
            // call, and each checked sibling is recycled once passed.
            MIMEEntity childMime = mime.getNextSibling();
            while (childMime != null) {
                result = getMimeByCID(key, childMime);
                if (result != null) {
                    break;
                }
                finishedMime = childMime;
                childMime = childMime.getNextSibling();
                finishedMime.recycle();
            }
        return result;
    }

    private MIMEEntity getMimePart(MIMEEntity mime, String encoding) throws NotesException {
        MIMEEntity result = null;
        MIMEHeader header = mime.getNthHeader(CONTENT_TYPE);
        MIMEEntity finishedMime = null;
        if (header != null) {
            String contentType = header.getHeaderVal();
            // Depth-first search for the first entity whose Content-Type starts with the given
            // type. Multipart entities are searched through their children, and entities without a
            // Content-Type header never match.
            if (contentType.startsWith("multipart")) {
                MIMEEntity childMime = mime.getFirstChildEntity();
                while (childMime != null) {
                    result = getMimePart(childMime, encoding);
                    if (result != null) {
                        break;
                    }
                    finishedMime = childMime;
                    childMime = childMime.getNextSibling();
                    finishedMime.recycle();
                }
            }
            else if (contentType.startsWith(encoding)) {
                result = mime;
            }
            header.recycle();
        }
        return result;
    }
    
    public List<AttachmentValueHolder> getAttachmentList(FacesContext context) throws NotesException {
        
        // Built once. Rich text items list their embedded attachments, while MIME items are walked
        // for attachment dispositions and their handles are then released without writing. The
        // result is null when no attachment was found, because the list is allocated only on the
        // first add.
        if (this.allAttachments == null) {
           this.allAttachments = new Attachments();
           if (this.isMime == false) {
               buildAttachmentListRT(context);
            } else {
               buildAttachmentListMime(context);
               closeMIMEEntities(false);
            }
        }
        return this.allAttachments.getAttachments();
    }
    
    
    /**
     * Allocates the holder but not its list, so the result is null until an image has been added.
     */
    public ArrayList<AttachmentValueHolder> getEmbeddedImagesList() {
        
        if (this.embeddedImages == null) {
           this.embeddedImages = new EmbeddedImages();
        }
        return (ArrayList<AttachmentValueHolder>)(embeddedImages.getEmbeddedImages());
    }

    private void buildAttachmentListRT(FacesContext context) throws NotesException {
                Vector<EmbeddedObject> v = getListOfEmbeddedObjects();
                if (v != null) {
                    for (EmbeddedObject obj:v) {
                        if (obj.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
                            AttachmentValueHolder att = new AttachmentValueHolder(context, this.getParent(),this,obj, obj.getSource(), obj.getName());
                            allAttachments.add(att);
                        }
                    }
                }
    }
    
    /**
     * Action 0 makes getMimePartByDisposition collect a holder for every attachment part it finds.
     */
    private void buildAttachmentListMime(FacesContext context) throws NotesException {
        MIMEEntity me = this.getMIMEEntity();
        getMimePartByDisposition(me, "attachment", context, 0, null,null);
    }
    
    /**
     * Removal by internal name only; the display name fallback is used by applyAttachments.
     */
    public void removeAttachment(String internalName, Vector<EmbeddedObject> ve) throws NotesException {
        removeAttachmentEx(internalName, null, ve);
    }
    
    private void removeAttachmentEx( String internalName,String displayName, Vector<EmbeddedObject> ve) throws NotesException {
        if (this.isMime == false) {
            removeAttachmentRT(displayName,internalName, ve); //internal name
        } else {
            removeAttachmentMime(displayName,internalName);
            closeMIMEEntities(true);
        }
    }
    
    private void removeAttachmentRT(String attachmentName,String internalName, Vector<EmbeddedObject> ve) throws NotesException {
        // RT case easy...
        for(int i=ve.size()-1;i>-1;i--){
            // Scans from the end and removes only the first file attachment whose name equals the
            // internal name.
            EmbeddedObject obj = ve.get(i);
            if (obj != null) {
                if (obj.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
                    if (StringUtil.equals(internalName, obj.getName())) {
                        obj.remove();
                        obj.recycle();
                        break;
                    }
                }
            }
        }
    }
    
    private void removeAttachmentMime(String displayName,String internalName) throws NotesException {
        // More complex here, so do it differently. We must walk the Mime Tree
        MIMEEntity me = this.getMIMEEntity();
        MIMEEntity gonner = getMimePartByDisposition(me, "attachment", FacesContext.getCurrentInstance(),2, internalName,displayName);
        
        // Action 2 returns the matching attachment part, which is removed from the tree; the
        // caller persists the change through closeMIMEEntities(true).
        if (gonner != null) {
        gonner.remove();
       }
        
     }
    
    /**
     * Only marks holders. State 0 (stored) becomes 2, to be removed; state 1 (not yet stored)
     * becomes 3. The actual removal happens in applyAttachments.
     */
    public void removeAllAttachments() throws NotesException{
        if (allAttachments != null) {
            List<AttachmentValueHolder> list = this.allAttachments.getAttachments();
            if(list != null && !list.isEmpty()){
                for(AttachmentValueHolder att:list) {
                    if (att.getState() == 0) {
                        att.setState(2);
                    } else if (att.getState() == 1) {
                        att.setState(3);
                    }
                }
                
            }
            
        }
        
    }
    
    /**
     * Only for MIME fields with a parent entity. A child part gets the image type, Content-ID
     * <cid>, base64 transfer encoding and an inline disposition with the persistent name. The file
     * bytes are loaded when non-empty, and the part is then base64 encoded.
     */
    private void addEmbeddedImage(PersistedContent pc, File content, AttachmentValueHolder  att, MIMEEntity parent) throws NotesException{
        if ((this.isMime == true) && parent != null) {
            MIMEEntity img = parent.createChildEntity();
            MIMEHeader mh = img.getNthHeader(CONTENT_TYPE);
            if (mh == null) {
                mh = img.createHeader(CONTENT_TYPE);
            }
            mh.setHeaderVal(att.getType());
            mh = img.getNthHeader("Content-ID");
            if (mh == null) {
                mh = img.createHeader("Content-ID");
            }
            mh.setHeaderVal(new StringBuilder().append('<').append(att.getCID()).append('>').toString());
            mh = img.getNthHeader("Content-Transfer-Encoding");
            if (mh == null) {
                mh = img.createHeader("Content-Transfer-Encoding");
            }
            mh.setHeaderVal("base64");
            mh = img.getNthHeader("Content-Disposition");
            if (mh == null) {
                mh = img.createHeader("Content-Disposition");
            }
            mh.setHeaderVal(new StringBuilder("inline; filename=\"").append(att.getPersistentName()).append("\"").toString());          
            Session session = DominoUtils.getCurrentSession();
            Stream stream  = null;
            try {    
                stream = session.createStream();
                if (stream.open(content.getAbsolutePath(), "binary")) {
                    if (stream.getBytes() >0){
                        img.setContentFromBytes(stream, att.getType(), MIMEEntity.ENC_NONE);
                    }
                }
                img.encodeContent(MIMEEntity.ENC_BASE64);
            } catch (NotesException e) {
                throw e;
            } finally {
                if (stream != null) {
                    stream.close();
                    stream.recycle();
                }
            }
        }
    }
    
    @SuppressWarnings("unused")
    private void addEmbeddedImageRT(AttachmentValueHolder avh) throws NotesException {
        embeddedImages.add(avh);
    }
    
    /**
     * Rich text fields embed the file directly. MIME fields get a new attachment part, which is
     * then persisted.
     */
    public void addAttachment(PersistedContent pc, File content, AttachmentValueHolder att) throws NotesException {
        if (this.isMime == false) {
            addAttachmentRT(content.getAbsolutePath(), att.getName());
        } else {
            addAttachmentMime(pc, content, att);
            closeMIMEEntities(true);
        }
    }
    
    private void addAttachmentRT(String path, String name) throws NotesException {
        NotesContext context = NotesContext.getCurrent();
        boolean restricted = context.isRestricted();
        try {
            // The NotesContext restriction is lifted only for embedObject and restored in finally,
            // so a failure cannot leave it lifted.
            if(restricted) {
                context.setRestricted(false);
            }
            getRichTextItem().embedObject(EmbeddedObject.EMBED_ATTACHMENT, "", path, name);
        } finally {
            if(restricted) {
                context.setRestricted(true);
            }
        }
    }
    
    private void addAttachmentMime(PersistedContent pc, File content, AttachmentValueHolder att) throws NotesException {
        
        MIMEEntity me = this.getMIMEEntity();
        MIMEHeader mh = me.getNthHeader(CONTENT_TYPE);
        // A current entity that is not mixed is followed up to the top of its tree, so the
        // attachment is placed at the outermost level.
        if ((mh != null) && ( mh.getHeaderVal().startsWith(MULTIPART_MIXED) == false)) {
            MIMEEntity topParent = me.getParentEntity();
            while (topParent != null) {
               me = topParent;
               topParent = me.getParentEntity(); 
            }
        }
        if (me != getMIMEEntity()) {
            mh = me.getNthHeader(CONTENT_TYPE);
        }
        // Make sure to wrap the thing properly from top of tree
        if ((mh != null) && (mh.getHeaderVal().startsWith(MULTIPART_MIXED) == false)) {
            // A top that is not mixed is wrapped: related gets a mixed parent, and anything else
            // gets a related parent and then a mixed parent. The new top becomes the wrapped
            // entity.
            if (mh.getHeaderVal().startsWith(MULTIPART_RELATED)) {
                me = me.createParentEntity(); // have to set multipart mixed on top
                mh = me.getNthHeader(CONTENT_TYPE);
                if (mh == null) {
                   mh = me.createHeader(CONTENT_TYPE);
                }
                mh.setHeaderVal(MULTIPART_MIXED);
            } else {
                me = me.createParentEntity();
                mh = me.getNthHeader(CONTENT_TYPE);
                if (mh == null) {
                    mh = me.createHeader(CONTENT_TYPE);
                }
                mh.setHeaderVal(MULTIPART_RELATED);
                me = me.createParentEntity();
                mh = me.getNthHeader(CONTENT_TYPE);
                if (mh == null) {
                    mh = me.createHeader(CONTENT_TYPE);
                }
                mh.setHeaderVal(MULTIPART_MIXED);
            }
            setWrappedMimeObject(me);
        }
        // The attachment is a new child of the mixed top; its bytes are set only when the file
        // opens and is non-empty.
        MIMEEntity attch = me.createChildEntity();
        Stream stream = null;
        try { 
            Session session = DominoUtils.getCurrentSession();
            stream = session.createStream();
            
            if (stream.open(content.getAbsolutePath(), "binary") && (stream.getBytes() > 0) ) { 
                
                attch.setContentFromBytes(stream, att.getType(), MIMEEntity.ENC_IDENTITY_BINARY);
            }
            
            mh = attch.getNthHeader(CONTENT_TYPE);
            if (mh == null) {
                mh = attch.createHeader(CONTENT_TYPE);
            }
            
            mh.setHeaderVal(att.getType());
            String fname = null;
            try {
                // MimeUtility.encodeText returns pure ASCII names unchanged, so report.pdf stays
                // as is, while a name with non-ASCII characters becomes an RFC 2047 B-encoded
                // UTF-8 word.
                fname = MimeUtility.encodeText(att.getName(), "utf-8", "B" );
            } catch (UnsupportedEncodingException e) {
                fname = att.getName();
            }
            
            String uniqueName = null;
            try {
                uniqueName = MimeUtility.encodeText(att.getAttName(), "utf-8", "B" );
            } catch (UnsupportedEncodingException e) {
                uniqueName = att.getName();
            }
            
            if(DominoLogger.RICHTEXT.isInfoEnabled()){
                String debugMsg = new StringBuilder("displayName Mime attachment to save fName").append(fname).append(" unique name").append(uniqueName).toString();
                DominoLogger.RICHTEXT.infop(this, "addAttachmentMime", debugMsg);
            }
            // The name parameter carries the unique stored name, and the disposition filename
            // below carries the display name.
            mh.setParamVal("name", uniqueName);
            
            mh = attch.getNthHeader("Content-Disposition");	  
            if (mh == null) {
                mh = attch.createHeader("Content-Disposition");
            }
            mh.setHeaderVal("attachment");
            mh.setParamVal("filename", fname);
            mh = attch.getNthHeader("Content-Transfer-Encoding");
            if (mh == null) {
                mh = attch.createHeader("Content-Transfer-Encoding");
            }
            
            mh.setHeaderVal("binary");
        } catch (NotesException e) {
            throw e;
        }  finally {
            if (stream != null) {
                stream.close();
                stream.recycle();
            }
        }
    }
    
    private MIMEEntity getMimePartByDisposition(MIMEEntity mime, String disposition, FacesContext context, int action, String internalName, String displayName) throws NotesException {
        
        if(DominoLogger.RICHTEXT.isInfoEnabled()){
            String debugMsg = "Entering";
            DominoLogger.RICHTEXT.infop(this, "getMimePartByDisposition", debugMsg);
        }
        MIMEEntity result = null;
        MIMEHeader header = mime.getNthHeader(CONTENT_TYPE);
        MIMEEntity finishedMime = null;
        if (header != null) {
            String contentType = header.getHeaderVal();
            // Walks multipart and message/rfc822 entities through their children. Each leaf whose
            // Content-Disposition starts with the requested disposition is matched against the
            // document's attachment of that name. With action 2 the matching entity is returned;
            // with other actions a holder is added to allAttachments for each match and null is
            // returned.
            if (contentType.startsWith("multipart") || contentType.startsWith("message/rfc822")) {
                MIMEEntity childMime = mime.getFirstChildEntity();
                while (childMime != null) {
                    result = getMimePartByDisposition(childMime, disposition,context, action,internalName,displayName);
                    if (result != null) {
                        break;
                    }
                    finishedMime = childMime;
                    childMime = childMime.getNextSibling();
                    finishedMime.recycle();
                }
            }
            else {
                
                    MIMEHeader dispHeader = mime.getNthHeader("Content-Disposition");
                    if (dispHeader != null) {                   
                        String disp = dispHeader.getHeaderValAndParams(false, true);
                        if(DominoLogger.RICHTEXT.isInfoEnabled()){
                            String debugMsg = new StringBuilder("Found Attachment Content-Disposition").append(disp).toString();
                            DominoLogger.RICHTEXT.infop(this, "getMimePartByDisposition", debugMsg);
                        }
                        if (disp.startsWith(disposition)) {
                            // Example: attachment; filename="a.txt" gives a.txt by cutting after
                            // the first quote and before the last character; unquoted attachment;
                            // filename=a.txt cuts after the = instead and gives a.txt too.
                            int fnameStart = disp.indexOf('"');
                            int accountForClosingQuote = 1;
                            if (fnameStart == -1) {
                                fnameStart = disp.indexOf('=');
                                accountForClosingQuote = 0;
                            }
                            if (fnameStart > -1) {
                                String attachmentName = null;
                                // The local implementation's own attachment name is preferred, and
                                // the filename parsed from the disposition is the fallback.
                                if (mime instanceof lotus.domino.local.MIMEEntity) {
                                    attachmentName = ((lotus.domino.local.MIMEEntity) mime).getAttachName();
                                }
                                
                                String contentDispositionName =  disp.substring(fnameStart+1,disp.length()-accountForClosingQuote);
                                if(StringUtil.isEmpty(attachmentName)) {
                                    attachmentName = contentDispositionName;
                                }
                                boolean bAccessEmbeddedObject = true;
                                // For removal, the stored name is compared with the internal name
                                // and then with the display name; without an internal name nothing
                                // matches.
                                if(action == 2) {
                                    if (StringUtil.isNotEmpty(internalName)) {
                                        
                                        if(DominoLogger.RICHTEXT.isInfoEnabled()){
                                            String debugMsg = new StringBuilder("Entering  ").append(internalName).append(" internal Name ").append(displayName).append(" displayName").append(contentDispositionName).append("name").toString();
                                            DominoLogger.RICHTEXT.infop(this, "getMimePartByDisposition", debugMsg);
                                        }

                                        bAccessEmbeddedObject =  (attachmentName.compareTo(internalName) == 0);
                                        if(DominoLogger.RICHTEXT.isInfoEnabled()){
                                            String debugMsg = new StringBuilder(" bAccessEmbeddedObject ").append(bAccessEmbeddedObject).toString();
                                            DominoLogger.RICHTEXT.infop(this, "getMimePartByDisposition", debugMsg);
                                        }
                                        if(bAccessEmbeddedObject == false && StringUtil.isNotEmpty(displayName)){
                                            bAccessEmbeddedObject =  (attachmentName.compareTo(displayName) == 0);
                                        }
                                        if(DominoLogger.RICHTEXT.isInfoEnabled()){
                                            String debugMsg = new StringBuilder("Exiting bAccessEmbeddedObject ").append(bAccessEmbeddedObject).toString();
                                            DominoLogger.RICHTEXT.infop(this, "getMimePartByDisposition", debugMsg);
                                        }
                                    } else {
                                        bAccessEmbeddedObject = false;
                                    }
                                }  

                                if(bAccessEmbeddedObject) {                            
                                    // The part counts only when the document has an embedded
                                    // object of that name; the object is recycled after use.
                                    EmbeddedObject eo = this.getParent().getDocument().getAttachment(attachmentName);
                                    if (eo != null) {                                 
                                        if (action !=2) {
                                            AttachmentValueHolder avh = new AttachmentValueHolder(context, this.getParent(),this,eo,contentDispositionName, attachmentName );
                                            allAttachments.add(avh);
                                       } else {
                                            result = mime;
                                        }
                                        eo.recycle();
                                    }
                                }
                          }  
                     }
                    dispHeader.recycle();
               }
            }
             header.recycle();
        }
        return result;
     }
    
    /**
     * Finds a registered image by exact, case-sensitive CID, and returns null when no images are
     * registered.
     */
    public AttachmentValueHolder getEmbeddedImage(String cidStr) {
        if (this.hasEmbeddedImagesToSave()==false) { return null; }
        
        Iterator<AttachmentValueHolder> iterator = this.embeddedImages.getEmbeddedImages().iterator();
        
        while(iterator.hasNext()) {
            AttachmentValueHolder av = iterator.next();
            if (av.getCID().compareTo(cidStr) == 0) {
                return av;
            }
        }
        return null;
    }

    /**
     * The CID is set after the holder is added, so lookups by CID find it from then on.
     */
    public void setEmbeddedImages(String cidStr, AttachmentValueHolder av) {
        if  (this.embeddedImages == null) {
            this.embeddedImages  = new EmbeddedImages();
        }
        this.embeddedImages.add(av);
        av.setCID(cidStr);
    }
    
    /**
     * True whenever any image holder exists, whatever its state.
     */
    public boolean hasEmbeddedImagesToSave() {
        if ((this.embeddedImages != null) && (this.embeddedImages.getEmbeddedImages().size() > 0)) {
            return true;
        }
        return false;
    }
    
    /**
     * Used when the whole item is replaced: every image already stored (state 0) is marked pending
     * (state 1), so reconcileEmbeddedImages writes it into the new tree.
     */
    public boolean reAddEmbeddedImages() {
        if (this.hasEmbeddedImagesToSave()) {
            // In the case of item replacement, all of the files need to have any normal state
            // converted back to pending so the file will be added to the new instance of the item.
            Iterator<AttachmentValueHolder> i = embeddedImages.getEmbeddedImages().iterator();
            while (i.hasNext()) {
                AttachmentValueHolder av = i.next();
                if (av.getState() == 0) {
                    av.setState(1);
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Holders awaiting removal (state 2) become removed (state 3), so they are not carried over.
     * Stored attachments are then copied to persistence storage and marked for adding by
     * dumpToPersistentStore.
     */
    public boolean reAddAttachments() throws NotesException {
        if(this.hasAttachmentsToSave()) { 
            List<AttachmentValueHolder> lavh = allAttachments.getAttachments();
            for(AttachmentValueHolder avh : lavh) {
                if (avh.getState() == 2) {
                    avh.setState(3);
                }
            }
            // dump any attachments to persistent store
            dumpToPersistentStore(lavh);
            return true;
        } 
        return false;
    }

    public boolean isDiscarded() { return discarded;}
    
    public void closeMIMEEntities(boolean persist) throws NotesException {
        // The document closes this field's MIME entities, writing them when persist is true, and
        // the local handles are then released by marking the item discarded.
        getParent().getDocument().closeMIMEEntities(persist,getName());
        setDiscarded(true);
    }
     
    public void setDiscarded(boolean discarded) {
        // Acts only on a change of state. Setting true recycles and clears both handles; setting
        // false only clears the flag, which is why callers reload a handle before setting false.
        if (discarded != this.discarded) { // change of state
            this.discarded = discarded;
            if (discarded) {
                // function as a GC
                try {
                   if (this.wrappedMimeObject != null) {
                       this.wrappedMimeObject.recycle();
                       this.wrappedMimeObject = null;
                   }
                   if (this.wrappedObject != null) {
                       this.wrappedObject.recycle();
                       this.wrappedObject = null;
                   }
                } catch (NotesException e) {
                    if(DominoLogger.RICHTEXT.isTraceDebugEnabled()){
                        String debugMsg = StringUtil.EMPTY_STRING;
                        DominoLogger.RICHTEXT.traceDebugp(this, "setDiscarded", e, debugMsg);
                    }
                   // no-op
                }
            }
        }
    }
    
    /**
     * Rebinds the item to a new document wrapper and handle, for example after this object was
     * restored, and clears the discarded flag so the handle is used as given.
     */
    public void reActivate(DominoDocument curParent, RichTextItem curItem) {
        this.parent = curParent;
        this.wrappedObject = curItem;
        setDiscarded(false);
    }
    /**
     * Rebinds to the MIME entity of the given item, taken from the item itself.
     */
    public void reActivate(DominoDocument curParent, Item curItem) throws NotesException {
        this.parent = curParent;
        this.wrappedMimeObject = curItem.getMIMEEntity();
        setDiscarded(false);
    }
    
    /**
     * Clearing the discarded flag keeps this entity in use; otherwise getMIMEEntity would replace
     * it with one reloaded from the document.
     */
    private void setWrappedMimeObject(MIMEEntity ce) {
        this.wrappedMimeObject = ce;
        this.setDiscarded(false);
    }
    private void setWrappedObject(RichTextItem rt) {
        this.wrappedObject = rt;
        this.setDiscarded(false);
    }
    
    /**
     * The persistence folder is deleted at most once. The attachment path deletes it only with a
     * non-null folder argument and at least one attachment; the image path deletes it when any
     * image exists and no deletion has happened yet. The cached value is dropped too, so the next
     * getHTML reconverts.
     */
    public void clearCachedData(String _persistenceFolder) {
        boolean didDelete = false;
        if (this.allAttachments != null) {
            List<AttachmentValueHolder> list = allAttachments.getAttachments();
            if (_persistenceFolder != null && list != null && list.size() > 0) {
                deletePersistenceFolder();
                didDelete = true;
            }
            allAttachments = null;
        }
        if (this.embeddedImages != null) {
            // The image list is assumed non-null here because the holder exists.
            if (!didDelete && embeddedImages.getEmbeddedImages().size() > 0) {
                deletePersistenceFolder();
            }
            embeddedImages = null;
        }
        valueHolder = null;
    }

    /**
     * Does nothing outside a FacesContext; deletion errors are ignored, so leftover files do not
     * stop the cache reset.
     */
    private void deletePersistenceFolder() {
        FacesContext context = FacesContext.getCurrentInstance();
        if(context != null) {
            PersistenceService ps = ((ApplicationEx)context.getApplication()).getPersistenceService();
            String sessionId = SessionUtil.getSessionId(context);
            String folder = this.getParent().getPersistenceFolder(this.getName());
            try {
                ps.deleteFolder(sessionId, folder);
            } catch (IOException ioe) {
                // ignored
            }
        }
    }
    
    
    /**
     * Only rich text items have embedded objects here; MIME items give null.
     */
    private Vector<EmbeddedObject> getListOfEmbeddedObjects() throws NotesException {
        
        if(!isMime()){
            RichTextItem rti = this.getRichTextItem();
            if(rti != null){
                return rti.getEmbeddedObjects();
            }
        }
        return null;
    }
    
    public void applyAttachments() throws NotesException {

            // State 0 is added again only when the document has no attachment under the sanitized
            // name and a persisted copy exists. State 1 is added from persistence and becomes 0.
            // State 2 is removed and becomes 3. State 3 is removed again.
            if(allAttachments != null && allAttachments._attachments != null && allAttachments._attachments.size() > 0){
            
            try {
                Vector <EmbeddedObject> ve = getListOfEmbeddedObjects();
                FacesContext context = FacesContext.getCurrentInstance();
                Iterator<AttachmentValueHolder> iterator = allAttachments._attachments.iterator();

                while(iterator.hasNext()) {
                    AttachmentValueHolder att = iterator.next();
                    switch (att.getState()) {
                        case 0: {
                            // getValidName replaces URL-unsafe characters with underscores before
                            // the lookup, so the same name form is used when checking for an
                            // attachment already stored on the document.
                            EmbeddedObject eo = this.getParent().getDocument().getAttachment(getValidName(att.getAttName()));
                            if (eo == null && StringUtil.isNotEmpty(att.getPersistentName())) {
                                PersistedContent pc = getPersistedContent(context, this.getName(), att.getPersistentName());
                                File content = pc.getContentAsFile();
                                try {
                                    addAttachment(pc, content, att);
                                } finally {
                                    pc.releaseContentFile(content);
                                }
                            }
                            break;
                        }
                        // Pending adds come from the persisted copy, whose temporary file is
                        // released in finally even when adding fails.
                        case 1: {
                            PersistedContent pc = getPersistedContent(context, this.getName(), att.getPersistentName());
                            File content = pc.getContentAsFile();
                            try {
                                addAttachment(pc, content, att);
                                att.setState(0);
                            } finally {
                                pc.releaseContentFile(content);
                            }
                            break;
                        }
                        case 2: {
                            // The internal name is stored in getAttName()
                            removeAttachmentEx(att.getAttName(),att.getAttDisplayName(), ve);
                            att.setState(3);
                            break;
                        }
    
                        case 3: {
                            removeAttachmentEx(att.getAttName(),att.getAttDisplayName(), ve);
                            break;
                        }
                    }                
                } 
            } catch (IOException ex) {
                NotesException e = new NotesException(0, ResourceHandler.getString("DominoRichTextItem.Errorwhilesavingattachment"));
                e.initCause(ex);
                throw e;
            } 
         }
        

    }

    @SuppressWarnings("unused")
    private void dumpConvertedCDRecordData(String htmlRefValue) {
        System.out.println("HTML Reference Data:\n\n" + htmlRefValue);
    }
    @SuppressWarnings("unused")
    private void dumpMimePart(MIMEEntity mime) throws NotesException {
        System.out.println("starting " + mime.toString());
        System.out.println(mime.getHeaders());
        System.out.println("preamble: " + mime.getPreamble());
        System.out.println("boundary: " + mime.getBoundaryStart());
        String contentText = mime.getContentAsText();
        if (contentText != null) {
            System.out.println("contents: " + contentText.substring(0,contentText.length()>20 ? 20: contentText.length())); 
        }
        Vector<MIMEHeader> vmh;
        MIMEEntity childMime;
        MIMEEntity siblingMime;
        vmh = mime.getHeaderObjects();
        for(MIMEHeader mh:vmh)
        {
            System.out.println("  " + mh.getHeaderName());
            System.out.println("    " + mh.getHeaderValAndParams());
            System.out.println("    " + mh.getHeaderVal(true));
            System.out.println("    " + mh.getHeaderValAndParams(false, true));
        }
        childMime = mime.getFirstChildEntity();
        if (childMime != null) {
            System.out.println("child "+childMime.toString());
            dumpMimePart(childMime);
        }
        siblingMime = mime.getNextSibling();
        if (siblingMime != null) {
            System.out.println("sibling "+siblingMime);
            dumpMimePart(siblingMime);
        }
        System.out.println("ending " + mime.toString());
    }
    
    public void persistFile(UIFileuploadEx.UploadedFile file) throws NotesException {
        FacesContext context = FacesContext.getCurrentInstance();
        List<AttachmentValueHolder> list = getAttachmentList(context);
        // The attachment list is loaded first so the new name is checked against the stored
        // attachments. For example, with a.txt present, an upload named a.txt is stored as
        // a-2.txt.
        String attachmentName  = computeUniqueAttachmentName(list, file.getFilename());
        InputStream fis = null; 
        try {
            fis = new FileInputStream(file.getUploadedFile().getServerFile()); 
            PersistedContent pc = persistFileIO(context, attachmentName, fis);
            AttachmentValueHolder att = new AttachmentValueHolder(context,pc,file);
            allAttachments.add(att);
        } catch (IOException ioe) {
            throw new FacesExceptionEx(ResourceHandler.getString("DominoRichTextItem.ProblemcreatingfileforDominoattac"), ioe);
        } finally { 
            if(fis != null) {
                try { fis.close(); } catch(Exception e){}
            }
        }
    }
    
    /**
     * Copies the input into a new persisted file for this field and closes only the output; the
     * caller closes the input.
     */
    private PersistedContent persistFileIO(FacesContext context, String attachmentName, InputStream is) throws IOException{
        PersistedContent pc = getPersistedContent(context, this.getName(), attachmentName);
        OutputStream os = pc.getOutputStream();
        try {
            StreamUtil.copyStream(is, os);
        } finally {
            StreamUtil.close(os);
        }        
        return pc;
    }
    
    /**
     * The name has spaces removed from its base, and the CID is the name without its last
     * extension. MIME fields get the image part written at once, between a close without
     * persisting and a close with persisting. The holder is then marked state 1 and registered
     * under its CID.
     */
    public void persistEmbeddedImage(UIInputRichText.EmbeddedImage embeddedImage) throws NotesException {
        FacesContext context = FacesContext.getCurrentInstance();
        String embeddedImageName = computeUniqueEmbeddedImageName(embeddedImage.getFilename());
        InputStream fis = null; 
        try {
            fis = new FileInputStream(embeddedImage.getUploadedFile().getServerFile()); 
            PersistedContent pc = persistFileIO(context, embeddedImageName, fis);
            AttachmentValueHolder att = new AttachmentValueHolder(context,pc,embeddedImage);
            att.setPersistentName(pc);
            // Example: my photo.v2.png becomes myphoto.v2.png, so the CID is myphoto.v2.
            String cid = embeddedImageName.substring(0, embeddedImageName.lastIndexOf("."));
            att.setCID(cid);
            File content = pc.getContentAsFile();
            try {
                if (this.isMime == true) {
                    closeMIMEEntities(false);
                    addEmbeddedImage(pc, content, att, this.getMIMEEntity());
                    closeMIMEEntities(true);
                }
                att.setState(1);
                setEmbeddedImages(att.getCID(),att);
            } catch(Exception e) {
                throw new FacesExceptionEx(ResourceHandler.getString("DominoRichTextItem_ProblemEmbeddingImage"), e);
            } finally {
                pc.releaseContentFile(content);
            }
        } catch (IOException ioe) {
            throw new FacesExceptionEx(ResourceHandler.getString("DominoRichTextItem_ProblemCreatingFileForEmbeddedImage"), ioe);
        } finally { 
            StreamUtil.close(fis);
        }
    }

    /**
     * Checks only against registered embedded images; with none, the name is returned unchanged.
     */
    public String computeUniqueAttachmentName(String attachmentName) {
        if (embeddedImages == null) {
            return attachmentName;
        }
        return computeUniqueAttachmentName(embeddedImages.getEmbeddedImages(), attachmentName);
        
    }
    private String computeUniqueAttachmentName(Collection <AttachmentValueHolder> list, String attachmentName){
        if(list == null)
            return attachmentName;
        String ext = null;
        // The split is at the first dot, so a.tar.gz has base a and extension .tar.gz.
        int extPos = attachmentName.indexOf('.');
        if (extPos >= 0) {
            ext = attachmentName.substring(extPos);
            attachmentName = attachmentName.substring(0, extPos);
        }
        String attName = ext != null ? (attachmentName + ext):attachmentName;
        // Numbering starts at 2 and the scan restarts after each rename. For example, with
        // a.tar.gz and a-2.tar.gz present, a.tar.gz becomes a-3.tar.gz, whatever the list order.
        int i=2;
        boolean found;
        do {
            found = false;
            for(AttachmentValueHolder att:list) {
                // Holders marked for removal (states 2 and 3) do not block a name.
                if(att.getState() == 2 || att.getState() == 3)
                    continue;
                if(StringUtil.equals(att.getName(),attName)) {
                    attName = attachmentName + "-" + i + (ext!=null?ext:"");
                    i++;
                    found = true;
                    break;
                }
            }
        } while(found);
        return attName;
    }
    
    private String computeUniqueEmbeddedImageName(String imageName) {
    	String ext = null;
        // Spaces are removed only when the name has a dot; a name without an extension is returned
        // unchanged.
        int extPos = imageName.indexOf(".");
        if(extPos >= 0) {
	        ext = imageName.substring(extPos);
	        imageName = imageName.substring(0, extPos).replaceAll(" ", "");
        }
        String embeddedImageName = ext != null ? (imageName + ext):imageName;
        return embeddedImageName;
    }
    
    /**
     * Each session and field gets its own persistence folder, named by the parent document, so
     * files of different fields do not collide.
     */
    public PersistedContent getPersistedContent(FacesContext context, String fieldName, String attachmentName) throws IOException{
        PersistenceService ps = ((ApplicationEx)context.getApplication()).getPersistenceService();
        String sessionId = SessionUtil.getSessionId(context);
        
        PersistedContent pc = ps.createPersistedContent(
                                sessionId,
                                getParent().getPersistenceFolder(fieldName),
                                attachmentName);
        return pc;
    }



    /**
     * True whenever any attachment holder exists, including ones marked for removal.
     */
    public boolean hasAttachmentsToSave() {
        if(this.allAttachments != null && this.allAttachments._attachments != null) {
            List <AttachmentValueHolder> list = allAttachments.getAttachments();
            if(list != null && list.size() > 0){
                return true;
            } 
        }
        return false;
    }
     
    public IMimeMultipart getNewValue(){
        return (valueHolder != null) ? valueHolder.getValue() : null;
    }
    
    public void setNewValue(IMimeMultipart newValue){
        
        // A new holder starts at status 0. An existing holder keeps its status when the content is
        // the same, so an unchanged post does not trigger a write. The converted flag is copied
        // onto the incoming value.
        if(this.valueHolder == null) {
            valueHolder = new RTValueHolder(newValue, 0);
        } else {
            valueHolder.updateIfChanged(newValue, 0);
        }
        newValue.setHTMLConverted(this.isConvertedHTML);
    }
    
    /**
     * Status 1 marks the value as replaced, and the converted flag is cleared on the new value.
     */
    public void replaceNewValue(IMimeMultipart newValue) throws NotesException {
        if(this.valueHolder == null) {
            valueHolder = new RTValueHolder(newValue, 1);
        } else {
            valueHolder.updateIfChanged(newValue, 1);
        }
        newValue.setHTMLConverted(false);
    }
    
    /**
     * The flag of this item wins; otherwise the held value's own flag is reported.
     */
    @Override
    public boolean isHTMLConverted(){
        if(this.isConvertedHTML) return true;
        if(valueHolder != null){
            IMimeMultipart o = valueHolder.getValue();
            if(o != null){
                return o.isHTMLConverted();
            }
        }
        return false;
    }
    /** Used for both CONVERTED_HTML and MULTIPART, set the flag in which ever value is existing.  */
    @Override
    public void setHTMLConverted(boolean isConverted){
        // Keeps the item flag and the held value's flag in step, so either check gives the same
        // answer.
        this.isConvertedHTML = isConverted;
        if(valueHolder != null){
            IMimeMultipart o = valueHolder.getValue();
            if(o != null){
                o.setHTMLConverted(isConverted);
            }
        }
    }
    
    /**
     * Priority: the field's saveLinksAs property, then the xsp.save.links application property,
     * then Notes links. Only the exact values UseNotes and UseWeb are recognized; any other value
     * falls through to the next level.
     */
    private boolean saveAsNotesLinks(){
        String propertySaveLinksAs = this.parent.getSaveLinksAs();
        String appSaveLinksAs = ApplicationEx.getInstance().getProperty("xsp.save.links", null);
        
        //First priority  -> property, if specified.
        if(StringUtil.isNotEmpty(propertySaveLinksAs) && propertySaveLinksAs.equals(XSP_NOTES_LINKS)) {
            return true;
        }else if(StringUtil.isNotEmpty(propertySaveLinksAs) && propertySaveLinksAs.equals(XSP_WEB_LINKS)) {
            return false;
        }
        
        //Second priority -> application, if not specified default to Notes links
        if(StringUtil.isNotEmpty(appSaveLinksAs) && appSaveLinksAs.equals(XSP_NOTES_LINKS)) {  
            return true;
        }else if(StringUtil.isNotEmpty(appSaveLinksAs) && appSaveLinksAs.equals(XSP_WEB_LINKS)) {
            return false;
        }
 
        //Third priority -> Default to Notes links, if both(property and application) are not defined.                                               
        return true;  
    }
    
    /**
     * Each of the listed characters becomes an underscore and the rest is kept, for example
     * a#b/c.txt becomes a_b_c.txt; null and empty names are returned unchanged.
     */
    private String getValidName(String name) {
    	
		if (name == null)
			return null;

		StringBuilder buffer = new StringBuilder();
		int len = name.length();
		if (len == 0)
			return name;
		for (int i = 0; i < len; i++) {
            char ch = name.charAt(i);
            switch(ch) {
                case '"': case '#': case '%': case '/': case '<':
                case '>': case '[': case '\\': case ']': case '^':
                case '`': case '{': case '|': case '}': case '~':
                        buffer.append('_');
                        break;
                default:
                        buffer.append(ch);
                        break;
              }
		}
		return buffer.toString();
    }
}
