// Stand-in for the document database API: the table of native-style handles (long) to stand-in objects.
package lotus.domino.local;

import java.util.HashMap;
import java.util.Map;

public final class Handles {
	private static final Map<Long, Object> TABLE = new HashMap<Long, Object>();
	private static long next = 1;

	private Handles() {
	}

	public static synchronized long put(Object o) {
		for (Map.Entry<Long, Object> e : TABLE.entrySet()) {
			if (e.getValue() == o) {
				return e.getKey();
			}
		}
		long h = next++;
		TABLE.put(h, o);
		return h;
	}

	public static synchronized Object get(long handle) {
		return TABLE.get(handle);
	}

	public static synchronized void free(long handle) {
		TABLE.remove(handle);
	}
}
