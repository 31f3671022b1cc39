// Stand-in for Akbank's online banking (myonline.akbank.de): signed in from the start address on, savings account with period search and Excel download.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Serves what the project's akbank code reads: / (the host signs in there; the session starts
 * signed in) with the #collapse1 menu and "Meine Konten"; /konten with the account link;
 * /konto with vcSavingBalance, vcSavingBlockedAmount, comboboxPeriod ("Datumsintervall"), the
 * date fields and "Suchen"; after the search the ExcelButton (/excel, XLS of text cells: date,
 * value date, purpose, number, type, amount, balance) or "keine Transaktionen". A start date after
 * the end date comes as div.alert-danger.
 */
public class AkbankSite extends Site {

	public AkbankSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "myonline.akbank.de" };
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		LocalDate from = date(form.get("from")), to = date(form.get("to"));
		// The stub has no sign-in step: every path, including /konto and /excel, is served to any
		// request without a credential check, while the real online banking requires a login
		// first.
		if (path.equals("/")) {
			html(exchange, "<a href=\"#collapse1\" onclick=\"document.getElementById('collapse1').hidden=false\">Konten</a>"
					+ "<div id=\"collapse1\" hidden><a href=\"/konten\">Meine Konten</a></div>");
		} else if (path.equals("/konten")) {
			html(exchange, "<h1>Meine Konten</h1><a href=\"/konto\">Tagesgeldkonto " + account.get("account") + " (" + account.get("iban") + ")</a>");
		} else if (path.equals("/konto")) {
			String result = "";
			if (from != null && to != null) {
				result = from.isAfter(to) ? "<div class=\"alert alert-danger\">Das Startdatum darf nicht nach dem Enddatum liegen.</div>"
						: account.between(from, to).isEmpty() ? "<span>Für den gewählten Zeitraum sind keine Transaktionen vorhanden.</span>"
						: "<a id=\"ExcelButton\" href=\"/excel?from=" + form.get("from") + "&to=" + form.get("to") + "\">Excel</a>";
			}
			html(exchange, "<h1>Tagesgeldkonto " + account.get("account") + "</h1><p>Kontostand <span id=\"vcSavingBalance\">" + de(account.balance())
					+ " EUR</span></p><p>Gesperrter Betrag <span id=\"vcSavingBlockedAmount\">" + de(account.balance() - account.available()) + " EUR</span></p>"
					+ "<form action=\"/konto\"><div id=\"comboboxPeriod\" onclick=\"document.getElementById('periods').hidden=false\">Zeitraum</div>"
					+ "<ul id=\"periods\" hidden><li onclick=\"document.getElementById('range').hidden=false\">Datumsintervall</li></ul><div id=\"range\" hidden>"
					+ "<input id=\"datePickerStartDate\" name=\"from\"><input id=\"datePickerEndDate\" name=\"to\">"
					+ "<a href=\"#\" onclick=\"document.forms[0].submit();return false\">Suchen</a></div></form>" + result);
		} else if (path.equals("/excel")) {
			try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				Sheet sheet = book.createSheet("Umsätze");
				String[] head = { "Datum", "Valuta", "Beschreibung", "Transaktionsnummer", "Transaktionsart", "Betrag", "Saldo" };
				Row row = sheet.createRow(0);
				for (int i = 0; i < head.length; i++) {
					row.createCell(i).setCellValue(head[i]);
				}
				double saldo = account.balance();
				int n = 0;
				for (Account.Tx tx : account.between(null, null)) {
					if (!tx.booking.isBefore(from) && !tx.booking.isAfter(to)) {
						row = sheet.createRow(++n);
						String[] cells = { tx.booking.format(Account.DE), tx.value.format(Account.DE), (tx.iban.isEmpty() ? "" : tx.iban + " ") + tx.name + " " + tx.purpose,
								String.valueOf(1000 + account.txs.indexOf(tx)), tx.amount < 0 ? "Überweisung" : "Gutschrift", de(tx.amount), de(saldo) };
						for (int i = 0; i < cells.length; i++) {
							row.createCell(i).setCellValue(cells[i]);
						}
					}
					saldo -= tx.amount;
				}
				book.write(out);
				download(exchange, "application/vnd.ms-excel", "Kontobewegungen.xls", out.toByteArray());
			}
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
