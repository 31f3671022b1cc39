/*
 * Runs the sync for a savings sub-account and for a card sub-account, checks the sign-in and
 * sign-out lines of the old-site variant, and checks a wrong password. row picks chosen fields of
 * one row and formats the first two as dates, so each check becomes one list comparison. The TAN
 * answer line is the same for every sync.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Postbank (Selenium: mobileTAN, savings CSV, card; HtmlUnit: old-site sign-in) against the bank stand-in, and a wrong password. */
class PostbankJobsTest extends StandInJobs {

	/**
	 * Formats the date fields 0 and 1 for row; every test in the class shares it.
	 */
	private static final SimpleDateFormat DE = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * sub chooses the sub-account: a name for the savings account, a card number for the card.
	 */
	private List<?> sync(String sub, String password) throws Exception {
		return run("postbanktask", "", "sync", "123456\n", "user", "max.mustermann", "password", password, "account", "0532013000", "sub", sub,
				"from", "01.10.2026", "to", "14.12.2026");
	}

	/**
	 * fields are indices into row i. An index below 2 must hold a date, and any other index is
	 * returned as it is. For example, row(rows, 7, 0, 2) gives the booking date as text and the
	 * amount.
	 */
	private static List<?> row(List<?> rows, int i, int... fields) {
		List<?> row = (List<?>) rows.get(i);
		return java.util.Arrays.stream(fields).mapToObj(f -> f < 2 ? DE.format(row.get(f)) : row.get(f)).toList();
	}

	@Test
	void savingsSync() throws Exception {
		List<?> rows = sync("Spar", "Geheim123!");
		assertEquals(List.of("Postbank", "0532013000", 2345.67, 2345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		assertEquals(8, rows.size());
		// Row 2 is checked across eleven fields, including running balance, IBAN, BIC, name,
		// account number and bank code.
		assertEquals(List.of("15.10.2026", "16.10.2026", 150.0, 1013.71, "Gutschrift", "Rückzahlung Urlaub", "DE27100777770209299700", "NORSDE51XXX", "Erika Musterfrau",
				"0209299700", "10077777"), row(rows, 2, 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11));
		// Field 3 of the last savings booking equals the header balance.
		assertEquals(List.of("02.12.2026", -850.0, 2345.67, "Lastschrift", "Miete Dezember 2026"), row(rows, 7, 0, 2, 3, 5, 6));
	}

	@Test
	void cardSync() throws Exception {
		// The card sub-account is chosen by its number.
		List<?> rows = sync("4111111111111111", "Geheim123!");
		assertEquals(List.of("Postbank", "0532013000", 2345.67, 3345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		// The scraper stops after the first row older than the from-date, that row included.
		assertEquals(8, rows.size());
		// Row 1 is the booking before the from-date, the one on which the scraper stopped.
		assertEquals(List.of("01.08.2026", -19.99), row(rows, 1, 0, 2));
		// Card rows join counterpart and purpose with " / " in field 6.
		assertEquals(List.of("15.10.2026", "16.10.2026", 150.0, "Gutschrift / Einzahlung", "Erika Musterfrau / Rückzahlung Urlaub"), row(rows, 2, 0, 1, 2, 5, 6));
		assertEquals(List.of("02.12.2026", -850.0, "Abrechnung", "Hausverwaltung Schmidt GmbH / Miete Dezember 2026"), row(rows, 7, 0, 2, 5, 6));
	}

	@Test
	void oldSiteSignIn() throws Exception {
		// The oldSite variant returns two status lines instead of booking rows.
		assertEquals(List.of("Anmeldung erfolgreich, angemeldete Seite erreicht: https://banking.postbank.de/rai/banking", "Abmeldung bestätigt"),
				run("postbanktask", "oldSite", "sync", "", "user", "max.mustermann", "password", "Geheim123!"));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Spar", "Falsch"));
		// Only the cause message is checked here.
		assertEquals("Fehlermeldung des Servers: Die Postbank ID oder das Passwort ist nicht korrekt. Bitte prüfen Sie Ihre Eingaben.", error.getCause().getMessage());
	}
}
