package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.bank.Account;
import stubs.bank.BankStandIn;
import stubs.bank.Sites;
import stubs.host.ConsoleDialog;
import stubs.host.Example;

/** Base of the bank jobs tests: the bank stand-in in-process on a free port, on a copy of the sample account file, user.home in the test's folder. */
abstract class StandInJobs {

	protected Account account;
	protected BankStandIn standIn;
	protected int port;
	private String home;

	@BeforeEach
	void startStandIn(@TempDir Path dir) throws Exception {
		// A failed job leaves its report on the desktop under user.home: keep it in the test's folder.
		home = System.setProperty("user.home", dir.toString());
		File file = dir.resolve("konto.txt").toFile();
		Files.copy(new File("stubs/konto-beispiel.txt").toPath(), file.toPath());
		account = new Account(file);
		standIn = new BankStandIn(account, Sites.all(account));
		port = standIn.start(0);
	}

	@AfterEach
	void stopStandIn() throws Exception {
		System.setProperty("user.home", home);
		standIn.stop();
	}

	/** Runs one job as the example does, the dialog answered with the given lines; values as name, value pairs. */
	protected List<?> run(String institute, String suffix, String job, String answers, String... values) throws Exception {
		ConsoleDialog.setInput(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < values.length; i += 2) {
			map.put(values[i], values[i + 1]);
		}
		return Example.run(institute, suffix, job, map, port, standIn);
	}

	/** Each transaction row as "booking value amount type purpose", dates dd.MM.yyyy. */
	protected static List<String> rowSummary(List<?> rows) {
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
		List<String> summary = new ArrayList<String>();
		for (Object row : rows.subList(1, rows.size())) {
			List<?> r = (List<?>) row;
			summary.add(day.format(r.get(0)) + " " + day.format(r.get(1)) + " " + r.get(2) + " " + r.get(5) + " " + r.get(6));
		}
		return summary;
	}
}
