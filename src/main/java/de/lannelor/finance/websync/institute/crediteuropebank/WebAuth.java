/*
 * Drives a Selenium browser through login and logout for this institute's online banking, taking
 * the URL and names from InstitutOptions and the loader, cookie and error checks from WebUtils.
 * loginWithSelenium loads the login page, closes any cookie banner, fills customer number and
 * password, submits, and then checks for a second factor (captcha, banking app or security code).
 * It checks for errors after each step and returns the same driver once the login form is gone.
 * logoutWithSelenium expects a driver that login has already signed in: it clicks logout, confirms
 * the dialog and waits for a confirmation text. Both methods log through a logger class that is
 * passed in and called by reflection, and both keep a flag that separates their own user-facing
 * messages from unexpected failures.
 */
package de.lannelor.finance.websync.institute.crediteuropebank;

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

public class WebAuth
{
	/**
	 * Returns the driver it was given, now logged in. It throws an Exception whose message is
	 * either a prepared German text or, for unexpected errors, one prefixed "Fehlermeldung des
	 * Systems".
	 */
	public static WebDriver loginWithSelenium(final String _responseLogin, final String _responsePassword, final WebDriver _seleniumWebDriver, String _optionalOptions, final Class<?> _loggerClass, final Class<?> _externalProgressMonitor, final Class<?> _externalDialogInterface) throws Exception {
        /** reflective methods of the external logger **/
        final Method LogInfo = _loggerClass.getMethod("info", String.class);
        // getMethod looks up public methods that take one String; if the logger class lacks info,
        // error, debug or trace, NoSuchMethodException is thrown before any browser action.
        final Method LogError = _loggerClass.getMethod("error", String.class);
        final Method LogDebug = _loggerClass.getMethod("debug", String.class);
        final Method LogTrace = _loggerClass.getMethod("trace", String.class);

		/** logging variables **/
		final String getLogMethod = "[WebLogin] ";

		// Set to true just before each prepared message is thrown, so the outer catch passes only
		// the message on instead of logging the stack trace again.
		boolean isSelfException = false;
		// The 20-second wait is used only for the customer-number field to appear.
		WebDriverWait wait = new WebDriverWait(_seleniumWebDriver, Duration.ofSeconds(20));


		try {

		    /** open the WebDriver Link **/
            LogInfo.invoke(LogInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + InstitutOptions.SHORT_NAME + "-Login aufrufen ... (GET " + InstitutOptions.LOGIN_URL + ")");
			// After the GET, it waits for the loader element (WebUtils.LOADER_PATH/LOADER_TEXT) to
			// finish, so the page source read below belongs to the loaded page.
			try { _seleniumWebDriver.get(InstitutOptions.LOGIN_URL); SeleniumUtils.waitForPageLoading(_seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, _loggerClass);
            LogDebug.invoke(LogDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "loginpage: current webdriver hash: " + _seleniumWebDriver.getWindowHandle().hashCode());
			} catch (Exception ex) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(ex)); }
			String pageLoginResponse = _seleniumWebDriver.getPageSource();

			// Prüfen, ob evtl. auf der Login-Seite bereits Probleme stehen (Login geht dann nicht ...)
			try { WebUtils.checkSeleniumResponseHasError(pageLoginResponse, _seleniumWebDriver, _loggerClass, _externalProgressMonitor, _externalDialogInterface); } catch (Exception ex) { isSelfException = true; throw new Exception("Fehler auf der Login-Seite: " + ex.getMessage()); }
			
			// Fixed 2000 ms pause before the cookie banner is searched for, on top of the loader
			// wait above.
			Thread.sleep(2000);

			// close possible cookie laws
			SeleniumUtils.closeCookieLaw(_seleniumWebDriver, InstitutOptions.LOGIDENT, InstitutOptions.LONG_NAME, InstitutOptions.LOGO_PATH, WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, _loggerClass);


			// hier wird das Login-Formular gesetzt
			try {

				// Each XPath matches on either id or name, so the field is found if the page sets
				// only one of the two attributes.
				final String userNameXpath = "//input[@id='customerNo' or @name='customerNo']";
				final String passXpath = "//input[@id='password' or @name='password']";

				// now find and set the inputfield of username
				// -------------------------------------------
				wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(userNameXpath)));
				// Only the username field is awaited; the password field is looked up at once, and
				// if it is missing, findElement's NoSuchElementException lands in the catch below
				// as a form error.
				WebElement inputUsername = _seleniumWebDriver.findElement(By.xpath(userNameXpath));
                LogDebug.invoke(LogDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "inputUsername: " + inputUsername);

				// now find and set the inputfield of password
				// -------------------------------------------
				WebElement inputPasswd = _seleniumWebDriver.findElement(By.xpath(passXpath));
                LogDebug.invoke(LogDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "inputPassword: " + inputPasswd);

				// set username/password in inputfields
				// ------------------------------------
				inputUsername.click();
				// Each field is clicked before typing, and page scripts are allowed to settle
				// after each one before the next action.
				inputUsername.sendKeys(_responseLogin);
				SeleniumUtils.waitForJSandJQueryToLoad(_seleniumWebDriver);
				inputPasswd.click();
				inputPasswd.sendKeys(_responsePassword);
				SeleniumUtils.waitForJSandJQueryToLoad(_seleniumWebDriver);
			}
			catch (Exception ex) { isSelfException = true; throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(ex)); }

			// XPath contains() is case-sensitive, so the text branch matches only lowercase
			// 'anmelden'; otherwise the button must carry the id panel-action-button.
			try {
				// find login button and click the button
				// --------------------------------------				
				SeleniumUtils.clickElementHandleErrors(_seleniumWebDriver, "submitContinue", "//button[@id='panel-action-button' or contains(.,'anmelden')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, _loggerClass);
			} catch (Exception ex) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(ex)); }
			
			// The error check runs twice on freshly read page source, so an error page reached by
			// a redirect after the first check is still caught.
			String pageAfterLoginResponse = _seleniumWebDriver.getPageSource();
			// check Login Seite (falsches Login / falsches Passwort / anschließend Weiterleitung zu irgendwelchen Seiten)
			try { WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, _seleniumWebDriver, _loggerClass, _externalProgressMonitor, _externalDialogInterface); } catch (Exception ex) { isSelfException = true; throw new Exception(ex.getMessage()); }

			// Fehler auf folgender Seite? (Fehler 404 ...)
			pageAfterLoginResponse = _seleniumWebDriver.getPageSource();
            try { WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, _seleniumWebDriver, _loggerClass, _externalProgressMonitor, _externalDialogInterface); } catch (Exception ex) { isSelfException = true; throw new Exception(ex.getMessage()); }

			// The captcha check stands alone, so after a captcha the page must still show the
			// banking app or the security code; if neither is recognised, the page source is
			// logged at trace level and the login fails.
			try {
				// check the following page for the second factor of login
	            if (WebUtils.checkForCapcha(_seleniumWebDriver, _loggerClass, _externalProgressMonitor, _externalDialogInterface)) { LogInfo.invoke(LogInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + InstitutOptions.SHORT_NAME + "-2FA-Login mit Capcha durchlaufen"); }
	            // The throw in the else branch is caught by the catch of this block and thrown
	            // again with only its message.
	            if (WebUtils.checkForBankingApp(_seleniumWebDriver, _loggerClass, _externalProgressMonitor, _externalDialogInterface)) { LogInfo.invoke(LogInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + InstitutOptions.SHORT_NAME + "-2FA-Login mit BankingApp durchlaufen"); }
	            else if (WebUtils.checkForSecCode(_seleniumWebDriver, _loggerClass, _externalProgressMonitor, _externalDialogInterface)) { LogInfo.invoke(LogInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + InstitutOptions.SHORT_NAME + "-2FA-Login mit mTAN durchlaufen"); }
				else { LogTrace.invoke(LogTrace, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "Login-Dialog noch vorhanden ... bei der Seite mit dem vermeintlich angebotenen Sicherheitsverfahren handelt es sich um diese im XML-Format: \n" + _seleniumWebDriver.getPageSource()); isSelfException = true; throw new Exception("Angebotes Sicherheitsverfahren nicht erkannt oder bekannt. Bitte informieren Sie im Forum den Entwickler"); }
            } catch (Exception ex) { isSelfException = true; throw new Exception(ex.getMessage()); }
            
            // After the second factor, it waits for the loader again and then checks for a failed
            // or cancelled second factor.
            SeleniumUtils.waitForPageLoading(_seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, _loggerClass);
            // Prüfen, ob ein Fehler aufgetreten ist
            pageAfterLoginResponse = _seleniumWebDriver.getPageSource();
            // check second factor fehlerhaft / second factor abgebrochen
            try { WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, _seleniumWebDriver, _loggerClass, _externalProgressMonitor, _externalDialogInterface); } catch (Exception ex) { isSelfException = true; throw new Exception(ex.getMessage()); }
            
			// close possible cookie laws
			SeleniumUtils.closeCookieLaw(_seleniumWebDriver, InstitutOptions.LOGIDENT, InstitutOptions.LONG_NAME, InstitutOptions.LOGO_PATH, WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, _loggerClass);

            // check again login page
			try { _seleniumWebDriver.findElement(By.xpath("//form[@id='new_session' or @name='login']")); isSelfException = true; throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum"); } catch (TimeoutException | org.openqa.selenium.NoSuchElementException e1) {}

			// Reached only when findElement above found no login form; if the form is still
			// present, the method throws instead.
			return _seleniumWebDriver;

		} catch (Exception e) {
			// Unexpected exceptions, those not flagged, are logged with their full stack trace at
			// error level before being wrapped.
			if (isSelfException) { throw new Exception(e.getMessage());	} else { LogError.invoke(LogError, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(e)); throw new Exception("Fehlermeldung des Systems: " + e.getMessage()); }
		}
	}

    /**
     * Needs a driver that loginWithSelenium has signed in; the logout button is searched for on
     * whatever page the driver currently shows.
     */
    public static void logoutWithSelenium(final WebDriver _seleniumWebDriver, String _optionalOptions, final Class<?> _loggerClass, final Class<?> _externalProgressMonitor, final Class<?> _externalDialogInterface) throws Exception {
        /** reflective methods of the external logger **/
        final Method LogInfo = _loggerClass.getMethod("info", String.class);
        final Method LogError = _loggerClass.getMethod("error", String.class);
        final Method LogDebug = _loggerClass.getMethod("debug", String.class);
        final Method LogTrace = _loggerClass.getMethod("trace", String.class);

		/** logging variables **/
		final String getLogMethod = "[WebLogout] ";

		// Same flag rule as in login.
		boolean isSelfException = false;
		// short wait for the logout confirmation
		WebDriverWait wait = new WebDriverWait(_seleniumWebDriver, Duration.ofSeconds(3));

		try {

            LogInfo.invoke(LogInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "Abmelden aufrufen...");
			// Abmelden-Button klicken und bestätigen
			// --------------------------------------
			try {
                // Two clicks in order: the logout button (lowercase 'abmelden' in its text), then
                // the confirm button of the modal. A failure in either gives the same
                // WebDriver-Fehler message.
                SeleniumUtils.clickElementHandleErrors(_seleniumWebDriver, "logoutButton", "//button[contains(.,'abmelden')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, _loggerClass);
                SeleniumUtils.clickElementHandleErrors(_seleniumWebDriver, "logouConfirmtButton", "//button[@id='modal-forward-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, _loggerClass);
			} catch (Exception ex) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(ex)); }

			// Logs the driver object itself, not the page.
			LogDebug.invoke(LogDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "postLogoutPage: " + _seleniumWebDriver);
			// Captured right after the clicks; it is used for the error check and for the trace
			// dump below, even after the wait has run.
			String postLogoutPage = _seleniumWebDriver.getPageSource();
			// check for error messages
            final String successLogoutXpath;
			// The final XPath is assigned only after the error check passes; the catch always
			// throws, so the variable is definitely assigned afterwards.
			try { WebUtils.checkSeleniumResponseHasError(postLogoutPage, _seleniumWebDriver, _loggerClass, _externalProgressMonitor, _externalDialogInterface); successLogoutXpath = "//*[contains(.,'Ihre Anmeldung ins Online Banking')]"; } catch (Exception ex) { isSelfException = true; throw new Exception(ex.getMessage()); }

			// Waits at most 3 seconds for the confirmation text. A timeout or missing element
			// gives the "unknown page" message, while any other exception leaves the flag false,
			// so the outer catch logs its stack trace.
			try {
				LogDebug.invoke(LogDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "Gefundene Logout-Bestätigung: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));
				SeleniumUtils.waitForJSandJQueryToLoad(_seleniumWebDriver);
			} catch (TimeoutException | NoSuchElementException e) {
			    // This dumps the page source captured before the wait, not the page current at the
			    // timeout.
			    LogTrace.invoke(LogTrace, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPage);
				isSelfException = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			} catch (Exception ex) { throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(ex)); }

			// Logged only after the confirmation text was found.
			LogInfo.invoke(LogInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "Logout bei der '" + InstitutOptions.LONG_NAME + "' war erfolgreich");

		} catch (Exception e) {
			// As in login: prepared messages pass through unchanged, while others are logged with
			// their stack trace and prefixed "WebLogout fehlerhaft!".
			if (isSelfException) { throw new Exception(e.getMessage()); } else { LogError.invoke(LogError, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(e)); throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + e.getMessage()); }
		}
	}
}
