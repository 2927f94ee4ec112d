/*
 * Runs a model, sends on channel IN three times, hands UPDATE to a ModelUpdationPlugin, sends three
 * more times, and prints the location changes, the signals received on OUT and the named values.
 * Arguments: MODEL UPDATE IN OUT NAME...
 */
package elteto;

import elteto.adaptation.ActiveModelProbe;
import elteto.engine.ElteToEngine;
import elteto.engine.LocationList;
import elteto.engine.Synchronizer;
import elteto.plugin.ModelUpdationPlugin;

import java.util.Arrays;
import java.util.HashMap;

public class Example {
	public static void main(String[] args) throws Exception {
		ElteToEngine engine = new ElteToEngine("Example", args[0], 0);
		engine.getElteToProbe().register(new ActiveModelProbe() {
			@Override
			public void locationUpdated(int templateId, String locationId, LocationList locs) {
				System.out.println("template " + templateId + " moved to " + locationId);
			}
		});
		engine.register(engine.getChannel(args[3]), new Synchronizer() {
			@Override
			public void receive(int channelId, HashMap<String, Object> data) {
				System.out.println("received on " + args[3]);
			}
		});
		ModelUpdationPlugin plugin = new ModelUpdationPlugin(engine);
		engine.start();
		int in = engine.getChannel(args[2]);
		for (int i = 0; i < 6; i++) {
			if (i == 3) {
				plugin.updateModel(args[1]);
			}
			engine.send(in);
		}
		System.out.println(engine.getData(Arrays.copyOfRange(args, 4, args.length)));
		engine.stop();
	}
}
