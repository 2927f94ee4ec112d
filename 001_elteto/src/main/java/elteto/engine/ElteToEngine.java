/*
 * Runs a timed-automata model: one instance of each template that the system line lists, its
 * templateId being its place there, counting from 1. Values live in one map, globals by name and
 * locals as "Template.name". A step fires one enabled transition at a time and looks again from
 * scratch, since a probe may swap the model from inside a callback. Every public method holds the
 * engine's lock.
 */
package elteto.engine;

import elteto.adaptation.ActiveModelProbe;
import elteto.taskgraph.TaskGraph;
import elteto.template.ELocType;
import elteto.template.Edge;
import elteto.template.Location;
import elteto.utility.Utility;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ElteToEngine {
	private static final Pattern DECLARATION = Pattern.compile("(const\\s+)?(int|clock|chan)\\s+(.+)", Pattern.DOTALL);
	private static final Pattern SYSTEM = Pattern.compile("system\\s+([^;]*);");
	private String name;
	private int port;
	private ActiveModelProbe probe = new ActiveModelProbe();
	private Model model;
	private LocationList locs;
	/**
	 * Channel ids never change for the engine's life; a later model's new channels take the next ids.
	 */
	private HashMap<String, Integer> channels = new HashMap<>();
	private HashMap<Integer, List<Synchronizer>> synchronizers = new HashMap<>();
	private LinkedList<Integer> signals = new LinkedList<>();
	/**
	 * When each instance's exponential delay runs out, by templateId, in milliseconds.
	 */
	private HashMap<Integer, Long> readyAt = new HashMap<>();
	private long lastTick;
	private volatile boolean running;
	private Thread thread;

	private static class Model {
		String xml;
		HashMap<String, ArrayList<Location>> templates = new HashMap<>();
		ArrayList<String> system = new ArrayList<>();
		HashMap<String, Integer> values = new HashMap<>();
		HashSet<String> constants = new HashSet<>();
		HashSet<String> clocks = new HashSet<>();
		ArrayList<String> channels = new ArrayList<>();
	}

	public ElteToEngine(String name, String modelPath, int port) throws Exception {
		this.name = name;
		this.port = port;
		load(Utility.readFile(modelPath));
	}

	public ActiveModelProbe getElteToProbe() {
		return probe;
	}

	public synchronized String getXmlModel() {
		return model.xml;
	}

	public synchronized HashMap<String, Object> getData(String[] names) {
		HashMap<String, Object> data = new HashMap<>();
		for (String key : names) {
			data.put(key, model.values.get(key));
		}
		return data;
	}

	public synchronized int getChannel(String channel) {
		return channels.getOrDefault(channel, 0);
	}

	public synchronized void register(int channelId, Synchronizer synchronizer) {
		synchronizers.computeIfAbsent(channelId, id -> new ArrayList<>()).add(synchronizer);
	}

	/**
	 * Queues a signal from outside. Once started, it and all that it causes are done on return.
	 */
	public synchronized void send(int channelId) {
		signals.add(channelId);
		step();
	}

	/**
	 * Writes the named values from outside, tells the probe, then steps.
	 */
	public synchronized void setData(HashMap<String, Integer> data) {
		model.values.putAll(data);
		probe.dataUpdated(0, new HashMap<>(data));
		step();
	}

	public synchronized void start() {
		HashMap<Integer, HashMap<String, Object>> data = new HashMap<>();
		data.put(0, locals(null));
		for (TemplateInstance instance : locs) {
			data.put(instance.getTemplateId(), locals(template(instance)));
		}
		probe.executionStarted(instances(), locs, data);
		running = true;
		lastTick = System.currentTimeMillis();
		thread = new Thread(this::run, name);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws InterruptedException {
		running = false;
		thread.join();
		synchronized (this) {
			probe.executionEnded();
		}
	}

	/**
	 * On a parse error the stack trace is printed and the current model stays.
	 */
	public synchronized void updateModel(String xml) {
		try {
			load(xml);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		probe.modelChanged(xml, instances(), locs);
	}

	private void run() {
		while (running) {
			synchronized (this) {
				for (; System.currentTimeMillis() - lastTick >= 1000; lastTick += 1000) {
					for (String clock : model.clocks) {
						model.values.merge(clock, 1, Integer::sum);
					}
				}
				step();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void step() {
		while (running && fire()) {
		}
	}

	/**
	 * Fires the first enabled transition: instances by templateId, edges in file order, then the
	 * head outside signal. While an instance is in a committed location, only a transition that a
	 * committed instance takes part in may fire.
	 */
	private boolean fire() {
		boolean committed = false;
		for (TemplateInstance instance : locs) {
			committed |= committed(instance);
		}
		for (TemplateInstance instance : locs) {
			for (Edge edge : instance.getLocation().getEdges()) {
				int channel = channel(edge, '!');
				if (edge.getSynchronisation() != null && channel == 0 || !enabled(instance, edge, true)) {
					continue;
				}
				if (channel != 0 && handshake(channel, instance, edge, committed)) {
					return true;
				}
				if (committed && !committed(instance) || channel != 0 && !synchronizers.containsKey(channel)) {
					continue;
				}
				HashMap<String, Object> written = move(instance, edge);
				if (channel != 0) {
					for (Synchronizer synchronizer : synchronizers.get(channel)) {
						synchronizer.receive(channel, locals(template(instance)));
					}
				}
				report(instance, written);
				return true;
			}
		}
		Integer signal = signals.poll();
		if (signal != null && handshake(signal, null, null, committed)) {
			return true;
		}
		if (signal != null) {
			signals.addFirst(signal);
		}
		return false;
	}

	/**
	 * Fires the sender's edge (none for an outside signal) with the first enabled receiving edge.
	 */
	private boolean handshake(int channel, TemplateInstance sender, Edge edge, boolean committed) {
		for (TemplateInstance instance : locs) {
			for (Edge receiving : instance.getLocation().getEdges()) {
				if (instance != sender && channel(receiving, '?') == channel && enabled(instance, receiving, false)
						&& (!committed || committed(instance) || sender != null && committed(sender))) {
					HashMap<String, Object> written = sender == null ? null : move(sender, edge);
					HashMap<String, Object> received = move(instance, receiving);
					if (sender != null) {
						report(sender, written);
					}
					report(instance, received);
					return true;
				}
			}
		}
		return false;
	}

	private int channel(Edge edge, char direction) {
		String sync = edge.getSynchronisation();
		return sync != null && sync.charAt(sync.length() - 1) == direction ? getChannel(sync.substring(0, sync.length() - 1)) : 0;
	}

	private static int evaluate(TaskGraph graph, HashMap<String, Integer> values, String template, HashMap<String, Object> written, int otherwise) {
		return graph == null ? otherwise : graph.evaluate(values, template, written);
	}

	private boolean committed(TemplateInstance instance) {
		return instance.getLocation().getLocType() == ELocType.COMMITTED;
	}

	/**
	 * The guard must hold, and the target's invariant on the values after the assignment, tried on
	 * a copy. A delayed edge also waits for the instance's exponential delay.
	 */
	private boolean enabled(TemplateInstance instance, Edge edge, boolean delayed) {
		String template = template(instance);
		HashMap<String, Integer> after = new HashMap<>(model.values);
		evaluate(edge.getAssignment(), after, template, null, 0);
		return evaluate(edge.getGuard(), model.values, template, null, 1) != 0 && evaluate(edge.getTarget().getInvariant(), after, template, null, 1) != 0
				&& (!delayed || readyAt.get(instance.getTemplateId()) <= System.currentTimeMillis());
	}

	/**
	 * Entering a location whose exponential rate r is above 0 draws a delay of -ln(U)/r seconds; an
	 * urgent location has none.
	 */
	private void enter(TemplateInstance instance, Location location, Model model) {
		instance.setLocation(location);
		int rate = location.getLocType() == ELocType.URGENT ? 0
				: evaluate(location.getExponentialRate(), model.values, model.system.get(instance.getTemplateId() - 1), null, 0);
		readyAt.put(instance.getTemplateId(), System.currentTimeMillis() + (rate > 0 ? (long) (-Math.log(1 - Math.random()) / rate * 1000) : 0));
	}

	private HashMap<String, Object> move(TemplateInstance instance, Edge edge) {
		HashMap<String, Object> written = new HashMap<>();
		evaluate(edge.getAssignment(), model.values, template(instance), written, 0);
		enter(instance, edge.getTarget(), model);
		return written;
	}

	private void report(TemplateInstance instance, HashMap<String, Object> written) {
		if (!written.isEmpty()) {
			probe.dataUpdated(instance.getTemplateId(), written);
		}
		probe.locationUpdated(instance.getTemplateId(), instance.getLocation().getId(), locs);
	}

	private String template(TemplateInstance instance) {
		return model.system.get(instance.getTemplateId() - 1);
	}

	private HashMap<Integer, String> instances() {
		HashMap<Integer, String> instances = new HashMap<>();
		for (int i = 0; i < model.system.size(); i++) {
			instances.put(i + 1, model.system.get(i));
		}
		return instances;
	}

	/**
	 * A template's locals, or the globals for null.
	 */
	private HashMap<String, Object> locals(String template) {
		HashMap<String, Object> data = new HashMap<>();
		model.values.forEach((key, value) -> {
			if (template == null ? !key.contains(".") : key.startsWith(template + ".")) {
				data.put(key, value);
			}
		});
		return data;
	}

	/**
	 * Parses the model and swaps it in. A non-const variable of both models keeps its value; an
	 * instance of a template of both models stays in the location of the same name where the new
	 * template has one.
	 */
	private void load(String xml) throws Exception {
		Model next = parse(xml);
		if (model != null) {
			model.values.forEach((key, value) -> {
				if (next.values.containsKey(key) && !next.constants.contains(key)) {
					next.values.put(key, value);
				}
			});
		}
		LocationList instances = new LocationList();
		for (String template : next.system) {
			int old = model == null ? -1 : model.system.indexOf(template);
			String current = old < 0 ? null : locs.get(old).getLocation().getName();
			Location start = null;
			for (Location location : next.templates.get(template)) {
				if (current != null && current.equals(location.getName()) || start == null && location.isInitialLoc()) {
					start = location;
				}
			}
			TemplateInstance instance = new TemplateInstance();
			instance.setTemplateId(instances.size() + 1);
			enter(instance, start, next);
			instances.add(instance);
		}
		for (String channel : next.channels) {
			channels.putIfAbsent(channel, channels.size() + 1);
		}
		model = next;
		locs = instances;
	}

	private static Model parse(String xml) throws Exception {
		Model model = new Model();
		model.xml = xml;
		Element nta = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		declare(model, text(nta, "declaration"), null);
		for (Element template : children(nta, "template")) {
			String name = text(template, "name").trim();
			declare(model, text(template, "declaration"), name);
			String init = children(template, "init").get(0).getAttribute("ref");
			LinkedHashMap<String, Location> locations = new LinkedHashMap<>();
			for (Element element : children(template, "location")) {
				String id = element.getAttribute("id");
				String locationName = text(element, "name");
				Location location = new Location(locationName == null ? null : locationName.trim(), id.equals(init));
				attributes(location, element, "");
				location.setLocType(!children(element, "committed").isEmpty() ? ELocType.COMMITTED
						: !children(element, "urgent").isEmpty() ? ELocType.URGENT : ELocType.SIMPLE);
				location.setInvariant(graph(element, "invariant"));
				location.setExponentialRate(graph(element, "exponentialrate"));
				for (Element nameElement : children(element, "name")) {
					attributes(location, nameElement, Location.NAME_PREFIX);
				}
				locations.put(id, location);
			}
			for (Element transition : children(template, "transition")) {
				Location source = locations.get(children(transition, "source").get(0).getAttribute("ref"));
				String sync = label(transition, "synchronisation");
				source.addEdge(new Edge(source, locations.get(children(transition, "target").get(0).getAttribute("ref")),
						graph(transition, "guard"), sync == null ? null : sync.replaceAll("\\s", ""), graph(transition, "assignment")));
			}
			model.templates.put(name, new ArrayList<>(locations.values()));
		}
		Matcher system = SYSTEM.matcher(text(nta, "system"));
		system.find();
		for (String name : system.group(1).split(",")) {
			model.system.add(name.trim());
		}
		return model;
	}

	/**
	 * Reads "int a = 1, b;", "const int k = 5;", "clock t;" and "chan c;" statements; a variable
	 * without an initializer starts at 0.
	 */
	private static void declare(Model model, String text, String template) {
		if (text == null) {
			return;
		}
		for (String statement : text.replaceAll("//.*", "").split(";")) {
			if (statement.isBlank()) {
				continue;
			}
			Matcher declaration = DECLARATION.matcher(statement.trim());
			if (!declaration.matches()) {
				throw new IllegalArgumentException("Unknown declaration: " + statement);
			}
			for (String variable : declaration.group(3).split(",")) {
				String[] parts = variable.split("=", 2);
				String name = parts[0].trim();
				String key = template == null ? name : template + "." + name;
				if (declaration.group(2).equals("chan")) {
					model.channels.add(name);
					continue;
				}
				model.values.put(key, parts.length > 1 ? new TaskGraph(parts[1]).evaluate(model.values, template, null) : 0);
				if (declaration.group(1) != null) {
					model.constants.add(key);
				}
				if (declaration.group(2).equals("clock")) {
					model.clocks.add(key);
				}
			}
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && node.getNodeName().equals(tag)) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static String text(Element parent, String tag) {
		List<Element> children = children(parent, tag);
		return children.isEmpty() ? null : children.get(0).getTextContent();
	}

	private static String label(Element parent, String kind) {
		for (Element label : children(parent, "label")) {
			if (label.getAttribute("kind").equals(kind)) {
				return label.getTextContent();
			}
		}
		return null;
	}

	private static TaskGraph graph(Element parent, String kind) {
		String label = label(parent, kind);
		return label == null ? null : new TaskGraph(label);
	}

	private static void attributes(Location location, Element element, String prefix) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			location.addAttribute(prefix + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
	}
}
