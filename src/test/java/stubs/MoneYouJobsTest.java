/*
 * Runs the sync job of the archived connector with one empty answer line. It checks that all six
 * bookings arrive even though the page first shows only three, and it checks a wrong password. The
 * wrong-password test looks only at the cause message, not at ConsoleDialog.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** MoneYou (archived, Selenium) against the bank stand-in: sync (three rows, the rest by "show more"), a wrong password. */
class MoneYouJobsTest extends StandInJobs {

	private List<?> sync(String password) throws Exception {
		// The only answer is a single empty line, and the institute is named with its _archiv.
		// prefix.
		return run("_archiv.moneyou", "", "sync", "\n", "user", "max.mustermann", "password", password, "from", "01.10.2026", "to", "14.12.2026", "account", "0532013000");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!");
		// A header plus six bookings: three are shown at first and three more come from show more.
		assertEquals(7, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		// Field 10 comes back as nine digits, 209299700, without the leading zero that the IBAN's
		// last ten digits carry.
		assertEquals(List.of(150.0, "Gutschrift", "Rückzahlung Urlaub", "DE27100777770209299700", "Erika Musterfrau", "209299700", "10077777"),
				List.of(first.get(2), first.get(5), first.get(6), first.get(7), first.get(9), first.get(10), first.get(11)));
		assertEquals(List.of(-850.0, "Miete Dezember 2026", "DE02120300000000202051", "Hausverwaltung Schmidt GmbH"), List.of(last.get(2), last.get(6), last.get(7), last.get(9)));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch123"));
		assertEquals("Fehlermeldung des Servers: Die Benutzerkennung oder das Passwort ist nicht korrekt. Bitte versuchen Sie es erneut.", error.getCause().getMessage());
	}
}
