/*
 * Resolves Dojo module names and "/.ibmxspres/dojoroot/" stylesheet URLs to files inside a given
 * DojoLibrary and caches the results in that library's own maps. getDojoResource and
 * getCSSResource share the same pattern: an unlocked cache read, then a locked recheck, then a
 * call to loadDojoResource or loadCSSResource, which build a resource only for recognized names
 * and usually only after the library confirms the file exists. The resource classes read their
 * content and debug names back from the library. The CSS resource also rewrites its URL so that a
 * non-default library gets a version-tagged path. The two shortcut methods add short alias and
 * prefix keys for module names and CSS paths.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.util.DoubleMap;
import com.ibm.commons.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.context.DojoLibraryFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class DojoLoader extends ResourceLoader {

    private static final boolean OPTIMIZE_FOR_DOMINO = true;

    /**
     * Module resource backed by one file in its library; the locale argument is ignored, so every
     * locale reads the same file.
     */
    public static class LibraryDojoResource extends DojoResource {
        private String fileName;
        public LibraryDojoResource(DojoLibrary dojoLibrary, String name, String fileName) {
            super(dojoLibrary, name);
            this.fileName = fileName;
        }
        public String getFileName() {
            return fileName;
        }
        public InputStream getInputStream(String locale) throws IOException {
            return getDojoLibrary().getFileInputStream(getFileName());
        }
        public String getDebugFileName(String locale) throws IOException {
            return getDojoLibrary().getDebugFileName(getFileName());
        }
    }

    /**
     * Locale-aware module resource. Each module name it is asked for becomes a ".js" path inside
     * the library, and a name whose file is absent yields a null entry.
     */
    public static class LibraryDojoLocaleResource extends DojoLocaleResource {
        private String fileName;
        public LibraryDojoLocaleResource(DojoLibrary dojoLibrary, String name, String fileName) {
            super(dojoLibrary, name);
            this.fileName = fileName;
        }
        public String getFileName() {
            return fileName;
        }
        /**
         * For example, "dojo.cldr.nls.en.number" maps to "dojo/cldr/nls/en/number.js". A
         * LibraryEntry is created only if the library reports that path exists.
         */
        protected Entry createEntryByName(String name) throws IOException {
            String path = getResourcePath(name);
            if(getDojoLibrary().exists(path)) {
                return new LibraryEntry(getDojoLibrary(),path);
            }
            return null;
        }
        /**
         * Opens the mapped path without an existence check, so a missing module surfaces as
         * whatever the library's getFileInputStream does.
         */
        protected InputStream getInputStreamForModule(String name) throws IOException {
            String path = getResourcePath(name);
            return getDojoLibrary().getFileInputStream(path);
        }
        /**
         * Every dot becomes a slash, so hyphenated names such as "dojo.NodeList-fx" keep the
         * hyphen and become "dojo/NodeList-fx.js".
         */
        protected String getResourcePath(String name) throws IOException {
            return StringUtil.replace(name,'.','/')+".js";
        }
    }
    
    /**
     * The cache is the library's own map, so each DojoLibrary keeps separate results for the same
     * module name.
     */
    public DojoResource getDojoResource(String name, DojoLibrary dojoLibrary) {
        Map<String,DojoResource> dojoResources = dojoLibrary.getDojoResources();
        DojoResource r = dojoResources.get(name);
        if(r==null) {
            // The lock is on this loader, so loads for every library it serves run one at a time.
            // The first read outside the lock lets cache hits skip locking.
            synchronized(this) {
                r = dojoResources.get(name); // Make sure it wasn't loaded meanwhile by another thread
                if(r==null) {
                    // Try to load it now
                    r = loadDojoResource(name,dojoLibrary);  
                    if(r!=null) {
                        // Only successful loads are stored, so an unknown or missing module is
                        // retried on each request.
                        dojoResources.put(name,r);
                    }
                }
            }
        }
        return r;
    }
    
    /**
     * The returned resource is cached by the caller, so this method is free to probe the library
     * each time it runs.
     */
    protected DojoResource loadDojoResource(String name, DojoLibrary dojoLibrary) {
        // A leading "!" selects the locale form. No existence check is made here, and the "!" is
        // kept in the file name, so "!dojo.cldr" gives "!dojo/cldr.js".
        if(name.startsWith("!")) {
            if( name.startsWith("!dojo.") || name.startsWith("!dijit.") 
             || name.startsWith("!dojox.") || name.startsWith("!ibm.")) { 
                String fileName = StringUtil.replace(name,'.','/')+".js";
                return new LibraryDojoLocaleResource(dojoLibrary,name,fileName);
            }
        } else {
            if( name.startsWith("dojo.") || name.startsWith("dijit.") 
             || name.startsWith("dojox.") || name.startsWith("ibm.")) {
                String fileName = StringUtil.replace(name,'.','/')+".js";
                // For plain module names the resource is built only if the file exists;
                // "dijit.form.Button" checks "dijit/form/Button.js".
                if(dojoLibrary.exists(fileName)) {
                    return new LibraryDojoResource(dojoLibrary,name,fileName);
                }
            }
            // "dojo.js" also passes the "dojo." test above and is first tried as "dojo/js.js".
            // Only if that is absent does this branch look for the loader script itself.
            if(name.equals("dojo.js")) {
                // Builds "dojo" + separator + "dojo.js", for example "dojo\dojo.js" on Windows.
                // This uses the platform separator rather than the forward slashes used for module
                // paths.
                String fileName = StringUtil.format("dojo{0}dojo.js", new Object[]{File.separatorChar});
                if(dojoLibrary.exists(fileName)) {
                    return new LibraryDojoResource(dojoLibrary,name,fileName);
                }
            }
        }
        return null;
    }

    @Override
    public void loadDojoShortcuts(DoubleMap<String,String> aliases, DoubleMap<String,String> prefixes) {
        super.loadDojoShortcuts(aliases, prefixes);
        // Alias keys begin with "@" and map to full module names. Each map is filled only when the
        // caller passes it.
        if(aliases!=null) {
            aliases.put("@a", "dojo.back");
            aliases.put("@b", "dojo.bahavior");
            aliases.put("@c", "dojo.cache");
            aliases.put("@d", "dojo.colors");
            aliases.put("@e", "dojo.cookie");
            aliases.put("@f", "dojo.currency");
            aliases.put("@g", "dojo.date");
            aliases.put("@h", "dojo.DeferredList");
            aliases.put("@i", "dojo.fx");
            aliases.put("@j", "dojo.hash");
            aliases.put("@k", "dojo.html");
            aliases.put("@l", "dojo.i18n");
            aliases.put("@m", "dojo.NodeList-fx");
            aliases.put("@n", "dojo.NodeList-html");
            aliases.put("@o", "dojo.NodeList-manipulate");
            aliases.put("@p", "dojo.NodeList-traverse");
            aliases.put("@q", "dojo.number");
            aliases.put("@r", "dojo.OpenAjax");
            aliases.put("@s", "dojo.parser");
            aliases.put("@t", "dojo.regexp");
            aliases.put("@u", "dojo.Stateful");
            aliases.put("@v", "dojo.string");
            aliases.put("@w", "dojo.uacss");
            aliases.put("@x", "dojo.window");
            aliases.put("@J", "dijit.dijit");
            aliases.put("@Ja", "dijit.Calendar");
            aliases.put("@Jb", "dijit.CheckedMenuItem");
            aliases.put("@Jc", "dijit.ColorPalette");
            aliases.put("@Jd", "dijit.Declaration");
            aliases.put("@Je", "dijit.Dialog");
            aliases.put("@Jf", "dijit.DialogUnderlay");
            aliases.put("@Jg", "dijit.Editor");
            aliases.put("@Jh", "dijit.InlineTextBox");
            aliases.put("@Ji", "dijit.Menu");
            aliases.put("@Jj", "dijit.MenuBar");
            aliases.put("@Jk", "dijit.MenuBarItem");
            aliases.put("@Jl", "dijit.MenuItem");
            aliases.put("@Jm", "dijit.MenuSeparator");
            aliases.put("@Jn", "dijit.PopupMenuBarItem");
            aliases.put("@Jo", "dijit.PopupMenuItem");
            aliases.put("@Jp", "dijit.ProgressBar");
            aliases.put("@Jq", "dijit.TitlePane");
            aliases.put("@Jr", "dijit.Toolbar");
            aliases.put("@Js", "dijit.ToolbarSeparator");
            aliases.put("@Jt", "dijit.Tooltip");
            aliases.put("@Ju", "dijit.TooltipDialog");
            aliases.put("@Jv", "dijit.Tree");
            aliases.put("@Fa", "dijit.form.Button");
            aliases.put("@Fb", "dijit.form.CheckBox");
            aliases.put("@Fc", "dijit.form.ComboBox");
            aliases.put("@Fd", "dijit.form.ComboButton");
            aliases.put("@Fe", "dijit.form.CurrencyTextBox");
            aliases.put("@Ff", "dijit.form.DateTextBox");
            aliases.put("@Fg", "dijit.form.DropDownButton");
            aliases.put("@Fh", "dijit.form.FilteringSelect");
            aliases.put("@Fi", "dijit.form.Form");
            aliases.put("@Fj", "dijit.form.HorizontalRule");
            aliases.put("@Fk", "dijit.form.HorizontalRuleLabels");
            aliases.put("@Fl", "dijit.form.HorizontalSlider");
            aliases.put("@Fm", "dijit.form.MappedTextBox");
            aliases.put("@Fn", "dijit.form.MultiSelect");
            aliases.put("@Fo", "dijit.form.NumberSpinner");
            aliases.put("@Fp", "dijit.form.NumberTextBox");
            aliases.put("@Fq", "dijit.form.RadioButton");
            aliases.put("@Fr", "dijit.form.RangeBoundTextBox");
            aliases.put("@Fs", "dijit.form.Select");
            aliases.put("@Ft", "dijit.form.SimpleTextArea");
            aliases.put("@Fu", "dijit.form.Slider");
            aliases.put("@Fv", "dijit.form.Textarea");
            aliases.put("@Fw", "dijit.form.TextBox");
            aliases.put("@Fx", "dijit.form.TimeTextBox");
            aliases.put("@Fy", "dijit.form.ToggleButton");
            aliases.put("@Fz", "dijit.form.ValidationTextBox");
            aliases.put("@FA", "dijit.form.VerticalRule");
            aliases.put("@FB", "dijit.form.VerticalRuleLabels");
            aliases.put("@FC", "dijit.form.VerticalSlider");
            aliases.put("@La", "dijit.layout.AccordionContainer");
            aliases.put("@Lb", "dijit.layout.AccordionPane");
            aliases.put("@Lc", "dijit.layout.BorderContainer");
            aliases.put("@Ld", "dijit.layout.ContentPane");
            aliases.put("@Le", "dijit.layout.LayoutContainer");
            aliases.put("@Lf", "dijit.layout.LinkPane");
            aliases.put("@Lg", "dijit.layout.ScrollingTabController");
            aliases.put("@Lh", "dijit.layout.SplitContainer");
            aliases.put("@Li", "dijit.layout.StackContainer");
            aliases.put("@Lj", "dijit.layout.StackController");
            aliases.put("@Lk", "dijit.layout.TabContainer");
            aliases.put("@Ll", "dijit.layout.Controller");
            aliases.put("@X", "dojox.mobile");
            aliases.put("@Xa", "dojox.mobile.app");
            aliases.put("@Xb", "dojox.mobile.compat");
            aliases.put("@Xc", "dojox.mobile.parser");
            aliases.put("@Ia", "ibm.xsp.widget.layout.xspClientDojo");
            aliases.put("@Ib", "ibm.xsp.widget.layout.BaseEditor");
            aliases.put("@Ic", "ibm.xsp.widget.layout.Calendar");
            aliases.put("@Id", "ibm.xsp.widget.layout.CKEditorWrapper");
            aliases.put("@Ie", "ibm.xsp.widget.layout.DateTextBox");
            aliases.put("@If", "ibm.xsp.widget.layout.DateTimeTextBox");
            aliases.put("@Ig", "ibm.xsp.widget.layout.DateTimeTextBoxContainer");
            aliases.put("@Ih", "ibm.xsp.widget.layout.RichText");
            aliases.put("@Ii", "ibm.xsp.widget.layout.TagCloudSlider");
            aliases.put("@Ij", "ibm.xsp.widget.layout.TextBox");
            aliases.put("@Ik", "ibm.xsp.widget.layout.TimeSpinner");
            aliases.put("@Il", "ibm.xsp.widget.layout.TimeTextBox");
            aliases.put("@Im", "ibm.xsp.widget.layout.TypeAhead");
            aliases.put("@In", "ibm.xsp.widget.layout.xspCKEditor");
            aliases.put("@Io", "ibm.xsp.widget.layout.xspClientCA");
            aliases.put("@Ip", "ibm.xsp.widget.layout.xspClientDebug");
            aliases.put("@Iq", "ibm.xsp.widget.layout.xspClientDojo");
            aliases.put("@Ir", "ibm.xsp.widget.layout.xspClientDojoUI");
            aliases.put("@Is", "ibm.xsp.widget.layout.xspClientLite");
            aliases.put("@It", "ibm.xsp.widget.layout.xspClientMashup");
            aliases.put("@Iu", "ibm.xsp.widget.layout.xspClientRCP");
            aliases.put("@Iv", "ibm.xsp.widget.layout.xspScopeClass");
        }
        // Prefix keys map to the start of a module name; some values end with a dot and some do
        // not.
        if(prefixes!=null) {
            prefixes.put("D", "dojo.");
            prefixes.put("1A", "dojo.data");
            prefixes.put("J", "dijit.");
            prefixes.put("2Ja", "dijit.form");
            prefixes.put("2Jb", "dijit.tree");
            prefixes.put("X", "dojox.");
            prefixes.put("I", "ibm.xsp.widget.layout.");
            prefixes.put("E", "extlib.");
            prefixes.put("2Ea", "extlib.dojo");
            prefixes.put("2Eb", "extlib.dijit");
        }
    }
    
    /**
     * CSS resource read from the library itself, with a URL that depends on whether the library is
     * the default one.
     */
    private class CoreLibCSSResource extends CSSResource {
        private String fileName;
        private CoreLibCSSResource(DojoLibrary dojoLibrary, String name, String fileName) {
            super(dojoLibrary,name);
            this.fileName = fileName;
        }
        public String getFileName() {
            return fileName;
        }
        public InputStream getInputStream(String locale) throws IOException {
            return getDojoLibrary().getFileInputStream(getFileName());
        }
        public String getDebugFileName(String locale) throws IOException {
            return getDojoLibrary().getDebugFileName(getFileName());
        }
        @Override
        protected String calculateUrlPrefix() {
            // The inherited prefix is the starting point; the steps below may insert a version tag
            // and then choose a server or client form.
            String s = super.calculateUrlPrefix();
            // The library's identity is compared against the default for the same compression
            // setting; only a non-default library gets the tag.
            if(s.startsWith("/.ibmxspres/dojoroot/")) {
                // If the current library is not default, then we need to add a prefix to make path unique and version sensitive
                if( DojoLibraryFactory.getDefaultLibrary(getDojoLibrary().isUncompressed()) != getDojoLibrary() ) {
                    // "/.ibmxspres/dojoroot/" is 21 characters long, so the tag goes before its
                    // final slash. For example, "/.ibmxspres/dojoroot/dijit/" becomes
                    // "/.ibmxspres/dojoroot-<tag>/dijit/".
                    s = s.substring(0,20) + '-'+getDojoLibrary().getVersionTag() + s.substring(20);
                }
            }
            if(!NotesContext.isClient()) {
                // A tagged prefix no longer starts with "dojoroot/", so only the default library's
                // untagged URLs take this server branch.
                if(s.startsWith("/.ibmxspres/dojoroot/")) {
                    // We allow the delegation to the default library
                    String prefix = DojoLibraryFactory.getDefaultLibrary(getDojoLibrary().isUncompressed()).getResourceUrl(s, true);
                    if(prefix.startsWith("/.ibmxspres/")) {
                        prefix = "/xsp" + prefix;
                    }
                    return prefix;
                }
            }
            // Now prefix by 'xsp'
            if(s.startsWith("/.ibmxspres/")) {
                s = "/xsp" + s;
            }
            return s;
        }
    }

    /**
     * Follows the same cache pattern as getDojoResource, but uses the library's CSS map. Null
     * results are not cached.
     */
    public CSSResource getCSSResource(String name, DojoLibrary dojoLibrary) {
        Map<String,CSSResource> cssResources = dojoLibrary.getCSSResources();
        CSSResource r = cssResources.get(name);
        if(r==null) {
            synchronized(this) {
                r = cssResources.get(name); // Make sure it wasn't loaded meanwhile by another thread
                if(r==null) {
                    // Try to load it now
                    r = loadCSSResource(name,dojoLibrary);  
                    if(r!=null) {
                        cssResources.put(name,r);
                    }
                }
            }
        }
        return r;
    }
    
    public CSSResource loadCSSResource(String name, DojoLibrary dojoLibrary) {
        // Only the dojoroot prefix is served here. Any other URL returns null, so another loader
        // must handle it.
        if(name.startsWith("/.ibmxspres/dojoroot/")) {
            // For example, "/.ibmxspres/dojoroot/dijit/themes/tundra/tundra.css" gives
            // "dijit/themes/tundra/tundra.css", and the library is then asked whether that file
            // exists.
            String fileName = name.substring(21); // length of the dojoroot prefix
            if(dojoLibrary.exists(fileName)) {
                return new CoreLibCSSResource(dojoLibrary,name,fileName);
            }
        }
        return null;
    }
    
    @Override
    public void loadCSSShortcuts(DoubleMap<String,String> aliases, DoubleMap<String,String> prefixes) {
        // The inherited CSS shortcuts are added first, then the dojoroot theme aliases and
        // prefixes. Each map is skipped when null.
        super.loadCSSShortcuts(aliases, prefixes);
        if(aliases!=null) {
            aliases.put("@Da", "/.ibmxspres/dojoroot/dijit/themes/tundra/tundra.css");
            aliases.put("@Ib", "/.ibmxspres/dojoroot/ibm/domino/widget/layout/css/domino-default.css");
        }
        // The prefix values are URL paths ending in a slash, so a key stands for a whole theme
        // directory.
        if(prefixes!=null) {
            prefixes.put("D", "/.ibmxspres/dojoroot/dijit/themes/");
            prefixes.put("2Db", "/.ibmxspres/dojoroot/dijit/themes/claro/");
            prefixes.put("2Dc", "/.ibmxspres/dojoroot/dijit/themes/nihilo/");
            prefixes.put("2Dd", "/.ibmxspres/dojoroot/dijit/themes/soria/");
            prefixes.put("2De", "/.ibmxspres/dojoroot/dijit/themes/tundra/");
            prefixes.put("I", "/.ibmxspres/dojoroot/ibm/domino/widget/layout/css/");
        }
    }
}
