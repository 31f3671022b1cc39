// Stand-in for the Fidor Bank's Smart Account (auth.fidor.de, banking.fidor.de): signed in from the start address on, transactions with CSV export, transfer with mTAN.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves what the project's fidorbank code reads: /session/new (the host signs in there; the
 * session starts signed in) leads to /smart-account; /smart-account/transactions with
 * "Kontostand am"/"Verfügbarer Betrag" and the export links (newest first);
 * transactions.csv?from=&to= starts an export; download_export.csv?id= is the CSV (windows-1252);
 * bank_transfers/new with its check, confirm and mTAN steps. Errors come as div.alert-danger.
 */
public class FidorSite extends Site {

	private final List<String[]> exports = new ArrayList<String[]>();
	private String[] pending;

	public FidorSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "auth.fidor.de", "banking.fidor.de" };
	}

	private static String form(String action, String fields, String button) {
		return "<form method=\"post\" action=\"/smart-account/bank_transfers/" + action + "\">" + fields + "<input type=\"submit\" value=\"" + button + "\"></form>";
	}

	private String mtan(String error) {
		return (error == null ? "" : "<div class=\"alert alert-danger\">" + error + "</div>") + "<p>Wir haben Ihnen eine mTAN per SMS geschickt.</p>"
				+ form("tan", "<label>mTAN <input id=\"tan\" name=\"tan\"></label>", "mTAN bestätigen");
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host.startsWith("auth.")) {
			// Every request to the auth host goes straight to the Smart Account with no
			// credentials asked for or checked, while the real login requires them.
			redirect(exchange, "https://banking.fidor.de/smart-account");
		} else if (path.equals("/smart-account")) {
			html(exchange, "<h1>Smart Account</h1><a href=\"/smart-account/transactions\">Umsätze</a>");
		} else if (path.equals("/smart-account/transactions")) {
			StringBuilder links = new StringBuilder();
			for (int i = exports.size(); i > 0; i--) {
				links.append("<li><a href=\"/smart-account/download_export.csv?id=").append(i).append("\">Export ").append(String.join(" - ", exports.get(i - 1))).append("</a></li>");
			}
			html(exchange, "<table><tr><th>Kontostand am " + LocalDate.now().format(Account.DE) + "</th><td>" + de(account.balance()) + " €</td></tr>"
					+ "<tr><th>Verfügbarer Betrag</th><td>" + de(account.available()) + " €</td></tr></table><h2>Exporte</h2><ul>" + links + "</ul>");
		} else if (path.equals("/smart-account/transactions.csv")) {
			exports.add(new String[] { form.get("from"), form.get("to") });
			redirect(exchange, "/smart-account/transactions");
		} else if (path.equals("/smart-account/download_export.csv")) {
			String[] period = exports.get(Integer.parseInt(form.get("id")) - 1);
			StringBuilder csv = new StringBuilder("Datum;Beschreibung;Beschreibung2;Wert\r\n");
			for (Account.Tx tx : account.between(date(period[0]), date(period[1]))) {
				String party = (tx.amount < 0 ? "Empfänger: " : "Absender: ") + tx.name + ", IBAN: " + tx.iban + (tx.bic.isEmpty() ? "" : ", BIC: " + tx.bic);
				csv.append(tx.booking.format(Account.DE)).append(";\"").append(tx.amount < 0 ? "Überweisung " : "Gutschrift ").append(tx.purpose).append("\";\"")
						.append(party).append("\";").append(de(tx.amount)).append("\r\n");
			}
			download(exchange, "text/csv; charset=windows-1252", "transactions.csv", csv.toString().getBytes(Charset.forName("windows-1252")));
		} else if (path.equals("/smart-account/bank_transfers/new")) {
			html(exchange, "<div>Kontonummer: " + account.get("iban") + "</div>" + form("check", "<input name=\"bank_transfer[rec_holder]\"><input name=\"bank_transfer[rec_iban]\">"
					+ "<input name=\"bank_transfer[amount_pre_decimal_place]\">,<input name=\"bank_transfer[amount_decimal_place]\"> €<input name=\"bank_transfer[subject]\">",
					"Überweisung prüfen"));
		} else if (path.equals("/smart-account/bank_transfers/check")) {
			pending = new String[] { form.get("bank_transfer[rec_holder]"), form.get("bank_transfer[rec_iban]"),
					form.get("bank_transfer[amount_pre_decimal_place]") + "." + form.get("bank_transfer[amount_decimal_place]"), form.get("bank_transfer[subject]") };
			html(exchange, "<p>" + esc(pending[0]) + ", " + esc(pending[1]) + ": " + esc(pending[2]) + " €, " + esc(pending[3]) + "</p>" + form("confirm", "", "Bestätigen"));
		} else if (path.equals("/smart-account/bank_transfers/confirm") && pending != null) {
			html(exchange, mtan(null));
		} else if (path.equals("/smart-account/bank_transfers/tan") && pending != null) {
			// No mTAN is sent by SMS. The one that passes is the account file's tan.
			if (!account.get("tan").equals(form.get("tan"))) {
				html(exchange, mtan("Die eingegebene mTAN ist falsch."));
				return;
			}
			account.transfer(pending[0], pending[1], "", Double.parseDouble(pending[2]), pending[3]);
			pending = null;
			html(exchange, "<p>Die Überweisung war erfolgreich.</p>");
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
