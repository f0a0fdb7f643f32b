// Stand-in for the document database API: agent security: the security context (restricted or not) of running code.
package lotus.notes;

public class AgentSecurityContext {
	private final ThreadGroup group;
	private final boolean restricted;

	public AgentSecurityContext(ThreadGroup group, boolean restricted) {
		this.group = group;
		this.restricted = restricted;
	}

	public String toString() {
		return "AgentSecurityContext[" + (restricted ? "restricted" : "unrestricted") + (group == null ? "" : ", " + group.getName()) + "]";
	}
}
