// Stand-in for the Santander Consumer Bank's online banking (meine.santander.de/olb): hash-routed pages, cookie banner, login with mobileTAN or SantanderSign, account page with CSV export, transfer, logout; credit card with the card API (api.santander.de) and the postbox's PDF bills.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves what the project's santanderconsumerbank code reads on the account path. /olb is a shell
 * whose script shows the route after "#/" as the fragment of /olb/view?r=route (buttons post the
 * inputs there, an X-Route header sets the route): login (alias, password, "Einloggen"; errors as
 * MuiAlert-message), global-position (IBAN spaced, "Abmelden"), global-position/IBAN/ (OverallSalda,
 * "Verfügbarer Betrag", filterBtn with start_date/end_date, a[download=transactions.csv] or "Auswahl
 * keine Daten"), settings-service/online-banking-access ("SantanderSign verwalten"),
 * financial-transactions/transfer/edit (check step, "Ihr Auftrag wird ausgeführt"), logout. Sign-in
 * and orders are confirmed by mobileTAN (SigningOverlay with six otp-input) or, with "verfahren=app"
 * in the account file, by the SantanderSign overlay that goes away by itself; with "lesezeichen"
 * set, the first login is answered once with the bookmark notice. Card pages (16-digit
 * The credit card (CARD, all bookings of the account file) is listed on global-position; its page
 * global-position/CARD/ shows balance and "Verfügbarer Betrag", and the shell's script fetches the
 * pending bookings (the current month's) from api.santander.de/…/transactions (JSON). Earlier months
 * are billed at the month's end: postbox → "Kreditkartendokumente" lists them newest first, two a page
 * (DateWrapper with "Mon TT", masked number, kkb-postbox-list paging), each a PDF whose content
 * stream carries the TJ pieces and Td markers WebPull parses.
 */
public class SantanderSite extends Site {

	private static final String SHELL = "<div id=\"usercentrics-root\"></div><div id=\"app\"></div><script>"
			+ "var app=document.getElementById('app'),uc=document.getElementById('usercentrics-root').attachShadow({mode:'open'});"
			+ "if(!localStorage.uc)uc.innerHTML='<div id=\"uc-center-container\"><p>Wir verwenden Cookies.</p><button data-testid=\"uc-accept-all-button\" onclick=\"localStorage.uc=1;this.parentNode.remove()\">Alle akzeptieren</button></div>';"
			+ "function call(m,r,b){var x=new XMLHttpRequest();x.open(m,'/olb/view?r='+encodeURIComponent(r),false);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');x.send(b);show(x.responseText,x.getResponseHeader('X-Route'))}"
			+ "function show(h,r){if(r)history.replaceState(null,'','#/'+r);app.innerHTML=h;var t=app.querySelector('template');if(t)setTimeout(function(){show(t.innerHTML,t.dataset.route)},+t.dataset.ms);"
			+ "var a=app.querySelector('[data-api]');if(a){var y=new XMLHttpRequest();y.open('GET',a.dataset.api,false);y.send();a.textContent=JSON.parse(y.responseText).transactions.pending.length+' vorgemerkte Umsätze'}}"
			+ "function post(r){var f={};app.querySelectorAll('input,textarea').forEach(function(i){f[i.name]=(f[i.name]||'')+i.value});call('POST',r,new URLSearchParams(f).toString())}"
			+ "onhashchange=function(){call('GET',location.hash.slice(2))};if(!location.hash)history.replaceState(null,'','#/login');onhashchange()</script>";
	/** How long the SantanderSign overlay stays until the app has confirmed (sign-in, order). */
	private static final int LOGIN_MS = 4000, ORDER_MS = 4000;
	/** The card, as the bills mask it, and the month names of the postbox list (as WebPull's table reads them). */
	private static final String CARD = "4532015112830366", MASKED = "xxxx xxxx xx83 0366";
	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez" };
	private boolean passwordOk, loggedIn;
	private String[] pending;

	public SantanderSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "meine.santander.de", "api.santander.de" };
	}

	private boolean app() {
		return account.get("verfahren").equals("app");
	}

	private static String alert(String text) {
		return "<div class=\"MuiAlert-root MuiAlert-standardError\"><div class=\"MuiAlert-message\">" + esc(text) + "</div></div>";
	}

	private static String login(String error) {
		return "<h1>Online-Banking</h1>" + (error == null ? "" : alert(error)) + "<label>Zugangsnummer / Benutzername <input id=\"alias\" name=\"alias\"></label>"
				+ "<label>Passwort <input id=\"password\" name=\"password\" type=\"password\"></label><button onclick=\"post('login')\">Einloggen</button>";
	}

	private static String sms(String action, String error) {
		return "<div class=\"SigningOverlay-root\"><h2>Bestätigung per mobileTAN</h2><p>Wir haben Ihnen eine SMS mit der mobileTAN an +49 *** ****12 gesendet.</p>"
				+ "<input id=\"otp-input\" name=\"otp\" maxlength=\"1\">".repeat(6) + (error == null ? "" : "<p class=\"MuiFormHelperText-root Mui-error\">" + error + "</p>")
				+ "<div><button class=\"SigningOverlay-cancel\" onclick=\"this.parentNode.nextSibling.hidden=false\">Abbrechen</button><button class=\"SigningOverlay-submit\" onclick=\"post('"
				+ action + "')\">Bestätigen</button></div><div hidden><p>Möchten Sie den Vorgang abbrechen?</p><button onclick=\"location.hash='#/global-position'\">Ja</button></div></div>";
	}

	/** The SantanderSign overlay; after ms the page shows then (and the route, if any). */
	private static String sign(String then, String route, int ms) {
		return "<div class=\"SigningOverlay-root\"><p>Bitte bestätigen Sie den Vorgang in Ihrer SantanderSign App.</p></div><template data-ms=\"" + ms + "\" data-route=\"" + route + "\">"
				+ then + "</template>";
	}

	private static String page(String body) {
		return "<nav><a href=\"#/global-position\">Finanzübersicht</a> <a href=\"#/financial-transactions/transfer/edit\">Überweisung</a> "
				+ "<a href=\"#/settings-service/online-banking-access\">Einstellungen</a> <a href=\"#/logout\">Abmelden</a></nav>" + body;
	}

	private String spaced() {
		return account.get("iban").replaceAll("(.{4})(?!$)", "$1 ");
	}

	private String global() {
		return page("<h1>Finanzübersicht</h1><a href=\"#/global-position/" + account.get("iban") + "/\"><span>Girokonto</span> <span>" + spaced() + "</span> <span>"
				+ de(account.balance()) + " €</span></a><a href=\"#/global-position/" + CARD + "/\"><span>Kreditkarte</span> <span>" + CARD.replaceAll("(.{4})(?!$)", "$1 ")
				+ "</span></a>");
	}

	private String card() {
		return page("<h1>Kreditkarte</h1><span>" + MASKED + "</span><div class=\"OverallSalda\">" + de(account.balance()) + " €</div><p>Verfügbarer Betrag</p><p>" + de(account.available())
				+ " €</p><div data-api=\"https://api.santander.de/cards/v1/" + CARD + "/transactions\"></div>");
	}

	/** The card API: the bookings not billed yet, newest first. */
	private String pending() {
		JSONArray pending = new JSONArray();
		for (Account.Tx tx : account.between(LocalDate.now().withDayOfMonth(1), null)) {
			pending.put(new JSONObject().put("transactionDate", tx.booking.toString()).put("transactionAmount", new JSONObject().put("amount", tx.amount).put("currency", "EUR"))
					.put("originalAmount", new JSONObject().put("amount", tx.amount).put("currency", tx.currency)).put("exchangeRate", 1).put("cardAcceptorId", tx.name)
					.put("cardAcceptorLocation", tx.purpose).put("transactionDetails", tx.purpose).put("pan", MASKED));
		}
		return new JSONObject().put("transactions", new JSONObject().put("pending", pending)).toString();
	}

	/** Bill dates: the ends of the months before the current one that have bookings, newest first. */
	private List<LocalDate> bills() {
		List<LocalDate> bills = new ArrayList<LocalDate>();
		for (Account.Tx tx : account.between(null, LocalDate.now().withDayOfMonth(1).minusDays(1))) {
			if (!bills.contains(YearMonth.from(tx.booking).atEndOfMonth())) {
				bills.add(YearMonth.from(tx.booking).atEndOfMonth());
			}
		}
		return bills;
	}

	private String postbox(int p) {
		List<LocalDate> bills = bills();
		int pages = (bills.size() + 1) / 2;
		StringBuilder list = new StringBuilder("<h1>Postfach</h1><h2>Kreditkartendokumente</h2>" + (bills.isEmpty() ? "<p>Es sind keine Dokumente vorhanden.</p>" : ""));
		for (LocalDate d : bills.subList(Math.min(2 * p - 2, bills.size()), Math.min(2 * p, bills.size()))) {
			list.append("<div class=\"DateWrapper__wrapper\"><p class=\"DateWrapper__date\">" + MONTHS[d.getMonthValue() - 1] + " " + d.getDayOfMonth() + "</p><a download href=\"/olb/bill.pdf?d="
					+ d + "\"><span>Kreditkartenabrechnung " + MASKED + "</span></a></div>");
		}
		return page(list + (pages < 2 ? "" : "<div class=\"kkb-postbox-list__paging\"><span class=\"kkb-postbox-list__position\">" + p + "/" + pages
				+ "</span><button id=\"general/arrow-right\" onclick=\"call('GET','postbox/cards/" + Math.min(p + 1, pages) + "')\">&gt;</button></div>"));
	}

	/** A PDF text piece: non-ASCII and the string delimiters as octal escapes (WinAnsi). */
	private static String pdf(String text) {
		StringBuilder out = new StringBuilder("[(");
		for (char c : text.toCharArray()) {
			out.append(c > 126 || "()\\".indexOf(c) >= 0 ? String.format("\\%03o", c & 0xFF) : String.valueOf(c));
		}
		return out.append(")]TJ\n").toString();
	}

	/** The bill of the month ending on date: one row a booking (value ddMM, name, purpose as place, booking ddMM, [H,] amount); "6.375 " marks a row, "29.668" its place line. */
	private byte[] bill(LocalDate date) throws IOException {
		List<Account.Tx> txs = account.between(date.withDayOfMonth(1), date);
		Collections.reverse(txs);
		double end = account.balance(), start;
		for (Account.Tx tx : account.between(date.plusDays(1), null)) {
			end -= tx.amount;
		}
		start = end;
		StringBuilder rows = new StringBuilder();
		DateTimeFormatter ddMM = DateTimeFormatter.ofPattern("ddMM");
		for (Account.Tx tx : txs) {
			start -= tx.amount;
			rows.append(pdf(tx.value.format(ddMM)) + "76.375 0 Td\n" + pdf(tx.name) + "29.668 -9 Td\n" + pdf(tx.purpose) + "-68.043 9 Td\n" + pdf(tx.booking.format(ddMM))
					+ (tx.amount < 0 ? "392 0 Td\n" : "452 0 Td\n[(H)]TJ\n-60 0 Td\n") + pdf(de(Math.abs(tx.amount))) + "-430 -20 Td\n");
		}
		String content = "BT\n/F1 9 Tf\n50 790 Td\n" + pdf("Santander Consumer Bank AG - Kreditkartenabrechnung") + "0 -20 Td\n[(Rechnungsdatum)]TJ\n90 0 Td\n" + pdf(date.format(Account.DE))
				+ "-90 -30 Td\n[(SALDOVORTRAG)]TJ\n430 0 Td\n" + pdf(de(start)) + "-430 -20 Td\n" + pdf("VISA " + MASKED + " " + account.get("name")) + "0 -20 Td\n" + rows
				+ "[(NEUER SALDO IN EURO)]TJ\n430 0 Td\n" + pdf(de(end)) + "ET\n";
		try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage page = new PDPage();
			page.setResources(new PDResources());
			page.getResources().put(COSName.getPDFName("F1"), PDType1Font.HELVETICA);
			page.setContents(new PDStream(pdf, new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)), COSName.FLATE_DECODE));
			pdf.addPage(page);
			pdf.save(out);
			return out.toByteArray();
		}
	}

	private String konto(String route, LocalDate from, LocalDate to) {
		String f = from == null ? "" : from.format(Account.DE), t = to == null ? "" : to.format(Account.DE);
		return page("<h1>Girokonto</h1><span>" + spaced() + "</span><div class=\"OverallSalda\">" + de(account.balance()) + " €</div><p>Verfügbarer Betrag</p><p>"
				+ de(account.available()) + " €</p><button class=\"filterBtn\" onclick=\"document.getElementById('filter').hidden=false\">Filter</button><div id=\"filter\" hidden>"
				+ "<label>Von <input name=\"start_date\" value=\"" + f + "\"></label><label>Bis <input name=\"end_date\" value=\"" + t + "\"></label>"
				+ "<button class=\"MuiButton-root MuiButton-containedPrimary\" onclick=\"post('" + route + "')\">Anwenden</button></div>"
				+ (account.between(from, to).isEmpty() ? "<p>Zu Ihrer Auswahl keine Daten gefunden.</p>"
						: "<a download=\"transactions.csv\" href=\"/olb/transactions.csv?from=" + f + "&amp;to=" + t + "\">Umsätze exportieren (CSV)</a>"));
	}

	/** The export: newest first, running balance, SEPA keywords in the purpose. */
	private String csv(LocalDate from, LocalDate to) {
		StringBuilder csv = new StringBuilder("Buchungsdatum;Wertstellung;Betrag;Saldo;Verwendungszweck\n");
		List<Account.Tx> period = account.between(from, to);
		double saldo = account.balance();
		for (Account.Tx tx : account.between(null, null)) {
			String ref = "SCB" + tx.booking.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", account.txs.indexOf(tx));
			if (period.contains(tx)) {
				csv.append(String.join(";", tx.booking.format(Account.DE), tx.value.format(Account.DE), de(tx.amount), de(saldo), "ÜBERWEISUNG " + (tx.amount < 0 ? "AN " : "VON ")
						+ tx.name + (tx.iban.isEmpty() ? "" : " IBAN+" + tx.iban) + (tx.bic.isEmpty() ? "" : " BIC+" + tx.bic) + " SVWZ+" + tx.purpose.replace(';', ',')
						+ (tx.amount < 0 ? " KREF+" + ref + " EREF+NOTPROVIDED" : " EREF+" + ref))).append('\n');
			}
			saldo -= tx.amount;
		}
		return csv.toString();
	}

	private String done() throws IOException {
		account.transfer(pending[0], pending[1].replaceAll("\\s", ""), "", Double.parseDouble(pending[2].replace(".", "").replace(',', '.')), pending[3]);
		pending = null;
		return page("<p>Ihr Auftrag wird ausgeführt.</p><button class=\"MuiButton-root\" onclick=\"location.hash='#/global-position'\">Zur Finanzübersicht</button>");
	}

	private String view(HttpExchange exchange, String r, boolean post, Map<String, String> form) throws IOException {
		if (r.equals("logout")) {
			passwordOk = loggedIn = false;
			return "<p>Sie haben sich erfolgreich ausgeloggt.</p><a href=\"#/login\">Erneut einloggen</a>";
		} else if (r.equals("login") && post && account.values.remove("lesezeichen") != null) {
			return "<p>Es sieht so aus, als ob Sie ein Lesezeichen aufgerufen haben. Bitte melden Sie sich erneut an.</p>" + login(null);
		} else if (r.equals("login") && post) {
			passwordOk = account.get("user").equals(form.get("alias")) && account.get("password").equals(form.get("password"));
			loggedIn = passwordOk && app();
			return !passwordOk ? login("Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Benutzername und Passwort.") : loggedIn ? sign(global(), "global-position", LOGIN_MS) : sms("otp", null);
		} else if (r.equals("otp") && post && passwordOk) {
			// The mobileTAN is the fixed tan from the account file, and no SMS is sent, whereas a
			// real mobileTAN is a fresh one-time code sent for each sign-in or order.
			loggedIn = account.get("tan").equals(form.get("otp"));
			if (!loggedIn) {
				return sms("otp", "Bitte tragen Sie die korrekte 6-stellige mobileTAN ein.");
			}
		} else if (!loggedIn) {
			exchange.getResponseHeaders().set("X-Route", "login");
			return login(null);
		} else if (r.startsWith("global-position/")) {
			return r.equals("global-position/" + account.get("iban") + "/") ? konto(r, date(form.get("start_date")), date(form.get("end_date")))
					: r.equals("global-position/" + CARD + "/") ? card() : page(alert("Das gewählte Konto ist nicht verfügbar."));
		} else if (r.equals("postbox")) {
			return page("<h1>Postfach</h1><button onclick=\"call('GET','postbox/cards/1')\">Kreditkartendokumente</button>");
		} else if (r.startsWith("postbox/cards/")) {
			return postbox(Integer.parseInt(r.substring(14)));
		} else if (r.equals("settings-service/online-banking-access")) {
			return page("<h1>Online-Banking-Zugang</h1><a onclick=\"document.getElementById('sign').hidden=false\"><div><div>SantanderSign verwalten</div></div></a><div id=\"sign\" hidden>"
					+ (app() ? "<p>SantanderSign ist aktiv: Sie geben Aufträge in der App frei.</p><button onclick=\"this.parentNode.hidden=true\">Abbrechen</button><button>Deaktivieren</button>"
							: "<p>Sie geben Aufträge per mobileTAN frei.</p><button class=\"closeButton\" onclick=\"this.parentNode.hidden=true\">Schließen</button>") + "</div>");
		} else if (r.equals("financial-transactions/transfer/edit")) {
			return page("<h1>Überweisung</h1><p>Auftragskonto</p><ul><li onclick=\"this.className='selected'\">Girokonto " + spaced() + "</li></ul>"
					+ "<label>Empfänger <input name=\"beneficiary\"></label><label>IBAN <input name=\"iban\"></label><label>Betrag <input name=\"amount\"></label>"
					+ "<label>Verwendungszweck <textarea id=\"purpose\" name=\"purpose\"></textarea></label>"
					+ "<button class=\"MuiButton-root transfer__primaryBtn\" onclick=\"post('transfer-check')\">Weiter</button>");
		} else if (r.equals("transfer-check") && post) {
			pending = new String[] { form.get("beneficiary"), form.get("iban"), form.get("amount"), form.get("purpose") };
			return page("<h2>Überprüfen</h2><p>Empfänger: " + esc(pending[0]) + "</p><p>IBAN: " + esc(pending[1]) + "</p><p>Betrag: " + esc(pending[2]) + " €</p><p>Verwendungszweck: "
					+ esc(pending[3]) + "</p><button class=\"MuiButton-root transfer__primaryBtn\" onclick=\"post('transfer-send')\">Jetzt überweisen</button>");
		} else if (r.equals("transfer-send") && post && pending != null) {
			return app() ? sign(done(), "", ORDER_MS) : sms("transfer-tan", null);
		} else if (r.equals("transfer-tan") && post && pending != null) {
			if (account.get("tan").equals(form.get("otp"))) {
				return done();
			}
			pending = null;
			return page("<p>Die Verifizierung ist fehlgeschlagen. Der Auftrag wurde nicht ausgeführt.</p>");
		}
		exchange.getResponseHeaders().set("X-Route", "global-position");
		return global();
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		if (path.equals("/olb") || path.equals("/olb/")) {
			html(exchange, SHELL);
		} else if (path.equals("/olb/view")) {
			String body = view(exchange, form.getOrDefault("r", ""), exchange.getRequestMethod().equals("POST"), form);
			send(exchange, 200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/olb/transactions.csv") && loggedIn) {
			download(exchange, "text/csv; charset=UTF-8", "transactions.csv", csv(date(form.get("from")), date(form.get("to"))).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/olb/bill.pdf") && loggedIn) {
			download(exchange, "application/pdf", "Kreditkartenabrechnung-" + form.get("d") + ".pdf", bill(LocalDate.parse(form.get("d"))));
		} else if (path.equals("/cards/v1/" + CARD + "/transactions") && loggedIn) {
			exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "https://meine.santander.de");
			send(exchange, 200, "application/json", pending().getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
