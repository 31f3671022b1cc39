/*
 * Tests two HTMLUnitUtils helpers against pages served by HtmlUnit's MockWebConnection, so no
 * network is used. Each test opens its own WebClient in try-with-resources and installs a mock
 * connection whose default response answers any URL. It then loads a page and hands the page or
 * the client to the helper.
 */
package de.lannelor.finance.websync.utils.webdrivertools;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.Test;

import stubs.host.ConsoleDialog;
import stubs.host.ConsoleLogger;

/** The HtmlUnit banks' error check: the first real hit is the bank's message, an exclusion text is none; the saved read-only copy of a page keeps its currency signs and markup. */
class HTMLUnitUtilsTest {

	private static String check(HtmlPage page, String... xpaths) throws Exception {
		// The single exclusion text "Wartung" is what lets the hint paragraph "Wartung am Sonntag"
		// in errorMessages pass without an error.
		return HTMLUnitUtils.checkHTMLUnitWebClientResponse("200", page, "", "Bank", "", xpaths, new String[] { "Wartung" }, ConsoleLogger.class, ConsoleDialog.class);
	}

	@Test
	void errorMessages() throws Exception {
		try (WebClient client = new WebClient()) {
			MockWebConnection connection = new MockWebConnection();
			connection.setDefaultResponse("<html><body><div class='alert'>PIN falsch</div><p class='hinweis'>Wartung am Sonntag</p></body></html>");
			client.setWebConnection(connection);
			HtmlPage page = client.getPage("http://bank.test/");
			// The first XPath matches the alert div, so its text "PIN falsch" becomes the message,
			// with the prefix checked next. The second XPath matches nothing on this page.
			Exception error = assertThrows(Exception.class, () -> check(page, "//div[@class='alert']", "//p[@class='error']"));
			assertEquals("Fehlermeldung des Servers: PIN falsch", error.getMessage());
			// The only match here is the hint paragraph, whose text contains the exclusion
			// "Wartung", so no error is raised.
			assertDoesNotThrow(() -> check(page, "//p[@class='hinweis']", "//p[@class='error']"));
		}
	}

	@Test
	void savedCopyKeepsCurrencySignsAndMarkup() throws Exception {
		try (WebClient client = new WebClient()) {
			MockWebConnection connection = new MockWebConnection();
			// The body is served as UTF-8, with a meta charset, so the € and £ signs reach
			// HtmlUnit as those characters.
			connection.setDefaultResponse("<html><head><meta charset='UTF-8'></head><body><p>12,00 € <b>Saldo</b></p><p>Saldo <i>3,00</i> £</p></body></html>", "text/html", StandardCharsets.UTF_8);
			client.setWebConnection(connection);
			// The returned page is not kept, because the helper is given the client and reads its
			// current page.
			client.getPage("http://bank.test/");
			// The helper returns the saved file's path, which is read back as UTF-8.
			String copy = new String(Files.readAllBytes(new File(HTMLUnitUtils.saveCurrentPageAndBuildROScreenshot(client, ConsoleLogger.class)).toPath()), StandardCharsets.UTF_8);
			// The copy must hold the signs as the entities &euro; and &pound; and keep the b tag.
			// Passing the copy as the failure message prints the whole file when this fails.
			assertTrue(copy.contains("12,00 &euro;") && copy.contains("<b>") && copy.contains("&pound;"), copy);
		}
	}
}
