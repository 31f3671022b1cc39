/*
 * Drives a Selenium browser through a card-account web login and logout for the variant selected
 * by bankArt, reporting through logger, progress-monitor and dialog classes that are reached only
 * by reflection. loginWithSelenium loads the login URL, dismisses the cookie banner, opens the
 * login form, types the credentials, submits, runs the error-label and two-factor checks from
 * WebUtils_Kk, and returns the same driver once an account block is present. logoutWithSelenium
 * expects that logged-in driver, opens the user menu, clicks the logout button and waits for the
 * login form to reappear. Both methods mark the exceptions they raise themselves with a local
 * flag, so the outer handler forwards only their message and logs and rewraps everything else.
 */
package de.lannelor.finance.websync.institute.advanziabank;

import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds only static methods and no fields; the only thing carried from login to logout is the
 * WebDriver that loginWithSelenium returns and the caller passes back in.
 */
public class WebAuth_Kk {

    /**
     * Returns the driver it was given, now on the page after login, or throws an Exception whose
     * message is meant for the user. bankArt is never read here; it is only forwarded to the
     * WebUtils_Kk lookups for log ident, names, login URL and logo path. The logger must offer
     * static info, error, debug and trace methods taking a String, and the monitor a static
     * log(String); a missing one makes getMethod throw NoSuchMethodException before any page is
     * loaded.
     */
    public static WebDriver loginWithSelenium (
            String responseLogin, 
            String responsePassword, 
            WebDriver seleniumWebDriver, 
            String bankArt, 
            Class<?> externalLogger, 
            Class<?> externalProgressMonitor, 
            Class<?> externalDialogInterface) throws Exception {
        
        // Initialisiere externe Logger- und ProgressMonitor-Funktionen
        Method LogInfo = externalLogger.getMethod("info", String.class);
        // Used only in the outer catch, for exceptions that were not raised on purpose here.
        Method LogError = externalLogger.getMethod("error", String.class);
        // Method.invoke ignores its first argument for static methods, which is why each call
        // below passes the Method object itself as the receiver.
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        // Logger muss auch eine trace-Methode anbieten
        externalLogger.getMethod("trace", String.class);

        // Progress text goes to the monitor once, after the credentials are submitted, so the user
        // sees that the two-factor stage has begun.
        Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);

        // Log identifier
        String getLogMethod = "[WebLogin] ";

        // Needed variables
        boolean isSelfException = false;
        // One 60-second wait serves both the username field and the account block after login;
        // each until call throws TimeoutException once that time has passed.
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(60L));

        // Login with Selenium...
        try {
            
            // Logged before the request so the target URL appears in the log even when the get
            // call fails.
            LogInfo.invoke(LogInfo, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + WebUtils_Kk.getShortName(bankArt) +
                    "-Login aufrufen ... (GET " +  WebUtils_Kk.getLoginURL(bankArt) + ")");

            // Any failure while loading the page or waiting for the loader is turned into a
            // flagged exception that carries the full stack trace as text.
            try {
                // The loader XPath used throughout matches the loader div only while its style
                // lacks "display: none;", that is, while it is still visible.
                seleniumWebDriver.get(WebUtils_Kk.getLoginURL(bankArt));

                // Wenn vorhanden: Warte auf Ladebildschirm
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", true, externalLogger);

                // Logge den HashCode des aktuellen Fensterhandles
                LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "loginpage: current webdriver hash: " + 
                        seleniumWebDriver.getWindowHandle().hashCode());
            } catch (Exception error) {
                // Setze den sub-Fehler als solchen
                isSelfException = true;
                // Werfe Fehler als Exception weiter
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            // Close any cookies banner
            SeleniumUtils.closeCookieLaw(seleniumWebDriver, WebUtils_Kk.getLogIdent(bankArt), WebUtils_Kk.getLongName(bankArt), WebUtils_Kk.getLogoPath(bankArt),
                    "#usercentrics-root,#focus-lock-id",
                    "button[data-testid='uc-accept-all-button']",
                    "DummyCatchString",
                    "DummyExclutionCatchString",
                    "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", externalLogger);

            // Clicks the button whose class contains "login" to open the form; the cookie banner
            // must be closed first or it can cover the button.
            try {
                // Klicke Hauptlogin an
                SeleniumUtils.clickElementHandleErrors(
                        seleniumWebDriver,
                        "callLogin",
                        "//button[contains(@class,'login')]",
                        "DummyCatchString",
                        "DummyExclutionCatchString",
                        "//div[@id='loader' and not(contains(@style,'display: none;'))]", 
                        "Anfrage wird bearbeitet",
                        true,
                        externalLogger
                    );
            } catch (Exception error) {
                // Setze den sub-Fehler als solchen
                isSelfException = true;
                // Werfe Fehler als Exception weiter
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            
            // Page source is captured right after the form opens, so error labels shown by the
            // server at this stage stop the login before any credentials are typed.
            String pageLoginResponse = seleniumWebDriver.getPageSource();

            // Prüfe den Server-Response auf Fehlerlabels
            try {
                WebUtils_Kk.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, bankArt,
                        externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                // The page-check message is prefixed to say it came from the login page, unlike
                // the later checks, which pass the message through unchanged.
                throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
            }
            
            // Close any cookies banner
            SeleniumUtils.closeCookieLaw(seleniumWebDriver, WebUtils_Kk.getLogIdent(bankArt), WebUtils_Kk.getLongName(bankArt), WebUtils_Kk.getLogoPath(bankArt),
                    "#usercentrics-root,#focus-lock-id",
                    "button[data-testid='uc-accept-all-button']",
                    "DummyCatchString",
                    "DummyExclutionCatchString",
                    "//div[@id='loader' and not(contains(@style,'display: none;'))]", 
                    "Anfrage wird bearbeitet",
                    externalLogger);

            // Both fields are looked up only after the username field exists, so a slow page
            // yields a TimeoutException after 60 seconds rather than an immediate
            // NoSuchElementException.
            try {
                // Validiere Login-Formular
                wait.until(ExpectedConditions.presenceOfElementLocated(By.id("username")));

                // Logge Login-Formular
                WebElement inputUser = seleniumWebDriver.findElement(By.id("username"));
                // Only the WebElement descriptions are logged, never the typed values.
                LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "inputUser: " + inputUser);
                WebElement inputPasswd = seleniumWebDriver.findElement(By.id("password"));
                LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "inputPasswd: " + inputPasswd);

                // Setze Loginname und Passwort in Formularfelder
                inputUser.click();
                // Each field is clicked first to give it focus, and the wait that follows lets
                // page scripts react to the input before the next field is filled.
                inputUser.sendKeys(responseLogin);
                // Warte dass JavaScript fertig
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

                inputPasswd.click();
                inputPasswd.sendKeys(responsePassword);
                // Warte dass JavaScript fertig
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

            } catch (Exception error) {
                // Setze den Fehler
                isSelfException = true;
                // Werfe Fehler als Exception weiter
                throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
            }

            // Reassigned with fresh page source before each error check, since the page changes
            // after submit and again after the two-factor steps.
            String pageAfterLoginResponse = null;

            // Versuche abzusenden
            try {
                // Klicke Hauptlogin
                SeleniumUtils.clickElementHandleErrors(
                        seleniumWebDriver,
                        "submitLogin",
                        "//button[contains(@id,'login')]",
                        "DummyCatchString",
                        "DummyExclutionCatchString",
                        "//div[@id='loader' and not(contains(@style,'display: none;'))]", 
                        "Anfrage wird bearbeitet",
                        true,
                        externalLogger
                    );
            } catch (Exception error) {
                // Setze den Fehler
                isSelfException = true;
                // Werfe Fehler als Exception weiter
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            // Prüfe den Server-Response auf Fehlerlabels
            pageAfterLoginResponse = seleniumWebDriver.getPageSource();
            // A page showing an error label makes the check throw; the flag then makes the outer
            // handler forward just that message to the caller.
            try {
                WebUtils_Kk.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, bankArt,
                        externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }
            
            // Prüfe den Server-Response auf Fehlerlabels
            pageAfterLoginResponse = seleniumWebDriver.getPageSource();
            // Repeats the same check on page source read again after the first check has returned.
            try {
                WebUtils_Kk.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, bankArt,
                        externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }

            // Close any cookies banner
            SeleniumUtils.closeCookieLaw(seleniumWebDriver, WebUtils_Kk.getLogIdent(bankArt), WebUtils_Kk.getLongName(bankArt), WebUtils_Kk.getLogoPath(bankArt),
                    "#usercentrics-root,#focus-lock-id",
                    "button[data-testid='uc-accept-all-button']",
                    "DummyCatchString",
                    "DummyExclutionCatchString",
                    "//div[@id='loader' and not(contains(@style,'display: none;'))]", 
                    "Anfrage wird bearbeitet",
                    externalLogger);

            // Informiere den Nutzer über den Fortschritt
            MonitorLog.invoke(MonitorLog, "Erste Login-Phase abgeschlossen, prüfe auf Verfahren der Zwei-Faktor-Authentifizierung ...");

            // Check for TAN
            try {
                // The TAN request check runs before the mTAN check; if either throws, login ends
                // and only its message reaches the caller.
                WebUtils_Kk.checkTANRequest(seleniumWebDriver, bankArt,
                externalLogger, externalProgressMonitor, externalDialogInterface);
                    
                WebUtils_Kk.checkForMTAN(seleniumWebDriver, bankArt,
                        externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }

            // Prüfe den Server-Response auf Fehlerlabels
            pageAfterLoginResponse = seleniumWebDriver.getPageSource();
            // Checks the page again after the two-factor steps, so a rejected TAN surfaces as a
            // page error rather than as a missing account block.
            try {
                WebUtils_Kk.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, bankArt,
                        externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }

            // Warte kurz
            Thread.sleep(1000);
          
            // Wenn vorhanden: Warte auf Ladebildschirm
            SeleniumUtils.waitForPageLoading(seleniumWebDriver, "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", true, externalLogger);

            // Logge den HashCode des aktuellen Fensterhandles
            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "after login: current webdriver hash: " + 
                    seleniumWebDriver.getWindowHandle().hashCode());
            
            // Current page ist immer noch die Loginseite? FEHLER!
            try {
                // Finding the login form here means the login did not go through even though no
                // check reported an error; the flagged exception is not a NoSuchElementException,
                // so it skips the catch below and reaches the outer handler.
                seleniumWebDriver.findElement(By.xpath("//form[contains(@id,'form-login')]"));
                isSelfException = true;
                throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
            } catch (NoSuchElementException waiterror) {
                // Warte auf den Kontodaten-Block
                try {
                    // Only when the login form is absent does the method wait, up to 60 seconds,
                    // for a div whose class contains "account".
                    wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//div[contains(@class,'account')]")));
                } catch (Exception afterloginerror) {
                    // This throw does not set the flag, so the outer handler logs it with a stack
                    // trace and adds the "Fehlermeldung des Systems: " prefix.
                    throw new Exception("Kein Kontodaten-Block gefunden (scheinbar keine Konten vorhanden): " + afterloginerror.getMessage());
                }
            }       
            
            // Das WebDriver aus diesem Schritt zurückliefern
            return seleniumWebDriver;

        } catch (Exception error) {

            // Wenn selbst erzeugte Exception, gebe nur deren Meldung an die aufrufende Funktion weiter
            if(isSelfException){
                // Rewrapping keeps only the message text; the cause and the stack trace of a
                // flagged exception are dropped.
                throw new Exception(error.getMessage());

            } else {
                // Andernfalls: Fehler loggen
                LogError.invoke(LogError, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
                // Werfe Fehler als Exception weiter
                throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
            }
        }

    }

    /**
     * Meldet sich per Selenium ab.
     * <br>
     * Logout process:
     * - Öffne das Benutzermenü und klicke auf "Ausloggen"
     * - Prüfe die Antwort auf Fehlerlabels
     * - Prüfe Seiteninhalt, ob Loginformular angezeigt wird, sonst war logout nicht erfolgreich
     */
    public static void logoutWithSelenium (
            WebDriver seleniumWebDriver, 
            String bankArt,
            Class<?> externalLogger, 
            Class<?> externalProgressMonitor, 
            Class<?> externalDialogInterface) throws Exception {

        // Log Methodenname
        String getLogMethod = "[WebLogout] ";

        // Initialisiere externe Logger-Funktionen
        Method LogInfo = externalLogger.getMethod("info", String.class);
        // As in login, the logger methods must be static, because each one is invoked with the
        // Method object as the receiver.
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);

        // Needed variables
        boolean isSelfException = false;
        // Logout allows only 15 seconds for the login form to come back, compared with the 60
        // seconds used during login.
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(15L));

        // Logout with Selenium...
        try {

            // Scrolle nach oben, damit der Button oben rechts klickbar wird
            JavascriptExecutor jse = (JavascriptExecutor) seleniumWebDriver;
            // A vertical offset of 0 scrolls to the top of the page, where the user menu sits.
            jse.executeScript("window.scrollTo(document.body.scrollHeight,0)");

            LogInfo.invoke(LogInfo, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "Abmelden aufrufen durch klicken ... ");

            // The user menu has to be opened first, because the logout button is clicked only
            // after it.
            try {
                // Klicke User-Menu  
                SeleniumUtils.clickElementHandleErrors(
                        seleniumWebDriver,
                        "userMenu",
                        "//div[contains(@class,'user-context-menu')]",
                        "DummyCatchString",
                        "DummyExclutionCatchString",
                        "//div[@id='loader' and not(contains(@style,'display: none;'))]", 
                        "Anfrage wird bearbeitet",
                        true,
                        externalLogger
                    );
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            
            // Matches the button by its visible text "Ausloggen", so a change of wording on the
            // page breaks this step.
            try {
                // Klicke Logout-Button  
                SeleniumUtils.clickElementHandleErrors(
                        seleniumWebDriver,
                        "logoutXpath",
                        "//button[contains(.,'Ausloggen')]",
                        "DummyCatchString",
                        "DummyExclutionCatchString",
                        "//div[@id='loader' and not(contains(@style,'display: none;'))]", 
                        "Anfrage wird bearbeitet",
                        true,
                        externalLogger
                    );
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            // Logge Seite nach Logout
            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "postLogoutPage: " + seleniumWebDriver);

            // Speichere Seiteninhalt
            String postLogoutPage = seleniumWebDriver.getPageSource();

            // ... und prüfe Antwort auf Seitenfehlerlabels, wie Fehler oder Warnungen
            String successLogoutXpath;
            // successLogoutXpath is assigned only when the check returns without an error; on an
            // error the method throws before the variable is used.
            try {
                WebUtils_Kk.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver, bankArt,
                        externalLogger, externalProgressMonitor, externalDialogInterface);
                successLogoutXpath = "//form[contains(@id,'form-login')]";                
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }

            // Warte auf erfolgtes Logout
            try {
                // Success means the login form, the same one login treats as a failure, is present
                // again within 15 seconds.
                WebElement successLogout = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath)));
                LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "Gefundene Logout-Bestätigung: " + successLogout);

                // Warte dass JavaScript fertig
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

            } catch (TimeoutException | NoSuchElementException e) {
                // A timeout or a missing element is reported as an unknown page after logout; this
                // throw is not flagged, so the outer handler also logs it and adds its own prefix.
                throw new Exception ("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");

            } catch (Exception error) {
                // Any other failure during the wait or the script wait is wrapped with its stack
                // trace, and again passes through the unflagged branch of the outer handler.
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            // Reached only after the login form has been found again.
            LogInfo.invoke(LogInfo, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "Logout bei der '" + WebUtils_Kk.getLongName(bankArt) + "' war erfolgreich");
            
        } catch (Exception error) {
            
            // Wenn selbst erzeugte Exception, gebe nur deren Meldung an die aufrufende Funktion weiter
            if(isSelfException){
                // Flagged failures from the clicks and from the page check reach the caller with
                // their message alone and are not logged here.
                throw new Exception(error.getMessage());

            } else {
                // Andernfalls: Fehler loggen
                LogError.invoke(LogError, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + 
                        "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
                
                // Werfe Exception weiter
                throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
            }
        }
        
    }
    
}
