/*
 * Scans Dojo JavaScript modules as text to find the modules each one needs and the modules it
 * declares, for the minifier's dependency lists. Both scans run the same small state machine over
 * the UTF-8 stream. It skips string literals and comments and, at each 'd' in code, hands the
 * reader to helpers that parse dojo.require, dojo.requireLocalization,
 * dojo.i18n._preloadLocalizations, define or dojo.provide calls. The helpers consume what they
 * match and append names to a shared list, resolving AMD paths against this module's name into
 * dotted names. Localization entries take the form "!module!bundle".
 */
package com.ibm.xsp.minifier;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.LookAheadReader;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.context.DojoLibrary;
import com.ibm.xsp.extsn.ExtsnLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DojoResource extends Resource {

	public DojoResource(DojoLibrary dojoLibrary, String name) {
		super(dojoLibrary, name);
	}

	@Override
	protected Resource loadResource(ResourceFactory factory, String name) throws IOException {
		// Dependencies found by the scan are loaded through the factory as Dojo resources of this
		// resource's own library.
		return factory.getDojoResource(name, getDojoLibrary());
	}
	

	public String getRequireName() {
		// Example: "dijit.form.Button" becomes "dijit/form/Button".
		return StringUtil.replace(getName(), '.', '/');
	}
	
	// Return a list of required artifacts
	@Override
	protected List<String> calculateDirectDependencies() throws IOException {
		if(ExtsnLogger.MINIFIER_DEP.isTraceDebugEnabled()) {
			ExtsnLogger.MINIFIER_DEP.traceDebug("Calculating dependencies for: {0} [{1}]", getName(), getDebugFileName(null));
		}
		// With no input stream the method returns null rather than an empty list.
		InputStream is = getInputStream(null);
		if(is!=null) {
			try {
				LookAheadReader reader = new LookAheadReader(new InputStreamReader(is, "UTF-8"),8192);
				ArrayList<String> required = new ArrayList<String>(16);

				// Add the main module (dojo, etc)
				String path = getName();
				// For syntax 1 libraries, a dojo., dijit. or dojox module first depends on its
				// package's main module, e.g. "dijit.form.Button" gets "dijit.main". Under other
				// syntaxes these packages add nothing here. Any other module depends on
				// xspClientDojo, except that module itself, so it never lists itself. The "dojox"
				// test has no trailing dot, and "dojox.grid" fails the "dojo." test because its
				// fifth character is 'x'.
				if(path.startsWith("dojo.")) {
					if(getDojoLibrary().getDojoSyntax()==1) {
						required.add("dojo.main");
					}
				} else
				if(path.startsWith("dijit.")) {
					if(getDojoLibrary().getDojoSyntax()==1) {
						required.add("dijit.main");
					}
				} else 
				if(path.startsWith("dojox")) {
					if(getDojoLibrary().getDojoSyntax()==1) {
						required.add("dojox.main");
					}
				} else
				if(!(path.equals("ibm.xsp.widget.layout.xspClientDojo"))) {
					required.add("ibm.xsp.widget.layout.xspClientDojo");
				}
				
				// Hard-code dependencies that we cannot parse
				if(getDojoLibrary().getDojoSyntax()==1) {
					// Adds fixed names for syntax 1 modules whose needs the scan cannot find,
					// looked up by dotted module name; e.g. "dijit.Toolbar" adds
					// "dijit.ToolbarSeparator".
					String[] dep = hardCoded16Dependencies.get(path);
					if(dep!=null) {
						for(int i=0; i<dep.length; i++) {
							required.add(dep[i]);
						}
					}
				}

				// Parse the file
				int context = 0;
				// context holds the scanner state: 0 code, 1 single-quoted string, 2 double-quoted
				// string, 3 block comment, 4 line comment. last holds the previous character in
				// any state, so a call is only tried at the start of a word.
				int last = 0;
				int ch;
				while((ch=reader.read())>=0) {
					// Main switch
					switch(context) {
						case 0: {// out of string
							switch(ch) {
								case '"': context = 2; break;
								case '\'': context = 1; break;
								// A '/' followed by neither '*' nor '/', such as a division,
								// leaves the state at code.
								case '/': 
									// Handle comments
									if(reader.match('*')) { // Comment
										context = 3;
									} else if(reader.match('/')) {// Comment 
										context = 4;
									}
									break; 
								// The 'd' is already read, so each helper matches the rest, such
								// as "ojo.require" or "efine". The check on last keeps "redefine("
								// from counting. requireLocalization must be tried before
								// dojo.require because "ojo.require" is a prefix of
								// "ojo.requireLocalization" and would match it, then fail at the
								// missing '('.
								case 'd':
									// Only look for dojo.xxx() or define() if the previous char is not a word char
									if( ((last<'a' || last>'z')
										 &&
										 (last<'A' || last>'Z')
										 &&
										 (last<'0' || last>'9')
										 &&
										 (last!='$')
										 &&
										 (last!='_'))
										 && 
										(readDojoRequireLocalization(reader, required) 
										 ||
									    readDojoPreloadLocalizations(reader, required) 
										 ||
										readDojoRequire(reader, required)
										 ||
										readDefine(reader, required)
										)
									 ) {
										// The call has already been consumed by the reader
									}
									break; 

							}
							break;
						}
						case 1: {// in mode: ' 
							if(ch=='\'') {
								context = 0; 
							} else {
								// The escaped character is read and dropped, so an escaped quote
								// does not end the string.
								if(ch=='\\') {
									reader.read();
								}
							}
							break; 
						}
						case 2: {// in mode: "
							if(ch=='"') {
								context = 0; 
							} else {
								if(ch=='\\') {
									reader.read();
								}
							}
							break;
						}
						case 3: {// comment: /* */
							if(ch=='*') {
								if(reader.match('/')) {
									context = 0;
								}
							}
							break; 
						}
						case 4: {// comment: //
							// Either line-ending character returns to code, so both "\n" and
							// "\r\n" files work.
							if(context==4 && (ch=='\n' || ch=='\r')) {
								context = 0; 
							}
							break; 
						}
					}
					last = ch;
				}
				// Names keep scan order and may repeat, since addDependency does not check for
				// duplicates.
				return required;
			} finally {
				StreamUtil.close(is);
			}
		}
		return null;
	}
    
    /**
     * Parses the rest of dojo.require('name') after the 'd', allowing blanks and comments between
     * tokens and just inside the opening quote. A non-literal argument, or anything but ')' after
     * the string, returns false and adds nothing.
     */
    private boolean readDojoRequire(LookAheadReader reader, ArrayList<String> required) throws IOException {
		if(reader.match("ojo.require")) {
			// dojo.require must be followed by a (
			skipBlanksAndComments(reader);
			if(!reader.match('(')) {
				return false;
			}
			skipBlanksAndComments(reader);
			String req = null;
			if(reader.match('"')) {
				skipBlanksAndComments(reader);
				req = upto(reader, '"');
			} else if(reader.match('\'')) {
				skipBlanksAndComments(reader);
				req = upto(reader, '\'');
			} else {
				return false;
			}
			skipBlanksAndComments(reader);
			if(reader.match(')')) {
				// Ok, we got one
				addDependency(required,req);
				if(ExtsnLogger.MINIFIER_DEP.isTraceDebugEnabled()) {
					ExtsnLogger.MINIFIER_DEP.traceDebug("    dojo.require('{0}') [{1}]", req, req);
				}

				return true;
			} else {
				return false;
			}
		}
		return false;
	}
    
    /**
     * Parses define after its 'd': an optional module id string and a comma, then an array of
     * quoted dependencies up to ']'. A malformed token ends the parse with false, keeping names
     * already added. A "dojo/require!a,b" entry adds a and b (those without '!') plus
     * dojo/require, and a "dojo/i18n!" entry becomes a localization entry.
     */
    private boolean readDefine(LookAheadReader reader, ArrayList<String> required) throws IOException {
		if(reader.match("efine")) {
			// define must be followed by a (
			skipBlanksAndComments(reader);
			if(!match(reader,'(')) {
				return false;
			}
			String def = readString(reader);
			if(def!=null) {
				// This is a named module -> let's skip it
				skipBlanksAndComments(reader);
				if(!match(reader,',')) {
					return false;
				}
			}
			skipBlanksAndComments(reader);
			if(!match(reader,'[')) {
				return false;
			}
			// i counts entries; each one after the first needs a leading comma. The loop leaves
			// only by a return, on ']' or on a token it cannot parse.
			for(int i=0; ;i++) {
				skipBlanksAndComments(reader); 
				if(reader.match(']')) {
					return true;
				}
				if(i>0) {
					if(!match(reader,',')) {
						return false;
					}
				}
				String dep = readString(reader);
				if(dep==null) {
					return false;
				}
				
				// Check if we are finding a require! section
				if(dep.startsWith("dojo/require!")) {
					String[] deps = StringUtil.splitString(dep.substring("dojo/require!".length()), ',');
					for(int j=0;j<deps.length;j++) {
						if(shouldIncludeDependency(deps[j])) {
							addDefineDependency(required, deps[j]);
						}
					}
					addDefineDependency(required, "dojo/require");
				}
				if(dep.startsWith("dojo/i18n!")) {
					String s = dep.substring("dojo/i18n!".length());
					// Example: "dojo/i18n!dijit/form/nls/validate" splits at the last "/nls/" into
					// module "dijit/form" and bundle "validate", giving "!dijit/form!validate",
					// added as "!dijit.form!validate". pos>0 also rejects a path starting with
					// "/nls/".
					int pos = s.lastIndexOf("/nls/");
					if(pos>0) {
						String module = s.substring(0, pos);
						String bundle = s.substring(pos+5);
						String req = "!"+module+"!"+bundle;
						addDefineLocalizationDependency(required,req);
					}
				} else 
				if(shouldIncludeDependency(dep)) {
					addDefineDependency(required, dep);
				}
			}
		}
		return true;
	}

    /**
     * Example in "dijit.form.Button": "./_FormWidget" resolves to "dijit/form/_FormWidget" and is
     * added as "dijit.form._FormWidget". The names addDependency refuses are not logged.
     */
    private void addDefineDependency(ArrayList<String> required, String dep) {
    	// Resolve relative names and convert the path to a dotted module name
    	String resolved = StringUtil.replace(resolveName(dep), '/', '.');
    	if(addDependency(required,resolved)) {
			if(ExtsnLogger.MINIFIER_DEP.isTraceDebugEnabled()) {
				ExtsnLogger.MINIFIER_DEP.traceDebug("    define('{0}') [{1}]", resolved, dep);
			}
    	}
    }
    /**
     * Unlike addDefineDependency, the entry is dropped for libraries using require syntax.
     */
    private void addDefineLocalizationDependency(ArrayList<String> required, String dep) {
    	String resolved = StringUtil.replace(resolveName(dep), '/', '.');
    	if(addLocalizationDependency(required,resolved)) {
			if(ExtsnLogger.MINIFIER_DEP.isTraceDebugEnabled()) {
				ExtsnLogger.MINIFIER_DEP.traceDebug("    define localization('{0}') [{1}]", resolved, dep);
			}
    	}
    }

    /**
     * Rejects any name holding a '!', i.e. any loader-plugin reference; subclasses may override
     * this.
     */
    protected boolean shouldIncludeDependency(String def) {
		if(def.indexOf('!')>=0) {
			// Ignore plugin dependencies
			return false;
		}
    	return true;
    }

	/**
	 * Unlike reader.match alone, skips blanks and comments before testing the character.
	 */
	private boolean match(LookAheadReader reader, char c) throws IOException {
		skipBlanksAndComments(reader);
		if(reader.match(c)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the text of a single- or double-quoted string after blanks and comments, or null if
	 * no quote comes next.
	 */
	private String readString(LookAheadReader reader) throws IOException {
		String s = null;
		skipBlanksAndComments(reader);
		if(reader.match('"')) {
			s = upto(reader, '"');
		} else if(reader.match('\'')) {
			s = upto(reader, '\'');
		}
		return s;
	}

	/**
	 * Records dojo.requireLocalization(module, bundle, ...) as "!module!bundle", e.g. ("dijit",
	 * "common") gives "!dijit!common". A comma or ')' after the bundle is enough, and further
	 * arguments are left unread. A full match returns true even when require syntax keeps the
	 * entry out.
	 */
	private boolean readDojoRequireLocalization(LookAheadReader reader, ArrayList<String> required) throws IOException {
		if(reader.match("ojo.requireLocalization")) {
			skipBlanksAndComments(reader);
			if(!reader.match('(')) {
				return false;
			}
			skipBlanksAndComments(reader);
			String module = null;
			if(reader.match('"')) {
				skipBlanksAndComments(reader);
				module = upto(reader, '"');
			} else if(reader.match('\'')) {
				skipBlanksAndComments(reader);
				module = upto(reader, '\'');
			} else {
				return false;
			}
			skipBlanksAndComments(reader);
			if(!reader.match(',')) {
				return false;
			}

			skipBlanksAndComments(reader);
			String bundle = null;
			if(reader.match('"')) {
				skipBlanksAndComments(reader);
				bundle = upto(reader, '"');
			} else if(reader.match('\'')) {
				skipBlanksAndComments(reader);
				bundle = upto(reader, '\'');
			} else {
				return false;
			}

			skipBlanksAndComments(reader);
			if(reader.match(',') || reader.match(')')) { // Any further arguments are dropped
				// Ok, we got one
				String req = "!"+module+"!"+bundle;
				if(addLocalizationDependency(required,req)) {				
					if(ExtsnLogger.MINIFIER_DEP.isTraceDebugEnabled()) {
						ExtsnLogger.MINIFIER_DEP.traceDebug("    dojo.requireLocalization('{0}')", req);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The dotted path is split at its first ".nls."; e.g. "dijit.nls.dijit-all" gives module
	 * "dijit", bundle "dijit-all" and entry "!dijit!dijit-all".
	 */
	private boolean readDojoPreloadLocalizations(LookAheadReader reader, ArrayList<String> required) throws IOException {
		if(reader.match("ojo.i18n._preloadLocalizations")) {
			skipBlanksAndComments(reader);
			if(!reader.match('(')) {
				return false;
			}
			skipBlanksAndComments(reader);
			String path = null;
			if(reader.match('"')) {
				skipBlanksAndComments(reader);
				path = upto(reader, '"');
			} else if(reader.match('\'')) {
				skipBlanksAndComments(reader);
				path = upto(reader, '\'');
			} else {
				return false;
			}
			skipBlanksAndComments(reader);
			if(reader.match(',') || reader.match(')')) { // Any further arguments are dropped
				// Ok, we got one
				int nlsPos = path.indexOf(".nls.");
				String module = path.substring(0,nlsPos);
				String bundle = path.substring(nlsPos+5);
				String req = "!"+module+"!"+bundle;
				if(addLocalizationDependency(required,req)) {				
					if(ExtsnLogger.MINIFIER_DEP.isTraceDebugEnabled()) {
						ExtsnLogger.MINIFIER_DEP.traceDebug("    dojo.i18n._preloadLocalizations('{0}')", req);
					}
				}
				return true;
			}
		}
		return false;
	}

	private void skipBlanksAndComments(LookAheadReader reader) throws IOException {
		while(true) {
			if(reader.skipBlanks()) {
				continue;
			}
			if(reader.match("//")) {
				reader.skipUptoEOL();
				continue;
			}
			if(reader.match("/*")) {
				reader.skipUpto("*/");
				reader.skip(2); // skip "*/"
				continue;
			}
			break;
		}
    }

	// Return a list of provided artifacts
	@Override
	protected List<String> calculateProvidedList() throws IOException {
		// Same state machine as calculateDirectDependencies, but it looks only for dojo.provide
		// and checks no previous character. It returns null with no input stream.
		InputStream is = getInputStream(null);
		if(is!=null) {
			try {
				LookAheadReader reader = new LookAheadReader(new InputStreamReader(is, "UTF-8"),8192);
				ArrayList<String> provided = new ArrayList<String>(16);
				
				int context = 0;
				int ch;
				while((ch=reader.read())>=0) {
					// Main switch
					switch(context) {
						case 0: {// no string
							switch(ch) {
								case '"': context = 2; break;
								case '\'': context = 1; break;
								case '/': 
									// Handle comments
									if(reader.match('*')) { // Comment
										context = 3;
									} else if(reader.match('/')) {// Comment 
										context = 4;
									}
									break; 
								case 'd':
									readDojoProvide(reader, provided); 
									break; 
							}
							break;
						}
						case 1: {// in mode: ' 
							if(ch=='\'') {
								context = 0; 
							} else {
								if(ch=='\\') {
									reader.read();
								}
							}
							break;
						}
						case 2: {// in mode: "
							if(ch=='"') {
								context = 0; 
							} else {
								if(ch=='\\') {
									reader.read();
								}
							}
							break;
						}
						case 3: {// comment: /* */
							if(ch=='*') {
								if(reader.match('/')) {
									context = 0;
								}
							}
							break; 
						}
						case 4: {// comment: //
							if(context==4 && (ch=='\n' || ch=='\r')) {
								context = 0; 
							}
							break; 
						}
					}
				}
				return provided;
			} finally {
				StreamUtil.close(is);
			}
		}
		return null;
	}

	/**
	 * Parsed like readDojoRequire; going through addDependency means "require", "module" and
	 * "exports" are never listed as provided.
	 */
	private boolean readDojoProvide(LookAheadReader reader, ArrayList<String> provided) throws IOException {
		if(reader.match("ojo.provide")) {
			skipBlanksAndComments(reader);
			if(!reader.match('(')) {
				return false;
			}
			skipBlanksAndComments(reader);
			String prov = null;
			if(reader.match('"')) {
				skipBlanksAndComments(reader);
				prov = upto(reader, '"');
			} else if(reader.match('\'')) {
				skipBlanksAndComments(reader);
				prov = upto(reader, '\'');
			} else {
				return false;
			}
			skipBlanksAndComments(reader);
			if(reader.match(')')) {
				// Ok, we got one
				addDependency(provided,prov);
				if(ExtsnLogger.MINIFIER_DEP.isTraceDebugEnabled()) {
					ExtsnLogger.MINIFIER_DEP.traceDebug("    dojo.provide('{0}')", prov);
				}
				return true;
			} else {
				return false;
			}
		}
		return false;
    }


	/**
	 * Refuses the AMD pseudo-dependencies require, module and exports, which name loader-supplied
	 * values rather than modules, and returns whether the name was added.
	 */
	protected boolean addDependency(ArrayList<String> list, String dependency) {
    	if(dependency.equals("require")) {
    		return false;
    	}
    	if(dependency.equals("module")) {
    		return false;
    	}
    	if(dependency.equals("exports")) {
    		return false;
    	}
		list.add(dependency);
		return true;
	}

	/**
	 * Returns whether the entry was added; libraries using require syntax keep none.
	 */
	protected boolean addLocalizationDependency(ArrayList<String> list, String dependency) {
		// Ignore localization dependencies with the require syntax
		if(getDojoLibrary().isSyntaxRequire()) {
			return false;
		}
		list.add(dependency);
		return true;
	}

	/**
	 * Reads up to and consumes end, which is not included. End of input also stops it, so an
	 * unterminated string yields the rest of the file. No escape sequences are interpreted.
	 */
	private String upto(LookAheadReader reader, char end) throws IOException {
		StringBuilder b = new StringBuilder();
		while(true) {
			int cc = reader.read();
			if(cc<0) {
				break;
			}
			if(cc==end) {
				break;
			}
			b.append((char)cc);
		}
		return b.toString();
	}	

	/**
	 * Extra names keyed by dotted module name and read only for syntax 1 libraries. The static
	 * block fills the map once.
	 */
	private static Map<String,String[]> hardCoded16Dependencies = new HashMap<String, String[]>();

	static {
		// Hard coded dependencies so that we can properly resolve the 1.6 artifacts
		hardCoded16Dependencies.put("dojo.selector._loader", new String[]{"dojo.selector.acme"});
		hardCoded16Dependencies.put("dijit._WidgetBase", new String[]{"dijit._base.manager"});
		hardCoded16Dependencies.put("dijit._Widget", new String[]{"dijit._base"});
		hardCoded16Dependencies.put("dijit.form._FormWidget", new String[]{"dijit.form._FormValueWidget"});
		hardCoded16Dependencies.put("dijit.Dialog", new String[]{"dijit.TooltipDialog"});
		hardCoded16Dependencies.put("dijit.form.Button", new String[]{"dijit.form.DropDownButton", "dijit.form.ComboButton", "dijit.form.ToggleButton" });
		hardCoded16Dependencies.put("dijit.form.CheckBox", new String[]{"dijit.form.RadioButton"});
		hardCoded16Dependencies.put("dijit.layout.AccordionContainer", new String[]{"dijit.layout.AccordionPane"});
		
		hardCoded16Dependencies.put("dijit.layout.StackContainer", new String[]{"dijit.layout.StackController"});
		hardCoded16Dependencies.put("dijit.Menu", new String[]{"dijit.MenuItem", "dijit.PopupMenuItem", "dijit.CheckedMenuItem", "dijit.MenuSeparator"});
		hardCoded16Dependencies.put("dijit.Toolbar", new String[]{"dijit.ToolbarSeparator"});
		hardCoded16Dependencies.put("dojo.dnd.Source", new String[]{"dojo.dnd.AutoSource", "dojo.dnd.Target"});
		hardCoded16Dependencies.put("dojo.fx", new String[]{"dojo.fx.Toggler"});
	}

	/**
	 * Resolves a name starting with '.' against this module's package. Example in
	 * "dijit.form.Button": the base is "dijit/form", so "./_base" gives "dijit/form/_base" and
	 * "../Foo" drops "form" and then adds "Foo", giving "dijit/Foo". Other names, and relative
	 * names resolving to empty, are returned unchanged.
	 */
	private String resolveName(String name) {
		if(name.charAt(0)=='.') {
			// Relative name: start from the package of the current module
			String fullName = getName();
			int pos = fullName.lastIndexOf('.');
			String resolvedName = StringUtil.replace(pos>=0?fullName.substring(0,pos):"", '.', '/');
			// Now process all the relative parts
			int idx = 0;
			while(idx<name.length()) {
				int epos = name.indexOf('/',idx);
				if(epos>=0) {
					resolvedName = addPath(resolvedName, name.substring(idx,epos));
					idx = epos+1;
				} else {
					resolvedName = addPath(resolvedName, name.substring(idx));
					idx = name.length();
				}
			}
			// Return the name, or use as is if not resolved
			if(StringUtil.isEmpty(resolvedName)) {
				return name;
			}
			return resolvedName;
		}
		return name;
	}

	/**
	 * Applies one segment: empty or "." keeps the path, ".." drops the last segment (a path
	 * without '/' becomes empty), and anything else is appended after a '/'.
	 */
	private String addPath(String path, String toAdd) {
		if(StringUtil.isEmpty(toAdd) || toAdd.equals(".")) {
			return path; // stay in the same place
		}
		if (toAdd.equals("..")) {		
			int pos = path.lastIndexOf('/');
			if(pos>=0) {
				return path.substring(0,pos);
			}
			return "";
		}
		return path+'/'+toAdd;
	}
	
	
}
