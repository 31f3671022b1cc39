// Stand-in for Barclays' credit card online banking (banking.barclaycard.de): consent overlay, login with mobileTAN, card dashboard, transactions with period filter and Excel export (XLSX), logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Serves what the project's barclays Kk code reads: / (bcConsentOverlay, UserName-field,
 * Password-field, btn-NextButton; errors as div.alert-danger), the mobileTAN step
 * (OTPContentContainer, OTPPassword-Full-field), /dashboard (dashboard-box with the spaced IBAN in
 * IBANTitleLabel, card balance and available amount as vc-amount-label, the
 * TransactionOverviewMenuLabel-btn-box link), /transactions (DateRangeSelector, StartDate/EndDate,
 * filter button; a period starting more than 90 days back needs the mobileTAN again in the
 * TransactionViewOTP box; "Leider keine Treffer" or "Export document" and btn-btnExcel), /export
 * (XLSX, 14 text columns a row, an empty value left as a missing cell), /logout (confirm "Ja") and
 * /bir/feature/logout.
 */
public class BarclaysKkSite extends Site {

	private static final String[] HEAD = { "Referenznummer", "Buchungsdatum", "Valutadatum", "Betrag", "Beschreibung", "Typ", "Status", "Kartennummer",
			"Originalbetrag", "Mögliche Zahlpläne", "Land", "Name des Karteninhabers", "Kartennetzwerk", "Kontaktlose Bezahlung" };
	/**
	 * The session is these fields on the shared site object, so every client sees the same login,
	 * not one session per client as on the real site.
	 */
	private boolean passwordOk, loggedIn, olderOk;

	public BarclaysKkSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "banking.barclaycard.de" };
	}

	private static String alert(String text) {
		return text == null ? "" : "<div class=\"alert alert-danger\">" + esc(text) + "</div>";
	}

	private static String login(String error, boolean consent) {
		return (consent ? "<div id=\"bcConsentOverlay\"><p>Wir verwenden Cookies.</p><button id=\"bcConsentAnnehmen\" onclick=\"this.parentNode.style.display='none'\">"
				+ "Annehmen</button></div>" : "") + "<h1>Online-Banking</h1>" + alert(error) + "<form action=\"/login\" method=\"post\"><input id=\"UserName-field\" name=\"user\">"
				+ "<input id=\"Password-field\" name=\"password\" type=\"password\"><button id=\"btn-NextButton\" type=\"submit\">Weiter</button></form>";
	}

	private static String otp(String container, String action, String hidden, String error) {
		return "<" + container + ">" + alert(error) + "<vc-label id=\"CheckOTPInstruction\">Bitte geben Sie den Sicherheitscode ein, den wir Ihnen per SMS an +49 *** ****12 gesendet haben."
				+ "</vc-label><form action=\"" + action + "\" method=\"post\">" + hidden + "<input id=\"OTPPassword-Full-field\" name=\"otp\">"
				+ "<vc-button-group id=\"OtpModalButtonGroup\"><button id=\"btn-NextButton\" type=\"submit\">Weiter</button></vc-button-group></form></"
				+ container.split(" ")[0] + ">";
	}

	private static String page(String body) {
		return "<form action=\"/logout\"><button id=\"btn-LogoutButtonText\">Abmelden</button></form>" + body;
	}

	private String transactions(LocalDate from, LocalDate to) {
		String f = from.format(Account.DE), t = to.format(Account.DE);
		return page("<h1>Umsätze</h1><form action=\"/transactions\"><select id=\"DateRangeSelector\"><option>Letzte 30 Tage</option><option>Letzte 90 Tage</option>"
				+ "<option>Zeitraum wählen</option></select><input id=\"StartDate\" name=\"from\" value=\"" + f + "\"><input id=\"EndDate\" name=\"to\" value=\"" + t
				+ "\"><button id=\"btn-NextButton\" type=\"submit\">Filtern</button></form>" + (account.between(from, to).isEmpty() ? "<label>Leider keine Treffer</label>"
						: "<button type=\"button\" aria-label=\"Export document\" onclick=\"document.getElementById('btn-btnExcel').hidden=false\">Exportieren</button>"
								+ "<form action=\"/export\"><input type=\"hidden\" name=\"from\" value=\"" + f + "\"><input type=\"hidden\" name=\"to\" value=\"" + t
								+ "\"><button id=\"btn-btnExcel\" type=\"submit\" hidden>Excel</button></form>"));
	}

	private static void cells(Row row, String... cells) {
		for (int i = 0; i < cells.length; i++) {
			if (!cells[i].isEmpty()) {
				row.createCell(i).setCellValue(cells[i]);
			}
		}
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		LocalDate to = form.containsKey("to") ? date(form.get("to")) : LocalDate.now(), from = form.containsKey("from") ? date(form.get("from")) : to.minusDays(30);
		if (path.equals("/")) {
			html(exchange, login(null, true));
		} else if (path.equals("/login") && post) {
			loggedIn = false;
			passwordOk = account.get("user").equals(form.get("user")) && account.get("password").equals(form.get("password"));
			html(exchange, passwordOk ? otp("vc-main-container id=\"OTPContentContainer\"", "/otp", "", null)
					: login("Ihre Anmeldedaten sind nicht korrekt. Bitte überprüfen Sie Benutzername und Passwort.", false));
		} else if (path.equals("/otp") && post && passwordOk) {
			// The mobileTAN is the fixed "tan" entry of the account file, accepted again at every
			// login and for the 90-day check below, while nothing is sent by SMS.
			loggedIn = account.get("tan").equals(form.get("otp"));
			if (loggedIn) {
				redirect(exchange, "/dashboard");
			} else {
				html(exchange, otp("vc-main-container id=\"OTPContentContainer\"", "/otp", "", "Der eingegebene Sicherheitscode ist nicht korrekt."));
			}
		} else if (path.equals("/bir/feature/logout")) {
			passwordOk = loggedIn = olderOk = false;
			html(exchange, "<h1>Sie haben sich erfolgreich ausgeloggt.</h1><a href=\"/\">Erneut anmelden</a>");
		} else if (!loggedIn) {
			redirect(exchange, "/");
		} else if (path.equals("/dashboard")) {
			html(exchange, page("<div class=\"single-product-container\"><div class=\"dashboard-box\"><h2>Barclays Visa</h2><vc-label id=\"IBANTitleLabel\"><label>"
					+ account.get("iban").replaceAll("(.{4})(?!$)", "$1 ") + "</label></vc-label><p>Kartensaldo</p><vc-amount-label><label>" + de(account.balance())
					+ " €</label></vc-amount-label><p>Verfügbarer Betrag</p><vc-amount-label><label>" + de(account.available()) + " €</label></vc-amount-label>"
					+ "<a id=\"TransactionOverviewMenuLabel-btn-box\" href=\"/transactions\">Umsätze</a></div></div>"));
		} else if (path.equals("/transactions")) {
			// Umsätze, die weiter als 90 Tage zurückreichen, verlangen erneut die mobileTAN (PSD2).
			if (post) {
				olderOk = account.get("tan").equals(form.get("otp"));
			}
			String hidden = "<input type=\"hidden\" name=\"from\" value=\"" + from.format(Account.DE) + "\"><input type=\"hidden\" name=\"to\" value=\"" + to.format(Account.DE) + "\">";
			html(exchange, from.isBefore(LocalDate.now().minusDays(90)) && !olderOk
					? page(otp("vc-otp-box id=\"TransactionViewOTP\"", "/transactions", hidden, post ? "Der eingegebene Sicherheitscode ist nicht korrekt." : null))
					: transactions(from, to));
		} else if (path.equals("/export")) {
			try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				Sheet sheet = book.createSheet("Umsätze");
				cells(sheet.createRow(0), HEAD);
				int n = 0;
				for (Account.Tx tx : account.between(from, to)) {
					// Only the dates, amount, text, type and status come from the booking. The
					// card number, network, country, contactless flag and empty payment plans are
					// the same in every row rather than values of each payment, and the reference
					// number is the booking's index in the account file.
					cells(sheet.createRow(++n), "BC" + String.format("%08d", account.txs.indexOf(tx)), tx.booking.format(Account.DE), tx.value.format(Account.DE),
							(tx.amount < 0 ? "" : "+") + de(tx.amount) + " €", tx.purpose, tx.amount < 0 ? "Belastung" : "Gutschrift",
							tx.value.isAfter(LocalDate.now()) ? "vorgemerkt" : "gebucht", "4543 **** **** 1234", de(Math.abs(tx.amount)) + " €", "", "DE", account.get("name"), "Visa", "Nein");
				}
				book.write(out);
				download(exchange, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Umsaetze.xlsx", out.toByteArray());
			}
		} else if (path.equals("/logout")) {
			html(exchange, "<p>Möchten Sie sich wirklich abmelden?</p><form action=\"/bir/feature/logout\" method=\"post\"><button id=\"btn-NextButton\" aria-label=\"Ja\">Ja</button>"
					+ "</form><a href=\"/dashboard\">Nein</a>");
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
