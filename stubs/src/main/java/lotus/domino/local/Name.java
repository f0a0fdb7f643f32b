// Stand-in for the document database API: a hierarchical name (CN=John Doe/OU=Sales/O=Acme) in its forms.
package lotus.domino.local;

public class Name implements lotus.domino.Name {
	private final String[] keys;
	private final String[] values;

	/** Takes the canonical form (CN=a/O=b), the abbreviated form (a/b) or a flat name. */
	public Name(String name) {
		String[] parts = name == null ? new String[0] : name.trim().split("/");
		keys = new String[parts.length];
		values = new String[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			int eq = p.indexOf('=');
			if (eq > 0) {
				keys[i] = p.substring(0, eq).trim().toUpperCase();
				values[i] = p.substring(eq + 1).trim();
			} else if (parts.length == 1) {
				keys[i] = null;
				values[i] = p;
			} else {
				keys[i] = i == 0 ? "CN" : i < parts.length - 1 ? "OU"
						: (p.length() == 2 && parts.length > 2 ? "C" : "O");
				values[i] = p;
			}
		}
		if (parts.length > 2 && "C".equals(keys[parts.length - 1])) {
			keys[parts.length - 2] = "O";
		}
	}

	public String getCommon() {
		return values.length == 0 ? "" : values[0];
	}

	public String getAbbreviated() {
		return join(false);
	}

	public String getCanonical() {
		return join(true);
	}

	private String join(boolean withKeys) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				b.append('/');
			}
			if (withKeys && keys[i] != null) {
				b.append(keys[i]).append('=');
			}
			b.append(values[i]);
		}
		return b.toString();
	}

	/** True when the other text names the same person in any of the three forms. */
	public boolean matches(String other) {
		Name n = new Name(other);
		return n.getCanonical().equalsIgnoreCase(getCanonical()) || other.equalsIgnoreCase(getCommon())
				|| getCommon().equalsIgnoreCase(other);
	}

	public void recycle() {
		// nothing held
	}
}
