/*
 * Saves each view by turning its component tree into a node object and Java-serializing that node
 * into a stream the subclass supplies. It restores a view by reading the node back from the stream
 * found under the same derived name. Registered adapters can swap values that cannot be serialized
 * for serializable replacements on write, and turn them back on read. Subclasses provide the
 * streams and may override the node factory, the view lookup and the clean-up hook.
 */
package com.ibm.xsp.application;

import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.persistence.ISerializableAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.List;

import javax.faces.application.StateManager;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * State manager that serializes each view to a stream given by the subclass (file, memory...).
 */
public abstract class AbstractSerializingStateManager extends AbstractStateManager {

	/**
	 * Defaults to 4 when the no-argument constructor is used; this class only stores and returns
	 * it.
	 */
	private int maxViews = 4;

	public AbstractSerializingStateManager() {
	}
	public AbstractSerializingStateManager(StateManager impl, int maxViews) {
		super(impl);
		this.maxViews = maxViews;
	}

	public int getMaxViews() {
		return maxViews;
	}

	protected abstract OutputStream getOutputStream(FacesContext context, String viewId, String fname) throws IOException;

	/**
	 * Null when nothing was saved under this name.
	 */
	protected abstract InputStream getInputStream(FacesContext context, String viewId, String fname) throws IOException;

	protected void cleanUpViews(FacesContext context, String viewId) throws IOException {
	}

	protected IComponentNode createComponentNode(FacesContext context, UIViewRoot viewRoot) {
		return new FastComponentNode(viewRoot);
	}

	protected UIViewRoot getViewRoot(FacesContext context) {
		return context.getViewRoot();
	}

	/**
	 * Object to synchronize on when saving a view of this user.
	 */
	protected Object getSynchronizationObject(FacesContext context) {
		// Creates the session if there is none yet, and falls back to this manager when no session
		// is available.
		Object session = context.getExternalContext().getSession(true);
		return session!=null ? session : this;
	}

	/**
	 * Name of the saved content of a view: the view id with every character but letters and digits
	 * replaced by '_' (e.g. "/home.xsp" gives "_home_xsp.ser").
	 */
	protected String getPersistedContentName(String viewId) {
		StringBuilder b = new StringBuilder(viewId.length()+4);
		for(int i=0; i<viewId.length(); i++) {
			char c = viewId.charAt(i);
			b.append(Character.isLetterOrDigit(c) ? c : '_');
		}
		b.append(".ser"); //$NON-NLS-1$
		return b.toString();
	}

	/**
	 * The adapters (META-INF/services/com.ibm.xsp.persistence.ISerializableAdapter) of the values
	 * a view holds that cannot be serialized as they are (backend dates...).
	 */
	private static List<Object> getSerializableAdapters(FacesContext context) {
		return ApplicationEx.getInstance(context).findServices(ISerializableAdapter.class.getName());
	}

	@Override
	public UIViewRoot doRestoreView(final FacesContext context, String viewId, String renderKitId) throws IOException {
		// The stream is looked up by the name derived from viewId, so a view is found only when
		// viewId equals the key doSaveSerializedView used.
		String fname = getPersistedContentName(viewId);
		InputStream is = getInputStream(context, viewId, fname);
		if(is==null) {
			return null;
		}
		try {
			final ClassLoader cl = Thread.currentThread().getContextClassLoader();
			final List<Object> adapters = getSerializableAdapters(context);
			ObjectInputStream ois = new ObjectInputStream(is) {
				{
					enableResolveObject(true);
				}
				// Adapters are asked in registration order, and the first non-null result replaces
				// the object that was read. If none returns a result, the object is kept.
				@Override
				protected Object resolveObject(Object obj) {
					for(Object a: adapters) {
						Object o = ((ISerializableAdapter)a).objectFromSerializable(context, null, obj);
						if(o!=null) {
							return o;
						}
					}
					return obj;
				}
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Tries the thread context class loader first so that application classes
					// resolve, then falls back to the stream's default resolution.
					if(cl!=null) {
						try {
							return Class.forName(desc.getName(), false, cl);
						} catch(ClassNotFoundException ex) {
						}
					}
					return super.resolveClass(desc);
				}
			};
			IComponentNode node = (IComponentNode)ois.readObject();
			return node.restore(context);
		} catch(ClassNotFoundException ex) {
			// The class error is wrapped in an IOException, with its cause, so the method still
			// throws only its declared checked exception.
			IOException ioe = new IOException(ex.getMessage());
			ioe.initCause(ex);
			throw ioe;
		} finally {
			StreamUtil.close(is);
		}
	}

	@Override
	public StateManager.SerializedView doSaveSerializedView(FacesContext context) throws IOException {
		return doSaveSerializedView(context, getViewRoot(context));
	}

	public StateManager.SerializedView doSaveSerializedView(final FacesContext context, UIViewRoot viewRoot) throws IOException {
		// The key comes from UniqueViewIdManager rather than from the view id itself, and it also
		// names the stream.
		String viewId = UniqueViewIdManager.getViewKey(viewRoot);
		String fname = getPersistedContentName(viewId);
		IComponentNode node = createComponentNode(context, viewRoot);
		OutputStream os = getOutputStream(context, viewId, fname);
		try {
			final List<Object> adapters = getSerializableAdapters(context);
			ObjectOutputStream oos = new ObjectOutputStream(os) {
				{
					enableReplaceObject(true);
				}
				@Override
				protected Object replaceObject(Object obj) {
					// The first adapter that claims the object converts it, and the remaining
					// adapters are not consulted.
					for(Object a: adapters) {
						if(((ISerializableAdapter)a).canSerializeObject(obj)) {
							return ((ISerializableAdapter)a).objectToSerializable(context, obj);
						}
					}
					return obj;
				}
			};
			oos.writeObject(node);
			oos.flush();
		} finally {
			StreamUtil.close(os);
		}
		// The returned view carries only the key and no state, because the state lives in the
		// stream.
		return new SerializedView(viewId, null);
	}

	@Override
	public void doResetState(FacesContext context) {
	}
}
