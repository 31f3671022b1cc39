/*
 * Runs the card sync job for the card number taken from AmexSite, with the one-time code as the
 * only answer line. It checks the header, three bookings and the full message list. A wrong
 * password must fail with the server's text as the cause and must produce an error dialog message.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.bank.AmexSite;
import stubs.host.ConsoleDialog;

/** American Express (Selenium, one-time code, dates pasted by clipboard, CSV) against the bank stand-in: sync, a wrong password. */
class AmexJobsTest extends StandInJobs {

	private List<?> sync(String password, String answers) throws Exception {
		return run("americanexpress", "", "sync", answers, "user", "max.mustermann", "password", password, "account", AmexSite.CARD, "from", "01.10.2026", "to", "30.11.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!", "123456\n");
		// from and to reach the search fields only by clipboard copy and paste: 01.08. and 02.12. are outside
		assertEquals(List.of("AMEX", AmexSite.CARD, 2345.67, Double.NaN, 0.0, "01/10/2026", "30/11/2026"), rows.get(0));
		assertEquals(6, rows.size());
		List<?> first = (List<?>) rows.get(1), rent = (List<?>) rows.get(2), last = (List<?>) rows.get(5);
		// Position 7 of a booking is the empty string here, not null.
		assertEquals(List.of(150.0, 0.0, "EUR", "Zahlung / Überweisung", "Rückzahlung Urlaub", ""), first.subList(2, 8));
		assertTrue(String.valueOf(first.get(1)).startsWith("Thu Oct 15"), String.valueOf(first.get(1)));
		assertEquals(List.of(-850.0, 0.0, "EUR", "Abrechnung", "Miete November 2026"), rent.subList(2, 7));
		assertEquals(List.of(3120.45, "Gehalt November 2026"), List.of(last.get(2), last.get(6)));
		// The whole list is compared, so any extra prompt or warning fails the test.
		assertEquals(List.of("TAN authCode: Wir haben Ihnen einen Bestätigungscode per SMS gesendet."), ConsoleDialog.messages);
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch123", "123456\n"));
		assertEquals("Fehlermeldung des Servers: Ihre Benutzerdaten sind nicht korrekt. Bitte überprüfen Sie Ihre Eingaben und versuchen Sie es erneut.", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von American Express"), ConsoleDialog.messages.toString());
	}
}
