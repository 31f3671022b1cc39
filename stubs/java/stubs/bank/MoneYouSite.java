// Stand-in for MoneYou's (archived) personal pages (www.moneyou.de): login, Tagesgeld overview and detail with filter, "show more", logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Serves what the project's _archiv/moneyou code reads: /personalpage/login (form.possiblewaiterform
 * with UserId, Password, "Anmelden", which posts and shows the answer in place so the code's read after the click
 * sees it; errors as div.validation-summary-errors), /persoenlicheseite/uebersicht
 * (lnk_Tagesgeld), /persoenlicheseite/tagesgeld (savingsAccountBlock with the lnkSADetail_ link), the detail
 * page (myPageheader title and IBAN, "myEm mynofloat" balance, lnkSavingsAccountFilter opening
 * FilterPeriodMin/Max and "Suchen", which loads the results into the page as the code expects of its AJAX,
 * transferResults with pnlTransactionDetail rows, three at a time, the rest
 * shown by btnShowMore until LoadMoreButton is hidden), two logout buttons, "Sie sind jetzt ausgeloggt".
 */
public class MoneYouSite extends Site {

	private static final int PAGE = 3;
	/**
	 * Sign-in here is one flag on this object, not a per-browser session as on the real site.
	 * After one successful login, every request from any client is served as signed in. This lasts
	 * until a logout or a failed login post sets it back to false.
	 */
	private boolean loggedIn;

	public MoneYouSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "www.moneyou.de" };
	}

	private static String login(String error) {
		return (error == null ? "" : "<div class=\"validation-summary-errors\"><ul><li>" + esc(error) + "</li></ul></div>")
				+ "<form class=\"possiblewaiterform\" action=\"/personalpage/login\" method=\"post\"><input id=\"UserId\" name=\"UserId\" type=\"text\">"
				+ "<input id=\"Password\" name=\"Password\" type=\"password\"><button id=\"btnLogin\" type=\"button\" onclick=\"var x=new XMLHttpRequest();"
				+ "x.open('POST',this.form.action,false);x.send(new URLSearchParams(new FormData(this.form)));history.replaceState(null,'',x.responseURL);"
				+ "document.body.innerHTML=new DOMParser().parseFromString(x.responseText,'text/html').body.innerHTML\">Anmelden</button></form>";
	}

	private static final String LOGOUT = "<button type=\"button\" onclick=\"location.href='/personalpage/api/security/logout'\">Abmelden</button>";

	private String row(Account.Tx tx) {
		boolean out = tx.amount < 0;
		String own = esc(account.get("name")), iban = esc(account.get("iban")), other = esc(tx.name), to = esc(tx.iban);
		return "<div data-panelid=\"pnlTransactionDetail\" class=\"myTransaction" + (out ? " myNegative" : "") + "\" data-transactiondate=\"" + tx.booking.format(Account.DE)
				+ "\" data-interestdate=\"" + tx.value.format(Account.DE) + "\" data-transactiontext=\"" + (out ? "Überweisung" : "Gutschrift")
				+ "\" data-totitle=\"" + (out ? other : own) + "\" data-toiban=\"" + (out ? to : iban) + "\" data-fromtitle=\"" + (out ? own : other)
				+ "\" data-fromiban=\"" + (out ? iban : to) + "\" data-comment=\"" + esc(tx.purpose) + "\" data-amount=\"" + de(Math.abs(tx.amount)) + "\">"
				+ tx.booking.format(Account.DE) + " " + other + " " + esc(tx.purpose) + " " + (out ? "-" : "") + de(Math.abs(tx.amount)) + " €</div>";
	}

	private String detail(String nr, List<Account.Tx> txs) {
		StringBuilder shown = new StringBuilder(), more = new StringBuilder();
		for (int i = 0; i < txs.size(); i++) {
			(i < PAGE ? shown : more).append(row(txs.get(i)));
		}
		String none = "display: " + (txs.isEmpty() ? "block" : "none") + ";";
		return LOGOUT + "<div class=\"myPageheader\"><h1>" + esc(account.get("name")) + "</h1><div>" + esc(account.get("iban").replaceAll("(.{4})(?!$)", "$1 ")) + "</div></div>"
				+ "<div class=\"myEm mynofloat\">" + de(account.balance()) + " €</div>"
				+ "<a id=\"lnkSavingsAccountFilter\" href=\"#\" onclick=\"document.getElementById('filter').style.display='block';return false\">Umsätze filtern</a>"
				+ "<form id=\"filter\" style=\"display: none;\" action=\"/persoenlicheseite/tagesgeld/" + nr + "\"><input id=\"FilterPeriodMin\" name=\"FilterPeriodMin\">"
				+ "<input id=\"FilterPeriodMax\" name=\"FilterPeriodMax\"><button type=\"button\" onclick=\"var f=this.form,x=new XMLHttpRequest();"
				+ "x.open('GET',f.action+'?'+new URLSearchParams(new FormData(f)),false);x.send();"
				+ "document.body.innerHTML=new DOMParser().parseFromString(x.responseText,'text/html').body.innerHTML\">Suchen</button></form>"
				+ "<div id=\"transferResults\" style=\"display: " + (txs.isEmpty() ? "none" : "block") + ";\">" + shown + "</div>"
				+ "<div id=\"noTransferResults\" style=\"" + none + "\">Es wurden keine Daten gefunden</div><template id=\"more\">" + more + "</template>"
				+ "<div id=\"LoadMoreButton\" style=\"display: " + (txs.size() > PAGE ? "block" : "none") + ";\"><button id=\"btnShowMore\" type=\"button\" onclick=\"var t=document.getElementById('more').content;"
				+ "for(var i=0;i<" + PAGE + "&&t.firstChild;i++)document.getElementById('transferResults').appendChild(t.firstChild);"
				+ "if(!t.firstChild)document.getElementById('LoadMoreButton').style.display='none'\">Weitere Umsätze anzeigen</button></div>" + LOGOUT;
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String nr = account.get("account");
		if (path.equals("/personalpage/login") && exchange.getRequestMethod().equals("POST")) {
			loggedIn = account.get("user").equals(form.get("UserId")) && account.get("password").equals(form.get("Password"));
			if (loggedIn) {
				redirect(exchange, "/persoenlicheseite/uebersicht");
			} else {
				html(exchange, login("Die Benutzerkennung oder das Passwort ist nicht korrekt. Bitte versuchen Sie es erneut."));
			}
		} else if (path.equals("/personalpage/login")) {
			html(exchange, login(null));
		} else if (path.equals("/personalpage/api/security/logout")) {
			loggedIn = false;
			html(exchange, "<h1>Abgemeldet</h1><p>Sie sind jetzt ausgeloggt.</p><a href=\"/personalpage/login\">Erneut anmelden</a>");
		} else if (!loggedIn) {
			redirect(exchange, "/personalpage/login");
		} else if (path.equals("/persoenlicheseite/uebersicht")) {
			html(exchange, LOGOUT + "<h1>Übersicht</h1><a id=\"lnk_Tagesgeld\" href=\"/persoenlicheseite/tagesgeld\">Tagesgeld</a>" + LOGOUT);
		} else if (path.equals("/persoenlicheseite/tagesgeld")) {
			html(exchange, LOGOUT + "<div id=\"savingsAccountBlock_" + nr + "\"><h2>Tagesgeldkonto</h2><span>" + de(account.balance()) + " €</span>"
					+ "<a id=\"lnkSADetail_" + nr + "_00\" href=\"/persoenlicheseite/tagesgeld/" + nr + "\">Details</a></div>" + LOGOUT);
		} else if (path.equals("/persoenlicheseite/tagesgeld/" + nr)) {
			html(exchange, detail(nr, account.between(date(form.get("FilterPeriodMin")), date(form.get("FilterPeriodMax")))));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
