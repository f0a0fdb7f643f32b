package com.ibm.xsp.page.parse.types;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.core.CoreLogger;
import com.ibm.xsp.core.ResourceHandler;
import com.ibm.xsp.registry.FacesComplexDefinition;
import com.ibm.xsp.registry.FacesComponentDefinition;
import com.ibm.xsp.registry.FacesDefinition;
import com.ibm.xsp.registry.FacesLibraryFragment;
import com.ibm.xsp.registry.FacesProperty;
import com.ibm.xsp.registry.FacesPropertyType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is a sort of "instance" of what is defined in the faces-config file. It does not represent 
 * the instance, class, or anything of that sort. It represents the item in a page saved to a .xsp file.
 * It is used by the de-serializer mechanism.
 * 
 * In {@link FacesReader} it could be
 * -- a FacesComponent, such as &lt;xp:inputText&gt;...&lt;/xp:inputText&gt;
 * -- a FacesComplex, such as &lt;xp:actionAttribute&gt;...&lt;/xp:actionAttribute&gt;
 * 
 * Vs the {@link FacesDefinition} which is what is in the registry, such as w/ xp:inputText it would stand for the definition
 * for UIXInputText, while us storing values set into &lt;xp:inputText ...&gt; into an instance of itself.
 */
public class FacesInstance implements FacesItemInstance {

	/**
	 * Either a plain {@link PropertyAccessWrapper} based on a definition,
	 * or a {@link PropertyAccessRendererWrapper} based on renderer property info
	 */
	private PropertyAccessWrapper _wrapper;
	
	/**
	 * Identifies where this item came from in the page. The value is stored as given and may be
	 * null.
	 */
	private String						_sourceReferenceId;
	
	/**
	 * Created lazily, so it is null until the first pass-through attribute is set. Every reader
	 * must check for null. It only records which keys are pass-through; their values live in
	 * _properties.
	 */
	private Map<String, PassThroughAttribute> _passThroughInfo; // qualified name -> pass through attribute
	/**
	 * Defined properties and pass-through attributes, which are keyed by qualified name, share
	 * this one map. A pass-through attribute and a property with the same name replace each
	 * other's value.
	 */
	private Map<String, PersistenceTreeContent>	_properties;	// faces property name -> prop
	
	public FacesInstance(FacesDefinition facesDefOfContext, String sourceReferenceId) {
		this(new PropertyAccessWrapper(facesDefOfContext), sourceReferenceId);
	}

	/**
	 * Defined properties are determined by {@link RendererPropertyInfo#getRendererDefinition()}
	 * @param renderProperty
	 */
	public FacesInstance(RendererPropertyInfo  renderProperty, String sourceReferenceId) {
		this(new PropertyAccessRendererWrapper(renderProperty),sourceReferenceId);
	}
	/**
	 * Both public constructors end here, so _properties is never null.
	 */
	private FacesInstance(PropertyAccessWrapper wrapper, String sourceReferenceId) {
		this._wrapper = wrapper;
		this._sourceReferenceId = sourceReferenceId;
		this._properties = new HashMap<String, PersistenceTreeContent>();
	}

	public String getSourceReferenceId() {
		return _sourceReferenceId;
	}

	/**
	 * Set of name strings on this instance, including pass through attributes
	 * @return
	 */
	public Set<String> getAllPropertyNames() {
		// This is a read-only view, not a copy, so later sets and removes show through it. It also
		// contains pass-through qualified names.
		return Collections.unmodifiableSet(_properties.keySet());
	}
	
	public boolean isSet(String propertyName) {
		return _properties.containsKey(propertyName);
	}

	public boolean isSet(FacesProperty fprop) {
		// Uses identity comparison. A FacesProperty with the same name that came from another
		// definition gives false even when a value is set.
		if (_properties.containsKey(fprop.getName()) && _wrapper.getFacesProperty(fprop.getName()) == fprop) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the property of this name.
	 * @param propertyName
	 * @return the removed value, or null if it was not set
	 */
	public Object remove(String propertyName) {
		return _properties.remove(propertyName);
	}

	/**
	 * Return property if set as {@link FacesPrimitiveInstance} or undefined (null) otherwise
	 * @param propertyName
	 * @return primitive type of property, or null if property not set of primitive type
	 */
	public FacesPrimitiveInstance getPrimitive(String propertyName) {
		return PersistUtil.getAsPrimitive(getValue(propertyName));
	}

	/**
	 * Return property as the generic {@link FacesItemInstance}
	 * @param propertyName
	 * @return
	 */
	public FacesItemInstance getItem(String propertyName) {
		return PersistUtil.getAsItem(getValue(propertyName));
	}
	
	/**
	 * Return property as {@link FacesInstance} or undefined (null) otherwise
	 * @param propertyName
	 * @return property value or null
	 */
	public FacesInstance getFacesInstance(String propertyName) {
		return PersistUtil.getAsInstance(getValue(propertyName));
	}
	
	public boolean isPassThroughAttribute(String propertyName){
		// Checking for null first covers instances that never had a pass-through attribute.
		if(this._passThroughInfo != null && this._passThroughInfo.get(propertyName) != null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Set/save a pass through attribute on this instance.
	 * If property of this name is set, it is  overwritten/changed.
	 * If property of this name is NOT set, it is created.
	 * @param passThroughAttribute
	 * @param value
	 * @return any prior set value
	 */
	public PersistenceTreeContent setPassThroughAttribute(PassThroughAttribute passThroughAttribute, FacesPrimitiveInstance value) {
		// The attribute is recorded before its value is stored, so both maps hold the same key. A
		// second call with the same qualified name replaces both the info and the value.
		String key = passThroughAttribute.getQualifiedName();
		if(_passThroughInfo == null){
			_passThroughInfo = new HashMap<String, PassThroughAttribute>();
		}
		_passThroughInfo.put(key, passThroughAttribute);
		return setValue(key, value);
	}
	
	/**
	 * Return the pass through attribute as a value. {@link PassThroughAttribute} holds more specifics about it
	 * @param qualifiedName
	 * @return
	 */
	public FacesPrimitiveInstance getPassThroughAttributeValue(String qualifiedName) {
		// Reads from the shared property map, so this returns whatever PersistUtil.getAsPrimitive
		// gives for the value under that name.
		return PersistUtil.getAsPrimitive(getValue(qualifiedName));
	}
	
	/**
	 * Access pass through attribute
	 * @param qualifiedName
	 * @return
	 */
	public PassThroughAttribute getPassThroughAttribute(String qualifiedName) {
		if(_passThroughInfo == null){
			return null;
		}else{
			return _passThroughInfo.get(qualifiedName);
		}
	}
	/**
	 * Can check if value is FacesInstance
	 * @param propertyName
	 * @return
	 */
	public boolean isFacesInstance(String propertyName) {
		return PersistUtil.isInstanceValue(getValue(propertyName));
	}

	/**
	 * Can check if value is primitive
	 * @param propertyName
	 * @return
	 */
	public boolean isPrimitive(String propertyName) {
		return PersistUtil.isPrimitiveValue(getValue(propertyName));
	}

	/**
	 * Can check if value is a binding
	 * @param propertyName
	 * @return
	 */
	public boolean isBinding(String propertyName) {
		return PersistUtil.isBindingValue(getValue(propertyName));
	}

	/**
	 * Set property
	 * @param propertyName 
	 * @param value
	 */
	public PersistenceTreeContent setFacesInstance(String propertyName, FacesInstance value) {
		return setValue(propertyName, value);
	}

	/**
	 * Set property
	 * @param propertyName
	 * @param value
	 * @return any prior set value overwritten
	 */
	public PersistenceTreeContent setBinding(String propertyName,FacesBindingInstance value) {
		return setValue(propertyName, value);
	}
	
	/**
	 * Set property
	 * @param propertyName
	 * @param value
	 * @return any prior set value overwritten
	 */
	private PersistenceTreeContent setValue(String propertyName, PersistenceTreeContent value) {
		return _properties.put(propertyName, value);
	}
	
	/**
	 * Return property as a collection type of values, or null all other items.
	 * If this is not a CollectionType and/or has null, use other isThis or getThat methods
	 * @param propertyName
	 * @return
	 */
	public FacesValueCollection getCollection(String propertyName) {
		return PersistUtil.getAsCollection(getValue(propertyName));
	}
	
	public PersistenceTreeContent setCollection(String propertyName, FacesValueCollection val) {
		return setValue(propertyName,val);
	}
	public boolean isCollection(String propertyName) {
		return PersistUtil.isCollectionValue(getValue(propertyName));
	}
	/**
	 * Return property as a binding, or null if not set
	 * @param propertyName
	 * @return
	 */
	public FacesBindingInstance getBinding(String propertyName) {
		// Unlike the other typed getters, an unset value gives null but a value of another type
		// throws.
		PersistenceTreeContent val = getValue(propertyName);
		if (val == null) return null;
		if (PersistUtil.isBindingValue(val)) return  PersistUtil.getAsBinding(val);
		
		// the value is set but is not a binding
		Object[] parms = {
				"getBinding",propertyName, val.getClass().getName(), val, 
		};
		String msg =  StringUtil.format(
				ResourceHandler.getString("FacesInstance.0wascalledwhenthevalueoftheproper"), //$NON-NLS-1$
				parms
			);
		// The message parameters are the method name, the property, the actual value class and the
		// value.
		throw new IllegalArgumentException(msg);
	}
	
	/**
	 * Set property
	 * @param propertyName
	 * @param value
	 * @return any prior set value overwritten
	 */
	public PersistenceTreeContent setPrimitive(String propertyName, FacesPrimitiveInstance value) {
		// This only logs. The check runs only when trace debug is on, and the value is stored as a
		// primitive either way.
		if (CoreLogger.get().isTraceDebugEnabled()) {
			if (FacesBindingInstance.isBindingString(value.getValue())) {
				StringBuilder sb = new StringBuilder();
				sb.append("Setting a property value to primitive that conforms to the BindingString requirements.");
				sb.append(" The property is ").append(propertyName);
				sb.append(". The value is <").append(value).append(">.");
				CoreLogger.get().traceDebugp(this
						, "setPrimitive", sb.toString() // $NON-NLS-1$
						, new Object[] { }
				);
			}
		}
		return setValue(propertyName, value);
	}
	
	/**
	 * Return property
	 * @param propertyName
	 * @return
	 */
	public PersistenceTreeContent getValue(String propertyName) { 
		return _properties.get(propertyName);  
	}
	
	public String toString() {
		// For example, tag ref "xp:inputText" with id value a gives xp:inputText id="a". Without
		// an id, only the tag ref is returned.
		String withId = _wrapper.getTagRef(); 
		PersistenceTreeContent value = getValue("id");
		if (value != null) {
			withId +=" id=\""+value+"\""; 
		}
		return withId; 
	}

	public FacesValueMap getMap(String propertyName) {
		return PersistUtil.getAsMap(getValue(propertyName));
	}
	
	/**
	 * Set property
	 * @param propertyName
	 * @param value
	 * @return any prior set value overwritten
	 */
	public PersistenceTreeContent setMap(String propertyName, FacesValueMap value) {
		return setValue(propertyName, value);
	}
	
	public boolean isMap(String propertyName) {
		return PersistUtil.isMapValue(getValue(propertyName));
	}
	
	public FacesProperty getFacesProperty(String propertyName) {
		return _wrapper.getFacesProperty(propertyName);
	}
	
	public String getTagRef() {
		return _wrapper.getTagRef();
	}
	
	public Collection<String> getFacesPropertyNames() {
		return _wrapper.getFacesPropertyNames();
	}
	
	public FacesComplexDefinition getFacesComplexDefinition() {
		return _wrapper.getFacesComplexDefinition();
	}
	
	public FacesComponentDefinition getFacesComponentDefinition() {
		return _wrapper.getFacesComponentDefinition();
	}

	public boolean isFacesRenderKitTag() {
		return _wrapper.isFacesRenderKitTag();
	}

	public PropertyAccessRendererWrapper getPropertyAccessRendererWrapper() {
		// Valid only for instances built from RendererPropertyInfo. A definition-based instance
		// throws ClassCastException here.
		return (PropertyAccessRendererWrapper)_wrapper;
	}
	public boolean isFacesInstanceof(Class<?> instCheck) {
		return _wrapper.isFacesInstanceof(instCheck);
	}
	
	public FacesProperty getFacesDefaultProperty() {
		return _wrapper.getFacesDefaultProperty();
	}
	
	public FacesProperty getFacesPropertyType(String tagName, String attrName) {
		return _wrapper.getFacesPropertyType(tagName,attrName);
	}

	public boolean isFacesDefinitionInstanceof(Class<?> instCheck) {
		return _wrapper.isFacesDefinitionInstanceof(instCheck);
	}

	public Class<?> getFacesJavaClassToCreate() {
		return _wrapper.getFacesJavaClassToCreate();
	}

	public FacesPropertyType getFacesPropertyType() {
		return _wrapper.getFacesPropertyType();
	}

	public String getSinceVersion() {
		return _wrapper.getSince();
	}
	
	public FacesLibraryFragment getDefinitionFile() {
		return _wrapper.getDefinitionFile();
	}
}
