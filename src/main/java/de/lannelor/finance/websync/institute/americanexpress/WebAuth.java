/*
 * Drives a Selenium browser session through the institute's web login and logout.
 * loginWithSelenium opens the login URL from InstitutOptions and checks the page through WebUtils.
 * It then dismisses the consent popup, fills and submits the form, hands over to
 * WebUtils.checkForAuthCode for a second factor, and waits for a post-login element before
 * returning the driver, which may have been replaced. logoutWithSelenium loads the logout URL and
 * takes the reappearing login field as proof of success. Both methods reach the logger and
 * progress monitor by reflection on the passed classes and turn every failure into a plain
 * Exception, with a local isSelfException flag deciding whether the caller sees only a message or
 * a full stack trace.
 */
package de.lannelor.finance.websync.institute.americanexpress;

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

/**
 * Holds no fields; all state lives in method locals and in the WebDriver the caller passes in, so
 * the two methods can be called independently.
 */
@SuppressWarnings("ALL")
public class WebAuth {

    /**
     * The reflective lookups below run before the try block, so a logger without info(String) or
     * debug(String), or a monitor without log(String), fails with NoSuchMethodException before any
     * page is loaded. invoke is called with the Method object itself as receiver, which works only
     * if those methods are static. The caller must continue with the returned driver, because the
     * two-factor step may replace it.
     */
    public static WebDriver loginWithSelenium(String responseLogin, String responsePassword, WebDriver seleniumWebDriver,
            String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        // ------------------------------------------------------------- Debugging / Logging / Exceptions / other
        // loggerAccess errfordernis:
        Method logInfo = externalLogger.getMethod("info", String.class); // Informationen uber den Programmverlauf
        Method logDebug = externalLogger.getMethod("debug", String.class); // Debug-Informationen fur Debugging / Verfolgung des Programmverlaufs fur Fehleranalysen
        Method monitorLog = externalProgressMonitor.getMethod("log", String.class);
        WebDriverWait wait = null; // zum Setzen des errforderlichen Wartezeiten
        String logMethod = "[WebLogin] ";
        // Decides the outer catch: true means the message was already built here and is passed on
        // as is; false means an unexpected error gets a "Fehlermeldung des Systems" prefix plus
        // its full stack trace.
        boolean isSelfException = false; // nur bei selbst geworfenen Exceptions true setzen, ansonsten steht die Fehlermeldung bereits im Stacktrace (und muss als Exception eigentlich dann Neu und fehlerhaft sein)
        String pageLoginXML = null; // speichert Seitencode zum Testen auf Fehler
        String postLoginXML = null; // ... zum Testen, ob Login erfolgreich
        // ------------------------------------------------------------- / Debugging / Logging / Exceptions
        // ------------------------------------------------------------- WebDriver
        wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));
        try {
            //------------------------------------------------------------- /WebDriver

            //<editor-fold defaultstate="collapsed" desc="Call login-URL">
            logInfo.invoke(logInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod
                    + "AmericanExpress-Login aufrufen ... "
                    + "(GET " + InstitutOptions.LOGIN_URL + ")");
            // Load failures are wrapped with their stack trace and flagged, so the outer catch
            // forwards this text unchanged instead of wrapping it a second time.
            try {
                seleniumWebDriver.get(InstitutOptions.LOGIN_URL); // Aufruf der Seite -> Ergebnis ist eine Session mit Sessionvariablen
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver); // warte bis Seite vollstaendig geladen wurde
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod
                    + "Page title befor Login is: " + seleniumWebDriver.getTitle());
            // The page source is read after the JS/jQuery wait, so the error check sees the
            // rendered page rather than a half-loaded one.
            pageLoginXML = seleniumWebDriver.getPageSource();
            try {
                WebUtils.checkSeleniumResponseHasError(pageLoginXML, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="Schliesse Cookie-Hinweis-Popup">
            final String cookieDetectPath = "//div[contains(@id,'consent-management') and not(contains(@style,'display: none;'))]";
            // Matching on 'kzeptieren' catches the button text whether the first letter is upper
            // or lower case. The detect path above only matches a consent div that has no inline
            // display: none, so an already hidden banner is ignored.
            final String cookieAcceptPath = "//button[contains(.,'kzeptieren')]";
            SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:" + InstitutOptions.SHORT_NAME + "] ", InstitutOptions.LONG_NAME, InstitutOptions.LOGO_PATH, cookieDetectPath, cookieAcceptPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="Set form data and sent values">
            try {
                //<editor-fold defaultstate="collapsed" desc="Set Username">
                wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//input[contains(@id,'Username') or contains(@id,'eliloUserID')]")));
                // Each XPath accepts either of two id variants, so both versions of the login form
                // are handled. The wait just before this line gives up after the 30 seconds set on
                // the WebDriverWait.
                WebElement username = seleniumWebDriver.findElement(By.xpath("//input[contains(@id,'Username') or contains(@id,'eliloUserID')]"));
                username.sendKeys(responseLogin);
                // The element itself is concatenated, so the log shows the WebElement's toString
                // rather than the typed login; the same holds for the password line below.
                logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod + "username: " + username);
                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="Set Password">
                WebElement password = seleniumWebDriver.findElement(By.xpath("//input[contains(@id,'Passwrd') or contains(@id,'eliloPassword')]"));
                password.sendKeys(responsePassword);
                logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod + "password: " + password);
                //</editor-fold>

            } catch (Exception error) {
                // Any failure while locating or filling either field ends up here, including a
                // timeout of the username wait.
                isSelfException = true;
                throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke f\u00fcr Ihre Mithilfe.)\n"
                        + "Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
            }
            logInfo.invoke(logInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod + "Login-Form wird abgesendet ...");
            try {
                // The button XPath likewise accepts either id variant, matching the two form
                // variants used for the input fields.
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitContinue", "//*[contains(@id,'LoginButton') or contains(@id,'loginSubmit')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            try {
                WebUtils.checkSeleniumResponseHasError(postLoginXML, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                String errMsg = error.getMessage();
                // Both fragments must appear. For example, the message "Es tut uns leid. Unser
                // System ist vorübergehend nicht verfügbar." contains both and is replaced by a
                // hint that the account was probably locked. Any other message is passed on
                // unchanged.
                if (errMsg.contains("Es tut uns leid. Unser System ist") && errMsg.contains("nicht verf\u00fcgbar")) {
                    errMsg = "Es tut uns leid. Unser System ist vor\u00fcbergehend nicht verf\u00fcgbar.\n\n"
                            + "Diese Meldung bedeuted bei American Express aber wahrscheinlich:\n"
                            + "Ihr Konto wurde aus Sicherheitsgr\u00fcnden gesperrt.\n"
                            + "Rufen Sie die Nummer auf der R\u00fcckseite Ihrer Karte an.";
                }
                throw new Exception(errMsg);
            }//</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="Pruefe auf Zwei-Faktor-Authentifizierung">
            monitorLog.invoke(monitorLog, "Erste Login-Phase abgeschlossen, pr\u00fcfe auf Verfahren der Zwei-Faktor-Authentifizierung ...");
            try {
                // The reassignment matters: the driver returned by the two-factor check is the one
                // handed back at the end.
                seleniumWebDriver = WebUtils.checkForAuthCode(seleniumWebDriver, optionalOptions, externalLogger, externalDialogInterface, externalProgressMonitor);
            } catch (Exception tanError) {
                isSelfException = true;
                throw new Exception(tanError.getMessage());
            }

            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="Check for correct Login">
            try {
                logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod + "Warte auf Kartenauswahl-Button um sicher zu gehen, dass der Login erfolgreich war...");
                // The account switcher button only exists after a successful login. If it does not
                // appear within 30 seconds, the fallback below decides whether the login page is
                // still shown.
                wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//button[contains(@class,'accountSwitcher')]")));
            } catch (TimeoutException | NoSuchElementException e) {
                try {
                    // If the submit button is still found, the login page is still shown and the
                    // exception below is thrown. That exception is not one of the two caught
                    // types, so it reaches the outer catch and, being flagged, keeps its message.
                    // If the button is also missing, both exceptions are swallowed and the method
                    // returns the driver anyway.
                    seleniumWebDriver.findElement(By.id("loginSubmit"));
                    isSelfException = true;
                    throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Bitte pr\u00fcfen Sie dies zuerst manuell Online, ansonsten informieren Sie bitte den Entwickler im Forum");
                } catch (TimeoutException | NoSuchElementException e2) {
                }
            }//</editor-fold>
            
            return seleniumWebDriver; // REQUIRED for 2-Factor-Auth.
            
        } catch (Exception error) {
            if (isSelfException) {
                throw new Exception(error.getMessage());
            } else {
                throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));
            }
        }
    }

    /**
     * Uses a shorter 10 second wait than the login. Reflection failures for info, error, debug or
     * trace are thrown before the try block and therefore bypass the error logging below.
     */
    public static void logoutWithSelenium(WebDriver seleniumWebDriver,
            String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface)
            throws Exception {
        //<editor-fold defaultstate="collapsed" desc="Variablen definieren">

        // ------------------------------------------------------------- Debugging / Logging / Exceptions / other
        // loggerAccess errfordernis:
        Method logInfo = externalLogger.getMethod("info", String.class); // Informationen uber den Programmverlauf
        Method logError = externalLogger.getMethod("error", String.class); // Fehler im Programmverlauf bzw. Exceptions
        Method logDebug = externalLogger.getMethod("debug", String.class); // Debug-Informationen fur Debugging / Verfolgung des Programmverlaufs fur Fehleranalysen
        externalLogger.getMethod("trace", String.class); // stellt sicher, dass der Logger 'trace' anbietet
        String logMethod = "[WebLogout] ";
        boolean isSelfException = false; // nur bei selbst geworfenen Exceptions true setzen, ansonsten steht die Fehlermeldung bereits im Stacktrace (und muss als Exception eigentlich dann Neu und fehlerhaft sein)
        // ------------------------------------------------------------- / Debugging / Logging / Exceptions
        // ------------------------------------------------------------- WebDriver
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
        // ------------------------------------------------------------- /WebDriver
        //</editor-fold>

        try {
            //<editor-fold defaultstate="collapsed" desc="Abmelden">
            //<editor-fold defaultstate="collapsed" desc="Logout-Aufruf">
            logInfo.invoke(logInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod
                    + "Abmelden aufrufen ... "
                    + "(" + InstitutOptions.LOGOUT_URL + ")");
            // Unlike the login, a load failure here is not flagged. The outer catch therefore logs
            // it and prefixes "WebLogout fehlerhaft! Fehlermeldung:" to a message that already
            // holds the stack trace.
            try {
                seleniumWebDriver.get(InstitutOptions.LOGOUT_URL);
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver); // warte bis Seite vollstaendig geladen wurde
                // This concatenates the driver object's toString, not the page contents.
                logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod
                        + "postLogoutPage: " + seleniumWebDriver);
            } catch (Exception error) {
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            String postLogoutPage = seleniumWebDriver.getPageSource();
            String successLogoutXpath = null;
            try {
                WebUtils.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
                // The XPath is assigned only after the error check passes. A failed check rethrows
                // first, so the wait below is never reached with a null locator.
                successLogoutXpath = "//input[@id='eliloUserID']";
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }//</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="Check for correct Logout">
            try {
                // The login user ID input reappearing within 10 seconds is taken as proof that the
                // session ended. The found element is logged through its toString.
                logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod
                        + "Gefundene Logout-Best\u00e4tigung: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));
            } catch (TimeoutException | NoSuchElementException error) {
                // A missing login field is flagged, so the caller gets this fixed message without
                // a stack trace.
                isSelfException = true;
                throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
            } catch (Exception error) {
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            } //</editor-fold>

            logInfo.invoke(logInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod
                    + "Logout bei der '" + "[WebSync:" + InstitutOptions.SHORT_NAME + "] "
                    + "' war erfolgreich");
            //</editor-fold>
        } catch (Exception error) {
            //<editor-fold defaultstate="collapsed" desc="catch & show Errors">
            if (isSelfException) {
                // Both branches log the full stack trace at error level; they differ only in
                // whether the thrown message gets the "WebLogout fehlerhaft!" prefix.
                logError.invoke(logError, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod
                        + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
                throw new Exception(error.getMessage());
            } else {
                logError.invoke(logError, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + logMethod
                        + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
                throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
            } //</editor-fold>
        }
    }

}
