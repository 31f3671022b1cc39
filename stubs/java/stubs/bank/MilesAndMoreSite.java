// Stand-in for the Miles & More credit card statement site (miles-and-more.kartenabrechnung.de): signed in from the start address on, card page with balance, limit and the CSV export.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Serves what the project's milesandmore code reads: /login (the host signs in there; the session
 * starts signed in) leads to /karte with card-balance, card-limit, a hidden spinner, the
 * transactions-export button opening the CSV/Excel entry, and without bookings the "keine Umsätze"
 * notice; /karte/umsaetze.csv is every booking (no period filter, newest first; ';', windows-1252,
 * status "Gebucht"). With "export=html" in the account file the export delivers an HTML page instead.
 */
public class MilesAndMoreSite extends Site {

	public MilesAndMoreSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "miles-and-more.kartenabrechnung.de" };
	}

	private static String q(String... fields) {
		return "\"" + String.join("\";\"", fields) + "\"\n";
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/login")) {
			redirect(exchange, "/karte");
		} else if (path.equals("/karte")) {
			List<Account.Tx> txs = account.between(null, null);
			html(exchange, "<div class=\"spinner\" style=\"display: none\"></div><h1>Miles &amp; More Kreditkarte</h1><p>Saldo</p><div id=\"card-balance\">"
					+ de(account.balance()) + " €</div><p>Verfügbarer Betrag</p><div id=\"card-limit\">" + de(account.available()) + " €</div>"
					+ "<button id=\"transactions-export\" onclick=\"document.getElementById('export').hidden=false\">Exportieren</button>"
					+ "<ul id=\"export\" hidden><li onclick=\"location.href='/karte/umsaetze.csv'\">CSV/Excel</li></ul>"
					+ (txs.isEmpty() ? "<p>Für den angegebenen Zeitraum sind keine Umsätze vorhanden.</p>" : ""));
		} else if (path.equals("/karte/umsaetze.csv") && account.get("export").equals("html")) {
			download(exchange, "text/html; charset=UTF-8", "umsaetze.html", "<html><body>Der Export ist derzeit nicht möglich.</body></html>".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/karte/umsaetze.csv")) {
			StringBuilder csv = new StringBuilder(q("Buchungsdatum", "Wertstellung", "Betrag", "Währung", "Beschreibung", "Umsatztyp", "Status", "Ursprünglicher Betrag", "Umrechnungskurs"));
			for (Account.Tx tx : account.between(null, null)) {
				csv.append(q(tx.booking.format(Account.DE), tx.value.format(Account.DE), de(tx.amount), "EUR", tx.purpose, tx.amount < 0 ? "Kartenumsatz" : "unknown", "Gebucht", "", ""));
			}
			download(exchange, "text/csv; charset=windows-1252", "umsaetze.csv", csv.toString().getBytes(Charset.forName("windows-1252")));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
