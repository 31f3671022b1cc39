/*
 * Syncs the account with a fixed to-date and a chosen from-date. It checks all bookings for a
 * from-date far back, then moves one booking to shortly before today to test which period window
 * the job picks. The shared account from the base class is changed in place before run, so the
 * server serves the moved booking. A wrong PIN must fail with the bank's sign-in error.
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

/** Mercedes-Benz Bank (HtmlUnit) against the bank stand-in: sync, a from between two period windows and a wrong PIN. */
class MercedesBenzBankJobsTest extends StandInJobs {

	private List<?> sync(String password, String from) throws Exception {
		return run("mercedesbenzbank", "", "sync", "", "user", "max.mustermann", "password", password, "account", "0532013000",
				"from", from, "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		// The from-date lies far back, so every booking of the account falls inside the range.
		List<?> rows = sync("Geheim123!", "01.01.2020");
		// A header plus seven bookings.
		assertEquals(8, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(7);
		assertEquals(-19.99, first.get(2));
		assertEquals("Abo Zeitschrift", first.get(6));
		assertEquals(-850.0, last.get(2));
		assertEquals("Miete Dezember 2026", last.get(6));
		assertEquals("Hausverwaltung Schmidt GmbH", last.get(9));
	}

	@Test
	void fromBetweenTwoWindows() throws Exception {
		// 75 days back: the 60-day window misses a booking 61 days back, the 90-day window brings it.
		LocalDate booking = LocalDate.now().minusDays(61);
		// Changes booking 5 of the shared account in place before the run, so the server reports
		// it at the new date.
		account.txs.get(5).booking = booking;
		// Account.DE formats the computed from-date in the same pattern as the fixed dates passed
		// elsewhere.
		List<?> rows = sync("Geheim123!", LocalDate.now().minusDays(75).format(Account.DE));
		// Looks for a summary line that starts with the moved booking's date; the summaries are
		// added to the failure message.
		assertTrue(rowSummary(rows).stream().anyMatch(row -> row.startsWith(booking.format(Account.DE))), rowSummary(rows).toString());
	}

	@Test
	void wrongPin() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch", "01.01.2020"));
		assertTrue(error.getCause().getMessage().contains("Die Anmeldung ist fehlgeschlagen"), error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von Mercedes-Benz Bank AG"));
	}
}
