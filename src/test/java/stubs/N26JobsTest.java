/*
 * Runs the sync with one TAN line and checks the header and the first and last bookings. It then
 * runs a transfer whose answers give a TAN and a PIN, after which a fresh sync must show the lower
 * balance and the transfer as its last booking. The transfer changes the account state that the
 * next run reads, so the two calls in transferThenSync must stay in this order.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** N26 (Selenium) against the bank stand-in: sync, transfer then sync, a wrong password. */
class N26JobsTest extends StandInJobs {

	private List<?> sync(String password) throws Exception {
		return run("n26", "", "sync", "123456\n", "user", "max.mustermann", "password", password, "from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!");
		assertEquals(7, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		assertEquals(List.of(150.0, "Rückzahlung Urlaub", "DE27100777770209299700", "Erika Musterfrau"), List.of(first.get(2), first.get(6), first.get(7), first.get(9)));
		assertEquals(List.of(-850.0, "Miete Dezember 2026", "Hausverwaltung Schmidt GmbH"), List.of(last.get(2), last.get(6), last.get(9)));
	}

	@Test
	void transferThenSync() throws Exception {
		// Two answer lines are read in order: the TAN first, then the PIN.
		run("n26", "", "transfer", "123456\n2468\n", "user", "max.mustermann", "password", "Geheim123!", "name", "Erika", "iban", "DE27100777770209299700",
				"amount", "12,34", "purpose", "Buchgeschenk");
		// Message 1 is the PIN prompt, which follows the TAN prompt at index 0.
		assertTrue(ConsoleDialog.messages.get(1).startsWith("PIN"), ConsoleDialog.messages.toString());
		List<?> rows = sync("Geheim123!");
		// The balance is 2345.67 minus 12.34, which gives 2333.33.
		assertEquals(2333.33, ((List<?>) rows.get(0)).get(2));
		// The transfer is the newest booking, so it ends up in the last row.
		List<?> row = (List<?>) rows.get(rows.size() - 1);
		// The amount 12,34, written in German notation, comes back as -12.34 for the outgoing
		// payment, with the purpose and the payee fields as sent.
		assertEquals(List.of(-12.34, "Buchgeschenk", "DE27100777770209299700", "Erika"), List.of(row.get(2), row.get(6), row.get(7), row.get(9)));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch123"));
		assertEquals("Fehlermeldung des Servers: E-Mail-Adresse oder Passwort ist nicht korrekt. Bitte versuche es erneut.", error.getCause().getMessage());
	}
}
