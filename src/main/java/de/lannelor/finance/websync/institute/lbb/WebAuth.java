/*
 * Drives a browser session through the card portal's web login and back out, using Selenium and a
 * caller-supplied logger and TAN dialog that are reached only through reflection.
 * loginWithSelenium loads the login page, handles the cookie notice and submits user name and
 * password. It then runs the mobile-TAN step when that form appears and waits for a post-login
 * marker before returning the same WebDriver. logoutWithSelenium expects that logged-in driver,
 * clicks the log-out entry in the user menu and waits for the login field to come back. Both look
 * up URLs, log prefix, names and logo through WebUtils keyed by bankArt, and both turn failures
 * into plain Exceptions with German messages.
 */
package de.lannelor.finance.websync.institute.lbb;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Only static methods and no fields, so no state survives between calls; the session lives
 * entirely in the WebDriver passed in and returned.
 */
public class WebAuth {
	
	/**
	 * DE: Führt den Login auf Onlinebanking der 'Landesbank Berlin' aus
	 * 
	 *     User-Interaktion: 
	 *     - mTAN
	 *
	 * EN: Provides login functionality for Online-Banking of 'Landesbank Berlin'
	 *
	 *     User-Interaction: 
	 *     - mTAN
	 *     
	 * Note: Selenium-based function
	 * 
	 * @param responseLogin
	 * @param responsePassword
	 * @param seleniumWebDriver
	 * @param bankArt
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @return WebDriver: seleniumWebDriver
	 * @throws Exception
	 */
	public static WebDriver loginWithSelenium(String 	responseLogin, 
											  String 	responsePassword,
			 								  WebDriver seleniumWebDriver, 
			 								  String 	bankArt, 
			 								  Class<?> 	externalLogger,
			 								  Class<?> 	externalProgressMonitor,
			 								  Class<?> 	externalDialogInterface) throws Exception {
		
		// Definition, consistent way to stay on debug
        Method LogInfo = externalLogger.getMethod("info", 	String.class);
		// Each hook is looked up on the caller's class and later invoked with the Method object
		// itself as receiver, which Java ignores only for static methods. The logger therefore
		// needs public static info, error, debug and trace taking a String, and trace must exist
		// even though it is never called. These lookups sit outside the try, so a missing method
		// surfaces as a raw NoSuchMethodException.
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		@SuppressWarnings("unused")
		Method LogTrace = externalLogger.getMethod("trace", String.class);
        
		// askTAN receives the TAN kind, the page's instruction text and the logo path, and its
		// result is cast to String and typed in as the TAN.
		Method DialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);
		
		// Definitions
		String getLogMethod = "[WebLogin] ";
		// Set just before each exception this method builds itself. The outer catch uses it to
		// pass those messages on unchanged, while anything unflagged is logged with its stack and
		// prefixed.
		boolean isSelfException = false;
		
		// Definitions only for Selenium-Webdriver
		WebDriverWait wait;
		WebDriverWait wait1;		
		// The 30-second wait covers elements that must appear. The 1-second wait is used only to
		// probe the optional TAN form, so a login without that step costs about one second there
		// instead of thirty.
		wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30L));
		wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));

	// Every failure below leaves as a new plain Exception carrying only a message; the original
	// exception type and stack are not attached as a cause.
	try {

		/////////////////////////
		// 1. Call Login       //
		/////////////////////////
		
		LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt) 
								+ getLogMethod
								+ WebUtils.getShortName(bankArt) 
								+ "-Login aufrufen ... (GET " 
								+ WebUtils.getMainURL(bankArt) + "/security/login" + ")");

		String pageLoginResponse;
		try {
			// *** GET-Request - Session and returning cookies
			seleniumWebDriver.get(WebUtils.getMainURL(bankArt) + "/security/login");
			
			SeleniumUtils.waitForPageLoading(seleniumWebDriver, 
											 WebUtils.LOADER_PATH,
											 WebUtils.LOADER_TEXT,
											 true,
											 externalLogger);
			
			// Logs a hash of the window handle so log lines from later steps can be matched to the
			// same browser window.
			LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) 
									  + getLogMethod
									  + "loginpage: current webdriver hash: "
									  + seleniumWebDriver.getWindowHandle().hashCode());

		} catch (Exception error) {
			isSelfException = true;
			// The full stack trace goes into the message text, since the new Exception has no
			// cause.
			throw new Exception("WebDriver-Fehler: " +
							   	ExceptionUtils.getStackTrace(error));
		}

		// Get Response
		pageLoginResponse = seleniumWebDriver.getPageSource();
		
		// Check if response is an known error response
		try {
			// A failure reported by this check is rewrapped with a login-page prefix; the two
			// later checks pass the message on unprefixed.
			WebUtils.checkSeleniumResponseHasError(pageLoginResponse, 
												   seleniumWebDriver, 
												   bankArt, 
												   externalLogger,
												   externalProgressMonitor,
												   externalDialogInterface);
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
		} 


		/////////////////////////
		// 2. Send data        //
		/////////////////////////

		SeleniumUtils.closeCookieLaw(seleniumWebDriver, 
								 	 WebUtils.getLogIdent(bankArt),
								 	 WebUtils.getLongName(bankArt),
								 	 WebUtils.getLogoPath(bankArt), 
								 	 WebUtils.COOKIE_DETECT_PATH,
								 	 WebUtils.COOKIE_ACCEPT_PATH,
								 	 WebUtils.LOADER_CATCHSTRING,
								 	 WebUtils.LOADER_EXCLUSIONS,
								 	 WebUtils.LOADER_PATH,
								 	 WebUtils.LOADER_TEXT,
								 	 externalLogger);
		
		// *** Send Login-data (Username, Password)
		try {
			// Only the user-name field is waited for, up to 30 seconds. The password field is then
			// looked up at once, so it must already be present when the user-name field is.
			wait.until(ExpectedConditions.presenceOfElementLocated(By.name("username")));
			WebElement inputUser = seleniumWebDriver.findElement(By.name("username"));
			LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) 
					  				  + getLogMethod 
					  				  + "inputUser: " 
					  				  + inputUser);
			WebElement inputPasswd = seleniumWebDriver.findElement(By.name("password"));
			LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) 
									  + getLogMethod 
									  + "inputPasswd: " 
									  + inputPasswd); 
			inputUser.sendKeys(responseLogin);
			inputPasswd.sendKeys(responsePassword);
			// One second passes between typing and the submit click. An InterruptedException from
			// this pause is caught below like any other error and reported as a form error.
			Thread.sleep(1000);
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - " + 
								"Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " +
								ExceptionUtils.getStackTrace(error));
		}

		// Submit login-button
		try {
			// The submit button is found by visible text containing 'Login' rather than by an id,
			// so a changed label breaks this step.
			SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
					   							   "submitContinue", 
					   							   "//button[contains(.,'Login')]",
					   							   WebUtils.LOADER_CATCHSTRING,
					   							   WebUtils.LOADER_EXCLUSIONS,
					   							   WebUtils.LOADER_PATH,
					   							   WebUtils.LOADER_TEXT,
					   							   true,
					   							   externalLogger);
		} catch (Exception error) {
			isSelfException = true;
			throw new Exception("WebDriver-Fehler: " +
							   	ExceptionUtils.getStackTrace(error));
		}
	
		// *** Get login-response (and check if it is still the login-site (= on error))
		String pageLogin2Response;
		// Get Response to login-POST
		pageLogin2Response = seleniumWebDriver.getPageSource();
		// Check if response is an known error response
		try {
			WebUtils.checkSeleniumResponseHasError(pageLogin2Response, 
												   seleniumWebDriver, 
												   bankArt, 
												   externalLogger,
												   externalProgressMonitor,
												   externalDialogInterface);
		} catch (Exception error) {
			isSelfException = true;
			// Only the message is kept, so the checker's own wording reaches the caller as it is.
			throw new Exception(error.getMessage());
		} 

				
		/////////////////////////
		// 3. Two-Factor-Auth  //
		/////////////////////////
		
		// *** Check and run mTAN-process (if supported)

		// Definition and startup
		String tanArt = "mobileTAN";
		// The TAN field XPath requires maxlength='6', so it matches a six-character input. All
		// four paths depend on the portal's current markup.
		String detectTANformPath = "//div[@class='kkb-device-auth']";
		String secTextPath = "//div[@class='kkb-registration-tan']//p[1]";
		String tanInputPath = "//input[contains(@id,'input') and @maxlength='6']";
		String submitTanPath = "//button[contains(.,'freischalten')]";

		LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) 
								  + getLogMethod 
								  + "Prüfen auf "  
								  + tanArt 
								  + "-Verfahren der Zwei-Faktor-Authentifizierung ...");

		try {
			// Only this presence probe uses the 1-second wait. A TimeoutException or
			// NoSuchElementException anywhere in this block reaches the catch after it and is
			// logged as 'no TAN step', including a missing instruction paragraph or TAN field
			// after the user has already answered the dialog. Exceptions rewrapped by the inner
			// catches are plain Exceptions and bypass that catch. The catch casts to
			// WebDriverException, which both caught types extend.
			LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) 
									  + getLogMethod 
									  + "Gefundene Abfrage mit xPathExpression des " + tanArt + "-Verfahren: " 
									  + wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath))));

			LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) 
									  + getLogMethod 
									  + tanArt 
									  + " ist als Verfahren gesetzt ... Beginne Abfrage ...");

			// Remember this device
			try {
				// The remember-device box is ticked by clicking its parent label, and only then is
				// the unlock button pressed.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
						   							   "rememberDevice", 
						   							   "//input[@name='rememberDevice']//parent::label",
						   							   WebUtils.LOADER_CATCHSTRING,
						   							   WebUtils.LOADER_EXCLUSIONS,
						   							   WebUtils.LOADER_PATH,
						   							   WebUtils.LOADER_TEXT,
						   							   true,
						   							   externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " +
								   	ExceptionUtils.getStackTrace(error));
			}

			// Start unlocking process
			try {
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
						   							   "startUnlockButton", 
						   							   "//button[@id='start-unlock-btn']//parent::label",
						   							   WebUtils.LOADER_CATCHSTRING,
						   							   WebUtils.LOADER_EXCLUSIONS,
						   							   WebUtils.LOADER_PATH,
						   							   WebUtils.LOADER_TEXT,
						   							   true,
						   							   externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " +
								   	ExceptionUtils.getStackTrace(error));
			}
			
			// Get Display-text
			String secText = seleniumWebDriver.findElement(By.xpath(secTextPath)).getText().trim();
			
			// Ask the user for the TAN via the external dialog
			String userTanInput = null;
			try {
				// An exception thrown inside askTAN arrives wrapped in InvocationTargetException.
				// Only that type is caught here, so an IllegalAccessException goes on to the outer
				// catch as an unexpected system error.
				userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText, WebUtils.getLogoPath(bankArt));
			} catch (InvocationTargetException error) {
				isSelfException = true;
				// A cause whose text contains OperationCanceledException counts as the user
				// cancelling and yields a short message without logging. Any other cause, or cause
				// text that isNullOrEmptyOrNothing flags, is logged with its stack and reported as
				// a dialog failure.
				if (StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) == true || 
						error.getCause().toString().contains((CharSequence) "OperationCanceledException") == false) {
					LogError.invoke(LogError, WebUtils.getLogIdent(bankArt) 
											  + getLogMethod 
											  + "TANAuthDialog fehlerhaft:\n" 
											  +	ExceptionUtils.getStackTrace(error));
					throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
				} else {	
					throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
				}
			}
			
			WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
			LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) 
					  				  + getLogMethod 
					  				  + "tanInput: " 
					  				  + tanInput);
			
			// The click gives the field focus, and the TAN returned by the dialog is then typed in
			// exactly as returned.
			tanInput.click();
			tanInput.sendKeys(userTanInput);
			
			// Check TAN-Eingabe
			try {
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
						   							   "submitTAN", 
						   							   submitTanPath,
						   							   WebUtils.LOADER_CATCHSTRING,
						   							   WebUtils.LOADER_EXCLUSIONS,
						   							   WebUtils.LOADER_PATH,
						   							   WebUtils.LOADER_TEXT,
						   							   true,
						   							   externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " +
								   	ExceptionUtils.getStackTrace(error));
			}
			
			// Get after-login-Response (and check if it is still the login-site (= on error))
			String pageAfterLoginResponse;
			// The page after the TAN submit goes through the same WebUtils error check as the two
			// earlier responses.
			pageAfterLoginResponse = seleniumWebDriver.getPageSource();
			// Check if response is an known error response
			try {
				WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, 
													   seleniumWebDriver, 
													   bankArt, 
													   externalLogger,
													   externalProgressMonitor,
													   externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			} 

			
		} catch (TimeoutException | NoSuchElementException error) {
			// No 2FA or possibly already authenticated
			LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) 
									  + getLogMethod 
									  + "Sicherheitsverfahren '" 
									  + tanArt 
									  + "' wird NICHT (direkt) abgefragt ... mache weiter ..." + (CharSequence) ((WebDriverException) error).getMessage());
		}
		
		
		/////////////////////////
		// 4. Check login      //
		/////////////////////////
		
		// Check if you are logged in, set max wait time & catch timeout's
		String xPathExpression;
		try {
			// The login counts as successful once a 'wheel' element containing 'Verfügbar' appears
			// within 30 seconds.
			xPathExpression = "//div[contains(.,'Verfügbar') and contains(@class,'wheel')]";
			wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xPathExpression)));
		} catch (TimeoutException | NoSuchElementException error) {
			// Check if the login page is still shown (no login)
			try {
				// On timeout the user-name field is probed. If it is still there, the login is
				// reported as stuck on the login page. If it is gone, findElement throws
				// NoSuchElementException, the catch below swallows it, and the driver is returned
				// although the success marker never appeared. The plain Exception thrown here does
				// not match that catch, so it reaches the outer one.
				seleniumWebDriver.findElement(By.name("username"));
				isSelfException = true;
				throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Bitte prüfen Sie dies zuerst manuell Online, ansonsten informieren Sie bitte den Entwickler im Forum");
			} catch (TimeoutException | NoSuchElementException e) {
				// Username input not present: continue
			}
		}
		
		// <<< AFTER HERE WE HAVE true Selenium-Login-Webdriver >>>
		
		// *** Return webdriver
		return seleniumWebDriver;
		
	} catch (Exception error) {
		// Flagged exceptions keep their message unchanged. Anything else, such as a reflection
		// error from a logger call or an unexpected runtime error, is logged with its full stack
		// and given the system-error prefix.
		if (isSelfException == true ) {
			throw new Exception(error.getMessage());
		} else {
			LogError.invoke(LogError, WebUtils.getLogIdent(bankArt) 
									  + getLogMethod 
									  + "Fehlermeldung/Exception des Systems:\n" 
									  +	ExceptionUtils.getStackTrace(error));
			throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
		}
	}
}

	/**
	 * DE: Funktion für Logout auf Onlinebanking-Seite, die erfordert, dass eingeloggt wurde
	 * 
	 * EN: Performs logout from Online-Banking, which requires being logged-in beforehand
	 * 
	 * Note: Selenium-based function
	 * 
	 * @param seleniumWebDriver
	 * @param bankArt
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @throws Exception
	 */
	public static void logoutWithSelenium(WebDriver 						seleniumWebDriver, 
										  String 							bankArt, 
										  Class<?> 						externalLogger,
										  Class<?> 						externalProgressMonitor,
										  Class<?> 						externalDialogInterface) throws Exception {
	
		// Definition, consistent way to stay on debug
        Method LogInfo = externalLogger.getMethod("info", 	String.class);
		// Same reflective static hooks as the login, but only info, debug and error are looked up
		// here; trace and askTAN are not needed.
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);

		// Definitions
		String getLogMethod = "[WebLogout] ";
		// Set only when the logged-out page cannot be confirmed. Failures during the click stay
		// unflagged and get the extra 'WebLogout fehlerhaft!' prefix.
		boolean isSelfException = false;
		WebDriverWait wait;
		// Logout confirmation waits at most 10 seconds, a third of the login wait.
		wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

	try {
		
		/////////////////////////
		// 1. Call Logout      //
		/////////////////////////
		
		LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt) 
							  	+ getLogMethod 
							  	+ "Abmelden von der Onlinebanking-Website ...");
		try {
			Actions action = new Actions(seleniumWebDriver);
			WebElement we = seleniumWebDriver.findElement(By.xpath("(//div[@class='user-menu']//div)"));
			// The log-out link is looked up while the action chain is built, before any hover
			// runs, so it must already be in the page even if hidden. The chain then hovers the
			// user menu, moves to the link and clicks it as one performed sequence.
			action.moveToElement(we).moveToElement(seleniumWebDriver.findElement(By.xpath("(//span[contains(text(),'Abmelden')]//parent::a)"))).click().build().perform();
			SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
		} catch (Exception error) {
			throw new Exception("WebDriver-Fehler: " +
							   	ExceptionUtils.getStackTrace(error));
		}
		
		// Get Response
		seleniumWebDriver.getPageSource();
		
		
		/////////////////////////
		// 2. Check logout    //
		/////////////////////////
		
		// Check if the login form is shown again (logout succeeded), set max wait time & catch timeout's
		String successLogoutXpath;
		try {
			// Logout is confirmed by the user-name input reappearing, the same field the login
			// fills.
			successLogoutXpath = "//input[@name='username']";
			LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) 
									  + getLogMethod 
									  + "Gefundene Logout-Bestätigung: " 
									  + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));
		} catch (TimeoutException | NoSuchElementException error) {
			// A timeout is flagged, so the caller receives this message alone. Other failures,
			// including logger reflection errors, are rewrapped as WebDriver errors and stay
			// unflagged.
			isSelfException = true;
			throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
		} catch (Exception error) {
			throw new Exception("WebDriver-Fehler: " +
							   	ExceptionUtils.getStackTrace(error));
		}
			
		LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt) 
								+ getLogMethod 
								+ "Logout bei der '" 
								+ WebUtils.getLongName(bankArt) 
								+ "' war erfolgreich");
	
			
	} catch (Exception error) {
		// Both branches log the full stack trace; they differ only in whether the rethrown message
		// gets the 'WebLogout fehlerhaft!' prefix.
		if (isSelfException == true) {
			LogError.invoke(LogError, WebUtils.getLogIdent(bankArt) 
									  + getLogMethod 
									  + "WebLogout fehlerhaft! Stacktrace:\n" 
									  +	ExceptionUtils.getStackTrace(error));
			throw new Exception(error.getMessage());
		} else {
			LogError.invoke(LogError, WebUtils.getLogIdent(bankArt) 
									  + getLogMethod 
									  + "WebLogout fehlerhaft! Stacktrace:\n" 
									  +	ExceptionUtils.getStackTrace(error));
			throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
		}
	}
	}
}
