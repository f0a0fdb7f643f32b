package com.ibm.xsp.mum.io;

import com.ibm.xsp.mum.Widget;
import com.ibm.xsp.mum.WidgetAttribute;
import com.ibm.xsp.mum.WidgetMode;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * XStream used for loading and saving MUM external model (widget.xml).
 * 
 * <p>Additional types can be handled by using the static {@link #registerAlias(String, Class)} 
 * and {@link #registerClass(String)} methods.
 * 
 */
public class MumXStream {
    
    /**
     * Shared by all instances and filled by the static block and registerAlias; each constructor
     * copies what it holds at that moment.
     */
    private static Map<String,Class<?>> aliases = new HashMap<String,Class<?>>();
    
    static {
        // Register the IWidget types by default
        registerClass("com.ibm.xsp.mum.WidgetOpenSocial");
        // Runs before any instance exists, so every MumXStream sees the aliases these classes add,
        // if they load.
        registerClass("com.ibm.xsp.mum.WidgetIWidget");
    }
    
    /**
     * Register a widget type class
     * 
     * <p>This method just looks for a static initAliases() method with the following
     * signature, and once found, delegates to it:</p>
     * <code>
     * public static void initAliases(Map<String,Class<?>> aliases)
     * </code>
     * 
     * <p>This allows to easily and nicely register new MUM types, without introducing
     * a dependency on this module to the userland code. For instance, to register the
     * IWidget types, this is invoked by default:</p>
     * <code>
     * registerClass("com.ibm.xsp.mum.WidgetOpenSocial").
     * </code>
     * 
     * @param className full class name of the class to register
     */
    public static void registerClass(String className) {
        // Any failure, whether the class is missing, has no initAliases(Map) or throws, is
        // swallowed and leaves the aliases as they were.
        try {
            Class<?> c = Class.forName(className);
            // The method must be public and static, with exactly one Map parameter; invoke is
            // called with a null target.
            Method m = c.getMethod("initAliases",new Class[]{
                Map.class
            });
            m.invoke(null, new Object[]{
                aliases
            });
        } catch(Throwable t) {
            // Ignore, that happens in particular when the class is not available 
        }
    }
    
    /**
     * Register a type alias.
     * 
     * @param name the XML element name of the object
     * @param objectType the Java type of the object
     */
    public synchronized static void registerAlias(String name, Class<?> objectType) {
        aliases.put(name, objectType);
    }
    
    /**
     * Create an instance of MumXStream, which can be preconfigured.
     */
    public static MumXStream get() {
        // Returns a new instance each call, so aliases registered after this call do not reach the
        // returned object.
        return new MumXStream();
    }
    
    
    private XStream widgetXStream;
    
    protected MumXStream() {
        // DomDriver parses the whole document into a DOM before unmarshalling.
        widgetXStream = new XStream(new PureJavaReflectionProvider(), new DomDriver());
        // Class names in the XML resolve through this module's loader, so classes visible only to
        // the caller's loader are not found.
        widgetXStream.setClassLoader(getClass().getClassLoader());
        // Clears all permissions first; the calls that follow each add an allowed group, so this
        // must stay before them.
        widgetXStream.addPermission(NoTypePermission.NONE);
        widgetXStream.addPermission(NullPermission.NULL);
        widgetXStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        widgetXStream.addPermission(ArrayTypePermission.ARRAYS);
        widgetXStream.allowTypes(new Class[]{String.class});
        widgetXStream.allowTypeHierarchy(Collection.class);
        widgetXStream.allowTypeHierarchy(Map.class);
        // The double wildcard also covers subpackages of com.ibm.xsp.mum.
        widgetXStream.allowTypesByWildcard(new String[]{"com.ibm.xsp.mum.**"});
        widgetXStream.alias("Widget", Widget.class);
        widgetXStream.alias("WidgetPayloadDef", WidgetPayloadDef.class);
        widgetXStream.alias("WidgetPublishedEvent", WidgetPublishedEvent.class);
        widgetXStream.alias("WidgetResource", WidgetResource.class);
        widgetXStream.alias("WidgetMode", WidgetMode.class);
        widgetXStream.alias("WidgetAttribute", WidgetAttribute.class);
        widgetXStream.alias("WidgetParameter", WidgetParameter.class);
        widgetXStream.alias("WidgetParameterValues", WidgetParameterValues.class);
        
        // Add the custom aliases
        if (aliases != null) {
            // Each custom alias also allows its type and subtypes; without this, registered
            // classes outside com.ibm.xsp.mum would be rejected on load.
            for (Entry<String,Class<?>> e : aliases.entrySet()) {
                widgetXStream.alias(e.getKey(), e.getValue());
                widgetXStream.allowTypeHierarchy(e.getValue());
            }
        }
    }
    
    /**
     * Load the MUM descriptor from an InputStream.
     */
    public Widget load(InputStream is) {
        // Throws ClassCastException when the root element maps to a type other than Widget.
        return (Widget)widgetXStream.fromXML(is);
    }
    
    /**
     * Load the MUM descriptor from a Reader.
     */
    public Widget load(Reader reader) {
        return (Widget)widgetXStream.fromXML(reader);
    }
    
    /**
     * Load the MUM descriptor from a String.
     */
    public Widget load(String xml) {
        return (Widget)widgetXStream.fromXML(xml);
    }

    /**
     * Save the MUM descriptor as a String.
     */
    public String save(Widget widget) {
        // Finish the tree preparation
        widget.prepareForSerialization();
        
        // The tree is written only after prepareForSerialization has finished, as in the other
        // save methods.
        return widgetXStream.toXML(widget);
    }

    /**
     * Save the MUM descriptor on an OutputStream.
     */
    public void save(OutputStream os, Widget widget) {
        // Finish the tree preparation
        widget.prepareForSerialization(); 
        widgetXStream.toXML(widget, os);
    }
    
    /**
     * Save the MUM descriptor on a Writer.
     */
    public void save(Writer writer, Widget widget) {
        // Finish the tree preparation
        widget.prepareForSerialization(); 
        widgetXStream.toXML(widget, writer);
    }
}
