// Stand-in for Openbank's web site (www.openbank.de login, kunden.openbank.de customer area): login with document type, accounts, filter with code step, "Excel" download, transfer with security code.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Serves what the project's openbank code reads: the home page (button "Kundenbereich"),
 * ?toggleLogin (document-type select, documentNumber, userPassword), /myprofile/accounts (section
 * with the last four digits), the account detail page (amount spans, filter with custom period and
 * one shared day/month/year picker, download menu), the code step for periods older than 90 days
 * (section.signature-pattern), the "Excel" download (HTML table, ISO-8859-15, dd/MM/yyyy), the
 * transfer page with security code, "Beenden". Errors: span.ok-login-error__content, div.ok-input--error.
 */
public class OpenbankSite extends Site {

	private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final String HEADER = "<form action=\"/logout\"><button>Beenden</button></form>";
	/**
	 * Sign-in and the unlock for older transactions are flags on this object, not per browser
	 * session as on the real site. Each login post resets unlocked and the filter dates, whatever
	 * its outcome.
	 */
	private boolean loggedIn, unlocked;
	private LocalDate from, to;
	private String[] pending;

	public OpenbankSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "www.openbank.de", "kunden.openbank.de" };
	}

	private static String codeForm(String action, String error) {
		return (error == null ? "" : "<div class=\"ok-input--error\">" + error + "</div>") + "<form action=\"" + action + "\" method=\"post\">"
				+ "<input id=\"inp_informationCode\" name=\"code\"><button class=\"buttons-base--primary\">Bestätigen</button></form>";
	}

	/**
	 * The page says an SMS was sent, but this stub sends nothing; a GET to the code path only
	 * shows this form.
	 */
	private String codePage(String error) {
		return HEADER + "<section class=\"signature-pattern\"><h2>Sicherheitscode</h2><div class=\"subtitle\">Wir haben Ihnen einen Code per SMS gesendet."
				+ " Bitte geben Sie Ihre Tan innerhalb des angezeigten Zeitlimits ein.</div></section>" + codeForm("/myprofile/accounts/code", error);
	}

	private String detail() {
		String last4 = account.get("iban").substring(account.get("iban").length() - 4), page = HEADER + "<h1>Girokonto •••• " + last4 + "</h1>";
		double[] amounts = { account.available(), account.available() - account.balance(), account.balance() };
		for (int i = 0; i < 3; i++) {
			page += "<p>" + new String[] { "Verfügbar", "Dispositionsrahmen", "Kontostand" }[i] + " <span class=\"account-header-details__amount\">" + de(amounts[i]) + " €</span></p>";
		}
		if (from != null && from.isBefore(LocalDate.now().minusDays(90)) && !unlocked) {
			page += "<p>Wir senden Ihnen einen Code per SMS, um Transaktionen über 90 Tage alt anzuzeigen.</p>"
					+ "<form action=\"/myprofile/accounts/code\"><button class=\"buttons-base--primary\">Code anfordern</button></form>";
		} else if (account.between(from, to).isEmpty()) {
			page += "<div>Es wurden keine Transaktionen gefunden.</div>";
		} else {
			page += "<table>";
			for (Account.Tx tx : account.between(from, to)) {
				page += "<tr><td>" + tx.booking.format(Account.DE) + "</td><td>" + esc(tx.purpose) + "</td><td>" + de(tx.amount) + " €</td></tr>";
			}
			page += "</table><button id=\"btnDownloadAccountTransactions\" type=\"button\" onclick=\"dl.hidden=false\">Herunterladen</button>"
					+ "<form id=\"dl\" action=\"/myprofile/accounts/excel\" hidden><button class=\"buttons-base--link\"><span>Excel</span></button></form>";
		}
		return page + "<button id=\"filterButton\" type=\"button\" onclick=\"flt.hidden=false\">Filter</button>"
				+ "<form id=\"flt\" action=\"/myprofile/accounts/detail\" hidden><input type=\"radio\" name=\"period\" value=\"Custom\" id=\"custom\"><label for=\"custom\">Zeitraum</label>"
				+ "<input class=\"ok-date-picker__input\" name=\"from\" readonly onclick=\"t=this;pk.hidden=false\"><input class=\"ok-date-picker__input\" name=\"to\" readonly onclick=\"t=this;pk.hidden=false\">"
				+ "<div id=\"pk\" hidden oninput=\"var i=this.children;t.value=i[0].value+'.'+i[1].value+'.'+i[2].value\"><input class=\"input-custom-day\">"
				+ "<input class=\"input-custom-month\"><input class=\"input-custom-year\"></div><button class=\"buttons-base--primary\">Anwenden</button></form>";
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host"), user = account.get("user");
		boolean post = exchange.getRequestMethod().equals("POST");
		if (host.startsWith("www.")) {
			if (path.equals("/login") && post) {
				loggedIn = user.replaceFirst("^[PR]-", "").equals(form.get("documentNumber")) && account.get("password").equals(form.get("password"))
						&& (!user.matches("[PR]-.*") || user.startsWith(form.get("documentType")));
				unlocked = false;
				from = to = null;
				if (loggedIn) {
					redirect(exchange, "https://kunden.openbank.de/myprofile/global-position");
					return;
				}
			}
			html(exchange, "<button type=\"button\" onclick=\"location='/?toggleLogin'\">Kundenbereich</button>" + (!"toggleLogin".equals(exchange.getRequestURI().getQuery()) && !post ? ""
					: (post ? "<span class=\"ok-login-error__content\">Die eingegebenen Zugangsdaten sind nicht korrekt. Bitte versuchen Sie es erneut.</span>" : "")
							+ "<form action=\"/login\" method=\"post\"><input type=\"hidden\" name=\"documentType\" id=\"dt\" value=\"P\">"
							+ "<span class=\"Select-multi-value-wrapper\" tabindex=\"0\" onkeydown=\"if(event.key=='ArrowDown'){dt.value='R';this.textContent='Reisepass'}\">Personalausweis</span>"
							+ "<input name=\"documentNumber\"><input id=\"userPassword\" name=\"password\" type=\"password\"><button class=\"ok-button--primary\">Anmelden</button></form>"));
		} else if (!loggedIn) {
			redirect(exchange, "https://www.openbank.de/?toggleLogin");
		} else if (path.equals("/logout")) {
			loggedIn = false;
			redirect(exchange, "https://www.openbank.de/");
		} else if (path.equals("/myprofile/global-position")) {
			html(exchange, HEADER + "<h1>Willkommen, " + esc(account.get("name")) + "</h1><a href=\"/myprofile/accounts\">Konten</a>");
		} else if (path.equals("/myprofile/accounts")) {
			html(exchange, HEADER + "<section><h2>Girokonto</h2><p>" + esc(account.get("iban").replaceAll(".(?=.{4})", "•")) + " " + de(account.balance())
					+ " €</p><a href=\"/myprofile/accounts/detail\">Details</a></section>");
		} else if (path.equals("/myprofile/accounts/detail")) {
			if (form.containsKey("from")) {
				from = date(form.get("from"));
				to = date(form.get("to"));
			}
			html(exchange, detail());
		} else if (path.equals("/myprofile/accounts/code")) {
			// The security code is checked against the account's fixed "seccode" entry, not a code
			// sent by SMS as on the real site. The transfer confirmation uses the same entry.
			unlocked = post && account.get("seccode").equals(form.get("code"));
			if (unlocked) {
				redirect(exchange, "/myprofile/accounts/detail");
			} else {
				html(exchange, codePage(post ? "Der eingegebene Code ist falsch." : null));
			}
		} else if (path.equals("/myprofile/accounts/excel")) {
			String table = "<html><head><meta charset=\"ISO-8859-15\"></head><body><table><tr><td></td><td>Datum</td><td></td><td>Valuta</td><td></td><td>Verwendungszweck</td><td></td><td>Betrag</td></tr>";
			for (Account.Tx tx : account.between(from, to)) {
				table += "<tr><td></td><td>" + tx.booking.format(DMY) + "</td><td></td><td>" + tx.value.format(DMY) + "</td><td></td><td>" + esc(tx.purpose) + "</td><td></td><td>" + de(tx.amount) + "</td></tr>";
			}
			download(exchange, "application/vnd.ms-excel", "Kontotransaktionen.xls", (table + "</table></body></html>").getBytes(Charset.forName("ISO-8859-15")));
		} else if (path.equals("/myprofile/transfers/transfer") && !post) {
			html(exchange, HEADER + "<span class=\"wizard-progress-indicator\">Schritt 1 von 2</span><form method=\"post\">"
					+ "<span class=\"Select-multi-value-wrapper\" onclick=\"menu.hidden=false\">Konto wählen</span><div class=\"Select-menu-outer\" id=\"menu\" hidden>"
					+ "<div class=\"Select-option\" onclick=\"menu.hidden=true\"><div class=\"dropdown\">Girokonto " + esc(account.get("iban")) + "</div></div></div>"
					+ "<input type=\"radio\" name=\"recipient\" id=\"new\"><label for=\"new\" onclick=\"nf.hidden=false\">Neuer Empfänger</label><div id=\"nf\" hidden>"
					+ "<input id=\"BeneficiaryName\" name=\"name\"><input id=\"BeneficiaryIban\" name=\"iban\"><input id=\"Amount\" name=\"amount\"><input id=\"Concept\" name=\"purpose\">"
					+ "<button class=\"buttons-base--secondary\">Weiter</button></div></form>");
		} else if (path.equals("/myprofile/transfers/transfer")) {
			pending = new String[] { form.get("name"), form.get("iban"), form.get("amount"), form.get("purpose") };
			html(exchange, HEADER + "<span class=\"wizard-progress-indicator\">Schritt 2 von 2</span><p>" + esc(pending[0]) + " " + esc(pending[1]) + ": "
					+ esc(pending[2]) + " €</p>" + codeForm("/myprofile/transfers/confirm", null));
		} else if (path.equals("/myprofile/transfers/confirm") && post && pending != null) {
			if (!account.get("seccode").equals(form.get("code"))) {
				html(exchange, HEADER + codeForm("/myprofile/transfers/confirm", "Der eingegebene Code ist falsch."));
				return;
			}
			account.transfer(pending[0], pending[1], "", Double.parseDouble(pending[2].replace(".", "").replace(',', '.')), pending[3]);
			html(exchange, HEADER + "<p>Sie haben eine Überweisung mit folgenden Daten beauftragt: " + esc(pending[0]) + ", " + esc(pending[1]) + ", " + esc(pending[2]) + " €</p>");
			pending = null;
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
