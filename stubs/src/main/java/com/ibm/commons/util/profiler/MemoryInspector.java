// Stand-in for the outside utility library (com.ibm.commons): estimates the memory held by an object graph.
package com.ibm.commons.util.profiler;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks the fields of an object graph by reflection and sums a shallow size estimate of each
 * object reached once (the visited map is shared between calls). Subclasses cut the walk with
 * isFieldValid; a callback records the objects it wants as a tree of entries.
 */
public class MemoryInspector {

	private final Map<Object,Integer> visited;
	private final IdentityHashMap<Class<?>,Field[]> classCache;

	protected MemoryInspector(Map<Object,Integer> visited, IdentityHashMap<Class<?>,Field[]> classCache) {
		this.visited = visited;
		this.classCache = classCache;
	}

	public long inspect(Object root, CollectEntryCallBack callBack) {
		return inspect(new Stack<Object>(), null, root, callBack, callBack.getRoot());
	}

	protected boolean skipInterns(Object object) {
		return false;
	}
	protected boolean isFieldValid(Stack<Object> params, Class<?> clazz, Field field, Object obj, Object value) {
		return true;
	}

	private long inspect(Stack<Object> params, Field field, Object o, CollectEntryCallBack cb, CollectEntryCallBack.Entry parent) {
		if(o==null || visited.containsKey(o)) {
			return 0;
		}
		if(o instanceof String && skipInterns(o) && o==((String)o).intern()) {
			return 0;
		}
		visited.put(o, 1);
		CollectEntryCallBack.Entry entry = parent;
		if(cb.isPersistent(params, field, o)) {
			entry = new CollectEntryCallBack.Entry(parent, field, o);
			parent.children.add(entry);
		}
		long size = shallowSize(o);
		params.push(o);
		Class<?> c = o.getClass();
		if(c.isArray()) {
			if(!c.getComponentType().isPrimitive()) {
				int len = Array.getLength(o);
				for(int i=0; i<len; i++) {
					Object v = Array.get(o, i);
					if(v!=null && isFieldValid(params, c, null, o, v)) {
						size += inspect(params, null, v, cb, entry);
					}
				}
			}
		} else {
			for(Class<?> k=c; k!=null; k=k.getSuperclass()) {
				for(Field f: getFields(k)) {
					try {
						Object v = f.get(o);
						if(v!=null && isFieldValid(params, k, f, o, v)) {
							size += inspect(params, f, v, cb, entry);
						}
					} catch(Exception e) {
						// Unreadable field: not counted
					}
				}
			}
		}
		params.pop();
		if(entry!=parent) {
			entry.size = size;
		}
		return size;
	}

	private Field[] getFields(Class<?> c) {
		Field[] fields = classCache.get(c);
		if(fields==null) {
			List<Field> l = new ArrayList<Field>();
			for(Field f: c.getDeclaredFields()) {
				if(!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
					try {
						f.setAccessible(true);
						l.add(f);
					} catch(RuntimeException e) {
						// Closed module: not followed
					}
				}
			}
			fields = l.toArray(new Field[l.size()]);
			classCache.put(c, fields);
		}
		return fields;
	}

	private static long shallowSize(Object o) {
		Class<?> c = o.getClass();
		if(c.isArray()) {
			int len = Array.getLength(o);
			Class<?> t = c.getComponentType();
			int item = t==long.class||t==double.class ? 8 : t==int.class||t==float.class ? 4
					: t==short.class||t==char.class ? 2 : t==byte.class||t==boolean.class ? 1 : 4;
			return align(16+(long)len*item);
		}
		long size = 12;
		for(Class<?> k=c; k!=null; k=k.getSuperclass()) {
			for(Field f: k.getDeclaredFields()) {
				if(!Modifier.isStatic(f.getModifiers())) {
					Class<?> t = f.getType();
					size += t==long.class||t==double.class ? 8 : t==short.class||t==char.class ? 2
							: t==byte.class||t==boolean.class ? 1 : 4;
				}
			}
		}
		return align(size);
	}
	private static long align(long size) {
		return (size+7)&~7L;
	}

	public static class Stack<T> {
		private final ArrayList<T> list = new ArrayList<T>();
		public void push(T o) {
			list.add(o);
		}
		public T pop() {
			return list.remove(list.size()-1);
		}
		/**
		 * The top of the stack (the object whose field is being walked), or null.
		 */
		public T get() {
			return list.isEmpty() ? null : list.get(list.size()-1);
		}
	}

	public static abstract class CollectEntryCallBack {
		private Entry root;

		public static class Entry {
			private final Entry parent;
			private final Field parentField;
			private final Object object;
			final List<Entry> children = new ArrayList<Entry>();
			long size;

			public Entry(Entry parent, Field parentField, Object object) {
				this.parent = parent;
				this.parentField = parentField;
				this.object = object;
			}
			public Entry getParent() {
				return parent;
			}
			public Field getParentField() {
				return parentField;
			}
			public Object getObject() {
				return object;
			}
		}

		protected abstract Entry createRootEntry();

		public Entry getRoot() {
			if(root==null) {
				root = createRootEntry();
			}
			return root;
		}
		/**
		 * Whether the object gets its own entry in the tree.
		 */
		public boolean isPersistent(Stack<Object> params, Field parentField, Object object) {
			return true;
		}
	}

	/**
	 * Prints the entry tree of a callback as indented text or as nested XML elements.
	 */
	public static abstract class CollectEntryDump {
		public enum Format { FORMAT_TEXT, FORMAT_XML }

		private final CollectEntryCallBack callBack;
		private final Format format;
		private int initialLevel;

		protected CollectEntryDump(CollectEntryCallBack callBack, Format format) {
			this.callBack = callBack;
			this.format = format;
		}
		public void setInitialLevel(int level) {
			this.initialLevel = level;
		}
		public void dump(PrintStream ps) {
			for(CollectEntryCallBack.Entry e: callBack.getRoot().children) {
				dump(ps, e, initialLevel);
			}
		}
		private void dump(PrintStream ps, CollectEntryCallBack.Entry e, int level) {
			StringBuilder desc = new StringBuilder();
			appendObjectString(desc, e.getObject());
			StringBuilder b = new StringBuilder();
			for(int i=0; i<level; i++) {
				b.append("  ");
			}
			if(format==Format.FORMAT_XML) {
				b.append("<Entry name='").append(format(getFieldName(e))).append("' class='")
					.append(format(e.getObject().getClass().getName())).append("' size='").append(e.size)
					.append("' desc='").append(format(desc.toString())).append("'")
					.append(e.children.isEmpty() ? "/>" : ">");
			} else {
				b.append(getFieldName(e)).append(' ').append(e.getObject().getClass().getName())
					.append(" [").append(desc).append("] size=").append(e.size);
			}
			ps.println(b);
			for(CollectEntryCallBack.Entry c: e.children) {
				dump(ps, c, level+1);
			}
			if(format==Format.FORMAT_XML && !e.children.isEmpty()) {
				b.setLength(0);
				for(int i=0; i<level; i++) {
					b.append("  ");
				}
				ps.println(b.append("</Entry>"));
			}
		}
		protected String getFieldName(CollectEntryCallBack.Entry entry) {
			Field f = entry.getParentField();
			return f!=null ? f.getName()+":" : "";
		}
		protected void appendObjectString(StringBuilder b, Object o) {
			if(o instanceof String || o instanceof Number || o instanceof Boolean) {
				String s = o.toString();
				b.append(s.length()>64 ? s.substring(0,64)+"..." : s);
			}
		}
		/**
		 * Text made safe for the output format.
		 */
		protected String format(String s) {
			if(format!=Format.FORMAT_XML || s==null) {
				return s;
			}
			return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("'","&apos;");
		}
	}
}
