/*
 * Runs the sync job with login left to the host and the start page given as a key, so the TAN
 * release before the booking list is the only prompt answered. The TAN method comes from the
 * inherited account's values. The default prompt reads mobileTAN, and setting tanverfahren
 * switches it. A wrong TAN must end the run with the server's text.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** DAB BNP Paribas (HtmlUnit, signed in by the host) against the bank stand-in: sync with the TAN release (mobileTAN, SecurePlus), a wrong TAN. */
class DabJobsTest extends StandInJobs {

	private List<?> sync(String tan, String from, String to) throws Exception {
		// The TAN is the single answer line.
		return run("dabbnpparibas", "", "sync", tan + "\n", "account", "0532013000", "start", "https://b2b.dab-bank.de/Tradingcenter/index.xhtml", "from", from, "to", to);
	}

	@Test
	void syncWithMobileTan() throws Exception {
		List<?> rows = sync("123456", "01.08.2026", "14.12.2026");
		assertTrue(ConsoleDialog.messages.get(0).startsWith("TAN mobileTAN: TAN-Freigabe der Umsatzanzeige"), ConsoleDialog.messages.toString());
		assertEquals(List.of("DAB", "0532013000", 2345.67, 3345.67, 0.0, "01.08.2026", "14.12.2026"), rows.get(0));
		assertEquals(8, rows.size());
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(7);
		// Positions 7 to 11 hold the other party's IBAN, BIC, name, account number and bank code.
		assertEquals(List.of(-19.99, "Überweisung", "Abo Zeitschrift", "DE91100000000123456789", "MARKDEF1100", "Verlag Beispiel KG", "123456789", "10000000"),
				List.of(first.get(2), first.get(5), first.get(6), first.get(7), first.get(8), first.get(9), first.get(10), first.get(11)));
		assertEquals(List.of(-850.0, "Miete Dezember 2026", "Hausverwaltung Schmidt GmbH"), List.of(last.get(2), last.get(6), last.get(9)));
	}

	@Test
	void syncWithSecurePlus() throws Exception {
		// This is set before run, so the job sees the other method when it reads the account.
		account.values.put("tanverfahren", "SecurePlus");
		List<?> rows = sync("123456", "01.01.2026", "30.11.2026");
		assertTrue(ConsoleDialog.messages.get(0).startsWith("TAN SecurePlus: "), ConsoleDialog.messages.toString());
		assertEquals(7, rows.size());
		List<?> last = (List<?>) rows.get(6);
		assertEquals(List.of(3120.45, "Gutschrift", "Gehalt November 2026", "Muster AG"), List.of(last.get(2), last.get(5), last.get(6), last.get(9)));
	}

	@Test
	void wrongTan() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("999999", "01.08.2026", "14.12.2026"));
		assertTrue(error.getCause().getMessage().endsWith("Fehlermeldung des Servers: Die eingegebene TAN ist falsch."), error.getCause().getMessage());
		// The error is message 2, after two earlier messages that this test does not check.
		assertTrue(ConsoleDialog.messages.get(2).startsWith("ERROR: Fehlermeldung von DAB BNP Paribas S.A."), ConsoleDialog.messages.toString());
	}
}
