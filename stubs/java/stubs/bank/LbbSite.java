// Stand-in for the Landesbank Berlin's credit card portals (kkb.lbb.de, amazon.lbb.de, adac.lbb.de): login with device TAN, dashboard wheels, transactions with CSV, postbox with PDF bills, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Serves what the project's lbb code reads, the same for all three hosts: /security/login
 * (username, password, "Login"; errors as mat-error), the device-auth TAN step (kkb-device-auth,
 * rememberDevice, start-unlock-btn, six-digit input, "Gerät freischalten"), the dashboard with the
 * "Verfügbar"/"Verbraucht" wheels and the user menu ("Abmelden"), /transactions ("Letzte 90 Tage",
 * two mat-datepicker inputs, " Übernehmen ", "CSV" export: 11 columns, EUR amount with debits
 * positive, no value date for a booking valued after today) and /postbox/overview ("Rechnungen" filter, bills on
 * the 20th of each month as d.M.yyyy items, three a page with "N von M" paging, a download container
 * for the opened bill, the PDF as attachment: one text run a cell, rows from "Kaufdatum;Umsatz/Ort;
 * Buchungsdatum" to "Neuer Kontostand"). A bill holds the bookings whose value date lies in its month.
 */
public class LbbSite extends Site {

	private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("d.M.yyyy");
	private static final String CARD = "4567 XXXX XXXX 1234";
	private boolean passwordOk, loggedIn;

	public LbbSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "kkb.lbb.de", "amazon.lbb.de", "adac.lbb.de" };
	}

	private static String error(String text) {
		return text == null ? "" : "<mat-error>" + esc(text) + "</mat-error>";
	}

	private static String login(String error) {
		return "<h1>Kreditkarten-Banking</h1>" + error(error) + "<form method=\"post\" action=\"/security/login\"><input name=\"username\"><input name=\"password\" type=\"password\">"
				+ "<button type=\"submit\">Login</button></form>";
	}

	private static String tan(String error) {
		return "<div class=\"kkb-device-auth\"><h2>Neues Gerät freischalten</h2><label><input type=\"checkbox\" name=\"rememberDevice\"> Dieses Gerät merken</label>"
				+ "<label><button type=\"button\" id=\"start-unlock-btn\">Freischaltung starten</button></label><div class=\"kkb-registration-tan\">"
				+ "<p>Wir haben Ihnen eine TAN per SMS an +49 *** ****12 gesendet.</p>" + error(error) + "<form method=\"post\" action=\"/security/tan\">"
				+ "<input id=\"mat-input-1\" name=\"tan\" maxlength=\"6\"><button type=\"submit\">Gerät freischalten</button></form></div></div>";
	}

	private static String page(String body) {
		return "<div class=\"user-menu\"><div>Max Mustermann</div><a href=\"/security/logout\"><span>Abmelden</span></a></div>"
				+ "<nav><a href=\"/transactions\">Umsätze</a> <a href=\"/postbox/overview\">Postfach</a></nav>" + body;
	}

	/** Balance at the end of a day: the bookings with a later value date taken off. */
	private double balance(LocalDate day) {
		double sum = account.balance();
		for (Account.Tx tx : account.txs) {
			sum -= tx.value.isAfter(day) ? tx.amount : 0;
		}
		return sum;
	}

	/** Bill dates newest first: the 20th of each month from the first booking's month to today. */
	private List<LocalDate> bills() {
		List<LocalDate> bills = new ArrayList<LocalDate>();
		LocalDate first = account.txs.stream().map(tx -> tx.value).min(LocalDate::compareTo).orElse(LocalDate.now());
		for (LocalDate day = YearMonth.from(first).atDay(20); !day.isAfter(LocalDate.now()); day = day.plusMonths(1)) {
			bills.add(0, day);
		}
		return bills;
	}

	private static String text(Account.Tx tx) {
		return (tx.purpose + " " + tx.name).trim();
	}

	private String transactions(LocalDate from, LocalDate to) {
		String f = from.format(Account.DE), t = to.format(Account.DE);
		StringBuilder rows = new StringBuilder();
		for (Account.Tx tx : account.between(from, to)) {
			rows.append("<tr><td>").append(tx.booking.format(Account.DE)).append("</td><td>").append(esc(text(tx))).append("</td><td>").append(de(tx.amount)).append(" €</td></tr>");
		}
		return page("<h1>Umsätze</h1><button type=\"button\" onclick=\"document.getElementById('filter').hidden=false\">Letzte 90 Tage</button>"
				+ "<form id=\"filter\" action=\"/transactions\" hidden><input class=\"mat-datepicker-input\" name=\"from\" value=\"" + f + "\">"
				+ "<input class=\"mat-datepicker-input\" name=\"to\" value=\"" + t + "\"><button type=\"submit\"> Übernehmen </button></form>"
				+ (rows.length() == 0 ? "<div>Es sind keine Umsätze vorhanden.</div>"
						: "<table>" + rows + "</table><a href=\"/transactions/csv?from=" + f + "&amp;to=" + t + "\">CSV-Export</a>"));
	}

	private String csv(LocalDate from, LocalDate to) {
		StringBuilder csv = new StringBuilder("Karte;Belegdatum;Buchungsdatum;Beschreibung;Umsatzart;Originalbetrag;Originalwährung;Kurs;Betrag in EUR;Punkte;Extrapunkte\n");
		for (Account.Tx tx : account.between(from, to)) {
			csv.append(String.join(";", CARD, tx.booking.format(Account.DE), tx.value.isAfter(LocalDate.now()) ? "" : tx.value.format(Account.DE), text(tx),
					tx.amount < 0 ? "Belastung" : "Gutschrift", "", "", "", de(-tx.amount), "", "")).append('\n');
		}
		return csv.toString();
	}

	private String postbox(boolean bills, int number) {
		StringBuilder items = new StringBuilder(bills ? "" : "<div class=\"kkb-postbox-list-item\"><div class=\"kkb-postbox-list-item__subject\">Preis- und Leistungsverzeichnis</div></div>");
		List<LocalDate> all = bills();
		int pages = Math.max(1, (all.size() + 2) / 3);
		for (LocalDate bill : all.subList(Math.min(all.size(), number * 3 - 3), Math.min(all.size(), number * 3))) {
			items.append("<div class=\"kkb-postbox-list-item\"><div class=\"kkb-postbox-list-item__subject\" onclick=\"show('").append(bill).append("')\">Kreditkartenabrechnung vom ")
					.append(bill.format(DMY)).append("</div></div>");
		}
		String button = "<form><input type=\"hidden\" name=\"filter\" value=\"Rechnungen\"><button class=\"filter-button\">Rechnungen</button></form>";
		return page("<h1>Postfach</h1>" + button + "<a href=\"/postbox/overview\">Alle</a>" + button + (all.isEmpty() ? "<div>Es sind keine Dokumente vorhanden.</div>" : items)
				+ "<div class=\"paging\"><span class=\"paging__position\">" + number + " von " + pages + "</span>"
				+ (number < pages ? "<a href=\"/postbox/overview?filter=Rechnungen&amp;page=" + (number + 1) + "\"><span data-mat-icon-name=\"navigate-next\">&gt;</span></a>" : "")
				+ "</div><div id=\"detail\"></div><script>function show(d){document.getElementById('detail').innerHTML="
				+ "'<a class=\"kkb-document-download__container\" href=\"/postbox/document?date='+d+'\">Rechnung herunterladen (PDF)</a>'}</script>");
	}

	/** The bill of a date: the bookings with a value date in its month, one text run a cell. */
	private byte[] pdf(LocalDate bill) throws IOException {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage sheet = new PDPage(PDRectangle.A4);
			doc.addPage(sheet);
			try (PDPageContentStream page = new PDPageContentStream(doc, sheet)) {
				page.setFont(PDType1Font.HELVETICA, 7);
				float y = 780;
				text(page, y, "Kreditkartenabrechnung vom " + bill.format(Account.DE));
				text(page, y -= 30, "Kaufdatum", "Umsatz/Ort", "Buchungsdatum", "Währung", "Betrag", "Kurs", "Betrag in EUR");
				text(page, y -= 14, "Alter Kontostand", "", "", "", "", "", de(Math.abs(balance(bill.minusMonths(1)))), balance(bill.minusMonths(1)) < 0 ? "-" : "+");
				text(page, y -= 14, "Visa Karte " + CARD);
				List<Account.Tx> txs = account.between(null, null);
				for (int i = txs.size() - 1; i >= 0; i--) {
					Account.Tx tx = txs.get(i);
					if (tx.value.isAfter(bill.minusMonths(1)) && !tx.value.isAfter(bill)) {
						text(page, y -= 12, tx.booking.format(Account.DE), text(tx), tx.value.format(Account.DE), "", "", "", de(Math.abs(tx.amount)), tx.amount < 0 ? "-" : "+");
					}
				}
				text(page, y -= 14, "Neuer Kontostand", "", "", "", "", "", de(Math.abs(balance(bill))), balance(bill) < 0 ? "-" : "+");
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static void text(PDPageContentStream page, float y, String... cells) throws IOException {
		cells(page, new float[] { 30, 80, 330, 385, 420, 460, 495, 555 }, y, cells);
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		if (path.equals("/security/login")) {
			if (post) {
				loggedIn = false;
				passwordOk = account.get("user").equals(form.get("username")) && account.get("password").equals(form.get("password"));
			}
			html(exchange, post && passwordOk ? tan(null) : login(post ? "Die Anmeldung ist fehlgeschlagen. Bitte überprüfen Sie Benutzername und Passwort." : null));
		} else if (path.equals("/security/tan") && post && passwordOk) {
			loggedIn = account.get("tan").equals(form.get("tan"));
			if (loggedIn) {
				redirect(exchange, "/dashboard");
			} else {
				html(exchange, tan("Die eingegebene TAN ist nicht korrekt."));
			}
		} else if (path.equals("/security/logout") || !loggedIn) {
			loggedIn = false;
			redirect(exchange, "/security/login");
		} else if (path.equals("/transactions")) {
			LocalDate to = form.containsKey("to") ? date(form.get("to")) : LocalDate.now();
			html(exchange, transactions(form.containsKey("from") ? date(form.get("from")) : to.minusDays(90), to));
		} else if (path.equals("/transactions/csv")) {
			download(exchange, "text/csv; charset=UTF-8", "Umsaetze.csv", csv(date(form.get("from")), date(form.get("to"))).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/postbox/overview")) {
			html(exchange, postbox(form.containsKey("filter"), Integer.parseInt(form.getOrDefault("page", "1"))));
		} else if (path.equals("/postbox/document")) {
			download(exchange, "application/pdf", "Kreditkartenabrechnung_" + form.get("date") + ".pdf", pdf(LocalDate.parse(form.get("date"))));
		} else {
			html(exchange, page("<div class=\"wheels\"><div class=\"wheel\"><p>Verfügbar</p></div><div>" + de(account.available()) + " €</div>"
					+ "<div class=\"wheel-group\"><div class=\"wheel\"><p>Verbraucht</p></div><div>" + de(-account.balance()) + " €</div></div></div>"));
		}
	}
}
