/*
 * A goal with a fixed id, an optional name and a live list of subgoals that callers edit in place.
 */
package elteto.goalmanagement;

import java.util.ArrayList;

public class Goal {
	private int id;
	private String name;
	private ArrayList<Goal> subGoals = new ArrayList<>();

	public Goal(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Goal> getSubGoals() {
		return subGoals;
	}
}
