// Stand-in for PayPal's web site (www.paypal.com): sign-in with cookie banner, SMS challenge, summary, activity report (CSV), language and encoding settings, sign-out. The NVP API host is not served here.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves what the project's paypal web code reads: /signin (cookie banner, #email, #btnNext
 * revealing #password and #btnLogin), /authflow/challenges (SMS choice) and /authflow/sms
 * (code, wrong code as div.input-hint--error), /myaccount/summary (available-balance),
 * /reports/dlog (range picker, csrSubmit, report list: a new report is "Ausstehend" until the
 * next view, then "Herunterladen"), /reports/dlog/download (CSV, UTF-8), /signout (#ul-btn),
 * /cgi-bin/customerprofileweb (options.x, then the selects input_encoding and output_encoding with
 * the radio value 'no' for another output encoding; submit.x saves them as "inputencoding" and
 * "outputencoding" of the account file, both UTF-8 when it names none; the session starts signed in there).
 * A wrong password comes as p.notification-critical.
 */
public class PayPalSite extends Site {

	private static final DateTimeFormatter LONG = DateTimeFormatter.ofPattern("d. MMMM yyyy", Locale.GERMAN);
	private final List<String[]> reports = new ArrayList<String[]>();
	/**
	 * The sign-in state is kept in these fields and shared by every client, whereas PayPal ties it
	 * to each session's cookies.
	 */
	private boolean passwordOk, loggedIn;

	public PayPalSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "www.paypal.com" };
	}

	private static String signin(String error) {
		return "<div id=\"gdprCookieBanner\"><p>Wir verwenden Cookies.</p><button id=\"acceptAllButton\" onclick=\"this.parentNode.style.display='none'\">Alle Cookies akzeptieren</button></div>"
				+ (error == null ? "" : "<p class=\"notification notification-critical\">" + error + "</p>")
				+ "<form name=\"login\" method=\"post\" action=\"/signin\"><input id=\"email\" name=\"login_email\">"
				+ "<button id=\"btnNext\" type=\"button\" onclick=\"var s=document.getElementById('splitPasswordSection');s.className='';s.style.display=''\">Weiter</button>"
				+ "<div id=\"splitPasswordSection\" class=\"hide\" style=\"display:none\"><input id=\"password\" name=\"login_password\" type=\"password\">"
				+ "<button id=\"btnLogin\" type=\"submit\">Einloggen</button></div></form>";
	}

	private static String sms(String error) {
		return "<div class=\"smsChallenge\"><p>Wir haben Ihnen einen Sicherheitscode per SMS an +49 ••• ••• 12 gesendet.</p></div>"
				+ (error == null ? "" : "<div class=\"input-hint--error\">" + error + "</div>")
				+ "<form method=\"post\" action=\"/authflow/sms\"><input id=\"answer\" name=\"answer\"><button id=\"securityCodeSubmit\" type=\"submit\">Weiter</button></form>";
	}

	private static String q(String text) {
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	private static String mail(String name) {
		return name.toLowerCase().replaceAll("[^a-z0-9]+", ".").replaceAll("^\\.|\\.$", "") + "@example.de";
	}

	/** The activity report: header, then the bookings of the period oldest first with the balance after each. */
	private String csv(String from, String to) {
		List<Account.Tx> all = new ArrayList<Account.Tx>(account.txs);
		all.sort(Comparator.comparing(tx -> tx.booking));
		double[] after = new double[all.size()];
		double balance = account.balance();
		for (int i = all.size() - 1; i >= 0; i--) {
			after[i] = balance;
			balance -= all.get(i).amount;
		}
		StringBuilder csv = new StringBuilder("\"Datum\",\"Uhrzeit\",\"Zeitzone\",\"Name\",\"Typ\",\"Status\",\"Währung\",\"Brutto\",\"Gebühr\",\"Netto\",\"Absender E-Mail-Adresse\","
				+ "\"Empfänger E-Mail-Adresse\",\"Transaktionscode\",\"Artikelbezeichnung\",\"Guthaben\",\"Hinweis\"\n");
		for (int i = 0; i < all.size(); i++) {
			Account.Tx tx = all.get(i);
			if (tx.booking.isBefore(date(from)) || tx.booking.isAfter(date(to))) {
				continue;
			}
			String own = account.get("user"), other = mail(tx.name);
			// Every row gets the time 10:00:00 CET, a fee of 0,00 and a code built from the
			// booking date and position, whereas PayPal's report shows each payment's own time,
			// fee and transaction code.
			csv.append(String.join(",", q(tx.booking.format(Account.DE)), q("10:00:00"), q("CET"), q(tx.name), q(tx.amount < 0 ? "Allgemeine Zahlung" : "Zahlung erhalten"),
					q("Abgeschlossen"), q(tx.currency), q(de(tx.amount)), q("0,00"), q(de(tx.amount)), q(tx.amount < 0 ? own : other), q(tx.amount < 0 ? other : own),
					q(String.format("%sX%07d", tx.booking.format(DateTimeFormatter.BASIC_ISO_DATE), i + 1)), q(tx.purpose), q(de(after[i])), q(""))).append('\n');
		}
		return csv.toString();
	}

	private String dlog() {
		StringBuilder rows = new StringBuilder();
		for (String[] report : reports) {
			rows.append("<tr><td>Alle Transaktionen</td><td>").append(report[0]).append(" - ").append(report[1]).append("</td><td>")
					.append(report[2] == null ? "Ausstehend" : "<form action=\"/reports/dlog/download\"><input type=\"hidden\" name=\"start\" value=\"" + report[0]
							+ "\"><input type=\"hidden\" name=\"end\" value=\"" + report[1] + "\"><button type=\"submit\">Herunterladen</button></form>")
					.append("</td></tr>");
			report[2] = "fertig";
		}
		String updated = (reports.isEmpty() ? LocalDate.now() : date(reports.get(reports.size() - 1)[1])).format(LONG);
		return "<h1>Aktivitätsbericht</h1><div class=\"rangeInfo__bodyText\">Die Daten in Berichten wurden am " + updated + " um 06:00 Uhr aktualisiert.</div>"
				+ "<form method=\"post\" action=\"/reports/dlog\"><div class=\"rangePickerDropDown\">Zeitraum: Benutzerdefiniert</div>"
				+ "<input id=\"start\" name=\"start\" value=\"" + LocalDate.now().minusDays(30).format(Account.DE) + "\">"
				+ "<input id=\"end\" name=\"end\" value=\"" + LocalDate.now().format(Account.DE) + "\">"
				+ "<button type=\"submit\" class=\"csrSubmit\">Bericht erstellen</button></form>"
				+ "<button type=\"button\" onclick=\"location.href='/reports/dlog'\">Aktualisieren</button><table>" + rows + "</table>";
	}

	private static String select(String name, String chosen) {
		StringBuilder options = new StringBuilder("<select name=\"" + name + "\">");
		for (String codec : new LinkedHashSet<String>(List.of("Big5", "ISO-8859-1", "ISO-8859-15", "UTF-8", "windows-1252", chosen))) {
			options.append("<option value=\"").append(esc(codec)).append(codec.equals(chosen) ? "\" selected>" : "\">").append(esc(codec)).append("</option>");
		}
		return options + "</select>";
	}

	private String encodings() {
		String in = account.values.getOrDefault("inputencoding", "UTF-8"), out = account.values.getOrDefault("outputencoding", "UTF-8");
		return "<h1>Codierung</h1><form method=\"post\" action=\"/cgi-bin/customerprofileweb\"><p>Codierung Ihrer Website</p>" + select("input_encoding", in)
				+ "<p>Dieselbe Codierung für Daten, die PayPal Ihnen sendet?</p><label><input type=\"radio\" name=\"output_same\" value=\"yes\"" + (in.equals(out) ? " checked" : "")
				+ "> Ja</label><label><input type=\"radio\" name=\"output_same\" value=\"no\"" + (in.equals(out) ? "" : " checked") + "> Nein, diese:</label>"
				+ select("output_encoding", out) + "<input type=\"submit\" name=\"submit.x\" value=\"Speichern\"></form>";
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		if (path.equals("/signin") && post) {
			passwordOk = account.get("user").equals(form.get("login_email")) && account.get("password").equals(form.get("login_password"));
			if (passwordOk) {
				redirect(exchange, "/authflow/challenges");
			} else {
				html(exchange, signin("Einige Ihrer Angaben sind falsch. Bitte versuchen Sie es erneut."));
			}
		} else if (path.equals("/signin")) {
			html(exchange, signin(null));
		} else if (path.equals("/signout")) {
			passwordOk = loggedIn = false;
			html(exchange, "<p>Sie haben sich ausgeloggt.</p><a id=\"ul-btn\" href=\"/signin\">Einloggen</a>");
		} else if (path.equals("/authflow/challenges") && passwordOk) {
			html(exchange, post ? sms(null) : "<div class=\"challengesForm\"><form method=\"post\" action=\"/authflow/challenges\"><p>Bestätigen Sie, dass Sie es sind.</p>"
					+ "<label><input type=\"radio\" id=\"sms-challenge-option\" name=\"selectedChallengeType\" value=\"sms\"> SMS an +49 ••• ••• 12</label>"
					+ "<button type=\"submit\" class=\"challenge-submit-button\">Weiter</button></form></div>");
		} else if (path.equals("/authflow/sms") && passwordOk) {
			// The account's fixed tan is accepted on every sign-in, whereas a real SMS security
			// code is sent anew and is valid only once.
			loggedIn = account.get("tan").equals(form.get("answer"));
			if (loggedIn) {
				redirect(exchange, "/myaccount/summary");
			} else {
				html(exchange, sms("Der Sicherheitscode ist falsch. Bitte versuchen Sie es erneut."));
			}
		} else if (path.equals("/cgi-bin/customerprofileweb")) {
			if (form.containsKey("submit.x")) {
				account.values.put("inputencoding", form.get("input_encoding"));
				account.values.put("outputencoding", "no".equals(form.get("output_same")) ? form.get("output_encoding") : form.get("input_encoding"));
				account.save();
			}
			html(exchange, form.containsKey("options.x") || form.containsKey("submit.x") ? encodings() : "<h1>Sprache</h1><p>Sprache: Deutsch</p>"
					+ "<form method=\"post\" action=\"/cgi-bin/customerprofileweb\"><input type=\"submit\" name=\"options.x\" value=\"Weitere Optionen\"></form>");
		} else if (!loggedIn) {
			redirect(exchange, "/signin");
		} else if (path.startsWith("/myaccount")) {
			html(exchange, "<h2>PayPal-Guthaben</h2><div data-test-id=\"available-balance\">" + de(account.balance()) + " €</div><a href=\"/reports/dlog\">Berichte</a>");
		} else if (path.equals("/reports/dlog") && post) {
			reports.add(new String[] { form.get("start"), form.get("end"), null });
			redirect(exchange, "/reports/dlog");
		} else if (path.equals("/reports/dlog")) {
			html(exchange, dlog());
		} else if (path.equals("/reports/dlog/download")) {
			download(exchange, "text/csv; charset=UTF-8", "Download.CSV", csv(form.get("start"), form.get("end")).getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
