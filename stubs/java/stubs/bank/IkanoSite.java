// Stand-in for the Ikano Bank's customer portal (www.ikano-storeportal.de/plus-iss): login tabs, overview, transactions search, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Serves what the project's ikanobank code reads: the login page with the contract-number tab and
 * the user-name tab (both posted to /plus-iss/iss/login.jsf), the overview with "Kontostand" and
 * span#creditinfoMinRepayAmo, the transactions page (transactionsForm with start/end date and
 * refreshButton, the count span, rows tr[data-ri] of td with title and value span) and the menu's
 * last item for logout. A wrong password comes back as the login page with ui-messages-error-summary.
 */
public class IkanoSite extends Site {

	private static final String ISS = "/plus-iss/iss/";
	/**
	 * One flag serves every client: the server keeps no per-browser session, so a login or logout
	 * from one client counts for all, unlike the live portal.
	 */
	private boolean loggedIn;

	public IkanoSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "www.ikano-storeportal.de" };
	}

	private static String login(String error) {
		String form = "<form method=\"post\" action=\"" + ISS + "login.jsf\">";
		return (error == null ? "" : "<div class=\"ui-messages-error\"><span class=\"ui-messages-error-summary\">" + esc(error) + "</span></div>")
				+ "<a href=\"#loginTab:left\">Vertragsnummer</a> <a href=\"#loginTab:right\">Benutzername</a>" + form
				+ "<input id=\"loginTab:identificationNo\" name=\"loginTab:identificationNo\"><input id=\"loginTab:agPassword\" name=\"loginTab:agPassword\" type=\"password\">"
				+ "<button id=\"loginTab:submit_idNo\" type=\"submit\">Anmelden</button></form>" + form
				+ "<input id=\"loginTab:userName\" name=\"loginTab:userName\"><input id=\"loginTab:agPassword2\" name=\"loginTab:agPassword2\" type=\"password\">"
				+ "<button id=\"loginTab:submit_userName\" type=\"submit\">Anmelden</button></form>";
	}

	private static String menu(String body) {
		return "<div id=\"menuPanel:menu\"><ul><li><a href=\"" + ISS + "auth/showTransactions/transactions.xhtml\">Umsätze</a></li><li><a href=\"" + ISS
				+ "logout.xhtml\">Abmelden</a></li></ul></div>" + body;
	}

	private static String cell(String title, String value) {
		return "<td><span class=\"ui-column-title\">" + title + "</span><span>" + esc(value) + "</span></td>";
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String password = account.get("password");
		if (path.equals(ISS + "logout.xhtml")) {
			loggedIn = false;
			html(exchange, "<p>Du wurdest erfolgreich abgemeldet.</p>");
		} else if (path.equals(ISS + "login.jsf")) {
			// Either tab signs in. The contract number goes with the first password field, and the
			// user name goes with the second.
			loggedIn = password.equals(form.get("loginTab:agPassword")) && account.get("account").equals(form.get("loginTab:identificationNo"))
					|| password.equals(form.get("loginTab:agPassword2")) && account.get("user").equals(form.get("loginTab:userName"));
			html(exchange, loggedIn ? menu("<h1>Mein Konto</h1><p>Kontostand: <span id=\"creditinfoMinRepayAmo\">" + de(account.balance()) + " €</span></p>")
					: login("Die Anmeldung ist fehlgeschlagen. Bitte überprüfe Deine Zugangsdaten."));
		} else if (!loggedIn) {
			html(exchange, login(null));
		} else if (path.equals(ISS + "auth/showTransactions/transactions.xhtml")) {
			String from = form.getOrDefault("transactionsForm:startdate_input", ""), to = form.getOrDefault("transactionsForm:enddate_input", "");
			List<Account.Tx> txs = account.between(date(from), date(to));
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < txs.size(); i++) {
				Account.Tx tx = txs.get(i);
				String other = tx.iban.startsWith("DE") ? tx.name + " - " + tx.iban.substring(12) + "/" + tx.iban.substring(4, 12) : tx.name;
				rows.append("<tr data-ri=\"").append(i).append("\">").append(cell("Buchungsdatum", tx.booking.format(Account.DE)))
						.append(cell("Valuta", tx.value.format(Account.DE))).append(cell("Transaktion", tx.amount < 0 ? "Lastschrift" : "Gutschrift"))
						.append(cell("Absender / Empfänger", other)).append(cell("Verwendungszweck", tx.purpose)).append(cell("Betrag", de(tx.amount) + " €")).append("</tr>");
			}
			html(exchange, menu("<form name=\"transactionsForm\" id=\"transactionsForm\" method=\"post\" action=\"" + ISS + "auth/showTransactions/transactions.xhtml\">"
					+ "<input name=\"transactionsForm:startdate_input\" value=\"" + esc(from) + "\"><input name=\"transactionsForm:enddate_input\" value=\"" + esc(to) + "\">"
					+ "<button name=\"transactionsForm:refreshButton\" type=\"submit\">Aktualisieren</button></form><p>Anzahl: <span id=\"transactionsForm:transactionsCount\">"
					+ txs.size() + "</span></p><table><tbody>" + rows + "</tbody></table>"));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
