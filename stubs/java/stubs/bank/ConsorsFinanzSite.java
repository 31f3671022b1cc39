// Stand-in for Consors Finanz's online banking (olb.consorsfinanz.de): login form, signed-in page, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Serves what the project's consorsfinanzbnpparibas code reads: /web/homebanking/home with the form
 * "loginForm" (loginForm:handle, loginForm:password, posted back to the home page), the signed-in
 * page without that form, and /c/portal/logout. A wrong password comes back as the form with p.error.
 */
public class ConsorsFinanzSite extends Site {

	/**
	 * Sign-in is a single flag on the site object that every client shares, whereas real online
	 * banking ties sign-in to each browser's session.
	 */
	private boolean loggedIn;

	public ConsorsFinanzSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "olb.consorsfinanz.de" };
	}

	private static String login(String error) {
		return (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
				+ "<form id=\"loginForm\" name=\"loginForm\" method=\"post\" action=\"/web/homebanking/home?p_p_lifecycle=1&amp;p_p_id=login\">"
				+ "<input id=\"loginForm:handle\" name=\"loginForm:handle\"><input id=\"loginForm:password\" name=\"loginForm:password\" type=\"password\">"
				+ "<button type=\"button\">Anmelden</button></form>";
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/c/portal/logout")) {
			loggedIn = false;
			html(exchange, "<p>Sie haben sich erfolgreich abgemeldet.</p><a href=\"/web/homebanking/home\">Erneut anmelden</a>");
		} else if (!path.equals("/web/homebanking/home")) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else if (form.containsKey("loginForm:handle")) {
			loggedIn = account.get("user").equals(form.get("loginForm:handle")) && account.get("password").equals(form.get("loginForm:password"));
			html(exchange, loggedIn ? home() : login("Ihre Zugangsdaten sind nicht korrekt. Bitte prüfen Sie Ihre Zugangsnummer und Ihr Passwort."));
		} else {
			html(exchange, loggedIn ? home() : login(null));
		}
	}

	private String home() {
		return "<h1>Willkommen, " + esc(account.get("name")) + "</h1><p>Kreditkartenkonto " + esc(account.get("account")) + ": " + de(account.balance())
				+ " €</p><a href=\"/c/portal/logout\">Abmelden</a>";
	}
}
