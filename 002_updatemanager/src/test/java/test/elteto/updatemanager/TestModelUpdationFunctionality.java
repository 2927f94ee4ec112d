/*
 * Loads the Test1 model into a real ElteToEngine, applies the Test2 model, and checks the
 * result from several sides. A mocked ModelUpdationPlugin registered on the engine's probe must be
 * told once, with the new XML, an update map and the template locations. Variables kept from the
 * old model must hold their values while added ones read zero, and existing channel ids must stay
 * the same. Signals sent on another thread while a real ModelUpdationPlugin applies the update
 * must all arrive.
 */
package test.elteto.updatemanager;

import elteto.engine.ElteToEngine;
import elteto.engine.LocationList;
import elteto.engine.Synchronizer;
import elteto.engine.TemplateInstance;
import elteto.plugin.ModelUpdationPlugin;
import elteto.utility.Utility;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/**
 * <p>
 * <b>Description: </b>This class tests the model update functionality of the
 * ElteTo engine and the ModelUpdationPlugin
 */

public class TestModelUpdationFunctionality {

	/**
	 * Both paths are built from the JVM working directory, so the tests must run from the folder
	 * that holds models/; Test1.xml is the starting model and Test2.xml the replacement.
	 */
	public String			MODEL_PATH				= Paths.get(System.getProperty("user.dir")) + "/models/Test1.xml";
	public String			UPDATE_MODEL_PATH		= Paths.get(System.getProperty("user.dir")) + "/models/Test2.xml";

	@Test
	void testAcknowledgmentModelUpdated() {
		ElteToEngine test1 = null;
		try {
			test1 = new ElteToEngine("Test1", MODEL_PATH, 9000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ModelUpdationPlugin mockTestModelUpdationPlugin = Mockito.mock(ModelUpdationPlugin.class);
		// Registering the mock on the engine's probe lets the notification sent during updateModel
		// reach it; unstubbed, its methods do nothing.
		test1.getElteToProbe().register(mockTestModelUpdationPlugin);

		String file = null;
		try {
			file = Utility.readFile(UPDATE_MODEL_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}
		test1.updateModel(file);
		// Passes only if modelChanged was called exactly once, with any string, map and location
		// list.
		Mockito.verify(mockTestModelUpdationPlugin, Mockito.times(1)).modelChanged(Mockito.anyString(), Mockito.any(), Mockito.any());
	}

	@Test
	void testProcessesListUpdated() {

		ElteToEngine test1 = null;
		try {
			test1 = new ElteToEngine("Test1", MODEL_PATH, 9001);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ModelUpdationPlugin mockTestModelUpdationPlugin = Mockito.mock(ModelUpdationPlugin.class);
		test1.getElteToProbe().register(mockTestModelUpdationPlugin);
		String file = null;
		try {
			file = Utility.readFile(UPDATE_MODEL_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}
		test1.updateModel(file);

		ArgumentCaptor<String> modelCaptor = ArgumentCaptor.forClass(String.class);
		ArgumentCaptor<HashMap> hashMapCaptor = ArgumentCaptor.forClass(HashMap.class);
		ArgumentCaptor<LocationList> locationsCaptor = ArgumentCaptor.forClass(LocationList.class);

		// The captors are attached only after the first update, so the values read below come from
		// the second updateModel call with the same file.
		Mockito.doNothing().when(mockTestModelUpdationPlugin).modelChanged(modelCaptor.capture(), hashMapCaptor.capture(), locationsCaptor.capture());
		test1.updateModel(file);

		//Verifying model
		Assert.assertTrue(file.equals(modelCaptor.getValue()));
		// Both the string handed to the plugin and the model the engine now stores must equal the
		// Test2 text exactly.
		Assert.assertTrue(file.equals(test1.getXmlModel()));

		//Verifying updateMap
		HashMap hashMap = hashMapCaptor.getValue();
		// The update map must hold the value "New" among its values.
		Assert.assertTrue(hashMap.containsValue("New"));

		//Verify Locations
		LocationList locationList = locationsCaptor.getValue();
		// After the update there must be three template instances, the one at index 2 having
		// template id 3 and being in location Waiting.
		Assert.assertTrue(locationList.size() == 3);
		Assert.assertTrue(locationList.get(2).getTemplateId() == 3);
		Assert.assertTrue(locationList.get(2).getLocation().getName().equals("Waiting"));
	}

	@Test
	void testVariablesListUpdated() {

		ElteToEngine test1 = null;
		try {
			test1 = new ElteToEngine("Test1", MODEL_PATH, 9002);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// getData returns values keyed by the names asked for, with template-local variables
		// written as Template.variable; before the update a, b and Second.s read 10, 20 and 10.
		HashMap<String, Object> dataPrev = test1.getData(new String[] { "a", "b", "Second.s" });
		System.out.println(dataPrev.values().toString());
		Assert.assertTrue((int) dataPrev.get("a") == 10);
		Assert.assertTrue((int) dataPrev.get("b") == 20);
		Assert.assertTrue((int) dataPrev.get("Second.s") == 10);

		// Channel ids are read before the update so they can be compared with the ids read after
		// it at the end of the test.
		int recv = test1.getChannel("recv");
		int invoke = test1.getChannel("invoke");
		int send = test1.getChannel("send");

		//Updating model
		String file = null;
		try {
			file = Utility.readFile(UPDATE_MODEL_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}
		test1.updateModel(file);

		HashMap<String, Object> data = test1.getData(new String[] { "a", "b", "c", "d", "e", "New.z", "Second.s", "timeNew" });
		System.out.println(data.values().toString());
		// After the update a and b keep 10 and 20, c and d read 20, Second.s reads 20 instead of
		// 10, and e, New.z and timeNew read 0.
		Assert.assertTrue((int) data.get("a") == 10);
		Assert.assertTrue((int) data.get("b") == 20);
		Assert.assertTrue((int) data.get("c") == 20);
		Assert.assertTrue((int) data.get("d") == 20);
		Assert.assertTrue((int) data.get("e") == 0);
		Assert.assertTrue((int) data.get("New.z") == 0);
		Assert.assertTrue((int) data.get("Second.s") == 20);
		Assert.assertTrue((int) data.get("timeNew") == 0);

		// A channel named channelb must have a nonzero id once the updated model is loaded.
		Assert.assertTrue(test1.getChannel("channelb") != 0);

		int recvUpdate = test1.getChannel("recv");
		int invokeUpdate = test1.getChannel("invoke");
		int sendUpdate = test1.getChannel("send");

		// Channels present in both models must keep the ids they had before the update.
		Assert.assertTrue(recv == recvUpdate && invoke == invokeUpdate && send == sendUpdate);
	}

	@Test
	void testEventsNotLostDuringUpdate() {

		ElteToEngine test1 = null;
		try {
			test1 = new ElteToEngine("Test1", MODEL_PATH, 9004);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HashMap<String, Object> dataPrev = test1.getData(new String[] { "a", "b", "Second.s" });
		System.out.println(dataPrev.values().toString());
		Assert.assertTrue((int) dataPrev.get("a") == 10);
		Assert.assertTrue((int) dataPrev.get("b") == 20);
		Assert.assertTrue((int) dataPrev.get("Second.s") == 10);

		//Updating model
		String file = null;
		try {
			file = Utility.readFile(UPDATE_MODEL_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}
		test1.updateModel(file);

		// The same values are expected here as in the variables test, but channel ids are not
		// compared.
		HashMap<String, Object> data = test1.getData(new String[] { "a", "b", "c", "d", "e", "New.z", "Second.s", "timeNew" });
		System.out.println(data.values().toString());
		Assert.assertTrue((int) data.get("a") == 10);
		Assert.assertTrue((int) data.get("b") == 20);
		Assert.assertTrue((int) data.get("c") == 20);
		Assert.assertTrue((int) data.get("d") == 20);
		Assert.assertTrue((int) data.get("e") == 0);
		Assert.assertTrue((int) data.get("New.z") == 0);
		Assert.assertTrue((int) data.get("Second.s") == 20);
		Assert.assertTrue((int) data.get("timeNew") == 0);

		Assert.assertTrue(test1.getChannel("channelb") != 0);
	}

	@Test
	void testSignalsNotLostDuringUpdate() {
		ElteToEngine test1;
		try {
			test1 = new ElteToEngine("Test1", MODEL_PATH, 9005);
			// Here the update goes through a real ModelUpdationPlugin, which is given a file path
			// rather than XML text.
			ModelUpdationPlugin updationPlugin = new ModelUpdationPlugin(test1);

			int recv = test1.getChannel("recv");
			int send = test1.getChannel("send");

			class Receiver extends Synchronizer {

				/**
				 * AtomicInteger keeps the count correct when receive runs on a thread other than
				 * the test thread that reads it after join.
				 */
				public AtomicInteger count = new AtomicInteger(0);
				@Override
				public void receive(int channelId, HashMap<String, Object> data) {
					System.out.println("Received" + count.incrementAndGet());
				}
			}
			Receiver receiver = new Receiver();
			// Signals go out on recv but are counted on send, so reaching 100 expects each recv
			// signal to yield exactly one send signal from the model.
			test1.register(send, receiver);

			final int MAX_SIGNALS = 100;
			class Sender implements Runnable {
				public void run() {
					for (int i = 0; i < MAX_SIGNALS; i++) {
						System.out.println("Send:" + i);
						test1.send(recv);
					}
				}
			}

			Thread senderThread = new Thread(new Sender());
			// The engine starts before the sender, and the update is requested while the sender
			// thread may still be sending, which is the overlap the test exercises.
			test1.start();
			senderThread.start();

			updationPlugin.updateModel(UPDATE_MODEL_PATH);

			// join waits only until all 100 sends have been issued.
			senderThread.join();
			System.out.println(receiver.count.get());
			// Only Exception is caught below; a failed assertion throws AssertionError, which
			// still fails the test.
			Assert.assertTrue(receiver.count.get() == MAX_SIGNALS);

		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}
	}
}
