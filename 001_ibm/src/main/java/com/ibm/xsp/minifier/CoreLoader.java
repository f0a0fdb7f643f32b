/*
 * Resolves stylesheet names under "/.ibmxspres/domino/" and "/.ibmxspres/global/" to files in the
 * platform's Domino HTML and XSP resources directories. Each file it finds becomes a resource
 * whose public URL is rewritten for server or client. The constructor reads both directories once
 * from the platform. getCSSResource is the entry point: it checks a per-name cache and, on a miss,
 * calls loadCSSResource, which keeps the file inside its directory before checking that it exists.
 * loadCSSShortcuts adds short alias and prefix keys for these URL paths on top of the inherited
 * ones.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.Platform;
import com.ibm.commons.util.DoubleMap;
import com.ibm.commons.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.domino.xsp.module.nsf.platform.AbstractNotesDominoPlatform;
import com.ibm.xsp.context.DojoLibrary;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class CoreLoader extends ResourceLoader {
    
    private static final boolean OPTIMIZE_FOR_DOMINO = true;
    
    /**
     * Cache keyed by the full resource name, such as "/.ibmxspres/domino/oneuiv2/base/core.css".
     * It holds only successful loads and is read and written only inside the synchronized
     * getCSSResource.
     */
    private HashMap<String,CSSResource> cssResources;
    private File dominoDirectory;
    private File globalDirectory;
    
    public CoreLoader() {
        cssResources = new HashMap<String,CSSResource>();
        // The cast throws ClassCastException unless the running platform is an
        // AbstractNotesDominoPlatform, so this loader can only be built on that platform.
        AbstractNotesDominoPlatform platform = (AbstractNotesDominoPlatform)Platform.getInstance();
        dominoDirectory = platform.getDominoHtmlDirectory();
        globalDirectory = platform.getXspResourcesDirectory();
    }
    
    public DojoResource getDojoResource(String name, DojoLibrary dojoLibrary) {
        return null;
    }
    
    /**
     * File-backed CSS resource that keeps the inherited file handling and changes only the URL
     * prefix emitted for the stylesheet.
     */
    private class CoreCSSResource extends FileCSSResource {
        private CoreCSSResource(DojoLibrary dojoLibrary, String name, File f) {
            super(dojoLibrary, name, f);
        }
        @Override
        protected String calculateUrlPrefix() {
            String s = super.calculateUrlPrefix();
            // On the server the two known roots are mapped to real HTTP paths. substring(18) keeps
            // the slash that ends the 19-character prefix, so "/.ibmxspres/domino/oneuiv2/base/"
            // becomes "/oneuiv2/base/".
            if(!NotesContext.isClient()) {
                if(s.startsWith("/.ibmxspres/domino/")) {
                    return s.substring(18);
                }
                if(s.startsWith("/.ibmxspres/global/")) {
                    // For example, "/.ibmxspres/global/theme/oneuiv2/" becomes
                    // "/domjava/xsp/theme/oneuiv2/".
                    return "/domjava/xsp" + s.substring(18);
                }
            }
            // Now prefix by 'xsp'
            if(s.startsWith("/.ibmxspres/")) {
                // This is reached on the client, or on the server for any other "/.ibmxspres/"
                // path; "/.ibmxspres/domino/x/" becomes "/xsp/.ibmxspres/domino/x/".
                s = "/xsp" + s;
            }
            return s;
        }
    }

    /**
     * The whole lookup is synchronized, so concurrent callers never load the same name twice or
     * touch the HashMap at the same time.
     */
    public synchronized CSSResource getCSSResource(String name, DojoLibrary dojoLibrary) {
        CSSResource r = cssResources.get(name);
        if(r==null) {
            // Try to load it now
            r = loadCSSResource(name,dojoLibrary);  
            if(r!=null) {
                // Null results are not cached, so a missing file is looked up again on each
                // request for that name.
                cssResources.put(name,r);
            }
        }
        return r;
    }
    
    public CSSResource loadCSSResource(String name, DojoLibrary dojoLibrary) {
        if(name.startsWith("/.ibmxspres/domino/")) {
            // The 19 characters removed are "/.ibmxspres/domino/", so
            // "/.ibmxspres/domino/oneuiv2/base/core.css" gives "oneuiv2/base/core.css". Its
            // slashes are then turned into the platform separator.
            String fileName = name.substring(19);
            File f = new File(dominoDirectory, StringUtil.replace(fileName,'/',File.separatorChar));
            // The canonical containment check rejects names such as "/.ibmxspres/domino/../x.css"
            // that resolve outside the directory, even when the target exists.
            if(isInDirectory(dominoDirectory,f) && f.exists()) {
                return new CoreCSSResource(dojoLibrary,name,f);
            }
        }
        if(name.startsWith("/.ibmxspres/global/")) {
            String fileName = name.substring(19);
            File f = new File(globalDirectory, StringUtil.replace(fileName,'/',File.separatorChar));
            if(isInDirectory(globalDirectory,f) && f.exists()) {
                return new CoreCSSResource(dojoLibrary,name,f);
            }
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolves "..", so a file counts as inside when its canonical
     * path equals the directory or starts with the directory plus a separator.
     */
    private static boolean isInDirectory(File directory, File f) {
        try {
            // A null directory falls back to the current working directory as the base.
            String base = (directory!=null ? directory : new File("")).getCanonicalPath();
            String path = f.getCanonicalPath();
            // The trailing separator stops "/data/css" from matching a sibling such as
            // "/data/cssold/a.css".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch(IOException e) {
            // A path that cannot be made canonical is treated as outside the directory, so the
            // lookup returns null.
            return false;
        }
    }

    @Override
    public void loadCSSShortcuts(DoubleMap<String,String> aliases, DoubleMap<String,String> prefixes) {
        // The inherited shortcuts are registered first, then these entries. Each map is filled
        // only when it is non-null, so a caller can request aliases or prefixes alone.
        super.loadCSSShortcuts(aliases, prefixes);
        if(aliases!=null) {
            aliases.put("@Oa", "/.ibmxspres/domino/oneuiv2/base/core.css");
            aliases.put("@Ob", "/.ibmxspres/domino/oneuiv2/defaultTheme/defaultTheme.css");
            aliases.put("@Ta", "/.ibmxspres/global/theme/oneuiv2/xsp.css");
            aliases.put("@Tb", "/.ibmxspres/global/theme/oneuiv2/xspLTR.css");
            aliases.put("@Tc", "/.ibmxspres/global/theme/oneuiv2/xspFF.css");
            aliases.put("@Th", "/.ibmxspres/global/theme/oneuiv2.1/xsp.css");
            aliases.put("@Ti", "/.ibmxspres/global/theme/oneuiv2.1/xspLTR.css");
            aliases.put("@Tj", "/.ibmxspres/global/theme/oneuiv2.1/xspFF.css");
        }
        if(prefixes!=null) {
            prefixes.put("O", "/.ibmxspres/domino/");
            prefixes.put("2Ob", "/.ibmxspres/domino/oneuiv2/");
            prefixes.put("2Oc", "/.ibmxspres/domino/oneuiv2/base/");
            prefixes.put("2Od", "/.ibmxspres/domino/oneuiv2/defaultTheme/");
            prefixes.put("2Oe", "/.ibmxspres/domino/oneuiv2/goldTheme/");
            prefixes.put("2Of", "/.ibmxspres/domino/oneuiv2/greenTheme/");
            prefixes.put("2Og", "/.ibmxspres/domino/oneuiv2/metalTheme/");
            prefixes.put("2Oh", "/.ibmxspres/domino/oneuiv2/redTheme/");
            prefixes.put("2Oi", "/.ibmxspres/domino/oneuiv2.1/");
            prefixes.put("2Oj", "/.ibmxspres/domino/oneuiv2.1/base/");
            prefixes.put("2Ok", "/.ibmxspres/domino/oneuiv2.1/blueTheme/");
            prefixes.put("2Ol", "/.ibmxspres/domino/oneuiv2.1/defaultTheme/");
            prefixes.put("2Om", "/.ibmxspres/domino/oneuiv2.1/gen1Theme/");
            prefixes.put("2On", "/.ibmxspres/domino/oneuiv2.1/goldTheme/");
            prefixes.put("2Oo", "/.ibmxspres/domino/oneuiv2.1/greenTheme/");
            prefixes.put("2Op", "/.ibmxspres/domino/oneuiv2.1/onyxTheme/");
            prefixes.put("2Oq", "/.ibmxspres/domino/oneuiv2.1/orangeTheme/");
            prefixes.put("2Or", "/.ibmxspres/domino/oneuiv2.1/pinkTheme/");
            prefixes.put("2Os", "/.ibmxspres/domino/oneuiv2.1/purpleTheme/");
            prefixes.put("2Ot", "/.ibmxspres/domino/oneuiv2.1/redTheme/");
            prefixes.put("2Ou", "/.ibmxspres/domino/oneuiv2.1/silverTheme/");
            prefixes.put("T", "/.ibmxspres/global/theme/");
            prefixes.put("2Tb", "/.ibmxspres/global/theme/common/");
            prefixes.put("2Tc", "/.ibmxspres/global/theme/notes/");
            prefixes.put("2Td", "/.ibmxspres/global/theme/oneui/");
            prefixes.put("2Te", "/.ibmxspres/global/theme/oneuiv2/");
            prefixes.put("2Tf", "/.ibmxspres/global/theme/webstandard/");
            prefixes.put("2Tg", "/.ibmxspres/global/theme/oneuiv2.1/");
            prefixes.put("2Th", "/.ibmxspres/global/theme/oneuiv3/");
        }
    }
}
