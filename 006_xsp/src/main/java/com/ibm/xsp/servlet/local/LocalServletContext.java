/*
 * Emulates a servlet context so the faces runtime can run without a container. Resource lookups
 * take one of two routes. Paths that start with a resource prefix lose the prefix and are resolved
 * on the class path. Other paths are tried as files under a root directory and then as absolute
 * URLs. Init parameters come from the caller, attributes live in a private table, logging goes to
 * the core trace logger, and most other container operations throw. When trace debugging is on,
 * the constructor prints class-loader and faces-config diagnostics.
 */
package com.ibm.xsp.servlet.local;

import com.ibm.commons.Platform;
import com.ibm.commons.util.NotImplementedException;
import com.ibm.xsp.controller.FacesController;
import com.ibm.xsp.core.CoreLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import javax.faces.FacesException;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.eclipse.core.runtime.FileLocator;

/**
 * Local implementation of a ServletContext object.
 * 
 */
public class LocalServletContext implements ServletContext {

	private static final String CONTEXT_NAME = "Faces Servlet Emulation Context";

	/**
	 * getResource matches this only at the start of a path, while the response's encodeURL matches
	 * it anywhere in a URL.
	 */
	public static final String XSP_RESOURCE_PREFIX = "/.ibmxspres/";
	/**
	 * This prefix has no slashes, so getResource matches only paths that begin with it directly.
	 */
	public static final String JWL_RESOURCE_PREFIX = ".ibmjsfres";

	private File        _fileSystem;
    private FacesController   _facesController;
    private LocalSessionHolder _sessionHolder;
    private Hashtable         _initParameters;
    private Hashtable         _attributes;
    
    public LocalServletContext(File fileSystem, Hashtable initParameters) throws FacesException, IllegalAccessException {       
        _fileSystem = fileSystem;
        _sessionHolder = new LocalSessionHolder();
        // The table is stored by reference, so later changes the caller makes to it show up in
        // getInitParameter.
        _initParameters = initParameters;
        _attributes = new Hashtable();
        // Diagnostics run only when trace debugging is enabled, so normal construction does no
        // class-path scanning.
        if(CoreLogger.get().isTraceDebugEnabled()) {
        	diagnostics();
        }
    }

	public String getContextPath() {
		// Servlet 2.5 - not implemented
		throw new NotImplementedException("Servlet 2.5 - not implemented");
	}

    public LocalSessionHolder getSessionHolder() {
        return _sessionHolder;
    }

    public FacesController getFacesController() {
        return _facesController;
    }
        
    public void destroy() {
    }
    
    public ServletContext getContext(String uripath) {
        throw new UnsupportedOperationException();
    }
    
    public int getMajorVersion() {
        throw new UnsupportedOperationException();
    }

    public int getMinorVersion() {
        throw new UnsupportedOperationException();    
    }
    
    public String getMimeType(String file) {
        throw new UnsupportedOperationException();
    }

    public Set getResourcePaths(String path) {
        throw new UnsupportedOperationException();
    }

    public URL getResource(String path) throws MalformedURLException {
        
    	// Prefix hits go straight to the class loader with the prefix removed;
    	// "/.ibmxspres/dojo/dojo.js" looks up "dojo/dojo.js", and no file or URL fallback is
    	// tried.
    	if(path.startsWith(XSP_RESOURCE_PREFIX)) {
        	return getLocalResource(path.substring(XSP_RESOURCE_PREFIX.length()));
        }
    	if(path.startsWith(JWL_RESOURCE_PREFIX)) {
        	return getLocalResource(path.substring(JWL_RESOURCE_PREFIX.length()));
        }

        URL url = null;
        
        //  search the file system
        // replace / by the system dependent file separator 
        String filePath = path.replace('/',File.separatorChar);
        try {
            // strip a leading separator
            if(filePath.charAt(0)==File.separatorChar) {
                // The path is made relative, so "/WEB-INF/x.xml" maps to WEB-INF/x.xml under the
                // root.
                filePath = filePath.substring(1);
            }
            // create the file object
            File file = new File(_fileSystem,filePath);
            // A missing file gives null rather than an error, so the URL fallback below runs.
            url = file.exists() ? file.toURL() : null;
        } catch(Exception ex) {
            // Any failure here, including an empty path where charAt(0) throws, is reported as a
            // MalformedURLException carrying the original message.
            throw new MalformedURLException(ex.getMessage());
        }
        
        // otherwise try the path as a URL
        if(url==null) {
            // Lets absolute URLs such as "file:" or "http:" forms through; text that is neither an
            // existing file nor a valid URL gives null.
            try {
                url = new URL(path);
            } catch(MalformedURLException ex) {
                url = null;
            }
        }
        
        return url;
    }
    
    public InputStream getResourceAsStream(String path) {
        // Returns null both when the resource is not found and when it cannot be opened.
        try {
            URL url = getResource(path);
            return url==null ? null : url.openStream();
        } catch(MalformedURLException ex) {
        } catch(IOException ex) {
        }
        return null;
    }
       
    public RequestDispatcher getRequestDispatcher(String uripath) {
        throw new UnsupportedOperationException();
    }
    
    public RequestDispatcher getNamedDispatcher(String name) {
        throw new UnsupportedOperationException();
    }

    public Servlet getServlet(String name) throws ServletException {
        throw new UnsupportedOperationException();
    }
    
    public Enumeration getServlets() {
        throw new UnsupportedOperationException();
    }
    
    public Enumeration getServletNames() {
        throw new UnsupportedOperationException();
    }
    
    public void log(String msg) {
        CoreLogger.get().traceDebugp(this, "log", msg);
    }

    public void log(Exception ex,String msg) {   
        CoreLogger.get().traceDebugp(this, "log", msg, ex);
    }

    public void log(String msg,Throwable th) {        
        CoreLogger.get().traceDebugp(this, "log", msg, th);
    }
    
    public String getRealPath(String path) {
        // Joins the path to the root without checking that it exists.
        File file = new File(_fileSystem,path);
        return file.getAbsolutePath();
    }

    public String getServerInfo() {
        throw new UnsupportedOperationException();
    }

    public String getInitParameter(String name) {
        return (String)_initParameters.get(name);
    }
    
    public Enumeration getInitParameterNames() {
        return _initParameters.keys();
    }

    public Object getAttribute(String name) {
        return _attributes.get(name);
    }
    
    public Enumeration getAttributeNames() {
        return _attributes.keys();
    }
    
    public void setAttribute(String name,Object value) {
        // The table is a Hashtable, so a null name or value throws NullPointerException rather
        // than removing the attribute.
        _attributes.put(name,value);
    }
    
    public void removeAttribute(String name) {
        _attributes.remove(name);
    }
    
    public String getServletContextName() {
        return CONTEXT_NAME;
    }

    
    
    // Diagnostics
    
    private void diagnostics() {
		try {
			PrintStream os = Platform.getInstance().getOutputStream();
			os.println("-- DIAGNOSTICS ----------------------------------------------------------------");
			ClassLoader ccl = Thread.currentThread().getContextClassLoader();
			os.println(ccl);
			if(ccl==null) {
				ccl = getClass().getClassLoader();
			}
			ClassLoader jarClassLoader = null;

			URL url = ccl.getResource("com/sun/faces/jsf-ri-config.xml");
			os.println(url);

			os.println("javax.faces.CONFIG_FILES: ");
			// The comma-separated list of config files is printed one entry per line.
			String configFiles = (String)_initParameters.get("javax.faces.CONFIG_FILES");
			if(configFiles!=null) {
				StringTokenizer t = new StringTokenizer(configFiles,",");
				while(t.hasMoreTokens()) {
					String rsc = t.nextToken();
					os.println("          "+rsc);
				}

				// The jsf-ri-config.xml location found above is resolved and printed only when
				// that parameter is set.
				os.println(FileLocator.resolve(url));
			}
			
			// Lists each META-INF/faces-config.xml on the class path with its resolved location;
			// WEB-INF copies are printed unresolved.
			for(Enumeration e=ccl.getResources("META-INF/faces-config.xml"); e.hasMoreElements(); ) {
				URL u = (URL)e.nextElement();
				os.println(u);
				os.println(FileLocator.resolve(u));
			}
			for(Enumeration e=ccl.getResources("WEB-INF/faces-config.xml"); e.hasMoreElements(); ) {
				Object u = e.nextElement();
				os.println(u);
			}
			os.println("-------------------------------------------------------------------------------");
		} catch (Exception e) {
			// A failure stops the rest of the printout and is traced instead of propagating, so
			// construction still succeeds.
			if(CoreLogger.get().isTraceDebugEnabled()) {
				CoreLogger.get().traceDebugp(this, "diagnostics", e, e.getLocalizedMessage());
			}
		} 
    }
    
    // Protected
    
    protected URL getLocalResource(String path) throws MalformedURLException {
    	// Uses the thread's context loader, or this class's loader when there is none; the result
    	// is null when the resource is absent.
    	ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    	if(classLoader==null) {
    		classLoader = this.getClass().getClassLoader();
    	}
    	return classLoader.getResource(path);
    }
}
