/*
 * Declares the callbacks that page deserialization calls when a tag, attribute or piece of text
 * does not fit what the registry definitions allow, with one method for each kind of problem.
 * Every method returns void, so the caller can learn what an implementation did only through side
 * effects or thrown exceptions. Each callback receives the offending FacesReader tag or text
 * content and the context it was found in, such as the holding ComponentElement, FacesInstance or
 * FacesDefinition.
 */
package com.ibm.xsp.page.parse;

import com.ibm.xsp.page.parse.FacesReader.ReaderContent;
import com.ibm.xsp.page.parse.FacesReader.Tag;
import com.ibm.xsp.page.parse.FacesReader.TextContent;
import com.ibm.xsp.page.parse.types.FacesInstance;
import com.ibm.xsp.page.parse.types.FacesItemInstance;
import com.ibm.xsp.page.parse.types.FacesValueMap;
import com.ibm.xsp.registry.FacesComplexDefinition;
import com.ibm.xsp.registry.FacesComponentDefinition;
import com.ibm.xsp.registry.FacesDefinition;

public interface DeserialHandler {

    void handleComponentNotComplex(FacesReader.Tag tag);

    /**
     * Receives the tag and the ComponentElement that holds the id, with the definition's tag name
     * and the id passed as separate strings.
     */
    void handleComponentIdDuplicate(FacesReader.Tag publicTag, String definitionTagName, String definitionId,
            ComponentElement componentHoldingIt);

    /**
     * The message string is passed in alongside the tag, so an implementation can report it
     * without working out why the id was rejected.
     */
    void handleComponentIdInvalid(FacesReader.Tag publicTag, String message, String definitionTagName,
            ComponentElement componentHoldingIt);

    void handleMarkupNotNonComponent(MarkupTagElement markupTag, FacesReader.Tag publicTag);

    void handlePropertyNotPropertyTag(FacesReader.Tag publicTag, String definitionTagName,
            FacesDefinition componentHoldingIt);

    /**
     * Given the property name, the value object and the instance that owns it, plus the text
     * content that was read for it.
     */
    void handlePropertyNotPrimitive(String propName, FacesItemInstance prop, FacesInstance parentFacesInstance,
            FacesReader.TextContent textContent);

    void handleComplexNotMarkupText(FacesReader.TextContent textContent,
            FacesComplexDefinition complexTypeExpectingText);

    void handleComplexTypeNotMarkup(Tag tag, FacesDefinition facesComplexDefOfContext);

    void handleComplexNotRenderer(Tag tag, FacesDefinition facesComplexDefOfContext);

    void handleComplexTypeNotNonProperty(Tag tag, FacesDefinition facesComplexDefOfContext);

    void handleRenderKitNotKnown(Tag attrTag, String rkId);

    void handleRendererNotMarkupText(FacesReader.TextContent textContent,
            FacesComponentDefinition componentHoldingIt, String definitionTagName);

    void handleRendererAlreadySet(Tag publicTag, ComponentElement componentHoldingIt,
            String rendererType);

    void handleRendererTagName(Tag publicTag, FacesComponentDefinition componentDef);

    void handleRendererNotRenderer(Tag tag, String componentType, String attrUri, String attrName);

    void handleRendererNotNonProperty(Tag tag, String componentType, String attrUri, String attrName);

    void handleRendererNotMarkup(Tag tag, String componentType, String attrUri, String attrName);

    /**
     * Receives the facet instance that lacks a key, together with its public tag and the component
     * it was found inside.
     */
    void handleFacetNoKey(Tag publicTag, ComponentElement componentHoldingIt, FacesInstance f);

    void handleRootIsMarkup(Tag tag, MarkupTagElement markupTagElement);

    void handleRootIsNonView(Tag tag, ComponentElement componentTagElement, FacesDefinition facesDefOfContext);

    /**
     * The unrecognised attribute's name and its text value arrive as separate arguments next to
     * the tag they appeared on.
     */
    void handleUnknownPropertyAttribute(Tag tag, String definitionTagName, String name, TextContent value);

    void handlePrimitiveNotComplex(Tag tag, String definitionTagName, FacesDefinition facesDefOfContext);

    void handlePropertyNotLoadTime(String propName, FacesItemInstance prop, FacesInstance parentFacesInstance, TextContent textContent);

    void handleUnknownPropertyTag(Tag tag, String definitionTagName);

    void handleUnknownComponentTag(Tag tag);

    void handleUnknownTagNamespace(FacesElement facesElement, Tag tag);

    void handleUnknownComponentXpValue(Tag tag);

    void handleFacetsNotText(TextContent content,
            FacesInstance componentHoldingIt);

    void handleFacetsNotNonComponentTag(Tag publicTag, FacesDefinition componentHoldingIt);

    /**
     * Receives both facets involved in the clash: the text giving the key and the element that
     * already uses that key, within the same holding component.
     */
    void handleFacetKeyDuplicate(ComponentElement componentHoldingIt, TextContent textContent,
            ComponentElement previousSameNamedFacet);

    void handleUnknownComponentFFacet(Tag f);

    void handleUnknownComplexTypeTag(Tag tag);

    void handlePropertyTagNotAllowed(FacesInstance f, String tagName, FacesItemInstance value, Tag tag);

    /**
     * This callback and the ones for an already set property and a property that is not a map take
     * the general ReaderContent type rather than a Tag.
     */
    void handlePropertyMapExpected(FacesInstance instance, String tagName, FacesItemInstance value, ReaderContent tag);

    /**
     * Both key strings are passed separately, together with the map being filled and the value
     * already stored in it.
     */
    void handlePropertyKeyDuplicate(FacesInstance instance, String key, FacesValueMap facesValueMap, String key2, FacesItemInstance prevValue);

    void handlePropertyNotMarkupTag(Tag tag, FacesInstance instance, String tagName);

    void handlePropertyNotRenderer(Tag tag, FacesInstance instance, String tagName);

    void handlePropertyAlreadySet(String key2, FacesItemInstance prevValue, FacesInstance instance, ReaderContent tag);

    void handlePropertyTypeNotManyTypeTags(Tag tag, String definitionTagName, FacesDefinition propertyHoldingIt);

    void handlePropertyTypeNotTypeTag(Tag tag, String definitionTagName, FacesDefinition propertyHoldingIt);

    void handlePropertyNotMap(FacesInstance instance, String key, FacesItemInstance prevValue, ReaderContent tag);

    /**
     * Takes TextContent rather than a Tag, so it concerns text that was read for the property
     * named by key.
     */
    void handlePropertyNotRunTime(String key,
            FacesItemInstance prevValue, FacesInstance instance, TextContent tag);

    void handlePrimitiveObjectNotValid(String key, FacesItemInstance prevValue, FacesInstance instance, TextContent tag, String tagRef);

    void handlePropertyBadTypeTag(String key, String tagRef, FacesInstance instance, Tag tag);

}
