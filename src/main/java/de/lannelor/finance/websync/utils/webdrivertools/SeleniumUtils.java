package de.lannelor.finance.websync.utils.webdrivertools;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StringCharUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Hilfsfunktionen rund um die Selenium-WebDriver-Instanz
 */
public class SeleniumUtils {

	private static final String LogIdent = "[SeleniumUtils] ";

	protected static String[] xpathSearchString = {};
	protected static String[] xpathSearchStringExclusion = {};

	/**
	 * Liefert Name und Version des verwendeten Browsers und berücksichtigt dabei
	 * insbesondere den alten Internet-Explorer
	 * 
	 * @param browserDriver: aktuelle WebDriver-Instanz
	 * @param externalLogger: Logger-Verbindung zur aufrufenden Anwendung
	 * @return
	 * @throws Exception
	 */
	public static String getBrowserAndVersion(RemoteWebDriver browserDriver, Class<?> externalLogger) throws Exception {
		// Every logger call below passes the Method object as the receiver. Reflection ignores the
		// receiver only for static methods, so the logger class must offer static
		// info/debug/error/trace(String) methods. If any of them is missing, getMethod throws
		// NoSuchMethodException before any browser work is done.
		Method LogInfo = externalLogger.getMethod("info", String.class);
		String browser_version = null;

		// get some info of the used Browser
		Capabilities cap = browserDriver.getCapabilities();
		String browsername = cap.getBrowserName();
		if ("internet explorer".equalsIgnoreCase(browsername)) {
			String uAgent = (String) ((JavascriptExecutor) browserDriver).executeScript("return navigator.userAgent;");
			LogInfo.invoke(LogInfo, LogIdent + "RAW uAgent: " + uAgent);
			if (uAgent.contains("MSIE") && uAgent.contains("Windows")) {
				// Takes the text between "MSIE " and the "; " before "Windows". For example,
				// "...MSIE 10.0; Windows NT..." yields "10.0". "MSIE" must come before "Windows".
				browser_version = uAgent.substring(uAgent.indexOf("MSIE") + 5, uAgent.indexOf("Windows") - 2);
			} else if (uAgent.contains("Trident/7.0")) {
				browser_version = "11.0";
			} else {
				browser_version = "0.0";
			}
		} else {
			browser_version = cap.getBrowserVersion();
		}
		// Keeps only the major version, for example "11.0" gives "11". A version without a dot
		// makes substring throw StringIndexOutOfBoundsException.
		String browserversion = browser_version.substring(0, browser_version.indexOf("."));

		LogInfo.invoke(LogInfo, LogIdent + "return formated Name+Version: " + browsername + " ver. " + browserversion);
		return browsername + " ver. " + browserversion;
	}

	/**
	 * Ermittelt die Version des verwendeten Browsers und berücksichtigt dabei
	 * insbesondere den alten Internet-Explorer
	 * 
	 * @param browserDriver: aktuelle WebDriver-Instanz
	 * @param ExternalLogger: Logger-Verbindung zur aufrufenden Anwendung
	 * @return
	 * @throws Exception
	 */
	public static String getBrowserVersion(RemoteWebDriver browserDriver, Class<?> ExternalLogger) throws Exception {
		Method LogInfo = ExternalLogger.getMethod("info", String.class);
		String browser_version = null;

		// get the Browsername
		Capabilities cap = browserDriver.getCapabilities();
		String browsername = cap.getBrowserName();
		LogInfo.invoke(LogInfo, LogIdent + "Browsername: " + browsername);

		// get version of Browser
		if ("internet explorer".equalsIgnoreCase(browsername)) {
			String uAgent = (String) ((JavascriptExecutor) browserDriver).executeScript("return navigator.userAgent;");
			LogInfo.invoke(LogInfo, LogIdent + "RAW uAgent: " + uAgent);
			if (uAgent.contains("MSIE") && uAgent.contains("Windows")) {
				browser_version = uAgent.substring(uAgent.indexOf("MSIE") + 5, uAgent.indexOf("Windows") - 2);
			} else if (uAgent.contains("Trident/7.0")) {
				browser_version = "11.0";
			} else {
				browser_version = "0.0";
			}
		} else {
			// Unlike getBrowserAndVersion, the full version string is returned unshortened.
			browser_version = cap.getBrowserVersion();
		}

		LogInfo.invoke(LogInfo, LogIdent + "Browser-Version: " + browser_version);
		return browser_version;
	}

	/**
	 * wartet auf das Laden der jQuery-Objekte auf der Seite und stellt sicher, dass
	 * die Seite der aktuellen WebDriver-Instanz fertig geladen hat
	 *
	 * @param seleniumWebDriver: aktuelle WebDriver-Instanz
	 * 
	 */
	public static boolean waitForJSandJQueryToLoad(WebDriver seleniumWebDriver) {

		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));

		// wait for jQuery to load
		ExpectedCondition<Boolean> jQueryLoad = new ExpectedCondition<Boolean>() {
			@Override
			public Boolean apply(WebDriver driver) {
				try {
					// Selenium returns JavaScript integers as Long. jQuery.active counts running
					// jQuery AJAX requests. On pages without jQuery the script throws, which
					// counts as loaded.
					return ((Long) getDriver(driver).executeScript("return jQuery.active") == 0);
				} catch (Exception e) {
					return true;
				}
			}
		};

		// wait for Javascript to load
		ExpectedCondition<Boolean> jsLoad = new ExpectedCondition<Boolean>() {
			@Override
			public Boolean apply(WebDriver driver) {
				return getDriver(driver).executeScript("return document.readyState").toString().equals("complete");
			}
		};

		// Each until() has its own 30-second budget, so the call can take up to about 60 seconds.
		// until() never returns false: on timeout it throws TimeoutException, so this method
		// either returns true or throws.
		return wait.until(jQueryLoad) && wait.until(jsLoad);
	}

	/**
	 * macht einen Screenshot der aktuellen WebDriver-Ansicht und legt ihn auf dem
	 * Desktop ab
	 * 
	 * @param seleniumWebDriver:        aktuelle WebDriver-Instanz
	 * @param externalLogger:           Logger-Verbindung zur aufrufenden Anwendung
	 * @param externalProgressMonitor:  ProgressManager-Verbindung zur aufrufenden
	 *                                  Anwendung
	 * @param externalDialogInterface:  Dialoginterface zur aufrufenden Anwendung
	 * @param logoPath:                 Logo der aufrufenden Klasse
	 * @param bankName:                 Banknamen der aufrufenden Klasse
	 * @param fileName:                 Datei Name des Screenshot
	 * @throws Exception Ausnahmefehler
	 */
	public static void takeErrorScreenshotOnDesktop(WebDriver seleniumWebDriver, Class<?> externalLogger,
			Class<?> externalProgressMonitor, Class<?> externalDialogInterface, String logoPath, String bankName,
			String fileName) throws Exception {
		externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		externalLogger.getMethod("trace", String.class);
		Method DialogNotifyError = externalDialogInterface.getMethod("notifyError", String.class, String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);

		// Ein Screenshot wird gespeichert wenn die Funktion aufgerufen wird ...
		TakesScreenshot screenshotObject = ((TakesScreenshot) seleniumWebDriver);
		File screenShotFile = screenshotObject.getScreenshotAs(OutputType.FILE);

		// Verschiebt den Screenshot in den Desktop Ordner
		String tempScreenshotPath = FileSysUtils.getUsersDesktop() + fileName;
		// commons-io moveFile throws if the target already exists, so fileName must be new on the
		// desktop.
		FileUtils.moveFile(screenShotFile, new File(tempScreenshotPath));

		LogDebug.invoke(LogDebug, LogIdent
				+ "INFO: Vom folgenden Fehler wurde ein Screenshot auf dem Desktop abgelegt! Datei: "
				+ fileName + " (Pfad: " + FileSysUtils.getUsersDesktop() + ")");
		MonitorLog.invoke(MonitorLog,
				"INFO: Vom folgenden Fehler wurde ein Screenshot auf dem Desktop abgelegt! Datei: "
						+ fileName + " (Pfad: " + FileSysUtils.getUsersDesktop() + ")");
		DialogNotifyError.invoke(DialogNotifyError, "Vom folgenden Fehler des " + bankName
				+ "-Sync wurde ein Screenshot auf dem Desktop abgelegt!\n\nDatei:\n" + fileName
				+ "\n(Pfad: " + FileSysUtils.getUsersDesktop()
				+ ")\n\n\n(Dieses Verhalten kann in den Synchronisierungsoptionen des Kontos deaktiviert werden)",
				logoPath);
	}

	protected static JavascriptExecutor getDriver(WebDriver driver) {
		// Drivers that do not implement JavascriptExecutor cause a ClassCastException here.
		return (JavascriptExecutor) driver;
	}

	/**
	 * quit WebDriver-Instance and Logging Errors in this method quit driver
	 * instance and close each Browser connected
	 *
	 * @param seleniumWebDriver: aktuelle WebDriver-Instanz
	 * @param externalLogger:    Logger-Verbindung zur aufrufenden Anwendung
	 */
	public static void quitBrowserDriver(WebDriver seleniumWebDriver, Class<?> externalLogger) throws Exception {
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		String webdriver = "webdriver";
		if (seleniumWebDriver instanceof FirefoxDriver) {
			LogDebug.invoke(LogDebug, LogIdent + "WebDriver-Instanz ist GeckoDriver und wird nun beendet ...");
			webdriver = "geckodriver";
		} else if (seleniumWebDriver instanceof ChromeDriver) {
			LogDebug.invoke(LogDebug, LogIdent + "WebDriver-Instanz ist ChromeDriver und wird nun beendet ...");
			webdriver = "chromedriver";
		} else if (seleniumWebDriver instanceof PhantomJSDriver) {
			LogDebug.invoke(LogDebug, LogIdent + "WebDriver-Instanz ist PhantomJSDriver und wird nun beendet ...");
			webdriver = "phantomjs";
		}
		/*
		 * Das Browser-Driver-Quit Finally sicherstellen ...
		 */
		try {

			// driver quit
			try {
				seleniumWebDriver.quit();
			} catch (NullPointerException nullerror) {
				LogDebug.invoke(LogDebug, LogIdent + "Keine WebDriver-Instanz zum beenden vorhanden! (NullPointerException)");
			} catch (Exception error) {
				LogError.invoke(LogError, LogIdent + "WebDriver beenden fehlgeschlagen! Stacktrace: "
						+ ExceptionUtils.getStackTrace(error));
			}

			// Umgebung shutdown clean
		} finally {
			// Runs even if quit() failed, so that leftover driver processes are still ended.
			String osname = System.getProperty("os.name");
			String osarch = System.getProperty("os.arch");
			LogDebug.invoke(LogDebug, LogIdent + "OS-Info: " + osname + " " + osarch);

			try {
				ProcessBuilder builder = new ProcessBuilder();
				builder.redirectInput();
				builder.redirectOutput();
				// Merges stderr into stdout so that a single read collects the whole command
				// output. Reading to the end also waits until the command closes its output.
				builder.redirectErrorStream(true);
				// os.name values such as "Windows 10" select taskkill; every other system uses
				// killall.
				if (osname.contains("Win")) {
					// Kills every process of that name on the machine, not just the one started
					// for this driver. Any driver type not listed above uses the name "webdriver".
					String[] cmd = { "cmd", "/c", "taskkill", "/f", "/im", webdriver + ".exe" };
					builder.command(cmd);
				} else {
					String[] cmd = { "killall", "-v", webdriver };
					builder.command(cmd);
				}
				Process process = builder.start();
				LogTrace.invoke(LogTrace, LogIdent + "Command-Object: " + process.toString());
				LogTrace.invoke(LogTrace,
						LogIdent + "Command InputStream: " + process.getInputStream().toString());

				// Command-result als InputStream lesen
				InputStream is = process.getInputStream();
				Reader r = new InputStreamReader(is);
				BufferedReader in = new BufferedReader(r);
				String line;
				String output = "";
				int linerun = 0;
				while ((line = in.readLine()) != null) {
					// Nur wenn es sich nicht um die erste Zeile handelt ...
					if (++linerun > 1) {
						output = output + "\n";
					}
					output = output + line;
				}
				in.close();
				LogTrace.invoke(LogTrace, LogIdent + "Command Input/Output/Error: " + output);
			} catch (Exception error) {
				LogError.invoke(LogError, LogIdent + "WebDriver Task-Kill fehlgeschlagen! Stacktrace: "
						+ ExceptionUtils.getStackTrace(error));
			}
		}
	}

	/**
	 * Erzeugt eine Liste aller Buttons auf der Seite und Loggen das Ergebnis in die
	 * LogDatei
	 *
	 * @param seleniumWebDriver: aktuelle WebDriver-Instanz
	 * @param xpathForElements:  xPath nach dem gesucht werden soll
	 * @param externalLogger:    Logger-Verbindung zur aufrufenden Anwendung
	 * @throws Exception
	 */
	public static void showFormatedListOfAllWebElementsInLog(WebDriver seleniumWebDriver, String xpathForElements,
			Class<?> externalLogger) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		List<WebElement> allElements = seleniumWebDriver.findElements(By.xpath(xpathForElements));

		DecimalFormat df = new DecimalFormat("0000");
		String logListe = new String();
		for (int i = 0; i < allElements.size(); i++) {
			// Indices are zero-padded to four digits, for example 7 becomes "0007". From 10000 on,
			// all digits are shown.
			logListe = logListe + "\n| " + df.format(i) + " |  outerHTML:: " + allElements.get(i).getAttribute("outerHTML") + " |  innerHTML:: " + allElements.get(i).getAttribute("innerHTML") + " |  getText (shrinked):: " + StringCharUtils.shrinkString(allElements.get(i).getText());
		}
		LogTrace.invoke(LogTrace, LogIdent + "Liste aller WebElemente die dem xPath entsprechen:" + logListe);
	}

	/**
	 * Erzeugt eine Liste aller Elemente auf der Seite und ermittelt den Text des
	 * Elements zum suchen. Das Ergebnis wird sortiert und in die LogDatei gelogged.
	 *
	 * @param seleniumWebDriver: aktuelle WebDriver-Instanz
	 * @param xpathForElements:  xPath nach dem gesucht werden soll
	 * @param reverseSort:       soll die sortierte Liste umgekehrt werden?
	 * @param externalLogger:    Logger-Verbindung zur aufrufenden Anwendung
	 * @throws Exception
	 */
	public static void showSortedListOfTextOfAllWebElements(WebDriver seleniumWebDriver, String xpathForElements,
			boolean reverseSort, Class<?> externalLogger) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		List<WebElement> allElements = seleniumWebDriver.findElements(By.xpath(xpathForElements));

		DecimalFormat df = new DecimalFormat("0000");
		String logListe = new String();

		// Die durchsuchte Liste sortieren
		ArrayList<String> obtainedList = new ArrayList<>();
		for (WebElement we : allElements) {
			obtainedList.add(we.getText());
		}
		ArrayList<String> sortedList = new ArrayList<>();
		for (String s : obtainedList) {
			sortedList.add(s);
		}
		// Natural String order, which is case-sensitive, so upper-case texts sort before
		// lower-case ones.
		Collections.sort(sortedList);
		if (reverseSort) {
			Collections.reverse(sortedList);
		}

		// Sortierte Liste ausgeben
		for (int i = 0; i < sortedList.size(); i++) {
			logListe = logListe + "\n| " + df.format(i) + " |  " + StringCharUtils.shrinkString(sortedList.get(i));
		}
		LogTrace.invoke(LogTrace,
				LogIdent + "Liste aller WebElemente-Texte die dem xPath entsprechen (sortiert):" + logListe);
	}

	/**
	 * Erzeugt eine Liste aller Elemente auf der Seite und ermittelt den Text des
	 * Elements zum suchen. Die darin enthaltene Datums-Zeichenkette wird mit einer
	 * Regular-Expression (regex) rausgelesen, sortiert und in die LogDatei
	 * gelogged.
	 *
	 * @param seleniumWebDriver: aktuelle WebDriver-Instanz
	 * @param xpathForElements:  xPath nach dem gesucht werden soll
	 * @param dateRegex:         Regular-Expression um das Datum zu finden
	 * @param reverseSort:       soll die sortierte Liste umgekehrt werden?
	 * @param externalLogger:    Logger-Verbindung zur aufrufenden Anwendung
	 * @return ArrayList<String> = der Text der sortierten Liste
	 * @throws Exception
	 */
	public static ArrayList<String> getSortedDatesAsStringOfAllWebElements(WebDriver seleniumWebDriver,
			String xpathForElements, String dateRegex, boolean reverseSort, Class<?> externalLogger) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		List<WebElement> allElements = seleniumWebDriver.findElements(By.xpath(xpathForElements));

		// ArrayList mit allen Daten vorbereiten
		ArrayList<String> originalDateTextList = new ArrayList<>();
		ArrayList<String> correctDateTextList = new ArrayList<>();
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df4 = new DecimalFormat("0000");

		String logListe = new String();

		for (WebElement we : allElements) {

			// Die durchsuchte Liste der Linktexte nach Datum durchsuchen
			String elementText = we.getText();
			LogTrace.invoke(LogTrace, LogIdent + "Linktext der nun nach Datum durchsucht wird:" + elementText);
			// Das Datum im Text finden mit RegEx
			Pattern datumsMuster = Pattern.compile(dateRegex);
			Matcher datumsSuche = datumsMuster.matcher(elementText);
			// Every element text must contain a match of dateRegex. Without one, group(0) below
			// throws IllegalStateException and no list is returned.
			datumsSuche.find();
			LogTrace.invoke(LogTrace, LogIdent + "Search-Matcher: " + datumsSuche);
			originalDateTextList.add(datumsSuche.group(0));
			String[] datumArray = datumsSuche.group(0).split("\\.");
			// Rebuilds the date as yyyyMMdd so that plain string sorting gives chronological
			// order. For example, "3.7.2021" splits into ["3","7","2021"] and becomes "20210703".
			// The match must be day.month.year separated by dots; with fewer than three parts this
			// throws ArrayIndexOutOfBoundsException.
			correctDateTextList
					.add(datumArray[2] + df2.format(Integer.parseInt(datumArray[1])) + df2.format(Integer.parseInt(datumArray[0])));
		}
		logListe = "";
		for (int i = 0; i < originalDateTextList.size(); i++) {
			logListe = logListe + "\n| " + df4.format(i) + " |  " + StringCharUtils.shrinkString(originalDateTextList.get(i));
		}
		LogTrace.invoke(LogTrace, LogIdent
				+ "Liste aller ausgelesenen Datum-Texte in WebElemente-Texte dem xPath entsprechen (im Original):"
				+ logListe);
		logListe = "";
		for (int i = 0; i < correctDateTextList.size(); i++) {
			logListe = logListe + "\n| " + df4.format(i) + " |  " + StringCharUtils.shrinkString(correctDateTextList.get(i));
		}
		LogTrace.invoke(LogTrace, LogIdent
				+ "Liste aller ausgelesenen Datum-Texte in WebElemente-Texte dem xPath entsprechen (neu formatiert):"
				+ logListe);

		// Die durchsuchte Liste sortieren
		ArrayList<String> sortedList = new ArrayList<>();
		for (String s : correctDateTextList) {
			sortedList.add(s);
		}
		Collections.sort(sortedList);

		// Die sortierte Liste wieder mit dem Linktext ersetzen statt mit dem neu
		// formatierten Datum
		for (int i = 0; i < sortedList.size(); i++) {
			for (int x = 0; x < correctDateTextList.size(); x++) {
				// Maps each sorted yyyyMMdd key back to the original date text at the same index.
				// This relies on correctDateTextList and originalDateTextList being filled in
				// lockstep, so both lists must keep the same length and order.
				sortedList.set(i, sortedList.get(i).replaceAll(correctDateTextList.get(x), originalDateTextList.get(x)));
			}
		}
		// Die Liste umgekehrt sortieren wenn nötig
		if (reverseSort) {
			Collections.reverse(sortedList);
		}

		logListe = "";
		for (int i = 0; i < sortedList.size(); i++) {
			logListe = logListe + "\n| " + df4.format(i) + " |  " + StringCharUtils.shrinkString(sortedList.get(i));
		}
		LogTrace.invoke(LogTrace, LogIdent
				+ "Liste aller ausgelesenen Datum-Texte in WebElemente-Texte dem xPath entsprechen (sortiert):"
				+ logListe);

		return sortedList;
	}

	/**
	 * Erzeugt eine Liste aller Buttons auf der Seite und Loggen das Ergebnis in die
	 * LogDatei
	 *
	 * @param seleniumWebDriver: aktuelle WebDriver-Instanz
	 * @param xpathForElements:  xPath nach dem gesucht werden soll
	 * @param externalLogger:    Logger-Verbindung zur aufrufenden Anwendung
	 * @return logListe: die gefundenen Elemente als String
	 * @throws Exception
	 */
	public static String getFormatedListOfAllWebElements(WebDriver seleniumWebDriver, String xpathForElements,
			Class<?> externalLogger) throws Exception {
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		List<WebElement> allButtons = seleniumWebDriver.findElements(By.xpath(xpathForElements));

		DecimalFormat df = new DecimalFormat("0000");
		String logListe = new String();
		for (int i = 0; i < allButtons.size(); i++) {
			logListe = logListe + "\n| " + df.format(i) + " |  outerHTML:: " + allButtons.get(i).getAttribute("outerHTML") + " |  innerHTML:: " + allButtons.get(i).getAttribute("innerHTML") + " |  getText (shrinked):: " + StringCharUtils.shrinkString(allButtons.get(i).getText());
		}
		LogTrace.invoke(LogTrace, LogIdent + "Liste aller WebElemente die dem xPath entsprechen:" + logListe);

		return logListe;
	}

	/**
	 * Klickt einen Button/Element und wertet die möglichen Fehler aus die dann
	 * zurückgegeben und verarbeitet werden.
	 *
	 * @param seleniumWebDriver: aktuelle WebDriver-Instanz
	 * @param elementName:       Name des Buttons/Elements
	 * @param xPath:             xPath des Buttons/Elements
	 * @param loaderCatchString  Der Text nach dem gesucht wird wenn der Loader den
	 *                           Klick "fängt"
	 * @param loaderExclusion    Text nach dem NICHT gesucht wird wenn der Loader den
	 *                           Klick "fängt"
	 * @param loaderPath         xPath des Loaders
	 * @param loadingText        Text in gefundenem Loader-xPath
	 * @param loaderCritIsElement soll Loader über das Element oder den Text im
	 *                            Element gesucht werden?
	 * @param externalLogger:    Logger-Verbindung zur aufrufenden Anwendung
	 * @throws NoSuchElementException Element-Fehler
	 * @throws TimeoutException       Timeout-Fehler
	 * @throws Exception              Ausnahmefehler
	 */
	public static void clickElementHandleErrors(WebDriver seleniumWebDriver, String elementName, String xPath,
			String loaderCatchString, String loaderExclusion, String loaderPath, String loadingText,
			boolean loaderCritIsElement, Class<?> externalLogger)
			throws NoSuchElementException, TimeoutException, Exception {
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		String getLogMethod = "[clickErrorHandle] ";

		// 15 seconds for the element to appear at all, then only 1 second per round for it to
		// become clickable.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(15));
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));

		// Das Element zum klicken
		WebElement thisElement = null;
		boolean clickSuccessful;
		boolean clickCanceled;
		boolean isSelfException = false;

		// Klick-Versuch
		LogDebug.invoke(LogDebug, getLogMethod + "click " + elementName + ": " + xPath);
		try {

			// Den Button suchen
			try {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xPath)));
				clickSuccessful = false;
				clickCanceled = false;
			} catch (TimeoutException | NoSuchElementException e) {
				isSelfException = true;

				// The outer catch turns this into a plain Exception carrying only the message.
				// Callers therefore never see NoSuchElementException from this method, only
				// Exception or ElementNotInteractableException.
				throw new NoSuchElementException(
						"element '" + elementName + "' not found: " + ExceptionUtils.getStackTrace(e));
			}

			int round = 1;
			do {
				try {
					// Den Button suchen
					thisElement = seleniumWebDriver.findElement(By.xpath(xPath));

					// als erstes einen Klick versuchen
					wait1.until(ExpectedConditions.elementToBeClickable(thisElement));
					thisElement.click();
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					waitForPageLoading(seleniumWebDriver, loaderPath, loadingText, loaderCritIsElement, externalLogger);
					Thread.sleep(500);
					clickSuccessful = true;
				} catch (ElementClickInterceptedException clickError) {
					if (clickError.getMessage().contains(loaderCatchString)
							|| clickError.getMessage().contains("bb-notification--success")) {
						LogTrace.invoke(LogTrace, getLogMethod + "{ElementClickInterceptedException} element '" + elementName
								+ "' miss, loader catch the click: " + clickError.getMessage().split("\\R", 2)[0]);
						waitForPageLoading(seleniumWebDriver, loaderPath, loadingText, loaderCritIsElement, externalLogger);
						Thread.sleep(1000);
					} else if (clickError.getMessage().contains(loaderExclusion)) {
						LogTrace.invoke(LogTrace, getLogMethod + "{ElementClickInterceptedException} element '" + elementName
								+ "' miss, error-Overlay catch the click: " + clickError.getMessage().split("\\R", 2)[0]);
						clickCanceled = true;
						break;
					} else if (clickError.getMessage()
							.contains("element click intercepted: Element is not clickable at point")) {
						LogTrace.invoke(LogTrace, getLogMethod + "{ElementClickInterceptedException} element '"
								+ elementName + "' click intercepted: Element is not clickable at point "
								+ "-> versuche 'action' als Alternative ...");
						Actions actions = new Actions(seleniumWebDriver);
						actions.moveToElement(thisElement).click().build().perform();
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
						waitForPageLoading(seleniumWebDriver, loaderPath, loadingText, loaderCritIsElement, externalLogger);
						Thread.sleep(250);
						clickSuccessful = true;
					} else {
						LogTrace.invoke(LogTrace, getLogMethod + "{ElementClickInterceptedException} element '"
								+ elementName + "' miss the click: " + clickError.getMessage().split("\\R", 2)[0]
								+ "\nwith this outerHTML:\n");
						isSelfException = true;
						throw new Exception("{ElementClickInterceptedException} element '" + elementName
								+ "' miss the click: " + ExceptionUtils.getStackTrace(clickError));
					}
				} catch (TimeoutException timeoutError) {
					// Wenn etwas beim warten auf die Bedingung 'clickable' schief ging ...
					// unterscheiden ob nochmal geklickt werden soll oder ob wir eine Ausnahme
					// wegen "element not clickable at point" haben ...
					if (timeoutError.getMessage().contains("waiting for element to be clickable")
							&& round != 2 && round != 4 && round != 6 && round != 8 && round != 10) {
						LogTrace.invoke(LogTrace, getLogMethod + "{TimeoutException} element '" + elementName
								+ "' not clickable at this time: " + timeoutError.getMessage());
						thisElement = seleniumWebDriver.findElement(By.xpath(xPath));
					} else if (round == 2 || round == 4 || round == 6 || round == 8 || round == 10) {
						LogTrace.invoke(LogTrace, getLogMethod + "{TimeoutException} element '" + elementName
								+ "' not clickable at this time: Expected condition failed: waiting for element to be clickable ->"
								+ "  Versuch #" + round + ": wende 'action' als Alternative an...");
						Actions actions = new Actions(seleniumWebDriver);
						thisElement = seleniumWebDriver.findElement(By.xpath(xPath));
						actions.moveToElement(thisElement).click().build().perform();
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
						waitForPageLoading(seleniumWebDriver, loaderPath, loadingText, loaderCritIsElement, externalLogger);
						Thread.sleep(250);
						clickSuccessful = true;
					} else if (timeoutError.getMessage().contains("waiting for element to be clickable")) {
						// OK
					} else {
						isSelfException = true;
						throw new Exception("{TimeoutException}SELF element '" + elementName + "' click-timeout: "
								+ ExceptionUtils.getStackTrace(timeoutError));
					}
				} catch (StaleElementReferenceException statleError) {
					try {
						thisElement = seleniumWebDriver.findElement(By.xpath(xPath));
					} catch (NoSuchElementException notFound) {
						LogTrace.invoke(LogTrace, getLogMethod + "{StaleElementReferenceException} element '" + elementName
								+ "'Element nicht mehr gefunden nach StaleElementReferenceException...");
						clickCanceled = true;
						break;
					}
				} catch (NoSuchElementException notFound) {
					LogTrace.invoke(LogTrace, getLogMethod + "{NoSuchElementException} element '" + elementName
							+ "'Element nicht mehr gefunden... breche ab... eventuell Folgefehler...");
					clickCanceled = true;
					break;
				} catch (ElementNotInteractableException notClickable) {
					// Dieser Fehler kann in Zusammenhang mit einem Shadow-Element auftreten
					throw new org.openqa.selenium.ElementNotInteractableException(
							"Element not clickable, maybe a shadow-twin was selected: " + notClickable.getMessage());
				}
				// Wenn nach 60 Versuchen noch nicht geklickt werden konnte ...
				if (round > 60) {
					isSelfException = true;
					throw new Exception("element '" + elementName + "' round-timeout for click on the element");
				}
				round++;
			} while (!clickSuccessful);

			// Das Ergebnis vom Klick auswerten -> Erfolg, Ausführungsblock, Exception ...
			if (clickCanceled) {
				LogDebug.invoke(LogDebug, getLogMethod + "clicking on element '" + elementName
						+ "' was canceled. now you have to check the page for errors...");
				// WebDriver zurück auf das "Standard-Window" einstellen
				seleniumWebDriver.switchTo().defaultContent();
				return;
			}

			LogDebug.invoke(LogDebug, getLogMethod + "clicking on element '" + elementName
					+ "' was successfully. now wait for loading...");
			// WebDriver zurück auf das "Standard-Window" einstellen
			seleniumWebDriver.switchTo().defaultContent();
			waitForPageLoading(seleniumWebDriver, loaderPath, loadingText, loaderCritIsElement, externalLogger);

		} catch (ElementNotInteractableException notClickable) {
			throw new org.openqa.selenium.ElementNotInteractableException(notClickable.getMessage());
		} catch (Exception error) {
			// Exceptions raised here already carry a readable message and are passed on with that
			// message only. Unexpected ones are wrapped together with their full stack trace.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("checkResponse fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}

	/**
	 * Pausiert die Ausführung so lange bis eine Seite geladen hat
	 * 
	 * @param seleniumWebDriver: aktuelle WebDriver-Instanz
	 * @param xPath              xPath in welchem der Warte-Text gesucht wird
	 * @param loadingText        Text der in xPath gesucht wird
	 * @param isElementSearch    Soll nach Elementen gesucht werden? Wenn false wird
	 *                           nach dem Text in xPath gesucht
	 * @param externalLogger     Logger zum ausgeben der Logeinträge
	 * @throws Exception         Ausnahmefehler
	 */
	public static void waitForPageLoading(WebDriver seleniumWebDriver, String xPath, String loadingText,
			boolean isElementSearch, Class<?> externalLogger) throws Exception {
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		String getLogMethod = "[waitForPageLoading] ";

		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		int waitCyclus = 0;
		do {
			try {
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

				// Standard generischer xPath wenn das Programm nicht anders benötigt
				if (StringCharUtils.isNullOrEmptyOrNothing(xPath))
					xPath = "//div[(contains(@class,'LoadingOverlay') or contains(@class,'pageLoader')) "
							+ "and not(contains(@style,'display: none')) and not(contains(@style,'display:none'))]";

				// If no loader appears within 1 second, a TimeoutException is thrown, and the
				// catch below treats that as "page finished".
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xPath)));

				// The element may vanish between the wait and this lookup. The resulting
				// IndexOutOfBoundsException is then handled like "loader gone".
				WebElement loaderElement = seleniumWebDriver.findElements(By.xpath(xPath)).get(0);
				String loaderElementText = "DummyText";
				try {
					loaderElementText = StringCharUtils.shrinkString(loaderElement.getText());
				} catch (Exception error) {
					LogError.invoke(LogError,
							LogIdent + getLogMethod + "Text des Loaders nicht lesbar: " + error.getMessage());
				}

				// In element mode, finding the loader at all means "still loading". In text mode,
				// the loader text must contain loadingText; an empty loadingText is contained in
				// any text and always counts as loading.
				if (isElementSearch || loaderElementText.contains(loadingText) && !isElementSearch) {
					LogTrace.invoke(LogTrace, LogIdent + getLogMethod + "xPath und/oder Text von Loader-Animation gefunden, "
							+ "warte eine Sekunde ...");
					Thread.sleep(1000);
					waitCyclus++;
				} else {
					LogDebug.invoke(LogDebug, LogIdent + getLogMethod + "Warte-Text in xPath nicht (mehr) gefunden, Laden "
							+ "ist wohl beendet (Lade-Dauer: ca. " + waitCyclus + " Sek.)");
					return;
				}
			} catch (TimeoutException | NoSuchElementException | IndexOutOfBoundsException notFounderr) {
				// In allen Fällen wo der Loader nicht mehr gefunden wird, wird angenommen,
				// dass die Seite fertig geladen hat ...
				LogDebug.invoke(LogDebug,
						LogIdent + getLogMethod + "Loader-xPath not found, Laden ist wohl beendet (Lade-Dauer: ca. "
								+ waitCyclus + " Sek.) :: " + notFounderr.getMessage());
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				return;
			}

		} while (waitCyclus < 60);
		return;
	}

	/**
	 * Diese Funktion wartet bis zu 30 Durchläufe (je 200 ms) bis zwei
	 * Browser-Fenster vorhanden sind
	 * 
	 * @param seleniumWebDriver: aktuelle WebDriver-Instanz
	 * @param externalLogger:    Logger-Verbindung zur aufrufenden Anwendung
	 * @throws InterruptedException
	 */
	public static void waitForWindow(WebDriver seleniumWebDriver, Class<?> externalLogger) throws InterruptedException {
		int timecount = 1;
		do {
			seleniumWebDriver.getWindowHandles();
			Thread.sleep(200);
		} while (++timecount <= 30 && seleniumWebDriver.getWindowHandles().size() != 2);
	}

	/**
	 * Funktion um zwischen Browser-Popups umzuschalten
	 * 
	 * @param seleniumWebDriver: aktuelle WebDriver-Instanz
	 * @param parent:            Das übergeordnete (Dialog) Browserfenster für den
	 *                           Identifizierungsprozess
	 * @param externalLogger:    Logger-Verbindung zur aufrufenden Anwendung
	 */
	public static void switchToModalDialog(WebDriver seleniumWebDriver, String parent, Class<?> externalLogger) {
		// Switches only when exactly two windows exist. With any other count, the driver stays on
		// the current window.
		if (seleniumWebDriver.getWindowHandles().size() == 2) {
			for (String window : seleniumWebDriver.getWindowHandles()) {
				if (!window.equals(parent)) {
					seleniumWebDriver.switchTo().window(window);
					System.out.println("Modal dialog found");
					return;
				}
			}
		}
	}

	/**
	 * Schließt vorhandene Cookie-Hinweise
	 * 
	 * @param seleniumWebDriver:  aktuelle WebDriver-Instanz
	 * @param logIdent:           Kennung für die Log-Ausgaben
	 * @param longName:           ausgeschriebener Name für Fehlermeldungen
	 * @param logo:               URL oder Pfadstring des Logos
	 * @param cookieDetectPath:   Pfad mit dem nach Cookie-Hinweisen gesucht wird
	 *                            ('iframe:ID', CSS-Pfad beginnend mit '#' oder '['
	 *                            für Shadow-DOM, sonst xPath)
	 * @param cookieAcceptPath:   Pfad des "Akzeptieren"-Buttons
	 * @param loaderCatchString   Der Text nach dem gesucht wird wenn der Loader den
	 *                            Klick "fängt"
	 * @param loaderExclusion     Text nach dem NICHT gesucht wird wenn der Loader
	 *                            den Klick "fängt"
	 * @param loaderPath:         xPath des Loaders
	 * @param loaderText:         Text des Loaders
	 * @param externalLogger:     Logger-Verbindung zur aufrufenden Anwendung
	 * @throws Exception          Ausnahmefehler
	 */
	public static void closeCookieLaw(WebDriver seleniumWebDriver, String logIdent, String longName, String logo,
			String cookieDetectPath, String cookieAcceptPath, String loaderCatchString, String loaderExclusion,
			String loaderPath, String loaderText, Class<?> externalLogger) throws Exception {
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		externalLogger.getMethod("trace", String.class);

		logIdent = logIdent + LogIdent;
		String getLogMethod = "[closeCookieLaw] ";

		boolean isSelfException = false;
		WebDriverWait wait3 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));
		boolean isClosed = false;
		int round = 1;
		// Objekte unter, "Shadow-DOM"
		WebElement submitButton = null;
		String iframeID = null, shadowHostPath = null, shadowContentPath = null;
		String shadowHostPath2 = null, shadowContentPath2 = null;
		WebElement shadowHost = null, shadowHost2 = null;
		JavascriptExecutor javascriptExecutor = null;
		SearchContext shadowRoot = null, shadowRoot2 = null;
		WebElement shadowContent = null, shadowContent2 = null;
		do {
			try {
				// iFrame
				if (cookieDetectPath.startsWith("iframe")) {
					// "iframe:ID" form: the part after the first colon is the element id of the
					// frame. The driver stays switched into that frame for the accept-button
					// lookup.
					iframeID = cookieDetectPath.split(":")[1];

					// Sicherstellen, dass der iFrame geladen hat
					wait3.until(ExpectedConditions.presenceOfElementLocated(By.id(iframeID)));
					LogDebug.invoke(LogDebug,
							logIdent + getLogMethod + "Cookie-Law im iFrame gefunden das nun geschlossen werden soll...");
					seleniumWebDriver.switchTo().frame(iframeID);
					submitButton = seleniumWebDriver.findElement(By.xpath(cookieAcceptPath));
				}
				// Shadow-DOM
				else if (cookieDetectPath.startsWith("#") || cookieDetectPath.startsWith("[")) {
					String cookieCssPath = cookieDetectPath;
					if (cookieDetectPath.contains("###")) {
						cookieCssPath = cookieDetectPath.replace("###", "");
					}
					// Shadow-DOM form "host,content" or "host,host2,content2". In the three-part
					// form, the middle selector is used both as content inside the first shadow
					// root and as the second host searched from the document. Any "###" is removed
					// before splitting.
					shadowHostPath = cookieCssPath.split(",")[0];
					shadowContentPath = cookieCssPath.split(",")[1];

					// Sicherstellen, dass das Host-Objekt geladen hat
					wait3.until(ExpectedConditions.presenceOfElementLocated(By.cssSelector(shadowHostPath)));

					if (cookieCssPath.split(",").length == 3) {
						shadowHostPath2 = cookieCssPath.split(",")[1];
						shadowContentPath2 = cookieCssPath.split(",")[2];
					}
					// Host-Objekt suchen
					shadowHost = seleniumWebDriver.findElement(By.cssSelector(shadowHostPath));

					// Shadow-Content suchen
					javascriptExecutor = (JavascriptExecutor) seleniumWebDriver;
					// The shadow root is read through JavaScript, and Selenium hands it back as a
					// SearchContext that can only be searched with CSS selectors.
					shadowRoot = (SearchContext) javascriptExecutor.executeScript("return arguments[0].shadowRoot",
							shadowHost);
					int rounds = 0;
					// Polls up to 3 times at 500 ms, so the content may appear up to about 1.5
					// seconds after the host.
					do {
						Thread.sleep(500);
						try {
							shadowContent = shadowRoot.findElement(By.cssSelector(shadowContentPath));
						} catch (NoSuchElementException notFind) {
							shadowContent = null;
						}
						rounds++;
					} while (shadowContent == null && rounds < 3);

					if (cookieCssPath.split(",").length == 3) {
						// Host-Objekt suchen
						shadowHost2 = seleniumWebDriver.findElement(By.cssSelector(shadowHostPath2));
					}

					// If neither the first content nor the second host exists, the banner counts
					// as absent and the method returns without clicking.
					if (shadowContent == null && shadowHost2 == null) {
						LogDebug.invoke(LogDebug, logIdent + getLogMethod
								+ "Kein Cookie-Law gefunden das geschlossen werden konnte: shadowContent = null");
						isClosed = true;
						return;
					}

					if (cookieCssPath.split(",").length == 3) {
						// Shadow-Content suchen
						javascriptExecutor = (JavascriptExecutor) seleniumWebDriver;
						shadowRoot2 = (SearchContext) javascriptExecutor.executeScript("return arguments[0].shadowRoot",
								shadowHost2);
						rounds = 0;
						do {
							Thread.sleep(500);
							try {
								shadowContent2 = shadowRoot2.findElement(By.cssSelector(shadowContentPath2));
							} catch (NoSuchElementException notFind) {
								shadowContent2 = null;
							}
							rounds++;
						} while (shadowContent2 == null && rounds < 3);

						if (shadowContent2 == null) {
							LogDebug.invoke(LogDebug, logIdent + getLogMethod
									+ "Kein Cookie-Law gefunden das geschlossen werden konnte: shadowContent2 = null;");
							isClosed = true;
							return;
						}
						LogDebug.invoke(LogDebug, logIdent + getLogMethod
								+ "Cookie-Law mit CSS gefunden das nun geschlossen werden soll...");
						submitButton = shadowContent2.findElement(By.cssSelector(cookieAcceptPath));
					} else {
						LogDebug.invoke(LogDebug, logIdent + getLogMethod
								+ "Cookie-Law mit CSS gefunden das nun geschlossen werden soll...");
						submitButton = shadowContent.findElement(By.cssSelector(cookieAcceptPath));
					}
				}
				// xPath
				else {
					wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(cookieDetectPath)));
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Cookie-Law mit xPath gefunden das nun geschlossen werden soll...");
				}

				try {
					// Shadow-DOM-Button direkt klicken, sonst über den xPath
					if (cookieDetectPath.startsWith("#") || cookieDetectPath.startsWith("[")) {
						try {
							submitButton.click();
						} catch (ElementClickInterceptedException clickIntercept) {
							LogDebug.invoke(LogDebug, logIdent + getLogMethod + "ElementClickInterceptedException: "
									+ clickIntercept.getMessage().split("\n")[0]);
							LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Klicke shadowContent2 als Alternative...");

							// alternativ den zweiten Shadow-Content anklicken
							shadowContent2.click();
						}
						// warten bis die Seite nach dem Klick geladen hat
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					} else {
						clickElementHandleErrors(seleniumWebDriver, "acceptCookies", cookieAcceptPath,
								loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
					}
					// Check ausführen:
					Thread.sleep(1500);
					try {
						if (cookieDetectPath.startsWith("#") || cookieDetectPath.startsWith("[")) {
							shadowRoot.findElement(By.cssSelector(shadowContentPath));
						} else {
							seleniumWebDriver.findElement(By.xpath(cookieDetectPath));
						}
						if (round >= 5) {
							isSelfException = true;
							throw new Exception("Klick hat auch nach 5 Versuchen nicht gewirkt?!");
						}
						round++;
					} catch (NoSuchElementException notFind) {
						isClosed = true;
					}

				} catch (Exception error) {
					// abgelöster Shadow-Root oder Namespace-Fehler: Hinweis gilt als geschlossen
					if (error.getMessage().contains("detached shadow root")
							|| error.getMessage().contains("contains unresolvable namespaces"))
						isClosed = true;
					else if (isSelfException) {
						throw new Exception("Cookie-Law konnte nicht geschlossen werden: " + error.getMessage());
					} else {
						isSelfException = true;
						throw new Exception(
								"Cookie-Law konnte nicht geschlossen werden: " + ExceptionUtils.getStackTrace(error));
					}
				}
			} catch (org.openqa.selenium.TimeoutException noCookieLawAfterWait) {
				LogDebug.invoke(LogDebug, logIdent + getLogMethod
						+ "Kein Cookie-Law gefunden das geschlossen werden konnte: wait timeout: "
						+ noCookieLawAfterWait.getMessage().split("\n")[0]);
				isClosed = true;
			} catch (NoSuchElementException noElement) {
				seleniumWebDriver.switchTo().defaultContent();
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Cookie-Law oder Element nicht gefunden: "
						+ noElement.getMessage().split("\n")[0]);
				isClosed = true;
			} catch (Exception error) {
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Cookie-Law  konnte nicht geschlossen werden: "
						+ ExceptionUtils.getStackTrace(error));
				isClosed = true;
			}
		} while (!isClosed);
	}

	/**
	 * Diese Methode sucht über eine Liste von xPaths nach Meldungen auf der Seite.
	 * Info- und Warnmeldungen werden geloggt, Fehlermeldungen werden angezeigt und
	 * als Exception geworfen.
	 *
	 * @param responsePageAsString:      Seiteninhalt (wird nicht ausgewertet)
	 * @param seleniumWebDriver:         aktuelle WebDriver-Instanz
	 * @param logIdent:                  Zweck/Programmzuordnung für das Logfile
	 * @param longName:                  Aussagekräftiger Bank-Name
	 * @param logo:                      Pfad oder URL zum Logo für den Dialog
	 * @param xpathSearchArray:          xPath-Ausdrücke die nach Meldungen durchsucht
	 *                                   werden
	 * @param xpathSearchArrayExclusion: Texte, bei denen ein Treffer nicht zählt
	 * @param externalLogger:            Logger-Verbindung zur aufrufenden Anwendung
	 * @param externalProgressMonitor:   ProgressManager-Verbindung zur aufrufenden
	 *                                   Anwendung
	 * @param externalDialogInterface:   Dialoginterface zur aufrufenden Anwendung
	 * @return String
	 * @throws Exception Ausnahmefehler
	 */
	public static String checkWebDriverResponse(String responsePageAsString, WebDriver seleniumWebDriver, String logIdent,
			String longName, String logo, String[] xpathSearchArray, String[] xpathSearchArrayExclusion,
			Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface)
			throws Exception {
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogWarn = externalLogger.getMethod("warn", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		Method DialogError = externalDialogInterface.getMethod("error", String.class, String.class);

		logIdent = logIdent + LogIdent;
		String getLogMethod = "[checkWebDriverResponse] ";

		boolean isSelfException = false;
		try { // Ausführungsblock mit Stackausgabe

			LogTrace.invoke(LogTrace,
					logIdent + getLogMethod + "Funktion 'StringCharUtils.checkWebDriverResponse' wurde aufgerufen...");
			// The arrays are stored in the static fields shared by all callers. Each call
			// overwrites them, and concurrent calls would see each other's values.
			xpathSearchString = xpathSearchArray;
			xpathSearchStringExclusion = xpathSearchArrayExclusion;

			// Webseiten-Element das die Fehlermeldung enthält
			WebElement xPathResultElement = null;
			String xPathResult = null;

			// Den Such-xPath der Fehlermeldung ermitteln
			String xpathSearchRun = null;
			try {
				// The array order is the priority order. The first xPath with non-empty text that
				// contains no exclusion text wins; rejected hits fall through to the next xPath.
				for (String searchString : xpathSearchString) {
					try {
						xPathResultElement = seleniumWebDriver.findElement(By.xpath(searchString));
						LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundene xPathExpression: " + searchString);
						xPathResult = xPathResultElement.getText();

						// Ist der Text leer, wird alternativ der innerHTML ohne Tags gelesen
						boolean isReal = true;
						if (StringCharUtils.isNullOrEmptyOrNothing(xPathResult)) {
							LogDebug.invoke(LogDebug, logIdent + getLogMethod
									+ "diese xPathExpression ist aber beim Auslesen mit Selenium leer und liefert keinen Text ... versuche noch alternativ den CSS-InnerHTML ...");
							xPathResult = xPathResultElement.getAttribute("innerHTML");

							// entferne die Tags um nur den Text zu bekommen ...

							xPathResult = xPathResult.replaceAll("\\<.*?\\>", "").trim();
							if (StringCharUtils.isNullOrEmptyOrNothing(xPathResult)) {
								LogDebug.invoke(LogDebug, logIdent + getLogMethod
										+ "diese xPathExpression ist aber scheinbar wirklich leer und liefert keinen Text ...");
								isReal = false;
							} else
								LogDebug.invoke(LogDebug, logIdent + getLogMethod
										+ "diese xPathExpression enthält den innerHTML (ohne HTML-Tags!) also nur Text: "
										+ xPathResult);
						}

						// Enthält der Text einen der Ausnahme-Texte, zählt der Treffer nicht
						if (!StringCharUtils.isNullOrEmptyOrNothing(xPathResult)) {
							for (String searchExclusionString : xpathSearchStringExclusion) {
								// An empty exclusion string is contained in any text and would
								// reject every hit.
								if (xPathResult.contains(searchExclusionString)) {
									LogDebug.invoke(LogDebug, logIdent + getLogMethod
											+ "diese xPathExpression enthält aber folgende Ausnahme: " + searchExclusionString);
									isReal = false;
								}
							}
						}
						if (isReal) {
							xpathSearchRun = searchString;
							break;
						}

					}
					// xPath nicht gefunden
					catch (TimeoutException | NoSuchElementException e) {
						LogTrace.invoke(LogTrace,
								logIdent + getLogMethod + "xPathExpression '" + searchString + "' ergab kein Ergebnis");
					}
				}

			} catch (Exception notFounderr) {
				isSelfException = true;
				throw new Exception("xPath-Suche fehlerhaft: " + ExceptionUtils.getStackTrace(notFounderr));
			}

			// keine Meldung gefunden
			if (null == xpathSearchRun) {
				// Nothing matched, which is the normal case for a page without messages.
				return null;
			}
			// Text der Nachricht zusammenbauen
			String formatedMessageText;
			try {
				formatedMessageText = StringCharUtils.formMessageText(logIdent + getLogMethod,
						xPathResult, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error);
			}

			// Nach eindeutigen Meldungen suchen ...
			String xPathResultHTML = xPathResultElement.getAttribute("outerHTML");
			LogTrace.invoke(LogTrace, logIdent + getLogMethod + "xPathExpressions outerHTML: " + xPathResultHTML);

			// Checked before the warning rule, so markup that qualifies both as info and as
			// warning counts as info. "screeninfo" markup is kept out of this rule and is judged
			// by the later ones.
			if ((xPathResultHTML.contains("info") || xPathResultHTML.contains("Info") || xpathSearchRun.contains("info")
					|| xpathSearchRun.contains("Info"))
					&& !xPathResultHTML.contains("class=\"screeninfo\"") && !xPathResultHTML.contains("error")
					&& !xPathResultHTML.contains("Error") && !xpathSearchRun.contains("error")
					&& !xpathSearchRun.contains("Error")
					&& !xPathResultHTML.contains("alert-danger") && !xPathResultHTML.contains("alert-icon")
					&& !xPathResultHTML.contains("alert-warn") && !xPathResultHTML.contains("aufgrund von Systemarbeiten")) {
				LogInfo.invoke(LogInfo, logIdent + getLogMethod + "Informations-Nachricht der " + longName + ": " + formatedMessageText);
				MonitorLog.invoke(MonitorLog, "Informations-Nachricht der " + longName + ": " + formatedMessageText);
				return null;
			}
			if ((xPathResultHTML.contains("warn") || xPathResultHTML.contains("Warn") || xpathSearchRun.contains("warn")
					|| xpathSearchRun.contains("Warn") || xPathResultHTML.contains("exclamationMark")
					|| xPathResultHTML.contains("servicebanner"))
					&& !xPathResultHTML.contains("error") && !xPathResultHTML.contains("Error")
					&& !xPathResultHTML.contains("ERROR") && !xpathSearchRun.contains("error")
					&& !xpathSearchRun.contains("Error") && !xPathResultHTML.contains("iconWarning")
					&& !xpathSearchRun.contains("iconWarning") && !xPathResultHTML.contains("alert-danger")
					&& !xPathResultHTML.contains("alert-icon") && !xPathResultHTML.contains("alert-warn")) {
				LogWarn.invoke(LogWarn, logIdent + getLogMethod + "Warnungs-Nachricht der " + longName + ": " + formatedMessageText);
				MonitorLog.invoke(MonitorLog, "Warnungs-Nachricht der " + longName + ": " + formatedMessageText);
				return null;
			}

			// hier sind wir nun bei den Fehlermeldungen
			else if (!(xPathResultHTML.contains(" hidden") || xPathResultHTML.contains(" Hidden"))) {
				DialogError.invoke(DialogError, "Fehlermeldung von " + longName + ":\n\n\n" + formatedMessageText, logo);
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + formatedMessageText);
			}
			// alle anderen Ergebnisse sind OK ...
			else {
				LogDebug.invoke(LogDebug, logIdent + getLogMethod
						+ "dieses xPathResultHTML enthält aber folgende Attribute-Ausnahme: hidden");
				return null;
			}

		} catch (Exception error) {
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else
				throw new Exception("checkWebDriverResponse fehlerhaft: " + ExceptionUtils.getStackTrace(error));
		}
	}

	/**
	 * Lädt den Kontoauszug über den Download-Button herunter und liest ihn als
	 * Text ein (XLS, XLSX oder CSV)
	 * 
	 * @param seleniumWebDriver    Selenium Webdriver-Instanz
	 * @param logIdent:            Zweck/Programmzuordnung für das Logfile
	 * @param downloadButtonPath   xPath des Download-Buttons
	 * @param fileencoding:        Zeichen-Codierung der heruntergeladenen
	 *                             CSV-Datei
	 * @param loader_catchstring   Der Text nach dem gesucht wird wenn der Loader
	 *                             den Klick "fängt"
	 * @param loader_exclustions   Text nach dem NICHT gesucht wird wenn der Loader
	 *                             den Klick "fängt"
	 * @param loader_path          xPath des Loaders
	 * @param loader_text          Text des Loaders
	 * @param externalLogger       Logger-Verbindung zur aufrufenden Anwendung
	 * 
	 * @return String
	 * @throws Exception Ausnahmefehler
	 */
	public static String downloadStatementAndConvert(WebDriver seleniumWebDriver, String logIdent,
			String downloadButtonPath, String fileencoding, String loader_catchstring,
			String loader_exclustions, String loader_path, String loader_text, Class<?> externalLogger) throws Exception {
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogWarn = externalLogger.getMethod("warn", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);

		logIdent = logIdent + LogIdent;
		String getLogMethod = "[downloadStatementAndConvert] ";
		boolean isSelfException = false;

		LogTrace.invoke(LogTrace, logIdent + getLogMethod + "Funktion 'StringCharUtils.downloadStatementAndConvert' wurde aufgerufen...");

		// Die temporäre Datei des Auszugs nach dem Download suchen und das File-Object
		// initialisieren
		File downloadedFile = null;
		String doctext = null;
		String doctype = "???";

		try {
			boolean localTest = false;
			if (localTest) {
				String docFixTempFilePath = "C:\\Users\\testuser\\Desktop\\Kontoauszug.xlsx";
				downloadedFile = new File(docFixTempFilePath);
			}

			boolean downloadedFileIsFalse = false;
			int downloadCount = 1;
			do {

				// Kontoauszug-Download
				if (!localTest) {

					// Den Auszug-Download-Button suchen
					WebElement downloadButton = seleniumWebDriver.findElement(By.xpath(downloadButtonPath));
					// und den Button in den sichtbaren Bereich scrollen
					JavascriptExecutor jse = (JavascriptExecutor) seleniumWebDriver;
					jse.executeScript("arguments[0].scrollIntoView(true);", downloadButton);

					// The button is scrolled into view first, so that the click is not intercepted
					// by content outside the viewport.
					try {
						clickElementHandleErrors(seleniumWebDriver, "downloadButton", downloadButtonPath,
								loader_catchstring, loader_exclustions, loader_path, loader_text, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}

					// Warten bis die heruntergeladene Datei des Auszugs vollständig angelegt wurde
					LogDebug.invoke(LogDebug, logIdent + getLogMethod
							+ "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
					int downloadRounds = 0;
					do {
						// kurze Pause vor der Suche nach der Datei
						Thread.sleep(500);
						// Warteschleife, der Download kann noch nicht im Dateisystem angekommen sein
						int waiter = 0;
						do {
							// Takes whichever file lastFileModified returns for the directory in
							// the selenium.downloads.path property. It retries up to 30 times, 1
							// second apart, so it waits about 30 seconds before giving up on a
							// missing file.
							downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
							if (downloadedFile == null) {
								Thread.sleep(1000);
								waiter++;
							}
						} while (downloadedFile == null && waiter < 30);
						if (downloadedFile == null || !downloadedFile.exists()) {
							isSelfException = true;
							throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein "
									+ "Sicherheitsprogramm? Außnahmen für die Pfade: '"
									+ System.getProperty("chromium.root.path") + "' und '"
									+ System.getProperty("selenium.downloads.path") + "' eintragen");
						}
					} while (downloadedFile.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60);
					if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
				}
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());

				// Den Typ anhand der Dateiendung ermitteln
				doctype = downloadedFile.getAbsolutePath()
						.substring(downloadedFile.getAbsolutePath().lastIndexOf(".") + 1).toLowerCase();

				/*
				 * Bei falschem Dateityp (.txt, .htm, .html, .asp, .js) wird der Download
				 * wiederholt. Klappt das nach mehreren Versuchen nicht, gibt es einen Fehler
				 * der dem Nutzer mitgeteilt werden muss.
				 */
				if (doctype.equals("txt") || doctype.equals("htm") || doctype.equals("html")
						|| doctype.equals("asp") || doctype.equals("js")) {
					LogWarn.invoke(LogDebug, logIdent + getLogMethod + "wrong downloaded file: " + downloadedFile.getAbsolutePath()
							+ " / Falscher Dateityp, versuche es nochmals ...");
					if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
					downloadCount++;
					downloadedFileIsFalse = true;
				} else
					downloadedFileIsFalse = false;

				// downloadCount starts at 1 and rises by one per wrong file, so the third wrong
				// download (count 4) raises the exception.
				if (downloadCount >= 4) {
					isSelfException = true;
					throw new Exception(
							"Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert: Typ: "
									+ doctype.toUpperCase());
				}

				// while( wiederholen wenn falscher Dateityp )
			} while (downloadedFileIsFalse);

			// je nach Dokumenten-Art das Dokument lesen und in Text umwandeln

			// XLS Spreadsheet (.xls)
			if (doctype.equals("xls")) {
				FileInputStream fis = new FileInputStream(downloadedFile);
				// den Kontoauszug als Variablen einlesen
				HSSFWorkbook workbook = new HSSFWorkbook(fis);
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "[workbook " + doctype + "-FILE]: " + workbook);

				// aus dem Workbook und Sheet einen Text erstellen
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Erzeuge einen Kontoauszug aus dem " + doctype.toUpperCase() + "-Dokument ...");
				try {

					// das XLS-Sheet aus dem Workbook auslesen
					HSSFSheet sheet = workbook.getSheetAt(0);
					doctext = "";
					Iterator<Row> rowIt = sheet.iterator();
					while (rowIt.hasNext()) {
						Row row = rowIt.next();
						// Cells are read by column index, so missing cells leave an empty field
						// and columns keep their place. For example, "Datum" in A1 and "Betrag"
						// in C1 give "Datum;;Betrag;". Only the first sheet is read.
						for (int c = 0; c < row.getLastCellNum(); c++) {
							Cell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
							doctext = doctext + StringCharUtils.shrinkString(cell.toString()) + ";";
						}
						doctext += "\n";
					}
					workbook.close();
					fis.close();
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Beim Lesen der hat es Fehler gegeben (siehe Log)\nLog-Eintrag: "
							+ ExceptionUtils.getStackTrace(error));
				}
			}

			// XLSX Spreadsheet (.xlsx - OOXML)
			else if (doctype.equals("xlsx")) {
				FileInputStream fis = new FileInputStream(downloadedFile);
				// den Kontoauszug als Variablen einlesen
				XSSFWorkbook workbook = new XSSFWorkbook(fis);
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "[workbook " + doctype + "-FILE]: " + workbook);

				// aus dem Workbook und Sheet einen Text erstellen
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Erzeuge einen Kontoauszug aus dem " + doctype.toUpperCase() + "-Dokument ...");
				try {

					// das XLSX-Sheet aus dem Workbook auslesen
					XSSFSheet sheet = workbook.getSheetAt(0);
					doctext = "";
					Iterator<Row> rowIt = sheet.iterator();
					while (rowIt.hasNext()) {
						Row row = rowIt.next();
						Iterator<Cell> cellIterator = row.cellIterator();
						while (cellIterator.hasNext()) {
							Cell cell = cellIterator.next();
							doctext = doctext + StringCharUtils.shrinkString(cell.toString()) + ";";
						}
						doctext += "\n";
					}
					workbook.close();
					fis.close();
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Beim Lesen der hat es Fehler gegeben (siehe Log)\nLog-Eintrag: "
							+ ExceptionUtils.getStackTrace(error));
				}
			}

			// CSV File
			else if (doctype.equals("csv")) {
				String fileResponse = "";
				// read the text file with given encoding
				fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));
				LogTrace.invoke(LogTrace, logIdent + getLogMethod
						+ "raw-fileResponse witout file-encoding convert:\n\n====================== BEGIN RAW DATA WITH ORIGINAL ENCODING ======================\n"
						+ fileResponse + "\n======================= END RAW DATA WITH ORIGINAL ENCODING =======================\n");

				// wenn die Kodierung der Datei nicht UTF-8 ist, muss umgewandelt werden ...
				if (!fileencoding.equals("UTF-8")) {
					LogInfo.invoke(LogInfo, logIdent + getLogMethod + "CSV-Datei mit Zeichen-Codierung '" + fileencoding
							+ "' auslesen und zu System-Codierung '" + System.getProperty("file.encoding") + "' konvertieren...");
					// The text is turned back into the file's bytes and decoded with the file's
					// encoding again, so the result equals fileResponse.
					byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
					// die Bytes mit der Datei-Codierung wieder einlesen
					doctext = new String(filebytes, Charset.forName(fileencoding));
				} else {
					doctext = fileResponse;
				}
			}

			// cleanup
			if (!localTest) {
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "deleting downloaded transactions-file ...");
				FileSysUtils.forceDeleteTarget(downloadedFile);
			}
			LogTrace.invoke(LogTrace, logIdent + getLogMethod + "getDataExport: soeben abgeholte und ausgelesener "
					+ doctype.toUpperCase() + "-Auszug (text): \n====================== BEGIN RAW DATA ======================\n"
					+ doctext + "\n======================= END RAW DATA =======================\n");

			return doctext;

		} catch (Exception error) {
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else
				throw new Exception("checkWebDriverResponse fehlerhaft: " + ExceptionUtils.getStackTrace(error));
		}
	}

	/**
	 * Befüllt die Von- und Bis-Datumsfelder eines Suchformulars und klickt den
	 * Suchbutton
	 * 
	 * @param seleniumWebDriver    Selenium Webdriver-Instanz
	 * @param logIdent:            Zweck/Programmzuordnung für das Logfile
	 * @param longName:            aussagekräftiger kompletter Name
	 * @param logo:                Logo des Dialogs URL oder Pfad+Dateiname
	 * @param fromDate:            Von-Datum
	 * @param toDate:              Bis-Datum
	 * @param fromDateInputPath:   xPath des Von-Datum-Eingabefeldes
	 * @param toDateInputPath:     xPath des Bis-Datum-Eingabefeldes
	 * @param searchButtonPath:    xPath des Suchbuttons/Element
	 * @param closeSelector:       soll der Datepicker nach der Eingabe mit ESC
	 *                             geschlossen werden?
	 * @param loaderCatchstring    Der Text nach dem gesucht wird wenn der Loader
	 *                             den Klick "fängt"
	 * @param loaderExclustions    Text nach dem NICHT gesucht wird wenn der Loader
	 *                             den Klick "fängt"
	 * @param loaderPath           xPath des Loaders
	 * @param loadingText          Text des Loaders
	 * @param externalLogger       Logger-Verbindung zur aufrufenden Anwendung
	 * @param externalProgressMonitor ProgressManager-Verbindung zur aufrufenden
	 *                             Anwendung
	 * @param externalDialogInterface Dialoginterface zur aufrufenden Anwendung
	 * @throws Exception
	 * 
	 * @return WebDriver
	 */
	public static WebDriver fillDateRangeSearchFields(WebDriver seleniumWebDriver, String logIdent, String longName,
			String logo, String fromDate, String toDate, String fromDateInputPath, String toDateInputPath,
			String searchButtonPath, boolean closeSelector, String loaderCatchstring, String loaderExclustions,
			String loaderPath, String loadingText, Class<?> externalLogger, Class<?> externalProgressMonitor,
			Class<?> externalDialogInterface) throws Exception {
		externalLogger.getMethod("info", String.class);
		externalLogger.getMethod("warn", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		externalProgressMonitor.getMethod("log", String.class);
		externalDialogInterface.getMethod("error", String.class, String.class);

		logIdent = logIdent + LogIdent;
		String getLogMethod = "[fillDateRangeSearchFields] ";
		boolean isSelfException = false;
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

		LogTrace.invoke(LogTrace,
				logIdent + getLogMethod + "Funktion 'StringCharUtils.fillDateRangeSearchFields' wurde aufgerufen...");
		try {

			// Von-Datum
			LogDebug.invoke(LogDebug, logIdent + getLogMethod + "fromDate: " + fromDate);

			// sicherstellen, dass das Eingabefeld vorhanden ist
			try {
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundenes Von-Datum Feld: "
						+ wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(fromDateInputPath))));
			} catch (TimeoutException | NoSuchElementException e) {
				isSelfException = true;
				throw new Exception(
						"Von-Datum Feld wurde nicht gefunden.  xPathExpression " + fromDateInputPath + " ergab kein Ergebnis");
			}
			// auf das Eingabefeld klicken
			Boolean staleElement = true;
			// Each step looks the field up again because the page may re-render it after every key
			// or click. A stale reference simply repeats the step, with no upper limit.
			while (staleElement) {
				try {
					WebElement fromDateInput = seleniumWebDriver.findElement(By.xpath(fromDateInputPath));
					fromDateInput.click();
					waitForJSandJQueryToLoad(seleniumWebDriver);
					Thread.sleep(200);
					staleElement = false;
				} catch (org.openqa.selenium.StaleElementReferenceException e) {
					staleElement = true;
				}
			}
			staleElement = true;
			// auf das Eingabefeld zugreifen
			while (staleElement) {
				try {
					WebElement fromDateInput = seleniumWebDriver.findElement(By.xpath(fromDateInputPath));
					fromDateInput.clear();
					waitForJSandJQueryToLoad(seleniumWebDriver);
					Thread.sleep(100);
					staleElement = false;
				} catch (StaleElementReferenceException e) {
					staleElement = true;
				} catch (InvalidElementStateException i) {
					// Manchmal will man das Feld gar nicht leeren ;-)
					staleElement = false;
				}
			}
			// auf das Eingabefeld alternativ zugreifen
			staleElement = true;
			while (staleElement) {
				// macht sich sicherheitshalber nochmal das ENDE vom Feld
				try {
					WebElement fromDateInput = seleniumWebDriver.findElement(By.xpath(fromDateInputPath));
					// Some date pickers leave text that clear() does not remove. END followed by
					// ten backspaces deletes up to ten characters, enough for a value like
					// dd.mm.yyyy.
					new Actions(seleniumWebDriver).click(fromDateInput).sendKeys(Keys.CLEAR).sendKeys(Keys.END)
							.sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE)
							.sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE)
							.sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE)
							.sendKeys(Keys.BACK_SPACE).perform();
					waitForJSandJQueryToLoad(seleniumWebDriver);
					Thread.sleep(200);
					staleElement = false;
				} catch (StaleElementReferenceException e) {
					staleElement = true;
				}
			}
			staleElement = true;
			// auf das Eingabefeld zugreifen
			while (staleElement) {
				try {
					WebElement fromDateInput = seleniumWebDriver.findElement(By.xpath(fromDateInputPath));
					fromDateInput.sendKeys(fromDate);
					waitForJSandJQueryToLoad(seleniumWebDriver);
					Thread.sleep(100);
					// ESC closes an open date picker so that it cannot cover the next field or the
					// search button.
					if (closeSelector)
						new Actions(seleniumWebDriver).sendKeys(Keys.ESCAPE).perform();
					staleElement = false;
				} catch (StaleElementReferenceException e) {
					staleElement = true;
				}
			}
			waitForJSandJQueryToLoad(seleniumWebDriver);
			Thread.sleep(500);

			// Bis-Datum
			LogDebug.invoke(LogDebug, logIdent + getLogMethod + "toDate: " + toDate);

			try {
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundenes Bis-Datum Feld: "
						+ wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(toDateInputPath))));
			} catch (TimeoutException | NoSuchElementException e) {
				isSelfException = true;
				throw new Exception("Bis-Datum Feld wurde nicht gefunden.  xPathExpression " + toDateInputPath + " ergab kein Ergebnis");
			}
			// auf das Eingabefeld zugreifen
			staleElement = true;
			while (staleElement) {
				try {
					WebElement toDateInput = seleniumWebDriver.findElement(By.xpath(toDateInputPath));
					toDateInput.click();
					waitForJSandJQueryToLoad(seleniumWebDriver);
					Thread.sleep(200);
					staleElement = false;
				} catch (StaleElementReferenceException e) {
					staleElement = true;
				}
			}
			staleElement = true;
			// auf das Eingabefeld zugreifen
			while (staleElement) {
				try {
					WebElement toDateInput = seleniumWebDriver.findElement(By.xpath(toDateInputPath));
					toDateInput.clear();
					waitForJSandJQueryToLoad(seleniumWebDriver);
					Thread.sleep(100);
					staleElement = false;
				} catch (StaleElementReferenceException e) {
					staleElement = true;
				} catch (InvalidElementStateException i) {
					// Manchmal will man das Feld gar nicht leeren ;-)
					staleElement = false;
				}
			}
			// auf das Eingabefeld zugreifen
			staleElement = true;
			while (staleElement) {
				// macht sich sicherheitshalber nochmal das ENDE vom Feld
				try {
					WebElement toDateInput = seleniumWebDriver.findElement(By.xpath(toDateInputPath));
					new Actions(seleniumWebDriver).click(toDateInput).pause(200).sendKeys(Keys.CLEAR)
							.sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE)
							.sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE)
							.sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE)
							.sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).perform();
					waitForJSandJQueryToLoad(seleniumWebDriver);
					Thread.sleep(100);
					staleElement = false;
				} catch (StaleElementReferenceException e) {
					staleElement = true;
				}
			}
			staleElement = true;
			// auf das Eingabefeld zugreifen
			while (staleElement) {
				try {
					WebElement toDateInput = seleniumWebDriver.findElement(By.xpath(toDateInputPath));
					toDateInput.sendKeys(toDate);
					waitForJSandJQueryToLoad(seleniumWebDriver);
					Thread.sleep(100);
					if (closeSelector)
						new Actions(seleniumWebDriver).sendKeys(Keys.ESCAPE).perform();
					staleElement = false;
				} catch (StaleElementReferenceException e) {
					staleElement = true;
				}
			}
			waitForJSandJQueryToLoad(seleniumWebDriver);
			Thread.sleep(500);

		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("Fehler beim Setzen der Formular-Felder (siehe Log - "
					+ "Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: "
					+ ExceptionUtils.getStackTrace(error));
		}

		// Suchbutton anklicken
		try {
			clickElementHandleErrors(seleniumWebDriver, "searchButton", searchButtonPath, loaderCatchstring, loaderExclustions,
					loaderPath, loadingText, true, externalLogger);
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		}
		// Extra 2-second pause after the search click, on top of the loader wait inside
		// clickElementHandleErrors.
		Thread.sleep(2000);

		return seleniumWebDriver;
	}

	/**
	 * überprüft ob etwas zu bestätigen ist (Internes Meldungssystem von Seiten) und
	 * wenn das der Fall ist prüft ob die Meldung automatisch geschlossen werden kann
	 * oder der Nutzer im Onlinebanking reagieren muss
	 * 
	 * @param seleniumWebDriver:        aktuelle WebDriver-Instanz
	 * @param logident:                 Prüfidentifikation
	 * @param longName:                 ausgeschriebener Name für Nachrichten
	 * @param loginUrl:                 login-URL für Nachrichten
	 * @param logoPath:                 Pfad zum Logo
	 * @param detectPath:               Detection xPath
	 * @param messagePath:              Message xPath
	 * @param closePath:                Close xPath
	 * @param lOADER_CATCHSTRING:       Text nach dem gesucht wird wenn der Loader den
	 *                                  Klick "fängt"
	 * @param lOADER_EXCLUSIONS:        Text nach dem NICHT gesucht wird wenn der
	 *                                  Loader den Klick "fängt"
	 * @param lOADER_PATH:              xPath des Loaders
	 * @param lOADER_TEXT:              Text des Loaders
	 * @param externalLogger:           Logger-Verbindung zur aufrufenden Anwendung
	 * @param externalProgressMonitor:  ProgressManager-Verbindung zur aufrufenden
	 *                                  Anwendung
	 * @param externalDialogInterface:  Dialoginterface zur aufrufenden Anwendung
	 * 
	 * @throws Exception Ausnahmefehler
	 */
	public static void checkAndCloseInfoMessage(WebDriver seleniumWebDriver, String logident, String longName, String loginUrl,
			String logoPath, String detectPath, String messagePath, String closePath, String lOADER_CATCHSTRING,
			String lOADER_EXCLUSIONS, String lOADER_PATH, String lOADER_TEXT, Class<?> externalLogger,
			Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogWarn = externalLogger.getMethod("warn", String.class);
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);

		boolean isSelfException = false;
		WebDriverWait wait2 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2));

		// interne Seitenmeldungen der Bank erkennen und wenn möglich schließen
		try {
			boolean hasAbortButton = false;

			// The loop only ends through an exception. After a message is closed, the next pass
			// waits for another one, and its 2-second timeout lands in the "no message" catch
			// below.
			do {
				LogInfo.invoke(LogInfo, logident + "Prüfen ob etwas bestätigt werden muss...");

				// warten bis die Meldungsbox geladen hat
				wait2.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectPath)));
				LogDebug.invoke(LogDebug, logident + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");

				// alle gemeldeten Headlines raussuchen
				String formWarnText = "";
				List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath));
				for (WebElement headline : allHeadlines) {
					String headlinetext = headline.getText();
					formWarnText += StringCharUtils.formMessageText(logident, headlinetext, externalLogger) + " ";
				}
				LogDebug.invoke(LogDebug, logident + "warnText: " + formWarnText);

				// Nutzer in UI über die Meldungen verständigen
				DialogWarn.invoke(DialogWarn,
						"Meldung der " + longName + ":\n\n\n" + formWarnText.trim()
								+ "\n\nBitte melden Sie sich am Online-Banking unter\n" + loginUrl
								+ "\nan und bestätigen Sie diese Meldung(en).",
						logoPath);

				LogDebug.invoke(LogDebug, logident + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
				// ohne Schließen-Button muss der Nutzer im Onlinebanking reagieren
				try {
					wait2.until(ExpectedConditions.presenceOfElementLocated(By.xpath(closePath)));
				} catch (TimeoutException | NoSuchElementException e) {
					hasAbortButton = false;
					isSelfException = true;
					throw new Exception("Im Onlinebanking muss auf folgende Meldung reagiert werden: " + formWarnText.trim());
				}
				// wurde der AbortButton gefunden ...
				hasAbortButton = true;
				LogWarn.invoke(LogWarn, logident + "Meldung(en) der Bank: " + formWarnText);
				MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);

				// Meldung über den Button schließen
				try {
					clickElementHandleErrors(seleniumWebDriver, "abortButton", closePath, lOADER_CATCHSTRING, lOADER_EXCLUSIONS,
							lOADER_PATH, lOADER_TEXT, true, externalLogger);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

			} while (hasAbortButton);

			// keine (weitere) Meldung gefunden
		} catch (TimeoutException | NoSuchElementException e) {
			LogInfo.invoke(LogInfo, logident + "Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
		} catch (Exception error) {
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else
				throw new Exception("Meldung anzeigen fehlerhaft: " + ExceptionUtils.getStackTrace(error));
		}
	}
}
