package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.finance.websync.connector.ChromeDriverWebClientInit;
import de.lannelor.finance.websync.institute.bankofscotland.InstitutOptions;
import de.lannelor.finance.websync.institute.bankofscotland.WebAuth;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;

import stubs.host.ConsoleDialog;
import stubs.host.ConsoleLogger;
import stubs.host.ConsoleMonitor;
import stubs.host.Example;

/** Bank of Scotland (Selenium) against the bank stand-in: sync with mTAN, a wrong password, the security question. */
class BankOfScotlandJobsTest extends StandInJobs {

	private List<?> sync(String password) throws Exception {
		return run("bankofscotland", "", "sync", "123456\n", "user", "max.mustermann", "password", password, "account", "0532013000",
				"from", "01.10.2026", "to", "14.12.2026");
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!");
		assertEquals(7, rows.size());
		assertEquals(List.of("BankOfScotland", "0532013000", 2345.67, 2345.67, 0.0, "01.10.2026", "14.12.2026"), rows.get(0));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(6);
		assertEquals(150.0, first.get(2));
		assertEquals("Gutschrift", first.get(5));
		assertEquals("Rückzahlung Urlaub", first.get(6));
		assertEquals(-850.0, last.get(2));
		assertEquals("Überweisung", last.get(5));
		assertEquals("Miete Dezember 2026", last.get(6));
		assertTrue(ConsoleDialog.messages.get(0).startsWith("TAN mobileTAN"));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch123"));
		assertEquals("Fehlermeldung des Servers: Benutzername oder Passwort sind nicht korrekt. Bitte versuchen Sie es erneut.", error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von Bank of Scotland"));
	}

	/** The security question as the host calls it: read the question, send the answer, read the session id. */
	private String question(String answer) throws Exception {
		standIn.useForJvm(port);
		Example.machinePaths();
		WebDriver driver = ChromeDriverWebClientInit.connConfig(true, true, true, ConsoleLogger.class, ConsoleMonitor.class, false, "127.0.0.1", port, "127.0.0.1", port,
				false, null, null, true);
		try {
			driver.get(InstitutOptions.ACCESS_URL);
			assertEquals("Wie lautet der Geburtsname Ihrer Mutter?", WebAuth.loginQuestionGetWithSelenium(driver, ConsoleLogger.class, ConsoleMonitor.class, ConsoleDialog.class));
			WebAuth.loginQuestionSetWithSelenium(answer, driver, ConsoleLogger.class, ConsoleMonitor.class, ConsoleDialog.class);
			return WebAuth.loginSessionID(driver, ConsoleLogger.class, ConsoleMonitor.class, ConsoleDialog.class);
		} finally {
			SeleniumUtils.quitBrowserDriver(driver, ConsoleLogger.class);
		}
	}

	@Test
	void securityQuestion() throws Exception {
		assertTrue(question(account.get("answer")).matches("BOS[0-9A-F]+"));
	}

	@Test
	void wrongAnswer() {
		Exception error = assertThrows(Exception.class, () -> question("Falsch"));
		assertEquals("Fehlermeldung des Servers: Die Antwort auf die Sicherheitsfrage ist nicht korrekt.", error.getMessage());
	}
}
