/*
 * Serves static web resources under the /.js/ and /.css/ prefixes. The text after the prefix is
 * split on '&': several names give an aggregated resource that writes a header followed by each
 * file in turn, and a single name gives a resource that serves that file alone. Each name is
 * URL-decoded and must pass isPublicPath before it is read from the servlet context. Bodies are
 * built in a memory buffer, gzipped when allowed, and the Content-Length is set before the buffer
 * is copied to the response.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.ByteStreamCache;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.page.PageNotFoundException;
import com.ibm.xsp.webapp.resources.AbstractResourceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resource provider that is aggregating a list of resources.
 */
public class AggregatedResourceProvider extends AbstractResourceProvider {
	/**
	 * URI prefixes that select script aggregation; CSS below selects style aggregation.
	 */
	public static final String JS  = "/.js/";
	public static final String CSS = "/.css/";

	@Override
	protected boolean shouldCacheResources() {
		// Resources are built per request and not cached by the base provider.
		return false;
	}

	/**
	 * Rejects any ".." segment and a first real segment of WEB-INF or META-INF, ignoring case;
	 * empty and "." segments are skipped first. For example "/./WEB-INF/web.xml" is false, but
	 * "/js/WEB-INF/x.js" is true because only the first segment is checked.
	 */
	public static boolean isPublicPath(String path) {
		String[] parts = StringUtil.splitString(path.replace('\\','/'), '/');
		boolean first = true;
		for(String p : parts) {
			if(p.length()==0 || p.equals(".")) {
				continue;
			}
			if(p.equals("..")) {
				return false;
			}
			if(first && (p.equalsIgnoreCase("WEB-INF") || p.equalsIgnoreCase("META-INF"))) {
				return false;
			}
			first = false;
		}
		return true;
	}
	
	/**
	 * URIs without either prefix return null, so another provider can handle them.
	 */
	public com.ibm.xsp.webapp.resources.Resource getResource(HttpServletRequest request, String uri) {
		if(uri.startsWith(JS)) {
			String s=uri.substring(JS.length());
			
			// For "/.js/a.js&b.js", s is "a.js&b.js" and gives a two-entry JSResource named s;
			// "/.js/a.js" gives a StandardResource for "a.js".
			String[] js = StringUtil.splitString(s, '&');
			if(js.length>1) {
				return new JSResource(s,js);
			}
			return new StandardResource(s,js[0]);
		}

		if(uri.startsWith(CSS)) {
			String s=uri.substring(CSS.length());

			String[] css = StringUtil.splitString(s, '&');
			if(css.length>1) {
				return new CSSResource(s,css);
			}
			return new StandardResource(s,css[0]);
		}
		return null;
	}

	private abstract class AggregatedResource extends AbstractResource {
		String[] resources;
		
		public AggregatedResource(String name, String[] resources) {
			super(name);
			this.resources = resources;			
		}
		
		protected void writeResources(HttpServletRequest request, HttpServletResponse response, byte[] title) throws IOException {
			// Gzip needs client support and shouldGZip's consent; the threshold argument here is
			// 4096, while single files pass 1024.
			boolean gzip = supportsGzip(request) && shouldGZip(getResourceName(), 4096); 
			// Buffering the whole body in memory is what lets the exact Content-Length be set
			// before any bytes reach the response.
			ByteStreamCache bs = new ByteStreamCache(16384);
			OutputStream bos = bs.getOutputStream();
			if(gzip) {
				// The header is set before the body is copied, while the response can still take
				// headers.
				response.setHeader("Content-Encoding", "gzip");
				bos = new GZIPOutputStream(bos);
			}
			
			// The title goes through the gzip stream too, so it is compressed along with the
			// files.
			bos.write(title);
			
			for(int i=0; i<resources.length; i++) {
				String s = URLDecoder.decode(resources[i],"UTF-8");
				// In debug mode a comment naming each decoded entry is written before that entry.
				if(Constants.DEBUG) {
					StringBuilder b = new StringBuilder();
					b.append('\n');
					b.append("/* Application Resource: ");
					b.append(s);
					b.append(" */\n");
					bos.write(b.toString().getBytes("UTF-8"));					
				}
				// Non-public entries are skipped silently, and entries the servlet context cannot
				// find are skipped too, unlike StandardResource, which throws.
				if(!isPublicPath(s)) {
					continue;
				}
				InputStream is = request.getSession().getServletContext().getResourceAsStream(s);
				if(is!=null) {
					try {
						StreamUtil.copyStream(is, bos);
					} finally {
						is.close();
					}
				}
			}

			// finish writes the gzip trailer into the buffer so the measured length includes it.
			if(gzip) {
				((GZIPOutputStream)bos).finish();
			}
			bos.flush();
			response.setContentLength((int)bs.getLength());
			bs.copyTo(response.getOutputStream());
		}
	}
	
	/**
	 * getBytes with no charset encodes these headers in the platform default charset.
	 */
	static final byte[] cssHeader = "/* XPages Application CSS */\n".getBytes();

	private class CSSResource extends AggregatedResource {
		public CSSResource(String name, String[] css) {
			super(name, css);
		}

		@Override
		protected String findMimeType() {
			return "text/css; charset=UTF-8";
		}

		@Override
		protected void writeData(HttpServletRequest request, HttpServletResponse response) throws IOException {
			writeResources(request, response, cssHeader);
		}
	}

	static final byte[] jsHeader = "/* XPages Application JS */\n".getBytes();

	private class JSResource extends AggregatedResource {
		public JSResource(String name, String[] js) {
			super(name, js);
		}

		@Override
		protected String findMimeType() {
			return "text/javascript";
		}

		@Override
		protected void writeData(HttpServletRequest request, HttpServletResponse response) throws IOException {
			writeResources(request, response, jsHeader);
		}
	}

	private class StandardResource extends AbstractResource {
		String resource; 

		public StandardResource(String name, String resource) {
			super(name);
			this.resource = resource;
		}

		@Override
		protected void writeData(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// A single resource that is not public, or that the servlet context cannot find, ends
			// in PageNotFoundException rather than an empty body.
			String s = URLDecoder.decode(resource,"UTF-8");
			if(!isPublicPath(s)) {
				throw new PageNotFoundException(null);
			}
			InputStream is = request.getSession().getServletContext().getResourceAsStream(s);
			if(is!=null) {
			  try {
			   	boolean gzip = supportsGzip(request) && shouldGZip(resource, 1024); 
				ByteStreamCache bs = new ByteStreamCache(16384);
				OutputStream bos = bs.getOutputStream();
		        if(gzip) {
		        	response.setHeader("Content-Encoding", "gzip");
		        	GZIPOutputStream gz = new GZIPOutputStream(bos);
		        	StreamUtil.copyStream(is, gz);
		        	// The gzip stream is finished before the length is read, so the trailer is
		        	// counted in Content-Length.
		        	gz.finish();
		        } else {
		        	StreamUtil.copyStream(is, bos);
		        }
				bos.flush();
				response.setContentLength((int)bs.getLength());
				bs.copyTo(response.getOutputStream());
			  } finally {
				is.close();
			  }
			} else {
				throw new PageNotFoundException(null);
			}
		}
	}
}
