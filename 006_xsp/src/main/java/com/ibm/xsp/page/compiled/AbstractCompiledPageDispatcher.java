package com.ibm.xsp.page.compiled;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.core.CoreLogger;
import com.ibm.xsp.core.ResourceHandler;
import com.ibm.xsp.core.Version;
import com.ibm.xsp.library.LibraryServiceLoader;
import com.ibm.xsp.library.LibraryWrapper;
import com.ibm.xsp.page.FacesPage;

import java.util.Locale;

import javax.faces.FacesException;
import javax.faces.context.FacesContext;

/**
 * Abstract implementation of a compiled page dispatcher.
 *  <br>This is a dispatcher for handling the dispatching to compiled pages.
 */
public abstract class AbstractCompiledPageDispatcher implements CompiledPageDispatcher {

    /**
     * Constructor for a new dispatcher of compiled pages.
     * <p>
     * Note, either this constructor or the default constructor
     * should be used by a derived class.
     * </p>
     * <p>
     * The setPageDetails method can be used to set additional restrictions based on the page
     * name and locale strings.
     * </p>
     * 
     * @param applicationVersion the runtime version that the page was compiled with
     * @see AbstractCompiledPageDispatcher()
     * @see #setPageDetails(String[][])
     */
    public AbstractCompiledPageDispatcher(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

	/**
     * Default constructor for a new dispatcher of compiled pages.
	 * <p>
	 * Note, either this constructor or the parameter constructor
	 * should be used by a derived class.
	 * </p>
	 * <p>
	 * The setPageDetails method can be used to set additional restrictions based on the page
	 * name and locale strings and the getLibraryTagVersions method can be used to test against
	 * libraries that they are compatible with.
	 * </p>	 
     * @see AbstractCompiledPageDispatcher(String)
     * @see #setPageDetails(String[][])
     */
    public AbstractCompiledPageDispatcher() {
    }

    /**
     * For optional details in how to select the page.
     * <p>
     * Each entry starts with the page name (element 0) and the locale string (element 1),
     * followed by the locale strings of the properties of that page.
     * The entry whose page name and locale string best match the requested page is used.
     * </p>
     * 
     * @param details The details to use when the page is load time compiled.
     */
    protected void setPageDetails(String[][] details) {
        this.innerPageDetails = details;
    }

    /**
     * If this compiled page contains a custom control.
     * 
     * @return true if custom control present, otherwise false
     */
    protected boolean isCustomControl() {
        return false;
    }

    /**
     * Gets the library versions details that this page should be compatible with.
     * <p>
     * Each entry holds the library id and the tag version of the library
     * when the page was compiled. Default return value is null.
     * </p>
     * 
     * @return null or the list of library tag versions supported by this page.
     */
    protected String[][] getLibraryTagVersions() {
        return null;
    }
    
    /**
     * Interface that should be implemented by a derived class to the dispatcher.
     * <p>
     * This function should return a derived class of compiled page relevant
     * to the given index into the page details.
     * </p>
     * 
     * @return a compiled page instance, or null if no page is available.
     * @see CompiledPageDispatcher
     *
     * @param index the index to the page details used for page versions
     */
    protected abstract AbstractCompiledPage createPage(int index);

    /* (non-Javadoc)
     * @see com.ibm.xsp.page.compiled.CompiledPageDispatcher#init(com.ibm.xsp.page.compiled.DispatcherParameter)
     */
    public void init(DispatcherParameter param) {
        _dispatcherParameter = param;
    }

    /* (non-Javadoc)
     * @see com.ibm.xsp.page.compiled.CompiledPageDispatcher#loadPage(javax.faces.context.FacesContext,
     * java.lang.String, java.util.Locale)
     */
    public FacesPage loadPage(FacesContext context, String pageName, Locale locale) {
        
        // Get the page version detail index
        int index = 0;
        // Both version checks run on every load and before any page is picked, so a page compiled
        // against a newer runtime or library fails here even when no page details are set.
        checkSupportedVersions();
        if( null != innerPageDetails ) {
            // bestPageMatch returns -1 when every entry rates -1, for example when any page name
            // or locale is null; that -1 reaches createPage and then innerPageDetails[index],
            // which would throw ArrayIndexOutOfBoundsException.
            index = bestPageMatch(pageName, locale.toString(), innerPageDetails);
        }
        
        // Instantiate the compiled XSP page.
        AbstractCompiledPage page = createPage(index);
        // A derived createPage returns null for an index it has no page for, and that becomes a
        // FacesException naming both the dispatcher page name and the requested page name.
        if(null == page) {
            final String sourceMsg = ResourceHandler.getString("AbstractCompiledPageDispatcher.Sorrythepagethatyouhaverequestedi"); //$NON-NLS-1$
            String msg = StringUtil.format(sourceMsg, this.getDispatcherParameter().getPageName(), locale, pageName);
            throw new FacesException(msg);
        }
        
        // Set up the properties index
        int propIndex = 0;
        if( null != innerPageDetails ) {
            // useDefault is true, so the properties index is never negative here: when no locale
            // matches, the first properties entry (index 0) is used and an error is logged.
            propIndex = bestPropertiesMatch(locale, innerPageDetails[index], true);
        }
        
        // Initialize the page
        boolean isCustomControl = isCustomControl();
        // The page is initialised only after it has been created and the properties index is
        // known, because PageParam carries that index along with the custom-control flag.
        page.init(new PageParam(this.getDispatcherParameter(), context, pageName, locale, propIndex, isCustomControl));
        
        return page;
    }

    /**
     * Gets the dispatcher parameter.
     * 
     * @return the dispatcher parameter
     */
    public DispatcherParameter getDispatcherParameter() {
        return _dispatcherParameter;
    }

    //----------------------------------------------------------------------------------------
    // Core Version Check that the version of the runtime that generated the page
    // and the version of this runtime are compatible
    //----------------------------------------------------------------------------------------

	private void checkSupportedVersions() {
		this.checkSupportedRuntimeVersion();
		this.checkSupportedLibraryVersions();
	}
	
	/**
	 * Check that library tag versions are compatible to the page's set versions.
	 */
	private void checkSupportedLibraryVersions() {
		// Null means the page declares no library tag versions, so no library check is made; an
		// empty array gives the same result.
		String[][] pageLibTagVersions = this.getLibraryTagVersions();
		if( null == pageLibTagVersions) {
			return;
		}
		
		// For each library in the page 
		for( String[] pageLibTagVersion : pageLibTagVersions) {

			// The Id of the library and the version of the library when the page was compiled
			String libraryId = pageLibTagVersion[0];
			String pageVersion = pageLibTagVersion[1];

			// The newest version of the library (or null if not found) 
			String newestLibraryVersion = null;
			Version newestLibraryVersionObj = null;
			// A null wrapper means the library is not installed; it is only reported further down,
			// after the equality and parsing shortcuts have been passed over.
			LibraryWrapper libWrapper = LibraryServiceLoader.getLibrary(libraryId);
			if( null != libWrapper ) {
				newestLibraryVersion = libWrapper.getTagVersion();
                newestLibraryVersionObj = libWrapper.getTagVersionObject();
                // The parsed version is cached on the wrapper, null included, and
                // isTagVersionObjectSet tells a cached null apart from "not parsed yet", so a bad
                // tag version is parsed and warned about only once.
                if( null==newestLibraryVersionObj && !libWrapper.isTagVersionObjectSet() ) {
                    if( null != newestLibraryVersion ) {
                        newestLibraryVersionObj = parseLibraryTagVersion(libraryId, newestLibraryVersion);
                    }
                    // Cache the parsed version (or null) on the library
                    libWrapper.setTagVersionObject(newestLibraryVersionObj);
                }
			}
			
			// If they are the same, the page is compatible
			if( null != libWrapper && equals(newestLibraryVersion, pageVersion)) {
				// An exact string match skips parsing entirely; when both strings are null the
				// equals helper also treats them as equal.
				continue;
			}

			// Now, see if the page version or the library version can be converted
			// to a compatible version object
			Version newestVer = null;
			Version pageVer = null;
			if( null != libWrapper ) {
				if (pageVersion != null) {
					pageVer = parsePageLibraryTagVersion(libraryId, pageVersion);
				}
				// A page version that is missing or won't parse lets the page through rather than
				// failing the load.
				if (pageVer == null) {
					// we don't know, so assume it is OK
					continue;
				}
				newestVer = newestLibraryVersionObj;
				// With a null library version object, which is blank or unparseable, there is no
				// continue here, so control reaches the errors below.
				if( newestVer != null ) {
					int compare;
					// When comparing tag versions, whether the qualifier is compared
					// depends on the library
					if (libWrapper.isCompareTagVersionQualifier()) {
						compare = pageVer.compareToWithQualifier(newestVer);
					}
					else {
						compare = pageVer.compareTo(newestVer);
					}
					// A page compiled against an older or equal library tag version is accepted;
					// only a page newer than the installed library fails. For example page 1.2.0
					// against library 1.3.0 gives compare < 0 and passes.
					if( compare <= 0 ) {
						// The page is not newer than the library
						continue;
					}
				}
			}
			
			// Every branch that reaches this point ends in a FacesException, so a page that fails
			// any library check never loads.
			if( null == libWrapper ) {
				// The library is not available
				String msg = ResourceHandler.getString("AbstractCompiledPageDispatcher.LibraryNotAvailable"); //$NON-NLS-1$
				msg = StringUtil.format(msg, '"' + libraryId + '"', pageVersion, this.getDispatcherParameter().getPageName());
				throw new FacesException(msg);
			}
			
			// Here the library is installed but has no tag version string, and the page version is
			// known to parse.
			if( null == newestLibraryVersion ) {
				// The Library is available but its tag version is blank
				String msg = ResourceHandler.getString("AbstractCompiledPageDispatcher.LibraryVersionIsBlank"); //$NON-NLS-1$
				String dispPageVersion = toDisplayTagVersion( libWrapper, pageVersion, pageVer );
				msg = StringUtil.format(msg, '"' + libraryId + '"', dispPageVersion, this.getDispatcherParameter().getPageName());
				throw new FacesException(msg);
			}

			// The Library is available but pageVersion does not match the runtime library version
			String msg = ResourceHandler.getString("AbstractCompiledPageDispatcher.LibraryVersionIsWrong"); //$NON-NLS-1$
			// This is the last case: the page's tag version is newer than the library's, or the
			// library's version could not be parsed.
			String dispPageVersion = toDisplayTagVersion( libWrapper, pageVersion, pageVer );
			String dispLibraryVersion = toDisplayTagVersion( libWrapper, newestLibraryVersion, newestLibraryVersionObj );
			msg = StringUtil.format(msg, '"' + libraryId + '"', dispPageVersion, this.getDispatcherParameter().getPageName(), dispLibraryVersion);
			throw new FacesException(msg);
		}
	}

	/**
	 * When messages are emitted they provide the 'tag versions'.
	 * 
	 * Libraries that use a micro underscore emit the 'version objects' rather
	 * than the string version, with the micro preceded by an underscore.
	 * 
	 * @param libWrapper the library
	 * @param version the tag version string
	 * @param verObj the parsed tag version, or null
	 * @return the tag version to display
	 */
	private String toDisplayTagVersion(LibraryWrapper libWrapper,
			String version, Version verObj) {
		// for the common case (version strings) return as is.
		if( !libWrapper.isTagVersionUseMicroUnderscore() ) {
			// A library that doesn't use the micro underscore shows the raw string, which may be
			// null if the page gave none.
			return version;
		}
		
		// For versions using underscore
		if( null != verObj ) {
			return LibraryWrapper.toStringWithMicroUnderscore(verObj);
		}
		
		// This is an error, but return the version.
		return version;
	}

	/**
	 * A parse failure is logged as a warning and gives null, so the caller treats the library
	 * version as unknown instead of throwing.
	 */
	private Version parseLibraryTagVersion(String libraryId, String version) {
		try {
			return Version.parseVersion(version);
		}
		catch(IllegalArgumentException iae) {
			if( CoreLogger.PAGE_COMPILED.isWarnEnabled() ) {
				String msg = ResourceHandler.getLoggingString("warn.AbstractCompiledPageDispatcher.ProblemWithTagVersionInLibrary"); //$NON-NLS-1$
				CoreLogger.PAGE_COMPILED.warnp( this, "parseLibraryTagVersion", iae, msg, version, libraryId );
			}
		}
		return null;
	}

	/**
	 * Same as parseLibraryTagVersion, but the warning also names the page, because the bad version
	 * comes from the compiled page.
	 */
	private Version parsePageLibraryTagVersion(String libraryId, String version) {
		try {
			return Version.parseVersion(version);
		}
		catch(IllegalArgumentException iae) {
			if( CoreLogger.PAGE_COMPILED.isWarnEnabled() ) {
				String msg = ResourceHandler.getLoggingString("warn.AbstractCompiledPageDispatcher.ProblemWithLibraryTagVersionInPage"); //$NON-NLS-1$
				String pageName = this.getDispatcherParameter().getPageName();
				CoreLogger.PAGE_COMPILED.warnp( this, "parsePageLibraryTagVersion", iae, msg, pageName, version, libraryId );
			}
		}
		return null;
	}

	private void checkSupportedRuntimeVersion() {
        if( null == applicationVersion ) {
            // No version to check for compatibility
            return;
        }
        // The string comparison is a fast path that avoids parsing when the page was compiled by
        // exactly this runtime.
        if( applicationVersion.equals(Version.CurrentRuntimeVersion.toString()) ) {
            // if the versions are equal they are compatible
            return;
        }
        Version compiledPageVersion;
        try {
            compiledPageVersion = Version.parseVersion(applicationVersion);
        }
        catch(IllegalArgumentException iae) {
        	if( CoreLogger.PAGE_COMPILED.isWarnEnabled() ) {
        		String msg = ResourceHandler.getLoggingString("warn.AbstractCompiledPageDispatcher.Problemresolvingpageversion0inthe"); //$NON-NLS-1$
        		String pageName = this.getDispatcherParameter().getPageName();
        		CoreLogger.PAGE_COMPILED.warnp( this, "checkSupportedVersion", iae, msg, applicationVersion, pageName );
        	}
        	// An unparseable compiled runtime version is only warned about, and the page is still
        	// allowed to load.
        	return;
        }
        // Only a page compiled by a newer runtime is refused; pages from older runtimes are
        // expected to keep working.
        if( compiledPageVersion.compareTo(Version.CurrentRuntimeVersion)>0) {
            // Older pages are supposed to be compatible.
            // newer pages cannot be expected to work.
            final String sourceMsg = ResourceHandler.getString("AbstractCompiledPageDispatcher.Thegeneratedpageversion0isnotcomp"); //$NON-NLS-1$
            final String msg = StringUtil.format(sourceMsg,compiledPageVersion,Version.CurrentRuntimeVersion, this.getDispatcherParameter().getPageName());
            throw new FacesException(msg);
        }
    }

    /**
     * Null-safe equality, where two nulls count as equal.
     */
    private static boolean equals(Object value1, Object value2) {
        return (value1 == value2) || ((value1 != null) && (value2 != null) && value1.equals(value2));
    }
        
    /**
     * Gets the best matching index to an entry in the details.
     * <p>
     * Each entry is rated by comparing its page name and locale string
     * to the incoming page name and locale; the entry with the highest
     * rating wins.
     * </p>
     * 
     * @param pageName the requested page name
     * @param locale the requested locale string
     * @param detailsList a list of page version details where each page detail is an array:
     *             { pathToPage, locale, ... }
     * @return the index into the page details that represents the most exact match, or -1
     */
    private int bestPageMatch( String pageName, String locale, String[][] detailsList) {
        // Gets a rating for the a page version details, best rating wins
        int bestRating = -1;
        int bestIndex = -1;
        
        // Check to see if any of the info blocks are a match for the given info
        for( int i=0; i<detailsList.length; i++ ) {
            // Get the details version
            int rating = rate( pageName, locale, detailsList[i]);
            // The strict > means that on equal ratings the earliest entry wins, and an entry rated
            // -1 is never chosen, so -1 is returned when nothing matches.
            if( rating > bestRating ){
                // If it has a better rating use it instead
                bestRating = rating;
                bestIndex = i;
            }
        }
           
        return bestIndex;
    }
    
    private int rate( String pageName, String locale, String[] pageDetail ) {
        // element 0 is the page name
        String pageName2 = pageDetail[0];
        // Element 1 is the locale
        String locale2 = pageDetail[1];
        // A null in either the request or the entry makes that entry unmatchable.
        if( (null==pageName) || (null==locale) || (null==pageName2) || (null==locale2) ) {
            return -1;
        }
        // Get the match quality of the details the the incoming pageName and locale strings
        int rating = PageMatcher.getPageMatchQuality(pageName, locale, pageName2, locale2);
        return rating;
    }
    
    /**
     * Gets the index to the properties for the page version details
     * 
     * @param locale Current locale
     * @param pageDetail The details for a compiled page
     * @param useDefault whether to fall back to the first properties when nothing matches
     * @return the properties index, or -1 if none matches and no default is used
     */
    private int bestPropertiesMatch(Locale locale, String[] pageDetail, boolean useDefault) {
        // Default the index to the first locale details
        int index = 0;
        
        // element 0 is the page name and 1 is the locale
        if( pageDetail.length == 2 ) {
            // The details only has page name and locale
            // no property locale strings
            return useDefault ? 0 : -1;
        }
        // Locales start on element 2
        // Get the language of the locale, then see if there is a best match
        int offset2 = 2;
        // The search starts at element 2, and the returned array position is turned back into a
        // properties index by subtracting that offset. For example a match at element 4 gives
        // properties index 2.
        int foundOffset = PageMatcher.getBestLocaleMatchIndex(locale.toString(), pageDetail, offset2);
        // Get an index to the language or default
        index = (-1==foundOffset) ? -1 : foundOffset - offset2;
        
        // Relevant for debugging only.
        if( -1 != index) {
            if( CoreLogger.PAGE_COMPILED.isTraceDebugEnabled() ) {
                // This reads pageDetail[index] while index is counted from element 2, so the name
                // in the trace is taken from a different slot than the locale that matched.
                String locName = pageDetail[index];
                if(StringUtil.isEmpty(locName)) {
                    locName = "no locale"; //$NON-NLS-1$
                }
                //$NLS-CompiledViewPage.UsingthelocalestringsforXwhenthelocaleisXX-1$
                final String messageSource = "Using the locale strings for "+locName+" when the locale is "+locale.getDisplayName()+" ["+locale.toString()+"]. pageLocales=("+StringUtil.toStringArray(pageDetail, -1, Integer.MAX_VALUE)+")"; //$NON-NLS-1$
                CoreLogger.PAGE_COMPILED.traceDebugp( this, "bestPropertiesMatch",messageSource);
            }
        }
        else {
            // When nothing matches, falling back to index 0 is logged as an error, because the
            // page will show the strings of a locale that was not asked for.
            if(useDefault) {
                if( CoreLogger.PAGE_COMPILED.isErrorEnabled() ) {
                    //$NLS-ERR.SimpleCompiledViewPage.Couldnotfindlocalestringswhenthel-1$
                    final String messageSource = ResourceHandler.getLoggingString("err.SimpleCompiledViewPage.Couldnotfindlocalestringswhenthel"); //$NLS-ERR.SimpleCompiledViewPage.Couldnotfindlocalestringswhenthel-2$//$NON-NLS-1$
                    CoreLogger.PAGE_COMPILED.errorp( this, "bestPropertiesMatch",messageSource,locale.getDisplayName(),locale.toString());
                }
                // Use the default as the version
                index = 0; 
            }
        }
        return index;
    }

    // Members
    private DispatcherParameter _dispatcherParameter;
    private String applicationVersion;
    private String[][] innerPageDetails;
}
