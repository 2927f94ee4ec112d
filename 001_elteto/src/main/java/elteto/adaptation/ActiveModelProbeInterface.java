/*
 * Callbacks for one engine run: its start with each instance's values, value writes, location
 * moves, model swaps and its end.
 */
package elteto.adaptation;

import elteto.engine.LocationList;

import java.util.HashMap;

public interface ActiveModelProbeInterface {
	void executionStarted(HashMap<Integer, String> instances, LocationList locs, HashMap<Integer, HashMap<String, Object>> data);

	void dataUpdated(int templateId, HashMap<String, Object> newData);

	void locationUpdated(int templateId, String locationId, LocationList locs);

	void modelChanged(String newXTASmodel, HashMap<Integer, String> instances, LocationList currentLocs);

	void executionEnded();
}
