/*
 * Holds the top-level goals in a live, initially empty list.
 */
package elteto.goalmanagement.mape.k;

import elteto.goalmanagement.Goal;

import java.util.ArrayList;

public class GoalModel {
	private ArrayList<Goal> rootGoals = new ArrayList<>();

	public ArrayList<Goal> getRootGoals() {
		return rootGoals;
	}
}
