/*
 * Serves persisted content over HTTP for request paths of the form /persistence/folder/name.
 * getResource matches the path and returns a resource tied to the requester's session id, or null
 * when the path does not match. The resource's write method later fetches the content from the
 * application's persistence service and streams it to the response as an attachment.
 */
package com.ibm.xsp.webapp;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.designer.runtime.util.MIME;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.designer.DesignerLogger;
import com.ibm.xsp.designer.ResourceHandler;
import com.ibm.xsp.page.PageNotFoundException;
import com.ibm.xsp.persistence.PersistedContent;
import com.ibm.xsp.persistence.PersistenceService;
import com.ibm.xsp.webapp.resources.Resource;
import com.ibm.xsp.webapp.resources.ResourceProvider;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PersistenceServiceResourceProvider implements ResourceProvider {
	
	public static final char SEPARATOR = '/';
	/**
	 * Evaluates to "/persistence/", with separators on both sides, so a bare "/persistence" path
	 * does not match.
	 */
	public static final String PERSISTENCE = SEPARATOR + "persistence" + SEPARATOR; //$NON-NLS-1$
	
	public class PersistenceServiceResource implements Resource {
		
		String sessionId;
		String folder;
		String name;
		
		public PersistenceServiceResource(String sessionId, String folder, String name) {
			super();
			this.sessionId = sessionId;
			this.folder = folder;
			this.name = name;
		}

		/**
		 * Uses the text after the last dot, so "report.pdf" gives "pdf"; a null name or one
		 * without a dot gives null, and then no content type is set.
		 */
		private String getMimeType(String name) {
			if(name!=null) {
				int pos = name.lastIndexOf('.');
				if(pos>=0) {
					String ext = name.substring(pos+1);
					return MIME.getMIMETypeFromExtension(ext);
				}
			}
			return null;
		}

		/**
		 * A missing persistence service or missing content reaches the caller as
		 * PageNotFoundException. Any other failure, including errors while copying, is only logged
		 * when error logging is on.
		 */
		public void write(HttpServletRequest req, HttpServletResponse res) {
			String mimeType = getMimeType(name);
			try {
				PersistenceService persistenceService = ApplicationEx.getInstance().getPersistenceService();
				if(persistenceService==null) {
					throw new PageNotFoundException(sessionId+"/"+folder+"/"+name); //$NON-NLS-1$ //$NON-NLS-2$
				}
				PersistedContent content = persistenceService.getPersistedContent(sessionId, folder, name);
				if(content==null) {
					throw new PageNotFoundException(sessionId+"/"+folder+"/"+name); //$NON-NLS-1$ //$NON-NLS-2$
				}
				InputStream is = content.getInputStream();
				ServletOutputStream os = res.getOutputStream();
				try {
					if(StringUtil.isNotEmpty(mimeType)) {
						res.setContentType(mimeType);
					}
					// URLEncoder turns spaces into '+', which are changed to %20, so "my file.txt"
					// becomes "my%20file.txt".
					String fileNameUtf8 = URLEncoder.encode(name,"utf-8").replaceAll("\\+", "%20"); 
					res.setHeader("Content-Disposition", "attachment; filename*=\"utf8''"+fileNameUtf8+"\"");
					StreamUtil.copyStream(is,os);
				} finally {
					StreamUtil.close(is);
					StreamUtil.close(os);
				}
			} catch(PageNotFoundException e) {
				throw e;
			} catch(Exception e) {
				if(DesignerLogger.get().isErrorEnabled()) {
					String message = ResourceHandler.getLoggingString("err.PersistenceServiceResourceProvider.Errorwritingtopersistedcontenttor"); //$NON-NLS-1$
					DesignerLogger.get().error(e, message, "persistence", sessionId, folder, name); //$NON-NLS-1$
				}
			}
		}
	}
	
	public Resource getResource(HttpServletRequest req, String path) {
		// Check if that's a persistence URL
		if(path.startsWith(PERSISTENCE)) {
			// The leading slash is dropped before splitting, so "/persistence/f1/a.txt" yields
			// ["persistence","f1","a.txt"]; a name with more slashes gives more than three parts
			// and no resource.
			String[] values = StringUtil.splitString(path.substring(1),SEPARATOR);
			if(values!=null) {
				if(values.length==3) { // persistence/folder/name
					if(DesignerLogger.get().isTraceDebugEnabled()) {
						String message = StringUtil.format("Creating PersistenceServiceResource object for {0}",path); //$NON-NLS-1$
						DesignerLogger.get().traceDebugp(this,"getResource",message); //$NON-NLS-1$
					}
					// The session id comes from the request, not the URL; getSession() creates a
					// session when none exists.
					String sessionId = req.getSession().getId();
					String folder = values[1]; 
					String name = values[2];
					return new PersistenceServiceResource(sessionId,folder,name);
				}
			}
		}
		return null;
	}
}
