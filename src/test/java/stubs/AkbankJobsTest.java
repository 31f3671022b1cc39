/*
 * Runs the sync job without a user or password, since login is left to the host. It checks the
 * rows for a period with bookings, for a period without any, and for an account number the
 * overview does not list. The lone answer line is never asserted on.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Akbank (Selenium, signed in by the host) against the bank stand-in: sync, an empty period, a wrong account number. */
class AkbankJobsTest extends StandInJobs {

	private List<?> sync(String account, String from, String to) throws Exception {
		return run("akbank", "", "sync", "answers\n", "account", account, "from", from, "to", to);
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("0532013000", "01.10.2026", "14.12.2026");
		assertEquals(List.of("AKBank", "0532013000", 2345.67, 3345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		assertEquals(7, rows.size());
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		SimpleDateFormat de = new SimpleDateFormat("dd.MM.yyyy");
		// Date cells are Dates formatted back to dd.MM.yyyy. The purpose cell joins IBAN, name and
		// text, while position 7 holds the IBAN alone.
		assertEquals(List.of("15.10.2026", "16.10.2026", 150.0, 1013.71, "EUR", "Einzahlung", "DE27100777770209299700 Erika Musterfrau Rückzahlung Urlaub",
				"DE27100777770209299700"), List.of(de.format(first.get(0)), de.format(first.get(1)), first.get(2), first.get(3), first.get(4), first.get(5), first.get(6), first.get(7)));
		// Position 3 holds a balance: for the last booking it equals the header balance of
		// 2345.67.
		assertEquals(List.of(-850.0, 2345.67, "Auszahlung", "DE02120300000000202051 Hausverwaltung Schmidt GmbH Miete Dezember 2026"),
				List.of(last.get(2), last.get(3), last.get(5), last.get(6)));
	}

	@Test
	void emptyPeriod() throws Exception {
		// A period with no bookings still yields the header row, so the size is 1.
		assertEquals(1, sync("0532013000", "01.01.2026", "31.01.2026").size());
	}

	@Test
	void wrongAccount() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("0999999999", "01.10.2026", "14.12.2026"));
		assertTrue(error.getCause().getMessage().startsWith("Abbruch: Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden"));
	}
}
