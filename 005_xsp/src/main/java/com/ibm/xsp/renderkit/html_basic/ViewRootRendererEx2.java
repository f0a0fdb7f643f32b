package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.profiler.Profiler;
import com.ibm.commons.util.profiler.ProfilerAggregator;
import com.ibm.commons.util.profiler.ProfilerType;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.context.DojoLibraryFactory;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.context.RequestParameters;
import com.ibm.xsp.minifier.CSSDependencyList;
import com.ibm.xsp.minifier.CSSResource;
import com.ibm.xsp.minifier.DojoDependencyList;
import com.ibm.xsp.minifier.DojoResource;
import com.ibm.xsp.minifier.ResourceFactory;
import com.ibm.xsp.resource.DojoModulePathLoader;
import com.ibm.xsp.resource.DojoModulePathResource;
import com.ibm.xsp.resource.DojoModuleResource;
import com.ibm.xsp.resource.Resource;
import com.ibm.xsp.resource.ScriptResource;
import com.ibm.xsp.resource.StyleSheetResource;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JSUtil;
import com.ibm.xsp.util.JavaScriptUtil;
import com.ibm.xsp.webapp.FacesModuleResourceServlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class ViewRootRendererEx2 extends ViewRootRenderer {

    /*
     * Key for boolean indicating that the djConfig is specified as an HTML attribute
     */
    public static final String DOJOCONFIGATTR_KEY = "xsp.dojoconfigattr";

    /*
     * Key for boolean indicating whether the dojo.parser.parseOnLoad property is used
     */
    public static final String DOJOPARSEONLOAD_KEY = "xsp.dojoparseonload";

    /*
     * Key for dojo locale string
     */
    public static final String DOJOLOCALE_KEY = "xsp.dojolocale";

    /**
     * Profiler type used while composing the optimized list of resources.
     */
    private static final ProfilerType profilerMinifier = new ProfilerType("XSP: Compose optimized list of resources");
    protected static List<Resource> jsLiteResources;
    protected static ScriptResource PARSE_ON_LOAD_SCRIPT;

    /**
     * Overrides this method to add lite library resources.
     * 
     * @param resources
     */
    protected void addJsLiteResources(List<Resource> resources) {
        resources.add(XSP_SCRIPT_RESOURCE_LITE);
    }

    protected static final ScriptResource XSP_SCRIPT_RESOURCE_LITE = new ScriptResource(
            "/.ibmxspres/dojoroot/ibm/xsp/widget/layout/xspClientLite.js", true);

    /**
     * This resource is added when the preventLayer feature is used - basically, it's the DojoModuleResource
     * without agreggation
     */
    protected static final ScriptResource XSP_SCRIPT_RESOURCE_DOJO = new ScriptResource(
            "/.ibmxspres/dojoroot/ibm/xsp/widget/layout/xspClientDojo.js", true);

    /**
     * This reference the dojo modules related to the dojo layers
     */
    protected static final ScriptResource XSP_SCRIPT_CLIENT_DOJO_LAYER = new ScriptResource(
            "/.ibmxspres/dojoroot/ibm/xsp/widget/layout/layers/xspClientDojo.js", true);
    protected static final ScriptResource XSP_SCRIPT_CLIENTUI_DOJO_LAYER = new ScriptResource(
            "/.ibmxspres/dojoroot/ibm/xsp/widget/layout/layers/xspClientDojoUI.js", true);

    /**
     * This platform module reference the full list of XSP dojo dependencies - They can be aggregated for optimised
     * performance
     */
    protected static final DojoModuleResource XSP_SCRIPT_MODULE_DOJO = new DojoModuleResource(
            "ibm.xsp.widget.layout.xspClientDojo");

    /**
     * Client side script resource holding the dojo configuration object.
     */
    protected static class DojoConfigurationResource extends ScriptResource {
        public DojoConfigurationResource() {
            super(null, true);
        }
    }

    /* ******************************************************************************
     * Overridden to inject optimized DOJO resources!
     * ******************************************************************************
     */

    /*
     * Get the dojo Configuration Script Resource.
     */
    protected ScriptResource getDojoConfigResource(final FacesContext context, final UIViewRootEx viewRoot) {
        // make a script resource for the dojo config object.
        final ScriptResource dojoConfiguration = new DojoConfigurationResource();
        dojoConfiguration.setContents(StringUtil.format("var dojoConfig = {{0}};",
                new Object[] { getDojoConfigString(context, viewRoot) }));
        return dojoConfiguration;
    }

    /*
     * Get the dojo Configuration String.
     */
    protected String getDojoConfigString(final FacesContext context, final UIViewRootEx viewRoot) {
        return buildDojoConfig(context, viewRoot);
    }

    /**
     * builds the dojo configuration string.
     */
    private String buildDojoConfig(final FacesContext context, final UIViewRootEx viewRoot) {
        final StringBuilder sb = new StringBuilder("");
        // Always set the locale
        final String dojoLocale = (String) viewRoot.getEncodeProperty(DOJOLOCALE_KEY);
        // The locale is escaped for JavaScript before being placed in quotes; this gives, for
        // example, "locale: 'en-us'".
        final String locale = StringUtil.format("locale: '{0}'", new Object[] { JavaScriptUtil
                .toJavaScriptString(dojoLocale) });
        sb.append(locale);
        // parseOnload?
        final boolean parseOnLoad = (Boolean) viewRoot.getEncodeProperty(DOJOPARSEONLOAD_KEY);
        if (parseOnLoad) {
            sb.append(", parseOnLoad: true");
        }
        // additional djConfig properties from the application properties
        final String extDjConfig = ((ApplicationEx) context.getApplication()).getProperty(
                "xsp.client.script.dojo.djConfig", null);
        // The application setting is appended raw after a comma, so it must already be valid
        // object-literal members, for example "isDebug: true".
        if (StringUtil.isNotEmpty(extDjConfig)) {
            sb.append(StringUtil.format(", {0}", new Object[] { extDjConfig }));
        }
        return sb.toString();
    }

    /*
     * Add the DOJO Resources.
     */
    protected void addDojoResources(final FacesContext context, final UIViewRootEx viewRoot,
            final List<Resource> dojoResources) throws IOException {
        // load the requested dojo library
        final RequestParameters requestParameters = FacesUtil.getRequestParameters(context);
        final DojoLibrary dojoLibrary = requestParameters.getDojoLibrary();
        // Support same cases for the dojo layer as for the compressed Js
        final boolean optimizeResources = shouldAggregateResources(context);
        // 1. dojo.js
        final ScriptResource dojoJs = new ScriptResource("/.ibmxspres/dojoroot/dojo/dojo.js", true);
        // For Portuguese without a country, use "pt-pt"; for Portuguese Brazil, use plain "pt"
        Locale locale = viewRoot.getLocale();
        // Portuguese is remapped before conversion: "pt" becomes pt-PT and "pt_BR" becomes plain
        // "pt". Any other country is left unchanged.
        if (StringUtil.equals(locale.getLanguage(), "pt")) {
            final String locCo = locale.getCountry();
            if (StringUtil.isEmpty(locCo)) {
                // no country, favor pt-pt
                locale = new Locale("pt", "PT");
            } else if (StringUtil.equals(locCo, "BR")) {
                // pt-BR is nominal, favor pt
                locale = new Locale("pt");
            }
        }
        // Convert Java locale to dojo locale
        // For date and numeric formats, only Norwegian language needs to be converted; for other categories,
        // nn and no language tags need to be converted also
        // 2. dojo configuration.
        final String dojoLocale = convertJavaLocaleToDojoLocale(locale.toString(), false);
        // These encode properties are read back later by buildDojoConfig and
        // encodeOptimizedResources, so they must be put before getDojoConfigString is called and
        // before encoding begins.
        viewRoot.putEncodeProperty(DOJOLOCALE_KEY, dojoLocale);
        final boolean parseOnLoad = viewRoot.isDojoParseOnLoad();
        viewRoot.putEncodeProperty(DOJOPARSEONLOAD_KEY, parseOnLoad ? Boolean.TRUE : Boolean.FALSE);
        final String djConfigAttrStr = ((ApplicationEx) context.getApplication()).getProperty(
                "xsp.client.script.dojo.djConfig.attr", null);
        final boolean djConfigAttr = StringUtil.equals(djConfigAttrStr, "true");
        viewRoot.putEncodeProperty(DOJOCONFIGATTR_KEY, djConfigAttr ? Boolean.TRUE : Boolean.FALSE);
        // When the djConfig attribute is used, no separate config script is added. The same flag
        // later tells encodeOptimizedResources to skip encoding the config.
        if (djConfigAttr) {
            dojoJs.setAttribute("djConfig", getDojoConfigString(context, viewRoot));
        } else {
            // add the dojoConfig resource.
            dojoResources.add(getDojoConfigResource(context, viewRoot));
        }
        // add dojo.js
        dojoResources.add(dojoJs);
        // Register the IBM module path right after loading the dojo loader
        if (!dojoLibrary.hasIbmModules()) {
            final String path = context.getExternalContext().encodeResourceURL("/.ibmxspres/dojoroot/ibm");
            final ScriptResource sc = new ScriptResource();
            sc.setClientSide(true);
            final String contents = StringUtil.format("dojo.registerModulePath('ibm','{0}')",
                    new Object[] { JSUtil.toJavaScriptString(path) });
            sc.setContents(contents);
            dojoResources.add(sc);
        }
        // Add IBM extensions (load the client stub)
        // xsp.client.script.xspClient.preventLayer turns off the use of the layers
        if (!optimizeResources && dojoLibrary.useIbmLayers()) {
            final String preventLayerStr = ((FacesContextEx) context).getProperty("xsp.client.script.xspClient.preventLayer");
            final boolean preventLayer = StringUtil.equals(preventLayerStr, "true");
            if (preventLayer) {
                dojoResources.add(ViewRootRendererEx2.XSP_SCRIPT_RESOURCE_DOJO);
            } else {
                dojoResources.add(ViewRootRendererEx2.XSP_SCRIPT_CLIENT_DOJO_LAYER);
                final boolean loadXspClientDojoUI = viewRoot.isLoadXspClientDojoUI();
                if (loadXspClientDojoUI) {
                    dojoResources.add(ViewRootRendererEx2.XSP_SCRIPT_CLIENTUI_DOJO_LAYER);
                }
            }
        } else {
            dojoResources.add(ViewRootRendererEx2.XSP_SCRIPT_MODULE_DOJO);
        }
        // In Notes, add Notes modules once platform modules are loaded
        if (((FacesContextEx) context).isRunningContext("Notes")) {
            // Add xspClientCA client stub
            if (((FacesContextEx) context).getComponentData() != null) {
                dojoResources.add(new DojoModuleResource("ibm.xsp.widget.layout.xspClientCA"));
            }
            // Add xspClientRCP client stub
            dojoResources.add(new DojoModuleResource("ibm.xsp.widget.layout.xspClientRCP"));
        }
        // Add the modules of the request's customizer (the client mashup module in a widget container)
        if (requestParameters.getResourcesProvider() != null) {
            dojoResources.addAll(requestParameters.getResourcesProvider().getResources(context));
        }
        // Optionally add parser module
        if (parseOnLoad) {
            final DojoModuleResource parser = getDojoParserModule(context);
            if (parser != null) {
                dojoResources.add(parser);
            }
        }
    }

    protected DojoModuleResource getDojoParserModule(final FacesContext context) {
        return DojoModuleResource.DOJO_PARSER;
    }

    /**
     * Adds the dojo parser module and the parseOnLoad property for partial updates
     */
    public List<Resource> getCommonPartialUpdateResources(final FacesContext context, final UIViewRootEx viewRoot) {
        List<Resource> dojoResources = null;
        final boolean parseOnLoad = viewRoot.isDojoParseOnLoad();
        if (parseOnLoad) {
            dojoResources = new ArrayList<Resource>(2);
            // dojo parser might have been required during previous page loading. In
            // ajax update we
            // need to call dojo.require() on it before setting dojo.config.parseOnLoad
            // to true and
            // calling dojo.parse.updateNodes()
            final DojoModuleResource parser = getDojoParserModule(context);
            if (parser != null) {
                dojoResources.add(parser);
            }
            // The script is built once and shared across all views through a static field. Two
            // threads may each build one at the same time; the contents are identical either way.
            if (PARSE_ON_LOAD_SCRIPT == null) {
                final String script = "dojo.config.parseOnLoad = true";
                final ScriptResource resource = new ScriptResource();
                resource.setContents(script);
                resource.setClientSide(true);
                PARSE_ON_LOAD_SCRIPT = resource;
            }
            dojoResources.add(PARSE_ON_LOAD_SCRIPT);
        }
        // Returns null, not an empty list, when parseOnLoad is off.
        return dojoResources;
    }

    /**
     * Convert Java locale to dojo locale Three letters language codes supported by Java but not by dojo
     * 
     * 
     * @param javaLocale
     * @param formatDateOrNumber
     * @return dojo locale
     */
    protected String convertJavaLocaleToDojoLocale(final String javaLocale, final boolean formatDateOrNumber) {
        // Underscores become hyphens and the string is lowercased, so "iw_IL" becomes "he-il".
        String locale = javaLocale.replace("_", "-").toLowerCase();
        // Only the first two characters are swapped; "ji-xx" becomes "yi-xx". A one-letter or
        // empty string is returned as is.
        if (locale.length() > 1) {
            String dojoCode = null;
            switch (locale.charAt(0)) {
            case 'j': {
                if (locale.startsWith("ji")) {
                    dojoCode = "yi";
                }
                break;
            }
            case 'i': {
                if (locale.startsWith("iw")) {
                    dojoCode = "he";
                } else if (locale.startsWith("in")) {
                    dojoCode = "id";
                }
                break;
            }
            case 'n':
                // For date or number formats only "no" maps to "nb"; otherwise "nn" also maps to
                // "nb".
                if (formatDateOrNumber) {
                    if (locale.startsWith("no")) {
                        dojoCode = "nb";
                    }
                } else {
                    if (locale.startsWith("nn") || locale.startsWith("no")) {
                        dojoCode = "nb";
                    }
                }
                break;
            }
            if (dojoCode != null) {
                locale = dojoCode + locale.substring(2);
            }
        }
        return locale;
    }

    /*
     * Add the common resources for the view root.
     */
    @Override
    protected void addCommonResources(final FacesContext context, final UIViewRootEx viewRoot,
            final List<Resource> resources) throws IOException {
        // Add the common resources.
        super.addCommonResources(context, viewRoot, resources);
        // Select the "base" js library: 1 is dojo, 2 is the lite library
        final int jsLibrary = FacesUtil.getRequestParameters(context).getJsLibrary();
        // Any jsLibrary value other than 1 or 2 adds no base library.
        if (jsLibrary == 1) {
            addDojoResources(context, viewRoot, resources);
        } else if (jsLibrary == 2) {
            addJsLiteResources(resources);
        }
    }

    /* ******************************************************************************
     * Overridden to minify resources!
     * ******************************************************************************
     */
    /**
     * Check whether XSP resources should be aggregated
     * 
     * @param context
     *            current FacesContext
     * @return true if enabled
     */
    protected boolean shouldAggregateResources(final FacesContext context) {
        final String p = ((FacesContextEx) context).getProperty("xsp.resources.aggregate");
        // Optimized resources disabled if partial refresh
        final boolean optimized = StringUtil.equals(p, "true") && !AjaxUtil.isAjaxPartialRefresh(context);
        return optimized;
    }

    /**
     * Check whether DOJO resources should be aggregated. True by default
     * 
     * @param context
     *            current FacesContext
     * @return true if enabled
     */
    protected boolean shouldAggregateDojo(final FacesContext context) {
        // Only the exact value "false" disables this; a missing or other value leaves it enabled.
        final String p = ((FacesContextEx) context).getProperty("xsp.resources.aggregate.dojo");
        return !StringUtil.equals(p, "false");
    }

    /**
     * Check whether CSS resources should be aggregated. True by default
     * 
     * @param context
     *            current FacesContext
     * @return true if enabled
     */
    protected boolean shouldAggregateCss(final FacesContext context) {
        final String p = ((FacesContextEx) context).getProperty("xsp.resources.aggregate.css");
        return !StringUtil.equals(p, "false");
    }

    /**
     * Check whether application CSS resources should be aggregated. True by default
     * 
     * @param context
     *            current FacesContext
     * @return true if enabled
     */
    protected boolean shouldAggregateAppCss(final FacesContext context) {
        final String p = ((FacesContextEx) context).getProperty("xsp.resources.aggregate.appcss");
        return !StringUtil.equals(p, "false");
    }

    /**
     * Check whether application JS resources should be aggregated. True by default
     * 
     * @param context
     *            current FacesContext
     * @return true if enabled
     */
    protected boolean shouldAggregateAppJs(final FacesContext context) {
        final String p = ((FacesContextEx) context).getProperty("xsp.resources.aggregate.appjs");
        return !StringUtil.equals(p, "false");
    }

    /**
     * OVERRIDDEN for Optimized Resources!
     * 
     * @param context
     * @param component
     * @param writer
     * @param resources
     * @throws java.io.IOException
     */
    @Override
    protected void encodeResourcesList(final FacesContext context, final UIViewRootEx component,
            final javax.faces.context.ResponseWriter writer, final List<Resource> resources)
            throws java.io.IOException {
        // some optimization is enabled?
        final boolean optimized = shouldAggregateResources(context);
        // An empty or null list is handed to the superclass even when optimization is on.
        if (optimized && resources != null && !resources.isEmpty()) {
            _encodeOptimizedResources(context, component, writer, resources);
        } else {
            super.encodeResourcesList(context, component, writer, resources);
        }
    }

    protected void _encodeOptimizedResources(final FacesContext context, final UIViewRootEx component,
            final javax.faces.context.ResponseWriter writer, final List<Resource> resources)
            throws java.io.IOException {
        // Profile the composition when the profiler is enabled
        if (Profiler.isEnabled()) {
            final ProfilerAggregator agg = Profiler.startProfileBlock(profilerMinifier, "");
            final long ts = Profiler.getCurrentTime();
            try {
                encodeOptimizedResources(context, component, writer, resources);
            } finally {
                Profiler.endProfileBlock(agg, ts);
            }
        } else {
            encodeOptimizedResources(context, component, writer, resources);
        }
    }

    /*
     * Encode resources for advanced renderkit. Resources are then automatically
     * optimized. Only the resource that have been flagged for aggregation are aggregated. Multiple CSS and Dojo
     * modules resources are placed in a single request. We try to reduce and minimize requests as much as we can,
     * but we have to take care of resources specified as absolute URLs and with additional css medias, charset or
     * attributes
     */
    protected void encodeOptimizedResources(final FacesContext context, final UIViewRootEx component,
            final javax.faces.context.ResponseWriter writer, final List<Resource> resources)
            throws java.io.IOException {
        final ResourceFactory factory = ResourceFactory.get();
        final String dojoLocale = (String) component.getEncodeProperty(DOJOLOCALE_KEY);
        // application CSS resources, aggregated separately
        ArrayList<StyleSheetResource> appCssResources = new ArrayList<StyleSheetResource>();
        // application JS resources, aggregated separately
        ArrayList<ScriptResource> appJsResources = new ArrayList<ScriptResource>();
        final DojoLibrary dojoLibrary = FacesUtil.getRequestParameters(context).getDojoLibrary();
        ScriptResource dojoConfig = null;
        ScriptResource dojoJS = null;
        // A null list turns dojo aggregation off; modules then reach the non-aggregated handling
        // path only when this list exists.
        final DojoDependencyList dojoResources = (shouldAggregateDojo(context)) ? new DojoDependencyList(factory,
                dojoLibrary, dojoLocale) : null;
        final CSSDependencyList cssResources = (shouldAggregateCss(context)) ? new CSSDependencyList(factory,
                dojoLibrary) : null;
        ArrayList<Resource> nonAggregatedResources = null; // only if required
        ArrayList<DojoModulePathResource> dojoModuleResources = null; // only if
                                                                      // required
        for (Resource resource : resources) {
            if (!resource.isRendered()) {
                continue;
            }
            if (resource instanceof DojoModuleResource) {
                final DojoModuleResource mod = (DojoModuleResource) resource;
                if (dojoResources != null) {
                    // A module with a condition is never aggregated. It is still added to the
                    // non-aggregated list below so that it is written on its own.
                    final boolean preventAggregation = StringUtil.isNotEmpty(mod.getCondition());
                    if (!preventAggregation) {
                        final DojoResource r = factory.getDojoResource(mod.getName(), dojoLibrary);
                        if (r != null) {
                            final DojoModulePathResource path = DojoModulePathLoader.lookupExtensionModulePath(r
                                    .getName());
                            if (path != null && path.isRendered()) {
                                if (dojoModuleResources == null) {
                                    dojoModuleResources = new ArrayList<DojoModulePathResource>();
                                }
                                dojoModuleResources.add(path);
                            }
                            dojoResources.addResource(r);
                            continue;
                        }
                    }
                    // we have to add it to the list of resources to be encoded
                    // afterward
                    if (nonAggregatedResources == null) {
                        nonAggregatedResources = new ArrayList<Resource>();
                    }
                    nonAggregatedResources.add(mod);
                    continue;
                }
            } else if (resource instanceof StyleSheetResource) {
                final StyleSheetResource css = (StyleSheetResource) resource;
                final String href = css.getHref();
                // Empty or absolute hrefs fall through and are encoded in place, keeping their
                // original position in the output.
                if (StringUtil.isNotEmpty(href) && !FacesUtil.isAbsoluteUrl(href)) {
                    // A media, charset or extra attribute would be lost in a combined request, so
                    // any of these keeps the sheet separate.
                    final boolean preventAggregation = StringUtil.isNotEmpty(css.getMedia())
                            || StringUtil.isNotEmpty(css.getCharset()) || !isListEmpty(css.getAttrs());
                    if (!preventAggregation) {
                        // Sheets outside /.ibmxspres/ belong to the application and go to their
                        // own combined URL, not the minifier's.
                        if (!href.startsWith("/.ibmxspres/")) { // application css
                            appCssResources.add(css);
                            continue;
                        }
                        if (cssResources != null) {
                            final CSSResource r = factory.getCSSResource(href, dojoLibrary);
                            if (r != null) {
                                cssResources.addResource(r);
                                // A sheet the factory does not know falls through to the
                                // non-aggregated list, so it is never dropped.
                                continue;
                            }
                        }
                    }
                    // Regular case, we have to encode the CSS on the client
                    if (nonAggregatedResources == null) {
                        nonAggregatedResources = new ArrayList<Resource>();
                    }
                    nonAggregatedResources.add(css);
                    continue;
                }
            } else if (resource instanceof ScriptResource) {
                // The config script is held back so it can be written right before dojo.js,
                // whatever its position in the list.
                if (resource instanceof DojoConfigurationResource) {
                    dojoConfig = (DojoConfigurationResource) resource;
                    continue;
                } else {
                    final ScriptResource js = (ScriptResource) resource;
                    // Scripts that are not client-side fall through and are encoded immediately,
                    // at their original point in the list.
                    if (js.isClientSide()) {
                        final String src = js.getSrc();
                        if (StringUtil.isNotEmpty(src) && !FacesUtil.isAbsoluteUrl(src)
                                && !src.startsWith("/.ibmxspres/")) { // application js
                            appJsResources.add(js);
                            continue;
                        }
                        // Only the first dojo.js is pulled out; any later copy is encoded as a
                        // regular script.
                        if (dojoJS == null
                                && StringUtil.equals(js.getSrc(), "/.ibmxspres/dojoroot/dojo/dojo.js")) {
                            dojoJS = js;
                            continue;
                        }
                        // Regular case, we have to encode the JS on the client
                        if (nonAggregatedResources == null) {
                            nonAggregatedResources = new ArrayList<Resource>();
                        }
                        nonAggregatedResources.add(js);
                        continue;
                    }
                }
            } else if (resource instanceof DojoModulePathResource) {
                if (dojoModuleResources == null) {
                    dojoModuleResources = new ArrayList<DojoModulePathResource>();
                }
                dojoModuleResources.add((DojoModulePathResource) resource);
                continue;
            }
            // Resources reach this call only if no branch above consumed them, such as unrendered
            // dojo modules when dojo aggregation is off.
            encodeResource(context, component, writer, resource);
        }
        // encode CSS resources
        if (cssResources != null && !cssResources.isEmpty()) {
            final String urlPart = cssResources.getUrlParameter();
            // An empty URL part means no link is written, even though the dependency list was not
            // empty.
            if (StringUtil.isNotEmpty(urlPart)) {
                final StringBuilder b = new StringBuilder();
                b.append("/xsp/.ibmxspres/.mini/css");
                // The version tag goes into the URL only for uncompressed or non-default
                // libraries, so cached URLs for different dojo builds never collide.
                if (dojoLibrary.isUncompressed() || (dojoLibrary != DojoLibraryFactory.getDefaultLibrary(false))) {
                    b.append('-');
                    b.append(dojoLibrary.getVersionTag());
                }
                b.append('/');
                b.append(urlPart);
                b.append(".css");
                String fullUrl = b.toString();
                writer.startElement("link", null);
                writer.writeAttribute("rel", "stylesheet", null);
                writer.writeAttribute("type", "text/css", null);
                // handle proxy
                fullUrl = handleProxyPrefix(fullUrl);
                writer.writeAttribute("href", fullUrl, null);
                writer.endElement("link");
                JSUtil.writeln(writer);
            }
        }
        // encode (if any) the dojo configuration and dojo.js
        if (dojoJS != null) {
            // This unboxes the property set by addDojoResources; if dojo.js came from some other
            // path and the key was never put, this throws a NullPointerException.
            final boolean djConfigAttr = (Boolean) component.getEncodeProperty(DOJOCONFIGATTR_KEY);
            if (!djConfigAttr) {
                // The config script must be written before dojo.js, because the loader reads
                // dojoConfig when it starts. dojoConfig can be null if no
                // DojoConfigurationResource was in the list.
                encodeResource(context, component, writer, dojoConfig);
            }
            encodeResource(context, component, writer, dojoJS);
        }
        // encode all extension module paths, if any. This needs to
        // be done before the javascript.
        if (dojoModuleResources != null) {
            final int count = dojoModuleResources.size();
            for (int i = 0; i < count; i++) {
                encodeResource(context, component, writer, dojoModuleResources.get(i));
            }
        }
        // encode JS resources
        if (dojoResources != null && !dojoResources.isEmpty()) {
            final String urlPart = dojoResources.getUrlParameter();
            if (StringUtil.isNotEmpty(urlPart)) {
                final StringBuilder b = new StringBuilder();
                b.append("/xsp/.ibmxspres/.mini/dojo");
                if (dojoLibrary.isUncompressed() || (dojoLibrary != DojoLibraryFactory.getDefaultLibrary(false))) {
                    b.append('-');
                    b.append(dojoLibrary.getVersionTag());
                }
                b.append('/');
                b.append(urlPart);
                b.append(".js");
                String fullUrl = b.toString();
                writer.startElement("script", null);
                writer.writeAttribute("type", "text/javascript", null);
                // handle proxy
                fullUrl = handleProxyPrefix(fullUrl);
                writer.writeAttribute("src", fullUrl, null);
                writer.endElement("script");
                JSUtil.writeln(writer);
            }
        }
        // encode non-aggregated resources, if any
        if (nonAggregatedResources != null) {
            final int count = nonAggregatedResources.size();
            for (int i = 0; i < count; i++) {
                encodeResource(context, component, writer, nonAggregatedResources.get(i));
            }
        }
        // encode non-minned CSS application resources
        if (shouldAggregateAppCss(context) && appCssResources.size() > 1) {
            String url = getApplicationCSSUrl(context, appCssResources);
            writer.startElement("link", null);
            writer.writeAttribute("rel", "stylesheet", null);
            writer.writeAttribute("type", "text/css", null);
            // handle proxy
            url = handleProxyPrefix(url);
            writer.writeAttribute("href", url, null);
            writer.endElement("link");
            JSUtil.writeln(writer);
        } else if (!appCssResources.isEmpty()) {
            // Encode them separately
            for (Resource r : appCssResources) {
                encodeResource(context, component, writer, r);
            }
        }
        // encode non-minned JS application resources
        if (shouldAggregateAppJs(context) && appJsResources.size() > 1) {
            String url = getApplicationJSUrl(context, appJsResources);
            writer.startElement("script", null);
            writer.writeAttribute("type", "text/javascript", null);
            // handle proxy
            url = handleProxyPrefix(url);
            writer.writeAttribute("src", url, null);
            writer.endElement("script");
            JSUtil.writeln(writer);
        } else if (!appJsResources.isEmpty()) {
            for (Resource r : appJsResources) {
                encodeResource(context, component, writer, r);
            }
        }
    }

    private static boolean isListEmpty(final List<?> list) {
        return (list == null || list.isEmpty());
    }

    /*
     * Builds the URL that loads all the application CSS resources in a single request.
     */
    protected String getApplicationCSSUrl(final FacesContext context, final ArrayList<StyleSheetResource> css) {
        final HashSet<String> encoded = new HashSet<String>();
        final StringBuilder b = new StringBuilder();
        // Mini root servlet
        b.append(context.getExternalContext().getRequestContextPath());
        b.append(FacesModuleResourceServlet.getServletContextPath());
        b.append("/.css/");
        for (int i = 0; i < css.size(); i++) {
            // Make the resource paths absolute
            final String href = makeAbsolute(context, css.get(i).getHref());
            // Duplicate hrefs, after being made absolute, are written only once, so the same sheet
            // is never requested twice in one URL.
            if (!encoded.contains(href)) {
                encoded.add(href);
                // The separator is keyed on the loop index rather than on how many hrefs were
                // written, so skipping a duplicate at index 0 still lets the next entry be
                // prefixed with '&'.
                if (i > 0) {
                    b.append('&');
                }
                try {
                    // The href is URL-encoded so that slashes and '&' inside it cannot split the
                    // list of paths the servlet reads.
                    b.append(URLEncoder.encode(href, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    // ignore
                }
            }
        }
        return b.toString();
    }

    /*
     * Builds the URL that loads all the application JS resources in a single request.
     */
    protected String getApplicationJSUrl(final FacesContext context, final ArrayList<ScriptResource> js) {
        final HashSet<String> encoded = new HashSet<String>();
        final StringBuilder b = new StringBuilder();
        // Mini root servlet
        b.append(context.getExternalContext().getRequestContextPath());
        b.append(FacesModuleResourceServlet.getServletContextPath());
        b.append("/.js/");
        for (int i = 0; i < js.size(); i++) {
            // Make the resource paths absolute
            final String src = makeAbsolute(context, js.get(i).getSrc());
            if (!encoded.contains(src)) {
                encoded.add(src);
                // Same separator rule as the CSS URL: it uses the index, not the count of sources
                // already written.
                if (i > 0) {
                    b.append('&');
                }
                try {
                    b.append(URLEncoder.encode(src, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    // ignore
                }
            }
        }
        return b.toString();
    }

    protected String makeAbsolute(final FacesContext context, final String url) {
        String ret = url;
        if (!url.startsWith("/")) { // relative to the current page
            final UIViewRootEx vex = (UIViewRootEx) context.getViewRoot();
            final String pageName = vex.getPageName();
            final int idx = pageName.lastIndexOf("/");
            // A page name with no slash puts relative resources at the root, so "a.css" becomes
            // "/a.css" before the slash is stripped.
            if (idx >= 0) {
                final String path = pageName.substring(0, idx + 1);
                ret = path + url;
            } else {
                ret = '/' + url;
            }
        }
        // Strips the single leading slash so the path joins the servlet URL as a relative name.
        // With page "/sub/page.xsp" and url "a.css" this gives "sub/a.css"; with "/x.css" it gives
        // "x.css". A null url throws here.
        return ret.substring(1);
    }

    private String handleProxyPrefix(String globalURL) {
        final String proxy = ApplicationEx.getInstance().getApplicationProperty(
                "xsp.application.context.proxy", null);
        if (StringUtil.isNotEmpty(proxy)) {
            // The proxy name is put in front of the already-built path, for example "/proxy" +
            // "/xsp/...".
            globalURL = '/' + proxy + globalURL;
        }
        return globalURL;
    }
}
