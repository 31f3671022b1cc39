/*
 * Detects bank messages, errors and two-factor authentication steps on Fidor Bank pages driven by
 * Selenium or HtmlUnit, and turns them into user dialogs and exceptions. The caller's logger,
 * progress monitor and dialog classes are passed in as Class objects, and their methods are looked
 * up and called by reflection. The generic checks fill the static search and exclusion arrays and
 * then hand them to the shared SeleniumUtils or HTMLUnitUtils checks. The three authentication
 * checks treat a missing page element as "step not needed" and return the driver they received, so
 * they can be called one after another. checkResponse scans raw HtmlUnit response text for known
 * markers in a fixed order, and uses formErrorMessage or formTransferErrorMessage to pull out
 * readable text.
 */
package de.lannelor.finance.websync.institute.fidorbank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.htmlunit.Page;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlPage;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**************************************************************************
Methoden Connect-Helfer (WebUtils) für Fidor Bank AG
***************************************************************************/
public class WebUtils 
{

    // unterhalb definiere speziellem Text(e) für Fehlermeldungen im HTML-Unit Webclient
    // Prüfe öfters den Bankauftritt auf bekannte Selementnamen und passe entsprechend an
    static String COOKIE_DETECT_PATH = "#usercentrics-root,div[data-testid='uc-default-banner']";
    static String COOKIE_ACCEPT_PATH = "button[data-testid='uc-save-button']";
    /**
     * These loader values are passed unchanged to every SeleniumUtils loading and click helper in
     * this class. LOADER_PATH matches a visible loader in two ways: a "loading" div under a
     * "success" parent without "d-none", or a spinner or "mx-progress" div whose style does not
     * contain "none" and which lacks "removeLoading".
     */
    static String LOADER_CATCHSTRING = "DummyCatchString", LOADER_EXCLUSIONS = "DummyExclutionCatchString", LOADER_PATH = "//div[contains(@class,'loading')]//parent::div[contains(@class,'success') and not(contains(@class,'d-none'))] | " + 
    "//div[(contains(@class,'spinner') or @id='mx-progress') and not(contains(@style,'none')) and not(contains(@class,'removeLoading'))]", 
    LOADER_TEXT = "DummyLoaderText";
    /**
     * Shared static state with a fixed size of one entry. It is filled by setSerchStrings just
     * before each generic check hands it on, so a new search XPath needs both a larger array and a
     * new assignment.
     */
    protected static String[] xpathSearchString = new String[1];
    /**
     * Holds exactly seven entries, set by index in setSerchExclusionStrings. Adding an exclusion
     * text means enlarging this array, or the new assignment throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static String[] xpathSearchStringExclusion = new String[7];

    /**
     * Selects alert divs, but not those whose text contains "Hinweis", so hint boxes are never
     * reported as errors.
     */
    protected static void setSerchStrings() 
    {
        xpathSearchString[0] = "//div[contains(@class,'alert') and not(contains(.,'Hinweis'))]";
    }
    /**
     * These texts are handed to the shared check as exclusions, next to the search XPath. They
     * cover success, logout, cost and availability notices that appear in alert-like elements.
     */
    protected static void setSerchExclusionStrings() 
    {
        xpathSearchStringExclusion[0] = "Erfolgreich angemeldet";
        xpathSearchStringExclusion[1] = "Sie haben sich erfolgreich abgemeldet";
        xpathSearchStringExclusion[2] = "Laufzeit und Kosten: Dieser Auftrag ist ";
        xpathSearchStringExclusion[3] = "Die Überweisung war erfolgreich";
        xpathSearchStringExclusion[4] = "Falls der Ausführungstermin auf ein Wochenende oder einen Feiertag fällt";
        xpathSearchStringExclusion[5] = "Hinweis";
        xpathSearchStringExclusion[6] = "Verfügbarkeit Kontoauszüge";
    }

/**
 * Liest eine übergebene Seite aus und prüft diese auf Fehlermeldungen bzw. Exceptions 
 * in Bezug auf eine Browser-Selenium-Automation.
 * <br>Liegt eine manuell zu bestätigende Meldung der Bank vor, wird diese per Dialog angezeigt
 * und anschließend eine Exception mit einer verkürzten Nachricht geworfen.
 * <br>Sonst erfolgt die Prüfung mit den Such- und Ausschluss-Texten dieser Klasse.
 * @param {String} responsePageAsString - Die Seite in Textform, welche geprüft werden soll
 * @param {WebDriver} seleniumWebDriver - Das aktuelle Browser-Dokument für Xpath-Zugriff
 * @param {Class} externalLogger - aufrufende Logger-Klasse für Log-Protokolle
 * @param {Class} externalProgressMonitor - Klasse für ProgressMonitor-Infos im aufrufenden Programm
 * @param {Class} externalDialogInterface - Klasse für Dialoge/Nachrichtenanzeigen im aufrufenden Programm
 * @throws Exception
 */
public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
    // The lookup runs before the try block, so a missing static warn(String, String) fails with an
    // unwrapped NoSuchMethodException. Every reflective call in this class passes the Method
    // object itself as the receiver, which Java ignores only for static methods, so the external
    // methods must be static.
    Method DialogWarn = externalDialogInterface.getMethod("warn", new Class[] {String.class, String.class});
    String logIdent = "[WebSync:FidorBank] ", longName = "Fidor Bank AG";
    try {
        try {
            //Prüfe, ob Fehlermeldung von der Bank vorliegt/angezeigt wird
            String warnDialogText = ""; 
            // findElement throws NoSuchElementException when no "well-warning" box exists, and
            // that exception is what sends control to the generic check below.
            WebElement bestEtsigung = seleniumWebDriver.findElement(By.xpath("//div[contains(@class,'well-warning')]")); 
                warnDialogText = bestEtsigung.getText();
                DialogWarn.invoke(DialogWarn, "Meldung der " + longName + ":\n(Diese muss manuell im Onlinebanking bestätigt werden)\n\n\n" + warnDialogText, "institutlogo-fidorbank.png");
                // Only the exception message loses the " x " parts and gets shrunk. The dialog
                // above already showed the full, unmodified text.
                warnDialogText = StringCharUtils.shrinkString(warnDialogText.replace(" x ", "")); //für exception msg
                
                // This exception is not a NoSuchElementException, so it skips the inner catch and
                // reaches the outer catch. There it is rethrown with its message only.
                throw new Exception(warnDialogText);
        }catch (org.openqa.selenium.NoSuchElementException noBestSign) {    
            // The arrays are refilled before every check, so values written into the shared static
            // arrays elsewhere never reach SeleniumUtils.
            setSerchStrings();
            setSerchExclusionStrings();
            SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, "institutlogo-fidorbank.png", xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
        }
    }catch (Exception error) {
		// Any failure, including the bank warning above, leaves this method as a plain Exception
		// that carries only the message. The original type and stack trace are dropped.
		throw new Exception(error.getMessage());
	}
}

/**
 * Liest eine übergebene Seite aus und prüft diese auf Fehlermeldungen bzw. Exceptions 
 * in Bezug auf eine HTMLUnit-Automation.
 * <br>Die Prüfung erfolgt mit den Such- und Ausschluss-Texten dieser Klasse.
 * @param {String} pageResponse - Die Seite in Textform, welche geprüft werden soll
 * @param {Page} currentPage - Die aufgerufene HTMLUnit-Seite für Xpath- oder Certain-Text-Zugriff
 * @param {Class} externalLogger - aufrufende Logger-Klasse für Log-Protokolle
 * @param {Class} externalDialogInterface - Klasse für Dialoge/Nachrichtenanzeigen im aufrufenden Programm
 * @throws Exception
 */
public static void checkHTMLUnitResponseHasError(String pageResponse, org.htmlunit.Page currentPage, Class<?> externalLogger, Class<?> externalDialogInterface) throws Exception {
    String logIdent = "[WebSync:FidorBank] ", longName = "Fidor Bank AG";
	// Unlike the Selenium variant, there is no "well-warning" pre-check here. The whole check is
	// delegated to HTMLUnitUtils with the same search and exclusion arrays, and any failure is
	// reduced to a plain Exception with its message.
	try {
        setSerchStrings();
        setSerchExclusionStrings();
        HTMLUnitUtils.checkHTMLUnitWebClientResponse(pageResponse, currentPage, logIdent, longName, "institutlogo-fidorbank.png", xpathSearchString, xpathSearchStringExclusion, externalLogger, externalDialogInterface);
	}catch (Exception error) {
		throw new Exception(error.getMessage());
	}
}

/* -------------------------------------------------------------------------------------------
 * WebDriver-Methoden für Authenfizierungs-Verfahren                                                          
 * ------------------------------------------------------------------------------------------- */
//Prüfen auf ein (direkt anstehendes) BankingApp-Verfahren bei Selenium
static WebDriver checkForBankingApp(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
    // Aufruf der Logger/ProgressMonitor/Dialog-Klassen-Methoden
    Method LogInfo = externalLogger.getMethod("info", new Class[] { String.class });
    Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
    Method MonitorLog = externalProgressMonitor.getMethod("log", new Class[] { String.class });
    //Objekt für WebSitze/Dokument auf Elemente
    WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2));
    //Variablen für spätere Verwendungen
    String getLogMethod = "[waitBankingApp] ", tanArt = "BankingApp", detectAppAuthPath = "//div[contains(.,'den Login in der Fidor Smart Banking App')]", 
    detectVerifiPath = "//div[contains(.,'Der Vorgang wird nun validiert')]", detectAbortPath = "//p[contains(.,'Der Vorgang wurde abgebrochen')]";
    // Marks exceptions raised on purpose in this method. The outer catch rethrows those with their
    // message only, and wraps any other failure in a prefix plus the full stack trace.
    boolean isSelfException = false;
    try {
        LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
        try {
            SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
            // Waits at most 2 seconds for the app prompt. A TimeoutException here jumps straight
            // to the catch at the end of the outer try, which logs at debug level and returns the
            // driver unchanged.
            wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectAppAuthPath)));
            LogInfo.invoke(LogInfo, "[WebSync:FidorBank] " + getLogMethod + "Warte auf Banking-App Freigabe ...");
            MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");
            //Warten, ob bestätigt wird mit einer Frequenz von 3 Sekunden bis 120 sec Warten auf Quittung
            int rounds = 0;
            // The initial 3-second pause also counts toward the 120-second limit below.
            Thread.sleep(3000);
            boolean showWaiting = true, validating = false;
            // Each round looks for three elements: the app prompt, the validation notice and the
            // abort notice. The loop keeps going while the prompt or the validation notice is
            // still on the page.
            do {
                WebElement waiterCheckElement = null;
                //Ist irgendetwas beim BApp-/Validierungs-Vorgang befindlich?
                try {
                    // The element itself is not used. Only whether findElement throws decides the
                    // flag.
                    waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAppAuthPath));
                    showWaiting = true; //Noch Warten!
                }catch (NoSuchElementException noBestSign) {
                    showWaiting = false; // Element nicht (mehr) vorhanden, also Banking @ App nicht mehr notwendig
                }
                try {
                    waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectVerifiPath));
                    validating = true; //Noch Warten!
                }catch (NoSuchElementException noBestSign) {
                    validating = false; // Element nicht (mehr) vorhanden, also Validierung nicht mehr im Gange
                }
                try {
                    // If the abort text is found, a plain Exception is thrown inside the try. It
                    // is not caught by the NoSuchElementException handler, so it leaves through
                    // the outer catch with its message only.
                    waiterCheckElement = seleniumWebDriver.findElement(By.xpath(detectAbortPath));
                    isSelfException = true;
                    throw new Exception("Banking-App Authentifizierung: Der Vorgang wurde abgebrochen");
                } catch (NoSuchElementException e) {
                    // Hat das Warten sich erledigt? mit kurze Pause nochmal alle Waites/Untysuchungen durchlaufen
                    if (showWaiting) {
                        // Only the waiting case sleeps. The validation case below instead waits
                        // through SeleniumUtils.waitForPageLoading, so those rounds can take more
                        // or less than 3 seconds.
                        LogInfo.invoke(LogInfo, "[WebSync:FidorBank] " + getLogMethod + "Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
                        Thread.sleep(3000);   
                    }else {
                        // Validation is only looked at once the app prompt is gone, so a page
                        // showing both keeps counting as waiting.
                        if (validating) {
                            LogInfo.invoke(LogInfo, "[WebSync:FidorBank] " + getLogMethod + "Validierung des Vorgang im gange ...");
                            MonitorLog.invoke(MonitorLog, "Validierung des Vorgang im gange ...");
                            SeleniumUtils.waitForPageLoading(seleniumWebDriver, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                        }else { //Erledigt, nichts mehr beim BApp-/Validierungs-Vorgang befindlich
                            showWaiting = false; validating = false;
                        }
                    }
                    rounds++;
                    // Worked example with waiting rounds only: round 1 sleeps 3 s, increments
                    // rounds to 1, and so on. In round 39 the sleep happens before the counter
                    // reaches 39, so the total is 3 + 39 × 3 = 120 s before this exception fires.
                    if (rounds >= 39) { // 120 Sekunden sind gut um
                        isSelfException = true;
                        throw new Exception("Banking-App Authentifizierung auch nach 120 Sekunden nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
                    }
                    try {
                        // A bank error on the page ends the wait early in every round, including
                        // the last one, where both flags are false and the loop is about to exit.
                        checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
                    }catch (Exception error) {
                        isSelfException = true;
                        throw new Exception(error.getMessage());
                    } 
                }
            } while (showWaiting || validating);
        }
        // Keine Authentifizierung/BApp-Verfahren notwendig
        catch (TimeoutException noAuth) {
            // Reached only when the prompt did not appear within 2 seconds. This is normal for
            // logins without app confirmation, so the method returns normally.
            LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + tanArt + "' wird NICHT (direkt) abgefragt oder hat sich geändert? mache weiter ...");
        }
    }catch (Exception error) {
        // Own messages keep their text, as in the abort and 120-second cases. Anything unexpected,
        // such as a reflection failure, is prefixed and carries the full stack trace.
        if (isSelfException) {
            throw new Exception(error.getMessage());
        }
        isSelfException = true;
		throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));
	}
    return seleniumWebDriver;
}

//Prüfen auf TAN-Request-Verfahren bei Selenium
static WebDriver checkTANRequest(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
    // Aufruf der Logger/ProgressMonitor/Dialog-Klassen-Methoden
    Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
    //Objekt für WebSitze/Dokument auf Elemente
    WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
    //Variablen für spätere Verwendungen
    String getLogMethod = "[checkTANRequest] ", tanArt = "TAN-Request", detectTANrequestPath = "//a[contains(.,'Zur TAN Freigabe')]";
    boolean isSelfException = false;
    try {
    LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
        try {
            // One second is the whole detection window for the "Zur TAN Freigabe" link. After a
            // timeout the catch below logs that the step was skipped.
            wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANrequestPath)));
            // TAN-Request wurde detektiert
            try {
                // The click goes through SeleniumUtils with the loader values, so it also waits
                // for any loader it matches. Any failure is marked as this method's own and
                // becomes a "WebDriver-Fehler" message with the stack trace.
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "tANrequestButton", detectTANrequestPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
            }catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            // The page source is read after the click, so the error check sees the page the TAN
            // link led to.
            String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
			try {
				checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			}catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            } 
            LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + tanArt + "TAN-Request gestartet ... untersuche Tan-Abfrage ..."); //jetzt erfolgen nochmals evtl. Checks
        }catch (TimeoutException noAuth) {
            // Besides a missing link, this handler also takes in any TimeoutException raised by
            // the click helper or the error check. Their catch blocks only handle Exception, and
            // they catch it and rethrow it marked as their own.
            LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + tanArt + "' wird NICHT (direkt) abgefragt oder hat sich geändert? mache weiter ...");
        }
    }catch (Exception error) {
        if (isSelfException) {
            throw new Exception(error.getMessage());
        }
		throw new Exception(tanArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(error));
	}
    return seleniumWebDriver;
}

// MobileTAN
static WebDriver checkForMTAN(WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
    // Aufruf der Logger/ProgressMonitor/Dialog-Klassen-Methoden
    Method LogError = externalLogger.getMethod("error", new Class[] { String.class });
    Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
    Method DialogWarn = externalDialogInterface.getMethod("warn", new Class[] { String.class, String.class });
    Method DialogAskTan = externalDialogInterface.getMethod("askTAN", new Class[] { String.class, String.class, String.class });
    //Objekt für WebSitze/Dokument auf Elemente
    WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
    //Variablen für spätere Verwendungen
    String getLogMethod = "[checkForMTAN] ", tanArt = "mobileTAN", detectTANformPath = "//label[contains(.,'mTAN:')]", secTextPath = "//div[contains(@class,'otp-form-content')]//p", 
    tanInputPath = "//input[@id='northbound_action_otp']", submitTanPath = "//input[@name='confirm']";
    boolean isSelfException = false;
    try {
        LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
        try {
            // The "mTAN:" label is the sign that the mobileTAN form is shown. The element is
            // looked up again below only for debug logging.
            wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
            WebElement tanForm = seleniumWebDriver.findElement(By.xpath(detectTANformPath));
            LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "tanForm: " + tanForm);
            // TAN-Verfahren ist auf Klick gesetzt und aktuelle Seite wurde detektiert
            LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");
            try {
                // The label itself is clicked before the challenge text is read. The error check
                // that follows runs on the page as it stands after that click.
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "tanForm", detectTANformPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
            }catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
			try {
				checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			}catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            } 
            // findElement returns the first paragraph inside "otp-form-content". Its trimmed text
            // is shown to the user as the challenge in the TAN dialog.
            String secText = (seleniumWebDriver.findElement(By.xpath("(" + secTextPath + ")"))).getText().trim();
            LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "secText: " + secText);
            boolean retryInput = false;
            // One round asks for a TAN, submits it and checks the result. The loop repeats only
            // while the wrong-TAN hint is found after a submit.
            do {
                // Erfrage TAN-Code
                String userTanInput = null;
                try {
                    // The dialog is called by reflection, so an exception thrown inside askTAN
                    // arrives wrapped in an InvocationTargetException, with the real exception as
                    // its cause.
                    userTanInput = (String)DialogAskTan.invoke(DialogAskTan, new Object[] { tanArt, secText, "institutlogo-fidorbank.png" }) ; 
                } catch (InvocationTargetException error) {
                    isSelfException = true;
                    // A cancel is recognised by the cause's toString containing
                    // "OperationCanceledException". It gets its own message, while any other
                    // dialog failure is logged with its stack trace first.
                    if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) { //Abbruch bei Eingabe durch Benutzer
                        throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
                    }
                    LogError.invoke(LogError, "[WebSync:FidorBank] " + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
                    throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
                } 
                // The input field is looked up again in every round, because the page may have
                // been reloaded by the previous submit.
                WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
                LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "tanInput: " + tanInput);
                tanInput.click();
                // The TAN is typed after a click into the field. The script wait that follows lets
                // the page settle before the confirm button is clicked.
                tanInput.sendKeys(new CharSequence[] { userTanInput });
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                try {
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTan", submitTanPath, LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);
                }catch (Exception error) {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                }
                // The source is captured right after the submit, before the wrong-TAN lookup. The
                // error check at the end of the round therefore works on that snapshot.
                String pageAfterTanResponse = seleniumWebDriver.getPageSource();
                try {
                    // If the error hint div is present, the user is warned and asked again in the
                    // next round. findElement throwing means the TAN was accepted or another error
                    // is shown.
                    WebElement checkWrongTAN = seleniumWebDriver.findElement(By.xpath("//div[contains(@class,'input-hint--error')]"));
                    LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "checkWrongTAN: " + checkWrongTAN);
					DialogWarn.invoke(DialogWarn, "Fehlermeldung der Fidor Bank AG:\n\n\nDie eingegebene " + tanArt + " ist falsch.", "institutlogo-fidorbank.png");
                    retryInput = true;
                } catch (TimeoutException | NoSuchElementException noWrongTAN) {
                    retryInput = false;
                }
                try {
                    // The generic error check also runs in rounds that end in a retry. A bank
                    // error shown together with the wrong-TAN hint therefore stops the loop.
                    checkSeleniumResponseHasError(pageAfterTanResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
                }catch (Exception error) {
                    isSelfException = true;
                    throw new Exception(error.getMessage());
                }
            } while (retryInput);
        }
        // Keine Authentifizierung/TAN-Verfahren notwendig
        catch (TimeoutException noTANauth) {
            // Only a TimeoutException lands here. A NoSuchElementException, for example from the
            // challenge-text lookup, counts as unexpected and is wrapped with the stack trace.
            LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt oder wurde umgebaut? mache weiter ...");
        }
    }catch (Exception error) {
        if (isSelfException) {
            throw new Exception(error.getMessage());
        }
		throw new Exception(tanArt + "-Verarbeitung fehlerhaft: " + ExceptionUtils.getStackTrace(error));
	}
    return seleniumWebDriver;
}


/* -------------------------------------------------------------------------------------------
 * HTMLUnit-Methoden für Antwort-Prüfung                                                          
 * ------------------------------------------------------------------------------------------- */
/**
 * Zuletzt gemeldete Warnungs-Nachricht der Bank, damit dieselbe Warnung nicht mehrfach gemeldet wird.
 */
private static String LastErrorMessage = "";
/**
 * Lets callers set the remembered warning, for example to "", so that the next identical "alert
 * alert-error" warning is logged again instead of being dropped as a duplicate.
 */
public static void setLastErrorMessage(String lastErrorMessage) {
    LastErrorMessage = lastErrorMessage;
}


/**
 * HTMLUnit: Methode zum Prüfen auf ggf. vorhandene Bank-Meldungen oder -Warnungen 
 * @param {/Page} responsePage - Die geprüfte Response-/Dokument-Seite bei Plausibilitätsschritt
 * @return {String} immer null, Fehlermeldungen werden als Exception geworfen
 * @throws {Exception} bei Bank-Fehlermeldungen oder Verarbeitungsfehlern
 */
public static String checkResponse(String responseContentAsString, org.htmlunit.Page responsePage, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
    // Aufruf der Logger/ProgressMonitor/Dialog-Klassen-Methoden
    Method LogInfo = externalLogger.getMethod("info", new Class[] { String.class });
    Method MonitorLog = externalProgressMonitor.getMethod("log", new Class[] { String.class });
    Method DialogError = externalDialogInterface.getMethod("error", new Class[] { String.class, String.class });
    //Variablen für spätere Verwendungen
    String getLogMethod = "[checkResponse] ";
    // Same split as in the authentication methods: raised messages go out as they are, while
    // failures such as a wrong page type get the "checkResponse fehlerhaft" prefix and a stack
    // trace.
    boolean isSelfException = false;
    try {
        // The markers are tested in a fixed order and the first match decides the result. A page
        // with both the alert-flash marker and the re-login text ends in the second branch, with
        // the explanation appended, and never reaches the session branch further down.
        String errorResponse = null, errorMessage = null;
		//Prüfe, ob Fehlermeldung von der Bank vorliegt/angezeigt wird
		if (responseContentAsString.contains("alert alert-recaptcha_error alert-flash"))
        {
            // No extraction is needed here: the ReCaptcha marker alone causes a fixed error dialog
            // and an exception.
            errorMessage = "Anmeldung bei der Fidor Bank aufgrund von ReCaptcha nicht mehr möglich!\n\n" + "Bei der Bank die Abschaffung oder eine Alternative verlangen!\n\n" +
            "Durch die Politik von Fidor ist eine Anbindung hier somit nicht mehr geplant!";
            DialogError.invoke(DialogError, "Fehlermeldung der Fidor Bank AG:\n\n\n" + errorMessage, "institutlogo-fidorbank.png");
            errorMessage = StringCharUtils.shrinkString(errorMessage);
            isSelfException = true;
            throw new Exception(errorMessage);
        }
		// Error text is taken from the XML serialisation of the page rather than the raw response
		// string. For that, responsePage must be a DomNode, or the cast fails and ends up in the
		// wrapped catch.
		if (responseContentAsString.contains("alert alert-alert alert-flash"))
        {
            errorResponse = ((DomNode)responsePage).asXml();
            errorMessage = formErrorMessage(errorResponse, externalLogger, externalProgressMonitor); 
            // Ggf. Ergänzungen/Vorbelegungen anhand Text bei Bankmeldung vornehmen
            if (responseContentAsString.contains("sich anmelden oder registrieren")) {
                errorMessage += "\n\n" + "dies bedeutet:\nDie Sitzung wurde von der Bank beendet. Bitte melden Sie sich erneut an";
            } 
			DialogError.invoke(DialogError, "Fehlermeldung der Fidor Bank AG:\n\n\n" + errorMessage, "institutlogo-fidorbank.png");
            errorMessage = StringCharUtils.shrinkString(errorMessage);
            isSelfException = true;
            throw new Exception(errorMessage);
        }
		// An "alert-heading" block counts as an error unless the success text of a transfer is
		// present, in which case the response is accepted right away.
		if (responseContentAsString.contains("alert-heading")) {
			// This check sits inside the alert-heading branch, so a success text alone does not
			// end the method; it only skips this error branch.
			if (responseContentAsString.contains("Die Überweisung war erfolgreich")) {
				return null; //keine Fehlermeldung
			}
			errorResponse = ((DomNode)responsePage).asXml();
			errorMessage = formTransferErrorMessage(errorResponse, externalLogger, externalProgressMonitor);
			if (responseContentAsString.contains("sich anmelden oder registrieren")) {
				errorMessage += "\n\n" + "dies bedeutet:\nDie Sitzung wurde von der Bank beendet. Bitte melden Sie sich erneut an";
			}
			DialogError.invoke(DialogError, "Fehlermeldung der Fidor Bank AG:\n\n\n" + errorMessage, "institutlogo-fidorbank.png");
            errorMessage = StringCharUtils.shrinkString(errorMessage);
            isSelfException = true;
            throw new Exception(errorMessage);
		}
		if (responseContentAsString.contains("alert alert-error")) {
			// This cast requires an HtmlPage. The first matching div supplies the text, with "mehr
			// Details" removed before shrinking so that duplicate warnings compare equal.
			errorMessage = StringCharUtils.shrinkString(((DomElement)((HtmlPage)responsePage).getFirstByXPath("//div[@class='alert alert-error']")).getTextContent().replace("mehr Details", ""));
			
            // Only non-fatal warnings take this path. A warning identical to the previous one,
            // kept across calls in the static field, is neither logged nor sent to the progress
            // monitor.
            if (LastErrorMessage.equals(errorMessage)) { //vom Typ identisch = Warnung bereits erfolgt
                return null;
            } else {
                LastErrorMessage = errorMessage; //für nächsten Vergleich mit evtl. Warn-Duplicate
            }
			LogInfo.invoke(LogInfo, "[WebSync:FidorBank] " + getLogMethod + "Warnungs-Nachricht der Bank: " + errorMessage);
            MonitorLog.invoke(MonitorLog, "Warnungs-Nachricht der Bank: " + errorMessage);
            return null;
		}
		// The following checks look only at raw text and need no DOM access. Each one throws a
		// fixed message asking the user to act on the website.
		if (responseContentAsString.contains("Sie nun Ihre 6 stellige FIN") && responseContentAsString.contains("Fidor Identification Number")) 
        {
            isSelfException = true;
			throw new Exception("Auf dem Internetauftritt muss Ihre persönliche FIN (Fidor Identification Number) vergeben werden");
		}
		// The re-login text is only treated as a session end here when none of the alert markers
		// above matched.
		if (responseContentAsString.contains("sich anmelden oder registrieren")) 
        {
            isSelfException = true;
			throw new Exception("Die Sitzung wurde von der Bank beendet. Bitte melden Sie sich erneut an");
		}
		if (responseContentAsString.contains("AGB") && responseContentAsString.contains("verstanden und akzeptiert")) 
        {
            isSelfException = true;
			throw new Exception("Auf dem Internetauftritt muss die AGB der Fidor Bank AG neu akzeptiert werden");
		}
		if (responseContentAsString.contains("Der Gesetzgeber verpflichtet uns die Adressen unserer Kunden")) 
        {
            isSelfException = true;
			throw new Exception("Auf dem Internetauftritt muss Ihre Adresse bestätigt werden");
		}
        // No marker found means no error, and the return value is null on every non-throwing path.
        return null;
	}catch (Exception error) {
        if (isSelfException) {
            throw new Exception(error.getMessage());
        }
		throw new Exception("checkResponse fehlerhaft: " + ExceptionUtils.getStackTrace(error));
	}
}

/**
 * HTMLUnit: Herauslesen/Formen der Fehlernachricht
 * für Fehlerausgabe an Benutzer
 */
public static String formErrorMessage(String contentStringToParse, Class<?> externalLogger, Class<?> externalProgressMonitor) throws Exception {
    // Aufruf der Logger/ProgressMonitor/Dialog-Klassen-Methoden
    Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
    Method LogTrace = externalLogger.getMethod("trace", new Class[] { String.class });
    //Variablen für spätere Verwendungen
    String getLogMethod = "[formErrorMessage] ";
    try {
        int ErrorTextIDXStart = 0, ErrorTextIDXend = 0;
		// The start index is found in three steps: the marker, then the end of its opening tag,
		// then the first closing div after that.
		ErrorTextIDXStart = contentStringToParse.indexOf("alert alert-alert alert-flash");
        LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "ErrorTextIDXStart: " + ErrorTextIDXStart);
		// Adding 2 skips the quote and angle bracket that close the opening tag. For `<div
		// class="alert alert-alert alert-flash">Login fehlgeschlagen</div>` the text starts at
		// "L".
		ErrorTextIDXStart = contentStringToParse.indexOf("\">", ErrorTextIDXStart) + 2; //Textbeginn nach dem öffnenden div-Tag
        LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "ErrorTextIDXStart: " + ErrorTextIDXStart);
		// The first closing div after the start ends the text, so in nested markup only the text
		// up to the innermost closing div is taken.
		ErrorTextIDXend = contentStringToParse.indexOf("</div>", ErrorTextIDXStart);
        LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "ErrorTextIDXend: " + ErrorTextIDXend);
		// For the example above this yields "Login fehlgeschlagen". The substring keeps any inner
		// tags and entities for the steps that follow.
		String ErrorText = contentStringToParse.substring(ErrorTextIDXStart, ErrorTextIDXend);
        LogTrace.invoke(LogTrace, "[WebSync:FidorBank] " + getLogMethod + "ErrorText (unformatiert): " + ErrorText);
		//Decode Charakters (außer <...>, ß), Anpassen von Zeichen, nicht alle html-Specials erwünscht
		String formErrorText = StringEscapeUtils.unescapeHtml4(ErrorText);
		// Tags are stripped after unescaping, so encoded markup is removed as well:
		// "&lt;b&gt;Fehler&lt;/b&gt;" becomes "<b>Fehler</b>" and then "Fehler".
		formErrorText = formErrorText.replaceAll("\\<.*?\\>", ""); //unerwünschtes entfernen (zuletzt nötig, sonst werden <pt;> u.ä. nicht behandelt)
		formErrorText = StringCharUtils.shrinkString(formErrorText);
        LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "ErrorText (formatiert): " + formErrorText);
		return formErrorText;
	}catch (Exception error) {
		throw new Exception("formErrorMessage fehlerhaft: " + ExceptionUtils.getStackTrace(error));
	}
}

/**
 * HTMLUnit: Herauslesen/Formen der Überweisungsfehlermeldung
 * für Fehlerausgabe an Benutzer
 */
public static String formTransferErrorMessage(String contentStringToParse, Class<?> externalLogger, Class<?> externalProgressMonitor) throws Exception {
    // Aufruf der Logger/ProgressMonitor/Dialog-Klassen-Methoden
    Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
    Method LogTrace = externalLogger.getMethod("trace", new Class[] { String.class });
    //Variablen für spätere Verwendungen
    String getLogMethod = "[formTransferErrorMessage] ";
    try {
        int errorTextIDXStart = 0, errorTextIDXend = 0;
		//Holen des Inhalts
		errorTextIDXStart = contentStringToParse.indexOf("alert-heading");
        LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "ErrorTextIDXStart: " + errorTextIDXStart);
		// Adding 3 skips the paragraph tag, so the text starts at the first paragraph after
		// "alert-heading".
		errorTextIDXStart = contentStringToParse.indexOf("<p>", errorTextIDXStart) + 3;
        LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "ErrorTextIDXStart: " + errorTextIDXStart);
		// The text runs up to the closing list tag, which covers the heading paragraph and all
		// list items before it.
		errorTextIDXend = contentStringToParse.indexOf("</ul>", errorTextIDXStart);
        LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "ErrorTextIDXend: " + errorTextIDXend);
		String ErrorText = contentStringToParse.substring(errorTextIDXStart, errorTextIDXend);
        LogTrace.invoke(LogTrace, "[WebSync:FidorBank] " + getLogMethod + "ErrorText (unformatiert): " + ErrorText);
		//Anpassen von Zeichen
		String formErrorText = ErrorText.replaceAll("</li>", "; ");
		formErrorText = formErrorText.replaceAll("</p>", " ");
		//Decode Charakters (außer <...>, ß), Anpassen von Zeichen, nicht alle html-Specials erwünscht
		formErrorText = StringEscapeUtils.unescapeHtml4(formErrorText);
		// Tags are removed after unescaping, so markup that was encoded as entities in the
		// response is stripped as well.
		formErrorText = formErrorText.replaceAll("\\<.*?\\>", ""); //unerwünschtes entfernen (zuletzt nötig, sonst werden <pt;> u.ä. nicht behandelt)
		formErrorText = StringCharUtils.shrinkString(formErrorText);
        LogDebug.invoke(LogDebug, "[WebSync:FidorBank] " + getLogMethod + "ErrorText (formatiert): " + formErrorText);
		return formErrorText;
	}catch (Exception error) {
		throw new Exception("formTransferErrorMessage fehlerhaft: " + ExceptionUtils.getStackTrace(error));
	}
}

} // Ende public class
