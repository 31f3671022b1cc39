// Stand-in for Advanzia's Tagesgeld banking (mein.advanziakonto.com, a GWT app): login with captcha image, overview, monthly PDF statements, logout via #logout.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Serves what the project's advanziabank Tg code reads, each view inside the first child of
 * div.contentboxapp: the login (img.gwt-Image from /captcha.png with an onload handler, as GWT's
 * Image widget sets one, so HtmlUnit loads it with the page; input maxlength=13 for the Zugangsnummer
 * (the file's account number: the 14 characters of its user do not fit), password, captcha
 * as last text input, button.gwt-Button posting to /konto#uebersicht; errors as div.error span,
 * "Die Bild-Zeichen sind nicht korrekt" for a wrong captcha), the overview ("Aktuelles Guthaben"
 * td span, link "Meine Kontoauszüge"), the statements (a.gwt-Anchor "<Monat> YYYY" newest first,
 * one a month from the oldest to the newest booking) and the statement PDF (Datum;Beschreibung;
 * Betrag EUR, ALTER SALDO, the month's bookings, NEUER SALDO). #logout is a client-side route as
 * in GWT: the inline script fetches /abmelden and shows its "Vielen Dank für Ihren Besuch".
 * The archived old site had the same host and start page: the login form also carries its fields
 * (user maxlength=16, its captcha as second-to-last text input "bild"); a login with that user
 * opens the old site, whose pages under /karte AdvanziaOldSite serves.
 */
public class AdvanziaTgSite extends Site {

	static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN);
	private static final String ROUTE = "<script>function route(){if(location.hash=='#logout'){var r=new XMLHttpRequest();r.open('GET','/abmelden',false);r.send();"
			+ "document.getElementById('app').innerHTML=r.responseText}}window.onhashchange=route;route();</script>";
	/**
	 * A single flag on the site object holds the login state, so one successful login signs in
	 * every client and /abmelden signs all of them out; the real site tracks sign-in per browser
	 * session.
	 */
	private boolean loggedIn;

	public AdvanziaTgSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "mein.advanziakonto.com" };
	}

	static void page(HttpExchange exchange, String view) throws IOException {
		html(exchange, "<div class=\"contentboxapp\" id=\"app\"><div>" + view + "</div></div>" + ROUTE);
	}

	private static String login(String error) {
		return (error == null ? "" : "<div class=\"error\"><span>" + esc(error) + "</span></div>")
				+ "<form method=\"post\" action=\"/konto#uebersicht\"><img class=\"gwt-Image\" src=\"/captcha.png\" onload=\"this.title='Sicherheitscode'\">"
				+ "<input type=\"text\" name=\"zugang\" maxlength=\"13\"><input type=\"text\" name=\"kennung\" maxlength=\"16\">"
				+ "<input type=\"password\" name=\"passwort\"><input type=\"text\" name=\"bild\"><input type=\"text\" name=\"captcha\">"
				+ "<button class=\"gwt-Button\" type=\"submit\">Anmelden</button></form>";
	}

	/** The captcha text drawn on a small PNG; a plain one where the JVM has no font to draw with. */
	private byte[] captcha() throws IOException {
		BufferedImage image = new BufferedImage(90, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xE8EEF4));
		g.fillRect(0, 0, 90, 30);
		g.setColor(Color.DARK_GRAY);
		try {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
			g.drawString(account.get("captcha"), 10, 22);
		} catch (Throwable noFont) {
			// plain image
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Balance at the end of a month: the balance less the later bookings. */
	private double closing(YearMonth month) {
		double balance = account.balance();
		for (Account.Tx tx : account.between(month.atEndOfMonth().plusDays(1), null)) {
			balance -= tx.amount;
		}
		return balance;
	}

	byte[] pdf(YearMonth month, String title, int sign, String... tail) throws IOException {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage sheet = new PDPage(PDRectangle.A4);
			doc.addPage(sheet);
			try (PDPageContentStream page = new PDPageContentStream(doc, sheet)) {
				page.setFont(PDType1Font.HELVETICA, 9);
				float y = 780;
				text(page, y, "Advanzia Bank S.A. - " + title + " " + month.format(MONTH));
				text(page, y -= 30, "Datum", "Beschreibung", "Betrag EUR");
				text(page, y -= 14, month.atDay(1).minusDays(1).format(Account.DE), "ALTER SALDO", de(sign * closing(month.minusMonths(1))));
				List<Account.Tx> txs = account.between(month.atDay(1), month.atEndOfMonth());
				for (int i = txs.size() - 1; i >= 0; i--) {
					text(page, y -= 12, txs.get(i).booking.format(Account.DE), txs.get(i).purpose, de(sign * txs.get(i).amount));
				}
				text(page, y -= 14, month.atEndOfMonth().format(Account.DE), "NEUER SALDO", de(sign * closing(month)));
				text(page, y - 30, tail);
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static void text(PDPageContentStream page, float y, String... cells) throws IOException {
		float[] x = { 40, 110, 450 };
		for (int i = 0; i < cells.length; i++) {
			page.beginText();
			page.newLineAtOffset(x[i], y);
			page.showText(cells[i]);
			page.endText();
		}
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/captcha.png")) {
			send(exchange, 200, "image/png", captcha());
		} else if (path.equals("/abmelden")) {
			loggedIn = false;
			send(exchange, 200, "text/html; charset=UTF-8", "<div><h1>Vielen Dank für Ihren Besuch</h1><p>Sie sind abgemeldet.</p></div>".getBytes(StandardCharsets.UTF_8));
		} else if (form.containsKey("captcha") && !account.get("captcha").equals(form.get("bild") + form.get("captcha"))) {
			// only one captcha field is filled: "bild" by the old site, "captcha" by Tg
			page(exchange, login("Die Bild-Zeichen sind nicht korrekt. Bitte versuchen Sie es erneut."));
		} else if (form.containsKey("captcha")) {
			boolean old = !form.get("kennung").isEmpty();
			loggedIn = (old ? account.get("user").equals(form.get("kennung")) : account.get("account").equals(form.get("zugang")))
					&& account.get("password").equals(form.get("passwort"));
			page(exchange, !loggedIn ? login((old ? "Benutzername" : "Zugangsnummer") + " oder Passwort sind nicht korrekt.") : old ? AdvanziaOldSite.START : overview());
		} else if (!loggedIn) {
			page(exchange, login(null));
		} else if (path.startsWith("/karte")) {
			AdvanziaOldSite.handle(this, exchange, path);
		} else if (path.equals("/konto")) {
			page(exchange, overview());
		} else if (path.equals("/kontoauszuege")) {
			List<Account.Tx> txs = account.between(null, null);
			StringBuilder links = new StringBuilder();
			for (YearMonth month = txs.isEmpty() ? null : YearMonth.from(txs.get(0).booking); month != null
					&& !month.isBefore(YearMonth.from(txs.get(txs.size() - 1).booking)); month = month.minusMonths(1)) {
				links.append("<div><a class=\"gwt-Anchor\" href=\"/kontoauszug/").append(month).append(".pdf\">").append(month.format(MONTH)).append("</a></div>");
			}
			page(exchange, "<h1>Meine Kontoauszüge</h1>" + links);
		} else if (path.matches("/kontoauszug/\\d{4}-\\d{2}\\.pdf")) {
			download(exchange, "application/pdf", "Kontoauszug.pdf", pdf(YearMonth.parse(path.substring(13, 20)), "Kontoauszug Tagesgeldkonto", 1, "Seite 1 von 1"));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private String overview() {
		return "<h1>Mein Tagesgeldkonto</h1><table><tr><td>Aktuelles Guthaben <span>" + de(account.balance())
				+ " €</span></td></tr></table><a href=\"/kontoauszuege#kontoauszuege\">Meine Kontoauszüge</a>";
	}
}
