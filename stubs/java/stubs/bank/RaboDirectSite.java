// Stand-in for RaboDirect's online banking (www.rabodirect.de, archived bank), signed in by the host: Mendix account list, CSV download of a period.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Serves what the project's _archiv/rabodirect code reads: /mein-konto (the host signs in there;
 * the session starts signed in) leads to /mein-konto/AccountOverview, a Mendix list view whose
 * item shows the IBAN in groups of four and a div.balance linking to the account details; there
 * " herunterladen" opens the format choice, "CSV" the two BootstrapDatepicker inputs (TT.MM.JJJJ)
 * and "Herunterladen". The export is a ';' CSV (yyyy-MM-dd, value date, type, amount, currency,
 * IBAN, name, purpose, reference) of the period or, without bookings, the "keine Umsätze" notice.
 */
public class RaboDirectSite extends Site {

	private static final String BASE = "/mein-konto/";

	public RaboDirectSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "www.rabodirect.de" };
	}

	private static String picker(int nr, String label, String name) {
		return "<div class=\"mx-datepicker\" id=\"mxui_widget_BootstrapDatepicker_" + nr + "\"><label>" + label
				+ "</label><div class=\"input-group date\"><input type=\"text\" class=\"form-control\" name=\"" + name + "\" placeholder=\"TT.MM.JJJJ\"></div></div>";
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/mein-konto")) {
			redirect(exchange, BASE + "AccountOverview");
		} else if (path.equals(BASE + "AccountOverview")) {
			html(exchange, "<h1>Kontoübersicht</h1><div class=\"mx-listview\" id=\"mxui_widget_ListView_0\"><ul><li class=\"mx-listview-item\" id=\"mxui_widget_ListViewItem_0\">"
					+ "<span>Tagesgeldkonto " + account.get("iban").replaceAll("(.{4})(?!$)", "$1 ") + "</span><a href=\"" + BASE + "AccountDetails\"><div class=\"balance\">"
					+ de(account.balance()) + " €</div></a></li></ul></div>");
		} else if (path.equals(BASE + "AccountDetails")) {
			html(exchange, "<h1>Tagesgeldkonto</h1><p>Kontostand " + de(account.balance()) + " €</p><a class=\"btn btn-default\" href=\"" + BASE + "Download\">Umsätze herunterladen</a>");
		} else if (path.equals(BASE + "Download")) {
			html(exchange, "<h1>Umsätze herunterladen</h1><a class=\"btn btn-default\" href=\"" + BASE + "Download?format=CSV\">CSV</a>" + (form.containsKey("format")
					? "<form action=\"" + BASE + "Export\">" + picker(0, "Von", "von") + picker(1, "Bis", "bis") + "<button type=\"submit\" class=\"btn btn-primary\">Herunterladen</button></form>"
					: ""));
		} else if (path.equals(BASE + "Export")) {
			List<Account.Tx> txs = account.between(date(form.get("von")), date(form.get("bis")));
			if (txs.isEmpty()) {
				html(exchange, "<h1>Umsätze herunterladen</h1><div class=\"alert alert-info\">Für den gewählten Zeitraum wurden keine Umsätze gefunden.</div>");
				return;
			}
			StringBuilder csv = new StringBuilder("Buchungsdatum;Valutadatum;Umsatzart;Betrag;Währung;IBAN;Name;Verwendungszweck;Referenz\n");
			for (Account.Tx tx : txs) {
				csv.append(tx.booking).append(';').append(tx.value).append(';').append(tx.amount < 0 ? "Lastschrift" : "Gutschrift").append(';').append(de(tx.amount))
						.append(';').append(tx.currency).append(';').append(tx.iban).append(';').append(quoted(tx.name)).append(';').append(quoted(tx.purpose)).append(";\n");
			}
			download(exchange, "text/csv; charset=UTF-8", "Umsaetze.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
