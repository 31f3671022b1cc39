/*
 * Drives a bank's web interface through a Selenium WebDriver to enter and confirm one SEPA
 * transfer. It reports progress through logger, progress-monitor and dialog classes that it
 * reaches only by reflection. transfer normalises the order fields, opens the transfer page and
 * picks the sending account. It then fills beneficiary, IBAN, amount and purpose, submits, and
 * captures a screenshot for the user. Next it loops asking for a secure code until no wrong-code
 * marker appears, and finally waits for a confirmation text. Page error checks, loader waits and
 * guarded clicks are delegated to WebUtils and SeleniumUtils. A static secAuthMeth string with
 * getter and setter is held as class-wide state.
 */
package de.lannelor.finance.websync.institute.openbank;

import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds only static members, so no instance is needed and secAuthMeth is one value shared by every
 * caller in the JVM.
 */
public class WebPush {

		/**
		 * Returns the class-wide value last stored by setSecAuthMeth, or the empty string if it
		 * was never set.
		 */
		public static String getSecAuthMeth() {
		return secAuthMeth;
	}

	/**
	 * Overwrites the single static value; concurrent callers share and can replace each other's
	 * setting.
	 */
	public static void setSecAuthMeth(String value) {
		secAuthMeth = value;
	}

		/**
		 * Starts as the empty string rather than null, so getSecAuthMeth never returns null unless
		 * a caller stores null.
		 */
		private static String secAuthMeth = "";
	

	/**
	 * Funktion zum Starten einer neuen Überweisung unter Verwendung von Selenium
	 */
	public static void transfer (WebDriver seleniumWebDriver, String kontonummer, String gegenkontoName,
			String gegenkontoIBAN, String gegenkontoBIC, String betrag, String verwendungszweck, String termin,
			Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		// Methoden der externen Logger-, Monitor- und Dialog-Klassen per Reflection ermitteln
		java.lang.reflect.Method logInfo = externalLogger.getMethod("info", String.class);
		// getMethod throws NoSuchMethodException here, outside the big try block, so a missing
		// method reaches the caller without the wrapping applied further down.
		java.lang.reflect.Method logError = externalLogger.getMethod("error", String.class);
		java.lang.reflect.Method logDebug = externalLogger.getMethod("debug", String.class);
		java.lang.reflect.Method logTrace = externalLogger.getMethod("trace", String.class);
		
		// Every lookup requires public methods with exactly these parameter types; int.class and
		// Integer.class are distinct, so setPercentComplete must take a primitive int.
		java.lang.reflect.Method monitorLog = externalProgressMonitor.getMethod("log", String.class);
		java.lang.reflect.Method monitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);
		
		// The lookups are invoked with the Method object itself as target, which works only
		// because invoke ignores the target for static methods, so these must be static on the
		// external classes.
		java.lang.reflect.Method dialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		// askSecCodeforTransaction must return a String, because its result is cast to String when
		// the code is requested.
		java.lang.reflect.Method dialogAskSecCode = externalDialogInterface.getMethod("askSecCodeforTransaction", String.class, String.class, Integer.class, Integer.class, String.class);
		
		// Prepended to every log line of this method, after the fixed institute tag, so these
		// entries can be filtered together.
		String logPrefix = "[sendTrans] ";
		
		// Logs the order fields before any reformatting, so the trace shows what the caller passed
		// in.
		logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "Originale Auftragsdaten wie vom Programm übergeben (Auftragskonto, IBAN, BIC und Betrag sind aber schon getrimmt)");
		logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "Auftragskonto (Konto):             " + kontonummer);
		logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "Gegenkonto (IBAN):                " + gegenkontoIBAN);
		logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "Gegenkonto (BIC):                 " + gegenkontoBIC);
		logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "Auftragsdaten (Betrag):           " + betrag);
		logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "Auftragsdaten (Verwendungszweck): " + verwendungszweck);
		logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "Auftragsdaten (Termin):           " + termin);

		/*
		 * Reformatierungen
		 */

		// alle Whitespaces entfernen
		kontonummer = kontonummer.replaceAll("\\s+","").trim();
		// Removes all whitespace from account number, IBAN and BIC, e.g. "DE89 3704 0044" becomes
		// "DE8937040044"; a null argument throws NullPointerException before the try block.
		gegenkontoIBAN = gegenkontoIBAN.replaceAll("\\s+","").trim();
		gegenkontoBIC = gegenkontoBIC.replaceAll("\\s+","").trim();
		// innerhalb von Betrag alles außer Ziffern, (-) und (,) entfernen
		betrag = betrag.replaceAll("[^0-9-,]+","");
		
		// Umlaute ersetzen
		gegenkontoName = gegenkontoName.replace("Ä", "Ae").replace("ä", "ae").replace("Ö", "Oe").replace("ö", "oe").replace("Ü", "Ue").replace("ü", "ue").replace("ß", "ss").trim();
		// Transliterates German umlauts and ß in name and purpose, e.g. "Müller Straße" becomes
		// "Mueller Strasse". The amount was just reduced to digits, minus and comma, so "1.234,56
		// EUR" becomes "1234,56".
		verwendungszweck = verwendungszweck.replace("Ä", "Ae").replace("ä", "ae").replace("Ö", "Oe").replace("ö", "oe").replace("Ü", "Ue").replace("ü", "ue").replace("ß", "ss").trim();

		/*
		 * Manuelle Überweisung mit Authentifizierung via Secure-Code
		 */

		// Objekte für WebDrivers
			WebDriverWait waitFor1Second = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
			// The one-second wait serves the account selector and the final confirmation. The
			// ten-second wait is only for the form fields, which appear after choosing a new
			// beneficiary.
			WebDriverWait waitFor10Seconds = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

		// Variablen um Unterscheidung zwischen Websync-Fehlermeldungen und unerwarteten Fehlern zu machen
		boolean isSelfException = false;

		// Every failure below ends in the outer catch. It rethrows only the message when
		// isSelfException was set, and otherwise wraps the full stack trace.
		try {
			/*
			 * SEPA-Überweisungsformular aufrufen/ausfüllen/Authentifizierung anfordern
			 */

			// Job-Info
			monitorSetPercent.invoke(monitorSetPercent, 25);
			// Progress milestones rise from 25 through 35, 45 and 55 to 85 as the steps complete.
			monitorLog.invoke(monitorLog, "SEPA-Überweisungsformular aufrufen, ausfüllen und Authentifizierung anfordern ...");
			logInfo.invoke(logInfo, "[WebSync:Openbank] " + logPrefix + "Überweisungs-Seite aufrufen ...");

			// Seite aufrufen und vollständig laden
			try {
				// Loads the transfer page, then blocks until the loader element described by
				// WebUtils disappears.
				seleniumWebDriver.get(InstitutOptions.TRANSFERS_URL);
					SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				// Logs the hash of the current window handle, which lets the debug log show
				// whether the same browser window is still in use.
				logDebug.invoke(logDebug, "[WebSync:Openbank] " + logPrefix + "transferspage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception ex) {
				// Fehler in der Seitenstruktur gefunden
				isSelfException = true;
				// The cause's stack trace is folded into the message text, because the new
				// exception carries no cause object.
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(ex));
			}
				// Reads the page source only after loading, so the error check below inspects the
				// rendered page.
				String pageResponse = seleniumWebDriver.getPageSource(); // ausgelesenen Code in HTML-String konvertieren

			// Ausgelesenen Seiteninhalt auf möglichen WebSync-eigenen Fehler überprüfen
			try {
				// Any error found on the page is turned into an exception carrying only its
				// message, and the flag keeps the outer catch from prefixing it again.
				WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception ex) {
				// WebSync-eigener Fehler
				isSelfException = true;
				throw new Exception(ex.getMessage());
			}
			// Marks that the transfer page loaded without a detected error.
			monitorSetPercent.invoke(monitorSetPercent, 35);

			// Absendekonto anhand der letzten vier Stellen der Kontonummer auswählen
			String selectWrapperPath = "//span[@class='Select-multi-value-wrapper']";
			// Waits for the account dropdown; it throws TimeoutException after one second, which
			// the outer catch wraps as an unexpected error.
			waitFor1Second.until(ExpectedConditions.presenceOfElementLocated(By.xpath(selectWrapperPath)));
			WebElement selectWrapper = seleniumWebDriver.findElement(By.xpath(selectWrapperPath));
			selectWrapper.click();
			// Gives the opened dropdown menu a fixed quarter second to render before its options
			// are searched.
			Thread.sleep(250);
			// Matches the option by the last four characters of the cleaned account number, e.g.
			// "1234 5678" becomes "12345678" and matches "5678". An account number shorter than
			// four characters makes substring throw.
			String optionPath = "//div[@class='Select-menu-outer']//div[contains(@class,'dropdown') and contains(.,'" + kontonummer.substring(kontonummer.length()-4) + "')]//parent::div[contains(@class,'Select-option')]";
			WebElement option = seleniumWebDriver.findElement(By.xpath(optionPath));
			option.click();
			// Waits for the page scripts triggered by the selection before switching the
			// beneficiary mode.
			SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

			// Auswahl Gegenkonto "neu eingeben"
			try {
				// Clicks the radio-button label containing "Neu" so the form shows empty fields
				// for a new beneficiary instead of a saved one.
				SeleniumUtils.clickElementHandleErrors (
					seleniumWebDriver,
					"customAdressCheckbox", // eventname
					"//input[@type='radio']//following::label[contains(.,'Neu')]", // element path
					WebUtils.LOADER_CATCHSTRING, // loadererrorstring
					WebUtils.LOADER_EXCLUSIONS, // loaderexclusions
					WebUtils.LOADER_PATH, // loadringcircle
					WebUtils.LOADER_TEXT, // loadertext
					true, // checkFrame
					externalLogger // the calling logger instance
				);
			} catch (Exception ex) {
				// Fehler in der Seitenstruktur gefunden
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(ex));
			}

			// ggf. neu auf dem Bildschirm anzuzeigende Elemente einbinden lassen
			SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			// These XPaths match on id fragments, so any input whose id contains the fragment
			// matches, and findElement uses the first one in document order.
			String resNamePath = "//input[contains(@id,'BeneficiaryName')]";
			String resIbanPath = "//input[contains(@id,'BeneficiaryIban')]";
			String resAmountPath = "//input[contains(@id,'Amount')]";
			String resPurposePath = "//input[contains(@id,'Concept')]";

			// Warten bis Formular bereit
			waitFor10Seconds.until(ExpectedConditions.presenceOfElementLocated(By.xpath(resNamePath)));
			
			// Formular ausfüllen
			try {
				// Each field is clicked before typing and followed by a script wait, so validation
				// triggered by one input finishes before the next field is filled.
				WebElement resNameField = seleniumWebDriver.findElement(By.xpath(resNamePath));
				logDebug.invoke(logDebug, "[WebSync:Openbank] " + logPrefix + "resNameField: " + resNameField);
				resNameField.click();
				resNameField.sendKeys(gegenkontoName);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

				// The debug lines for IBAN, amount and purpose log the XPath string rather than
				// the element.
				WebElement resIbanField = seleniumWebDriver.findElement(By.xpath(resIbanPath));
				logDebug.invoke(logDebug, "[WebSync:Openbank] " + logPrefix + "resIban: " + resIbanPath);
				resIbanField.click();
				resIbanField.sendKeys(gegenkontoIBAN);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

				// The amount is typed in its comma-decimal form, e.g. "1234,56", exactly as the
				// cleanup above left it.
				WebElement resAmountField = seleniumWebDriver.findElement(By.xpath(resAmountPath));
				logDebug.invoke(logDebug, "[WebSync:Openbank] " + logPrefix + "resAmount: " + resAmountPath);
				resAmountField.click();
				// Logs the amount after cleanup, next to the raw value logged at the start.
				logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "Auftragsdaten (Betrag) formatiert, wird nun eingetragen:           " + betrag);
				resAmountField.sendKeys(betrag);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

				WebElement resPurposeField = seleniumWebDriver.findElement(By.xpath(resPurposePath));
				logDebug.invoke(logDebug, "[WebSync:Openbank] " + logPrefix + "resPurposeField: " + resPurposePath);
				resPurposeField.click();
				resPurposeField.sendKeys(verwendungszweck);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

			} catch (Exception ex) {
				// A message already produced by this method passes through unchanged; anything
				// else gets the request to report it with the stack trace.
				if (isSelfException) {
					throw new Exception(ex.getMessage());
				}
				isSelfException = true;
				throw new Exception("Fehler beim Setzen der Auftrags-Werte (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\n" +
					"Log-Eintrag: " + ExceptionUtils.getStackTrace(ex));
			}
			// Reached only when all four fields were filled without an exception.
			monitorSetPercent.invoke(monitorSetPercent, 45);

			// Absenden des Auftrags (fordert den Secure-Code an)
			logInfo.invoke(logInfo, "[WebSync:Openbank] " + logPrefix + "Überweisung-Form wird abgesendet und die Daten geprüft und der App-SecureCode angefordert ...");
			try {
				// The secondary-styled button submits the form, and the page then shows the
				// secure-code step.
				SeleniumUtils.clickElementHandleErrors (
					seleniumWebDriver,
					"sendButton", // eventname
					"//button[contains(@class,'buttons-base--secondary')]", // element path
					WebUtils.LOADER_CATCHSTRING, // loadererrorstring
					WebUtils.LOADER_EXCLUSIONS, // loaderexclusions
					WebUtils.LOADER_PATH, // loadringcircle
					WebUtils.LOADER_TEXT, // loadertext
					true, // checkFrame
					externalLogger // the calling logger instance
				);
			} catch (Exception ex) {
				// Fehler in der Seitenstruktur gefunden
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(ex));
			}

			// Seiteninhalt nach dem Absenden auslesen
			pageResponse = seleniumWebDriver.getPageSource();

			// Ausgelesenen Seiteninhalt auf möglichen WebSync-eigenen Fehler überprüfen
			TakesScreenshot screenshotObject;
			// These are declared before the try blocks so that the screenshot block below can fill
			// them and the code loop can read currentSourceToView.
			String screenShotBASE64;
			String tempScreenshotPath;
			String currentSourceToView;
			try {
				// Checks the page returned by the submit; the four variables start as null and are
				// filled by the next block.
				WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				screenshotObject = null;
				screenShotBASE64 = null;
				tempScreenshotPath = null;
				currentSourceToView = null;
			} catch (Exception ex) {
				isSelfException = true;
				throw new Exception(ex.getMessage());
			}
			// Scrolling and screenshot form one step; a failure other than scrolling aborts the
			// transfer before the user is asked for a code.
			try {
				/*
				 * Erstellt eine Sichtkontrolle für den Benutzer und lässt ihn den Secure-Code eingeben
				 */

				// Zum Anfang des Formulars scrollen
				try {
					// Scrolls the progress indicator into view so the screenshot shows the top of
					// the form.
					WebElement beginning = seleniumWebDriver.findElement(By.xpath("//span[contains(@class,'wizard-progress-indicator')]"));
					JavascriptExecutor jse = (JavascriptExecutor)seleniumWebDriver;
					jse.executeScript("arguments[0].scrollIntoView(true);", beginning);
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				} catch (Exception ex) {
					// Fehlgeschlagenes Scrollen nur protokollieren, eigentliche Arbeit jedoch nicht unterbrechen
					logError.invoke(logError, "[WebSync:Openbank] " + logPrefix + "Scrollen zum Anfang des Formulars fehlgeschlagen: " + ex.getMessage());
				}

				// Seiten-Screenshot machen für Sichtkontrolle
				screenshotObject = (TakesScreenshot) seleniumWebDriver;
				// A file screenshot is taken for the dialog, and a separate Base64 capture is
				// taken below just for trace logging.
				File screenShotFile = screenshotObject.getScreenshotAs(OutputType.FILE);
				// Builds the path from the system temp directory, a fixed subfolder, a prefix, the
				// current epoch milliseconds and "-transfer.png", so repeated runs get distinct
				// names.
				tempScreenshotPath = System.getProperty("java.io.tmpdir") + java.io.File.separator + "syncWebClient_ScreenCaptureTmp"  +  java.io.File.separator + "santander" + String.valueOf(new Date().getTime()) + "-transfer.png";
				// Moves the driver's temporary screenshot file to that path, which is the one
				// handed to the dialog.
				FileUtils.moveFile(screenShotFile, new File(tempScreenshotPath));

				// Screenshot zusätzlich als Base64
				String screenShotRawBASE64 = screenshotObject.getScreenshotAs(OutputType.BASE64);
				// The full Base64 image goes into the trace log, so trace logs grow by the size of
				// a screenshot per transfer.
				logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "screenShotRawBASE64: " + screenShotRawBASE64);

				// Prefix für Base64 String Rendern
				screenShotBASE64 = "data:image/png;base64," + screenShotRawBASE64;
				// Adds the data-URI prefix so the string can be rendered directly as a PNG image.
				logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "screenShotBASE64: " + screenShotBASE64);

				// The dialog is given the file path, not the Base64 string.
				currentSourceToView = tempScreenshotPath;
			} catch (Exception ex) {
				isSelfException = true;
				throw new Exception("Sichtkontrollseite konnte nicht erstellt werden; Errorseite vermutlich erstellt: " + ExceptionUtils.getStackTrace(ex));
			}
			// Marks that the visual check for the user is ready.
			monitorSetPercent.invoke(monitorSetPercent, 55);


			/*
			 * Schleife zur Sicherstellung das ein korrekter Secure-Code eingegeben wurde, ansonsten die Abfrage noch einmal wiederholen
			 */

			boolean retryInput = false;
			// Repeats code entry for as long as the page shows the wrong-code marker after
			// submitting; each pass asks the user again.
			do {

				/*
				 * SecureCode abfragen und warten das der Secure-Code eingegeben wurde
				 */

				// Eingabefenster für Secure-Code einblenden und User warten lassen
				String secCode = null;
				// The dialog text is rebuilt on every pass and shows today's date as dd.MM.yyyy,
				// e.g. 05.03.2024, not the termin argument.
				try {
					// Texte
					String userInfoText = "Sie bekommen in Kürze einen Secure-Code auf Ihr Mobiltelefon zugeschickt.\n" +
						"Bitte geben Sie diesen ein, um die Transaktion zu bestätigen.\n\n" +
						"Empfänger: "           + gegenkontoName + "\n" +
						"Empfänger IBAN: "      + gegenkontoIBAN + "\n" +
						"Auftragsdatum: "       + new SimpleDateFormat("dd.MM.yyyy").format(new Date().getTime())  + "\n" +
						"Betrag: "              + betrag + "" + System.getProperty("line.separator");

					// Code vom Benutzer abfragen
					secCode = (String) dialogAskSecCode.invoke(dialogAskSecCode, userInfoText, currentSourceToView, 4, 4, "institutlogo-openbank.png");
				} catch (java.lang.reflect.InvocationTargetException ex) {
					// Reflection wraps the dialog's exception, so cancellation is detected by
					// looking for "OperationCanceledException" in the first line of the root-cause
					// stack trace.
					isSelfException = true;
					// A user cancel becomes a short message without stack trace; any other dialog
					// failure is logged in full first.
					if (ExceptionUtils.getRootCauseStackTrace(ex)[0].contains("OperationCanceledException")) {
						throw new Exception("Angabe des Secure-Code vom Benutzer abgebrochen (OperationCanceledException)");
					} else {
						// Logs the full stack trace, because the thrown exception keeps only the
						// message of the reflection wrapper.
						logError.invoke(logError, "[WebSync:Openbank] " + logPrefix + "DialogAskSecCode fehlerhaft:" + ExceptionUtils.getStackTrace(ex));
						throw new Exception("DialogAskSecCode fehlerhaft: " + ex.getMessage());
					}
				} catch (Exception ex) {
					// Covers failures of the reflective call itself, such as a wrong argument
					// count or a result that is not a String.
					isSelfException = true;
					throw new Exception("Angabe des Secure-Code vom Benutzer abgebrochen oder DialogAskSecCode fehlerhaft: " + ExceptionUtils.getStackTrace(ex));
				} finally {
					try {
						// Deletes the whole screenshot folder, not just the file, on success and
						// on failure; a failed delete is only logged and does not stop the
						// transfer.
						FileUtils.forceDelete(new File(currentSourceToView).getParentFile());
					} catch (Exception ex) {
						logError.invoke(logError, "[WebSync:Openbank] " + logPrefix + "Löschen der Sichtkontrolle fehlgeschlagen: " + ex.getMessage());
					}
				}

				/*
				 * Secure Code eintragen und Identifizierung absenden
				 */

				// Secure-Code eintragen
				monitorLog.invoke(monitorLog, "Authentifiziere Auftrag mit angegebenen Secure-Code ...");
				try {
					// The code input is located by a fixed id.
					WebElement codeInput = seleniumWebDriver.findElement(By.id("inp_informationCode"));
					codeInput.clear();
		  			// After clear(), the focused field gets CLEAR, END and six backspaces, which
		  			// removes up to six characters left behind, for example a previous wrong code
		  			// on a retry.
		  			new Actions(seleniumWebDriver)
						.click(codeInput)
						.sendKeys(Keys.CLEAR)
						.sendKeys(Keys.END)
						.sendKeys(Keys.BACK_SPACE)
						.sendKeys(Keys.BACK_SPACE)
						.sendKeys(Keys.BACK_SPACE)
						.sendKeys(Keys.BACK_SPACE)
						.sendKeys(Keys.BACK_SPACE)
						.sendKeys(Keys.BACK_SPACE)
						.perform();
					// Types the user's code as returned by the dialog, with no trimming or length
					// check.
					codeInput.sendKeys(secCode);
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				} catch (Exception ex) {
					// Fehler in der Seitenstruktur gefunden
					isSelfException = true;
					throw new Exception("Secure-Code-Eingabefeld konnte nicht gesetzt werden: " + ExceptionUtils.getStackTrace(ex));
				}

				// Transfer Code absenden
				try {
					// Confirms with the last primary-styled button on the page, which is why the
					// XPath uses last().
					SeleniumUtils.clickElementHandleErrors (
						seleniumWebDriver,
						"sendTransfer", // eventname
						"(//button[contains(@class,'buttons-base--primary')])[last()]", // element path
						WebUtils.LOADER_CATCHSTRING, // loadererrorstring
						WebUtils.LOADER_EXCLUSIONS, // loaderexclusions
						WebUtils.LOADER_PATH, // loadringcircle
						WebUtils.LOADER_TEXT, // loadertext
						true, // checkFrame
						externalLogger // the calling logger instance
					);
				} catch (Exception ex) {
					// Fehler in der Seitenstruktur gefunden
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(ex));
				}

				// Seiteninhalt nach dem Absenden auslesen
				logInfo.invoke(logInfo, "[WebSync:Openbank] " + logPrefix + "Überweisung mit Secure-Code wird abgesendet ...");
				// The page source is captured right after confirming and is checked for errors
				// only when no wrong-code marker is found.
				String pageAfterTanResponse = seleniumWebDriver.getPageSource();

				// Ggf. fehlerhaften Code überprüfen, ansonsten ggf. andere Fehlermeldungen überprüfen
				try {
					// Überprüfe nach <div class="ok-input--error">...</div>
					WebElement checkWrongTAN = seleniumWebDriver.findElement (
						By.xpath("//div[contains(@class,'ok-input--error')]")
					);
					// Reaching this line means the wrong-code marker exists; the user is warned
					// with a fixed text and the loop runs again.
					logDebug.invoke(logDebug, "[WebSync:Openbank] " + logPrefix + "checkWrongTAN: " + checkWrongTAN);
					// FIXME ToDo /!\ HARD-CODED ERROR MESSAGE TEXT
					dialogWarn.invoke(dialogWarn, "Fehlermeldung der Open Bank, S.A.:\n\n\n" +
						"Der eingegebene Secure-Code ist falsch.", "institutlogo-openbank.png");
					// Only findElement can skip this assignment, by throwing when no marker is
					// present.
					retryInput = true;
				} catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException ex) {
					// A missing marker is the normal outcome and ends the loop; other exceptions
					// from the lookup or the warning reach the outer catch.
					retryInput = false;
				}

				// falls kein erneuter Prozess nach falscher TAN gestartet werden muss
				if (!retryInput) {
					try {
						// A page error after a correct code aborts here, before the confirmation
						// wait.
						WebUtils.checkSeleniumResponseHasError(pageAfterTanResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception ex) {
						// Fehler in der Seitenstruktur gefunden
						isSelfException = true;
						throw new Exception(ex.getMessage());
					}
				}
			} while (retryInput);

			/*
			 * Ergebnis der Überweisung prüfen
			 */

			// Warten auf die Bestätigungsseite, ob der Auftrag erfolgreich war
			String successLogoutXpath = "//*[contains(.,'eine Überweisung mit folgenden Daten beauftragt')]";
			// The transfer counts as done only when the confirmation text appears within one
			// second.
			try {
				// Warten auf Bestätigung
				logDebug.invoke(logDebug, "[WebSync:Openbank] " + logPrefix + "Gefundene Logout-Bestätigung: " +
					waitFor1Second.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			} catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException ex) {
				// Dumps the page that lacks the confirmation into the trace log, so the state can
				// be checked by hand.
				String postTransferSendXML = seleniumWebDriver.getPageSource();
				logTrace.invoke(logTrace, "[WebSync:Openbank] " + logPrefix + "Ergebnisseite zum unbestätigtem Auftrag:\n" + postTransferSendXML);
				// The flag makes the outer catch pass on only the request for manual checking.
				isSelfException = true;
				throw new Exception ( 
					"Auftrag konnte nicht bestätigt werden. Manuelle Prüfung und Erledigt-Kennzeichnung erforderlich! (Bitte dem Entwickler im Forum melden)"
				);
			} catch (Exception ex) {
				// Fehler in der Seitenstruktur gefunden
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(ex));
			}

			// Job-Info
			logInfo.invoke(logInfo, "[WebSync:Openbank] " + logPrefix + "Auftrag ausgeführt und bestätigt");
			// 85 is the last progress value set here; the method completes normally after logging
			// the executed order.
			monitorSetPercent.invoke(monitorSetPercent, 85);

			/*
			 * Verarbeitung typischer Websync-Exceptions
			 */
		} catch (Exception ex) {
			// Messages built by this method are rethrown as they are, while unexpected exceptions
			// get a prefix and stack trace. Both lose the original exception as cause.
			if (isSelfException) {
				throw new Exception (ex.getMessage());
			} else {
				// Also reached by the WebDriver error in the confirmation step, because that path
				// does not set the flag.
				throw new Exception("Exception beim Ausführen des Auftrags: " + ExceptionUtils.getStackTrace(ex));
			}
		}
	}

}
