// Stand-in for WeltSparen's online banking (banking.weltsparen.de/savingglobal, Raisin GmbH): hash-routed login with mTAN, overview, transactions with CSV download, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Serves what the project's weltsparen code reads: /savingglobal/ is one page whose script shows the
 * view of the hash (#/Login, #/Administration/Transactions, else the overview) from the templates of
 * the session's step: login form (emailInput, passInput, loginSubmitButton, posted to
 * .../loginEmail/login-form), mTAN step (otp-code, second "Bestätigen" button), overview (header
 * menu with "Abmelden", AmountLabel spans), transactions (transactions-download-link, the CSV, its text fields quoted).
 * A wrong password comes as div.alert, a wrong mTAN as "Die eingegebene mTAN ist nicht korrekt.".
 */
public class WeltSparenSite extends Site {

	private static final DateTimeFormatter YY = DateTimeFormatter.ofPattern("dd.MM.yy");
	private static final String LOGIN = "/savingglobal/#/Login", CSV = "/savingglobal/part/Transactions/csv";
	private int step;
	private String notice = "";

	public WeltSparenSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "banking.weltsparen.de" };
	}

	private static String view(String id, String body) {
		return "<template id=\"" + id + "\">" + body + "</template>";
	}

	private String views() {
		if (step == 0) {
			return view("Login", "<form method=\"post\" action=\"/savingglobal/part/Welcome/content/loginEmail/login-form\"><label><span>E-Mail oder Kontonummer</span>"
					+ "<input id=\"emailInput\" name=\"email\"></label><label><span>Passwort</span><input id=\"passInput\" name=\"password\" type=\"password\"></label>"
					+ "<button id=\"loginSubmitButton\" type=\"submit\">Anmelden</button></form>");
		}
		if (step == 1) {
			return view("Otp", "<h1>Anmeldung bestätigen</h1><p>Um fortzufahren, ist es notwendig, eine mTAN einzutragen.</p><form method=\"post\" action=\"/savingglobal/part/Welcome/otp\">"
					+ "<div class=\"styles_otpWrapper\"><span>Wir haben Ihnen eine mTAN per SMS an +49 *** ****12 gesendet.</span><input id=\"otp-code\" name=\"otp\"></div>"
					+ "<button type=\"button\" class=\"styles_primary\">mTAN erneut senden</button><button type=\"submit\" class=\"styles_primary\">Bestätigen</button></form>");
		}
		return "<header><button type=\"button\" onclick=\"document.getElementById('menu').hidden=false\">" + esc(account.get("name")) + "</button></header>"
				+ "<section id=\"menu\" hidden><a href=\"/savingglobal/part/Home?$event=logoutRetail\">Abmelden</a></section>"
				+ view("Overview", "<h1>Übersicht</h1><p>Gesamtguthaben <span class=\"styles_AmountLabel\">" + de(account.balance()) + " €</span></p>"
						+ "<p>Verfügbar <span class=\"styles_AmountLabel\">" + de(account.available()) + " €</span></p>")
				+ view("Administration/Transactions", "<h1>Umsätze</h1><div id=\"transactions\">" + (account.txs.isEmpty() ? "<span>Leider, es gibt keine Daten</span>"
						: "<form action=\"" + CSV + "\"><button id=\"transactions-download-link\">CSV herunterladen</button></form>") + "</div>");
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/savingglobal/")) {
			html(exchange, notice + views() + "<main id=\"view\"></main><script>function route(){var t=document.getElementById(location.hash.slice(2));"
					+ "document.getElementById('view').innerHTML=(t||document.querySelector('template')).innerHTML}onhashchange=route;route()</script>");
			notice = "";
		} else if (path.endsWith("/login-form")) {
			step = account.get("user").equals(form.get("email")) && account.get("password").equals(form.get("password")) ? 1 : 0;
			notice = step == 1 ? "" : "<div id=\"loginErrorNotice\" class=\"alert alert-danger\">Die E-Mail-Adresse/Kontonummer oder das Passwort ist falsch. Bitte versuchen Sie es erneut.</div>";
			redirect(exchange, LOGIN);
		} else if (path.endsWith("/otp") && step == 1) {
			step = account.get("tan").equals(form.get("otp")) ? 2 : 1;
			notice = step == 2 ? "" : "<div class=\"styles_error\">Die eingegebene mTAN ist nicht korrekt.</div>";
			redirect(exchange, step == 2 ? "/savingglobal/#/Overview" : LOGIN);
		} else if (path.equals("/savingglobal/part/Home")) {
			step = 0;
			redirect(exchange, LOGIN);
		} else if (path.equals(CSV) && step == 2) {
			StringBuilder csv = new StringBuilder("Buchungsdatum;Wertstellung;Name;IBAN;Verwendungszweck;Betrag (EUR)\n");
			for (Account.Tx tx : account.between(null, null)) {
				csv.append(String.join(";", tx.booking.format(YY), tx.value.format(YY), quoted(tx.name), quoted(tx.iban), quoted(tx.purpose), de(tx.amount))).append('\n');
			}
			download(exchange, "text/csv; charset=UTF-8", "Kontoauszug.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
