/*
 * Runs the HtmlUnit error check on a page served by MockWebConnection, so no network is used.
 * check fixes the status "200", the bank name and the exclusion "Wartung", and varies only the
 * XPath list.
 */
package de.lannelor.finance.websync.utils.webdrivertools;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;
import stubs.host.ConsoleLogger;

/** The HtmlUnit banks' error check: the first real hit is the bank's message, an exclusion text is none. */
class HTMLUnitUtilsTest {

	private static String check(HtmlPage page, String... xpaths) throws Exception {
		return HTMLUnitUtils.checkHTMLUnitWebClientResponse("200", page, "", "Bank", "", xpaths, new String[] { "Wartung" }, ConsoleLogger.class, ConsoleDialog.class);
	}

	@Test
	void errorMessages() throws Exception {
		try (WebClient client = new WebClient()) {
			MockWebConnection connection = new MockWebConnection();
			connection.setDefaultResponse("<html><body><div class='alert'>PIN falsch</div><p class='hinweis'>Wartung am Sonntag</p></body></html>");
			client.setWebConnection(connection);
			HtmlPage page = client.getPage("http://bank.test/");
			Exception error = assertThrows(Exception.class, () -> check(page, "//div[@class='alert']", "//p[@class='error']"));
			// The alert div is the first XPath with a hit, and its text is expected behind the
			// prefix Fehlermeldung des Servers.
			assertEquals("Fehlermeldung des Servers: PIN falsch", error.getMessage());
			// The only hit here contains the exclusion text Wartung, and the error XPath matches
			// nothing, so no exception is expected.
			assertDoesNotThrow(() -> check(page, "//p[@class='hinweis']", "//p[@class='error']"));
		}
	}
}
