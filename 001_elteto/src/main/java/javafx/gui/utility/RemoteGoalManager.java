/*
 * Client for a remote goal manager that exchanges JSON-encoded Command objects over a socket, one
 * per line. connect opens the socket and starts a reader thread running connectionLoop. It then
 * waits until that thread has created the writer, and sends the initial requests. Replies come
 * back asynchronously and are passed to whichever public Handler fields are set. The socket object
 * also serves as the monitor for the startup handshake and for getNewGoal's blocking wait.
 */
package javafx.gui.utility;

import elteto.goalmanagement.Goal;
import elteto.goalmanagement.goalmanager.Command;
import elteto.goalmanagement.goalmanager.CommandType;
import elteto.goalmanagement.mape.k.GoalModel;
import elteto.goalmanagement.mape.k.ModelRepository;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.Socket;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteGoalManager implements Serializable {

	private static final long serialVersionUID = -8991765363838352171L;
	private String name;
	private String url;
	/**
	 * Besides carrying the connection, this object is locked and waited on to coordinate with the
	 * reader thread.
	 */
	private Socket socket;
	private Goal newGoal;
	private PrintWriter out = null;
	private Gson gson = new Gson();
	public Handler goalModelHandler;
	public Handler modelRepositoryHandler;
	public Handler newGoalHandler;
	public Handler activeModelKeyHandler;
	public Handler transitionHandler;
	public Handler dataHandler;
	ModelRepository modelRepository;
	/**
	 * Set by the reader thread once the output writer exists. connect waits on it before sending.
	 */
	AtomicBoolean started = new AtomicBoolean(false);

	public RemoteGoalManager(String name, String url) {
		this.name = name;
		this.url = url;
	}

	/**
	 * An open socket short-circuits the call. Otherwise the whole connect-and-handshake sequence
	 * runs again.
	 */
	public boolean connect() {
		if(this.socket != null && !this.socket.isClosed()) {
			return true;
		}
		this.socket = null;
		
		try {
			// The placeholder scheme lets URI split the "host:port" string. For example, url
			// "localhost:5000" yields host "localhost" and port 5000.
			URI uri = new URI("my://" + this.url);
			String hostName = uri.getHost();
			int port = uri.getPort();
			this.socket = new Socket(hostName, port);
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					connectionLoop();
				}
			});
			t.start();
		} catch (Exception e) {
			System.out.println("Unable to connect: \"" + name + "\" at URL: \"" + url + "\"");
		}
		
		// The wait is required because writeMessage silently drops messages while out is still
		// null. Without it, the initial requests below could be lost.
		if(this.socket != null)  {
			synchronized (this.socket) {
				try {
					while(!started.get()) {
						this.socket.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Requests the goal model, subscribes to updates, then asks for the model
				// repository and the active model key. Each answer arrives later through the
				// reader thread.
				this.getGoalModel();
				this.register();
				this.getModelRepository();
				this.getActiveModelKey();
			}
		}
		
		if(this.socket != null) {
			return true;
		}
		return false;
	}

	private void connectionLoop() {
		String inputMsg;
		try {
			out = new PrintWriter(this.socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			synchronized (this.socket) {
				started.set(true);
				this.socket.notifyAll();
			}

			// Each received line is decoded as a Command. data[0] (and data[1] where used) carry
			// the JSON or plain-text payload for that command.
			do {
				// Read new msg.
				inputMsg = in.readLine();
				if (inputMsg != null) {
					Command cmd = gson.fromJson(inputMsg, Command.class);
					String[] data = cmd.getData();
					switch (cmd.getCommand()) {
					case GET_GOAL_MODEL:
						GoalModel goalModel = gson.fromJson(data[0], GoalModel.class);
						this.goalModelHandler.handle(goalModel);
						break;
					case GET_MODEL_REPOSITORY:
						this.modelRepository = gson.fromJson(data[0], ModelRepository.class);
						if(this.modelRepositoryHandler != null) {
							this.modelRepositoryHandler.handle(modelRepository);
						}
						break;
					case GET_ACTIVE_MODEL_KEY:
						String activeModelKey = data[0];
						if(this.activeModelKeyHandler != null) {
							if(activeModelKey != null) {
								this.activeModelKeyHandler.handle(activeModelKey);
							}
						}
						break;
					case GET_NEW_GOAL:
						Goal goal = gson.fromJson(data[0], Goal.class);
						// The goal is stored before waiters are woken, so getNewGoal returns the
						// fresh value.
						this.newGoal = goal;
						this.newGoalHandler.handle(goal);
						synchronized (this.socket) {
							this.socket.notifyAll();
						}
						break;
					case TRANSITION:
						int templateId = gson.fromJson(data[0], Integer.class);
						String locationId = data[1];
						if(this.transitionHandler != null) {
							TransitionData transitionData = new TransitionData(templateId, locationId);
							this.transitionHandler.handle(transitionData);
						}
						break;
					case DATA:
						templateId = gson.fromJson(data[0], Integer.class);
						// The TypeToken preserves the generic map type so Gson can decode the
						// template data as a string-keyed map.
						Type type = new TypeToken<LinkedTreeMap<String, Object>>(){}.getType();
						LinkedTreeMap<String, Object> templateData = gson.fromJson(data[1], type);
						if(this.dataHandler != null) {
							TemplateData tData = new TemplateData(templateId, templateData);
							this.dataHandler.handle(tData);
						}
						break;
					default:
						break;
					}
				}
			} while (inputMsg != null && !this.socket.isClosed());
			// Closing and clearing the socket lets a later connect call build a new connection.
			this.socket.close();
			this.socket = null;

		} catch (Exception e) {
			try {
				this.socket.close();
			} catch (IOException closeFailed) {
				closeFailed.printStackTrace();
			}
			this.socket = null;
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		return this.socket != null && !this.socket.isClosed();
	}

	public void dispose() {
		this.name = null;
		this.url = null;
		try {
			this.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing before the reader thread has created out. Otherwise it sends one JSON line and
	 * flushes immediately.
	 */
	public void writeMessage(CommandType command, String... data) {
		if(out != null) {
			Command cmd = new Command(command,data);
			out.println(gson.toJson(cmd));
			out.flush();
		}
	}

	public void getGoalModel() {
		this.writeMessage(CommandType.GET_GOAL_MODEL);
	}

	public void getModelRepository() {
		this.writeMessage(CommandType.GET_MODEL_REPOSITORY);
	}

	public void getActiveModelKey() {
		this.writeMessage(CommandType.GET_ACTIVE_MODEL_KEY);
	}

	public void register() {
		this.writeMessage(CommandType.REGISTER_FOR_UPDATES);
	}

	public void unregister() {
		this.writeMessage(CommandType.UNREGISTER_FOR_UPDATES);
	}

	/**
	 * The local repository is updated and the handler notified before the server is told. This
	 * requires that a GET_MODEL_REPOSITORY reply has already filled modelRepository.
	 */
	public void updateModel(String key, String model) {
		this.modelRepository.put(key, model);
		if(this.modelRepositoryHandler != null) {
			this.modelRepositoryHandler.handle(this.modelRepository);
		}
		this.writeMessage(CommandType.UPDATE_MODEL, key, model);
	}

	public void deleteModel(String key) {
		this.writeMessage(CommandType.DELETE_MODEL, key);
	}

	/**
	 * Blocks the caller until the reader thread receives a GET_NEW_GOAL reply and calls notifyAll
	 * on the socket.
	 */
	public Goal getNewGoal() {
		synchronized (this.socket) {
			this.newGoal = null;
			this.writeMessage(CommandType.GET_NEW_GOAL);
			try {
				while (this.newGoal == null) {
					this.socket.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return this.newGoal;
	}

	public void updateEnvData(HashMap<String, Integer> data) {
		this.writeMessage(CommandType.UPDATE_ENV_DATA, this.gson.toJson(data));
	}

	/**
	 * parent and the goal are sent as separate string arguments, the goal encoded as JSON.
	 */
	public void addGoal(int parent, Goal goal) {
		this.writeMessage(CommandType.ADD_GOAL, String.valueOf(parent), this.gson.toJson(goal));
	}

	public void updateGoal(Goal goal) {
		this.writeMessage(CommandType.UPDATE_GOAL ,this.gson.toJson(goal));
	}

	public void addRootGoal(Goal goal) throws RemoteException {
		this.writeMessage(CommandType.ADD_ROOT_GOAL, this.gson.toJson(goal));
	}

	/**
	 * Identifies the goal by its parent and its id, unlike deleteGoalWithID, which uses the id
	 * alone.
	 */
	public void deleteGoal(int parent, int goalId) {
		this.writeMessage(CommandType.DELETE_GOAL, String.valueOf(parent), String.valueOf(goalId));
	}

	public void deleteGoalWithID(int id) {
		this.writeMessage(CommandType.DELETE_GOAL_WITH_ID, String.valueOf(id));
	}

}
