/*
 * Static helpers that turn a widget definition stored in a Notes database into a component wired
 * to the property broker. loadAndRegisterComponent calls loadComponent, which opens the database
 * on a Notes thread and uses readWidget to find and parse the matching design note. It then
 * registers each published event as a broker property, and each in-event also as an action.
 * getComponentParameters builds an object literal of parameter values, taken from ComponentData
 * preferences or from defaults. publishProperty pushes a value through the broker for a property
 * registered in the XML Schema namespace. loadAndRegisterComponent and publishProperty log their
 * failures instead of throwing them.
 */
package com.ibm.xsp.rcp.util;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.commons.util.io.json.JsonGenerator;
import com.ibm.commons.util.io.json.JsonJavaFactory;
import com.ibm.designer.domino.napi.NotesAPIException;
import com.ibm.designer.domino.napi.NotesCollection;
import com.ibm.designer.domino.napi.NotesCollectionEntry;
import com.ibm.designer.domino.napi.NotesDatabase;
import com.ibm.designer.domino.napi.NotesNote;
import com.ibm.designer.domino.napi.NotesSession;
import com.ibm.designer.domino.napi.design.FileAccess;
import com.ibm.designer.domino.napi.util.NotesIterator;
import com.ibm.designer.domino.napi.util.NotesUtils;
import com.ibm.rcp.propertybroker.property.Action;
import com.ibm.rcp.propertybroker.property.ActionController;
import com.ibm.rcp.propertybroker.property.Direction;
import com.ibm.rcp.propertybroker.property.Parameter;
import com.ibm.rcp.propertybroker.property.ParameterController;
import com.ibm.rcp.propertybroker.property.Property;
import com.ibm.rcp.propertybroker.property.PropertyController;
import com.ibm.rcp.propertybroker.property.PropertyFactory;
import com.ibm.rcp.propertybroker.property.PropertyValue;
import com.ibm.rcp.propertybroker.service.PropertyBroker;
import com.ibm.rcp.propertybroker.service.PropertyBrokerException;
import com.ibm.rcp.propertybroker.service.PropertyBrokerFactory;
import com.ibm.rcp.topology.ComponentData;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.mum.Widget;
import com.ibm.xsp.mum.WidgetParameter;
import com.ibm.xsp.mum.WidgetPayloadDef;
import com.ibm.xsp.mum.WidgetPublishedEvent;
import com.ibm.xsp.mum.io.MumXStream;
import com.ibm.xsp.rcp.IWidgetPBHandler;
import com.ibm.xsp.rcp.RcpLogger;
import com.ibm.xsp.rcp.ResourceHandler;
import com.ibm.xsp.util.JavaScriptUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.Platform;

/**
 * Util methods for component application
 */
public class CompAppUtil {
	
	/**
	 * Returns the first value of the notesurl preference, or null when cd is null or that
	 * preference has no values.
	 */
	public static String getComponentUrl(ComponentData cd){
		String launchURL = null;
		
		if (cd != null){
			String[] notesURL = cd.getPreference("com.ibm.notes.notesurl");
			if (notesURL.length != 0) {
				launchURL = notesURL[0];
			}
			if(Platform.getOS().equalsIgnoreCase("macosx") || Platform.getOS().equalsIgnoreCase("linux")){
				//On these platforms some app urls contain "\", then it should be converted to "/".
				if (StringUtil.isNotEmpty(launchURL) && launchURL.contains("\\")) {
					String tmp = launchURL.substring("notes://".length(), launchURL.length());
					launchURL = launchURL.substring(0, "notes://".length()) + tmp.replace('\\', '/');
				}
			}			
		}
		
		return launchURL;
		
	}
	
	/**
	 * 
	 * Reads description of an widget from the local database
	 * 
	 * @param widgetName
	 * @param db
	 * @return the MUM component with the given name, or null if none is found
	 * @throws NotesAPIException
	 */
	public static Widget readWidget(String widgetName, NotesDatabase db) throws NotesAPIException {
		
		Widget		component	= null;
		NotesCollection col = db.openCollection(-65504, 0);
		try {
			NotesIterator	it	= col.readEntries(32775, 0, 32);
			try {
				// Entries are scanned in collection order. A match needs flags that pass the test
				// and a fixed title equal to widgetName. When nothing matches, the loop ends and
				// null is returned.
				while (it.hasNext()) {
					NotesCollectionEntry entry = (NotesCollectionEntry) it.next();
					try {
						// Check the design flags of the note
						String itemValue	= entry.getItemValueAsString("$Flags");
						// Entries that fail the design-flag test are skipped before their title is
						// read.
						if (!NotesUtils.CmemflagTestMultiple(itemValue, "(+-n*g_")){
							continue;
						}
						// Check that it's really a XSP component: upper or lowercase
						String nameAlias = entry.getItemValueAsString("$TITLE");
						nameAlias = fixComponentName(nameAlias);
						if (!nameAlias.equals(widgetName) ){
							continue;
						}
						// Once a match is found, the note's file content is parsed by MumXStream
						// into the Widget. The stream, note and entry are released in finally
						// blocks even if parsing throws.
						NotesNote widgetNote = db.openNote(entry.getNoteID(), 0);
						try {
							InputStream stream = FileAccess.readFileContentAsInputStream(widgetNote);
							try {
								MumXStream xs = MumXStream.get();
								component = xs.load(stream);		
							} finally {
								StreamUtil.close(stream);
							}
						} finally { 
							widgetNote.recycle(); 
						}
					} finally {
						entry.recycle();
					}
					// This break is reached only after a match, because every mismatch continues,
					// so at most one widget is loaded.
					break;
				}
				
			} finally { it.recycle(); }
		} finally { col.recycle(); }
		return component;
	}
	
	/**
	 * Cuts off whatever follows the last ".component" (any case) in a title, so "Map.component_x"
	 * becomes "Map.component". A title is returned unchanged when it is null or empty, already
	 * ends with ".component", or doesn't contain it.
	 */
	private static String fixComponentName(String nameAlias) {
		if ( StringUtil.isNotEmpty(nameAlias) ) {
			if ( ! nameAlias.toLowerCase().endsWith(".component") ) {
				int c = StringUtil.lastIndexOfIgnoreCase(nameAlias, ".component");
				if ( c!=-1 ) {
					return nameAlias.substring(0,c+".component".length());
				}
			}
		}
		return nameAlias;
	}
	
	/**
	 * 
	 * Register the component's properties and actions 
	 * @param ownerId
	 * @throws PropertyBrokerException
	 */
	public static void registerComponentProperties(String ownerId, Widget component) throws PropertyBrokerException {
		
		// ownerId is the owner key for every registration. Unregistering first makes a repeated
		// call replace the earlier properties and actions rather than add to them.
		PropertyBroker broker = PropertyBrokerFactory.getBroker();
		Object owner = ownerId;

		// Release the old properties and actions first
		broker.unregisterActions(owner);
		broker.unregisterProperties(owner);
		
		for (int i = 0; i < component.getPublishedEvents().size(); i++) {
			WidgetPublishedEvent iwEvent = component.getPublishedEvents().get(i);
						
			// Create component's published event as properties
			PropertyController property = PropertyFactory.createProperty();		   
			property.setName(iwEvent.getName());
			property.setDirection(iwEvent.isInEvent()?Direction.IN:Direction.OUT);	   
			// publishProperty looks properties up in this same namespace, so the two must stay in
			// step.
			property.setNamespace("http://www.w3.org/2001/XMLSchema");
			
			// Each payload def whose name equals the event's payload def name is checked, and when
			// several match, the last one decides the type. A matching def with a data type
			// outside 0 to 4 sets no type here.
			if (component.getPayloadDef().size() != 0) {
				List<WidgetPayloadDef> payloads = component.getPayloadDef();
				for (int j = 0; j < payloads.size(); j++) {
					WidgetPayloadDef payloadDef = payloads.get(j);
					if (payloadDef.getName().equals(iwEvent.getPayloadDefName())) {
						// Data types: 0 string, 1 int, 2 boolean, 3 date, 4 directory entry
						if (payloadDef.getDataType() == 0 || payloadDef.getDataType() == 3 || payloadDef.getDataType() == 4) {
							property.setType("string");
						}						
						if (payloadDef.getDataType() == 1) {
							property.setType("number");
						}
						if (payloadDef.getDataType() == 2) {
							property.setType("boolean");							
						}
					}
				}
			}
			// A non-null payload def name is used only when no type was set just above; "string" is
			// only the fallback when nothing set a type.
			if(iwEvent.getPayloadDefName() != null && property.getType() == null){
				property.setType(iwEvent.getPayloadDefName());
			}
			if (property.getType() == null) {	
				property.setType("string");
			}
			// The property is registered before any action is built, because the action's
			// parameter refers to it.
			broker.registerProperties(owner, new Property[] { property });
			
			// Create component's published event as actions
			if(iwEvent.isInEvent()) { 
				// Only in-events get an action. Its single parameter is bound to the event's
				// property, and IWidgetPBHandler.INSTANCE is the runnable the broker invokes.
				ActionController action = PropertyFactory.createAction();
				action.setInitiallyActive(true);
				action.setInvokeIfMultipleActionsActive(false);
				action.setName(iwEvent.getName());
				action.setTitle(iwEvent.getName());
				action.setOwnerId(owner);
	
				// The action's parameter refer the property
				ParameterController param = PropertyFactory.createParameter(property, action);			    
				action.setParameters(new Parameter[] { param });
				action.setRunnable(IWidgetPBHandler.INSTANCE);
				broker.registerActions(owner, new Action[] { action });
			}
	    }
	}
	
	/**
	 * Generate JSON string for all component parameters and their values
	 * in below format:
	 * {prop1: propValue1, prop2: propValue2 ..}
	 *  DateTime parameter is not supported.
	 * @return the JSON string, or an empty string if there are no parameters
	 */
	static String getComponentParameters(ComponentData cd, Widget component) {
		// Stays empty when component is null or has no parameters; otherwise it becomes
		// {name:value,...}.
		String parameters = "";
		if (component != null) {
			ArrayList			componentParams = (ArrayList)component.getParameter();
				
			if (componentParams.size() != 0) {
				StringBuilder 		xspParams = new StringBuilder();			
				xspParams.append("{");
				
				// The first parameter is written before the loop so each later one can be prefixed
				// with a comma, which leaves no trailing comma. Names go through
				// JavaScriptUtil.addString, and values come from getParamValue.
				WidgetParameter	firstParam = (WidgetParameter) componentParams.get(0);
				JavaScriptUtil.addString(xspParams,firstParam.getName());
				xspParams.append(":");
				// For data types other than "0", "1" and "2", getParamValue returns null, and
				// StringBuilder.append writes that as the text null.
				xspParams.append(getParamValue(cd, firstParam));
							
				for (int i = 1; i < componentParams.size(); i++) {
					WidgetParameter param = (WidgetParameter) componentParams.get(i);
					xspParams.append(",");				
					JavaScriptUtil.addString(xspParams,param.getName());
					xspParams.append(":");
					xspParams.append(getParamValue(cd, param));				
				}
				xspParams.append("}");
				parameters += xspParams.toString();
			}
		}
		
		return parameters;
	}
	
	/**
	 * Get value of this componentParam in String format
	 * @param componentParam
	 * @return value 
	 */
	private static String getParamValue(ComponentData cd, WidgetParameter componentParam) {
		// Only the first preference value is used; an empty preference array means the parameter's
		// default value applies.
		String[] 			currentParam  = cd.getPreference(componentParam.getName());	
		String 				paramValue = null;
		
		// Data types: "0" string, "1" int, "2" boolean, "3" date, "4" directory entry
		if (componentParam.getDataType().equals("0")) {				
			try {
				if (currentParam.length != 0) {
					paramValue = currentParam[0];
				}
				else {					
					paramValue = componentParam.getDefValue();
				}
				return generateJsonValue(paramValue);
			} catch(Exception ex) {
				throw new FacesExceptionEx(ResourceHandler.getString("ComponentParameters.ErrorwhilegeneratingJSONstring"), ex); 
			}			
		} else if (componentParam.getDataType().equals("1")) {
			// Integer parsing is tried before double, so whole numbers keep no decimal point:
			// "007" gives "7" and "2.50" gives "2.5". Text that is neither leaves paramValue null
			// when it reaches the JSON generator.
			if ( currentParam.length!=0 ) {
				if(RcpUtil.isInt(currentParam[0])){
					paramValue = Integer.toString(Integer.parseInt(currentParam[0])) ;	
				}
				else if (RcpUtil.isDouble(currentParam[0])){
					paramValue = Double.toString(Double.parseDouble(currentParam[0])) ;
				}
			}
			else {
				if (RcpUtil.isInt(componentParam.getDefValue())){
					paramValue = Integer.toString(Integer.parseInt(componentParam.getDefValue())) ;
				}
				else if (RcpUtil.isDouble(componentParam.getDefValue())) {
					paramValue = Double.toString(Double.parseDouble(componentParam.getDefValue())) ;
				}
			}	
			try {
				return generateJsonValue(paramValue);
			} catch(Exception ex) {
				throw new FacesExceptionEx(ResourceHandler.getString("ComponentParameters.ErrorwhilegeneratingJSONstring"), ex); 
			}			
		} else if (componentParam.getDataType().equals("2")) {
			// parseBoolean is true only for "true" in any case, so values such as "yes", or a
			// missing default, give "false".
			if ( currentParam.length!=0 ) {
				paramValue = Boolean.toString(Boolean.parseBoolean(currentParam[0]));
			}
			else {
				paramValue = Boolean.toString(Boolean.parseBoolean(componentParam.getDefValue()));
			}	
			try {
				return generateJsonValue(paramValue);
			} catch(Exception ex) {
				throw new FacesExceptionEx(ResourceHandler.getString("ComponentParameters.ErrorwhilegeneratingJSONstring"), ex); 
			}			
		}
		
		return paramValue;
	}

	/**
	 * Each call creates a new JsonJavaFactory, and any generator error is rethrown as a
	 * FacesExceptionEx with a localized message.
	 */
	private static String generateJsonValue(Object value) {
		JsonJavaFactory factory = new JsonJavaFactory();
		try {
			return JsonGenerator.toJson(factory, value);
		} catch(Exception ex) {
			throw new FacesExceptionEx(ResourceHandler.getString("ComponentParameters.ErrorwhilegeneratingJSONstring"), ex); 
		}
	}
	
	/**
	 * Load MUM component definition from database
	 * 
     *
	 * @param database database where component site is defined
	 * @param componentName Name of component
	 * @throws NotesAPIException
	 */
	public static Widget loadComponent(String database, String componentName) throws NotesAPIException {
		Widget component = null;
		
		// notesInitThread is paired with notesTermThread in the outermost finally. The database
		// and session are recycled in reverse order of creation, so the thread is released even
		// when opening or reading fails.
		NotesSession.notesInitThread();
		try {
			NotesSession			session	= new NotesSession();
			try {
				NotesDatabase		db		= session.getDatabase(database);
				db.open();
				try {
					component = readWidget(componentName, db);
				} finally { db.recycle(); }
			} finally { session.recycle(); }
		} finally { NotesSession.notesTermThread(); }
						
		return component;
	}
	
	/**
	 * Publish properties to listener component
	 * 
     *
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void publishProperty(String id, String propertyName, Object propertyValue,String propertyType) {
		// An empty name or a null value is ignored without any log entry.
		if(StringUtil.isEmpty(propertyName) || propertyValue == null) {
			return;
		}

		try {

			PropertyBroker pb = PropertyBrokerFactory.getBroker();

			// Only properties already registered in the XML Schema namespace, for example by
			// registerComponentProperties, are found; an unknown name publishes nothing.
			Property property = pb.getProperty("http://www.w3.org/2001/XMLSchema", propertyName);

			if(property != null) {

				PropertyValue event = PropertyFactory.createPropertyValue(property, propertyValue);		   

				pb.changedProperties(new PropertyValue[]{event}, id);
			}
		} catch(PropertyBrokerException e) {
			// Broker failures are logged at error level and not rethrown, so callers get no signal
			// that publishing failed.
			if(RcpLogger.RCP.isErrorEnabled()) {
				RcpLogger.RCP.errorp(CompAppUtil.class, "publishProperty", e, ResourceHandler.getLoggingString("err.XspViewPart.PublishPropertyException"), new Object[] { propertyName } );
			}
		}
		
	}

	/**
	 * @param id
	 * @param dbName 
	 * @param componentName 
	 * @param errMessages 
	 */
	public static Widget loadAndRegisterComponent(String id, String dbName, String componentName, Vector<String> errMessages) {
		// Returns the registered widget, or null after adding a localized message to errMessages,
		// which must not be null.
		Widget component = null;
		
		try {
			component = loadComponent(dbName, componentName);
		} catch (NotesAPIException  e){
			if(RcpLogger.RCP.isErrorEnabled()) {
				RcpLogger.RCP.errorp(CompAppUtil.class, "parseWidget", e, ResourceHandler.getLoggingString("err.XspViewPart.ParseComponentError"), new Object[]{e.getMessage()});
			}		
		}
		
		if(component == null) {
			String msg = StringUtil.format(ResourceHandler.getString("XspViewPart.Anerroroccurredwhenattemptingtore"), new Object[] { componentName, dbName });
			errMessages.add(msg);
			return null;
		}			
		
		// Register component's properties
		try {
			CompAppUtil.registerComponentProperties(id, component);
		} catch (PropertyBrokerException e){
			if(RcpLogger.RCP.isErrorEnabled()) {
				RcpLogger.RCP.errorp(CompAppUtil.class, "parseWidget", e, ResourceHandler.getLoggingString("err.XspViewPart.RegisterPBError"), new Object[]{e.getMessage()});
			}
			// A registration failure also returns null, even though the widget itself loaded.
			errMessages.add(StringUtil.format(ResourceHandler.getString("XspViewPart.ComponentRegistrationError"), new Object[] { componentName }));
			return null;
		}
		
		return component;
	}


}
