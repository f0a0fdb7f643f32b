package com.ibm.xsp.resource;

import com.ibm.commons.extension.ExtensionManager;

import java.util.List;

/**
 * The dojo module paths contributed by extensions (services of type DojoModulePathResource under
 * the extension name below), looked up by module name.
 */
public class DojoModulePathLoader {

	public static final String EXTENSION_NAME = "com.ibm.xsp.DojoModulePath"; //$NON-NLS-1$

	private static List<DojoModulePathResource> paths;

	/**
	 * Looked up once, on first use; synchronized so concurrent first calls share one lookup. Later
	 * changes to the extensions are not seen.
	 */
	private static synchronized List<DojoModulePathResource> getPaths() {
		if (paths == null) {
			paths = ExtensionManager.findServices(null, DojoModulePathLoader.class.getClassLoader(), EXTENSION_NAME, DojoModulePathResource.class);
		}
		return paths;
	}

	/**
	 * The path whose prefix is the longest one the module name starts with (the prefix followed by
	 * a dot, or the whole name); null when no extension contributes one.
	 */
	public static DojoModulePathResource lookupExtensionModulePath(String moduleName) {
		DojoModulePathResource best = null;
		if (moduleName == null) {
			return null;
		}
		for (DojoModulePathResource p : getPaths()) {
			String prefix = p.getPrefix();
			if (prefix == null) {
				continue;
			}
			// The dot keeps prefix "a" from matching "ab.c"; for "a.b.c" with prefixes "a" and
			// "a.b", "a.b" wins.
			if (moduleName.equals(prefix) || moduleName.startsWith(prefix + ".")) { //$NON-NLS-1$
				// Strictly longer only: between equal prefixes the first found is kept.
				if (best == null || prefix.length() > best.getPrefix().length()) {
					best = p;
				}
			}
		}
		return best;
	}
}
