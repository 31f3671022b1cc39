/*
 * Runs one sync for an account and checks the header and the first and last bookings, then clears
 * the account's bookings and expects only the header. bank() supplies both the institute name
 * passed to run and the header name, so a subclass can reuse both tests by overriding it.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/** onvista bank (Selenium, signed in from the start address) against the bank stand-in: sync over all months, an account without transactions. */
class OnvistaJobsTest extends StandInJobs {

	/** The institute and the header's name; TF Bank's test runs these tests with its own. */
	protected String[] bank() {
		return new String[] { "onvistabank", "onvista" };
	}

	private List<?> runSync() throws Exception {
		// Index 0 of bank() is the institute passed to run, and index 1 is the name expected in
		// the header.
		return run(bank()[0], "", "sync", "answers\n", "account", "0532013000", "from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = runSync();
		assertEquals(List.of(bank()[1], "0532013000", 2345.67, 2345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		// Eight rows, and the first booking lies before the from-date, so the job returns bookings
		// across all months, not just the period.
		assertEquals(8, rows.size());
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(7);
		SimpleDateFormat de = new SimpleDateFormat("dd.MM.yyyy");
		assertEquals(List.of("01.08.2026", "01.08.2026", -19.99, "EUR", "Abo Zeitschrift", "Abo Zeitschrift"),
				List.of(de.format(first.get(0)), de.format(first.get(1)), first.get(2), first.get(4), first.get(5), first.get(6)));
		assertEquals(List.of("02.12.2026", -850.0, "Miete Dezember 2026"), List.of(de.format(last.get(0)), last.get(2), last.get(6)));
	}

	@Test
	void noTransactions() throws Exception {
		// Empties the shared account in place, so the run sees no bookings.
		account.txs.clear();
		List<?> rows = runSync();
		assertEquals(1, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
	}
}
