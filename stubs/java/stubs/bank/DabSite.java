// Stand-in for DAB BNP Paribas' Tradingcenter (b2b.dab-bank.de): signed in from the start address on, account overview with period search, TAN release and CSV export.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Serves what the project's dabbnpparibas code reads: /Tradingcenter/index.xhtml (the host signs in
 * there; the session starts signed in) with the account number; Konto/Kontouebersicht/index.xhtml
 * with the account link, "Aktueller Saldo"/"Verfügbarer Betrag" (anz/wert divs) and the form "dab"
 * (range radio, dates, submitSearch), posted by the JSF scripts (javax.faces.resource/jsf.js and
 * clb.js: jsf.ajax.request submits the source's form). A period reaching back more than 90 days
 * needs the TAN release ("Zur TAN Freigabe"): mobileTAN, or SecurePlus (QR image) when the account
 * file says tanverfahren=SecurePlus; a wrong TAN comes as input-hint--error and p.error. Then the
 * CSV export (booking date;value date;status;type;name;IBAN;BIC;purpose;amount).
 */
public class DabSite extends Site {

	private static final String BASE = "/Tradingcenter/", OVERVIEW = BASE + "Konto/Kontouebersicht/index.xhtml", TAN = BASE + "Konto/TanFreigabe/index.xhtml";
	/**
	 * The real jsf.js sends jsf.ajax.request as an Ajax call and updates only the render targets.
	 * This script instead walks up from the source to its form and submits the whole form, so the
	 * overview page reloads completely.
	 */
	private static final Map<String, String> SCRIPTS = Map.of("jsf.js.xhtml",
			"var jsf={ajax:{request:function(s,e,o){var f=typeof s=='string'?document.getElementById(s):s;while(f.tagName!='FORM')f=f.parentNode;f.submit();}}};",
			"clb.js.xhtml", "var clb={global:{lockUnlock:function(s){return function(d){};}}};");
	private LocalDate from, to;
	private boolean range, released;

	public DabSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "b2b.dab-bank.de" };
	}

	private String overview() {
		String radio = "<input type=\"radio\" name=\"dab:timeRange:rangeTypeRadio\" value=\"";
		String panel = from.isBefore(LocalDate.now().minusDays(90)) && !released
				? "<p class=\"error\">Für die Anzeige von Umsätzen, die älter als 90 Tage sind, ist eine TAN-Freigabe erforderlich.</p><a href=\"" + TAN + "\">Zur TAN Freigabe</a>"
				: "<p>" + account.between(from, to).size() + " Umsätze</p><a name=\"dab:accountOverview_buttonCsvExport\" href=\"" + BASE + "Konto/Kontouebersicht/umsaetze.csv\">CSV-Export</a>";
		return "<script src=\"" + BASE + "javax.faces.resource/jsf.js.xhtml?ln=javax.faces\"></script><script src=\"" + BASE + "javax.faces.resource/clb.js.xhtml\"></script>"
				+ "<a href=\"#\"><div>Verrechnungskonto " + account.get("account") + "</div></a><div><div class=\"anz\">Aktueller Saldo</div><div class=\"wert\">"
				+ de(account.balance()) + " EUR</div></div><div><div class=\"anz\">Verfügbarer Betrag</div><div class=\"wert\">" + de(account.available()) + " EUR</div></div>"
				+ "<form name=\"dab\" id=\"dab\" method=\"post\" action=\"" + OVERVIEW + "\">" + radio + "letzte\"" + (range ? "" : " checked") + ">Letzte 30 Tage" + radio
				+ "zeitraum\"" + (range ? " checked" : "") + ">Zeitraum <input name=\"dab:timeRange:dateFrom\" value=\"" + from.format(Account.DE)
				+ "\"> bis <input name=\"dab:timeRange:dateTo\" value=\"" + to.format(Account.DE) + "\"><a id=\"dab:timeRange:submitSearch\" href=\"#\" "
				+ "onclick=\"jsf.ajax.request(this,event,{execute:'dab',render:'dab:transactionsPanel'});return false;\">Suchen</a><div id=\"dab:transactionsPanel\">"
				+ panel + "</div></form>";
	}

	private boolean secure() {
		return account.get("tanverfahren").equals("SecurePlus");
	}

	// The scraper reads the dialog's 1st and 31st (SecurePlus: 16th) text: title and hint; the markup's line breaks are the texts between.
	private String dialog(boolean wrong) throws IOException {
		boolean secure = secure();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The SecurePlus graphic is a blank 60×60 PNG rather than a scannable code, and the TAN
		// that passes is the account file's tan whatever the image shows.
		ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", png);
		return (wrong ? "<p class=\"error\">Die eingegebene TAN ist falsch.</p>" : "") + "<div id=\"authDialog\"><div class=\"h2\">TAN-Freigabe der Umsatzanzeige</div>"
				+ "\n<div></div>".repeat(secure ? 14 : 29) + "<p>" + (secure ? "Bitte scannen Sie die Grafik mit der SecurePlus-App und geben Sie die angezeigte TAN ein."
						: "Bitte geben Sie die mobileTAN ein, die wir Ihnen per SMS gesendet haben.") + "</p>"
				+ (secure ? "<div id=\"strongLogin_confirm_def_auth_securePlusCode\"><img id=\"strongLogin_confirm_def_auth_securePlusCodeImage\" src=\"data:image/png;base64,"
						+ Base64.getEncoder().encodeToString(png.toByteArray()) + "\"></div>" : "")
				+ (wrong ? "<div class=\"input-hint--error\">Bitte prüfen Sie die TAN.</div>" : "") + "<form name=\"tan\" method=\"post\" action=\"" + TAN
				+ "\"><input id=\"strongLogin_confirm_da_" + (secure ? "secureplus" : "mtan") + "\" name=\"tan\"><a id=\"confirmStrongLogin_submitButton\" href=\"#\" "
				+ "onclick=\"document.forms['tan'].submit();return false;\">Freigeben</a></form></div>";
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals(BASE + "index.xhtml")) {
			from = LocalDate.now().minusDays(30);
			to = LocalDate.now();
			range = released = false;
			html(exchange, "<h1>Willkommen, " + esc(account.get("name")) + "</h1><table><tr><th>Kontonummer</th><th>Saldo</th></tr><tr><td>" + account.get("account")
					+ "</td><td>" + de(account.balance()) + " EUR</td></tr></table><a href=\"" + OVERVIEW + "\">Kontoübersicht</a>");
		} else if (path.startsWith(BASE + "javax.faces.resource/")) {
			send(exchange, 200, "text/javascript", SCRIPTS.get(path.substring(path.lastIndexOf('/') + 1)).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(OVERVIEW)) {
			if (form.containsKey("dab:timeRange:rangeTypeRadio")) {
				range = form.get("dab:timeRange:rangeTypeRadio").equals("zeitraum");
				from = range ? date(form.get("dab:timeRange:dateFrom")) : LocalDate.now().minusDays(30);
				to = range ? date(form.get("dab:timeRange:dateTo")) : LocalDate.now();
			}
			html(exchange, overview());
		} else if (path.equals(TAN) && form.containsKey("tan")) {
			released = account.get("tan").equals(form.get("tan"));
			html(exchange, released ? overview() : dialog(true));
		} else if (path.equals(TAN)) {
			// Requesting a mobileTAN sends no SMS here. The TAN step then accepts only the account
			// file's tan.
			html(exchange, secure() || form.containsKey("mtan") ? dialog(false) : "<div id=\"authDialog\"><div class=\"h2\">TAN-Freigabe</div>"
					+ "<a id=\"strongLogin_confirm_gen_mtan\" href=\"" + TAN + "?mtan=1\">mobileTAN anfordern</a></div>");
		} else if (path.equals(BASE + "Konto/Kontouebersicht/umsaetze.csv")) {
			StringBuilder csv = new StringBuilder("Umsätze Verrechnungskonto " + account.get("account") + "\nZeitraum: " + from.format(Account.DE) + " - "
					+ to.format(Account.DE) + "\n\nBuchungstag;Valuta;Status;Umsatzart;Auftraggeber/Empfänger;IBAN;BIC;Verwendungszweck;Betrag (EUR)\n");
			for (Account.Tx tx : account.between(from, to)) {
				csv.append(String.join(";", tx.booking.format(Account.DE), tx.value.format(Account.DE), "gebucht", tx.amount < 0 ? "Überweisung" : "Gutschrift", tx.name,
						tx.iban, tx.bic, tx.purpose, de(tx.amount))).append('\n');
			}
			download(exchange, "text/csv; charset=UTF-8", "umsaetze.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
