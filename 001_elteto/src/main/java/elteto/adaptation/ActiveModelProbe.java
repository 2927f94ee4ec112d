/*
 * The engine's probe: passes each call on to every registered plugin, in the order of registration.
 */
package elteto.adaptation;

import elteto.engine.LocationList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each call is forwarded to every registered plugin, so a plugin registered after start never sees
 * executionStarted.
 */
public class ActiveModelProbe implements ActiveModelProbeInterface {
	/**
	 * Duplicates are kept: a plugin registered twice gets every event twice.
	 */
	private ArrayList<ActiveModelProbeInterface> plugins = new ArrayList<>();

	/**
	 * Do not call this from inside a callback: the loops below walk this list with for-each, and
	 * adding to it then throws ConcurrentModificationException.
	 */
	public void register(ActiveModelProbeInterface plugin) {
		plugins.add(plugin);
	}

	@Override
	public void executionStarted(HashMap<Integer, String> instances, LocationList locs, HashMap<Integer, HashMap<String, Object>> data) {
		for (ActiveModelProbeInterface plugin : plugins) {
			plugin.executionStarted(instances, locs, data);
		}
	}

	@Override
	public void dataUpdated(int templateId, HashMap<String, Object> newData) {
		// The same map object goes to each plugin in turn, so a change one plugin makes to it is
		// seen by the plugins after it.
		for (ActiveModelProbeInterface plugin : plugins) {
			plugin.dataUpdated(templateId, newData);
		}
	}

	@Override
	public void locationUpdated(int templateId, String locationId, LocationList locs) {
		for (ActiveModelProbeInterface plugin : plugins) {
			plugin.locationUpdated(templateId, locationId, locs);
		}
	}

	@Override
	public void modelChanged(String newXTASmodel, HashMap<Integer, String> instances, LocationList currentLocs) {
		for (ActiveModelProbeInterface plugin : plugins) {
			plugin.modelChanged(newXTASmodel, instances, currentLocs);
		}
	}

	@Override
	public void executionEnded() {
		for (ActiveModelProbeInterface plugin : plugins) {
			plugin.executionEnded();
		}
	}
}
