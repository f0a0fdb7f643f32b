/*
 * Serves minified, aggregated Dojo module and CSS responses for request URIs under "/.mini/".
 * getResource wraps such a URI in a MinifiedResource. When that resource is written, the URI is
 * parsed for an optional library version and a module path. The matching dependency list then
 * writes its minified content into an in-memory buffer, gzip-compressed when the request allows
 * it, and the buffer is sent with its exact length.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.util.io.ByteStreamCache;
import com.ibm.commons.util.profiler.Profiler;
import com.ibm.commons.util.profiler.ProfilerAggregator;
import com.ibm.commons.util.profiler.ProfilerType;
import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.context.DojoLibraryFactory;
import com.ibm.xsp.webapp.resources.AbstractResourceProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MinifierResourceProvider extends AbstractResourceProvider {

    private static final ProfilerType profilerAggregator = new ProfilerType("XSP: Generate aggregated resources");

    public static final String CONTEXT_PATH     = "/.mini/";
    public static final String CONTEXT_PATH_DOJO= CONTEXT_PATH+"dojo";
    public static final String CONTEXT_PATH_CSS = CONTEXT_PATH+"css";
    public static final String CONTEXT_PATH_JS  = CONTEXT_PATH+"js/";
    
    /**
     * URL_PREFIX ends with CONTEXT_PATH, so these URLs end with the same "/.mini/dojo" and
     * "/.mini/css" prefixes that writeListToStream parses.
     */
    public static final String URL_PREFIX= "/xsp/.ibmxspres"+CONTEXT_PATH;
    public static final String URL_DOJO  = URL_PREFIX+"dojo";
    public static final String URL_CSS   = URL_PREFIX+"css";
    public static final String URL_JS    = URL_PREFIX+"js"   ;
    
	public class MinifiedResource extends AbstractResourceProvider.AbstractResource {
		
		private String uri;

        public MinifiedResource(String uri) {
            super(uri);
            this.uri = uri;
        }
		
        @Override
        protected void writeData(HttpServletRequest request,HttpServletResponse response) throws IOException {
        	boolean gzip = supportsGzip(request);            
   	        // Both branches do the same write; the profiled one times it and ends the block in
   	        // finally, even if writing throws.
   	        if(Profiler.isEnabled()) {
   	            ProfilerAggregator agg = Profiler.startProfileBlock(profilerAggregator,"");
   	            long startTime = Profiler.getCurrentTime();
   	            try {
   	            	writeResource(request, response, gzip);
   	            } finally {
   	                Profiler.endProfileBlock(agg,startTime);
   	            }
   	        } else {
		        writeResource(request,response,gzip);
   	        }
        }

        protected void writeResource(HttpServletRequest request, HttpServletResponse response, boolean gzip) throws IOException {
        	// The whole body is built in memory first so that Content-Length can be set to its
        	// final size, which with gzip is the compressed size. The encoding header is set
        	// before any byte reaches the response.
        	ByteStreamCache byteStream = new ByteStreamCache(16384);
            OutputStream os = byteStream.getOutputStream();
            if(gzip) {
            	response.setHeader("Content-Encoding","gzip");
            	GZIPOutputStream gz = new GZIPOutputStream(os);
            	writeListToStream(gz);
            	// finish writes the gzip trailer without closing the buffer, whose length must be
            	// complete before it is read.
            	gz.finish();
            } else {
            	writeListToStream(os);
            }
            os.flush();
            
            // Transfer the resource
            response.setContentLength((int)byteStream.getLength());
            byteStream.copyTo(response.getOutputStream());
        }
        
        protected void writeListToStream(OutputStream os) throws IOException {
            ResourceFactory factory = ResourceFactory.get();
		    if(uri.startsWith(CONTEXT_PATH_DOJO)) {
			    // "/.mini/dojo" is 11 characters long, so a '-' at index 11 marks a versioned URI.
			    // Example: "/.mini/dojo-X/a/b.js" gives version "X" (from index 12 up to the next
			    // '/') and path "a/b" once ".js" is cut. Otherwise the character at index 11,
			    // normally '/', is skipped and the default library is used. An unknown version
			    // writes nothing, giving an empty body.
			    if(uri.charAt(11)=='-') {
			    	int pos = uri.indexOf('/',12);
		    	    String version = uri.substring(12,pos);
	        	    DojoLibrary dojoLibrary = DojoLibraryFactory.getDojoLibrary(version);
	        	    if(dojoLibrary!=null) {
		    	    	String path = uri.substring(pos+1,uri.length()-3); // remove the ".js" 
	        		    DojoDependencyList dojoModules = DojoDependencyList.createFromUrl(factory,path,dojoLibrary);
		        	    dojoModules.writeMinifiedContent(os);
	        	    }
			    } else {
	        	    DojoLibrary dojoLibrary = DojoLibraryFactory.getDefaultLibrary(false);
		    	    String path = uri.substring(12,uri.length()-3); // remove the ".js" 
	        	    DojoDependencyList dojoModules = DojoDependencyList.createFromUrl(factory,path,dojoLibrary);
	        	    dojoModules.writeMinifiedContent(os);
			    }
		    } else
		    if(uri.startsWith(CONTEXT_PATH_CSS)) {
			    // Same scheme for "/.mini/css", which is 10 characters: the '-' is looked for at
			    // index 10, the version starts at 11, and the 4 characters of ".css" are cut.
			    if(uri.charAt(10)=='-') {
			    	int pos = uri.indexOf('/',11);
		    	    String version = uri.substring(11,pos);
	        	    DojoLibrary dojoLibrary = DojoLibraryFactory.getDojoLibrary(version);
	        	    if(dojoLibrary!=null) {
		    	    	String path = uri.substring(pos+1,uri.length()-4); // remove the ".css" 
	        		    CSSDependencyList cssFiles = CSSDependencyList.createFromUrl(factory,path,dojoLibrary);
		        	    cssFiles.writeMinifiedContent(os);
	        	    }
			    } else {
	        	    DojoLibrary dojoLibrary = DojoLibraryFactory.getDefaultLibrary(false);
		    	    String path = uri.substring(11,uri.length()-4); // remove the ".css" 
	        	    CSSDependencyList cssFiles = CSSDependencyList.createFromUrl(factory,path,dojoLibrary);
	        	    cssFiles.writeMinifiedContent(os);
			    }
		    } else
		    if(uri.startsWith(CONTEXT_PATH_JS)) {
			    // Nothing is written for plain JS resources
		    }
        }
        
    }

	@Override
	protected String getExpireProperty() {
		return "xsp.expires.mini";
	}

    @Override
    public com.ibm.xsp.webapp.resources.Resource getResource(HttpServletRequest request, String uri) {
    	// Any URI under "/.mini/" gets a resource, even one matching neither dojo nor css, whose
    	// body is then empty; other URIs get null.
    	if(uri.startsWith(CONTEXT_PATH)) {
    		return new MinifiedResource(uri); 
    	}
    	return null;
    }
}
