/*
 * Extends the base Faces servlet with request-encoding defaults, upload handling for POST requests
 * and a separate path for Ajax partial requests. Upload limit and directory are read once in init;
 * service then sets a default charset, wraps each POST in a FileUploadRequestWrapper, delegates to
 * the base service and finally cleans up the wrapper. Partial requests that carry a unique view id
 * are serialized per id through a sync token and restore that view. Partial requests without an id
 * create a fresh view, which is rejected unless CSRF partial protection is off or the view holds a
 * skipped renderer type.
 */
package com.ibm.xsp.webapp;

import com.ibm.commons.util.StringUtil;
import com.ibm.jscript.InterpretException;
import com.ibm.xsp.FacesExceptionEx2;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.application.UniqueViewIdManager;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.controller.FacesController;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.http.FileUploadRequestWrapper;
import com.ibm.xsp.http.UploadUtilities;
import com.ibm.xsp.http.fileupload.FileItemFactory;
import com.ibm.xsp.http.fileupload.FileUploadException;
import com.ibm.xsp.http.fileupload.disk.DiskFileItemFactory;
import com.ibm.xsp.javascript.JavaScriptInterpreter;
import com.ibm.xsp.util.AjaxUtilEx;
import com.ibm.xsp.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class FacesServletEx extends FacesServlet {

    /**
     * Stays unlimited until init replaces it with the application's configured limit.
     */
    protected long _maxUpload = Long.MAX_VALUE;
    protected File _uploadDir = null;
    /**
     * Created on the first getFileItemFactory call and reused by later uploads.
     */
    private FileItemFactory _fileItemFactory;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // The base initialization runs first; both getters below reach the application through
        // getFacesController().
        super.init(config);

        _maxUpload = getMaxUpload();
        _uploadDir = getUploadDirectory();
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {

        // A null or empty page-encoding property falls back to utf-8.
        String charset = ApplicationEx.getInstance().getProperty("xsp.html.page.encoding", null);
        if (StringUtil.isEmpty(charset)) {
            charset = "utf-8";
        }

        // A client-supplied encoding is kept; the charset is applied only when the request
        // declares none, and the resulting value is what the upload wrapper receives.
        String encoding = req.getCharacterEncoding();
        if (StringUtil.isEmpty(encoding)) {
            encoding = charset;
            req.setCharacterEncoding(charset);
        }

        if (req instanceof HttpServletRequest) {
            HttpServletRequest hreq = (HttpServletRequest) req;
            String httpMethod = hreq.getMethod();

            // Only POST, matched case-insensitively, is wrapped; GET and other methods pass
            // through unchanged.
            if (httpMethod.equalsIgnoreCase("post")) {
                String uploadDirPath = null;
                if (_uploadDir != null) {
                    uploadDirPath = _uploadDir.getPath();
                }
                try {
                    req = new FileUploadRequestWrapper(hreq, uploadDirPath, _maxUpload, getFileItemFactory());
                    FileUploadRequestWrapper fureq = (FileUploadRequestWrapper) req;
                    fureq.setXSPCharset(encoding);
                } catch (FileUploadException e) {
                    // Upload parsing failures reach the container as a ServletException.
                    throw new ServletException(e);
                }
            }

        }

        // Receives the wrapper for POST requests, so the base lifecycle reads parameters and files
        // through it.
        super.service(req, res);

        // Runs after the base service has returned and the wrapped request is no longer read.
        if (req instanceof FileUploadRequestWrapper) {
            ((FileUploadRequestWrapper) req).cleanup();
        }
    }

    @Override
    protected void serviceView(FacesContext facesContext, FacesController facesController) {
        // Partial requests take the synchronized path; all others go straight to the base
        // lifecycle.
        if (isAjaxPartialMode(facesContext)) {
            serviceAjaxPartialViewSync(facesContext, facesController);
        } else {
            super.serviceView(facesContext, facesController);
        }
    }

    private void serviceAjaxPartialViewSync(FacesContext facesContext, FacesController facesController) {
        // Without an id there is nothing to lock on, so the view is serviced directly.
        String requestUniqueViewId = UniqueViewIdManager.getRequestUniqueViewId(facesContext);
        if (StringUtil.isEmpty(requestUniqueViewId)) {
            serviceAjaxPartialView(facesContext, facesController, null);
        } else {
            // Synchronize on this unique view id so multiple requests on the same id don't conflict
            SyncToken uniqueSyncToken = acquireSyncToken(facesContext, requestUniqueViewId);
            try {
                // Requests sharing an id run one at a time; the finally block releases the token
                // even when servicing throws.
                synchronized (uniqueSyncToken) {
                    serviceAjaxPartialView(facesContext, facesController, requestUniqueViewId);
                }
            } finally {
                releaseSyncToken(facesContext, requestUniqueViewId, uniqueSyncToken);
            }
        }
    }

    private void serviceAjaxPartialView(FacesContext facesContext, FacesController facesController,
            String requestUniqueViewId) {
        ExternalContext extContext = facesContext.getExternalContext();
        String viewId = facesController.getViewId(extContext.getRequest(), extContext.getResponse());
        UIViewRootEx root = null;
        // A present id means an existing view is restored rather than a new one created.
        if (StringUtil.isNotEmpty(requestUniqueViewId)) {
            // Restore view state before proceeding further
            facesController.restoreView(facesContext, viewId);
        } else {
            // No unique view id was passed, so a new view is created; unless the view contains a
            // skipped renderer type (e.g. a REST service), this is rejected when CSRF protection is on.
            root = (UIViewRootEx) facesController.getViewHandler().createView(facesContext, viewId);

            // Always contains the REST service renderer type, plus any types listed in the
            // property.
            List<String> skipRenderTypes = getSkipedRenderType((FacesContextEx) facesContext,
                    "xsp.csrf.parajax.skip");
            boolean isRestCall = this.checkRestCall(facesContext, root, skipRenderTypes);

            // Protection defaults to true; a property value of "false" disables it, and so does
            // "yes", because only "true" counts as true.
            if (getBooleanProperty((FacesContextEx) facesContext, "xsp.csrf.parajax.protection",
                    true) && !isRestCall) {
                String uniqueViewProp = "$$viewid";
                // In this branch the id is empty, so the message reports the $$viewid key with
                // that empty value.
                String uniqueViewId = UniqueViewIdManager.getRequestUniqueViewId(facesContext);
                Object[] objects = new Object[] { uniqueViewProp, uniqueViewId };
                String msg = StringUtil.format(
                        ResourceHandler.getString("ViewHandlerExImpl.CLFAD0375EPageinstancenotfoundfor"), objects);
                throw new FacesExceptionEx2(msg, "CLFAD", 375, objects);
            }

            // The new root becomes the view only when the check above did not throw.
            facesContext.setViewRoot(root);
        }
        // When the partial lifecycle declines, a GET renders the whole view directly and ends the
        // response, while other methods run the full base lifecycle.
        if (!renderAjaxPartial(facesContext)) {
            String httpMethod = ((HttpServletRequest) facesContext.getExternalContext().getRequest()).getMethod();
            if ("GET".equalsIgnoreCase(httpMethod)) {
                facesController.render(facesContext, (UIViewRootEx) facesContext.getViewRoot());
                facesContext.responseComplete();
            } else {
                super.serviceView(facesContext, facesController);
            }
        }
    }

    /**
     * A missing property yields the default; any present value other than "true", ignoring case,
     * yields false.
     */
    private boolean getBooleanProperty(FacesContextEx context, String key, boolean defaultVal) {
        String val = context.getProperty(key);
        if (val == null) {
            return defaultVal;
        } else {
            return "true".equalsIgnoreCase(val);
        }
    }

    /**
     * User entries are split on commas without trimming, so "a, b" adds "a" and " b", and " b"
     * will not match renderer type "b".
     */
    private List<String> getSkipedRenderType(FacesContextEx context, String propname) {
        List<String> list = new ArrayList<String>();
        list.add("com.ibm.xsp.extlib.rest.RestService");

        String userSet = context.getProperty(propname);
        if (userSet != null) {
            list.addAll(Arrays.asList(userSet.split(",")));
        }

        return list;
    }

    private boolean checkRestCall(FacesContext context, UIViewRootEx root, List<String> skipRenderTypes) {
        List<UIComponent> children = root.getChildren();
        return isRestCall(context, children, skipRenderTypes);
    }

    /**
     * Depth-first search that stops at the first component whose renderer type is in the list; an
     * empty child list gives false.
     */
    private boolean isRestCall(FacesContext context, List<UIComponent> children, List<String> rendererTypes) {
        boolean isRestCall = false;
        Iterator<UIComponent> iter = children.iterator();
        while (iter.hasNext()) {
            UIComponent each = iter.next();
            String rendererType = each.getRendererType();
            if (rendererTypes.contains(rendererType)) {
                isRestCall = true;
                break;
            } else {
                isRestCall = isRestCall(context, each.getChildren(), rendererTypes);
                if (isRestCall) {
                    break;
                }
            }
        }
        return isRestCall;
    }

    /**
     * Protected so subclasses can change how partial mode is detected.
     */
    protected boolean isAjaxPartialMode(FacesContext context) {
        return AjaxUtilEx.isAjaxPartialMode(context);
    }

    protected boolean renderAjaxPartial(FacesContext context) {
        return AjaxUtilEx.renderAjaxPartialLifecycle(context);
    }

    @Override
    protected boolean printThrowableExpression(PrintWriter p, Throwable t) {
        // Script interpreter errors are written as HTML by the interpreter and reported as
        // handled; anything else goes to the base implementation.
        if (t instanceof InterpretException) {
            JavaScriptInterpreter.encodeHtmlMessage((InterpretException) t, p);
            return true;
        }
        return super.printThrowableExpression(p, t);
    }

    /**
     * Read once in init; later changes to the application setting are not seen.
     */
    private long getMaxUpload() {
        return UploadUtilities.getFileUploadSizeLimit(getFacesController().getApplication());
    }

    protected FileItemFactory getFileItemFactory() {
        if (_fileItemFactory == null) {
            // The repository is fixed to the upload directory as it stands at first creation.
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setRepository(_uploadDir);
            _fileItemFactory = factory;
        }
        return _fileItemFactory;
    }

    protected File getUploadDirectory() {
        // The path comes from the application property; when it is absent the default directory is
        // returned.
        String strDir = getFacesController().getApplication().getApplicationProperty("xsp.upload.directory",
                null);
        // is the upload directory plugged in this application
        if (strDir != null) {
            File uploadDir = new File(strDir.toString());
            try {
                // Try to create the directory if it does not exist
                uploadDir.mkdirs();
                // The result of mkdirs is not checked; isDirectory decides, so an existing
                // directory is accepted and a path that is a file falls through to the default.
                if (uploadDir.isDirectory()) {
                    return uploadDir;
                }
            } catch (Exception ex) {
                // If we could not create the dir, use default
            }
        }

        // return the default upload directory
        return SystemUtil.DEFAULT_UPLOADDIR;
    }

}
