/*
 * Drives the job with one fixed set of arguments in which only the job and the iban vary. It
 * checks the balance header, a transfer that lowers the balance, and a rejected IBAN.
 * transferThenBalance relies on the account state changed by its first run still being there for
 * its second.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** ING (Selenium, signed in by the host) against the bank stand-in: balance, transfer, a wrong IBAN. */
class IngJobsTest extends StandInJobs {

	/**
	 * This overload sits beside the inherited run with its longer parameter list. Every job gets
	 * the same keys, and sync gets an empty iban.
	 */
	private List<?> run(String job, String iban) throws Exception {
		return run("ingdiba", "", job, "answers\n", "account", "DE89370400440532013000", "start", "https://banking.ing.de/app/obligo",
				"from", "01.10.2026", "to", "14.12.2026", "name", "Erika Müller", "amount", "12,34", "purpose", "Test", "iban", iban);
	}

	@Test
	void balance() throws Exception {
		List<?> rows = run("sync", "");
		assertEquals(1, rows.size());
		// Here sync returns only the header row: the balance twice, 0.0, and the period.
		assertEquals(List.of("ING", "DE89370400440532013000", 2345.67, 2345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
	}

	@Test
	void transferThenBalance() throws Exception {
		run("transfer", "DE27100777770209299700");
		// The transfer's first message carries the tag APP before its first colon.
		assertEquals("APP", ConsoleDialog.messages.get(0).split(":")[0]);
		// 2345.67 minus the transferred 12,34 gives 2333.33.
		assertEquals(2333.33, ((List<?>) run("sync", "").get(0)).get(2));
	}

	@Test
	void wrongIban() {
		// This IBAN differs from the valid one only in its check digits 00, which the standard
		// never allows, so the server rejects it.
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> run("transfer", "DE00100777770209299700"));
		assertEquals("Fehlermeldung des Servers: Die IBAN ist ungültig. Bitte prüfen Sie Ihre Eingabe.", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von ING-DiBa AG"));
	}
}
