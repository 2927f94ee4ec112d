/*
 * Stand-in for the goal-manager server, which cannot be had here: a small working server for
 * RemoteGoalManager. "GoalManagerStub PORT MODEL.xml..." listens on PORT on loopback, one thread a
 * client, one JSON Command a line; replies carry the request's own CommandType. The repository maps
 * each file's name without ".xml" to its text, and the first is the active model, which a started
 * ElteToEngine runs. Its moves and data go to the registered clients as TRANSITION and DATA.
 */
package elteto.goalmanagement.goalmanager;

import elteto.adaptation.ActiveModelProbe;
import elteto.engine.ElteToEngine;
import elteto.engine.LocationList;
import elteto.goalmanagement.Goal;
import elteto.goalmanagement.mape.k.GoalModel;
import elteto.goalmanagement.mape.k.ModelRepository;
import elteto.utility.Utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoalManagerStub {
	private Gson gson = new Gson();
	private GoalModel goalModel = new GoalModel();
	private ModelRepository repository = new ModelRepository();
	private String activeKey;
	private ElteToEngine engine;
	private ServerSocket server;
	private List<PrintWriter> registered = new CopyOnWriteArrayList<>();
	private int lastGoalId;

	public GoalManagerStub(int port, String... models) throws Exception {
		for (String model : models) {
			String key = Paths.get(model).getFileName().toString().replaceFirst("\\.xml$", "");
			repository.put(key, Utility.readFile(model));
			if (activeKey == null) {
				activeKey = key;
			}
		}
		engine = new ElteToEngine("GoalManagerStub", models[0], port);
		engine.getElteToProbe().register(new ActiveModelProbe() {
			@Override
			public void locationUpdated(int templateId, String locationId, LocationList locs) {
				push(CommandType.TRANSITION, String.valueOf(templateId), locationId);
			}

			@Override
			public void dataUpdated(int templateId, HashMap<String, Object> newData) {
				push(CommandType.DATA, String.valueOf(templateId), gson.toJson(newData));
			}
		});
		engine.start();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept).start();
	}

	public static void main(String[] args) throws Exception {
		new GoalManagerStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void serve(Socket socket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				handle(gson.fromJson(line, Command.class), out);
			}
			registered.remove(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void send(PrintWriter out, CommandType command, String... data) {
		out.println(gson.toJson(new Command(command, data)));
	}

	private void push(CommandType command, String... data) {
		for (PrintWriter out : registered) {
			send(out, command, data);
		}
	}

	private synchronized void handle(Command command, PrintWriter out) {
		String[] data = command.getData();
		switch (command.getCommand()) {
		case GET_GOAL_MODEL:
			send(out, command.getCommand(), gson.toJson(goalModel));
			return;
		case GET_MODEL_REPOSITORY:
			send(out, command.getCommand(), gson.toJson(repository));
			return;
		case GET_ACTIVE_MODEL_KEY:
			send(out, command.getCommand(), activeKey);
			return;
		case GET_NEW_GOAL:
			send(out, command.getCommand(), gson.toJson(new Goal(++lastGoalId)));
			return;
		case REGISTER_FOR_UPDATES:
			registered.add(out);
			return;
		case UNREGISTER_FOR_UPDATES:
			registered.remove(out);
			return;
		case ADD_ROOT_GOAL:
			goalModel.getRootGoals().add(gson.fromJson(data[0], Goal.class));
			break;
		case ADD_GOAL:
			find(goalModel.getRootGoals(), Integer.parseInt(data[0])).getSubGoals().add(gson.fromJson(data[1], Goal.class));
			break;
		case UPDATE_GOAL:
			Goal goal = gson.fromJson(data[0], Goal.class);
			replace(goalModel.getRootGoals(), goal.getId(), goal);
			break;
		case DELETE_GOAL:
			int id = Integer.parseInt(data[1]);
			find(goalModel.getRootGoals(), Integer.parseInt(data[0])).getSubGoals().removeIf(sub -> sub.getId() == id);
			break;
		case DELETE_GOAL_WITH_ID:
			replace(goalModel.getRootGoals(), Integer.parseInt(data[0]), null);
			break;
		case UPDATE_MODEL:
			repository.put(data[0], data[1]);
			if (data[0].equals(activeKey)) {
				engine.updateModel(data[1]);
			}
			push(CommandType.GET_MODEL_REPOSITORY, gson.toJson(repository));
			return;
		case DELETE_MODEL:
			repository.remove(data[0]);
			push(CommandType.GET_MODEL_REPOSITORY, gson.toJson(repository));
			return;
		case UPDATE_ENV_DATA:
			engine.setData(gson.fromJson(data[0], new TypeToken<HashMap<String, Integer>>() {}.getType()));
			return;
		default:
			return;
		}
		push(CommandType.GET_GOAL_MODEL, gson.toJson(goalModel));
	}

	private static Goal find(List<Goal> goals, int id) {
		for (Goal goal : goals) {
			Goal found = goal.getId() == id ? goal : find(goal.getSubGoals(), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Puts the goal in the place of the one with that id, or removes that one for null.
	 */
	private static void replace(List<Goal> goals, int id, Goal goal) {
		for (int i = 0; i < goals.size(); i++) {
			if (goals.get(i).getId() == id) {
				if (goal == null) {
					goals.remove(i);
				} else {
					goals.set(i, goal);
				}
				return;
			}
			replace(goals.get(i).getSubGoals(), id, goal);
		}
	}
}
