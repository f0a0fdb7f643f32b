/*
 * Serves an iWidget XML definition for a widget requested by a path ending in .iwidget. service
 * reduces the path to a widget name, looks it up through WidgetFactory, and writes either the
 * definition or a 404 HTML page that names the missing widget. writeWidget builds the root
 * iw:iwidget element from widget properties, then streams resources, an attributes item set,
 * events and one content block per mode that has a page. addMode renders each content block as an
 * iframe, a script object holding the page URL and, optionally, a hidden POST form; the proxy,
 * server and pagetype query parameters shape that output.
 */
package com.ibm.xsp.mum.servlets;

import com.ibm.commons.util.HtmlCommonsUtil;
import com.ibm.commons.util.PathUtil;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.TextUtil;
import com.ibm.xsp.mum.MumConstants;
import com.ibm.xsp.mum.ResourceHandler;
import com.ibm.xsp.mum.Widget;
import com.ibm.xsp.mum.WidgetFactory;
import com.ibm.xsp.mum.WidgetMode;
import com.ibm.xsp.mum.WidgetParameter;
import com.ibm.xsp.mum.WidgetPublishedEvent;
import com.ibm.xsp.mum.WidgetResource;
import com.ibm.xsp.util.JSUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is in charge of prepaing the automatic definition
 * of widgets using the extended JSF mechanism.
 * <p>
 * The URL for here is <br>
 * <code>/&lt;myApplication.nsf&gt;/xsp/&lt;widgetName&gt;.iwidget</code>
 */
public class WidgetServlet implements Servlet {
	
	/**
	 * Set by init and returned by getServletConfig; no other member reads it.
	 */
	private ServletConfig servletConfig;
	
	public WidgetServlet() {
	}

	public void init(ServletConfig servletConfig) throws ServletException {
		this.servletConfig = servletConfig;
	}

    public void destroy() {        
    }
	
	public ServletConfig getServletConfig() {
		return servletConfig;
	}

	public String getServletInfo() {
		return null;
	}

	/**
	 * The request and response are cast to their HTTP forms, so this servlet expects HTTP
	 * requests.
	 */
	public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		
		// Compute the widget name from the original URL
		String pathInfo = request.getPathInfo();
		// The name is everything before ".iwidget" once an optional "/xsp/" prefix or a leading
		// slash is removed: "/xsp/orders.iwidget" becomes "orders.iwidget" and then "orders".
		String path = pathInfo;
		if(path.startsWith("/xsp/")) {
			path = path.substring("/xsp/".length());
		}
		if(path.startsWith("/")) {
			path = path.substring(1);
		}
		String widgetName = path.substring(0,path.indexOf(".iwidget"));
		
		// An empty name, or one for which the factory returns null, falls through to the 404 page.
		if(StringUtil.isNotEmpty(widgetName)) {
			Widget widget = WidgetFactory.getWidget(request,widgetName);
			if(widget!=null) {
                String dojoUrl = PathUtil.concatPath("/xsp/.ibmxspres/dojoroot/","/ibm/xsp/widget/layout/xspScopeClass.js",'/');
                ArrayList<WidgetResource> extraResources = new ArrayList<WidgetResource>();
                String scheme = request.getScheme();
                if(StringUtil.isEmpty(scheme)) {
                    scheme = "http"; // Safety net
                }
                // Builds an absolute URL for the scope class script from the request scheme, the
                // host:port from getServerFromUrl and the Dojo path. It is passed as an extra
                // resource so it is listed before the widget's own resources, matching the iScope
                // named in the root element.
                extraResources.add(new WidgetResource(scheme+"://"+getServerFromUrl(request)+dojoUrl));
                
		        // Write the iWidget now
        		writeWidget(request,response,widget,extraResources);
        		// Returning here keeps the 404 body from being appended to a written widget.
        		return;
			}
		}
		
		// No widget found, return an error
		response.setStatus(HttpServletResponse.SC_NOT_FOUND); // 404
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		// The writer wraps the raw output stream; closing it in finally flushes the page even if a
		// line fails.
		PrintWriter pw = new PrintWriter(response.getOutputStream());
		try {
			pw.println("<html>");
			pw.println("<body>");
			pw.println(StringUtil.format(ResourceHandler.getString("WidgetServlet.0WidgetServlet"),"<b>Domino XPages</b>")+"<br/>");
			pw.println("<pre>");
			pw.println("");
			// The requested name comes from the URL, so it is converted with toXhtml before being
			// echoed into the HTML.
			pw.println(StringUtil.format(ResourceHandler.getString("WidgetServlet.Cannotfindwidget"),HtmlCommonsUtil.toXhtml(widgetName)));
			pw.println("</pre>");
			pw.println("</body>");
			pw.println("</html>");
		} finally {
			pw.close();
		}
	}
    /**
     * Returns the normalized server name and port joined by a colon, e.g. server "host" on port
     * 8080 gives "host:8080".
     */
    private static String getServerFromUrl(HttpServletRequest request) {
        String retValue = request.getServerName();
        retValue = MumConstants.normalizeServerName(retValue);
        int port = request.getServerPort();
        // A port of 0 is replaced by 80 so the result always carries an explicit port.
        if(port==0) {
            port = 80;
        }
        return retValue+":"+port;
    }

	/**
	 * Writes the whole iWidget document with status 200 as UTF-8 XML. The start tag is built in a
	 * StringBuilder and written once; the remaining elements are written straight to the response
	 * writer in a fixed order: resources, item set, events, contents, closing tag.
	 */
	private void writeWidget(
			HttpServletRequest request, HttpServletResponse response,
			Widget iWidget, List<WidgetResource> extraResources) throws ServletException, IOException {
		
		response.setStatus(HttpServletResponse.SC_OK); // 200
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");

		// Retrieve additional parameters, set in the URL
		String proxy = request.getParameter("proxy");
		// proxy=true becomes "proxy" and proxy=false becomes "noproxy", ignoring case; any other
		// value, including no parameter, becomes an empty string. The result is passed to addMode
		// for the script object.
		if(StringUtil.equalsIgnoreCase(proxy,"true")) {
			proxy = "proxy";
		} else if(StringUtil.equalsIgnoreCase(proxy,"false")) {
			proxy = "noproxy";
		} else {
			proxy = "";
		}
		String server = request.getParameter("server");
		
		// pagetype=noform gives 1, pagetype=inline gives 2, and anything else stays 0; addMode
		// uses this to decide whether to write the iframe, script and form.
		int pageType = 0; // iframe & form
		String pt = request.getParameter("pagetype");
		if(StringUtil.isNotEmpty(pt)) {
			if(pt.equalsIgnoreCase("noform")) {
				pageType = 1; // iframe
			} else if(pt.equalsIgnoreCase("inline")) {
				pageType = 2; // no iframe
			}
		}
		
		// Write the iWidget header
		Writer writer = response.getWriter();
		String value;
		StringBuilder b = new StringBuilder();
		
		String scopeClass = "xspScopeClass";
		// The widget name fills both the name and id attributes through placeholder {0}; iScope
		// names the script class loaded by the extra resource.
		b.append(StringUtil.format("<iw:iwidget name=\"{0}\" id=\"{0}\" xmlns:iw=\"http://www.ibm.com/xmlns/prod/iWidget\" iScope=\"{1}\" allowInstanceContent=\"true\"",
				iWidget.getName(), scopeClass));
		
        // An empty or null title falls back to the widget name, so the title attribute is always
        // written, XML-escaped.
        value = iWidget.getTitle();
        if(value!=null && value.length()>0) {
        	b.append(" title=\"");
    		b.append(TextUtil.toXMLString(value));
        	b.append("\"");
        } else {
        	value = iWidget.getName();
        	b.append(" title=\"");
    		b.append(TextUtil.toXMLString(value));
        	b.append("\"");
        }

		iWidget.getPage();
		iWidget.getEditPage();
		iWidget.getHelpPage();
        // supported modes (xsp modes that point to a real page)
		List<WidgetMode> m = iWidget.getModes();
		// Only modes with a page are listed, space-separated: modes view (with page) and edit (no
		// page) give supportedModes="view". When modes exist but none has a page the attribute is
		// written empty.
		if(!m.isEmpty()) {
			final String viewMode = "view";
			b.append(" supportedModes=\"");
			boolean bLeadingSpace = false;
			for(Iterator<WidgetMode> it = iWidget.getModes().iterator(); it.hasNext();) {
				WidgetMode mode = it.next();
				if(mode.getPage()!=null) { //$NON-NLS-1$
					if(bLeadingSpace) {
						b.append(" ");
					} else {
						bLeadingSpace = true;
					}
					b.append(mode.getMode());
				}
			}
			b.append("\"");
			// The initial mode is always "view" whenever the mode list is not empty.
			b.append(" mode=\""+viewMode+"\"");
		}
		
        // iWidget height
        value = iWidget.getHeight();
        if(value!=null && value.length()>0) {
        	b.append(" defaultHeight=\"");
    		b.append(value);
        	b.append("\"");
        }
        // iWidget width
		value = iWidget.getWidth();
        if(value!=null && value.length()>0) {
        	b.append(" defaultWidth=\"");
    		b.append(value);
        	b.append("\"");
        }

        // description
        value = iWidget.getDescription();
        if(value!=null && value.length()>0) {
        	b.append(" description=\"");
    		b.append(TextUtil.toXMLString(value));
        	b.append("\"");
        }
        // author
        value = iWidget.getAuthor();
        if(value!=null && value.length()>0) {
        	b.append(" author=\"");
    		b.append(TextUtil.toXMLString(value));
        	b.append("\"");
        }
        // email
        value = iWidget.getEmail();
        if(value!=null && value.length()>0) {
        	b.append(" email=\"");
    		b.append(TextUtil.toXMLString(value));
        	b.append("\"");
        }
        // url
        value = iWidget.getUrl();
        if(value!=null && value.length()>0) {
        	b.append(" url=\"");
    		b.append(TextUtil.toXMLString(value));
        	b.append("\"");
        }
        // version
        value = iWidget.getVersion();
        if(value!=null && value.length()>0) {
        	b.append(" version=\"");
    		b.append(TextUtil.toXMLString(value));
        	b.append("\"");
        }
        
        // Closes the root start tag; every later element is written as a child of iw:iwidget.
        b.append(">");
        
        writer.write(b.toString());
        
        // Add extra resources
		if(extraResources!=null) {
			// Extra resources come before the widget's own, so the scope class script is listed
			// first.
			for(Iterator<WidgetResource> it = extraResources.iterator(); it.hasNext();){
		    	WidgetResource r = it.next();
			    writer.write(StringUtil.format("\n  <iw:resource uri=\"{0}\"/>", r.getURI()));
		    }
		}
		// Add the widget resources
		if(!iWidget.getResources().isEmpty()) {
			for(Iterator<WidgetResource> it = iWidget.getResources().iterator(); it.hasNext();){
		    	WidgetResource r = it.next();
			    writer.write(StringUtil.format("\n  <iw:resource uri=\"{0}\"/>", r.getURI()));
		    }
		}

		
        List<WidgetParameter> params = iWidget.getParameter();
        // The item set is written only when there is at least one parameter.
        if(params!=null && params.size()>0){
	        writer.write("\n  <iw:itemSet id=\"attributes\" private=\"true\">");
	        for(Iterator<WidgetParameter> it=params.iterator(); it.hasNext(); ){
	        	WidgetParameter p = it.next();
	    		String pName = p.getName();
	    		String pValue = p.getDefValue();
	            // The parameter name fills both id and name; a null default value is written as an
	            // empty value attribute.
	            writer.write(StringUtil.format("\n      <iw:item id=\"{0}\" name=\"{0}\" value=\"{1}\" />",
	            		TextUtil.toXMLString(pName),
	            		(pValue!=null?TextUtil.toXMLString(pValue):"")
	            ));
	        }
            writer.write("\n  </iw:itemSet>");
        }
        
        // Output the events
		List<WidgetPublishedEvent> events = iWidget.getPublishedEvents();
		if(!events.isEmpty()) {
	        // Each event produces an iw:event plus an iw:eventDescription linked by the name with
	        // a "_desc" suffix, e.g. event "select" points to "select_desc".
	        for(Iterator<WidgetPublishedEvent> it=iWidget.getPublishedEvents().iterator(); it.hasNext();){
	        	WidgetPublishedEvent e = it.next();
	        	writer.write("\n  <iw:event");
	        	writer.write(StringUtil.format(" id=\"{0}\" name=\"{0}\"",e.getName()));
	        	writer.write(StringUtil.format(" eventDescName=\"{0}_desc\"",e.getName()));

	        	// An event may be both published and handled; handled events are routed to
	        	// dispatchXspEvent.
	        	if(e.isOutEvent()) {
		        	writer.write(" published=\"true\"");
	        	}
	        	if(e.isInEvent()) {
		        	writer.write(" handled=\"true\"");
                writer.write(" onEvent=\"dispatchXspEvent\"");
	        	}
	        	writer.write("/>");

	        	// PublishedEvent Description
	        	writer.write("\n  <iw:eventDescription");
	        	writer.write(StringUtil.format(" id=\"{0}_desc\"",e.getName()));
	    		// An empty payload name defaults to json and "string" maps to text, ignoring case;
	    		// json, text, boolean and number are normalized to lower case, and any other value
	    		// is written as given.
	    		String type = e.getPayloadDefName();
	    		if(StringUtil.isEmpty(type)) {
	                type = "json";
	    		} else if(type.equalsIgnoreCase("json")) {
	    			type = "json";
	    		} else if(type.equalsIgnoreCase("string")) {
	    			type = "text";
	    		} else if(type.equalsIgnoreCase("text")) {
	    			type = "text";
	    		} else if(type.equalsIgnoreCase("boolean")) {
	    			type = "boolean";
	    		} else if(type.equalsIgnoreCase("number")) {
	    			type = "number";
	        	}
	        	writer.write(StringUtil.format(" payloadType=\"{0}\"",type));
	        	// The description is always written empty and the language always "en".
	        	writer.write(StringUtil.format(" description=\"{0}\"", ""));
	        	writer.write(StringUtil.format(" lang=\"{0}\"", "en"));
	        	writer.write("/>");
	        }
		}

    	// Add all the contents for the XPages pages
		if(!iWidget.getModes().isEmpty()) {
			// Uses the same page!=null filter as supportedModes, so each advertised mode gets
			// exactly one content block.
			for(Iterator<WidgetMode> it = iWidget.getModes().iterator(); it.hasNext();) {
				WidgetMode mode = it.next();
				if(mode.getPage()!=null) {
		        	writer.write(addMode(request,response,iWidget,mode,pageType,server,proxy));
				}
			}
		}

		// Flushing pushes the whole document to the response after the closing tag.
		writer.write("\n</iw:iwidget>");
		writer.flush();
	}
	/**
	 * Returns one iw:content element for a mode whose page is not null. Its body is wrapped in
	 * CDATA so the HTML inside does not have to be valid iWidget XML.
	 */
	private String addMode(HttpServletRequest request, HttpServletResponse response, Widget iWidget, WidgetMode mode, int pageType, String server, String proxy) {
		StringBuilder b = new StringBuilder(512);
		
		// Mode ids 0 and 3 are rendered as view modes
		boolean isView = mode.getModeId()==0 || mode.getModeId()==3;
		
		// Write the single mode
		b.append("\n  <iw:content mode=\"");
		b.append(mode.getMode());
		b.append("\">\n  <![CDATA[ ");
		
		// Take the actual URL for the page and compute its path
		String url = request.getRequestURL().toString();
		// The page URL reuses the request URL up to and including ".nsf".
		int afterNSF = StringUtil.indexOfIgnoreCase(url,".nsf") + 4;
		
		String page = mode.getPage();
		if(!page.startsWith("/")) {
			page = "/"+page;
		}
		if(!page.endsWith(".xsp")) { // Add a trailing .xsp if absent
			page=page+".xsp";
		}
		url = url.substring(0,afterNSF)+page;
		if(StringUtil.isNotEmpty(server) && url.startsWith("http://")) { // If the server has been overridden
			int afterServerPart = url.indexOf('/',7);
			if(afterServerPart>0) {
				url = url.substring(0,7) + server + url.substring(afterServerPart);
			}
		}

		// If in view mode, we could have additional parameters
   	    String width=null, height=null, scrolling=null;
		// Width, height and scrolling are taken only for view modes; other modes leave them null,
		// so the iframe gets no size and scrolling falls back to "no".
		if(isView) {
            // set width and height
    		width = iWidget.getWidth();
    		StringUtil.isEmpty(width);
    		height = iWidget.getHeight();
    		StringUtil.isEmpty(height);
            // set scrolling
            scrolling = iWidget.getScrolling();
		}

		String iframeMode = mode.getMode();
		// A "fullpage" mode shares the "view" iframe, script variable and form names.
		if(StringUtil.equals(mode.getMode(),"fullpage")) {
			iframeMode = "view";
		}
		
		// Page types 0 and 1 write the iframe and script; type 2 writes neither, leaving the CDATA
		// block empty.
		if(pageType==0 || pageType==1) {
			b.append("\n  <iframe");
			b.append(StringUtil.format(" id=\"{0}{1}\"", "_IWID_xspFrame_",iframeMode));
			b.append(StringUtil.format(" name=\"{0}{1}\"", "_IWID_xspFrame_",iframeMode));
			b.append(StringUtil.format(" frameborder=\"{0}\"", "0"));
			b.append(StringUtil.format(" marginheight=\"{0}\"", "0"));
			b.append(StringUtil.format(" marginwidth=\"{0}\"", "0"));
			if(StringUtil.isNotEmpty(width)) {
				b.append(StringUtil.format(" width=\"{0}\"", width));
			}
			if(StringUtil.isNotEmpty(height)) {
				b.append(StringUtil.format(" height=\"{0}\"", height));
			}
			// Scrolling defaults to "no" when the widget gives none.
			b.append(StringUtil.format(" scrolling=\"{0}\"", StringUtil.isNotEmpty(scrolling)?scrolling:"no"));
			b.append("></iframe>");
			
			b.append("\n"+"<script>");
			// The script variable is named from the iframe mode, e.g. xspc__IWID_view, matching
			// the iframe id _IWID_xspFrame_view.
			b.append(StringUtil.format("\n  var {0}{1}={", "xspc__IWID_", JSUtil.toJavaScriptString(iframeMode)));
			b.append(StringUtil.format("\n    xspComponentId: \"_IWID_\",", new Object[0]));
			b.append(StringUtil.format("\n    xspMode: \"{0}\",", JSUtil.toJavaScriptString(iframeMode)));
			b.append(StringUtil.format("\n    xspProxyMode: \"{0}\",", JSUtil.toJavaScriptString(proxy)));
			b.append(StringUtil.format("\n    xspRunningContext: \"{0}\",", JSUtil.toJavaScriptString("iWidget")));
			b.append(StringUtil.format("\n    _xspUrl: \"{0}\"", JSUtil.toJavaScriptString(url).replace("<","\\u003C").replace(">","\\u003E")));
			b.append("\n}");
	        b.append("\n"+"</script>");
			
	        // Only page type 0 adds the hidden form.
	        if(pageType==0) {
				b.append("\n  <form");
				b.append(StringUtil.format(" id=\"{0}{1}\"", "_IWID_xspForm_",iframeMode));
				b.append(StringUtil.format(" name=\"{0}{1}\"", "_IWID_xspForm_",iframeMode));
				// The form posts into the mode's iframe through its name and is hidden with
				// display:none.
				b.append(StringUtil.format(" method=\"{0}\"", "POST"));
				b.append(StringUtil.format(" target=\"{0}{1}\"", "_IWID_xspFrame_",iframeMode));
				b.append(StringUtil.format(" style=\"{0}\"", "display:none"));
				b.append(">");
				
		        b.append("\n"+"      <input");
		        b.append(StringUtil.format(" type=\"{0}\"", "hidden"));
		        b.append(StringUtil.format(" name=\"{0}\"", "xspComponentId"));
		        // All hidden inputs are written with empty values; their names repeat the script
		        // object keys plus xspProxyUrl, xspTimeZone and xspParameters.
		        b.append(" value=\""+""+"\"");
		        b.append(">");

		        b.append("\n"+"      <input");
		        b.append(StringUtil.format(" type=\"{0}\"", "hidden"));
		        b.append(StringUtil.format(" name=\"{0}\"", "xspMode"));
		        b.append(" value=\""+""+"\"");
		        b.append(">");

		        b.append("\n"+"      <input");
		        b.append(StringUtil.format(" type=\"{0}\"", "hidden"));
		        b.append(StringUtil.format(" name=\"{0}\"", "xspProxyMode"));
		        b.append(" value=\""+""+"\"");
		        b.append(">");

		        b.append("\n"+"      <input");
		        b.append(StringUtil.format(" type=\"{0}\"", "hidden"));
		        b.append(StringUtil.format(" name=\"{0}\"", "xspProxyUrl"));
		        b.append(" value=\""+""+"\"");
		        b.append(">");

		        b.append("\n"+"      <input");
		        b.append(StringUtil.format(" type=\"{0}\"", "hidden"));
		        b.append(StringUtil.format(" name=\"{0}\"", "xspRunningContext"));
		        b.append(" value=\""+""+"\"");
		        b.append(">");

		        b.append("\n"+"      <input");
		        b.append(StringUtil.format(" type=\"{0}\"", "hidden"));
		        b.append(StringUtil.format(" name=\"{0}\"", "xspTimeZone"));
		        b.append(" value=\""+""+"\"");
		        b.append(">");

		        b.append("\n"+"      <input");
		        b.append(StringUtil.format(" type=\"{0}\"", "hidden"));
		        b.append(StringUtil.format(" name=\"{0}\"", "_xspUrl"));
		        b.append(" value=\""+""+"\"");
		        b.append(">");

		        b.append("\n"+"      <input");
		        b.append(StringUtil.format(" type=\"{0}\"", "hidden"));
		        b.append(StringUtil.format(" name=\"{0}\"", "xspParameters"));
		        b.append(" value=\""+""+"\"");
		        b.append(">");
				
	            b.append("\n"+"  </form>");
	        }
		}
		
		// Closes the CDATA section opened after the content start tag, then the content element
		// itself.
		b.append("\n]]>");
		b.append("\n  </iw:content>");
		
		return b.toString();
	}
}
