/*
 * Runs Santander Consumer Bank jobs through StandInJobs.run: syncs of the Girokonto or a card, a
 * transfer followed by a sync, and a failed login. Tests steer the site by setting keys in the
 * shared account values before the run, such as lesezeichen or verfahren. The transfer changes the
 * Account itself, so the following sync sees the new booking and the lowered balance. A rejected
 * login surfaces as InvocationTargetException with the server's message as cause.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.bank.Account;
import stubs.host.ConsoleDialog;

/** Santander Consumer Bank (Selenium) against the bank stand-in: sync, a second login after the bookmark notice, transfer then sync, a wrong password; the card sync through the BrowserUp proxy. */
class SantanderJobsTest extends StandInJobs {

	private List<?> sync(String password, String from, String to) throws Exception {
		// sub picks the sub-account, here "Girokonto"; cardSync passes a card number there
		// instead.
		return run("santanderconsumerbank", "", "sync", "123456\n", "user", "max.mustermann", "password", password, "account", "DE89370400440532013000", "sub", "Girokonto", "from", from, "to", to);
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!", "01.10.2026", "14.12.2026");
		// Cells 2 and 3 of the header differ here (2345.67 and 3345.67), followed by 0.0 and the
		// requested period.
		assertEquals(List.of("Santander", "DE89370400440532013000", 2345.67, 3345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		assertEquals(7, rows.size());
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		assertEquals(150.0, first.get(2));
		// contains, since the purpose holds more text around the SVWZ+ part.
		assertTrue(String.valueOf(first.get(6)).contains("SVWZ+Rückzahlung Urlaub"), String.valueOf(first.get(6)));
		// Cells 7 to 11: IBAN, BIC, name, account number without leading zero, bank code.
		assertEquals(List.of("DE27100777770209299700", "NORSDE51XXX", "Erika Musterfrau", "209299700", "10077777"), first.subList(7, 12));
		assertEquals(-850.0, last.get(2));
		assertEquals(2345.67, last.get(3));
		assertEquals("Hausverwaltung Schmidt GmbH", last.get(9));
		// The text before the first colon names the TAN method.
		assertEquals("TAN mobileTAN", ConsoleDialog.messages.get(0).split(":")[0]);
	}

	/** The bookmark notice after the first login: the second login goes through (it always ended with an error). */
	@Test
	void loginAgainAfterBookmarkNotice() throws Exception {
		// Makes the site show the bookmark notice; the job must still return all seven rows.
		account.values.put("lesezeichen", "ja");
		assertEquals(7, sync("Geheim123!", "01.10.2026", "14.12.2026").size());
	}

	@Test
	void transferThenSync() throws Exception {
		// verfahren=app makes the site confirm through the app, so the dialog gets "ok" instead of
		// a TAN.
		account.values.put("verfahren", "app");
		run("santanderconsumerbank", "", "transfer", "ok\n", "user", "max.mustermann", "password", "Geheim123!", "account", "DE89370400440532013000", "name", "Erika Musterfrau",
				"iban", "DE27100777770209299700", "amount", "12,34", "purpose", "Test Santander");
		assertTrue(ConsoleDialog.messages.get(0).startsWith("APP: "), ConsoleDialog.messages.toString());
		// Account.transfer books on LocalDate.now(), so syncing today's date alone finds the
		// transfer.
		String today = LocalDate.now().format(Account.DE);
		List<?> rows = sync("Geheim123!", today, today);
		// The balance lowered by the transfer: 2345.67 - 12.34 = 2333.33.
		assertEquals(2333.33, ((List<?>) rows.get(0)).get(2));
		// The transfer is expected as the last row of the sync.
		List<?> row = (List<?>) rows.get(rows.size() - 1);
		assertEquals(-12.34, row.get(2));
		assertTrue(String.valueOf(row.get(6)).startsWith("ÜBERWEISUNG AN Erika Musterfrau IBAN+DE27100777770209299700 SVWZ+Test Santander"), String.valueOf(row.get(6)));
	}

	@Test
	void cardSync() throws Exception {
		List<?> rows = run("santanderconsumerbank", "", "sync", "123456\n", "user", "max.mustermann", "password", "Geheim123!", "account", "DE89370400440532013000", "sub", "4532015112830366",
				"from", "01.10.2026", "to", "14.12.2026");
		assertEquals(List.of("Santander", "DE89370400440532013000", 2345.67, 3345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		// All six booking amounts in order, taken from cell 2 of each row after the header.
		assertEquals(List.of(150.0, -850.0, -23.5, -64.99, 3120.45, -850.0), rows.subList(1, rows.size()).stream().map(row -> ((List<?>) row).get(2)).toList());
		// the bills' rows (PDF, credit marked H), the pending one from the card API's response in the HAR
		assertEquals(List.of("Gutschrift/Einzahlung/Zahlung Lastschrift", "Erika Musterfrau Rückzahlung Urlaub"), ((List<?>) rows.get(1)).subList(5, 7));
		// The last row's type and purpose cells, cells 5 and 6.
		assertEquals(List.of("Kauf EURO", "Hausverwaltung Schmidt GmbH Miete Dezember 2026"), ((List<?>) rows.get(6)).subList(5, 7));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch", "01.10.2026", "14.12.2026"));
		assertEquals("Fehlermeldung des Servers: Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Benutzername und Passwort.", error.getCause().getMessage());
		// The error is also shown in the dialog as its first message.
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von Santander Consumer Bank AG"), ConsoleDialog.messages.toString());
	}
}
