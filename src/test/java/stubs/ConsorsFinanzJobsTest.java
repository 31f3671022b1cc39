/*
 * Runs the sign-in and sign-out job, which fetches no bookings. It checks the job's two status
 * lines, or, with a wrong password, the wrapped server error and the error dialog message. No
 * answers, account or period are given.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;

/** Consors Finanz (HtmlUnit, no WebPull) against the bank stand-in: sign in and out, and a wrong password. */
class ConsorsFinanzJobsTest extends StandInJobs {

	private List<?> sync(String password) throws Exception {
		return run("consorsfinanzbnpparibas", "", "sync", "", "user", "max.mustermann", "password", password);
	}

	@Test
	void signInAndOut() throws Exception {
		// The whole list must match, so the landing address reached after sign-in is part of the
		// check.
		assertEquals(List.of("Anmeldung erfolgreich, angemeldete Seite erreicht: https://olb.consorsfinanz.de/web/homebanking/home?p_p_lifecycle=1&p_p_id=login",
				"Abmeldung bestätigt"), sync("Geheim123!"));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch"));
		assertTrue(error.getCause().getMessage().endsWith("Ihre Zugangsdaten sind nicht korrekt. Bitte prüfen Sie Ihre Zugangsnummer und Ihr Passwort."), error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von Consors Finanz BNP Paribas S.A."));
	}
}
