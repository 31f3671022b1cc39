package de.lannelor.finance.websync.institute.postbanktask;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 * Dies ist die Klasse mit den Funktionen um die Umsaetze via Selenium direkt von
 * der Bank-Webseite abzurufen und als ArrayList zurueckzugeben.
 */

public class WebPull
{
	// Modul-Konstanten:
	private static String logIdent = "[WebSync:Postbank] "; // String fuer den Logging-Text Anfang

	/**
	 * Holt die Umsaetze via Selenium von der Webseite der Bank
	 * @param seleniumWebDriver Der uebergebene eingeloggte und betriebsbereite Webdriver
	 * mit der Kontenuebersichtsseite (wichtig zum Erkennen welches Konto angezeigt wird)
	 * @param kontonummer Die spezifizierte Kontonummer
	 * @param unterkonto Die Art des Kontos zur Auswahl z.B. Tagesgeld, Spar, Anlage oder die Kreditkartennummer
	 * @param fromDateSimple String des Beginn-Datums
	 * @param toDateSimple String des End-Datums
	 * @return die Kopfdaten und die sortierten Umsaetze als ArrayList
	 * @throws Exception falls es einen Fehler gibt
	 */
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String unterkonto, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// Spezielle Methoden, Klassen und Variablen der externen Programm-Instanzen:
		Method LogInfo = externalLogger.getMethod("info", String.class);
		// Each logging, dialog and monitor method is looked up by name and parameter types before
		// the try block. A supplied class that lacks one therefore fails with
		// NoSuchMethodException before the browser is touched, and outside the wrapping of the
		// final catch. Every invoke below passes the Method object itself as the receiver.
		// Method.invoke ignores the receiver only for static methods, so these methods must be
		// static on the supplied classes.
		Method LogWarn = externalLogger.getMethod("warn", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);

		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);

		// The monitor gets whole percentages from this method: 30 once the account page is open,
		// then up to 59 while card transactions are opened one by one.
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);

		// Interne Modul-Funktionsvariablen (Standard):
		String getLogMethod = "[getTransData] "; // String fuer den Logging-Text innerhalb dieser Methode
		boolean isSelfException = false; // False meldet dem aufrufenden Programmcode, dass der Fehler nicht von der Methode selbst erstellt wurde

		// Three waits with different patience. wait (20 s) is for elements that must appear, such
		// as the account entry and page buttons. wait1 (1 s) is for optional notices and buttons
		// whose absence is normal. wait3 (10 s) is for the close button of notices, the load-more
		// button and detail dialogs. A timeout surfaces as TimeoutException, which each step maps
		// either to "nothing there, continue" or to its own error message.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(20));
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		WebDriverWait wait3 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

		// Platzhalter fuer die Loader-Erkennung beim Klicken:
		String loaderCatchString = "DummyLoaderCatchString";
		String loaderExclusion = "DummyLoaderExclution";
		String loaderPath = "DummyLoaderPath";
		String loaderText = "DummyLoaderText";

		LogInfo.invoke(LogInfo, logIdent + "Eingestellte Kontoart '" + unterkonto + "' sollte nun abgerufen werden");
		LogDebug.invoke(LogDebug, logIdent + getLogMethod + "fromDateSimple: " + fromDateSimple);

		// At most one of these flags is set, from unterkonto, after the account page is open. The
		// parsing at the end reads them to choose columns and to decide which fields stay empty.
		Boolean isTagesgeld = false;
		Boolean isKreditkarte = false;
		Boolean isAnlage = false;
		Boolean isSparCard = false;

		// Everything up to the return runs inside this try, so any exception ends in the final
		// catch, which rethrows it as a new Exception. Steps that build their own message set
		// isSelfException first, so that message reaches the caller without a stack trace.
		try { // Suche und auswaehlen ...

			// 1. DETECTED: Cookie-Law-info um das Verwendung-Akzeptieren zu klicken:
			SeleniumUtils.closeCookieLaw(seleniumWebDriver, logIdent, "Postbank AG", "institutlogo-postbankcreditcard.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);

			// 2. DETECTED: Eventuell ein popup-meldung der Bank abfangen? ...
			String modalDetectPath = "//div[@class='modal in show' and not(contains(@style,'display: none')) and not(contains(@style,'display:none'))]";
			// Handles one or more bank modal dialogs in sequence. Each pass needs a modal to
			// appear within 1 s and gathers its h2 headlines as the warning text. It then either
			// closes the modal or stops the whole fetch when the modal has no close button.
			try { // eventuelle ModalPopus der Bank-Webseite abfangen
				String detectPath = modalDetectPath;
				String messagePath = detectPath + "//h2";
				String closePath = detectPath + "//button[@class='close']";

				// After the first completed pass this flag is always true, so the do-while never
				// ends through its condition. It ends when the 1-second check below times out,
				// which the catch further down treats as "no notice", or when a pass throws.
				boolean hasAbortButton = false;
				do {
					LogInfo.invoke(LogInfo, logIdent + "Prüfen ob etwas bestätigt werden muss...");
					// A timeout here on the first pass means no modal at all; on a later pass it
					// means the last modal was closed. Both land in the catch below the loop.
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectPath)));
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");

					String formWarnText = "";
					// Each headline goes through formMessageText and is joined with a trailing
					// space. A modal without h2 elements gives an empty warning text.
					List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath));
					for (WebElement headline : allHeadlines) {
						String headlinetext = headline.getText();
						formWarnText += StringCharUtils.formMessageText(logIdent, headlinetext, externalLogger) + " ";
					}
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "warnText: " + formWarnText);

					if (!formWarnText.contains("Freigabeverfahren verwalten")) {
					}

					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
					try {
						// Waits up to 10 s for a close button. Without one the notice cannot be
						// dismissed automatically, so the fetch stops with an error telling the
						// user to react in online banking, quoting the trimmed headlines.
						wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(closePath)));
					}
					catch (TimeoutException | NoSuchElementException e) { // wenn der Schließen-Button nicht da ist, abbrechen
						hasAbortButton = false;
						isSelfException = true;
						throw new Exception("Im Onlinebanking muss auf folgende Meldung reagiert werden: " + formWarnText.trim());
					}
					hasAbortButton = true;
					LogWarn.invoke(LogWarn, logIdent + "Meldung(en) der Bank: " + formWarnText);
					MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);

					// Closing the modal passes the WebUtils loader constants to
					// clickElementHandleErrors, while the later clicks pass the local loader
					// strings. Any click failure becomes a WebDriver error carrying the stack
					// trace.
					try {
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", closePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					}
					catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
					// Prüfen ob die Meldung ein Ende einer wichtigen Session-Sache ist
					try {
						// The page source after closing goes to
						// WebUtils.checkSeleniumResponseHasError. Whatever it throws is re-created
						// with only its message and the flag set, so the final catch passes that
						// text on unchanged.
						WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					}
					catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage()); // eigene Exception wird erkannt und weitergereicht
					}
				} while (hasAbortButton == true);
			}
			catch (TimeoutException | NoSuchElementException e) {
				LogInfo.invoke(LogInfo, logIdent + "Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}

			// 3. DETECTED: Eventuell ein popup-meldung der Bank abfangen? ...
			try { // eventuelle ModalPopus der Bank-Webseite abfangen
				// Second kind of notice: a splash page with a header and body text. The loop
				// follows the same scheme as the modal loop above and ends when no splash appears
				// within 1 s or when a pass throws.
				String messagePath = "//div[@id='splashPage']";
				String nextButtonPath = "//span[text()='Weiter']//parent::button";
				String readConfirmPath = "//span[text()='Ich habe die Informationen gelesen.' or text()='Als gelesen markieren']//ancestor::div//label";

				boolean hasContinueButton = false;
				do {
					LogInfo.invoke(LogInfo, logIdent + "Prüfen ob etwas bestätigt werden muss...");
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(messagePath)));
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");

					String warnHeader = seleniumWebDriver.findElement(By.xpath(messagePath + "//header")).getText();
					// The body text is taken from the section nested in the splash page's ancestor
					// section and cleaned by formMessageText. The header text is used as read.
					String formWarnText = StringCharUtils.formMessageText(logIdent, seleniumWebDriver.findElement(By.xpath(messagePath + "//ancestor::section//section")).getText(), externalLogger);
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "warnText: " + formWarnText);

					// The dialog is shown before it is known whether the splash can be passed
					// automatically, so the user sees it in both cases. The second argument is an
					// image file name.
					DialogWarn.invoke(DialogWarn, "Wichtige Meldung der Postbank AG:\n\n\n"
							+ warnHeader + "\n\n"
							+ formWarnText
							+ "\n\n" + "Bitte melden Sie sich am Online-Banking unter\n"
							+ "https://meine.postbank.de/#/login"
							+ "\nan und bestätigen Sie diese Meldung(en)."
							,"institutlogo-postbankcreditcard.png");

					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
					try {
						// If no Weiter button appears within 1 s, the splash cannot be passed, and
						// its header and text become the error message.
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(nextButtonPath)));
					}
					catch (TimeoutException | NoSuchElementException e) { // wenn der Forward-Button nicht da ist, abbrechen
						hasContinueButton = false;
						isSelfException = true;
						throw new Exception(warnHeader + " " + formWarnText);
					}
					hasContinueButton = true;
					LogWarn.invoke(LogWarn, logIdent + "Wichtige Meldung der Bank: " + formWarnText);
					MonitorLog.invoke(MonitorLog, "Wichtige Meldung der Bank: " + formWarnText);

					try {
						try {
							// A "read" checkbox is clicked first if one appears within 1 s;
							// otherwise it is skipped and only the Weiter button is clicked.
							wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(readConfirmPath)));
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "readCheckbox", readConfirmPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
						}
						catch (TimeoutException | NoSuchElementException e) {
							LogInfo.invoke(LogInfo, logIdent + "Keine Checkbox zum Bestätigen des Lesens der Information vorhanden. OK");
						}
						// A click failure on either the checkbox or the Weiter button becomes a
						// WebDriver error with stack trace, caught by the surrounding try.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "continueButton", nextButtonPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
					}
					catch (Exception clickerror) { // catch the runtime error!
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(clickerror));
					}
					// Prüfen ob die Meldung ein Ende einer wichtigen Session-Sache ist
					try {
						WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					}
					catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage()); // eigene Exception wird erkannt und weitergereicht
					}
				} while (hasContinueButton == true);
			}
			catch (TimeoutException | NoSuchElementException e) {
				LogInfo.invoke(LogInfo, logIdent + "Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}

			// 4. SELECT: Zur eingestellten IBAN oder Kartennummer navigieren von der Übersichtsseite:
			LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Check ob in der Kontoübersicht der Willkommen-Seite die Kontonummer enthalten ist ...");
			// Ausgefilterte Kontonummer durch das Einbeziehen der Kontoart aus dem Unterkonto:
			String checkKontonummer = null;
			// The text searched for in the overview depends on unterkonto. For the three account
			// kinds it is kontonummer as spaced by banknumAddSpacesLikeIBAN; any other value must
			// be a 16-character card number, or the fetch stops.
			if (unterkonto.equals("Tagesgeld") || unterkonto.equals("Spar") || unterkonto.equals("Anlage")) {
				checkKontonummer = StringCharUtils.banknumAddSpacesLikeIBAN(kontonummer);
			}
			else { // Rückschluss aus der Kartenummer, falls keine Kontonummer verwendet werden soll:
				if (unterkonto.length() != 16) {
					isSelfException = true;
					throw new Exception("Keine auswertbare Kontokonfiguration erhalten. (Angabe zu Unterkonto oder Kreditkarte)");
				}
				// The card number is masked as the overview lists it, keeping the first and last
				// four characters. For example, 1234567890123456 becomes "1234 **** **** 3456".
				checkKontonummer = unterkonto.substring(0, 4) + " **** **** " + unterkonto.substring(12, 16); // Kartennummer maskiert wie in der Übersicht
			}
			LogTrace.invoke(LogTrace, logIdent + getLogMethod + "Formatierte Kontonummer/Kartennummer oder IBAN die gesucht wird: " + checkKontonummer);
			// Matches product list items whose text contains the search string. The same path is
			// used again later to open the account once any interstitial pages are passed.
			String userAccountPath = "//cirrus-product-list-item[contains(.,'" + checkKontonummer + "')]";
			try {
				// Waits up to 20 s only to prove that the account is listed. If it is absent, the
				// fetch stops before any further clicks, with a message that also covers an
				// unknown interstitial page hiding the overview.
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundene Kontodaten: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(userAccountPath))));
			}
			catch (TimeoutException | NoSuchElementException e) {
				isSelfException = true;
				throw new Exception("Abbruch: Ihre angegebene Konto- bzw. Kartennummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
			}
			LogDebug.invoke(LogDebug, logIdent + getLogMethod + "OK - Kontonummer auf der Startseite vorhanden");

			WebElement nextButton = null;
			String nextButtonPath = "//span[text()='Weiter']//parent::button";
			try { // Forward-Button der Bank (für Wichtiges, vor dem Kontoauswählen):
				// Clicks through any number of Weiter buttons shown before the account can be
				// selected. The first must appear within 1 s; after each click the button is
				// searched again, and the loop ends when none appears within 1 s. With no button
				// at all, the outer catch only logs and the code continues.
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundener Weiter-Button: " + wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(nextButtonPath))));
				nextButton = seleniumWebDriver.findElement(By.xpath(nextButtonPath));
				boolean haveNextButton = true;
				while (haveNextButton) {
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Click " + nextButton);
					nextButton.click();
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					// Gives the page half a second after the click and the helper call before the
					// button is searched again.
					Thread.sleep(500);
					try {
						LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundener Weiter-Button: " + wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(nextButtonPath))));
						nextButton = seleniumWebDriver.findElement(By.xpath(nextButtonPath));
					}
					catch (TimeoutException | NoSuchElementException e) {
						isSelfException = true;
						LogInfo.invoke(LogInfo, logIdent + "Weiter-Button wurde nicht gefunden.  xPathExpression " + nextButtonPath + " ergab kein Ergebnis");
						haveNextButton = false;
					}
				}
			}
			catch (TimeoutException | NoSuchElementException e) {
				isSelfException = true;
				LogInfo.invoke(LogInfo, logIdent + "Weiter-Button wurde nicht gefunden.  xPathExpression " + nextButtonPath + " ergab kein Ergebnis");
			}
			catch (Exception error) {
				isSelfException = true;
				 throw new Exception("Headless-Browser Exception: (siehe Log)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}

			SeleniumUtils.closeCookieLaw(seleniumWebDriver, logIdent, "Postbank AG", "institutlogo-postbankcreditcard.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);

			// 5. Passende Kontonummer auswaehlen:
			WebElement accountButton = null;
			try {
				// Opens the account found earlier. The entry must appear within 20 s, is clicked
				// through clickElementHandleErrors, and a one-second pause follows. A missing
				// entry and a failed click produce different messages.
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundener Kontoverweis: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(userAccountPath))));
				accountButton = seleniumWebDriver.findElement(By.xpath(userAccountPath));
				LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Click " + accountButton);
				try {
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "accountButton", userAccountPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
				}
				catch (Exception error) {
					 isSelfException = true;
					 throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}
				Thread.sleep(1000);
			}
			catch (TimeoutException | NoSuchElementException e) {
				isSelfException = true;
				throw new Exception("Verweis zum Umsatzübersicht wurde nicht gefunden.  xPathExpression " + userAccountPath + " ergab kein Ergebnis");
			}
			catch (Exception error) { // Runtime exception catch
				isSelfException = true;
				 throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			MonitorSetPercent.invoke(MonitorSetPercent, 30);

			// Amount holds the balance and stays NaN until read. For cards it is first read from
			// the page and later re-read from the balance row of the text at the end; for CSV
			// downloads that row is its only source. availableAmount becomes limit minus balance
			// for cards and is set equal to Amount for the three account kinds.
			double Amount = Double.NaN;
			double availableAmount = Double.NaN; // Verfuegbar entpricht beim Tagesgeld, Spar und Anlage dem Kontostand
			String dataResponse = "";

			// Kontoart aus dem Unterkonto bestimmen:
			if (unterkonto.equals("Spar")) {
				isSparCard = true;
			}
			if (unterkonto.equals("Tagesgeld")) {
				isTagesgeld = true;
			}
			else if (unterkonto.length() == 16) {
				isKreditkarte = true;
			}
			else if (unterkonto.equals("Anlage")) {
				isAnlage = true;
			}
			// For Spar, Tagesgeld and Anlage the statement is a downloaded CSV file whose decoded
			// text becomes dataResponse. A 16-character unterkonto takes the card branch, which
			// builds dataResponse itself.
			if (isSparCard || isAnlage || isTagesgeld) {
	            /** Spar-, Tagesgeld- oder Anlagekonto: Umsaetze als CSV-Datei herunterladen */
				String actionButtonPath = "//span[contains(text(),'Kontoaktionen anzeigen')]/parent::span/parent::button";
				WebElement actionButton = null;
				try {
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundener Kontoaktions-Button: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(actionButtonPath))));
					// Only the first matching button has to appear within 20 s, but the second
					// match (index 1) is clicked. Fewer than two matches raise
					// IndexOutOfBoundsException, which is reported as "button not found".
					actionButton = seleniumWebDriver.findElements(By.xpath(actionButtonPath)).get(1);
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Click " + actionButton);
					actionButton.click();
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				}
				catch (TimeoutException | NoSuchElementException | IndexOutOfBoundsException notFounderr) {
					isSelfException = true;
					throw new Exception("Kontoaktions-Button wurde nicht gefunden.  xPathExpression " + actionButtonPath + " ergab kein Ergebnis");
				}
				catch (Exception error) { // Runtime exception catch
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

				String downloadButtonPath = "//button[contains(text(),'CSV herunterladen')]";
				WebElement downloadButton = null;
				try {
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundener Download-Button: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(downloadButtonPath))));
					// The CSV button follows the same rule: once a match is present, the second
					// match is clicked.
					downloadButton = seleniumWebDriver.findElements(By.xpath(downloadButtonPath)).get(1);
					LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Click " + downloadButton);
					downloadButton.click();
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				}
				catch (TimeoutException | NoSuchElementException | IndexOutOfBoundsException notFounderr) {
					isSelfException = true;
					throw new Exception("Download-Button wurde nicht gefunden.  xPathExpression " + downloadButtonPath + " ergab kein Ergebnis");
				}
				catch (Exception error) { // Runtime exception catch
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

				// Prüfen ob die Meldung ein Ende einer wichtigen Session-Sache ist:
				String downloadResponse = seleniumWebDriver.getPageSource();
				// The page source right after the download click is checked for bank error pages
				// before the code waits for the file.
				try {
					WebUtils.checkSeleniumResponseHasError(downloadResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				}
				catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage()); // eigene Exception wird erkannt und weitergereicht
				}

				// Auf den fertigen Download warten und die Datei einlesen:
	        	File downloadedFile = null;
	        	LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
	        	// The outer loop only ends once the newest file in the download directory no
	        	// longer ends in ".crdownload", or when the wait gives up. A file that keeps
	        	// that ending is polled again every half second, counting against the same 30 steps.
	        	int waiter = 0;
	        	while (true) {
	        		Thread.sleep(500);
	            	do {
	            		// Each lookup asks lastFileModified for a file in the directory named by
	            		// the selenium.downloads.path system property. While it returns null, the
	            		// code sleeps 1 s and counts waiter up. With no file at all, the inner
	            		// loop gives up after 30 tries, about 30.5 s including the half-second
	            		// pause.
	            		downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
	            		if (downloadedFile == null) {
	            			Thread.sleep(1000);
	            			waiter++;
	            		}
	            	}
	            	while (downloadedFile == null && waiter < 30);

	            	// There are three ways to fail: no file was found, the file no longer exists,
	            	// or the file still ends in ".crdownload" once waiter has reached 30. The
	            	// message names both directory properties.
	            	if (downloadedFile == null || (!downloadedFile.exists()) || (waiter >= 30 && downloadedFile.getAbsolutePath().endsWith(".crdownload"))) {
	                	isSelfException = true;
	                	throw new Exception("Download eines Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
	            	}

	            	// Solange der Download noch laeuft (.crdownload), erneut warten
	            	if (!downloadedFile.getAbsolutePath().endsWith(".crdownload")) {
	            		LogDebug.invoke(LogDebug, logIdent+getLogMethod+"downloaded file: " + downloadedFile.getAbsolutePath());
	            		String fileResponse = "";
	            		// The CSV file is read as windows-1252 text. The next step encodes that
	            		// text back to windows-1252 bytes and decodes them with the same charset.
	            		// The else branch is taken only if fileencoding is set to UTF-8.
	            		String fileencoding = "windows-1252";
		            	fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));
		            	LogTrace.invoke(LogTrace, logIdent+getLogMethod+"fileResponse: \n\n====================== BEGIN DATA ======================\n" + fileResponse + "\n======================= END DATA =======================\n");
		            	if (!fileencoding.equals("UTF-8")) { // Konvertieren in die System-Codierung
		            		LogInfo.invoke(LogInfo, logIdent+getLogMethod+"CSV-Datei mit Zeichen-Codierung '" + fileencoding + "' auslesen und zu System-Codierung '" + System.getProperty("file.encoding") + "' konvertieren...");
		            		byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
		            		dataResponse = new String(filebytes, fileencoding);
		            	}
		            	else { // Keine weiteren Konvertierung noetig, da die CSV-Datei bereits in UTF-8 ist
		            		dataResponse = fileResponse;
		            	}
		            	LogDebug.invoke(LogDebug, logIdent+getLogMethod+"deleting downloaded transactions-file ...");
		            	// The file is deleted once read, so it does not stay in the download
		            	// directory that the next lookup reads.
		            	FileSysUtils.forceDeleteTarget(downloadedFile); // wenn vorbei, loeschen!
			    		// Apart from the exception above, this break is the only way out of the
			    		// while(true).
			    		break;
	            	}
	            	waiter++;
	        	}
			}
			else if (isKreditkarte) {
				// Auslesen des aktuellen Kontostands der Kreditkarte:
				String amountText = null;
				String availableAmountText = null;
				try {
					// amountPath reads the balance shown on the account page. availableAmountPath
					// reads the first EUR value after the "Kartenlimit" label in the details view.
					String amountPath = "//div[contains(@class,'account-balance')]";
					String availableAmountPath = "//div[contains(text(),'Kartenlimit')]/following::cirrus-value-or-placeholder-text[contains(text(),'EUR')]";
					LogDebug.invoke(LogDebug, logIdent+getLogMethod+"read amount ...");
					wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(amountPath)));
					amountText = seleniumWebDriver.findElement(By.xpath(amountPath)).getText();
					LogDebug.invoke(LogDebug, logIdent+getLogMethod+"amountText: "+amountText);
					// parseAndFormatAmount turns the page text into a string that
					// Double.parseDouble must accept. Any failure here or in the details step
					// below ends in the single error message of the catch.
					Amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
					LogDebug.invoke(LogDebug, logIdent+getLogMethod+"amount: "+Amount);

					if (isKreditkarte) {
						LogDebug.invoke(LogDebug, logIdent+getLogMethod+"read available amount ...");
						// The details are reached through a link containing "Details". The limit
						// is read there within 10 s, and the view is closed again through the
						// modal close button before transactions are loaded.
						WebElement accountDetails = seleniumWebDriver.findElement(By.xpath("//a[contains(.,'Details')]"));
						accountDetails.click();
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
						wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(availableAmountPath)));
						availableAmountText = seleniumWebDriver.findElement(By.xpath(availableAmountPath)).getText();
						LogDebug.invoke(LogDebug, logIdent+getLogMethod+"availableCreditText: "+availableAmountText);
						availableAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(availableAmountText, externalLogger));
						// Available credit is the limit minus the balance as read. For example, a
						// limit of 2000.0 and a balance of 350.0 give 1650.0.
						availableAmount = availableAmount - Amount;
						LogDebug.invoke(LogDebug, logIdent+getLogMethod+"availableAmount: "+availableAmount);
						WebElement accountDetailsClose = seleniumWebDriver.findElement(By.xpath(modalDetectPath+"//button[@class='close']"));
						accountDetailsClose.click();
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					}
					else {
						availableAmount = Amount;
					}
				}
				catch (Exception amountError) {
					 isSelfException = true;
					 throw new Exception("Auslesen des Kontostands fehlerhaft: " + ExceptionUtils.getStackTrace(amountError));
				}

				// Check download dates
		    	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		        // maxDate is the start of the requested range and the lower bound both for loading
		        // more card transactions and for reading them below. The stop tests assume the
		        // list runs from newer to older entries.
		        Date maxDate = sdf.parse(fromDateSimple);
		        if (isKreditkarte) { // ... for credit cards:
		        	String moreButtonPath = "//db-button[contains(.,'Weitere Umsätze laden')]";
		        	String lastDate = "(//cirrus-transaction-row[@data-test='transactionsRow'])[last()]//div[@data-test='transactionRowDate']";
					// Keeps loading more transactions until the last row shown is older than
					// maxDate or the load-more button no longer appears within 10 s.
					boolean more = true;
					do {
			        	try {
			                LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Gefundener Weitere-Button: " + wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(moreButtonPath))));
			                // The date of the last listed row is parsed as dd.MM.yyyy. If it lies
			                // before maxDate, the list already reaches back far enough, and break
			                // leaves the do-while at once.
			                String lastDateText = seleniumWebDriver.findElement(By.xpath(lastDate)).getText(); // "Datum"
			                Date strDate = sdf.parse(lastDateText);
			                if (strDate.before(maxDate)) {
			                	LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Abrufzeitraum überschritten, stoppe Aufruf weiterer Umsätze");
			                	more = false;
			                	break;
			                }
			                try {
								SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "moreButton", moreButtonPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
							}
							catch (Exception error) {
								 isSelfException = true;
								 throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
							}
							// A fixed one-second pause follows each load-more click before the
							// next check.
							Thread.sleep(1000);
			            }
			            catch (TimeoutException | NoSuchElementException e) {
			                // A missing load-more button is the normal end of the list, not an
			                // error.
			                LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Weitere-Button-Button wurde nicht (mehr) gefunden.  xPathExpression " + moreButtonPath + " ergab kein Ergebnis");
			                more = false;
			            }
						catch (Exception error) {
							 isSelfException = true;
							 throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
						}
					} while (more == true);
					// This header makes the scraped card data the same kind of text as a CSV
					// download. Its "Aktueller Kontostand" line is the row the balance search
					// below finds. Neither the header lines nor the column line pass the date
					// test, so only the transaction lines appended later, six fields each, become
					// rows.
					dataResponse = "Kontoauszug vom " + toDateSimple + "" + "\n" + "\n" + "Karte;" + unterkonto + "\n" + "Aktueller Kontostand;" + amountText + "\n" + "Aktuell verfügbar;" + availableAmountText + "" + "\n" + "\n" + "\n" + "Kauf;Buchung;Ort;Währung;Kurs;Betrag EUR" + "\n";
		        }
		        else { // ... for current accounts:
		    		String filter = "//span[contains(text(),'Filtern')]/parent::button";
		    		String selectorButtonPath;
		        	try {
		                LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Gefundener Filter-Button: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(filter))));
		                try {
		                	SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterButton", filter, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
		                	selectorButtonPath = "//*[@id='selectTransactionTimePeriodFilter']";
		                }
		                catch (Exception error) {
		                	isSelfException = true;
		                	throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		                }
		            }
		            catch (TimeoutException | NoSuchElementException e) {
		                isSelfException = true;
		                throw new Exception("Filter-Button wurde nicht gefunden.  xPathExpression " + filter + " ergab kein Ergebnis");
		            }

		    		String filterSelfPath;
		        	try {
		        		LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Gefundener Zeitraum-Select: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.id("selectTransactionTimePeriodFilter"))));
		        		try {
		        			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "selectorButton", selectorButtonPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
		        			filterSelfPath = "//div[contains(text(),'Eigener Zeitraum')]/parent::label/parent::li";
		        		}
		        		catch (Exception error) {
		        			isSelfException = true;
		        			throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		        		}
		        	}
		            catch (TimeoutException | NoSuchElementException e) {
		                isSelfException = true;
		                throw new Exception("Zeitraum-Select wurde nicht gefunden.  xPathExpression " + selectorButtonPath + " ergab kein Ergebnis");
		            }

					try {
					    LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Gefundener Filter-Eintrag: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(filterSelfPath))));
					    try {
					    	SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterSelfEntry", filterSelfPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
					    }
	                    catch (Exception error) {
	                    	isSelfException = true;
	                    	throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
	                    }
					}
					catch (TimeoutException | NoSuchElementException e) {
					    isSelfException = true;
					    throw new Exception("Filter-Eintrag wurde nicht gefunden.  xPathExpression " + filterSelfPath + " ergab kein Ergebnis");
					}

					// Tragen Sie die beiden Datumsfelder aus und senden 
					String fromInputPath = "//input[contains(@id,'datePicker1Input')]";
					String toInputPath = "//input[contains(@id,'datePicker2Input')]";
					String filterButtonPath = "//span[contains(text(),'Filtern')]/parent::button[contains(@class,'c-button--primary')]";
					seleniumWebDriver = SeleniumUtils.fillDateRangeSearchFields(seleniumWebDriver, logIdent, "Postbank AG", "institutlogo-postbankcreditcard.png", fromDateSimple, toDateSimple, fromInputPath, toInputPath, filterButtonPath, false, loaderCatchString, loaderExclusion, loaderPath, loaderText, externalLogger, externalProgressMonitor, externalDialogInterface);
					dataResponse = "Kontoauszug vom " + toDateSimple + "" + "\n" + "\n" + "Konto;" + unterkonto + "\n" + "Aktueller Kontostand;" + amountText + "\n" + "Aktuell verfügbar;" + availableAmountText + "" + "\n" + "\n" + "\n" + "Buchung;Wertstellung;Verwendungszweck;IBAN;BIC;Betrag EUR;Umsatzart;Name" + "\n";
		        }

		        // Auslesen
				String transDetailsPath = "";
		        String closeDetailPath = "";
		        // details
		        String titlePath = "";
		        String betragPath = "";	        
		        String purpPath = "";
		        String bookingDatePath = "";
		        String valutaDatePath = "";
		        // normal only:
		        String namePath = "";
		        String ibanPath = "";
		        String bicPath = "";
		        String artPath = "";
		        // credit card specific:
		        String curBetragPath = "";
		        String curChangePath = "";

		        if (isKreditkarte) {
		        	// Card rows are opened one by one; all paths point into the detail page. The
		        	// close button reuses the modal selector from the notice handling.
		        	transDetailsPath = "//cirrus-transaction-row";
		        	closeDetailPath = modalDetectPath+"//button[@class='close']";
			        titlePath = "//cirrus-transaction-details-page//div[@data-test='leftContent']"; // Titel (Art) des Umsatzes
		        	betragPath = "//cirrus-transaction-details-page//div[@data-test='rightContent']"; // Betrag  
		        	purpPath = "//cirrus-transaction-details-page//div[@data-test='remittanceInformation']";
		        	bookingDatePath = "//cirrus-transaction-details-page//div[@data-test='receiptDate']"; // 1
					valutaDatePath = "//cirrus-transaction-details-page//div[@data-test='voucherDate']"; // 2
					curBetragPath = "//cirrus-transaction-details-page//div[@data-test='originalAmount']";
			        curChangePath = "//cirrus-transaction-details-page//div[@data-test='conversionRate']";
		        }
		        else {
					transDetailsPath = "//cirrus-transaction-row";
		        	closeDetailPath = modalDetectPath+"//button[@class='close']"; // Button zum schliessen des Detail-Dialogs
			        titlePath = "//cirrus-transaction-details-page//div[@data-test='leftContent']"; // Titel (Art) des Umsatzes
		        	betragPath = "//div[@class='u-text-negative' or @class='u-text-positive']";
		        	purpPath = "//cirrus-transaction-details-page//div[@data-test='remittanceInformation']";
		        	bookingDatePath = "//cirrus-transaction-details-page//div[@data-test='receiptDate']"; // 1
					valutaDatePath = "//cirrus-transaction-details-page//div[@data-test='voucherDate']"; // 2
		        	namePath = "//cirrus-transaction-details-page//div[@data-test='leftContent']";
		        	ibanPath = "(//div[@class='c-description-list__desc'])[4]";
		        	bicPath = "(//div[@class='c-description-list__desc'])[5]";
		        	artPath = "(//div[@class='c-description-list__desc'])[6]";
		        }

			    try {
			    	LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Gefundene Umsätze: " + wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(transDetailsPath))));
			    	// The rows are collected once before the loop, so rows that appear on the page
			    	// later are not visited. A timeout of the 1-second presence check is caught at
			    	// the end of this block, like a missing title.
			    	List<WebElement> translinks = seleniumWebDriver.findElements(By.xpath(transDetailsPath));
			    	LogInfo.invoke(LogInfo, logIdent+getLogMethod + "Anzahl der gefundenen Transaktionen auf der Seite: " + String.valueOf(translinks.size()));
			    	for (int i = 0; i < translinks.size(); ++i) {
						// Progress runs from 30 to 59 over the rows. With 10 rows, the first gives
						// 30 + 2.9 = 32.9, shown as 32, and the last gives 30 + 29 = 59.
						double MonitorPercent = 30.0 + ((double)29 / (double)translinks.size()) * (i+1);
						MonitorSetPercent.invoke(MonitorSetPercent, (int)MonitorPercent);
			    		// Clicking a row opens its detail dialog. The title must appear within 10
			    		// s; a timeout ends the whole fetch through the catch below.
			    		translinks.get(i).click(); // Open the singular detail item dialog
						SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
						wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(titlePath)));

		    			if (isKreditkarte) {
		                	// Speziell für Kreditkarten
					        String titlePathText = "";
					        String purpPathText = "";
					        String betragPathText = "";
							String bookingDatePathText = "";
							String valutaDatePathText = "";
					        String curBetragPathText = "";
					        String curChangePathText = "";

							// Get the amount and titles (with additional info items):
							try {
							    // Booking date, value date, title and amount are mandatory, and
							    // the fetch stops if any is missing. The purpose text is optional
							    // and stays empty when absent.
							    bookingDatePathText = seleniumWebDriver.findElement(By.xpath(bookingDatePath)).getText();
							    LogTrace.invoke(LogTrace, logIdent+getLogMethod+"bookingDatePathText: "+bookingDatePathText);
							    valutaDatePathText = seleniumWebDriver.findElement(By.xpath(valutaDatePath)).getText();
							    LogTrace.invoke(LogTrace, logIdent+getLogMethod+"valutaDatePathText: "+valutaDatePathText);
							    titlePathText = seleniumWebDriver.findElement(By.xpath(titlePath)).getText();
							    LogTrace.invoke(LogTrace, logIdent+getLogMethod+"titlePathText: "+titlePathText);
								try {
								    purpPathText = seleniumWebDriver.findElement(By.xpath(purpPath)).getText();
								    LogTrace.invoke(LogTrace, logIdent+getLogMethod+"purpPathText: "+purpPathText);
								}
							    catch (TimeoutException | NoSuchElementException e) {
							    	isSelfException = true;
							    	LogTrace.invoke(LogTrace, logIdent+getLogMethod+"Datenfeld für Verwendungszweck nicht vorhanden oder nicht gefunden");
							    }
							    betragPathText = seleniumWebDriver.findElement(By.xpath(betragPath)).getText();
							    LogTrace.invoke(LogTrace, logIdent+getLogMethod+"betragPathText: "+betragPathText);
							}
							catch (TimeoutException | NoSuchElementException e) {
							    isSelfException = true;
							    throw new Exception("Eines der Haupt-Datenfelder konnte nicht gelesen werden: " + e.getMessage());
							}

							// The original-currency amount and the rate are read in one try. If
							// the amount is missing, both stay empty; if only the rate is missing,
							// the amount is kept.
							try {
							    curBetragPathText = seleniumWebDriver.findElement(By.xpath(curBetragPath)).getText();
							    LogTrace.invoke(LogTrace, logIdent+getLogMethod+"curBetragPathText: "+curBetragPathText);
							    curChangePathText = seleniumWebDriver.findElement(By.xpath(curChangePath)).getText();
							    LogTrace.invoke(LogTrace, logIdent+getLogMethod+"curChangePathText: "+curChangePathText);
							}
							catch (TimeoutException | NoSuchElementException e) {
							    isSelfException = true;
							    LogTrace.invoke(LogTrace, logIdent+getLogMethod+"Datenfelder für Auslandseinsatz nicht vorhanden oder nicht gefunden");
							}
		        			
		        			// For titles containing AUSLANDSEINSATZENTG or JAHRESGEBUEHR, the
		        			// purpose is appended to the title directly. Otherwise the two are
		        			// joined with " / ", so an empty purpose gives the title followed by "
		        			// / ".
		        			if (titlePathText.contains("AUSLANDSEINSATZENTG") || titlePathText.contains("JAHRESGEBUEHR")) {
		        				purpPathText = titlePathText + "" + purpPathText;
		        			}
		        			else {
		        				purpPathText = titlePathText + " / " + purpPathText;
		        			}
		    		        // dataResponse booking;valuta;purpose;curBetrag;curKurs;amount 
		        			dataResponse += bookingDatePathText+";"+valutaDatePathText+";"+purpPathText+";"+curBetragPathText+";"+curChangePathText+";"+betragPathText+"\n"  ;
		        		}
		    			else {
		    		        // Specific for current accounts
		    		        String purpPathText = "";
		    		        String betragPathText = "";
		    				String bookingDatePathText = "";
		    				String valutaDatePathText = "";
		    		        String namePathText = "";
		    		        String ibanPathText = "";
		    		        String bicPathText = "";
		    		        String artPathText = "";

		    		        try { // Umsatz anklicken:
		            			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "openDetailDialog", "(" + transDetailsPath + ")[" + (i+1) + "]", loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
		    		        }
		                    catch (Exception error) {
		                    	isSelfException = true;
		                    	throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		                    }

		    				// Get the amount and titles (with additional info items):
							bookingDatePathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(bookingDatePath)).getText());
							LogTrace.invoke(LogTrace, logIdent+getLogMethod+"bookingDatePathText: "+bookingDatePathText);
							valutaDatePathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(valutaDatePath)).getText());
							LogTrace.invoke(LogTrace, logIdent+getLogMethod+"valutaDatePathText: "+valutaDatePathText);
		    		        purpPathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(purpPath)).getText());
		    		        LogTrace.invoke(LogTrace, logIdent+getLogMethod+"purpPathText: "+purpPathText);
		    		        namePathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(namePath)).getText());
		    		        LogTrace.invoke(LogTrace, logIdent+getLogMethod+"namePathText: "+namePathText);
		    		        ibanPathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(ibanPath)).getText());
		    		        LogTrace.invoke(LogTrace, logIdent+getLogMethod+"ibanPathText: "+ibanPathText);
		    		        bicPathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(bicPath)).getText());
		    		        LogTrace.invoke(LogTrace, logIdent+getLogMethod+"bicPathText: "+bicPathText);
		    		        betragPathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(betragPath)).getText());
		    		        LogTrace.invoke(LogTrace, logIdent+getLogMethod+"betragPathText: "+betragPathText);
		    		        artPathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(artPath)).getText());
		    		        LogTrace.invoke(LogTrace, logIdent+getLogMethod+"artPathText: "+artPathText);

		                    try { // Umsatz schließen:
		            			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "closeDetailDialog", closeDetailPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
		    		        }
		                    catch (Exception error) {
		                    	isSelfException = true;
		                    	throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		                    }

		    		        // dataResponse booking;valuta;type;purpose;name;empty;amount;empty;iban;bic
		        			dataResponse += bookingDatePathText+";"+valutaDatePathText+";"+artPathText+";"+purpPathText+";"+namePathText+";;"+betragPathText+";;"+ibanPathText+";"+bicPathText+"\n"  ;
		    			}

		    			// Post-handling
		    			WebElement closeButton = seleniumWebDriver.findElement(By.xpath(closeDetailPath));
		    			// For every row the value date is read again from the still open dialog,
		    			// and the dialog is closed whether or not the loop continues.
		    			String transDateText = seleniumWebDriver.findElement(By.xpath(valutaDatePath)).getText();
		    			Date strDate = sdf.parse(transDateText);
		    			// The first transaction dated before maxDate ends the reading. Its line
		    			// has already been appended above, so one row older than the range can be
		    			// part of dataResponse.
		    			if (strDate.before(maxDate)) {
	                		LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Abrufzeitraum überschritten, stoppe Auslesen weiterer Umsätze");
		    				closeButton.click();
							SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
							break; // canceling the for loop - break from it, because we have reached the end date
		    			}
		    			else {
		    				closeButton.click();
							SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
		    			}
			        }
			    }
			    catch (org.openqa.selenium.TimeoutException notFounderr) {
				    // Only timeouts are caught here. The message names a missing title, but a
				    // timeout of the 1-second row check above also arrives here.
				    isSelfException = true;
				    throw new Exception("Vermutlich Titel des Umsatzes nicht gefunden oder anderer Auslesefehler: "+ExceptionUtils.getStackTrace(notFounderr));
			    }
			}
			else {
				 isSelfException = true;
				 throw new Exception("Keine auswertbare Kontokonfiguration erhalten. (Angabe zu Unterkonto oder Kreditkarte)");
			}

			/** Konvertieren der erhaltenen Response (CSV) zur ArrayList **/
			LogTrace.invoke(LogTrace, logIdent+getLogMethod+"csvResponse: \n\n====================== BEGIN DATA ======================\n" + dataResponse + "\n======================= END DATA =======================\n");
			// A response containing HTML markers is treated as an error page rather than statement
			// data.
			if (dataResponse.contains("<html") || dataResponse.contains("<head")) { // Prüfen ob die Antwort HTML-Code statt CSV-Daten enthält
				throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
			}

			// Kontostand aus dem Kontoauszug auslesen:
			String[][] csvDataRow = StringCharUtils.data2matrixArray(dataResponse, '"', ';', externalLogger);
			boolean foundAmount = false;
			for (int i = 0; i < csvDataRow.length; i++) {
				String descriptor = "Aktueller Kontostand";
				
				if (csvDataRow[i].length > 0) {
					// The text is split with ';' as separator and '"' as quote character. The
					// balance comes from the first row whose first cell is exactly "Aktueller
					// Kontostand"; its second cell is parsed as the amount, and an empty cell
					// stops the fetch.
					if (csvDataRow[i][0].equals(descriptor)) {
						LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Saldo des RAW-Kontoauszuges (CSVDataRow): " + csvDataRow[i][1]);
						if (!StringCharUtils.isNullOrEmptyOrNothing(csvDataRow[i][1])) {
							Amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(csvDataRow[i][1], externalLogger));
						}
						else {
							throw new Exception("Guthaben von der Postbank AG nicht angegeben! Fehlt im Kontoauszug");
						}
						LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Amount: " + Amount);
						foundAmount = true;
						break;
					}
				}
			}
			// Without such a row no statement is returned. For the three account kinds the
			// available amount is then set equal to the balance; for cards it keeps the value
			// computed from the limit.
			if (!foundAmount) {
				throw new Exception("Guthaben von der Postbank AG nicht gefunden! (Bitte dem Entwickler im Forum melden)");
			}
			else if (unterkonto.equals("Tagesgeld") || unterkonto.equals("Spar") || unterkonto.equals("Anlage")) {
				availableAmount = Amount; // gleich setzen wegen Tagesgeld
			}

			String[] dataResponseArray = new String[2];
			dataResponseArray[0] = dataResponse;
	        dataResponseArray[1] = Double.toString(Amount);

			// Auslesen des gesamten Kontoauszugs und parsen in Array
			String[][] matrixArrayData = null;
			// The same text is parsed again into a separate matrix for the transaction rows.
			matrixArrayData = StringCharUtils.data2matrixArray(dataResponse, '"', ';', externalLogger);
			// arrayRowCount is the index of the row list being filled. It grows only after a row
			// is complete, and any failure inside a row throws, so it always points at the list
			// just added.
			ArrayList transactionDataList = new ArrayList();
			int arrayRowCount = 0;

			// Verarbeiten aller gefundenen Umsätze ...
			for (int matrixRow = 0; matrixRow < matrixArrayData.length; matrixRow++)
			{
				// Vorbereiten der Zeile
				if (matrixArrayData[matrixRow]==null || StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[matrixRow][0])) {
					continue; // leere Zeilen werden nicht bearbeitet
				}
				// Nur Zeilen mit einem Datum in der ersten Spalte sind Umsatzzeilen
				try {
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"matrixArrayData: Zeile Nr. "+matrixRow+" wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
					// A row counts as a transaction only if its first cell has three dot-separated
					// parts that all parse as numbers. "Kauf" or "Aktueller Kontostand" fails with
					// NumberFormatException; a number such as 12.5 has only two parts and fails
					// with ArrayIndexOutOfBoundsException. Both kinds of row are skipped.
					String[] CheckColumn = matrixArrayData[matrixRow][0].trim().split("\\.");
					float testnumber = Float.parseFloat(CheckColumn[0]); // Tag
					testnumber = Float.parseFloat(CheckColumn[1]); // Monat
					testnumber = Float.parseFloat(CheckColumn[2]); // Jahr
					// arrayRowCount wird bei jedem(!) Umsatz in 20 Unterpunkte schrittweise fuer den addierenden Speicher mit add/set erhoeht
					LogTrace.invoke(LogTrace, logIdent+"matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
				}
				catch (NumberFormatException e)
				{
					continue; // keine Umsatzzeile ... nicht beachen und naechste Zeile abwarten weil hier Datum keine Zahlen hat
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+e.toString());
					continue; // egal ob auswertbare Daten vorhanden oder nicht ... Nicht beachen und naechste Zeile abwarten
				}

				try {
					// 0. Buchungsdatum auswerten und speichern
					transactionDataList.add(new ArrayList());
					// The booking date comes from the first cell, whose parts are day, month and
					// year. They are passed to SysUtils.getDate as year, month minus one, day.
					String[] arraydatum = matrixArrayData[matrixRow][0].trim().split("\\.");
					Date fixDate = null;
					fixDate = SysUtils.getDate(Integer.parseInt(arraydatum[2],10), Integer.parseInt(arraydatum[1],10)-1, Integer.parseInt(arraydatum[0],10));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(fixDate);
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][0]  hat nun folgenden Inhalt: (Datum)               : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(0));

					// 1. Valutadatum auswerten und speichern
					String[] arrayvaluta = matrixArrayData[matrixRow][1].trim().split("\\.");
					Date valueDate = null;
					valueDate = SysUtils.getDate(Integer.parseInt(arrayvaluta[2],10), Integer.parseInt(arrayvaluta[1],10)-1, Integer.parseInt(arrayvaluta[0],10));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(valueDate);
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][1]  hat nun folgenden Inhalt: (Valuta)              : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(1));

					// 2. Betrag mit Vorzeichen auswerten und speichern
					double betrag = Double.NaN;
					// The amount sits in a different column per source: cell 5 for the card lines
					// built above, cell 6 for CSV rows.
					if (isKreditkarte) {
						betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[matrixRow][5], externalLogger));
					}
					else {
						betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[matrixRow][6], externalLogger));
					}
					((ArrayList) transactionDataList.get(arrayRowCount)).add(betrag);
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][2]  hat nun folgenden Inhalt: (Betrag)              : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(2));

		            // 3. Stand / Saldo / Guthaben auswerten und speichern
					double saldo = Double.NaN;
					// Card rows get a balance of 0; CSV rows take cell 7.
					if (isKreditkarte) { // no balance insert for credit cards
						saldo = Double.parseDouble("0");
					}
					else {
						saldo = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[matrixRow][7], externalLogger));
					}
					((ArrayList) transactionDataList.get(arrayRowCount)).add(saldo);
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][3]  hat nun folgenden Inhalt: (Saldo)               : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(3));

					// 4. Waehrung speichern (immer EUR)
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][4]  hat nun folgenden Inhalt: (Währung)             : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(4));

					// 5. Umsatzart / Vorgang
					if (isKreditkarte) { // geprüft ob positiv oder negativ / Gutschrift oder Abbuchung
						// The sign is read from the text form of the double. For example, -12.5
						// gives "-12.5" and "Abrechnung", while 12.5 gives "Gutschrift /
						// Einzahlung"; -0.0 also contains a minus.
						if (String.valueOf(betrag).indexOf("-") == -1) { // Wenn es ein positiver Betrag fuer den Konteninhaber ist
							((ArrayList) transactionDataList.get(arrayRowCount)).add("Gutschrift / Einzahlung");
						}
						else { // Wenn es ein negativer Betrag fuer den Konteninhaber ist
							((ArrayList) transactionDataList.get(arrayRowCount)).add("Abrechnung");
						} 
					}
					else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[matrixRow][2]);
					}
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][5]  hat nun folgenden Inhalt: (Umsatzart)           : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(5));

					// 6. Verwendungszweck speichern und die HTML-Tags mit Regex bereinigen
					if (isKreditkarte) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[matrixRow][2].replaceAll("\\<.*?\\>","").replace("Verwendungszweck", "").replace("Referenz NOTPROVIDED", "")));
					}
					else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[matrixRow][3].replaceAll("\\<.*?\\>","").replace("Verwendungszweck", "").replace("Referenz NOTPROVIDED", "")));
					}
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(6));

					// 7. IBAN auswerten und speichern
					String iban = "";
					// IBAN and BIC are read only when none of the card, Anlage and Tagesgeld flags
					// is set, which leaves Spar; spaces are removed. Entries 9 to 11 use this
					// IBAN: if substring(12) differs from kontonummer, it becomes the counter
					// account number and substring(4, 12) the bank code, so a 22-character IBAN
					// gives 10 and 8 characters. An empty IBAN, or one matching kontonummer,
					// leaves all three empty.
					if (!isKreditkarte && !isAnlage && !isTagesgeld) {
			    		iban = StringCharUtils.shrinkString(matrixArrayData[matrixRow][8]);
						iban = iban.replace(" ", "");									
						((ArrayList) transactionDataList.get(arrayRowCount)).add(iban);
						LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][7]  hat nun folgenden Inhalt: (IBAN)                : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
					}
					else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][7]  hat nun folgenden Inhalt: (IBAN)                : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
					}

					// 8. BIC auswerten und speichern
					String bic = "";
					if (!isKreditkarte && !isAnlage && !isTagesgeld) {
			    		bic = StringCharUtils.shrinkString(matrixArrayData[matrixRow][9]);
			    		bic = bic.replace(" ", "");
						((ArrayList) transactionDataList.get(arrayRowCount)).add(bic);
						LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][8]  hat nun folgenden Inhalt: (BIC)                 : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
					}
					else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][8]  hat nun folgenden Inhalt: (BIC)                 : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
					}

					// 9. Zahlungspartner-Name speichern (bei einem Kreditkartenumsatz leer)
					if (isKreditkarte) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					else if (StringCharUtils.isNullOrEmptyOrNothing(iban) || iban.substring(12).equals(kontonummer)) {
						// Dies ist das Inhaber eigene Konto, also kein Gegenkonto
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[matrixRow][4]);
					}
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(9));

					// 10. Gegenkonto-Nummer aus der IBAN auswerten und speichern
					if (isKreditkarte || isAnlage || isTagesgeld) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					else if (!StringCharUtils.isNullOrEmptyOrNothing(iban) && !iban.substring(12).equals(kontonummer)) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(iban.substring(12));
					}
					else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(10));

					// 11. Gegenkonto-BLZ aus der IBAN auswerten und speichern
					if (isKreditkarte || isAnlage || isTagesgeld) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					else if (!StringCharUtils.isNullOrEmptyOrNothing(iban) && !iban.substring(12).equals(kontonummer)) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(iban.substring(4, 12));
					}
					else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(11));

					// 12. Kommentar mit Währung und Kurs
					if (isKreditkarte) {
						// The card note joins the original-currency cell, unless it is empty or
						// "-", and the rate cell, unless it is empty or "1". For example, cells
						// "USD 20,00" and "1,08" give a note beginning "Währung: USD 20,00" and
						// containing " Kurs: 1,08", passed through shrinkString.
						String noteValue = "";
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[matrixRow][3]) && !StringCharUtils.shrinkString(matrixArrayData[matrixRow][3]).equals("-")) {
							noteValue += "Währung: "+StringCharUtils.shrinkString(matrixArrayData[matrixRow][3].replaceAll("\\<.*?\\>","")+" ");
						}
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[matrixRow][4]) && !StringCharUtils.shrinkString(matrixArrayData[matrixRow][4]).equals("1")) {
							noteValue += " Kurs: "+StringCharUtils.shrinkString(matrixArrayData[matrixRow][4].replaceAll("\\<.*?\\>",""));
						}
						((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(noteValue));
						LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][12] hat nun folgenden Inhalt: (Kommentar)           : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
					}
					else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // 12=Kommentar
						LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][12] hat nun folgenden Inhalt: (Kommentar)           : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
					}

					// 13. Primanotakennzeichen
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // 13=Primanotakennzeichen
					// Entries 13 to 17 are filled with empty strings for every transaction.
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "+((ArrayList) transactionDataList.get(arrayRowCount)).get(13));

					// 14. Kundenreferenz
					String kundenreferenz = "";
					((ArrayList) transactionDataList.get(arrayRowCount)).add(kundenreferenz); // 14=Kundenreferenz
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(14));

					// 15. End-to-End-Referenz
					String end2endref = "";
					((ArrayList) transactionDataList.get(arrayRowCount)).add(end2endref); // 15=EndToEnd-Referenz
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(15));

					// 16. Mandatsreferenz
					String mandatsref = "";
					((ArrayList) transactionDataList.get(arrayRowCount)).add(mandatsref); // 16=Mandatsreferenz
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(16));

					// 17. Transaktions-ID
					String transactionID = "";
					((ArrayList) transactionDataList.get(arrayRowCount)).add(transactionID); // 17=Transaktions-ID
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(17));

					// 18. Zeilennummer des Umsatzes aus dem Original-Kontoauszug
					((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixRow + 1); // 18=Zeilennummer
					// matrixRow counts every parsed row, including header and skipped rows. This
					// number is therefore the row's position in the matrix, not a count of
					// transactions.
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(18));

					// 19. Marker ob der Umsatz bereits im System vorhanden ist - hier immer false
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Boolean.FALSE); // 19="vorhanden"=FALSE
					LogTrace.invoke(LogTrace, logIdent+getLogMethod+"transactionDataList["+arrayRowCount+"][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(19));

					// Zaehle arrayRowCount hoch
					arrayRowCount++;
				}
				catch (Exception error)
				{
					// Any failure while building one row stops the whole fetch with the stack
					// trace in the message. This includes a missing column, a bad date, or a
					// non-empty IBAN shorter than 12 characters.
					isSelfException = true;
					throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
				}
			}

			// Umsaetze sortieren und die Kopfdaten voranstellen
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "", externalLogger, externalProgressMonitor);
			// sortBankArrayList receives the rows with false and an empty string. The header gets
			// the institute label, account number, balance, available amount, a zero third amount
			// and both date strings. The sorted rows are appended after it, so callers find the
			// header entries first.
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("Postbank", kontonummer, Amount, availableAmount, 0.00D, fromDateSimple, toDateSimple);
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);
			return sortetBankArrayListAndData;
		}
		catch (Exception error) {
			// isSelfException marks messages built in this method, which pass on without a stack
			// trace. Everything else, including errors from the reflective logging calls, gets a
			// generic prefix and the full stack trace.
			if (isSelfException) { // if the error was created by this method
				throw new Exception(error.getMessage());
			}
			else { // Standard Exception-Methode
				throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
}
