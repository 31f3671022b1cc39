/*
 * Runs the sync for one card account, with one answer line for any prompt, and checks the header
 * and the first and last bookings. The second test sets the account's export value to html, so the
 * download returns a page instead of a statement. The job must then fail, with its wrong-document
 * message as the cause.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Miles & More credit card (Selenium, signed in from the start address) against the bank stand-in: sync from the from-date on, an export that delivers an HTML page. */
class MilesAndMoreJobsTest extends StandInJobs {

	private List<?> runSync() throws Exception {
		return run("milesandmore", "", "sync", "answers\n", "account", "0029995552", "from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = runSync();
		// Header fields 2 and 3 differ here by 1000.
		assertEquals(List.of("Miles&More", "0029995552", 2345.67, 3345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		assertEquals(7, rows.size());
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		SimpleDateFormat de = new SimpleDateFormat("dd.MM.yyyy");
		// Field 9 is empty for this booking, and the dates are compared as formatted text.
		assertEquals(List.of("15.10.2026", "16.10.2026", 150.0, "EUR", "Zahlung / Überweisung", "Rückzahlung Urlaub", ""),
				List.of(de.format(first.get(0)), de.format(first.get(1)), first.get(2), first.get(4), first.get(5), first.get(6), first.get(9)));
		assertEquals(List.of("02.12.2026", -850.0, "Kartenumsatz", "Miete Dezember 2026"), List.of(de.format(last.get(0)), last.get(2), last.get(5), last.get(6)));
	}

	@Test
	void exportDeliversHtml() {
		// This is set on the shared account before run, so the export serves an HTML page.
		account.values.put("export", "html");
		InvocationTargetException error = assertThrows(InvocationTargetException.class, this::runSync);
		assertEquals("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert", error.getCause().getMessage());
	}
}
