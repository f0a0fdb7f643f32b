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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PersistenceServiceResourceProvider implements ResourceProvider {

  public final static char SEPARATOR = '/';
  public final static String PERSISTENCE = SEPARATOR + "persistence" + SEPARATOR;

  @Override
  public Resource getResource(HttpServletRequest request, String path) {
    if (path.startsWith(PERSISTENCE)) {
      // Dropping the leading slash makes "/persistence/docs/a.pdf" split into "persistence",
      // "docs" and "a.pdf"; any path with more or fewer segments falls through to null.
      String[] names = StringUtil.splitString(path.substring(1), SEPARATOR);
      if (names != null && names.length == 3) {
        if (DesignerLogger.get().isTraceDebugEnabled()) {
          String ms = StringUtil.format("Creating PersistenceServiceResource object for {0}", path); //$NON-NLS-NON-NLS-1$
          DesignerLogger.get().traceDebugp(this, "getResource", ms); //$NON-NLS-NON-NLS-1$
        }
        // The session id is not part of the URL; it comes from the request, creating a session if
        // none exists, and becomes part of the lookup key.
        String sessionId = request.getSession().getId();
        String folder = names[1];
        String fileName = names[2];
        return new PersistenceServiceResource(sessionId, folder, fileName);
      }
    }
    return null;
  }

  public class PersistenceServiceResource implements Resource {
    String sessionId;
    String folder;
    String name;

    public PersistenceServiceResource(String sessionId, String folder, String name) {
      this.sessionId = sessionId;
      this.folder = folder;
      this.name = name;
    }

    private String getMimeType(String filePath) {
      // Compute the MIME type from the file extension
      if (filePath != null) {
        String mime = null;
        // Using the last dot makes "report.v2.pdf" yield "pdf"; a name without a dot gives a null
        // type, so no Content-Type header is set.
        int n = filePath.lastIndexOf('.');
        if (n >= 0) {
          mime = MIME.getMIMETypeFromExtension(filePath.substring(n + 1));
        }
        return mime;
      }
      return null;
    }

    @Override
    public void write(HttpServletRequest request, HttpServletResponse response) {
      String mime = getMimeType(name);
      try {
        PersistenceService persistenceService = ApplicationEx.getInstance().getPersistenceService();
        if (persistenceService == null) {
          throw new PageNotFoundException(sessionId + SEPARATOR + folder + SEPARATOR + name);
        }
        PersistedContent persistedContent = persistenceService.getPersistedContent(sessionId, folder, name);
        if (persistedContent == null) {
          throw new PageNotFoundException(sessionId + SEPARATOR + folder + SEPARATOR + name);
        }
        
        InputStream inputstream = persistedContent.getInputStream();
        try {
          // Set the MIME type
          if (StringUtil.isNotEmpty(mime)) {
            response.setContentType(mime);
          }
          // URLEncoder turns spaces into '+', so they are rewritten as %20 to give
          // percent-encoding, e.g. "a b.pdf" becomes "a%20b.pdf".
          String utf8Name = URLEncoder.encode(name, "utf-8").replaceAll("\\+", "%20");
          response.setHeader("Content-Disposition","attachment; filename*=\"utf8\'\'"+utf8Name+"\"");
          StreamUtil.copyStream(inputstream, response.getOutputStream());
        } finally {
          // Closing in finally releases the stream even when copying to the response fails.
          StreamUtil.close(inputstream);
        }
      } catch (PageNotFoundException pnf) {
        // Rethrowing keeps not-found errors from being swallowed by the generic handler below.
        throw pnf;
      } catch (Exception e) {
        if (DesignerLogger.get().isErrorEnabled()) {
          String ms = ResourceHandler
              .getLoggingString("err.PersistenceServiceResourceProvider.Errorwritingtopersistedcontenttor"); //$NON-NLS-NON-NLS-1$
          DesignerLogger.get().error(e, ms, new Object[] { "persistence", sessionId, folder, name });//$NON-NLS-1$ 
        }
      }
    }
  }

}
