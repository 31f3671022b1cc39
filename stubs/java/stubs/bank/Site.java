package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for one bank's web site, served by {@link BankStandIn} for the host names it lists.
 * Sessions are the site's own fields: the stand-in serves one user at a time.
 */
public abstract class Site {

	protected final Account account;

	protected Site(Account account) {
		this.account = account;
	}

	/** Host names this site answers for. */
	public abstract String[] hosts();

	/** Answers one request; the path is {@code exchange.getRequestURI().getPath()}. */
	public abstract void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException;

	/** Query and url-encoded body parameters of a request. */
	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String all = (query == null ? "" : query) + "&" + (type != null && type.contains("json") ? "" : body);
		for (String pair : all.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		form.put("#body", body);
		return form;
	}

	protected static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	protected static void html(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Bank</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	protected static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain", new byte[0]);
	}

	/** Sends a file download with the given name. */
	protected static void download(HttpExchange exchange, String type, String name, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
		send(exchange, 200, type, body);
	}

	/** A date dd.MM.yyyy or yyyy-MM-dd of a form, or null when empty. */
	protected static LocalDate date(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		return text.contains("-") ? LocalDate.parse(text.trim()) : LocalDate.parse(text.trim(), Account.DE);
	}

	/** Amount in German form: 1.234,56 */
	protected static String de(double amount) {
		return String.format(Locale.GERMANY, "%,.2f", amount);
	}

	/** One PDF text run a cell, at the cells' x positions; empty cells are left out. */
	protected static void cells(PDPageContentStream page, float[] x, float y, String... cells) throws IOException {
		for (int i = 0; i < cells.length; i++) {
			if (!cells[i].isEmpty()) {
				page.beginText();
				page.newLineAtOffset(x[i], y);
				page.showText(cells[i]);
				page.endText();
			}
		}
	}

	protected static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A text field of a CSV in double quotes, a quote inside doubled. */
	protected static String quoted(String text) {
		return "\"" + (text == null ? "" : text.replace("\"", "\"\"")) + "\"";
	}
}
