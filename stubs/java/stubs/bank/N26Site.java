// Stand-in for N26's web banking site (app.n26.com): login with mTAN, dashboard, CSV download, transfer with PIN.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;

/**
 * Serves what the project's N26 code reads: /login (locale picker, /graphql form), the mTAN step,
 * /feed (balance, "Suchen"), /downloads with the /download-csv form, /transfer (two "Weiter" steps,
 * PIN, device confirmation that goes away), /logout. Errors come as div[role=alert] spans.
 */
public class N26Site extends Site {

	/**
	 * These flags belong to this object, not to a browser session as on the real site. One
	 * client's password and code steps unlock the pages for every request until /logout clears
	 * both flags or a wrong code clears loggedIn.
	 */
	private boolean passwordOk, loggedIn;
	private String[] pending;

	public N26Site(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "app.n26.com" };
	}

	private static String alert(String text) {
		return text == null ? "" : "<div role=\"alert\"><span>" + esc(text) + "</span></div>";
	}

	private static String login(String error) {
		return "<select id=\"locale-picker\"><option value=\"de\" selected>Deutsch</option><option value=\"en\">English</option></select>" + alert(error)
				+ "<form action=\"/graphql\" method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
				+ "<button type=\"submit\">Einloggen</button></form>";
	}

	private static String mtan(String error) {
		return "<h1>Login bestätigen</h1>" + alert(error) + "<p>Wir haben dir einen Code per SMS an +49 •••• ••• 12 geschickt.</p>"
				+ "<form action=\"/mfa\" method=\"post\"><input id=\"verificationCode\" name=\"verificationCode\"><button type=\"submit\">Weiter</button></form>";
	}

	private static String pin(String error) {
		return alert(error) + "<form action=\"/transfer-pin\" method=\"post\"><p>Identitätsüberprüfung: Gib deine PIN zur Bestätigung ein.</p>"
				+ "<input id=\"pin\" name=\"pin\" type=\"password\"><button type=\"submit\">Verifizierung senden</button></form>";
	}

	private static LocalDate millis(String text) {
		return text == null || text.isBlank() ? null : Instant.ofEpochMilli(Long.parseLong(text.trim())).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		if (path.equals("/login") || path.equals("/logout")) {
			if (path.equals("/logout")) {
				passwordOk = loggedIn = false;
			}
			html(exchange, login(null));
		} else if (path.equals("/graphql") && post) {
			passwordOk = account.get("user").equals(form.get("username")) && account.get("password").equals(form.get("password"));
			html(exchange, passwordOk ? mtan(null) : login("E-Mail-Adresse oder Passwort ist nicht korrekt. Bitte versuche es erneut."));
		} else if (path.equals("/mfa") && post && passwordOk) {
			// No SMS is sent, unlike the real site, even though the page names a phone number. The
			// code is compared with the account's fixed "tan" entry.
			loggedIn = account.get("tan").equals(form.get("verificationCode"));
			if (loggedIn) {
				redirect(exchange, "/feed");
			} else {
				html(exchange, mtan("Der eingegebene Code ist ungültig. Bitte versuche es erneut."));
			}
		} else if (!loggedIn) {
			redirect(exchange, "/login");
		} else if (path.equals("/feed")) {
			html(exchange, "<section><h2>Hauptkonto</h2><span>" + de(account.balance()) + " €</span></section>"
					+ "<button type=\"button\">Suchen</button><a href=\"/downloads\">Kontoauszüge und Downloads</a>");
		} else if (path.equals("/downloads")) {
			html(exchange, "<h1>Downloads</h1><form action=\"/download-csv\" method=\"post\"><input type=\"hidden\" name=\"startDate\">"
					+ "<input type=\"hidden\" name=\"endDate\"><button type=\"submit\">CSV herunterladen</button></form>");
		} else if (path.equals("/download-csv") && post) {
			StringBuilder csv = new StringBuilder("\"Datum\",\"Empfänger\",\"Kontonummer\",\"Transaktionstyp\",\"Verwendungszweck\",\"Betrag (EUR)\",\"Betrag (Fremdwährung)\",\"Fremdwährung\",\"Wechselkurs\"\n");
			for (Account.Tx tx : account.between(millis(form.get("startDate")), millis(form.get("endDate")))) {
				csv.append(tx.booking).append(',').append(quoted(tx.name)).append(',').append(quoted(tx.iban)).append(',').append(quoted(tx.amount < 0 ? "Lastschrift" : "Gutschrift"))
						.append(',').append(quoted(tx.purpose)).append(',').append(quoted(String.format(Locale.ROOT, "%.2f", tx.amount))).append(",,,\n");
			}
			download(exchange, "text/csv; charset=UTF-8", "n26-csv-transactions.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/transfer") && !post) {
			html(exchange, "<h1>Überweisung</h1><form action=\"/transfer\" method=\"post\"><input id=\"partner-name\" name=\"name\"><input id=\"partner-iban\" name=\"iban\">"
					+ "<button type=\"button\" onclick=\"document.getElementById('step2').hidden=false\">Weiter</button><div id=\"step2\" hidden>"
					+ "<label>Betrag <input id=\"transfer-amount\" name=\"amount\" type=\"text\"></label>"
					+ "<button type=\"button\" id=\"transfer-reference-message\" onclick=\"document.getElementById('transfer-reference-text').hidden=false\">Nachricht hinzufügen</button>"
					+ "<input id=\"transfer-reference-text\" name=\"purpose\" hidden><button type=\"submit\">Weiter</button></div></form>");
		} else if (path.equals("/transfer")) {
			pending = new String[] { form.get("name"), form.get("iban"), form.get("amount"), form.get("purpose") };
			html(exchange, "<p>" + esc(pending[0]) + " " + esc(pending[1]) + ": " + esc(pending[2]) + " €</p>" + pin(null));
		} else if (path.equals("/transfer-pin") && post && pending != null) {
			if (!account.get("pin").equals(form.get("pin"))) {
				html(exchange, pin("Die eingegebene PIN ist falsch."));
				return;
			}
			account.transfer(pending[0], pending[1], "", Double.parseDouble(pending[2].replace(".", "").replace(',', '.')), pending[3]);
			pending = null;
			// Unlike the real site, no linked device is asked. The transfer is already booked
			// before this page is sent, and the script swaps the notice for "Überweisung gesendet"
			// after 5000 ms on its own.
			html(exchange, "<span id=\"device\">Auf deinem verknüpften Gerät bestätigen</span>"
					+ "<script>setTimeout(function(){document.getElementById('device').outerHTML='<span>Überweisung gesendet</span>'},5000)</script>");
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
