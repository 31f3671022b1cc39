// Stand-in for the PSA Direktbank's online banking (www.psa-direktbank.de, archived): the portal's first login page, then the same pages as the Bank of Scotland.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Serves what the project's _archiv/psadirektbank code reads: /services_cloud/portal/ (vrNetKey, pin,
 * button#signIn), whose post hands the user name on to the Bank of Scotland's second login step
 * (contentForm:password, a.btn-submit, wrong password as div.form-error); from there mTAN, overview,
 * transactions, XLS, logout and the security question (/netbankingde/internet) are the Bank of Scotland's pages on this host.
 */
public class PsaDirektbankSite extends BankOfScotlandSite {

	public PsaDirektbankSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "www.psa-direktbank.de" };
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (!path.startsWith("/services_cloud/portal")) {
			super.handle(exchange, path, form);
		} else if (exchange.getRequestMethod().equals("POST")) {
			super.handle(exchange, "/eBankingClient/pages/login/login.jsf", Map.of("Benutzerkennung", form.getOrDefault("vrNetKey", "")));
		} else {
			html(exchange, "<h1>Login</h1><form method=\"post\" action=\"/services_cloud/portal/\"><input id=\"vrNetKey\" name=\"vrNetKey\">"
					+ "<input id=\"pin\" name=\"pin\" type=\"password\"><button id=\"signIn\" type=\"submit\">Anmelden</button></form>");
		}
	}
}
