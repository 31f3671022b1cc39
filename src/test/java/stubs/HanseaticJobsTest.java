/*
 * Runs the sync job for one account over a fixed period and checks the header row, the first and
 * last bookings, and the prompts recorded in ConsoleDialog.messages. The smsTAN for the load-more
 * step is taken from the answer text. A wrong TAN ends the sync, and the cancel reason becomes the
 * cause of the InvocationTargetException.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** Hanseatic Bank (Selenium, signed in from the start address) against the bank stand-in: sync past the first page (load-more with smsTAN), a wrong smsTAN. */
class HanseaticJobsTest extends StandInJobs {

	/**
	 * answers holds the TAN line the job reads when the load-more step asks for it; account and
	 * period stay fixed.
	 */
	private List<?> sync(String answers) throws Exception {
		return run("hanseaticbank", "", "sync", answers, "account", "0532013000", "from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void syncWithLoadMore() throws Exception {
		List<?> rows = sync("123456\n");
		// One header row plus six bookings.
		assertEquals(7, rows.size());
		// Header fields 2 and 3 differ here by exactly 1000: 3345.67 - 2345.67.
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		assertEquals(3345.67, ((List<?>) rows.get(0)).get(3));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		assertEquals(List.of(150.0, "Gutschrift", "Rückzahlung Urlaub"), List.of(first.get(2), first.get(5), first.get(6)));
		assertEquals(List.of(-850.0, "Überweisung", "Miete Dezember 2026", "DE02120300000000202051", "BYLADEM1001", "Hausverwaltung Schmidt GmbH"),
				List.of(last.get(2), last.get(5), last.get(6), last.get(7), last.get(8), last.get(9)));
		// The first recorded message is the TAN prompt, which proves the load-more step did ask
		// for an smsTAN.
		assertTrue(ConsoleDialog.messages.get(0).startsWith("TAN mobileTAN: Wir haben Ihnen eine smsTAN"), ConsoleDialog.messages.toString());
	}

	@Test
	void wrongSmsTan() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("999999\n"));
		assertEquals("Abbruch der mobileTAN-Eingabe durch Benutzer (OperationCanceledException)", error.getCause().getMessage());
		// Index 0 is the TAN prompt, so the bank's warning about the wrong TAN is the second
		// message.
		assertEquals("WARN: Fehlermeldung der Hanseatic Bank:\n\n\nDie eingegebene mobileTAN ist falsch.", ConsoleDialog.messages.get(1));
	}
}
