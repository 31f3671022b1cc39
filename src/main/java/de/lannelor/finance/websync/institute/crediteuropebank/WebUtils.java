/*
 * Automates the verification steps a bank's web login can show in a Selenium-driven browser: an
 * image captcha, approval in a banking app, and a typed security code. Each check method waits
 * briefly for its own page marker and returns false on timeout; when the marker is found it
 * handles the step and returns true. Logging, progress output and user dialogs are reached only
 * through reflection, by looking up methods such as debug, warn, askCaptcha or askSecCode on the
 * classes passed in and invoking them. After each submit, the page goes to
 * checkSeleniumResponseHasError, which fills the shared search arrays before delegating to
 * SeleniumUtils.
 */
package de.lannelor.finance.websync.institute.crediteuropebank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebUtils {

	static String COOKIE_DETECT_PATH = "#usercentrics-root,div[data-testid='uc-default-banner']";
	static String COOKIE_ACCEPT_PATH  = "button[data-testid='uc-save-button']";
	
	/**
	 * These four values are handed unchanged to every clickElementHandleErrors call, and
	 * LOADER_PATH and LOADER_TEXT to waitForPageLoading. LOADER_PATH matches an overlay div that
	 * holds an svg whose id contains "loader".
	 */
	static String LOADER_CATCHSTRING = "DummyCatchString";
	static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
	static String LOADER_PATH = "//*[name()='svg' and contains(@id,'loader')]//ancestor::div[@class='overlay']";
	static String LOADER_TEXT = "DummyLoaderText";

	/**
	 * Both arrays hold one slot each and are static, so every caller shares them. The two setters
	 * below write their slots before each hand-off to SeleniumUtils.checkWebDriverResponse.
	 */
	protected static String[] xpathSearchString = new String[1];
	protected static String[] xpathSearchStringExclusion = new String[1];

	/**
	 * Rewrites the same slot on every call, so calling it repeatedly gives the same result.
	 */
	protected static void setSerchStrings(){
		xpathSearchString[0] = "//label[@id='error-content-label']";
	}
	
	protected static void setSerchExclusionStrings(){
		xpathSearchStringExclusion[0] = "DummyExclusion";
	}
	
	/**
	 * Checks for a warning box first. If one is found, its text is shown in a warn dialog and the
	 * method throws, so the delegated check never runs. If none is found, findElement throws
	 * NoSuchElementException and the generic XPath check in SeleniumUtils runs instead. Every
	 * exception from either branch is rethrown as a new plain Exception carrying only the message,
	 * so callers lose the original type and stack trace.
	 */
	public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface)
			throws Exception {

		// prepare selenium call abstraction
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);

		// Both strings are only passed to checkWebDriverResponse, as the log prefix and the
		// display name.
		String logIdent = "[WebSync:CreditEuropeBank] ";
		String longName = "Credit Europe Bank N.V.";

		// Prüfe, ob eine Fehlermeldung bzw. eine Bestätigungsnotwendigkeit im Webauftritt
		String warnDialogText;
		
		try {
			try {
				// When the element is absent, findElement throws NoSuchElementException, and that
				// is what selects the delegating branch below.
				warnDialogText = seleniumWebDriver.findElement(By.xpath("//div[contains(@class,'well-warning')]")).getText();
				DialogWarn.invoke(DialogWarn, "Meldung der " + longName + ":\n"
									  + "(Diese muss manuell im Onlinebanking bestätigt werden)"
									  + "\n\n\n" + warnDialogText, "institutlogo-crediteuropebank.png");
				// The user sees the full text in the dialog, but the exception gets a reduced
				// form. For example, "Hinweis x Bitte bestätigen" becomes "HinweisBitte
				// bestätigen" before shrinkString runs.
				warnDialogText = StringCharUtils.shrinkString(warnDialogText.replace(" x ", ""));
				throw new Exception(warnDialogText);

			} catch (NoSuchElementException noBestSign) {
				// setting up the local search strings
				setSerchStrings();
				// Both arrays must be filled before this call, because checkWebDriverResponse
				// reads them.
				setSerchExclusionStrings();
				SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, "institutlogo-crediteuropebank.png", xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
			}
		} catch (Exception error) {
			throw new Exception(error.getMessage());
		}
	}


	/**
	 * Returns false when no captcha input appears within one second. Otherwise the loop reads the
	 * inline JPEG, asks the user for the answer, types it and submits it. If the wrong-code text
	 * appears, it warns, confirms the modal and repeats with a freshly read image. The page error
	 * check runs after every attempt, and any failure ends the method with an exception.
	 */
	static boolean checkForCapcha(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
	{
		
		// prepare selenium call abstraction
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		Method DialogCaptcha = externalDialogInterface.getMethod("askCaptcha", InputStream.class, String.class);

		// The one-second limit only applies to the until call below. A TimeoutException there is
		// the "no captcha" signal.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));

		// Prüfen, ob die Capcha-Eingabe notwendig wird
		String getLogMethod = "[checkForCapcha] ";
		String tanArt = "Captcha-Code";
		
		String detectTANformPath = "//*[@id='captcha' or @name='captcha']";
		String secTextPath = "//label[contains(@class,'proto') and contains(@class,'genericLabel')]";
		String captchaPath = "//img[contains(@src,'data:image/jpeg')]";
		String tanInputPath = "//*[@id='captcha' or @name='captcha']";
		String submiCaptchaPath = "//*[@id='captcha-approve-button']";
		String checkWrongCaptchaPath = "//*[contains(.,'Der eingegebene Code ist leider nicht korrekt')]";
		String confirmWrongCaptchaPath = "//*[@id='modal-forward-button']";

		// Set just before throws whose message is already meant for the user, so the outermost
		// catch passes it on unchanged. Any other failure gets the "Captcha-Code-Verarbeitung
		// fehlerhaft" prefix and a stack trace.
		boolean isSelfException = false;

		try {
			
			LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Prüfen auf "
						+ tanArt + "-Verfahren ...");
			
			// wait for the captcha form
			try {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
				
				// lets check
				WebElement tanForm = seleniumWebDriver.findElement(By.xpath(detectTANformPath));
				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "tanForm: " + tanForm);

				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");
				
				// Hier wäre wahrscheinlich die Seite falsch / nicht geladen
				String secText = seleniumWebDriver.findElement(By.xpath("(" + secTextPath + ")")).getText().trim().replace(" Bitte geben Sie den Code innerhalb des angezeigten Zeitlimits ein.", "");
				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "secText: " + secText);
				
				// Set again on every pass, either to true after a confirmed wrong code or to false
				// when no wrong-code text is found.
				boolean retryInput = false;
				do {
					String userCaptchaInput;
					try {
						// read the captcha image from the page
						String captchaImageObject = seleniumWebDriver.findElement(By.xpath(captchaPath)).getAttribute("src");
						LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "CaptchaImageObject: " + captchaImageObject);

						// Convert base64 image to InputStream
						String base64Image = captchaImageObject.split(",")[1];
						byte[] imageBytes = DatatypeConverter.parseBase64Binary(base64Image);
						InputStream captchaImageResponse = new ByteArrayInputStream(imageBytes);

						LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "CaptchaImageResponse: " + captchaImageResponse);

						// A failure inside the dialog arrives wrapped in
						// InvocationTargetException, so the real cause is inspected below.
						userCaptchaInput = (String) DialogCaptcha.invoke(DialogCaptcha, captchaImageResponse, "institutlogo-crediteuropebank.png");

					} catch (InvocationTargetException error) {
						isSelfException = true;
						// A user cancel is recognised by the cause's text containing
						// "OperationCanceledException" and gets a short message. Any other dialog
						// failure is logged with its stack trace first.
						if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")){
							throw new Exception("Abbruch der Captcha-Antwort durch Benutzer (OperationCanceledException)");
						}
						LogError.invoke(LogError,"[WebSync:CreditEuropeBank] " + getLogMethod + "DialogCaptcha fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
						throw new Exception("DialogCaptcha fehlerhaft: " + error.getMessage());
					} catch (Exception error) {
						throw new Exception("Fehler bei der Captcha-Abfrage oder Abbruch durch Benutzer (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
					}

					// fill the captcha input
					WebElement captchaInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
					LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "tanInput: " + captchaInput);
					
					captchaInput.sendKeys(userCaptchaInput);
					
					// Waits for scripts to settle after typing and before clicking submit.
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					
					try {
						// Click den Captcha Absenden-Button
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitCaptcha", submiCaptchaPath,
							LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);

					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}

					//remember response for later error checking
					String pageAfterTanResponse = seleniumWebDriver.getPageSource();

					// check if captcha is wrong
					try {
						//loop through captcha input if required
						WebElement checkWrongTAN = seleniumWebDriver.findElement(By.xpath(checkWrongCaptchaPath));
						// Only reached when the wrong-code text is present. Otherwise findElement
						// throws NoSuchElementException, the catch below sets retryInput to false,
						// and the loop ends.
						LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "checkWrongTAN: " + checkWrongTAN);

						// The warning is shown before the modal is confirmed. Only a successful
						// confirm click sets retryInput.
						DialogWarn.invoke(DialogWarn, "Fehlermeldung der Credit Europe Bank N.V.:"
								+ "\n\n\n" + "Der eingegebene " + tanArt + " ist falsch."
								,"institutlogo-crediteuropebank.png");

						try {
							// Click den Captcha Falsch-OK-Button
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "confirmWrongCaptcha", confirmWrongCaptchaPath,
								LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
							// if the confirmation is successful, retry input
							retryInput = true;
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
						}

					} catch (TimeoutException | NoSuchElementException e) {
						// this is ok, means no wrong Captcha error
						retryInput = false;
					}
					
					// check for other weird errors on page
					try {
						// Uses the page source captured right after submit, and runs on every
						// pass, including passes that will retry. An error found here ends the
						// loop with that error's message.
						checkSeleniumResponseHasError(pageAfterTanResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
				} while (retryInput);

				// everything is going well and we should continue with the webcode
				return true;
				
			} catch (TimeoutException noTANauth) {
				// this is ok, means no capcha
				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Sicherheitsverfahren '"
							+ tanArt + "' wird NICHT (direkt) abgefragt oder wurde umgebaut? mache weiter ...");
				
				// everything is going well
				return false;
			}

		} catch (Exception error) {

			//just to get gracefully out of nested catched
			if (isSelfException) {
				// The message already came from a deliberate throw, so it is passed on without a
				// prefix.
				throw new Exception(error.getMessage());
			} else {
				// An unexpected failure, such as a missing label or input element, is reported
				// with the step name and the full stack trace.
				throw new Exception(tanArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
		

	/**
	 * Waits for loading to finish, then up to two seconds for the app-approval text, and returns
	 * false on timeout. Otherwise it polls in rounds, checking a waiting marker, a validating
	 * marker and an abort marker. The abort marker throws. The waiting marker sleeps three
	 * seconds. The validating marker waits for the loader. Once neither waiting nor validating is
	 * seen, the loop breaks and the method returns true.
	 */
	static boolean checkForBankingApp(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
	{
		
		// prepare selenium call abstraction
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);

		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2));

		// Prüfen, ob die Bankapp freigegeben werden muss
		String getLogMethod = "[waitBankingApp] ";
		String tanArt = "BankingApp";
				
		String detectAppAuthPath = "//div[contains(.,'den Login in der Banking App')]";
		String detectVerifiPath = "//div[contains(.,'Der Vorgang wird nun validiert')]";
		String detectAbortPath = "//p[contains(.,'Der Vorgang wurde abgebrochen')]";
		
		boolean showWaiting = false;
		boolean validating = false;

		boolean isSelfException = false;
		
		try {
			
			LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Prüfen auf "
						+ tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");

			try {
				SeleniumUtils.waitForPageLoading(seleniumWebDriver,
						LOADER_PATH, LOADER_TEXT, true, externalLogger);

				// Only presence in the DOM is required. A timeout here jumps to the catch that
				// returns false.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectAppAuthPath)));
				
				LogInfo.invoke(LogInfo, "[WebSync:CreditEuropeBank] " + getLogMethod + "Warte auf Banking-App Freigabe ...");
				MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");
								
				int rounds = 0;
				// Initial 3000 ms pause before polling begins.
				Thread.sleep(3000); // need to wait a little bit for the page to switch
				
				// Set to true so the while condition holds on first entry, whatever the markers
				// show.
				showWaiting = true;
				
				while (showWaiting || validating) {

					WebElement waiterCheckElement = null;
					
					// Each marker check replaces its flag every round, and both flags can be true
					// together. In that case the waiting branch below takes precedence over the
					// validating one.
					try {
						// let's see when and how the waiter checkElement returns
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAppAuthPath));
						showWaiting = true;
					} catch (NoSuchElementException noMoreWaiting) {
						showWaiting = false;
					}
					
					try {
						// let's see when and how the waiter checkElement returns
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectVerifiPath));
						validating = true;
					} catch (NoSuchElementException noMoreWaiting) {
						validating = false;
					}
					
					try {
						// let's see when and how the waiter checkElement returns
						waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAbortPath));
						// This throw is not a NoSuchElementException, so it skips the round logic
						// below and reaches the outer catch. Because isSelfException is true, the
						// message passes through unchanged.
						isSelfException = true;
						throw new Exception("Banking-App Authentifizierung: Der Vorgang wurde abgebrochen");

					} catch (NoSuchElementException abortCheck) {
						
						// Runs only when no abort marker was found, because the catch for its
						// missing element is what brings control here.
						if (showWaiting) {
							LogInfo.invoke(LogInfo, "[WebSync:CreditEuropeBank] " + getLogMethod + "Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
							Thread.sleep(3000);
						} else if (validating) {

							LogInfo.invoke(LogInfo, "[WebSync:CreditEuropeBank] " + getLogMethod + "Validierung des Vorgang im gange ...");
							MonitorLog.invoke(MonitorLog, "Validierung des Vorgang im gange ...");
							
							SeleniumUtils.waitForPageLoading(seleniumWebDriver,
									LOADER_PATH, LOADER_TEXT, true, externalLogger);
						} else {
							showWaiting = false;
							validating = false;
						}
						
						// avoid endless waiting
						rounds++;
						// The cap is 39 rounds. For rounds that only wait, that is an initial 3 s
						// plus 39 × 3 s = 120 s, which matches the message. Validating rounds last
						// as long as waitForPageLoading takes.
						if (rounds >= (3 * 13)) {
							// Endless waiting loop - this is bad
							isSelfException = true;
							throw new Exception("Banking-App Authentifizierung auch nach 120 Sekunden nicht abgeschlossen. "
																		  + "Warten auf Banking-App Freigabe abgebrochen");
						}
						
						// check for other weird errors on page - checks if we need to break anyway
						try {
							// Reads a fresh page source every round, so a page error stops the
							// polling even while approval is still pending.
							checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception(error.getMessage());
						}

						// ok we finally has to leave this endless waiting loop
						if (!showWaiting && !validating) {
							// Leaves polling once neither marker is present, and the method then
							// returns true.
							break;
						}
					}
					
				}
				
				// we leave the loop successful or break out of it
				return true;

			} catch (TimeoutException noAuth) {
				// this is ok, means no TAN-authentification
				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + tanArt + "' "
							+ "wird NICHT (direkt) abgefragt oder hat sich geändert? mache weiter ...");
				// No app-approval text appeared, so this step is reported as not required.
				return false;
			}
			
		} catch (Exception error) {

			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				isSelfException = true;
				// Wraps unexpected failures, such as a TimeoutException from a lookup outside the
				// two-second wait, with the step name and stack trace.
				throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			}
		} 
	}
	
	/**
	 * Same flow as the captcha check, but for a typed security code. After detecting the field, it
	 * clicks into it and runs the page error check before asking the user anything. The dialog
	 * receives the label text. A wrong-code modal leads to a warning, a confirm click and another
	 * prompt. A timeout waiting for the field returns false.
	 */
	static boolean checkForSecCode(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
	{
		
		// prepare selenium call abstraction
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		// Looked up with the exact parameter types String, String, Integer, Integer, String. A
		// dialog class without that signature makes getMethod throw before any page work starts.
		Method DialogAskSecCode = externalDialogInterface.getMethod("askSecCode", String.class, String.class, java.lang.Integer.class, java.lang.Integer.class, String.class);

		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));

		// Prüfen, ob ein manuelle Sicherheits-Code abgefragt wird
		String getLogMethod = "[checkForMTAN] ";
		String authArt = "secureCode";
				
		String detectSecCodeFormPath = "//*[@id='code']";
		String secTextPath = "//label[contains(@class,'proto') and contains(@class,'genericBody')]";
		String codeInputPath = "//*[@id='code']";
		String submitCodePath = "//*[@id='panel-action-button-next']";
		String checkWrongCodePath = "//*[contains(.,'Der Sicherheitscode ist ung')]";
		String confirmWrongCodePath = "//*[@id='modal-forward-button']";
		
		boolean isSelfException = false;

		try {
			
			LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Prüfen auf "
						+ authArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
			
			try {
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectSecCodeFormPath)));
				
				WebElement tanForm = seleniumWebDriver.findElement(By.xpath(detectSecCodeFormPath));
				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "tanForm: " + tanForm);

				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + authArt + " ist als Verfahren gesetzt ... "
												 + "Beginne Abfrage ...");

				// click into the code form first
				try {
					// The field is clicked using the same XPath that detected it, with the shared
					// loader settings.
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "secCodeForm", detectSecCodeFormPath,
							LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);

				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}

				// remember response for later error checking
				String pageAfterLoginResponse = seleniumWebDriver.getPageSource();

				// let's check for errors we can see
				try {
					// A visible page error stops the method here, before the user is prompted.
					checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}

				// Hier wäre eigentlich die Seite falsch / nicht geladen
				String secText = seleniumWebDriver.findElement(By.xpath("(" + secTextPath + ")")).getText().trim().replace(" Bitte geben Sie den Code innerhalb des angezeigten Zeitlimits ein.", "");
				// Unlike in the captcha check, secText is passed into the dialog as its prompt
				// text. For example, "Code senden. Bitte geben Sie den Code innerhalb des
				// angezeigten Zeitlimits ein." becomes "Code senden.".
				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "secText: " + secText);

				boolean retryInput = false;
				do {
					String userTanInput = null;
					try {
						// Passes the step name, the prompt, the two Integer arguments 5 and 5, and
						// the logo file name. The returned String is typed into the field.
						userTanInput = (String) DialogAskSecCode.invoke(DialogAskSecCode, authArt, secText, 5, 5, "institutlogo-crediteuropebank.png");

					} catch (InvocationTargetException error) {
						isSelfException = true;
						// A user cancel is recognised from the cause's text and gets a short
						// message. Other dialog failures are logged with their stack trace before
						// rethrowing.
						if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")){
							throw new Exception("Abbruch der " + authArt + "-Eingabe durch Benutzer (OperationCanceledException)");
						}
						LogError.invoke(LogError,"[WebSync:CreditEuropeBank] " + getLogMethod + "SecCodeAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
						throw new Exception("SecCodeAuthDialog fehlerhaft: " + error.getMessage());
					}

					// fill the tan input
					WebElement tanInput = seleniumWebDriver.findElement(By.xpath(codeInputPath));
					LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "tanInput: " + tanInput);

					tanInput.sendKeys(userTanInput);

					// Waits for scripts to settle after typing, before the submit click.
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

					try {
						// Click den TAN Absenden-Button
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitCode", submitCodePath,
							LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);

					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}

					//remember response for later error checking
					String pageAfterTanResponse = seleniumWebDriver.getPageSource();

					// check if code is wrong
					try {
						//loop through tan input if required
						WebElement checkWrongTAN = seleniumWebDriver.findElement(By.xpath(checkWrongCodePath));
						// Only reached when the invalid-code text exists. A missing element ends
						// the loop through the catch below.
						LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "checkWrongTAN: " + checkWrongTAN);

						DialogWarn.invoke(DialogWarn, "Fehlermeldung der Credit Europe Bank N.V.:"
								+ "\n\n\n" + "Die eingegebene " + authArt + " ist falsch.",
							"institutlogo-crediteuropebank.png");

						try {
							// Click den Code Falsch-OK-Button
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "confirmWrongCaptcha", confirmWrongCodePath,
								LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);

							// if the confirmation is successful, retry input
							retryInput = true;
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
						}

					} catch (TimeoutException | NoSuchElementException e) {
						// this is ok, means no Code-Error
						retryInput = false;
					}

					try {
						// Checks the page captured right after submit on every pass, so a page
						// error ends the method even when a retry was set.
						checkSeleniumResponseHasError(pageAfterTanResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}

				} while (retryInput);

				// exit successfully
				return true;

			} catch (TimeoutException noTANauth) {
				// this is ok, means no TAN-authentification
				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Sicherheitsverfahren '"
							+ authArt + "' wird NICHT (direkt) abgefragt oder wurde umgebaut? mache weiter ...");
				// No security-code field appeared within one second, so this step is reported as
				// not required.
				return false;
			}
		} catch (Exception error) {

			//just to get gracefully out of nested catched
			if (isSelfException) {
				// Deliberate throws already carry a message meant for the user.
				throw new Exception(error.getMessage());
			} else {
				// Unexpected failures get the step name "secureCode" and a stack trace.
				throw new Exception(authArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}

}
