/*
 * Drives ModelUpdationPlugin against a mocked ElteToEngine whose getElteToProbe returns a
 * real ActiveModelProbe, and checks when the plugin forwards a model to the engine. A model is
 * made pending by calling the plugin's updateModel with a file path. locationUpdated is then fed a
 * LocationList of TemplateInstances whose Location carries a boolean flag. When a model is pending
 * and every flag is true, the engine's updateModel must be called exactly once; in the other cases
 * it must not be called at all.
 */
package test.elteto.updatemanager;

import elteto.adaptation.ActiveModelProbe;
import elteto.engine.ElteToEngine;
import elteto.engine.LocationList;
import elteto.engine.TemplateInstance;
import elteto.plugin.ModelUpdationPlugin;
import elteto.template.Location;

import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

class TestModelUpdationPlugin {

	public String MODEL_PATH = Paths.get(System.getProperty("user.dir")) + "/models/Test1.xml";

	@BeforeEach
	void setUp() throws Exception {
	}

	@AfterEach
	void tearDown() throws Exception {
	}

	@Test
	void testModelNotProvided() {

		// The engine's updateModel only records calls; getElteToProbe is stubbed so the plugin
		// sees a real probe.
		ElteToEngine test1 = Mockito.mock(ElteToEngine.class);
		ActiveModelProbe probe = new ActiveModelProbe();
		Mockito.when(test1.getElteToProbe()).thenReturn(probe);
		ModelUpdationPlugin updationPlugin = new ModelUpdationPlugin(test1);
		LocationList list = new LocationList();
		TemplateInstance instance = new TemplateInstance();
		instance.setTemplateId(1);
		Location location = new Location("Location1", false);
		instance.setLocation(location);
		list.add(instance);
		// No model was handed to the plugin beforehand, so nothing is pending when this update
		// arrives with a location flagged false.
		updationPlugin.locationUpdated(0, "Test", list);
		// This check fails on any call, whatever its argument, null included.
		Mockito.verify(test1, Mockito.never()).updateModel(Matchers.any());
	}

	@Test
	void testNotQuiescentStates() {
		ElteToEngine test1 = Mockito.mock(ElteToEngine.class);
		ActiveModelProbe probe = new ActiveModelProbe();
		Mockito.when(test1.getElteToProbe()).thenReturn(probe);
		ModelUpdationPlugin updationPlugin = new ModelUpdationPlugin(test1);
		// Test1.xml from the working directory becomes the pending model.
		updationPlugin.updateModel(MODEL_PATH);
		LocationList list = new LocationList();
		TemplateInstance instance = new TemplateInstance();
		instance.setTemplateId(1);
		Location location = new Location("Location1", false);
		instance.setLocation(location);
		list.add(instance);
		updationPlugin.locationUpdated(0, "Test", list);
		Mockito.verify(test1, Mockito.never()).updateModel(Matchers.any());
	}

	@Test
	void testNotQuiescentStates2() {
		ElteToEngine test1 = Mockito.mock(ElteToEngine.class);
		ActiveModelProbe probe = new ActiveModelProbe();
		Mockito.when(test1.getElteToProbe()).thenReturn(probe);
		ModelUpdationPlugin updationPlugin = new ModelUpdationPlugin(test1);
		updationPlugin.updateModel(MODEL_PATH);
		LocationList list = new LocationList();
		TemplateInstance instance = new TemplateInstance(), instance2 = new TemplateInstance();
		instance.setTemplateId(1);
		Location location = new Location("Location1", false);
		instance.setLocation(location);
		Location location2 = new Location("Location2", true);
		instance2.setLocation(location2);
		list.add(instance);
		list.add(instance2);
		// One location is flagged false and the other true, so the list as a whole does not
		// qualify; instance2 is given no template id.
		updationPlugin.locationUpdated(0, "Test", list);
		Mockito.verify(test1, Mockito.never()).updateModel(Matchers.any());
	}

	@Test
	void testQuiescentStates() {
		ElteToEngine test1 = Mockito.mock(ElteToEngine.class);
		ActiveModelProbe probe = new ActiveModelProbe();
		Mockito.when(test1.getElteToProbe()).thenReturn(probe);
		ModelUpdationPlugin updationPlugin = new ModelUpdationPlugin(test1);
		updationPlugin.updateModel(MODEL_PATH);
		LocationList list = new LocationList();
		TemplateInstance instance = new TemplateInstance();
		instance.setTemplateId(1);
		Location location = new Location("Location1", true);
		instance.setLocation(location);
		list.add(instance);

		// doNothing here matches only the argument returned by getModelToUpdate, while the verify
		// below accepts any string.
		Mockito.doNothing().when(test1).updateModel(updationPlugin.getModelToUpdate());

		updationPlugin.locationUpdated(0, "Test", list);
		// Exactly one call is expected once every location in the list is flagged true.
		Mockito.verify(test1, Mockito.times(1)).updateModel(Matchers.anyString());
	}

	@Test
	void testQuiescentStates2() {
		ElteToEngine test1 = Mockito.mock(ElteToEngine.class);
		ActiveModelProbe probe = new ActiveModelProbe();
		Mockito.when(test1.getElteToProbe()).thenReturn(probe);
		ModelUpdationPlugin updationPlugin = new ModelUpdationPlugin(test1);
		updationPlugin.updateModel(MODEL_PATH);
		LocationList list = new LocationList();
		TemplateInstance instance = new TemplateInstance(), instance2 = new TemplateInstance();
		instance.setTemplateId(1);
		Location location = new Location("Location1", true);
		instance.setLocation(location);
		Location location2 = new Location("Location2", true);
		instance2.setLocation(location2);
		list.add(instance);
		list.add(instance2);

		Mockito.doNothing().when(test1).updateModel(updationPlugin.getModelToUpdate());

		updationPlugin.locationUpdated(0, "Test", list);
		// Both flags are true, so one call is expected even with two instances in the list.
		Mockito.verify(test1, Mockito.times(1)).updateModel(Matchers.anyString());
	}
}
