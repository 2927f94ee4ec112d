/*
 * Drives RemoteGoalManager against the goal-manager stand-in, started on a free loopback port with
 * Test1.xml: the handshake, a new root goal, new goals asked for in a row, a refused connection, a
 * server that ends the connection, and environment data that make the model move.
 */
package test.elteto.updatemanager;

import elteto.goalmanagement.Goal;
import elteto.goalmanagement.goalmanager.GoalManagerStub;
import elteto.goalmanagement.mape.k.GoalModel;
import elteto.goalmanagement.mape.k.ModelRepository;
import elteto.utility.Utility;
import javafx.gui.utility.RemoteGoalManager;
import javafx.gui.utility.TemplateData;
import javafx.gui.utility.TransitionData;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TestRemoteGoalManager {

	public String MODEL_PATH = Paths.get(System.getProperty("user.dir")) + "/models/Test1.xml";
	/**
	 * Each handler feeds a queue, so the test can wait for what a handler receives and read it in
	 * arrival order.
	 */
	LinkedBlockingQueue<Object> goalModels = new LinkedBlockingQueue<>(), repositories = new LinkedBlockingQueue<>(),
			keys = new LinkedBlockingQueue<>(), transitions = new LinkedBlockingQueue<>(), data = new LinkedBlockingQueue<>();

	/**
	 * Binding port 0 lets the system pick an unused port; the socket is closed again so the caller
	 * can bind it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private RemoteGoalManager connect() throws Exception {
		int port = freePort();
		new GoalManagerStub(port, MODEL_PATH);
		RemoteGoalManager manager = new RemoteGoalManager("Test", "localhost:" + port);
		// All handlers are set before connect, so they are in place for what the handshake
		// delivers; newGoalHandler drops its input.
		manager.goalModelHandler = goalModels::add;
		manager.modelRepositoryHandler = repositories::add;
		manager.activeModelKeyHandler = keys::add;
		manager.newGoalHandler = goal -> {};
		manager.transitionHandler = transitions::add;
		manager.dataHandler = data::add;
		Assert.assertTrue(manager.connect());
		return manager;
	}

	private static Object next(LinkedBlockingQueue<Object> queue) throws InterruptedException {
		// Waits up to five seconds and returns null on timeout, which makes the following check
		// fail.
		return queue.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void testHandshakeFillsHandlers() throws Exception {
		connect();
		Assert.assertTrue(((GoalModel) next(goalModels)).getRootGoals().isEmpty());
		Assert.assertEquals(Utility.readFile(MODEL_PATH), ((ModelRepository) next(repositories)).get("Test1"));
		Assert.assertEquals("Test1", next(keys));
	}

	@Test
	void testNewRootGoalComesBackInGoalModel() throws Exception {
		RemoteGoalManager manager = connect();
		// Drains the handshake's goal model so the next one read answers addRootGoal.
		next(goalModels);
		Goal goal = manager.getNewGoal();
		goal.setName("Root");
		manager.addRootGoal(goal);
		Goal root = ((GoalModel) next(goalModels)).getRootGoals().get(0);
		Assert.assertEquals(goal.getId(), root.getId());
		Assert.assertEquals("Root", root.getName());
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void testEveryNewGoalRequestIsAnswered() throws Exception {
		RemoteGoalManager manager = connect();
		int last = manager.getNewGoal().getId();
		for (int i = 0; i < 200; i++) {
			int id = manager.getNewGoal().getId();
			Assert.assertNotEquals(last, id);
			last = id;
		}
	}

	@Test
	void testConnectWithoutServerFails() throws Exception {
		// Nothing listens on a freshly released port, so connect must return false rather than
		// throw.
		Assert.assertFalse(new RemoteGoalManager("Test", "localhost:" + freePort()).connect());
	}

	@Test
	void testServerClosingEndsConnection() throws Exception {
		// A plain ServerSocket accepts but sends nothing, so this checks the connection alone,
		// with no handshake.
		try (ServerSocket server = new ServerSocket(0)) {
			RemoteGoalManager manager = new RemoteGoalManager("Test", "localhost:" + server.getLocalPort());
			Assert.assertFalse(manager.isConnected());
			Assert.assertTrue(manager.connect());
			try (Socket accepted = server.accept()) {
				// Half-closing the output gives the client end of stream; the loop then allows up
				// to five seconds, 50 tries 100 ms apart, for isConnected to turn false.
				accepted.shutdownOutput();
				for (int i = 0; i < 50 && manager.isConnected(); i++) {
					Thread.sleep(100);
				}
				Assert.assertFalse(manager.isConnected());
			}
		}
	}

	@Test
	void testEnvDataMovesModel() throws Exception {
		RemoteGoalManager manager = connect();
		HashMap<String, Integer> env = new HashMap<>();
		// Test1.xml must have template 2 copy a into b and move to id3 once a is 11.
		env.put("a", 11);
		manager.updateEnvData(env);
		TemplateData written = (TemplateData) next(data);
		// templateId 0 marks the outside write itself, which comes before template 2's own write.
		Assert.assertEquals(0, written.getTemplateId());
		// Gson stores JSON numbers in a LinkedTreeMap as Double, so the value comes back as 11.0.
		Assert.assertEquals(11.0, written.getData().get("a"));
		written = (TemplateData) next(data);
		Assert.assertEquals(2, written.getTemplateId());
		Assert.assertEquals(11.0, written.getData().get("b"));
		TransitionData transition = (TransitionData) next(transitions);
		Assert.assertEquals(2, transition.getTemplateId());
		Assert.assertEquals("id3", transition.getLocationId());
	}
}
