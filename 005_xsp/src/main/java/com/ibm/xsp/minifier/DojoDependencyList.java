/*
 * Specializes the list for Dojo modules, round-tripping it through a compact URL parameter and
 * writing the modules as one aggregated script. createFromUrl splits an optional ".locale/"
 * segment off the parameter, and readUrl decodes each '&'-separated token, either '-' plus a full
 * name, an '@' alias, or a prefix code plus a suffix, back into resources through the factory.
 * buildUrlParameters and appendOptimizedName do the reverse, trying an alias first, then the
 * longest matching directory prefix, then the plain '-' form. When the library uses require
 * syntax, each module is wrapped as a function inside a require cache map, and modules in the
 * library's dojo.js module list are not written.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.Platform;
import com.ibm.commons.util.DoubleMap;
import com.ibm.commons.util.QuickSort;
import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.extsn.ExtsnLogger;
import com.ibm.xsp.extsn.ResourceHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Implementation of the {@link DependencyList} dedicated to Dojo resources.
 */
public class DojoDependencyList extends DependencyList<DojoResource> {

    public static DojoDependencyList createFromUrl(ResourceFactory factory, String urlParameter, DojoLibrary dojoLibrary) {
        String dojoLocale = null;
        // A leading ".locale/" segment is split off: ".fr/-a&-b" gives locale "fr" and parameter
        // "-a&-b". The '/' is searched from index 2, so the locale has at least one character;
        // without a '/', the whole text, dot included, goes to readUrl and the locale stays null.
        if(urlParameter.startsWith(".")) {
            int pos = urlParameter.indexOf('/',2);
            if(pos>=0) {
                dojoLocale = urlParameter.substring(1, pos);
                urlParameter = urlParameter.substring(pos+1);
            }
        }
        DojoDependencyList dep = new DojoDependencyList(factory, dojoLibrary, dojoLocale);
        dep.readUrl(factory,urlParameter);
        return dep;
    }
    
    /**
     * Null when the URL had no locale segment; reaches each resource's getMinifiedInputStream
     * through getLocale.
     */
    private String dojoLocale;
    private DojoLibrary dojoLibrary;
    
    public DojoDependencyList(ResourceFactory factory, DojoLibrary dojoLibrary, String dojoLocale) {
        super(factory);
        this.dojoLocale = dojoLocale;
        this.dojoLibrary = dojoLibrary;
    }

    public DojoLibrary getDojoLibrary() {
        return dojoLibrary;
    }

    @Override
    public String getLocale() {
        return dojoLocale;
    }
    
    // Optimize: no need to have dojo.js in the list as it's part of the layer
    @Override
    protected boolean shouldWriteResource(Resource r) {
        // Checked per resource, so a module in its library's dojo.js module list is left out of
        // the debug listing, the output and the trace log alike.
        boolean isInLayer = r.getDojoLibrary().getDojoJsModules().contains(r.getName());  
        if(ExtsnLogger.MINIFIER_DOJO.isTraceDebugEnabled() && isInLayer) {
            ExtsnLogger.MINIFIER_DOJO.traceDebug("Dojo module {0} is not emitted as it is layered in dojo.js", r.getName());
        }
        return !isInLayer;
    }

    @Override
    protected void writeMinifiedBegin(OutputStream os) throws IOException {
        os.write(header);
        // The require wrapper opened here is closed in writeMinifiedEnd under the same test; the
        // header is written in both syntaxes.
        if(dojoLibrary.isSyntaxRequire()) {
            os.write("require({cache:{\n".getBytes()); // prefix for new dojo syntax
        }
    }
    /**
     * Encoded with the platform default charset, which is harmless here since the text is plain
     * ASCII.
     */
    static final byte[] header = "/* XPages Aggregated JavaScript */\n".getBytes();
    
    @Override
    protected void writeMinifiedEnd(OutputStream os) throws IOException {
        if(dojoLibrary.isSyntaxRequire()) {
            os.write("}});\nrequire({cache:{}});\n\n".getBytes()); // suffix for new dojo syntax to dynamically load the loader
        }
    }
    
    @Override
    protected void writeMinifiedResource(OutputStream os, Resource r, int index) throws IOException {
        if(Constants.DEBUG) {
            StringBuilder b = new StringBuilder();
            b.append("\n");
            if(r instanceof DojoLocaleResource) {
                b.append("/* Dojo Locale Resource: ");
            }else {
                b.append("/* Dojo Resource: ");
            }
            b.append(r.getName());
            b.append("*/\n");
            os.write(b.toString().getBytes("UTF-8"));
        }
        // Each module becomes an entry such as "'a/b':function(){" in the cache map. The ",\n"
        // separator is written only for an index above 0, and the base class counts only written
        // resources, so skipped modules leave no stray comma.
        if(dojoLibrary.isSyntaxRequire()) {
            String s = "";
            if(index>0) {
                s = ",\n";
            }
            os.write((s+"'"+((DojoResource)r).getRequireName()+"':function(){\n").getBytes());
        }
        super.writeMinifiedResource(os, r, index);
        if(dojoLibrary.isSyntaxRequire()) {
            os.write("}\n".getBytes());
        }
        os.write('\n');
    }
    
    @Override
    protected void beforeCode(Resource r, OutputStream os, byte[] firstChars) throws IOException {
    }

    @Override
    protected void afterCode(Resource r, OutputStream os, byte[] firstChar) throws IOException {
    }
    
    // Dojo layers start with some coments '/****' that must be ignores and 
    // returns the index of the first character.
    @Override
    protected int skipInitialCharacters(byte[] array, int len) throws IOException {
        return skipCStyleComment(array, len);
    }
    
    // ------------------------
    // URL parsing and rebuilding
    // ------------------------
    
    protected void readUrl(ResourceFactory factory, String urlParameter) {
        DoubleMap<String,String/*id*/> aliases = getFactory().getDojoAliases();
        DoubleMap<String,String/*id*/> prefixes = getFactory().getDojoPrefixes();
        int len = urlParameter.length();
        int pos = 0;
        // Splits on '&': pos moves past each separator, or to len for the last token, so "-a/b&@x"
        // gives the tokens "-a/b" and "@x".
        while(pos<len) {
            int start=pos;
            int next = urlParameter.indexOf('&', start);
            pos = (next<0?len:next+1);
            String id = (next<0?urlParameter.substring(start):urlParameter.substring(start,next));
            
            // First char is always the type
            if(id.charAt(0)=='-') { // That's the most common
                addResource(factory,id.substring(1));

            }else {
                // An '@' token not found among the aliases falls through to the prefix lookup.
                if(aliases!=null && id.charAt(0)=='@') {
                    String name = aliases.getNameByKey(id);
                    if(name!=null) {
                        addResource(factory,name);
                        continue;
                    }
                }
                if(prefixes!=null) {
                    String prefix =null; 
                    // A leading digit n makes the code n+1 characters long, digit included, and
                    // any other first character is a one-character code. With "1qButton", the code
                    // "1q" is looked up and "Button" is appended to the prefix it maps to.
                    switch(id.charAt(0)) {
                        case '0':
                            prefix = id.substring(0,1); break;
                        case '1':
                            prefix = id.substring(0,2); break;
                        case '2':
                            prefix = id.substring(0,3); break;
                        case '3':
                            prefix = id.substring(0,4); break;
                        case '4':
                            prefix = id.substring(0,5); break;
                        case '5':
                            prefix = id.substring(0,6); break;
                        case '6':
                            prefix = id.substring(0,7); break;
                        case '7':
                            prefix = id.substring(0,8); break;
                        case '8':
                            prefix = id.substring(0,9); break;
                        case '9':
                            prefix = id.substring(0,10); break;
                        default:
                            prefix = id.substring(0,1); break;
                    }
                    if(prefix!=null) {
                        String s = prefixes.getNameByKey(prefix);
                        if(s!=null) {
                            addResource(factory,s+id.substring(prefix.length()));
                            continue;
                        }
                    }
                }
                // Unknown resource?
                Platform.getInstance().log(
                        ResourceHandler.getLoggingString(
                                "warn.DojoDependencyList.Internalerrorunknownresourceid0"),
                                id);
            }
        }
    }

    protected void addResource(ResourceFactory factory, String name) {
        // Failures are logged rather than thrown, and a name the factory returns null for is
        // ignored, so decoding carries on with the next token.
        try {
            DojoResource r = factory.getDojoResource(name, dojoLibrary);
            if(r!=null) {
                addResource(r);
            }
        }catch(IOException ex) {
            Platform.getInstance().log(ex);
        }
    }
    
    //
    // URL building
    // 
    @Override
    protected void buildUrlParameters(StringBuilder b, List<DojoResource> resourcesList) {
        // locale
        String loc = getLocale();
        // The locale goes first, and the base method's '&' test measures from after it, so
        // ".fr/-a" has no separator after the '/'. The list passed in is then sorted before
        // encoding; since the sort result is not kept, it reorders that list, which
        // getUrlParameter takes from the base class's own resource list.
        if(StringUtil.isNotEmpty(loc)) {
            b.append(".");
            b.append(loc);
            b.append('/');
        }
        // Sort the resources
        new QuickSort.JavaList(resourcesList).sort();
        // continue
        super.buildUrlParameters(b,resourcesList);
    }

    // Dojo rebuild the URL using an optimized version
    @Override
    public void appendResourceUrl(StringBuilder b, Resource r) {
        if(r instanceof DojoLocaleResource) {
            // Locale resources have been already added
            return;
        }

        // Falls back to the plain '-' form only when neither an alias nor a prefix matches.
        if(appendOptimizedName(b,r.getName())) {
            return;
        }
        super.appendResourceUrl(b, r);
    }
    
    protected boolean appendOptimizedName(StringBuilder b, String name) {
        
        // Check first whether an alias is known
        DoubleMap<String,String/*token*/> aliases = getFactory().getDojoAliases();
        // Checked before prefixes, so a name with an alias is always encoded by its alias id
        // alone.
        if(aliases!=null) {
            String id = aliases.getIdByValue(name);
            if(id!=null) {
                b.append(id);
                return true;
            }
        }
        
        // Otherwise, check a known prefix
        DoubleMap<String,String/*token*/> prefixes = getFactory().getDojoPrefixes();
        if(prefixes!=null) {
            String path=name;
            // Tries the whole name, then each parent directory ending in '/', longest first:
            // "a/b/C" tries "a/b/C", "a/b/" and "a/". A hit appends the id and the part of the
            // name after the matched path, which readUrl turns back into the full name.
            while(true) {
                String id = prefixes.getIdByValue(path);
                if(id!=null) {
                    b.append(id);
                    b.append(name.substring(path.length()));
                    return true;
                }
                // A path of two characters or fewer, or one whose only earlier '/' is at index 0,
                // ends the search.
                if(path.length()<=2) {
                    break;
                }
                int pos = path.lastIndexOf('/',path.length()-2);
                if(pos<=0) {
                    break;
                }
                path = path.substring(0, pos+1);
            }
            return false;
        }
        return false;
    }

}
