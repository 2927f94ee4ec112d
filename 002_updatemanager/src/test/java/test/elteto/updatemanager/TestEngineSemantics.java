/*
 * Runs small models, each swapped into an engine with updateModel, and checks the moves that a
 * mocked probe plugin is told of: clocks, invariants, committed locations, the signal queue and a
 * model that does not parse.
 */
package test.elteto.updatemanager;

import elteto.adaptation.ActiveModelProbeInterface;
import elteto.engine.ElteToEngine;
import elteto.engine.LocationList;
import elteto.utility.Utility;

import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Assert;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.InOrder;
import org.mockito.Mockito;
import org.mockito.verification.VerificationMode;

class TestEngineSemantics {

	/**
	 * Test1.xml only seeds the constructor; each test but the last swaps in its own model.
	 */
	public String MODEL_PATH = Paths.get(System.getProperty("user.dir")) + "/models/Test1.xml";
	/**
	 * JUnit Jupiter makes a new instance for each test method, so each test gets a fresh mock.
	 */
	ActiveModelProbeInterface probe = Mockito.mock(ActiveModelProbeInterface.class);

	/**
	 * The mock is registered after updateModel, so the swap's modelChanged is not recorded; the
	 * engine's daemon thread is left running.
	 */
	private ElteToEngine start(String model) throws Exception {
		ElteToEngine engine = new ElteToEngine("Test", MODEL_PATH, 0);
		engine.updateModel("<nta>" + model + "</nta>");
		engine.getElteToProbe().register(probe);
		engine.start();
		return engine;
	}

	/**
	 * Labels come as kind, text pairs, and their text is inserted raw, hence the &gt; and &lt; in
	 * callers.
	 */
	private static String edge(String source, String target, String... labels) {
		String edge = "<transition><source ref=\"" + source + "\"/><target ref=\"" + target + "\"/>";
		for (int i = 0; i < labels.length; i += 2) {
			edge += "<label kind=\"" + labels[i] + "\">" + labels[i + 1] + "</label>";
		}
		return edge + "</transition>";
	}

	private void verifyMove(VerificationMode mode, int templateId, String locationId) {
		Mockito.verify(probe, mode).locationUpdated(ArgumentMatchers.eq(templateId), ArgumentMatchers.eq(locationId), ArgumentMatchers.any());
	}

	@Test
	void testClockGuardFiresOnlyAfterItsTime() throws Exception {
		start("<declaration>clock x;</declaration><template><name>T</name><location id=\"a\"/><location id=\"b\"/><init ref=\"a\"/>"
				+ edge("a", "b", "guard", "x &gt;= 1") + "</template><system>system T;</system>");
		// Clock x gains 1 for each whole second after start, so the guard stays false through the
		// first half second.
		verifyMove(Mockito.after(500).never(), 1, "b");
		verifyMove(Mockito.timeout(2000), 1, "b");
	}

	@Test
	void testSignalWaitsUntilReceivable() throws Exception {
		ElteToEngine engine = start("<declaration>clock x; chan c;</declaration><template><name>T</name><location id=\"a\"/><location id=\"b\"/>"
				+ "<init ref=\"a\"/>" + edge("a", "b", "synchronisation", "c?", "guard", "x &gt;= 1") + "</template><system>system T;</system>");
		// No receiving edge is enabled while x is 0, so fire puts the signal back at the head of
		// the queue and the engine loop delivers it once x reaches 1.
		engine.send(engine.getChannel("c"));
		verifyMove(Mockito.after(500).never(), 1, "b");
		verifyMove(Mockito.timeout(2000), 1, "b");
	}

	@Test
	void testInvariantKeepsEdgeFromFiring() throws Exception {
		// Edge a to b would make y 5, breaking b's invariant y < 3 on the trial copy, so only a to
		// c can fire.
		start("<declaration>int y;</declaration><template><name>T</name><location id=\"a\"/><location id=\"b\"><label kind=\"invariant\">y &lt; 3</label>"
				+ "</location><location id=\"c\"/><init ref=\"a\"/>" + edge("a", "b", "assignment", "y = 5") + edge("a", "c")
				+ "</template><system>system T;</system>");
		verifyMove(Mockito.timeout(1000), 1, "c");
		// Location c has no edges, so once there b stays unreachable.
		verifyMove(Mockito.never(), 1, "b");
	}

	@Test
	void testCommittedLocationGoesFirst() throws Exception {
		// A comes first by templateId, but B starts in a committed location, so fire skips A's
		// edge until B has moved to d.
		start("<template><name>A</name><location id=\"a\"/><location id=\"b\"/><init ref=\"a\"/>" + edge("a", "b") + "</template>"
				+ "<template><name>B</name><location id=\"c\"><committed/></location><location id=\"d\"/><init ref=\"c\"/>" + edge("c", "d")
				+ "</template><system>system A, B;</system>");
		verifyMove(Mockito.timeout(1000), 1, "b");
		InOrder order = Mockito.inOrder(probe);
		order.verify(probe).locationUpdated(ArgumentMatchers.eq(2), ArgumentMatchers.eq("d"), ArgumentMatchers.any());
		order.verify(probe).locationUpdated(ArgumentMatchers.eq(1), ArgumentMatchers.eq("b"), ArgumentMatchers.any());
	}

	@Test
	void testXmlErrorKeepsCurrentModel() throws Exception {
		ElteToEngine engine = new ElteToEngine("Test", MODEL_PATH, 0);
		engine.getElteToProbe().register(probe);
		// The truncated XML fails to parse inside load before anything is swapped, so updateModel
		// prints the trace and returns.
		engine.updateModel("<nta><template>");
		Assert.assertEquals(Utility.readFile(MODEL_PATH), engine.getXmlModel());
		// Values of the seeded model, such as a at 10, stay as they were.
		Assert.assertEquals(10, engine.getData(new String[] { "a" }).get("a"));
		Mockito.verify(probe, Mockito.never()).modelChanged(ArgumentMatchers.anyString(), ArgumentMatchers.<HashMap<Integer, String>>any(), ArgumentMatchers.<LocationList>any());
	}
}
