/*
 * Runs the savings sync job after adding five bookings to the inherited account, so that the
 * booking table spans two pages the job must walk through. The sub value is the second entry of
 * the job's fixed sub-account list. No answers are given, because this job asks nothing.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.lannelor.finance.websync.institute.barclays.InstitutOptions_Tg;
import stubs.bank.Account;
import stubs.host.ConsoleDialog;

/** Barclays Tagesgeld (HtmlUnit) against the bank stand-in: sync over two table pages and a wrong password. */
class BarclaysTgJobsTest extends StandInJobs {

	private List<?> sync(String password) throws Exception {
		return run("barclays", "Tg", "sync", "", "user", "max.mustermann", "password", password, "sub", InstitutOptions_Tg.FIXSUBACCOUNT_LIST.get(1),
				"from", "01.01.2020", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		for (int i = 1; i <= 5; i++) {
			Account.Tx tx = new Account.Tx();
			// Booking and value date are the same day, i. The amount is 10 times i, so i = 1 gives
			// 10 with the purpose Zinsen 1.
			tx.booking = tx.value = LocalDate.of(2026, 7, i);
			tx.amount = 10 * i;
			tx.purpose = "Zinsen " + i;
			account.txs.add(tx);
		}
		List<?> rows = sync("Geheim123!");
		assertEquals(13, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		// Rows are found by purpose rather than position, since the order across pages is not
		// asserted.
		List<?> rent = rows.stream().map(List.class::cast).filter(row -> "Miete Dezember 2026".equals(row.get(6))).findFirst().orElseThrow();
		assertEquals(-850.0, rent.get(2));
		assertEquals("Überweisung", rent.get(5));
		assertEquals("Referenzkonto", rent.get(9));
		// The amount comes back as a Double, so the int 10 must be compared as Double.valueOf(10).
		assertTrue(rows.stream().anyMatch(row -> "Zinsen 1".equals(((List<?>) row).get(6)) && Double.valueOf(10).equals(((List<?>) row).get(2))));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch123"));
		assertTrue(error.getCause().getMessage().contains("Die Anmeldung ist fehlgeschlagen"), error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung der Barclays Bank Ireland PLC Hamburg"));
	}
}
