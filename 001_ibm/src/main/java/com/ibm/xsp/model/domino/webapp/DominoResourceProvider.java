/*
 * Serves file attachments of Domino documents for request paths of the form
 * /domino/OpenAttachment/<db>.nsf/<docId>/<field>/<name>. getResource parses the path into a
 * DominoAttachmentResource without touching any database. The work happens later, when write opens
 * the database from the current Notes session and passes it to doWrite. doWrite looks for the
 * named attachment among the embedded objects of a rich text field, and otherwise among the
 * document's attachments. getMimePartByDisposition may supply the download name from a MIME part's
 * Content-Disposition header, and the found object is then streamed to the response with length,
 * type and file-name headers.
 */
package com.ibm.xsp.model.domino.webapp;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.designer.runtime.util.MIME;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.webapp.resources.Resource;
import com.ibm.xsp.webapp.resources.ResourceProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.RichTextItem;
import lotus.domino.Session;

/**
 * Provides access to attachments stored in Domino documents.
 */
public class DominoResourceProvider implements ResourceProvider {
    
    public static final char SEPARATOR = '/';
    /**
     * A char plus a String concatenates, so this is "/domino/".
     */
    public static final String DOMINO = SEPARATOR + "domino" + SEPARATOR;
    public static final String DOMINO_ATTACHMENT = "domino/OpenAttachment";
    
    /*
     * /domino/OpenAttachment/<database path>.nsf/<document id>/<fieldname>/<attachname>
     */
    public Resource getResource(HttpServletRequest httpservletrequest, String path) {
        
        // Only paths starting with "/domino/OpenAttachment/" pass the test; any other path returns
        // null, meaning this provider has no resource for it.
        if (!path.startsWith(DOMINO) || !path.startsWith(SEPARATOR + DOMINO_ATTACHMENT + SEPARATOR)) {
            return null;
        }
        
        // DatabaseName
        int nsfpos = StringUtil.indexOfIgnoreCase(path, ".nsf/");
        // The search ignores case, so ".NSF/" also matches; a path without a ".nsf/" segment names
        // no database and returns null.
        if (nsfpos < 0) {
            return null;
        }
        // The start index, 21 + 2 = 23, skips the leading slash, "domino/OpenAttachment" and the
        // slash after it, and the end index nsfpos + 4 keeps ".nsf". For
        // "/domino/OpenAttachment/apps/db.nsf/ABC/Body/a.txt" this gives "apps/db.nsf", and the
        // rest, "ABC/Body/a.txt", is split on '/'.
        String dbPath = path.substring(DOMINO_ATTACHMENT.length() + 2, nsfpos + 4);
        
        // Remaining for parsing
        String[] params = StringUtil.splitString(path.substring(nsfpos + 5), SEPARATOR);

        // Exactly three segments are required (document id, field name, attachment name); any
        // other count returns null.
        if (params.length == 3) {
            String docId = params[0];
            String fieldName = params[1];
            String attachmentName = params[2];
            // The last segment is passed as the internalName parameter, so the display name
            // attachmentName starts out null and is only filled in during doWrite.
            return new DominoAttachmentResource(dbPath, docId, fieldName, attachmentName);
        }
        return null;
    }

    //
    // Base for resources read from a Domino database
    //
    private abstract class DominoResource implements Resource {
        
        String databaseName;
        
        public DominoResource(String databaseName) {
            this.databaseName = databaseName;
        }

        /**
         * The database is resolved through the current thread's Notes session, so this must run
         * inside a Notes request context; every failure, including one from doWrite, is rethrown
         * wrapped in FacesExceptionEx.
         */
        public void write(HttpServletRequest request, HttpServletResponse response) {
            try {
                Session session = NotesContext.getCurrent().getCurrentSession();
                // The two parts are passed to getDatabase as server name and database file path.
                String[] p = DominoUtils.getDbNameParts(databaseName);
                Database database = session.getDatabase(p[0], p[1]);
                doWrite(session, database, request, response);
            } catch(Exception ne) {
                throw new FacesExceptionEx(ne);
            }
        }
        
        protected abstract void doWrite(Session session, Database database, HttpServletRequest request, HttpServletResponse response) throws Exception;
    }
        
    //
    // Get a document attachment resource
    //
    private class DominoAttachmentResource extends DominoResource {
        
        String docId;
        String fieldName;
        /**
         * Display file name, used to pick the MIME type and to build Content-Disposition; resolved
         * during doWrite.
         */
        String attachmentName;
        /**
         * Name under which the attachment is stored in the document, taken from the last path
         * segment.
         */
        String internalName;
        
        public DominoAttachmentResource(String databaseName, String docId, String fieldName, String internalName) {
            super(databaseName);
            this.docId = docId;
            this.fieldName = fieldName;
            this.internalName = internalName;
        }

        //
        // Guess the mimetype from the extension of the file
        //
        private String getMimeType(String file) {
            
            // The type is looked up for the text after the last dot, so "report.pdf" uses "pdf"; a
            // null name or a name without a dot gives null.
            if (file!=null) {
                // Compute the extension
                int iext = file.lastIndexOf('.');
                if (iext>=0) {
                    String ext = file.substring(iext+1);
                    String mimeType = MIME.getMIMETypeFromExtension(ext);
                    return mimeType;
                }
            }
            
            return null;
        }

        @Override
        protected void doWrite(Session session, Database database, HttpServletRequest request, HttpServletResponse response) throws Exception {
            // Set only when the attachment is found inside the named rich text field; that case
            // skips the document-wide lookup below.
            boolean foundRichTextItem = false;
            Document doc = DominoUtils.getDocumentById(database, docId);
            Item item = doc.getFirstItem(fieldName);
            EmbeddedObject embeddedObject = null;
            // A missing field, or a field of another type, skips the rich text search.
            if(item != null && item.getType() == Item.RICHTEXT) {
                RichTextItem rti = (RichTextItem) item;
                Vector<EmbeddedObject> v = rti.getEmbeddedObjects();
                if (v != null) {
                    for(EmbeddedObject obj : v) {
                        // Only embedded objects of the attachment type whose stored name equals
                        // the requested name match; the match's source name becomes the display
                        // name.
                        if(obj.getType() == EmbeddedObject.EMBED_ATTACHMENT
                                && StringUtil.equals(internalName, obj.getName())) {
                            attachmentName = obj.getSource();
                            embeddedObject = obj;
                            foundRichTextItem = true;
                            break;
                        }
                    }
                }
            }
            if(!foundRichTextItem) {
                //check if MIME item
                if(item != null && item.getType() == Item.MIME_PART) {
                    MIMEEntity mime = item.getMIMEEntity();
                    getMimePartByDisposition(mime, internalName);
                }
                // The attachment object itself is looked up in the whole document by its stored
                // name; if this returns null, nothing is written to the response.
                embeddedObject = doc.getAttachment(internalName);
            }
            // When neither source gave a display name, the stored name is used instead.
            if(StringUtil.isEmpty(attachmentName)) {
                attachmentName = internalName;
            }
            String mimeType = getMimeType(attachmentName);
            if (embeddedObject != null) {
                long fileLength = embeddedObject.getFileSize();
                // Only a positive size is sent as Content-Length, and it is cast to int.
                if (fileLength>0L) {
                    response.setContentLength((int)fileLength);
                }
                if(StringUtil.isNotEmpty(mimeType)) {
                    response.setContentType(mimeType);
                }
                
                // URLEncoder writes spaces as '+', so the replacement turns them into %20; for
                // example "my file.pdf" becomes "my%20file.pdf".
                String nameUTF8 = URLEncoder.encode(attachmentName, "utf-8");
                //encoding seems to replace " " with "+"
                nameUTF8 = nameUTF8.replaceAll("\\+", "%20");
                String userAgent = request.getHeader("User-Agent");
                // User agents containing "Firefox" get the name in a filename* parameter; all
                // others get a plain filename parameter with the same percent-encoded value.
                if (StringUtil.isNotEmpty(userAgent) && userAgent.contains("Firefox")) {
                    response.setHeader("Content-Disposition", new StringBuilder("attachment; filename*=\"utf8''").append(nameUTF8).append('"').toString());
                } else {
                    response.setHeader("Content-Disposition", new StringBuilder("attachment; filename=").append(nameUTF8).toString());
                }
                
                // Both streams are closed in finally blocks, the output stream first, and the
                // embedded object is recycled even if the copy throws.
                InputStream in = embeddedObject.getInputStream();
                try  {
                    OutputStream out = response.getOutputStream();
                    try  {
                        StreamUtil.copyStream(in, out);
                        
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                    embeddedObject.recycle();
                }
            }
        }
        
        /**
         * Walks the MIME parts and, for the attachment with the given internal name,
         * takes the file name from its Content-Disposition header.
         * @param mime
         * @throws NotesException 
         */
        protected MIMEEntity getMimePartByDisposition(MIMEEntity mime, String internalName) throws NotesException {
            // Walks the MIME tree depth first: multipart and message/rfc822 entities recurse into
            // each child, and other entities are checked for an attachment disposition. A part
            // without a Content-Type header is neither searched nor checked.
            if (DominoLogger.RICHTEXT.isInfoEnabled()) {
                String debugMsg = "Entering";
                DominoLogger.RICHTEXT.infop(this, "getMimePartByDisposition", debugMsg );
            }
            
            MIMEEntity result = null;
            //let's find the thing
            MIMEHeader header = mime.getNthHeader("Content-Type");
            MIMEEntity finishedMime = null;
            if(header != null) {
                String contentType = header.getHeaderVal();
                if(contentType.startsWith("multipart") || contentType.startsWith("message/rfc822")) {
                    MIMEEntity childMime = mime.getFirstChildEntity();
                    // recurse into... good practice to keep reference to the previous object in order to recycle() it later
                    while(childMime != null) {
                        result = getMimePartByDisposition(childMime, internalName);
                        if(result != null)
                            break;
                        finishedMime = childMime;
                        childMime = childMime.getNextSibling();
                        finishedMime.recycle();
                    }
                } else {
                    MIMEHeader dispositionHeader = mime.getNthHeader("Content-Disposition");
                    if(dispositionHeader != null) {
                        // Returns the header value with its parameters, for example attachment;
                        // filename="a b.txt".
                        String disp = dispositionHeader.getHeaderValAndParams(false, true);
                        if (DominoLogger.RICHTEXT.isInfoEnabled()) {
                            String debugMsg = "Found Attachment Content-Disposition" + disp;
                            DominoLogger.RICHTEXT.infop(this, "getMimePartByDisposition", debugMsg );
                        }
                        if(disp.startsWith("attachment")) {
                            // The name starts after the first quote and drops the last character
                            // as the closing quote; without a quote it runs from after the first
                            // '=' to the end. So attachment; filename="a b.txt" gives a b.txt, and
                            // attachment; filename=a.txt gives a.txt.
                            int fnameStart = disp.indexOf('"');
                            //if no quotes then find the 1st =
                            int accountForClosingQuote = 1;
                            if(fnameStart == -1) {
                                fnameStart = disp.indexOf('=');
                                accountForClosingQuote = 0;
                            }
                            // getAttachName exists only on the local implementation class, so
                            // parts of any other MIMEEntity implementation are never matched.
                            if(fnameStart > -1 && mime instanceof lotus.domino.local.MIMEEntity) {
                                String attachmentInternalName = ((lotus.domino.local.MIMEEntity)mime).getAttachName();
                                String contentDispositionName = disp.substring(fnameStart + 1, disp.length() - accountForClosingQuote);
                                // Only the part whose attachment name equals the requested stored
                                // name sets attachmentName, and an empty disposition name leaves
                                // it unchanged.
                                if(StringUtil.equals(internalName, attachmentInternalName) && StringUtil.isNotEmpty(contentDispositionName)) {
                                    attachmentName = contentDispositionName;
                                }
                            }
                        }
                        // Each header is recycled once its value has been read.
                        dispositionHeader.recycle();
                    }
                }
                header.recycle();
            }
            return result;
        }
    }
}
