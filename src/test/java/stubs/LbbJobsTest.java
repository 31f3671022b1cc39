/*
 * Syncs one sub-card of the job, answering one TAN prompt, and checks the header, a one-line
 * summary of each booking, and the card details on the rows. The bookings come from two sources:
 * parsed PDF bills and the CSV rows after the newest bill, returned in date order. A wrong
 * password must surface the server text as the cause, together with an ERROR message that names
 * the sub-card.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** LBB credit cards (Selenium; "LBB", "Amazon" and "ADAC" differ only in host and names) against the bank stand-in: sync, a wrong password. */
class LbbJobsTest extends StandInJobs {

	private List<?> sync(String password) throws Exception {
		// sub chooses the sub-card, which sets the header name and the messages.
		return run("lbb", "", "sync", "123456\n", "user", "max.mustermann", "password", password, "sub", "Amazon", "from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!");
		// The header name joins the sub-card with the card type.
		assertEquals(List.of("Amazon-VISA", "Amazon", 2345.67, 3345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		// bills of 20.11. and 20.10. (PDF), then the CSV rows after the newest bill
		assertEquals(List.of("15.10.2026 16.10.2026 150.0 Zahlung / Überweisung Rückzahlung Urlaub Erika Musterfrau",
				"03.11.2026 03.11.2026 -850.0 Abrechnung Miete November 2026 Hausverwaltung Schmidt GmbH",
				"18.11.2026 18.11.2026 -23.5 Abrechnung Einkauf Lebensmittel Supermarkt Frisch",
				"25.11.2026 25.11.2026 -64.99 Belastung Stromabschlag Kd-Nr. 4711 Stadtwerke Musterstadt",
				"28.11.2026 30.11.2026 3120.45 Gutschrift Gehalt November 2026 Muster AG",
				"02.12.2026 02.12.2026 -850.0 Belastung Miete Dezember 2026 Hausverwaltung Schmidt GmbH"), rowSummary(rows));
		// Row 1 comes from a bill and names the card in field 12. The CSV row at index 6 shows the
		// same card in other wording, so field 12 tells the two sources apart.
		assertEquals("Karte: Visa Karte 4567 XXXX XXXX 1234", ((List<?>) rows.get(1)).get(12));
		assertEquals("Kartennummer (maskiert): 4567 XXXX XXXX 1234", ((List<?>) rows.get(6)).get(12));
		// Message 0 is the TAN prompt, identified by its tag before the first colon.
		assertEquals("TAN mobileTAN", ConsoleDialog.messages.get(0).split(":")[0]);
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch"));
		assertEquals("Fehlermeldung des Servers: Die Anmeldung ist fehlgeschlagen. Bitte überprüfen Sie Benutzername und Passwort.", error.getCause().getMessage());
		// The bank name in the error is followed by the sub-card's header name in parentheses.
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von Landesbank Berlin (Amazon-VISA)"), ConsoleDialog.messages.toString());
	}
}
