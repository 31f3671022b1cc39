// Stand-in for BW-Bank's credit card service (kso.bw-bank.de): Mercedes card at /, PAYBACK Visa at /payback; overview, card CSV, PDF bills in the inbox, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Serves what the project's bwbank code reads: the login at / or /payback (kartennummer, a password
 * field, submit "Anmelden"; errors as div.msgerror li), the overview (masked card, td[data-header=Saldo]),
 * /kreditkarten (datumVon/datumBis, "aktualisieren", "Export": CSV in windows-1252, one header line,
 * Belegdatum;Buchungsdatum;Karte;Buchungstext;Währung;Betrag;S/H), /postfach (dates, dokumententyp
 * ABRECHNUNGEN, "aktualisieren", one "Details anzeigen" a bill, the PDF as attachment with rows from
 * "Buchungstext/Ort;Betrag;Kurs" to "Neuer Kontostand zum ") and "abmelden". Bills close at each
 * month's end up to the month before the newest booking; the CSV holds the bookings after the last bill.
 */
public class BwBankSite extends Site {

	/**
	 * The card number doubles as the session: it is non-null after a login and shared by all
	 * clients, unlike the per-client sessions of the real service.
	 */
	private String card;
	private boolean payback;

	public BwBankSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "kso.bw-bank.de" };
	}

	private String brand() {
		return payback ? "PAYBACK Visa Kartenservice" : "MercedesCard Visa Kartenservice";
	}

	private String masked() {
		return card.substring(0, 4) + " **** **** " + card.substring(12);
	}

	private static String li(String text) {
		return "<ul><li>" + esc(text) + "</li></ul>";
	}

	private static String text(Account.Tx tx) {
		return (tx.purpose + " " + tx.name).trim();
	}

	private String page(String body) {
		return "<div class=\"logo\">" + brand() + "</div><nav><a href=\"/uebersicht\">Übersicht</a> <a href=\"/kreditkarten\">Umsätze</a> <a href=\"/postfach\">Postfach</a></nav>"
				+ "<form method=\"post\" action=\"/abmelden\"><input type=\"submit\" name=\"abmelden\" value=\"abmelden\"></form>" + body;
	}

	/** The period fields of a search form, filled with what was sent. */
	private static String period(String action, Map<String, String> form) {
		return "<form method=\"post\" action=\"" + action + "\">Von <input id=\"datumVon\" name=\"datumVon\" value=\"" + esc(form.get("datumVon"))
				+ "\"> bis <input id=\"datumBis\" name=\"datumBis\" value=\"" + esc(form.get("datumBis")) + "\">";
	}

	/** Balance at the end of a day: the later bookings taken off. */
	private double balance(LocalDate day) {
		double sum = account.balance();
		for (Account.Tx tx : account.txs) {
			sum -= tx.booking.isAfter(day) ? tx.amount : 0;
		}
		return sum;
	}

	private LocalDate lastBill() {
		return YearMonth.from(account.txs.stream().map(tx -> tx.booking).max(LocalDate::compareTo).orElse(LocalDate.now())).minusMonths(1).atEndOfMonth();
	}

	/** Bill dates in the period, newest first: each month's end from the first booking's month to the last bill. */
	private List<LocalDate> bills(LocalDate from, LocalDate to) {
		List<LocalDate> bills = new ArrayList<LocalDate>();
		YearMonth month = YearMonth.from(account.txs.stream().map(tx -> tx.booking).min(LocalDate::compareTo).orElse(LocalDate.now()));
		for (LocalDate day = month.atEndOfMonth(); !day.isAfter(lastBill()); day = YearMonth.from(day).plusMonths(1).atEndOfMonth()) {
			if ((from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))) {
				bills.add(0, day);
			}
		}
		return bills;
	}

	private static String amount(double amount) {
		return de(Math.abs(amount)) + (amount < 0 ? "-" : "+");
	}

	private byte[] pdf(LocalDate bill) throws IOException {
		LocalDate before = YearMonth.from(bill).minusMonths(1).atEndOfMonth();
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage sheet = new PDPage(PDRectangle.A4);
			doc.addPage(sheet);
			try (PDPageContentStream page = new PDPageContentStream(doc, sheet)) {
				page.setFont(PDType1Font.HELVETICA, 7);
				float y = 780;
				text(page, y, brand() + " - Abrechnung vom " + bill.format(Account.DE));
				text(page, y -= 12, "Kartennummer " + masked());
				text(page, y -= 30, "Belegdatum", "Buchungsdatum", "Buchungstext/Ort", "Betrag", "Kurs", "Betrag in EUR");
				text(page, y -= 14, "Alter Kontostand vom " + before.format(Account.DE), "", "", "", "", amount(balance(before)));
				List<Account.Tx> txs = account.between(before.plusDays(1), bill);
				for (int i = txs.size() - 1; i >= 0; i--) {
					Account.Tx tx = txs.get(i);
					text(page, y -= 12, tx.value.format(Account.DE), tx.booking.format(Account.DE), text(tx), "", "", amount(tx.amount));
				}
				text(page, y -= 14, "Neuer Kontostand zum " + bill.format(Account.DE), "", "", "", "", amount(balance(bill)));
				text(page, y - 30, "Baden-Württembergische Bank, Kleiner Schlossplatz 11, 70173 Stuttgart");
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static void text(PDPageContentStream page, float y, String... cells) throws IOException {
		cells(page, new float[] { 30, 80, 135, 410, 460, 520 }, y, cells);
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		LocalDate from = date(form.get("datumVon")), to = date(form.get("datumBis"));
		if (path.equals("/") || path.equals("/payback")) {
			card = form.getOrDefault("kartennummer", "").replace(" ", "");
			payback = path.equals("/payback");
			// Any 16-digit card number passes together with the account's password, whereas the
			// real service checks the password against that card.
			if (post && card.matches("\\d{16}") && account.get("password").equals(form.get("passwort"))) {
				redirect(exchange, "/uebersicht");
				return;
			}
			card = null;
			html(exchange, "<div class=\"logo\">" + brand() + "</div>" + (post ? "<div class=\"msgerror\">" + li("Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Kartennummer und Passwort.") + "</div>" : "")
					+ "<form method=\"post\" action=\"" + path + "\"><label for=\"kartennummer\">Kartennummer</label><input id=\"kartennummer\" name=\"kartennummer\">"
					+ "<label for=\"passwort\">Passwort</label><input id=\"passwort\" name=\"passwort\" type=\"password\"><input type=\"submit\" title=\"Anmelden\" value=\"Anmelden\"></form>");
		} else if (path.equals("/abmelden")) {
			card = null;
			html(exchange, "<h2>Sie haben sich erfolgreich ausgeloggt.</h2><a href=\"/\">Zur Anmeldung</a>");
		} else if (card == null) {
			redirect(exchange, "/");
		} else if (path.equals("/kreditkarten")) {
			List<Account.Tx> txs = account.between(from, to);
			txs.removeIf(tx -> !tx.booking.isAfter(lastBill()));
			StringBuilder rows = new StringBuilder();
			for (Account.Tx tx : txs) {
				rows.append(String.join(";", tx.value.format(Account.DE), tx.booking.format(Account.DE), masked(), text(tx), tx.currency, de(Math.abs(tx.amount)), tx.amount < 0 ? "S" : "H")).append("\r\n");
			}
			if (form.containsKey("Export")) {
				download(exchange, "text/csv; charset=windows-1252", "Umsaetze.csv", ("Belegdatum;Buchungsdatum;Karte;Buchungstext;Währung;Betrag;Soll/Haben\r\n" + rows).getBytes(Charset.forName("windows-1252")));
				return;
			}
			html(exchange, page("<h1>Umsätze " + masked() + "</h1>" + period("/kreditkarten", form) + "<input type=\"submit\" name=\"aktualisieren\" value=\"aktualisieren\">"
					+ (!post ? "" : txs.isEmpty() ? li("Es liegen keine Umsätze vor.") : "<pre>" + esc(rows.toString()) + "</pre><input type=\"submit\" name=\"Export\" value=\"Export\">") + "</form>"));
		} else if (path.equals("/postfach")) {
			StringBuilder rows = new StringBuilder();
			for (LocalDate bill : bills(from, to)) {
				rows.append("<tr><td>Abrechnung vom ").append(bill.format(Account.DE)).append("</td><td><form method=\"post\" action=\"/postfach/abrechnung\"><input type=\"hidden\" name=\"datum\" value=\"")
						.append(bill).append("\"><input type=\"submit\" value=\"Details anzeigen\"></form></td></tr>");
			}
			html(exchange, page("<h1>Postfach</h1>" + period("/postfach", form) + "<select name=\"dokumententyp\"><option value=\"NACHRICHTEN\">Nachrichten</option>"
					+ "<option value=\"ABRECHNUNGEN\">Abrechnungen</option></select><input type=\"submit\" name=\"aktualisieren\" value=\"aktualisieren\"></form>"
					+ (!post ? "" : !"ABRECHNUNGEN".equals(form.get("dokumententyp")) ? li("Es liegen keine Nachrichten vor.") : rows.length() == 0 ? li("Es liegen keine Abrechnungen vor.") : "<table>" + rows + "</table>")));
		} else if (path.equals("/postfach/abrechnung")) {
			// Any date sent gives a PDF built on the spot from the bookings up to that date, not a
			// stored bill.
			download(exchange, "application/pdf", "Abrechnung_" + form.get("datum") + ".pdf", pdf(LocalDate.parse(form.get("datum"))));
		} else {
			html(exchange, page("<h1>Kartenübersicht</h1><table><tr><th>Karte</th><th>Saldo</th></tr><tr><td data-header=\"Karte\">" + brand() + " " + masked()
					+ "</td><td data-header=\"Saldo\">" + de(account.balance()) + " EUR</td></tr></table>"));
		}
	}
}
