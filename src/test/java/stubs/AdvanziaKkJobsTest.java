/*
 * Runs the credit card sync job through the inherited run helper and checks the returned rows and
 * the recorded dialog messages. The private sync wraps run with a fixed login, account and period,
 * so only the bankArt sub value and the password vary. One correct run checks the header and three
 * bookings. One wrong password checks the wrapped failure and the error message that names the
 * host. The single answer line goes to whatever prompt the job shows.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/**
 * Advanzia credit card (Selenium, PDF export and PDF bills) against the bank stand-in. The three
 * bankArt values differ only in host and names, so one sync ("Kreditkarte") and a wrong password
 * ("gebührenfrei.de").
 */
class AdvanziaKkJobsTest extends StandInJobs {

	private List<?> sync(String bankArt, String password) throws Exception {
		return run("advanziabank", "Kk", "sync", "123456\n", "user", "max.mustermann", "password", password, "account", "0532013000", "sub", bankArt,
				"from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Kreditkarte", "Geheim123!");
		// Row 0 is the header: a name, the sub value, two amounts, 0.0, then the from and to
		// strings exactly as they were passed in.
		assertEquals(List.of("Advanzia", "Kreditkarte", 2345.67, 3345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		assertEquals(7, rows.size());
		List<?> first = (List<?>) rows.get(1), salary = (List<?>) rows.get(5), last = (List<?>) rows.get(6);
		// Date cells are compared through the prefix of their Date.toString form, which leaves out
		// the time and zone part of the text.
		assertTrue(String.valueOf(first.get(0)).startsWith("Thu Oct 15"), String.valueOf(first.get(0)));
		assertEquals(List.of(150.0, 0.0, "EUR", "Zahlung / Überweisung", "Rückzahlung Urlaub"), first.subList(2, 7));
		assertEquals(List.of(3120.45, 0.0, "EUR", "Zahlung / Überweisung", "Gehalt November 2026"), salary.subList(2, 7));
		assertTrue(String.valueOf(last.get(1)).startsWith("Wed Dec 02"), String.valueOf(last.get(1)));
		assertEquals(List.of(-850.0, 0.0, "EUR", "Abrechnung", "Miete Dezember 2026"), last.subList(2, 7));
		assertEquals(1, ConsoleDialog.messages.size());
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("gebührenfrei.de", "Falsch"));
		assertEquals("Fehlermeldung des Servers: Die Anmeldung ist fehlgeschlagen. Bitte überprüfen Sie Benutzername und Passwort.", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von gebührenfrei.de (Advanzia Bank)"), ConsoleDialog.messages.toString());
	}
}
