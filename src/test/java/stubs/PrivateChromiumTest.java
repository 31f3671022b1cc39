/*
 * Installs a private Chromium through ChromeDriverUtils before each test and deletes the install
 * folder after it. Each test then calls the connector's own steps in turn: getChromiumBrowser in
 * setup, then secuityCheckOfBrowser, then a ChromeDriver started on the installed binary. The
 * browser reaches the BankStandIn through its port as a proxy. The log assertions read only what
 * the helper log captures from System.err.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.finance.websync.utils.webdrivertools.ChromeDriverUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.openqa.selenium.By;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

import stubs.host.ConsoleLogger;
import stubs.host.ConsoleMonitor;
import stubs.host.Example;

/**
 * The Chrome connector's private Chromium install against the download and checksum stand-ins (ChromiumSite). The
 * connector reads "selenium.forceuse.alternatebrowser" and its paths once, when its class loads, and other tests in
 * this JVM load it first without it: so the install, the checksum check and the start on the installed binary are
 * called here in the connector's order (ChromeDriverUtils.getChromiumBrowser, secuityCheckOfBrowser, ChromeDriver).
 */
class PrivateChromiumTest extends StandInJobs {

	/**
	 * Set from chromium.root.path in install and removed whole in remove.
	 */
	private File root;

	@BeforeEach
	void install() throws Throwable {
		// Runs before the install, so whatever useForJvm sets for this JVM is in place when
		// getChromiumBrowser downloads.
		standIn.useForJvm(port);
		Example.machinePaths();
		// If chromium.root.path is unset, new File(null) throws NullPointerException and setup
		// fails before any download.
		root = new File(System.getProperty("chromium.root.path"));
		String log = log(() -> ChromeDriverUtils.getChromiumBrowser(ConsoleLogger.class, ConsoleMonitor.class));
		// Both messages must appear: the download finished and the unpacked browser was accepted;
		// the whole log is the failure message.
		assertTrue(log.contains("Download erfolgreich, beginne entpacken") && log.contains("OK. Chrome/Chromium erfolgreich bezogen"), log);
	}

	@AfterEach
	void remove() throws Exception {
		// deleteDirectory returns quietly when the folder is absent, so the next test always
		// downloads afresh.
		FileUtils.deleteDirectory(root);
	}

	/** Runs a step and returns what it logged (still printed). */
	private static String log(Executable step) throws Throwable {
		// System.err is swapped for a buffer with autoflush, so everything the step prints lands
		// in log before it is read.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			step.execute();
		} finally {
			// Restored in finally, so a throwing step still gives back the real stream and
			// reprints what it logged before the exception propagates.
			System.setErr(err);
			err.print(log.toString(StandardCharsets.UTF_8));
		}
		return log.toString(StandardCharsets.UTF_8);
	}

	@Test
	void installJob() throws Throwable {
		// The unpacked archive's layout under root; the binary must be executable, not just
		// present.
		File chrome = new File(root, "chrome-linux64/chrome");
		assertTrue(chrome.canExecute() && new File(root, "chrome-linux64/resources.pak").isFile());
		String log = log(() -> ChromeDriverUtils.secuityCheckOfBrowser(ConsoleLogger.class, ConsoleMonitor.class));
		assertTrue(log.contains("OK. Ergebnis der Berechnung: ") && !log.contains("nicht bestanden"), log);
		ChromeOptions options = new ChromeOptions().setBinary(chrome).addArguments("--headless=new", "--no-sandbox", "--proxy-server=127.0.0.1:" + port);
		// Accepts whatever certificate the proxy presents for the https page.
		options.setAcceptInsecureCerts(true);
		// The driver executable comes from chromedriver.binary.path, not from a lookup on the
		// system.
		ChromeDriver driver = new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(new File(System.getProperty("chromedriver.binary.path"))).build(), options);
		try {
			driver.get("https://app.n26.com/login");
			// Exactly one field named username shows the login page was served.
			assertEquals(1, driver.findElements(By.name("username")).size());
			// The browser version reported by the session must equal what getChromeDriverVersion
			// returns.
			assertEquals(ChromeDriverUtils.getChromeDriverVersion(ConsoleLogger.class, ConsoleMonitor.class), driver.getCapabilities().getBrowserVersion());
		} finally {
			// quit in finally stops the browser and driver service even when an assertion fails.
			driver.quit();
		}
	}

	@Test
	void checksumMismatchReinstalls() throws Throwable {
		// Changes the stored browserchecksum in the shared account values; the log must then show
		// the failed check and a second successful fetch.
		account.values.put("browserchecksum", "00000000000000000000000000000000");
		String log = log(() -> ChromeDriverUtils.secuityCheckOfBrowser(ConsoleLogger.class, ConsoleMonitor.class));
		assertTrue(log.contains("Browser hat Prüfsummen-Test nicht bestanden! Wird daher nun neu geladen") && log.contains("OK. Chrome/Chromium erfolgreich bezogen"), log);
		assertTrue(new File(root, "chrome-linux64/chrome").canExecute());
	}
}
