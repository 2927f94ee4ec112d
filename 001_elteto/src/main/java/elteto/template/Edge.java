/*
 * One transition of a template: from source to target, with an optional guard, synchronisation
 * ("c!" sends on channel c, "c?" receives) and assignment.
 */
package elteto.template;

import elteto.taskgraph.TaskGraph;

public class Edge {
	private Location source;
	private Location target;
	private TaskGraph guard;
	private String synchronisation;
	private TaskGraph assignment;

	public Edge(Location source, Location target, TaskGraph guard, String synchronisation, TaskGraph assignment) {
		this.source = source;
		this.target = target;
		this.guard = guard;
		this.synchronisation = synchronisation;
		this.assignment = assignment;
	}

	public Location getTarget() {
		return target;
	}

	public TaskGraph getGuard() {
		return guard;
	}

	public String getSynchronisation() {
		return synchronisation;
	}

	public TaskGraph getAssignment() {
		return assignment;
	}
}
