/*
 * Derives the generated class name for a page path: it drops a leading slash and the extension,
 * prefixes "xsp", and writes each folder as a package segment starting lowercase and the last
 * segment as a class name starting uppercase.
 */
package com.ibm.xsp.page.compiled;

/**
 * Name of the class generated for a page: "/folder/my page.xsp" gives "xsp.folder.My_page".
 */
public class PageToClassNameUtil {

	public static final String PACKAGE = "xsp"; //$NON-NLS-1$

	public static String getClassNameForPage(String pageName) {
		String name = pageName;
		if(name.startsWith("/")) { //$NON-NLS-1$
			name = name.substring(1);
		}
		int dot = name.lastIndexOf('.');
		// A dot counts as an extension only after the last slash, so "/a.b/page" keeps "page"
		// whole.
		if(dot>name.lastIndexOf('/')) {
			name = name.substring(0, dot);
		}
		StringBuilder b = new StringBuilder(PACKAGE);
		String[] segments = name.split("/"); //$NON-NLS-1$
		for(int i=0; i<segments.length; i++) {
			String s = segments[i];
			// Empty segments from doubled slashes are skipped.
			if(s.length()==0) {
				continue;
			}
			b.append('.');
			boolean last = i==segments.length-1;
			for(int j=0; j<s.length(); j++) {
				char c = s.charAt(j);
				// Characters not allowed in a Java identifier become '_', and only the first
				// character's case changes: "my page" gives "My_page".
				boolean ok = j==0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c);
				if(!ok) {
					c = '_';
				}
				if(j==0) {
					c = last ? Character.toUpperCase(c) : Character.toLowerCase(c);
				}
				b.append(c);
			}
		}
		return b.toString();
	}
}
