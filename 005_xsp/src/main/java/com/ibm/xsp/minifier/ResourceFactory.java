/*
 * Gathers the ResourceLoader extensions found under LOADER_EXTENSION_NAME, or the loaders passed
 * in, into one ordered array. Resource lookups ask each loader in turn and return the first
 * non-null answer. While the factory is being built, each loader can add Dojo and CSS aliases and
 * prefixes into four shared maps. A single default instance is created when the class loads and is
 * returned by get.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.extension.ExtensionManager;
import com.ibm.commons.util.DoubleMap;
import com.ibm.xsp.context.DojoLibrary;

import java.io.IOException;
import java.util.List;

public class ResourceFactory {
	private static ResourceFactory factory = new ResourceFactory();
	public static final ResourceFactory get() {
		return factory;
	}

	public static final String LOADER_EXTENSION_NAME = "com.ibm.xsp.minifier.loader";
	private ResourceLoader[] loaders;
	
	// Some aliases
	private DoubleMap<String, String> dojoAliases;
	private DoubleMap<String, String> dojoPrefixes;
	private DoubleMap<String, String> cssAliases;
	private DoubleMap<String, String> cssPrefixes;
	
	
	public ResourceFactory() {
		List<ResourceLoader> list = ExtensionManager.findServices(null, ResourceFactory.class.getClassLoader(), LOADER_EXTENSION_NAME, ResourceLoader.class);
		this.loaders = list.toArray(new ResourceLoader[list.size()]);
		
		// Calculate the aliases
		initShortcuts();
		initDojo();
	}
	
	public ResourceFactory(ResourceLoader[] loaders) {
		this.loaders = loaders;
	
		// Calculate the aliases
		initShortcuts();
		initDojo();
	}

	/**
	 * Must run after the loaders array is assigned. Loaders are called in array order, and all of
	 * them write into the same four maps.
	 */
	private void initShortcuts() {
		dojoAliases = new DoubleMap<String, String>();
		dojoPrefixes = new DoubleMap<String, String>();
		cssAliases = new DoubleMap<String, String>();
		cssPrefixes = new DoubleMap<String, String>();
		for(int i=0, count=loaders.length; i<count; i++) {
			loaders[i].loadDojoShortcuts(dojoAliases, dojoPrefixes);
			loaders[i].loadCSSShortcuts(cssAliases, cssPrefixes);
		}
	}
	private void initDojo() {

	}
	
	public DoubleMap<String,String> getDojoAliases() {
		return dojoAliases;
	}
	public DoubleMap<String,String> getDojoPrefixes() {
		return dojoPrefixes;
	}
	
	public DoubleMap<String,String> getCSSAliases() {
		return cssAliases;
	}
	public DoubleMap<String,String> getCSSPrefixes() {
		return cssPrefixes;
	}





	//
	// Get Dojo Resources
	//
	public DojoResource getDojoResource(String name, DojoLibrary dojoLibrary) throws IOException {
		// Loader order sets priority: the first loader returning a resource wins, and null means
		// no loader knows the name.
		for(int i=0, count=loaders.length; i<count; i++) {
			DojoResource r = loaders[i].getDojoResource(name,dojoLibrary);
			if(r!=null) {
				return r;
			}
		}
		return null;
	}
	public CSSResource getCSSResource(String name, DojoLibrary dojoLibrary) throws IOException {
		for(int i=0, count=loaders.length; i<count; i++) {
			CSSResource r = loaders[i].getCSSResource(name,dojoLibrary);
			if(r!=null) {
				return r;
			}
		}
		return null;
	}

	
}
