/*
 * Runs the sync for one account, with password, SMS answer and period as parameters, so that each
 * test varies one of them. The checks cover the header, the first and last bookings with their
 * dates formatted back to text, a period with no bookings that still returns the header, and both
 * failures. A wrong password fails before any code is asked; a wrong SMS code fails after the
 * prompt.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** LeasePlan Bank (Selenium/Chromium, SMS code, PDF statement) against the bank stand-in: sync, an empty period, wrong password, wrong code. */
class LeasePlanJobsTest extends StandInJobs {

	private List<?> sync(String password, String answers, String from, String to) throws Exception {
		return run("leaseplanbank", "", "sync", answers, "user", "max.mustermann", "password", password, "account", "0532013000", "from", from, "to", to);
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!", "123456\n", "01.10.2026", "14.12.2026");
		// One header plus six bookings.
		assertEquals(7, rows.size());
		assertEquals(List.of("LeasePlanBank", "0532013000", 2345.67, 2345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		// Dates come back as Date objects, so they are compared after being formatted with this
		// pattern in the JVM's default time zone.
		SimpleDateFormat de = new SimpleDateFormat("dd.MM.yyyy");
		assertEquals("15.10.2026", de.format(first.get(0)));
		assertEquals(150.0, first.get(2));
		assertEquals("Überweisung", first.get(5));
		assertEquals("Rückzahlung Urlaub", first.get(6));
		assertEquals("DE27100777770209299700", first.get(7));
		// Fields 10 and 11 come out of the IBAN in field 7. In DE27 10077777 0209299700, the eight
		// digits after the check digits are the bank code and the last ten are the account number.
		assertEquals("0209299700", first.get(10));
		assertEquals("10077777", first.get(11));
		// The last booking is checked by its field 1, not field 0.
		assertEquals("02.12.2026", de.format(last.get(1)));
		assertEquals(-850.0, last.get(2));
		assertEquals("Miete Dezember 2026", last.get(6));
		// Row 5 is the booking just before the last one.
		assertEquals(3120.45, ((List<?>) rows.get(5)).get(2));
	}

	@Test
	void emptyPeriod() throws Exception {
		List<?> rows = sync("Geheim123!", "123456\n", "01.09.2026", "30.09.2026");
		// With no bookings in the period, only the header is returned, and it still carries the
		// balance.
		assertEquals(1, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
	}

	@Test
	void wrongPassword() {
		// The answer text is empty because the password fails before any code is asked.
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch123", "", "01.10.2026", "14.12.2026"));
		assertEquals("Fehlermeldung des Servers: Die Kombination aus Benutzername und Passwort ist nicht korrekt.", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von LeasePlan Bank"), ConsoleDialog.messages.toString());
	}

	@Test
	void wrongSmsCode() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Geheim123!", "000000\n", "01.10.2026", "14.12.2026"));
		// endsWith is used because the cause message may carry text before the server's wording.
		assertTrue(error.getCause().getMessage().endsWith("Fehlermeldung des Servers: Der eingegebene Code ist ungültig. Bitte versuchen Sie es erneut."), error.getCause().getMessage());
		// Message 0 is the SMS prompt, so the error is the second message.
		assertTrue(ConsoleDialog.messages.get(1).startsWith("ERROR: Fehlermeldung von LeasePlan Bank"), ConsoleDialog.messages.toString());
	}
}
