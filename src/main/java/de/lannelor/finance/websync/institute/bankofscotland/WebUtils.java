/*
 * Checks pages of a Selenium-driven Bank of Scotland session for a bank notice or form errors, and
 * handles a mobileTAN prompt after login. Logging, warning dialogs and TAN entry are reached by
 * reflection: methods named debug, error, warn and askTAN are looked up on the passed classes and
 * invoked with the Method object as target, so those methods must be static. checkForMTAN waits
 * for the TAN field, asks the user for a TAN, submits it, then runs checkSeleniumResponseHasError
 * on the resulting page. It repeats this while the TAN field shows up again. The two static xpath
 * arrays are shared state, refilled right before each delegated check.
 */
package de.lannelor.finance.websync.institute.bankofscotland;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebUtils {

    /**
     * Loader settings are handed unchanged to SeleniumUtils.clickElementHandleErrors when the TAN
     * is submitted; how they are matched is decided there.
     */
    static String LOADER_CATCHSTRING = "button__busy";
    static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
    static String LOADER_PATH = "//div[@class='animsition-loading']";
    static String LOADER_TEXT = "button__busy";

    /**
     * Holds a single xpath for error divs and is filled by setSerchStrings before each delegated
     * check.
     */
    protected static String[] xpathSearchString = new String[1];

    /**
     * Sized for exactly the two texts assigned in setSerchExclusionStrings; both are passed as
     * exclusions to the delegated check.
     */
    protected static String[] xpathSearchStringExclusion = new String[2];

    protected static void setSerchStrings() {
        // Matches divs whose class contains form-error and whose text is non-empty, skipping any
        // whose inline style contains 'display: none;', so hidden error containers do not count.
        xpathSearchString[0] = "//div[contains(@class,'form-error') and text()!='' and not(contains(@style,'display: none;'))]";
    }

    protected static void setSerchExclusionStrings() {
        xpathSearchStringExclusion[0] = "Hier können Sie sich Ihre Kontoumsätze anzeigen lassen";
        xpathSearchStringExclusion[1] = "Es wurden keine Daten gefunden";
    }

    /**
     * Prüft die Antwortseite auf eine Meldung der Bank (z.B. Wartungsarbeiten)
     * und auf Fehlermeldungen im Webformular
     * 
     * @param responsePageAsString        String Repräsentation der HTML Antwortseite
     * @param seleniumWebDriver           selenium web driver object
     * @param externalLogger              Class
     *                                    (GlobalVariablesUtils.LOG.class)
     * @param externalProgressMonitor     Class
     *                                    mit den auszuführenden Aktionnen
     * @param externalDialogInterface     Class
     *                                    mit den auszuführenden Aktionnen
     * @throws Exception wenn die Antwortseite eine Meldung oder einen Fehler enthält
     */
    public static void checkSeleniumResponseHasError(
            String responsePageAsString, WebDriver seleniumWebDriver,
            Class<?> externalLogger,
            Class<?> externalProgressMonitor,
            Class<?> externalDialogInterface) throws Exception {
        // debug Handler
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        // warn Handler
        Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
        // Singleton Log Ident
        String logIdent = "[WebSync:BankOfScotland] ";
        // Allgemeine Variablen
        final String longName = "Bank of Scotland";
        final String getLogMethod = "[checkSeleniumResponseHasError] ";
        // Die Fehlermeldung auswerten
        if (responsePageAsString.contains("SEHR GEEHRTE KUNDEN")) {
            // This is the maintenance path: the greeting's position anchors the search for the
            // notice body.
            int MsgIDXstartMain = responsePageAsString.indexOf("SEHR GEEHRTE KUNDEN");
            // Start is just after the first '">' that follows the greeting, which closes the tag
            // around the notice; +2 is that marker's length. With no marker, indexOf gives -1 and
            // start becomes 1.
            int MsgIDXstart = responsePageAsString.indexOf("\">", MsgIDXstartMain) + 2;
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "MsgIDXstart: " + MsgIDXstart);
            // End is the next '</b>' after start; if none exists, the -1 makes substring throw
            // StringIndexOutOfBoundsException.
            int MsgIDXend = responsePageAsString.indexOf("</b>", MsgIDXstart);
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "MsgErrorIDXend: " + MsgIDXend);
            // Example: for 'SEHR GEEHRTE KUNDEN,</b><p class="m">Heute Wartung</b>', start lands
            // on 'H' and end on the second '</b>', so 'Heute Wartung' is appended after the
            // rebuilt greeting markup.
            String formErrorText = "SEHR GEEHRTE KUNDEN,</b><br><br>" + responsePageAsString.substring(MsgIDXstart, MsgIDXend);
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "errorText: " + formErrorText);
            // Fehlermeldung an User ausgeben
            DialogWarn.invoke(DialogWarn,
                    "Meldung der " + longName + ":\n\n\n" + formErrorText,
                    "institutlogo-bankofscotland.png");
            // Thrown after the dialog so the caller stops; the message is fixed whatever the
            // notice says.
            throw new Exception("Webseite ist im Moment nicht verfügbar, vermutlich aufgrund von Wartungsarbeiten. Meldung der Bank wurde angezeigt");
        } else {
            try {
                // Both arrays are static and shared, so they are refilled before every delegated
                // call that reads them.
                setSerchStrings();
                setSerchExclusionStrings();
                // The delegated check gets the same three handler classes, and any exception it
                // throws lands in the catch below.
                SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName,
                        "institutlogo-bankofscotland.png", xpathSearchString, xpathSearchStringExclusion, // Assets
                        externalLogger, externalProgressMonitor, externalDialogInterface);// Klassen
            } catch (Exception error) {
                // Only the message is kept; the original type and stack trace are dropped, so
                // callers see a plain Exception.
                throw new Exception(error.getMessage());
            }
        }
    }

    /**
     * Prüft ob der mobileTAN Dialog erscheint und fragt die TAN beim Benutzer ab
     * 
     * @param seleniumWebDriver       selenium web driver object
     * @param externalDialogInterface Class
     *                                aus dem die TAN abgefragt werden soll
     * @return WebDriver object
     * @throws Exception wenn Fehler auftreten
     */
    public static WebDriver checkForMTAN(
            WebDriver seleniumWebDriver,
            Class<?> externalLogger,
            Class<?> externalDialogInterface,
            Class<?> externalProgressMonitor) throws Exception {
        // Fehler Handler
        Method LogError = externalLogger.getMethod("error", String.class);
        // Info Handler
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        // TAN Handler
        Method DialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);
        // Singleton Log Ident
        String logIdent = "[WebSync:BankOfScotland] ";
        // Allgemeine Variablen
        final String getLogMethod = "[checkSeleniumResponseHasError] ";
        // Selenium Webdriver wait 10 Sekunden
        WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
        // Detection variable
        boolean isSelfException = false;
        // Variablen zum Sicherheitsverfahren
        String tanArt = "mobileTAN";
        // Same xpath as tanInputPath: the presence of the TAN input field itself marks the
        // mobileTAN step.
        String detectTANformPath = "//input[@id='contentForm:tanInput']";
        // Selects the first text-left div inside the block containing 'Zum sicheren Login'; its
        // text becomes the hint shown in the TAN dialog.
        String secTextPath = "(//div[contains(.,'Zum sicheren Login')]//div[contains(@class,'text-left')])[1]";
        String tanInputPath = "//input[@id='contentForm:tanInput']";
        String submitTanPath = "//a[contains(@class,'btn-submit')]";
        // allgemeine Schleife zur Sicherheitsverfahrenabarbeitung
        boolean retryInput = false;
        // Suche nach der Erkennungsform des mTAN Verfahrens
        LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Prüfen auf " + tanArt + "-Verfahren der Zwei-Faktor-Authentifizierung ...");
        // Catches only the TimeoutException of this first 10-second wait, meaning no TAN was
        // requested and the method returns normally. Errors inside the loop are rewrapped as plain
        // Exception, so they pass through this catch.
        try {
            // until returns the located element, which is only logged here.
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundene Abfrage mit xPathExpression des " + tanArt + "-Verfahren: "
                    + wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath))));
            // Falls das TAN-Eingabeformular erkannt wird
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + tanArt + " ist als Verfahren gesetzt ... Beginne Abfrage ...");
            try {
                // Schleifendurchlauf wird bei Bedarf wiederholt
                do {
                    // Hinweistext zur TAN-Abfrage
                    String secText = seleniumWebDriver.findElement(By.xpath(secTextPath)).getText().trim();
                    // User TAN Eingabe
                    String userTanInput = null;
                    try {
                        // The cast assumes askTAN returns a String; anything the dialog throws
                        // arrives wrapped in InvocationTargetException.
                        userTanInput = (String) DialogAskTan.invoke(DialogAskTan,
                                tanArt, 
                                secText,
                                "institutlogo-bankofscotland.png");
                    } catch (InvocationTargetException error) {
                        // Marks the message as already readable, so the outer catch passes it on
                        // without a stack trace.
                        isSelfException = true;
                        // Cancellation is recognised by the cause's toString containing
                        // OperationCanceledException; any other cause is logged with its full
                        // stack trace.
                        if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString())
                                && error.getCause().toString().contains("OperationCanceledException")) {
                            // Call Exit für OperationCanceledException
                            throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
                        } else {
                            LogError.invoke(LogError, logIdent + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
                            throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());
                        }
                    }
                    // Eingabe der TAN
                    WebElement tanInput = seleniumWebDriver.findElement(By.xpath(tanInputPath));
                    LogDebug.invoke(LogDebug, logIdent + getLogMethod + "tanInput: " + tanInput);
                    // The click focuses the field before sendKeys types the TAN.
                    tanInput.click();
                    // Eingabe der mobileTAN
                    tanInput.sendKeys(userTanInput);
                    // Wait second
                    Thread.sleep(1000);
                    // Klicken des Weiter Buttons inkl. Viewport Adjustment
                    WebElement selectElement = seleniumWebDriver.findElement(By.xpath(submitTanPath));
                    JavascriptExecutor jsExecutor = (JavascriptExecutor) seleniumWebDriver;
                    // Scrolls first, then brings the submit link to the top of the viewport so it
                    // can be clicked.
                    jsExecutor.executeScript("window.scrollTo(document.body.scrollHeight,1920)");
                    jsExecutor.executeScript("arguments[0].scrollIntoView(true);", selectElement);
                    try {
                        // Submits the TAN; failures are rewrapped with their stack trace in the
                        // message.
                        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitTAN",
                                submitTanPath, // Assets
                                LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, // Locationloader
                                externalLogger);// Logger
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                    }
                    // Variable zur Fehlerauswertung
                    String pageAfter2FLoginResponse = seleniumWebDriver.getPageSource();
                    // Prüfe Rückgabe der Login Response auf Fehler
                    try {
                        // The page after submitting runs through the same check as the login page,
                        // so a bank notice or a visible form error aborts the loop.
                        checkSeleniumResponseHasError(pageAfter2FLoginResponse, seleniumWebDriver,
                                externalLogger, externalProgressMonitor, externalDialogInterface);
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception(error.getMessage());
                    }
                    // Weitere Abarbeitungsschleifen
                    try {// Prüfe ob erneut eine TAN-Eingabe verlangt wird
                        // A second wait of up to 10 seconds: if the TAN field appears again,
                        // another round starts. Each round therefore costs the 1-second sleep plus
                        // up to 10 seconds here.
                        wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectTANformPath)));
                        retryInput = true;
                    } catch (TimeoutException noSecondSec) {
                        // The timeout is the normal exit: no further TAN is requested and the loop
                        // ends.
                        retryInput = false;
                    }
                } while (retryInput);
            } catch (Exception secError) {
                // Messages from this method's own throws are passed on unchanged.
                if (isSelfException) {
                    throw new Exception(secError.getMessage());
                } else {
                    // Any other failure, such as findElement finding no element, gets the method
                    // name and full stack trace in its message.
                    throw new Exception("Sicherheitsverfahren '" + tanArt + "' fehlerhaft: " + ExceptionUtils.getStackTrace(secError));
                }
            }
        } catch (TimeoutException noSecondSec) {
            // Falls keine TAN abgefragt wird
            LogDebug.invoke(LogDebug,
                    logIdent + getLogMethod + "Sicherheitsverfahren '" + tanArt + "' wird NICHT (direkt) abgefragt ... mache weiter ..." + noSecondSec.getMessage());
        }
        // return final selenium session
        return seleniumWebDriver;
    }

}
