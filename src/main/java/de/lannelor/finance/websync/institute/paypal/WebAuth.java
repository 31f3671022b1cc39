/*
 * Logs in to and out of the institute's web site with a Selenium driver, reporting through a
 * logger class that is passed in and resolved by reflection. Login repeats loading the page and
 * entering the username until no captcha is detected. It then runs the identification, mTAN and
 * banking-app checks, scans the page for errors, closes a cookie notice and fails if the login
 * form is still shown. Logout loads the sign-out URL, runs the same error scan and waits for a
 * confirmation link. In both methods, exceptions raised on purpose keep their message, while any
 * other is logged with its stack trace and rethrown with a German prefix.
 */
package de.lannelor.finance.websync.institute.paypal;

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

    /**
     * Returns the same driver it was given, now past the login; returning at all means the login
     * form was no longer found.
     */
    public static WebDriver loginWithSelenium(final String responseLogin,
            final String responsePassword,
            final WebDriver seleniumWebDriver,
            final String optionalOptions,
            final Class<?> externalLogger,
            final Class<?> externalProgressMonitor,
            final Class<?> externalDialogInterface) throws Exception {
        // Resolved before the try block, so a logger class lacking any of these single-String
        // methods fails with NoSuchMethodException before the browser is touched, neither logged
        // nor prefixed.
        Method LogInfo = externalLogger.getMethod("info", String.class);
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method LogTrace = externalLogger.getMethod("trace", String.class);
        String getLogMethod = "[WebLogin] ";
        // Set just before throwing an exception whose message is meant for the user; the outer
        // catch then passes that message through instead of logging a stack trace and adding a
        // prefix.
        boolean isSelfException = false;

        @SuppressWarnings("unused")
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(20));

        try {
            // ***************************************************
            // ****** login process
            // ***************************************************
            // open start login page
            boolean isCaptcha = false;
            // Each pass reloads the login URL; the loop ends only when the captcha check after the
            // username step returns false, so a captcha there restarts the whole sequence.
            do {
                // call login URL
                WebUtils.callLoginURLpeformUsername(seleniumWebDriver,
                        responseLogin,
                        responsePassword,
                        externalLogger,
                        externalProgressMonitor,
                        externalDialogInterface);

                // check for Captcha
                isCaptcha = WebUtils.checkOtherCaptchaRequest(seleniumWebDriver,
                        responseLogin,
                        responsePassword,
                        externalLogger,
                        externalProgressMonitor,
                        externalDialogInterface);

                // 1. login page
                if (!isCaptcha) {
                    WebUtils.peformUsernameAndLogin(seleniumWebDriver,
                            responseLogin,
                            responsePassword,
                            externalLogger,
                            externalProgressMonitor,
                            externalDialogInterface);
                }

                // check for Captcha again
                isCaptcha = WebUtils.checkOtherCaptchaRequest(seleniumWebDriver,
                        responseLogin,
                        responsePassword,
                        externalLogger,
                        externalProgressMonitor,
                        externalDialogInterface);
            } while (isCaptcha);

            // Any failure in these three steps is rethrown by message only, so the original
            // exception and its stack trace are dropped.
            try {
                // check for identification request
                WebUtils.checkIdentRequest(seleniumWebDriver,
                        responseLogin, responsePassword,
                        externalLogger, externalProgressMonitor, externalDialogInterface);

                // check for mTAN
                WebUtils.checkForMTAN(seleniumWebDriver,
                        externalLogger, externalProgressMonitor, externalDialogInterface);

                // check for Banking App Login
                WebUtils.checkForBankingApp(seleniumWebDriver,
                        externalLogger, externalProgressMonitor, externalDialogInterface);

            } catch (Exception e) {
                isSelfException = true;
                throw new Exception(e.getMessage());
            }

            // after login finished check for errors
            String pageAfterLoginResponse = seleniumWebDriver.getPageSource();

            // Check for error
            try {
                WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver,
                        externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception e) {
                isSelfException = true;
                throw new Exception(e.getMessage());
            }

            // close Cookie notice if still opend
            SeleniumUtils.closeCookieLaw(seleniumWebDriver,
                    "[WebSync:PayPal] ", "PayPal Pte. Ltd.",
                    "institutlogo-paypal.png",
                    WebUtils.COOKIE_DETECT_PATH,
                    WebUtils.COOKIE_ACCEPT_PATH,
                    WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
                    WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);

            // findElement throws NoSuchElementException when the form is absent, which is the
            // success case and is swallowed. Finding the form leads to the plain Exception below,
            // which this catch does not match, so it reaches the outer handler with
            // isSelfException set.
            try {
                // the login form must no longer be present
                @SuppressWarnings("unused")
                WebElement loginPage = seleniumWebDriver.findElement(By.xpath("//form[@id='new_session' or @name='login']"));

                isSelfException = true;
                throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
            } catch (TimeoutException | NoSuchElementException ignored) {
            }

            return seleniumWebDriver;
        } catch (Exception e) {
            // Example: a failure in checkForMTAN with message M leaves as M unchanged, while a
            // WebDriver error inside closeCookieLaw is logged with its stack trace and leaves as
            // "Fehlermeldung des Systems: " plus its message.
            if (isSelfException) {
                throw new Exception(e.getMessage());
            } else {
                LogError.invoke(LogError, "[WebSync:PayPal] " + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(e));
                throw new Exception("Fehlermeldung des Systems: " + e.getMessage());
            }
        }
    }

    /**
     * Returns normally only when the confirmation link appears within the three-second wait below.
     */
    public static void logoutWithSelenium(final WebDriver seleniumWebDriver,
            final String optionalOptions,
            final Class<?> externalLogger,
            final Class<?> externalProgressMonitor,
            final Class<?> externalDialogInterface) throws Exception {
        Method LogInfo = externalLogger.getMethod("info", String.class);
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method LogTrace = externalLogger.getMethod("trace", String.class);
        String getLogMethod = "[WebLogout] ";
        boolean isSelfException = false;

        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));

        try {
            LogInfo.invoke(LogInfo, "[WebSync:PayPal] " + getLogMethod + "Abmelden aufrufen (" + "https://www.paypal.com/signout" + ")");
            // ok call logout page
            try {
                seleniumWebDriver.get("https://www.paypal.com/signout");
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);

                LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
            } catch (Exception e) {
                // Navigation errors become a message holding the full stack trace; isSelfException
                // stays false, so the outer catch logs it again and adds "WebLogout fehlerhaft!
                // Fehlermeldung:".
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
            }

            LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "postLogoutPage: " + seleniumWebDriver);

            // check if logout success and error response
            String postLogoutPage = seleniumWebDriver.getPageSource();
            String successLogoutXpath = "";
            try {
                WebUtils.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver,
                        externalLogger, externalProgressMonitor, externalDialogInterface);

                // success Logout if below exists
                successLogoutXpath = "//a[@id='ul-btn']";
            } catch (Exception e) {
                isSelfException = true;
                throw new Exception(e.getMessage());
            }

            try {
                // site after logout
                WebElement logoutConfirm = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath)));
                LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "Gefundene Logout-Bestätigung: " + logoutConfirm);
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
            } catch (TimeoutException | NoSuchElementException e) {
                // postLogoutPage was read before the wait, so this trace shows the page as the
                // error scan saw it, not as it was at the timeout.
                LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPage);
                isSelfException = true;
                throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
            } catch (Exception e) {
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
            }

            // Logout successful
            LogInfo.invoke(LogInfo, "[WebSync:PayPal] " + getLogMethod + "Logout bei der '" + "PayPal Pte. Ltd." + "' war erfolgreich");
        } catch (Exception e) {
            if (isSelfException) {
                throw new Exception(e.getMessage());
            } else {
                LogError.invoke(LogError, "[WebSync:PayPal] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(e));
                throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + e.getMessage());
            }
        }
    }
}
