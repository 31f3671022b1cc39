/*
 * Covers two jobs of the same bank. Sync fetches bookings, using the mobile TAN from the single
 * answer line. Question passes the security question and returns it together with the session id.
 * Each job has one good run and one bad run, and a bad run must surface as an
 * InvocationTargetException whose cause holds the server's text.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** Bank of Scotland (Selenium) against the bank stand-in: sync with mTAN, a wrong password, the security question. */
class BankOfScotlandJobsTest extends StandInJobs {

	private List<?> sync(String password) throws Exception {
		return run("bankofscotland", "", "sync", "123456\n", "user", "max.mustermann", "password", password, "account", "0532013000",
				"from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!");
		assertEquals(7, rows.size());
		// Both header amounts are 2345.67 here, unlike the card jobs, where the second amount is
		// 3345.67.
		assertEquals(List.of("BankOfScotland", "0532013000", 2345.67, 2345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		assertEquals(150.0, first.get(2));
		assertEquals("Gutschrift", first.get(5));
		assertEquals("Rückzahlung Urlaub", first.get(6));
		assertEquals(-850.0, last.get(2));
		assertEquals("Überweisung", last.get(5));
		assertEquals("Miete Dezember 2026", last.get(6));
		assertTrue(ConsoleDialog.messages.get(0).startsWith("TAN mobileTAN"));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch123"));
		assertEquals("Fehlermeldung des Servers: Benutzername oder Passwort sind nicht korrekt. Bitte versuchen Sie es erneut.", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von Bank of Scotland"));
	}

	/** The security question through the start: the question, then the session id. */
	private List<?> question(String answer) throws Exception {
		// Only the answer line is passed; this job gets no login, account or period keys.
		return run("bankofscotland", "", "question", answer + "\n");
	}

	@Test
	void securityQuestion() throws Exception {
		// The correct answer is read from the inherited account, so the test follows whatever
		// answer that account holds.
		List<?> rows = question(account.get("answer"));
		assertEquals("Sicherheitsfrage: Wie lautet der Geburtsname Ihrer Mutter?", rows.get(0));
		// The session id must be BOS followed only by uppercase hex digits.
		assertTrue(((String) rows.get(1)).matches("Session-ID: BOS[0-9A-F]+"));
	}

	@Test
	void wrongAnswer() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> question("Falsch"));
		assertEquals("Fehlermeldung des Servers: Die Antwort auf die Sicherheitsfrage ist nicht korrekt.", error.getCause().getMessage());
	}
}
