/*
 * Extends the base faces servlet to give each request a default character encoding, to wrap every
 * HTTP POST in a request wrapper built with the upload limit, directory and file item factory, and
 * to serialize AJAX partial-view requests that share a unique view instance id. The upload limit
 * and directory are read once in init and reused for every request. After the parent servlet
 * handles a wrapped request, the wrapper's cleanup is called. Interpreter exceptions are written
 * as HTML by the JavaScript interpreter instead of the parent's format.
 */
package com.ibm.xsp.webapp;

import com.ibm.commons.util.StringUtil;
import com.ibm.jscript.InterpretException;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.application.UniqueViewIdManager;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.controller.FacesController;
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

import javax.faces.context.FacesContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * XSP faces servlet
 */
public class FacesServletEx extends FacesServlet {
	
	/**
	 * Stays unlimited until init replaces it with the application's configured upload size limit.
	 */
	protected long _maxUpload = Long.MAX_VALUE;
	protected File _uploadDir = null;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		// Both helpers reach the application through getFacesController, so they run only after
		// super.init.
		_maxUpload = getMaxUpload();
		_uploadDir = getUploadDirectory();
	}

	
	@Override
	public void service(ServletRequest request, ServletResponse response)
			throws ServletException, IOException {

		// Ensure the correct encoding for the page.
		String charset = ApplicationEx.getInstance().getProperty("xsp.html.page.encoding", null);
		if(StringUtil.isEmpty(charset)) {
			charset = "utf-8";
		}
		String reqEncoding = request.getCharacterEncoding();
		// The request encoding is set only when the client sent none; the chosen encoding is also
		// handed to the upload wrapper.
		if(StringUtil.isEmpty(reqEncoding)) {
			reqEncoding = charset;
			request.setCharacterEncoding(charset);
		}
		
		if(request instanceof HttpServletRequest){
			HttpServletRequest httpRequest = (HttpServletRequest)request;
			// Every POST is wrapped, whatever its content type; a missing upload directory is
			// passed as a null path.
			if(httpRequest.getMethod().equalsIgnoreCase("post")){
				String uploadPath = _uploadDir==null ? null : _uploadDir.getPath();
				try {
					request = new FileUploadRequestWrapper(httpRequest,uploadPath,_maxUpload,getFileItemFactory());
					((FileUploadRequestWrapper)request).setXSPCharset(reqEncoding);
				} catch (FileUploadException fue) {
					// Upload parsing failures surface as a ServletException, and the parent
					// servlet is not called.
					throw new ServletException(fue);
				}
			}
		}

		// The parent receives the wrapper when one was made.
		super.service(request, response);

		// Clean the request
		if( request instanceof FileUploadRequestWrapper) {
			((FileUploadRequestWrapper)request).cleanup();
		}
	}

	@Override
	protected void serviceView(FacesContext context, FacesController controller) {
		// Only AJAX partial requests take the synchronized path; all others use the parent's view
		// handling.
		if(isAjaxPartialMode(context)){
			serviceAjaxPartialViewSync(context, controller);
		}else{
			super.serviceView(context,controller);
		}
    }
    
    private void serviceAjaxPartialViewSync(final FacesContext context, final FacesController controller) {
		String viewInstanceId = UniqueViewIdManager.getRequestUniqueViewId(context);
		if(StringUtil.isEmpty(viewInstanceId)) {	
	    	// Without a unique view id there is nothing to synchronize on
			serviceAjaxPartialView(context,controller);
		}else {
			// Requests with the same view instance id share a token, so their partial processing
			// runs one at a time; the finally block releases the token even when processing
			// throws.
			FacesServlet.SyncToken syncToken = acquireSyncToken(context,viewInstanceId);
			try {
				synchronized(syncToken){
					serviceAjaxPartialView(context,controller);
				}
			}finally{
				releaseSyncToken(context, viewInstanceId, syncToken);
			}
		}
    }
    
	private void serviceAjaxPartialView(final FacesContext context, final FacesController controller) {
		String viewId = controller.getViewId(context.getExternalContext().getRequest(), context.getExternalContext().getResponse());
		controller.restoreView(context, viewId);
		
		// When the partial lifecycle did not handle the request, a GET renders the restored view
		// and completes the response, while other methods fall back to the parent's full view
		// handling.
		if(!renderAjaxPartial(context)){
			HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getRequest();
			boolean isget = "GET".equalsIgnoreCase(request.getMethod());
			if(isget){
				UIViewRootEx viewRoot = (UIViewRootEx)context.getViewRoot();
				controller.render(context, viewRoot);
				context.responseComplete();
			}else{
				super.serviceView(context,controller);
			}
		}
	}
	
	protected boolean isAjaxPartialMode(FacesContext context) {
		return AjaxUtilEx.isAjaxPartialMode(context);
	}
	
	protected boolean renderAjaxPartial(FacesContext context) {
		return AjaxUtilEx.renderAjaxPartialLifecycle(context);
	}
	
	@Override
	protected boolean printThrowableExpression(PrintWriter writer,Throwable t) {
		// Returning true tells the caller the throwable has already been written.
		if(t instanceof InterpretException) {
			InterpretException iex = (InterpretException)t;
			JavaScriptInterpreter.encodeHtmlMessage(iex, writer);
			return true;
		}
		return super.printThrowableExpression(writer, t);
	}
    
	private long getMaxUpload() {
		FacesController controller = getFacesController();
		ApplicationEx application = controller.getApplication();
		return UploadUtilities.getFileUploadSizeLimit(application);
	}
	
	//
	// FileItemFactory for this servlet
	//
	private FileItemFactory _fileItemFactory;
	
	protected FileItemFactory getFileItemFactory() {
		// Built on first use and then reused; its repository is the directory chosen in init.
		if(_fileItemFactory==null) {
			// Init the factory
			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setRepository(_uploadDir);
			
			_fileItemFactory = factory;
		}
		return _fileItemFactory;
	}
	
	protected File getUploadDirectory() {
		FacesController controller = getFacesController();
		ApplicationEx application = controller.getApplication();
		Object value = application.getApplicationProperty("xsp.upload.directory", null);
		// Failures from mkdirs are ignored; the configured path is used only if it ends up a
		// directory, otherwise the default upload directory is created and returned.
		if(value!=null) {
			File f = new File(value.toString());
			// If we can create a valid directory, use it
			try {
				f.mkdirs();
			} catch(Exception ex) {}
			if(f.isDirectory()) {
				return f;
			}
		}
		
		// Else, use a default one
		SystemUtil.DEFAULT_UPLOADDIR.mkdirs();
		return SystemUtil.DEFAULT_UPLOADDIR;
	}
}
