/*
 * Serves resources loaded through a class loader for request paths under an optional prefix.
 * getResource strips the prefix and returns a JavaResource already in the map. Otherwise it asks
 * getResourcePath for the class-loader name and registers a new resource through addResource. The
 * base write sends headers and then calls writeData, which opens the class-loader stream, measures
 * and compresses the content on the first request, and reuses those lengths afterwards.
 */
package com.ibm.xsp.webapp.resources;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.ByteStreamCache;
import com.ibm.commons.util.io.CountOutputStream;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.page.PageNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JavaResourceProvider extends AbstractResourceProvider {
    
    private HashMap<String,JavaResource> resources = new HashMap<String,JavaResource>();
    private String prefix;
    private long expireTime;
    
    public JavaResourceProvider(String prefix) {
        // The prefix is normalized to start and end with a slash, so "xsp/res" and "/xsp/res" both
        // become "/xsp/res/". A null or empty prefix stays null, which accepts every path.
        this.prefix = StringUtil.isEmpty(prefix) ? null : prefix+"/";
        if(this.prefix!=null && !this.prefix.startsWith("/")) {
            this.prefix = "/"+this.prefix;
        }
        
        // Default expiration value set to one year!
        String val = Platform.getInstance().getProperty("xsp.expires.global");
        // One year by default, replaced by xsp.expires.global days when that value parses as an
        // integer.
        expireTime = 365 * 86400000L;
        if (StringUtil.isNotEmpty(val)) {
            try {
                expireTime = Integer.parseInt(val)*86400000L;
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
    }
    // Get the classloader to be used to load the resources
    protected ClassLoader getResourcesClassLoader() {
        // The calling thread's context class loader; writeData falls back to the resource class's
        // own loader when this is null.
        return Thread.currentThread().getContextClassLoader();
    }

    
    /**
     * Overrides the base value, so every JavaResource uses this provider's expiry.
     */
    @Override
    protected long getExpireTime() {
        return expireTime;
    }
    

    protected class JavaResource extends AbstractResource {
        String fileName;
        /**
         * -1 until the first write measures the content; gzipLength stays -1 when compression is
         * not chosen.
         */
        int fileLength;
        int gzipLength;
        String mimeType;

        protected JavaResource( String resourceName, String fileName ) {
            super(resourceName);
            this.fileName = fileName;
            this.fileLength = -1;
            this.gzipLength = -1;
            this.mimeType = getMimeType(resourceName);
        }
        
        protected ClassLoader getResourcesClassLoader() {
            return JavaResourceProvider.this.getResourcesClassLoader();
        }
        
        @Override
        public void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
            super.write(req, res);
        }

        @Override
        protected void writeData(HttpServletRequest req, HttpServletResponse res) throws IOException {
            try {
                ClassLoader cl = getResourcesClassLoader();
                if(cl==null) {
                    cl = getClass().getClassLoader();
                }
                // A name the loader cannot find becomes PageNotFoundException, which is rethrown
                // unwrapped below so it stays distinct from other failures.
                InputStream is = cl.getResourceAsStream(fileName);
                if(is==null) {
                    throw new PageNotFoundException(fileName);
                }
                try {
                    ByteStreamCache cache = null;
                    // The first request buffers the stream to learn its length and compresses the
                    // buffer into a byte counter to get the gzip length. Later requests stream
                    // straight from the class loader using the stored lengths.
                    if(fileLength<0) {
                        cache = new ByteStreamCache();
                        cache.copyFrom(is);
                        fileLength = (int)cache.getLength();
                        
                        // Test if we should gzip the file
                        if(shouldGZip(fileName, fileLength)) {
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
                        StreamUtil.copyStream(cache!=null?cache.getInputStream():is, gzipOS);
                        gzipOS.finish();
                    } else {
                        res.setContentLength(fileLength);
                        StreamUtil.copyStream(cache!=null?cache.getInputStream():is, res.getOutputStream());
                    }
                }finally {
                    is.close();
                }
            } catch(PageNotFoundException ex) {
                throw ex;
            } catch(Exception ex) {
                throw new FacesExceptionEx(ex);
            }
        }
    }
    
    /**
     * Synchronized, so registrations from concurrent requests happen one at a time. Each call
     * creates a new object, which replaces any earlier one under the same name when caching is on.
     */
    public synchronized JavaResource addResource(String resourceName, String fileName) {
        JavaResource r = new JavaResource(resourceName,fileName);
        if(shouldCacheResources()) {
            resources.put(resourceName,r);
        }
        return r;
    }
    
    // Path has format prefix/path or prefix//path
    @Override
    public Resource getResource(HttpServletRequest req, String path) {
        String filePath = null;
        // With prefix "/a/", the path "/a/x.js" becomes the key "x.js". A path starting with
        // "//a/" also matches, and exactly prefix.length() characters are removed in both cases.
        if(prefix==null || path.startsWith(prefix) || path.startsWith("/"+prefix)) { // Try with one or two slashes...
            if(prefix!=null) {
                path = path.substring(prefix.length());
            }
            Resource r = resources.get(path);
            if(r!=null) {
                return r;
            }
            // A path not yet registered is mapped to a class-loader name; a null or empty result
            // leaves r null, so null is returned.
            filePath = getResourcePath(req, path);
            if(StringUtil.isNotEmpty(filePath)) {
                r = addResource(path, filePath);
            }
            return r;
        }
        return null;
    }
    protected String getResourcePath(HttpServletRequest req, String path) {
        // Returns null, so this class by itself resolves no new paths and finds only resources
        // added through addResource.
        return null;
    }
}
