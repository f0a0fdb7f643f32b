// Stand-in for the document database API: the class loader of an agent: classes stored in the agent's design note.
package lotus.domino;

import java.util.Map;

public class AgentLoader extends ClassLoader {
	private final Map<String, byte[]> classes;

	/** classes: binary class name to class file bytes. */
	public AgentLoader(ClassLoader parent, Map<String, byte[]> classes) {
		super(parent);
		this.classes = classes;
	}

	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] b = classes.get(name);
		if (b == null) {
			throw new ClassNotFoundException(name);
		}
		return defineClass(name, b, 0, b.length);
	}
}
