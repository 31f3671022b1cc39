// Stand-in for the Postbank banking sites: the new one (meine.postbank.de, hash-routed login, mobileTAN, savings CSV, card) and the old sign-in (banking.postbank.de/rai).
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Serves what the project's postbanktask code reads. New site: / (the #/login route: usercentrics banner in a shadow
 * root, db-input ID step), /login (password step), /passwort (method tabs, mobileTAN section), /tan, /banking
 * (cirrus-product-list-item for the savings account by its IBAN and for the card 4111 **** **** 1111), /konto (two
 * "Kontoaktionen anzeigen" and two "CSV herunterladen"), /umsaetze.csv (every booking, ';', windows-1252,
 * "Aktueller Kontostand"), /karte (balance, limit dialog, five rows, "Weitere Umsätze laden" adds the rest, a click
 * without more removes it, detail dialog per row), /logout. Errors: div[role=alert] p. Old site: /rai/login/ (form
 * with the listener action, "form-error" strong on a wrong password), /rai/banking ("Banking beenden"), /rai/logout.
 */
public class PostbankSite extends Site {

	static final String CARD = "4111 **** **** 1111";
	private static final String PASSWORD = "<form method=\"post\" action=\"/passwort\"><label>Passwort <input id=\"db-input-2\" name=\"password\" type=\"password\"></label>"
			+ "<button class=\"db-button db-button--primary\">Anmelden</button></form>";
	private static final String METHODS = "<span>Um sich anzumelden, legitimieren Sie sich bitte mit einem Sicherheitsverfahren.</span><div role=\"tablist\">"
			+ "<button id=\"button_bestSign\" role=\"tab\" aria-selected=\"false\">BestSign</button><button id=\"button_chipTan\" role=\"tab\" aria-selected=\"false\">chipTAN</button>"
			+ "<button id=\"button_mobileTan\" role=\"tab\" aria-selected=\"true\">mobileTAN</button></div><section id=\"container_mobileTan\"><form method=\"post\" action=\"/tan\">"
			+ "<span class=\"u-copy-m\">Bitte geben Sie die mobileTAN ein, die wir Ihnen per SMS gesendet haben.</span><input id=\"mobileTanInput\" name=\"tan\">"
			+ "<button type=\"button\" onclick=\"if(this.dataset.n)this.form.submit();this.dataset.n=1;this.textContent='Bestätigen'\">mobileTAN anfordern</button></form></section>";
	private String user;
	/**
	 * The sign-in state is kept in these fields and shared by every client, whereas the real site
	 * keeps it per session cookie.
	 */
	private boolean passwordOk, loggedIn, oldLoggedIn;

	public PostbankSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "meine.postbank.de", "banking.postbank.de" };
	}

	private static void page(HttpExchange exchange, String error, String body) throws IOException {
		html(exchange, "<style>cirrus-product-list-item,cirrus-transaction-row,db-button{display:block}</style><div id=\"usercentrics-root\"></div><script>"
				+ "var h=document.getElementById('usercentrics-root').attachShadow({mode:'open'});if(document.cookie.indexOf('uc=1')<0)h.innerHTML="
				+ "\"<div id='uc-center-container'>Wir verwenden Cookies. <button data-testid='uc-accept-all-button' onclick=\\\"document.cookie='uc=1;path=/';this.parentNode.remove()\\\">Alles akzeptieren</button></div>\";"
				+ "function o(i){var m=document.getElementById(i);m.className='modal in show';m.style.display='block'}"
				+ "function c(b){b.parentNode.className='modal';b.parentNode.style.display='none'}</script>"
				+ (error == null ? "" : "<div role=\"alert\"><p>" + error + "</p></div>") + body);
	}

	private static String q(String... fields) {
		return "\"" + String.join("\";\"", fields) + "\"\n";
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String iban = account.get("iban").replaceAll("(.{4})", "$1 ").trim(), logout = "<button id=\"logout\" onclick=\"location='/logout'\">Abmelden</button>";
		if (path.startsWith("/rai/")) {
			old(exchange, path, form);
		} else if (path.equals("/")) {
			page(exchange, null, "<h1>Anmelden</h1><form method=\"post\" action=\"/login\"><label>Postbank ID <input id=\"db-input-1\" name=\"id\"></label>"
					+ "<button class=\"db-button db-button--primary\">Weiter</button></form>");
		} else if (path.equals("/login")) {
			user = form.get("id");
			page(exchange, null, PASSWORD);
		} else if (path.equals("/passwort")) {
			passwordOk = account.get("user").equals(user) && account.get("password").equals(form.get("password"));
			page(exchange, passwordOk ? null : "Die Postbank ID oder das Passwort ist nicht korrekt. Bitte prüfen Sie Ihre Eingaben.", passwordOk ? METHODS : PASSWORD);
		} else if (path.equals("/tan") && passwordOk) {
			// The account's fixed tan is accepted on every sign-in, and no SMS is sent, whereas a
			// real mobileTAN is sent anew for each login and is valid only once.
			loggedIn = account.get("tan").equals(form.get("tan"));
			if (loggedIn) {
				redirect(exchange, "/banking");
			} else {
				page(exchange, "Die eingegebene mobileTAN ist nicht korrekt.", METHODS);
			}
		} else if (path.equals("/logout")) {
			passwordOk = loggedIn = false;
			page(exchange, null, "<h1>Sie haben sich erfolgreich abgemeldet.</h1>");
		} else if (!loggedIn) {
			redirect(exchange, "/");
		} else if (path.equals("/banking")) {
			page(exchange, null, "<h1>Finanzübersicht</h1><cirrus-product-list-item onclick=\"location='/konto'\">Tagesgeld " + iban + " " + de(account.balance())
					+ " EUR</cirrus-product-list-item><cirrus-product-list-item onclick=\"location='/karte'\">Postbank Visa Card " + CARD + " " + de(account.balance())
					+ " EUR</cirrus-product-list-item>" + logout);
		} else if (path.equals("/konto")) {
			page(exchange, null, "<h1>Tagesgeld " + iban + "</h1><div class=\"account-balance\">" + de(account.balance()) + " EUR</div>"
					+ "<button onclick=\"m.hidden=false\"><span><span>Kontoaktionen anzeigen</span></span></button>".repeat(2)
					+ "<div id=\"m\" hidden>" + "<button onclick=\"location='/umsaetze.csv'\">CSV herunterladen</button>".repeat(2) + "</div>" + logout);
		} else if (path.equals("/umsaetze.csv")) {
			StringBuilder csv = new StringBuilder(q("Umsatzauskunft - gebuchte Umsätze") + q("Konto", "Tagesgeld " + iban) + q("Aktueller Kontostand", de(account.balance()) + " €") + "\n"
					+ q("Buchungstag", "Wert", "Umsatzart", "Buchungsdetails", "Auftraggeber / Empfänger", "Referenz", "Betrag (€)", "Saldo (€)", "IBAN", "BIC"));
			double saldo = account.balance();
			for (Account.Tx tx : account.between(null, null)) {
				csv.append(q(tx.booking.format(Account.DE), tx.value.format(Account.DE), tx.amount < 0 ? "Lastschrift" : "Gutschrift", tx.purpose, tx.name, "",
						de(tx.amount) + " €", de(saldo) + " €", tx.iban, tx.bic));
				saldo -= tx.amount;
			}
			download(exchange, "text/csv; charset=windows-1252", "Umsatzauskunft.csv", csv.toString().getBytes(Charset.forName("windows-1252")));
		} else if (path.equals("/karte")) {
			StringBuilder rows = new StringBuilder();
			List<Account.Tx> txs = account.between(null, null);
			for (int i = 0; i < txs.size(); i++) {
				Account.Tx tx = txs.get(i);
				String date = tx.booking.format(Account.DE), amount = de(tx.amount) + " EUR";
				rows.append(i == 5 ? "<template id=\"more\">" : "").append("<cirrus-transaction-row data-test=\"transactionsRow\" onclick=\"det.firstChild.innerHTML=this.dataset.d;o('det')\" data-d=\"")
						.append(esc("<div data-test='leftContent'>" + esc(tx.name) + "</div><div data-test='rightContent'>" + amount + "</div><div data-test='remittanceInformation'>"
								+ esc(tx.purpose) + "</div><div data-test='receiptDate'>" + date + "</div><div data-test='voucherDate'>" + tx.value.format(Account.DE) + "</div>"))
						.append("\"><div data-test=\"transactionRowDate\">").append(date).append("</div><div>").append(esc(tx.name)).append("</div><div>").append(amount)
						.append("</div></cirrus-transaction-row>");
			}
			page(exchange, null, "<h1>Postbank Visa Card " + CARD + "</h1><div class=\"account-balance\">" + de(account.balance()) + " EUR</div>"
					+ "<a href=\"#\" onclick=\"o('lim');return false\">Details</a><div id=\"lim\" class=\"modal\" style=\"display:none\"><div>Kartenlimit</div>"
					+ "<cirrus-value-or-placeholder-text>" + de(account.balance() + account.available()) + " EUR</cirrus-value-or-placeholder-text><button class=\"close\" onclick=\"c(this)\">×</button></div>"
					+ "<div id=\"det\" class=\"modal\" style=\"display:none\"><cirrus-transaction-details-page></cirrus-transaction-details-page><button class=\"close\" onclick=\"c(this)\">×</button></div>"
					+ rows + (txs.size() > 5 ? "</template>" : "") + "<db-button onclick=\"var t=document.getElementById('more');if(t)t.replaceWith(t.content);else this.remove()\">Weitere Umsätze laden</db-button>" + logout);
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void old(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		if (path.equals("/rai/login/") && post) {
			oldLoggedIn = account.get("user").equals(form.get("nutzernameStateEnclosure:nutzername")) && account.get("password").equals(form.get("kennwortStateEnclosure:kennwort"));
			if (oldLoggedIn) {
				redirect(exchange, "/rai/banking");
				return;
			}
		}
		if (path.equals("/rai/login/")) {
			html(exchange, (post ? "<div class=\"form-error\"><strong>Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Postbank ID und Passwort.</strong></div>" : "")
					+ "<form method=\"post\" action=\"./?-1.IFormSubmitListener-login-loginForm&amp;legacy=true\" data-listener=\"?wicket:interface=:0:login:loginForm::IFormSubmitListener::\">"
					+ "<input name=\"nutzernameStateEnclosure:nutzername\"><input type=\"password\" name=\"kennwortStateEnclosure:kennwort\"><button type=\"submit\" name=\"loginButton\">Anmelden</button></form>");
		} else if (path.equals("/rai/banking") && oldLoggedIn) {
			html(exchange, "<a href=\"/rai/logout\"><b>Banking beenden</b></a><h1>Willkommen im Postbank Online-Banking, " + esc(account.get("name")) + "</h1>");
		} else if (path.equals("/rai/logout")) {
			oldLoggedIn = false;
			html(exchange, "<p>Sie haben sich beim Postbank Online-Banking abgemeldet.</p>");
		} else {
			redirect(exchange, "/rai/login/?legacy=true");
		}
	}
}
