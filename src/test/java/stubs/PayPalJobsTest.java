/*
 * Runs the job with one SMS code answer and checks the header and the first and last bookings of
 * the report, then a wrong password, then the codec job. The codec test puts an output encoding
 * the job does not accept into the shared account. The job must switch it, return the new value as
 * its only row, write it back to the account and send a notice about it.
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

/** PayPal (Selenium, SMS code, CSV activity report) against the bank stand-in: sync, a wrong password, the encoding check. */
class PayPalJobsTest extends StandInJobs {

	private List<?> sync(String password) throws Exception {
		return run("paypal", "", "sync", "123456\n", "user", "max.mustermann", "password", password, "account", "max.mustermann", "from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!");
		assertEquals(7, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		// The dates are compared as text formatted in the default time zone.
		SimpleDateFormat de = new SimpleDateFormat("dd.MM.yyyy");
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		assertEquals(List.of("15.10.2026", 150.0, "Zahlung erhalten", "Rückzahlung Urlaub", "Erika Musterfrau", "erika.musterfrau@example.de", "Abgeschlossen"),
				List.of(de.format(first.get(0)), first.get(2), first.get(5), first.get(6), first.get(9), first.get(10), first.get(14)));
		// Field 3 of the last row, its running balance, equals the header balance, so the last
		// booking leaves the balance at its current value.
		assertEquals(List.of("02.12.2026", -850.0, 2345.67, "Allgemeine Zahlung", "Miete Dezember 2026", "Hausverwaltung Schmidt GmbH"),
				List.of(de.format(last.get(0)), last.get(2), last.get(3), last.get(5), last.get(6), last.get(9)));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch123"));
		// endsWith is used because the bank's wording may follow a prefix.
		assertTrue(error.getCause().getMessage().endsWith("Einige Ihrer Angaben sind falsch. Bitte versuchen Sie es erneut."), error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von PayPal Pte. Ltd."), ConsoleDialog.messages.toString());
	}

	@Test
	void unsupportedOutputEncodingSwitched() throws Exception {
		// Big5 is stored on the shared account before run, and the job must reject it.
		account.values.put("outputencoding", "Big5");
		// The codec job returns one line that names the encoding it switched to.
		assertEquals(List.of("Ausgabekodierung: windows-1252"), run("paypal", "", "codec", "123456\n", "user", "max.mustermann", "password", "Geheim123!"));
		// The new value is written back to the account itself, not just reported.
		assertEquals("windows-1252", account.get("outputencoding"));
		// Message 0 is the SMS prompt and message 1 is the notice about the switch.
		assertTrue(ConsoleDialog.messages.get(1).startsWith("NOTIFY: \nDer Zeichensatz") && ConsoleDialog.messages.get(1).contains("auf 'windows-1252' umgestellt"), ConsoleDialog.messages.toString());
	}
}
