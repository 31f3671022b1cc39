package de.lannelor.finance.websync.institute.tfbank;

import static de.lannelor.finance.websync.institute.tfbank.InstitutOptions.LOGIDENT;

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

public class WebUtils {
	/**
	 * Matches the cookie dialog only while it is visible, so both spellings of an inline
	 * "display:none" style are excluded.
	 */
	static String COOKIE_DETECT_PATH = "//div[@id='CybotCookiebotDialog' and not(contains(@style,'display: none')) and not(contains(@style,'display:none'))]";
	static String COOKIE_ACCEPT_PATH = "//a[contains(@id,'AllowAll')]";
//Check pages for:
    static String LOADER_CATCHSTRING = "DummyCatchString";
    static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
    static String LOADER_PATH = "//div[@id='circle-spinner']";
    static String LOADER_TEXT = "DummyLoaderText";
    /**
     * Holds one XPath per error pattern. The array size must equal the number of entries set in
     * setSerchStrings.
     */
    protected static String [] xpathSearchString = new String[1];
    protected static String [] xpathSearchStringExclusion = new String[1];
    
    protected static void setSerchStrings() {
	    // XPath Suchbegriffe 
        // Achtung: dies ist nur eine Vorauswahl von vielleicht anzutreffenden Seiten Formulierungen von Fehlern der Bank 
        // und es ist möglicherweise etwas riskant als regulärer Text realisiert!
        xpathSearchString[0] =   "//div[contains(@class,'validation-error') or contains(@class,'error-message') or contains(@class,'otp-error-msg')]";
    }
    /**
     * Fills slot 0 with a placeholder that matches nothing, so the exclusion array never passes a
     * null entry.
     */
    protected static void setSerchExclusionStrings() {
	    // XPath Learer Exlusion Suchbegriff; verhindert fehlende "FALSE" Ergebnisse
        xpathSearchStringExclusion[0] = "DummyExclusion";
    }
	
    
    /**
     * Checks for several html pattern or textes hard coded within the webbank response page
     * 
     * @param responsePageAsString): String of HTML page which was loaded from given URL for analysing against a list of html patterns or textes which signals an error
     * @param seleniumWebDriver: Browser window, necessary for taking the screen shot if error occurs
     * if any pattern or text was detected an exception is thrown to be catched in mainloop
     */
    public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
    	String logIdent = InstitutOptions.LOGIDENT;
    	String longName = InstitutOptions.LONG_NAME;
		
		try {
			// Both arrays are refilled on every call, so the check does not depend on any earlier
			// setup.
			setSerchStrings();
			setSerchExclusionStrings();
    		SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, InstitutOptions.LOGO_PATH, xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
		} catch (Exception error) {
			// Only the message is carried on. The original exception type, cause and stack trace
			// are dropped.
			throw new Exception(error.getMessage());
		}
	}

    /**
     * Check for Banking App TAN-Verfahren and waiting of authentication process
     * 
     * 
     * @param seleniumWebDriver - active window to dialog on
     * 
     * @exception
     * Exception error with message
     * is thrown to be catched in mainloop
     *
     */

	static boolean checkForBankingApp(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// The logger and monitor methods are invoked with the Method object as receiver, so they
		// must be static.
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);

		// This 2-second wait only decides whether the app prompt appears at all. On timeout the
		// method returns false.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2));
		String getLogMethod = "[waitBankingApp] ";
		String tanArt = "BankingApp";
		String detectAppAuthPath = "//p[contains(.,'Auftrags in der App Hanseatic Bank Secure')]";
		String detectVerifiPath = "//div[contains(.,'Der Vorgang wird nun validiert')]";
		String detectAbortPath = "//p[contains(.,'Der Vorgang wurde abgebrochen')]";
		// When true, the outer catch rethrows the message as it is. Otherwise the error is wrapped
		// together with its stack trace.
		boolean isSelfException = false; //if we have thrown a message which will be handled by the app, we will keep them; all others will be redressed!

		try {
			LogDebug.invoke(LogDebug, LOGIDENT + getLogMethod + "Prüfen auf "+ tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");

			try { //if the banking app prompt is not shown, we just go on without waiting
				//Wait up to 2 seconds for the banking app prompt to appear
	        	SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
	        	wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectAppAuthPath)));
				LogInfo.invoke(LogInfo, LOGIDENT + getLogMethod + "Warte auf Banking-App Freigabe ...");
				MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");
				
				// Worst case: 3 s initial sleep + 39 rounds × 3 s = 120 s, matching the timeout
				// message.
				int rounds = 0;
				Thread.sleep(3000); //Wait some seconds before first try to sense changes
				
				boolean showWaiting = true; //Assumption for detect if we have to wait longer, we will detect within Loop
				boolean validating = false; //Status of Banking-App process
				
				// Each round checks three states: prompt still shown, validation running, or
				// aborted. The abort text always ends the method with an exception.
				do {
					WebElement waiterCheckElement = null;
					try {
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAppAuthPath));
						showWaiting = true;
					} catch (NoSuchElementException noMoreWaiting) {
						showWaiting = false;
					}
					try {
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectVerifiPath));
						validating = true;
					} catch (NoSuchElementException noMoreWaiting) {
						validating = false;
					}
					try {
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAbortPath));
						isSelfException = true;
						// This is not a NoSuchElementException, so it skips the catch below and
						// reaches the outer catch with isSelfException set.
						throw new Exception("Banking-App Authentifizierung: Der Vorgang wurde abgebrochen");
					} catch (NoSuchElementException e) {
						if (showWaiting) {
							LogInfo.invoke(LogInfo, LOGIDENT + getLogMethod + "Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
							Thread.sleep(3000); //Wait 3 seconds between checks to sense changes
						} else if (validating) {
							LogInfo.invoke(LogInfo, LOGIDENT + getLogMethod + "Validierung des Vorgang im gange ...");
							MonitorLog.invoke(MonitorLog, "Validierung des Vorgang im gange ...");
					        SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
						} else {
							// When none of the three texts is present, the loop ends and the
							// method returns true.
							showWaiting = false; //Should not be possible, indeced - I do not know the state. So we stop
							validating = false;
						}

						// Counts every round that does not abort, including validation rounds,
						// which wait for the loader instead of sleeping 3 s.
						if (++rounds >= 39) { //wait up to 2 minutes
							isSelfException = true;
							throw new Exception("Banking-App Authentifizierung auch nach 120 Sekunden nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
						}

						try {
							// Every round also scans the current page for bank error messages, so
							// a rejection ends the wait.
							checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception(error.getMessage());
						}
					}
				} while (showWaiting || validating);
				return true;
			} catch (TimeoutException noAuth) {
				LogDebug.invoke(LogDebug, LOGIDENT + getLogMethod + tanArt + "' wird NICHT (direkt) abgefragt oder hat sich geändert? mache weiter ...");
				return false;
			}
		} catch (Exception error) {
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				isSelfException = true;
				throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			}
		}

	}
    
	/**
	 * Check for optional mTAN Authentication and handle it
	 * 
	 * 
	 * @param seleniumWebDriver - active window to dialog on
	 * 
	 * @exception Exception error with message "mobileTAN-Verarbeitung fehlerhaft: ..." is thrown to be catched in mainloop
	 *
	 */
	static boolean checkForMTAN(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);

		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		Method DialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);

		// Only 1 second is allowed for the mTAN form. A missing form leads to a return of false.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		String getLogMethod = "[checkForMTAN] ";
		String tanArt = "mobileTAN";
		String detectTANformPath = "//div[@class='mobileId']";
		String secTextPath = "//input[@id='otp']";
		// The same input serves as the source of the prompt text (its placeholder) and as the TAN
		// field.
		String tanInputPath = "//input[@id='otp']";
		String submitTanPath = "//button[contains(@class,'btn-primary')]";
		String checkWrongPath = "//div[contains(@class,'invalid-feedback')]";
		boolean retryInput;
		boolean isSelfException = false; //if we have thrown a message which will be handled by the app, we will keep them; all others will be redressed!
		
		try {
			LogDebug.invoke(LogDebug, LOGIDENT + getLogMethod + "Prüfen auf "+ tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");

			try { //if the TAN form is not shown, we just go on without asking for a TAN
				// Wait up to 1 second for the TAN form to appear
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
				WebElement tanForm = seleniumWebDriver.findElement(By.xpath(detectTANformPath));
				LogDebug.invoke(LogDebug, LOGIDENT + getLogMethod + "tanForm: " + tanForm);
				LogDebug.invoke(LogDebug, LOGIDENT + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");

				try {
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "tanForm", detectTANformPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

				//6. Check server response for error messages
				String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
				try {
					checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}
				
				// 7. Extract the content of the mobile TAN and ask for this
				String secText = seleniumWebDriver.findElement(By.xpath("(" + secTextPath + ")")).getAttribute("placeholder").trim();
				LogDebug.invoke(LogDebug, LOGIDENT + getLogMethod + "secText: " + secText);

				//8. If there was an error with this TAN we shall retry this request
				do {
					String userTanInput = null;
					try {
						userTanInput = (String)DialogAskTan.invoke(DialogAskTan, tanArt, secText, InstitutOptions.LOGO_PATH);
					} catch (InvocationTargetException error) {
						isSelfException = true;
						// A user cancel is detected by the cause's text containing
						// "OperationCanceledException". It produces its own abort message.
						if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
							throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
						} else {
							LogError.invoke(LogError, LOGIDENT + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
							throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
						}
					}
					
					WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					LogDebug.invoke(LogDebug, LOGIDENT + getLogMethod + "tanInput: " + tanInput);
					tanInput.click(); // click directly on it
					tanInput.clear();
					// clear() alone may leave text behind. CLEAR, END and six backspaces remove up
					// to six leftover characters before typing.
					new Actions(seleniumWebDriver).click(tanInput).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).perform();

					tanInput.sendKeys(userTanInput);
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					
					try {
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTan", submitTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
		
					// 9. Check the result
					String pageAfterTanResponse = seleniumWebDriver.getPageSource();
					try {
						// findElement does not wait, so the feedback must already be present when
						// the submit click returns.
						WebElement checkWrongTAN = seleniumWebDriver.findElement(By.xpath(checkWrongPath));
						LogDebug.invoke(LogDebug, LOGIDENT + getLogMethod + "checkWrongTAN: " + checkWrongTAN);
						DialogWarn.invoke(DialogWarn, "Fehlermeldung der TF Bank AB:" + "\n\n" + "\n" + "Einmalpasswort aus SMS ungültig.", InstitutOptions.LOGO_PATH);
						// There is no retry limit. The user is asked again until the feedback
						// disappears or they cancel.
						retryInput = true;
					} catch (TimeoutException | NoSuchElementException e) {
						retryInput = false;
					}
					if (!retryInput) {
						try {
							// The general error scan runs only when no wrong-TAN feedback was
							// shown.
							checkSeleniumResponseHasError(pageAfterTanResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception(error.getMessage());
						}
					}
				} while (retryInput);
				return true;
			} catch (TimeoutException noTANauth) {
				LogDebug.invoke(LogDebug, LOGIDENT + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt oder wurde umgebaut? mache weiter ...");
				return false;
			}
		} catch (Exception error) {
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				// Unexpected failures are wrapped with the TAN type and the full stack trace in
				// the message.
				throw new Exception(tanArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
}
