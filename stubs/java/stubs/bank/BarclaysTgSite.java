// Stand-in for Barclays' Tagesgeld/Festgeld online banking (service.barclays.de): login form, overview with the session token, account page with period search, paged "umsaetze" table, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Serves what the project's barclays _Tg code reads: the login form "/" (login[b_usr], login[b_pwd],
 * button type "Submit"), the overview with links carrying _toktok_ (no balance there), /<kontoart>/index
 * with span.betrag and the form /<kontoart>/umsatz/ (uf[start_date], uf[end_date], button.btn btn-finder), the table
 * "umsaetze" ten rows a page (numbered links, "Weiter" while more follow) and the "abmelden" button.
 * A wrong password comes back as the login form with the all_errors_explained list.
 */
public class BarclaysTgSite extends Site {

	/**
	 * One login state and one search period serve all clients, kept on the site object, unlike the
	 * per-client sessions of the real site.
	 */
	private boolean loggedIn;
	private String token = "";
	private LocalDate from, to;

	public BarclaysTgSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "service.barclays.de" };
	}

	private static String login(String error) {
		return (error == null ? "" : "<div class=\"all_errors_explained\"><ul><li>" + esc(error) + "</li></ul></div>")
				+ "<form action=\"/\" method=\"post\"><input name=\"login[b_usr]\"><input name=\"login[b_pwd]\" type=\"password\"><button type=\"Submit\">Anmelden</button></form>";
	}

	private void page(HttpExchange exchange, String body) throws IOException {
		html(exchange, "<p>Guthaben: <span class=\"betrag\">" + de(account.balance()) + " €</span></p>" + body
				+ "<form action=\"/logout\" method=\"post\"><input type=\"submit\" value=\"abmelden\"></form>");
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String kind = path.replaceAll("^/(\\w+)/.*", "$1");
		if (path.equals("/") && form.containsKey("login[b_usr]")) {
			loggedIn = account.get("user").equals(form.get("login[b_usr]")) && account.get("password").equals(form.get("login[b_pwd]"));
			token = Long.toHexString(System.nanoTime());
			if (loggedIn) {
				html(exchange, "<a href=\"/tagesgeld/index?_toktok_=" + token + "\">Tagesgeldkonto</a> <a href=\"/festgeld/index?_toktok_=" + token + "\">Festgeldkonto</a>");
			} else {
				html(exchange, login("Die Anmeldung ist fehlgeschlagen. Bitte überprüfen Sie Ihren Benutzernamen und Ihr Passwort."));
			}
		} else if (path.equals("/")) {
			html(exchange, login(null));
		} else if (path.equals("/logout")) {
			loggedIn = false;
			html(exchange, "<p>Sie haben sich aus dem Online-Banking-Bereich ausgeloggt.</p>");
		} else if (!loggedIn || path.endsWith("/index") && !token.equals(form.get("_toktok_"))) {
			html(exchange, "<p>Zu Ihrer Sicherheit wurden Sie automatisch abgemeldet.</p>");
		} else if (path.matches("/(tagesgeld|festgeld)/index")) {
			page(exchange, "<form action=\"/" + kind + "/umsatz/\" method=\"post\"><input name=\"uf[start_date]\"><input name=\"uf[end_date]\">"
					+ "<button type=\"submit\" class=\"btn btn-finder\">Suchen</button></form>");
		} else if (path.matches("/(tagesgeld|festgeld)/umsatz/")) {
			if (form.containsKey("uf[start_date]")) {
				from = date(form.get("uf[start_date]"));
				to = date(form.get("uf[end_date]"));
			}
			List<Account.Tx> txs = account.between(from, to);
			int at = Integer.parseInt(form.getOrDefault("seite", "1")), pages = (txs.size() + 9) / 10;
			if (txs.isEmpty()) {
				page(exchange, "<p>Es sind keine Umsätze im gewählten Zeitraum vorhanden.</p>");
				return;
			}
			StringBuilder rows = new StringBuilder("<table id=\"umsaetze\"><tr><th>Buchungstag</th><th>Valuta</th><th>Umsatz</th><th>Betrag</th></tr>");
			for (Account.Tx tx : txs.subList(at * 10 - 10, Math.min(at * 10, txs.size()))) {
				rows.append("<tr><td>").append(tx.booking.format(Account.DE)).append("</td><td>").append(tx.value.format(Account.DE)).append("</td><td>")
						.append(tx.amount < 0 ? "Überweisung " : "").append(esc(tx.purpose)).append("</td><td>").append(de(tx.amount)).append(" €</td></tr>");
			}
			rows.append("<tr><td colspan=\"4\">Seite ").append(at).append(" von ").append(pages).append("</td></tr></table><p>");
			for (int i = 1; i <= pages; i++) {
				rows.append("<a href=\"?seite=").append(i).append("\">").append(i).append("</a> ");
			}
			page(exchange, rows + "</p>" + (at < pages ? "<div><a href=\"?seite=" + (at + 1) + "\">Weiter</a></div>" : ""));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes());
		}
	}
}
