// Stand-in for the Bank of Scotland's online banking (banking.bankofscotland.de): login in two steps with mTAN, overview, transactions with period filter and XLS export, logout, and the old netbanking's security question.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Serves what the project's bankofscotland code reads: /eBankingClient/pages/login/login.jsf
 * (contentForm:Benutzerkennung, then contentForm:password, a.btn-submit), the mTAN step
 * (contentForm:tanInput under "Zum sicheren Login"), overview.jsf (the second "Umsätze" link, an
 * optional bank notice "notice=" of the account file as modal-dialog with btnClose/abort_button),
 * transactions.jsf (span.right-sum, the datetimepicker fields, "Anzeigen", a[data-wt=excel-download]
 * or "Im gewählten Zeitraum sind keine Umsätze vorhanden"), umsaetze.xls (HSSF, text cells:
 * Buchungstag, Wertstellung, Umsatzart, Buchungstext, Betrag), logout.jsf ("Erfolgreich
 * abgemeldet"). /netbankingde/internet is the security question (frmmain, fldquestion1, answer,
 * fldGO) answered with "answer=" of the account file; then frame_txn with frmmain and idsession.
 * Wrong password, mTAN or answer come back as div.form-error.
 */
public class BankOfScotlandSite extends Site {

	private static final String PAGES = "/eBankingClient/pages/", QUESTION = "Wie lautet der Geburtsname Ihrer Mutter?";
	/**
	 * Login, answer and notice state live in plain fields of the one site object, so all clients
	 * share one session, unlike the real site, which keeps a session for each client.
	 */
	private boolean passwordOk, loggedIn, answered, noticeShown;
	private String user;

	public BankOfScotlandSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "banking.bankofscotland.de" };
	}

	private static String error(String text) {
		return text == null ? "" : "<div class=\"form-error\">" + esc(text) + "</div>";
	}

	private static String form(String action, String body) {
		return "<form id=\"contentForm\" method=\"post\" action=\"" + action + "\">" + body
				+ "<a class=\"btn btn-submit\" href=\"#\" onclick=\"document.getElementById('contentForm').submit();return false\">Weiter</a></form>";
	}

	private static String login(String field, String error) {
		return "<h1>Login</h1>" + error(error) + form(PAGES + "login/login.jsf", "<input id=\"contentForm:" + field + "\" name=\"" + field + "\""
				+ (field.equals("password") ? " type=\"password\">" : ">"));
	}

	private static String mtan(String error) {
		return error(error) + form(PAGES + "login/mtan.jsf", "<div><h2>Zum sicheren Login</h2><div class=\"text-left\">Wir haben Ihnen eine mTAN per SMS "
				+ "an +49 •••• ••• 12 gesendet. Bitte geben Sie diese ein.</div></div><input id=\"contentForm:tanInput\" name=\"tan\">");
	}

	private static String question(String error) {
		return error(error) + "<form name=\"frmmain\" method=\"post\" action=\"/netbankingde/internet\"><p>Bitte beantworten Sie die folgende Sicherheitsfrage:</p>"
				+ "<input name=\"fldquestion1\" value=\"" + QUESTION + "\" readonly><input id=\"answer\" name=\"answer\"><input type=\"submit\" name=\"fldGO\" value=\"Weiter\"></form>";
	}

	private static String nav(String body) {
		return "<nav><a href=\"" + PAGES + "overview.jsf\">Finanzübersicht</a> <a href=\"" + PAGES + "transactions.jsf\">Umsätze</a> "
				+ "<a data-wt=\"logout\" href=\"" + PAGES + "logout.jsf\">Abmelden</a></nav>" + body;
	}

	private byte[] xls(LocalDate from, LocalDate to) throws IOException {
		try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			HSSFSheet sheet = book.createSheet("Umsätze");
			row(sheet, "Buchungstag", "Wertstellung", "Umsatzart", "Buchungstext", "Betrag (EUR)");
			for (Account.Tx tx : account.between(from, to)) {
				row(sheet, tx.booking.format(Account.DE), tx.value.format(Account.DE), tx.amount < 0 ? "Überweisung" : "Gutschrift", tx.purpose, de(tx.amount));
			}
			book.write(out);
			return out.toByteArray();
		}
	}

	private static void row(HSSFSheet sheet, String... cells) {
		HSSFRow row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < cells.length; i++) {
			row.createCell(i).setCellValue(cells[i]);
		}
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		String from = form.getOrDefault("from", ""), to = form.getOrDefault("to", "");
		if (path.equals("/netbankingde/internet")) {
			answered = post && account.get("answer").equals(form.get("answer"));
			html(exchange, post ? "<iframe name=\"frame_txn\" id=\"frame_txn\" src=\"/netbankingde/internet/txn\"></iframe>" : question(null));
		} else if (path.equals("/netbankingde/internet/txn")) {
			html(exchange, answered ? "<form name=\"frmmain\"><p>Willkommen im Online-Banking</p></form><script>\nvar idsession = 'BOS" + Integer.toHexString(System.identityHashCode(exchange)).toUpperCase() + "';\n</script>"
					: question("Die Antwort auf die Sicherheitsfrage ist nicht korrekt."));
		} else if (path.equals(PAGES + "login/login.jsf") && post && form.containsKey("Benutzerkennung")) {
			user = form.get("Benutzerkennung");
			html(exchange, login("password", null));
		} else if (path.equals(PAGES + "login/login.jsf") && post) {
			passwordOk = account.get("user").equals(user) && account.get("password").equals(form.get("password"));
			html(exchange, passwordOk ? mtan(null) : login("password", "Benutzername oder Passwort sind nicht korrekt. Bitte versuchen Sie es erneut."));
		} else if (path.equals(PAGES + "login/mtan.jsf") && post && passwordOk) {
			// The mTAN is compared with the fixed "tan" entry of the account file and no SMS is
			// sent, whereas a real mTAN is sent anew for each login and is valid only once.
			loggedIn = account.get("tan").equals(form.get("tan"));
			if (loggedIn) {
				noticeShown = false;
				redirect(exchange, PAGES + "overview.jsf");
			} else {
				html(exchange, mtan("Die eingegebene mTAN ist nicht korrekt."));
			}
		} else if (path.equals(PAGES + "logout.jsf")) {
			passwordOk = loggedIn = false;
			html(exchange, "<h1>Erfolgreich abgemeldet</h1><a href=\"" + PAGES + "login/login.jsf#login\">Erneut anmelden</a>");
		} else if (!loggedIn || path.startsWith(PAGES + "login/")) {
			html(exchange, login("Benutzerkennung", null));
		} else if (path.equals(PAGES + "overview.jsf")) {
			String notice = noticeShown || account.get("notice").isEmpty() ? "" : "<div class=\"modal-dialog\"><span><span>" + esc(account.get("notice"))
					+ "</span></span><button id=\"contentForm:btnClose\" onclick=\"this.parentNode.remove()\">×</button>"
					+ "<button id=\"abort_button\" onclick=\"this.parentNode.remove()\">Später erinnern</button></div>";
			noticeShown = true;
			html(exchange, nav(notice + "<section><h2>Tagesgeldkonto</h2><p>" + esc(account.get("iban")) + "</p><p>" + de(account.balance()) + " €</p>"
					+ "<a href=\"" + PAGES + "transactions.jsf\">Umsätze</a></section>"));
		} else if (path.equals(PAGES + "transactions.jsf")) {
			html(exchange, nav("<h1>Tagesgeldkonto</h1><span class=\"right-sum\">" + de(account.balance()) + " €</span>"
					+ "<form id=\"contentForm\" action=\"" + PAGES + "transactions.jsf\"><input id=\"contentForm:inbox-datetimepicker-start\" name=\"from\" value=\"" + esc(from)
					+ "\"><input id=\"contentForm:inbox-datetimepicker-end\" name=\"to\" value=\"" + esc(to) + "\">"
					+ "<a href=\"#\" onclick=\"document.getElementById('contentForm').submit();return false\">Anzeigen</a></form>"
					+ (account.between(date(from), date(to)).isEmpty() ? "<section>Im gewählten Zeitraum sind keine Umsätze vorhanden.</section>"
							: "<a data-wt=\"excel-download\" href=\"" + PAGES + "umsaetze.xls?from=" + esc(from) + "&amp;to=" + esc(to) + "\">Excel</a>")));
		} else if (path.equals(PAGES + "umsaetze.xls")) {
			download(exchange, "application/vnd.ms-excel", "Umsaetze.xls", xls(date(from), date(to)));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
