// Stand-in for Advanzia's credit card banking (mein.advanzia.com, mein.free.at, mein.gebuhrenfrei.com): login with device choice and SMS code, card details with period filter and PDF export, PDF bills, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Serves what the project's advanziabank Kk code reads, the same under each brand's start path
 * (links are relative): the usercentrics consent banner (shadow root), the start page (button
 * "login", form-login with username/password; errors as div.alert-content), the device-list-form
 * (dropdown, "SMS", nextButton), the otp-login form (otp-info, otp-input-1; a wrong code says
 * "Bitte versuchen Sie es erneut"), the dashboard (product-item-content/product-number), card
 * (Saldo, credit-limit-owed-value, credit-limit-attribute-value, "Filter" with bb_input_1/2 and
 * "Bestätigen", "Keine Ergebnisse" or the export menu with the "PDF" link), export.pdf (the period's
 * bookings: MM/dd/yy;Description;Category;Status;Amount, debits positive, "Page 1 of 1" footer),
 * statements ("<Monat> YYYY" rows newest first, one a month up to last month, download buttons),
 * statement.pdf (the month's bookings between "Datum;Beschreibung;Betrag EUR" and "Kreditlimit"
 * after "MINDESTBETRAG föllig am") and the user menu with "Ausloggen".
 */
public class AdvanziaKkSite extends Site {

	private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN);
	/**
	 * The login state lives in these two fields of the one site object, so every client shares a
	 * single login and any new login resets it for all. A real web banking site, Advanzia's
	 * included, keeps login state separately for each browser session.
	 */
	private boolean passwordOk, loggedIn;

	public AdvanziaKkSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "mein.advanzia.com", "mein.free.at", "mein.gebuhrenfrei.com" };
	}

	private static String alert(String text) {
		return text == null ? "" : "<div class=\"alert\"><div class=\"alert-content\">" + esc(text) + "</div></div>";
	}

	/** Every page carries the consent banner until "Alle akzeptieren" sets its cookie. */
	private static String consent(String body) {
		return "<div id=\"usercentrics-root\"></div><script>var uc=document.getElementById('usercentrics-root').attachShadow({mode:'open'});"
				+ "if(document.cookie.indexOf('uc=1')<0){uc.innerHTML='<div id=\"focus-lock-id\"><p>Wir verwenden Cookies.</p><button data-testid=\"uc-accept-all-button\">"
				+ "Alle akzeptieren</button></div>';uc.querySelector('button').onclick=function(){document.cookie='uc=1;path=/';uc.innerHTML=''}}</script>" + body;
	}

	private static String start(String error, boolean open) {
		return "<h1>Willkommen</h1><button type=\"button\" class=\"btn login\" onclick=\"document.getElementById('form-login').hidden=false\">Einloggen</button>"
				+ alert(error) + "<form id=\"form-login\" method=\"post\" action=\"login\"" + (open ? "" : " hidden") + "><input id=\"username\" name=\"username\">"
				+ "<input id=\"password\" name=\"password\" type=\"password\"><button id=\"login-button\" type=\"submit\">Anmelden</button></form>";
	}

	private static String otp(String error) {
		return "<form id=\"otp-login\" method=\"post\" action=\"otp\"><label class=\"otp-info\">Wir haben Ihnen einen Code per SMS an +49 *** ****12 gesendet.</label>"
				+ alert(error) + "<input id=\"otp-input-1\" name=\"otp\" maxlength=\"6\"><button id=\"login-otp\" type=\"submit\">Bestätigen</button></form>";
	}

	private String page(String body) {
		return "<div class=\"user-context-menu\" onclick=\"document.getElementById('menu').hidden=false\">" + esc(account.get("name")) + "</div><div id=\"menu\" hidden>"
				+ "<button type=\"button\" onclick=\"location.href='logout'\">Ausloggen</button></div>" + body;
	}

	private String card(LocalDate from, LocalDate to) {
		String f = from.format(Account.DE), t = to.format(Account.DE);
		StringBuilder rows = new StringBuilder();
		for (Account.Tx tx : account.between(from, to)) {
			rows.append("<tr><td>").append(tx.booking.format(Account.DE)).append("</td><td>").append(esc(tx.purpose)).append("</td><td>").append(de(tx.amount)).append(" €</td></tr>");
		}
		return page("<div class=\"account-details\"><div>Aktuell gebuchter Saldo<div data-role=\"credit-limit-owed-value\"><bb-amount-ui>" + de(account.balance())
				+ " €</bb-amount-ui></div></div><div>Verfügbarer Betrag <bb-amount-ui data-role=\"credit-limit-attribute-value\">" + de(account.available()) + " €</bb-amount-ui></div></div>"
				+ "<button type=\"button\" onclick=\"document.getElementById('filter').hidden=false\">Filter</button><form id=\"filter\" action=\"card\" hidden>"
				+ "<input id=\"bb_input_1\" name=\"from\" value=\"" + f + "\"><input id=\"bb_input_2\" name=\"to\" value=\"" + t + "\"><button type=\"submit\" title=\"Bestätigen\">OK</button></form>"
				+ (rows.length() == 0 ? "<div>Keine Ergebnisse</div>" : "<table>" + rows + "</table><button type=\"button\" aria-label=\"export\" onclick=\"document.getElementById('export')"
						+ ".hidden=false\">Exportieren</button><div id=\"export\" hidden><a href=\"export.pdf?from=" + f + "&amp;to=" + t + "\">PDF</a></div>")
				+ "<a href=\"statements\">Abrechnungen</a>");
	}

	/** Months with a bill, newest first: from the first booking's month to last month. */
	private List<YearMonth> bills() {
		List<YearMonth> bills = new ArrayList<YearMonth>();
		LocalDate first = account.txs.stream().map(tx -> tx.booking).min(LocalDate::compareTo).orElse(LocalDate.now());
		for (YearMonth month = YearMonth.from(first); month.isBefore(YearMonth.now()); month = month.plusMonths(1)) {
			bills.add(0, month);
		}
		return bills;
	}

	private String statements() {
		StringBuilder rows = new StringBuilder();
		for (YearMonth month : bills()) {
			rows.append("<tr bb-account-statement-table-row><td class=\"cell\">").append(month.format(MONTH)).append("</td><td class=\"cell\"><button data-role=\"download\" ")
					.append("onclick=\"location.href='statement.pdf?month=").append(month).append("'\">PDF</button></td></tr>");
		}
		return page("<h1>Abrechnungen</h1><table>" + rows + "</table>");
	}

	/** Balance at the end of a day: the later bookings taken off. */
	private double balance(LocalDate day) {
		return account.balance() - account.between(day.plusDays(1), null).stream().mapToDouble(tx -> tx.amount).sum();
	}

	private byte[] bill(YearMonth month) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		lines.add(new String[] { "Rechnung " + month.format(MONTH) });
		lines.add(new String[] { "Datum", "Beschreibung", "Betrag EUR" });
		lines.add(new String[] { month.atDay(1).format(Account.DE), "ALTER SALDO", de(balance(month.atDay(1).minusDays(1))) });
		List<Account.Tx> txs = account.between(month.atDay(1), month.atEndOfMonth());
		for (int i = txs.size() - 1; i >= 0; i--) {
			lines.add(new String[] { txs.get(i).booking.format(Account.DE), txs.get(i).purpose, de(-txs.get(i).amount) });
		}
		lines.add(new String[] { month.atEndOfMonth().format(Account.DE), "NEUER SALDO", de(balance(month.atEndOfMonth())) });
		lines.add(new String[] { "MINDESTBETRAG föllig am " + month.plusMonths(1).atDay(25).format(Account.DE) });
		lines.add(new String[] { "Kreditlimit" });
		return pdf(lines);
	}

	/** One line of cells a row, one text run a cell. */
	private static byte[] pdf(List<String[]> lines) throws IOException {
		float[] x = { 30, 90, 330, 420, 500 };
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage sheet = new PDPage(PDRectangle.A4);
			doc.addPage(sheet);
			try (PDPageContentStream page = new PDPageContentStream(doc, sheet)) {
				page.setFont(PDType1Font.HELVETICA, 8);
				float y = 800;
				for (String[] cells : lines) {
					y -= 12;
					for (int i = 0; i < cells.length; i++) {
						page.beginText();
						page.newLineAtOffset(x[i], y);
						page.showText(cells[i]);
						page.endText();
					}
				}
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String step = path.substring(path.lastIndexOf('/') + 1);
		boolean post = exchange.getRequestMethod().equals("POST");
		if (step.equals("login") && post) {
			loggedIn = false;
			passwordOk = account.get("user").equals(form.get("username")) && account.get("password").equals(form.get("password"));
			html(exchange, consent(passwordOk ? "<h1>Gerät auswählen</h1><form id=\"device-list-form\" method=\"post\" action=\"device\"><div id=\"device-dropdown-button\" "
					+ "onclick=\"document.getElementById('devices').hidden=false\">Bitte wählen</div><div id=\"devices\" hidden><a onclick=\"document.getElementById("
					+ "'device-dropdown-button').textContent=this.textContent\">SMS an +49 *** ****12</a></div><button id=\"nextButton\" type=\"submit\">Weiter</button></form>"
					: start("Die Anmeldung ist fehlgeschlagen. Bitte überprüfen Sie Benutzername und Passwort.", true)));
		} else if (step.equals("device") && post && passwordOk) {
			html(exchange, consent(otp(null)));
		} else if (step.equals("otp") && post && passwordOk) {
			// The code is checked against the fixed tan value in the account file, and no SMS is
			// sent, even though the form says one was. On Advanzia's own site, the code is sent by
			// SMS to the chosen device.
			loggedIn = account.get("tan").equals(form.get("otp"));
			if (loggedIn) {
				redirect(exchange, "dashboard");
			} else {
				html(exchange, consent(otp("Der eingegebene Code ist falsch. Bitte versuchen Sie es erneut.")));
			}
		} else if (step.equals("logout") || !loggedIn) {
			loggedIn = false;
			html(exchange, consent(start(null, false)));
		} else if (step.equals("card")) {
			LocalDate to = form.containsKey("to") ? date(form.get("to")) : LocalDate.now();
			html(exchange, consent(card(form.containsKey("from") ? date(form.get("from")) : to.minusDays(90), to)));
		} else if (step.equals("export.pdf")) {
			List<String[]> lines = new ArrayList<String[]>();
			lines.add(new String[] { "Transactions" });
			lines.add(new String[] { "Date", "Description", "Category", "Status", "Amount" });
			for (Account.Tx tx : account.between(date(form.get("from")), date(form.get("to")))) {
				lines.add(new String[] { tx.booking.format(DateTimeFormatter.ofPattern("MM/dd/yy")), tx.purpose, tx.amount < 0 ? "Debit" : "Credit", "Booked",
						String.format(Locale.US, "%,.2f", -tx.amount) });
			}
			lines.add(new String[] { "Page 1 of 1" });
			download(exchange, "application/pdf", "transactions.pdf", pdf(lines));
		} else if (step.equals("statements")) {
			html(exchange, consent(statements()));
		} else if (step.equals("statement.pdf")) {
			download(exchange, "application/pdf", "Rechnung_" + form.get("month") + ".pdf", bill(YearMonth.parse(form.get("month"))));
		} else {
			html(exchange, consent(page("<h1>Meine Produkte</h1><div class=\"accounts\"><div class=\"product-item-content\" onclick=\"location.href='card'\">"
					+ "<span>Mastercard Gold</span> <span data-role=\"product-number\">5374 **** **** 1234</span></div></div>")));
		}
	}
}
