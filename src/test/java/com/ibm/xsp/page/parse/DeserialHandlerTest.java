/*
 * Reads page source through FacesReader and turns each xp:text child of the root into a
 * FacesInstance built from a proxied registry definition. Unknown tags and unknown attributes are
 * passed to a DeserialHandler. The test's handler records each error as code@source reference and
 * fails on any warning. As a result, the misspelled tag and the unknown attribute show up as two
 * errors with their line numbers, while the good tag gives a binding for value and a primitive for
 * title.
 */
package com.ibm.xsp.page.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ibm.xsp.page.parse.types.FacesBindingInstance;
import com.ibm.xsp.page.parse.types.FacesInstance;
import com.ibm.xsp.page.parse.types.FacesPrimitiveInstance;
import com.ibm.xsp.registry.FacesComponentDefinition;
import com.ibm.xsp.registry.FacesLibraryFragment;
import com.ibm.xsp.registry.FacesProperty;

public class DeserialHandlerTest {

	private static final String XP = "http://www.ibm.com/xsp/core";

	/** The registry entry of xp:text (properties id, value, title: the entry stands for them). */
	private static FacesComponentDefinition textDefinition() {
		// Proxy library file: getDefaultPrefix answers xp, and every other method answers the core
		// namespace.
		final FacesLibraryFragment file = (FacesLibraryFragment)Proxy.newProxyInstance(DeserialHandlerTest.class.getClassLoader(), new Class[]{FacesLibraryFragment.class}, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return m.getName().equals("getDefaultPrefix") ? "xp" : XP;
			}
		});
		// The definition is also a FacesProperty, so getProperty returns the proxy itself for a
		// name found in "id value title" and null for others.
		return (FacesComponentDefinition)Proxy.newProxyInstance(DeserialHandlerTest.class.getClassLoader(), new Class[]{FacesComponentDefinition.class, FacesProperty.class}, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				String n = m.getName();
				if(n.equals("getTagName")) return "text";
				if(n.equals("getFile")) return file;
				if(n.equals("getProperty")) return "id value title".contains((String)a[0]) ? p : null;
				return null;
			}
		});
	}

	/** Reads the children of the page root: xp:text into instances, any other tag to the handler. */
	private static List<FacesInstance> read(String page, DeserialHandler handler) throws Exception {
		FacesReader.Tag root = new FacesReader("home.xsp").read(new ByteArrayInputStream(page.getBytes("UTF-8")));
		FacesComponentDefinition def = textDefinition();
		List<FacesInstance> l = new ArrayList<FacesInstance>();
		for(FacesReader.ReaderContent c: root.getContents()) {
			if(!(c instanceof FacesReader.Tag)) {
				continue;
			}
			FacesReader.Tag tag = (FacesReader.Tag)c;
			// Anything but text in the core namespace, such as xp:txet, goes to the handler and
			// yields no instance.
			if(!XP.equals(tag.getNamespaceUri()) || !tag.getLocalName().equals(def.getTagName())) {
				handler.handleUnknownComponentTag(tag);
				continue;
			}
			FacesInstance f = new FacesInstance(def, tag.getSourceReferenceId());
			for(FacesReader.Attribute a: tag.getAttributes()) {
				FacesReader.TextContent v = a.getValue();
				// An attribute without a property goes to the handler. A known one becomes a
				// binding when its text is a binding string, like #{doc.title}, and a primitive
				// otherwise.
				if(f.getFacesProperty(a.getLocalName())==null) {
					handler.handleUnknownPropertyAttribute(tag, a.getNamespaceUri(), a.getLocalName(), v);
				} else if(FacesBindingInstance.isBindingString(v.getText())) {
					f.setBinding(a.getLocalName(), new FacesBindingInstance(v.getText(), v.getSourceReferenceId()));
				} else {
					f.setPrimitive(a.getLocalName(), new FacesPrimitiveInstance(v.getText(), v.getSourceReferenceId()));
				}
			}
			l.add(f);
		}
		return l;
	}

	@Test
	public void pageSourceGivesInstancesAndErrorCodes() throws Exception {
		final List<String> errors = new ArrayList<String>();
		DeserialHandler handler = new AbstractDeserialHandler() {
			protected void handleError(int code, String sourceRef, Object[] params) {
				errors.add(code + "@" + sourceRef);
			}
			protected void handleWarning(int code, String sourceRef, Object[] params) {
				fail("warning " + code);
			}
		};
		List<FacesInstance> l = read("<xp:view xmlns:xp='" + XP + "'>\n"
				+ "<xp:text id='t1' value='#{doc.title}' title='Hello'/>\n"
				+ "<xp:txet id='t2'/>\n"
				+ "<xp:text id='t3' colour='red'/>\n"
				+ "</xp:view>", handler);
		// t1 and t3 give instances; xp:txet does not.
		assertEquals(2, l.size());
		FacesInstance t1 = l.get(0);
		assertEquals("xp:text id=\"t1\"", t1.toString());
		assertEquals("#{doc.title}", t1.getBinding("value").getExpression());
		assertEquals("Hello", t1.getPrimitive("title").getValue());
		assertEquals("home.xsp:2", t1.getPrimitive("title").getSourceReferenceId());
		try {
			t1.getBinding("title");
			fail("a text value read as a binding");
		} catch(IllegalArgumentException ex) {
			// Asking for title as a binding is refused with a message naming the property.
			assertTrue(ex.getMessage(), ex.getMessage().contains("title") && !ex.getMessage().startsWith("!"));
		}
		assertEquals(AbstractDeserialHandler.UNKNOWN_COMPONENT + "@home.xsp:3", errors.get(0));
		assertEquals(AbstractDeserialHandler.UNKNOWN_PROPERTY_ATTRIBUTE + "@home.xsp:4", errors.get(1));
	}
}
