/*
 * Runs the sync with answers, password and period as parameters, and checks the SMS code prompt,
 * the header and chosen bookings. It also checks a transfer answered first with a wrong code and
 * then with the right one, and a wrong password. After the transfer, a sync for today alone must
 * show the lower balance, with the transfer as the last booking.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.bank.Account;
import stubs.host.ConsoleDialog;

/** Openbank (Selenium) against the bank stand-in: sync with the code step, transfer (a wrong code first) then sync, a wrong password. */
class OpenbankJobsTest extends StandInJobs {

	private List<?> sync(String answers, String password, String from, String to) throws Exception {
		// The user here carries the prefix P-, while the transfer uses R-.
		return run("openbank", "", "sync", answers, "user", "P-max.mustermann", "password", password, "account", "0532013000", "from", from, "to", to);
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("8642\n", "Geheim123!", "01.01.2026", "14.12.2026");
		// Message 0 is the code prompt, with its tag in front of the SMS text.
		assertTrue(ConsoleDialog.messages.get(0).startsWith("CODE AppCode: Wir haben Ihnen einen Code per SMS gesendet."), ConsoleDialog.messages.toString());
		assertEquals(8, rows.size());
		// Header fields 2 and 3 are taken as one sublist: 2345.67 and 3345.67.
		assertEquals(List.of(2345.67, 3345.67), ((List<?>) rows.get(0)).subList(2, 4));
		// Row 6 is the salary booking, just before the last one.
		List<?> first = (List<?>) rows.get(1), salary = (List<?>) rows.get(6), last = (List<?>) rows.get(7);
		assertEquals(List.of(-19.99, "Abbuchung", "Abo Zeitschrift"), List.of(first.get(2), first.get(5), first.get(6)));
		assertEquals(List.of(3120.45, "Gutschrift", "Gehalt November 2026"), List.of(salary.get(2), salary.get(5), salary.get(6)));
		assertEquals(List.of(-850.0, "Abbuchung", "Miete Dezember 2026"), List.of(last.get(2), last.get(5), last.get(6)));
	}

	@Test
	void transferThenSync() throws Exception {
		// The first code line is wrong and the second is right, so the job must ask again after
		// the error.
		run("openbank", "", "transfer", "1111\n8642\n", "user", "R-max.mustermann", "password", "Geheim123!", "account", "0532013000", "name", "Erika Musterfrau",
				"iban", "DE27100777770209299700", "amount", "12,34", "purpose", "Buchgeschenk");
		// Message 1 carries the wrong-code error that follows the first prompt.
		assertTrue(ConsoleDialog.messages.get(1).contains("Der eingegebene Secure-Code ist falsch."), ConsoleDialog.messages.toString());
		// The period is today alone, because the new transfer is booked today.
		String today = LocalDate.now().format(Account.DE);
		// No answer lines are given, so this sync must get through without a code.
		List<?> rows = sync("", "Geheim123!", today, today);
		// 2345.67 minus 12.34 gives 2333.33.
		assertEquals(2333.33, ((List<?>) rows.get(0)).get(2));
		List<?> row = (List<?>) rows.get(rows.size() - 1);
		assertEquals(List.of(-12.34, "Abbuchung", "Buchgeschenk"), List.of(row.get(2), row.get(5), row.get(6)));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("", "Falsch", "01.10.2026", "14.12.2026"));
		assertEquals("Fehlermeldung des Servers: Die eingegebenen Zugangsdaten sind nicht korrekt. Bitte versuchen Sie es erneut.", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von Open Bank, S.A."), ConsoleDialog.messages.toString());
	}
}
