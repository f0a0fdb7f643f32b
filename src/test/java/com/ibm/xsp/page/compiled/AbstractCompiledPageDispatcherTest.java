/*
 * Drives the compiled page dispatcher through a subclass holding one page, /home.xsp, whose
 * runtime version and library tag versions each test chooses. A page loads with an older, equal or
 * unreadable runtime version, and when every library it names exists at a version at least as new.
 * Otherwise loading throws a FacesException naming the version or library. Page details map the
 * request locale to a properties index, and the library loader is checked for dependency order and
 * shipped faces-config files.
 */
package com.ibm.xsp.page.compiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import org.junit.Test;

import com.ibm.xsp.library.CoreLibrary;
import com.ibm.xsp.library.LibraryServiceLoader;
import com.ibm.xsp.library.LibraryWrapper;

public class AbstractCompiledPageDispatcherTest {

	/** A dispatcher as the page compiler generates it: one page, compiled with the given versions. */
	private static class Dispatcher extends AbstractCompiledPageDispatcher {
		/**
		 * Rows of library id and version, or null for none; handed unchanged to the base class.
		 */
		private final String[][] libraryVersions;
		Dispatcher(String runtimeVersion, String[][] libraryVersions) {
			super(runtimeVersion);
			this.libraryVersions = libraryVersions;
			// The single page is registered at construction, so loadPage can find /home.xsp by
			// name.
			init(new DispatcherParameter("/home.xsp"));
		}
		@Override
		protected String[][] getLibraryTagVersions() {
			return libraryVersions;
		}
		@Override
		protected AbstractCompiledPage createPage(int index) {
			// Only index 0 exists; its root is an empty UIViewRoot with no children added.
			if(index!=0) {
				return null;
			}
			return new AbstractCompiledPage() {
				@Override
				protected UIViewRoot createRoot(FacesContext context) {
					return new UIViewRoot();
				}
				@Override
				protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				}
			};
		}
		AbstractCompiledPage load(String pageName, Locale locale) {
			return (AbstractCompiledPage)loadPage(null, pageName, locale);
		}
	}

	/**
	 * Loading /home.xsp must throw a FacesException whose message contains the expected text, such
	 * as the refused version or the missing library id.
	 */
	private static void assertRefused(Dispatcher d, String expectedInMessage) {
		try {
			d.load("/home.xsp", Locale.ENGLISH);
			fail("page loaded");
		} catch(FacesException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(expectedInMessage));
		}
	}

	@Test
	public void librariesAreFoundAfterTheirDependencies() {
		List<LibraryWrapper> libs = LibraryServiceLoader.getLibraries();
		LibraryWrapper core = LibraryServiceLoader.getLibrary(CoreLibrary.LIBRARY_ID);
		LibraryWrapper designer = LibraryServiceLoader.getLibrary("com.ibm.xsp.designer.library");
		assertNotNull(core);
		assertNotNull(designer);
		assertEquals(0, core.getDependencies().length);
		assertEquals(Arrays.asList("com.ibm.xsp.core.library", "com.ibm.xsp.extsn.library"), Arrays.asList(designer.getDependencies()));
		// The list puts core before extsn, and extsn before designer, which depends on both.
		assertTrue(libs.indexOf(core) < libs.indexOf(LibraryServiceLoader.getLibrary("com.ibm.xsp.extsn.library")));
		assertTrue(libs.indexOf(LibraryServiceLoader.getLibrary("com.ibm.xsp.extsn.library")) < libs.indexOf(designer));
		// the faces-config files the libraries name are shipped
		for(LibraryWrapper w: new LibraryWrapper[]{core, designer}) {
			for(String f: w.getFacesConfigFiles()) {
				assertNotNull(f, w.getClassLoader().getResource(f));
			}
		}
	}

	@Test
	public void pageIsRefusedWhenCompiledByNewerRuntime() {
		assertNotNull(new Dispatcher("9.0.0", null).load("/home.xsp", Locale.ENGLISH));
		assertNotNull(new Dispatcher("8.5.3", null).load("/home.xsp", Locale.ENGLISH));
		assertNotNull(new Dispatcher("9.0", null).load("/home.xsp", Locale.ENGLISH));
		// an unreadable version is only warned about
		assertNotNull(new Dispatcher("abc", null).load("/home.xsp", Locale.ENGLISH));
		// 9.0.1 and 10.0 are newer than each version accepted above, so both are refused with the
		// version in the message.
		assertRefused(new Dispatcher("9.0.1", null), "9.0.1");
		assertRefused(new Dispatcher("10.0", null), "10.0");
	}

	@Test
	public void pageIsRefusedWhenLibraryMissingOrOlder() {
		String core = CoreLibrary.LIBRARY_ID;
		assertNotNull(new Dispatcher(null, new String[][]{{core, "9.0.0"}}).load("/home.xsp", Locale.ENGLISH));
		assertNotNull(new Dispatcher(null, new String[][]{{core, "8.5.2"}}).load("/home.xsp", Locale.ENGLISH));
		// a page version that cannot be read lets the page through
		assertNotNull(new Dispatcher(null, new String[][]{{core, "x.y"}}).load("/home.xsp", Locale.ENGLISH));
		// The same library is named twice: 9.0.0 alone passes, but the 9.1.0 row causes the
		// refusal.
		assertRefused(new Dispatcher(null, new String[][]{{core, "9.0.0"}, {core, "9.1.0"}}), "9.1.0");
		assertRefused(new Dispatcher(null, new String[][]{{"com.example.missing.library", "1.0"}}), "com.example.missing.library");
	}

	@Test
	public void pageDetailsPickPageAndLocaleStrings() {
		Dispatcher d = new Dispatcher(null, null);
		// After the page name come an empty column and the locale strings of each properties set:
		// empty for the default at index 0, fr at 1, de at 2.
		d.setPageDetails(new String[][]{{"/home.xsp", "", "", "fr", "de"}});
		assertEquals(1, d.load("/home.xsp", Locale.FRENCH).getPageParam().getPropertiesIndex());
		// Locale.GERMANY is de_DE; with no de_DE entry it still picks de, index 2.
		assertEquals(2, d.load("/home.xsp", Locale.GERMANY).getPageParam().getPropertiesIndex());
		// another language: the strings without locale
		assertEquals(0, d.load("/home.xsp", Locale.JAPANESE).getPageParam().getPropertiesIndex());
		try {
			d.load("/other.xsp", Locale.FRENCH);
			fail("page loaded");
		} catch(FacesException ex) {
			// no page fits the name
			assertTrue(ex.getMessage(), ex.getMessage().contains("/other.xsp"));
		}
	}
}
