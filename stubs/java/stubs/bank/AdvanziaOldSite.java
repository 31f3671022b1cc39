// Stand-in for Advanzia's old (archived) credit card pages on mein.advanziakonto.com after the login; AdvanziaTgSite owns the host and the shared login page and hands /karte paths here.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

/**
 * Serves what the project's _archiv.advanziabank oldSite code reads, each view inside the first
 * child of div.contentboxapp, with the links "Meine Transaktionen", "Meine Rechnungen" and "Logout"
 * (to Tg's /abmelden): the transactions (#creditcard_transactions: "Aktuell gebuchter Saldo" in b,
 * "Kreditlimit € " and the limit, the newest booking's month in the nested table.invoicetable,
 * cells ending in a space as the scraper's cell split needs), the bills (a.gwt-Anchor "<Monat>
 * YYYY" newest first, one a month before that, opened in a new window) and the bill PDF. The card
 * shows what is owed: the file's amounts negated; the limit is available less balance.
 */
class AdvanziaOldSite {

	private static final String NAV = "<p><a href=\"/karte/transaktionen#creditcard_transactions\">Meine Transaktionen</a> "
			+ "<a href=\"/karte/rechnungen#creditcard_invoices\">Meine Rechnungen</a> <a href=\"/abmelden\">Logout</a></p>";
	static final String START = "<h1>Meine Kreditkarte</h1>" + NAV;

	static void handle(AdvanziaTgSite site, HttpExchange exchange, String path) throws IOException {
		Account account = site.account;
		List<Account.Tx> txs = account.between(null, null);
		YearMonth current = YearMonth.from(txs.isEmpty() ? LocalDate.now() : txs.get(0).booking);
		double limit = account.available() - account.balance();
		if (path.equals("/karte/transaktionen")) {
			StringBuilder rows = new StringBuilder();
			for (Account.Tx tx : account.between(current.atDay(1), null)) {
				rows.append("<tr><td>").append(tx.booking.format(Account.DE)).append(" </td><td>").append(Site.esc(tx.purpose)).append(" </td><td>")
						.append(Site.de(-tx.amount)).append(" € </td></tr>");
			}
			AdvanziaTgSite.page(exchange, NAV + "<p>Aktuell gebuchter Saldo: <b>" + Site.de(-account.balance()) + " €</b></p><p>Kreditlimit € " + Site.de(limit)
					+ "</p><table class=\"invoicetable\"><tr><td><table><tr><th>Datum </th><th>Beschreibung </th><th>Betrag EUR </th></tr>" + rows + "</table></td></tr></table>");
		} else if (path.equals("/karte/rechnungen")) {
			StringBuilder links = new StringBuilder();
			for (YearMonth month = current.minusMonths(1); !txs.isEmpty() && !month.isBefore(YearMonth.from(txs.get(txs.size() - 1).booking)); month = month.minusMonths(1)) {
				links.append("<div><a class=\"gwt-Anchor\" target=\"_blank\" href=\"/karte/rechnung/").append(month).append(".pdf\">").append(month.format(AdvanziaTgSite.MONTH))
						.append("</a></div>");
			}
			AdvanziaTgSite.page(exchange, NAV + "<h1>Meine Rechnungen</h1>" + links);
		} else if (path.matches("/karte/rechnung/\\d{4}-\\d{2}\\.pdf")) {
			Site.download(exchange, "application/pdf", "Rechnung.pdf", site.pdf(YearMonth.parse(path.substring(16, 23)), "Kreditkartenabrechnung", -1, "Kreditlimit", Site.de(limit)));
		} else {
			AdvanziaTgSite.page(exchange, START);
		}
	}
}
