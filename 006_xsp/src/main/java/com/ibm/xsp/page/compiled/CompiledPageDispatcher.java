package com.ibm.xsp.page.compiled;

import com.ibm.xsp.page.FacesPage;

import java.util.Locale;

import javax.faces.context.FacesContext;

/**
 * The class generated for a page: gives the compiled page best fitting a page name and locale.
 */
public interface CompiledPageDispatcher {

	/**
	 * The parameter carries the page name the dispatcher was created for.
	 */
	void init(DispatcherParameter param);

	FacesPage loadPage(FacesContext context, String pageName, Locale locale);
}
