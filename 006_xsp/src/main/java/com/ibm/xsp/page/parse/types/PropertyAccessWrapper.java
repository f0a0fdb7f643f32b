/*
 * Answers questions about a tag from its FacesDefinition: property lookups, the tag reference,
 * tests on the class it creates, and its version and file. Subclasses change lookups by
 * overriding; getFacesPropertyType(String,String) goes through getFacesProperty, so an override of
 * that also changes attribute lookups. Most methods call the definition directly, so it must not
 * be null.
 */
package com.ibm.xsp.page.parse.types;

import com.ibm.xsp.registry.FacesComplexDefinition;
import com.ibm.xsp.registry.FacesComponentDefinition;
import com.ibm.xsp.registry.FacesDefinition;
import com.ibm.xsp.registry.FacesLibraryFragment;
import com.ibm.xsp.registry.FacesProperty;
import com.ibm.xsp.registry.FacesPropertyType;

import java.util.Collection;

/**
 * Gives a FacesInstance the properties of its definition.
 */
public class PropertyAccessWrapper {

	private final FacesDefinition definition;

	public PropertyAccessWrapper(FacesDefinition definition) {
		this.definition = definition;
	}

	public FacesDefinition getDefinition() {
		return definition;
	}

	public FacesProperty getFacesProperty(String name) {
		return definition.getProperty(name);
	}

	/**
	 * "prefix:tagName" with the default prefix of the library.
	 */
	public String getTagRef() {
		FacesLibraryFragment file = definition.getFile();
		String prefix = file!=null ? file.getDefaultPrefix() : null;
		// For example, the default prefix "xp" and the tag name "button" give "xp:button"; a
		// definition with no file or with an empty prefix gives "button".
		return prefix!=null && prefix.length()>0 ? prefix+':'+definition.getTagName() : definition.getTagName();
	}

	public Collection<String> getFacesPropertyNames() {
		return definition.getPropertyNames();
	}

	public FacesComplexDefinition getFacesComplexDefinition() {
		// Null when the definition is not a complex type; the same holds for the component and
		// property type casts below.
		return definition instanceof FacesComplexDefinition ? (FacesComplexDefinition)definition : null;
	}

	public FacesComponentDefinition getFacesComponentDefinition() {
		return definition instanceof FacesComponentDefinition ? (FacesComponentDefinition)definition : null;
	}

	public boolean isFacesRenderKitTag() {
		return false;
	}

	/**
	 * True when the class created for the definition is of this type.
	 */
	public boolean isFacesInstanceof(Class<?> c) {
		Class<?> jc = getFacesJavaClassToCreate();
		// A definition without a Java class gives false. c is the supertype: asking with
		// UIComponent.class is true when the created class extends it.
		return jc!=null && c.isAssignableFrom(jc);
	}

	public FacesProperty getFacesDefaultProperty() {
		return definition.getDefaultProperty();
	}

	/**
	 * The property set by an attribute of a tag of this definition.
	 */
	public FacesProperty getFacesPropertyType(String tagName, String attrName) {
		// The tag name is not used; the answer comes from the attribute name alone.
		return getFacesProperty(attrName);
	}

	public boolean isFacesDefinitionInstanceof(Class<?> c) {
		// Tests the definition object itself, not the class it creates as isFacesInstanceof does.
		return c.isInstance(definition);
	}

	public Class<?> getFacesJavaClassToCreate() {
		return definition.getJavaClass();
	}

	public FacesPropertyType getFacesPropertyType() {
		return definition instanceof FacesPropertyType ? (FacesPropertyType)definition : null;
	}

	public String getSince() {
		return definition.getSince();
	}

	public FacesLibraryFragment getDefinitionFile() {
		return definition.getFile();
	}
}
