/*
 * Wraps the JSF application given at construction and forwards most calls to it, while adding
 * options, session listeners, shared objects, ACL rights, factories, services, data models, the
 * user's time zone and a server-side state manager. Options, the factory lookup and service lists
 * are built on first use and cached until refresh() drops them; the application id and the state
 * manager are cached too but stay after a refresh. Expressions with a known prefix go to a
 * BindingFactory from the factory lookup, and value and variable lookups run through this class's
 * own resolvers, which try the factories first and the delegate's resolvers after. Lazy fields are
 * guarded by the object's monitor, and the listener, object and service collections each by their
 * own lock.
 */
package com.ibm.xsp.application;

import com.ibm.commons.Platform;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.types.FBSValue;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.acl.ACL;
import com.ibm.xsp.acl.ACLEntry;
import com.ibm.xsp.designer.context.XSPContext;
import com.ibm.xsp.application.events.SessionListener;
import com.ibm.xsp.binding.BindingFactory;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.el.ImplicitObjectFactory;
import com.ibm.xsp.el.PropertyResolverFactory;
import com.ibm.xsp.factory.FactoryLookup;
import com.ibm.xsp.library.XspContributor;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.model.AbstractDataSource;
import com.ibm.xsp.model.DataModelFactory;
import com.ibm.xsp.model.DataObject;
import com.ibm.xsp.model.DataSource;
import com.ibm.xsp.persistence.PersistenceService;
import com.ibm.xsp.util.TypedUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.faces.application.Application;
import javax.faces.application.NavigationHandler;
import javax.faces.application.StateManager;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.el.MethodBinding;
import javax.faces.el.PropertyResolver;
import javax.faces.el.ValueBinding;
import javax.faces.el.VariableResolver;
import javax.faces.event.ActionListener;
import javax.faces.model.ArrayDataModel;
import javax.faces.model.DataModel;
import javax.faces.model.ListDataModel;
import javax.faces.model.ResultSetDataModel;
import javax.faces.model.ScalarDataModel;
import javax.faces.validator.Validator;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionEvent;

/**
 * Runtime application wrapping the one of the JSF implementation.
 */
public class ApplicationExImpl extends ApplicationEx {

	/**
	 * Read through the external context's getResourceAsStream, so the path is relative to the
	 * module's root.
	 */
	public static final String XSP_PROPERTIES = "/WEB-INF/xsp.properties"; //$NON-NLS-1$

	/**
	 * Receives every setter call and every call this class does not handle itself; its resolvers
	 * and state manager are the fallbacks of this class's own.
	 */
	private final Application _delegate;
	private String _applicationId;
	private Properties _properties;
	private FactoryLookup _factoryLookup;
	private StateManager _stateManager;
	private final List<SessionListener> _sessionListeners = new ArrayList<SessionListener>();
	private final Map<String,Object> _objects = new HashMap<String,Object>();
	/**
	 * Service instances per service type name, kept even when empty so a missing type is looked up
	 * only once until refresh().
	 */
	private final Map<String,List<Object>> _services = new HashMap<String,List<Object>>();

	public ApplicationExImpl(Application delegate) {
		this._delegate = delegate;
	}

	public Application getDelegate() {
		return _delegate;
	}

	@Override
	public synchronized String getApplicationId() {
		if(_applicationId==null) {
			// The id comes from the xsp.application.id option, else the request's context path,
			// else "app"; every character other than a letter, digit or '.' then becomes '_', so a
			// context path "/my app" gives "_my_app".
			String id = getProperty("xsp.application.id", null); //$NON-NLS-1$
			if(StringUtil.isEmpty(id)) {
				FacesContext ctx = FacesContext.getCurrentInstance();
				// Outside a request no context path is known, so the id falls back to "app" and
				// that value stays cached.
				id = ctx!=null ? ctx.getExternalContext().getRequestContextPath() : null;
			}
			if(StringUtil.isEmpty(id)) {
				id = "app"; //$NON-NLS-1$
			}
			StringBuilder b = new StringBuilder();
			for(int i=0; i<id.length(); i++) {
				char c = id.charAt(i);
				b.append(Character.isLetterOrDigit(c) || c=='.' ? c : '_');
			}
			_applicationId = b.toString();
		}
		return _applicationId;
	}

	//
	// Options
	//
	private synchronized Properties getProperties() {
		if(_properties==null) {
			Properties p = new Properties();
			FacesContext ctx = FacesContext.getCurrentInstance();
			// The empty set is returned without being cached, so a later call made during a
			// request reads the file; until then every option comes from the platform or the
			// default.
			if(ctx==null) {
				// Read later, once a request gives access to the module files
				return p;
			}
			InputStream is = ctx.getExternalContext().getResourceAsStream(XSP_PROPERTIES);
			if(is!=null) {
				try {
					// A file that cannot be parsed leaves the options it had read so far, and the
					// stream is closed in every case.
					p.load(is);
				} catch(Exception ex) {
				} finally {
					StreamUtil.close(is);
				}
			}
			_properties = p;
		}
		return _properties;
	}

	@Override
	public String getProperty(String name, String defaultValue) {
		// Lookup order: the module's xsp.properties, then the platform's property of the same
		// name, then the given default.
		String v = getProperties().getProperty(name);
		if(v==null) {
			v = Platform.getInstance().getProperty(name);
		}
		return v!=null ? v : defaultValue;
	}

	//
	// Sessions
	//
	@Override
	public void addSessionListener(SessionListener listener) {
		synchronized(_sessionListeners) {
			_sessionListeners.add(listener);
		}
	}
	public void fireSessionCreated(HttpSessionEvent event) {
		// Listeners get a copy of the list, so one may add a listener while the event is being
		// fired without disturbing the loop.
		for(SessionListener l: getSessionListeners()) {
			l.sessionCreated(this, event);
		}
	}
	public void fireSessionDestroyed(HttpSessionEvent event) {
		for(SessionListener l: getSessionListeners()) {
			l.sessionDestroyed(this, event);
		}
	}
	private SessionListener[] getSessionListeners() {
		synchronized(_sessionListeners) {
			// The copy is taken under the list's lock, and the listeners are then called outside
			// it.
			return _sessionListeners.toArray(new SessionListener[_sessionListeners.size()]);
		}
	}

	//
	// Application objects
	//
	public Object getObject(String key) {
		synchronized(_objects) {
			return _objects.get(key);
		}
	}
	public void putObject(String key, Object value) {
		synchronized(_objects) {
			_objects.put(key, value);
		}
	}

	/**
	 * Rights of the current user in an ACL (0: no access, 1: reader, 2: editor): the highest right
	 * of the entries naming the user, one of his roles, or the default entry. An empty ACL gives
	 * editor.
	 */
	public int getUserRights(FacesContext context, ACL acl) {
		if(acl==null || acl.getEntryCount()==0) {
			return ACLEntry.RIGHT_EDITOR;
		}
		String user = context.getExternalContext().getRemoteUser();
		// Starting below every right lets a matching entry of right 0 still override the default
		// entry; with reader from the user's entry and editor from a role, the result is editor.
		int rights = -1;
		int defaultRights = ACLEntry.RIGHT_NOACCESS;
		for(ACLEntry e: acl.getEntries()) {
			switch(e.getType()) {
				case ACLEntry.TYPE_DEFAULT:
					// When several default entries exist, the last one read wins; with no default
					// entry and no match the result is no access.
					defaultRights = e.getRight();
					break;
				case ACLEntry.TYPE_USER:
					// The user's name is compared ignoring case; an anonymous request, with no
					// remote user, matches no user entry.
					if(user!=null && user.equalsIgnoreCase(e.getName())) {
						rights = Math.max(rights, e.getRight());
					}
					break;
				case ACLEntry.TYPE_ROLE:
					if(e.getName()!=null && context.getExternalContext().isUserInRole(e.getName())) {
						rights = Math.max(rights, e.getRight());
					}
					break;
			}
		}
		return rights>=0 ? rights : defaultRights;
	}

	//
	// Factories and services
	//
	@Override
	public synchronized FactoryLookup getFactoryLookup() {
		if(_factoryLookup==null) {
			FactoryLookup lookup = new FactoryLookup();
			// Each contributor gives rows of name and class; each class is instantiated once with
			// its no-argument constructor and registered under that name, so a class that cannot
			// be built makes the whole lookup fail with a FacesExceptionEx.
			for(Object o: findServices(XspContributor.class.getName())) {
				Object[][] factories = ((XspContributor)o).getFactories();
				if(factories!=null) {
					for(Object[] f: factories) {
						lookup.setFactory((String)f[0], newInstance((Class<?>)f[1]));
					}
				}
			}
			_factoryLookup = lookup;
		}
		return _factoryLookup;
	}
	private static Object newInstance(Class<?> c) {
		try {
			return c.newInstance();
		} catch(Exception ex) {
			throw new com.ibm.xsp.FacesExceptionEx(ex);
		}
	}

	@Override
	public DataModel createDataModel(Object value) {
		// The first factory whose public createDataModel(Object) returns a model wins; factories
		// without that method are skipped and any other failure is rethrown.
		for(Iterator<?> it=getFactoryLookup().getFactories(DataModelFactory.class); it.hasNext(); ) {
			Object f = it.next();
			try {
				Method m = f.getClass().getMethod("createDataModel", Object.class); //$NON-NLS-1$
				DataModel dm = (DataModel)m.invoke(f, value);
				if(dm!=null) {
					// The factory's model already wraps the value (an attachment model wraps its list)
					return dm;
				}
			} catch(NoSuchMethodException ex) {
				// not a data model creator
			} catch(Exception ex) {
				throw new com.ibm.xsp.FacesExceptionEx(ex);
			}
		}
		// A null value gives an empty list model, so a repeat over nothing shows no rows.
		if(value==null) {
			return new ListDataModel(new ArrayList<Object>());
		}
		if(value instanceof List) {
			// A List is wrapped as it is, so changes to it show in the model; any other Collection
			// is copied first, in its iteration order.
			return new ListDataModel((List<?>)value);
		}
		if(value instanceof Collection) {
			return new ListDataModel(new ArrayList<Object>((Collection<?>)value));
		}
		if(value instanceof Object[]) {
			return new ArrayDataModel((Object[])value);
		}
		if(value instanceof ResultSet) {
			return new ResultSetDataModel((ResultSet)value);
		}
		// A value that is already a DataModel is only reached after the collection, array and
		// result set cases and is returned unchanged.
		if(value instanceof DataModel) {
			return (DataModel)value;
		}
		if(value instanceof FBSValue && ((FBSValue)value).isArray()) {
			// A script array: one row per element, in its Java form
			FBSValue a = (FBSValue)value;
			List<Object> l = new ArrayList<Object>();
			try {
				for(int i=0; i<a.getArrayLength(); i++) {
					// Each element is turned into its Java form when the model is made, so later
					// changes to the script array do not reach the model.
					l.add(a.getArrayValue(i).toJavaObject());
				}
			} catch(InterpretException ex) {
				throw new com.ibm.xsp.FacesExceptionEx(ex);
			}
			return new ListDataModel(l);
		}
		// Anything else becomes a one-row model holding the value itself.
		return new ScalarDataModel(value);
	}

	@Override
	public PersistenceService getPersistenceService() {
		List<Object> l = findServices(PersistenceService.class.getName());
		// The first service the service loader finds is used; with none, there is no persistence
		// service.
		return l.isEmpty() ? null : (PersistenceService)l.get(0);
	}

	/**
	 * The zone named by xsp.user.timezone; with "true", the browser's one: its offset in minutes
	 * east of UTC, sent in the xspTimeZone cookie that the collected scripts set while the session
	 * asks for it.
	 */
	@Override
	public TimeZone getUserTimeZone(FacesContext context) {
		String tz = getProperty("xsp.user.timezone", null); //$NON-NLS-1$
		// With xsp.user.timezone set to "true", the cookie gives minutes east of UTC: "-300" gives
		// -300 × 60000 = -18,000,000 ms, that is UTC-5, with id "Custom -300".
		if(StringUtil.equals(tz, "true") && context instanceof FacesContextEx) { //$NON-NLS-1$
			Cookie c = TypedUtil.getRequestCookieMap(context.getExternalContext()).get("xspTimeZone"); //$NON-NLS-1$
			// Only an optional minus and digits are accepted, so values like "+60" or "5.5" are
			// ignored and the session is marked as still waiting for the browser's zone.
			if(c!=null && c.getValue().matches("-?\\d+")) { //$NON-NLS-1$
				return new SimpleTimeZone(Integer.parseInt(c.getValue())*60000, "Custom "+c.getValue()); //$NON-NLS-1$
			}
			((FacesContextEx)context).getSessionData().setClientTimeZoneState(SessionData.TIMEZONE_REQUESTED);
		}
		// "true" without a valid cookie and "false" both end in the server's default zone; any
		// other value is a zone id, and TimeZone.getTimeZone gives GMT for an id it does not know.
		if(StringUtil.isNotEmpty(tz) && !tz.equals("true") && !tz.equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$
			return TimeZone.getTimeZone(tz);
		}
		return TimeZone.getDefault();
	}

	@Override
	public List<Object> findServices(String serviceName) {
		synchronized(_services) {
			List<Object> l = _services.get(serviceName);
			if(l==null) {
				l = new ArrayList<Object>();
				// The thread's context class loader is preferred so services of the current module
				// are found; this class's loader is used when the thread has none.
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if(cl==null) {
					cl = getClass().getClassLoader();
				}
				try {
					// The service type is loaded without being initialized, and the service loader
					// instantiates each listed provider as it is iterated.
					for(Object o: ServiceLoader.load(Class.forName(serviceName, false, cl), cl)) {
						l.add(o);
					}
				} catch(ClassNotFoundException ex) {
					// No such service type: no service
				}
				_services.put(serviceName, l);
			}
			return l;
		}
	}

	@Override
	public synchronized void refresh() {
		// The next getProperty, getFactoryLookup or findServices call reads the design again; the
		// application id and state manager are kept as they are.
		_properties = null;
		_factoryLookup = null;
		synchronized(_services) {
			_services.clear();
		}
	}

	//
	// State manager: views are kept on the server (xsp.persistence.mode "file" or in memory)
	//
	@Override
	public synchronized StateManager getStateManager() {
		if(_stateManager==null) {
			StateManager impl = _delegate.getStateManager();
			// At most four views are kept unless xsp.persistence.tree.maxviews gives another
			// count; a value that is not an integer makes Integer.parseInt throw.
			int maxViews = 4;
			String mv = getProperty("xsp.persistence.tree.maxviews", null); //$NON-NLS-1$
			if(StringUtil.isNotEmpty(mv)) {
				maxViews = Integer.parseInt(mv.trim());
			}
			AbstractStateManager sm;
			// Only the mode "file" selects the file-based manager; any other value or none keeps
			// the views with BasicStateManagerImpl.
			if(StringUtil.equals(getProperty("xsp.persistence.mode", null), "file")) { //$NON-NLS-1$ //$NON-NLS-2$
				sm = new FileStateManager(impl, maxViews, false);
			} else {
				sm = new BasicStateManagerImpl(impl, maxViews);
			}
			// The manager is initialized before it is cached, so no caller gets one that has not
			// had initStateManager.
			sm.initStateManager(this);
			_stateManager = sm;
		}
		return _stateManager;
	}
	/**
	 * A runtime state manager is used as is; another one (the JSF default) becomes the delegate of
	 * the runtime state manager.
	 */
	@Override
	public synchronized void setStateManager(StateManager manager) {
		if(manager instanceof AbstractStateManager) {
			_stateManager = manager;
		} else {
			// The cache is cleared so the next getStateManager wraps the new manager in a runtime
			// one.
			_delegate.setStateManager(manager);
			_stateManager = null;
		}
	}

	//
	// Delegation
	//
	@Override
	public ActionListener getActionListener() {
		return _delegate.getActionListener();
	}
	@Override
	public void setActionListener(ActionListener listener) {
		_delegate.setActionListener(listener);
	}
	@Override
	public Locale getDefaultLocale() {
		return _delegate.getDefaultLocale();
	}
	@Override
	public void setDefaultLocale(Locale locale) {
		_delegate.setDefaultLocale(locale);
	}
	@Override
	public String getDefaultRenderKitId() {
		return _delegate.getDefaultRenderKitId();
	}
	@Override
	public void setDefaultRenderKitId(String renderKitId) {
		_delegate.setDefaultRenderKitId(renderKitId);
	}
	@Override
	public String getMessageBundle() {
		return _delegate.getMessageBundle();
	}
	@Override
	public void setMessageBundle(String bundle) {
		_delegate.setMessageBundle(bundle);
	}
	@Override
	public NavigationHandler getNavigationHandler() {
		return _delegate.getNavigationHandler();
	}
	@Override
	public void setNavigationHandler(NavigationHandler handler) {
		_delegate.setNavigationHandler(handler);
	}
	@Override
	public PropertyResolver getPropertyResolver() {
		// Returns this class's resolver rather than the delegate's; the setter's resolver goes to
		// the delegate, where it is used as the fallback.
		return _propertyResolver;
	}
	@Override
	public void setPropertyResolver(PropertyResolver resolver) {
		_delegate.setPropertyResolver(resolver);
	}
	@Override
	public VariableResolver getVariableResolver() {
		// As with properties, the resolver set through setVariableResolver lands in the delegate
		// and is consulted first by this class's resolver.
		return _variableResolver;
	}
	@Override
	public void setVariableResolver(VariableResolver resolver) {
		_delegate.setVariableResolver(resolver);
	}
	@Override
	public ViewHandler getViewHandler() {
		return _delegate.getViewHandler();
	}
	@Override
	public void setViewHandler(ViewHandler handler) {
		_delegate.setViewHandler(handler);
	}
	@Override
	public void addComponent(String componentType, String componentClass) {
		_delegate.addComponent(componentType, componentClass);
	}
	@Override
	public UIComponent createComponent(String componentType) {
		return _delegate.createComponent(componentType);
	}
	@Override
	public UIComponent createComponent(ValueBinding componentBinding, FacesContext context, String componentType) {
		return _delegate.createComponent(componentBinding, context, componentType);
	}
	@Override
	public Iterator getComponentTypes() {
		return _delegate.getComponentTypes();
	}
	@Override
	public void addConverter(String converterId, String converterClass) {
		_delegate.addConverter(converterId, converterClass);
	}
	@Override
	public void addConverter(Class targetClass, String converterClass) {
		_delegate.addConverter(targetClass, converterClass);
	}
	@Override
	public Converter createConverter(String converterId) {
		return _delegate.createConverter(converterId);
	}
	@Override
	public Converter createConverter(Class targetClass) {
		return _delegate.createConverter(targetClass);
	}
	@Override
	public Iterator getConverterIds() {
		return _delegate.getConverterIds();
	}
	@Override
	public Iterator getConverterTypes() {
		return _delegate.getConverterTypes();
	}
	@Override
	public MethodBinding createMethodBinding(String ref, Class[] params) {
		BindingFactory f = findBindingFactory(ref);
		// Prefixed expressions such as "#{javascript:...}" are built by their factory; all others
		// by the JSF application.
		return f!=null ? f.createMethodBinding(this, ref, params) : _delegate.createMethodBinding(ref, params);
	}
	@Override
	public Iterator getSupportedLocales() {
		return _delegate.getSupportedLocales();
	}
	@Override
	public void setSupportedLocales(Collection locales) {
		_delegate.setSupportedLocales(locales);
	}
	@Override
	public void addValidator(String validatorId, String validatorClass) {
		_delegate.addValidator(validatorId, validatorClass);
	}
	@Override
	public Validator createValidator(String validatorId) {
		return _delegate.createValidator(validatorId);
	}
	@Override
	public Iterator getValidatorIds() {
		return _delegate.getValidatorIds();
	}
	@Override
	public ValueBinding createValueBinding(String ref) {
		BindingFactory f = findBindingFactory(ref);
		if(f!=null) {
			return f.createValueBinding(this, ref);
		}
		// a JSF expression (its syntax checked by the JSF application) over the resolvers of this one
		ValueBinding vb = _delegate.createValueBinding(ref);
		// A binding that is not of the JSF implementation's class is returned as the delegate made
		// it.
		if(!(vb instanceof com.sun.faces.el.ValueBindingImpl)) {
			return vb;
		}
		// A new binding of the same class is built against this application, keeping the
		// mixed-expression form when the delegate produced one.
		com.sun.faces.el.ValueBindingImpl r = vb instanceof com.sun.faces.el.MixedELValueBinding ? new com.sun.faces.el.MixedELValueBinding(this) : new com.sun.faces.el.ValueBindingImpl(this);
		r.setRef(vb instanceof com.sun.faces.el.MixedELValueBinding ? ref : com.sun.faces.util.Util.stripBracketsIfNecessary(ref));
		return r;
	}

	//
	// Expression languages and resolvers of the factories
	//
	/**
	 * The BindingFactory of the prefix of "#{prefix:...}" ("javascript", "id"...), or null for the
	 * JSF expressions.
	 */
	private BindingFactory findBindingFactory(String ref) {
		// With "#{javascript:a+b}" the colon sits at index 12 and the prefix is "javascript";
		// "#{bean.value}" has no colon and gives null.
		String s = ref!=null ? ref.trim() : ""; //$NON-NLS-1$
		int colon = s.indexOf(':');
		// A colon before index 3 means an empty prefix, as in "#{:x}"; expressions must start with
		// "#{" or "${" and end with "}", otherwise null is returned.
		if(colon<3 || !s.endsWith("}") || (s.charAt(0)!='#' && s.charAt(0)!='$') || s.charAt(1)!='{') { //$NON-NLS-1$
			return null;
		}
		String prefix = s.substring(2, colon).trim();
		// Factories are checked in the lookup's order and the first whose prefix equals the
		// trimmed text wins.
		for(Iterator<?> it=getFactoryLookup().getFactories(BindingFactory.class); it.hasNext(); ) {
			BindingFactory f = (BindingFactory)it.next();
			if(prefix.equals(f.getPrefix())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * The resolver of the first PropertyResolverFactory that knows the object, else the one of a DataObject, else the JSF one.
	 */
	private PropertyResolver getPropertyResolver(Object base) {
		// The factories are asked on every call, for each base object, and the first non-null
		// resolver is used.
		for(Iterator<?> it=getFactoryLookup().getFactories(PropertyResolverFactory.class); it.hasNext(); ) {
			PropertyResolver r = ((PropertyResolverFactory)it.next()).getPropertyResolver(base);
			if(r!=null) {
				return r;
			}
		}
		return base instanceof DataObject ? DATA_OBJECT : _delegate.getPropertyResolver();
	}
	/** The named values of a DataObject (the document of a data source...). */
	private static final PropertyResolver DATA_OBJECT = new PropertyResolver() {
		public Object getValue(Object base, Object property) {
			return ((DataObject)base).getValue(property);
		}
		public Object getValue(Object base, int index) {
			// Integer indexes are boxed and passed as keys, so a DataObject handles indexed and
			// named access through the same methods.
			return ((DataObject)base).getValue(Integer.valueOf(index));
		}
		public void setValue(Object base, Object property, Object value) {
			((DataObject)base).setValue(property, value);
		}
		public void setValue(Object base, int index, Object value) {
			((DataObject)base).setValue(Integer.valueOf(index), value);
		}
		public boolean isReadOnly(Object base, Object property) {
			return ((DataObject)base).isReadOnly(property);
		}
		public boolean isReadOnly(Object base, int index) {
			return ((DataObject)base).isReadOnly(Integer.valueOf(index));
		}
		public Class getType(Object base, Object property) {
			return ((DataObject)base).getType(property);
		}
		public Class getType(Object base, int index) {
			return ((DataObject)base).getType(Integer.valueOf(index));
		}
	};

	private final PropertyResolver _propertyResolver = new PropertyResolver() {
		public Object getValue(Object base, Object property) {
			// Each call picks the resolver for its own base object, so one expression can cross
			// factory objects, DataObjects and plain beans.
			return getPropertyResolver(base).getValue(base, property);
		}
		public Object getValue(Object base, int index) {
			return getPropertyResolver(base).getValue(base, index);
		}
		public void setValue(Object base, Object property, Object value) {
			getPropertyResolver(base).setValue(base, property, value);
		}
		public void setValue(Object base, int index, Object value) {
			getPropertyResolver(base).setValue(base, index, value);
		}
		public boolean isReadOnly(Object base, Object property) {
			return getPropertyResolver(base).isReadOnly(base, property);
		}
		public boolean isReadOnly(Object base, int index) {
			return getPropertyResolver(base).isReadOnly(base, index);
		}
		public Class getType(Object base, Object property) {
			return getPropertyResolver(base).getType(base, property);
		}
		public Class getType(Object base, int index) {
			return getPropertyResolver(base).getType(base, index);
		}
	};

	/**
	 * The JSF variables (the implicit objects the ImplicitObjectFactory factories put in the request
	 * when its faces context is made are request attributes), else the data sources of the page
	 * under their var names, else "context" (the XSPContext of the request), "viewScope" (the values
	 * kept with the view) or an implicit object a factory builds on demand.
	 */
	private final VariableResolver _variableResolver = new VariableResolver() {
		public Object resolveVariable(FacesContext context, String name) {
			// The delegate is asked first, so a request attribute or bean with the same name hides
			// a data source, "context" or "viewScope".
			Object v = _delegate.getVariableResolver().resolveVariable(context, name);
			// Without the runtime faces context only the delegate's answer, possibly null, is
			// returned.
			if(v!=null || !(context instanceof FacesContextEx)) {
				return v;
			}
			// the data sources of the page, under their var names
			if(context.getViewRoot() instanceof UIViewRootEx && ((UIViewRootEx)context.getViewRoot()).getData()!=null) {
				for(DataSource ds : ((UIViewRootEx)context.getViewRoot()).getData()) {
					// A runtime data source may answer to several var names; the first data source
					// of the page with a matching name wins.
					String[] vars = ds instanceof AbstractDataSource ? ((AbstractDataSource)ds).getVars() : new String[] { ds.getVar() };
					for(int i=0; i<vars.length; i++) {
						if(name.equals(vars[i])) {
							return ds.getDataObject();
						}
					}
				}
			}
			if(name.equals("context")) { //$NON-NLS-1$
				return XSPContext.getXSPContext(context);
			}
			if(name.equals("viewScope") && context.getViewRoot() instanceof UIViewRootEx) { //$NON-NLS-1$
				return ((UIViewRootEx)context.getViewRoot()).getViewMap();
			}
			// Factories are asked in the lookup's order, and an unknown name resolves to null.
			for(Iterator<?> it=getFactoryLookup().getFactories(ImplicitObjectFactory.class); it.hasNext(); ) {
				v = ((ImplicitObjectFactory)it.next()).getDynamicImplicitObject((FacesContextEx)context, name);
				if(v!=null) {
					return v;
				}
			}
			return null;
		}
	};
}
