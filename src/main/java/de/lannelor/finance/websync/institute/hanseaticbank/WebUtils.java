/*
 * Handles the bank's web pages in a Selenium session: it scans a page for error alerts and
 * maintenance notices, waits for approval in the banking app, and asks the user for an SMS TAN,
 * retrying on a wrong TAN. The logger, progress monitor and dialog arrive as Class objects, and
 * their methods are looked up by name and invoked reflectively. checkForBankingApp and
 * checkForMTAN each return false when their marker does not appear within a short wait, return
 * true once the step is done, and throw otherwise. Both call checkSeleniumResponseHasError, which
 * refills the shared static XPath arrays on every call before passing them to SeleniumUtils.
 */
package de.lannelor.finance.websync.institute.hanseaticbank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Klasse mit BankWeb-spezifischen Routinen
 */
@SuppressWarnings("Duplicates")
public class WebUtils {

    /**
     * Xpath String für Cookie Fenster
     */
    static String COOKIE_DETECT_PATH = "//*[@id='popin_tc_privacy']";

    /**
     * Xpath String für Cookie Accept
     */
    static String COOKIE_ACCEPT_PATH = "//button[@id='popin_tc_privacy_button']";

    /**
     * Catch-String für Wartebild
     */
    static String LOADER_CATCHSTRING = "DummyCatchString";

    /**
     * Ausschlüsse für Wartebild
     */
    static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";

    /**
     * Xpath String für Wartebild
     */
    static String LOADER_PATH = "//*[name()='svg' and contains(@id,'loader')]//ancestor::div[@class='overlay']";

    /**
     * Text des Wartebilds
     */
    static String LOADER_TEXT = "DummyLoaderText";

    /**
     * Array der XPATH Strings für die Fehlersuche
     */
    protected static String[] xpathSearchString = new String[2];

    /**
     * Array der XPATH Strings für die Ausschlüsse von der Fehlersuche
     */
    protected static String[] xpathSearchStringExclusion = new String[1];

    /**
     * Setze XPATH Strings für Fehlererkennung
     */
    protected static void setSerchStrings() {
        // The array has exactly two slots, so adding a third error pattern means enlarging
        // xpathSearchString as well, or this assignment style throws
        // ArrayIndexOutOfBoundsException.
        xpathSearchString[0] = "//div[@data-test-id='alert']";
        xpathSearchString[1] = "//strong[contains(.,'Wartungsarbeiten')]";
    }

    /**
     * Setze XPATH Strings für Fehlerauschluss
     */
    protected static void setSerchExclusionStrings() {
        // xpathSearchStringExclusion has one slot, and this single entry is the only exclusion
        // handed to SeleniumUtils.
        xpathSearchStringExclusion[0] = "DummyExclusion";
    }

    /**
     * Prüfe Seleniumresponse auf die definierten Fehlerstrings
     *
     * @param responsePageAsString   Seite die geprüft werden soll
     * @param seleniumWebDriver      Objekt des Drivers
     * @param externalLogger         Logger Instanz
     * @param externalProgressMonitor ProgressMonitor Instanz
     * @param externalDialogInterface DialogInterface Instanz
     * @throws Exception falls Fehler auftreten
     */
    public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver,
                                                     Class<?> externalLogger, Class<?> externalProgressMonitor,
                                                     Class<?> externalDialogInterface) throws Exception {
        // These institute constants are passed unchanged to SeleniumUtils.checkWebDriverResponse
        // together with the two XPath arrays.
        String logIdent = InstitutOptions.LOGIDENT;
        String longName = InstitutOptions.LONG_NAME;
        String logoPath = InstitutOptions.LOGO_PATH;

        try {
            // Both arrays are refilled here on every call, so they are always populated before
            // SeleniumUtils reads them, even on the first call.
            setSerchStrings();
            setSerchExclusionStrings();
            // Any exception raised here is replaced by a new plain Exception that carries only the
            // message, so callers lose the original type and stack trace; the callers below rely
            // on this and wrap again with message only.
            SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, logoPath,
                    xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor,
                    externalDialogInterface);
        } catch (Exception e) {
            // catch to shorten error message
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Prüfe auf Banking App Authentifizierung
     * <p>Wenn diese gefunden wird, wird gewartet bis die Banking App die Authentifizierung bestätigt hat</p>
     *
     * @param seleniumWebDriver      Objekt des Drivers
     * @param externalLogger         Logger Instanz
     * @param externalProgressMonitor Progressmonitor Instanz
     * @param externalDialogInterface Dialog Instanz
     * @return boolean, ob die BankingApp-Auth gefunden und abgeschlossen wurde
     * @throws Exception falls die App-Auth abgebrochen wird, zu lange dauert oder ein Fehler auftritt
     */
    static boolean checkForBankingApp(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor,
                                      Class<?> externalDialogInterface) throws Exception {

        // get methods from class used in reflection here
        Method LogInfo = externalLogger.getMethod("info", String.class);
        // Invoking with the Method object as target only works for static methods, because Java
        // ignores the target there, so the logger class must offer static info(String) and
        // debug(String).
        Method LogDebug = externalLogger.getMethod("debug", String.class);

        // Same rule as the logger: the progress monitor class needs a static log(String).
        Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);

        // This 2-second wait is used only for the first detection of the app prompt; a timeout
        // there means no app approval is requested and the method returns false.
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2));

        String getLogMethod = "[waitBankingApp] ";
        String tanArt = "BankingApp";

        // xPaths
        String detectAppAuthPath = "//p[contains(.,'Auftrags in der App Hanseatic Bank Secure')]";
        String detectVerifiPath = "//div[contains(.,'Der Vorgang wird nun validiert')]";
        String detectAbortPath = "//p[contains(.,'Der Vorgang wurde abgebrochen')]";

        // Marks exceptions raised deliberately by this method, so the outer catch rethrows them
        // with their message alone instead of wrapping them in a stack-trace report.
        boolean isSelfException = false;

        try {
            LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "Prüfen auf " +
                    tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
            try {
                // The loader overlay must be gone before the prompt is searched for, otherwise the
                // 2-second presence wait could expire while the page is still loading.
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectAppAuthPath)));

                LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "Warte auf Banking-App Freigabe ...");
                MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");

                // rounds counts loop passes for the timeout below; the first pass starts after a
                // fixed 3-second pause.
                int rounds = 0;
                Thread.sleep(3000L);
                boolean showWaiting = true;
                boolean validating = false;
                while (true) {

                    WebElement waiterCheckElement = null;

                    // Each pass probes three markers independently: the prompt text, the
                    // validation text and the abort text. findElement throws
                    // NoSuchElementException for a missing marker, which here sets the matching
                    // flag to false.
                    try {
                        waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAppAuthPath));
                        showWaiting = true;
                    } catch (NoSuchElementException noMoreWaiting) {
                        showWaiting = false;
                    }

                    try {
                        waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectVerifiPath));
                        validating = true;
                    } catch (NoSuchElementException noMoreValidating) {
                        validating = false;
                    }

                    // Finding the abort text throws a plain Exception that the
                    // NoSuchElementException catch does not take, so it reaches the outer catch,
                    // which rethrows it with its message only because isSelfException is set.
                    try {
                        waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAbortPath));
                        isSelfException = true;
                        throw new Exception("Banking-App Authentifizierung: Der Vorgang wurde abgebrochen");
                    } catch (NoSuchElementException noAbort) {
                        // While the prompt is still shown, the pass sleeps 3 seconds; while
                        // validating, it waits for the loader overlay instead of sleeping; with
                        // neither marker present it does nothing and falls through to the success
                        // test.
                        if (showWaiting) {
                            LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod +
                                    "Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
                            Thread.sleep(3000L);
                        } else {
                            if (validating) {
                                LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod +
                                        "Validierung des Vorgang im gange ...");
                                MonitorLog.invoke(MonitorLog, "Validierung des Vorgang im gange ...");
                                SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT,
                                        true, externalLogger);
                            } else {
                                //noinspection UnusedAssignment
                                showWaiting = false;
                                //noinspection UnusedAssignment
                                validating = false;
                            }
                        }

                        rounds++;
                        // Worked limit: 3 s initial pause plus 39 passes of 3 s sleep gives about
                        // 120 s while the prompt stays visible. The limit is tested before the
                        // success test, so the 39th pass throws even if both markers have just
                        // vanished.
                        if (rounds >= 39) {
                            // ca. 3 Sekunden pro Runde -> max. 2 Minuten
                            isSelfException = true;
                            throw new Exception("Banking-App Authentifizierung auch nach 120 Sekunden nicht " +
                                    "abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
                        }

                        // check for alerts
                        try {
                            // Each pass also checks the live page for alert or maintenance markers
                            // and ends the wait with that message.
                            checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver,
                                    externalLogger, externalProgressMonitor, externalDialogInterface);
                        } catch (Exception ae) {
                            // catch to shorten error message
                            isSelfException = true;
                            throw new Exception(ae.getMessage());
                        }

                        // Approval counts as done only when neither the prompt nor the validation
                        // text is present on this pass.
                        if (!showWaiting && !validating) {
                            // bestätigt
                            return true;
                        } // else nochmal waiten (next round)
                    }
                } // ende while

            } catch (org.openqa.selenium.TimeoutException noAuth) {
                // Reached when the initial presence wait for the app prompt expires; the login
                // flow then goes on with other checks.
                LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + tanArt + "' wird NICHT (direkt) " +
                        "abgefragt oder hat sich geändert? mache weiter ...");
                return false;
            }

        } catch (Exception e) {
            // Exceptions raised on purpose above already hold a user-facing message, so only that
            // message is passed on.
            if (isSelfException) {
                throw new Exception(e.getMessage());
            } else {
                isSelfException = true;
                // Any other failure, such as a reflection error or an unexpected WebDriver
                // exception, is wrapped with its full stack trace in the message.
                throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Wenn Notwendig um MTAN Code bitten
     *
     * @param seleniumWebDriver      Objekt des Drivers
     * @param externalLogger         Logger Instanz
     * @param externalProgressMonitor Progressmonitor Instanz
     * @param externalDialogInterface Dialog Instanz
     * @return boolean, ob die mTAN-Abfrage gefunden und bearbeitet wurde
     * @throws Exception falls die TAN-Eingabe abgebrochen wird oder ein Fehler auftritt
     */
    static boolean checkForMTAN(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor,
                                Class<?> externalDialogInterface) throws Exception {

        // getmethods from class:
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);

        // DialogWarn takes a message and the logo path; DialogAskTan takes the TAN kind, the
        // prompt text and the logo path and returns the entered TAN as a String.
        Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
        Method DialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);

        // Only a 1-second wait: if the smsTAN label is absent by then, a TimeoutException ends the
        // method with false.
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));

        String getLogMethod = "[checkForMTAN] ";
        String tanArt = "mobileTAN";

        // xPaths
        String detectTANformPath = "//label[contains(.,'smsTAN')]";
        String secTextPath = "//p[contains(.,'hinterlegte Mobilnummer')]";
        // data-test-id attributes locate the SMS input field and the continue button.
        String tanInputPath = "//input[@data-test-id='input-sms']";
        String submitTanPath = "//button[@data-test-id='continue']";

        boolean isSelfException = false;

        String secText;
        WebElement tanForm;

        try {
            LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "Prüfen auf " + tanArt +
                    "-Verfahren der Zwei-Faktor-Authentifizierung ...");
            try {
                // if tan selection form exists click on tan (smsTAN) directly
                wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
                // The smsTAN label is looked up again after the wait and then clicked below to
                // select SMS TAN as the method.
                tanForm = seleniumWebDriver.findElement(By.xpath(detectTANformPath));
                LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "tanForm: " + tanForm);

                LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + tanArt + " ist als Verfahren " +
                        "gesetzt ... Beginne Abfrage ...");

                // goto tan entering
                try {
                    // Failures of the click, including loader handling done in SeleniumUtils, are
                    // turned into a self-raised WebDriver error carrying the stack trace.
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
                            "tanForm", detectTANformPath,
                            LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT,
                            true, externalLogger);
                } catch (Exception error) {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                }

                // The page is checked for alerts after choosing SMS TAN and before the prompt text
                // is read.
                String pageAfterLoginResponse = seleniumWebDriver.getPageSource();

                // check for alerts
                try {
                    checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger,
                            externalProgressMonitor, externalDialogInterface);
                } catch (Exception ae) {
                    // catch to shorten error message
                    isSelfException = true;
                    throw new Exception(ae.getMessage());
                }

                // get tanText
                secText = seleniumWebDriver.findElement(By.xpath("(" + secTextPath + ")")).getText()
                        .trim().replace(" Bitte geben Sie Ihre Tan innerhalb des angezeigten Zeitlimits ein.", "");
                // secText keeps the phone-number hint with the trailing time-limit sentence
                // removed; it is the prompt shown in every TAN dialog of the retry loop.
                LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "secText: " + secText);

                // do with loop... because user will get error if entered wrong tan, so restart this mtan entering part
                boolean retryInput = false;
                // Each pass asks for a TAN, types it and submits it; the loop repeats only when
                // the page reports a wrong TAN, and it does not click the method label again.
                do {
                    // get user tan input
                    String userTanInput = null;
                    try {
                        // The dialog's own exceptions arrive wrapped in InvocationTargetException,
                        // so the cause is inspected below.
                        userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText,
                                InstitutOptions.LOGO_PATH);
                    } catch (InvocationTargetException errorPass) {
                        isSelfException = true;
                        // Cancellation is recognised by the cause's text containing
                        // OperationCanceledException and is reported without an error log entry;
                        // any other cause is logged with its stack trace and rethrown.
                        if (!StringCharUtils.isNullOrEmptyOrNothing(errorPass.getCause().toString()) &&
                                errorPass.getCause().toString().contains("OperationCanceledException")) {
                            // user termination is normal, do not call LogError here
                            throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer " +
                                    "(OperationCanceledException)");
                        } else {
                            LogError.invoke(LogError, InstitutOptions.LOGIDENT + getLogMethod + "TANAuthDialog fehlerhaft:\n" +
                                    ExceptionUtils.getStackTrace(errorPass));
                            throw new Exception("TANAuthDialog fehlerhaft: " + errorPass.getMessage());
                        }
                    }

                    // The field is emptied three ways before typing: clear(), then a click with
                    // CLEAR, END and six BACK_SPACE keys. On a retry the new TAN is therefore not
                    // appended to up to six characters left from the previous attempt.
                    WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
                    LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "tanInput: " + tanInput);
                    JavascriptExecutor jse = ((JavascriptExecutor)seleniumWebDriver);
                    // Scrolling the input into view before clicking keeps the click on the field
                    // itself.
                    jse.executeScript("arguments[0].scrollIntoView(true);",tanInput);
                    tanInput.click();
                    tanInput.clear();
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
                    tanInput.sendKeys(userTanInput);

                    // ready tansubmit and get new html for next while loop
                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                    try {
                        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
                                "submitTan", submitTanPath,
                                LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT,
                                true, externalLogger);
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                    }

                    // The source is captured right after submitting and is used for the alert
                    // check when no wrong-TAN text is found.
                    String pageAfterTanResponse = seleniumWebDriver.getPageSource();

                    // Is tan error
                    try {
                        // A visible wrong-TAN message shows a warning dialog and sets retryInput,
                        // sending the loop back to the TAN dialog; its absence raises
                        // NoSuchElementException and ends the loop.
                        WebElement checkWrongTAN = seleniumWebDriver
                                .findElement(By.xpath("//*[contains(.,'Ihre smsTAN ist falsch')]"));
                        LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "checkWrongTAN: " +
                                checkWrongTAN);
                        DialogWarn.invoke(DialogWarn, "Fehlermeldung der Hanseatic Bank:\n\n\n" +
                                "Die eingegebene " + tanArt + " ist falsch.", InstitutOptions.LOGO_PATH);
                        retryInput = true;
                    } catch (org.openqa.selenium.TimeoutException | NoSuchElementException noTanAuth) {
                        retryInput = false;
                    }

                    // The alert check runs only after an accepted TAN, because the wrong-TAN page
                    // would itself contain the alert element and abort the retry.
                    if (!retryInput) {
                        // check for alerts
                        try {
                            checkSeleniumResponseHasError(pageAfterTanResponse, seleniumWebDriver,
                                    externalLogger, externalProgressMonitor, externalDialogInterface);
                        } catch (Exception ae) {
                            // catch to shorten error message
                            isSelfException = true;
                            throw new Exception(ae.getMessage());
                        }
                    }

                } while (retryInput);

                // true tells the caller that an SMS TAN was requested and accepted.
                return true;

            } catch (org.openqa.selenium.TimeoutException noTANauth) {
                // Only the initial 1-second wait for the smsTAN label leads here, so login goes on
                // without a TAN step.
                LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "Sicherheitsverfahren '" + tanArt
                        + "' wird NICHT (direkt) abgefragt oder wurde umgebaut? mache weiter ...");
                return false;
            }

        } catch (Exception e) {
            // Self-raised errors such as a user cancel, a dialog failure or a page alert pass on
            // with their message alone so that the whole process stops at once.
            if (isSelfException) {
                // Prüfe auf eigene Errors und breche Gesamtprozess sofort ab
                throw new Exception(e.getMessage());
            } else {
                // Unexpected failures are prefixed with the TAN kind and carry the full stack
                // trace.
                throw new Exception(tanArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(e));
            }
        }

    }

}
