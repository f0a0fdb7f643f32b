/*
 * Acts as a SAX handler that collects the attributes of the "openxp" element (matched
 * case-insensitively) into page, URL, title and window flags. Other elements are ignored. Callers
 * construct it on an XML stream and must then call Parse before reading the getters. Attribute
 * names are also matched case-insensitively, and a repeated attribute keeps its last value.
 */
package com.ibm.xsp.rcp.xphandler;

import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OpenXPRequest extends SAXReader {
	
	static boolean				s_noHashId	= false;

	private String page;
	private String url;
	private String repId;
	private String title;
	private String hashId;
	private boolean openInNewWindow = false;
	private boolean canOpenInDesigner = false;
	
	public String getPage() {
		return page;
	}

	public String getUrl() {
		return url;
	}

	public OpenXPRequest( InputStream xmlStream ) throws ParserException {
		super( xmlStream );
	}

	@Override
	public void startElement(String uri, String lName, String qName, Attributes attributes) throws SAXException {
		String currElement;

		if (qName.length() > 0) currElement = qName;
		else                    currElement = lName;

		if (currElement.compareToIgnoreCase("openxp") == 0) {
			
			for(int i = 0; i < attributes.getLength(); i++) {

				String attr = attributes.getQName(i);
				
				if(attr.equalsIgnoreCase("page")) {
					page=attributes.getValue( i );
					if( null!=page){
						page=page.trim();
						// Splits at the first underscore. For example, "abc_Main.xsp" gives hashId
						// "abc" and page "Main.xsp".
						if(page.indexOf("_") != -1) {		
							hashId = page.substring(0, page.indexOf("_"));
							page = page.substring(page.indexOf("_")+1);
						}
					}
				}
				
				if(attr.equalsIgnoreCase("url")) {
					url=attributes.getValue( i );
					if(null!=url && url.indexOf("__")!=-1){
						try {
							// repId is the text between "__" and the next "/". For example,
							// "x__R1/p.xsp" gives "R1". If no "/" follows, substring throws and
							// repId becomes "".
							repId=url.substring(url.indexOf("__")+2);
							repId=repId.substring(0,repId.indexOf("/"));
						} catch (Throwable ignore) {
							repId="";
						}
					}
					if(url.indexOf("?OpenXPage")<0){
						url+="?OpenXPage";
					}
				}
				if(attr.equalsIgnoreCase("viewtitle")) {
					title=attributes.getValue( i );
				}
				if(attr.equalsIgnoreCase("opennewwnd")){
					// Boolean.valueOf yields true only for "true" in any case. Any other value, or
					// null, gives false.
					openInNewWindow = Boolean.valueOf(attributes.getValue(i));
				}
				if(attr.equalsIgnoreCase("openindesigner")){
					canOpenInDesigner = Boolean.valueOf(attributes.getValue(i));
				}
			}
		}
	}

	public String getHashId() {
		return hashId;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Removes all trailing slashes and backslashes, then appends "name=val" after "?" or "&". For
	 * example, "db.nsf/" with name "k" and val "v" gives "db.nsf?k=v". An empty string is returned
	 * unchanged.
	 */
	private String appendProperty(String s, String name, String val) {
		String u = new String(s);

		int len = u.length();

		if (len == 0)
			return u;

		while (u.endsWith("/") || u.endsWith("\\")) {
			len--;
			u = u.substring(0, len);
		}

		int index = u.indexOf("?");

		if (index > 0) {
			u += "&";
		} else {
			u += "?";
		}

		u += name + "=" + val;
		return u;
	}
	public Object getResultObject() {
		return null;
	}

	public boolean getOpenInNewWindow(){
		return openInNewWindow;
	}
	
	public boolean getCanOpenInDesigner(){
		return canOpenInDesigner;
	}
}
