/*
 * Pairs a command type with its string arguments; the varargs array is kept as passed.
 */
package elteto.goalmanagement.goalmanager;

public class Command {
	private CommandType command;
	private String[] data;

	public Command(CommandType command, String... data) {
		this.command = command;
		this.data = data;
	}

	public CommandType getCommand() {
		return command;
	}

	public String[] getData() {
		return data;
	}
}
