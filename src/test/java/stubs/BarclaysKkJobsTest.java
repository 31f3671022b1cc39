/*
 * Runs the card sync job, which reads the bookings from an XLSX export, over a period that starts
 * well before the usual 90 days. Two TAN lines are fed because the mobile TAN is asked for a
 * second time for that older range. The wrong-password run gets only one line, since it fails at
 * login.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** Barclays credit card (Selenium, XLSX export) against the bank stand-in: sync with the mobileTAN asked again for a period older than 90 days, a wrong password. */
class BarclaysKkJobsTest extends StandInJobs {

	private List<?> sync(String password, String answers) throws Exception {
		return run("barclays", "Kk", "sync", answers, "user", "max.mustermann", "password", password, "account", "DE89370400440532013000", "from", "01.08.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!", "123456\n123456\n");
		assertEquals(List.of("Barclays", "DE89370400440532013000", 2345.67, 3345.67, 0.0, "01.08.2026", "14.12.2026"), rows.get(0));
		// Eight rows: the header plus seven bookings. The earliest of these is the subscription
		// debit, which the shorter periods of other jobs do not reach.
		assertEquals(8, rows.size());
		List<?> first = (List<?>) rows.get(1), salary = (List<?>) rows.get(6), last = (List<?>) rows.get(7);
		assertEquals(List.of(-19.99, 0.0, "EUR", "Belastung", "Abo Zeitschrift"), first.subList(2, 7));
		assertEquals(List.of(3120.45, 0.0, "EUR", "Gutschrift", "Gehalt November 2026"), salary.subList(2, 7));
		assertTrue(String.valueOf(salary.get(1)).startsWith("Mon Nov 30"), String.valueOf(salary.get(1)));
		assertEquals(-850.0, last.get(2));
		assertEquals("Miete Dezember 2026", last.get(6));
		// Position 12 carries extra text that starts with the card holder line.
		assertTrue(String.valueOf(last.get(12)).startsWith("Karteninhaber(in): Max Mustermann"), String.valueOf(last.get(12)));
		// Two dialog messages are expected, matching the two TAN lines fed.
		assertEquals(2, ConsoleDialog.messages.size());
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch", "123456\n"));
		assertEquals("Fehlermeldung des Servers: Ihre Anmeldedaten sind nicht korrekt. Bitte überprüfen Sie Benutzername und Passwort.", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von Barclays Bank Ireland PLC Hamburg"), ConsoleDialog.messages.toString());
	}
}
