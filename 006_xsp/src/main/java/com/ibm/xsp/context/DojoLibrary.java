package com.ibm.xsp.context;

import com.ibm.xsp.minifier.CSSResource;
import com.ibm.xsp.minifier.DojoResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A Dojo library served under /.ibmxspres/dojoroot[-version]/.
 */
public abstract class DojoLibrary {

	public static final String DOJO_ROOT = "/.ibmxspres/dojoroot"; //$NON-NLS-1$

	private final String _versionTag;
	private final boolean _uncompressed;
	/**
	 * Synchronized because the caches are shared by concurrent requests; iterating them still
	 * needs a lock on the map.
	 */
	private final Map<String,DojoResource> _dojoResources = Collections.synchronizedMap(new HashMap<String,DojoResource>());
	private final Map<String,CSSResource> _cssResources = Collections.synchronizedMap(new HashMap<String,CSSResource>());
	private final Set<String> _dojoJsModules = Collections.synchronizedSet(new HashSet<String>());

	protected DojoLibrary(String versionTag, boolean uncompressed) {
		this._versionTag = versionTag;
		this._uncompressed = uncompressed;
	}

	/**
	 * Version of the library, as in "1.6.1".
	 */
	public String getVersionTag() {
		return _versionTag;
	}

	public boolean isUncompressed() {
		return _uncompressed;
	}

	/**
	 * Opens a file of the library (path relative to the library root), or null when absent.
	 */
	public abstract InputStream getFileInputStream(String path) throws IOException;

	/**
	 * Date of a file of the library (ms), or 0 when unknown.
	 */
	public long getLastModified(String path) {
		return 0;
	}

	public boolean exists(String path) {
		try {
			// Existence is probed by opening and closing the file; an IOException counts as
			// absent.
			InputStream is = getFileInputStream(path);
			if(is!=null) {
				is.close();
				return true;
			}
		} catch(IOException ex) {
		}
		return false;
	}

	/**
	 * Url of a Dojo resource: the default library keeps /.ibmxspres/dojoroot, another library
	 * inserts its version tag ("/.ibmxspres/dojoroot-1.6.1/...").
	 */
	public String getResourceUrl(String url, boolean optimized) {
		// The default library of the same compression is found by identity. With tag "1.6.1",
		// "/.ibmxspres/dojoroot/dojo/dojo.js" becomes "/.ibmxspres/dojoroot-1.6.1/dojo/dojo.js".
		if(url.startsWith(DOJO_ROOT) && DojoLibraryFactory.getDefaultLibrary(isUncompressed())!=this) {
			return DOJO_ROOT + '-' + getVersionTag() + url.substring(DOJO_ROOT.length());
		}
		return url;
	}

	/**
	 * Name of the uncompressed file to show when debugging ("x.js" gives "x.js.uncompressed.js").
	 */
	public String getDebugFileName(String path) {
		// An uncompressed library is returned as is; otherwise the path is kept when there is no
		// debug file. Every call probes the file.
		if(path!=null && path.endsWith(".js") && !isUncompressed()) { //$NON-NLS-1$
			String dbg = path + ".uncompressed.js"; //$NON-NLS-1$
			if(exists(dbg)) {
				return dbg;
			}
		}
		return path;
	}

	/**
	 * True when the library holds the ibm/xsp modules.
	 */
	public boolean hasIbmModules() {
		return exists("ibm/xsp/widget/layout/xspClientDojo.js"); //$NON-NLS-1$
	}

	/**
	 * True when the library has the aggregated ibm layers.
	 */
	public boolean useIbmLayers() {
		return exists("ibm/xsp/widget/layout/layers/xspClientDojo.js"); //$NON-NLS-1$
	}

	/** Modules declared with dojo.provide/dojo.require (before Dojo 1.7). */
	public static final int SYNTAX_LEGACY = 1;
	/** Modules declared with define/require (Dojo 1.7 and later). */
	public static final int SYNTAX_REQUIRE = 2;

	/**
	 * SYNTAX_LEGACY or SYNTAX_REQUIRE, from the version of the library.
	 */
	public int getDojoSyntax() {
		String v = getVersionTag();
		if(v==null) {
			// With no version the library is treated as legacy.
			return SYNTAX_LEGACY;
		}
		String[] parts = v.split("\\."); //$NON-NLS-1$
		try {
			int major = Integer.parseInt(parts[0]);
			// Only the leading digits of the minor count: "1.7.2" gives 7 (require) and "1.6.1"
			// gives 6 (legacy); with no minor it is 0. A non-numeric major or minor falls back to
			// legacy.
			int minor = parts.length>1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0; //$NON-NLS-1$ //$NON-NLS-2$
			return major>1 || (major==1 && minor>=7) ? SYNTAX_REQUIRE : SYNTAX_LEGACY;
		} catch(NumberFormatException ex) {
			return SYNTAX_LEGACY;
		}
	}

	public boolean isSyntaxLegacy() {
		return getDojoSyntax()==SYNTAX_LEGACY;
	}

	public boolean isSyntaxRequire() {
		return getDojoSyntax()==SYNTAX_REQUIRE;
	}

	/**
	 * Modules that are part of the dojo.js layer.
	 */
	public Set<String> getDojoJsModules() {
		// The live set is returned, so callers add to it directly.
		return _dojoJsModules;
	}

	/**
	 * Cache of the modules read by the minifier.
	 */
	public Map<String,DojoResource> getDojoResources() {
		return _dojoResources;
	}

	/**
	 * Cache of the style sheets read by the minifier.
	 */
	public Map<String,CSSResource> getCSSResources() {
		return _cssResources;
	}

	@Override
	public String toString() {
		return "Dojo " + _versionTag + (_uncompressed ? " (uncompressed)" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
