/*
 * Runs Volkswagen Financial Services jobs through StandInJobs.run: a November sync confirmed by
 * pushTAN, the demo job without credentials, and a sync with a wrong photoTAN. The sub value
 * carries a bank code, and the TAN method is switched through the shared account values. Booking
 * dates come back as objects that the test formats as dd.MM.yyyy before comparing.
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

/** Volkswagen Financial Services (Selenium) against the bank stand-in: sync with pushTAN, the demo access, a wrong photoTAN. */
class VwfsJobsTest extends StandInJobs {

	private List<?> sync(String blz, String answers) throws Exception {
		// sub carries the bank code: 27020000 for the pushTAN sync, 27020001 for the photoTAN one.
		return run("volkswagenfinancialservices", "", "sync", answers, "user", "max.mustermann", "password", "Geheim123!", "account", "0532013000", "sub", blz,
				"from", "01.11.2026", "to", "30.11.2026");
	}

	@Test
	void syncWithPushTan() throws Exception {
		// No dialog answers, since pushTAN needs no typed input.
		List<?> rows = sync("27020000", "");
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
		// Five rows: the header plus four November bookings.
		assertEquals(5, rows.size());
		assertEquals("VWBank", ((List<?>) rows.get(0)).get(0));
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(4);
		assertEquals("03.11.2026", day.format(first.get(0)));
		assertEquals(-850.0, first.get(2));
		assertEquals("Überweisung", first.get(5));
		// trim, since the purpose may carry padding.
		assertEquals("Miete November 2026", ((String) first.get(6)).trim());
		assertEquals("DE02120300000000202051", first.get(7));
		assertEquals("BYLADEM1001", first.get(8));
		assertEquals("Hausverwaltung Schmidt GmbH", first.get(9));
		assertEquals("0000202051", first.get(10));
		assertEquals("12030000", first.get(11));
		assertEquals("30.11.2026", day.format(last.get(1)));
		assertEquals(3120.45, last.get(2));
		assertEquals("Gutschrift", last.get(5));
	}

	@Test
	void demoAccess() throws Exception {
		// The demo job takes no user or password; sub is DEMOMODE and the header names the bank
		// VWBank_DEMO.
		List<?> rows = run("volkswagenfinancialservices", "", "demo", "", "sub", "DEMOMODE", "account", "0532013000", "from", "01.12.2026", "to", "14.12.2026");
		assertEquals(2, rows.size());
		assertEquals("VWBank_DEMO", ((List<?>) rows.get(0)).get(0));
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		assertEquals("Miete Dezember 2026", ((String) ((List<?>) rows.get(1)).get(6)).trim());
	}

	@Test
	void wrongPhotoTan() {
		// Switches the site to photoTAN; "654321\n" is the TAN typed, which the site rejects.
		account.values.put("tanverfahren", "photoTAN");
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("27020001", "654321\n"));
		assertTrue(error.getCause().getMessage().endsWith("Die eingegebene TAN ist nicht korrekt. Bitte versuchen Sie es erneut."), error.getCause().getMessage());
		// The first message is the photoTAN prompt, the second the error, which names Audi Bank.
		assertTrue(ConsoleDialog.messages.get(0).startsWith("TAN photoTAN: "), ConsoleDialog.messages.toString());
		assertTrue(ConsoleDialog.messages.get(1).startsWith("ERROR: Fehlermeldung von Audi Bank"), ConsoleDialog.messages.toString());
	}
}
