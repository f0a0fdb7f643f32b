/*
 * Serves files from Dojo libraries addressed by paths under /dojoroot, choosing the library from
 * the path segment that follows the prefix. getResource parses the path and reuses a DojoResource
 * from a shared map keyed by the full request path, or builds a new one. A resource enters the map
 * only from write, once its library stream has opened. write sends headers, then the body with
 * optional gzip, measuring sizes on the first request and reusing them afterwards. Expiration
 * comes from this class's own field, which overrides the base getExpireTime.
 */
package com.ibm.xsp.webapp.resources;

import com.ibm.commons.Platform;
import com.ibm.commons.util.NotImplementedException;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.ByteStreamCache;
import com.ibm.commons.util.io.CountOutputStream;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.context.BundleDojoLibrary;
import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.context.DojoLibraryFactory;
import com.ibm.xsp.page.PageNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DojoLibResourceProvider extends AbstractResourceProvider {
    
    private HashMap<String,DojoResource> resources = new HashMap<String,DojoResource>();
    private String prefix = "/dojoroot";
    private long expireTime;
    
    public DojoLibResourceProvider() {
        // Default expiration value set to one year!
        String val = Platform.getInstance().getProperty("xsp.expires.global");
        // Defaults to 365 days, 31536000000 ms. It is replaced by xsp.expires.global days when
        // that value parses as an integer, so "30" gives 2592000000. Unlike the base class, a
        // negative value is used as given, which makes resources send Expires -1.
        expireTime = 365 * 86400000L;
        if (StringUtil.isNotEmpty(val)) {
            try {
                expireTime = Integer.parseInt(val)*86400000L;
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
    }
    
    /**
     * Resources read their expiry through the base getExpireTime call, which dispatches here, so
     * this provider never uses the value the base constructor worked out.
     */
    @Override
    protected long getExpireTime() {
        return expireTime;
    }

    protected class DojoResource extends AbstractResource {
        DojoLibrary dojoLibrary;
        String path;
        /**
         * Both lengths start at -1. A fileLength of -1 means not yet measured, and gzipLength
         * stays -1 when the file is not to be compressed.
         */
        int fileLength;
        int gzipLength;
        String mimeType;

        protected DojoResource( DojoLibrary dojoLibrary, String resourceName, String path ) {
            super(resourceName);
            this.dojoLibrary = dojoLibrary;
            this.path = path;
            this.fileLength = -1;
            this.gzipLength = -1;
            this.mimeType = getMimeType(resourceName);
        }
        
        @Override
        public void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Replaces the base write so that the library stream is opened first; a missing file
            // raises PageNotFoundException before any header is set.
            InputStream is = null;
            try {
                is = dojoLibrary.getFileInputStream(path);
                if (is == null) {
                    throw new PageNotFoundException(path);
                }
                // The resource is cached only after its stream opened successfully, so paths that
                // don't exist are never kept. Access to the map is synchronized, because concurrent
                // requests may reach this.
                synchronized(resources) {
                    // The identity test skips storing again the same object that is already under
                    // this key.
                    if(shouldCacheResources() && resources.get(resourceName)!=this) {
                        resources.put(resourceName,this);
                    }
                }
                
                // Headers may throw the not-modified exception; the finally block still closes the
                // library stream.
                writeHeaders(req,res);
                writeResource(req, res, is);
                
                res.getOutputStream().close();
            } finally {
                StreamUtil.close(is);
                is = null;
            }
        }
        /**
         * Never called, because write is overridden and writes the body itself.
         */
        @Override
        protected void writeData(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // The data is written directly by write()
            throw new NotImplementedException();
        }
        
        protected void writeResource(HttpServletRequest req, HttpServletResponse res, InputStream filestream ) throws IOException {
            try {
                ByteStreamCache cache = null;
                // On the first request the whole stream is buffered to learn its length, the
                // buffer is compressed into a byte counter to learn the gzip length, and the body
                // is then served from the buffer. Later requests reuse both lengths and stream
                // directly from the newly opened library stream.
                if(fileLength<0) {
                    cache = new ByteStreamCache();
                    cache.copyFrom(filestream);
                    fileLength = (int)cache.getLength();
                    
                    // Test if we should gzip the file
                    if(shouldGZip(resourceName, fileLength)) {
                        CountOutputStream counter = new CountOutputStream();
                        GZIPOutputStream gzipOS = new GZIPOutputStream(counter);
                        StreamUtil.copyStream( cache.getInputStream(), gzipOS);
                        gzipOS.finish();
                        gzipLength = (int)counter.getCount();
                    }
                }
                // Write the file
                if(supportsGzip(req) && gzipLength>=0) {
                    res.setHeader("Content-Encoding", "gzip");
                    res.setContentLength(gzipLength);
                    GZIPOutputStream gzipOS = new GZIPOutputStream(res.getOutputStream());
                    StreamUtil.copyStream(cache!=null?cache.getInputStream():filestream, gzipOS);
                    gzipOS.finish();
                } else {
                    res.setContentLength(fileLength);
                    StreamUtil.copyStream(cache!=null?cache.getInputStream():filestream, res.getOutputStream());
                }
            } catch(Exception ex) {
                // Any failure, including I/O errors, is wrapped in FacesExceptionEx.
                throw new FacesExceptionEx(ex);
            }
        }

        @Override
        protected long getLastModificationDate() {
            // For a bundle-backed library, every file reports the bundle's timestamp.
            if(dojoLibrary instanceof BundleDojoLibrary) {
                return ((BundleDojoLibrary)dojoLibrary).getBundle().getLastModified();
            }
            return dojoLibrary.getLastModified(path);
        }
    }
    

    @Override
    public Resource getResource(HttpServletRequest req, String originalPath) {
        if(originalPath.startsWith(prefix)) {
            // URL = {path of this servlet} + "/dojoroot/{dojoLibName}/{resourcePath}"
            DojoResource r;
            synchronized(resources) {
                // Looked up by the full request path, which is also the key that write stores the
                // resource under.
                r = resources.get(originalPath);
            }
            if(r==null) {
                String dojoLibraryName = null;
                
                int s = -1;
                int len = prefix.length();
                if(originalPath.length()==len) {
                    return null; // error 404
                }
                // Path forms: "/dojoroot/dojo/dojo.js" passes a null library name and the path
                // "dojo/dojo.js". "/dojoroot-custom/dojo.js" gives library "custom" and path
                // "dojo.js". "/dojoroot-u/x.js" keeps "-u" as the name, and "/dojoroot-/x.js"
                // gives a null name.
                char next = originalPath.charAt(len);
                if('/'==next) {
                    s = len;                
                } else if ('-'==next) {
                    s = originalPath.indexOf('/',len);
                    if(s<0) {
                        return null; // Should be dojoroot/{dojoLibName}/
                    }
                    String libname = originalPath.substring(prefix.length(), s);
                    if(libname.equals("-u")) {
                        dojoLibraryName = "-u";
                    }else if(libname.length()>1) {
                        dojoLibraryName = libname.substring(1);
                    }
                }else{
                    return null; // Should be /dojoroot/  or /dojoroot/-u or /dojoroot/-{dojoLibName}
                }
                
                // At least one character must follow the slash, so "/dojoroot/" (length 10, which
                // is less than s+2 = 11) is rejected.
                if(originalPath.length()<s+2) {
                    return null; // expect a file name here
                }
                
                DojoLibrary dojoLibrary = DojoLibraryFactory.getDojoLibrary(dojoLibraryName);
                // When the factory returns null for the name, null is returned, the same as for a
                // malformed path.
                if(dojoLibrary!=null) {
                    String path = originalPath.substring(s+1);
                    r = new DojoResource(dojoLibrary, originalPath, path);
                }
            }
            return r;
        }
        return null;
    }    
}
