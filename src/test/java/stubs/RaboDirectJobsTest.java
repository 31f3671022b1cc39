/*
 * Runs the archived RaboDirect sync job through StandInJobs.run for two periods, checking the
 * header row and selected booking cells. No user or password pair is passed. A period with no
 * bookings still yields the header row.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** RaboDirect (archived; Selenium, signed in by the host) against the bank stand-in: sync of a period, a period without transactions. */
class RaboDirectJobsTest extends StandInJobs {

	private List<?> sync(String from) throws Exception {
		// "answers\n" is the single dialog line; only the start date varies between tests.
		return run("_archiv.rabodirect", "", "sync", "answers\n", "account", "0532013000", "from", from, "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("01.10.2026");
		assertEquals(7, rows.size());
		// Only the first four header cells are compared.
		assertEquals(List.of("RaboDirect", "0532013000", 2345.67, 2345.67), ((List<?>) rows.get(0)).subList(0, 4));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		// Cells 7, 9, 10 and 11 carry IBAN, name, account number and bank code; the account number
		// keeps its leading zero here.
		assertEquals(List.of(150.0, "Gutschrift", "Rückzahlung Urlaub", "DE27100777770209299700", "Erika Musterfrau", "0209299700", "10077777"),
				List.of(first.get(2), first.get(5), first.get(6), first.get(7), first.get(9), first.get(10), first.get(11)));
		assertEquals(List.of(-850.0, "Lastschrift", "Miete Dezember 2026", "Hausverwaltung Schmidt GmbH"), List.of(last.get(2), last.get(5), last.get(6), last.get(9)));
	}

	@Test
	void periodWithoutTransactions() throws Exception {
		// A period starting 03.12.2026 holds no bookings, so only the header row comes back, still
		// with the balance in cell 2.
		List<?> rows = sync("03.12.2026");
		assertEquals(1, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
	}
}
