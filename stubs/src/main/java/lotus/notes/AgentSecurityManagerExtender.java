// Stand-in for the document database API: agent security: a part that gives the security context of the current thread.
package lotus.notes;

public interface AgentSecurityManagerExtender {
	AgentSecurityContext getSecurityContext();
}
