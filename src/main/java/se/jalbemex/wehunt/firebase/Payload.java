package se.jalbemex.wehunt.firebase;

import java.util.ArrayList;
import java.util.List;

/**
 * The payload string of a push/system message: a prefix naming the kind of message, then its
 * arguments, separated by ':' ("request_hunt_reports:<huntId>:<reportId>").
 */
public class Payload {
	public static final String SEPARATOR = ":";

	private String prefix;
	private final List<String> args = new ArrayList<>();

	public Payload() {
	}

	/**
	 * Splits a received payload string; never null.
	 */
	public static Payload parse(String payload) {
		Payload result = new Payload();
		if (payload == null) return result;
		String[] parts = payload.split(SEPARATOR, -1);
		result.prefix = parts[0];
		for (int i = 1; i < parts.length; i++) {
			result.args.add(parts[i]);
		}
		return result;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void addArg(String arg) {
		args.add(arg);
	}

	/**
	 * Null when the payload has no argument at that index.
	 */
	public String getArg(int index) {
		return index < args.size() ? args.get(index) : null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
		for (String arg : args) {
			sb.append(SEPARATOR).append(arg);
		}
		return sb.toString();
	}
}
