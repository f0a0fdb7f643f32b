/*
 * Turns a file name and bytes into a cache entry through one shared instance; the shown
 * createEntry keeps the bytes in memory, and each getInputStream call opens a new
 * ByteArrayInputStream, so readers never share a read position.
 */
package com.ibm.xsp.minifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resource cache.
 */
public class CacheManager {
    
    private static CacheManager instance = new CacheManager();
    
    public static CacheManager get() {
        return instance;
    }
    
    public static abstract class Entry {
        public Entry() {
        }
        
        public abstract InputStream getInputStream() throws IOException;
        public abstract String getInputStreamFileName() throws IOException;
    }
    
    public static class InMemoryCache extends Entry {
        
        String fileName;
        byte[] bytes; 
        
        public InMemoryCache(String fileName, byte[] bytes) {
            this.fileName = fileName;
            // The array is kept as given, not copied, so later changes to it show in every stream
            // opened afterward.
            this.bytes = bytes;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public String getInputStreamFileName() throws IOException {
            return fileName;
        }
    }
    
    protected CacheManager() {
    }
    
    public Entry createEntry(String fileName, byte[] bytes) {
        return new InMemoryCache(fileName, bytes);
    }
}
