package stubs.host;

import com.browserup.bup.BrowserUpProxy;

import de.lannelor.finance.websync.connector.BrowserUpProxyInit;
import de.lannelor.finance.websync.connector.ChromeDriverWebClientInit;
import de.lannelor.finance.websync.connector.GeckoDriverWebClientInit;
import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.check.FirefoxVersion;
import de.lannelor.finance.websync.utils.webdrivertools.GeckoDriverUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

import stubs.bank.Account;
import stubs.bank.BankStandIn;
import stubs.bank.Sites;

/**
 * The start: plays the host program's part for one job against the bank stand-in. It starts the
 * stand-in, creates the browser through the project's own connector (or the WebClient as the
 * host does), calls the bank's entry
 * points in the host's order (sign in, fetch or transfer, sign out), prints what they return and
 * stops the browser.
 *
 * Example institut[ Suffix] sync|transfer|demo|question|codec|codecHtmlUnit kontodatei [name=wert ...]
 * Suffix Api: ApiPull.getTransData ohne Anmeldung (z. B. paypal Api sync).
 * Ohne WebPull/ApiPull: sync meldet nur die An- und Abmeldung (z. B. consorsfinanzbnpparibas sync).
 * firefox connect kontodatei: nur der Firefox-Connector (geckodriver-Stand-in), gibt Session-ID und Versionsprüfung aus.
 * versionen check kontodatei java=17.0.0 selenium=4.0.0 …: die Versionsprüfungen (utils/check) mit je ihrer Mindestversion
 * (java, selenium, htmlunit, pdfbox, poi, browserupproxy, chromedriver, geckodriver, phantomjs), ein Ergebnis je Zeile.
 * question: Sicherheitsfrage (loginQuestionGet/SetWithSelenium, loginSessionID) auf InstitutOptions.ACCESS_URL bzw. start=, Antwort aus dem Dialog.
 * codec: nach der Anmeldung WebUtils.checkCodecSetCodec, gibt die Ausgabekodierung aus (z. B. paypal codec); codecHtmlUnit: checkCodecSetCodecHtmlUnit auf dem WebClient, ohne Anmeldung.
 * demo: WebDemoAccess.accessDemo… statt An- und Abmeldung, dann getTransData (z. B. volkswagenfinancialservices demo … sub=DEMOMODE).
 * Names: user, password, account, sub (Unterkonto, Bankart, BLZ, Optionen), from, to
 * (dd.MM.yyyy), name, iban, bic, amount, purpose, date, start (Startadresse ohne InstitutOptions.LOGIN_URL);
 * or any parameter name of an entry point.
 */
public class Example {

	private static final String[][] NAMES = { { "login", "user" }, { "user", "user" }, { "password", "password" }, { "pin", "password" },
			{ "fromdate", "from" }, { "startdate", "from" }, { "todate", "to" }, { "enddate", "to" }, { "gegenkontoname", "name" },
			{ "gegenkontoiban", "iban" }, { "gegenkontobic", "bic" }, { "betrag", "amount" }, { "verwendungszweck", "purpose" },
			{ "termin", "date" }, { "unterkonto", "sub" }, { "bankart", "sub" }, { "blz", "sub" }, { "optionaloptions", "sub" },
			{ "konto", "account" }, { "account", "account" }, { "iban", "account" }, { "creditcard", "account" }, { "kunden", "account" } };

	private static final String JOBS = "sync|transfer|demo|question|codec|codecHtmlUnit|connect|check";

	public static void main(String[] args) throws Exception {
		int at = args.length > 1 && !args[1].matches(JOBS) ? 2 : 1;
		if (args.length < at + 2) {
			System.err.println("Aufruf: Example institut[ Suffix] " + JOBS + " kontodatei [name=wert ...]");
			System.exit(2);
		}
		Map<String, String> values = new HashMap<String, String>();
		for (int i = at + 2; i < args.length; i++) {
			values.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		Account account = new Account(new File(args[at + 1]));
		BankStandIn standIn = new BankStandIn(account, Sites.all(account));
		int port = standIn.start(Integer.getInteger("stub.port", 0));
		try {
			List<?> result = run(args[0], at == 2 ? args[1] : "", args[at], values, port, standIn);
			print(result);
		} catch (Exception error) {
			Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
			System.out.println("Fehler: " + cause.getMessage());
			System.exit(1);
		} finally {
			standIn.stop();
		}
		System.exit(0);
	}

	/** Prints the header, then one transaction a line. */
	public static void print(List<?> result) {
		if (result == null) {
			return;
		}
		for (Object row : result) {
			System.out.println(row instanceof List ? String.join(" | ", ((List<?>) row).stream()
					.map(value -> value instanceof Date ? new SimpleDateFormat("dd.MM.yyyy").format(value) : String.valueOf(value)).toArray(String[]::new)) : String.valueOf(row));
		}
	}

	/** Sets the connector's system properties to this machine's paths (before the connector loads). */
	public static void machinePaths() {
		File work = new File(System.getProperty("java.io.tmpdir"), "websync-example");
		work.mkdirs();
		System.setProperty("chromedriver.binary.path", System.getProperty("chromedriver.binary.path", "/usr/bin/chromedriver"));
		System.setProperty("chromium.binary.path", System.getProperty("chromium.binary.path", "/usr/bin/chromium"));
		System.setProperty("chromedriver.logfile.path", new File(work, "chromedriver.log").getPath());
		System.setProperty("chromium.root.path", new File(work, "chromium").getPath());
		System.setProperty("selenium.downloads.path", new File(work, "downloads").getPath());
		System.setProperty("webdriver.gecko.driver", System.getProperty("webdriver.gecko.driver", new File("stubs/geckodriver").getAbsolutePath()));
		System.setProperty("geckodriver.logfile.path", new File(work, "geckodriver.log").getPath());
		System.setProperty("firefox.root.path", new File(work, "firefox").getPath());
		System.setProperty("firefox.binary.path", System.getProperty("firefox.binary.path", "/usr/bin/firefox-esr"));
		System.setProperty("phantomjs.binary.path", System.getProperty("phantomjs.binary.path", new File("stubs/phantomjs").getAbsolutePath()));
	}

	/** Runs one job the way the host does and returns what the fetch returned (null for a transfer). */
	public static List<?> run(String institute, String suffix, String job, Map<String, String> values, int port, BankStandIn standIn) throws Exception {
		standIn.useForJvm(port);
		machinePaths();
		if (job.equals("check")) {
			// The host's version checks, each named on the command line with its minimum; one result a line.
			List<String> rows = new ArrayList<String>();
			for (String check : new String[] { "Java", "Selenium", "HTMLUnit", "PDFBox", "POI", "BrowserUpProxy", "ChromeDriver", "GeckoDriver", "PhantomJS" }) {
				String min = values.get(check.toLowerCase());
				if (min != null) {
					try {
						Class.forName("de.lannelor.finance.websync.utils.check." + check + "Version").getMethod(check.equals("PhantomJS") ? "Check" : "check", String.class, Class.class, Class.class)
								.invoke(null, min, ConsoleLogger.class, ConsoleMonitor.class);
						rows.add(check + " " + min + ": OK");
					} catch (InvocationTargetException failed) {
						rows.add(check + " " + min + ": " + failed.getCause().getMessage());
					}
				}
			}
			return rows;
		}
		if (institute.equals("firefox")) {
			// Firefox through the project's connector, then the host's version check; returns the session id and the check's result.
			RemoteWebDriver driver = (RemoteWebDriver) GeckoDriverWebClientInit.connConfig(true, true, true, ConsoleLogger.class, ConsoleMonitor.class, false, "127.0.0.1", port,
					"127.0.0.1", port, false, null, null, true);
			try {
				FirefoxVersion.checkAndSet(driver, ConsoleLogger.class, ConsoleMonitor.class);
				return List.of("Session-ID: " + driver.getSessionId(), "Versionsprüfung OK: GeckoDriver " + GeckoDriverUtils.getGeckoDriverVersion(ConsoleLogger.class, ConsoleMonitor.class)
						+ ", " + SeleniumUtils.getBrowserAndVersion(driver, ConsoleLogger.class));
			} finally {
				SeleniumUtils.quitBrowserDriver(driver, ConsoleLogger.class);
			}
		}
		String base = "de.lannelor.finance.websync.institute." + institute + ".";
		String tail = suffix.isEmpty() ? "" : "_" + suffix;
		boolean api = suffix.equals("Api");
		Map<Class<?>, Object> engines = new HashMap<Class<?>, Object>();
		Class<?> auth = api ? null : find(base + "WebAuth" + tail), pull = find(base + (api ? "ApiPull" : "WebPull" + tail));
		boolean htmlUnit = job.equals("codecHtmlUnit") || Arrays.stream((pull == null ? auth : pull).getMethods()).anyMatch(m -> Arrays.asList(m.getParameterTypes()).contains(WebClient.class));
		WebClient client = null;
		// The capture proxy for a pull that takes one, started as the host does (upstream: the stand-in); Chromium goes through it. BrowserUpProxyInit keeps one proxy a
		// JVM that cannot start again once stopped, so only the card sync (16-digit sub-account), whose HAR the pull reads, gets it.
		boolean capture = job.equals("sync") && pull != null && value("unterkonto", values).replaceAll("\\s", "").matches("\\d{16}")
				&& Arrays.stream(pull.getMethods()).anyMatch(m -> Arrays.asList(m.getParameterTypes()).contains(BrowserUpProxy.class));
		int browserPort = port;
		if (capture) {
			engines.put(BrowserUpProxy.class, BrowserUpProxyInit.connConfig(true, false, ConsoleLogger.class, ConsoleMonitor.class, false, "127.0.0.1", port, "127.0.0.1", port, false, null, null));
			browserPort = ((BrowserUpProxy) engines.get(BrowserUpProxy.class)).getPort();
		}
		if (htmlUnit) {
			// The host's WebClient: proxy at the stand-in, insecure SSL accepted, JavaScript on.
			client = new WebClient(BrowserVersion.CHROME, "127.0.0.1", port);
			client.getOptions().setUseInsecureSSL(true);
			client.getOptions().setThrowExceptionOnScriptError(false);
			client.getOptions().setCssEnabled(false);
			engines.put(WebClient.class, client);
		} else {
			engines.put(WebDriver.class, ChromeDriverWebClientInit.connConfig(true, true, true, ConsoleLogger.class, ConsoleMonitor.class, false, "127.0.0.1", browserPort,
					"127.0.0.1", browserPort, false, null, null, true));
		}
		try {
			if (job.equals("question")) {
				// Die Sicherheitsfrage wie der Host: Fragenseite öffnen (start= oder InstitutOptions.ACCESS_URL), Frage lesen, Antwort erfragen und setzen, Session-ID lesen.
				((WebDriver) engines.get(WebDriver.class)).get(values.containsKey("start") ? values.get("start") : (String) find(base + "InstitutOptions" + tail).getField("ACCESS_URL").get(null));
				String question = (String) call(auth, "loginQuestionGetWithSelenium", values, engines);
				if (question == null) {
					return null;
				}
				values.put("ResponseAnswer", ConsoleDialog.askSecCode("Sicherheitsfrage", question, null, null, null));
				call(auth, "loginQuestionSetWithSelenium", values, engines);
				return List.of("Sicherheitsfrage: " + question, "Session-ID: " + call(auth, "loginSessionID", values, engines));
			}
			if (job.equals("codecHtmlUnit")) {
				// Die Kodierungsprüfung auf dem WebClient des Hosts; die Sitzung des Stand-ins beginnt dort angemeldet.
				return List.of("Ausgabekodierung: " + call(find(base + "WebUtils"), "checkCodecSetCodecHtmlUnit", values, engines));
			}
			if (job.equals("demo")) {
				engines.put(WebDriver.class, call(find(base + "WebDemoAccess" + tail), "accessDemo.*", values, engines));
			} else if (auth != null) {
				Object signedIn = call(auth, htmlUnit ? "loginWithHTMLUnit" : "loginWithSelenium", values, engines);
				engines.put(htmlUnit ? HtmlPage.class : WebDriver.class, signedIn);
			} else if (!api) {
				// Signing in is the host's part here: the stand-in's session starts signed in.
				Class<?> options = find(base + "InstitutOptions" + tail);
				String start = options == null ? values.get("start") : (String) options.getField("LOGIN_URL").get(null);
				if (htmlUnit) {
					engines.put(HtmlPage.class, client.getPage(start));
				} else {
					((WebDriver) engines.get(WebDriver.class)).get(start);
				}
			}
			List<?> result = null;
			if (job.equals("transfer")) {
				call(find(base + "WebPush" + tail), "transfer", values, engines);
			} else if (job.equals("codec")) {
				result = List.of("Ausgabekodierung: " + call(find(base + "WebUtils"), "checkCodecSetCodec", values, engines));
			} else if (pull == null) {
				// No WebPull/ApiPull in the bank's code: the job ends at the signed-in page; the sign-out below throws unless confirmed.
				result = List.of("Anmeldung erfolgreich, angemeldete Seite erreicht: "
						+ (htmlUnit ? ((HtmlPage) engines.get(HtmlPage.class)).getUrl() : ((WebDriver) engines.get(WebDriver.class)).getCurrentUrl()), "Abmeldung bestätigt");
			} else {
				result = (List<?>) call(pull, "getTransData", values, engines);
			}
			if (auth != null && !job.equals("demo")) {
				call(auth, htmlUnit ? "logout(WithHTMLUnit)?" : "logoutWithSelenium", values, engines);
			}
			return result;
		} catch (Exception error) {
			// Wie der Host: was die Bank zuletzt zeigte, für den Fehlerbericht auf den Desktop legen (Screenshot bzw. Seitenarchiv), dann der Fehler.
			String name = institute + "-Fehler-" + System.currentTimeMillis();
			try {
				Class<?> options = find(base + "InstitutOptions" + (find(base + "InstitutOptions" + tail) == null ? "" : tail));
				String bank = options == null ? institute : (String) options.getField("LONG_NAME").get(null), logo = options == null ? null : (String) options.getField("LOGO_PATH").get(null);
				if (htmlUnit) {
					HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(client, new File(FileSysUtils.getUsersDesktop() + name, name + ".htm"), logo, bank, ConsoleLogger.class, ConsoleMonitor.class, ConsoleDialog.class);
				} else {
					SeleniumUtils.takeErrorScreenshotOnDesktop((WebDriver) engines.get(WebDriver.class), ConsoleLogger.class, ConsoleMonitor.class, ConsoleDialog.class, logo, bank, name + ".png");
				}
			} catch (Exception failed) {
				error.addSuppressed(failed);
			}
			throw error;
		} finally {
			if (htmlUnit) {
				client.close();
			} else {
				SeleniumUtils.quitBrowserDriver((WebDriver) engines.get(WebDriver.class), ConsoleLogger.class);
			}
			if (capture) {
				((BrowserUpProxy) engines.get(BrowserUpProxy.class)).stop();
			}
		}
	}

	private static Class<?> find(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException missing) {
			return null;
		}
	}

	/** Calls a static entry point, filling each parameter by its type or name. */
	static Object call(Class<?> type, String name, Map<String, String> values, Map<Class<?>, Object> engines) throws Exception {
		for (Method method : type.getMethods()) {
			if (!method.getName().matches(name)) {
				continue;
			}
			List<Object> args = new ArrayList<Object>();
			Class<?>[] hostClasses = { ConsoleLogger.class, ConsoleMonitor.class, ConsoleDialog.class };
			int hostClass = 0;
			for (Parameter parameter : method.getParameters()) {
				if (parameter.getType() == Class.class) {
					args.add(hostClasses[hostClass++]);
				} else if (parameter.getType() == String.class) {
					args.add(value(parameter.getName(), values));
				} else {
					args.add(engines.get(parameter.getType()));
				}
			}
			return method.invoke(null, args.toArray());
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	static String value(String parameter, Map<String, String> values) {
		String name = parameter.toLowerCase();
		for (String[] pair : NAMES) {
			if (name.contains(pair[0])) {
				if (values.containsKey(pair[1])) {
					return values.get(pair[1]);
				}
				break;
			}
		}
		LocalDate today = LocalDate.now();
		return values.containsKey(parameter) ? values.get(parameter)
				: name.matches(".*(fromdate|startdate).*") ? today.minusDays(90).format(Account.DE) : name.matches(".*(todate|enddate).*") ? today.format(Account.DE) : "";
	}
}
