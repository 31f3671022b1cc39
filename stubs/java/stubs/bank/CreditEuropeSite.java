// Stand-in for Credit Europe Bank's online banking (banking.crediteurope.de/web/#): cookie banner, login with captcha and security code, accounts, transactions with period search, logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves what the project's crediteuropebank code reads. /web/ is hash-routed: a GET starts a new
 * session at the login panel (customerNo, password, panel-action-button, errors in
 * error-content-label), every form posts its step to /web/#/step: login, captcha (base64 JPEG,
 * captcha-approve-button; shown when the account file has a captcha), code (security code,
 * panel-action-button-next), search (the date modal), more ("Weitere Umsätze laden", five bookings
 * at a time), logout (confirm modal). Wrong captcha or code: a modal whose modal-forward-button
 * closes it. Bookings have a detail with the item ids; icon-close closes details, then the list.
 */
public class CreditEuropeSite extends Site {

	private static final int PAGE = 5;
	private boolean passwordOk, captchaOk, loggedIn;
	private LocalDate from, to;
	private int shown;

	public CreditEuropeSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "banking.crediteurope.de" };
	}

	private static void page(HttpExchange exchange, String body, boolean banner) throws IOException {
		html(exchange, "<div id=\"usercentrics-root\"></div><script>function show(i){document.getElementById(i).hidden=false}"
				+ "document.getElementById('usercentrics-root').attachShadow({mode:'open'}).innerHTML='" + (banner ? "<div data-testid=\"uc-default-banner\">"
				+ "Wir verwenden Cookies. <button data-testid=\"uc-save-button\" onclick=\"this.parentNode.remove()\">Auswahl speichern</button></div>" : "")
				+ "'</script>" + body);
	}

	private static String post(String step, String inner) {
		return "<form method=\"post\" action=\"#/" + step + "\"><input type=\"hidden\" name=\"step\" value=\"" + step + "\">" + inner + "</form>";
	}

	private static String modal(String text) {
		return "<div class=\"c-modal\"><p>" + text + "</p><button type=\"button\" id=\"modal-forward-button\" onclick=\"this.parentNode.remove()\">OK</button></div>";
	}

	private static String login(String error) {
		return "<h1>Online Banking</h1>" + (error == null ? "" : "<label id=\"error-content-label\">" + error + "</label>") + post("login",
				"<label>Kundennummer <input id=\"customerNo\" name=\"customerNo\"></label><label>Passwort <input id=\"password\" name=\"password\" type=\"password\"></label>"
				+ "<button id=\"panel-action-button\">Jetzt anmelden</button>");
	}

	private String captcha(boolean wrong) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The captcha is a blank 90×30 JPEG with no characters in it, unlike a real captcha. The
		// answer that passes is the account file's captcha value, which the picture never shows.
		ImageIO.write(new BufferedImage(90, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		return "<label class=\"proto genericLabel\">Bitte geben Sie die Zeichen aus dem Bild ein.</label><img alt=\"Captcha\" src=\"data:image/jpeg;base64,"
				+ Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "\">" + post("captcha", "<input id=\"captcha\" name=\"captcha\">"
				+ "<button id=\"captcha-approve-button\">Bestätigen</button>") + (wrong ? modal("Der eingegebene Code ist leider nicht korrekt.") : "");
	}

	/**
	 * No SMS is sent, although the text claims one was. The code that passes is the account file's
	 * seccode.
	 */
	private static String code(boolean wrong) {
		return "<label class=\"proto genericBody\">Wir haben Ihnen einen Sicherheitscode per SMS an +49 •••• •••• 12 gesendet. Bitte geben Sie den Code innerhalb des angezeigten Zeitlimits ein.</label>"
				+ post("code", "<input id=\"code\" name=\"code\"><button id=\"panel-action-button-next\">Weiter</button>")
				+ (wrong ? modal("Der Sicherheitscode ist ungültig. Bitte versuchen Sie es erneut.") : "");
	}

	/** Signed-in page: header with logout, the body, the logout confirm modal last. */
	private static String banking(String body) {
		return "<header><button type=\"button\" onclick=\"show('logout')\">abmelden</button></header>" + body
				+ "<div id=\"logout\" class=\"c-modal\" hidden><p>Möchten Sie sich wirklich abmelden?</p>" + post("logout", "<button id=\"modal-forward-button\">Ja, abmelden</button>") + "</div>";
	}

	private String accounts() {
		return banking("<ul class=\"c-accounts\"><li><label>Tagesgeldkonto " + account.get("iban").replaceAll("(.{4})(?!$)", "$1 ") + "</label> <span id=\"account-amount\">"
				+ de(account.balance()) + " €</span></li></ul><label onclick=\"show('konto')\">Ihr Konto</label><div id=\"konto\" hidden>"
				+ "<button id=\"show-transactions-button\" onclick=\"show('umsaetze')\">Umsätze anzeigen</button></div><div id=\"umsaetze\" hidden>"
				+ "<label id=\"search-date-label\" onclick=\"show('suche')\">Zeitraum wählen</label></div><div id=\"suche\" class=\"c-modal\" hidden>" + post("search",
				"<label>Von <input id=\"start-date-datepicker\" name=\"from\"></label><label>Bis <input id=\"end-date-datepicker\" name=\"to\"></label>"
				+ "<button id=\"modal-forward-button\">Suchen</button>") + "</div>");
	}

	private String transactions() {
		List<Account.Tx> txs = account.between(from, to);
		StringBuilder list = new StringBuilder("<ul class=\"proto-list\">");
		for (int i = 0; i < txs.size() && i < shown; i++) {
			Account.Tx tx = txs.get(i);
			String amount = (tx.amount > 0 ? "+" : "") + de(tx.amount) + " €";
			if (i == 0 || !tx.booking.equals(txs.get(i - 1).booking)) {
				list.append("<li><h3 class=\"c-table-list__headline\"><span><span>Buchungstag</span><span>").append(tx.booking.format(Account.DE)).append("</span></span></h3></li>");
			}
			list.append("<li><label id=\"show-details-label-item").append(i).append("\" onclick=\"show('detail").append(i).append("')\">").append(esc(tx.purpose)).append(' ').append(amount)
					.append("</label><div id=\"detail").append(i).append("\" class=\"detail\" hidden><p>Buchungstag <label id=\"transaction-date-label-item").append(i).append("\">")
					.append(tx.booking.format(Account.DE)).append("</label></p><p>Wertstellung <label id=\"date-value-label-item").append(i).append("\">").append(tx.value.format(Account.DE))
					.append("</label></p><p>Buchungstext <label id=\"effective-desc-label-item").append(i).append("\">").append(esc(tx.iban + " " + tx.name + " " + tx.purpose))
					.append("</label></p><p>Betrag <label id=\"sign-label-item").append(i).append("\">").append(amount).append("</label></p></div></li>");
		}
		return banking("<span id=\"icon-close\" onclick=\"var d=document.querySelectorAll('.detail:not([hidden])');if(d.length)d.forEach(function(e){e.hidden=true});"
				+ "else document.getElementById('umsaetze').hidden=true\">✕</span><div id=\"umsaetze\"><h2>Umsätze</h2>" + (txs.isEmpty() ? "<p>Für diesen Zeitraum liegen keine Transaktionen vor.</p>"
				: list + "</ul>" + (shown < txs.size() ? post("more", "<button><span>Weitere Umsätze laden</span></button>") : "")) + "</div>");
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String step = form.getOrDefault("step", "");
		if (!path.startsWith("/web")) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else if (step.equals("login")) {
			passwordOk = account.get("user").equals(form.get("customerNo")) && account.get("password").equals(form.get("password"));
			captchaOk = account.get("captcha").isEmpty();
			page(exchange, !passwordOk ? login("Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Ihre Kundennummer und Ihr Passwort.") : captchaOk ? code(false) : captcha(false), false);
		} else if (step.equals("captcha") && passwordOk) {
			captchaOk = account.get("captcha").equals(form.get("captcha"));
			page(exchange, captchaOk ? code(false) : captcha(true), false);
		} else if (step.equals("code") && captchaOk) {
			loggedIn = account.get("seccode").equals(form.get("code"));
			page(exchange, loggedIn ? accounts() : code(true), false);
		} else if (step.isEmpty() || !loggedIn) {
			passwordOk = captchaOk = loggedIn = false;
			page(exchange, login(null), true);
		} else if (step.equals("search") || step.equals("more")) {
			if (step.equals("search")) {
				from = date(form.get("from"));
				to = date(form.get("to"));
				shown = 0;
			}
			shown += PAGE;
			page(exchange, transactions(), false);
		} else {
			loggedIn = false;
			page(exchange, "<h1>Abmeldung</h1><p>Sie haben sich abgemeldet. Ihre Anmeldung ins Online Banking ist beendet.</p><a href=\"/web/#\">Erneut anmelden</a>", false);
		}
	}
}
