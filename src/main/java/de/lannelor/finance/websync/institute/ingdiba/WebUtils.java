/*
 * Runs the ING login's two-factor steps in a Selenium-driven browser: waiting for approval in the
 * banking app, and prompting for and submitting an SMS TAN. Each check method first waits briefly
 * for the page element that marks its method. It returns false if that element does not appear,
 * true once the step finishes, and throws an Exception otherwise. Logging, progress output and
 * user dialogs are reached by reflection on the passed Class objects. Page error checks fill the
 * shared static XPath arrays and then hand off to SeleniumUtils.
 */
package de.lannelor.finance.websync.institute.ingdiba;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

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
 * WebSync - Utility class "WebUtils".<br>
 * Utility class for shared functions.
 * 
 */
public class WebUtils {
    /**
     * Package-private static strings passed as arguments to SeleniumUtils; LOADER_PATH and
     * LOADER_TEXT identify the overlay that waitForPageLoading and clickElementHandleErrors wait
     * on.
     */
    static String COOKIE_DETECT_PATH = "[id^='overlay-content'],[id^='dialogContent'],[data-tag-name='ing-cc-button']";
    static String COOKIE_ACCEPT_PATH = "*";
    static String LOADER_CATCHSTRING = "DummyLoaderCatchString";
    static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
    static String LOADER_PATH = "//div[contains(@class,'global-overlays') and contains(@class,'animation-out')]";
    static String LOADER_TEXT = "Bitte warten...";
    
    /**
     * Fixed-size, mutable static arrays shared by every caller; their sizes must match the number
     * of slots the two setters below write.
     */
    protected static String[] xpathSearchString = new String[2];
    protected static String[] xpathSearchStringExclusion = new String[1];
    /**
     * Overwrites every slot on each call, so repeated calls leave the same content.
     */
    protected static void setSerchStrings() {
        xpathSearchString[0] = "//div[contains(@class,'ERROR')]";
        xpathSearchString[1] = "//small[contains(@class,'error')]";
    }
    /**
     * Fills the single exclusion slot passed along with the error XPaths.
     */
    protected static void setSerchExclusionStrings() {
        xpathSearchStringExclusion[0] = "Dummy";
    }

/**
 * Checks the given page for error messages of the institute.
 * 
 * @throws Exception on error
 */
    @SuppressWarnings("unused")
    public static void checkSeleniumResponseHasError(String pageSource, WebDriver webDriver, Class<?> externalLogger, 
            Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
        // Log prefix and institute name passed to SeleniumUtils together with the logo file name.
        String webSyncLoggerName = "[WebSync:ING] ";
        String agencyLongName = "ING-DiBa AG";
        
        try {
            // Both arrays are refilled before every check, so SeleniumUtils always gets populated
            // arrays regardless of call order.
            setSerchStrings();
            setSerchExclusionStrings();
            // Just call the SeleniumUtils for the check
            SeleniumUtils.checkWebDriverResponse(pageSource, webDriver, webSyncLoggerName, agencyLongName, 
                    "institutlogo-ingdibasepa.png", 
                    xpathSearchString, xpathSearchStringExclusion, 
                    externalLogger, externalProgressMonitor, externalDialogInterface);
        } catch(Exception error) {
            // Rethrows with the message only, so callers get a plain Exception without the
            // original type or stack trace.
            throw new Exception(error.getMessage());
        }
    } // checkSeleniumResponseHasError

/**
 * Waits for the approval in the banking app, if that method is requested.
 * 
 * @return true if the banking app method was requested and completed, false if it was not requested
 * @throws Exception on error
 */
    @SuppressWarnings("unused")
    static boolean checkForBankingApp(WebDriver webDriver, Class<?> externalLogger, Class<?> externalProgressMonitor,
                                      Class<?> externalDialogInterface) throws Exception {
        // These lookups run outside the try, so a class lacking a public one-String info, debug or
        // log method makes NoSuchMethodException propagate unwrapped.
        Method loggerInfo = externalLogger.getMethod("info", String.class);
        Method loggerDebug = externalLogger.getMethod("debug", String.class);
        Method progressMonitorLog = externalProgressMonitor.getMethod("log", String.class);
        // This 2-second wait decides whether the banking-app step is present; a timeout on the
        // detection XPath leads to the false return.
        WebDriverWait wait = new WebDriverWait(webDriver, Duration.ofSeconds(2));
        String webSyncLoggerName = "[WebSync:ING] ";
        String getLogMethod = "[waitBankingApp] ";
        String tanArt = "BankingApp";
        // Matches either the device-selection text or the app-login text.
        String detectAppAuthPath = "//*[contains(.,'Bitte w\u00e4hlen Sie Ihr Ger\u00e4t') or contains(.,'Ihren Log-in mit der App Banking')]";
        String detectVerifiPath = "//div[contains(.,'Der Vorgang wird nun validiert')]";
        String detectAbortPath = "//p[contains(.,'Der Vorgang wurde abgebrochen')]";
        // Marks exceptions this method throws on purpose, so the outer catch passes their message
        // through instead of wrapping it with a stack trace.
        boolean isSelfException = false;
        
        try {
            // The Method object itself is passed as receiver; this only works because invoke
            // ignores the receiver for static methods, so the logger methods must be static.
            loggerDebug.invoke(loggerDebug, webSyncLoggerName + getLogMethod + "Pr\u00fcfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
            try {
                SeleniumUtils.waitForPageLoading(webDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                // If neither text appears within 2 seconds, TimeoutException jumps to the inner
                // catch and the method returns false.
                wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectAppAuthPath)));
                try {
                    // Device selection: choose the first device ONLY if none is already preselected
                    webDriver.findElement(By.xpath("//*[contains(.,'Bitte w\u00e4hlen Sie Ihr Ger\u00e4t')]"));
                    loggerInfo.invoke(loggerInfo, webSyncLoggerName + getLogMethod + "Mit dem vor-selektiertem Ger\u00e4t weiter machen...");
                    List<WebElement> allRadioButtons = webDriver.findElements(By.xpath("//input[@type='radio']"));
                    boolean isAnyOfThemSelected = false;
                    // The counter is 1-based only for the log label; elements are read at i-1.
                    for (int i = 1; i <= allRadioButtons.size(); i++) {
                        loggerDebug.invoke(loggerDebug, webSyncLoggerName + getLogMethod + tanArt + "Device #" + i + ": isEnabled: " + allRadioButtons.get(i-1).isEnabled() + " | isSelected: " + allRadioButtons.get(i-1).isSelected()); // DEBUG
                        if (allRadioButtons.get(i-1).isSelected()) {
                            isAnyOfThemSelected = true;
                        }
                    }
                    // Clicks the first radio input only when none is selected, keeping a
                    // preselected device. With no radio inputs, get(0) throws
                    // IndexOutOfBoundsException, which the outer catch wraps.
                    if (!isAnyOfThemSelected) {
                        WebElement firstRadioButton = webDriver.findElements(By.xpath("//input[@type='radio']")).get(0);
                        firstRadioButton.click();
                    }
                    try {
                        // Confirms the device choice; any failure becomes a self-thrown
                        // "WebDriver-Fehler" exception with the stack trace.
                        SeleniumUtils.clickElementHandleErrors(webDriver, "submitContinue", "//button[contains(@name,'next')]", 
                                LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                    } catch(Exception error) {
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: "  + ExceptionUtils.getStackTrace(error));
                    }
                } catch(NoSuchElementException noDevices) {
                    // No device selection shown
                }
                
                // Prepare
                loggerInfo.invoke(loggerInfo, webSyncLoggerName + getLogMethod + "Warte auf Banking-App Freigabe ..."); // <-- !!! INFO !!!
                progressMonitorLog.invoke(progressMonitorLog, "Warte auf Banking-App Freigabe ..."); 
                // Counts polling rounds for the time limit below.
                int i = 0;
                Thread.sleep(3000L); // Allow 3 seconds to initialise view
                boolean doWaitMore = true;
                boolean isInValidation = false;
                // Each round looks for three markers: the auth text (keep waiting), the validation
                // text (wait for the loader), and the abort text (fail). It ends once neither of
                // the first two is present and the page error check passes.
                while (true) {
                    WebElement tmpElement = null;
                    try {
                        tmpElement = webDriver.findElement(By.xpath(detectAppAuthPath));
                        doWaitMore = true;
                    } catch(NoSuchElementException noMoreWaiting) {
                        doWaitMore = false;
                    }
                    try {
                        tmpElement = webDriver.findElement(By.xpath(detectVerifiPath));
                        isInValidation = true;
                    } catch(NoSuchElementException nothingToValiderate) {
                        isInValidation = false;
                    }
                    // Abort message shown by the page
                    try {
                        tmpElement = webDriver.findElement(By.xpath(detectAbortPath));
                        isSelfException = true;
                        throw new Exception("Banking-App Authentifizierung: Der Vorgang wurde abgebrochen");
                    } catch(NoSuchElementException noProblemsDetected) {
                        if (doWaitMore) {
                            loggerInfo.invoke(loggerInfo, webSyncLoggerName + getLogMethod + "Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
                            Thread.sleep(3000L);
                        } else {
                            // Once the auth text is gone but validation is shown, the round waits
                            // for the loading overlay instead of sleeping.
                            if (isInValidation) {
                                loggerInfo.invoke(loggerInfo, webSyncLoggerName + getLogMethod + "Validierung des Vorgang im gange ...");
                                progressMonitorLog.invoke(progressMonitorLog, "Validierung des Vorgang im gange ...");
                                SeleniumUtils.waitForPageLoading(webDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                            } else {
                                // Both flags are already false here and stay so, which makes the
                                // check below end the loop.
                                doWaitMore = false;
                                isInValidation = false;
                            }
                        }
                        i++;
                        // While the auth text stays visible, each round sleeps 3 s. Round 79
                        // sleeps, then i reaches 79 and this throws, giving 3 s initial plus 79 ×
                        // 3 s = 240 s, the four minutes in the message.
                        if (i >= 79) {
                            isSelfException = true;
                            throw new Exception("Banking-App Authentifizierung auch nach 4 Minuten nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
                        }
                        try {
                            // Runs the institute error check on the current page every round, so a
                            // page error ends the wait.
                            WebUtils.checkSeleniumResponseHasError(webDriver.getPageSource(), webDriver, 
                                    externalLogger, externalProgressMonitor, externalDialogInterface);
                        } catch(Exception error) {
                            isSelfException = true;
                            throw new Exception(error.getMessage());
                        }
                        // Keeps polling while the page still shows either the auth text or the
                        // validation text.
                        if ((doWaitMore) || (isInValidation)) {
                            // Nothing to do, already logged above
                        } else {
                            break;
                        }
                    }
                }
                // Reached only after the loop breaks, meaning the app step was seen and completed.
                return true;
            } catch(TimeoutException noAuth) {
                // Logs that the banking-app step is not requested and lets the caller try other
                // methods.
                loggerDebug.invoke(loggerDebug, webSyncLoggerName + getLogMethod + tanArt + "' wird NICHT (direkt) abgefragt oder hat sich ge\u00e4ndert? mache weiter ...");
                return false;
            }
        } catch(Exception error) {
            // Self-thrown exceptions keep their message; anything else, such as reflection,
            // Selenium or interrupt failures, is wrapped with a prefix and full stack trace.
            if (isSelfException) {
                throw new Exception(error.getMessage());
            } else {
                isSelfException = true;
                throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));
            }
        }
    } // checkForBankingApp
    
/**
 * Asks the user for the mobileTAN and submits it, if that method is requested.
 * 
 * @return true if the mobileTAN method was requested and completed, false if it was not requested
 * @throws Exception on error
 */
    @SuppressWarnings("unused")
    static boolean checkForMTAN(WebDriver webDriver, Class<?> externalLogger, Class<?> externalProgressMonitor,
                                Class<?> externalDialogInterface) throws Exception {
        // askTAN must take three Strings and return a String, because its result is cast to String
        // below.
        Method loggerError = externalLogger.getMethod("error", String.class);
        Method loggerDebug = externalLogger.getMethod("debug", String.class);
        Method dialogInterfaceWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
        Method dialogInterfaceAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);
        // Only 1 second is allowed for the SMS TAN legend to appear before the method returns
        // false.
        WebDriverWait wait = new WebDriverWait(webDriver, Duration.ofSeconds(1));
        String webSyncLoggerName = "[WebSync:ING] ";
        String getLogMethod = "[checkForMTAN] ";
        String tanArt = "mobileTAN";
        String detectTANformPath = "//legend[contains(.,'smsTAN')]";
        String secTextPath = "//p[contains(.,'hinterlegte Mobilnummer')]";
        String tanInputPath = "//input[@data-test-id='input-sms']";
        String submitTanPath = "//button[@data-test-id='continue']";
        boolean isSelfException = false;
        
        try {
            loggerDebug.invoke(loggerDebug, webSyncLoggerName + getLogMethod + "Pr\u00fcfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
            try {
                // Waits for the legend, then looks it up again; both refer to the first element
                // matching the same XPath.
                WebElement tanForm = wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
                tanForm = webDriver.findElement(By.xpath(detectTANformPath));
                loggerDebug.invoke(loggerDebug, webSyncLoggerName + getLogMethod + "tanForm: " + tanForm); // DEBUG
                loggerDebug.invoke(loggerDebug, webSyncLoggerName + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");
                try {
                    // Clicks the detected legend through the helper, which also waits for the
                    // loader.
                    SeleniumUtils.clickElementHandleErrors(webDriver, "tanForm", detectTANformPath, 
                            LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                } catch(Exception error) {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: "  + ExceptionUtils.getStackTrace(error));
                }
                // Checks the page for institute errors before the user is asked for a TAN.
                final String pageAfterLoginResponse = webDriver.getPageSource();
                try {
                    WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, webDriver, 
                            externalLogger, externalProgressMonitor, externalDialogInterface);
                } catch(Exception error) {
                    isSelfException = true;
                    throw new Exception(error.getMessage());
                }
                // findElement takes the first paragraph mentioning the stored mobile number; its
                // trimmed text becomes the hint shown in the TAN dialog.
                String secText = webDriver.findElement(By.xpath("(" + secTextPath + ")")).getText().trim();
                
                // Removes the time-limit sentence by exact match, so the dialog shows only the
                // number hint; different wording is left in place.
                secText = secText.replace(" Bitte geben Sie Ihre Tan innerhalb des angezeigten Zeitlimits ein.", "");
                loggerDebug.invoke(loggerDebug, webSyncLoggerName + getLogMethod + "secText: " + secText); // DEBUG
                String userTanInput;
                String pageAfterTanResponse;
                boolean isWrongTAN;
                // Prompts, enters and submits the TAN repeatedly for as long as the page reports a
                // wrong TAN.
                do {
                    userTanInput = null;
                    try {
                        // Static call through reflection. A user cancel arrives as the dialog's
                        // exception wrapped in InvocationTargetException.
                        userTanInput = (String) dialogInterfaceAskTan.invoke(dialogInterfaceAskTan, tanArt, secText, "institutlogo-ingdibasepa.png");
                    } catch(InvocationTargetException error) {
                        // FIRST check for a cancel by the user
                        // THEN LAST handle the unknown
                        isSelfException = true;
                        // The cause's toString starts with its class name, so a cause named
                        // OperationCanceledException is reported as a user cancel. Any other cause
                        // is logged and rethrown as a dialog failure.
                        if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString())
                                && error.getCause().toString().contains("OperationCanceledException")) {
                            throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
                        }
                        loggerError.invoke(loggerError, webSyncLoggerName + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
                        throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
                    }
                    
                    // The input is cleared three ways: clear(), a CLEAR key, then END plus six
                    // backspaces. This removes what an earlier wrong attempt left before the new
                    // TAN is typed.
                    WebElement tanInput = webDriver.findElement(By.xpath(tanInputPath));
                    loggerDebug.invoke(loggerDebug, webSyncLoggerName + getLogMethod + "tanInput: " + tanInput); // DEBUG
                    tanInput.click();
                    tanInput.clear();
                    new Actions(webDriver).click(tanInput).sendKeys(Keys.CLEAR).sendKeys(Keys.END)
                            .sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE)
                            .perform();
                    tanInput.sendKeys(userTanInput);
                    
                    // Lets page scripts settle before the submit button is clicked.
                    SeleniumUtils.waitForJSandJQueryToLoad(webDriver);
                    
                    try {
                        // Submit failures become self-thrown "WebDriver-Fehler" exceptions
                        // carrying the stack trace.
                        SeleniumUtils.clickElementHandleErrors(webDriver, "submitTan", submitTanPath, 
                                LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                    } catch(Exception error) {
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: "  + ExceptionUtils.getStackTrace(error));
                    }
                    pageAfterTanResponse = webDriver.getPageSource();
                    
                    // Specific check for WRONG TAN input
                    isWrongTAN = false;
                    try {
                        // findElement does not wait, so the wrong-TAN text must already be present
                        // after the submit returns. If it is, the user is warned and the loop
                        // prompts again.
                        WebElement checkWrongTAN = webDriver.findElement(By.xpath("//*[contains(.,'Ihre smsTAN ist falsch')]"));
                        loggerDebug.invoke(loggerDebug, webSyncLoggerName + getLogMethod + "checkWrongTAN: " + checkWrongTAN); // DEBUG
                        dialogInterfaceWarn.invoke(dialogInterfaceWarn, "Fehlermeldung der ING-DiBa AG:\n\n\nDie eingegebene " + tanArt + " ist falsch.", "institutlogo-ingdibasepa.png"); // Info
                        isWrongTAN = true;
                    } catch(TimeoutException | NoSuchElementException expected) {
                    }
                    // General check for other errors
                    if (!isWrongTAN) {
                        try {
                            WebUtils.checkSeleniumResponseHasError(pageAfterTanResponse, webDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
                        } catch(Exception error) {
                            isSelfException = true;
                            throw new Exception(error.getMessage());
                        }
                    }
                } while (isWrongTAN);
                // Reached after a submitted TAN shows neither the wrong-TAN text nor an institute
                // error.
                return true;
            } catch(TimeoutException noTANauth) {
                // Logs that the SMS TAN step is not requested and returns false so the caller can
                // continue.
                loggerDebug.invoke(loggerDebug, webSyncLoggerName + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt oder wurde umgebaut? mache weiter ...");
                return false;
            }
        } catch(Exception error) {
            // As in the banking-app check, self-thrown messages pass through and other exceptions
            // are wrapped with the method name and full stack trace.
            if (isSelfException) {
                throw new Exception(error.getMessage());
            } else {
                throw new Exception(tanArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(error));
            }
        }
    } // checkForMTAN

} // WebUtils
