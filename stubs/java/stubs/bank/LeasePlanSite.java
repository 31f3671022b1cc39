// Stand-in for the LeasePlan Bank's savings banking (sparen.leaseplanbank.de): login with SMS code, Tagesgeld page with period filter, PDF statement, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Serves what the project's leaseplanbank code reads: /login/login (onetrust banner, form with
 * account-name/password and "Weiter"), the SMS step (VerificationCode), the overview with the
 * "Tagesgeld" link, /tagesgeld/ (balance cell, period-selector, period dates, single-transactions,
 * the loader wrapper, "Download") and the PDF statement: one text run a cell, rows
 * "Datum | Gegenkonto-IBAN | Beschreibung | ab/dazu | Betrag". Errors come as label.error-message.
 */
public class LeasePlanSite extends Site {

	private static final DateTimeFormatter DASH = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	/**
	 * These flags are shared by every client, unlike the live site's per-browser session. One
	 * client's login or logout changes what every other client sees.
	 */
	private boolean passwordOk, loggedIn;
	private LocalDate from, to;

	public LeasePlanSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "sparen.leaseplanbank.de" };
	}

	private static String error(String text) {
		return text == null ? "" : "<label class=\"error-message\">" + esc(text) + "</label>";
	}

	private static String login(String error) {
		return "<div id=\"onetrust-banner-sdk\"><p>Wir verwenden Cookies.</p><button id=\"onetrust-accept-btn-handler\" onclick=\"this.parentNode.remove()\">Alle akzeptieren</button></div>"
				+ "<h1>Anmelden</h1>" + error(error) + "<form method=\"post\" action=\"/login/login\" data-module=\"loginForm\"><input id=\"account-name\" name=\"user\">"
				+ "<input id=\"password\" name=\"password\" type=\"password\"><button type=\"submit\">Weiter</button></form>";
	}

	private static String sms(String error) {
		return "<h1>Anmelden mit SMS</h1>" + error(error) + "<div class=\"intro\">Wir haben Ihnen einen Code per SMS an +49 •••• ••• 12 gesendet.</div>"
				+ "<form method=\"post\" action=\"/login/sms\"><input id=\"VerificationCode\" name=\"code\"><button type=\"submit\">Weiter</button></form>";
	}

	private static LocalDate dash(String text) {
		return text == null || text.isBlank() ? null : LocalDate.parse(text.trim(), DASH);
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		String konto = account.get("account");
		if (path.equals("/login/login") || form.containsKey("logout")) {
			if (post) {
				passwordOk = account.get("user").equals(form.get("user")) && account.get("password").equals(form.get("password"));
				html(exchange, passwordOk ? sms(null) : login("Die Kombination aus Benutzername und Passwort ist nicht korrekt."));
				return;
			}
			// only the logout ends the session: the browser's favicon request is also sent here
			if (form.containsKey("logout")) {
				passwordOk = loggedIn = false;
			}
			html(exchange, login(null));
		} else if (path.equals("/login/sms") && post && passwordOk) {
			// No SMS is ever sent, whatever the page says. The expected code is the account file's
			// tan value, the same on every login.
			loggedIn = account.get("tan").equals(form.get("code"));
			if (loggedIn) {
				redirect(exchange, "/");
			} else {
				html(exchange, sms("Der eingegebene Code ist ungültig. Bitte versuchen Sie es erneut."));
			}
		} else if (!loggedIn) {
			redirect(exchange, "/login/login");
		} else if (path.equals("/")) {
			html(exchange, "<h1>Übersicht</h1><a class=\"product deposito\" href=\"/tagesgeld/\">Tagesgeld " + konto + "</a><a data-module=\"LogOut\" href=\"/?logout=1\">Abmelden</a>");
		} else if (path.equals("/tagesgeld/")) {
			// Only start and end narrow the list. The period select is ignored, so choosing a
			// preset without typing dates shows every booking.
			from = dash(form.get("start"));
			to = dash(form.get("end"));
			StringBuilder rows = new StringBuilder();
			List<Account.Tx> txs = account.between(from, to);
			for (Account.Tx tx : txs) {
				rows.append("<tr><td>").append(tx.booking.format(Account.DE)).append("</td><td>").append(esc(tx.purpose)).append("</td><td>").append(de(tx.amount)).append(" €</td></tr>");
			}
			html(exchange, "<a data-module=\"LogOut\" href=\"/?logout=1\">Abmelden</a><table><tr><td class=\"td-account bank\">Tagesgeld " + konto + "</td><td class=\"td-amount\">"
					+ de(account.balance()) + " €</td></tr></table><ul><li data-module=\"TransactionsOverview\"><div style=\"display: none;\"><div class=\"loader__wrapper\"></div></div>"
					+ "<form action=\"/tagesgeld/\"><select id=\"period-selector\" name=\"period\"><option value=\"threemonths\">3 Monate</option><option value=\"sixmonths\">6 Monate</option>"
					+ "<option value=\"all\">Alle</option><option value=\"period\">Zeitraum</option></select><input id=\"start-date-period\" name=\"start\"><input id=\"end-date-period\" name=\"end\">"
					+ "<button type=\"submit\" data-show=\"period\" disabled>Anzeigen</button></form><table id=\"single-transactions\"><tbody aria-live=\"polite\">" + rows + "</tbody></table>"
					+ (txs.isEmpty() ? "<div>Im Abrufzeitraum sind keine aktuell gebuchten Transaktionen vorhanden</div>"
							: "<button type=\"button\" onclick=\"location.href='/tagesgeld/pdf'\">Download</button>") + "</li></ul>");
		} else if (path.equals("/tagesgeld/pdf")) {
			download(exchange, "application/pdf", "Kontoauszug.pdf", pdf(konto));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The statement of the shown period: each cell one text run at its own column. */
	private byte[] pdf(String konto) throws IOException {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPageContentStream page = null;
			float y = 0;
			for (Account.Tx tx : account.between(from, to)) {
				if (y < 60) {
					if (page != null) {
						page.close();
					}
					PDPage next = new PDPage(PDRectangle.A4);
					doc.addPage(next);
					page = new PDPageContentStream(doc, next);
					page.setFont(PDType1Font.HELVETICA, 9);
					y = 780;
					text(page, y, "Kontoauszug Tagesgeld " + konto);
					y -= 30;
					text(page, y, "Datum", "Gegenkonto", "Beschreibung", "ab/dazu", "Betrag EUR");
					y -= 18;
				}
				text(page, y, tx.booking.format(Account.DE), tx.iban, tx.purpose, tx.amount < 0 ? "ab" : "dazu", de(Math.abs(tx.amount)));
				y -= 14;
			}
			if (page != null) {
				page.close();
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static void text(PDPageContentStream page, float y, String... cells) throws IOException {
		cells(page, new float[] { 40, 100, 230, 430, 480 }, y, cells);
	}
}
