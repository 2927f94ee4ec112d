/*
 * Represents one location of a template: its name, its attributes, and whether it is the initial
 * location. It also holds optional invariant and exponential-rate expressions as TaskGraph
 * objects, and the outgoing edges. Parsing code fills a Location through the setters and add
 * methods. Readers then query it through the getters.
 */
package elteto.template;

import elteto.taskgraph.TaskGraph;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class Location {
	public static final String NAME_PREFIX = "name_";
	private String name;
	/**
	 * A LinkedHashMap keeps attributes in insertion order, even though the field is typed as
	 * HashMap.
	 */
	private HashMap<String, String> attributes = new LinkedHashMap<>();
	/**
	 * Every location is SIMPLE unless setLocType changes it.
	 */
	private ELocType locType = ELocType.SIMPLE;
	private TaskGraph invariant = null;
	private TaskGraph exponentialRate = null;
	private LinkedList<Edge> edges = new LinkedList<>();
	private boolean initialLoc = false;

	public Location() {

	}

	public Location(String name, boolean initialLoc) {
		this.name = name;
		this.initialLoc = initialLoc;
	}

	public Location(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public void setLocType(ELocType locType) {
		this.locType = locType;
	}

	public ELocType getLocType() {
		return locType;
	}

	public String getAttributeValue(String key) {
		return attributes.get(key);
	}

	/**
	 * Returns null when no "id" attribute was added.
	 */
	public String getId() {
		return attributes.get("id");
	}

	public TaskGraph getInvariant() {
		return invariant;
	}

	public void setInvariant(TaskGraph invariant) {
		this.invariant = invariant;
	}
	
	public TaskGraph getExponentialRate() {
		return exponentialRate;
	}

	public void setExponentialRate(TaskGraph exponentialRate) {
		this.exponentialRate = exponentialRate;
	}

	public void addEdge(Edge e) {
		this.edges.add(e);
	}

	@SuppressWarnings("unchecked")
	public LinkedList<Edge> getEdges() {
		// Returns a shallow copy, so adding to or removing from the returned list does not change
		// this location. Use addEdge or removeEdge for that.
		return (LinkedList<Edge>) edges.clone();
	}
	
	public boolean removeEdge(Edge edge){
		return edges.remove(edge);
	}

	@Override
	public String toString() {
		// When there is no name, the id is used with a "_" prefix. For example, id "id3" gives
		// "_id3". If both are missing, the result is "_null".
		return name != null ? name : "_"+getId();
	}
	
	public boolean isInitialLoc() {
		return this.initialLoc;
	}

	public void setInitialLoc(boolean initialLoc) {
		this.initialLoc = initialLoc;
	}
}
