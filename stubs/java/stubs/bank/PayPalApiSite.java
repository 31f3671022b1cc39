// Stand-in for PayPal's NVP API (api-3t.paypal.com/nvp): GetBalance, TransactionSearch per time window, GetTransactionDetails.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves what the project's paypal ApiPull reads: URL-encoded NVP answers, the L_…n fields first and
 * "ACK=Success&" before further fields. USER and PWD must be the account's user and password, else
 * ACK=Failure with error 10002. Each booking is a completed "Payment" at 23:30 German time of its
 * booking day, its counterparty's mail address made from its name; a METHOD other than GetBalance
 * and TransactionSearch is GetTransactionDetails.
 */
public class PayPalApiSite extends Site {

	public PayPalApiSite(Account account) {
		super(account);
	}

	public String[] hosts() {
		return new String[] { "api-3t.paypal.com" };
	}

	private static String nvp(String... pairs) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			out.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return out.toString();
	}

	private static String ack(String status) {
		return nvp("TIMESTAMP", Instant.now().toString(), "CORRELATIONID", "5f3a1b2c4d6e7", "ACK", status, "VERSION", "204", "BUILD", "000000");
	}

	/** "2026-9-30T10:0:0Z" as the code writes it (no leading zeros). */
	private static Instant instant(String text) {
		String[] f = text.split("\\D+");
		return Instant.parse(String.format("%s-%02d-%02dT%02d:%02d:%02dZ", f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
				Integer.parseInt(f[4]), Integer.parseInt(f[5])));
	}

	private static Instant time(Account.Tx tx) {
		return tx.booking.atTime(23, 30).atZone(ZoneId.of("Europe/Berlin")).toInstant();
	}

	private static String amount(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	public void handle(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
		String method = form.get("METHOD"), body;
		List<Account.Tx> txs = account.txs;
		// Only USER and PWD are checked here, while PayPal's api-3t endpoint also requires a
		// matching SIGNATURE.
		if (!account.get("user").equals(form.get("USER")) || !account.get("password").equals(form.get("PWD"))) {
			body = ack("Failure") + "&" + nvp("L_ERRORCODE0", "10002", "L_SHORTMESSAGE0", "Security error", "L_LONGMESSAGE0", "Security header is not valid",
					"L_SEVERITYCODE0", "Error");
		} else if (method.equals("GetBalance")) {
			body = nvp("L_AMT0", amount(account.balance()), "L_CURRENCYCODE0", "EUR") + "&" + ack("Success");
		} else if (method.equals("TransactionSearch")) {
			Instant start = instant(form.get("STARTDATE")), end = instant(form.get("ENDDATE"));
			StringBuilder out = new StringBuilder();
			int n = 0;
			// Every booking in the window is listed, whereas PayPal's TransactionSearch stops at
			// 100 results and then answers SuccessWithWarning.
			for (Account.Tx tx : account.between(null, null)) {
				if (time(tx).isBefore(start) || !time(tx).isBefore(end)) {
					continue;
				}
				String mail = tx.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ".") + "@beispiel.de";
				out.append(nvp("L_TIMESTAMP" + n, time(tx).toString(), "L_TIMEZONE" + n, "GMT", "L_TYPE" + n, "Payment", "L_EMAIL" + n, mail, "L_NAME" + n, tx.name,
						"L_TRANSACTIONID" + n, String.format("0PP%014d", txs.indexOf(tx)), "L_STATUS" + n, "Completed", "L_AMT" + n, amount(tx.amount),
						"L_CURRENCYCODE" + n, tx.currency, "L_FEEAMT" + n, "0.00", "L_NETAMT" + n, amount(tx.amount))).append('&');
				n++;
			}
			body = out + ack("Success");
		} else {
			// Any other METHOD lands here, and an unknown or malformed TRANSACTIONID throws
			// instead of getting the ACK=Failure answer PayPal gives.
			Account.Tx tx = txs.get(Integer.parseInt(form.get("TRANSACTIONID").substring(3)));
			body = ack("Success") + "&" + nvp("TRANSACTIONID", form.get("TRANSACTIONID"), "AMT", amount(tx.amount), "CURRENCYCODE", tx.currency, "SUBJECT",
					tx.purpose, "PAYMENTSTATUS", "Completed");
		}
		send(exchange, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
