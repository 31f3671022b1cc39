/*
 * Syncs one account over one month, with user and password given as key-value pairs, and checks
 * that signing in by user name or by contract number gives the same rows. assertNovember holds the
 * expected rows that both sync tests share. A wrong password must fail with the bank's error as
 * the cause, and an ERROR message must be recorded first.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** Ikano Bank (HtmlUnit) against the bank stand-in: sync via user name and via contract number, and a wrong password. */
class IkanoJobsTest extends StandInJobs {

	/**
	 * The answer text is empty, so no prompt is expected on this path.
	 */
	private List<?> sync(String user, String password) throws Exception {
		return run("ikanobank", "", "sync", "", "user", user, "password", password, "account", "0532013000", "from", "01.11.2026", "to", "30.11.2026");
	}

	private static void assertNovember(List<?> rows) {
		// A header plus four bookings of the month.
		assertEquals(5, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		// Rows 1 and 4 are the first and last bookings. Field 2 is the signed amount, which is
		// negative for a debit.
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(4);
		assertEquals(-850.0, first.get(2));
		assertEquals("Miete November 2026", first.get(6));
		assertEquals("Hausverwaltung Schmidt GmbH", first.get(9));
		assertEquals("0000202051", first.get(10));
		assertEquals("12030000", first.get(11));
		assertEquals(3120.45, last.get(2));
		assertEquals("Gutschrift", last.get(5));
		assertEquals("Gehalt November 2026", last.get(6));
	}

	@Test
	void syncWithUserName() throws Exception {
		assertNovember(sync("max.mustermann", "Geheim123!"));
	}

	@Test
	void syncWithContractNumber() throws Exception {
		// The contract number is the same value as the account key, so this path signs in with the
		// account number as the user.
		assertNovember(sync("0532013000", "Geheim123!"));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("max.mustermann", "Falsch"));
		assertTrue(error.getCause().getMessage().contains("Die Anmeldung ist fehlgeschlagen"), error.getCause().getMessage());
		// Only the start of the first message is checked, because the bank's text follows it.
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung der Ikano Bank AB (publ)"));
	}
}
