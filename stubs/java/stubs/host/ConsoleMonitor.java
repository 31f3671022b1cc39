package stubs.host;

/** Stand-in for the host program's progress monitor (public static methods looked up by reflection). */
public class ConsoleMonitor {

	public static void log(String text) {
		System.err.println("[MONITOR] " + text);
	}

	public static void setPercentComplete(int percent) {
		System.err.println("[MONITOR] " + percent + " %");
	}
}
