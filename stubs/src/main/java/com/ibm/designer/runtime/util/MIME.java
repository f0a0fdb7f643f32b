// Stand-in for the application runtime's MIME type table (com.ibm.designer.runtime.util).
package com.ibm.designer.runtime.util;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class MIME {

	private static final Map<String,String> TYPES = new HashMap<String,String>();
	static {
		String[] t = {
			"html","text/html", "htm","text/html", "xsp","text/html", "css","text/css", "txt","text/plain",
			"js","application/x-javascript", "json","application/json", "xml","text/xml",
			"gif","image/gif", "jpg","image/jpeg", "jpeg","image/jpeg", "png","image/png",
			"bmp","image/bmp", "ico","image/x-icon", "svg","image/svg+xml",
			"pdf","application/pdf", "zip","application/zip", "jar","application/java-archive",
			"doc","application/msword", "xls","application/vnd.ms-excel", "ppt","application/vnd.ms-powerpoint",
			"odt","application/vnd.oasis.opendocument.text", "rtf","application/rtf",
			"mp3","audio/mpeg", "wav","audio/x-wav", "mp4","video/mp4", "swf","application/x-shockwave-flash",
			"ics","text/calendar", "csv","text/csv",
		};
		for(int i=0; i<t.length; i+=2) {
			TYPES.put(t[i], t[i+1]);
		}
	}

	/** The extension after the last '.', or null when the name has none. */
	public static String getFileExtension(String fileName) {
		if(fileName==null) {
			return null;
		}
		int pos = fileName.lastIndexOf('.');
		if(pos<0 || fileName.indexOf('/', pos)>=0) {
			return null;
		}
		return fileName.substring(pos+1);
	}

	/** The type of an extension (case ignored), or null when unknown. */
	public static String getMIMETypeFromExtension(String ext) {
		if(ext==null || ext.length()==0) {
			return null;
		}
		String t = TYPES.get(ext.toLowerCase());
		if(t==null) {
			t = URLConnection.getFileNameMap().getContentTypeFor("f."+ext);
		}
		return t;
	}
}
