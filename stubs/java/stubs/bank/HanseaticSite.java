// Stand-in for the Hanseatic Bank's online banking (meine.hanseaticbank.de): signed in from the start address on, credit card account with its transaction list, load-more with smsTAN.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Serves what the project's hanseaticbank code reads: /de/register/sign-in (the host signs in
 * there; the session starts signed in) leads to /de/overview with the account link;
 * /de/credit-card/account with the card tab, current-balance, available-amount and
 * link-account-overview; /de/credit-card/accounts-details with the card tab and the newest
 * {@link #PAGE} rows (one tw-flex tw-w-full row each: "Überweisung" link with transfer details,
 * otherwise an h6 type, purpose and date) and load-more-button. Loading more asks an smsTAN
 * (input-sms, continue); a wrong one comes back with "Ihre smsTAN ist falsch", the right one
 * shows all rows.
 */
public class HanseaticSite extends Site {

	static final int PAGE = 4;
	private static final String BASE = "/de/credit-card/";
	private boolean all;

	public HanseaticSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "meine.hanseaticbank.de" };
	}

	private String tab() {
		return "<div data-test-id=\"button-tab\"><div>Kreditkarte " + account.get("account") + "</div></div>";
	}

	private static String tan(String error) {
		return "<h1>Freigabe erforderlich</h1>" + (error == null ? "" : "<p>" + error + "</p>")
				+ "<label><input type=\"radio\" name=\"verfahren\" checked> smsTAN</label><p>Wir haben Ihnen eine smsTAN an Ihre hinterlegte Mobilnummer +49 ••• •••12 gesendet."
				+ " Bitte geben Sie Ihre Tan innerhalb des angezeigten Zeitlimits ein.</p><form method=\"post\" action=\"" + BASE + "tan\">"
				+ "<input data-test-id=\"input-sms\" name=\"sms\"><button data-test-id=\"continue\">Weiter</button></form>";
	}

	private static String row(Account.Tx tx) {
		String date = "<div>" + tx.booking.format(Account.DE) + "</div>", amount = "<div data-test-id=\"transaction-amount\">" + de(tx.amount) + " €</div>";
		if (tx.amount < 0 && !tx.iban.isEmpty()) {
			return "<div class=\"tw-flex tw-w-full\"><div><a>Überweisung</a><div><div data-test-id=\"transaction-details\"><div>" + esc(tx.iban) + "</div><div>" + esc(tx.bic)
					+ "</div><div>" + esc(tx.purpose) + "</div></div><div data-test-id=\"recipient-name\">" + esc(tx.name) + "</div></div>" + date + "</div>" + amount + "</div>";
		}
		return "<div class=\"tw-flex tw-w-full\"><div><h6>" + (tx.amount < 0 ? "Kartenzahlung" : "Gutschrift") + "</h6><div>" + esc(tx.name) + "</div><div>" + esc(tx.purpose)
				+ "</div>" + date + "</div>" + amount + "</div>";
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/de/register/sign-in")) {
			all = false;
			redirect(exchange, "/de/overview");
		} else if (path.equals("/de/overview")) {
			html(exchange, "<h1>Übersicht</h1><a href=\"" + BASE + "account\">Kreditkarte " + account.get("account") + "</a>");
		} else if (path.equals(BASE + "account")) {
			html(exchange, tab() + "<div data-test-id=\"current-balance\">" + de(account.balance()) + " €</div><div data-test-id=\"available-amount\">"
					+ de(account.available()) + " €</div><a data-test-id=\"link-account-overview\" href=\"" + BASE + "accounts-details\">Umsätze</a>");
		} else if (path.equals(BASE + "accounts-details")) {
			List<Account.Tx> txs = account.between(null, null);
			StringBuilder rows = new StringBuilder();
			for (Account.Tx tx : all ? txs : txs.subList(0, Math.min(PAGE, txs.size()))) {
				rows.append(row(tx));
			}
			html(exchange, tab() + "<div>" + rows + "</div>" + (all || txs.size() <= PAGE ? ""
					: "<form method=\"post\" action=\"" + BASE + "load-more\"><button data-test-id=\"load-more-button\">Weitere Umsätze laden</button></form>"));
		} else if (path.equals(BASE + "load-more")) {
			html(exchange, tan(null));
		} else if (path.equals(BASE + "tan")) {
			all = account.get("tan").equals(form.get("sms"));
			if (all) {
				redirect(exchange, BASE + "accounts-details");
			} else {
				html(exchange, tan("Ihre smsTAN ist falsch. Bitte versuchen Sie es erneut."));
			}
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
