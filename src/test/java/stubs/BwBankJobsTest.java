/*
 * Runs the card sync job and compares the rows through the inherited rowSummary. The kontonummer
 * key picks which of two card logins is used. The bookings come from two PDF bills followed by a
 * CSV export, so one list checks both sources. One empty answer line is given.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** BW-Bank cards (Selenium; Mercedes card and PAYBACK Visa differ only in the login address) against the bank stand-in: sync, a wrong password. */
class BwBankJobsTest extends StandInJobs {

	private List<?> sync(String kontonummer, String password) throws Exception {
		return run("bwbank", "", "sync", "\n", "user", "4545123456781234", "password", password, "kontonummer", kontonummer, "kundennummer", "4545123456781234",
				"from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		// The umlauts in this purpose must survive the CSV's charset, which the last summary line
		// checks.
		account.txs.get(0).purpose = "Bäckerei Müller Brötchen"; // the booking of 02.12., in the windows-1252 CSV
		List<?> rows = sync("0002785419", "Geheim123!");
		// The header shows the card number masked, although the user key holds it in full.
		assertEquals(List.of("MercedesCard", "4545 **** **** 1234", 2345.67, 2345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		// bills of 31.10. and 30.11. (PDF), then the CSV row after the last bill
		assertEquals(List.of("15.10.2026 16.10.2026 150.0 Zahlung / Überweisung Rückzahlung Urlaub Erika Musterfrau",
				"03.11.2026 03.11.2026 -850.0 Abrechnung Miete November 2026 Hausverwaltung Schmidt GmbH",
				"18.11.2026 18.11.2026 -23.5 Abrechnung Einkauf Lebensmittel Supermarkt Frisch",
				"25.11.2026 25.11.2026 -64.99 Abrechnung Stromabschlag Kd-Nr. 4711 Stadtwerke Musterstadt",
				"28.11.2026 30.11.2026 3120.45 Zahlung / Überweisung Gehalt November 2026 Muster AG",
				"02.12.2026 02.12.2026 -850.0 Abrechnung Bäckerei Müller Brötchen Hausverwaltung Schmidt GmbH"), rowSummary(rows));
		// Position 12 of the last booking names the masked card.
		assertEquals("Karte: 4545 **** **** 1234", ((List<?>) rows.get(6)).get(12));
	}

	@Test
	void wrongPassword() {
		// This kontonummer selects the other card login, so the error message names the other card
		// service.
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("0002785550", "Falsch"));
		assertEquals("Fehlermeldung des Servers: Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Kartennummer und Passwort.", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von PAYBACK Visa Kartenservice"), ConsoleDialog.messages.toString());
	}
}
