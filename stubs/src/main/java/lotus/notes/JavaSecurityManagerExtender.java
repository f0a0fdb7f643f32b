// Stand-in for the document database API: agent security: a part that the security manager asks about the running application.
package lotus.notes;

import java.security.Permission;

public interface JavaSecurityManagerExtender {
	/** True when an application of this part runs on the current thread. */
	boolean isRegisteredAppActive();

	void checkPermission(Permission permission) throws SecurityException;
}
