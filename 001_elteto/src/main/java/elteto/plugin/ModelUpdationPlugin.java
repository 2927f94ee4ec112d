/*
 * Holds a model text read from a file and applies it to the engine later, at a moment the engine's
 * own callbacks choose. The constructor registers the plugin with the engine's probe, so location
 * events start arriving right away. updateModel only stores the text. The locationUpdated callback
 * then applies it.
 */
package elteto.plugin;

import elteto.adaptation.ActiveModelProbeInterface;
import elteto.engine.ElteToEngine;
import elteto.engine.LocationList;
import elteto.utility.Utility;

import java.io.IOException;
import java.util.HashMap;

public class ModelUpdationPlugin implements ActiveModelProbeInterface{
	private String modelToUpdate;
	ElteToEngine engine;
	
	public ModelUpdationPlugin(ElteToEngine engine) {
		this.engine = engine;
		engine.getElteToProbe().register(this);
	}
	
	/**
	 * If reading fails, the stack trace is printed and any model already pending is kept
	 * unchanged.
	 */
	public void updateModel(String path) {
		try {
			setModelToUpdate(Utility.readFile(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void executionStarted(HashMap<Integer, String> instances, LocationList locs, HashMap<Integer, HashMap<String, Object>> data) {}

	@Override
	public void dataUpdated(int templateId, HashMap<String, Object> newData) {}

	@Override
	public synchronized void locationUpdated(int templateId, String locationId, LocationList locs) {
		// The pending model is applied only when the location list reports its initial state. It
		// is then cleared, so each loaded model is pushed to the engine exactly once.
		if (getModelToUpdate() != null && locs.isInitialState()) {
			this.engine.updateModel(getModelToUpdate());
			System.out.println("model updated");
			setModelToUpdate(null);
		}
	}

	@Override
	public void modelChanged(String newXTASmodel, HashMap<Integer, String> instances, LocationList currentLocs) {
	
	}

	@Override
	public void executionEnded() {}

	public synchronized String getModelToUpdate() {
		return modelToUpdate;
	}

	public synchronized void setModelToUpdate(String modelToUpdate) {
		this.modelToUpdate = modelToUpdate;
	}

}
