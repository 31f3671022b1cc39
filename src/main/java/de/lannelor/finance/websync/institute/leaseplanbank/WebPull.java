/*
 * Pulls the bookings of one savings account from a bank's web portal through an already logged-in
 * Selenium browser and turns them into the program's bank list format. The single static method
 * clears any bank notice overlays, checks that the account number is shown, opens the account
 * page, reads the balance and sets the requested date range. When the page reports bookings, it
 * downloads the statement PDF, extracts the text with PDFBox as ';'-separated lines and parses
 * each dated row into a 20-field list. Logging, progress and dialog output go through methods
 * looked up by reflection on caller-supplied classes. The result is a header built by
 * StatementWorker followed by the sorted booking rows.
 */
package de.lannelor.finance.websync.institute.leaseplanbank;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds only the static fetch routine; nothing is kept between calls, and all state lives in the
 * browser session passed in.
 */
public class WebPull {
	
	/**
	 * Expects the browser to be on the portal after login and both dates in dd.MM.yyyy form, since
	 * the weekend branch parses fromDateSimple with that pattern. Returns an untyped list: the
	 * StatementWorker header entries, then one 20-element list per booking. unterkonto is not
	 * read.
	 */
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String unterkonto, String fromDateSimple, String toDateSimple, Class<?> externalLogger,  Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		
		// Every lookup needs a public method taking exactly these parameter types, or getMethod
		// throws before any browser work starts. The calls below pass the Method object itself as
		// the target, which reflection ignores only for static methods, so the supplied classes
		// must offer these methods as static.
		final Method LogInfo = externalLogger.getMethod("info", new Class[] { String.class });
		final Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
		final Method LogWarn = externalLogger.getMethod("warn", new Class[] { String.class });
		final Method LogTrace = externalLogger.getMethod("trace", new Class[] { String.class });
		final Method DialogWarn = externalDialogInterface.getMethod("warn", new Class[] { String.class , String.class });
		final Method MonitorLog = externalProgressMonitor.getMethod("log", new Class[] { String.class });
		
		// Tag placed after the bank prefix in debug and trace messages, so log lines from this
		// method can be told apart.
		String getLogMethod = "[getTransData] ";

		// The 30-second wait is used for elements that must appear. The 2-second waitPlus below
		// only probes for optional overlays, so a page without them costs about two seconds
		// instead of thirty.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30L));
		// Set just before each deliberate throw. The outer catch then passes only the readable
		// message on, while any other exception gets a prefix and its full stack trace.
		boolean isSelfException = false;
		
		WebDriverWait waitPlus = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2L));
		
		try {
			// Start checking warn-message-window
			try {
				
				// Matches either the personal-details confirmation form by its id or a modal form
				// by a fragment of its text. Every h2 inside it is collected as the notice text
				// below.
				String xpathWarnWindows = "//div[@id='confirm-personal-details-form' or (@class='modal-form' and contains(.,'tigen Sie erneut Ihre Identit'))]";
				final String xpathWarnMessage = xpathWarnWindows + "//h2";
				// Any element whose data-test-id contains 'close' counts as a way to dismiss the
				// notice without acting in the portal.
				String xpathUncloseableButton = "//*[contains(@data-test-id,'close')]";
				
				boolean hasAbortButton = false;
				// Repeats while notices keep appearing. hasAbortButton is true on every completed
				// pass, so the loop ends only when the presence check at the start of the next
				// pass times out, which the catch after the loop turns into the "no notice" path.
				do {

					LogInfo.invoke(LogInfo, "[WebSync:LeasePlanBank] " + "Prüfen ob etwas bestätigt werden muss...");
					
					// Throws TimeoutException after 2 seconds if no notice window is present. This
					// is the normal exit from the notice handling.
					waitPlus.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xpathWarnWindows)));
					
					LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod  + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
					String formWarnText = "";
					List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(xpathWarnMessage));
					for (WebElement headline : allHeadlines) {
						String headlinetext = headline.getText();
						// Each headline goes through formMessageText and is appended with a
						// trailing space. For two headlines this gives "A B ", which is trimmed
						// before it is shown.
						formWarnText = formWarnText + StringCharUtils.formMessageText("[WebSync:LeasePlanBank] " ,headlinetext, externalLogger) + " ";
					}
					LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod  + "warnText: " + formWarnText);
					// The user is shown the notice in a dialog even when it can be closed
					// automatically afterwards, so every notice is reported once.
					DialogWarn.invoke(DialogWarn, "Meldung der LeasePlan Bank:" + "\n\n\n" + formWarnText.trim() + "\n\n" + "Bitte melden Sie sich am Online-Banking unter" + "\n" + "https://sparen.leaseplanbank.de/login/login" + "\n" + "an und bestätigen Sie diese Meldung(en).", "institutlogo-leaseplanbank.png" );
					LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
					try {
						// If no close element appears within 2 seconds, the notice cannot be
						// skipped. The sync aborts with the notice text and asks the user to act
						// in the online banking.
						waitPlus.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xpathUncloseableButton)));
					} catch (TimeoutException | NoSuchElementException e) {
						hasAbortButton = false;
						isSelfException = true;
						throw new Exception("Im Onlinebanking muss auf folgende Meldung reagiert werden: " + formWarnText.trim());
					}
					hasAbortButton = true;
					LogWarn.invoke(LogWarn, "[WebSync:LeasePlanBank] " + "Meldung(en) der Bank: " + formWarnText);
					MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);
					// Click on "Close" confirm-message-window
					try {
						// Clicks the close element through the shared helper, which is given the
						// loader constants from WebUtils. Any failure becomes a flagged WebDriver
						// error carrying the stack trace.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", xpathUncloseableButton, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
					// Checking Selenium reponse for selenium error or fatal server error
					try {
						// After closing, the page is checked for a Selenium or server error before
						// the loop looks for the next notice.
						WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
				}  while(hasAbortButton == true);
			} catch (TimeoutException | NoSuchElementException e) {
				// Reached only through the timeout of the 2-second presence check. The inner
				// failures are rethrown as plain Exception and skip this catch.
				LogInfo.invoke(LogInfo, "[WebSync:LeasePlanBank] " + "Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}

			// Kontonummer-Check -> Auf der Website vorhanden?
			LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "Check ob in der Kontoübersicht der Willkommen-Seite die Kontonummer enthalten ist ...");
			// The account number is inserted directly into the XPath text below, so it must not
			// contain a single quote or the expression becomes invalid.
			LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod + "Kontonummer-Check: IBANsub: " + kontonummer);
			try {
				// Any link whose text contains the account number confirms the account belongs to
				// this login. Any failure in the 30-second wait is reported as an unknown account
				// or an unexpected interim page.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//a" + "[contains(text(),'" + kontonummer + "')]" )));
				LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "OK - Kontonummer auf der Startseite vorhanden");
			} catch (Exception waiterror) {
				isSelfException = true;
				throw new Exception("Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte online prüfen");
			}
			
			// Open the account page
			LogInfo.invoke(LogInfo, "[WebSync:LeasePlanBank] " + getLogMethod + "Kontoansicht aufrufen ... (GET " + "https://sparen.leaseplanbank.de/tagesgeld/" + ")");

			try {
				// Loads the account page directly rather than clicking through. The fixed
				// one-second pause after the JS/jQuery wait gives page scripts time to finish
				// rendering.
				seleniumWebDriver.get("https://sparen.leaseplanbank.de/tagesgeld/");
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				Thread.sleep(1000L);
				LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "page after click: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception error) {
				// Unlike most other throws, this one is not flagged. The outer catch therefore
				// adds its own prefix and a second stack trace around this message.
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			// Checking Selenium reponse for selenium error or fatal server error
			String pageResponse = seleniumWebDriver.getPageSource();
			try {
				WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}

			// Get available transactions table
			wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//table"+"[@id='single-transactions']"+"//tbody"+"[@aria-live='polite']")));

			// get balance amount und prüfe ob die Seite das angegebene Konto beinhaltet
			String xpathAmountBalance = "(//td[contains(@class,'td-account bank') and contains(.,'" + kontonummer + "')]//following-sibling::td[@class='td-amount'])";
			try {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xpathAmountBalance)));
				seleniumWebDriver.findElement(By.xpath(xpathAmountBalance));
			} catch (Exception waiterror) {
				isSelfException = true;
				throw new Exception("Auf der Seite konnte kein 'Saldo' zum angegebenen Konto gefunden werden. Falsche oder andere Seite");
			}
			WebElement amountCollum = seleniumWebDriver.findElement(By.xpath(xpathAmountBalance));
			LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "getAmount: amountCollum: " + amountCollum);
			String amountText = amountCollum.getText();
			LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod + "AmountText: " + amountText);
			// korregiere den Saldobetrag wenn dieser der Wert '-' erhält, da dan getText() '-' anstatt '0,00' zurückgibt
			if (StringCharUtils.shrinkString(amountText).equals("-")) amountText = "0,00";
			// parseAndFormatAmount turns the displayed amount into a string that
			// Double.parseDouble accepts. The resulting value is used both in the text header and
			// in the StatementWorker header.
			Double amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
			LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod + "Amount: " + String.valueOf(amount));
			
			SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			Thread.sleep(1000L);
			
			Calendar dateNow = Calendar.getInstance();
			JavascriptExecutor jse = (JavascriptExecutor)seleniumWebDriver;

			// Timearea-Auswählbox
			Select timeAreaSelect = null;
			// findElement throws NoSuchElementException if the period selector is missing. That
			// error is unflagged and reaches the caller with its stack trace.
			timeAreaSelect = new Select(seleniumWebDriver.findElement(By.id("period-selector")));
			LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "timeAreaSelect: " + timeAreaSelect);
					
			// Calendar.DAY_OF_WEEK counts Sunday as 1, so 6, 7 and 1 are Friday, Saturday and
			// Sunday. Only on these days is a preset range chosen first, before the custom period
			// is set.
			if ((dateNow.get(Calendar.DAY_OF_WEEK) == 6) || (dateNow.get(Calendar.DAY_OF_WEEK) == 7) || (dateNow.get(Calendar.DAY_OF_WEEK) == 1)) { // Freitag, Samstag oder Sonntag
				long currentDate = new Date().getTime();
				long getDate = new SimpleDateFormat("dd.MM.yyyy").parse(fromDateSimple).getTime();
				// 86400000 ms is one day, so 14L * 86400000 * 12 is 168 days and the 6 variant is
				// 84 days. A start date older than 168 days picks 'all', one older than 84 days
				// picks 'sixmonths', and anything newer picks 'threemonths'.
				if (getDate < (currentDate - 14L * 86400000 * 12)) {
					LogInfo.invoke(LogInfo, "[WebSync:LeasePlanBank] " + "Wegen Wochende wurde der Abrufzeitraum auf 'Alle' gesetzt, um ausstehende Transaktionen im aktuellen Saldo zu beachten");
					MonitorLog.invoke(MonitorLog, "Wegen Wochende Abrufzeitraum auf 'Alle' gesetzt um ausstehende Transaktionen im akutellen Saldo zu beachten");
					timeAreaSelect.selectByValue("all");
				} else if (getDate < (currentDate - 14L * 86400000 * 6)) {
					LogInfo.invoke(LogInfo, "[WebSync:LeasePlanBank] " + "Wegen Wochende wurde der Abrufzeitraum auf 6 Monate gesetzt, um ausstehende Transaktionen im aktuellen Saldo zu beachten");
					MonitorLog.invoke(MonitorLog, "Wegen Wochende Abrufzeitraum auf 6 Monate gesetzt um ausstehende Transaktionen im akutellen Saldo zu beachten");
					timeAreaSelect.selectByValue("sixmonths");
				} else {
					LogInfo.invoke(LogInfo, "[WebSync:LeasePlanBank] " + "Wegen Wochende wurde der Abrufzeitraum auf 3 Monate gesetzt, um ausstehende Transaktionen im aktuellen Saldo zu beachten");
					MonitorLog.invoke(MonitorLog, "Wegen Wochende Abrufzeitraum auf 3 Monate gesetzt um ausstehende Transaktionen im akutellen Saldo zu beachten");
					timeAreaSelect.selectByValue("threemonths");
				}
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			}
			// auf angegebenes Datum setzen:
			timeAreaSelect.selectByValue("period");
			SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			
			// Datepicker FROM
			WebElement fromDateInput = seleniumWebDriver.findElement(By.id("start-date-period"));
			LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "fromDateInput: " + fromDateInput);
			LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "fromDate: " + fromDateSimple);
			
			// The date goes into the input's value attribute through JavaScript, with dots turned
			// into dashes, so dd.MM.yyyy becomes dd-MM-yyyy. Nothing is typed into the field.
			jse.executeScript("document.getElementById('" + "start-date-period" + "').setAttribute('value', '" + fromDateSimple.replace(".", "-") + "');");
			SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "fromDateInput (after set): " + fromDateInput);

			// Datepicker TO
			WebElement toDateInput = seleniumWebDriver.findElement(By.id("end-date-period"));
			LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "toDateInput: " + toDateInput);
			LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "toDate: " + toDateSimple);
			
			// The end date is set the same way as the start date, again as dd-MM-yyyy in the value
			// attribute.
			jse.executeScript("document.getElementById('" + "end-date-period" + "').setAttribute('value', '" + toDateSimple.replace(".", "-") + "');");
			SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "toDateInput (after set): " + toDateInput);

			// Show button
			WebElement showButton = seleniumWebDriver.findElement(By.xpath("//button[@data-show='period']"));
			// Remove disabled attribute from button
			jse.executeScript("arguments[0].removeAttribute('disabled')", showButton);
			
			// The disabled attribute is removed by script before the click, so the click is not
			// blocked by the button still counting as disabled after the scripted date values.
			SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "Click showButton: " + showButton);
			showButton.click();
			SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			
			// Fixed pause after the page update, before the page is searched for the empty-result
			// message.
			Thread.sleep(1000L);
			
			// The header text is what the method returns as the raw statement when no PDF is
			// processed. It holds the fetch time from Date.toString(), the account number and the
			// balance as a ';'-separated key/value text.
			String transData = "Automatisch generierter Kontoauszug für ein Konto der LeasePlan Bank" + "\n" + "\n" + "\n" + "Datum des Auszugs:;" + new Date() + "\n" + "Kontonummer:;" + kontonummer + "\n" + "Kontostand:;" + amount + "\n";
			boolean haveNewTrans = false;
			// Check ob Transaktionen vorhanden sind oder nur eine Fehlermeldung in einem DIV-blocks - Beispiel text: "Im Abrufzeitraum sind keine aktuell gebuchten Transaktionen vorhanden"
			try {
				// findElement never returns null; it throws when nothing matches. So the
				// message-found case appends the fixed no-bookings text, and the catch is the
				// normal path that marks new bookings as present.
				if (seleniumWebDriver.findElement(By.xpath("//div[contains(text(),'keine aktuell gebuchten Transaktionen vorhanden')]")) != null) {
					transData += "\n" + "Datum;Beschreibung;Betrag EUR" + "\n" + "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
				}
			} catch (Exception waiterror) {
				haveNewTrans = true;
				LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] xpath " + "//div[contains(text(),'keine aktuell gebuchten Transaktionen vorhanden')]" + " NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
			}
			// Download PDF of transactions
			
			File downloadedFile = null;
			String pdftext = transData;
			// LOCALTEST-ANFANG
			boolean localTest = false;
			if (localTest == true) {

				haveNewTrans = false;
				
				// FIXES TESTFILE
				String pdfFixTempFilePath = "/Users/exampleuser/Desktop/Kontoauszug.pdf";
				downloadedFile = new File(pdfFixTempFilePath);
				
			}
			// LOCALTEST-ENDE
			if ((haveNewTrans == true) && (localTest == false)) {
				// Takes the last button whose text contains 'Download', by XPath position last(),
				// since the page can show more than one.
				WebElement downloadButton = seleniumWebDriver.findElement(By.xpath("(//button[contains(.,'Download')])[last()]"));
				LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "Click downloadButton: " + downloadButton);
				downloadButton.click();
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				Thread.sleep(1000L);
				
				LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "Warte auf die Fertigstellung des PDF-Kontoauszugs ...");
				// The PDF is treated as ready once the overview's loader wrapper sits inside a div
				// styled display: none, meaning the loader has been hidden again.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//li[@data-module='TransactionsOverview']/child::div[@style='display: none;']/child::div[@class='loader__wrapper']")));
				
				LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
				// The outer loop repeats while the newest file in the downloads folder still ends
				// in .crdownload, at most 60 times. The inner loop polls up to 30
				// times, one second apart, for any file at all. A newer unrelated file in that
				// folder would be taken as the statement.
				int downloadRounds = 0;
				do {
					Thread.sleep(500L);
					int waiter = 0;
					do {
						downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
						if (downloadedFile == null) {
							Thread.sleep(1000L);
							waiter++;
						}
					} while ((downloadedFile == null) && (waiter < 30));
					// A null result after 30 polls, or a file that vanished, aborts with a hint
					// about security software blocking the browser and download paths read from
					// system properties.
					if (downloadedFile == null || !downloadedFile.exists()) {
						isSelfException = true;
						throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); " + "Blockiert ein Sicherheitsprogramm? " + "Außnahmen für die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
					}
				} while (downloadedFile.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60); // Warte wenn der Download noch nicht abgeschlossen ist
				// After 60 rounds the newest file still ends in .crdownload, so the download is
				// treated as unfinished and the user is asked to retry later.
				if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
			}

			// Only when a PDF was obtained is the header text replaced by the PDF text. Otherwise
			// pdftext stays the header, with or without the no-bookings line.
			if ((haveNewTrans == true) || (localTest == true)) {
				LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());
				// load PDF
				MemoryUsageSetting.setupTempFileOnly();
				// Loads the downloaded statement with PDFBox. This throws if the file is not a
				// readable PDF, and such an error reaches the caller unflagged with its stack
				// trace.
				PDDocument pdf = PDDocument.load(downloadedFile);
				
				LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "[PDDocument.load FILE]: " + pdf);
				// Create CSV from PDF
				LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "Erzeuge einen Kontoauszug aus PDF ..." );
				try {
					PDFTextStripper stripper = new PDFTextStripper();
					// The stripper writes ';' where it separates words, and position sorting keeps
					// each visual line together. Each table row of the PDF therefore becomes one
					// ';'-separated text line for the matrix parser below.
					stripper.setWordSeparator(";"); //CSV
					stripper.setSortByPosition(true); // Aktivieren wenn man dummy-worte im text wie zB: keine buchungen vorhanden hat und die werte vor und/oder nach der tabelle stehen
					pdftext = stripper.getText(pdf);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Beim Lesen der PDF hat es Fehler gegeben (siehe Log)" + "\n" + "Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
				}
				LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod + "getDataExport: soeben abgeholte und umgewandelte PDF-Rechnung (pdftext): " + "\n" + pdftext);
				
				// The document is closed after the text has been extracted, and before the file is
				// deleted.
				pdf.close(); // Close pdf
				
				if (localTest == false) {
					LogDebug.invoke(LogDebug, "[WebSync:LeasePlanBank] " + getLogMethod + "deleting downloaded transactions-file ...");
					// The downloaded statement is removed, so the next run's newest-file search
					// does not pick up this file again.
					FileSysUtils.forceDeleteTarget(downloadedFile);
				}
				
			}
			LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod + "pdfResponse: " + "\n\n" + "====================== BEGIN DATA ======================" + "\n" + pdftext + "\n" + "======================= END DATA =======================" + "\n");
			
			// Final transaction data to return
			
			String[] dataResponse = new String[2];
			dataResponse[0] = pdftext;
			dataResponse[1] = Double.toString(amount);
			
			String[][] matrixArrayData = null;
			// Wandle den PDF-Text in ein 2d-String-Array um
			// Ersetze alle vorkommnisse des Converterwertes im Rohinhalt vor der Umwandlung
			matrixArrayData = StringCharUtils.data2matrixArray(pdftext.replace("\"", "\\\""), '"', ';', externalLogger);

			// Eine ArrayList je Transaktion mit den Feldern 0 bis 19
			ArrayList transactionDataList = new ArrayList();
			// Index of the inner list being filled. It is raised only after all 20 fields are
			// added, so it always points to the last list appended.
			int arrayRowCount = 0;
			for (int i = 0; i < matrixArrayData.length; i++) { // i = row // Transaktionszeilen auslesen
				// wenn die erste UMSATZ-Spalte NICHT leer ist UND ein korrekter Datumswert vorhanden ist
				if ((matrixArrayData[i] != null) &&  (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0]))) {
					
					LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
					// Only lines with date
					try {
						// A row counts as a booking only if the first field splits on dots into at
						// least three numeric parts, as a date dd.MM.yyyy does. For '12,50',
						// parseFloat throws and the row is skipped. For '12.50' the third part is
						// missing, giving ArrayIndexOutOfBoundsException, and the row is skipped
						// too.
						String[] checkColumn = matrixArrayData[i][0].trim().split("\\.");
						float testnumber = Float.parseFloat(checkColumn[0]);
						testnumber = Float.parseFloat(checkColumn[1]);
						testnumber = Float.parseFloat(checkColumn[2]);
						// A second field of exactly 10 characters with three dot parts is another
						// date. Such a row is skipped as an empty date line without a booking.
						if (matrixArrayData[i][1].length() == 10) {
							// Wenn sich in Spalte 1 zwei Punkte befinden, handelt es sich um eine Datumszzeile, welche aber leer ist => daher IGNORIEREN!
							String[] checkColumn2 = matrixArrayData[i][1].trim().split("\\.");
							if (checkColumn2.length == 3) continue;
						}
						// Wenn die Anzahl der Spalten in der Zeile kleiner 3 ist, handelt es sich um eine uninteressante Zeile => daher IGNORIEREN!
						if (matrixArrayData[i].length < 3) continue;
						
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
					} catch (NumberFormatException e) {
						continue; // parseFloat Fehler = uninteressante Zeile
					} catch (ArrayIndexOutOfBoundsException e) { // Ignure no valid rows
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + e.toString());
						continue;
					}

					// Daten aus dem Auszug auf die ArrayList befüllen und NICHT speichern !!
					int setPos = 0;
					// The amount is always read from field 4-setPos, so rows with 5, 4 or 3 fields
					// all use their last field. The description field 2-setPos becomes 2, 1 or 0
					// and the direction field 3-setPos becomes 3 or 2. Rows with more than 5
					// fields keep setPos 0.
					if (matrixArrayData[i].length == 3) setPos = 2;
					if (matrixArrayData[i].length == 4) setPos = 1;
					
					try {
						
						transactionDataList.add(new ArrayList()); // ArrayRow/Groupe erstellen
						
						//Umsatzpositionen
						// Transaktion: Buchungstag
						String[] arraydatum = matrixArrayData[i][0].trim().substring(0, 10).split("\\.");
						((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10)-1, Integer.parseInt(arraydatum[0], 10)));
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(0));
						
						// Transaktion: Valuta (Kopie der Buchungstag-Werte)
						String[] arrayvaluta = matrixArrayData[i][0].trim().substring(0, 10).split("\\.");
						((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10)-1, Integer.parseInt(arrayvaluta[0], 10)));
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(1));
						
						// Transaktion: Betrag vorzeichen abfragen
						double betrag = Double.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][4-setPos]).replaceAll("[A-Za-z]+", "").replaceAll("\\.", "").replaceAll(",", ".").replaceAll("&nbsp;", "").replaceAll("\u00A0", "").replaceAll("€", "").replaceAll("&euro;", "").replaceAll("\\+", "").replaceAll("\\s", "").trim());
						// The sign comes only from the direction field being exactly 'ab'; any
						// other value leaves the amount positive. Three-field rows have no
						// direction field and stay positive.
						if ((matrixArrayData[i].length > 3) && (matrixArrayData[i][3-setPos].equals("ab"))) betrag *= -1;
						
						((ArrayList)transactionDataList.get(arrayRowCount)).add(Double.valueOf(betrag));
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(2));
						
						// Transaktion: Saldo (nicht von der Bank)
						((ArrayList)transactionDataList.get(arrayRowCount)).add(Double.valueOf(Double.parseDouble("0")));
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(3));
						
						// Transaktion: Währung (nur in EUR möglich)
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String("EUR"));
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(4));
						
						// Three-field rows are always classed as interest. Otherwise 'Zinsen'
						// anywhere or exactly 'Zins' in the description marks interest, 'ab' or
						// 'dazu' in the direction field marks a transfer, and any other row gets
						// an empty type.
						if (matrixArrayData[i][2-setPos].contains("Zinsen") || matrixArrayData[i][2-setPos].equals("Zins") || matrixArrayData[i].length == 3) {
							((ArrayList)transactionDataList.get(arrayRowCount)).add("Zinszahlung");
						} else if (matrixArrayData[i][3-setPos].equals("ab") || matrixArrayData[i][3-setPos].equals("dazu")) {
							((ArrayList)transactionDataList.get(arrayRowCount)).add("Überweisung"); // "ab" oder "dazu" Kat. "Überweisung"
						} else { // "" (keine Angabe) falls Referenz-Nummer oder Kontonummer gesetzt
							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // Kein Wert
						}
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(5));

						// Transaktion: Verwendungszweck / Bezeichnung / Beschreibung
						if ((matrixArrayData[i].length > 3) && (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][2-setPos]))) {
							((ArrayList)transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][2-setPos].replaceAll("\\<.*?\\>", ""))); // Entferne HTML-Tags
						} else {
							((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // Kein Wert
						}
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(6));
						

						// Gegenkonto
						String transKonto = "";
						String transBLZ = "";
						String transIBAN = "";
						String transBic = "";
						String transName = "";

						// Counterparty fields are filled only for five-field rows with a non-empty
						// second field. All other rows keep the five empty strings.
						if ((!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][1])) && (matrixArrayData[i].length == 5)) {
							// Gegenkonto (IBAN aus pdf auslesen und parsen)
							transIBAN = matrixArrayData[i][1].replaceAll("\\s+","");
							if (transIBAN.startsWith("DE")) { // IBAN
								// A German IBAN has 22 characters: country code, two check digits,
								// an 8-digit bank code at indices 4 to 11 and the 10-digit account
								// number from index 12. The code takes these two parts directly
								// from those positions.
								transBLZ = transIBAN.substring(4, 4 + 8); // IBAN-DE: Start ab 5. Zeichen
								transKonto = transIBAN.substring(4 + 8);  // IBAN-DE: 10-Stellige Kontonummer beginnt dannach
								// Wenn die Kontonummer mit der des Auszugs übereinstimmt, ist es ein umsatz zwischen zwei Konten beim gleichen Institut und muss immer auf die entsprechende eigene BANK und das eigene KONTO mappen
								if (!transKonto.equals(kontonummer)) {
									transName = "";
									transBic = "";
								} else {
									transIBAN = "";
									transBLZ = "";
									transKonto = "";
								}
							} else if (transIBAN.length() == 10) {
								// Kontonummer
								transKonto = transIBAN;
								transIBAN = "";
								transBLZ = "";
							} else {
								// Kein Wert
								transBLZ = "";
								transKonto = "";
							}
						}
						((ArrayList)transactionDataList.get(arrayRowCount)).add(transIBAN);
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(7));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(transBic);
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(8));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(transName);
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(9));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(transKonto);
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(10));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(transBLZ);
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(11));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // Kommentar
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(12));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // Primanotakennzeichen
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(13));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // Kundenreferenz (nicht beim pdf)
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(14));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // EndToEnd-Referenz (nicht beim pdf)
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(15));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // Mandatsreferenz (nicht beim pdf)
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(16));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // Transaktions-ID (nicht beim pdf)
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(17));
						((ArrayList)transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i+1)); // Merke die Zeilennummer des Auszuges
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(18));				
						((ArrayList)transactionDataList.get(arrayRowCount)).add(Boolean.FALSE); // vorhanden? => beim einlesen der datenquellen für den abgleich
						LogTrace.invoke(LogTrace, "[WebSync:LeasePlanBank] " + getLogMethod  + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(19));				
						
						arrayRowCount++; // Gehe in die nächste Row
					} catch (Exception error) {
						isSelfException = true;
						// Any failure while building a row aborts the whole fetch instead of
						// skipping the row. By then an incomplete inner list has already been
						// appended.
						throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
					}
				} // Zeile ist nicht leer und beginnt mit einem korrekten Datum (dd.MM.yyyy)
			} // Schleife über alle Zeilen der Matrix

			// The booking lists are sorted by StatementWorker before being appended, so the
			// returned order does not follow the PDF line order.
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "", externalLogger, externalProgressMonitor);		
			// The header entries use the current balance for both balance arguments and 0.00 for
			// the third. The sorted booking lists follow right after them in the same list.
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("LeasePlanBank", kontonummer, amount, amount, 0.00D, fromDateSimple, toDateSimple);
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);
			
			return sortetBankArrayListAndData;
		} catch (Exception error) {
			// Flagged errors keep only their message, which is already written for the user. Any
			// other exception, such as a Selenium timeout, is wrapped with a generic prefix and
			// its full stack trace.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			}
			throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
		}
	}

}
