/*
 * Drives a Selenium browser through the RaboDirect online-banking pages to read one account's
 * balance and download its transactions as a CSV file, then turns that file into the bank array
 * list used elsewhere in the program. getTransData does this in one pass: it opens the account
 * overview, reports or dismisses bank notices, reads the balance of the account whose number
 * appears in the list, opens the download panel, enters the date range and waits for the finished
 * file in the browser's download folder. Logging, progress and warning dialogs go through classes
 * passed in as parameters and are called by reflection, so there is no compile-time dependency on
 * them. Any failure leaves the method as a plain Exception whose message is meant for the user.
 */
package de.lannelor.finance.websync.institute._archiv.rabodirect;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Ruft die Kontoumsätze eines RaboDirect-Kontos per Selenium ab (CSV-Download)
 * und gibt sie zusammen mit dem Kontostand als Bank-Array-Liste zurück.
 */
public class WebPull {

/**
 * Returns one list: first the header built by StatementWorker.createBankArrayListHeader, then the
 * sorted transaction rows of 20 entries each. The three Class parameters must provide static
 * methods with the exact signatures looked up below. A missing method makes getMethod throw
 * NoSuchMethodException before any page is loaded. fromDateSimple and toDateSimple are typed into
 * the date fields as given, so they must already be in the field's dd.MM.yyyy form. An empty
 * toDateSimple is filled with today's date further down.
 */
static public ArrayList getTransData(WebDriver seleniumWebDriver, String accountNr, String fromDateSimple, String toDateSimple, final Class<?> externalLogger, final Class<?> externalProgressMonitor, final Class<?> externalDialogInterface) throws Exception {
	// Classes, Methods, Variables, Objekte und ArrayListen für die Rückgabe
	Class<?> LOGGER_CLASS = externalLogger;
	// Each invoke call below passes the Method object itself as the receiver. Reflection accepts
	// that only for static methods, so every looked-up logger, dialog and monitor method must be
	// static.
	Method LogInfo = LOGGER_CLASS.getMethod("info", new Class[] {String.class});
	Method LogWarn = LOGGER_CLASS.getMethod("warn", new Class[] {String.class});
	LOGGER_CLASS.getMethod("error", new Class[] {String.class});
	Method LogDebug = LOGGER_CLASS.getMethod("debug", new Class[] {String.class});
	Method LogTrace = LOGGER_CLASS.getMethod("trace", new Class[] {String.class});
	Class<?> DialogInterfaceClass = externalDialogInterface;
	Method DialogWarn = DialogInterfaceClass.getMethod("warn", new Class[] {String.class, String.class});
	Class<?> progressMonitorClass = externalProgressMonitor;
	Method MonitorLog = progressMonitorClass.getMethod("log", new Class[] {String.class});
	Method MonitorSetPercent = progressMonitorClass.getMethod("setPercentComplete", new Class[] {int.class});

	// replacer or variable definitions
	String callerFunction = "getTransData";
	// Prefix "[getTransData] " put in front of most log lines, so entries from this method can be
	// found in a shared log.
	String getLogMethod = "[" + callerFunction + "] ";

	// Using selenium and wait timeout:
	WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));
	// The one-second wait is used only to probe for optional dialog elements, so a page without a
	// notice costs about one second per probe instead of thirty.
	WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
	WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

	// Set before each throw that already carries a user-readable message. The outer catch then
	// passes on only that message, while unexpected exceptions are wrapped together with their
	// full stack trace.
	boolean isSelfException = false;

	// All steps share this try. Exceptions thrown outside the small inner try blocks, such as from
	// the unguarded clicks or waits further down, reach the outer catch with isSelfException still
	// false and get the generic prefix.
	try {

		// Abfrage aller Umsatzdaten, Liste mit Daten-Objekten vorbereiten, + Monitor
		LogInfo.invoke(LogInfo, "[WebSync:RaboDirect] " + getLogMethod + "Kontoübersicht aufrufen ... (GET " + "https://www.rabodirect.de/mein-konto/AccountOverview" + ")");
		// Loading the overview waits until no element matching the spinner XPath is visible any
		// more. Any failure, including a navigation error, becomes a "WebDriver-Fehler" with the
		// stack trace.
		try {
			// Kontoübersicht abrufen, und dann die Liste der Verfügbaren Konten (mit Kontonummer) anzeigen:
			seleniumWebDriver.get("https://www.rabodirect.de/mein-konto/AccountOverview");
			SeleniumUtils.waitForPageLoading(seleniumWebDriver, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
			LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "accountspage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		}
		// The page source is taken once here for the error check. It is fetched again after each
		// dismissed dialog, because closing one changes the page.
		String pageLoginAccounts = seleniumWebDriver.getPageSource();
		String confirmationIdentifier = "";
		String confirmationMessage = "";
		String closeButtonId = "";
		String confirmationCheckboxId = "";
		boolean hasStringPrompt = false;
		try {
			// Any exception from WebUtils.checkSeleniumResponseHasError aborts the run. Its
			// message is reused with a page-specific prefix.
			WebUtils.checkSeleniumResponseHasError(pageLoginAccounts, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			// ELEMENTE VORBEREITEN
			confirmationIdentifier = "//div[contains(@id,'mxui_widget_Underlay')]";
			confirmationMessage = "//div[contains(@id,'mxui_widget_Window')]";
			closeButtonId = "//span[contains(@class,'btn-icon-close')]";
			// Matches the read-confirmation label for either of the two checkbox texts the notice
			// dialog can show.
			confirmationCheckboxId = "//span[text()='Ich habe die Informationen gelesen.' or text()='Als gelesen markieren']//ancestor::div//label";
			hasStringPrompt = false;
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("Fehler auf der Kontoübersicht-Seite: " + error.getMessage());
		}
		String warnText = "";
		// Handles one notice dialog per pass and repeats only while a dialog with a close button
		// was found and closed. A pass that finds no underlay within one second sets
		// hasStringPrompt to false and ends the loop.
		do {
			LogInfo.invoke(LogInfo, "[WebSync:RaboDirect] Prüfen ob etwas bestätigt werden muss...");
			try {
				// if the Element is not present the Exception "org.openqa.selenium.TimeoutException: Expected condition failed: waiting for presence of element located by: ..."
				wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(confirmationIdentifier)));
				// Reaching this line means the modal underlay exists. A missing h3 or p inside the
				// window throws NoSuchElementException, which the catch at the end of the loop
				// body treats as "no notice".
				LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "Dialog mit Bank-Meldung erkannt die bestätigt werden muss...");
				String warnHeader = seleniumWebDriver.findElement(By.xpath(confirmationMessage + "//h3")).getText();
				warnText = StringCharUtils.formMessageText("[WebSync:RaboDirect] ", seleniumWebDriver.findElement(By.xpath(confirmationMessage + "//p")).getText(), externalLogger);
				LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "warnText: " + warnText);
				// The user is always shown the notice first, even when it can be closed
				// automatically afterwards. The second argument names the logo image file for the
				// dialog.
				DialogWarn.invoke(DialogWarn, "Wichtige Meldung der RaboDirect Deutschland:\n"
					+ "\n"
					+ "\n"
					+ warnHeader
					+ "\n"
					+ "\n"
					+ warnText
					+ "\n"
					+ "\n" + "Bitte melden Sie sich am Online-Banking unter\n" + "https://www.rabodirect.de/mein-konto"
					+ "\n" + "an und bestätigen Sie diese Meldung(en).", "institutlogo-rabodirect.png");
				LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
				// A notice without a close button cannot be dismissed here. The run is then
				// aborted with the notice header and text as the message, so the user sees what
				// must be confirmed online.
				try {
					// if the Element is not present the Exception "org.openqa.selenium.TimeoutException: Expected condition failed: waiting for presence of element located by: ..."
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(closeButtonId)));
					hasStringPrompt = true;
				} catch (TimeoutException | NoSuchElementException e) {
					hasStringPrompt = false;
					// throw this error to cancel process and display the message and the info to acknowledge it
					isSelfException = true;
					throw new Exception(warnHeader + " " + warnText);
				}
				LogWarn.invoke(LogWarn, "[WebSync:RaboDirect] Wichtige Meldung der Bank: " + warnText);
				MonitorLog.invoke(MonitorLog, "Wichtige Meldung der Bank: " + warnText);
				// click button to confirm or continue
				try {
					// The read checkbox is optional: if it does not appear within one second, only
					// the close button is clicked. A click failure on either element is wrapped as
					// a WebDriver error.
					try {
						// if the Element is not present the Exception "org.openqa.selenium.TimeoutException: Expected condition failed: waiting for presence of element located by: ..."
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(confirmationCheckboxId)));
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "readCheckbox", confirmationCheckboxId, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (TimeoutException | NoSuchElementException e) {
						LogInfo.invoke(LogInfo, "[WebSync:RaboDirect] Keine Checkbox zum Bestätigen des Lesens der Information vorhanden. OK");
					}
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "closeButton", closeButtonId, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
				} catch (Exception clickerror) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(clickerror));
				}
				try {
					// The fresh page source after closing the dialog is checked for server errors
					// before the next pass looks for another notice.
					pageLoginAccounts = seleniumWebDriver.getPageSource();
					WebUtils.checkSeleniumResponseHasError(pageLoginAccounts, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}
			} catch (TimeoutException | NoSuchElementException e) {
				// Also reached when the underlay is present but its header or text element is
				// missing. In that case the dialog is left open and the run continues.
				hasStringPrompt = false;
				LogInfo.invoke(LogInfo, "[WebSync:RaboDirect] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}
		} while (hasStringPrompt);
		try {
			// Waits up to 30 seconds for the account list widget. If it never appears, the message
			// reports that no accounts seem to exist.
			wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//div[contains(@id,'mxui_widget_ListView_')]")));
		} catch (Exception waiterror) {
			isSelfException = true;
			throw new Exception("Kein Konto-Block gefunden (scheinbar keine Konten vorhanden): " + waiterror.getMessage());
		}
		// 4.2.) Seite der Kontoauszugsliste abrufen
		LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "Abzurufende Kontonummer: " + StringCharUtils.banknumAddSpacesLikeIBAN(accountNr));
		try {
			// Only a list item whose text contains the spaced account number counts. Ten seconds
			// without one aborts with the "IBAN not found" message.
			wait10.until(ExpectedConditions.presenceOfAllElementsLocatedBy(By.xpath("//li[contains(@id,'ListViewItem_') and contains(.,'" + StringCharUtils.banknumAddSpacesLikeIBAN(accountNr) + "')]")));
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("Angegebene IBAN oder Kontodetails-Link nicht gefunden, prüfen Sie Ihre Angaben oder melden Sie den Fehler im Forum");
		}
		// Finden von IBAN und Kontostand in einem Web-Elemente Zugriff
		String kontoDetailsLink = "(//li[contains(@id,'ListViewItem_') and contains(.,'" + StringCharUtils.banknumAddSpacesLikeIBAN(accountNr) + "')]//div[contains(@class,'balance')])[1]";
		// The XPath above picks the first balance div inside the matching list item. The same
		// element is read for the balance here and clicked later to open the account details.
		String amountText = "";
		double amount = Double.NaN;
		// The spinner wait runs after the balance element exists and before its text is read, so a
		// balance still being loaded is not taken.
		try {
			wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(By.xpath(kontoDetailsLink)));
			SeleniumUtils.waitForPageLoading(seleniumWebDriver, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
			amountText = seleniumWebDriver.findElement(By.xpath(kontoDetailsLink)).getText();
			LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "Ausgelesener nicht formatierter RAW-Saldo aus der Seite:\n" + amountText);
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("Auslesen des Saldo fehlgeschlagen: " + ExceptionUtils.getStackTrace(error));
		}
		// Parsed outside any inner try, so a balance text that parseAndFormatAmount cannot turn
		// into a number raises NumberFormatException. That exception reaches the outer catch as an
		// unexpected error with its stack trace.
		amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
		LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "Ausgelesener und formatierter Saldo aus der Seite: " + amount);
		// Progress moves in fixed steps: 25 after the balance, 30 and 40 after the details page,
		// 45 with the download panel, 55 before the file wait, and 65 before parsing.
		MonitorSetPercent.invoke(MonitorSetPercent, 25);
		try {
			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "kontoDetailsLink", kontoDetailsLink, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		}
		String accdetailResponse = seleniumWebDriver.getPageSource();
		try {
			WebUtils.checkSeleniumResponseHasError(accdetailResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
		}
		MonitorSetPercent.invoke(MonitorSetPercent, 30);
		MonitorSetPercent.invoke(MonitorSetPercent, 40);
		// 4.3.) "[...] herunterladen" - Kontoauszug in das Filtern-Tab wechseln
		String downloadsectionLink = "//a[contains(.,' herunterladen')]";
		// Opens the panel whose link text contains " herunterladen". This click is not wrapped, so
		// its failure gets the generic outer message.
		SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadsectionLink", downloadsectionLink, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
		try { //warten auf das Laden des Panels
			wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//a[contains(.,'CSV')]")));
		} catch (TimeoutException | NoSuchElementException e) {
			// If the CSV link did not appear within ten seconds and the panel link still carries
			// the btn-default class, the panel is taken as not opened and is clicked exactly once
			// more. Nothing waits after this retry. With no panel link at all, get(0) throws
			// IndexOutOfBoundsException into the outer catch.
			if (seleniumWebDriver.findElements(By.xpath(downloadsectionLink)).get(0).getAttribute("outerHTML").contains("btn-default")) {
				LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "Aufruf des Filter-Tab wohl fehlgeschlagen, versuche es nochmals...");
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadsectionLink", downloadsectionLink, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
			}
		}
		MonitorSetPercent.invoke(MonitorSetPercent, 45);
		// 4.4.) CSV Radio Button setzen
		SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "setTypeCSV", "//a[contains(.,'CSV')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
		// 4.5.1) Felder für Zeitbereich setzen
		Calendar dateNow = Calendar.getInstance();

		LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "LocalDateTime.now().getHour(): " + LocalDateTime.now().getHour());
		// Before 03:00 local time the end date is forced to yesterday, overriding any value the
		// caller gave. Example: a call at 01:30 on the 15th sends the 14th. Calendar.getInstance
		// and LocalDateTime.now both use the default time zone, so the hour and the shifted date
		// agree.
		if (LocalDateTime.now().getHour() < 3) {
			// Abruf zwischen 0 Uhr und 3 Uhr: als Bis-Datum wird das Datum des Vortages genommen
			dateNow.add(Calendar.DATE, -1);
			toDateSimple = new SimpleDateFormat("dd.MM.yyyy").format(new Date(dateNow.getTimeInMillis()));
		}

		// Leeres Bis-Datum wird mit dem aktuellen Datum aufgefüllt
		String dateNowSimple = null;
		// Reached with an empty end date only after 03:00, because the branch above always fills
		// toDateSimple. Then the end date becomes today in dd.MM.yyyy, and the placeholder CSV
		// below reports the same range.
		if (StringCharUtils.isNullOrEmptyOrNothing(toDateSimple)) { // = leeres BIS-Datum
			dateNowSimple = new SimpleDateFormat("dd.MM.yyyy").format(new Date(dateNow.getTimeInMillis()));
			toDateSimple = dateNowSimple; // zum Weiterverwenden
		} else {
			dateNowSimple = toDateSimple;
		}
		// Writes every input element on the page to the log, which helps when the date-field
		// XPaths below no longer match.
		SeleniumUtils.showFormatedListOfAllWebElementsInLog(seleniumWebDriver, "//input", externalLogger);
		// date field (fromDate is on left side and toDate is on the right side)
		try {
			// If no date input group appears within ten seconds, the filter link whose text
			// contains "bersicht filtern" is clicked once. The lookup of the fields below still
			// runs whether or not that helped.
			wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//div[contains(@class,'input-group date')]")));
		} catch (TimeoutException | NoSuchElementException e) {
			LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "Aufruf des Filter-Tab wohl fehlgeschlagen, versuche es nochmals...");
			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterLink", "//a[contains(.,'bersicht filtern')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
		}
		WebElement fromDateField = null;
		WebElement toDateField = null;
		try {
			// The first matching datepicker input is the start date and the second is the end
			// date. Fewer than two matches makes get throw, and the run aborts with the "date
			// fields not found" message.
			fromDateField = seleniumWebDriver.findElements(By.xpath("//div[contains(@id,'BootstrapDatepicker')]//input[@placeholder='TT.MM.JJJJ']")).get(0);
			LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "fromDateField: " + fromDateField);
			toDateField = seleniumWebDriver.findElements(By.xpath("//div[contains(@id,'BootstrapDatepicker')]//input[@placeholder='TT.MM.JJJJ']")).get(1);
			LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "toDateField: " + toDateField);
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("Datum-Felder nicht gefunden (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)" + "\n" + "Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
		}
		try {
			// sendKeys types after any text the fields already hold. The strings go in unchanged,
			// so they must match the TT.MM.JJJJ placeholder format. The spinner wait lets the page
			// react to the new range before the button is read.
			fromDateField.sendKeys(fromDateSimple);
			toDateField.sendKeys(toDateSimple);
			SeleniumUtils.waitForPageLoading(seleniumWebDriver, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("Fehler beim setzen der Abrufzeitraum-Werte oder des Anfordern-Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)" + "\n" + "Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
		}
		// 4.5.2) Herunterladen-Button suchen und anklicken
		// click on download button to get file from webbrowser-downloads
		String downloadButtonXPath = "//button[contains(.,'Herunterladen')]";
		// The 30-second wait is not guarded. A missing download button therefore aborts with the
		// generic outer message.
		wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(downloadButtonXPath))); // to get updated HTML
		WebElement downloadButton = seleniumWebDriver.findElement(By.xpath(downloadButtonXPath));
		boolean downloadButtonIsEnabled = true;
		String downloadButtonHTML = downloadButton.getAttribute("outerHTML");
		LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "downloadButtonHTML: " + downloadButtonHTML);
		// Only the exact substring " disabled ", with a space on each side, in the button's outer
		// HTML counts as disabled. In that case no click or download happens, and the placeholder
		// CSV below becomes the data.
		if (downloadButtonHTML.contains(" disabled ")) {
			downloadButtonIsEnabled = false;
		}
		LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "downloadButton (after Search) is enabled: " + downloadButtonIsEnabled);
		// The fixed two-second sleep after the click gives the browser time to create the download
		// file before its page is checked for errors.
		if (downloadButtonIsEnabled) { // get data only if there are transactions
			try {
				LogInfo.invoke(LogInfo, "[WebSync:RaboDirect] " + getLogMethod + "click the download button and start the transactions-csv-download ...");
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadButton", downloadButtonXPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, "//div[(contains(@class,'loading') or @id='ppms_spinner' or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", WebUtils.LOADER_TEXT, true, externalLogger);
				// kurz warten, damit der Download starten kann
				Thread.sleep(2000);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			String downloadResponse = seleniumWebDriver.getPageSource();
			try {
				WebUtils.checkSeleniumResponseHasError(downloadResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
			// prüfen, ob im Abrufzeitraum keine Umsätze vorhanden sind
			try {
				// text, when there are no transactions
				String noTransText = "den gewählten Zeitraum wurden keine Umsätze gefunden";
				// When the page shows the "no transactions" text, downloadButtonIsEnabled is
				// cleared so the file wait is skipped. Without that text, findElement throws
				// NoSuchElementException, which the empty catch ignores so the download path
				// continues.
				WebElement result = seleniumWebDriver.findElement(By.xpath("//div[contains(.,'" + noTransText + "')]"));
				if (result != null) {
					// no transactions: handle as if the button was disabled, the placeholder CSV below is used
					downloadButtonIsEnabled = false;
				}
			} catch (TimeoutException | NoSuchElementException e) {
			}
		}
		// 4.6.) ruft die CSV-Datei mit dem Kontoauszug ab und liest die Daten aus
		MonitorSetPercent.invoke(MonitorSetPercent, 55);
		// Placeholder statement used whenever no file is read. None of its lines starts with three
		// dash-separated numbers, so the row filter below drops every line. Example:
		// "Buchungsdatum" fails Float.parseFloat, which leaves an empty transaction list and only
		// the header.
		File downloadedFile = null;
		String csvResponse = "Automatisch generierter Kontoauszug für ein Konto der RaboDirect Deutschland"
			+ "\n"
			+ "\n"
			+ "\n" + "Datum des Auszugs:;" + new Date()
			+ "\n" + "Zeitraum:;" + fromDateSimple + " bis " + toDateSimple
			+ "\n" + "Anzahl der Transaktionen:;0"
			+ "\n" + "Kontostand:;" + amount
			+ "\n"
			+ "\n" + "Buchungsdatum;Valutadatum;Transaktion;Absender / Empfänger;Verwendungszweck;Betrag"
			+ "\n" + "Im gewähltem Abrufzeitraum sind keine Transaktionen vorhanden";
		if (downloadButtonIsEnabled) {
			String fileencoding;
			LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
			// Each pass waits 0.5 s and then polls for the newest file. A newest file that still
			// ends in .crdownload (a partial Chromium download) starts another pass. Missing files
			// and partial downloads share one limit of 30 unsuccessful searches, so the loop ends
			// with a finished file or with the exception below.
			int waiter = 0; // after 30 unsuccessful searches the loop will be left
			while (true) { // retry until the download is no longer a .crdownload file
				Thread.sleep(500);
				do {
					// The download folder comes from the system property selenium.downloads.path,
					// and the newest file there is taken as the statement. If it is missing, the
					// inner loop polls once per second.
					downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
					if (downloadedFile == null) {
						Thread.sleep(1000);
						waiter = waiter + 1;
					}
				} while (downloadedFile == null && waiter < 30); // (30 x 1 SECOND = 30 seconds)
				// Example: a file still named .crdownload on each pass raises waiter by one per
				// pass. When waiter reaches 30 and the file is still partial, this throws after
				// about 15 seconds of half-second passes. Polls that found no file count toward
				// the same 30.
				if (downloadedFile == null || !downloadedFile.exists() || (waiter >= 30 && downloadedFile.getAbsolutePath().endsWith(".crdownload"))) {
					isSelfException = true;
					throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
				} else if (!downloadedFile.getAbsolutePath().endsWith(".crdownload")) { // if file exists and is downloaded
					LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());
					String fileResponse = "";
					fileencoding = "UTF-8";
					// The whole file is read as UTF-8 into memory and logged at trace level before
					// it replaces the placeholder.
					fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "fileResponse: " + "\n\n"
						+ "====================== BEGIN DATA ======================" + "\n"
						+ fileResponse + "\n"
						+ "======================= END DATA =======================" + "\n");
					if (fileencoding.equals("UTF-8")) {
						csvResponse = fileResponse;
					} else {
						LogInfo.invoke(LogInfo, "[WebSync:RaboDirect] " + getLogMethod + "CSV-Datei mit Zeichen-Codierung '" + fileencoding + "' auslesen und zu System-Codierung '" + System.getProperty("file.encoding") + "' konvertieren...");
						byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
						csvResponse = new String(filebytes, System.getProperty("file.encoding"));
					}
					LogDebug.invoke(LogDebug, "[WebSync:RaboDirect] " + getLogMethod + "deleting downloaded transactions-file ...");
					// The file is deleted only after its text has been copied into csvResponse, so
					// a failed read leaves the file in place.
					FileSysUtils.forceDeleteTarget(downloadedFile); // else all downloaded files would stay in the download folder
					break;
				}
				waiter = waiter + 1; // a still partial download counts as an unsuccessful search
			}
		}
		MonitorSetPercent.invoke(MonitorSetPercent, 65);
		String[] dataResponse = new String[2]; // dataResponse[0] = CSV-Daten, dataResponse[1] = Kontostand aus der Webseite
		dataResponse[0] = csvResponse;
		dataResponse[1] = Double.toString(amount);
		// 4.7.1.) Umwandeln des CSV-Rückgabewertes in ein Array zur Datenverwendung
		String[][] matrixArrayData = null;
		// Splits the CSV text into rows and columns, with ';' as separator and '"' as the quote
		// character. Rows may be null or shorter than nine columns.
		matrixArrayData = StringCharUtils.data2matrixArray(csvResponse, '"', ';', externalLogger);
		// 4.7.1.2) Datensätze aus dem CSV-Array herauslesen, verwendete Spalten:
		//				0: Buchungsdatum
		//				1: Valuta
		//				2: Umsatzart
		//				3: Betrag
		//				4: Währung
		//				5: IBAN Gegenkonto
		//				6: Name Gegenkonto
		//				7: Verwendungszweck
		//				8: Referenz

		// In Array umkopieren + Beträge formatieren
		ArrayList transactionDataList = new ArrayList();
		int arrayRowCount = 0;
		// The loop index i counts all matrix rows, while arrayRowCount counts only the accepted
		// ones. The statement line number stored at index 18 is therefore i + 1 and can skip
		// numbers.
		for (int i = 0; i < matrixArrayData.length; i++) {
			// Null rows and rows with an empty first column are skipped before any column is read.
			if (matrixArrayData[i] != null && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) { // wenn nicht null und nicht leer
				LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
				try {
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] Erste Spalte dieser Zeile: " + matrixArrayData[i][0]);
					// A row is a transaction only if its first column splits on "-" into at least
					// three parts that all parse as numbers, as a year-month-day date does. Title,
					// header and footer lines fail here with NumberFormatException or
					// ArrayIndexOutOfBoundsException and are skipped without error.
					String[] CheckColumn = matrixArrayData[i][0].split("-");
					float testnumber = Float.parseFloat(CheckColumn[0]);
					testnumber = Float.parseFloat(CheckColumn[1]);
					testnumber = Float.parseFloat(CheckColumn[2]);
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
				} catch (NumberFormatException e) { // if there aren't 3 float values, we avoid the line
					continue; // goto next row
				} catch (ArrayIndexOutOfBoundsException e) { // if there aren't 3 columns, we avoid the line
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + e.toString());
					continue; // goto next row
				}
				try {
					// Each accepted row becomes a list of 20 entries appended in the fixed order 0
					// to 19 named by the comments below. Adding or leaving out one entry shifts
					// every later index, including the positions read back by the trace lines.
					transactionDataList.add(new ArrayList());
					// 0 Buchungsdatum
					String[] arraydatum = matrixArrayData[i][0].substring(0, 10).split("-");
					((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[0],
						10),
						Integer.parseInt(arraydatum[1],
							10)
						-1,
						Integer.parseInt(arraydatum[2],
							10)));
					// The booking date uses the first ten characters of column 0. The month is
					// passed to SysUtils.getDate reduced by one, so a month of 03 is passed as 2.
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: " + "(Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
					// 1 Valuta
					String[] arrayvaluta = matrixArrayData[i][1].substring(0, 10).split("-");
					((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[0],
						10),
						Integer.parseInt(arrayvaluta[1],
							10)
						-1,
						Integer.parseInt(arrayvaluta[2],
							10)));
					// The value date in column 1 is converted the same way. Next, the amount from
					// column 3 is cleaned of thousands dots, currency signs, plus signs and
					// spaces, and the comma becomes the decimal point.
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: " + "(Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
					// 2 Betrag
					double Betrag = Double
						.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][3]).replaceAll("\\.", "") // Tausenderpunkte entfernen
							.replaceAll(",", ".") // (the "." value is the new decimal separator for "Double")
							.replaceAll("&nbsp;", "") // HTML non-breaking space entfernen
							.replaceAll("\u00A0", "") // non-breaking space entfernen
							.replaceAll("€", "") // Euro-Zeichen entfernen
							.replaceAll("&euro;", "") // HTML Euro-Zeichen entfernen
							.replaceAll("\\+", "") // Pluszeichen entfernen
							.replaceAll("\\s", "") // space löschen
							.trim()
					);
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Betrag);
					// Example for the cleaning above: "1.234,56 €" loses its dot to give "1234,56
					// €", the comma turns into "1234.56 €", and removing the euro sign and spaces
					// leaves 1234.56. A leading minus sign is kept, so debits stay negative.
					LogTrace.invoke(LogTrace,
						"[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: " + "(Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
					// 3 Saldo
					Betrag = Double.parseDouble("0");
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Betrag);
					// Every row carries a balance of 0. The real balance from the web page reaches
					// the result only through the header built at the end.
					LogTrace.invoke(LogTrace,
						"[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: " + "(Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
					// 4 Währung
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));
					LogTrace.invoke(LogTrace,
						"[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: " + "(Währung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
					// 5 Umsatzart
					((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][2]);
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: " + "(Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
					// 6 Verwendungszweck (ohne HTML-Tags), sonst die Umsatzart
					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][7])) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][7].replaceAll("\\<.*?\\>",
							"")));
					} else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][2]);
					}
					// The purpose text has everything between < and > removed before shrinking. An
					// empty purpose column falls back to the transaction type from column 2.
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: " + "(Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
					String csvKonto = "";
					String csvBLZ = "";
					String csvIBAN = "";
					String csvBic = "";
					String csvName = "";
					// Counterparty fields stay empty strings when column 5 is empty. The BIC is
					// always left empty.
					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][5])) {
						csvIBAN = matrixArrayData[i][5].replaceAll("\\s+", "");
						// After removing whitespace, characters 4 to 11 are taken as the bank code
						// and everything from character 12 on as the account number, following the
						// German IBAN layout. An IBAN shorter than 12 characters makes substring
						// throw, and the whole run aborts.
						csvBLZ = csvIBAN.substring(4, 12);
						csvKonto = csvIBAN.substring(12);
						// Prüfen ob es die selbe Nummer wie das Konto ist, welche offen ist.
						if (!csvKonto.equals(accountNr.replaceAll("\\s+", ""))) {
							// fremdes Konto: Name aus dem CSV übernehmen
							csvName = StringCharUtils.shrinkString(matrixArrayData[i][6]);
						} else {
							// When the counterparty account equals the retrieved account, with
							// spaces removed on both sides, the name is set to the bank's name
							// instead of the CSV name.
							csvName = "RaboDirect";
						}
					}
					((ArrayList) transactionDataList.get(arrayRowCount)).add(csvIBAN); // already without spaces
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: " + "(IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(csvBic);
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: " + "(BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(csvName);
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: " + "(Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(csvKonto);
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: " + "(Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(csvBLZ);
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: " + "(Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
					// 12 Kommentar: "Währung: *" hinzufügen, wenn es eine Fremdwährung ist
					if (!matrixArrayData[i][4].equals("EUR")) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add("Währung: " + matrixArrayData[i][4]);
					} else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					// Column 4 is compared to "EUR" before this trace line. Any other currency is
					// kept as a "Währung: " comment, since the currency entry at index 4 is always
					// EUR.
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: " + "(Kommentar)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
					// 13 Primanotakennzeichen aus der Referenz-Spalte
					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][8])) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][8].replaceAll("Reference: ", ""));
					} else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					// The reference column has its "Reference: " prefix removed before it is
					// stored at index 13.
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: " + "(Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
					// 14 Kundenreferenz (leer)
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: " + "(Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
					// 15 End-to-End-Referenz (leer)
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: " + "(EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
					// 16 Mandatsreferenz (leer)
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: " + "(Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
					// 17 Transaktions-ID (leer)
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: " + "(Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
					// 18 Zeilennummer-Auszug: Zeilennummer im CSV-Auszug
					((ArrayList) transactionDataList.get(arrayRowCount)).add(i + 1);
					// Stores the matrix row number counted from one, so a later check can point to
					// the line in the CSV file.
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: " + "(Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
					// 19 vorhanden?-Marker auf false setzen
					((ArrayList) transactionDataList.get(arrayRowCount)).add(false);
					// Every new row starts with the "already present" marker at false.
					LogTrace.invoke(LogTrace, "[WebSync:RaboDirect] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: " + "(vorhanden? Marker)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));
					// Advanced only after all 20 entries are added, so get(arrayRowCount) always
					// refers to the row under construction.
					arrayRowCount = arrayRowCount + 1;
				} catch (Exception error) {
					// A failure in any column of an accepted row aborts the whole retrieval
					// instead of skipping that row. Its stack trace becomes part of the message.
					isSelfException = true;
					throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
				}
			}
		}
		// The rows are sorted by StatementWorker before the header is put in front, so the header
		// stays first in the result.
		ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, true, "", externalLogger, externalProgressMonitor);
		// The header receives the page balance twice along with 0.0 and the effective date range.
		// That range includes the end date forced to yesterday before 03:00 or filled with today
		// when it was empty.
		ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("RaboDirect", accountNr, amount, amount, 0.0, fromDateSimple, toDateSimple);
		// Result layout: the header entries come first, followed by the sorted transaction rows.
		sortetBankArrayListAndData.addAll(sortetTransactionDataList);
		return sortetBankArrayListAndData;
	} catch (
		Exception error) {
		// Every exception leaves as a new Exception without its cause attached. Messages this
		// method composed pass through unchanged, while any other exception is wrapped with the
		// generic prefix and its full stack trace.
		if (isSelfException) {
			throw new Exception(error.getMessage());
		} else {
			throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
		}
	}
}

}
