/*
 * Drives an already logged-in browser through a SEPA transfer on the Santander Consumer Bank web
 * banking via Selenium. It reaches the caller's logging, progress and dialog classes through
 * reflection. transfer first opens the online-banking-access settings to detect whether
 * SantanderSign or SMS TAN is active, and stores the result in the static secAuthMeth, which the
 * later branch reads. It then opens the transfer form, selects the order account, fills recipient,
 * IBAN, amount and purpose, checks for inline errors, moves to the review page and saves a
 * screenshot for the dialogs. Depending on secAuthMeth, it either asks for an mTAN and types it
 * into six boxes, or asks for confirmation and polls until the app approval overlay disappears. It
 * then waits for the success text and reports failures as an Exception whose text depends on the
 * isSelfException flag.
 */
package de.lannelor.finance.websync.institute.santanderconsumerbank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Führt Aufträge (Überweisungen) über die Website der Santander Consumer Bank aus.
 */
public class WebPush {
	
	/**
	 * Shared by all calls and threads because it is static. It starts empty and can be preset
	 * through the setter. transfer overwrites it in its detection step before the authentication
	 * branch reads it. Only "mobileTAN" and "bankingApp" lead to an authentication branch; any
	 * other value ends in the unknown-method exception.
	 */
	private static String secAuthMeth = "";

	/**
	 * Getter für das aktive Auftragssicherheitsverfahren
	 * @return das aktive Auftragssicherheitsverfahren
	 */
	public static String getSecAuthMeth() { return secAuthMeth; }

	/**
	 * Setter für das aktive Auftragssicherheitsverfahren
	 * @param secAuthMeth das aktive Auftragssicherheitsverfahren
	 */
	public static void setSecAuthMeth(String secAuthMeth) { WebPush.secAuthMeth = secAuthMeth; }

	/**
	* Führt mit Hilfe von Selenium (im bereits angemeldeten Browser) eine Überweisung
	* über die Website des Finanzinstituts durch
	* @param seleniumWebDriver (Objekt mit dem vorhandenen, angemeldeten Browser und dem aktuellen WebDriver-Fenster und Tab)
	* @param kontonummer (Auftragskonto (IBAN), über das der Überweisungsauftrag laufen soll)
	* @param gegenkontoName (Name des Gegenkontos)
	* @param gegenkontoIBAN (IBAN des Gegenkontos)
	* @param gegenkontoBIC (BIC des Gegenkontos, wird nur geloggt)
	* @param betrag (zu überweisender Betrag)
	* @param verwendungszweck (Verwendungszweck, der auf das Gegenkonto laufen soll)
	* @param termin (Ausführungs-Termin des Auftrages, wird nur geloggt)
	* @param externalLogger (Logger des Hauptprogramms für den vollständigen Log)
	* @param externalProgressMonitor (ProgressMonitor des Hauptprogramms für die prozentuale Übersicht des Prozesses)
	* @param externalDialogInterface (Dialog-Klasse für Abfragen über die GUI, z.B. mTAN oder Banking-App-Freigabe)
	* @throws Exception (Exception mit Nachricht versehen, falls der Auftrag fehlerhaft war. Hat der Auftrag sauber funktioniert wird nichts zurückgegeben)
	*/
	public static void transfer(WebDriver seleniumWebDriver, String kontonummer, String gegenkontoName, String gegenkontoIBAN, String gegenkontoBIC, String betrag, String verwendungszweck, String termin, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// Standards fuer Externe setzen
		Method LogInfo = externalLogger.getMethod("info", String.class);
		// Each lookup throws NoSuchMethodException before the try block if the class has no public
		// method with that exact signature, so that error reaches the caller unwrapped. All calls
		// below pass the Method object itself as receiver. Method.invoke ignores the receiver only
		// for static methods, so these methods must be public static for the invocations to work.
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);
		Method DialogError = externalDialogInterface.getMethod("error", String.class, String.class);
		// The mTAN dialog must return the entered TAN as a String. A cancellation or failure
		// inside either dialog arrives here as an InvocationTargetException wrapping what the
		// dialog threw.
		Method DialogAskMTAN = externalDialogInterface.getMethod("askMTANforTransaction", String.class, String.class, String.class);		
		Method DialogAskBankingApp = externalDialogInterface.getMethod("askBankingAppforTransaction", String.class, String.class, String.class);
		// Standards fuer dieses lokale Modul setzen
		String getLogMethod = "[sendTrans] ";
		// Original-Uebergabe loggen
		LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "Originale Auftragsdaten wie vom Programm übergeben (Auftragskonto, IBAN, BIC und Betrag sind aber schon getrimmt)");
		LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "Auftragskonto (IBAN):             " + kontonummer);
		LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "Gegenkonto (IBAN):                " + gegenkontoIBAN);
		LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "Gegenkonto (BIC):                 " + gegenkontoBIC);
		LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "Auftragsdaten (Betrag):           " + betrag);
		LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "Auftragsdaten (Verwendungszweck): " + verwendungszweck);
		LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "Auftragsdaten (Termin):           " + termin);
		// Leerzeichen und Aehnliches in IBANs und dem Betrag raus
		kontonummer = kontonummer.replaceAll("\\s+", "").trim();
		// replaceAll removes every whitespace run, not only the ends, e.g. "DE12 3456 7890"
		// becomes "DE1234567890". A null argument throws NullPointerException here, outside the
		// try block, so it reaches the caller without the wrapping applied further down.
		gegenkontoIBAN = gegenkontoIBAN.replaceAll("\\s+", "").trim();
		gegenkontoBIC = gegenkontoBIC.replaceAll("\\s+", "").trim();
		// The amount is stripped the same way, so "1 000,00" becomes "1000,00". The dialog texts
		// later show this normalised value, not the original.
		betrag = betrag.replaceAll("\\s+", "").trim();
		// WebDriverWait in unterschiedlichen Varianten vorbereiten
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		// wait gives presence checks one second and is used where absence is an expected answer:
		// the deactivate button and both signing overlays. wait10 allows ten seconds for the
		// form's name field and for the final success text.
		WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
		// ###################################
		// Eine vorgesehene Exception flag
		// ###################################
		boolean isSelfException = false;
		// isSelfException marks an exception whose message is already meant for the user. The
		// outer catch at the end rethrows only the message when the flag is set, and otherwise
		// wraps the stack trace with a generic prefix. Every throw whose text should reach the
		// user verbatim must therefore set the flag first.
		try {
			// -----------------------------------------------------------------
			// Vom Login uebernommenes Sicherheitsverfahren loggen
			// -----------------------------------------------------------------
			LogDebug.invoke(LogDebug,"[WebSync:Santander] " + getLogMethod + "getSecAuthMeth() from WebAuth: " + getSecAuthMeth());
			// -----------------------------------------------------------------
			// Ueber die SantanderSign-Verwaltung das aktive Sicherheitsverfahren ermitteln
			// -----------------------------------------------------------------
			String currentURL = seleniumWebDriver.getCurrentUrl();
			String currentURLmain = currentURL.substring(0, currentURL.lastIndexOf("#/")+2);
			String bankingAccessURL = currentURLmain + "settings-service/online-banking-access";
			try {
				// bankingAccessPage abrufen
				seleniumWebDriver.get(bankingAccessURL);
				// Navigation and the loader wait share one try, so a failure in either becomes a
				// user-facing WebDriver error carrying the stack trace.
				SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				// Logs the hash of the current window handle, so the debug log shows which tab
				// each step ran in.
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "bankingAccessPage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
			// Pruefung der Response fuer erkannte Fehler
			String pageResponse = seleniumWebDriver.getPageSource();
			String disableButtonPath = "";
			try {
				// An exception from the shared error check is rethrown with its message only and
				// the flag set, so the text it carries reaches the user unchanged.
				WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				// The XPath is assigned only after the page passed the error check; if the check
				// throws, the method leaves before the path is ever used.
				disableButtonPath = "//button[contains(.,'Deaktivieren')]";
			} catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
			// SantanderSign-Verwaltung oeffnen und aktives Verfahren erkennen
			try {
				// Vorher potentielles Info-Fenster schließen und loggen
				String detectPath = "//div[contains(@class,'stepsModal__wrapper')]";
				// The three XPaths describe an optional modal: its wrapper, the initial-screen
				// message inside it and the close control. They go to the shared helper so a popup
				// over the settings page is dealt with before the SantanderSign link is clicked.
				String messagePath = detectPath + "//div[contains(@class,'initialScreen')]";
				String closePath = "//div[contains(@class,'close')]";
				SeleniumUtils.checkAndCloseInfoMessage(seleniumWebDriver, "[WebSync:Santander] ", "Santander Consumer Bank AG", "https://meine.santander.de/olb", "institutlogo-santanderconsumerbank.png", detectPath, messagePath, closePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger, externalProgressMonitor, externalDialogInterface);
				try {
					// Button zum Verwalten von SantanderSign klicken
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "santanderSignSettings", "(//div[contains(.,'SantanderSign verwalten')])[last()]/ancestor::a", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				} catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
				// >> Falls Deaktivierungs-Button da ist, ist SantanderSign wohl aktiv
				try {
					// A button labelled "Deaktivieren" that appears within the one-second wait is
					// taken as active SantanderSign. If it does not appear, wait.until throws
					// TimeoutException, which the catch below treats as the mTAN case. The found
					// element itself is concatenated into the debug message.
					LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "SantanderSign wohl aktiv: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(disableButtonPath))));
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					// Wenn hier ankommend ist das Sicherheitsverfahren SantanderSign, sonst wirft der disableButton schon eine Exception
					WebPush.setSecAuthMeth("bankingApp");
					LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "SantanderSign ist wohl aktiv, daher das deaktivieren abbrechen...");
					// The dialog behind the deactivate path is left through "Abbrechen", so the
					// settings stay as they were.
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					// Button zum Abbrechen klicken
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "cancelButton", "//button[contains(.,'Abbrechen')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				}
				// ... ansonsten, wenn Exception geworfen wird, ist es die mTAN und dann ...
				catch (Exception error) {
					// This catch takes any exception from the block above, including a failed
					// cancel click after "bankingApp" was already set. It then closes the dialog
					// with the close button and overwrites the value with "mobileTAN".
					LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "SantanderSign ist wohl NICHT aktiv, daher das Aktivieren abbrechen und Fenster schließen ...");
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					// Button zum Abbrechen klicken und Fenster schließen
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "closeButton", "//button[contains(@class,'closeButton')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					WebPush.setSecAuthMeth("mobileTAN");
				}
			} catch (TimeoutException|NoSuchElementException error) { WebPush.setSecAuthMeth("mobileTAN"); }
			catch (Exception error) { throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
			// Reaching this line means secAuthMeth was set in this call. The Timeout/NoSuchElement
			// catch falls back to "mobileTAN", while any other exception from the detection block
			// is rethrown as a WebDriver error.
			LogDebug.invoke(LogDebug,"[WebSync:Santander] " + getLogMethod + "getSecAuthMeth() from WebPush: " + getSecAuthMeth());
			// ueberweisungForm ausfuellen lassen
			MonitorSetPercent.invoke(MonitorSetPercent, 25);
			MonitorLog.invoke(MonitorLog, "SEPA-Überweisungsformular aufrufen, ausfüllen und Authentifizierung anfordern ...");
			currentURL = seleniumWebDriver.getCurrentUrl();
			currentURLmain = currentURL.substring(0, currentURL.lastIndexOf("#/")+2);
			// The prefix is recomputed from the page the browser shows now, after the settings
			// visit, using the same "#/" rule as before.
			String newTransferURL = currentURLmain + "financial-transactions/transfer/edit";
			try {
				// newTransferForm abrufen
				seleniumWebDriver.get(newTransferURL);
				SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "newTransferSite: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
			// Pruefung der Response fuer erkannte Fehler
			pageResponse = seleniumWebDriver.getPageSource();
			try {
				WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
			// Korrektes Auftragskonto auswaehlen
			try {
				// Konto per xPath auswählen (mit dem richtigen Char-Leerzeichen zur IBAN)
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "accountSelect", "//li[contains(.,'" + StringCharUtils.banknumAddCharLikeIBAN(kontonummer, " ") + "')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) { isSelfException = true; throw new Exception("Das Auftragskonto wird von der Bank nicht angeboten und wird somit wohl nicht unterstützt! Wählen Sie ein anderes Auftragskonto"); }
			// Formular ausfuellen
			MonitorSetPercent.invoke(MonitorSetPercent, 35);
			LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "Übergebener Original-Betrag: " + betrag);
			// Drops every character outside the allowed set before typing, e.g. "12,50EUR" becomes
			// "12,50". Separators pass through unchanged, so the field receives comma or dot
			// exactly as given.
			String inputBetrag  = betrag.replaceAll("[^0-9-.,]+","");
			LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "Betrag-Wert zur Eingabe die gleich erfolgt: " + inputBetrag);
			String resNamePath = "//input[@name='beneficiary']";
			String resIbanPath = "//input[@name='iban']";
			String resAmountPath = "//input[@name='amount']";
			String resPurposePath = "//textarea[@id='purpose']";
			// Waits up to ten seconds for the name input as the sign that the form has rendered. A
			// timeout here is not caught locally and ends in the outer catch as a generic
			// exception with stack trace.
			wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(resNamePath)));
			try {
                // The driver is cast to JavascriptExecutor here and to TakesScreenshot further
                // down, so the driver passed in must implement both. A failed cast here lands in
                // the form catch below.
                JavascriptExecutor jse = (JavascriptExecutor) seleniumWebDriver;
                WebElement resNameField = seleniumWebDriver.findElement(By.xpath(resNamePath));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "resNameField: " + resNameField);
                // Each field is scrolled into view and the page scripts are allowed to settle
                // before it is clicked, so the click targets a visible element.
                jse.executeScript("arguments[0].scrollIntoView(true);", resNameField);
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                // name
                if (resNameField.isEnabled()) {
                    // The name is entered only when the field is editable; a disabled name field
                    // keeps the value the page preset.
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "resNameField", resNamePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                    resNameField.sendKeys(gegenkontoName);
                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                }
                // iban
				WebElement resIbanField = seleniumWebDriver.findElement(By.xpath(resIbanPath));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "resIban: " + resIbanPath);
                jse.executeScript("arguments[0].scrollIntoView(true);", resIbanField);
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                // An editable IBAN field is clicked and then gets two backspaces, which remove at
                // most two existing characters before the IBAN is typed.
                if (resIbanField.isEnabled()) {
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "resIbanField", resIbanPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                    // Zweimal Backspace
                    resIbanField.sendKeys(Keys.BACK_SPACE);
                    resIbanField.sendKeys(Keys.BACK_SPACE);                    
                    // IBAN eingeben und warten, bis die Seite sie verarbeitet hat, erst dann per TAB weiter
                    resIbanField.sendKeys(gegenkontoIBAN);     
                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                    SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, false, externalLogger);
                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                    resIbanField.sendKeys(Keys.TAB);
                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                } else if (!resIbanField.getAttribute("value").equals(StringCharUtils.ibanAddSpaces(gegenkontoIBAN))) {
					// A disabled IBAN field means the recipient is fixed for this account. The
					// transfer continues only if the preset value equals the requested IBAN
					// formatted by ibanAddSpaces; otherwise a user-facing error names the preset
					// IBAN and name.
					isSelfException = true;
                	throw new Exception("Dieses Konto unterstützt das Gegenkonto als Empfänger nicht. Fest vorgegebene IBAN ist: " + resIbanField.getAttribute("value") + " (" + resNameField.getAttribute("value") + ")");
                }
                // amount
                WebElement resAmountField = seleniumWebDriver.findElement(By.xpath(resAmountPath));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "resAmount: " + resAmountPath);
                jse.executeScript("arguments[0].scrollIntoView(true);", resAmountField);
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                // The branch follows the IBAN field's state, not the amount field's. With a fixed
                // IBAN the amount field is clicked first; otherwise three backspaces go straight
                // to the amount element without a click. inputBetrag is typed in both cases.
                if (!resIbanField.isEnabled()) {
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "resAmountField", resAmountPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                } else {
                    // Dreimal Backspace
                    resAmountField.sendKeys(Keys.BACK_SPACE);
                    resAmountField.sendKeys(Keys.BACK_SPACE);
                    resAmountField.sendKeys(Keys.BACK_SPACE);
                }
				resAmountField.sendKeys(inputBetrag);
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                // purpose
                WebElement resPurposeField = seleniumWebDriver.findElement(By.xpath(resPurposePath));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "resPurposeField: " + resPurposePath);
                jse.executeScript("arguments[0].scrollIntoView(true);", resPurposeField);
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                // A click blocked by an overlay is retried exactly once, recognised by the
                // exception message naming ElementClickInterceptedException. Any other failure, or
                // a second interception, propagates to the catch below.
                try {
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "resPurposeField", resPurposePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                } catch (Exception error) {
                	// Falls ElementClickInterceptedException geworfen wird, einfach noch einmal probieren
                	if (error.getMessage().contains("ElementClickInterceptedException")) {
                    	SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "resPurposeField", resPurposePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                	} else {
                        throw new Exception(error.getMessage());
                	}
                }
				resPurposeField.sendKeys(verwendungszweck);                        
                // The catch below keeps the message of the fixed-IBAN error, which set the flag.
                // Every other failure while filling the form is wrapped with a request to report
                // the log.
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			} catch (Exception error) { if (!isSelfException) { isSelfException = true; throw new Exception("Fehler beim Setzen der Auftrags-Werte (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error)); } else { throw new Exception(error.getMessage()); } }
			// -----------------------------------------------------------------
			// Pruefen ob ueberweisungForm Fehler hat und diese zurueckgegeben bekommen
			MonitorSetPercent.invoke(MonitorSetPercent, 45);
			try {
				// Inline validation messages are paragraphs with the class isSublineError. A
				// non-empty list shows a dialog and throws; an empty list is turned into
				// NoSuchElementException so the catch below handles "no errors" as success.
				List<WebElement> errorTextObjects = seleniumWebDriver.findElements(By.xpath("//p[contains(@class,'isSublineError')]"));
				if (errorTextObjects.size() > 0) {
					String formatedMessageText = "";
					for(WebElement errorTextObject : errorTextObjects) {
						String errorText = errorTextObject.getText();
						LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "errorTextObject (getText): " + errorText);
						if (StringCharUtils.isNullOrEmptyOrNothing(errorText)) {
							LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "diese xPathExpression ist aber beim Auslesen mit Selenium leer und liefert keinen Text ... versuche noch alternativ den CSS-InnerHTML ...");
							// Some messages give no text through getText. The innerHTML is then
							// used with every tag removed by the non-greedy pattern, e.g.
							// "<span>IBAN ungültig</span>" yields "IBAN ungültig".
							errorText = errorTextObject.getAttribute("innerHTML");
							errorText = errorText.replaceAll("\\<.*?\\>", "").trim();
							if (StringCharUtils.isNullOrEmptyOrNothing(errorText)) {
								LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "diese xPathExpression ist aber scheinbar wirklich leer und liefert keinen Text ...");								
							} else {
								LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "diese xPathExpression enthält den innerHTML (ohne HTML-Tags!) also nur Text: " + errorText);
							}
						}
						// Every message gets a leading newline, so the dialog lists one per line
						// and the trimmed exception text starts without a break. An entry that
						// stays empty still adds a blank line.
						formatedMessageText = formatedMessageText + "\n" + errorText;
					}
					DialogError.invoke(DialogError,"(Werte im Überweisungsformular sind fehlerhaft)\n\nFehlermeldung(en) der Santander Consumer Bank AG:\n\n" + formatedMessageText , "institutlogo-santanderconsumerbank.png");
					isSelfException = true;
					throw new Exception("(Werte im Überweisungsformular sind fehlerhaft) Fehlermeldung(en) des Servers: " + formatedMessageText.trim());
				} else {
					// The empty-message exception only signals the catch that logs success.
					throw new NoSuchElementException("");
				}
			} catch(TimeoutException|NoSuchElementException error) { LogInfo.invoke(LogInfo,"[WebSync:Santander] " + getLogMethod + "OK. Überweisung-Form wurde wohl plausibel ausgefüllt, keine Fehler gefunden..."); }
			catch (Exception error) { if (isSelfException) { throw new Exception(error.getMessage()); } else { throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); } }
			// Only reached when no error paragraph exists. This first click on the primary button
			// leads to the review step headed "Überprüfen"; each authentication branch clicks the
			// same button again to send the order.
			LogInfo.invoke(LogInfo,"[WebSync:Santander] " + getLogMethod + "Überweisung-Form wird abgesendet und die Daten geprüft ...");
			// Absende-Button
			try { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "sendButton", "//button[contains(@class,'transfer__primaryBtn')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
			// Pruefung der Response fuer erkannte Fehler
			pageResponse = seleniumWebDriver.getPageSource();
			try {
				WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
			// Sichtkontrolle vorbereiten, holt Screenshot
			String screenShotBASE64 = null;
			String currentSourceToView = null;
			// A failed scroll is only logged. A failure to capture or move the screenshot ends the
			// transfer with a user-facing message, so currentSourceToView is always set once this
			// block completes.
			try {
				// Scrollen auf Startpunkt
				try {
					WebElement beginning = seleniumWebDriver.findElement(By.xpath("//h2[contains(.,'Überprüfen')]"));
			        JavascriptExecutor jse = (JavascriptExecutor) seleniumWebDriver;
			        jse.executeScript("arguments[0].scrollIntoView(true);", beginning);
			        SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				} catch (Exception error) { LogError.invoke(LogError,"[WebSync:Santander] " + getLogMethod + "Scrollen zum Anfang des Formulars fehlgeschlagen: " + error.getMessage()); }
				// Screenshot machen
				TakesScreenshot screenshotObject = (TakesScreenshot)seleniumWebDriver;
				File screenShotFile = screenshotObject.getScreenshotAs(OutputType.FILE);
				// The file goes to a subfolder of the JVM temp directory and is named with the
				// current epoch milliseconds, e.g.
				// .../syncWebClient_ScreenCaptureTmp/santander<millis>-transfer.png. The branches
				// later delete that whole subfolder, not just this file.
				String tempScreenshotPath = System.getProperty("java.io.tmpdir") + File.separator + "syncWebClient_ScreenCaptureTmp" + File.separator + "santander" + String.valueOf(new java.util.Date().getTime()) + "-transfer.png";
				FileUtils.moveFile(screenShotFile,new File(tempScreenshotPath));
				// A second capture produces the Base64 data URI, which is only written to the
				// trace log. The dialogs receive the file path in currentSourceToView.
				String screenShotRawBASE64 = screenshotObject.getScreenshotAs(OutputType.BASE64);
				LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "screenShotRawBASE64: " + screenShotRawBASE64);
				screenShotBASE64 = "data:image/png;base64," + screenShotRawBASE64;
				LogTrace.invoke(LogTrace,"[WebSync:Santander] " + getLogMethod + "screenShotBASE64: " + screenShotBASE64);
				currentSourceToView = tempScreenshotPath;
			} catch (Exception error) { isSelfException = true; throw new Exception("Sichtkontrollseite konnte nicht erstellt werden; Errorseite vermutlich erstellt: " + ExceptionUtils.getStackTrace(error)); }
			// Auf fehlerhaften Verwendungszweck pruefen und ggf. abfangen
			String wrongPurpEntryPath = "//p[contains(.,'als Verwendungszweck die 16-stellige Kreditkartennummer')]";
			// -------------------------------------------------------------------------------------------------------------------------
			MonitorSetPercent.invoke(MonitorSetPercent, 55);
			// Sofern 2FA-mTAN-System ...
			if (getSecAuthMeth().equals("mobileTAN")) {
				// In the mTAN flow the order is sent before the dialog opens, and the dialog text
				// then tells the user that the SMS is on its way.
				LogInfo.invoke(LogInfo,"[WebSync:Santander] " + getLogMethod + "Auftrag wird abgesendet und somit die mobileTAN angefordert ...");
				// Absende-Button
				try { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "sendButton", "//button[contains(@class,'transfer__primaryBtn')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				} catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
				// Pruefung der Response fuer erkannte Fehler
				pageResponse = seleniumWebDriver.getPageSource();
				// As after every navigation or submit, the page source passes the shared error
				// check before any further step.
				try {
					WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
				// Auf fehlerhaften Verwendungszweck pruefen
				try {
					// A paragraph asking for the 16-digit card number as purpose means the bank
					// rejected the purpose. findElement throws NoSuchElementException when it is
					// absent, which the catch treats as OK. The lookup has no wait, so it only
					// finds a hint already present.
					seleniumWebDriver.findElement(By.xpath(wrongPurpEntryPath));
					String formatedMessageText = "Bitte geben Sie als Verwendungszweck die 16-stellige Kreditkartennummer an.";
					DialogError.invoke(DialogError,"(Werte im Überweisungsformular sind fehlerhaft)\n\nFehlermeldung(en) der Santander Consumer Bank AG:\n\n\n" + formatedMessageText , "institutlogo-santanderconsumerbank.png");
					isSelfException = true;
					throw new Exception("(Werte im Überweisungsformular sind fehlerhaft) Fehlermeldung(en) des Servers: " + formatedMessageText.trim());
				} catch (TimeoutException|NoSuchElementException error) { LogInfo.invoke(LogInfo,"[WebSync:Santander] " + getLogMethod + "OK. Überweisung-Form wurde wohl passend ausgefüllt, kein bekannter Hinweis-Text gefunden..."); }
				catch (Exception error) { if (isSelfException) { throw new Exception(error.getMessage()); } else { throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); } }
				// mTAN per DialogInterface erfragen
				String userTanInput = null;
				try {
					// Zusammentexten
					String userInfoText = "Sie bekommen in Kürze eine mTAN (mobileTAN) per SMS auf Ihr Mobiltelefon zugeschickt.\nBitte geben Sie diese ein, um die Transaktion zu bestätigen.\n" +
																"\n" +
																"Empfänger: " + gegenkontoName + "\n" +
																"Empfänger IBAN: " + gegenkontoIBAN + "\n" +
																"Auftragsdatum: " + new SimpleDateFormat("dd.MM.yyyy").format(new Date().getTime()) + "\n" +
																"Betrag: " + betrag + "" + System.getProperty("line.separator");
					// The dialog returns the TAN as a String and shows the screenshot path for
					// comparison with the review page. If it throws, both catches cancel the order
					// on the page with "Abbrechen" and confirm with "Ja" before reporting.
					userTanInput = (String)DialogAskMTAN.invoke(DialogAskMTAN,userInfoText,currentSourceToView,"institutlogo-santanderconsumerbank.png");
				} catch (InvocationTargetException error) {
					// Ueberweisung abbrechen
					try { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", "//button[contains(.,'Abbrechen')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception innerError) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(innerError)); }
					// Zweites PopUp mit "Ja"-Button bestaetigen
					try { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "yesButton", "//button[contains(.,'Ja')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception innerError) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(innerError)); }
					isSelfException = true;
					// The first line of the root cause's stack trace decides the message. A user
					// cancellation (OperationCanceledException) gives a short message; any other
					// dialog failure is logged in full and reported with its message.
					if (ExceptionUtils.getRootCauseStackTrace(error)[0].contains("OperationCanceledException")) {
						throw new Exception("Angabe der mTAN vom Benutzer abgebrochen (OperationCanceledException)");
					} else {
						LogError.invoke(LogError,"[WebSync:Santander] " + getLogMethod + "DialogAskMTAN fehlerhaft:" + ExceptionUtils.getStackTrace(error));
						throw new Exception("DialogAskMTAN fehlerhaft: " + error.getMessage());
					}
				} catch (Exception error) {
					// Ueberweisung abbrechen
					try { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", "//button[contains(.,'Abbrechen')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception innerError) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(innerError)); }
					// Zweites PopUp mit "Ja"-Button bestaetigen
					try { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "yesButton", "//button[contains(.,'Ja')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception innerError) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(innerError)); }
					// Reached for reflection failures other than the dialog throwing, e.g. an
					// inaccessible method or a non-String result. The order is cancelled on the
					// page in the same way.
					isSelfException = true;
					throw new Exception("Angabe der mTAN vom Benutzer abgebrochen oder DialogAskMTAN fehlerhaft: " + ExceptionUtils.getStackTrace(error));
				} finally {
					// Screenshot entfernen
					if (currentSourceToView.contains("syncWebClient")) {
						// The finally block runs on success and failure alike and deletes the
						// screenshot's parent folder, so the capture is gone before the TAN is
						// entered. A failed delete is only logged.
						try { FileUtils.forceDelete(new File(currentSourceToView).getParentFile()); } catch (Exception error) { LogError.invoke(LogError,"[WebSync:Santander] " + getLogMethod + "Löschen der Sichtkontrolle fehlgeschlagen: " + error.getMessage()); }
					}
				}
				// mTAN eintragen und Auftrag final bestaetigen
				MonitorLog.invoke(MonitorLog, "Authentifiziere Auftrag mit angegebener mTAN ...");
				// Textbox Path
			    String tanInputPath = "//input[@id='otp-input']";
			    // Submit button Path
				String submitTanPath = "//button[contains(@class,'SigningOverlay')][2]";
				// Warten auf die SMS-mTAN Form
				String detectTANformPath = "//div[contains(@class,'SigningOverlay')]//p[contains(.,'SMS')]";
				// Only one second is allowed for the SMS signing overlay. A timeout here is not
				// caught locally and ends in the outer catch as a generic exception.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "mobileTAN als aktivtives 2FA-Sicherheitsverfahren erkannt ...");
			    // The TAN form has six inputs sharing one id, addressed by their position 1 to 6
			    // in document order.
			    WebElement tanInput1 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[1]"));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "tanInput1: " + tanInput1);
			    WebElement tanInput2 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[2]"));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "tanInput2: " + tanInput2);
			    WebElement tanInput3 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[3]"));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "tanInput3: " + tanInput3);
			    WebElement tanInput4 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[4]"));					
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "tanInput4: " + tanInput4);
			    WebElement tanInput5 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[5]"));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "tanInput5: " + tanInput5);
			    WebElement tanInput6 = seleniumWebDriver.findElement(By.xpath("(" + tanInputPath + ")[6]"));
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "tanInput6: " + tanInput6);
				// Each box is focused and emptied through an Actions chain of CLEAR, END and
				// BACK_SPACE, then receives one character, e.g. "123456" puts "1" in the first box
				// and "6" in the last. The TAN needs at least six characters; a shorter one throws
				// StringIndexOutOfBoundsException, and characters after the sixth are ignored.
				new Actions(seleniumWebDriver).click(tanInput1).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
				tanInput1.sendKeys(userTanInput.substring(0, 1));
				new Actions(seleniumWebDriver).click(tanInput2).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
				tanInput2.sendKeys(userTanInput.substring(1, 2));
				new Actions(seleniumWebDriver).click(tanInput3).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
				tanInput3.sendKeys(userTanInput.substring(2, 3));
				new Actions(seleniumWebDriver).click(tanInput4).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
				tanInput4.sendKeys(userTanInput.substring(3, 4));
				new Actions(seleniumWebDriver).click(tanInput5).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
				tanInput5.sendKeys(userTanInput.substring(4, 5));
				new Actions(seleniumWebDriver).click(tanInput6).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).perform();
				tanInput6.sendKeys(userTanInput.substring(5, 6));
				// Finaler SubmitButton
				try { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTAN", submitTanPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				} catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }				
				// Pruefung der Response fuer erkannte Fehler
				pageResponse = seleniumWebDriver.getPageSource();
				// After the confirming click on the second SigningOverlay button, the resulting
				// page is checked before the success text is awaited.
				try {
					WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
			} else if (getSecAuthMeth().equals("bankingApp")) {
				// Bei korrekter Ueberweisung-Form per DialogInterface auf die App-Freigabe hinweisen und diese anfordern
				try {
					// Vorher Hinweis darauf
					String userInfoText = "Mit einem Klick auf 'Ausführen' wird der Auftrag abgesendet und somit die Authentifizierung per Banking-App angefragt.\nBitte bestätigen Sie die Daten.\n" +
																"\n" +
																"Empfänger: " + gegenkontoName + "\n" +
																"Empfänger IBAN: " + gegenkontoIBAN + "\n" +
																"Auftragsdatum: " + new SimpleDateFormat("dd.MM.yyyy").format(new Date().getTime()) + "\n" +
																"Betrag: " + betrag + "" + System.getProperty("line.separator");
					// Here the dialog comes before sending: the user confirms the data with the
					// screenshot, and only then is the order submitted. The return value is
					// ignored, so a refusal has to come from the dialog throwing, which surfaces
					// as InvocationTargetException.
					DialogAskBankingApp.invoke(DialogAskBankingApp,userInfoText,currentSourceToView,"institutlogo-santanderconsumerbank.png");
					LogInfo.invoke(LogInfo,"[WebSync:Santander] " + getLogMethod + "Auftrag wird abgesendet und somit die Banking-APP-Freigabe angefordert ...");
					// Absende-Button
					try { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "sendButton", "//button[contains(@class,'transfer__primaryBtn')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
					// Auf fehlerhaften Verwendungszweck pruefen
					try {
						// Same purpose check as in the mTAN flow, but done right after the send
						// click without a page error check in between.
						seleniumWebDriver.findElement(By.xpath(wrongPurpEntryPath));
						String formatedMessageText = "Bitte geben Sie als Verwendungszweck die 16-stellige Kreditkartennummer an.";
						DialogError.invoke(DialogError,"(Werte im Überweisungsformular sind fehlerhaft)\n\nFehlermeldung(en) der Santander Consumer Bank AG:\n\n\n" + formatedMessageText , "institutlogo-santanderconsumerbank.png");
						isSelfException = true;
						throw new Exception("(Werte im Überweisungsformular sind fehlerhaft) Fehlermeldung(en) des Servers: " + formatedMessageText.trim());
					} catch (TimeoutException|NoSuchElementException error) { LogInfo.invoke(LogInfo,"[WebSync:Santander] " + getLogMethod + "OK. Überweisung-Form wurde wohl passend ausgefüllt, kein bekannter Hinweis-Text gefunden..."); }
					catch (Exception error) {
						if (isSelfException) {
							throw new Exception(error.getMessage());
						} else {
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
						}
					}
					try {
						// Warten auf die SantanderSign-Form
						String detectTANformPath = "//div[contains(@class,'SigningOverlay')]//p[contains(.,'SantanderSign')]";
						// The SantanderSign overlay must appear within one second; otherwise
						// TimeoutException reaches the catch below, which reports a failed wait.
						wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
						LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "Banking-App als abfragendes 2FA-Sicherheitsverfahren erkannt");
						// Warten, bis die SantanderSign-Form verschwindet (Freigabe in der Banking-App), max. ca. 120 Sekunden
						WebElement waiterCheck = null;
						MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");
				        // Polling starts with a 3-second sleep. Each round then looks for the
				        // overlay and, while it is present, sleeps another 3 seconds and counts
				        // the round. The loop ends when the overlay is gone; after 39 rounds, 3 +
				        // 39 × 3 = 120 seconds, it throws a user-facing timeout.
				        int rounds = 0;
			            Thread.sleep(3000);
						boolean waitAppAuth = true;
						while(waitAppAuth) {
							try { waiterCheck = seleniumWebDriver.findElement(By.xpath(detectTANformPath)); }
							catch(TimeoutException|NoSuchElementException e) { waitAppAuth = false; }
							if (waitAppAuth) {
								LogInfo.invoke(LogInfo,"[WebSync:Santander] Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
					            Thread.sleep(3000);
					            rounds++;
                            }
				            // The limit is checked on every pass, so it fires right after the 39th
				            // sleep even if the overlay would have vanished on the next lookup.
				            if (rounds >= 39) {
								isSelfException = true;
								throw new Exception("Banking-App Authentifizierung auch nach 120 Sekunden nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
                            }
						}
					} catch (Exception error) {
						// Unplanned errors, such as the overlay timeout or an interrupted sleep,
						// are wrapped with their stack trace; planned ones keep their message.
						if (!isSelfException) {
							isSelfException = true;
							throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));	
						} else {
							throw new Exception(error.getMessage());
						}
					}
					// Pruefung der Response fuer erkannte Fehler
					pageResponse = seleniumWebDriver.getPageSource();
					// The page reached after app approval gets the same error check as in the mTAN
					// flow.
					try {
						WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
				} catch (InvocationTargetException error) { if (isSelfException) { throw new Exception(error.getMessage()); } else { isSelfException = true; if (ExceptionUtils.getRootCauseStackTrace(error)[0].contains("OperationCanceledException")) { throw new Exception("Anfrage der Banking-APP-Freigabe vom Benutzer abgebrochen (OperationCanceledException)"); } else { LogError.invoke(LogError,"[WebSync:Santander] " + getLogMethod + "DialogAskBankingApp fehlerhaft:" + ExceptionUtils.getStackTrace(error)); throw new Exception("DialogAskBankingApp fehlerhaft: " + error.getMessage()); } }
				} catch (Exception error) { if (isSelfException) { throw new Exception(error.getMessage()); } else { isSelfException = true; throw new Exception("Anfrage der Banking-APP-Freigabe vom Benutzer abgebrochen oder DialogAskBankingApp fehlerhaft: " + ExceptionUtils.getStackTrace(error)); } }
				  finally {
					// Screenshot entfernen
					if (currentSourceToView.contains("syncWebClient")) {
						// Same cleanup as in the mTAN flow: when the branch ends, the screenshot
						// folder is removed whatever the outcome.
						try { FileUtils.forceDelete(new File(currentSourceToView).getParentFile()); } catch (Exception error) { LogError.invoke(LogError,"[WebSync:Santander] " + getLogMethod + "Löschen der Sichtkontrolle fehlgeschlagen: " + error.getMessage()); }
					}
				}
			} else {
				// Reached for any other value of secAuthMeth, including the empty initial one.
				isSelfException = true;
				throw new Exception("Beim Login erkanntes 2FA-Verfahren nicht bekannt (Bitte dem Entwickler im Forum melden)");
			}
			MonitorSetPercent.invoke(MonitorSetPercent, 70);
			// -----------------------------------------------------------------------------------------------------------------------
			String successTrans = "//p[contains(.,'Ihr Auftrag wird ausgeführt')]";
			try {
				// Warten auf Erfolgsmeldung des Auftrags
				LogDebug.invoke(LogDebug, "[WebSync:Santander] " + getLogMethod + "Auftrag wohl erfolgreich: " + wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successTrans))));
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			} catch (TimeoutException|NoSuchElementException error) { throw new Exception("Erfolgreiche Ausführung des Auftrags konnte nicht bestätigt werden! Bitte online prüfen. Wenn doch ausgeführt, bitte dem Entwickler im Forum melden!" + ExceptionUtils.getStackTrace(error)); } catch (Exception error) { throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
			// ---> Auf den Haupt-Button klicken
			try { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "mainButton", "//button[contains(@class,'MuiButton-root')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
			// Auftrag wohl komplett erfolgreich
			MonitorSetPercent.invoke(MonitorSetPercent, 85);
		} catch (Exception error) { if (isSelfException) { throw new Exception(error.getMessage()); } else { throw new Exception("Exception beim Ausführen des Auftrags: " + ExceptionUtils.getStackTrace(error)); } }
		// Normal return means the success text was found and the final button clicked; the caller
		// learns of any failure only through the thrown Exception.
		return;
	}

}
