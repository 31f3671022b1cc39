/*
 * Runs the Api variant of the job, with API credentials as key-value pairs and no sign-in page,
 * and checks the header and the first and last bookings. A second run sets the JVM's default time
 * zone to Europe/Berlin for the call and restores it afterwards, checking that a late booking
 * keeps its date. A wrong API password must produce the security-header error both as the cause
 * and in the console message.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** PayPal NVP API (HtmlUnit, no sign-in) against the bank stand-in: pull in 30-day windows, a late payment's day in German time, wrong API credentials. */
class PayPalApiJobsTest extends StandInJobs {

	private List<?> sync(String password) throws Exception {
		// Here password is the API password and ResponseSign the signature; responseIntervall is
		// passed as 720.
		return run("paypal", "Api", "sync", "", "Kundennummer", "max.mustermann@beispiel.de", "user", "max.mustermann", "password", password,
				"ResponseSign", "Signatur", "responseIntervall", "720", "from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!");
		assertEquals(7, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		// Here field 10 holds the counterpart's e-mail address and field 14 the status text.
		assertEquals(List.of(150.0, "Zahlung (diverse)", "Rückzahlung Urlaub", "Erika Musterfrau", "erika.musterfrau@beispiel.de", "Abgeschlossen"),
				List.of(first.get(2), first.get(5), first.get(6), first.get(9), first.get(10), first.get(14)));
		assertEquals(List.of(-850.0, "Miete Dezember 2026", "Hausverwaltung Schmidt GmbH"), List.of(last.get(2), last.get(6), last.get(9)));
	}

	/** On a JVM in the German time zone, a payment at 23:30 keeps its day (the zone offset was added twice). */
	@Test
	void lateBookingKeepsItsDayInGermanTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is global to the JVM, so it is changed only around this run and
		// restored in finally for the other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// Row 6 is the last booking, the one made late in the day.
			List<?> last = (List<?>) sync("Geheim123!").get(6);
			// The formatter uses the default zone set above, so the date is read in German time.
			assertEquals("02.12.2026", new SimpleDateFormat("dd.MM.yyyy").format(last.get(0)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void wrongApiPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch"));
		assertEquals("Fehlermeldung des Servers: (Error) Security header is not valid [Security error]", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).contains("API-Benutzername, API-Passwort oder Unterschrift ist nicht korrekt"), ConsoleDialog.messages.toString());
	}
}
