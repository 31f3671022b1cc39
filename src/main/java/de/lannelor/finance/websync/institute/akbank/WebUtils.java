/*
 * Drives the bank's web login after the first phase, using a Selenium WebDriver and three
 * caller-supplied classes reached only through reflection: a logger (info, debug, error), a
 * progress monitor (log) and a dialog interface (warn, askTAN). checkSeleniumResponseHasError is
 * the shared error gate: it turns a bank warning box into a dialog plus an exception, and
 * otherwise fills the static xpath arrays and hands the page to
 * SeleniumUtils.checkWebDriverResponse. checkForBankingApp and checkForMTAN each probe for their
 * own second-factor prompt and return false when it does not appear in time. Otherwise they drive
 * it to completion, calling the error gate after each page change. Both rethrow their own
 * exceptions with only the message, but wrap anything unexpected with its full stack trace.
 */
package de.lannelor.finance.websync.institute.akbank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * AKBank WebUtils
 */
public class WebUtils {

	/**
	 * Matches the overlay div that holds an svg whose id contains 'loader'; the page-loading waits
	 * and the click helper use it to detect the spinner.
	 */
	static String LOADER_PATH = "//*[name()='svg' and contains(@id,'loader')]//ancestor::div[@class='overlay']";
	/**
	 * Passed to SeleniumUtils.clickElementHandleErrors as its catch-string argument, and the next
	 * constant as its exclusion argument.
	 */
	static String LOADER_CATCHSTRING = "DummyCatchString";
	static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
	static String LOADER_TEXT = "DummyLoaderText"; // Text unter dem Spinner (zum abprüfen ob noch immer text gesetzt ist)

	// Cookie Banner vom Seiteneinsteig (zum reinKlicken)
	static String COOKIE_DETECT_PATH = "//*[@id='CookieConsentModal']";
	static String COOKIE_ACCEPT_PATH = "//vc-button[@id='vcApprove']";
	
	// Search Strings für Fehler im Selenium-Response, je Bank definieren
	protected static String[] xpathSearchString = new String[1];
	/**
	 * Shared static state: each array has one slot, written in place by the two setters just
	 * before every call to checkWebDriverResponse.
	 */
	protected static String[] xpathSearchStringExclusion = new String[1];


	/**
	 * Setzt die xpath-Suchbegriffe für Fehlermeldungen
	 */
	protected static void setSerchStrings() {
		// A single pattern: any element whose class attribute contains 'alert-danger' counts as an
		// error response.
		xpathSearchString[0] = "//*[contains(@class,'alert-danger')]";
	}
		
	/**
	 * Fills the one exclusion slot that is passed beside the search patterns.
	 */
	protected static void setSerchExclusionStrings() {
		xpathSearchStringExclusion[0] = "DummyExclusion";
	}	
	
	/**
	 * AKBank Antwort-Prüfung
	 * 
	 * @param responsePageAsString
	 * @param seleniumWebDriver
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @throws Exception
	 */
	public static void checkSeleniumResponseHasError(	String responsePageAsString, 
													WebDriver seleniumWebDriver, 
													Class<?> externalLogger, 
													Class<?> externalProgressMonitor, 
													Class<?> externalDialogInterface) throws Exception {		

		// Prefix for log lines and the bank name shown in dialogs; both are forwarded to
		// checkWebDriverResponse.
		String logIdent = "[WebSync:AKBank] ";
		String longName = "AKBANK AG";

		// Resolved once and invoked with the Method object itself as receiver, which Java ignores
		// only for static methods, so warn must be static on the given class.
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		String warnDialogText = "";
		
		// The outer catch rethrows every failure as a plain Exception with only the message, so
		// callers see one flat message without the original type or stack.
		try {
			
			try { // Warnhinweis der Bank vorhanden -> Dialog anzeigen und als Fehler werfen
				// A div with class 'well-warning' means the bank wants a manual confirmation;
				// findElement throws NoSuchElementException when there is none, which selects the
				// normal check below.
				warnDialogText = seleniumWebDriver.findElement(By.xpath("//div[contains(@class,'well-warning')]")).getText();
				// Shows the full warning text in a dialog with the logo file name before the
				// shortened text is thrown.
				DialogWarn.invoke(DialogWarn, "Meldung der "+longName+":\n(Diese muss manuell im Onlinebanking bestätigt werden)"+"\n\n\n"+warnDialogText, "institutlogo-akbank.png");
				// Removes every " x " from the text before shrinking it, so that substring never
				// reaches the exception message.
				warnDialogText = StringCharUtils.shrinkString(warnDialogText.replace(" x ", ""));
				throw new Exception(warnDialogText);
				
			} catch (org.openqa.selenium.NoSuchElementException noBestSign) {
				// Nichts gefunden -> positiv weiter in die Prüfung
				setSerchStrings();
				// Both arrays must be filled before the delegate call, because
				// checkWebDriverResponse reads them as passed.
				setSerchExclusionStrings();				
				SeleniumUtils.checkWebDriverResponse(responsePageAsString,
						seleniumWebDriver, 
						logIdent, 
						longName, 
						"institutlogo-akbank.png", 
						xpathSearchString,
						xpathSearchStringExclusion,
						externalLogger, 
						externalProgressMonitor, 
						externalDialogInterface); // xpath-search nach searchString mit searchStringExclusion
			}
			
		} catch (Exception error) {
			throw new Exception(error.getMessage());
		}
	}
	
		
	/**
	 * Prüfen der Banking-App 2FA (App muss freigeschaltet werden)
	 * 
	 * @param seleniumWebDriver
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @return
	 * @throws Exception
	 */	
	static boolean checkForBankingApp(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
			
		// Looked up on each call; a missing method surfaces as NoSuchMethodException before any
		// polling starts.
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);

		// Variabeln				
		WebElement waiterCheckElement = null;
		
		int rounds = 0;
		// Timing budget: 3 s first sleep plus up to 39 rounds of 3 s sleeps gives roughly the 120
		// seconds named in the timeout message, plus the time spent in the lookups.
		int maxRounds = 39; // max. Anzahl der Warte-Runden
		boolean showWaiting = true;
		boolean validating = false;
		// Marks exceptions raised on purpose here, so the outer catch rethrows them with just
		// their message instead of wrapping them.
		boolean isSelfException = false;
		
		// Two seconds is how long the app prompt may take to appear before the method decides this
		// 2FA method is not in use.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2L));
		
		
		// Check Banking-App 2FA
		String getLogMethod = "[waitBankingApp] ";				
		String tanArt = "BankingApp";
		// contains(.,...) tests the whole descendant text, so any enclosing div of the message
		// also matches; only presence matters here.
		String detectAppAuthPath = "//div[contains(.,'den Login in der Banking App')]";
		
		String detectVerifiPath = "//div[contains(.,'Der Vorgang wird nun validiert')]";
		
		String detectAbortPath = "//p[contains(.,'Der Vorgang wurde abgebrochen')]";
		
		
		// The inner try turns a TimeoutException into a false result; every other exception,
		// including those thrown on purpose in the loop, goes to the outer catch.
		try {

			LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod+"Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
			MonitorLog.invoke(MonitorLog, "Erste Login-Phase abgeschlossen, prüfe auf Verfahren der Zwei-Faktor-Authentifizierung ...");
			
			// Prüfe auf BankingApp via App-Auth
			try {

				// wait for JQuery, JS, not animated & LoaderText lost ...
				SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);				

				// Throws TimeoutException after 2 s if no prompt exists, which leads to the false
				// return below; a TimeoutException from waitForPageLoading above lands there too.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectAppAuthPath)));

				// Poll the Login-Process
				LogInfo.invoke(LogInfo, "[WebSync:AKBank] " + getLogMethod+"Warte auf Banking-App Freigabe ...");				
				// Each loop round re-reads three independent markers (prompt still shown,
				// validation running, aborted) and only then decides what to do.
				MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");
			
				// 1. Check
				Thread.sleep(3000);

				// Poll bis Freigabe und Validierung abgeschlossen sind
				while(true) {

					// reset elements
					waiterCheckElement = null;
					
					// Auth via App
					try{
						// Any prompt text still present keeps the loop in its waiting branch; the
						// element itself is only kept for the lookup.
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAppAuthPath));
						showWaiting = true;

					} catch (NoSuchElementException noMoreWaiting) {
						// Kein App-Auth-Hinweis mehr
						showWaiting = false;
					}

					// Validation in progress? Login done?
					try{
						// Validation is checked separately because it can appear after the prompt
						// text is gone.
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectVerifiPath));
						validating = true;

					} catch (NoSuchElementException noMoreWaiting) {
						// Keine Validierung im Gange
						validating = false;
					}	

					// Abort?
					try{
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAbortPath));
						isSelfException = true;
						// A plain Exception is not a NoSuchElementException, so it escapes the
						// catch below and ends the poll.
						throw new Exception("Banking-App Authentifizierung: Der Vorgang wurde abgebrochen");

					} catch (NoSuchElementException noMoreWaiting) {
						// Kein Abbruch
					}	
					
					
					// Example: prompt gone and validation text present means wait for the loader
					// instead of sleeping; neither present means the loop can finish after the
					// error check.
					if(showWaiting) // weiter warten
					{
						LogInfo.invoke(LogInfo, "[WebSync:AKBank] " + getLogMethod+"Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");				
						Thread.sleep(3000);
					}
					else
					{
						if(validating) // weiter warten auf Loading
						{
							LogInfo.invoke(LogInfo, "[WebSync:AKBank] " + getLogMethod+"Validierung des Vorgang im gange ...");	
							MonitorLog.invoke(MonitorLog, "Validierung des Vorgang im gange ...");
							// Blocks until the loader overlay and its text are gone, so the next
							// round sees the page after validation.
							SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);

						} else { // Beenden
							
							// Both flags are false here, which makes the success test below return
							// true in this round.
							showWaiting = false;
							validating = false;
						}
					}

					// Werte für Prüfung ...
					rounds++;

					// Prüfe AbbruchBedingungen
					if(rounds >= maxRounds) {
						isSelfException = true;
						// Thrown once rounds reaches 39; this test comes before the error check
						// and the success test in each round.
						throw new Exception("Banking-App Authentifizierung auch nach 120 Sekunden nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
					}

					// check error messages & throw exception when necessary
					try {
						// Runs each round, so a bank warning or an alert-danger box stops the poll
						// with that message.
						checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), 
								seleniumWebDriver, 							
								externalLogger, 
								externalProgressMonitor, 
								externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
					
					// Freigabe abgeschlossen
					if(!showWaiting && !validating) {
						// Success only when neither the prompt nor the validation text is found.
						return true;
					}
					
				} // Poll Login-Process
				
			} 
			catch (org.openqa.selenium.TimeoutException noAuth) {

				// Kein Login erforderlich
				LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod + tanArt + "' wird NICHT (direkt) abgefragt oder hat sich geändert? mache weiter ...");				
				// A missing prompt is not an error: the caller can go on to try another method.
				return false;
			}
		}
		

		catch (Exception error) {

			// Remove the next leading blabla-event to create only one error
			if(isSelfException) 
				throw new Exception(error.getMessage());
			else {
				isSelfException = true;
				// Unexpected failures, such as reflection or WebDriver errors, keep their full
				// stack trace in the message.
				throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: "+ExceptionUtils.getStackTrace(error));
			}
		}		
	}
	
	
	/**
	 * MTAN Behandlung
	 * 
	 * @param seleniumWebDriver
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @return
	 * @throws Exception
	 */
	static boolean checkForMTAN(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		Method LogInfo = externalLogger.getMethod("info", String.class); 
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);		
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		// Used both for the wrong-TAN notice and, in checkSeleniumResponseHasError, for bank
		// warnings.
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class); 
		// askTAN takes the method name, the security text and a logo file name, and its result is
		// cast to String as the user's TAN.
		Method DialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class); 
		// Only one second is allowed for the TAN form to appear before the method reports that
		// mobile TAN is not in use.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1L));
		
				
		// Variabeln				
		boolean isSelfException = false;
		boolean retryInput = false;
				
		// Check TAN-Input
		String getLogMethod = "[checkForMTAN] ";		
		String tanArt = "mobileTAN";
		// Detects the form either by the input placeholder or by the reference-number text, so one
		// of the two is enough.
		String detectTANformPath = "//*[contains(@placeholder,'SMS-TAN') or contains(.,'Ihre Tan mit der Referenznummer')]";		
		String secTextPath = "//span[contains(.,'Ihre Tan mit der Referenznummer')]";
		// The TAN field is matched as any password input or the SMS-TAN placeholder; findElement
		// returns the first match in document order.
		String tanInputPath = "//input[@type='password' or contains(@placeholder,'SMS-TAN')]";
		String submitTanPath = "//a[contains(.,'Weiter')]";
		String secText, userTanInput;
		
		// Dialog-Result-Variable
		WebElement tanInput;
		WebElement checkWrongTAN;
		WebElement tanForm;
		String pageAfterTanResponse;
		
		try {

			// init-logging 
			LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod+"Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
			
			// Prüfe auf TAN
			try {

				// preCheck 
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
				// The element is fetched only for the debug log; the click below relocates it by
				// the same xpath.
				tanForm = seleniumWebDriver.findElement(By.xpath(detectTANformPath));
				LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod+"tanForm: " + tanForm);
				LogInfo.invoke(LogInfo, "[WebSync:AKBank] " + getLogMethod+tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");
				MonitorLog.invoke(MonitorLog, tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");
				
				// TAN-Verarbeitung
				try {
					// Clicks the form through the helper, which also waits on the loader; any
					// failure becomes a self-raised WebDriver error.
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "tanForm", detectTANformPath, 
							LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); // no proccessing
				}
				
				// Prüfe Login-Antwort auf Fehler
				String pageAfterLoginResponse = seleniumWebDriver.getPageSource();

				// check error messages & throw exception where necessary
				try {
					// The page after opening the form must pass the error gate before the security
					// text is read.
					checkSeleniumResponseHasError(pageAfterLoginResponse, 
							seleniumWebDriver, 							
							externalLogger, 
							externalProgressMonitor, 
							externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}
				
				// Sicherheitstext für die TAN-Abfrage holen
				secText = seleniumWebDriver.findElement(By.xpath("("+secTextPath+")")).getText().trim().replace(" Bitte geben Sie Ihre Tan innerhalb des angezeigten Zeitlimits ein.", "");

				// debug secText
				LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod+"secText: " + secText);

				// TAN abfragen, eintragen, Einloggen, bis gültig
				do {
	
					// Abfragen der TAN vom User
					userTanInput = null;
					// The loop repeats the whole ask, enter and submit sequence while the page
					// reports a wrong TAN.
					try {
						userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText, "institutlogo-akbank.png");
					} catch (InvocationTargetException error) {
						isSelfException = true;
						// InvocationTargetException wraps whatever askTAN threw; the branch is
						// chosen by the cause's toString text.
						if(StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString())){
							LogError.invoke(LogError, "[WebSync:AKBank] " + getLogMethod+"TANAuthDialog fehlerhaft:\n"+ExceptionUtils.getStackTrace(error));
							throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
						} else {
							
							// A cause whose text names OperationCanceledException is reported as a
							// user cancel instead of a dialog failure.
							if(error.getCause().toString().contains("OperationCanceledException")){
								throw new Exception("Abbruch der "+tanArt+"-Eingabe durch Benutzer (OperationCanceledException)");
							} else {
								LogError.invoke(LogError, "[WebSync:AKBank] " + getLogMethod+"TANAuthDialog fehlerhaft:\n"+ExceptionUtils.getStackTrace(error));
								throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
							}
						}
					}  

					// Eintragen & Einloggen
					tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod+"tanInput: " + tanInput);
					
					// Clear all input fields, even with angular.JS :-)
					tanInput.click();
					tanInput.clear();	
					// The extra key sequence deletes up to six characters that clear() may leave
					// in script-bound fields, so an old TAN is not kept before the new one is
					// typed.
					new Actions(seleniumWebDriver)
					.click(tanInput)
					.sendKeys(Keys.CLEAR)
					.sendKeys(Keys.END)
					.sendKeys(Keys.BACK_SPACE) 
					.sendKeys(Keys.BACK_SPACE)
					.sendKeys(Keys.BACK_SPACE) 
					.sendKeys(Keys.BACK_SPACE)
					.sendKeys(Keys.BACK_SPACE) 
					.sendKeys(Keys.BACK_SPACE)
					.perform();
					
					// TAN entry
					tanInput.sendKeys(userTanInput);
					
					// wait for JQuery & JS
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					
					// TAN-Verarbeitung-Click
					try {
						// Submits with the 'Weiter' link through the helper, which waits for the
						// loader afterwards.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTan", submitTanPath, 
								LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); // no proccessing
					}
					
					// Prüfe Login-Antwort auf Fehler
					pageAfterTanResponse = seleniumWebDriver.getPageSource();
					
					// check error or succes messages & throw exception where necessary
					try { // falsche TAN?

						// Finding the wrong-password span warns the user and sets a retry; not
						// finding it ends the loop after the error check.
						checkWrongTAN = seleniumWebDriver.findElement(By.xpath("//span[contains(.,'falsches Passwort eingegeben')]"));
						LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod+"checkWrongTAN: " + checkWrongTAN);
						DialogWarn.invoke(DialogWarn, "Fehlermeldung der AKBANK AG:\n\n\nDie eingegebene "+tanArt+" ist falsch.", "institutlogo-akbank.png");
						retryInput = true;
						
					} catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e) {
						retryInput = false;
					}

					 // Prüfe auf Errors
					try {
						// Runs even when a retry is pending, so any match in the error gate ends
						// the loop with an exception instead of asking again.
						checkSeleniumResponseHasError(pageAfterTanResponse, 
								seleniumWebDriver, 							
								externalLogger, 
								externalProgressMonitor, 
								externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
					
				} while (retryInput);
				
				// Reached only after a submit with no wrong-TAN text and no error from the gate.
				return true;
				
			} 
			catch (org.openqa.selenium.TimeoutException noTANauth) {

				// Kein TAN erforderlich
				LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod+"Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt oder wurde umgebaut? mache weiter ...");				
				// A missing TAN form is not an error; the caller continues without mobile TAN.
				return false;
			}
		}
		

		catch (Exception error) {

			// Self-raised messages pass through unchanged; anything else is prefixed with the
			// method name and wrapped with its stack trace.
			if(isSelfException) {
				// Remove the next leading blabla-event to create only one error
				throw new Exception(error.getMessage());
			} else {
				throw new Exception(tanArt+"-Verarbeitung fehlerhaft: "+ExceptionUtils.getStackTrace(error));
			}
		}		
	}
	
}
