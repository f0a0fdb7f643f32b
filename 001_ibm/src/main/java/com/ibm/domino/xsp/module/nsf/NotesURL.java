/*
 * Builds and opens xspnsf URLs that address resources inside an NSF database. createNSFUrl
 * produces URLs whose path starts with a slash and, when no database name is given, fills in the
 * current database path from NotesContext. openConnection checks the protocol and returns a
 * connection. On construction, that connection splits the path at the first ".nsf/" and looks up
 * the remainder in the current module's runtime file system; getInputStream then reads the file
 * content through the current database. Both steps call NotesContext.getCurrent, so they need a
 * context to be available when they run.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.TDiag;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.domino.napi.util.JavaUtils;
import com.ibm.domino.xsp.adapter.AdapterLogger;
import com.ibm.xsp.domino.ResourceHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

public class NotesURL {
	
	/**
	 * Protocol of every URL this class builds, and the only one openConnection accepts.
	 */
	public static final String NSF_PROTOCOL = "xspnsf";
	
	private static NotesURL notesUrl = new NotesURL();
	public static NotesURL getInstance () {
		return notesUrl;
	}

	
	/**
	 * Example: ("mydb.nsf", "myfile") builds the path "/mydb.nsf/myfile".
	 */
	public static URL createNSFUrl( String databaseName, String resource ) throws MalformedURLException {
		StringBuilder b = new StringBuilder();
		b.append('/');
		if( StringUtil.isEmpty(databaseName) ) {
			try {
				// Find the current db
				NotesContext notesContext = NotesContext.getCurrent();
				NotesDatabase ndb = notesContext.getNotesDatabase();
				// A NotesAPIException from this lookup is rethrown as a MalformedURLException with
				// the original as its cause.
				databaseName = ndb.getDatabasePath();
			} catch( NotesAPIException ex ) {
				MalformedURLException e = new MalformedURLException();
				e.initCause(ex);
				throw e;
			}
		}
		b.append(databaseName);
		if( StringUtil.isNotEmpty(resource) ) {
            // Append the resource path
            if( !resource.startsWith("/") ) {
            	b.append('/');
            }
            b.append(resource);
		}
		// The host is always "server" and the port 0; the connection code reads only the path.
		URL u = new URL( NSF_PROTOCOL, "server", 0, b.toString() );
		if( AdapterLogger.NOTESURL.isTraceDebugEnabled() ) {
			AdapterLogger.NOTESURL.traceDebug("Created URL: {0} from database: {1}, resource: {2}",  new Object[] {u.toString(), databaseName, resource} );
		}
		return u;
	}
	
	public static URL createNSFUrl( String path ) throws MalformedURLException {
		// Example: "mydb.nsf/myfile" becomes "/mydb.nsf/myfile", the same path the two-argument
		// form builds, but with no fallback to the current database.
		if( !JavaUtils.startsWith(path, '/')) {
			path = "/" + path;
		}
    	URL u = new URL(NSF_PROTOCOL, "server", 0, path );
		if( AdapterLogger.NOTESURL.isTraceDebugEnabled() ) {
			AdapterLogger.NOTESURL.traceDebug("Created URL: {0} from path: {1}",  new Object[] {u.toString(), path} );
 		}
		return u;
	}

    public URLConnection openConnection(URL u) throws IOException {
		if( AdapterLogger.NOTESURL.isTraceDebugEnabled() ) {
			AdapterLogger.NOTESURL.traceDebug("Opening NSF connection for URL {0}", u.toString() );
 		}
    	// Any other protocol is refused with an IOException instead of being opened.
    	if( !StringUtil.equals(u.getProtocol(), NSF_PROTOCOL) ) {
    		throw new IOException( StringUtil.format(ResourceHandler.getString("NotesURL.CannotopenURL0"), new Object[0] )  );
    	}
    	return new NSFURLConnection(u);
    }


	// =================================================================
	// NSF Connection implementation
	// =================================================================
    private static class NSFURLConnection extends URLConnection {
    	
    	/**
    	 * Stays null when the path has no ".nsf/" segment, and getInputStream then throws.
    	 */
    	RuntimeFileSystem.NSFResource resource;
    	
        private NSFURLConnection(URL url) throws IOException {
			super(url);
			try {
                // Parse the URL - ex: xspnsf://server/mypath/mydb.nsf/xxxxxxx/pages/home.xsp
				String s = url.getPath();
				// The search starts at index 1, past the leading slash. Example:
				// "/mypath/mydb.nsf/pages/home.xsp" gives pos 12, db "mypath/mydb.nsf" and res
				// "pages/home.xsp".
				int pos = StringUtil.indexOfIgnoreCase(s, ".nsf/", 1);
				if( pos >= 0 ) {
					String db = s.substring( 1, pos+4);
					String res = s.substring(pos+5);
					if( AdapterLogger.NOTESURL.isTraceDebugEnabled() ) {
						AdapterLogger.NOTESURL.traceDebug("NSF Resource db: {0}, res: {1}",  new Object[] {db,res} );
 					}
					
					// Look if the resource exist
					NotesContext notesContext = NotesContext.getCurrent();
					// Only res is used for the lookup; db is only traced.
					this.resource = notesContext.getModule().getRuntimeFileSystem().getResource(res);
				}
			} catch(Exception e) {
				// Any exception thrown while parsing or looking up the resource surfaces as an
				// IOException with that exception as its cause.
				IOException ie = new IOException("");
				ie.initCause(e);
				throw ie;
			}
		}

		/* (non-Javadoc)
		 * @see java.net.URLConnection#connect()
		 */
		public void connect() throws IOException {
		}

		/* (non-Javadoc)
		 * @see java.net.URLConnection#getPermission()
		 */
		public Permission getPermission() throws IOException {
			return null;
		}

		/* (non-Javadoc)
		 * @see java.net.URLConnection#getInputStream()
		 */
		public InputStream getInputStream() throws IOException {
			if( AdapterLogger.NOTESURL.isTraceDebugEnabled() ) { 
				AdapterLogger.NOTESURL.traceDebug("Opening NSF InputStream for URL {0}", getURL().toString() );
 			}
			if( resource != null ) {
				try {
					// Return the resource InputStream
					NotesContext notesContext = NotesContext.getCurrent();
					NotesDatabase ndb = notesContext.getNotesDatabase();
					// May be null when the file does not exist; null is returned to the caller as
					// is, not turned into an exception.
					InputStream is = notesContext.getModule().getRuntimeFileSystem().getFileContent(ndb, this.resource.getPath());
					if( AdapterLogger.NOTESURL.isTraceDebugEnabled() ) {
						if(is!=null) { 
							AdapterLogger.NOTESURL.traceDebug("InputStream opened successfully {0}, {1}", ndb,this.resource);
						} else {
							AdapterLogger.NOTESURL.traceDebug("File does not exist, {0}, {1}", ndb,this.resource);
						}
					}
					return is;
				} catch(Exception e) {
					if( AdapterLogger.NOTESURL.isTraceDebugEnabled() ) {
						String debugMsg = ""; //$NON-NLS-1$
						AdapterLogger.NOTESURL.traceDebugp(this, "getInputStream", e, debugMsg); //$NON-NLS-1$
					}
					
					// Throw an exception saying that we could not find the resource
				}
			}
			// Reached when no resource was found at construction or reading it threw; both cases
			// give the same message with the URL.
			throw new IOException( StringUtil.format(ResourceHandler.getString("NotesURL.UnabletoopenNSFURL0"),  new Object[] {getURL().toString()})   );
		}
		
		// Return the actual Content length
		@Override
		public String getHeaderField(String name) {
			// Only the exact lower-case name matches; other header names and resources that are
			// not files fall back to URLConnection's default.
			if (StringUtil.equals(name, "content-length") && resource instanceof RuntimeFileSystem.NSFFile) {
				// We are reading a file. Get the content length
				String size = Long.toString(((RuntimeFileSystem.NSFFile)resource).getSize());
				return size;
			}
			return super.getHeaderField(name);
		}
    }
    
    
    /**
     * Manual check that prints the URLs built by both createNSFUrl forms, and the
     * java.protocol.handler.pkgs property the JVM consults to find handlers for custom protocols.
     */
    public static void main( String[] args ) {
    	try {
    		URL u = NotesURL.createNSFUrl("mydb.nsf","myfile");
    		String s = u.toString();
    		TDiag.trace("URL: {0}", s );
    		
    		URL u2 = NotesURL.createNSFUrl("mydb.nsf/myfile");
    		String s2 = u2.toString();
    		TDiag.trace("URL: {0}", s2 );
    		
    		String protocolPathProp = "java.protocol.handler.pkgs";
    		TDiag.trace( "Protocol Handler Packages: {0}", System.getProperty(protocolPathProp) );
    		
    	} catch(Exception e ) {
    		e.printStackTrace();
    	}
    }
}
