package com.ibm.xsp.application;

import com.ibm.xsp.application.events.SessionListener;
import com.ibm.xsp.factory.FactoryLookup;
import com.ibm.xsp.persistence.PersistenceService;

import java.util.List;
import java.util.TimeZone;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.ApplicationFactory;
import javax.faces.context.FacesContext;
import javax.faces.model.DataModel;

/**
 * Application of the runtime: adds the application options, session listeners, factories and
 * services to the standard JSF application.
 */
public abstract class ApplicationEx extends Application {

	/**
	 * The application of the current request, else the one of the application factory.
	 */
	public static ApplicationEx getInstance() {
		return getInstance(FacesContext.getCurrentInstance());
	}

	public static ApplicationEx getInstance(FacesContext context) {
		Application app = null;
		if(context!=null) {
			app = context.getApplication();
		} else {
			// None where JSF is not configured (the module of the global resources)
			ApplicationFactory f = (ApplicationFactory)FactoryFinder.getFactory(FactoryFinder.APPLICATION_FACTORY);
			// A missing factory gives null rather than an error.
			app = f!=null ? f.getApplication() : null;
		}
		// Null when there is no application, or when it is a plain JSF application rather than an
		// ApplicationEx.
		return app instanceof ApplicationEx ? (ApplicationEx)app : null;
	}

	public abstract String getApplicationId();

	/**
	 * Option of the application (WEB-INF/xsp.properties), else of the platform, else the default.
	 */
	public abstract String getProperty(String name, String defaultValue);

	/**
	 * Same lookup as getProperty: the application, then the platform, then the default.
	 */
	public String getApplicationProperty(String name, String defaultValue) {
		return getProperty(name, defaultValue);
	}

	public abstract void addSessionListener(SessionListener listener);

	public abstract FactoryLookup getFactoryLookup();

	/**
	 * Data model of a value, from the DataModelFactory factories, else the standard models.
	 */
	public abstract DataModel createDataModel(Object value);

	public abstract PersistenceService getPersistenceService();

	public abstract TimeZone getUserTimeZone(FacesContext context);

	/**
	 * Instances of the classes listed in META-INF/services/&lt;serviceName&gt;.
	 */
	public abstract List<Object> findServices(String serviceName);

	/**
	 * Drops what is cached from the application design (options, factories, services).
	 */
	public abstract void refresh();
}
