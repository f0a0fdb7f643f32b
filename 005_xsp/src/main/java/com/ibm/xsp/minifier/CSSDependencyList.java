/*
 * Dependency list for CSS that encodes resource names into short URL tokens and decodes them back.
 * appendResourceUrl writes a full-name alias id, a prefix id followed by the rest of the name, or
 * '-' followed by the name with '/' turned into '$'. readUrl reverses this on an '&'-separated
 * parameter and loads each name through the factory with the stored Dojo library. Minified output
 * starts with a header and puts a newline after each resource.
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.Platform;
import com.ibm.commons.util.DoubleMap;
import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.extsn.ResourceHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Dependency list implementation for CSS files.
 */
public class CSSDependencyList extends DependencyList<CSSResource> {
	/**
	 * Passed to the factory on every getCSSResource call, so decoded resources are resolved for
	 * this library.
	 */
	private DojoLibrary dojoLibrary;

	/**
	 * The list is built first and then filled, because readUrl reaches the alias maps through
	 * getFactory.
	 */
	public static CSSDependencyList createFromUrl(ResourceFactory factory, String urlParameter, DojoLibrary dojoLibrary) {
		CSSDependencyList dep = new CSSDependencyList(factory,dojoLibrary);
		dep.readUrl(factory,urlParameter);
		return dep;
	}
	
	public CSSDependencyList(ResourceFactory factory,DojoLibrary dojoLibrary) {
		super(factory);
		this.dojoLibrary = dojoLibrary;
	}
	
	public DojoLibrary getDojoLibrary() {
		return dojoLibrary;
	}

	static final byte[] header = "/* XPages Aggregated CSS */\n".getBytes();
	
	@Override
	protected void writeMinifiedBegin(OutputStream os) throws IOException {
		os.write(header);
	}
	@Override
	protected void writeMinifiedResource(OutputStream os, Resource r, int index) throws IOException {
		if(Constants.DEBUG) {
			StringBuilder b = new StringBuilder();
			b.append('\n');
			b.append("/* CSS Resource: ");
			b.append(r.getName());
			b.append("*/\n");
			os.write(b.toString().getBytes("UTF-8"));
		}
		super.writeMinifiedResource(os, r, index);
		// The trailing newline keeps the end of one resource from running into the start of the
		// next.
		os.write('\n');
	}
	
	@Override
	protected int skipInitialCharacters(byte[] array, int len) throws IOException {
		return skipCStyleComment(array,len);
	}
	
	@Override
	public void appendResourceUrl(StringBuilder b, Resource r) {
		// With no alias or prefix match, "/a/b.css" becomes "-$a$b.css", which readUrl turns back
		// into "/a/b.css".
		if(appendOptimizedName(b, r.getName())) {
			return;
		}
		
		b.append('-');
		b.append(StringUtil.replace(r.getName(),'/','$'));
	}
	
	protected boolean appendOptimizedName(StringBuilder b, String name) {
		// First look for the entire name...
		DoubleMap<String,String> aliases = getFactory().getCSSAliases();
		if(aliases!=null) {
			String id = aliases.getIdByValue(name);
			if(id!=null) {
				b.append(id);
				return true;
			}
		}

		// Otherwise look for a prefix
		DoubleMap<String,String> prefixes = getFactory().getCSSPrefixes();
		if(prefixes!=null) {
			String path=name;
			// Candidate prefixes get shorter each pass: for "/x/y/z.css" the loop tries
			// "/x/y/z.css", "/x/y/", then "/x/", and stops before the root. Searching from
			// length-2 skips a trailing slash so each pass drops one segment.
			while(true) {
				String id = prefixes.getIdByValue(path);
				if(id!=null) {
					b.append(id);
					// With prefix "/x/" mapped to id P, "/x/y/z.css" is written as "Py/z.css".
					b.append(name.substring(path.length()));
					return true;
				}
				if(path.length()<=2) {
					break;
				}
				int pos = path.lastIndexOf('/', path.length()-2);
				if(pos<=0) {
					break;
				}
				path = path.substring(0,pos+1);
			}
		}
		return false;
	}
	
	protected void readUrl(ResourceFactory factory, String urlParameter) {
		DoubleMap<String,String> aliases = getFactory().getCSSAliases();
		DoubleMap<String,String> prefixes = getFactory().getCSSPrefixes();
						
		int len = urlParameter.length();
		int pos = 0;
		while(pos<len) {
			int start=pos;
			// Each token runs to the next '&', or to the end for the last one; pos then moves past
			// the separator.
			int next=urlParameter.indexOf('&',start);
			pos = (next<0)?len:next+1;
			String id = (next<0) ? urlParameter.substring(start):urlParameter.substring(start,next); 
			// Every '$' becomes '/' before the token type is checked, undoing the encoding from
			// appendResourceUrl.
			id = StringUtil.replace(id,'$','/');
			
			if(id.charAt(0)=='-') {
				addResource(factory,id.substring(1));
				continue;
			}
			// An '@' token that is not a known alias falls through and is tried as a prefix.
			if(aliases!=null && id.charAt(0)=='@') {
				String name = aliases.getNameByKey(id);
				if(name!=null) {
					addResource(factory,name);
					continue;
				}
			}
			if(prefixes!=null) {
				String prefix = null;
				// The first character sets the prefix key length: a digit d from 1 to 9 means a
				// key of d+1 characters, and any other character means one. For example
				// "2ab/x.css" looks up key "2ab" and appends "/x.css".
				switch(id.charAt(0)) {
				default: prefix=id.substring(0,1);break;
				case '1': prefix=id.substring(0,2);break;
				case '2': prefix=id.substring(0,3);break;
				case '3': prefix=id.substring(0,4);break;
				case '4': prefix=id.substring(0,5);break;
				case '5': prefix=id.substring(0,6);break;
				case '6': prefix=id.substring(0,7);break;
				case '7': prefix=id.substring(0,8);break;
				case '8': prefix=id.substring(0,9);break;
				case '9': prefix=id.substring(0,10);break;
				}
				if(prefix!=null) {
					String s = prefixes.getNameByKey(prefix);
					if(s!=null) {
						addResource(factory,s+id.substring(prefix.length()));
						continue;
					}
				}
			} 
			
			// Internal error, un-understood
			Platform.getInstance().log(ResourceHandler.getLoggingString("warn.CSSDependencyList.Internalerrorunknownresourceid0"),
					new Object[]{id});
		}
	}

	/**
	 * A null result from the factory is ignored, and an IOException is logged without being
	 * rethrown, so readUrl goes on to the next token.
	 */
	protected void addResource(ResourceFactory factory, String name) {
		try {
			CSSResource r = factory.getCSSResource(name,dojoLibrary);
			if(r!=null) {
				addResource(r);
			}
		} catch (IOException ex) {
			Platform.getInstance().log(ex);
		}
	}
}
