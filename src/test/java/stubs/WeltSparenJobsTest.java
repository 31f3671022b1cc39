package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.bank.Account;
import stubs.bank.BankStandIn;
import stubs.bank.Sites;
import stubs.host.ConsoleDialog;
import stubs.host.Example;

/** WeltSparen (Selenium/Chromium) against the bank stand-in: sync with mTAN (a wrong one first) and a wrong password. */
class WeltSparenJobsTest {

	private BankStandIn standIn;
	private int port;

	@BeforeEach
	void start(@TempDir Path dir) throws Exception {
		File file = dir.resolve("konto.txt").toFile();
		Files.copy(new File("stubs/konto-beispiel.txt").toPath(), file.toPath());
		Account account = new Account(file);
		standIn = new BankStandIn(account, Sites.all(account));
		port = standIn.start(0);
		// The JVM keeps its first default SSL context: trust this stand-in's certificate for the version check.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(standIn.writeTrustStore(dir.resolve("trust.p12").toFile()), "standin".toCharArray()));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	@AfterEach
	void stop() throws Exception {
		standIn.stop();
	}

	private List<?> sync(String password, String answers) throws Exception {
		ConsoleDialog.setInput(new ByteArrayInputStream(answers.getBytes()));
		return Example.run("weltsparen", "", "sync", Map.of("user", "max.mustermann", "password", password, "account", "12345678",
				"from", "01.10.2026", "to", "14.12.2026"), port, standIn);
	}

	@Test
	void syncAfterWrongMtan() throws Exception {
		List<?> rows = sync("Geheim123!", "000000\n123456\n");
		assertTrue(ConsoleDialog.messages.contains("WARN: Fehlermeldung der WeltSparen - Raisin GmbH:\n\n\nDie eingegebene mobileTAN ist falsch."), ConsoleDialog.messages.toString());
		assertEquals(8, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		assertEquals(3345.67, ((List<?>) rows.get(0)).get(3));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(7);
		assertEquals(-19.99, first.get(2));
		assertEquals("Abo Zeitschrift", first.get(6));
		assertEquals(3120.45, ((List<?>) rows.get(6)).get(2));
		assertEquals("Gutschrift", ((List<?>) rows.get(6)).get(5));
		assertEquals(-850.0, last.get(2));
		assertEquals("Abbuchung", last.get(5));
		assertEquals("Miete Dezember 2026", last.get(6));
		assertEquals("DE02120300000000202051", last.get(7));
		assertEquals("Hausverwaltung Schmidt GmbH", last.get(9));
		assertEquals("0000202051", last.get(10));
	}

	@Test
	void wrongPassword() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch", ""));
		assertTrue(error.getCause().getMessage().contains("Passwort ist falsch"), error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von WeltSparen - Raisin GmbH"), ConsoleDialog.messages.toString());
	}
}
