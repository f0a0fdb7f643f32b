package com.ibm.xsp.core;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.context.FacesContextEx;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

public class ResourceHandlerImpl {
    private final Class<?> classInPackage;
    private final String userPropsInPackage;  
    private final String loggingPropsInPackage;

    private ResourceBundle _loggingResourceBundle;
    private final Map<Locale, ResourceBundle> _clientLocaleToLocaleBundle = new HashMap<Locale, ResourceBundle>();
    
    public ResourceHandlerImpl(Class<?> in_package, String resName, String loggingResName){
        classInPackage = in_package;
        userPropsInPackage = resName;
        loggingPropsInPackage = loggingResName;
    }
    
    /**
     * Looks the key up in the bundle chosen for the client's locale, giving "!key!" when that
     * bundle or the key is missing.
     */
    public String getString(String paramString) {
        return getResourceBundleString(getClientLocaleResourceBundle(userPropsInPackage), paramString);
    }        
    
    public String getLoggingString(String paramString) {
        // Loaded once on first use and kept. A missing logging bundle yields null here, so every
        // later call repeats the lookup.
        if (_loggingResourceBundle == null) {
            _loggingResourceBundle = AccessController.doPrivileged(new PrivilegedAction<ResourceBundle>() {
                public ResourceBundle run() {
                    return getResourceBundle(loggingPropsInPackage);
                }
            });
        }
        return getResourceBundleString(_loggingResourceBundle, paramString);
    }
    
    /**
     * Puts the bundle name in the same package as classInPackage, e.g. class a.b.C with "messages"
     * gives "a.b.messages". A class in the default package has lastIndexOf -1, so the bare name is
     * used.
     */
    private String buildResourcePath(String localizedPropertiesPackage) {
        String resPath = classInPackage.getName();
        int index = resPath.lastIndexOf('.');
        return resPath.substring(0, index + 1) + localizedPropertiesPackage;
    }


    private ResourceBundle getResourceBundle(String propsInPackage) {
        try {
            return ResourceBundle.getBundle(buildResourcePath(propsInPackage));
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Gets the ResourceBundle for the serverside properties based on the clientside Locale derived from either the Viewroot's locale, the session's locale, Request's Accept-Language locale, or the default Locale
     */
    private ResourceBundle getClientLocaleResourceBundle(final String name) {
        // Find the Locale to use
        Locale clientLocale = null;
        FacesContext context = FacesContext.getCurrentInstance();

        // First choice is the viewroot's locale
        if (context != null) {
            UIViewRoot root = context.getViewRoot();
            if (root != null) {
                clientLocale = root.getLocale();
            }

            // Second choice is the session locale
            if (clientLocale == null && context instanceof FacesContextEx) {
                clientLocale = ((FacesContextEx) context).getSessionData().getLocale();
            }

            // Third choice is the first Accept-Language locale    
            if (clientLocale == null) {
                Iterator<Locale> it = context.getExternalContext().getRequestLocales();
                if (it.hasNext()) {
                    clientLocale = it.next();
                }
            }
        }

        // Lastly, default to the Locale's default
        if (clientLocale == null) {
            clientLocale = Locale.getDefault();
        }
        
        // A null value may be cached on purpose to mark a locale whose bundle could not be found,
        // so containsKey tells "known missing" apart from "not tried yet". The map is a plain
        // HashMap with no locking.
        ResourceBundle bundle = _clientLocaleToLocaleBundle.get(clientLocale);
        if (bundle == null && !_clientLocaleToLocaleBundle.containsKey(clientLocale)) {
            final Locale finalClientLocale = clientLocale;
            
            bundle = AccessController.doPrivileged(new PrivilegedAction<ResourceBundle>() {
                public ResourceBundle run() {
                	ResourceBundle dummyBundle = null;
                    Locale locale = finalClientLocale;
                    // Norwegian Bokmal "nb" and Nynorsk "nn" are both looked up as "no", keeping
                    // any country, so "nb_NO" becomes "no_NO". An empty language code is
                    // left as it is.
                    if( locale.getLanguage().startsWith("n") && (locale.getLanguage().equals("nb")||(locale.getLanguage().equals("nn")))) {                    	
                        if( StringUtil.isEmpty(locale.getCountry())) {
                        	locale =new Locale("no");
                        }else {
                            // map the nb and nn languages to "no", keeping the country
                        	locale = new Locale("no",locale.getCountry());
                        }
                             
                    }
                    String bundleName = buildResourcePath(name);
                    ClassLoader loader = classInPackage.getClassLoader();
                    // A class loaded by the bootstrap loader reports a null loader, so this
                    // class's own loader is used instead.
                    if (loader == null) {
                        loader = getClass().getClassLoader();
                    }
                    try {
                        dummyBundle = loadBundle(bundleName, locale, loader); // first look for the requested locale
                    } catch (MissingResourceException e) {
                        // Ignore exceptions
                    }
                    return dummyBundle;
                }
            });
            
            // The cache key is the locale the client asked for, not the remapped "no" locale.
            _clientLocaleToLocaleBundle.put(clientLocale, bundle);
        }
        return bundle;
    }
    
    
    private ResourceBundle loadBundle(String bundleName,Locale locale,ClassLoader loader){
        
        return ResourceBundle.getBundle(bundleName, locale, new BundleClassLoader(loader));
    }
    
    /**
     * Class loader that falls back from a missing "_en" properties file
     * to the base properties file.
     */
    private static class BundleClassLoader extends ClassLoader {
        

        BundleClassLoader(ClassLoader parentLoader){
            super(parentLoader);
        }
        /**
         * @see java.lang.ClassLoader#getResource(java.lang.String)
         */
        public URL getResource(String name) {
            ClassLoader parent = getParent();
            URL result = parent.getResource(getActualResName(name));
            return result;
        }
        

        /*
         * When an English resource is requested but does not exist, use the base properties file instead.
         * ( ex: ResourcesTextProvider_en.properties --> ResourcesTextProvider.properties )
         */
        private String getActualResName(String name) {
            // The base file replaces "_en.properties" only when the English file is absent, so a
            // real English file is always preferred.
            if(name.endsWith("_en.properties") && getParent().getResource(name) == null) {
                name = name.substring(0, name.length() - "_en.properties".length()) + ".properties";
            }
            return name;
            
        }
    

    }
    
    private String getResourceBundleString(ResourceBundle bundle, String paramString) {
        try {
            if (bundle != null) {
                return bundle.getString(paramString);
            }
        } catch (MissingResourceException localMissingResourceException) {
        }
        // Missing text is shown wrapped in exclamation marks, e.g. key "title" gives "!title!",
        // rather than throwing.
        return new StringBuilder().append("!").append(paramString).append("!").toString();
    }


}
