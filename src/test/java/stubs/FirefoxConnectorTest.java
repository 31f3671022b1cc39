/*
 * Runs the connector's connect job through the shared job runner and checks the session line and
 * the version line it returns, then checks the error text when the driver binary is gone. The
 * driver is copied once for the whole class, and its absolute path is set as the system property,
 * so both tests use one path. missingDriver moves that copy aside for its run and puts it back
 * afterwards.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Firefox connector job against the geckodriver stand-in. The connector reads
 * "webdriver.gecko.driver" once, when its class loads, so the property is fixed here to a copy of
 * the stand-in before the first call, and the missing binary is that copy moved away.
 */
class FirefoxConnectorTest extends StandInJobs {

	/**
	 * Kept under target so the copy can be renamed without touching the file in stubs/.
	 */
	static File driver = new File("target/geckodriver-copy/geckodriver");

	@BeforeAll
	static void driverCopy() throws Exception {
		driver.getParentFile().mkdirs();
		// COPY_ATTRIBUTES carries the source's permissions over, the executable bit included, and
		// REPLACE_EXISTING lets a rerun overwrite an older copy.
		Files.copy(new File("stubs/geckodriver").toPath(), driver.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		System.setProperty("webdriver.gecko.driver", driver.getAbsolutePath());
	}

	@Test
	void connects() throws Exception {
		List<?> rows = run("firefox", "", "connect", "");
		// Row 0 must end in 36 characters of hex digits and dashes, which is the length of a
		// dashed UUID.
		assertTrue(rows.get(0).toString().matches("Session-ID: [0-9a-f-]{36}"), rows.toString());
		assertTrue(rows.get(1).toString().matches("Versionsprüfung OK: GeckoDriver 0\\.36\\.0, firefox ver\\. \\d+"), rows.toString());
	}

	@Test
	void missingDriver() throws Exception {
		File away = new File(driver.getPath() + ".weg");
		// renameTo returns false instead of throwing, so this assert stops the test while the
		// driver is still in place.
		assertTrue(driver.renameTo(away));
		try {
			Exception error = assertThrows(Exception.class, () -> run("firefox", "", "connect", ""));
			assertEquals("Pfad zur GeckoDriver-Binary scheint nicht korrekt. (Existiert nicht) Bitte überprüfen Sie diesen.", error.getMessage());
		} finally {
			// Puts the driver back even when the assertion fails, so a later connects run in the
			// same JVM still finds it.
			away.renameTo(driver);
		}
	}
}
