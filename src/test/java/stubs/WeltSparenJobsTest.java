/*
 * Runs the WeltSparen sync job through StandInJobs.run: with a wrong mTAN before the right one,
 * with a purpose containing a semicolon, and with a wrong password. The answers string holds one
 * line per TAN prompt, so a rejected TAN is followed by a retry with the next line. Since the
 * BankStandIn serves the same Account object the test holds, a purpose changed in memory reaches
 * the site without saving.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** WeltSparen (Selenium/Chromium) against the bank stand-in: sync with mTAN (a wrong one first), a quoted purpose holding a semicolon, and a wrong password. */
class WeltSparenJobsTest extends StandInJobs {

	private List<?> sync(String password, String answers) throws Exception {
		// The answer lines are consumed in order, one per TAN prompt.
		return run("weltsparen", "", "sync", answers, "user", "max.mustermann", "password", password, "account", "12345678",
				"from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void syncAfterWrongMtan() throws Exception {
		// The first TAN is rejected with a WARN dialog message, and the job asks again and takes
		// the second line.
		List<?> rows = sync("Geheim123!", "000000\n123456\n");
		assertTrue(ConsoleDialog.messages.contains("WARN: Fehlermeldung der WeltSparen - Raisin GmbH:\n\n\nDie eingegebene mobileTAN ist falsch."), ConsoleDialog.messages.toString());
		// Eight rows: the header plus seven bookings.
		assertEquals(8, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		assertEquals(3345.67, ((List<?>) rows.get(0)).get(3));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(7);
		assertEquals(-19.99, first.get(2));
		assertEquals("Abo Zeitschrift", first.get(6));
		// Row 6 is the credit of 3120.45, just before the last booking.
		assertEquals(3120.45, ((List<?>) rows.get(6)).get(2));
		assertEquals("Gutschrift", ((List<?>) rows.get(6)).get(5));
		assertEquals(-850.0, last.get(2));
		assertEquals("Abbuchung", last.get(5));
		assertEquals("Miete Dezember 2026", last.get(6));
		assertEquals("DE02120300000000202051", last.get(7));
		assertEquals("Hausverwaltung Schmidt GmbH", last.get(9));
		assertEquals("0000202051", last.get(10));
	}

	@Test
	void quotedPurposeWithSemicolon() throws Exception {
		// Changes the first booking's purpose in memory only; a semicolon there must survive the
		// site's quoting and reach cell 6 intact.
		account.txs.get(0).purpose = "Miete; Dezember 2026";
		// One TAN line suffices here, since it is accepted at once.
		List<?> last = (List<?>) sync("Geheim123!", "123456\n").get(7);
		assertEquals(List.of(-850.0, "Miete; Dezember 2026", "DE02120300000000202051", "Hausverwaltung Schmidt GmbH"), List.of(last.get(2), last.get(6), last.get(7), last.get(9)));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch", ""));
		// contains, since the message has more text around it.
		assertTrue(error.getCause().getMessage().contains("Passwort ist falsch"), error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von WeltSparen - Raisin GmbH"), ConsoleDialog.messages.toString());
	}
}
