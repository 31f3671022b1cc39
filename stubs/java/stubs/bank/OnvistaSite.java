// Stand-in for the onvista bank's web trading (webtrading.onvista-bank.de): signed in from the start address on, balance overview and the transaction overview by month.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves what the project's onvistabank code reads: /login (the host signs in there; the session
 * starts signed in) leads to /uebersicht with the menu-item "Konto" (opens as menu-open with
 * "Transaktionsübersicht") and the "overview d-flex" block followed by the balance in €;
 * /transaktionen with the transactions block: a month select (newest first, every month from the
 * newest booking's to the oldest's, also one without bookings) that shows only that month's rows
 * td date, amount, text; without bookings the "noch keine getätigten Transaktionen" text.
 */
public class OnvistaSite extends Site {

	private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY);

	public OnvistaSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "webtrading.onvista-bank.de" };
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/login")) {
			redirect(exchange, "/uebersicht");
		} else if (path.equals("/uebersicht")) {
			html(exchange, "<div class=\"menu-item\"><div onclick=\"this.parentNode.className+=' menu-open';this.nextSibling.hidden=false\">Konto</div>"
					+ "<div hidden onclick=\"location.href='/transaktionen'\">Transaktionsübersicht</div></div>"
					+ "<div class=\"overview d-flex\"><div>Verrechnungskonto " + account.get("account") + "</div></div><div>" + de(account.balance()) + " €</div>");
		} else if (path.equals("/transaktionen")) {
			List<Account.Tx> txs = account.between(null, null);
			if (txs.isEmpty()) {
				html(exchange, "<div class=\"transactions\"><div>Sie haben noch keine getätigten Transaktionen.</div></div>");
				return;
			}
			Set<String> months = new LinkedHashSet<String>();
			for (LocalDate month = txs.get(0).booking.withDayOfMonth(1); !month.isBefore(txs.get(txs.size() - 1).booking.withDayOfMonth(1)); month = month.minusMonths(1)) {
				months.add(month.format(MONTH));
			}
			StringBuilder rows = new StringBuilder(), shown = new StringBuilder();
			for (Account.Tx tx : txs) {
				String month = tx.booking.format(MONTH), row = "<tr data-m=\"" + month + "\"><td>" + tx.booking.format(Account.DE) + "</td><td>" + amount(tx)
						+ " €</td><td>" + esc(tx.purpose) + "</td></tr>";
				rows.append(row);
				shown.append(month.equals(months.iterator().next()) ? row : "");
			}
			html(exchange, "<div class=\"transactions\"><select onchange=\"var b=document.querySelector('tbody');b.innerHTML='';for(var r of document.getElementById('rows').content.children)"
					+ "if(r.dataset.m==this.value)b.appendChild(r.cloneNode(true))\"><option>" + String.join("</option><option>", months) + "</option></select><template id=\"rows\">" + rows
					+ "</template><table><tbody>" + shown + "</tbody></table></div>");
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The amount cell's text, signed. */
	protected String amount(Account.Tx tx) {
		return de(tx.amount);
	}
}
