/*
 * Serves document attachments for URLs shaped like
 * /domino/OpenAttachment/<database>.nsf/<UNID>/<item>/<attachment>. getResource parses a matching
 * URI into a DominoAttachmentResource and returns null for any other URI. Writing that resource
 * first runs the base class, which opens the database from the current Notes session and may set a
 * user ID for decryption, then calls doWrite. doWrite finds the attachment through a rich text
 * item, or else through MIME parts and the document, works out the download file name, sets the
 * response headers and streams the bytes.
 */
package com.ibm.xsp.model.domino.webapp;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.designer.runtime.util.MIME;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.model.domino.DominoIDVaultBean;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.page.PageNotFoundException;
import com.ibm.xsp.webapp.resources.Resource;
import com.ibm.xsp.webapp.resources.ResourceProvider;
import com.ibm.xsp.webapp.resources.ResourceProvider2;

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
import lotus.domino.UserID;

/**
 * DominoResourceProvider:
 * It provides a DominoResource that handles a  `/domino/` URL,
 * such as the attachments of a document.
 */
public class DominoResourceProvider implements ResourceProvider, ResourceProvider2 {
	public static final char SEPARATOR = '/';
	public static final String DOMINO="/domino/";
	/**
	 * Wrapped in SEPARATOR on both sides, this gives the 23-character prefix
	 * "/domino/OpenAttachment/" that getResource matches and strips.
	 */
	public static final String DOMINO_ATTACHMENT="domino/OpenAttachment";
	
	public DominoResourceProvider() {
	}
	
	/**
	 * Returns null unless the URI has the attachment prefix, contains ".nsf/" and has exactly
	 * three segments after it.
	 */
	public Resource getResource(HttpServletRequest request, String uri) {
		// /domino/OpenAttachment/<database>.nsf/<document UNID>/<item name>/<attachment name>
		if(uri.startsWith(DOMINO)) {
			if(uri.startsWith(SEPARATOR+DOMINO_ATTACHMENT+SEPARATOR)) {
				// The database name is up to the first /<something>.nsf/
				int pos = StringUtil.indexOfIgnoreCase(uri, ".nsf/");
				if(pos>=0) {
					// For "/domino/OpenAttachment/apps/x.nsf/ABC/Body/a.pdf", pos points at
					// ".nsf/" and dbName becomes "apps/x.nsf", keeping the ".nsf" through pos+4,
					// while the rest after pos+5 is "ABC/Body/a.pdf".
					String dbName = uri.substring((SEPARATOR+DOMINO_ATTACHMENT+SEPARATOR).length(),pos+4);
					String[] parts = StringUtil.splitString(uri.substring(pos+5),SEPARATOR);
					// An attachment name that itself contains '/' gives more than three parts, so
					// no resource is returned.
					if(parts.length==3) {
						String documentUNID = parts[0];
						String richTextItemName = parts[1];
						String attachmentName = parts[2];
						return new DominoAttachmentResource(dbName,documentUNID,richTextItemName,attachmentName);
					}
				}
			}			
		}
		return null;
	}

	/**
	 * Resource Base Class to have access to the NotesDatabase.
	 */
	private abstract class DominoResource implements Resource {
		/**
		 * Database path cut from the URL, ending in ".nsf". DominoUtils splits it into server and
		 * file path at write time.
		 */
		String databaseName;
		
		public DominoResource(String databaseName) {
			this.databaseName = databaseName;
		}
		
        public void write(HttpServletRequest request, HttpServletResponse response) {
			try {
				// Alright, open the database
				Session s = NotesContext.getCurrent().getCurrentSession();
				String[] dbParts = DominoUtils.getDbNameParts(databaseName);
				// [0]: server, [1]: filepath
				Database db = s.getDatabase(dbParts[0],dbParts[1]);
				// The vault ID is applied only when one is returned. Otherwise the database is
				// used without a decryption ID.
				if(DominoUtils.isEncryptionEnabled()){
					UserID id = DominoIDVaultBean.get().getUserID();
					if(id!=null) {
						db.setUserIDForDecrypt(id);
					}
				}
				doWrite(s, db, request, response);
			}catch(PageNotFoundException ex){
				throw ex;
			}catch(Exception ex){
				throw new FacesExceptionEx(ex);
			}
        }

        /**
         * Subclasses receive a session and a database that are already open and do all the lookup
         * and streaming.
         */
        protected abstract void doWrite(Session s, Database db, HttpServletRequest request, HttpServletResponse response) throws Exception;
	}
	
	//
	// Streams an attachment of a document
	// 
	private class DominoAttachmentResource extends DominoResource{
		String docId;
		String fieldName;
		/**
		 * Starts null. doWrite fills it from the rich text source name or a MIME filename, and
		 * falls back to internalName.
		 */
		String attachmentName;
		/**
		 * Name taken from the URL. It is matched against embedded object names and passed to
		 * getAttachment.
		 */
		String internalName;
				
		public DominoAttachmentResource(String databaseName, String docId, String fieldName, String attachmentName){
			super(databaseName);
			this.docId = docId;
			this.fieldName = fieldName;
			// The URL name goes into internalName, so attachmentName stays null until doWrite
			// resolves it.
			this.internalName = attachmentName;
		}
		
		/**
		 * Uses the text after the last dot, so "report.tar.gz" is looked up as "gz". A name with
		 * no dot, or a null name, gives null and no content type is set.
		 */
		private String getMimeType(String name){
			if(name!=null){
				int pos = name.lastIndexOf('.');
				if(pos>=0){
					return MIME.getMIMETypeFromExtension(name.substring(pos+1));
				}
				
			}
			return null;
		}

		@Override
		protected void doWrite(Session s, Database db, HttpServletRequest request, HttpServletResponse response) throws Exception {
			// Open the UNID
			Document doc = DominoUtils.getDocumentById(db, docId);
			Item item = doc.getFirstItem(fieldName);
			EmbeddedObject eo = null;
			boolean found=false;

			if(null!=item && Item.RICHTEXT==item.getType()) {
				RichTextItem rti = (RichTextItem)item;
				Vector<?> v=rti.getEmbeddedObjects();
				if(null!=v) {
					for(Iterator<?> x=v.iterator(); x.hasNext(); ){
						EmbeddedObject t=(EmbeddedObject)x.next();
						// Only file attachments whose internal name matches are taken. getSource
						// supplies the original file name shown to the user.
						if(t.getType() == EmbeddedObject.EMBED_ATTACHMENT && StringUtil.equals(internalName,t.getName())){
							attachmentName=t.getSource();
							eo=(EmbeddedObject)t;
							found=true;
							break;
						}
					}
				}
			}
			if(!found){
				if(null!=item && Item.MIME_PART==item.getType()) {
					// here is where we find the attachment name for odd attachments
					getMimePartByDisposition(item.getMIMEEntity(),internalName);
				}
				// The attachment object itself is always looked up by internal name on the
				// document.
				eo=doc.getAttachment(internalName);
			}
			
			if(StringUtil.isEmpty(attachmentName)){
				attachmentName=internalName;
			}
			// Guess the mimetype by guessing the extension of the file
			String mimeType = getMimeType(attachmentName);
			if(eo!=null){
		        long len = eo.getFileSize();
		        // A size of zero or less leaves the content length unset. The long is cast to int
		        // for the servlet API.
		        if(len>0) {
		        	response.setContentLength((int)len);
		        }
				if(StringUtil.isNotEmpty(mimeType)){
			        response.setContentType(mimeType);
				}
		        
		        // Handle the encoding
		        String encodedName = URLEncoder.encode(attachmentName,"utf-8");
		        // URLEncoder writes spaces as '+', which percent-decoding would not turn back into
		        // spaces. For example, "my file.pdf" becomes "my+file.pdf" and then
		        // "my%20file.pdf".
		        encodedName = encodedName.replaceAll("\\+", "%20");
		        String userAgent = request.getHeader("User-Agent");
		        if(StringUtil.isNotEmpty(userAgent) && userAgent.contains("MSIE")) {
			        // MSIE gets the plain filename parameter instead of filename*
			        response.setHeader("Content-Disposition", "attachment; filename="+encodedName);
		        } else {
			        // Other browsers get the extended filename* form with a charset prefix, so
			        // non-ASCII names decode correctly.
			        response.setHeader("Content-Disposition", "attachment; filename*=\"utf8''"+encodedName+"\"");
		        }
		        
		        InputStream in = eo.getInputStream();
		        try {
		        	OutputStream out=response.getOutputStream();
		        	try {
		        		StreamUtil.copyStream(in, out);
		        	} finally {
		        		// The output is closed before the input, and the finally blocks run even
		        		// if the copy throws.
		        		out.close();
		        	}
		        } finally {
		        	in.close();
		        	// Frees the native Domino handle behind the embedded object once streaming
		        	// ends.
		        	eo.recycle();
		        }
			}
			else{
				throw new PageNotFoundException(internalName);
			}
		}
		
		/**Search though mime parts for a matching attachment and take its file name
		 * @param entity the MIME entity to search
		 * @param attachName the internal attachment name to match
		 * @return the matching entity found among the children, or null
		 * @throws NotesException
		 */
		protected MIMEEntity getMimePartByDisposition(MIMEEntity entity, String attachName) throws NotesException {
			if (DominoLogger.RICHTEXT.isInfoEnabled()) {
				DominoLogger.RICHTEXT.infop(this, "getMimePartByDisposition", "Entering") ; //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			MIMEEntity foundEntity = null;
			
			MIMEHeader header = entity.getNthHeader("Content-Type"); //$NON-NLS-1$
			if(header != null) {
				String headerType = header.getHeaderVal();
				// Container parts hold no file themselves, so their children are searched
				// depth-first.
				if(headerType.startsWith("multipart") || headerType.startsWith("message/rfc822")) { //$NON-NLS-1$ //$NON-NLS-2$
					MIMEEntity child = entity.getFirstChildEntity();
					while(child != null) {
						foundEntity = getMimePartByDisposition(child, attachName);
						if(foundEntity != null) { break; }
						
						// The child is recycled only after getNextSibling is read from it, because
						// that call needs the live child.
						MIMEEntity oldChild = child;
						child = child.getNextSibling();
						oldChild.recycle();
					}
				} else {
					MIMEHeader dispHeader = entity.getNthHeader("Content-Disposition"); //$NON-NLS-1$
					if(dispHeader != null) {
						String dispType = dispHeader.getHeaderVal();
						
						if(DominoLogger.RICHTEXT.isInfoEnabled()) {
							DominoLogger.RICHTEXT.infop(this,"getMimePartByDisposition", //$NON-NLS-1$
									"Found Attachment Content-Disposition" //$NON-NLS-1$
									+ dispHeader.getHeaderValAndParams(false, true));
						}
						
						if("attachment".equalsIgnoreCase(dispType)) { //$NON-NLS-1$
							String filename = dispHeader.getParamVal("filename"); //$NON-NLS-1$
							// Strips one pair of surrounding quotes, so "\"a.pdf\"" becomes
							// "a.pdf". A bare "\"\"" of length 2 is left unchanged.
							if (null!=filename && filename.length()>2 && filename.startsWith("\"") && filename.endsWith("\"")) {
								// remove quotes
								filename=filename.substring(1,filename.length()-1);
							}
							// getAttachName is available only on the local MIMEEntity
							// implementation, so other implementations never match.
							if(StringUtil.isNotEmpty(filename) && entity instanceof lotus.domino.local.MIMEEntity) {
								if(StringUtil.equals(attachName, ((lotus.domino.local.MIMEEntity)entity).getAttachName()) && StringUtil.isNotEmpty(filename)) {
									// Sets the enclosing resource's field, which doWrite later
									// uses for the content type and the Content-Disposition name.
									attachmentName = filename;
								}
							}
						}
						
						// Each header is recycled once read, which frees its native handle while
						// the walk goes on.
						dispHeader.recycle();
					}
				}
				
				header.recycle();
			}
			
			return foundEntity;
		}

	}

}
