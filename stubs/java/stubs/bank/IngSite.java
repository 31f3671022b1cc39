// Stand-in for ING's online banking (banking.ing.de), signed in by the host: overview with cookie banner, transfer with banking-app release.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Serves what the project's ingdiba code reads: /app/obligo (cookie banner in shadow DOM, account
 * number spaced like an IBAN with its amount span, ing-button "Überweisung"), /app/transfer (account
 * selector, recipient/IBAN/amount/purpose fields; a wrong IBAN shows small.error at once), the
 * device choice and the release page whose "den Auftrag freigeben" gives way to "Ihr Auftrag wurde angenommen".
 */
public class IngSite extends Site {

	private String[] pending;

	public IngSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "banking.ing.de" };
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST");
		String konto = "Girokonto " + account.get("iban").replaceAll("(.{4})(?!$)", "$1 ");
		if (path.equals("/app/obligo")) {
			html(exchange, "<div id=\"overlay-content\"><div id=\"dialogContent\"></div></div><h1>Kontoübersicht</h1><ul><li><span class=\"details\">" + konto
					+ "</span> <span class=\"amount\">" + de(account.balance()) + " €</span></li></ul>"
					+ "<ing-button onclick=\"location.href='/app/transfer'\">Überweisung</ing-button><script>var o=document.getElementById('overlay-content');"
					+ "o.attachShadow({mode:'open'}).innerHTML='<div id=\"dialogContent-box\"><slot></slot></div>';"
					+ "document.getElementById('dialogContent').attachShadow({mode:'open'}).innerHTML='<p>Wir verwenden Cookies.</p>"
					+ "<ing-cc-button data-tag-name=\"ing-cc-button\"><button onclick=\"o.remove()\">Alle akzeptieren</button></ing-cc-button>'</script>");
		} else if (path.equals("/app/transfer") && !post) {
			html(exchange, "<h1>Überweisung</h1><form method=\"post\" action=\"/app/transfer\"><div class=\"accountselector\"><ul><li class=\"accountselector__item\"><span>"
					+ konto + "</span></li></ul></div><textarea name=\"zahlungsempfaenger\"></textarea><input name=\"iban\"><div id=\"e\"></div>"
					+ "<input name=\"betrag\"><textarea name=\"verwendungszweck\"></textarea><button type=\"submit\" name=\"next\">Weiter</button></form>"
					+ "<script>document.getElementsByName('iban')[0].oninput=function(){var v=this.value.replace(/\\s/g,''),r=0;"
					+ "for(var c of v.slice(4)+v.slice(0,4)){var n=parseInt(c,36);r=(r*(n>9?100:10)+n)%97}"
					+ "document.getElementById('e').innerHTML=/^[A-Z]{2}\\d{2}[A-Z0-9]{11,30}$/.test(v)&&r==1?'':"
					+ "'<small class=\"error\">Die IBAN ist ungültig. Bitte prüfen Sie Ihre Eingabe.</small>'}</script>");
		} else if (path.equals("/app/transfer")) {
			pending = new String[] { form.get("zahlungsempfaenger"), form.get("iban"), form.get("betrag"), form.get("verwendungszweck") };
			html(exchange, "<p>" + esc(pending[0]) + " " + esc(pending[1]) + ": " + esc(pending[2]) + " €</p><form method=\"post\" action=\"/app/transfer/geraet\">"
					+ "<p>Bitte wählen Sie Ihr Gerät für die Freigabe.</p><label><input type=\"radio\" name=\"geraet\" value=\"1\">Smartphone</label>"
					+ "<label><input type=\"radio\" name=\"geraet\" value=\"2\">Tablet</label><button type=\"submit\" name=\"next\">Weiter</button></form>");
		} else if (path.equals("/app/transfer/geraet") && post && pending != null) {
			// The transfer is booked here, as soon as a device is chosen, and the page switches to
			// accepted after five seconds by itself, whereas ING books an order only once it has
			// been released in its banking app.
			account.transfer(pending[0], pending[1], "", Double.parseDouble(pending[2].replace(".", "").replace(',', '.')), pending[3]);
			pending = null;
			html(exchange, "<p id=\"app\">Bitte in der Banking to go App den Auftrag freigeben.</p>"
					+ "<script>setTimeout(function(){document.getElementById('app').outerHTML='<p>Ihr Auftrag wurde angenommen.</p>'},5000)</script>");
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
