/*
 * Drives the bank's login and logout pages through a Selenium WebDriver passed in by the caller,
 * reporting through logger, progress monitor and dialog classes that are reached only by
 * reflection. loginWithSelenium opens the login page, fills in user and password, submits up to
 * three times, hands the two-factor step to WebUtils.PushTan or WebUtils.PhotoTan, and returns the
 * same driver once no TAN element is left. logoutWithSelenium clicks the logout button on that
 * logged-in driver and checks the resulting page text. After each page change the page source goes
 * through WebUtils.checkSeleniumResponseHasError, and a returnSelf flag tells the method's own
 * error messages apart from unexpected exceptions.
 */
package de.lannelor.finance.websync.institute.volkswagenfinancialservices;

import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/******************************************************************************
 * Part of the login function for the volkswagen bank accounts (WebSync-API)
 ******************************************************************************/
public class WebAuth {

	/**
	  Part 1 - load login, enter user/passwd with selenium
	  @throws Exception 
	  @return WebDriver, Exception on error
	 * @param externalDialogInterface 
	 * @param externalProgressMonitor 
	 * @param externalLogger 
	 */
	public static WebDriver loginWithSelenium(String responseLogin,String responsePassword,WebDriver seleniumWebDriver,String blz,Class<?> externalLogger,Class<?> externalProgressMonitor,Class<?> externalDialogInterface) throws Exception {
		
		// Each log method is looked up before the try block, so a logger without info, error,
		// debug or trace taking a String fails here with an unwrapped NoSuchMethodException. Later
		// calls pass the Method object itself as the invoke receiver, which Java ignores only for
		// static methods, so these logger methods must be static.
		Method LogInfo = externalLogger.getMethod("info",String.class);
		Method LogError = externalLogger.getMethod("error",String.class);
		Method LogDebug = externalLogger.getMethod("debug",String.class);
		Method LogTrace = externalLogger.getMethod("trace",String.class);

		String getLogMethod = "[WebLogin] ";
		String pageLoginResponse;

		// Set to true just before this method throws its own message. The outer catch then
		// rethrows only that message, while any other exception is logged with its stack trace and
		// prefixed with 'Fehlermeldung des Systems'.
		Boolean returnSelf = false;
		// Used only to wait up to 30 seconds for the username field; a timeout there lands in the
		// form-filling catch below.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));
		try {
			/* Step 1: Login */
			// URL aufrufen
			String loginURL = InstitutOptions_VolkswagenBank.LOGIN_URL;
			LogInfo.invoke(LogInfo,WebUtils.getLogIdent(blz) + getLogMethod + WebUtils.getShortName(blz) + "-Login aufrufen ... (GET "+loginURL+")");
			try {
			    seleniumWebDriver.get(loginURL);
			    // Waits for the loader at WebUtils.LOADER_PATH, so the page source read next is
			    // taken after loading.
			    SeleniumUtils.waitForPageLoading(seleniumWebDriver,WebUtils.LOADER_PATH,"",true,externalLogger);
			    // The hash of the window handle is logged so that log lines from different steps
			    // can be matched to the same browser window.
			    LogDebug.invoke(LogDebug,WebUtils.getLogIdent(blz) + getLogMethod + "loginpage: current webdriver hash: "+seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception error) {
				returnSelf = true;
				throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
			}
			pageLoginResponse = seleniumWebDriver.getPageSource();
			/**
			 * Step encountered Errors while loading the login site
			 */
			try {
				WebUtils.checkSeleniumResponseHasError(pageLoginResponse,seleniumWebDriver,blz,externalLogger,externalProgressMonitor,externalDialogInterface);
			} catch (Exception e) {
				returnSelf = true;
				throw new Exception("Fehler auf der Login-Seite: "+e.getMessage());
			}
			/** 
			 * Step enter login and password
			 **/
			try {
				// Only the username field is waited for. The password field is expected to exist
				// by then, and if it is missing, NoSuchElementException goes into the catch below.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.id("username")));
				WebElement inputUser=seleniumWebDriver.findElement(By.id("username"));
				LogDebug.invoke(LogDebug,WebUtils.getLogIdent(blz)+getLogMethod+"inputUser: "+inputUser);
				WebElement inputPasswd=seleniumWebDriver.findElement(By.id("password"));
				LogDebug.invoke(LogDebug,WebUtils.getLogIdent(blz)+getLogMethod+"inputPasswd: "+inputPasswd);
				inputUser.sendKeys(responseLogin);
				inputPasswd.sendKeys(responsePassword);
				Thread.sleep(1000);
			} catch (Exception error) {
				returnSelf = true;
				throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: "+ExceptionUtils.getStackTrace(error));
			}
			/** 
			 * Click button and handle errors
			 **/
			int maxsubmittime = 0;
			// Clicks login-button up to three times and leaves the loop as soon as the visible
			// error notification is absent. If the notification still shows after the third click,
			// control falls through to the 2FA step anyway. Example: the notification shows after
			// click one and is gone after click two, giving two clicks with maxsubmittime ending
			// at 1.
			do {
				try {
				    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,"submitContinue","//button[@id='login-button']",WebUtils.LOADER_CATCHSTRING,WebUtils.LOADER_EXCLUSIONS,WebUtils.LOADER_PATH,WebUtils.LOADER_TEXT,true,externalLogger);
				} catch (Exception error) {
					returnSelf = true;
					throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
				}
				/**
				 * Step encountered errors while set the data
				 */
				String pageLogin2Response = seleniumWebDriver.getPageSource();
				try {
					WebUtils.checkSeleniumResponseHasError(pageLogin2Response,seleniumWebDriver,blz,externalLogger,externalProgressMonitor,externalDialogInterface);
				} catch (Exception e) {
					returnSelf = true;
					throw new Exception(e.getMessage());
				}
				Thread.sleep(1000);
				try {
					// Matches only a notification container that holds both texts and whose style
					// does not hide it. NoSuchElementException means no such error is shown.
					seleniumWebDriver.findElement(By.xpath("//div[@class='c-notification-container' and contains(.,'Es ist ein Fehler aufgetreten') and contains(.,'ber den Button') and not(contains(@style,'display: none;'))]"));
					LogError.invoke(LogError,WebUtils.getLogIdent(blz)+getLogMethod+" Fehler beim Login, Button muss nochal gedrückt werden...");
				} catch (NoSuchElementException e) {
					break;
				}
				maxsubmittime++;
			} while (maxsubmittime < 3);
			// PushTAN is tried first, and PhotoTAN only if PushTan returns false. If neither
			// recognises the page, its source is logged at trace level and the login fails.
			if (WebUtils.PushTan(seleniumWebDriver,blz,externalLogger,externalProgressMonitor,externalDialogInterface)) {
				LogInfo.invoke(LogInfo,WebUtils.getLogIdent(blz)+getLogMethod+WebUtils.getShortName(blz)+"-2FA-Login mit PushTAN durchlaufen");
			} else if (WebUtils.PhotoTan(seleniumWebDriver,blz,externalLogger,externalProgressMonitor,externalDialogInterface)) {
				LogInfo.invoke(LogInfo,WebUtils.getLogIdent(blz)+getLogMethod+WebUtils.getShortName(blz)+"-2FA-Login mit PhotoTAN durchlaufen");
			} else {
				LogTrace.invoke(LogTrace,WebUtils.getLogIdent(blz)+getLogMethod+"Login-Dialog noch vorhanden ... bei der Seite mit dem vermeintlich angebotenen Sicherheitsverfahren handelt es sich um diese im XML-Format: \n"+seleniumWebDriver.getPageSource());
				returnSelf = true;
				throw new Exception("Angebotes Sicherheitsverfahren nicht erkannt oder bekannt. Bitte informieren Sie im Forum den Entwickler");
			}
			SeleniumUtils.waitForPageLoading(seleniumWebDriver,WebUtils.LOADER_PATH,WebUtils.LOADER_TEXT,true,externalLogger);
			String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
			/**
			 * Step encountered errors while set the 2FA data
			 */
			try {
				WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse,seleniumWebDriver,blz,externalLogger,externalProgressMonitor,externalDialogInterface);
			} catch (Exception e) {
				returnSelf = true;
				throw new Exception(e.getMessage());
			}
			// Success is judged by absence: any element whose id contains 'tan' means the TAN or
			// login page is still shown. The exception thrown inside this try is neither a
			// TimeoutException nor a NoSuchElementException, so it reaches the outer catch with
			// returnSelf set.
			try {
				 seleniumWebDriver.findElement(By.xpath("//*[contains(@id,'tan')]"));
				 returnSelf = true;
	             throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
			} catch (TimeoutException | NoSuchElementException e) {
				// No TAN element left on the page, so the login went through
				return seleniumWebDriver;
			}
		} catch (Exception error) {
			// An own message is rethrown in a new Exception that carries only the message text.
			if (returnSelf == true) { // Exception own error message
				throw new Exception(error.getMessage());
			} else { // Exception of the application
				LogError.invoke(LogError,WebUtils.getLogIdent(blz)+getLogMethod+"Fehlermeldung/Exception des Systems:\n"+ExceptionUtils.getStackTrace(error));
				throw new Exception("Fehlermeldung des Systems: "+error.getMessage());
			}
		}
	}

	/**
	  Log out
	  @throws Exception 
	 * @param externalDialogInterface 
	 * @param externalProgressMonitor 
	 * @param externalLogger 
	  @return void, Exception on error
	 */
	public static void logoutWithSelenium(WebDriver seleniumWebDriver,String blz,Class<?> externalLogger,Class<?> externalProgressMonitor,Class<?> externalDialogInterface) throws Exception {

		// Uses the same reflective lookup as the login method. The driver is expected to be on a
		// logged-in page that shows the LOGOUT button.
		Method LogInfo = externalLogger.getMethod("info",String.class);
		Method LogError = externalLogger.getMethod("error",String.class);
		Method LogTrace = externalLogger.getMethod("trace",String.class);

		String getLogMethod = "[WebLogout] ";
		Boolean returnSelf = false;
		try {
			LogInfo.invoke(LogInfo,WebUtils.getLogIdent(blz) +getLogMethod+"Abmelden von der Onlinebanking-Website ...");
			/** 
			 * Step click logout button
			 */
			try {
			    // A failure here leaves returnSelf false, so the outer catch puts the 'WebLogout
			    // fehlerhaft! Fehlermeldung:' prefix before the WebDriver-Fehler text.
			    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,"logoutButton","(//span[contains(text(),'LOGOUT')]//parent::button)",WebUtils.LOADER_CATCHSTRING,WebUtils.LOADER_EXCLUSIONS,WebUtils.LOADER_PATH,WebUtils.LOADER_TEXT,true,externalLogger);
			} catch (Exception error) {
				seleniumWebDriver.getPageSource();
				throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
			}
			String pageAfterLogoutResponse = seleniumWebDriver.getPageSource();
			/**
			 * Step encountered errors while logout
			 */
			try {
				WebUtils.checkSeleniumResponseHasError(pageAfterLogoutResponse,seleniumWebDriver,blz,externalLogger,externalProgressMonitor,externalDialogInterface);
			} catch (Exception e) {
				returnSelf = true;
				throw new Exception(e.getMessage());
			}
			// Logout counts as successful if the source holds the full confirmation sentence, or
			// both 'erfolgreich' and 'abgemeldet' anywhere. Otherwise the whole source is logged
			// at trace level and the method fails.
			if (pageAfterLogoutResponse.contains("Ihre Abmeldung war erfolgreich") || (pageAfterLogoutResponse.contains("erfolgreich") && pageAfterLogoutResponse.contains("abgemeldet"))) {
				LogInfo.invoke(LogInfo,WebUtils.getLogIdent(blz)+getLogMethod+"Logout bei der '"+WebUtils.getLongName(blz)+"' war erfolgreich");
			} else {
				LogTrace.invoke(LogTrace,WebUtils.getLogIdent(blz)+getLogMethod+"Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n"+pageAfterLogoutResponse);
				returnSelf = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			}
		} catch (Exception error) {
			// Both branches log the stack trace; they differ only in whether the message gets the
			// 'WebLogout fehlerhaft!' prefix.
			if (returnSelf == true) { // Exception own error message
				LogError.invoke(LogError,WebUtils.getLogIdent(blz)+getLogMethod+"WebLogout fehlerhaft! Stacktrace:\n"+ExceptionUtils.getStackTrace(error));
				throw new Exception(error.getMessage());
			} else { // Exception of the application
				LogError.invoke(LogError,WebUtils.getLogIdent(blz)+getLogMethod+"WebLogout fehlerhaft! Stacktrace:\n"+ExceptionUtils.getStackTrace(error));
				throw new Exception("WebLogout fehlerhaft! Fehlermeldung:"+error.getMessage());
			}
		}
	}

}
