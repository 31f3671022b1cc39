/*
 * Drives the archived-site sync job and checks the rows and the recorded dialog messages. The
 * captcha prompts take their answers from the answer lines. The first test gives a wrong captcha
 * answer before the right one, so the job must show the rejection, ask again and then go on. The
 * second test gives one captcha answer and a wrong password.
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

/** Advanzia's archived old site (HtmlUnit) against the bank stand-in: sync after a wrong captcha, and a wrong password. */
class AdvanziaOldSiteJobsTest extends StandInJobs {

	private List<?> sync(String answers, String password) throws Exception {
		return run("_archiv.advanziabank", "oldSite", "sync", answers, "user", "max.mustermann", "password", password, "account", "0532013000", "from", "01.10.2026", "to",
				"14.12.2026");
	}

	@Test
	void syncAfterWrongCaptcha() throws Exception {
		// Answer lines are used in order: the first goes to the first captcha and the second to
		// the repeated one, so exactly two CAPTCHA messages appear.
		List<?> rows = sync("FALSCH\nX7K2Q\n", "Geheim123!");
		assertEquals(7, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		// The Double cast selects the delta overload of assertEquals, so this balance only has to
		// match within 0.001.
		assertEquals(3345.67, (Double) ((List<?>) rows.get(0)).get(3), 0.001);
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		assertEquals("15.10.2026", new SimpleDateFormat("dd.MM.yyyy").format(first.get(0)));
		assertEquals(150.0, first.get(2));
		assertEquals("Zahlung / Überweisung", first.get(5));
		assertEquals("Rückzahlung Urlaub", first.get(6));
		assertEquals("02.12.2026", new SimpleDateFormat("dd.MM.yyyy").format(last.get(0)));
		assertEquals(-850.0, last.get(2));
		assertEquals("Abrechnung", last.get(5));
		assertEquals("Miete Dezember 2026", last.get(6));
		assertTrue(ConsoleDialog.messages.get(1).contains("Die Bild-Zeichen sind nicht korrekt"), ConsoleDialog.messages.toString());
		assertEquals(2, ConsoleDialog.messages.stream().filter(m -> m.startsWith("CAPTCHA")).count());
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("X7K2Q\n", "Falsch123"));
		assertEquals("Fehlermeldung des Servers: Benutzername oder Passwort sind nicht korrekt.", error.getCause().getMessage());
	}
}
