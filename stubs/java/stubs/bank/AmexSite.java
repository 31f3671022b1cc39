// Stand-in for American Express's online services (global.americanexpress.com): consent banner, login with one-time code by e-mail or SMS, card activity with balance, search by period with CSV download, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

/**
 * Serves what the project's americanexpress code reads: /myca/logon/emea/action (GET: login page with
 * consent-management banner, eliloUserID/eliloPassword/loginSubmit, also the logoff; POST: password check,
 * error in div#alertMsg), the one-time code (EMAIL/SMS choice, question-input, "Weiter", trustDevice and
 * device name), /dashboard and /activity (accountSwitcher, card heading-2 ending in the digits 11-15 of
 * {@link #CARD}, balance module axp-activity-vitals-total-lg), /activity/search (searchInput, startDate,
 * endDate dd/MM/yyyy, "Suchen", download dialog csv/includeAll/"Herunterladen") and the CSV download.
 */
public class AmexSite extends Site {

	/** The card number to pass as account. */
	public static final String CARD = "374287123451005";
	private static final String LOGIN = "/myca/logon/emea/action", OTP = "<h2>Einmaliger Bestätigungscode</h2>";
	private static final DateTimeFormatter EN = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	/**
	 * These flags live on the site object, not per session, so every client shares one login
	 * state; the real service keeps it per browser session.
	 */
	private boolean passwordOk, codeOk, loggedIn;

	public AmexSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "global.americanexpress.com" };
	}

	private static String login(String error) {
		return "<div id=\"consent-management\"><p>Wir verwenden Cookies.</p><button type=\"button\" onclick=\"this.parentNode.style.display='none'\">Alle akzeptieren</button></div>"
				+ (error == null ? "" : "<div id=\"alertMsg\">" + esc(error) + "</div>") + "<form method=\"post\" action=\"" + LOGIN + "?request_type=LogLogonHandler\">"
				+ "<input id=\"eliloUserID\" name=\"UserID\"><input id=\"eliloPassword\" name=\"Password\" type=\"password\"><button id=\"loginSubmit\" type=\"submit\">Anmelden</button></form>";
	}

	private static String code(String text) {
		return OTP + "<p>" + text + "</p><form method=\"post\" action=\"/myca/logon/emea/verify\"><input id=\"question-input\" name=\"code\"><button type=\"submit\">Weiter</button></form>";
	}

	private String activity() {
		return "<button type=\"button\" class=\"accountSwitcher\" onclick=\"document.getElementById('cards').hidden=false\">Karte wählen</button><div id=\"cards\" hidden>"
				+ "<a class=\"heading-2\" href=\"/activity?account_key=" + CARD.substring(10) + "\">American Express Gold Card •••• " + CARD.substring(10) + "</a></div>"
				+ "<div data-module-name=\"axp-activity-vitals-total-lg\"><p>Gesamtsaldo</p><div class=\"heading-5\">" + de(-account.balance()) + " €</div></div>"
				+ "<a href=\"/activity/search\">Suche</a>";
	}

	private String search(Map<String, String> form) {
		String page = "<form action=\"/activity/search\"><input name=\"searchInput\"><input id=\"startDate\" name=\"startDate\"><input id=\"endDate\" name=\"endDate\">"
				+ "<button type=\"submit\">Suchen</button></form>";
		if (!form.containsKey("startDate")) {
			return page;
		}
		try {
			String query = "startDate=" + LocalDate.parse(form.get("startDate"), EN).format(EN) + "&endDate=" + LocalDate.parse(form.get("endDate"), EN).format(EN);
			if (rows(form).isEmpty()) {
				return page + "<p>Keine Ergebnisse gefunden</p>";
			}
			return page + "<button type=\"button\" class=\"icon-download\" onclick=\"document.getElementById('dl').hidden=false\">Exportieren</button><div id=\"dl\" hidden>"
					+ "<label><input type=\"radio\" id=\"csv\" name=\"format\">CSV</label><label><input type=\"checkbox\" id=\"includeAll\" checked>Alle Details</label>"
					+ "<a href=\"/activity/download?" + query.replace("/", "%2F") + "\">Herunterladen</a></div>";
		} catch (DateTimeParseException | NullPointerException error) {
			return page + "<div role=\"alert\">Bitte geben Sie ein gültiges Datum ein (TT/MM/JJJJ).</div>";
		}
	}

	private List<Account.Tx> rows(Map<String, String> form) {
		return account.between(LocalDate.parse(form.get("startDate"), EN), LocalDate.parse(form.get("endDate"), EN));
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		if (path.equals(LOGIN) && post) {
			passwordOk = account.get("user").equals(form.get("UserID")) && account.get("password").equals(form.get("Password"));
			codeOk = loggedIn = false;
			html(exchange, passwordOk ? OTP + "<form method=\"post\" action=\"/myca/logon/emea/otp\"><label><input type=\"radio\" name=\"channel\" value=\"EMAIL\">E-Mail</label>"
					+ "<label><input type=\"radio\" name=\"channel\" value=\"SMS\">SMS</label><button type=\"submit\">Weiter</button></form>"
					: login("Ihre Benutzerdaten sind nicht korrekt. Bitte überprüfen Sie Ihre Eingaben und versuchen Sie es erneut."));
		} else if (path.equals(LOGIN)) {
			if ("LogLogoffConfirmHandler".equals(form.get("request_type"))) {
				passwordOk = codeOk = loggedIn = false;
			}
			html(exchange, login(null));
		} else if (path.equals("/myca/logon/emea/otp") && passwordOk) {
			// Nothing is sent by either channel; the verify step only compares the input with the
			// account's "tan" entry, while the real service delivers a one-time code by the chosen
			// channel.
			html(exchange, code("Wir haben Ihnen einen Bestätigungscode per " + ("EMAIL".equals(form.get("channel")) ? "E-Mail" : "SMS") + " gesendet."));
		} else if (path.equals("/myca/logon/emea/verify") && passwordOk) {
			codeOk = account.get("tan").equals(form.get("code"));
			html(exchange, codeOk ? "<h2>Gerät merken</h2><form method=\"post\" action=\"/myca/logon/emea/device\"><label><input type=\"checkbox\" id=\"trustDevice\" name=\"trust\">Dieses Gerät merken</label>"
					+ "<label>Gerätename <input id=\"question-input\" name=\"device\"></label><button type=\"submit\">Weiter</button></form>"
					: code("Der Bestätigungscode ist nicht korrekt. Bitte geben Sie den Bestätigungscode erneut ein."));
		} else if (path.equals("/myca/logon/emea/device") && codeOk) {
			loggedIn = true;
			redirect(exchange, "/dashboard");
		} else if (!loggedIn) {
			redirect(exchange, LOGIN + "?request_type=LogonHandler&Face=de_DE");
		} else if (path.equals("/dashboard") || path.equals("/activity")) {
			html(exchange, activity());
		} else if (path.equals("/activity/search")) {
			html(exchange, search(form));
		} else if (path.equals("/activity/download")) {
			StringBuilder csv = new StringBuilder("Datum,Beschreibung,Betrag\n");
			for (Account.Tx tx : rows(form)) {
				csv.append(tx.booking.format(EN)).append(",\"").append(tx.purpose.replace("\"", "\"\"")).append("\",\"").append(de(-tx.amount)).append("\"\n");
			}
			download(exchange, "text/csv; charset=UTF-8", "activity.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
