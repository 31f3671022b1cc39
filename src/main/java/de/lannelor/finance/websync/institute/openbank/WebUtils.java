/*
 * Automates a browser two-factor step through Selenium. checkForBankingApp waits for an in-app
 * approval by polling page elements, and checkForMTAN asks the user for a code through a dialog,
 * types it in, submits it and repeats while a wrong-code marker shows. Logger, progress monitor
 * and dialog arrive as Class objects, and their methods are found by name with getMethod and
 * called by reflection. After each page change both methods call checkSeleniumResponseHasError,
 * which fills the static XPath arrays and passes them to SeleniumUtils.checkWebDriverResponse.
 * Each method returns false when its prompt is not found within its short wait and true once its
 * step is done.
 */
package de.lannelor.finance.websync.institute.openbank;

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

/**
 * Holds only static members; the two XPath arrays are shared mutable state that is rewritten on
 * every error check.
 */
public class WebUtils {

    static String COOKIE_DETECT_PATH = "//div[contains(@class,'cookie-modal')]";
    /**
     * The accept-button path is nested under the modal path, so it matches only a button inside
     * that modal.
     */
    static String COOKIE_ACCEPT_PATH =  COOKIE_DETECT_PATH + "//button[contains(@class,'accept-button')]";

    static String LOADER_CATCHSTRING = "DummyCatchString";
    static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
    /**
     * Matches the overlay div that is an ancestor of an svg whose id contains 'loader';
     * name()='svg' matches the element by name rather than through a plain svg step.
     */
    static String LOADER_PATH = "//*[name()='svg' and contains(@id,'loader')]//ancestor::div[@class='overlay']";
    static String LOADER_TEXT = "DummyLoaderText";

    /**
     * Sized for exactly the four entries set in setSerchStrings, so adding a pattern means growing
     * this array as well.
     */
    protected static String[] xpathSearchString = new String[4];
    protected static String[] xpathSearchStringExclusion = new String[1];
    /**
     * Writes the same four patterns on every call: a login error span, an input or select marked
     * with an error class, a strong element containing a fixed word, and a fail-error box.
     */
    protected static void setSerchStrings() {
        xpathSearchString[0] = "//span[@class='ok-login-error__content']";
        xpathSearchString[1] = "//div[contains(@class,'ok-input--error') or contains(@class,'ok-select--error')]";
        xpathSearchString[2] = "//strong[contains(.,'Wartungsarbeiten')]";
        xpathSearchString[3] = "//div[contains(@id,'fail-error-box')]";
    }
    protected static void setSerchExclusionStrings() {
        xpathSearchStringExclusion[0] = "DummyExclusion";
    }
    /**
     * Delegates the page error check and rethrows any failure as a plain Exception carrying only
     * the message, so the original type and stack trace do not reach the caller.
     */
    public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
        String logIdent = "[WebSync:Openbank] ";
        String longName = "Open Bank, S.A.";

        try {
            // The arrays must be filled before the delegate reads them; because they are static,
            // every caller shares them, and each call writes identical values.
            setSerchStrings();
            setSerchExclusionStrings();
            SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver,
                    logIdent, longName, "institutlogo-openbank.png",
                    xpathSearchString, xpathSearchStringExclusion, 
                    externalLogger, externalProgressMonitor, externalDialogInterface);
        } catch (Exception error) {
            throw new Exception(error.getMessage());
        }
    }

    static boolean checkForBankingApp(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
        Method LogInfo = externalLogger.getMethod("info", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
        // This 2-second wait is used only for the first detection of the approval prompt; the
        // polling loop below uses findElement directly.
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2));
        String getLogMethod = "[waitBankingApp] ";
        String tanArt = "BankingApp";
        String detectAppAuthPath = "//p[contains(.,'Auftrags in der App Hanseatic Bank Secure')]";
        String detectVerifiPath = "//div[contains(.,'Der Vorgang wird nun validiert')]";
        String detectAbortPath = "//p[contains(.,'Der Vorgang wurde abgebrochen')]";
        // Marks exceptions this method raised itself: the outer catch passes their messages
        // through unchanged, and it wraps any other failure with a full stack trace.
        boolean isSelfException = false;  
        try {
            LogDebug.invoke(LogDebug, "[WebSync:Openbank] " +  getLogMethod + "Pr\u00fcfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");

            try {
                // Handles the loading overlay before the presence check, so the 2-second window
                // starts only after this call returns.
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectAppAuthPath)));
                LogInfo.invoke(LogInfo, "[WebSync:Openbank] " +  getLogMethod + "Warte auf Banking-App Freigabe ...");
                MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");
                int rounds = 0;
                // An initial 3-second pause gives the app prompt time to settle before polling
                // begins.
                Thread.sleep(3000);
                boolean showWaiting = true;
                boolean validating = false;
                // poll the page until neither the approval prompt nor the validation notice is shown
                do {
                    // Only whether findElement throws matters; the element that is found is never
                    // used.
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
                        // The thrown exception is not a NoSuchElementException, so it escapes the
                        // catch below and the outer catch rethrows its message unchanged.
                        throw new Exception("Banking-App Authentifizierung: Der Vorgang wurde abgebrochen");
                    } catch (NoSuchElementException e) {
                        // While the prompt shows, each pass sleeps 3 s; during validation it waits
                        // on the loader instead, with no sleep.
                        if (showWaiting) {
                            LogInfo.invoke(LogInfo, "[WebSync:Openbank] " +  getLogMethod + "Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
                            Thread.sleep(3000);
                        } else {
                            if (validating) {
                                LogInfo.invoke(LogInfo, "[WebSync:Openbank] " +  getLogMethod + "Validierung des Vorgang im gange ...");
                                MonitorLog.invoke(MonitorLog,  "Validierung des Vorgang im gange ...");
                                SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                            } else {
                                showWaiting = false;
                                validating = false;
                            }
                        }
                    }
                    // Passes 1 to 38 run the page check; pass 39 throws. If the prompt stays
                    // visible, that is about 3 + 38 × 3 = 117 s of sleeping before the timeout.
                    rounds += 1;
                    if (rounds < 39) {
                        try {
                            String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
                            // The page is checked on every pass, so an error page ends the wait at
                            // once instead of after the timeout.
                            checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
                        } catch (Exception error) {
                            isSelfException = true;
                            throw new Exception (error.getMessage());
                        }
                        // The exit test comes after the error check, so an error page on the final
                        // pass still raises an exception.
                        if (!showWaiting && !validating) {
                            break;
                        }
                    } else {
                        isSelfException = true;
                        throw new Exception ("Banking-App Authentifizierung auch nach 120 Sekunden nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
                    }
                } while (true);
                return true;
            } catch (TimeoutException noAuth) {
                LogDebug.invoke(LogDebug, "[WebSync:Openbank] " +  getLogMethod +  
                    tanArt + "' wird NICHT (direkt) abgefragt oder " + "hat sich ge\u00e4ndert? mache weiter ...");
                return false;
            }
        } catch (Exception error) {
            // Own exceptions keep their message; anything else gets a prefix and a stack trace.
            if (isSelfException) {
                throw new Exception ( error.getMessage());
            } else {
                isSelfException = true;
                throw new Exception ( "Warten auf Banking-App Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));
            }
        }
    }

    /**
     * Returns false when the code form does not appear within 1 second. Otherwise it asks for the
     * code, submits it and loops while the field-error marker is found, then returns true. It
     * throws on user cancel, dialog failure, click failure or a page error.
     */
    static boolean checkForMTAN(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
        Method DialogAskTan = externalDialogInterface.getMethod("askSecCode", String.class, String.class, Integer.class, Integer.class, String.class);
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
        String getLogMethod = "[checkForMTAN] ";
        String authArt = "AppCode";
        String detectTANformPath = "//section[@class='signature-pattern']";
        String secTextPath = detectTANformPath + "//div[contains(@class,'subtitle')]";
        String tanInputPath = "//input[@id='inp_informationCode']";
        // The [last()] index selects the final primary button in document order.
        String submitTanPath = "(//button[contains(@class,'buttons-base--primary')])[last()]";
        String checkWrongTanPath = "//div[contains(@class,'ok-input--error')]";
        boolean isSelfException = false;  

        try {
            LogDebug.invoke(LogDebug, "[WebSync:Openbank] " +  getLogMethod + "Pr\u00fcfen auf " + authArt +
                "-Verfahren der Zwei-Faktor-Authentifizierung ...");
            try {
                // A timeout here skips the inner steps and reaches the catch that returns false.
                wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
                WebElement tanForm = seleniumWebDriver.findElement(By.xpath(detectTANformPath));
                LogDebug.invoke(LogDebug, "[WebSync:Openbank] " +  getLogMethod +  "tanForm: " + tanForm);
                LogDebug.invoke(LogDebug, "[WebSync:Openbank] " +  getLogMethod +  authArt +
                    " ist als Verfahren gesetzt ... Beginne Abfrage ..."
                );
                try {
                    // Clicks the form section; any failure is rethrown with its stack trace and
                    // marked as this method's own.
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "tanForm", detectTANformPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                } catch (Exception error) {
                    isSelfException = true;
                    throw new Exception ("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                }
                String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
                try {
                    checkSeleniumResponseHasError (pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
                } catch (Exception error) {
                    isSelfException = true;
                    throw new Exception (error.getMessage());
                }
                // Trims the subtitle and removes a fixed instruction sentence; for example, a
                // subtitle of "X Bitte geben Sie Ihre Tan innerhalb des angezeigten Zeitlimits
                // ein." shows only "X" in the dialog.
                String secText = seleniumWebDriver.findElement(By.xpath("(" + secTextPath + ")")).getText().trim().replace(" Bitte geben Sie Ihre Tan innerhalb des angezeigten Zeitlimits ein.", "");
                LogDebug.invoke(LogDebug, "[WebSync:Openbank] " +  getLogMethod +  "secText: " + secText);
                // The loop has no retry limit; it asks again for as long as the wrong-code marker
                // is found after a submit.
                boolean retryInput = false;
                do {
                    String userTanInput = null;
                    WebElement tanInput = null;
                    try {
                        userTanInput = (String) DialogAskTan.invoke(
                            DialogAskTan, authArt, secText, 4, 4, "institutlogo-openbank.png"
                        );
                    } catch (InvocationTargetException error) {
                        isSelfException = true;
                        // A cancel is recognised by the class name in the cause's text; any other
                        // dialog failure is logged and rethrown with its message.
                        if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
                            throw new Exception ("Abbruch der " + authArt + "-Eingabe durch Benutzer (OperationCanceledException)");
                        }
                        LogError.invoke(LogError, "[WebSync:Openbank] " +   getLogMethod +   "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
                        throw new Exception  ("TANAuthDialog fehlerhaft: " + error.getMessage());
                    }
                    tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
                    LogDebug.invoke(LogDebug, "[WebSync:Openbank] " +  getLogMethod +  "tanInput: " + tanInput);
                    // The field is emptied three ways: click, clear(), then CLEAR, END and six
                    // BACK_SPACE keys, which remove up to six characters left before the end.
                    tanInput.click();
                    tanInput.clear();
                    new Actions(seleniumWebDriver).click(tanInput)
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
                    // Lets page scripts finish after typing, before the submit click.
                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                    try {
                        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTan", submitTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception ("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                    }
                    // Page source is taken right after the submit and is used for the error check
                    // only when no retry follows.
                    String pageAfterTanResponse = seleniumWebDriver.getPageSource();
                    try {
                        // If the error-class element is found, the code counts as wrong: a warning
                        // is shown and the loop asks again; if it is missing, the loop ends.
                        WebElement checkWrongTAN = seleniumWebDriver.findElement(By.xpath(checkWrongTanPath));
                        LogDebug.invoke(LogDebug, "[WebSync:Openbank] " +  getLogMethod +  "checkWrongTAN: " + checkWrongTAN);
                        DialogWarn.invoke(DialogWarn, "Fehlermeldung der Open Bank, S.A.:\n\n\n" + "Die eingegebene " + authArt + " ist falsch.", "institutlogo-openbank.png");
                        retryInput = true;
                    } catch (TimeoutException | NoSuchElementException e) {
                        retryInput = false;
                    }
                    // The field-error class matched above is also among the patterns passed to the
                    // page error check, so that check runs only when no wrong-code retry is
                    // pending.
                    if (!retryInput) {
                        try {
                            checkSeleniumResponseHasError (pageAfterTanResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
                        } catch (Exception error) {
                            isSelfException = true;
                            throw new Exception (error.getMessage());
                        }
                    }
                } while (retryInput);
                return true;
            } catch (TimeoutException noTANauth) {
                LogDebug.invoke(LogDebug, "[WebSync:Openbank] " +   getLogMethod +   "Sicherheitsverfahren '" + authArt + "' wird NICHT (direkt) abgefragt oder " + "wurde umgebaut? mache weiter ..." );
                return false;
            }
        } catch (Exception error) {
            // Unexpected failures get the method label as a prefix and a full stack trace; this
            // method's own exceptions keep their message.
            if (isSelfException) {
                throw new Exception ( error.getMessage());
            } else {
                throw new Exception ( authArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(error));
            }
        }
    }
}
