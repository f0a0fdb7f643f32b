package com.ibm.xsp.page.parse;

import com.ibm.xsp.page.parse.types.FacesInstance;
import com.ibm.xsp.page.parse.types.FacesItemInstance;
import com.ibm.xsp.page.parse.types.FacesValueMap;
import com.ibm.xsp.page.parse.types.PersistUtil;
import com.ibm.xsp.page.parse.types.PersistenceTreeContent;
import com.ibm.xsp.registry.FacesComplexDefinition;
import com.ibm.xsp.registry.FacesComponentDefinition;
import com.ibm.xsp.registry.FacesDefinition;

/**
 * Derived implementation of DeserialHandler
 * that reports each problem as an error through handleError.
 * <p>
 * The following problems are reported as errors:
 * </p>
 * <ul>
 * <li>handleFacetKeyDuplicate</li>
 * <li>handlePropertyKeyDuplicate</li>
 * <li>handleComponentIdDuplicate</li>
 * <li>handleComponentIdInvalid</li>
 * <li>handleRootIsMarkup</li>
 * <li>handleRootIsNonView</li>
 * <li>handleUnknownComponentTag</li>
 * <li>handleUnknownComplexTypeTag</li>
 * <li>handleUnknownComponentXpValue</li>
 * <li>handleUnknownComponentFFacet</li>
 * <li>handleUnknownPropertyAttribute</li>
 * <li>handleUnknownPropertyTag</li>
 * <li>handlePrimitiveNotComplex</li>
 * <li>handleComplexNotRenderer</li>
 * <li>handleComplexTypeNotMarkup</li>
 * <li>handleComplexTypeNotNonProperty</li>
 * <li>handleRendererNotMarkup</li>
 * <li>handleRendererNotNonProperty</li>
 * <li>handleRendererNotRenderer</li>
 * <li>handleComponentNotComplex</li>
 * <li>handlePropertyTypeNotTypeTag</li>
 * <li>handlePropertyTypeNotManyTypeTags</li>
 * <li>handleFacetNoKey</li>
 * <li>handleFacetsNotText</li>
 * <li>handleFacetsNotNonComponentTag</li>
 * <li>handlePropertyNotPropertyTag</li>
 * <li>handlePropertyNotMap</li>
 * <li>handlePropertyMapExpected</li>
 * <li>handlePropertyTagNotAllowed</li>
 * <li>handlePropertyBadTypeTag</li>
 * <li>handlePropertyNotLoadTime</li>
 * <li>handlePropertyNotRunTime</li>
 * <li>handlePropertyNotPrimitive</li>
 * <li>handlePrimitiveObjectNotValid</li>
 * <li>handlePropertyAlreadySet</li>
 * <li>handleMarkupNotNonComponent</li>
 * <li>handlePropertyNotRenderer</li>
 * <li>handlePropertyNotMarkupTag</li>
 * <li>handleRendererAlreadySet</li>
 * <li>handleRendererTagName</li>
 * <li>handleComplexNotMarkupText</li>
 * <li>handleRendererNotMarkupText</li>
 * <li>handleRenderKitNotKnown</li>
 * <li>handleUnknownTagNamespace</li>
 * </ul>
 * 
 */			
abstract public class AbstractDeserialHandler implements DeserialHandler {

    /**
     * The class keeps no state; subclasses decide through handleError and handleWarning whether a
     * problem is collected, logged or thrown.
     */
    public AbstractDeserialHandler() {
    }

    // If these errors show up in your code page, just fix them!
    public final static int ROOT_IS_MARKUP = 1;
    /**
     * These codes are passed to handleError, so subclasses and message lookups can depend on the
     * numbers; keep the existing values and don't reuse them.
     */
    public final static int ROOT_IS_NON_VIEW = 2;
    public final static int UNKNOWN_COMPONENT = 3;
    public final static int UNKNOWN_COMPLEX_TYPE = 4;
    public final static int UNKNOWN_COMPONENT_XP_VALUE = 5;
    public final static int UNKNOWN_COMPONENT_F_FACET = 6;
    public final static int UNKNOWN_PROPERTY_ATTRIBUTE = 7;
    public final static int UNKNOWN_PROPERTY_TAG = 8;
    public final static int PRIMITIVE_PROPERTY_NOT_COMPLEX = 9;
    public final static int COMPLEX_TYPE_NOT_RENDERER = 10;
    public final static int COMPLEX_TYPE_NOT_MARKUP = 11;
    public final static int COMPLEX_TYPE_NOT_NON_PROPERTY = 12;
    public final static int RENDERER_NOT_MARKUP = 13;
    public final static int RENDERER_NOT_NON_PROPERTY = 14;
    public final static int COMPONENT_NOT_COMPLEX = 15;
    public final static int FACET_NO_KEY = 16;
    public final static int RENDERER_NOT_RENDERER = 17;
    public final static int PROPERTY_TYPE_NOT_TYPE_TAG = 18;
    public final static int PROPERTY_TYPE_NOT_MANY_TYPE_TAGS = 19;
    public final static int FACETS_NOT_TEXT = 20;
    public final static int FACETS_NOT_NON_COMPONENT_TAG = 21;
    public final static int PROPERTY_NOT_PROPERTY_TAG = 22;
    // 23 is empty
    public final static int PROPERTY_NOT_MAP = 24;
    public final static int PROPERTY_MAP_EXPECTED = 25;
    public final static int PROPERTY_TAG_NOT_ALLOWED = 26;
    public final static int PROPERTY_BAD_TAG_TYPE = 27;
    public final static int PROPERTY_NOT_LOAD_TIME = 28;
    public final static int PROPERTY_NOT_RUN_TIME = 29;
    public final static int PROPERTY_NOT_PRIMITIVE = 30;
    public final static int PROPERTY_ALREADY_SET = 31;
    public final static int COMPONENT_ID_DUPLICATE = 32;
    public final static int PROPERTY_KEY_DUPLICATE = 33;
    public final static int FACET_KEY_DUPLICATE = 34;
    public final static int MARKUP_NOT_NON_COMPONENT = 35;
    public final static int PROPERTY_NOT_RENDERER =	36;
    public final static int PROPERTY_NOT_MARKUP_TAG = 37;
    public final static int RENDERER_ALREADY_SET = 38;
    public final static int COMPONENT_ID_INVALID = 39;
    public final static int RENDERER_TAG_NAME = 40;
    public final static int COMPLEX_NOT_MARKUP_TEXT = 41;
    public final static int RENDERER_NOT_MARKUP_TEXT = 42;
    public final static int PRIMITIVE_NOT_VALID = 43;
    public final static int RENDER_KIT_NOT_KNOWN = 44;
    public final static int UNKNOWN_TAG_NAMESPACE = 45;

    // Report an error or warning with its code, source reference and parameters
    abstract protected void handleError(int code, String sourceRef, Object[] params);
    /**
     * Nothing in this class calls handleWarning; every problem below is reported through
     * handleError.
     */
    abstract protected void handleWarning(int code, String sourceRef, Object[] params);

	/**
     * Called when a duplicate is encountered.
     * 
     * @param parent
     * @param tag
     * @param element
     */
	public void handleFacetKeyDuplicate(ComponentElement parent, FacesReader.TextContent tag, ComponentElement element) {
		// The source reference comes from the facet key text and not from the element, so the
		// message points at the duplicated key.
		handleError(FACET_KEY_DUPLICATE, tag.getSourceReferenceId(), new Object[] {parent,tag,element});
	}

	/**
     * Called when a duplicate is encountered.
     * 
     * @param instance
     * @param type
     * @param map
     * @param key
     * @param element
     */
	public void handlePropertyKeyDuplicate(FacesInstance instance, String type, FacesValueMap map, String key, FacesItemInstance element) {
		// getItemSourceRef may return null, so subclasses must accept a null source reference for
		// this code.
		handleError(PROPERTY_KEY_DUPLICATE, getItemSourceRef(element), new Object[] {instance,type,map,key,element});
	}
	
	/**
	 * Gets the item source ref.
	 * 
	 * @param item the item
	 * @return the item source ref
	 */
	protected String getItemSourceRef(PersistenceTreeContent item) {
	    // Only binding, primitive and instance values carry a source reference; for any other item
	    // type, or a null check that fails, null is returned.
	    if( PersistUtil.isBindingValue(item) ) {
	        return PersistUtil.getAsBinding(item).getSourceReferenceId();
	    }
	    if( PersistUtil.isPrimitiveValue(item) ) {
	        return PersistUtil.getAsPrimitive(item).getSourceReferenceId();
	    }
	    if( PersistUtil.isInstanceValue(item) ) {
	        return PersistUtil.getAsInstance(item).getSourceReferenceId();
	    }
	    return null;
	}

	/**
     * Called when a duplicate is encountered.
     * 
	 * @param tag tag
     * @param namespaceuri The namespace
     * @param id
     * @param view
     */
	public void handleComponentIdDuplicate(FacesReader.Tag tag, String namespaceuri, String id, ComponentElement view) {
		// The component id string is passed in place of a source reference, so the reference for
		// this code is the id itself and not a location in the source.
		handleError(COMPONENT_ID_DUPLICATE, id, new Object[] {tag,namespaceuri,id,view});
	}

	/**
     * Called when an invalid id is encountered.
     * 
	 * @param tag tag
     * @param namespaceuri The namespace
     * @param id
     * @param view
     */
	public void handleComponentIdInvalid(FacesReader.Tag tag, String namespaceuri, String id, ComponentElement view) {
		// Like the duplicate case, the invalid id is passed as the source reference.
		handleError(COMPONENT_ID_INVALID, id, new Object[] {tag,namespaceuri,id,view});
	}
	
	/**
	 * A view cannot be only a markup tag as view root. Thrown in this case.
	 * 
	 * @param tag the tag
	 * @param element the element
	 */
	public void handleRootIsMarkup(FacesReader.Tag tag, MarkupTagElement element) {
		handleError(ROOT_IS_MARKUP, tag.getSourceReferenceId(), new Object[] {tag,element});
	}

	/**
	 * A view must be a FacesView, not a component.
	 * 
	 * @param tag the tag
	 * @param component the component
	 * @param info the registry in use
	 */
	public void handleRootIsNonView(FacesReader.Tag tag, ComponentElement component, FacesDefinition info) {
		handleError(ROOT_IS_NON_VIEW, tag.getSourceReferenceId(), new Object[] {tag,component,info});
	}

	/**
	 * A component tag (other than a complex type tag) cannot be found in the registry.
	 * 
	 * @param tag the tag
	 */
	public void handleUnknownComponentTag(FacesReader.Tag tag) {
		handleError(UNKNOWN_COMPONENT, tag.getSourceReferenceId(), new Object[] {tag});
	}

	/**
	 * A complex type tag cannot be found in the registry.
	 * 
	 * @param tag the tag
	 */
	public void handleUnknownComplexTypeTag(FacesReader.Tag tag) {
		handleError(UNKNOWN_COMPLEX_TYPE, tag.getSourceReferenceId(), new Object[] {tag});
	}

	/**
	 * The xp:value tag is not allowed on components.
	 * 
	 * @param tag the tag
	 */
	public void handleUnknownComponentXpValue(FacesReader.Tag tag) {
		handleError(UNKNOWN_COMPONENT_XP_VALUE, tag.getSourceReferenceId(), new Object[] {tag});
	}

	/**
	 * The xp:f:facet tag is not allowed at the root level
	 * 
	 * @param tag the tag
	 */
	public void handleUnknownComponentFFacet(FacesReader.Tag tag) {
		handleError(UNKNOWN_COMPONENT_F_FACET, tag.getSourceReferenceId(), new Object[] {tag});
	}
	
	/**
	 * An attribute is defined, but is not defined in the component definition.
	 * 
	 * @param tag the tag
	 * @param namespace the attribute namespace
	 * @param name the attribute name
	 * @param content the attribute value
	 */
	public void handleUnknownPropertyAttribute(FacesReader.Tag tag, String namespace, String name, FacesReader.TextContent content) {
		handleError(UNKNOWN_PROPERTY_ATTRIBUTE, tag.getSourceReferenceId(), new Object[] {tag,namespace,name,content});
	}

	/**
	 * An un-namespaced tag is defined, but is not defined in the component or complex-type definition.
	 * 
	 * @param tag the tag
	 * @param name the tag name 
	 */
	public void handleUnknownPropertyTag(FacesReader.Tag tag, String name) {
		handleError(UNKNOWN_PROPERTY_TAG, tag.getSourceReferenceId(), new Object[] {tag,name});
	}

	/**
	 * Primitive types can only be defined in a namespaced property of a non 
	 * component type.
	 * 
	 * @param tag the tag that is being defined
	 * @param name the namespace of the property     
	 * @param info the component or complex definition that has the property.
	 */
	public void handlePrimitiveNotComplex(FacesReader.Tag tag, String name, FacesDefinition info) {
		handleError(PRIMITIVE_PROPERTY_NOT_COMPLEX, tag.getSourceReferenceId(), new Object[] {tag,name,info});
	}

	/**
     * For a namespaced element of a complex type that has a COMPLEX_PROPERTY_TYPE
     * defined, the renderer should be the complex type type tag and not a non
     * component renderer.
     *       
	 * @param tag the tag that is being defined
	 * @param info the component or complex definition that has the property      
	 */
	public void handleComplexNotRenderer(FacesReader.Tag tag, FacesDefinition info) {
		handleError(COMPLEX_TYPE_NOT_RENDERER, tag.getSourceReferenceId(), new Object[] {tag,info});
	}

	/**
     * A complex type tag is used in the markup where it is not allowed.
     * 
	 * @param tag the tag that is being defined
	 * @param info the component or complex definition that has the property      
	 */
	public void handleComplexTypeNotMarkup(FacesReader.Tag tag, FacesDefinition info) {
		handleError(COMPLEX_TYPE_NOT_MARKUP, tag.getSourceReferenceId(), new Object[] {tag,info});
	}

	/**
     * A complex type tag is used where it is not allowed as the value
     * of a property.
     * 
	 * @param tag the tag that is being defined
	 * @param info the component or complex definition that has the property      
	 */
	public void handleComplexTypeNotNonProperty(FacesReader.Tag tag, FacesDefinition info) {
		handleError(COMPLEX_TYPE_NOT_NON_PROPERTY, tag.getSourceReferenceId(), new Object[] {tag,info});
	}

	/**
	 * A renderer tag is used where markup is expected.
	 * 
	 * @param tag the start tag for the renderer
	 * @param namespace namespace of base component
	 * @param type type tag of base component
	 * @param linenumber line number of base component
	 */
	public void handleRendererNotMarkup (FacesReader.Tag tag, String namespace, String type, String linenumber) {
		handleError(RENDERER_NOT_MARKUP, tag.getSourceReferenceId(), new Object[] {tag,namespace,type,linenumber});
	}
	
	/**
	 * Same comment as  handleComplexTypeNotNonProperty.
	 * a component tag cannot used for a property inside a
	 * non-component definition.
	 * This error is deferred until the start tag of the renderer, when
	 * it is known what component definition owns the property.
	 * 
	 * @param tag the start tag for the renderer
	 * @param namespace namespace of base component
	 * @param type type tag of base component
	 * @param linenumber line number of base component
	 */
	public void handleRendererNotNonProperty (FacesReader.Tag tag, String namespace, String type, String linenumber) {
		handleError(RENDERER_NOT_NON_PROPERTY, tag.getSourceReferenceId(), new Object[] {tag,namespace,type,linenumber});
	}

	/**
	 * Same arguments as handleRendererNotMarkup; only the error code is different.
	 */
	public void handleRendererNotRenderer (FacesReader.Tag tag, String namespace, String type, String linenumber) {
		handleError(RENDERER_NOT_RENDERER, tag.getSourceReferenceId(), new Object[] {tag,namespace,type,linenumber});
	}
	
	/**
	 * A component tag has been found where a complex type is expected.
	 * 
	 * @param tag the tag found
	 */
	public void handleComponentNotComplex(FacesReader.Tag tag) {
		handleError(COMPONENT_NOT_COMPLEX, tag.getSourceReferenceId(), new Object[] {tag});
	}

	/**
     * @param tag the tag we are not allowed to use
     * @param prop the property that defined it
     * @param info the definition that has the property
     */
	public void handlePropertyTypeNotTypeTag(FacesReader.Tag tag, String prop, FacesDefinition info) {
		handleError(PROPERTY_TYPE_NOT_TYPE_TAG, tag.getSourceReferenceId(), new Object[] {tag,prop,info});
	}

	/**
     * @param tag the tag we are not allowed to use
     * @param prop the property that defined it
     * @param info the definition that has the property
     */
	public void handlePropertyTypeNotManyTypeTags(FacesReader.Tag tag, String prop, FacesDefinition info) {
		handleError(PROPERTY_TYPE_NOT_MANY_TYPE_TAGS, tag.getSourceReferenceId(), new Object[] {tag,prop,info});
	}

	/**
	 * A facet tag has no key.
	 * 
	 * @param tag the facet tag found
	 * @param component the component
	 * @param instance the instance
	 */
	public void handleFacetNoKey(FacesReader.Tag tag, ComponentElement component, FacesInstance instance) {
		handleError(FACET_NO_KEY, tag.getSourceReferenceId(), new Object[] {tag,component,instance});
	}
	
	/**
	 * Text content was found in the facets. This is
	 * not allowed.
	 */
	public void handleFacetsNotText(FacesReader.TextContent content, FacesInstance instance) {
		handleError(FACETS_NOT_TEXT, content.getSourceReferenceId(), new Object[] {content,instance});
	}
	
	/**
	 * A non-component tag was found in the facets. This is
	 * not allowed.
	 */
	public void handleFacetsNotNonComponentTag(FacesReader.Tag tag, FacesDefinition info) {
		handleError(FACETS_NOT_NON_COMPONENT_TAG, tag.getSourceReferenceId(), new Object[] {tag,info});
	}
	
	/**
	 * A component property was defined using a namespace other than the
	 * property namespace.
	 * 
	 * @param tag the tag found
	 * @param prop the property
	 * @param info the definition that has the property
	 */
	public void handlePropertyNotPropertyTag(FacesReader.Tag tag, String prop, FacesDefinition info) {
		handleError(PROPERTY_NOT_PROPERTY_TAG, tag.getSourceReferenceId(), new Object[] {tag,prop,info});
	}

	/**
	 * The property value is not a map.
	 * 
	 * @param instance the current instance
	 * @param name the name of the property whose value has the error
	 * @param item the current item
	 * @param parentTag the parent tag used for namespace resolution
	 */
	public void handlePropertyNotMap(FacesInstance instance, String name, FacesItemInstance item, FacesReader.ReaderContent parentTag) {
		// The location is taken from the parent tag, because the value item may not have a source
		// reference of its own.
		handleError(PROPERTY_NOT_MAP, parentTag.getSourceReferenceId(), new Object[] {instance,name,item,parentTag});
	}

	/**
	 * A map was expected as the property value.
	 * 
	 * @param instance the current instance
	 * @param name the name of the property whose value has the error
	 * @param item the current item
	 * @param parentTag the parent tag used for namespace resolution
	 */
	public void handlePropertyMapExpected(FacesInstance instance, String name,FacesItemInstance item, FacesReader.ReaderContent parentTag) {
		handleError(PROPERTY_MAP_EXPECTED, parentTag.getSourceReferenceId(), new Object[] {instance,name,item,parentTag});
	}

	/**
     * The tag is not allowed as the value of the property.
	 * 
     * @param instance the current instance
     * @param property the property
     * @param item the current item
     * @param tag the tag used in the value
     */
	public void handlePropertyTagNotAllowed(FacesInstance instance, String property, FacesItemInstance item, FacesReader.Tag tag) {
		handleError(PROPERTY_TAG_NOT_ALLOWED, tag.getSourceReferenceId(), new Object[] {instance,property,item,tag});
	}
	
	/**
	 * The type was specified, but not one that is 
	 * definable in the view.
	 * 
	 * @param prop the property that defined it
	 * @param type the type
	 * @param instance the current instance
	 * @param tag the tag we are not allowed to use
	 */
	public void handlePropertyBadTypeTag(String prop, String type, FacesInstance instance, FacesReader.Tag tag) {
		handleError(PROPERTY_BAD_TAG_TYPE, tag.getSourceReferenceId(), new Object[] {prop,type,instance,tag});
	}

	/**
	 * The textcontent in the property tag has an attribute
	 * that is defined as a load-time property. It can only 
	 * be declared at load time through the component
	 * or using xp:this.attribute
	 * 
     * @param prop the property that defined it
     * @param item the item or the complex type containing it
     * @param instance the current instance
     * @param tag the tag used for the value
	 */
	public void handlePropertyNotLoadTime (String prop, FacesItemInstance item, FacesInstance instance, FacesReader.TextContent tag) {
		handleError(PROPERTY_NOT_LOAD_TIME, tag.getSourceReferenceId(), new Object[] {prop,item,instance,tag});
	}

	/**
	 * The component property is defined in an render-time 
	 * tag as a load-time property. It can only 
	 * be declared at load-time using a component property.
	 * 
     * @param prop the property that defined it
     * @param item the item or the complex type containing it
     * @param instance the current instance
     * @param tag the tag used for the value
	 */
	public void handlePropertyNotRunTime(String prop, FacesItemInstance item, FacesInstance instance, FacesReader.TextContent tag) {
		handleError(PROPERTY_NOT_RUN_TIME, tag.getSourceReferenceId(), new Object[] {prop,item,instance,tag});
	}

	/**
	 * The property value is not a primitive.
	 * 
     * @param prop the property that defined it
     * @param item the item or the complex type containing it
     * @param instance the current instance
     * @param text the parent tag used for namespace resolution unused
	 */
	public void handlePropertyNotPrimitive(String prop, FacesItemInstance item, FacesInstance instance, FacesReader.TextContent text) {
		handleError(PROPERTY_NOT_PRIMITIVE, text.getSourceReferenceId(), new Object[] {prop,item,instance,text});
	}
	
	/**
     * The result of setting the properties attribute to the after
     * parsing the text-content was not valid.
     * 
     * @param prop the property that defined it
     * @param item the item or the complex type containing it
     * @param instance the current instance
     * @param text the parent tag used for namespace resolution unused
     * @param str the string 
	 */
	public void handlePrimitiveObjectNotValid(String prop, FacesItemInstance item, FacesInstance instance, FacesReader.TextContent text, String str) {
		// The str argument is not put into the parameters, so handlers for PRIMITIVE_NOT_VALID get
		// four parameters and never see the string that failed.
		handleError(PRIMITIVE_NOT_VALID, text.getSourceReferenceId(), new Object[] {prop,item,instance,text});
	}


	/**
	 * The property has already been set.
	 * 
     * @param name the property that defined it
     * @param item the current item
     * @param instance the current instance
     * @param parentTag the parent tag used for namespace resolution
	 */
	public void handlePropertyAlreadySet(String name, FacesItemInstance item, FacesInstance instance, FacesReader.ReaderContent parentTag) {
		// As with the map errors, the parent tag gives the location of the second assignment.
		handleError(PROPERTY_ALREADY_SET, parentTag.getSourceReferenceId(), new Object[] {name,item,instance,parentTag});
	}

	/**
     * Markup tag cannot be used below the renderer level.
     * 
     * @param parent
     * @param tag
     */
	public void handleMarkupNotNonComponent(MarkupTagElement parent, FacesReader.Tag tag) {
		handleError(MARKUP_NOT_NON_COMPONENT, tag.getSourceReferenceId(), new Object[] {parent,tag});
	}

	/**
     * Markup tag cannot be used as a property value at the top level
     * 
     * @param tag
     * @param instance
     * @param name
     */
	public void handlePropertyNotRenderer(FacesReader.Tag tag, FacesInstance instance, String name) {
		handleError(PROPERTY_NOT_RENDERER, tag.getSourceReferenceId(), new Object[] {tag,instance,name});
	}

	/**
     * Markup tag cannot be used as a property value at the top level
     * 
     * @param tag
     * @param instance
     * @param name   
     */
	public void handlePropertyNotMarkupTag(FacesReader.Tag tag, FacesInstance instance, String name) {
		handleError(PROPERTY_NOT_MARKUP_TAG, tag.getSourceReferenceId(), new Object[] {tag,instance,name});
	}
	
	/**
	 * The renderer of the component has already been set.
	 * 
	 * @param tag tag
	 * @param container component
	 * @param namespace namespace
	 */
	public void handleRendererAlreadySet(FacesReader.Tag tag, ComponentElement container, String namespace) {
		// The namespace is passed as a parameter so the message can say which renderer slot is
		// already taken.
		handleError(RENDERER_ALREADY_SET, tag.getSourceReferenceId(), new Object[] {tag,container,namespace});
	}
	
	/**
	 * A renderer tag should be in the markup namespace only, and
	 * not in the same namespace as the component.
	 * 
	 * @param tag tag
	 * @param definition definition
	 */
	public void handleRendererTagName(FacesReader.Tag tag, FacesComponentDefinition definition) {
		handleError(RENDERER_TAG_NAME, tag.getSourceReferenceId(), new Object[] {tag,definition});
	}
	
    /**
     * The definition indicated that there was no markup text allowed, but some was added.
     * 
     * @param text text
     * @param definition definition
     */
    public void handleComplexNotMarkupText( FacesReader.TextContent text, FacesComplexDefinition definition ) {
        handleError(COMPLEX_NOT_MARKUP_TEXT, text.getSourceReferenceId(), new Object[] {text,definition});
    }

    /**
     * Markup text has not been specified.
     * 
     * @param text text
     * @param definition definition
     * @param tag text
     */
    public void handleRendererNotMarkupText( FacesReader.TextContent text, FacesComponentDefinition definition, String tag ) {
        handleError(RENDERER_NOT_MARKUP_TEXT, text.getSourceReferenceId(), new Object[] {text,definition,tag});
    }
    
    /**
     * Namespace not registered
     *  
     * @param element element
     * @param tag tag
     */
    public void handleUnknownTagNamespace( FacesElement element, FacesReader.Tag tag ) {
        handleError(UNKNOWN_TAG_NAMESPACE, tag.getSourceReferenceId(), new Object[] {element,tag});
    }
    
    /**
     * Invalid Render Kit
     * 
     * @param tag
     * @param renderKitName render kit name
     */
    public void handleRenderKitNotKnown(FacesReader.Tag tag, String renderKitName) {
        handleError(RENDER_KIT_NOT_KNOWN, tag.getSourceReferenceId(), new Object[] {tag,renderKitName});
    }
}
