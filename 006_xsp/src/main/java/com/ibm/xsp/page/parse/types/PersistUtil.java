/*
 * Each test or cast uses instanceof, so a null value gives false or null instead of an exception,
 * and a value of another kind is never forced into the wrong type.
 */
package com.ibm.xsp.page.parse.types;

/**
 * Type tests and casts of the values read from a page; each getAs gives null for a value of
 * another type.
 */
public class PersistUtil {

	public static boolean isBindingValue(PersistenceTreeContent value) {
		return value instanceof FacesBindingInstance;
	}
	/**
	 * Text that looks like an expression is not a binding here: a FacesPrimitiveInstance holding
	 * "#{x}" gives null, since only the object's class counts.
	 */
	public static FacesBindingInstance getAsBinding(PersistenceTreeContent value) {
		return value instanceof FacesBindingInstance ? (FacesBindingInstance)value : null;
	}

	public static boolean isPrimitiveValue(PersistenceTreeContent value) {
		return value instanceof FacesPrimitiveInstance;
	}
	public static FacesPrimitiveInstance getAsPrimitive(PersistenceTreeContent value) {
		return value instanceof FacesPrimitiveInstance ? (FacesPrimitiveInstance)value : null;
	}

	public static boolean isInstanceValue(PersistenceTreeContent value) {
		return value instanceof FacesInstance;
	}
	public static FacesInstance getAsInstance(PersistenceTreeContent value) {
		return value instanceof FacesInstance ? (FacesInstance)value : null;
	}

	/**
	 * Accepts primitives, bindings and any other FacesItemInstance; a FacesValueCollection always
	 * gives null, as its class implements only PersistenceTreeContent.
	 */
	public static FacesItemInstance getAsItem(PersistenceTreeContent value) {
		return value instanceof FacesItemInstance ? (FacesItemInstance)value : null;
	}

	public static boolean isCollectionValue(PersistenceTreeContent value) {
		return value instanceof FacesValueCollection;
	}
	public static FacesValueCollection getAsCollection(PersistenceTreeContent value) {
		return value instanceof FacesValueCollection ? (FacesValueCollection)value : null;
	}

	public static boolean isMapValue(PersistenceTreeContent value) {
		return value instanceof FacesValueMap;
	}
	/**
	 * Tests against the interface, so any class implementing FacesValueMap passes.
	 */
	public static FacesValueMap getAsMap(PersistenceTreeContent value) {
		return value instanceof FacesValueMap ? (FacesValueMap)value : null;
	}
}
