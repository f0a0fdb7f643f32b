/*
 * Serves static web resources over HTTP with shared cache and compression handling for concrete
 * providers. A provider works out its expiration period once, when it is built, and nested
 * resource objects read it through getExpireTime. Each resource's write sends headers first, then
 * the body from writeData, then closes the response stream; the header step may end the request
 * early with a not-modified exception. The file-backed resource prefers a ready-made .gz sibling,
 * or else compresses on the fly when the client accepts gzip and shouldGZip allows it. getMimeType
 * maps a name's extension to a content type through a static table.
 */
package com.ibm.xsp.webapp.resources;

import com.ibm.commons.Platform;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.CountOutputStream;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.page.PageNotFoundException;
import com.ibm.xsp.page.PageNotModifiedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractResourceProvider implements ResourceProvider {
    
    public static final int MIN_GZIP_SIZE = 256;
    /**
     * Size threshold in bytes used by shouldGZip: content shorter than this, such as a 200-byte
     * file, is sent uncompressed.
     */
    public static final int GZIP_EXCLUDE = 256;
    
    /**
     * Field initializers run before the constructor body, so the provider-specific property has
     * already been read when the constructor checks for the -1 "not set" marker.
     */
    private long expireTime = readExpirationProp(getExpireProperty());
    /**
     * Fallback order is the provider property, then xsp.expires.global, then getDefaultExpireTime.
     * A negative setting such as "-5" gives -432000000 and is skipped like a missing one. "0" is
     * kept, and later makes writeHeaders send an Expires of -1.
     */
    public AbstractResourceProvider() {
        if(expireTime<0) {
            expireTime = readExpirationProp("xsp.expires.global");
            if(expireTime<0) {
                expireTime = getDefaultExpireTime();
            }
        }
    }
    // Read a number of days from a platform property and return it in milliseconds
    protected long readExpirationProp(String property) {
        // A null or empty property name, an unset property and a non-numeric value all give -1,
        // which callers treat as not configured.
        if(StringUtil.isNotEmpty(property)) {
            String prop = Platform.getInstance().getProperty(property);
            if(StringUtil.isNotEmpty(prop)) {
                try {
                    // Days are scaled by 86400000 ms per day, so "30" becomes 2592000000.
                    return Long.parseLong(prop)*86400000L;
                } catch(NumberFormatException ex) {
                    // Do not use this value
                }
            }
        }
        return -1L;
    }
    protected long getExpireTime() {
        return expireTime;
    }
    protected void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
    /**
     * Ten days, 864000000 ms, used when neither property gives a usable value.
     */
    protected long getDefaultExpireTime() {
        return 10*86400000L;
    }
    /**
     * Returning null makes readExpirationProp return -1, so the constructor goes straight to the
     * global property. Subclasses override this to name their own property.
     */
    protected String getExpireProperty() {
        return null;
    }
    
    /**
     * When false, writeHeaders neither checks If-Modified-Since nor sets Last-Modified or Expires;
     * it sets only the content type.
     */
    protected boolean isHttpCache() {
        return true;
    }
    /**
     * Subclasses check this before keeping a resource in their lookup map.
     */
    protected boolean shouldCacheResources() {
        return true;
    }
    
    
    /**
     * Base for one servable resource. Its mime type is fixed at construction from the resource
     * name, and the enclosing provider supplies the expiration and the caching switches.
     */
    protected abstract class AbstractResource implements Resource {
        protected String resourceName;
        protected String mimeType;
        
        protected AbstractResource(String resourceName) {
            this.resourceName = resourceName;
            // Derived once from resourceName; a null result means writeHeaders sets no
            // Content-Type.
            this.mimeType = findMimeType();
        }
        
        public String getResourceName() {
            return this.resourceName;
        }
        
        protected String findMimeType() {
            return getMimeType(resourceName);
        }
        
        
        /**
         * Must run before any body bytes, because headers cannot change once the response is
         * committed. Throwing PageNotModifiedException stops the request before the content type
         * or the body is written.
         */
        protected void writeHeaders(HttpServletRequest req, HttpServletResponse res) throws IOException {
            if(isHttpCache()){
                // Check the last modification date
                try {
                    // getDateHeader returns -1 when the header is absent and throws
                    // IllegalArgumentException when the value cannot be parsed as a date; both
                    // cases fall through to a full response.
                    long ifModifiedSince = req.getDateHeader("If-Modified-Since");
                    if(ifModifiedSince>0L) {
                        if(!isResourcesModifiedSince(ifModifiedSince)) {
                            throw new PageNotModifiedException(resourceName);
                        }
                    }
                } catch(IllegalArgumentException ex) {
                    // yes value is not on the right format anymore!
                }
            }
    
            // Set the mime type
            if(StringUtil.isNotEmpty(mimeType)){
                res.setContentType(mimeType);
            }
            
            // Set the expiration date 
            if(isHttpCache()){
                // Absolute expiry instant, or -1 when the expiration period is zero or negative.
                long expire = getResourcesExpireDate();
                if(expire>=0) {
                    // Set the modification date
                    long lm = getLastModificationDate();
                    // The base default of 0 suppresses Last-Modified; only resources that report a
                    // real timestamp emit it.
                    if(lm>0){
                        res.setDateHeader("Last-Modified", lm);
                    }
                    res.setDateHeader("Expires", expire);
                }else{
                    // Explicit request of no caching
                    res.setHeader("Expires", "-1"); // Do not cache this resource!    
                }
            }
        }
        
        // ==========================================================
        // Resource APIs
        // ==========================================================
        
        // Write the content of the resource to the servlet response
        @Override
        public void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Order matters: headers come first because they can end the request as not modified,
            // then the subclass body, then the stream is closed to finish the response.
            writeHeaders(req,res);
            writeData(req, res);
            res.getOutputStream().close();
        }
        protected abstract void writeData(HttpServletRequest req, HttpServletResponse res) throws IOException;
        
        
        /**
         * Returns true when the resource must be sent again.
         */
        protected boolean isResourcesModifiedSince(long ifModifiedSince) {
            long lastModifiedDate = getLastModificationDate();
            if(lastModifiedDate>=0L) {
                // HTTP dates carry whole seconds, so the timestamp is truncated before the
                // comparison. A last modification of 5750 ms becomes 5000: a client date of 5000
                // counts as not modified, while 4000 counts as modified. With the default
                // timestamp of 0, any positive client date counts as not modified.
                if(ifModifiedSince<lastModifiedDate/1000*1000){
                    return true;
                }
                return false;
            }
            // A negative timestamp means unknown, so the resource is always sent again.
            return true;
        }
        /**
         * Final, so every resource computes its expiry from getExpireTime in the same way.
         */
        protected final long getResourcesExpireDate() {
            long expireTime = getExpireTime();
            if(expireTime>0L) {
                // The current time is rounded down to a whole second before the period is added.
                // For example, 12345 ms plus ten days gives 12000 + 864000000 = 864012000.
                long currentTime = System.currentTimeMillis() / 1000 * 1000;
                return currentTime + expireTime;
            }
            return -1L;
        }
        
        // Get the last modification date
        protected long getLastModificationDate() {
            // 0 means unknown here; writeHeaders then omits Last-Modified.
            return 0L;
        }
        // Get the content length of the file if any or 0 if unknwown
        protected long getContentlength(boolean gzip) {
            return 0L;
        }
        // Get the expire date in milliseconds
        protected long getExpireTime() {
            // Delegates to the enclosing provider, so a provider that overrides getExpireTime
            // controls every resource it creates.
            return AbstractResourceProvider.this.getExpireTime();
        }
        // Does the browser accept gzip encoding
        protected boolean supportsGzip( HttpServletRequest request ) {
            String codecs = request.getHeader("Accept-Encoding");
            // A plain substring test: any Accept-Encoding value containing gzip, including x-gzip,
            // counts as support.
            if(codecs!=null && codecs.indexOf("gzip")>=0) {
                // This browser supports GZIP
                return true;
            }else{
                return false;
            }
        }
        // Should this resource be gzipped
        protected boolean shouldGZip(String resName, int filelen) {
            // When xsp.compress.mode is set to anything not starting with gzip, compression is off
            // for all resources; leaving the property unset leaves compression on.
            String mode = Platform.getInstance().getProperty("xsp.compress.mode");
            if(StringUtil.isNotEmpty(mode)) {
                if(!mode.startsWith("gzip")) {
                    return false;
                }
            }
            // A negative length means unknown and skips the size test; content of 0 to 255 bytes
            // is never compressed.
            if(filelen>=0 && filelen<GZIP_EXCLUDE) {
                return false;
            }
            // Do not compress gif, png etc...
            boolean excluded = resName.endsWith(".gif") || resName.endsWith(".jpeg") || resName.endsWith(".jpg")|| resName.endsWith(".png");
            // Already-compressed image formats are excluded. The suffix test is case-sensitive, so
            // a name ending in .PNG is not excluded.
            return !excluded;
        }
        
    }
    
    /**
     * Resource backed by a file on disk, optionally with a precompressed copy beside it.
     */
    protected class FileResource extends AbstractResource {
        protected File file;
        protected File gzipFile;
        /**
         * Compressed byte count sent as Content-Length; -1 means it has not been measured yet.
         */
        protected int gzipLength;
        protected boolean shouldGZip;
        
        protected FileResource(String resourceName, File file) {
            super(resourceName);
            this.file = file;
            if(this.file!=null) {
                // A sibling such as app.js.gz is sent as-is to gzip-capable clients. When that
                // sibling exists, on-the-fly compression is not enabled, so other clients get the
                // plain file.
                File gf = new File(file.getAbsolutePath()+".gz");
                if(gf.exists()) {
                    this.gzipFile = gf;
                    this.gzipLength = (int)gzipFile.length();
                }else if(shouldGZip(resourceName,(int)file.length())) {
                    // Whether to compress on the fly is decided once per resource, from the file
                    // size at construction time.
                    shouldGZip = true;
                    gzipLength = -1;
                }
            }
        }
        
        public File getFile() {
            return this.file;
        }
        public File getGZipFile() {
            return this.gzipFile;
        }
        
        @Override
        protected void writeData(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Return the file
            if(gzipFile!=null && gzipFile.exists()) {
                try {
                    // A failure while sending the .gz copy is printed, and control falls through
                    // to the path below that sends the original file.
                    if(supportsGzip(req)) {
                        res.setHeader("Content-Encoding", "gzip");
                        res.setContentLength(gzipLength);
                        loadFile(res.getOutputStream(),gzipFile);
                        return; // We're done!
                    }
                } catch(Exception ex) {
                    ex.printStackTrace(); // Should not happens
                }
            }
            if(file!=null && file.exists()) {
                try {
                    // Compressed output needs both client support and the decision made at
                    // construction.
                    if( supportsGzip(req) && shouldGZip ) {
                        res.setHeader("Content-Encoding", "gzip");
                        // The first compressed request compresses the file twice. The first pass
                        // goes into a byte counter to learn the exact Content-Length, which is
                        // kept in gzipLength for later requests; the second pass goes into the
                        // response.
                        if(gzipLength<0) {
                            // Compute the gzip length
                            CountOutputStream counter = new CountOutputStream();
                            GZIPOutputStream gzip = new GZIPOutputStream(counter);
                            loadFile(gzip,file);
                            gzip.finish();
                            gzipLength = (int)counter.getCount();
                        }
                        res.setContentLength(gzipLength);
                        GZIPOutputStream gzipOS = new GZIPOutputStream(res.getOutputStream());
                        loadFile(gzipOS,file);
                        // finish writes the gzip trailer without closing the servlet stream, which
                        // write closes afterwards.
                        gzipOS.finish();
                    }else {
                        // The plain path, also taken when a .gz sibling exists but the client does
                        // not accept gzip.
                        res.setContentLength((int)file.length());
                        // Send the uncompressed file content
                        loadFile(res.getOutputStream(),file);
                    }
                    return; // We're done!
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            // No file !?
            throw new PageNotFoundException(file.getName());
        }
        
        /**
         * The file stream is closed in every case; the output stream belongs to the caller and is
         * left open.
         */
        private void loadFile(OutputStream os, File file) throws IOException {
            FileInputStream fis = new FileInputStream(file);
            try {
                StreamUtil.copyStream(fis, os);
            } finally {
                StreamUtil.close(fis);
            }
        }
        
        // Get the last modification date
        @Override
        protected long getLastModificationDate() {
            // Rely on the file timestamp
            if(file!=null && file.exists()) {
                // The source file's timestamp takes precedence over the .gz copy's, so a
                // regenerated .gz does not change Last-Modified while the source exists.
                return file.lastModified();
            }
            if(gzipFile!=null && gzipFile.exists()) {
                return gzipFile.lastModified();
            }
            // Falls back to 0, meaning unknown.
            return super.getLastModificationDate();
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////
    // Mime types 
    //////////////////////////////////////////////////////////////////////////////
    
    public static String getMimeType(String resourceName) {
        String mimeType = null;
        String fileExt = null;
        if(resourceName!=null && !resourceName.equals("")) {
            int index = resourceName.lastIndexOf(".");
            // The extension includes its dot and is looked up case-sensitively. "js/app.min.js"
            // gives ".js" and text/javascript, a name starting with a dot such as ".css" gets no
            // type, and "App.CSS" matches nothing.
            if(index>0 && index<resourceName.length()) {
                fileExt = resourceName.substring(index,resourceName.length());
                mimeType = MIME_TYPES_MAP.get(fileExt);
            }
        }
        // Empty table values are reported as null, so callers only need to test for null.
        return mimeType!=null && !mimeType.equals("") ? mimeType : null;
    }
    
    // Standard resources mime type
    protected static final String XBL_FILE_EXT = ".xml";
    protected static final String XUL_FILE_EXT = ".xul";
    protected static final String CSS_FILE_EXT = ".css";
    protected static final String TXT_FILE_EXT = ".txt";
    protected static final String JS_FILE_EXT = ".js";
    protected static final String BMP_FILE_EXT = ".bmp";
    protected static final String GIF_FILE_EXT = ".gif";
    protected static final String PNG_FILE_EXT = ".png";
    protected static final String JPG_FILE_EXT = ".jpg";
    protected static final String JPEG_FILE_EXT = ".jpeg";
    protected static final String HTML_FILE_EXT = ".html";
    protected static final String HTM_FILE_EXT = ".htm";
    
    protected static final String WOFF_FILE_EXT = ".woff";
    protected static final String TTF_FILE_EXT = ".ttf";
    protected static final String SVG_FILE_EXT = ".svg";
    protected static final String EOT_FILE_EXT = ".eot";
    
    
    protected static final String XBL_MIME_TYPE = "text/xml; charset=UTF-8";
    protected static final String XUL_MIME_TYPE = "application/vnd.mozilla.xul+xml; charset=UTF-8";
    protected static final String CSS_MIME_TYPE = "text/css; charset=UTF-8";
    protected static final String TXT_MIME_TYPE = "text/plain; charset=UTF-8";
    protected static final String JS_MIME_TYPE = "text/javascript; charset=UTF-8";
    protected static final String BMP_MIME_TYPE = "image/bmp";
    protected static final String GIF_MIME_TYPE = "image/gif";
    protected static final String PNG_MIME_TYPE = "image/png";
    protected static final String JPEG_MIME_TYPE = "image/jpeg";
    protected static final String HTML_MIME_TYPE = "text/html; charset=UTF-8";
    
    /**
     * Font files, and .svg files as well, are served as a generic binary type.
     */
    protected static final String FONT_MIME_TYPE = "application/octet-stream";
    
    /**
     * Filled once by the static block and afterwards only read, through getMimeType.
     */
    private static final Map<String,String> MIME_TYPES_MAP = new HashMap<String,String>();
    static {
        MIME_TYPES_MAP.put(XBL_FILE_EXT, XBL_MIME_TYPE);
        MIME_TYPES_MAP.put(XUL_FILE_EXT, XUL_MIME_TYPE);
        MIME_TYPES_MAP.put(CSS_FILE_EXT, CSS_MIME_TYPE);
        MIME_TYPES_MAP.put(TXT_FILE_EXT, TXT_MIME_TYPE);
        MIME_TYPES_MAP.put(JS_FILE_EXT, JS_MIME_TYPE);
        MIME_TYPES_MAP.put(BMP_FILE_EXT, BMP_MIME_TYPE);
        MIME_TYPES_MAP.put(GIF_FILE_EXT, GIF_MIME_TYPE);
        MIME_TYPES_MAP.put(PNG_FILE_EXT, PNG_MIME_TYPE);
        MIME_TYPES_MAP.put(JPG_FILE_EXT, JPEG_MIME_TYPE);
        MIME_TYPES_MAP.put(JPEG_FILE_EXT, JPEG_MIME_TYPE);
        MIME_TYPES_MAP.put(HTML_FILE_EXT, HTML_MIME_TYPE);
        MIME_TYPES_MAP.put(HTM_FILE_EXT, HTML_MIME_TYPE);
        
        MIME_TYPES_MAP.put(WOFF_FILE_EXT, FONT_MIME_TYPE);
        MIME_TYPES_MAP.put(TTF_FILE_EXT, FONT_MIME_TYPE);
        MIME_TYPES_MAP.put(SVG_FILE_EXT, FONT_MIME_TYPE);
        MIME_TYPES_MAP.put(EOT_FILE_EXT, FONT_MIME_TYPE);
    }
}
