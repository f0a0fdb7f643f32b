package com.ibm.xsp.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.faces.context.FacesContext;

/**
 * Streams on a source named in a page: a URL ("http:", "file:"...) or a resource of the
 * application ("/WEB-INF/data.xml").
 */
public class StreamUtil {

	/**
	 * A colon after at least two characters marks a URL; "c:/data.xml" (colon at index 1) and
	 * names without a colon are read as application resources.
	 */
	private static boolean isUrl(String src) {
		int pos = src.indexOf(':');
		return pos>1;
	}

	public static InputStream getInputStream(FacesContext context, String src) throws IOException {
		if(isUrl(src)) {
			return new URL(src).openStream();
		}
		// Resource names are made absolute: "data.xml" is read as "/data.xml".
		InputStream is = context.getExternalContext().getResourceAsStream(src.startsWith("/") ? src : "/"+src); //$NON-NLS-1$ //$NON-NLS-2$
		if(is==null) {
			throw new IOException("Resource not found: "+src); //$NON-NLS-1$
		}
		return is;
	}

	/**
	 * Only files can be written.
	 */
	public static boolean isOutputSupported(FacesContext context, String src) {
		return src.startsWith("file:"); //$NON-NLS-1$
	}

	public static OutputStream getOutputStream(FacesContext context, String src) throws IOException {
		if(!isOutputSupported(context, src)) {
			throw new IOException("Cannot write to "+src); //$NON-NLS-1$
		}
		try {
			// The "file:" URL is turned into a local file through its URI.
			return new FileOutputStream(new File(new URL(src).toURI()));
		} catch(java.net.URISyntaxException ex) {
			throw new IOException(ex.getMessage());
		}
	}

}
