/*
 * Rebases relative url(...) and quoted @import references inside a CSS resource so they stay valid
 * against the directory part of the resource's name, and caches the rewritten bytes. The first
 * getMinifiedInputStream call runs loadBytes under the object lock: the raw stream is read into a
 * CSSBuffer, process scans it for both tokens, and each reference found is passed through
 * composeUrl and spliced back with replace. The result is stored once as a CacheManager entry, so
 * the locale given on that first call decides the content every later call returns.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.context.DojoLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * CSS resource.
 */
public abstract class CSSResource extends Resource {
    
    /**
     * Directory part of the name, including its last '/', or empty when the name has no '/';
     * computed once and read by composeUrl.
     */
    private String urlPrefix;
    /**
     * Null until loadBytes has run; set once, after which every call reads from this entry.
     */
    private CacheManager.Entry minifiedBytes;

    public CSSResource(DojoLibrary dojoLibrary, String name) {
        super(dojoLibrary,name);
        // Computed after super so getName already returns the name; with "styles/base/site.css"
        // the prefix is "styles/base/".
        this.urlPrefix = calculateUrlPrefix();
    }

    protected String calculateUrlPrefix() {
        String name = getName();
        int pos = name.lastIndexOf('/');
        return (pos>=0) ? getName().substring(0, pos+1) : "";
    }
    
    // Rebase relative urls if any
    public String composeUrl(String path) {
        // The path must be non-empty, since charAt(0) throws otherwise. A path with a leading '/'
        // is returned as is, and so is one that starts with a scheme such as "http:" or "data:".
        if(path.charAt(0)=='/') {
            return path;
        }
        int colon = path.indexOf(':');
        int slash = path.indexOf('/');
        // A colon before any slash marks a scheme: "data:image/png" returns unchanged, while
        // "img/a:b.png" has its slash first and is rebased.
        if(colon>0 && (slash<0 || colon<slash)) {
            return path;
        }
        String prefix = urlPrefix;
        // Each pass consumes one leading "./" or "../", and a "../" drops the last directory of
        // the prefix. With prefix "a/b/c/" and "../../x.png" the passes give "a/b/" then "a/", and
        // the result is "a/x.png".
        while(StringUtil.isNotEmpty(prefix)) {
            if(path.startsWith("./")) {
                path = path.substring(2);
            }else
            if(path.startsWith("../")) {
                int pos = prefix.lastIndexOf('/',prefix.length()-2);
                // A prefix with a single directory such as "a/" has no earlier '/', so the loop
                // stops and the remaining "../" is kept, giving "a/../x.png".
                if(pos<0) {
                    break;
                }
                prefix = prefix.substring(0, pos+1);
                path = path.substring(3);
            }else{
                break;
            }
        }
        // With an empty prefix the loop never runs, so even a leading "./" is kept.
        if(StringUtil.isNotEmpty(prefix)) {
            return prefix+path;
        }
        return path;
    }

    /**
     * Dependency names are resolved as CSS resources of this resource's Dojo library.
     */
    @Override
    protected Resource loadResource(ResourceFactory factory, String name) throws IOException {
        return factory.getCSSResource(name, getDojoLibrary());
    }

    @Override
    protected List<String> calculateDirectDependencies() throws IOException {
        return null;
    }

    @Override
    protected List<String> calculateProvidedList() throws IOException {
        return null;
    }

    @Override
    public InputStream getMinifiedInputStream(String locale) throws IOException {
        // The outer test skips the lock once the entry exists; the inner test stops a thread that
        // waited on the lock from processing a second time. Each call gets a new stream from the
        // entry.
        if(minifiedBytes==null) {
            synchronized(this) {
                if(minifiedBytes==null) {
                    loadBytes(locale);
                }
            }
        }
        return minifiedBytes.getInputStream();
    }

    private void loadBytes(String locale) throws IOException {
        CSSBuffer cssBuffer = new CSSBuffer();

        // general case for regular css files
        InputStream is = getInputStream(locale);
        // A null stream leaves the buffer empty, so an empty entry is cached and the source is not
        // read again.
        if(is!=null) {
            try {            
                cssBuffer.read(is);
                cssBuffer.process();
            }finally{
                // If read or process throws, the stream is still closed and nothing is cached, so
                // minifiedBytes stays null and the next call tries again.
                StreamUtil.close(is);
            }
        }
        
        minifiedBytes = CacheManager.get().createEntry(getDebugFileName(locale), cssBuffer.toBytes());
    }
    
    /**
     * Rewrites references in place on the inherited buffer and count; read must have filled the
     * buffer before process runs.
     */
    protected final class CSSBuffer extends ByteBuffer {
        
        /**
         * Scan position shared by process and the two parsers, which leave it where their parse
         * stopped.
         */
        int ptr;
        
        public CSSBuffer() {
        }
        
        public void process() {
            // The byte before a token is read as buffer[ptr-4] after the three-byte advance, so
            // starting at 1 makes the first such check read index 0.
            ptr = 1;
            // Search for all url(xxx) / @import ... and rebase them
            // In order to support rebasing, we need the source file name in the resource loading.
            while(ptr<count-3) {
                if(buffer[ptr]=='u' && buffer[ptr+1]=='r'  && buffer[ptr+2]=='l') {
                    ptr+=3;
                    byte before = buffer[ptr-4];
                    // The byte before the token must be a blank, '.' or ':', so "background:url("
                    // matches while a longer word ending in "url" does not.
                    if(isBeforeUrl(before)) {
                        processUrl();
                    }
                }else if(buffer[ptr]=='@' && buffer[ptr+1]=='i'  && buffer[ptr+2]=='m' 
                        && buffer[ptr+3]=='p'  && buffer[ptr+4]=='o' 
                        && buffer[ptr+5]=='r'  && buffer[ptr+6]=='t') {
                    ptr+=7;
                    byte before = buffer[ptr-8];
                    if(isBeforeUrl(before)) {
                        processImport();
                    }
                }else{
                    ptr++;
                }
            }
        }
        
        // URL parsing
        private void processUrl() {
            // Skips blanks, requires '(', then skips blanks and at most one quote; with prefix
            // "css/", "url( 'img/a.png' )" becomes "url( 'css/img/a.png' )". If no '(' follows,
            // nothing is replaced.
            while(ptr<count && isSpace(buffer[ptr])) {
                ptr++;
            }
            if(ptr<count && buffer[ptr++]=='(') {
                while(ptr<count && isSpace(buffer[ptr])) {
                    ptr++;
                }
                if(ptr<count && (buffer[ptr]=='\'' || buffer[ptr]=='\"')) {
                    ptr++;
                }
                int start=ptr;
                while(ptr<count && !isEndOfUrl(buffer[ptr])) {
                    ptr++;
                }
                int end=ptr;
                try {
                    String url = composeUrl(new String(buffer, start, ptr-start, "UTF-8"));
                    byte[] bu = url.getBytes("UTF-8");
                    // Replace in the final buffer
                    replace(start, end-start, bu);
                }catch (UnsupportedEncodingException e) {
                }
            }
        }

        private void processImport() {
            // Handles only the quoted form. For "@import url(x.css)" no quote follows, so nothing
            // happens here, and the main scan then finds "url" after the blank and rebases it
            // through processUrl.
            while(ptr<count && isSpace(buffer[ptr])) {
                ptr++;
            }
            if(ptr<count && (buffer[ptr]=='\'' || buffer[ptr]=='\"')) {
                ptr++;
                int start=ptr;
                while(ptr<count && !isEndOfString(buffer[ptr])) {
                    ptr++;
                }
                int end=ptr;
                try {
                    String url = composeUrl(new String(buffer, start, ptr-start, "UTF-8"));
                    byte[] bu = url.getBytes("UTF-8");
                    // Replace in the final buffer
                    replace(start, end-start, bu);
                }catch (UnsupportedEncodingException e) {
                }
            }
        }

        private boolean isEndOfUrl(byte b) {
            // Unquoted URLs stop at a blank or ')', quoted ones at either quote character.
            if(b=='\'' || b=='\"' || b==' ' || b ==')') {
                return true;
            }
            return false;
        }
    
        private boolean isEndOfString(byte b) {
            // Only a quote ends an import path, so the path may contain blanks or ')'.
            if(b=='\'' || b=='\"') {
                return true;
            }
            return false;
        }
    
        private boolean isSpace(byte b) {
            if(b==' ' || b=='\t' || b=='\n' || b=='\r') {
                return true;
            }
            return false;
        }
        
        private boolean isBeforeUrl(byte b) {
            if(b==' ' || b=='.' || b==':' || b=='\t' || b=='\n' || b=='\r') {
                return true;
            }
            return false;
        }
        
        /**
         * Moves everything after the replaced bytes by delta bytes, then writes the replacement at pos. Replacing
         * 5 bytes with 9 gives delta 4, and count grows by 4.
         */
        private void replace(int pos, int len, byte[] replace) {
            int delta = replace.length-len;
            ensureFree(delta);
            // The tail is moved before the replacement is written, or a longer replacement would
            // overwrite it; arraycopy handles the overlapping source and target ranges.
            System.arraycopy(buffer, pos+len, buffer, pos+len+delta, count-pos-len);
            System.arraycopy(replace, 0, buffer, pos, replace.length);
            count+=delta;
        }
    }
}
