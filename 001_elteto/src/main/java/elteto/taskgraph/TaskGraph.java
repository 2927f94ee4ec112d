/*
 * An expression of a model, parsed once into a tree and evaluated against the variable values. A
 * name is looked up among the template's locals ("Template.name") before the globals. Every value
 * is an int; a boolean is 1 or 0. "=" writes a value, "," evaluates both sides in turn.
 */
package elteto.taskgraph;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskGraph {
	/**
	 * Two-character operators come before single characters in the alternation, so "<=" is one
	 * token; leading spaces are skipped, and a character that no branch matches, such as ".",
	 * makes the constructor throw.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\w+|&&|\\|\\||[<>=!]=|[-+*/%<>=!(),])");
	/**
	 * Binary operators from the loosest to the tightest binding.
	 */
	private static final String[][] LEVELS = { { "," }, { "=" }, { "||" }, { "&&" }, { "==", "!=" },
			{ "<", "<=", ">", ">=" }, { "+", "-" }, { "*", "/", "%" } };
	/**
	 * A leaf has no children; unary "!" and "-" keep their operand in right, with left null.
	 */
	private String token;
	private TaskGraph left;
	private TaskGraph right;

	private TaskGraph(String token, TaskGraph left, TaskGraph right) {
		this.token = token;
		this.left = left;
		this.right = right;
	}

	public TaskGraph(String expression) {
		String text = expression.trim();
		LinkedList<String> tokens = new LinkedList<>();
		Matcher m = TOKEN.matcher(text);
		// Each token must begin where the last one ended, since region and lookingAt anchor the
		// match there.
		for (int at = 0; at < text.length(); at = m.end()) {
			if (!m.region(at, text.length()).lookingAt()) {
				throw new IllegalArgumentException("Unexpected character in: " + expression);
			}
			tokens.add(m.group(1));
		}
		TaskGraph root = parse(tokens, 0);
		// Leftover tokens mean the text was not one expression: for "a b" the parse stops after a
		// and b remains.
		if (!tokens.isEmpty()) {
			throw new IllegalArgumentException("Unexpected " + tokens.peek() + " in: " + expression);
		}
		this.token = root.token;
		this.left = root.left;
		this.right = root.right;
	}

	/**
	 * Each level parses the next tighter one and folds its own operators left to right, so "a - b
	 * - c" is (a - b) - c and "1 + 2 * 3" is 1 + (2 * 3).
	 */
	private static TaskGraph parse(LinkedList<String> tokens, int level) {
		if (level == LEVELS.length) {
			return operand(tokens);
		}
		TaskGraph graph = parse(tokens, level + 1);
		while (Arrays.asList(LEVELS[level]).contains(tokens.peek())) {
			graph = new TaskGraph(tokens.poll(), graph, parse(tokens, level + 1));
		}
		return graph;
	}

	private static TaskGraph operand(LinkedList<String> tokens) {
		String token = tokens.poll();
		if ("!".equals(token) || "-".equals(token)) {
			return new TaskGraph(token, null, operand(tokens));
		}
		if ("(".equals(token)) {
			TaskGraph graph = parse(tokens, 0);
			if (!")".equals(tokens.poll())) {
				throw new IllegalArgumentException("Missing )");
			}
			return graph;
		}
		if (token == null || !token.matches("\\w+")) {
			throw new IllegalArgumentException("Unexpected " + token);
		}
		return new TaskGraph(token, null, null);
	}

	/**
	 * A local "template.name" wins over a global of the same name; a missing local falls back to
	 * the bare name.
	 */
	private static String key(HashMap<String, Integer> values, String template, String name) {
		String local = template + "." + name;
		return values.containsKey(local) ? local : name;
	}

	/**
	 * Every value that "=" writes is put into values and, unless it is null, into written.
	 */
	public int evaluate(HashMap<String, Integer> values, String template, HashMap<String, Object> written) {
		if (right == null) {
			if (token.matches("\\d+")) {
				return Integer.parseInt(token);
			}
			// An unknown name gets null from the map, and unboxing it throws NullPointerException.
			return token.equals("true") ? 1 : token.equals("false") ? 0 : values.get(key(values, template, token));
		}
		if (token.equals("=")) {
			// For template T, "x = 3" writes T.x when it exists, otherwise the global x, adding it
			// if absent.
			String key = key(values, template, left.token);
			int value = right.evaluate(values, template, written);
			values.put(key, value);
			if (written != null) {
				written.put(key, value);
			}
			return value;
		}
		int a = left == null ? 0 : left.evaluate(values, template, written);
		// Short-circuit: "0 && (x = 1)" returns 0 without running the assignment, and any nonzero
		// left side of || returns 1.
		if (token.equals("&&") && a == 0 || token.equals("||") && a != 0) {
			return a == 0 ? 0 : 1;
		}
		int b = right.evaluate(values, template, written);
		switch (token) {
		case "!":
			return b == 0 ? 1 : 0;
		case "-":
			return a - b;
		case "+":
			return a + b;
		case "*":
			return a * b;
		case "/":
			// Division truncates toward zero, so "7 / 2" is 3; a zero divisor throws
			// ArithmeticException.
			return a / b;
		case "%":
			return a % b;
		case "<":
			return a < b ? 1 : 0;
		case "<=":
			return a <= b ? 1 : 0;
		case ">":
			return a > b ? 1 : 0;
		case ">=":
			return a >= b ? 1 : 0;
		case "==":
			return a == b ? 1 : 0;
		case "!=":
			return a != b ? 1 : 0;
		case ",":
			return b;
		default:
			// Only && and || reach here, after the left side did not decide; "2 && 5" returns 1.
			return b == 0 ? 0 : 1;
		}
	}
}
