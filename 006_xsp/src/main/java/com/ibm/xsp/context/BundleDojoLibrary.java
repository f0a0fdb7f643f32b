/*
 * Dojo library whose files are read as entries of an OSGi bundle under a root folder.
 */
package com.ibm.xsp.context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;

/**
 * A Dojo library read from a folder of an OSGi bundle.
 */
public class BundleDojoLibrary extends DojoLibrary {

	private final Bundle _bundle;
	private final String _root;

	public BundleDojoLibrary(Bundle bundle, String root, String versionTag, boolean uncompressed) {
		super(versionTag, uncompressed);
		this._bundle = bundle;
		// A trailing slash is ensured so paths join cleanly: root "dojo" and path "dojo.js" give
		// "dojo/dojo.js".
		this._root = root.endsWith("/") ? root : root + '/';
	}

	public Bundle getBundle() {
		return _bundle;
	}

	@Override
	public InputStream getFileInputStream(String path) throws IOException {
		URL url = _bundle.getEntry(_root + path);
		// A missing entry gives null rather than an exception.
		return url!=null ? url.openStream() : null;
	}
}
