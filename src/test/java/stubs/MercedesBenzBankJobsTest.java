package stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.bank.Account;
import stubs.bank.BankStandIn;
import stubs.bank.Sites;
import stubs.host.ConsoleDialog;
import stubs.host.Example;

/** Mercedes-Benz Bank (HtmlUnit) against the bank stand-in: sync and a wrong PIN. */
class MercedesBenzBankJobsTest {

	private BankStandIn standIn;
	private int port;

	@BeforeEach
	void start(@TempDir Path dir) throws Exception {
		File file = dir.resolve("konto.txt").toFile();
		Files.copy(new File("stubs/konto-beispiel.txt").toPath(), file.toPath());
		Account account = new Account(file);
		standIn = new BankStandIn(account, Sites.all(account));
		port = standIn.start(0);
		ConsoleDialog.setInput(new ByteArrayInputStream("answers\n".getBytes()));
	}

	@AfterEach
	void stop() throws Exception {
		standIn.stop();
	}

	private List<?> sync(String password) throws Exception {
		return Example.run("mercedesbenzbank", "", "sync", Map.of("user", "max.mustermann", "password", password, "account", "0532013000",
				"from", "01.01.2020", "to", "14.12.2026"), port, standIn);
	}

	@Test
	void sync() throws Exception {
		List<?> rows = sync("Geheim123!");
		assertEquals(8, rows.size());
		assertEquals(2345.67, ((List<?>) rows.get(0)).get(2));
		List<?> first = (List<?>) rows.get(1), last = (List<?>) rows.get(7);
		assertEquals(-19.99, first.get(2));
		assertEquals("Abo Zeitschrift", first.get(6));
		assertEquals(-850.0, last.get(2));
		assertEquals("Miete Dezember 2026", last.get(6));
		assertEquals("Hausverwaltung Schmidt GmbH", last.get(9));
	}

	@Test
	void wrongPin() {
		InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> sync("Falsch"));
		assertTrue(error.getCause().getMessage().contains("Die Anmeldung ist fehlgeschlagen"), error.getCause().getMessage());
		assertTrue(ConsoleDialog.messages.get(0).startsWith("ERROR: Fehlermeldung von Mercedes-Benz Bank AG"));
	}
}
