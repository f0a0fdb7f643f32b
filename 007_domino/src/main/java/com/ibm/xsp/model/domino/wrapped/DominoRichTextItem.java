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

public class DominoRichTextItem implements IMimeMultipart, Serializable { 
    private static final long serialVersionUID = 1L;
    
    private static final String CONTENT_TYPE         = "Content-Type"; //$NON-NLS-1$
    private static final String MULTIPART_MIXED      = "multipart/mixed"; //$NON-NLS-1$
    private static final String MULTIPART_RELATED    = "multipart/related"; //$NON-NLS-1$
    private static final String TEXT_HTML            = "text/html"; //$NON-NLS-1$
    private static final String NOTES_PROTOCOL       = "notes://"; //$NON-NLS-1$

    private String              hrefToken            = "href=\""; //$NON-NLS-1$
    private static final String XSP_TMP_MARKER       = "&XSP_TMP_MARKER"; //$NON-NLS-1$
    private static final String XSP_ENCODED_TMP_MARKER = "&amp;XSP_TMP_MARKER"; //$NON-NLS-1$
    private static final String XSP_REDIRECT_TMP_MARKER = "&XSP_TMP_MARKER_REDIRECT"; //$NON-NLS-1$
    private static final Pattern _patternNotesLinkIn     = Pattern.compile("<a href=\"/[^\"]+\"[^>]*><img\\s[^>]+/></a>"); //$NON-NLS-1$
    private static final Pattern _patternNotesLinkIn852  = Pattern.compile("<a([^>]+)>(.+?)</a>"); //$NON-NLS-1$
    private static final Pattern _patternNotesLinkOut    = Pattern.compile("<a href=\"notes://[^\"]+&amp;XSP_TMP_MARKER[^\"]*\"[^>]*><img\\s[^>]+/></a>");  //$NON-NLS-1$
    private static final Pattern _patternImageResourceIn = Pattern.compile("<img[^>]*src=\"/[^\"]+[?!]OpenImageResource\"[^>]*>"); //$NON-NLS-1$
    private static final Pattern _patternImageResourceOut = Pattern.compile("<img[^>]*src=\"/[^\"]+&amp;XSP_TMP_MARKER\"[^>]*>");  //$NON-NLS-1$
    
    private static final String XSP_WEB_LINKS        = "UseWeb"; //$NON-NLS-1$
    private static final String XSP_NOTES_LINKS      = "UseNotes"; //$NON-NLS-1$

    // The document this item belongs to.
    private DominoDocument parent;

    // The real, wrapped RichTextItem on Domino
    private transient RichTextItem    wrappedObject;
    private transient MIMEEntity wrappedMimeObject;

    private Attachments allAttachments;

    private EmbeddedImages embeddedImages;

    private String name;
    private boolean        discarded;
    private boolean        isMime;
    private boolean        isConvertedHTML;
    private boolean        hasModifiedClientLinks;
    private boolean        hasModifiedClientLinks852;

    private RTValueHolder valueHolder;

    /////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    /////////////////////////////////////////////////////////////////////////////

    static class Attachments implements Serializable { 
        private static final long serialVersionUID = 1L;
        private List<AttachmentValueHolder> _attachments = null;

        public Attachments() {
            super();
        }
        List<AttachmentValueHolder> getAttachments() {
            return _attachments;
        }
        void add(AttachmentValueHolder holder) {
            if(_attachments==null) {
                _attachments = new ArrayList<AttachmentValueHolder>();
            }
            _attachments.add(holder);
        }
    }

    private static class EmbeddedImages implements Serializable {
        private static final long serialVersionUID = 7415200532527704781L;
        private List<AttachmentValueHolder> _embeddedImages = null;

        public EmbeddedImages() {
            super();
        }

        public List<AttachmentValueHolder> getEmbeddedImages() {
            return _embeddedImages;
        }

        public void add(AttachmentValueHolder holder) {
            if (_embeddedImages == null) {
                _embeddedImages = new ArrayList<AttachmentValueHolder>();
            }
            _embeddedImages.add(holder);
        }
        
        public void remove(int idx) {
            if (_embeddedImages == null || idx < 0) {
                return;
            }
            _embeddedImages.remove(idx);
        }
        
        public void remove(AttachmentValueHolder holder) {
            if (_embeddedImages == null || holder == null) {
                return;
            }
            _embeddedImages.remove(holder);            
        }
        
        public void removeAll() {
            if (_embeddedImages == null)
                return;
            _embeddedImages.removeAll(_embeddedImages);
            _embeddedImages = null;
        }
    }
    
    static class RTValueHolder implements Serializable {
        private static final long serialVersionUID = 1L;
        private IMimeMultipart newValue;
        private int                   newValueStatus;
        
        RTValueHolder(IMimeMultipart newValue, int newValueStatus) {
            this.newValue = newValue;
            this.newValueStatus = newValueStatus;
        }
        
        IMimeMultipart getValue() {
            return newValue;
        }
        int getStatus() {
            return newValueStatus;
        }
        void setValue(IMimeMultipart newValue, int newValueStatus) {
            this.newValue = newValue;    
            this.newValueStatus = newValueStatus;
        }
        
        void setStatus(int newValueStatus) {
            this.newValueStatus = newValueStatus;
        }
        
        /**
         * A null current value makes isSameAs throw. Identical or equivalent values keep the old
         * status.
         */
        void updateIfChanged(IMimeMultipart newValue, int newValueStatus) {
            if(this.newValue == newValue) {
                return;
            }
            if(this.newValue.isSameAs(newValue)) {
                return;
            }
            setValue(newValue, newValueStatus);
        }
        
        boolean isSameAs(IMimeMultipart newValue) {
            return this.newValue.isSameAs(newValue);
        }

    }

    public DominoRichTextItem(DominoDocument parent, RichTextItem wrappedObject) throws NotesException {
        // setup our properties.
        this.parent = parent;
        this.wrappedObject = wrappedObject;

        this.allAttachments = null;
        
        // Fixed object properties.
        this.wrappedMimeObject = null;
        this.embeddedImages = null;
        this.name = wrappedObject.getName();

        // Internal properties.
        this.isMime = false;
        this.discarded = false;
        this.hasModifiedClientLinks = false;
        this.hasModifiedClientLinks852 = false;
        this.valueHolder = null;
    }

    public DominoRichTextItem(DominoDocument parent, MIMEEntity wrappedMimeObject, String itemName) throws NotesException {
        // Set up the properties.
        this.parent = parent;
        
        this.wrappedObject = null;
        this.allAttachments = null;
    
        // Fixed object properties.
        this.wrappedMimeObject = wrappedMimeObject;
        this.embeddedImages = null;
        this.name = itemName;

        // Internal properties.
        this.isMime = true;
        this.discarded = false;
        this.hasModifiedClientLinks = false;
        this.hasModifiedClientLinks852 = false;
        this.valueHolder = null;
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Class properties
    /////////////////////////////////////////////////////////////////////////////

    public String getName() {
        return name;
    }

    public DominoDocument getParent() {
        return this.parent;
    }

    /**
     * @return The actual RichTextItem object, creating it if there is not yet one
     * @throws NotesException
     */
    public RichTextItem getRichTextItem() throws NotesException {
        // A discarded or missing wrapper is fetched again from the document, and the discarded
        // flag is then cleared.
        if (wrappedObject == null || isDiscarded()) {
            resetRichTextItem();
            setDiscarded(false);
        }
        return wrappedObject;
    }

    /**
     * Binds wrappedObject to the document item. With no item, a new rich text item is created. A
     * MIME or rich text item that is not a RichTextItem instance is removed and recreated, so its
     * content is lost. Items of any other type leave wrappedObject unchanged.
     */
    private void resetRichTextItem() throws NotesException {
        // Initialize the RT data.
        Item item = getItem();
        if (item == null) {
            parent.getDocument().removeItem(this.name);
            wrappedObject = parent.getDocument().createRichTextItem(this.name);
        } else if ((item.getType() == Item.MIME_PART) || (item.getType() == Item.RICHTEXT)) {
            if(item instanceof RichTextItem) {
                wrappedObject = (RichTextItem)item;
            } else {
                if(DominoLogger.CORE.isWarnEnabled()) {
                    DominoLogger.CORE.warnp(this,"resetRichTextItem",ResourceHandler.getLoggingString("warn.DominoRichTextItem.RichTextItem0isinvalid"),new Object[]{name}); //$NON-NLS-1$ //$NON-NLS-2$
                }
                parent.getDocument().removeItem(this.name);
                wrappedObject = parent.getDocument().createRichTextItem(this.name);
            }
        }
    }

    /**
     * @return The actual Item Object from the Document, this could be a MIME or RT type.
     */
    public Item getItem() throws NotesException {
        return parent.getDocument().getFirstItem(getName());
    }

    /**
     * @return The MIME entity of this item; it is fetched again from the document,
     * or created, when the cached one has been discarded.
     */
    public MIMEEntity getMIMEEntity() throws NotesException {
        if (isDiscarded()) {
            resetRichTextMime();
            setDiscarded(false);
        }
        return wrappedMimeObject;
    }

    /**
     * Recreates the MIME entity when the document has none, removing any non-MIME item of the same
     * name first.
     */
    private void resetRichTextMime() throws NotesException {
        this.wrappedMimeObject = this.parent.getDocument().getMIMEEntity(this.name);
        if (wrappedMimeObject == null) {
            if (this.parent.hasItem(this.name)) {
                this.parent.getDocument().removeItem(this.name);
            }
            wrappedMimeObject = this.parent.getDocument().createMIMEEntity(this.name);
        }
    }
    
    public String toString(){ 
        return getHTML();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Implements IMimeMultipart -- Read Functions
    /////////////////////////////////////////////////////////////////////////////

    /**
     * @return The HTML version of this field value. For RT items this is the
     * RT value converted to HTML. For MIME items this is the MIME content.
     * The value is cached after the first call.
     */
    public String getHTML() {
        // The HTML is computed once and cached in the value holder with status 3, meaning
        // unchanged from the document. Until clearCachedData runs, later edits replace it through
        // setNewValue.
        if(valueHolder!=null) {
            return valueHolder.getValue().getHTML();
        }
        try {
            if (!isMime) {
                String text = getText();
                valueHolder = new RTValueHolder(new MimeMultipart(text), 3);
            } else {
                String rtAsHTML = getRichTextMime(getParent().getDocument(), getName());
                valueHolder = new RTValueHolder(new MimeMultipart(rtAsHTML), 3);
                // Closing the entities after the read releases the MIME handles. The wrapper is
                // marked discarded and is fetched again on the next access.
                closeMIMEEntities(false); // Save memory
            }
            return valueHolder.getValue().getHTML();
        } catch (NotesException e) {
            if(DominoLogger.RICHTEXT.isTraceDebugEnabled()) {
            	DominoLogger.RICHTEXT.traceDebugp(this,"getHTML",e,"",new Object[0]); //$NON-NLS-1$//$NON-NLS-2$
            }
        }
        // A NotesException is only traced, so callers receive null.
        return null;
    }
    
    private boolean hrefCheck(	String href){
		/* checks whether the url looks like a Domino redirect url
		 * (contains ?Redirect, __ and .nsf)
		 */

	  if(   StringUtil.isNotEmpty(href) && 
			href.indexOf("?Redirect")!= -1 &&   //$NON-NLS-1$
			href.indexOf("__")!= -1 &&          //$NON-NLS-1$
			href.indexOf(".nsf")!= -1){         //$NON-NLS-1$
		  return true;
	}
	  return false;
	  
  }
    
    /**
     * converts the HTML links to resolvable links on the client 
     *  
     * @param html
     * @return html updated links
     */
    private String insertNotesClientLinks852(String html) {

        if (StringUtil.isEmpty(html))
            return html;
        
        Matcher mTag = null;
        // Saving as Notes links matches every anchor. Saving as web links only matches
        // root-relative anchors that wrap a self-closed img.
        if(saveAsNotesLinks()) {
            mTag = _patternNotesLinkIn852.matcher(html);
        } else {
            mTag = _patternNotesLinkIn.matcher(html);
        }
        while (mTag.find()) {
            String tag = mTag.group();
            String newLink = tag;
            // href here includes the leading "href=\"" token but not the closing quote, so the
            // replacements below operate on that prefix.
            int iStart = newLink.indexOf(hrefToken);
            if (iStart == -1)
                continue;
            int iStop = newLink.indexOf("\"", iStart + hrefToken.length()); //$NON-NLS-1$
            if (iStop == -1)
                continue;

            String href = newLink.substring(iStart, iStop);
            String fixedLink = href;
            
            // add the notes:// url.
            if (StringUtil.isNotEmpty(href) && tag.contains("class=\"domino-link-") || hrefCheck(href) || !saveAsNotesLinks()) { //$NON-NLS-1$
              if(Platform.getInstance().isPlatform("Notes")) { //$NON-NLS-1$
                if (!href.contains(NOTES_PROTOCOL) && !href.startsWith("href=\"#")) { //$NON-NLS-1$
                   fixedLink = StringUtil.replace(href, hrefToken, hrefToken+""+NOTES_PROTOCOL);    //$NON-NLS-1$
                }
              } else {
                if (href.contains(NOTES_PROTOCOL)) {
                    fixedLink = StringUtil.replace(href, hrefToken+""+NOTES_PROTOCOL, hrefToken); //$NON-NLS-1$
                }
              }
              // make this link unique to the web site.
              String sProxyContext = ApplicationEx.getInstance().getApplicationProperty("xsp.application.context.proxy", null); //$NON-NLS-1$
              if (StringUtil.isNotEmpty(sProxyContext) && !href.contains(NOTES_PROTOCOL)) {
                  fixedLink = StringUtil.replace(href, hrefToken, "href=\"/" + sProxyContext ); //$NON-NLS-1$
              }
              // replace out the link if it has changed.
              if(StringUtil.isNotEmpty(fixedLink)) {
                  newLink = newLink.replace(href, fixedLink);
              }
              
              
                // find the correct icon.
                String linkImageSrc = DominoUtils.handleProxyPrefix("/xsp/.ibmxspres/icons/"+getLinkImage(newLink)); //$NON-NLS-1$
                String linkImageDir = DominoUtils.handleProxyPrefix("/xsp/.ibmxspres/icons"); //$NON-NLS-1$
                if(newLink.contains("<span>Link</span>")) { //$NON-NLS-1$
                    // "<span>Link</span>" is the placeholder text for a link. It is turned into an
                    // img whose icon is chosen by the domino-link class.
                    newLink = newLink.replace("<span>Link</span>", "<img src=\""+linkImageSrc+"\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    if(newLink.contains("src=\"/icons")) { //$NON-NLS-1$
                        newLink = newLink.replace("src=\"/icons","src=\"" + linkImageDir); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                
                // save the converted values.
                html = html.replace(tag, newLink);
                hasModifiedClientLinks852 = true;
            }
        }
        
        // also update the inline image resources.
        html = insertedImageResourceTags(html, "852");
        return html;
    }

    /**
     * The icon follows the domino-link class, defaulting to doclink.gif.
     */
    private String getLinkImage(String html) {
        if (html.contains("class=\"domino-link-doc\"")) { //$NON-NLS-1$
            return "doclink.gif"; //$NON-NLS-1$
        }
        if (html.contains("class=\"domino-link-db\"")) { //$NON-NLS-1$
            return "dblink.gif"; //$NON-NLS-1$
        }
        if (html.contains("class=\"domino-link-view\"")) { //$NON-NLS-1$
            return "viewlink.gif";                //$NON-NLS-1$
        }
        if (html.contains("class=\"domino-link-anchor\"")) { //$NON-NLS-1$
            return "textlink.gif";                //$NON-NLS-1$
        }
        return "doclink.gif"; //$NON-NLS-1$
    }
    

    /**
     * Turns Domino links into notes:// links marked with &amp;XSP_TMP_MARKER,
     * or &amp;XSP_TMP_MARKER_REDIRECT for redirect links.
     * 
     * Updates images created by Notes to use /xsp/
     * 
     * @param html
     * @return
     */
    private String insertNotesClientLinks(String html) {
        if (StringUtil.isEmpty(html))
            return html;
            
        Matcher mTag = _patternNotesLinkIn.matcher(html);
        while (mTag.find()) {
            String tag = mTag.group();
            
            boolean isRedirectHref = isRedirectHref(tag);
            if(!hasDominoLinks(tag) && !isRedirectHref) {
                continue;
            }
            
            // if we have already done this one then skip it                
            if (tag.contains(NOTES_PROTOCOL)) {
                continue;
            }
            
            // Entities are decoded first so that the &To=, &Id= and &Name= parameters can be
            // found. They are encoded again after the rewrite.
            String fixedTag = tag.replaceAll("&amp;","&"); //$NON-NLS-1$ //$NON-NLS-2$
            
            int iStart = fixedTag.indexOf(hrefToken);
            int iStop = fixedTag.indexOf("\"", iStart + hrefToken.length()); //$NON-NLS-1$
            String href = fixedTag.substring(iStart, iStop);
        	String updatedHref = "";
        	// check whether the href contains the title of the current database
        	
        	Database database = DominoUtils.getCurrentDatabase();
 
        	String dbTitle = null;
        	boolean dbTitleMatch = false;
        	// A title that cannot be read is treated as no match.
        	try {
        		if (database!=null){
	        		dbTitle = database.getTitle();
	        		if (StringUtil.isNotEmpty(dbTitle)){
			        	if (href.contains(dbTitle)){	
			        		dbTitleMatch =true;
			        	}
	        		}
        		}
        	} catch(NotesException nex) {
        	}
        	
        	if (isRedirectHref){
        		String toName = null;
        		String idName = null;
        		
        		int iRdTo = href.indexOf("&To=");    //$NON-NLS-1$
        		int iRdId = href.indexOf("&Id=");    //$NON-NLS-1$

        		
        		if (iRdId>0 && iRdTo>0){
        			int iTo = href.indexOf("&",iRdTo + 4); //$NON-NLS-1$ 
        			if (iTo<0){
        				iTo=href.length();
        			}
        			toName = href.substring(iRdTo + 4, iTo);
        			int iId = href.indexOf("&",iRdId + 4); //$NON-NLS-1$
        			if (iId<0){
        				iId=href.length();
        			}
        			idName = href.substring(iRdId + 4, iId);
        			
        			int iRdName = href.indexOf("&Name=");    //$NON-NLS-1$

        			if (iRdName>0){
        				int iName = href.indexOf("&",iRdName + 6); //$NON-NLS-1$
        				if (iName<0){
        					iName = href.length();        					
        				}
        				String dbName = href.substring(iRdName + 6, iName);   
        				
	        			try {
							updatedHref = "href=\""+NOTES_PROTOCOL + dbName +"/" +  idName +  URLDecoder.decode(toName, "UTF-8") + XSP_REDIRECT_TMP_MARKER;     //$NON-NLS-1$ //$NON-NLS-2$
		        			} catch (UnsupportedEncodingException e) {}

        			}else{
	        			try {	
	        				updatedHref = "href=\""+NOTES_PROTOCOL + "/" +  idName +  URLDecoder.decode(toName, "UTF-8") + XSP_REDIRECT_TMP_MARKER;    //$NON-NLS-1$  //$NON-NLS-2$
	        			} catch (UnsupportedEncodingException e) {}
        			}
        		}
        	}else {//doclinks
        		if (href.contains("&Name=") && !dbTitleMatch){ //$NON-NLS-1$
        			String tempName = href.substring(href.indexOf("&Name=")+6,href.length()); //$NON-NLS-1$
        			int iTemp = tempName.indexOf("&",0); //$NON-NLS-1$
        			if (iTemp<0){
        				iTemp=tempName.length();
        			}

        			String dbName = tempName.substring(0,iTemp); 
        			
        			iTemp = dbName.indexOf("#",0); //$NON-NLS-1$
        			if (iTemp<0){
        				iTemp=dbName.length();
        			}
        			
        			dbName = dbName.substring(0,iTemp);

        			String  tempLink = href.replace(hrefToken, hrefToken+NOTES_PROTOCOL+dbName);
        			updatedHref = tempLink + XSP_TMP_MARKER;
        		}else {
        			String dbNameNotesProtocol = NOTES_PROTOCOL;

        			// When the href contains the current database title, the path before the title
        			// is replaced by "/" + title, unless it already equals the title ignoring
        			// case.
        			if (dbTitleMatch){
                   		int iTitle= href.indexOf(dbTitle)+dbTitle.length();
                		String badName = href.substring(hrefToken.length(),iTitle);
                		//compare
                		if (!dbTitle.equalsIgnoreCase(badName)){
                			String  updatedDBTitle = "/" + dbTitle;     //$NON-NLS-1$
                    		updatedHref = href.replace(badName,updatedDBTitle);
                		}                           			
                    }
        			String tempLink = (StringUtil.isEmpty(updatedHref) ? href : updatedHref).replace(hrefToken, hrefToken + dbNameNotesProtocol);
        			updatedHref = tempLink + XSP_TMP_MARKER;
        		}
       		}
        	if (StringUtil.isNotEmpty(updatedHref)){
	            String updatedTag = fixedTag.replace(href,updatedHref);
	            // The ampersands are encoded again and the icons are moved under
	            // /xsp/.ibmxspres/icons.
	            updatedTag = updatedTag.replaceAll("&","&amp;").replace("src=\"/icons", "src=\"/xsp/.ibmxspres/icons"); //$NON-NLS-1$ //$NON-NLS-2$
	            html = html.replace(tag,updatedTag);
	            hasModifiedClientLinks = true;
        	}

        }
        // also update the inline image resources.
        html = insertedImageResourceTags(html,"851");  //$NON-NLS-1$
        return html;
    }

    /*
     *   - locate img that starts with /.. and has ?OpenImageResource.
     *   - if found the append &XSP_TMP_MARKER after the OpenImageResource
     *     and move the /.. to /xsp/..
     * 
     */
    private String insertedImageResourceTags(String html,String release) {
        // The image resource tags are always processed, but the flag is set for every match,
        // changed or not.
        Matcher m = _patternImageResourceIn.matcher(html);
        while(m.find()) {
            String tag = m.group();
            String prefix = "src=\""; //$NON-NLS-1$
            int iPos = tag.indexOf(prefix);
            String tmp = tag.substring(iPos,tag.indexOf("\"",iPos+prefix.length())); //$NON-NLS-1$
            String sName = hasNotesImageRef(tmp);
            if(sName!=null) {
                // The marker is put right after the OpenImageResource command, and the src is
                // moved under /xsp/. For example, src="/db.nsf/img.gif?OpenImageResource" becomes
                // src="/xsp/db.nsf/img.gif?OpenImageResource&XSP_TMP_MARKER".
                String newTag = tag.replace(sName,sName + XSP_TMP_MARKER);
                newTag = newTag.replace("src=\"/", "src=\"/xsp/"); //$NON-NLS-1$ //$NON-NLS-2$
                html = html.replace(tag,newTag);
            }
            hasModifiedClientLinks = true;
        }
        return html;
    }
    
    /*
     *   - locate img that has OpenImageResource followed by &XSP_TMP_MARKER.
     *   - if found remove the &XSP_TMP_MARKER
     *     and move the /xsp/.. back to /..
     * 
     */
    private String removeImageResourceTags(String html) {
        Matcher m = _patternImageResourceOut.matcher(html);
        while(m.find()) {
            String tag = m.group();
            
            String sName = hasNotesImageRef(tag);
            if(StringUtil.isNotEmpty(sName) && StringUtil.isNotEmpty(tag)) {
                String updatedTag = "";         //$NON-NLS-1$
                // The marker may come back HTML-encoded as &amp;XSP_TMP_MARKER, so both forms are
                // removed.
                if(tag.contains(XSP_ENCODED_TMP_MARKER)) {
                    updatedTag = tag.replace(sName + XSP_ENCODED_TMP_MARKER,sName);
                } else {
                    updatedTag = tag.replace(sName + XSP_TMP_MARKER,sName);
                }
                updatedTag = updatedTag.replace("src=\"/xsp/","src=\"/");  //$NON-NLS-1$//$NON-NLS-2$
                html = html.replace(tag,updatedTag);          
            }
        }
        return html;
    }
    
    private String hasNotesImageRef(String tag) {
        if(StringUtil.isEmpty(tag)) {
            return null;
        }
        
        if(tag.contains("?OpenImageResource")) { //$NON-NLS-1$
            return "?OpenImageResource"; //$NON-NLS-1$
        }
        if(tag.contains("!OpenImageResource")) { //$NON-NLS-1$
            return "!OpenImageResource"; //$NON-NLS-1$
        }
        return null;
    }
    private boolean isRedirectHref(String tag) {
        if (StringUtil.isEmpty(tag)) return false;
        if (tag.contains("?Redirect") || tag.contains("!Redirect")) { //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        }
        return false;
    }

    /**
     * Reverts the link changes made by insertNotesClientLinks852 before the HTML
     * is saved back to the document.
     * 
     * @param html content
     * @return String with the Domino links restored to the format to save.
     */
    private String removeNotesClientLinks2(String html) {
        if (StringUtil.isEmpty(html))
            return html;
        
        // look for all tags which can host a link

        Matcher mTag = _patternNotesLinkIn852.matcher(html);
        while (mTag.find()) {
            String tag = mTag.group();

            String newLink = tag;
            int iStart = newLink.indexOf(hrefToken);
            if (iStart == -1)
                continue;
            int iStop = newLink.indexOf("\"", iStart + hrefToken.length()); //$NON-NLS-1$
            if (iStop == -1)
                continue;

            String href = newLink.substring(iStart, iStop);
            // find the correct icon.
            String linkImageSrc = DominoUtils.handleProxyPrefix("/xsp/.ibmxspres/icons/"+getLinkImage(newLink)); //$NON-NLS-1$
            String linkImageDir = DominoUtils.handleProxyPrefix("/xsp/.ibmxspres/icons"); //$NON-NLS-1$

            if(StringUtil.isNotEmpty(href) && hrefCheck(href)) {
				if(saveAsNotesLinks()) {
					// put back the icon if this is what we are replacing.
					String linkImage = getLinkImage(tag);
					newLink = newLink.replace("<img src=\"/xsp/.ibmxspres/icons/"+linkImage+"\" />", "<span>Link</span>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					newLink = newLink.replace(linkImageSrc, "/xsp/.ibmxspres/icons/"+linkImage); //$NON-NLS-1$
					if(StringUtil.isNotEmpty(href)) {
						if (!href.contains("href=\"notes://") && !href.startsWith("href=\"#")) {//$NON-NLS-1$ //$NON-NLS-2$
                            String sProxyContext = ApplicationEx.getInstance().getApplicationProperty(
                                    "xsp.application.context.proxy", null); //$NON-NLS-1$
                            if(StringUtil.isEmpty(sProxyContext)) {
                                newLink = StringUtil.replace(newLink,"href=\"",hrefToken +""+NOTES_PROTOCOL);	 //$NON-NLS-1$ //$NON-NLS-2$
                            } else {
                                newLink = StringUtil.replace(newLink,"href=\"/"+sProxyContext,hrefToken +""+NOTES_PROTOCOL);    //$NON-NLS-1$ //$NON-NLS-2$
                            }
						}
					}
				} else {
					newLink = StringUtil.replace(newLink,hrefToken+""+NOTES_PROTOCOL,hrefToken); //$NON-NLS-1$ //$NON-NLS-2$
					newLink = newLink.replace("src=\""+linkImageDir,"src=\"/icons");	 //$NON-NLS-1$ //$NON-NLS-2$
				}
				html = html.replace(tag, newLink);
            }
        }
        // also revert the inline image resources.
        html = removeImageResourceTags(html);
        return html;
    }    
    
    /**
     * updates Notes client links back to original format changed by insertNotesClientLinks
     * 
     * @param html
     * @return
     */
    private String removeNotesClientLinks(String html) {
        if (StringUtil.isEmpty(html))
            return html;
        
        // Reverts insertNotesClientLinks: the rewritten links carrying the marker are rebuilt into
        // /redir.nsf?Redirect urls or plain Domino urls.
        Matcher mTag = _patternNotesLinkOut.matcher(html);
        while (mTag.find()) {
            String tag = mTag.group();

            String newLink = ""; //$NON-NLS-1$
            int iLastDQuote = tag.indexOf("\">"); //$NON-NLS-1$
            String sImgTag = tag.substring(tag.indexOf("<img"), tag.length()); //$NON-NLS-1$
            String sLink = tag.substring(0,iLastDQuote);
            String sFixedLink = sLink.replaceAll("&amp;", "&");  //$NON-NLS-1$//$NON-NLS-2$
            if (sFixedLink.contains(XSP_REDIRECT_TMP_MARKER)){
            	sFixedLink = sFixedLink.replace(XSP_REDIRECT_TMP_MARKER, ""); //$NON-NLS-1$
                String tempLink = "";         //$NON-NLS-1$
            	if (sFixedLink.contains("notes:///")){ //$NON-NLS-1$
            		// Path to process
            		String sTemp = sFixedLink.replace(NOTES_PROTOCOL, ""); //$NON-NLS-1$
            		String[] sf = sTemp.split("/"); //$NON-NLS-1$
            		if (sf.length>=2){
            			String open = "";         //$NON-NLS-1$
            			if (sf[1].contains("!Open")){ //$NON-NLS-1$
                    		tempLink  = sf[1].replace("!Open",""); //$NON-NLS-1$ //$NON-NLS-2$
                    		sf[1] = tempLink;
                    		open = "!Open"; //$NON-NLS-1$
            			}else if(!sf[1].contains("?Open")){ //$NON-NLS-1$
                    		// Without an Open command, the path segments after the id become the
                    		// To value.
                    		for (int i=2;i<sf.length;i++){
                    			open = open + "/" + sf[i]; //$NON-NLS-1$
                    		}
            			}else{
                    		tempLink  = sf[1].replace("?Open",""); //$NON-NLS-1$ //$NON-NLS-2$
                    		sf[1] = tempLink;
                    		open = "?Open"; //$NON-NLS-1$
            			}
        	     		try {
							newLink = sf[0] + "/redir.nsf?Redirect" + "&To=" +  URLEncoder.encode(open, "UTF-8") + "&Id=" + sf[1]  + "\">"+ sImgTag ; //$NON-NLS-1$ //$NON-NLS-2$
						} catch (UnsupportedEncodingException e) { }

            		}

            	}else{

            		String sTemp = sFixedLink.replace(NOTES_PROTOCOL, "/"); //$NON-NLS-1$
            		String[] sf = sTemp.split("/"); //$NON-NLS-1$
                	if (sf.length==3){
                		String open = ""; //$NON-NLS-1$
                		if (sf[2].contains("!Open")){ //$NON-NLS-1$
                    		tempLink = sf[2].replace("!Open", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    		open = "!Open"; //$NON-NLS-1$
                		}else{
                    		tempLink = sf[2].replace("?Open", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    		open = "?Open"; //$NON-NLS-1$
                		}
               			try {
							newLink = sf[0] + "/redir.nsf?Redirect" + "&To=" + URLEncoder.encode(open, "UTF-8") + "&Name=" + sf[1] + "&Id=" + tempLink+ "\">"+ sImgTag;//$NON-NLS-1$
						} catch (UnsupportedEncodingException e) {}

                	}else if(sf.length!=0 && sf.length>=3){
                		String open = "";                 //$NON-NLS-1$
            			for (int i=3;i<sf.length;i++){
                			open = open + "/" + sf[i];                        	                         		 //$NON-NLS-1$
                		}
            			try {
							newLink = sf[0] + "/redir.nsf?Redirect" + "&To="+ URLEncoder.encode(open, "UTF-8") + "&Name=" + sf[1]+ "&Id=" + sf[2]+ "\">"+ sImgTag;				 //$NON-NLS-1$ //$NON-NLS-2$

            			} catch (UnsupportedEncodingException e) {
                		}
                	}
            	}
            }else {
            	if (sFixedLink.contains("&Name=")){ //$NON-NLS-1$
                	String tempLink = sFixedLink.substring(sFixedLink.indexOf("&Name=")+6,sFixedLink.length()); //$NON-NLS-1$
                    int iTemp = tempLink.indexOf("&",0); //$NON-NLS-1$
        			if (iTemp<0){
        				iTemp=tempLink.length();
        			}

                    tempLink = tempLink.substring(0,iTemp); 
                    iTemp = tempLink.indexOf("#",0); //$NON-NLS-1$
        			if (iTemp<0){
        				iTemp=tempLink.length();
        			}
                    tempLink = tempLink.substring(0,iTemp);
                    tempLink = NOTES_PROTOCOL + tempLink; 
                    // no need to check for null or empty
                    newLink = sFixedLink.replace(XSP_TMP_MARKER,"").replace(tempLink,"") + "\">" + sImgTag ; //$NON-NLS-1$ //$NON-NLS-2$
                }else{
                	newLink = tag.replaceAll("&amp;", "&").replace(NOTES_PROTOCOL, "").replace(XSP_TMP_MARKER,""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }

            }

            if(StringUtil.isNotEmpty(newLink)) {
                newLink = newLink.replace("src=\"/xsp/.ibmxspres/icons", "src=\"/icons");  //$NON-NLS-1$ //$NON-NLS-2$
                // All '&' are encoded again, including those that came from the marker-free url.
                newLink = newLink.replaceAll("&","&amp;");                  //$NON-NLS-1$ //$NON-NLS-2$
                html = html.replace(tag, newLink);
            }
        }
        // now for the image references.
        html = removeImageResourceTags(html);
        return html;
    }
    
    /**
     * Checks for Domino Links
     * 
     * @param tag
     * @return
     */
    private boolean hasDominoLinks(String tag) {
        if (StringUtil.isEmpty(tag))
            return false;

        // processing Domino links                                                         
        if (tag.contains("?OpenDocument")) {        //$NON-NLS-1$
            return true;
        }
        if (tag.contains("!OpenDocument")) {        //$NON-NLS-1$
            return true;
        }

        if (tag.contains("?OpenDatabase")) {//$NON-NLS-1$
            return true;
        }
        if (tag.contains("!OpenDatabase")) {//$NON-NLS-1$
            return true;
        }

        if (tag.contains("?OpenView")) {//$NON-NLS-1$
            return true;
        }
        if (tag.contains("!OpenView")) {//$NON-NLS-1$
            return true;
        }

        if (tag.contains("?OpenPage")) {//$NON-NLS-1$
            return true;
        }
        if (tag.contains("!OpenPage")) {//$NON-NLS-1$
            return true;
        }

        if (tag.contains("?OpenFrameset")) {//$NON-NLS-1$
            return true;
        }
        if (tag.contains("!OpenFrameset")) {//$NON-NLS-1$
            return true;
        }

        if (tag.contains("?OpenForm")) {//$NON-NLS-1$
            return true;
        }
        if (tag.contains("!OpenForm")) {//$NON-NLS-1$
            return true;
        }

        if (tag.contains("?OpenAgent")) {//$NON-NLS-1$
            return true;
        }
        if (tag.contains("!OpenAgent")) {//$NON-NLS-1$
            return true;
        }

        if (tag.contains("?OpenDocumentByKey")) {//$NON-NLS-1$
            return true;
        }
        if (tag.contains("!OpenDocumentByKey")) {//$NON-NLS-1$
            return true;
        }

        if (tag.contains("?EditDocument")) {//$NON-NLS-1$
            return true;
        }
        if (tag.contains("!EditDocument")) {//$NON-NLS-1$
            return true;
        }

        if (tag.contains("?SearchView")) {//$NON-NLS-1$
            return true;
        }
        if (tag.contains("!SearchView")) {//$NON-NLS-1$
            return true;
        }
        return false;
    }
    
    /**
     * @return A String containing the text of the item with no formatting instructions.
     * For RT items this is the item text; otherwise the tags are stripped from the HTML value.
     */
    public String getContentAsText() {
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
        } catch (NotesException e) {
            // NOP
        }

        // strip out the tags using a common algorithm.
        String html = getHTML();
        if (StringUtil.isNotEmpty(html)) {
            return StripTagsProcessor.instance.processMarkup(html);
        }
        return html;
    }

    /**
     * @returns true if this value is linked to the original value found on the document.
     */
    public boolean isSameAs(IMimeMultipart newMimeValue) {
        if(valueHolder!=null) {
            return valueHolder.isSameAs(newMimeValue);
        }
        if(newMimeValue==null) {
            return true;
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////
    // getText -- returns html
    /////////////////////////////////////////////////////////////////////////////

    class TagData {
        boolean isAttachment;
        int start;
        int end;

        TagData(boolean isAttachment, int start, int end) {
            this.isAttachment = isAttachment;
            this.start = start;
            this.end = end;
        }
    }

    // Returns the value of this RT Field data as HTML.
    // This is not a normal part of the facet or the NotesRichTextItem java object,
    // so it is one of the extended API properties.
    public String getText() throws NotesException {
        HtmlConverter conv = new HtmlConverter();
        try {
            conv.open();

            // Point the converter at the item in the source document.
            conv.setDBHandle(BackendBridge.getDatabaseHandleRO(getParent().getParentDatabase()));
            conv.setNoteHandle(BackendBridge.getDocumentHandleRW(getParent().getDocument()));
            conv.setFieldName(getItemName());

            ArrayList<String> HTMLCONV_DEFAULT_BEHAVIOR = new ArrayList<String>();
            // html conversion behavior options
            HTMLCONV_DEFAULT_BEHAVIOR.add("AutoClass=2"); //$NON-NLS-1$
            HTMLCONV_DEFAULT_BEHAVIOR.add("RowAtATimeTableAlt=2"); //$NON-NLS-1$
            HTMLCONV_DEFAULT_BEHAVIOR.add("SectionAlt=1"); //$NON-NLS-1$
            HTMLCONV_DEFAULT_BEHAVIOR.add("XMLCompatibleHTML=1"); //$NON-NLS-1$
            HTMLCONV_DEFAULT_BEHAVIOR.add("AttachmentLink=1"); //$NON-NLS-1$
            HTMLCONV_DEFAULT_BEHAVIOR.add("TableStyle=1"); //$NON-NLS-1$
            HTMLCONV_DEFAULT_BEHAVIOR.add("FontConversion=1"); //$NON-NLS-1$
            HTMLCONV_DEFAULT_BEHAVIOR.add("LinkHandling=1"); //$NON-NLS-1$
            HTMLCONV_DEFAULT_BEHAVIOR.add("ListFidelity=1"); //$NON-NLS-1$
            HTMLCONV_DEFAULT_BEHAVIOR.add("ParagraphIndent=2"); //$NON-NLS-1$
            
            // Link HTML alternative output is only requested when links are saved as Notes links.
            // Both branches otherwise pass the same options.
            if(saveAsNotesLinks()) {
                HTMLCONV_DEFAULT_BEHAVIOR.add("LinkHTMLAlt=1"); //$NON-NLS-1$
                String[] sConvs = new String[HTMLCONV_DEFAULT_BEHAVIOR.toArray().length];
                System.arraycopy(HTMLCONV_DEFAULT_BEHAVIOR.toArray(), 0, sConvs, 0, 
                        HTMLCONV_DEFAULT_BEHAVIOR.toArray().length);
                conv.ConvertItem(sConvs);                
            } else {
                String[] sConvs = new String[HTMLCONV_DEFAULT_BEHAVIOR.toArray().length];
                System.arraycopy(HTMLCONV_DEFAULT_BEHAVIOR.toArray(), 0, sConvs, 0, 
                        HTMLCONV_DEFAULT_BEHAVIOR.toArray().length);
                conv.ConvertItem(sConvs);
            }
            
            // Only references with command id 5 and type 2 are treated as CID images, as the
            // inline comments note. Each is extracted into the persisted store and its url in the
            // output is replaced.
            int iNumRefObjs = conv.getNumRefs();
            if (iNumRefObjs > 0) {
                HtmlReferenceData[] htmlRefs = conv.getReferences();
                for (int i = 0; i < iNumRefObjs; i++) {
                    int iHtmlRefType = htmlRefs[i].getRefType();
                    // we have htmlRefs - let's fill CID ref and HREF ref
                    if (htmlRefs[i].getCmdID() == 5) { // html reference
                        if (iHtmlRefType == 2) { // CID:
                            generateOutboundCIDref2(htmlRefs[i]);
                        }
                    }
                }
            }
            String resHtml = conv.getConvertText();

            if (resHtml != null) {
                isConvertedHTML = true;
                // modify client links, they are saved back in a different format
                if(StringUtil.isNotEmpty(resHtml)) {
                    resHtml = insertNotesClientLinks852(resHtml);
                }
                return resHtml;
                
            }
        } catch (NException e) {
            // Default bad return value!
            DominoLogger.RICHTEXT.error(e,ResourceHandler.getString("DominoRichTextItem.ErrorwhileconvertingNotesRichText"),new Object[]{getItemName()}); //$NON-NLS-1$
        } catch (IOException e) {
            // Default bad return value!
            DominoLogger.RICHTEXT.error(e,ResourceHandler.getString("DominoRichTextItem.ErrorwhileconvertingNotesRichText"),new Object[]{getItemName()}); //$NON-NLS-1$
        } finally {
            try {
                // The converter is always closed, and errors from closing are ignored.
                conv.close();
            } catch (NException exc) {
            }
        }
        // Conversion errors are logged and return an empty string, not null.
        return ""; // the bad result. //$NON-NLS-1$
    }

    public boolean isMime() {
        return(this.isMime);
    }

    public static IMimeMultipart convertToMime(Object value) {
        return MimeMultipart.fromHTML(value);
    }

    public long getContentLength() {
        return 0;
    }

    public String getItemName() {
        return getName();
    }

    public long[] getMimeLengths() {
        return null;
    }

    public IMimePart[] getMimeParts() {
        return null;
    }

    public String[] getMimeTypes() {
        return null;
    }

    /*******************************************************************************
     * Helper methods
     ******************************************************************************/

    private void generateOutboundCIDref2(HtmlReferenceData htmlRef) throws IOException, NotesException { // html --> (CD) --> MIME
        
        // The reference url has the form field?FieldElemFormat=gif&OpenElement&...; the image name
        // is the path segment before '?' or '!'. The cid becomes "_1_" plus the current millis
        // plus that segment with dots turned into dashes, and the extension is taken from
        // FieldElemFormat, defaulting to gif.
        String refUrl = htmlRef.getReferenceUrl();   // field?FieldElemFormat=gif&OpenElement&Offset=0&Length=0&Class=default&FileName=f2004n.gif
        StringBuilder mimeAtName = new StringBuilder();
        mimeAtName.append("_1_");   //$NON-NLS-1$
        mimeAtName.append(System.currentTimeMillis());

        StringBuilder cidLink = new StringBuilder();
        
        cidLink.append(getItemName());
        String fs="FieldElemFormat=";   //$NON-NLS-1$
        int iStart = refUrl.indexOf('?', 0);         // "?"
        if (iStart < 0)
            iStart = refUrl.indexOf('!', 0);
        if (iStart < 0) {
            return;
        }
        
        int iStart2 = refUrl.lastIndexOf('/', iStart);        
        if (iStart2 < 0) {
            return;
        }
        
        cidLink.append(refUrl.substring(iStart2, iStart));     //  /embeddedImage
        mimeAtName.append(refUrl.substring(iStart2+1, iStart).replace('.', '-'));    // embeddedImage

        cidLink.append('/');
        
        String mimeName = mimeAtName.toString();
        
        iStart = refUrl.indexOf(fs, iStart);                  // FieldElemFormat=
        if (-1 == iStart) {
            mimeAtName.append(".gif"); //$NON-NLS-1$
            cidLink.append("gif"); //$NON-NLS-1$
        } else {
            iStart = iStart + fs.length();
            mimeAtName.append('.');
            // Everything after FieldElemFormat= is appended, including any following parameters.
            mimeAtName.append(refUrl.substring(iStart));        // .jpeg
            cidLink.append(refUrl.substring(iStart));              // /jpeg
        }
        
        // perform one final check to ensure this persisted name is unique.
        String name = computeUniqueAttachmentName(mimeAtName.toString());

        FacesContext context = FacesContext.getCurrentInstance();
        PersistedContent content = getPersistedContent(context, getName(), name);
        AttachmentValueHolder attachment = new AttachmentValueHolder(FacesContext.getCurrentInstance(), 
                content,               
                getParent(),
                this,
                name,
                -1L);
        attachment.setPersistentName(content);
        
        setEmbeddedImages(mimeName, attachment);

        // The converter is pointed at the persisted file, and the new url is encoded through the
        // view handler.
        htmlRef.setFileName(content.getPath());
        htmlRef.setNewReferenceUrl(encodeHRef(context,attachment.getHref()));
    }

    private String encodeHRef(FacesContext context, String href){
        ViewHandler viewHandler = context.getApplication().getViewHandler();
        String sUrl = viewHandler.getResourceURL(context, href);
        return context.getExternalContext().encodeResourceURL(sUrl);
    }
    
    private String getRichTextMime(Document doc, String itemName) throws NotesException {
        String html = null;
        MIMEEntity mimeEntity = getMIMEEntity();
        if (mimeEntity == null) {
            try {
                mimeEntity = doc.getMIMEEntity(itemName);
            } catch (NotesException nex) {
                // may not exist.
                mimeEntity = null;
            }
        }

        if (mimeEntity != null) {
            html = extractMimeText(mimeEntity, TEXT_HTML);
            if (html == null) {
                // we don't have any HTML content then try to get the text and then
                // blindly turn that into some HTML to be displayed to the user.
                html = extractMimeText(mimeEntity, "text/plain"); //$NON-NLS-1$
                html = HtmlUtil.toHTMLContentString(html, true, HtmlUtil.useHTML);
            }
            if (html == null) {
                // We couldn't find text/plain or text/html in the mime parts - perhaps its marked
                // as some other subtype - we don't know what we are getting back to the client so we
                // should treat is has text at least. So leap on to first text we find in the MIME.
                html = extractMimeText(mimeEntity, null);
            }

            // look for any inbound images that
            // will need converting before being sent back to the client.
            if (embeddedImages != null) {
                html = fixupOutboundCIDRefs(html, 0);
            }            
            if(StringUtil.isNotEmpty(html)) {
                if(Platform.getInstance().isPlatform("Notes")) { //$NON-NLS-1$
                    html = insertNotesClientLinks852(insertNotesClientLinks(html));
                } else {
                    html = insertNotesClientLinks852(html);
                }
            }
            // find the attachments
            FacesContext facesContext = FacesContext.getCurrentInstance();
            getAttachmentList(facesContext); // build the attachment list.
        }
        return html;
    }

    // The Content-Disposition: attachment header reveals if a mime part is an attachment
    // but we still need to find the right part that contains text/(html)
    // we recursive all parts until we find what we want or run out of places to look.
    private String extractMimeText(MIMEEntity mimeEntity, String contentType) throws NotesException {
        // Check all sub entities and then itself.
        String result = null;
        // Depth-first search for the first non-attachment part whose Content-Type starts with
        // contentType. A null contentType takes the first part with no Content-Type header. Each
        // visited child is recycled after use.
        MIMEHeader mimeHead = mimeEntity.getNthHeader(CONTENT_TYPE);
        MIMEHeader disposition = mimeEntity.getNthHeader("Content-Disposition"); //$NON-NLS-1$
        String dispositionHeaderVal = null;
        if (disposition != null) {
            dispositionHeaderVal = disposition.getHeaderVal();
        }
        MIMEEntity subEntity = null;
        if (mimeHead != null) {
            String headVal = mimeHead.getHeaderVal();
            if (headVal.startsWith("multipart")) { //$NON-NLS-1$
                MIMEEntity firstChild = mimeEntity.getFirstChildEntity();
                while (firstChild != null && (result == null)) {
                    result = extractMimeText(firstChild, contentType);
                    subEntity = firstChild;
                    firstChild = firstChild.getNextSibling();
                    subEntity.recycle();
                }
                // Images are only collected the first time. Once embeddedImages exists, later
                // reads reuse it.
                if (result != null && embeddedImages == null) {
                    // grab any images we find which are going to be referenced
                    // by the HTML we have just extracted.
                    firstChild = mimeEntity.getFirstChildEntity();
                    while (firstChild != null) {
                        extractCID(firstChild);
                        subEntity = firstChild;
                        firstChild = firstChild.getNextSibling();
                        subEntity.recycle();
                    }
                }
            } else if (contentType != null && headVal.startsWith(contentType) && // subtype match
                    !StringUtil.equals("attachment", dispositionHeaderVal)) { //$NON-NLS-1$
                result = getContentsAsText(mimeEntity);
            }
            mimeHead.recycle();
        } else if (contentType == null && // haven't looked for a subtype
                !StringUtil.equals("attachment", dispositionHeaderVal)) { //$NON-NLS-1$
            result = getContentsAsText(mimeEntity);
        }
        return result;
    }

    // Reads the content of the entity as text through a temporary stream.
    private String getContentsAsText(MIMEEntity mimeEntity) throws NotesException {
        Session session = DominoUtils.getCurrentSession();
        Stream stream = session.createStream();
        mimeEntity.getContentAsText(stream,true);
        stream.setPosition(0);
        String ret = stream.readText();
        stream.recycle();
        return ret;
    }

    private void extractCID(MIMEEntity mimeEntity) throws NotesException {
        MIMEHeader cidMimeHead = mimeEntity.getNthHeader("Content-ID"); //$NON-NLS-1$
        String decodedFileName = null;
        if (cidMimeHead == null) {
            // look in the child entities
            MIMEEntity firstChild = mimeEntity.getFirstChildEntity();
            MIMEEntity subEntity = null;
            while (firstChild != null) {
                extractCID(firstChild);
                subEntity = firstChild;
                firstChild = firstChild.getNextSibling();
                subEntity.recycle();
            }
            return;
        }

        String originalEncodedFName = cidMimeHead.getHeaderVal();
        try {
            decodedFileName = MimeUtility.decodeText(originalEncodedFName);
        } catch (java.io.UnsupportedEncodingException ex) {
            // the cid has a charset that is not supported
            // on this platform. The best we can do is just take the encoded value.
            decodedFileName = cidMimeHead.getHeaderVal();
        }

        String name = null;
        if (decodedFileName != null) {
            // The Content-ID is expected as "<id>", and the brackets are removed. An id of two
            // characters or fewer is ignored.
            if (decodedFileName.length() > 2) {
                name = decodedFileName.substring(1, decodedFileName.length() - 1);
                // got the content id, now we need the file name and the content type
                AttachmentValueHolder img = getEmbeddedImage(name);
                if (img == null) {
                    // only process ones we haven't extracted already.
                    String fName = name; // keep the original
                    // add the subtype of the content type as the filename extension.
                    MIMEHeader contentTypeHead = mimeEntity.getNthHeader(CONTENT_TYPE);
                    if (contentTypeHead != null) {
                        String ct = contentTypeHead.getHeaderVal();
                        if (ct != null) {
                            int ix = ct.indexOf('/');
                            if (ix != -1) {
                                // The subtype of the Content-Type becomes the extension, so
                                // image/png with id abc is stored as abc.png.
                                fName += '.' + ct.substring(ix+1);
                            }
                        }
                    }
                    // perform one final check to ensure this persisted name is unique.
                    String persistedName = computeUniqueAttachmentName(fName);
                    FacesContext facesCtx = FacesContext.getCurrentInstance();
                    try {
                        PersistedContent content = getPersistedContent(facesCtx,getName(),persistedName);
                        Stream stream = null;
                        try {
                            File file = content.getContentAsFile();
                            // An old file left with content under the same name is cleared, so the
                            // stream writes into an empty file.
                            if (file.length() > 0) {
                                file.delete();
                                file.createNewFile();
                            }
                            Session session = DominoUtils.getCurrentSession();
                            stream = session.createStream();
                            stream.open(content.getPath());
                            mimeEntity.getContentAsBytes(stream, true);
                            stream.close();

                            AttachmentValueHolder attachment = new AttachmentValueHolder(FacesContext
                                    .getCurrentInstance(), content, getParent(),this, name,-1L);
                            attachment.setPersistentName(content);
                            setEmbeddedImages(name, attachment);
                        } finally {
                            if (stream != null) {
                                stream.close();
                            }
                        }
                    } catch (IOException e) {
                        throw new FacesExceptionEx(ResourceHandler
                                        .getString("DominoModelUpdate.ProblemcreatingfileforDominoattac"), e); //$NON-NLS-1$
                    }
                }
            }
        }
        cidMimeHead.recycle();
    }

    /**
     * Replaces the cid: references in the HTML with the URLs of the embedded images.
     */
    private String fixupOutboundCIDRefs(String html, int start) throws NotesException {
        // Rewrites every "=cid:name" or "=\"cid:name\"" attribute value into a quoted URL of the
        // matching embedded image. iBias is 1 when the quoted form was found, so the name is read
        // one character later and one character shorter, dropping both quotes. For example, in
        // src="cid:img1" the text from iPos+6 up to the closing quote gives the name img1. The
        // start parameter is not read.
        StringBuilder newHTML = new StringBuilder();
        int delStart = 0;
        int iBias = 0;
        int iPos = html.indexOf("=cid:", 0); //$NON-NLS-1$
        if (iPos == -1) {
            iPos = html.indexOf("=\"cid:", 0); //$NON-NLS-1$
            if (iPos != -1) {
                iBias = 1;
            }
        }
        int iStop = 0;
        while (iPos != -1) {
            // Copies everything up to and including the '=' and then opens a new quote, so both
            // the quoted and the unquoted input end up with a quoted value.
            newHTML.append(html.substring(delStart, iPos + 1));
            newHTML.append('"');
            // The value ends at the first '>' after "cid:", one character earlier when the tag
            // closes with "/>", or at the first space if that comes sooner. A value with no '>'
            // runs to the end of the html.
            iStop = html.indexOf(">", iPos + 5); //$NON-NLS-1$
            if (iStop == -1) {
                iStop = html.length();
            } else if (html.charAt(iStop - 1) == '/') {
                iStop--;
            }
            int iStop2 = html.indexOf(' ', iPos + 5);
            if (-1 == iStop2 || iStop2 > iStop) {
                iStop2 = iStop;
            }

            // Locate the name, which is trying to be a reference to one of our attachments.
            String name = html.substring(iPos + 5 + iBias, iStop2 - iBias);

            // we are trying to send a reference to an inline attachment back to the client
            AttachmentValueHolder att = getEmbeddedImage(name);
            if (att != null) {
                newHTML.append(encodeHRef(FacesContext.getCurrentInstance(),att.getHref()));
            } else {
                // the image being referenced is not one of the images that was supposed to be sent
                // to the client
                newHTML.append(name);
            }
            newHTML.append('"');
            // The next copy starts at iStop2, so the closing quote of a quoted value and the rest
            // of the tag are copied unchanged. The search then goes on from iStop, and the quoted
            // form is only tried when no unquoted one is left.
            delStart = iStop2;
            iPos = html.indexOf("=cid:", iStop); //$NON-NLS-1$
            iBias = 0;
            if (iPos == -1) {
                iPos = html.indexOf("=\"cid:", iStop); //$NON-NLS-1$
                if (iPos != -1) {
                    iBias = 1;
                }
            }
        }
        newHTML.append(html.substring(delStart, html.length()));
        return newHTML.toString();
    }

    
    /**
     * Prepares the item on the document, as rich text or as MIME.
     * @return
     * @throws NotesException
     */
    public boolean addRichTextItem() throws NotesException { 
        Document doc = getParent().getDocument();
        boolean result;
        if (!isMime) {
            result = updateRT(doc);
        } else {
            result = addRTMime(doc);
        }
        return result;
    }
    
    private static boolean parseBoolean (String testValue, boolean defaultValue) {	
    	if ("true".equals(testValue)) { //$NON-NLS-1$
    		return true;
    	}
    	if ("false".equals(testValue)) { //$NON-NLS-1$
    		return false;
    	}
    	return defaultValue;
    }

    /**
     * Decides whether the item is written as MIME: a pending new value always forces MIME.
     * Attachments and embedded images count only when xsp.richtext.attachments.format.mime is
     * "true". Otherwise a fresh rich text item replaces the MIME wrapper.
     */
    private boolean addRTMime(Document doc) throws NotesException {
        // A new value is always written as MIME.
        boolean hasNewValue = false;
        if (valueHolder != null) {
            hasNewValue = true;
        }

        // Check for attachments and embedded images.
        boolean attachments = false;
        boolean embedded = false;

    	String converAttachProp = ApplicationEx.getInstance().getApplicationProperty("xsp.richtext.attachments.format.mime", null); //$NON-NLS-1$
    	// parseBoolean accepts only the exact strings "true" and "false", so any other value
    	// counts as false here.
    	if (StringUtil.isNotEmpty(converAttachProp) && parseBoolean(converAttachProp,false)) {
    		attachments = hasAttachmentsToSave();
    		embedded = hasEmbeddedImagesToSave();
    	}
    	
    	isMime = hasNewValue || attachments || embedded;

        if(isMime) {
            this.startMimeItem(doc, attachments, embedded);
        } else {
            setWrappedMimeObject(null);
            setWrappedObject(parent.getDocument().createRichTextItem(this.name));
        }
        return updateRichTextItem(0);
    }
    
    public boolean updateRichTextItem_ProcessRemove() throws NotesException {
        applyAttachments_ProcessRemove();
        return false;
    }
    

    public boolean updateRichTextItem(int status) throws NotesException {
        
        boolean result = false;
        Document doc = getParent().getDocument();
        
        // Rich text converted to HTML, or rich text that never was MIME, takes the second branch:
        // the item is rewritten as MIME from scratch, together with the attachments and images.
        if (!isConvertedHTML && isMime) {
            // Update the MIME when there is a changed value
            // or there are attachments to save.
            if (((valueHolder != null) && (valueHolder.getStatus() != 3)) ||
                    hasAttachmentsToSave()) {
                // Status 0 becomes stripHTML true in updateRTMime, which keeps the existing MIME
                // structure.
                result = updateRTMime(doc, (status==0?true:false));
            }
        } else {
            if ((valueHolder != null) && (valueHolder.getStatus() != 3)) {
                // The attachment list has to be built from the current item before it is recreated
                // as MIME, or the existing attachments would not be found.
                if (allAttachments == null) {
                    FacesContext facesContext = FacesContext.getCurrentInstance();
                    getAttachmentList(facesContext);
                }
                boolean attachments = reAddAttachments();
                boolean embedded = reAddEmbeddedImages();
                MIMEEntity entity = startMimeItem(doc, attachments, embedded);
                boolean isMultipart = attachments || embedded;
                result = addMimeToStream(entity, doc, isMultipart);
            }
        }
        
        // Finally update Item State - if necessary, Otherwise not needed.
        applyAttachments();
        
        // Closing the entities commits the MIME changes to the document and marks the wrapper as
        // discarded, so the next access fetches it again.
        if (isMime) {
            closeMIMEEntities(true);
        }

        return result;
    }

    /**
     * Turns the item into MIME, deleting any rich text item of the same name first. A new root is
     * typed multipart/mixed for attachments, and a multipart/related child is added when there are
     * also images. Without either, the root is text/html. An existing wrapped entity is returned
     * as it is.
     */
    private MIMEEntity startMimeItem(Document doc, boolean attachments, boolean embedded) throws NotesException {
        MIMEEntity mimeEntity = null;
        if (!isMime) {
            doc.removeItem(getName()); // need to make sure there are no items on this document with the same name.
            isMime = true;
            if (wrappedObject != null) {
                wrappedObject.recycle();
                wrappedObject = null;
            }
        }

        mimeEntity = wrappedMimeObject;
        if (mimeEntity == null) {
            if (doc.hasItem(name)) {
                doc.removeItem(name);
            }
            mimeEntity = doc.createMIMEEntity(getName());
            setWrappedMimeObject(mimeEntity);
            MIMEHeader contentTypeHeader = mimeEntity.getNthHeader(CONTENT_TYPE);
            if (contentTypeHeader == null) {
                contentTypeHeader = mimeEntity.createHeader(CONTENT_TYPE);
            }

            // When both flags are set, mimeEntity is switched to the new child, so the caller
            // receives the related entity, which is where the HTML goes.
            if (attachments) {
                // create a multipart-mixed mime
                contentTypeHeader.setHeaderVal(MULTIPART_MIXED);
                if (embedded) {
                    // tack on a new child entity
                    mimeEntity = mimeEntity.createChildEntity();
                    // create the header objects as needed
                    contentTypeHeader = mimeEntity.getNthHeader(CONTENT_TYPE);
                    if (contentTypeHeader == null) {
                        contentTypeHeader = mimeEntity.createHeader(CONTENT_TYPE);
                    }
                }
            }

            if (embedded) {
                // create a multipart-related mime
                contentTypeHeader.setHeaderVal(MULTIPART_RELATED);
            } else {
                if (!attachments) {
                    contentTypeHeader.setHeaderVal(TEXT_HTML);
                } 
            }
        }
        return mimeEntity;        
    }

    /**
     * Update the PersistedContent with the content of the in memory attachment. This information
     * is not yet pushed to the Document, but its ready for us to do so when asked.
     * 
     * @param list
     *            the list of AttachementValueHolder elements
     * @throws NotesException
     */
    private void dumpToPersistentStore(Collection<AttachmentValueHolder> list) throws NotesException {
        Vector<EmbeddedObject> attachments = null;
        // Find the EmbeddedObjects lazily, only when an attachment needs them.
        FacesContext facesCtx = null;
        // check to see if there is something that needs to be done
        for (AttachmentValueHolder req : list) {
            // only process those which have not been loaded already
            if (req.getState() == 0) {
                if (facesCtx == null) {
                    Item item = getParent().getDocument().getFirstItem(getName());
                    if(item!=null) {
                        if(item.getType()==Item.RICHTEXT) {
                            RichTextItem rtItem = (RichTextItem) item;
                            attachments = rtItem.getEmbeddedObjects();
                        } else {
                            attachments = getParent().getDocument().getEmbeddedObjects();
                        }
                    }
                    facesCtx = FacesContext.getCurrentInstance();
                }
                if (attachments != null) { // look to see if you can find a match
                    String srcFile = req.getDbKey();
                    // A null db key falls back to the attachment name for the match.
                    if(srcFile==null) {
                        // Fall back on just using the attName instead.
                        srcFile = req.getAttName();
                    }
                    // find the correct EmbeddedObject for this name
                    for (EmbeddedObject obj : attachments) {
                        if (obj.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
                            String attName = obj.getName();
                            if (attName.compareTo(srcFile) == 0) {
                                // path for attachment hasn't been persisted yet, save to persisted
                                // store now.
                                InputStream contentInputStream = null;
                                try {
                                    PersistedContent content = null;
                                    contentInputStream = obj.getInputStream();
                                    content = persistFileIO(facesCtx, req.getAttName(),
                                            contentInputStream);
                                    req.setState(1);
                                    req.setPersistentName(content);
                                } catch (IOException e) {
                                    throw new FacesExceptionEx(ResourceHandler
                                            .getString("DominoRichTextItem.ProblemsavingfileforDominoattachm"), e); //$NON-NLS-1$
                                } finally {
                                    if (contentInputStream != null) {
                                        try {
                                            contentInputStream.close();
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                                // finished this object, so exit inner loop and find the next object
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean updateRT(Document doc) throws NotesException {
        boolean result = false;
        resetRichTextItem();
        result = true;
        return result;
    }

    /**
     * Rebuilds the MIME tree so that it matches what is being saved. The attachments need a
     * multipart/mixed root and the embedded images need a multipart/related, nested inside the
     * mixed entity when both are present. When neither is present, a single text/html entity is
     * used. Nothing is done when there is no new value, but true is returned in every case.
     */
    private boolean updateRTMime(Document doc, boolean stripHTML) throws NotesException {
        if (valueHolder != null) {                
            ApplicationEx applicationEx = ApplicationEx.getInstance();
            // With xsp.richtext.document.mime.revert.attachments set to true, the item is always
            // deleted and recreated as new MIME instead of reusing the existing entity.
            boolean alwaysDeleteRT = Boolean.parseBoolean(applicationEx.getApplicationProperty(
                    "xsp.richtext.document.mime.revert.attachments", null)); //$NON-NLS-1$
            
            boolean attachments = hasAttachmentsToSave();
            boolean embedded = hasEmbeddedImagesToSave();
            MIMEEntity currentMime = getMIMEEntity();
            MIMEEntity mimeEntity = null;
            MIMEHeader contentTypeHeader = null;
            MIMEEntity newParentEntity = null;
            // the entity that receives the HTML content
            MIMEEntity rootEntity = null;
            // No MIME entity yet: a new root is created and typed as mixed, related, or left for
            // the text/html part to fill in.
            if (currentMime == null) {
                // Right now we have no MIME - so create one.
                currentMime = doc.createMIMEEntity(getName());
                setWrappedMimeObject(currentMime);
                // we have a mime part without a Content-Type
                contentTypeHeader = currentMime.getNthHeader(CONTENT_TYPE);
                if (contentTypeHeader == null) {
                     contentTypeHeader = currentMime.createHeader(CONTENT_TYPE);
                }
                
                if (attachments) {
                    // we now have a top level entity so start it off
                    rootEntity = currentMime;
                    contentTypeHeader.setHeaderVal(MULTIPART_MIXED);
                }
                if (embedded) {
                    if (rootEntity != null) { // already something there
                        mimeEntity = rootEntity.createChildEntity();
                    } else {
                        // as top level entity
                        mimeEntity = currentMime;
                    }
                    
                    contentTypeHeader = mimeEntity.getNthHeader(CONTENT_TYPE);
                    if (contentTypeHeader == null) {
                         contentTypeHeader = mimeEntity.createHeader(CONTENT_TYPE);
                    }
                    contentTypeHeader.setHeaderVal(MULTIPART_RELATED);
                }

            } else {
                // we have a mime part without a Content-Type
                contentTypeHeader = currentMime.getNthHeader(CONTENT_TYPE);
                if (contentTypeHeader == null) {
                     contentTypeHeader = currentMime.createHeader(CONTENT_TYPE);
                     
                     if (attachments) {
                         // we now have a top level entity so start it off
                         rootEntity = currentMime;
                         contentTypeHeader.setHeaderVal(MULTIPART_MIXED);
                     }
                     if (embedded) {
                         if (rootEntity != null) { // already something there
                             mimeEntity = rootEntity.createChildEntity();
                         } else {
                             // as top level entity
                             mimeEntity = currentMime;
                         }
                         
                         contentTypeHeader = mimeEntity.getNthHeader(CONTENT_TYPE);
                         if (contentTypeHeader == null) {
                              contentTypeHeader = mimeEntity.createHeader(CONTENT_TYPE);
                         }
                         contentTypeHeader.setHeaderVal(MULTIPART_RELATED);
                     }
                     
                     // Plain HTML with no parts to keep: the entities are closed first, so that
                     // the document can hand out its MIME entity again or have it recreated.
                     if (!stripHTML && !embedded && !attachments) {
                         closeMIMEEntities(false);

						 if (alwaysDeleteRT) {
                             doc.removeItem(this.name);
                             rootEntity = doc.createMIMEEntity(this.name);
						 } else {
	                         // try to reuse the existing MIME structure and not delete that.
	                         rootEntity = doc.getMIMEEntity(this.name);
	                         if (rootEntity == null) {
	                             rootEntity = doc.createMIMEEntity(this.name);
	                         }
						 }
						 
                         setWrappedMimeObject(rootEntity);
                         contentTypeHeader = rootEntity.getNthHeader(CONTENT_TYPE);
                         if (contentTypeHeader == null) {
                              contentTypeHeader = rootEntity.createHeader(CONTENT_TYPE);
                         }
                         contentTypeHeader.setHeaderVal(TEXT_HTML);
                     } else if (mimeEntity != null) {
                         rootEntity = mimeEntity;
                     } else if (rootEntity == null) {
                         rootEntity = currentMime; 
                     }
                } else {
                    // MIME entity already exists and has a content type.
                    if (attachments && embedded) {
                        rootEntity = currentMime;
                        
                        // The text may already be wrapped in a multipart/related
                        // inside the multipart/mixed. Look to see.
                        
                        MIMEHeader rootType = rootEntity.getNthHeader("Content-Type"); //$NON-NLS-1$
                        MIMEEntity possibleChild = rootEntity.getFirstChildEntity();
                        String possibleChildType = null;
                        boolean attachedWithEmbedded = false;
                        
                        // A root that is not multipart/mixed is retyped in place rather than
                        // wrapped.
                        if (rootType != null) {
                            String rootVal = rootType.getHeaderVal();
                            if (rootVal != null && rootVal.startsWith(MULTIPART_MIXED)) {
                                if (possibleChild != null) {
                                    MIMEHeader childContentType = possibleChild.getNthHeader("Content-Type"); //$NON-NLS-1$
                                    if (childContentType != null) {
                                        possibleChildType = childContentType.getHeaderVal();
                                        if (possibleChildType != null) {
                                            if (possibleChildType.startsWith(MULTIPART_RELATED)) {
                                                attachedWithEmbedded = true;
                                            } 
                                        }
                                    }
                                }
                            } else {
                                // reset to attachments and embedded, it's not correct.
                                rootType.setHeaderVal(MULTIPART_MIXED);
                            }
                        }
                        
                        // If the first child is not multipart/related yet, it is wrapped in a new
                        // multipart/related parent.
                        if (!attachedWithEmbedded) {
                            if (possibleChildType != null) {
                                if (!possibleChildType.startsWith(MULTIPART_RELATED)) {
                                    // wrap the child in a new multipart/related parent
                                    newParentEntity = possibleChild.createParentEntity();
                                    contentTypeHeader = newParentEntity.getNthHeader(CONTENT_TYPE);
                                    if (contentTypeHeader == null) {
                                        contentTypeHeader = newParentEntity.createHeader(CONTENT_TYPE);
                                    }
                                    contentTypeHeader.setHeaderVal(MULTIPART_RELATED);
                                } 
                            } 
                            setWrappedMimeObject(rootEntity);
                        } else {
                            // we have everything, currentMime is correct.
                            rootEntity = currentMime;
                        }
                    } else if (attachments) {
                        // The attachments need a multipart/mixed entity.
                        if (!contentTypeHeader.getHeaderVal().startsWith(MULTIPART_MIXED)) {
                            // A related root is retyped to mixed instead of being wrapped, because
                            // it already is a multipart container.
                            if (contentTypeHeader.getHeaderVal().startsWith(MULTIPART_RELATED)) {
                                rootEntity = currentMime;
                                contentTypeHeader.setHeaderVal(MULTIPART_MIXED);
                            } else {
                                // create a new parent, doesn't already have one
                                newParentEntity = currentMime.createParentEntity();
                                contentTypeHeader = newParentEntity.getNthHeader(CONTENT_TYPE);
                                if (contentTypeHeader == null) {
                                   contentTypeHeader = newParentEntity.createHeader(CONTENT_TYPE);
                                }
                                contentTypeHeader.setHeaderVal(MULTIPART_MIXED);
                                rootEntity = newParentEntity;
                            }
                            setWrappedMimeObject(rootEntity);
                        } else {
                            rootEntity = currentMime;
                        }
                    } else if (embedded) {
                         // The images need a multipart/related entity.
                         if (!contentTypeHeader.getHeaderVal().startsWith(MULTIPART_RELATED)) {
                             if (contentTypeHeader.getHeaderVal().startsWith(MULTIPART_MIXED)) {
                                 rootEntity = currentMime;
                                 contentTypeHeader.setHeaderVal(MULTIPART_RELATED);
                             } else {
                                 // create a new parent, doesn't already have one
                                 newParentEntity = currentMime.createParentEntity();
                                 contentTypeHeader = newParentEntity.getNthHeader(CONTENT_TYPE);
                                 if (contentTypeHeader == null) {
                                    contentTypeHeader = newParentEntity.createHeader(CONTENT_TYPE);
                                 }
                                 contentTypeHeader.setHeaderVal(MULTIPART_RELATED);
                                 rootEntity = newParentEntity;
                             }
                             setWrappedMimeObject(rootEntity);
                         } else {
                             rootEntity = currentMime;
                         }
                    } else {
                        // stripHTML is true when called with status 0, and in that case the
                        // existing entity is reused as it is.
                        if (!stripHTML) {
                            // it says we no longer need mime, but it was mime
                            // so we need to get rid of everything and start again.
                            closeMIMEEntities(false);

							if (alwaysDeleteRT) {
                                doc.removeItem(this.name);
                                rootEntity = doc.createMIMEEntity(this.name);
							} else {
								// try to reuse the existing MIME structure and not delete that.
                                rootEntity = doc.getMIMEEntity(this.name);
								if (rootEntity == null) {
									rootEntity = doc.createMIMEEntity(this.name);
								} else {
								    // make sure we are starting at the top of the MIME structure
								    String entityContentType = rootEntity.getContentType();
								    // When the entity is multipart, writing starts at its first
								    // child, so that the text lands in the part rather than
								    // replacing the multipart container.
								    if (entityContentType != null && entityContentType.startsWith("multipart")) { //$NON-NLS-1$
								        rootEntity = rootEntity.getFirstChildEntity();
								    }
								}
							}
							
							setWrappedMimeObject(rootEntity);
                            contentTypeHeader = rootEntity.getNthHeader(CONTENT_TYPE);
                            if (contentTypeHeader == null) {
                               contentTypeHeader = rootEntity.createHeader(CONTENT_TYPE);
                            }
                            contentTypeHeader.setHeaderVal(TEXT_HTML);
                        } else {
                            rootEntity = currentMime;
                        }
                    }
                }
            }

            boolean isMultipart = attachments || embedded;
            // For the multipart cases, addMimeToStream looks for the text/html part inside
            // rootEntity.
            addMimeToStream(rootEntity, doc, isMultipart);
        }
        return true;
    }
    
    private boolean addMimeToStream(MIMEEntity mimeEntity, Document doc, boolean isMultipart) throws NotesException {
        boolean result = false;
        Session session = DominoUtils.getCurrentSession();

        // Temporary stream object to hold HTML on the way in the Document.
        Stream stream = null;
        try {
            stream = session.createStream();
        } catch (NotesException e) {
            if (stream != null) {
                stream.recycle();
            }
            throw new FacesExceptionEx(ResourceHandler.getString("DominoRichTextItem.ProblemcreatingDominorichtextitem"), e); //$NON-NLS-1$
        } 
        result = updateMultipartRelated(doc, stream, isMultipart, mimeEntity);
        stream.close();
        return result;
    }

    private boolean updateMultipartRelated(Document doc, Stream stream, boolean isMultipart,
            MIMEEntity mimeEntity) throws NotesException {
        boolean result;
        MIMEHeader contentTypeHeader;
        // The HTML is always written as UTF-8 and labelled with that charset.
        String encoding = "utf-8"; //$NON-NLS-1$

        String text = ""; //$NON-NLS-1$
        if (valueHolder == null) {
            text = ""; //$NON-NLS-1$
        } else {
            // With embedded images, the image URLs are first turned back into cid: references.
            if (!hasEmbeddedImagesToSave()) {
                text = valueHolder.getValue().getHTML();
            } else {   // Reattach inline images.
                text = fixupInboundCIDrefs(valueHolder.getValue());
            }
        }

        MIMEEntity contentMime = mimeEntity;
        // get text
        if (isMultipart) {
            // In a multipart tree the text/html part is looked for. If there is none, a new child
            // entity is created for it.
            contentMime = getMimePart(contentMime, TEXT_HTML);
        }

        if (contentMime == null) {
            contentMime = mimeEntity.createChildEntity();
        }
        String contentType = "text/html; charset=\"" + encoding + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        contentTypeHeader = contentMime.getNthHeader(CONTENT_TYPE);
        if (contentTypeHeader == null) {
            contentMime.createHeader(CONTENT_TYPE).setHeaderValAndParams(contentType);
        } else {
            contentTypeHeader.setParamVal("charset", encoding); //$NON-NLS-1$
        }

        // Link rewriting done on read is undone before the text is stored, in reverse order of how
        // it was applied on Notes: the 851 style first, then the 852 style.
        if (StringUtil.isNotEmpty(text)) {
            if (hasModifiedClientLinks) {
                text = removeNotesClientLinks(text);
            }
            if (hasModifiedClientLinks852) {
                text = removeNotesClientLinks2(text);
            }
        }

        // A single-part item gets one space instead of empty text, so the entity always holds
        // content.
        if (StringUtil.isEmpty(text) && !isMultipart) {
            text = " "; //$NON-NLS-1$
        }

        stream.writeText(text);
        contentMime.setContentFromText(stream, contentType, MIMEEntity.ENC_NONE);

        if (isMultipart) {
            // Only multipart items can hold image parts, so only then are they added or removed.
            reconcileEmbeddedImages(contentMime);
        }
        result = true;
        return result;
    }


    /**
     * Converts the references to embedded images in the HTML back to cid: references,
     * and flags the images which are no longer referenced for removal.
     * 
     * @param html
     * @return
     */
    private String fixupInboundCIDrefs(IMimeMultipart html) throws NotesException {
        // Does the reverse of fixupOutboundCIDRefs: every image URL in the edited HTML is turned
        // back into a cid: reference. Images whose href no longer appears in the HTML are flagged
        // with state 2, so that reconcileEmbeddedImages removes them from the MIME.
        String retHtml = html.getHTML();
        if (embeddedImages == null) {
            return retHtml;
        }
        
        // Find any embedded images which are no longer in use and tag them to be 
        // removed from the MIME document.
        for (AttachmentValueHolder req : embeddedImages.getEmbeddedImages()) {
            String ref = req.getHref();
            int idx = retHtml.indexOf(ref);
            if (idx == -1) {
                req.setState(2);
            }
        }

        Iterator<AttachmentValueHolder> iter = embeddedImages.getEmbeddedImages().iterator();
        if (!iter.hasNext()) {  // empty, we are done already.
            return retHtml;
        }

        List<String> cidsFound = new ArrayList<String>();
        AttachmentValueHolder tmpAtt = iter.next();
        // The match prefix is a double quote plus the encoded href of the first image, cut after
        // its last '/'. This relies on all embedded images of the item sharing that URL folder, so
        // a single prefix finds every one of them.
        String encodedRef = encodeHRef(FacesContext.getCurrentInstance(), tmpAtt.getHref());
        StringBuilder sb = new StringBuilder(String.valueOf('"') + encodedRef);
        sb.setLength(sb.lastIndexOf("/")+1);  //$NON-NLS-1$
        String match = sb.toString();
        int iPos = retHtml.indexOf(match);
        StringBuilder rpl = new StringBuilder(retHtml.length());
        int iCopied = 0;

        while (iPos != -1) {
            // Once the iterator is used up, tmpAtt is null and the remaining matches are left as
            // they are.
            if (tmpAtt == null) { // no point in carrying on once we have gone past the end
                break;
            }
            rpl.append(retHtml.substring(iCopied, iPos));
            int iNStart = iPos + match.length(); // start of the name, if there isn't an extension
            String name = null;
            // The name runs from the prefix to the last '.' before the closing quote, so
            // "/folder/img_123.png" gives "img_123". With no dot, the whole value up to the quote
            // is used.
            int iExt = retHtml.lastIndexOf(".", retHtml.indexOf("\"", iNStart)); //$NON-NLS-1$ //$NON-NLS-2$
            if (iExt >= iNStart) { // found a file name exstension
                name = retHtml.substring(iNStart, iExt); // get everything up to but not including the last extention
                iNStart = iExt;
            } 
            iCopied = retHtml.indexOf("\"", iNStart); //$NON-NLS-1$
            if (-1 != iCopied) {
                if (name == null) { // we didn't see an extention, so take whatever is there
                    name = retHtml.substring(iNStart, iCopied);
                }
                // Moves past the closing quote. The trailing quote of the new cid: value comes
                // from the text copied next, which starts at the '.', so the extension stays in
                // the output.
                iCopied++; // Skip the double quote as we add the trailing cid bit
            }

            // With no closing quote and no extension, nothing is replaced and copying restarts at
            // the name.
            if (name == null) {
                // this isn't referrencing one of our attachments, so ignore it.
                rpl.append(match);
                iCopied = iNStart;
            } else {
                // replace the text with a cid reference
                rpl.append("cid:"); //$NON-NLS-1$
                rpl.append(name);

                // Get the correct AttachmentValueHolder for this cid
                // if the current one doesn't match the name found in the html.
                if (!tmpAtt.getCID().equalsIgnoreCase(name)) {
                    tmpAtt = getEmbeddedImage(name);
                }

                // Indicate that this cid is in use
                tmpAtt.setCID(name);
                cidsFound.add(name);
            }
            if (iter.hasNext()) {
                tmpAtt = iter.next();
            } else {
                tmpAtt = null;
            }
            iPos = retHtml.indexOf(match, iCopied);
        }
        
        // Copies the rest of the html after the last replacement.
        rpl.append(retHtml.substring(iCopied));
        return rpl.toString();
    }

    // Limit for the recursive search through the MIME tree in getMimeByCID.
    private static final int _MAXIMUM_MIME_TREE_SCAN_LEVEL=Integer.parseInt(ApplicationEx.getInstance().getProperty("xsp.maximum.mime.tree.scanLevel","5000")); //$NON-NLS-1$ //$NON-NLS-2$
    private int _mime_tree_scan_level=0;
    
    /**
     * Synchronizes the embedded images with the MIME document: images flagged to be added
     * are added next to the HTML part, images flagged to be removed are removed from the MIME.
     * @param mimeEntity - the MIME part holding the HTML
     * @throws NotesException
     */
    private void reconcileEmbeddedImages(MIMEEntity mimeEntity) throws NotesException {
        // There are no images to add or remove
        if ((embeddedImages == null) || (embeddedImages.getEmbeddedImages().size() == 0)) {
            return;
        }

        Iterator<AttachmentValueHolder> imgs = null;

        // Work on the parent level, the images are siblings of the HTML part.
        MIMEEntity parent = mimeEntity.getParentEntity();
        // A top level HTML part has no parent, so there is nowhere to place sibling image parts
        // and nothing is done.
        if (parent == null) {
            return;
        }

        try {
            imgs = embeddedImages.getEmbeddedImages().iterator();
            while (imgs.hasNext()) {
                MIMEEntity embeddedEntity = null;

                // Get the file reference for this image.
                AttachmentValueHolder req = imgs.next();
                String key;
                
                // The states used here are: 1 means the image still has to be written to the MIME
                // and becomes 0 once added; 2 means it has to be removed and becomes 3 once the
                // entity is gone.
                switch (req.getState()) {
                case 1:
                    // Add the persisted content to the MIME.
                    PersistedContent content = getPersistedContent(FacesContext
                            .getCurrentInstance(), getName(), req.getPersistentName());
                    File file = content.getContentAsFile();
                    try {
                        addEmbeddedImage(content, file, req, parent);
                        req.setState(0);
                    } finally {
                        // The persisted file is released even when writing to the MIME fails.
                        content.releaseContentFile(file);
                    }
                    break;
                case 2:
                    // The Content-ID header value carries angle brackets around the cid, so the
                    // key is built the same way.
                    key = "<" + req.getCID() + ">";  //$NON-NLS-1$ //$NON-NLS-2$
                    // clear any previous use of this to save on tree walking
                    _mime_tree_scan_level=0;    
                    embeddedEntity = getMimeByCID(key, parent);
                    try {
                        if (embeddedEntity == null) {
                            // didn't find it at that level, lets look it up again from the html part
                            _mime_tree_scan_level=0;    
                            embeddedEntity = getMimeByCID(key, mimeEntity);
                        }
                    } catch (NotesException e) {
                        if(DominoLogger.RICHTEXT.isTraceDebugEnabled()) {
                            DominoLogger.RICHTEXT.traceDebugp(this,"reconcileEmbeddedImages",e,StringUtil.format("Problem getting mime entity by key {0}",new Object[]{key}),new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                    if (embeddedEntity != null) {
                        embeddedEntity.remove();
                        req.setState(3);
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (IOException ioex) {
            // IOException from the persistence service is wrapped into a NotesException, so
            // callers only have to handle one type.
            NotesException nex = new NotesException(0, ResourceHandler
                    .getString("DominoRichTextItem.Errorwhilesavingembeddedimage")); //$NON-NLS-1$
            nex.initCause(ioex);
            throw nex;
        }
    }

    /**
     * Recursive search for the MIME part with the given Content-ID.
     * @param key
     * @return
     */
    private MIMEEntity getMimeByCID(String key, MIMEEntity currentEntity) throws NotesException {
        // The scan level counter is shared by the whole recursive search. It is reset by the
        // caller before each search and caps the number of entities visited, read from the
        // xsp.maximum.mime.tree.scanLevel property, default 5000.
        if(_mime_tree_scan_level == _MAXIMUM_MIME_TREE_SCAN_LEVEL) return null;
        MIMEEntity sub = null;
        _mime_tree_scan_level++;        
        MIMEEntity currentChild = currentEntity.getFirstChildEntity();
        MIMEEntity parentChild = null;
        // A leaf entity continues the search at its next sibling, so the walk covers the children
        // first and then the following siblings.
        if(currentChild==null) {
            parentChild=currentEntity.getNextSibling();
            if(parentChild==null) return parentChild;
            currentChild=parentChild;
        } 
        MIMEHeader mimeHeader = null;
        String headValCID = null;
        mimeHeader = currentChild.getNthHeader("Content-ID"); //$NON-NLS-1$
        if (mimeHeader != null) {
            headValCID = mimeHeader.getHeaderVal();
            mimeHeader.recycle();
            if (headValCID != null) {
                // The key compared here includes the angle brackets, as in "<img1>", because the
                // Content-ID header value is written in that form by addEmbeddedImage.
                if (headValCID.equals(key)) {
                    return currentChild;
                }
            }
        } 
            
        // Lefthand recursion
        currentChild = currentChild.getNextSibling();
        while (currentChild != null) {
            sub = getMimeByCID(key, currentChild);
            if (sub != null) {
                return sub;
            }
            MIMEEntity previous = currentChild;
            currentChild = currentChild.getNextSibling();
            previous.recycle();
        }
        
        return sub;
    }

    private MIMEEntity getMimePart(MIMEEntity entity, String type) throws NotesException {
        MIMEEntity ret = null;
        MIMEHeader mimeHead = entity.getNthHeader(CONTENT_TYPE);
        if (mimeHead != null) {
            String headVal = mimeHead.getHeaderVal();
            if (headVal.startsWith("multipart")) { //$NON-NLS-1$
                MIMEEntity firstChild = entity.getFirstChildEntity();
                MIMEEntity subEntity = null;
                while (firstChild != null) {
                    ret = getMimePart(firstChild, type);
                    if (ret != null) {
                        break;
                    }
                    subEntity = firstChild;
                    firstChild = firstChild.getNextSibling();
                    subEntity.recycle();
                }
            } else if (headVal.startsWith(type)) {
                ret = entity;
            }
            mimeHead.recycle();
        }
        return ret;
    }

    /*******************************************************************************
     * Attachment Management
     ******************************************************************************/

    /**
     * Returns the attachments of this item, building the list on first use.
     * 
     * @param facesContext
     * @return
     * @throws NotesException
     */
    public List<AttachmentValueHolder> getAttachmentList(FacesContext facesContext) throws NotesException {
        // Built once per cached lifetime. clearCachedData resets it to null.
        if (allAttachments == null) {
            allAttachments = new Attachments();
            if (!isMime) {
                buildAttachmentListRT(facesContext);
            } else {
                buildAttachmentListMime(facesContext); 
                // close all attach entities
                closeMIMEEntities(false);
            }
        }
        return allAttachments.getAttachments();
    }
 
     public ArrayList<AttachmentValueHolder> getEmbeddedImagesList() {
        if (embeddedImages == null) {
            embeddedImages = new EmbeddedImages();
        }
        // Returns null until an image is added, even though the holder is created here.
        return (ArrayList<AttachmentValueHolder>) embeddedImages.getEmbeddedImages();
    }

    private void buildAttachmentListRT(FacesContext ctx) throws NotesException {
        Vector<EmbeddedObject> objs = getListOfEmbeddedObjects();
        if (objs != null) {
            for (EmbeddedObject obj : objs) {
                if (obj.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
                    AttachmentValueHolder attachment = new AttachmentValueHolder(ctx,
                            getParent(),this,
                            obj, obj.getSource(), obj.getName());
                    allAttachments.add(attachment);
                }
            }
        }        
    }

    private void buildAttachmentListMime(FacesContext ctx) throws NotesException {
        MIMEEntity mimeEntity = getMIMEEntity(); // The current MIME entity, not the root
        getMimePartByDisposition(mimeEntity,"attachment", ctx, 0, null,null); //$NON-NLS-1$
    }

    /**
     * Removes the attachment with the given name from the item.
     * 
     * @param attName the name of the attachment
     * @throws NotesException
     */
    public void removeAttachment(String attName, Vector<EmbeddedObject> objs) throws NotesException {
        removeAttachmentEx(attName, null, objs);
    }
    
     
    private void removeAttachmentEx(String attName, String displayName, Vector<EmbeddedObject> objs) throws NotesException {
        if (!isMime) {
            removeAttachmentRT(displayName, attName, objs);
        } else {
            removeAttachmentMime(displayName, attName);
             // close all attach entities
            closeMIMEEntities(true);
        }
    }

    private void removeAttachmentRT(String displayName, String intName, Vector<EmbeddedObject> objs) throws NotesException {
        // Move down wards because we are going to be removing objects as we go along
        for (int x=objs.size()-1; x>-1; x--) {
            EmbeddedObject obj = objs.get(x);
            if (obj != null) {
                if (obj.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
                    if (StringUtil.equals(intName, obj.getName())) {
                        obj.remove();

                        obj.recycle();
                        objs.remove(x);
                        break;
                    }
                }
            }
        }
    }

    private void removeAttachmentMime(String displayName, String intName) throws NotesException {
        // Get the main body mime entity for this Document/Item
        MIMEEntity mimeEntity = getMIMEEntity();
        
        FacesContext ctx = FacesContext.getCurrentInstance();
        MIMEEntity currAttachment = getMimePartByDisposition(mimeEntity, "attachment", ctx,2, displayName, intName); //$NON-NLS-1$

        if (currAttachment != null) {
            currAttachment.remove();
        }
    }

    /**
     * Flags all attachments of this item to be removed.
     * 
     * @throws NotesException
     */
    public void removeAllAttachments() throws NotesException {
        if (allAttachments != null) {
            List<AttachmentValueHolder> attList = allAttachments.getAttachments();
            if (attList != null) {
                if (!attList.isEmpty()) {
                    for (AttachmentValueHolder att : attList) {
                        if (att.getState() == 0) {
                            att.setState(2);
                        } else if (att.getState() == 1) {
                            att.setState(3);
                        }
                    }
                }
            }
        }
    }

    /*******************************************************************************
     * Mime Support Functions
     ******************************************************************************/

    /**
     * Recursive search over the hierarchy for MIME parts with the given disposition.
     * 
     */
    // searchType=0 is attachments, 1 is cid, 2 is exact search for the attachment
    // this is used in removal of attachments.
    private MIMEEntity getMimePartByDisposition(MIMEEntity rootEntity, String type, FacesContext fctx, 
            int searchType,String displayName, String intName) throws NotesException {
        if(DominoLogger.RICHTEXT.isInfoEnabled()) {
            DominoLogger.RICHTEXT.infop(this,"getMimePartByDisposition","Entering",new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
        }
        MIMEEntity ret = null;
        // get the Content-Type of this entity (could be text or head/octet
        MIMEHeader mimeHead = rootEntity.getNthHeader(CONTENT_TYPE);
        MIMEHeader disposHead = null;
        if (mimeHead != null) {
            String headVal = mimeHead.getHeaderVal();
            // Multipart and message/rfc822 entities are descended into. Leaves with the matching
            // disposition are checked.
            if (headVal.startsWith("multipart") || //$NON-NLS-1$
                    headVal.startsWith("message/rfc822")) { //$NON-NLS-1$
                MIMEEntity firstChild = rootEntity.getFirstChildEntity();
                MIMEEntity subEntity = null;
                while (firstChild != null) {
                    ret = getMimePartByDisposition(firstChild, type, fctx, searchType, displayName, intName);
                    if (ret != null) {
                        break;
                    }
                    subEntity = firstChild;
                    firstChild = firstChild.getNextSibling();
                    subEntity.recycle();
                }
            } else {
                // see if this part matches the criteria
                disposHead = rootEntity.getNthHeader("Content-Disposition"); //$NON-NLS-1$
                if (disposHead != null) {
                    String disposVal = disposHead.getHeaderVal();

                    if(DominoLogger.RICHTEXT.isInfoEnabled()) {
                        String disposLog = disposHead.getHeaderValAndParams(false, true);
                        String string = "Found Attachment Content-Disposition"+disposLog; //$NON-NLS-1$
                        DominoLogger.RICHTEXT.infop(this,"getMimePartByDisposition",string,new Object[0]); //$NON-NLS-1$
                    }
                    if (disposVal != null && 
                        disposVal.equalsIgnoreCase(type)) {
                        // Find the filename property, this may not exist!
                        String followupFName = disposHead.getParamVal("filename"); //$NON-NLS-1$
                        if (followupFName != null && followupFName.length() > 2 && followupFName.startsWith("\"") && followupFName.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
                            followupFName = followupFName.substring(1, followupFName.length() - 1); // quotes
                        }
                        String uniqueName = null;
                        // The unique attachment name is only available from the local MIMEEntity
                        // implementation. Without it the part is skipped.
                        if (rootEntity instanceof lotus.domino.local.MIMEEntity) {
                            uniqueName = ((lotus.domino.local.MIMEEntity) rootEntity).getAttachName();
                        }
                        // if we didn't find the filename from the filename property, use the attachment name
                        if (StringUtil.isEmpty(followupFName)) {
                            followupFName = uniqueName;
                        }

                        // Exclude any thing we did not find.
                        if ( StringUtil.isNotEmpty(followupFName) && StringUtil.isNotEmpty(uniqueName)) {
                            boolean found=true;
                            
                            // Search type 2 matches by internal name first and then by display
                            // name. It returns the entity instead of adding it to the list.
                            if(searchType==2) {
                                if(StringUtil.isNotEmpty(intName)) { 
                                    if(DominoLogger.RICHTEXT.isInfoEnabled()) {
                                        String message = "Entering  "+intName+" internal Name "+displayName+" displayName"+followupFName+"name"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                        DominoLogger.RICHTEXT.infop(this,"getMimePartByDisposition",message,new Object[0]); //$NON-NLS-1$
                                    }
                                    found = uniqueName.compareTo(intName) == 0;
                                    if(DominoLogger.RICHTEXT.isInfoEnabled()) {
                                        DominoLogger.RICHTEXT.infop(this,"getMimePartByDisposition"," bAccessEmbeddedObject "+found,new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
                                    }
                                    if(!found && StringUtil.isNotEmpty(displayName)) {
                                        found = uniqueName.compareTo(displayName)==0;  
                                    }
                                    if(DominoLogger.RICHTEXT.isInfoEnabled()) {
                                        DominoLogger.RICHTEXT.infop(this,"getMimePartByDisposition","Exiting bAccessEmbeddedObject "+found,new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
                                    }                                   
                                } else {
                                    found=false;                                    
                                }
                            } 
                            
                            if(found) { 
                                EmbeddedObject obj = this.getParent().getDocument().getAttachment(uniqueName);
                                if (obj != null) {
                                    if (searchType != 2) {
                                        AttachmentValueHolder attachment = new AttachmentValueHolder(fctx, getParent(), this,
                                                obj, uniqueName,uniqueName);
                                        allAttachments.add(attachment);
                                    } else {
                                        ret = rootEntity;
                                    }
                                    obj.recycle();
                                }
                            }
                        }
                    } 
                    disposHead.recycle();
                    disposHead = null;
                }    
            }
            mimeHead.recycle();
            mimeHead = null;
        }
        return ret;
    }

    /*******************************************************************************
     * Attachment Support Functions
     ******************************************************************************/

    /**
     * @param key the content id
     * @return the embedded image with that content id, or null if there is none
     */
    public AttachmentValueHolder getEmbeddedImage(String key) {
        // Returns null whenever there are no embedded images.
        if(!hasEmbeddedImagesToSave()) {
            return null;
        }
        for (AttachmentValueHolder req : embeddedImages.getEmbeddedImages()) {
            String cid = req.getCID();
            // The comparison is exact and case sensitive. An image with a null cid makes this
            // throw.
            if (cid.compareTo(key) == 0) {
                return req;
            }
        }
        return null;
    }

    /*******************************************************************************
     * Embedded Image Management (CID-Linked images for MIME sources.)
     ******************************************************************************/

    /**
     * Adds the image to the embedded images, with the given content id.
     * 
     * @param name
     * @param requestHolder
     */
    public void setEmbeddedImages(String name, AttachmentValueHolder requestHolder) {
        if (embeddedImages == null) {
            embeddedImages = new EmbeddedImages();

        }
        embeddedImages.add(requestHolder);
        // The cid is set after the image is added, overwriting any cid the holder had.
        requestHolder.setCID(name);
    }

    public boolean hasEmbeddedImagesToSave() {
        if ((embeddedImages != null) && (embeddedImages.getEmbeddedImages().size() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * When the items are being persisted to the Document, we need to mark all 
     * of the embedded Images as needing to be re-added.
     * 
     * @return
     */
    public boolean reAddEmbeddedImages() {
        // Images already on the document (state 0) are flagged to be added again (state 1). This
        // is needed because the item is rebuilt as new MIME.
        boolean ret = false;
        if (this.hasEmbeddedImagesToSave()) {
            ret = true;
            
            for (AttachmentValueHolder att : embeddedImages.getEmbeddedImages()) {
                if (att.getState() == 0) {
                    att.setState(1);
                }
            }
        }
        return ret;
    }

    public boolean reAddAttachments() throws NotesException {
        boolean ret = false;
        // We must flag each attachemnt so that the right method is called
        // when saving back to the document.
        if (hasAttachmentsToSave()) {
            ret = true;
            List<AttachmentValueHolder> list = allAttachments.getAttachments();
            for (AttachmentValueHolder item : list) {
                // for each attachment that has been discarded
                if (item.getState() == 2) {
                    item.setState(3);
                }
            }
            dumpToPersistentStore(list);
       }
       return ret;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    /**
     * Closing the entities writes them to the document and recycles the cached wrappers through
     * setDiscarded.
     */
    public void closeMIMEEntities(boolean allEntities) throws NotesException {
       getParent().getDocument().closeMIMEEntities(allEntities, this.getName());
       setDiscarded(true);
    }

    public void setDiscarded(boolean discard) {
        // Recycling only happens on the change to discarded, so repeated calls are harmless.
        if (discard != discarded) {
            this.discarded = discard;
            if (discard) {
                try {
                    if (wrappedMimeObject != null) {
                        wrappedMimeObject.recycle();
                        wrappedMimeObject = null;
                    }
                    if (wrappedObject != null) {
                        wrappedObject.recycle();
                        wrappedObject = null;
                    }
                } catch (NotesException e) {
                    if(DominoLogger.RICHTEXT.isTraceDebugEnabled()) {
                        DominoLogger.RICHTEXT.traceDebugp(this,"setDiscarded",e,"",new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
        }
    }
    
    public void reActivate(DominoDocument parent, RichTextItem item) {
        this.parent = parent;
        this.wrappedObject = item;
        setDiscarded(false);
    }
    public void reActivate(DominoDocument parent, Item item) throws NotesException {
        this.parent = parent;
        this.wrappedMimeObject = item.getMIMEEntity();
        setDiscarded(false);
    }

    private void setWrappedMimeObject(MIMEEntity mimeEntity) {
        this.wrappedMimeObject = mimeEntity;
        setDiscarded(false);
   }
    private void setWrappedObject(RichTextItem wrappedObject) {
        this.wrappedObject = wrappedObject;
        setDiscarded(false);
   }
   
    public void clearCachedData(String item) {
        boolean pathDeleted = false;
        if (allAttachments != null) {
            List<AttachmentValueHolder> l = allAttachments.getAttachments();
            // it is only unused if it is beign saved to another item
            // so wait until that happens to delete the persistent folders
            if (item != null) {
                if (l != null) {
                   if (l.size() > 0) {
                    	deletePersistenceFolder();
                    	pathDeleted = true;
                    }
                }
            }
            allAttachments = null;
        }
        if (embeddedImages != null) {
            if (!pathDeleted && (embeddedImages.getEmbeddedImages().size() > 0)) {
                deletePersistenceFolder();
                pathDeleted = true;
            }
            embeddedImages = null;
        }
        valueHolder = null;  // TODO recycle this?
    }
    
    private void deletePersistenceFolder() {
        FacesContext c = FacesContext.getCurrentInstance();
        if(c!=null) {
            ApplicationEx app = (ApplicationEx) c.getApplication();
            PersistenceService service = app.getPersistenceService();
            String id = SessionUtil.getSessionId(c);
            String path = getParent().getPersistenceFolder(this.getName());
            try {
                service.deleteFolder(id, path);
            } catch (IOException ex) {
                // eat it.
            }
        }
    }

    private Vector<EmbeddedObject> getListOfEmbeddedObjects() throws NotesException {
        if (!isMime()) {
            RichTextItem wrappedItem = getRichTextItem();
            return wrappedItem != null ? wrappedItem.getEmbeddedObjects() : null;
        }
        return null;
    }

    /**
     * Processes the attachments which are flagged to be removed.
     * 
     * @throws NotesException
     */
    public void applyAttachments_ProcessRemove() throws NotesException {
        // Process all the removals
        if (allAttachments != null && 
            allAttachments._attachments != null &&
            allAttachments._attachments.size() > 0) {
            try {
                Vector<EmbeddedObject> objs = getListOfEmbeddedObjects();
                FacesContext ctx = FacesContext.getCurrentInstance();
                for (AttachmentValueHolder req : allAttachments._attachments) {
                    // check to see if there is something that needs to be done
                    switch (req.getState()) {
                    // Only the removals are done here. Everything else is left for
                    // applyAttachments.
                    case 2:
                        removeAttachmentEx(req.getAttName(), req.getAttDisplayName(), objs);
                        req.setState(3);
                        break;
                    default:
                        break;
                    }
                }
            } catch (Exception e) {
                NotesException ne = new NotesException(0, ResourceHandler
                        .getString("DominoRichTextItem.Errorwhilesavingattachment")); //$NON-NLS-1$
                ne.initCause(e);
                throw ne;
            }
        }
    }
    public void applyAttachments() throws NotesException {
        // Process all the additions and removals
        if (allAttachments != null && 
            allAttachments._attachments != null &&
            allAttachments._attachments.size() > 0) {
            try {
                Vector<EmbeddedObject> objs = getListOfEmbeddedObjects();
                FacesContext ctx = FacesContext.getCurrentInstance();
                for (AttachmentValueHolder req : allAttachments._attachments) {
                    // check to see if there is something that needs to be done
                    switch (req.getState()) {
                    // State 0: the attachment is re-added from the persisted copy when the
                    // document has lost it. State 1: it is added and becomes 0. State 3: it is
                    // removed from the document.
                    case 0:
                        {
                            // add it again if it is missing from the document
                            if (getParent().getDocument().getAttachment(
                                    this.getValidName(req.getAttName())) == null) {
                            	if (StringUtil.isNotEmpty(req.getPersistentName())) {
                            		PersistedContent content = getPersistedContent(ctx, getName(), 
                                        req.getPersistentName());
                            		File file = content.getContentAsFile();
                            		try {
                            			addAttachment(content, file, req);
                            		} finally {
                            			content.releaseContentFile(file);
                            		}
                            	}
                            }
                        }
                        break;
                    case 1:
                        {
                            PersistedContent content = getPersistedContent(ctx, getName(),
                                    req.getPersistentName());
                            File file = content.getContentAsFile();
                            try {
                                addAttachment(content, file, req);
                                req.setState(0);
                            } finally {
                                content.releaseContentFile(file);
                            }
                        }
                        break;
                    case 3:
                        // removed from the list, so it must be
                        // removed from the document
                        removeAttachmentEx(req.getAttName(),req.getAttDisplayName() ,objs);
                        break;
					default:
						break;
                    }
                }
            } catch (IOException e) {
                NotesException ne = new NotesException(0, ResourceHandler
                        .getString("DominoRichTextItem.Errorwhilesavingattachment")); //$NON-NLS-1$
                ne.initCause(e);
                throw ne;
            }
        }
    }
    
    /**
     * Debugging methods
     * 
     * @param html
     */
    private void dumpConvertedCDRecordData( String html) {
        System.out.println( "HTML Reference Data:\n\n" + html ); //$NON-NLS-1$
    }

    private void dumpMimePart(MIMEEntity mimePart) throws NotesException {
        System.out.println("starting " + mimePart.toString()); //$NON-NLS-1$
        System.out.println(mimePart.getHeaders());
        System.out.println("preamble: " + mimePart.getPreamble()); //$NON-NLS-1$
        System.out.println("boundary: " + mimePart.getBoundaryStart()); //$NON-NLS-1$
        String content = mimePart.getContentAsText();
        if (content != null) {
            System.out.println("contents: " + content.substring(0, content.length() > 20 ? 20 : content.length())); //$NON-NLS-1$
        }
        Vector heads = mimePart.getHeaderObjects();
        for (Iterator headIter = heads.iterator(); headIter.hasNext();) {
            MIMEHeader head = (MIMEHeader) headIter.next();
            System.out.println("  " + head.getHeaderName()); //$NON-NLS-1$
            System.out.println("    " + head.getHeaderValAndParams()); //$NON-NLS-1$
            System.out.println("    " + head.getHeaderVal(true)); //$NON-NLS-1$
            System.out.println("    " + head.getHeaderValAndParams(false, true)); //$NON-NLS-1$
        }
        MIMEEntity child = mimePart.getFirstChildEntity();
        if (child != null) {
            System.out.println("child " + child.toString()); //$NON-NLS-1$
            dumpMimePart(child);
        }
        MIMEEntity sibling = mimePart.getNextSibling();
        if (sibling != null) {
            System.out.println("sibling " + sibling); //$NON-NLS-1$
            dumpMimePart(sibling);
        }
        System.out.println("ending " + mimePart.toString()); //$NON-NLS-1$
    }

    
    public void persistFile(UIFileuploadEx.UploadedFile file) throws NotesException {
        FacesContext ctx = FacesContext.getCurrentInstance();
        // The upload's name is made unique among the current attachments, since building that list
        // also creates allAttachments, which is used below.
        String name = this.computeUniqueAttachmentName(getAttachmentList(ctx), file.getFilename());

        InputStream contentInputStream = null;
        try {
            contentInputStream =  new FileInputStream(file.getUploadedFile().getServerFile());
            PersistedContent content = persistFileIO(ctx, name, contentInputStream);
            AttachmentValueHolder attachment = new AttachmentValueHolder(ctx, content, file);
            allAttachments.add(attachment);
        } catch (IOException e) {
            throw new FacesExceptionEx(ResourceHandler
                    .getString("DominoRichTextItem.ProblemcreatingfileforDominoattac"), e); //$NON-NLS-1$
        } finally {
            if (contentInputStream != null) {
                try {
                    contentInputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private PersistedContent persistFileIO(FacesContext ctx, String name, InputStream inStream) throws IOException {
        PersistedContent content = getPersistedContent(ctx, getName(),name);
        OutputStream outStream = content.getOutputStream();
        try {
            StreamUtil.copyStream(inStream, outStream);
        } finally {
            StreamUtil.close(outStream);
        }
        return content;
    }
    
    public void persistEmbeddedImage(UIInputRichText.EmbeddedImage image) throws NotesException {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // Embedded images get a timestamp suffix, for example "my pic.png" becomes
        // "mypic_<millis>.png". Spaces are removed only when the name has an extension.
        String name = computeUniqueEmbeddedImageName(image.getFilename());

        // open the input stream for the file
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(image.getUploadedFile().getServerFile());

            // save the information in the persistence service
            PersistedContent content = persistFileIO(facesContext, name, inStream);
            AttachmentValueHolder attachment = 
                new AttachmentValueHolder(facesContext, content, image);
            attachment.setPersistentName(content);
            int iDot = name.lastIndexOf("."); //$NON-NLS-1$
            // The cid is the persisted name without its extension.
            String cid = iDot >= 0 ? name.substring(0, iDot) : name;
            attachment.setCID(cid);
            
            File file = content.getContentAsFile();
            try {
                // For MIME items the image is written right away, between closing the entities
                // twice, so the HTML can reference it before saving. It is still marked state 1.
                if (isMime) {
                    // for the mime, must add this to the document so that it can be referenced.
                    closeMIMEEntities(false);
                    addEmbeddedImage(content, file, attachment, getMIMEEntity());
                    closeMIMEEntities(true);
                }
                attachment.setState(1);
                setEmbeddedImages(attachment.getCID(), attachment);
            } catch (Exception e) {
                throw new FacesExceptionEx(ResourceHandler.getString("DominoRichTextItem_ProblemEmbeddingImage"), e); //$NON-NLS-1$
            } finally {
                content.releaseContentFile(file);
            }
       } catch (IOException e) {
            throw new FacesExceptionEx(ResourceHandler.getString("DominoRichTextItem_ProblemCreatingFileForEmbeddedImage"), e); //$NON-NLS-1$
      } finally {
           StreamUtil.close(inStream);
      }
    }
    
    /**
     * Returns a name that does not clash with the names of the embedded images.
     * @param name
     * @return
     */
    public String computeUniqueAttachmentName(String name) {
        if (embeddedImages == null) {
            return name;
        }
        else {
            return computeUniqueAttachmentName(embeddedImages.getEmbeddedImages(), name);
        }
    }
    
    /**
     * Return a unique name, that does not clash with any names we already have.
     * @param list
     * @param name
     * @return
     */
    private String computeUniqueAttachmentName(Collection<AttachmentValueHolder> list, String name) {
        if (list == null)
            return name;

        String left = name;  
        String extension = null;
        // Splits at the first dot. "a.b.txt" yields left "a" and extension ".b.txt", and the
        // clashes are numbered a-2.b.txt, a-3.b.txt and so on.
        int idx = left.indexOf('.');
        if (idx >= 0) {
            // save the extension
            extension = left.substring(idx);
            // strip off the extension, we will add it back later.
            left = left.substring(0, idx);
        }

        String proposedName = extension != null? left + extension : left;
        int count = 2; // we start with the second file with "filea-2.txt"

        for (boolean okay = false; !okay;) {
            // first we assume it is okay
            okay = true;
            for (AttachmentValueHolder req : list) {
                // only compare the names of the items that have not yet
                // been removed/discarded.
                if (req.getState() != 2 
                        && req.getState() != 3) { 
                    String name2 = req.getName();
                    if (StringUtil.equals(name2, proposedName)) {
                        // the file name matches the proposed name,
                        // so we need to try another proposed name
                        okay = false;
                        // append count backed with a dash, to the filename
                        proposedName = new StringBuilder().append(left).append('-').append(count)
                                .append(extension != null? extension : "").toString(); //$NON-NLS-1$
                        // increase the count for the next ...
                        count++;
                        break;
                    }
                }
            }
        }
        return proposedName;        
    }
        
    
    private String computeUniqueEmbeddedImageName(String name) {
        String left = name;  
        String extension = null;
        // find the last dot, in case there is an extra.
        int idx = left.lastIndexOf(".");
        if (idx >= 0) {
            // save the extension
            extension = left.substring(idx);
            // strip off the extension, we will add it back later.
            left = left.substring(0, idx);
            left = left.replaceAll(" ",""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The suffix is appended to left in place, and the result is returned.
        String proposedName = extension != null? left += "_" + System.currentTimeMillis() + extension: (left += "_" + System.currentTimeMillis()) ; //$NON-NLS-1$
        return proposedName;        
    }

    public PersistedContent getPersistedContent(FacesContext fctx, String name, String persistentName) throws IOException {
        ApplicationEx app = (ApplicationEx) fctx.getApplication();
        PersistenceService persistenceService = app.getPersistenceService();
        String id = SessionUtil.getSessionId(fctx);
        PersistedContent content = persistenceService.createPersistedContent(id, 
                getParent().getPersistenceFolder(name),
                persistentName
                );
        return content;
    }

    public void addAttachment(PersistedContent content, File file, AttachmentValueHolder req) throws NotesException {
        if (!isMime) {
            addAttachmentRT(file.getAbsolutePath(), req.getName());
        } else {
            addAttachmentMime(content, file, req);
            // close all attach entities
            closeMIMEEntities(true);
        }
    }

    private void addAttachmentRT(String path2File, String displayName) throws NotesException {
        NotesContext nctx = NotesContext.getCurrent();
        // Restricted mode is lifted only for the embed call and is always restored afterwards.
        boolean restricted = nctx.isRestricted();
        try {
            if (restricted) {
                nctx.setRestricted(false);
            }
            getRichTextItem().embedObject(EmbeddedObject.EMBED_ATTACHMENT, "", path2File, displayName); //$NON-NLS-1$
        } finally {
            if (restricted) {
                nctx.setRestricted(true);
            }
        }
    }
    
    private void addAttachmentMime(PersistedContent content,
            File file, AttachmentValueHolder req) throws NotesException {

        MIMEHeader currContentType;
        MIMEEntity currEnt = getMIMEEntity();

        currContentType = currEnt.getNthHeader("Content-Type"); //$NON-NLS-1$

        // the attachments have to go in a multipart/mixed entity,
        // look for it at the top of the hierarchy.
        if (currContentType != null) {
            // Attachments need a multipart/mixed ancestor. When the current entity is not one, the
            // search climbs to the top of the tree, retypes or wraps it as needed, and the new top
            // becomes the wrapped entity.
            if (!currContentType.getHeaderVal().startsWith("multipart/mixed")) { // Not a suitable mixed par //$NON-NLS-1$
                MIMEEntity nextParent = currEnt.getParentEntity();
                while (nextParent != null) {
                    // make sure we keep climbing to the top
                    currEnt = nextParent;
                    nextParent = currEnt.getParentEntity();
                }
            }
        }

        if (currEnt != getMIMEEntity()) {
            // have new position as far up the chain as we can get.
            currContentType = currEnt.getNthHeader("Content-Type"); //$NON-NLS-1$
        }
        
        if (currContentType != null) {
            if (!currContentType.getHeaderVal().startsWith("multipart/mixed")) { // Not the right mixed part //$NON-NLS-1$
                // Setup Mixed Entity
                if (currContentType.getHeaderVal().startsWith("multipart/related")) { //$NON-NLS-1$
                    currEnt = currEnt.createParentEntity();
                    
                    MIMEHeader currContentType2 = currEnt.getNthHeader(CONTENT_TYPE);
                    if (currContentType2 == null) {
                        currContentType2 = currEnt.createHeader(CONTENT_TYPE);                      
                    }
                    currContentType2.setHeaderVal(MULTIPART_MIXED);
                } else {
                    // wrap in a multipart/related and then in a multipart/mixed
                    MIMEEntity parentEnt = currEnt.createParentEntity(); 
                    MIMEHeader parentContentType2 = parentEnt.getNthHeader(CONTENT_TYPE);
                    if (parentContentType2 == null) {
                        parentContentType2 = parentEnt.createHeader(CONTENT_TYPE);
                    }
                    parentContentType2.setHeaderVal(MULTIPART_RELATED);
                    
                    currEnt = parentEnt.createParentEntity();
                    MIMEHeader currContentType2 = currEnt.getNthHeader(CONTENT_TYPE);
                    if (currContentType2 == null) {
                        currContentType2 = currEnt.createHeader(CONTENT_TYPE);
                    }
                    currContentType2.setHeaderVal(MULTIPART_MIXED);
                }
                setWrappedMimeObject(currEnt);
            }
        }

        MIMEEntity childEnt = currEnt.createChildEntity();

        Session session = DominoUtils.getCurrentSession();

        Stream stream = null;
        try {
            stream = session.createStream();
            if (stream.open(file.getAbsolutePath(), "binary")) { //$NON-NLS-1$
                // An empty file adds the part headers with no content.
                if (stream.getBytes() > 0) {
                    // Set the content from the InputStream
                    childEnt.setContentFromBytes(stream, req.getType(), 1730);
                }
            }

            MIMEHeader childContentType = childEnt.getNthHeader(CONTENT_TYPE);
            if (childContentType == null) {
                childContentType = childEnt.createHeader(CONTENT_TYPE);
            }
            childContentType.setHeaderVal(req.getType());

            String fName,name = req.getName();
            try {
                // Names are encoded as UTF-8 B-words, so non-ASCII names survive the header.
                fName = MimeUtility.encodeText(name, "utf-8", "B"); //$NON-NLS-1$//$NON-NLS-2$
            } catch (UnsupportedEncodingException e) {
                fName = name;
            }
            String uName,attachName = req.getAttName();
            try {
                uName = MimeUtility.encodeText(attachName, "utf-8", "B"); //$NON-NLS-1$//$NON-NLS-2$
            } catch (UnsupportedEncodingException e) {
                uName= name;
            }
            
            if(DominoLogger.RICHTEXT.isInfoEnabled()) {
                String message = "displayName Mime attachment to save fName" + fName + " unique name" + uName; //$NON-NLS-1$ //$NON-NLS-2$
                DominoLogger.RICHTEXT.infop(this,"addAttachmentMime",message,new Object[0]); //$NON-NLS-1$
            }
            
            childContentType.setParamVal("name", uName); //$NON-NLS-1$

            MIMEHeader currDisp = childEnt.getNthHeader("Content-Disposition"); //$NON-NLS-1$
            if (currDisp == null) {
                currDisp = childEnt.createHeader("Content-Disposition"); //$NON-NLS-1$
            }

            currDisp.setHeaderVal("attachment"); //$NON-NLS-1$
            // Set the filename

            currDisp.setParamVal("filename", fName); //$NON-NLS-1$

            MIMEHeader currEncod = childEnt.getNthHeader("Content-Transfer-Encoding"); //$NON-NLS-1$
            if (currEncod == null) {
                currEncod = childEnt.createHeader("Content-Transfer-Encoding"); //$NON-NLS-1$
            }

            currEncod.setHeaderVal("binary");//$NON-NLS-1$

        } catch (NotesException e) {
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
                stream.recycle();
            }
        }
    }

    private void addEmbeddedImage(PersistedContent content,
                                  File file,
                                  AttachmentValueHolder req, 
                                  MIMEEntity currEnt) throws NotesException {
        if (isMime) {
            if (currEnt != null) {
                MIMEEntity childEnt = currEnt.createChildEntity();
        
                // Simple structure is multipart-related (embeddedImage HTML)...
                // Complicated structure is multipart-mixed...(Attachments) 
                //                          multipart-related...(Embedded images)
        
                MIMEHeader contentType = childEnt.getNthHeader(CONTENT_TYPE);
                if (contentType == null) {
                    contentType = childEnt.createHeader(CONTENT_TYPE);
                }
                
                contentType.setHeaderVal(req.getType());
        
                MIMEHeader contentId = childEnt.getNthHeader("Content-ID"); //$NON-NLS-1$
                if (contentId == null) {
                    contentId = childEnt.createHeader("Content-ID"); //$NON-NLS-1$
                }
        
                String encodedName = null;
                try {
                    // The Content-ID keeps the angle brackets that getMimeByCID expects in its
                    // key.
                    encodedName = MimeUtility.encodeText("<" + req.getCID() + ">", "utf-8", "B"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                } catch (UnsupportedEncodingException e) {
                    encodedName = "<" + req.getCID() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
                }
        
                contentId.setHeaderVal(encodedName);
        
                contentId = childEnt.getNthHeader("Content-Transfer-Encoding"); //$NON-NLS-1$
                if (contentId == null) {
                    contentId = childEnt.createHeader("Content-Transfer-Encoding"); //$NON-NLS-1$
                }
        
                contentId.setHeaderVal("base64"); //$NON-NLS-1$
        
                // The disposition marks the part as an inline image.
                contentId = childEnt.getNthHeader("Content-Disposition"); //$NON-NLS-1$
                if (contentId == null) {
                    contentId = childEnt.createHeader("Content-Disposition"); //$NON-NLS-1$
                }
                
                try {
                    encodedName = MimeUtility.encodeText(req.getPersistentName(), "utf-8", "B"); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (UnsupportedEncodingException ex) {
                    encodedName = req.getName();
                }
            
                contentId.setHeaderVal("inline; filename=\"" + encodedName + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        
                // create a temporary stream object to collect it's content from
                Session session = DominoUtils.getCurrentSession();
                Stream stream = null;
                try {
                    stream = session.createStream();
        
                    if (stream.open(file.getAbsolutePath(), "binary")) { //$NON-NLS-1$
                        if (stream.getBytes() > 0) {
                            childEnt.setContentFromBytes(stream, req.getType(), MIMEEntity.ENC_NONE);
                        }
                    }
                    // The content is stored raw and then encoded as base64, matching the
                    // Content-Transfer-Encoding header above.
                    childEnt.encodeContent(MIMEEntity.ENC_BASE64);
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
    }

    private void addEmbeddedImageRT(AttachmentValueHolder req) throws NotesException {
        embeddedImages.add(req);

    }
    
    public boolean hasAttachmentsToSave() {
        if (allAttachments != null && allAttachments._attachments != null) {
            List<AttachmentValueHolder> atts = allAttachments.getAttachments();
            if (atts != null) {
                if (atts.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public IMimeMultipart getNewValue() {
        return (valueHolder!=null?valueHolder.getValue():null);
    }
    public void setNewValue(IMimeMultipart newValue) {
        // Status 0 marks an edited value, status 1 a replaced one. An identical value keeps the
        // holder's old status.
        if(valueHolder==null) {
            valueHolder = new RTValueHolder(newValue,0);    
        } else {
            valueHolder.updateIfChanged(newValue, 0);
        }
        // A new value inherits the converted flag of the item, while a replaced value is always
        // marked as not converted.
        newValue.setHTMLConverted(this.isConvertedHTML);
    }
    public void replaceNewValue(IMimeMultipart newValue) throws NotesException {
        if(valueHolder==null) {
            valueHolder = new RTValueHolder(newValue,1);
        } else {
            valueHolder.updateIfChanged(newValue, 1);
        }
        newValue.setHTMLConverted(false);
    }
    
    public boolean isHTMLConverted() {
        if (isConvertedHTML) {
            return true;
        }
        if(valueHolder!=null) {
            IMimeMultipart value = valueHolder.getValue();
            if(value!=null) {
                return value.isHTMLConverted();
            }
        } 
        return false;
    }    
    
    public void setHTMLConverted(boolean isConvertedHTML) {
        this.isConvertedHTML = isConvertedHTML;
        if(valueHolder!=null) {
            IMimeMultipart value = valueHolder.getValue();
            if(value!=null) {
                value.setHTMLConverted(isConvertedHTML);
            }
        } 
    }
    
    /**
     * The document setting wins over the xsp.save.links application property. Only "UseNotes" and
     * "UseWeb" are recognised, and anything else falls back to Notes links.
     */
    private boolean saveAsNotesLinks() {
        String clientValue = parent.getSaveLinksAs();
        String appValue = ApplicationEx.getInstance().getProperty("xsp.save.links",null); //$NON-NLS-1$
        if(StringUtil.isNotEmpty(clientValue) && clientValue.equals(XSP_NOTES_LINKS)) {
            return true;
        } else if (StringUtil.isNotEmpty(clientValue) && clientValue.equals(XSP_WEB_LINKS)) {
            return false;
        } else if (StringUtil.isNotEmpty(appValue) && appValue.equals(XSP_NOTES_LINKS)) {
            return true;
        } else if (StringUtil.isNotEmpty(appValue) && appValue.equals(XSP_WEB_LINKS)) {
            return false;
        }
        // default is to use notes links.
        return true;
    }
    
    private String getValidName(String name) {
      if (name ==null){
      return(null);
      }
      StringBuilder sb = new StringBuilder();
      
      int length = name.length();

      // An empty name is returned as it is. Each listed character is replaced by '_'.
      if (length == 0){
          return(name);
      }

      for (int i = 0; i < length; i++) {
          char ch = name.charAt(i);
          switch (ch) {
              case '<':
              case '>':
              case '\"':
              case '%':
              case '[': 
              case '\\':
              case ']': 
              case '^': 
              case '`': 
              case '{': 
              case '|': 
              case '}': 
              case '~':
              case '/' :
              case '#' :

                  sb.append('_');
                  break;                
              default:
                  sb.append(ch);
              }
     }
     return(sb.toString());
  }

}
