package stubs.bank;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in data for the banks' web sites: one account file for every bank. Lines "key=value"
 * (user, password, tan, pin, seccode, captcha, balance, available, iban, name) and one line a
 * transaction: "tx=booking;value;amount;currency;purpose;name;iban;bic" (dates dd.MM.yyyy,
 * amount with a point as decimal sign). A transfer or a saved setting is written back.
 */
public class Account {

	public static final DateTimeFormatter DE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	/** One booking of the account. */
	public static class Tx {
		public LocalDate booking, value;
		public double amount;
		public String currency, purpose, name, iban, bic;

		public String[] fields() {
			return new String[] { booking.format(DE), value.format(DE), String.valueOf(amount), currency, purpose, name, iban, bic };
		}
	}

	private final File file;
	public final Map<String, String> values = new LinkedHashMap<String, String>();
	public final List<Tx> txs = new ArrayList<Tx>();

	public Account(File file) throws IOException {
		this.file = file;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
			if (key.equals("tx")) {
				String[] f = (value + ";;;;;;;").split(";", -1);
				Tx tx = new Tx();
				tx.booking = LocalDate.parse(f[0].trim(), DE);
				tx.value = f[1].isBlank() ? tx.booking : LocalDate.parse(f[1].trim(), DE);
				tx.amount = Double.parseDouble(f[2].trim());
				tx.currency = f[3].isBlank() ? "EUR" : f[3].trim();
				tx.purpose = f[4].trim();
				tx.name = f[5].trim();
				tx.iban = f[6].trim();
				tx.bic = f[7].trim();
				txs.add(tx);
			} else {
				values.put(key, value);
			}
		}
	}

	public String get(String key) {
		return values.getOrDefault(key, "");
	}

	public double balance() {
		return Double.parseDouble(get("balance"));
	}

	public double available() {
		return values.containsKey("available") ? Double.parseDouble(get("available")) : balance();
	}

	/** Bookings whose booking date lies in the period (null: open end), newest first. */
	public List<Tx> between(LocalDate from, LocalDate to) {
		List<Tx> list = new ArrayList<Tx>();
		for (Tx tx : txs) {
			if ((from == null || !tx.booking.isBefore(from)) && (to == null || !tx.booking.isAfter(to))) {
				list.add(tx);
			}
		}
		list.sort((a, b) -> b.booking.compareTo(a.booking));
		return list;
	}

	/** Carries out a transfer: a booking of today, the balance lowered, the file written back. */
	public synchronized void transfer(String name, String iban, String bic, double amount, String purpose) throws IOException {
		Tx tx = new Tx();
		tx.booking = tx.value = LocalDate.now();
		tx.amount = -Math.abs(amount);
		tx.currency = "EUR";
		tx.purpose = purpose;
		tx.name = name;
		tx.iban = iban;
		tx.bic = bic == null ? "" : bic;
		txs.add(tx);
		values.put("balance", String.format(java.util.Locale.ROOT, "%.2f", balance() + tx.amount));
		if (values.containsKey("available")) {
			values.put("available", String.format(java.util.Locale.ROOT, "%.2f", available() + tx.amount));
		}
		save();
	}

	/** Writes the file back (after a transfer or a setting the bank's site saved in values). */
	public synchronized void save() throws IOException {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		for (Tx t : txs) {
			out.append("tx=").append(String.join(";", t.fields())).append('\n');
		}
		Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
	}
}
