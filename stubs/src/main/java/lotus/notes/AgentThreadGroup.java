// Stand-in for the document database API: agent security: the thread group that agent code runs in.
package lotus.notes;

public class AgentThreadGroup extends ThreadGroup {
	public AgentThreadGroup(String name) {
		super(name);
	}
}
