/*
 * Drives a Selenium browser through login and logout on the card portal, picking the URL and log
 * labels for the given account number through WebUtils. Logging goes through reflection: info,
 * error, debug and trace taking one String are looked up on the passed logger class. The invoke
 * calls pass the Method itself as receiver, which Java ignores only for static methods, so these
 * methods must be static. Each step runs in its own try block that sets isSelfException before
 * throwing a German message. The outer catch rethrows flagged messages as they are and logs any
 * other failure with its stack trace. Login returns the same driver, which logout then needs to be
 * on a page showing the logout button.
 */
package de.lannelor.finance.websync.institute.bwbank;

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

public class WebAuth {

    public static WebDriver loginWithSelenium(String responseLogin, String responsePassword, WebDriver seleniumWebDriver, String kontonummer,
                                              Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        Method logInfo = externalLogger.getMethod("info", String.class);
        Method logError = externalLogger.getMethod("error", String.class);
        Method logDebug = externalLogger.getMethod("debug", String.class);
        // The result is unused, but the lookup still throws NoSuchMethodException when the logger
        // has no trace(String).
        externalLogger.getMethod("trace", String.class);

        //let's set up our internal log method thing for external logging
        String getLogMethod = "[WebLogin] ";

        // Set just before a step throws its own message, and read only in the outer catch to tell
        // those apart from unexpected errors.
        boolean isSelfException = false;

        //Seleniumvariablen
        WebDriverWait wait;
        // Bounds the wait for the card number field to 30 seconds.
        wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));

        // Handed to clickElementHandleErrors as its four loader arguments.
        String loaderCatchString = "DummyLoaderCatchString";
        String loaderExclusion = "DummyLoaderExclusion";
        String loaderPath = "DummyLoaderPath";
        String loaderText = "DummyLoaderText";

        try {

            // The WebUtils getters throw for an unknown account number, so such a number fails
            // here before any page is opened. It is not flagged, so the outer catch logs it and
            // the caller sees "Fehlermeldung des Systems: Setzen der Ident-Variable 'logIdent'
            // fehlerhaft: Unbekannte Kontonummer angegeben".
            logInfo.invoke(logInfo, WebUtils.getLogIdent(kontonummer) + getLogMethod + WebUtils.getShortName(kontonummer) + "-Login aufrufen ... (GET " + WebUtils.getLoginURL(kontonummer) + ")");
            //let's get the loginpage
            try {
                seleniumWebDriver.get(WebUtils.getLoginURL(kontonummer)); //aufruf der loginseite
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                logDebug.invoke(logDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "waitForJava beendet, warte noch weiter...");
                // Fixed pause after the script wait, giving the page further time to settle before
                // its source is read.
                Thread.sleep(3000);
                logDebug.invoke(logDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode()); //WebDriver-Handle checken und ausgeben
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            String pageLoginResponse = seleniumWebDriver.getPageSource();
            //evtl. vorhandene Fehler erkennen
            try {
                // The check looks for error elements through the xpaths in WebUtils. Only the
                // message survives, prefixed so the caller knows the failure came from the login
                // page.
                WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, kontonummer, externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
            }

            //Login-Formular ausfüllen
            try {
                wait.until(ExpectedConditions.presenceOfElementLocated(By.id("kartennummer")));
                WebElement inputCard = seleniumWebDriver.findElement(By.id("kartennummer"));
                logDebug.invoke(logDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "inputCard: " + inputCard);
                // Matched by type only, so findElement takes the first password input on the page.
                WebElement inputPasswd = seleniumWebDriver.findElement(By.xpath("//input[@type='password']"));
                logDebug.invoke(logDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "inputPasswd: " + inputPasswd);
                // Card number first, then password, with a script wait after each so that page
                // scripts reacting to the input finish before the next step.
                inputCard.sendKeys(responseLogin);
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                inputPasswd.sendKeys(responsePassword);
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\n" +
                        "Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
            }

            try {
                // The submit button is located by its type and its Anmelden title.
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
                        "submitContinue",
                        "//input[@type='submit' and @title='Anmelden']",
                        loaderCatchString,
                        loaderExclusion,
                        loaderPath,
                        loaderText,
                        true,
                        externalLogger);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            // Pause after submitting, so that error messages rendered by the page are part of the
            // source that is checked.
            Thread.sleep(3000);
            String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
            try {
                WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, kontonummer, externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                // Unlike the check on the login page, the message is passed on without a prefix.
                throw new Exception(error.getMessage());
            }

            //Gegenprüfen, ob Login erfolgreich war
            try {
                // Success is tested in reverse: if the label of the card field is still present,
                // the login page is still shown. The plain Exception thrown next is not matched by
                // the catch below and so reaches the outer catch with the flag set. Only
                // NoSuchElementException or TimeoutException, meaning the label is gone, lets
                // login succeed.
                seleniumWebDriver.findElement(By.xpath("//label[@for='kartennummer']"));
                isSelfException = true;
                throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
            } catch (TimeoutException | NoSuchElementException e1) {
                //Loginseite nicht mehr vorhanden - nichts zu tun
            }

            //Alles ok
            return seleniumWebDriver;

        } catch (Exception error) {
            if (isSelfException) {
                // Builds a new Exception from the message alone, so the original cause and stack
                // trace are not passed on.
                throw new Exception(error.getMessage());
            } else {
                // Unflagged errors are logged in full at error level before the shortened message
                // is thrown.
                logError.invoke(logError, WebUtils.getLogIdent(kontonummer) + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
                throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
            }
        }
    }


    /**
     * Clicks the first logout button, checks the resulting page for error messages, then waits up
     * to 15 seconds for a confirmation heading, and logs success only after it is found.
     */
    public static void logoutWithSelenium(WebDriver seleniumWebDriver, String kontonummer,
                                          Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        Method logInfo = externalLogger.getMethod("info", String.class);
        Method logError = externalLogger.getMethod("error", String.class);
        Method logDebug = externalLogger.getMethod("debug", String.class);
        Method logTrace = externalLogger.getMethod("trace", String.class);

        //let's set up our internal log method thing for external logging
        String getLogMethod = "[WebLogout] ";

        boolean isSelfException = false;
        // Assigned only after the error check passes; the failure path throws, so the wait below
        // always sees a value.
        String successLogoutXpath;

        //Seleniumvariablen
        WebDriverWait wait;
        wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(15));

        String loaderCatchString = "DummyLoaderCatchString";
        String loaderExclusion = "DummyLoaderExclusion";
        String loaderPath = "DummyLoaderPath";
        String loaderText = "DummyLoaderText";

        try {

            try {
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
                        "logoutButton",
                        "(//input[@name='abmelden'])[1]",
                        loaderCatchString,
                        loaderExclusion,
                        loaderPath,
                        loaderText,
                        true,
                        externalLogger);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            // Read right after the click and before the confirmation wait, so the trace dump below
            // shows this earlier snapshot.
            String postLogoutPage = seleniumWebDriver.getPageSource();
            try {
                WebUtils.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver, kontonummer, externalLogger, externalProgressMonitor, externalDialogInterface);
                successLogoutXpath = "//h2[contains(.,'Sie haben sich erfolgreich ausgeloggt') or contains(.,'Vielen Dank für Ihren Besuch')]";
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }

            //if logout was successfull we should find the logout confirmation
            try {
                // wait.until returns the found heading, which is logged. If the heading is not
                // found in time, the wait throws TimeoutException.
                logDebug.invoke(logDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "Gefundene Logout-Bestätigung: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                //if the confirmation is not found, we are stuck somewhere at an unknown page and need logs from the user
            } catch (TimeoutException | NoSuchElementException e) {
                // The page source goes to trace level so that an unknown page can be analysed from
                // the user's log.
                logTrace.invoke(logTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPage);
                isSelfException = true;
                throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
            } catch (Exception error) {
                // This path is not flagged, so the outer catch logs it and wraps it again, giving
                // a message that begins "WebLogout fehlerhaft! Fehlermeldung:WebDriver-Fehler: "
                // followed by the stack trace.
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            logInfo.invoke(logInfo, WebUtils.getLogIdent(kontonummer) + getLogMethod + "Logout bei der '" + WebUtils.getLongName(kontonummer) + "' war erfolgreich");

        } catch (Exception error) {
            if (isSelfException) {
                throw new Exception(error.getMessage());
            } else {
                logError.invoke(logError, WebUtils.getLogIdent(kontonummer) + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
                throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
            }
        }
    }


}
