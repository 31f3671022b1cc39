/*
 * Runs the versionen check job, passing each component's required minimum version as a value pair,
 * and compares the returned rows. Each row reads "Name version: result", in a fixed order, one per
 * pair passed. A minimum above the installed version yields a message naming the installed one.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;


/**
 * The host's component version checks (utils/check) as the example's check job: installed chromedriver, geckodriver and
 * phantomjs stand-ins.
 */
class VersionChecksTest extends StandInJobs {

	@Test
	void allPass() throws Exception {
		// Every minimum here is low enough for the installed components, so each row ends in OK.
		List<?> rows = run("versionen", "", "check", "", "java", "17.0.0", "selenium", "4.0.0", "htmlunit", "4.0", "pdfbox", "2.0.0", "poi", "5.0.0", "browserupproxy", "2.1.0",
				"chromedriver", "100.0", "geckodriver", "0.30.0", "phantomjs", "2.1.0");
		assertEquals(List.of("Java 17.0.0: OK", "Selenium 4.0.0: OK", "HTMLUnit 4.0: OK", "PDFBox 2.0.0: OK", "POI 5.0.0: OK", "BrowserUpProxy 2.1.0: OK", "ChromeDriver 100.0: OK",
				"GeckoDriver 0.30.0: OK", "PhantomJS 2.1.0: OK"), rows);
	}

	@Test
	void tooOld() throws Exception {
		// Only two pairs, so two rows; both minimums lie above what is installed.
		List<?> rows = run("versionen", "", "check", "", "selenium", "99.0.0", "chromedriver", "999.0");
		// startsWith, since the message ends with the installed version, which depends on the
		// setup.
		assertTrue(rows.get(0).toString().startsWith("Selenium 99.0.0: Fehler: Selenium-Version zu niedrig. Mindestens Version 99.0.0 wird benötigt. (Ihre Version ist 4."), rows.toString());
		assertTrue(rows.get(1).toString().startsWith("ChromeDriver 999.0: ChromeDriver-Version zu niedrig. Mindestens Version 999.0 wird benötigt. (Ihre Version ist "), rows.toString());
	}
}
