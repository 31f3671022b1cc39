/*
 * Makes two jobs fail on a wrong login and checks the report the host leaves on the desktop. A
 * Selenium job leaves a PNG screenshot, and an HtmlUnit job leaves a zip holding the page as .htm.
 * reportOnDesktop finds the one report file by its ending and ties it to the notification message
 * that names it.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import de.lannelor.finance.websync.utils.FileSysUtils;
import stubs.host.ConsoleDialog;

/** The host's error reports of a failed job, on the desktop of a temporary user.home: a screenshot (Selenium) and a page archive (HtmlUnit). */
class ErrorReportsTest extends StandInJobs {

	private File reportOnDesktop(String ending) {
		// listFiles returns null when the desktop folder is missing. That counts as zero, so the
		// assert fails with the folder path instead of a NullPointerException.
		File[] files = new File(FileSysUtils.getUsersDesktop()).listFiles((folder, name) -> name.endsWith(ending));
		assertEquals(1, files == null ? 0 : files.length, FileSysUtils.getUsersDesktop());
		assertTrue(ConsoleDialog.messages.stream().anyMatch(m -> m.startsWith("NOTIFY-ERROR: Vom folgenden Fehler des ") && m.contains(files[0].getName())), ConsoleDialog.messages.toString());
		return files[0];
	}

	@Test
	void n26WrongPasswordScreenshot() throws Exception {
		assertThrows(InvocationTargetException.class, () -> run("n26", "", "sync", "123456\n", "user", "max.mustermann", "password", "Falsch123", "from", "01.10.2026", "to", "14.12.2026"));
		File shot = reportOnDesktop(".png");
		assertEquals("\u0089PNG", new String(Arrays.copyOf(Files.readAllBytes(shot.toPath()), 4), StandardCharsets.ISO_8859_1));
		assertTrue(ConsoleDialog.messages.contains("NOTIFY-ERROR: Vom folgenden Fehler des N26 Bank GmbH-Sync wurde ein Screenshot auf dem Desktop abgelegt!\n\nDatei:\n"
				+ shot.getName() + "\n(Pfad: " + FileSysUtils.getUsersDesktop() + ")\n\n\n(Dieses Verhalten kann in den Synchronisierungsoptionen des Kontos deaktiviert werden)"));
	}

	@Test
	void mercedesBenzBankWrongPinArchive() throws Exception {
		assertThrows(InvocationTargetException.class, () -> run("mercedesbenzbank", "", "sync", "", "user", "max.mustermann", "password", "Falsch", "account", "0532013000",
				"from", "01.01.2020", "to", "14.12.2026"));
		File archive = reportOnDesktop(".zip");
		try (ZipFile zip = new ZipFile(archive)) {
			// The page entry has the archive's base name, with .htm in place of .zip, and is read
			// as UTF-8.
			String page = new String(zip.getInputStream(zip.getEntry(archive.getName().replace(".zip", ".htm"))).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page.contains("Die Anmeldung ist fehlgeschlagen"), page);
		}
	}
}
