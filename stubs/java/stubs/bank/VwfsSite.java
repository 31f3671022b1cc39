// Stand-in for the online banking of Volkswagen Financial Services (banking.vwfs.de, one site for the VW, Audi, Seat and Skoda banks): login with pushTAN or photoTAN, account overview with CSV export, logout, demo account.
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
 * Serves what the project's volkswagenfinancialservices code reads: /PBODE-FE-UI/ (hash-routed: every
 * route shows the login or, signed in, the overview) with username, password, login-button; then the
 * pushTAN page ("Bestätigung mit pushTAN", submit_button sends the request, the app confirms at once and
 * the page goes away) or, with "tanverfahren=photoTAN" in the account file, the photoTAN page
 * (photo-tan-cronto-image, div.u-mt-xsmall hint, photo-tan, submit_button). Errors as p.c-error-message.
 * The overview: the account's li (balance strong first, IBAN with the account number strong; a click
 * opens filterButton, periodOption-selection/-individual, range-from/range-to, close_button and
 * exportButton, the CSV: ";", UTF-8, 12 columns), the LOGOUT button, "Ihre Abmeldung war erfolgreich".
 * /demokonto opens /Demo/, the same overview from the account file without sign-in.
 */
public class VwfsSite extends Site {

	private static final String APP = "/PBODE-FE-UI/", DEMO = "/Demo/";
	/**
	 * In this stub the sign-in state sits in two fields of the single site object, so every
	 * browser that connects shares one login, unlike a real online bank, which keeps it per
	 * session.
	 */
	private boolean passwordOk, loggedIn;

	public VwfsSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "banking.vwfs.de" };
	}

	private static String error(String text) {
		return text == null ? "" : "<p class=\"c-error-message\">" + esc(text) + "</p>";
	}

	private static String login(String error) {
		return "<h1>Online-Banking</h1>" + error(error) + "<form method=\"post\" action=\"" + APP + "login\"><input id=\"username\" name=\"username\">"
				+ "<input id=\"password\" name=\"password\" type=\"password\"><button id=\"login-button\" type=\"submit\">Anmelden</button></form>";
	}

	private boolean photo() {
		return account.get("tanverfahren").equals("photoTAN");
	}

	private String tan(String error) throws IOException {
		String form = "<form method=\"post\" action=\"" + APP + "tan\">";
		if (!photo()) {
			return "<h2>Bestätigung mit pushTAN</h2><p>Wir senden eine Anfrage an Ihre pushTAN-App. Bitte geben Sie die Anmeldung dort frei.</p>" + form
					+ "<button id=\"submit_button\" type=\"submit\">Anfrage senden</button></form>";
		}
		// In this stub the photoTAN graphic is a fixed black-and-white checkerboard of 5-pixel
		// squares that carries no data, and the TAN it asks for is the account file's fixed "tan"
		// value, unlike real photoTAN, where the app reads the order from the graphic and shows a
		// TAN for it.
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 1600; i++) {
			image.setRGB(i % 40, i / 40, (i % 40 / 5 + i / 200) % 2 == 0 ? 0 : 0xffffff);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return "<h2>Anmeldung bestätigen</h2>" + error(error) + "<p>Bitte scannen Sie die photoTAN-Grafik mit Ihrer photoTAN-App.</p><img id=\"photo-tan-cronto-image\" src=\"data:image/png;base64,"
				+ Base64.getEncoder().encodeToString(png.toByteArray()) + "\"><div class=\"u-mt-xsmall\">Geben Sie die in der App angezeigte TAN ein.</div>" + form
				+ "<input id=\"photo-tan\" name=\"tan\"><button id=\"submit_button\" type=\"submit\">Bestätigen</button></form>";
	}

	private String overview(String base) {
		String iban = account.get("iban").replaceAll("(.{4})", "$1 ").trim();
		return "<form method=\"post\" action=\"" + base + "logout\"><button type=\"submit\"><span>LOGOUT</span></button></form><h1>Kontoübersicht</h1><ul>"
				+ "<li onclick=\"this.querySelector('form').hidden=false\"><strong>" + de(account.balance()) + " €</strong><p>Onlinekonto</p><p>" + iban.substring(0, 15)
				+ "<strong>" + iban.substring(15) + "</strong></p><form action=\"" + base + "export\" hidden><button type=\"button\" id=\"filterButton\">Filter</button>"
				+ "<div id=\"periodOption-selection\">Zeitraum: <span id=\"periodOption-individual\">Individuell</span></div><input id=\"range-from\" name=\"from\" value=\""
				+ LocalDate.now().minusDays(30).format(Account.DE) + "\"> bis <input id=\"range-to\" name=\"to\" value=\"" + LocalDate.now().format(Account.DE) + "\">"
				+ "<button type=\"button\" id=\"close_button\">Schließen</button><button type=\"submit\" id=\"exportButton\">Export</button></form></li></ul>";
	}

	// Konto;Buchungsdatum;Umsatzart;Verwendungszweck 1-5 (1 with counterparty);Primanota;Valuta;Soll;Haben
	private byte[] csv(Map<String, String> form) {
		StringBuilder csv = new StringBuilder("Konto;Buchungsdatum;Umsatzart;Verwendungszweck 1;Verwendungszweck 2;Verwendungszweck 3;Verwendungszweck 4;"
				+ "Verwendungszweck 5;Primanota;Valutadatum;Soll;Haben\n");
		for (Account.Tx tx : account.between(date(form.get("from")), date(form.get("to")))) {
			csv.append(account.get("account")).append(';').append(tx.booking.format(Account.DE)).append(';').append(tx.amount < 0 ? "Überweisung" : "Gutschrift")
					.append(";\"").append((tx.purpose + (tx.iban.isEmpty() ? "" : "   " + tx.name + " BIC: " + tx.bic + " IBAN: " + tx.iban)).replace("\"", "\"\""))
					.append("\";;;;;;").append(tx.value.format(Account.DE)).append(';').append(tx.amount < 0 ? de(-tx.amount) : "").append(';')
					.append(tx.amount < 0 ? "" : de(tx.amount)).append('\n');
		}
		return csv.toString().getBytes(StandardCharsets.UTF_8);
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		boolean post = exchange.getRequestMethod().equals("POST"), demo = path.startsWith(DEMO);
		if (path.equals("/demokonto")) {
			redirect(exchange, DEMO + "#/financecockpit");
		} else if (path.equals(APP + "login") && post) {
			passwordOk = account.get("user").equals(form.get("username")) && account.get("password").equals(form.get("password"));
			html(exchange, passwordOk ? tan(null) : login("Die Anmeldung ist fehlgeschlagen. Bitte überprüfen Sie Ihre Zugangsdaten."));
		} else if (path.equals(APP + "tan") && post && passwordOk) {
			loggedIn = !photo() || account.get("tan").equals(form.get("tan"));
			if (loggedIn) {
				redirect(exchange, APP + "#/financecockpit");
			} else {
				html(exchange, tan("Die eingegebene TAN ist nicht korrekt. Bitte versuchen Sie es erneut."));
			}
		} else if (!demo && !loggedIn) {
			html(exchange, login(null));
		} else if (path.endsWith("/export")) {
			download(exchange, "text/csv; charset=UTF-8", "Umsaetze.csv", csv(form));
		} else if (path.endsWith("/logout")) {
			loggedIn = false;
			html(exchange, "<h1>Abmeldung</h1><p>Ihre Abmeldung war erfolgreich.</p>");
		} else {
			html(exchange, overview(demo ? DEMO : APP));
		}
	}
}
