package stubs.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program's dialog interface. Messages go to standard error and are kept in
 * {@link #messages}; every question reads its answer as one line from standard input, so a run can
 * pipe TAN, PIN, codes and captcha texts. No answer left counts as the user's cancel.
 */
public class ConsoleDialog {

	public static final List<String> messages = new ArrayList<String>();
	private static BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

	/** Lets a test hand in the answers instead of standard input. */
	public static void setInput(InputStream in) {
		input = new BufferedReader(new InputStreamReader(in));
		messages.clear();
	}

	private static void show(String kind, String text) {
		messages.add(kind + ": " + text);
		System.err.println("[DIALOG " + kind + "] " + text);
	}

	private static String ask(String kind, String text) {
		show(kind, text);
		try {
			String answer = input.readLine();
			if (answer != null) {
				return answer.trim();
			}
		} catch (IOException error) {
			// no answer: same as a cancel
		}
		throw new RuntimeException("OperationCanceledException: keine Antwort für " + kind);
	}

	public static void warn(String text, String logo) { show("WARN", text); }
	public static void error(String text, String logo) { show("ERROR", text); }
	public static void notify(String text) { show("NOTIFY", text); }
	public static void notifyError(String text, String logo) { show("NOTIFY-ERROR", text); }
	public static String askTAN(String tanArt, String text, String logo) { return ask("TAN " + tanArt, text); }
	public static String askCaptcha(InputStream image, String logo) { return ask("CAPTCHA", "Captcha-Text eingeben"); }
	public static String askImageTAN(String tanArt, InputStream image, String text, String imageName) { return ask("TAN " + tanArt, text); }
	public static String askSecCode(String art, String text, Integer min, Integer max, String logo) { return ask("CODE " + art, text); }
	public static String askMTANforTransaction(String text, String source, String logo) { return ask("MTAN", text); }
	public static String askPINforTransaction(String text, String source, String logo) { return ask("PIN", text); }
	public static String askSecCodeforTransaction(String art, String text, Integer min, Integer max, String logo) { return ask("CODE " + art, text); }
	public static String askBankingAppforTransaction(String text, String source, String logo) { return ask("APP", text); }
}
