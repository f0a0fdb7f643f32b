package com.ibm.xsp.rcp.util;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.rcp.RcpLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class NotesUrl {
	
	private static String _notesProtocol = "notes://";
	private static String OpenXPage = "OpenXPage";
	
	//server name could be empty, xpage notes url could like "/xsp/opennotesnsf.xsp"
	private String _serverName;
	private String _fileName;
	private String _queryString;

	private NotesUrl(String serverName, String fileName, String queryString) {
		_serverName = serverName;
		_fileName = fileName;
		_queryString = queryString;
		cleanQueryString();
	}

	/**
	 * Strips leading "&" and "OpenXPage" prefixes in any order until neither starts the query. For
	 * example, "&OpenXPage&a=1" becomes "a=1", and null becomes "".
	 */
	private void cleanQueryString() {
		if(_queryString == null) {
			_queryString = "";
			return;
		}
		//remove duplicated OpenXpage
		while(!StringUtil.isEmpty(_queryString)) {
			if(_queryString.startsWith("&")) {
				_queryString = _queryString.substring(1);
			} else if(_queryString.startsWith(OpenXPage)) {
				_queryString = _queryString.substring(OpenXPage.length());
			} else {
				break;
			}
		}
	}
	
	public String toString() {
		return _notesProtocol + _serverName + _fileName + "?" + OpenXPage + (StringUtil.isEmpty(_queryString)?"":"&"+_queryString);
	}
	
	/**
	 * URL-decodes as UTF-8, then turns backslashes into "/". Each double backslash is replaced
	 * first, so "a\\b" gives "a/b" rather than "a//b". Returns null when decoding fails, and parse
	 * then rejects the URL.
	 */
	private static String cleanFileName(String fileName) {
		try {
			fileName = URLDecoder.decode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			if(RcpLogger.RCP.isTraceDebugEnabled()) {
				String debugMsg = "";
				RcpLogger.RCP.traceDebugp(RcpUtil.class, "cleanFileName", e, debugMsg); //$NLS-CLSCOB1004-0$
			}
			return null;
		}
	return fileName.replace("\\\\", "/").replace('\\', '/');
	}
		
	/**
	 * Comparison is case-sensitive except for the server name, which both parse methods lowercase.
	 */
	public boolean equal(Object obj) {
		  if (!(obj instanceof NotesUrl)) return false;    
		  NotesUrl other = (NotesUrl)obj;
		  if(!(_serverName.equals(other._serverName)))
			  return false;
		  if(!(_fileName.equals(other._fileName))) 
			  return false;
		  if(!(_queryString.equals(other._queryString))) 
			  return false;
		  return true;	  
	}
	
	public static boolean isUrlEqual(String url1, String url2) {
		NotesUrl NotesUrl1 = parse(url1);
		if(NotesUrl1 == null) {
			return false;
		}
		NotesUrl NotesUrl2 = parse(url2);
		if(NotesUrl2 == null) {
			return false;
		}
		return NotesUrl1.equal(NotesUrl2);
	}
	
	/**
	 * Returns null unless the path starts with "/xsp/". For example, "/xsp/Srv!!db.nsf/p.xsp"
	 * gives server "srv" and file "/db.nsf/p.xsp". Without "!!" the server is "".
	 */
	public static NotesUrl parse(String httpPath, String httpQueryString) {
		if(!httpPath.startsWith("/xsp/")) return null;
		httpPath = httpPath.substring("/xsp/".length());
		String[] segements = httpPath.split("!!", 2);
		String serverName;
		String fileName;
		if(segements.length == 2) {
			serverName = segements[0].toLowerCase();
			fileName = "/" + segements[1];
		}
		else {
			serverName = "";
			fileName = "/" +httpPath;
		}
		return new NotesUrl(serverName, fileName, httpQueryString);
	}
	
	
	//protocolcommand://servername/.../db.nsf/...*...?...
	private static NotesUrl parse(String notesUrl) {
		// Requires at least one character after the protocol. The protocol itself is matched
		// case-insensitively.
		if(notesUrl.length() < _notesProtocol.length() + 1) return null;
		String protocol = notesUrl.substring(0, _notesProtocol.length()).toLowerCase();
		if(!_notesProtocol.equals(protocol)) return null;
		String urlTail = notesUrl.substring(_notesProtocol.length()); 
		String serverName;
		if(urlTail.startsWith("/")) {
			serverName = "";
		} else {
			String[] segements = urlTail.split("/", 2);
			if(segements.length < 2) return null;
			serverName = segements[0].toLowerCase();
			urlTail = "/" + segements[1];
			if(urlTail.length() == 0) return null;
		}
		//file name
		String[] segements = urlTail.split("\\?", 2);
		String fileName = cleanFileName(segements[0]);
		if(fileName == null) return null;
		String queryString = segements.length > 1 ? segements[1] : "" ;
		return new NotesUrl(serverName, fileName, queryString);		
	}
	
	
}
