package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.finance.websync.connector.GeckoDriverWebClientInit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.bank.BankStandIn;
import stubs.host.Example;

/**
 * The Firefox connector's private Firefox install (FirefoxSite: download and checksum) with
 * "selenium.forceuse.alternatebrowser=true". The connector and GeckoDriverUtils read that and their paths once,
 * when their classes load, and other tests in this JVM load them first: so the job runs in a class loader of its
 * own for the library and the host stand-in, as at a host's start with these properties set.
 */
class PrivateFirefoxTest extends StandInJobs {

	private final File root = new File(System.getProperty("java.io.tmpdir"), "websync-example/firefox");
	private final File binary = new File(root, "firefox/firefox");
	private String log;

	@BeforeEach
	void force() throws Exception {
		FileUtils.deleteDirectory(root);
		System.setProperty("selenium.forceuse.alternatebrowser", "true");
		System.setProperty("firefox.binary.path", binary.getPath());
		System.setProperty("stub.log", "debug");
	}

	@AfterEach
	void unforce() throws Exception {
		System.clearProperty("selenium.forceuse.alternatebrowser");
		System.clearProperty("firefox.binary.path");
		System.clearProperty("stub.log");
		FileUtils.deleteDirectory(root);
	}

	/** The firefox connect job in a fresh class loader; keeps what it logged (still printed) in log. */
	private List<?> connect() throws Exception {
		URL[] urls = { GeckoDriverWebClientInit.class.getProtectionDomain().getCodeSource().getLocation(), Example.class.getProtectionDomain().getCodeSource().getLocation() };
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(new TeeOutputStream(err, out), true, StandardCharsets.UTF_8));
		try (URLClassLoader host = new URLClassLoader(urls, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : name.startsWith("de.lannelor.") || name.startsWith("stubs.host.") ? findClass(name) : super.loadClass(name, resolve);
				}
			}
		}) {
			return (List<?>) host.loadClass(Example.class.getName()).getMethod("run", String.class, String.class, String.class, Map.class, int.class, BankStandIn.class)
					.invoke(null, "firefox", "", "connect", Map.of(), port, standIn);
		} finally {
			System.setErr(err);
			log = out.toString(StandardCharsets.UTF_8);
		}
	}

	@Test
	void installJob() throws Exception {
		List<?> rows = connect();
		assertTrue(rows.get(0).toString().matches("Session-ID: [0-9a-f-]{36}"), rows.toString());
		assertTrue(rows.get(1).toString().matches("Versionsprüfung OK: GeckoDriver 0\\.36\\.0, firefox ver\\. \\d+"), rows.toString());
		assertTrue(log.contains("[GeckoDriverUtils] OK. Firefox erfolgreich bezogen") && log.matches("(?s).*OK\\. Ergebnis der Berechnung: [0-9A-F]{32} .*")
				&& log.contains("Setze Pfad zur alternativen Firefox-Binary: " + binary.getPath()) && !log.contains("nicht bestanden"), log);
		assertTrue(binary.canExecute() && new File(root, "firefox/libxul.so").isFile());
	}

	@Test
	void checksumMismatchReinstalls() throws Exception {
		account.values.put("browserchecksum", "00000000000000000000000000000000");
		List<?> rows = connect();
		assertTrue(rows.get(0).toString().matches("Session-ID: [0-9a-f-]{36}"), rows.toString());
		assertTrue(log.contains("Browser hat Prüfsummen-Test nicht bestanden! Wird daher nun neu geladen ..."), log);
		assertEquals(2, StringUtils.countMatches(log, "[GeckoDriverUtils] OK. Firefox erfolgreich bezogen"), log);
		assertTrue(binary.canExecute());
	}
}
