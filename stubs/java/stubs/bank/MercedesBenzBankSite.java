// Stand-in for the Mercedes-Benz Bank's online banking (www.mercedes-benz-bank.de/intrade): login form, overview, account page with CSV export, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.Map;

/**
 * Serves what the project's mercedesbenzbank code reads: the login form "form" (posted to
 * /intrade/login/login.jsf), the overview with the account link "6003 0000 …", the account page
 * (balance, period select, "CSV Export" submitting the form), the CSV (amounts with a no-break
 * space before the €) and /intrade/logout.
 * A wrong PIN comes back as the login form with div.error span.
 */
public class MercedesBenzBankSite extends Site {

	private static final String[][] PERIODS = { { "THIRTY_DAYS", "30 Tage", "P30D" }, { "SIXTY_DAYS", "60 Tage", "P60D" }, { "NINETY_DAYS", "90 Tage", "P90D" },
			{ "SIX_MONTHS", "6 Monate", "P6M" }, { "ONE_YEAR", "1 Jahr", "P1Y" }, { "TWO_YEARS", "2 Jahre", "P2Y" }, { "THREE_YEARS", "3 Jahre", "P3Y" },
			{ "FOUR_YEARS", "4 Jahre", "P4Y" } };
	/**
	 * One flag serves all clients, with no per-browser session as the live site keeps, so any
	 * client's login or logout counts for every other.
	 */
	private boolean loggedIn;

	public MercedesBenzBankSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "www.mercedes-benz-bank.de" };
	}

	private static String login(String error) {
		return (error == null ? "" : "<div class=\"error\"><span>" + esc(error) + "</span></div>")
				+ "<form name=\"form\" id=\"form\" method=\"post\" action=\"/intrade/login/login.jsf\"><input name=\"form:customerNumber\">"
				+ "<input name=\"form:pin\" type=\"password\"><button type=\"submit\" name=\"form:btnLogin\">Anmelden</button></form>";
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String number = String.format("%010d", Long.parseLong(account.get("account")));
		if (path.equals("/intrade/logout")) {
			loggedIn = false;
			html(exchange, "<p>Sie haben sich abgemeldet.</p><a href=\"/intrade/cms/TAOB_Gesamtobligo.html\">Erneut anmelden</a>");
		} else if (path.equals("/intrade/login/login.jsf")) {
			loggedIn = account.get("user").equals(form.get("form:customerNumber")) && account.get("password").equals(form.get("form:pin"));
			html(exchange, loggedIn ? "<h1>Finanzübersicht</h1><a href=\"/intrade/konto\"><div>Tagesgeldkonto DE00 6003 0000 " + number.substring(0, 4) + " "
					+ number.substring(4, 8) + " " + number.substring(8) + "</div></a>"
					: login("Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Ihre Kundennummer und Ihre PIN."));
		} else if (!loggedIn) {
			html(exchange, login(null));
		} else if (path.equals("/intrade/konto")) {
			StringBuilder options = new StringBuilder();
			for (String[] period : PERIODS) {
				options.append("<option value=\"").append(period[0]).append(period[0].equals("THIRTY_DAYS") ? "\" selected>" : "\">").append(period[1]).append("</option>");
			}
			html(exchange, "<p><span>Aktueller Kontostand</span> <span>" + de(account.balance()) + " €</span></p>"
					+ "<form name=\"form\" method=\"post\" action=\"/intrade/konto/csv\"><select name=\"form:selectPeriodId\">" + options + "</select>"
					+ "<a href=\"#\" onclick=\"document.forms['form'].submit();return false;\"><span>CSV Export</span></a></form>");
		} else if (path.equals("/intrade/konto/csv")) {
			String period = "P30D";
			for (String[] p : PERIODS) {
				period = p[0].equals(form.get("form:selectPeriodId")) ? p[2] : period;
			}
			StringBuilder csv = new StringBuilder("Valuta;Buchungstag;Umsatzart;IBAN;Name;Verwendungszweck;Betrag\n");
			for (Account.Tx tx : account.between(LocalDate.now().minus(Period.parse(period)), null)) {
				csv.append(String.join(";", tx.value.format(Account.DE), tx.booking.format(Account.DE), tx.amount < 0 ? "Lastschrift" : "Gutschrift", tx.iban, tx.name,
						tx.purpose, de(tx.amount) + "\u00a0€")).append('\n');
			}
			download(exchange, "text/csv; charset=UTF-8", "Umsaetze.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
