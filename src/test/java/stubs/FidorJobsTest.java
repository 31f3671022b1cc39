/*
 * Runs two jobs against the same inherited account: sync over a period, and transfer, which books
 * a payment after an mTAN answer line. transferThenSync relies on that shared state, because the
 * transfer's booking shows up in a later sync of today's date. A wrong mTAN must fail the transfer
 * with the server's text.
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

/** Fidor Bank (Selenium, signed in from the start address) against the bank stand-in: sync, transfer then sync, a wrong mTAN. */
class FidorJobsTest extends StandInJobs {

	private List<?> sync(String from, String to) throws Exception {
		return run("fidorbank", "", "sync", "", "account", "0532013000", "from", from, "to", to);
	}

	private void transfer(String tan) throws Exception {
		// The amount is given with a decimal comma.
		run("fidorbank", "", "transfer", tan + "\n", "account", "DE89370400440532013000", "iban", "DE91100000000123456789", "name", "Erika Musterfrau",
				"amount", "12,34", "purpose", "Buchgeschenk");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("01.10.2026", "14.12.2026");
		assertEquals(7, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		assertEquals(3345.67, ((List<?>) rows.get(0)).get(3));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		assertEquals(List.of(150.0, "Gutschrift", "Rückzahlung Urlaub", "DE27100777770209299700", "NORSDE51XXX", "Erika Musterfrau"),
				List.of(first.get(2), first.get(5), first.get(6), first.get(7), first.get(8), first.get(9)));
		// Positions 9 to 11 hold the other party's name, account number and bank code.
		assertEquals(List.of(-850.0, "Überweisung", "Miete Dezember 2026", "Hausverwaltung Schmidt GmbH", "0000202051", "12030000"),
				List.of(last.get(2), last.get(5), last.get(6), last.get(9), last.get(10), last.get(11)));
	}

	@Test
	void transferThenSync() throws Exception {
		transfer("123456");
		// Today is formatted with Account.DE, and the period is that single day.
		String today = LocalDate.now().format(Account.DE);
		List<?> rows = sync(today, today);
		// The header balance drops by the transfer: 2345.67 − 12.34 = 2333.33.
		assertEquals(2333.33, ((List<?>) rows.get(0)).get(2));
		// The newest booking is the last row.
		List<?> row = (List<?>) rows.get(rows.size() - 1);
		assertEquals(List.of(-12.34, "Überweisung", "Buchgeschenk", "DE91100000000123456789", "Erika Musterfrau"),
				List.of(row.get(2), row.get(5), row.get(6), row.get(7), row.get(9)));
	}

	@Test
	void wrongMtan() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> transfer("999999"));
		assertEquals("Fehlermeldung des Servers: Die eingegebene mTAN ist falsch.", error.getCause().getMessage());
		// Message 0 comes first, so the error is message 1.
		assertTrue(ConsoleDialog.messages.get(1).startsWith("ERROR: Fehlermeldung von Fidor Bank AG"), ConsoleDialog.messages.toString());
	}
}
