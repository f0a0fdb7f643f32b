package com.ibm.xsp.page.compiled;

/**
 * Rates how well a compiled page version (page name and locale) fits a request.
 */
public class PageMatcher {

	/**
	 * -1 when the page names differ; else 3 for the same locale, 2 for the same language, 1 for a
	 * page without locale and 0 for another locale.
	 */
	public static int getPageMatchQuality(String pageName, String locale, String pageName2, String locale2) {
		if(!pageName.equals(pageName2)) {
			return -1;
		}
		return getLocaleMatchQuality(locale, locale2);
	}

	private static int getLocaleMatchQuality(String locale, String locale2) {
		// The locales are compared without case: "fr_FR" and "FR_fr" rate 3.
		if(locale.equalsIgnoreCase(locale2)) {
			return 3;
		}
		// A candidate without locale is the fallback, rated below one of the same language.
		if(locale2.length()==0) {
			return 1;
		}
		// "fr_FR" against "fr_CA" or "fr" rates 2, since only the text before '_' is compared.
		if(getLanguage(locale).equalsIgnoreCase(getLanguage(locale2))) {
			return 2;
		}
		return 0;
	}

	private static String getLanguage(String locale) {
		int pos = locale.indexOf('_');
		return pos>=0 ? locale.substring(0, pos) : locale;
	}

	/**
	 * Index in the array (from offset) of the locale best fitting the given one: same locale, else
	 * same language, else no locale; -1 when none fits.
	 */
	public static int getBestLocaleMatchIndex(String locale, String[] locales, int offset) {
		int best = -1;
		// Because of the strict ">" from 0, a quality-0 locale is never chosen, and the first of
		// equal matches wins.
		int bestQuality = 0;
		for(int i=offset; i<locales.length; i++) {
			String l = locales[i];
			// Null entries are skipped.
			if(l==null) {
				continue;
			}
			int q = getLocaleMatchQuality(locale, l);
			if(q>bestQuality) {
				bestQuality = q;
				best = i;
			}
		}
		return best;
	}
}
