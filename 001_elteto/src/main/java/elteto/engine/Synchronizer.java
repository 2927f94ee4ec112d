package elteto.engine;

import java.util.HashMap;

/**
 * Registered on a channel, it receives each signal that the model sends there with no partner,
 * along with the sender's local values.
 */
public abstract class Synchronizer {
	public abstract void receive(int channelId, HashMap<String, Object> data);
}
