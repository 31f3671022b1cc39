package stubs.host;

/**
 * Stand-in for the host program's logger: the library looks up these public static methods by
 * reflection. Writes to standard error, so standard output carries only the job's result.
 * Level by system property "stub.log" (error, warn, info, debug, trace; default info).
 */
public class ConsoleLogger {

	private static final String LEVELS = "error warn info debug trace";

	private static void print(String level, String text) {
		if (LEVELS.indexOf(level) <= LEVELS.indexOf(System.getProperty("stub.log", "info"))) {
			System.err.println("[" + level.toUpperCase() + "] " + text);
		}
	}

	public static void error(String text) { print("error", text); }
	public static void warn(String text) { print("warn", text); }
	public static void info(String text) { print("info", text); }
	public static void debug(String text) { print("debug", text); }
	public static void trace(String text) { print("trace", text); }
}
