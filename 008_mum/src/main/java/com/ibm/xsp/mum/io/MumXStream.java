/*
 * Loads and saves Widget objects as XML through one XStream instance per MumXStream. A static
 * alias map is filled at class load by asking optional widget classes to add their own aliases,
 * and each constructor copies that map into its XStream next to the fixed Widget aliases. The same
 * classes are then put on a type allow-list, so reads accept only those types, strings, lists,
 * primitives, arrays and null. Aliases registered after an instance is built reach only instances
 * created later.
 */
package com.ibm.xsp.mum.io;

import com.ibm.xsp.mum.Widget;
import com.ibm.xsp.mum.WidgetAttribute;
import com.ibm.xsp.mum.WidgetMode;
import com.ibm.xsp.mum.WidgetOptions;
import com.ibm.xsp.mum.WidgetParameter;
import com.ibm.xsp.mum.WidgetParameterValues;
import com.ibm.xsp.mum.WidgetPayloadDef;
import com.ibm.xsp.mum.WidgetPublishedEvent;
import com.ibm.xsp.mum.WidgetResource;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Load/save a Widget object using xstream.
 */
public class MumXStream {
	
	/**
	 * Shared alias-to-class map, copied into every XStream built later; entries come from
	 * registerClass and registerAlias.
	 */
	private static Map<String,Class<?>>	aliases = new HashMap<String,Class<?>>();

    static {
    	// Try to initialize some aliases automatically
    	// Some implementation need to be loaded
    	registerClass("com.ibm.xsp.mum.WidgetOpenSocial");
    	registerClass("com.ibm.xsp.mum.WidgetIWidget");
    }
    
    /**
     * Loads the named class and calls its static initAliases(Map) with the shared map so it can
     * add its own aliases. Any failure, such as a missing class or method, is ignored and leaves
     * the map as it was.
     */
    public static void registerClass(String className) {
    	try {
    		Class<?> clazz = Class.forName(className);
    		Method m = clazz.getMethod("initAliases", new Class[]{Map.class});
    		m.invoke(null, new Object[]{aliases});
    	}
    	catch(Throwable ex) {
    	}
    }
    /**
     * An alias added here is used only by MumXStream instances constructed afterwards, since each
     * constructor copies the map once.
     */
    public static synchronized void registerAlias(String alias, Class<?> clazz) {
    	aliases.put(alias, clazz);
    }
    /**
     * Returns a new instance on every call, so it picks up all aliases registered so far.
     */
    public static MumXStream get() {
    	return new MumXStream();
    }
    
    // Internal 
	private XStream	widgetXStream;
	protected MumXStream() {
        this.widgetXStream = new XStream(new PureJavaReflectionProvider(),new DomDriver());
        // Classes named in the XML are resolved with the loader that loaded MumXStream.
        this.widgetXStream.setClassLoader(getClass().getClassLoader());
		this.widgetXStream.alias("Widget", Widget.class);
		this.widgetXStream.alias("WidgetPayloadDef", WidgetPayloadDef.class);
		this.widgetXStream.alias("WidgetPublishedEvent", WidgetPublishedEvent.class);
		this.widgetXStream.alias("WidgetResource", WidgetResource.class);
		this.widgetXStream.alias("WidgetMode", WidgetMode.class);
		this.widgetXStream.alias("WidgetAttribute", WidgetAttribute.class);
		this.widgetXStream.alias("WidgetParameter", WidgetParameter.class);
		this.widgetXStream.alias("WidgetParameterValues", WidgetParameterValues.class);
		if(aliases!=null) {
			for(Map.Entry<String,Class<?>> e: aliases.entrySet()) {
				this.widgetXStream.alias(e.getKey(), e.getValue());
			}
		}
		
        // Add a default security policy for this xstream
    	widgetXStream.addPermission(NoTypePermission.NONE);
    	// These come after the NONE permission, which clears any earlier ones, so only null,
    	// primitives, arrays and the types allowed below are accepted when reading.
    	widgetXStream.addPermission(NullPermission.NULL);
    	widgetXStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    	widgetXStream.addPermission(ArrayTypePermission.ARRAYS);

    	// Allow access for all our types
        widgetXStream.allowTypes(new Class[]{
        	java.lang.String.class, 
        	java.util.ArrayList.class, 
        });
        // Lists every aliased widget type plus WidgetOptions, which has no alias and so appears
        // under its class name.
        widgetXStream.allowTypes(new Class[]{
    		Widget.class, 
    		WidgetPayloadDef.class, 
    		WidgetPublishedEvent.class, 
    		WidgetResource.class, 
    		WidgetMode.class, 
    		WidgetAttribute.class, 
    		WidgetParameter.class,
    		WidgetParameterValues.class,
    		WidgetOptions.class,
    	});
		// Classes added through the alias map are allowed too, so an alias never names a type that
		// would be rejected on read.
		if(aliases!=null) {
        	widgetXStream.allowTypes( aliases.values().toArray(new Class<?>[]{}) );
		}
	}

	/**
	 * Load a Widget object from an input stream 
	 */
	public Widget load(InputStream is) {
		// The root element must map to a Widget; any other allowed root type fails this cast with
		// a ClassCastException.
		Widget widget = (Widget) widgetXStream.fromXML(is);
		return widget;
	}
	
	/**
	 * Load a Widget object from a Reader 
	 */
	public Widget load(Reader r) {
		Widget widget = (Widget) widgetXStream.fromXML(r);
		return widget;
	}

	/**
	 * Load a Widget object from an XML String 
	 */
	public Widget load(String s) {
		Widget widget = (Widget) widgetXStream.fromXML(s);
		return widget;
	}
	
	/**
	 * Save a Widget object to an XML String
	 */
	public String save(Widget widget) {
        // Each save overload asks the widget to prepare itself before it is written.
        widget.prepareForSerialization();
		String xml = widgetXStream.toXML(widget);
		return xml;
	}

	/**
	 * Save a Widget object to an OutputStream
	 */
	public void save(OutputStream os, Widget widget) {
        widget.prepareForSerialization();
		widgetXStream.toXML(widget, os);
	}

	/**
	 * Save a Widget object to a Writer
	 */
	public void save(Writer w, Widget widget) {
        widget.prepareForSerialization();
		widgetXStream.toXML(widget, w);
	}

}
