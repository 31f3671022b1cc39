/*
 * Runs the sync job, which asks first for a captcha and then for a security code, each taken from
 * the answer lines in that order. The good run checks the rows and both prompts. A wrong code must
 * lead to a warning and a repeated code prompt. A wrong password must fail before any prompt is
 * shown.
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

/** Credit Europe Bank (Selenium) against the bank stand-in: sync with captcha and security code, a wrong code, a wrong password. */
class CreditEuropeJobsTest extends StandInJobs {

	private List<?> sync(String password, String answers) throws Exception {
		return run("crediteuropebank", "", "sync", answers, "user", "max.mustermann", "password", password, "account", "0532013000",
				"from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		// The first line answers the captcha and the second answers the security code.
		List<?> rows = sync("Geheim123!", "X7K2Q\n8642\n");
		assertEquals(7, rows.size());
		assertEquals(List.of("CreditEuropeBank", "0532013000", 2345.67, 2345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		SimpleDateFormat de = new SimpleDateFormat("dd.MM.yyyy");
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		assertEquals("15.10.2026", de.format(first.get(0)));
		assertEquals("16.10.2026", de.format(first.get(1)));
		assertEquals(150.0, first.get(2));
		assertEquals("Einzahlung", first.get(5));
		// The purpose joins IBAN, name and text, and position 7 repeats the IBAN.
		assertEquals("DE27100777770209299700 Erika Musterfrau Rückzahlung Urlaub", first.get(6));
		assertEquals("DE27100777770209299700", first.get(7));
		assertEquals(-850.0, last.get(2));
		assertEquals("Auszahlung", last.get(5));
		assertEquals("DE02120300000000202051 Hausverwaltung Schmidt GmbH Miete Dezember 2026", last.get(6));
		assertTrue(ConsoleDialog.messages.get(0).startsWith("CAPTCHA"));
		assertTrue(ConsoleDialog.messages.get(1).startsWith("CODE secureCode: Wir haben Ihnen einen Sicherheitscode"));
	}

	@Test
	void wrongCode() {
		// The wrong code uses up both answer lines, so the repeated prompt gets no line. The job
		// then ends as canceled by the user, not with a server error.
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Geheim123!", "X7K2Q\n0000\n"));
		assertEquals("Abbruch der secureCode-Eingabe durch Benutzer (OperationCanceledException)", error.getCause().getMessage());
		// Messages 0 and 1 are the captcha prompt and the first code prompt, so the warning is
		// message 2.
		assertTrue(ConsoleDialog.messages.get(2).startsWith("WARN: Fehlermeldung der Credit Europe Bank N.V.:"));
		assertTrue(ConsoleDialog.messages.get(3).startsWith("CODE secureCode"));
	}

	@Test
	void wrongPassword() {
		// With no answers, message 0 is already the error, so no prompt is shown before the failed
		// login.
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch", ""));
		assertEquals("Fehlermeldung des Servers: Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Ihre Kundennummer und Ihr Passwort.", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von Credit Europe Bank N.V."));
	}
}
