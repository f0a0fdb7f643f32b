/*
 * Gathers resources together with their dependencies, in dependency-first order, and writes their
 * minified content one after another to a stream. addResource walks findDependencies depth-first
 * through re_addResource, adding each name once and recording whether it was requested directly or
 * only reached as a dependency; getUrlParameter encodes only the direct ones, because resolving
 * them again brings their dependencies back. writeMinifiedContent calls writeMinifiedBegin, then
 * writeMinifiedResource for each resource that shouldWriteResource accepts, then writeMinifiedEnd,
 * all hooks a subclass can override. getUrlParameter and iterator need at least one addResource
 * call, since the collections are created there.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.extsn.ExtsnLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * List of dependencies that used to generate a minified resource.
 */
public abstract class DependencyList<T extends Resource> implements Iterable<T> {
    
    public static final String GLOBAL_MINIFIED_NAME = "xsp/minified/global";
    
    private ResourceFactory factory;
    private ArrayList<T> resourcesList;
    /**
     * Name to flag: true while a resource is known only as a direct request, false once another
     * resource has reached it as a dependency. Also keeps re_addResource from adding a name twice.
     */
    private HashMap<String,Boolean> resourcesSet;
    
    public DependencyList(ResourceFactory factory) {
        this.factory = factory;
    }
    
    public String getLocale() {
        return null;
    }
    
    public ResourceFactory getFactory() {
        return factory;
    }
    
    public boolean isEmpty() {
        // True until the first addResource call, which creates the list.
        return (resourcesList==null); 
    }

    public String getUrlParameter() {
        StringBuilder b = new StringBuilder(256);
        buildUrlParameters(b,resourcesList);
        return b.toString();
    }

    protected void buildUrlParameters(StringBuilder b, List<T> resourcesList) {
        // The '&' test measures from the builder's starting length, so text already there, such as
        // a locale prefix, is not followed by '&'; two direct resources a and b give "-a&-b".
        int len = b.length();
        int count = resourcesList.size();
        for(int i=0; i<count; i++) {
            T r = resourcesList.get(i);
            // Resources reached only as dependencies are left out of the parameter.
            if(resourcesSet.get(r.getName())) {
                if(b.length()>len) {
                    b.append('&');
                }
                appendResourceUrl(b, r);
            }
        }
    }

    public void addResource(T r) throws IOException {
        if(resourcesList==null) {
            resourcesList = new ArrayList<T>();
            resourcesSet = new HashMap<String,Boolean>();
        }
        re_addResource(r,true);
    }

    public void appendResourceUrl(StringBuilder b, Resource r) {
        b.append('-');
        b.append(r.getName());
    }

    private void re_addResource(T r, boolean main) throws IOException {
        // Add the child resources and then the resource itself
        if(!resourcesSet.containsKey(r.getName())) {
            // The name is stored before its dependencies are walked, so a cycle back to it ends in
            // the else branch instead of recursing again.
            resourcesSet.put(r.getName(),main);

            Resource[] dep = r.findDependencies(factory);
            if(dep!=null) {
                for(int i=0; i<dep.length; i++) {
                    // The cast is unchecked; dependencies are expected to be of the list's element
                    // type.
                    re_addResource((T)dep[i],false);
                }
                // Is it a main resource?
                if(main && !resourcesSet.get(r.getName())) {
                    // Restores the direct flag when a cycle through this resource's own
                    // dependencies set it to false during the walk above.
                    resourcesSet.put(r.getName(), main);
                }
            }
            // Added after its dependencies, so each resource is written after everything it
            // depends on.
            resourcesList.add(r);
    
        }else {
            // A direct resource later reached from another one is demoted: adding A, then B that
            // depends on A, leaves only B in the URL parameter. A direct request for a name
            // already known as a dependency keeps it false.
            if(!main && resourcesSet.get(r.getName())) {
                resourcesSet.put(r.getName(), false);
            }
        }
    }

    public Iterator<T> iterator() {
        return resourcesList.iterator();
    }
    
    /**
     * Generate the minified content for the given dependency list.
     * @param os
     * @throws IOException
     */
    public void writeMinifiedContent(OutputStream os) throws IOException {
        // Without any addResource call nothing is written, not even the header.
        if(resourcesList==null) {
            return;
        }
        
        if(Constants.DEBUG) {
            PrintStream ps = new PrintStream(os);
            ps.println("/*************************************");
            for(Resource r : resourcesList) {
                if(shouldWriteResource(r)) {
                    ps.println(r.getName()+", library="+r.getDojoLibrary().getVersionTag());
                }
            }
            ps.println("*************************************/");
        }
        
        // Header
        writeMinifiedBegin(os);

        // Write all the resources in order
        int index=0;
        // index counts only written resources, so the first one written gets 0 even when earlier
        // ones are skipped.
        for(Resource r : resourcesList) {
            if(shouldWriteResource(r)) {
                writeMinifiedResource(os, r, index++);
            }
        }

        // Trailer
        writeMinifiedEnd(os);
        
        // Debug the log
        if(ExtsnLogger.MINIFIER_DEP.isTraceDebugEnabled()) {
            ExtsnLogger.MINIFIER_DEP.traceDebug("Generating aggregated list of resources, {0}",
                    getUrlParameter());
            for(Resource r : resourcesList) {
                if(shouldWriteResource(r)) {
                    Resource[] dep = r.findDependencies(factory);
                    ExtsnLogger.MINIFIER_DEP.traceDebug("    Resource: {0} [{1}]",r.getName(), r.getDebugFileName(null));
                    if(dep!=null && dep.length>0) {
                        StringBuilder b = new StringBuilder();
                        for(int i=0; i<dep.length; i++) {
                            if(i>0) {
                                b.append(",");
                            }
                            b.append(dep[i].getName());
                        }
                        ExtsnLogger.MINIFIER_DEP.traceDebug("           {0}",b.toString());
                    }
                }
            }
        }
    }
    
    protected boolean shouldWriteResource(Resource r) {
        return true;
    }
    
    // Overriden for dojo
    protected void writeMinifiedBegin(OutputStream os) throws IOException {
    }
    
    protected void writeMinifiedResource(OutputStream os, Resource r, int index) throws IOException {
        InputStream is = r.getMinifiedInputStream(getLocale());
        if(is!=null) {
            try {
                // Only this first chunk passes through skipInitialCharacters; the rest of the
                // stream is copied unchanged.
                byte[] buffer = new byte[8192];

                // Must strip any initial comment for Dojo here "/*******"
                int readBytes = StreamUtil.fillBuffer(buffer, is);
                // When the first read yields no bytes, nothing is written and neither hook runs.
                if(readBytes>0) {
                    int skip = skipInitialCharacters(buffer,readBytes);
                    beforeCode(r, os, buffer);
                    // Write the code itself
                    if(skip==0) {
                        os.write(buffer, 0, readBytes);
                    }else {
                        os.write(buffer, skip, readBytes-skip);
                    }
                    while((readBytes=is.read(buffer))>0) {
                        os.write(buffer, 0, readBytes);
                    }
                    afterCode(r, os, buffer);
                }
            }finally{
                StreamUtil.close(is);
            }
        }
    }

    // Overriden for dojo
    protected void beforeCode(Resource r, OutputStream os, byte[] firstChars) throws IOException {
    }
    // Overriden for dojo
    protected void afterCode(Resource r, OutputStream os, byte[] firstChar) throws IOException {
    }
    // Overriden for dojo
    protected int skipInitialCharacters(byte[] array, int len) throws IOException {
        return 0;
    }
    
    protected void writeMinifiedEnd(OutputStream os) throws IOException {
    }
    
    //
    // Utility method for parsing C-style comments
    //
    
    protected int skipCStyleComment(byte[] array, int len) throws IOException {
        int pos = 0;
        comments:
        while(true) {
            pos = skipBlanks(array, pos, len);
            if(pos<len-4) {
                if(array[pos]=='/' && array[pos+1]=='*') {
                    // Skip the comment, to the end of a C comment
                    pos+=2;
                    while(pos<len-2) {
                        if(array[pos]=='*' && array[pos+1]=='/') {
                            pos+=2;
                            continue comments; // To check for other comments...
                        }
                        pos++;
                    }
                    // Unterminated comment
                    return pos;
                }
            }
            return pos;
        }
    }
    
    protected int skipBlanks(byte[] array, int pos, int len) throws IOException {
        // Returns pos unchanged when it already points at a non-blank, and len when only blanks
        // remain.
        while(pos<len) {
            byte c = array[pos];
            if(c==' ' || c=='\t' || c=='\n' || c=='\r') { // Skip blanks
                pos++;
                continue;
            }
            break;
        }
        return pos;
    }
}
