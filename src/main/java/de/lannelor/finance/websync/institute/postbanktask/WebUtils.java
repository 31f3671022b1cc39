package de.lannelor.finance.websync.institute.postbanktask;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Static helpers for the Postbank web flow. Logging, progress output and the TAN dialog are
 * reached only through reflection on the classes passed into each method.
 */
public class WebUtils {

    // CookieBanner
    static String COOKIE_DETECT_PATH = "#usercentrics-root,#uc-center-container";
    static String COOKIE_ACCEPT_PATH = "button[data-testid='uc-accept-all-button']";

    // Ladeanzeige
    static String LOADER_CATCHSTRING = "DummyCatchString";
    static String LOADER_EXCLUSIONS = "DummyExclutionCatchString";
    static String LOADER_PATH = "//*[contains(.,'c-spinner')]";
    static String LOADER_TEXT = "DummyLoaderText";

    /**
     * Shared static state. Every call to checkSeleniumResponseHasError rewrites all three slots
     * before passing the array on.
     */
    protected static String[] xpathSearchString = new String[3];

    // Auswahl der Such-Strings für Pfade, in denen Fehlermeldungen vermutet bzw. erwartet werden
    protected static void setSerchStrings() {

        // Suche in Fehlermeldungsboxen (overlays)
        xpathSearchString[0] = "//div[@role='alert']//*[text()!=''][not(self::span)]";
        xpathSearchString[1] = "//div[contains(@class,'c-modal--alert')]//*[text()!='']";

        // Hinweis auf Systemarbeiten wird nur innerhalb von eindeutig sichtbaren Dialogen
        // (keine mit "display: none;") erkannt.
        xpathSearchString[2] = "(//div[@role='dialog' and contains(.,'aufgrund von Systemarbeiten') and not(contains(@style,'display: none;')) and not(contains(@style,'display:none;'))])[last()]";
    
    }

    /**
     * One slot, rewritten by setSerchExclusionStrings on every check.
     */
    protected static String[] xpathSearchStringExclusion = new String[1];

    // Auswahl der zu überspringenden "falschen" Such-Strings für Pfade, in denen Fehlermeldungen nicht erwartet werden
    protected static void setSerchExclusionStrings() {

        // Platzhalter
        xpathSearchStringExclusion[0] = "Dummy";
    
    }

    /**
     * Fills both search arrays and then lets SeleniumUtils inspect the page. Any failure reaches
     * the caller as a plain Exception that carries only the original message.
     */
    protected static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        // Mandanten-Parameter
        String logIdent = "[WebSync:Postbank] ";
        // The display name and logo file are handed to the check for its messages and dialogs.
        String longName = "Postbank AG";
        String logoPath = "institutlogo-postbankcreditcard.png";

        // Filling the arrays must come before the check, because the check reads them.
        try {

            // xpathSearch String setzen
            setSerchStrings();
            setSerchExclusionStrings();

            // xpathSearch durchführen (ggf. mit Exception)
            SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, logoPath, xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);

            return;

        } catch (Exception error) {

            // The original exception type and stack trace are not passed on, only the message.
            throw new Exception(error.getMessage());
        
        }

    }

    // Hilfsmethode zum Handles des BestSign und zur dabei notwendigen Überwachung auf Ladeanzeige;
    // wartet höchstens 60 Zyklen zu je 3 Sekunden auf die Freigabe.
    protected static void authBestSign(WebDriver seleniumWebDriver, boolean authManual, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        // Setze Methoden für die Nachrichtenausgabe 
        Method LogInfo = externalLogger.getMethod("info", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        // Method.invoke ignores its first argument for static methods, so info, debug, trace and
        // log must be static on the passed classes; the Method objects passed as receivers here
        // and below are never used as targets.
        Method LogTrace = externalLogger.getMethod("trace", String.class);
        Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);

        // Mandanten-Parameter
        String logIdent = "[WebSync:Postbank] ";

        // Exception-Steuerung
        boolean isSelfException = false;

        // Everything except the method's own timeout is rethrown with the "Warten auf
        // BestSign-Freigabe fehlerhaft" prefix and the full stack trace.
        try {

            // Starte Freigabe
            if (authManual) {

                try {

                    // In manual mode the approval button is clicked first. A click failure is
                    // wrapped with its full stack trace and then wrapped again by the outer catch.
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitBestSign", "//section[@id='container_bestSign']//button[text()='Freigeben']", LOADER_CATCHSTRING, LOADER_EXCLUSIONS, LOADER_PATH, LOADER_TEXT, true, externalLogger);

                } catch (Exception error) {

                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));

                }

            }

            // Hilfsvariable zur Zwischenspeicherung eines WebElements
            WebElement waiterCheck = null;

            // Meldung an den Monitor
            MonitorLog.invoke(MonitorLog, "Warte auf BestSign-Freigabe ...");

            // Setze Zyklen-Zähler zur Überwachung des waitings (für Loop-Break) zurück
            int rounds = 0;

            // Setze Prüf-Switch für while-Schleife TRUE zum Starten
            boolean waitBestSign = true;

            // Warte zu Beginn immer
            Thread.sleep(3000);

            // XPATH des BestSign-Panels
            String checkContentPath = "//db-banking-2fa-panel[contains(.,'Sie den Login in Ihrer BestSign App')]";

            do {

                // Prüfe, ob BestSign-Freigabe noch aktiv, oder ob innerhalb des Divs bereits Ladeanzeige "spinner" gefunden wurde
                if (authManual) {

                    // Wenn Element noch sichtbar, dann Div-"spinner" weiterhin prüfen
                    try {

                        // Prüfe, ob Element noch "anwesend" ist
                        LogDebug.invoke(LogTrace, logIdent + "{authManual} bestsignCheck (findElement): " + checkContentPath);
                        // A missing panel ends the wait on the first round, in which case no sleep
                        // is taken and the counter stays at zero.
                        waiterCheck = seleniumWebDriver.findElement(By.xpath(checkContentPath));

                    } catch (TimeoutException | NoSuchElementException e) {

                        LogDebug.invoke(LogTrace, logIdent + "{authManual} OK. Nicht gefunden, BestSign wohl abgeschlossen");

                        // Beende das Warten
                        waitBestSign = false;

                    }

                    // Prüfe, ob Element noch "aktuell" ist (Debug/Trace)
                    if (waitBestSign) {

                        // "Ping der aktuelle Anwesenheit des WebElements des Buttons auf der Seite
                        Boolean staleElement = true;
                        // The outerHTML read also serves as a staleness probe. On a stale
                        // reference the panel is looked up again and probed again. If it can no
                        // longer be found, both inner loops end and so does the outer wait.
                        while (staleElement) {

                            // Springe aus Schleife, wenn WebElement noch vorhanden
                            try {
                                
                                // Logge das aktuelle outerHTML des Dialog-Elements
                                LogTrace.invoke(LogTrace, logIdent + "{authManual} buttonCheck (outerHTML): " + waiterCheck.getAttribute("outerHTML"));

                                // OK, keine StaleElement-Exception, weiter
                                staleElement = false;

                            } catch (StaleElementReferenceException ex) {

                                try {

                                    LogDebug.invoke(LogTrace, logIdent + "{authManual} buttonCheck (get outerHTML) -> StaleElementReferenceException; Daher nun nochmals buttonCheck (findElement): " + checkContentPath);
                                    // A successful new lookup sends the loop back to the outerHTML
                                    // probe with the fresh element.
                                    waiterCheck = seleniumWebDriver.findElement(By.xpath(checkContentPath));
                                
                                } catch (TimeoutException | NoSuchElementException e) {

                                    LogDebug.invoke(LogTrace, logIdent + "{authManual} OK. Nicht gefunden, BestSign wohl abgeschlossen");

                                    // Beende die Schleife
                                    waitBestSign = false;

                                }

                                // Warte ab, falls StaleElement (nur solange das Element noch gefunden wird)
                                staleElement = waitBestSign;

                            }

                        }

                        // Prüfe, ob ein Button-Element bereits zum Despinnen freigegeben wurde
                        staleElement = true;
                        // In manual mode the wait also ends while the panel still exists, as soon
                        // as its outerHTML no longer contains "c-spinner". A stale reference here
                        // is re-resolved the same way as in the loop above.
                        while (staleElement) {

                            // Springe aus Schleife, wenn WebElement noch vorhanden
                            try {
                                
                                // Prüfe, ob Dialog-Element die C-Spinner-Klasse enthält
                                if (!waiterCheck.getAttribute("outerHTML").contains("c-spinner")) {

                                    // Ending here skips the 3-second sleep, so the loop exits
                                    // right after this round.
                                    LogDebug.invoke(LogTrace, logIdent + "{authManual} buttonCheck (get outerHTML contains 'c-spinner') nicht zutreffend, BestSign wohl abgeschlossen, beende BestSign...");

                                    // Danach aufräumen
                                    waitBestSign = false;

                                }

                                // OK, keine StaleElement-Exception, weiter
                                staleElement = false;

                            } catch (StaleElementReferenceException ex) {

                                try {

                                    LogDebug.invoke(LogTrace, logIdent + "{authManual} buttonCheck (get outerHTML) -> StaleElementReferenceException; Daher nun nochmals buttonCheck (findElement): " + checkContentPath);
                                    waiterCheck = seleniumWebDriver.findElement(By.xpath(checkContentPath));
                                
                                } catch (TimeoutException | NoSuchElementException e) {

                                    LogDebug.invoke(LogTrace, logIdent + "{authManual} OK. Nicht gefunden, BestSign wohl abgeschlossen");

                                    // Beende die Schleife
                                    waitBestSign = false;

                                }

                                // Warte ab, falls StaleElement (nur solange das Element noch gefunden wird)
                                staleElement = waitBestSign;

                            }

                        }

                    }


                } else {

                    // Without manual approval, only the panel's disappearance ends the wait. The
                    // spinner is not checked in this branch.
                    try {

                        LogDebug.invoke(LogTrace, logIdent + "xpathCheck: 'Warte auf BestSign Freigabe' ..." + checkContentPath);
                        waiterCheck = seleniumWebDriver.findElement(By.xpath(checkContentPath));

                    } catch (TimeoutException | NoSuchElementException e) {

                        LogDebug.invoke(LogTrace, logIdent + "OK. Nicht gefunden, BestSign wohl abgeschlossen");

                        // Beende das Warten
                        waitBestSign = false;

                    }

                }

                // Warte weiter, falls noch gewartet werden muss
                if (waitBestSign) {

                    LogInfo.invoke(LogInfo, logIdent + "Warte weiter auf BestSign-Freigabe (weitere 3 Sekunden) ...");
                    // Fixed 3-second polling interval between panel checks.
                    Thread.sleep(3000);
                    // The counter only advances when another 3-second sleep is taken. 60 sleeps
                    // give 60 × 3 s = 180 s, plus the initial 3 s, so the limit is reached after
                    // just over three minutes.
                    rounds = rounds + 1;

                }

                // Nach spätestens >3 Minuten über 60 Zyklen des do->while heraus
                if (rounds >= 60) { 

                    // This flag makes the outer catch pass on only this message, without the
                    // general prefix and stack trace.
                    isSelfException = true;

                    throw new Exception("BestSign-Authentifizierung auch nach 3 Minuten nicht abgeschlossen. Warten auf BestSign-Freigabe abgebrochen");

                }

            } while (waitBestSign);

        } catch (Exception error) {

            // Bestimme die zu werfende Exceptions
            if (isSelfException) {

                // Spreche selfException einfach nur weiter
                throw new Exception(error.getMessage());

            } else {

                // Spreche allgemeine Exception
                throw new Exception("Warten auf BestSign-Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));

            }

        }

    }




    // TAN-Freigabe für chipTAN
    //
    //  Es wird eine TANDialog-Eingabe benötigt - Eine Zwischenspeicherung gibt es nicht.
    protected static void authChipTAN(WebDriver seleniumWebDriver, boolean authManual, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        // Setze Methoden für die Nachrichtenausgabe
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogTrace = externalLogger.getMethod("trace", String.class);

        // Looked up before any browser action, so a missing askTAN fails before anything is
        // clicked.
        Method DialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);
        
        // Funktions-Parameter
        String getLogMethod = "[authChipTAN] ";
        
        // WebDriverWait mit 3 Sekunden Wartezeit
        WebDriverWait wait3 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));
        
        // Format für xpath-Prüfungen
        String loaderCatchString = "DummyCatchString";
        String loaderExclusion = "DummyLoaderExclution";
        String loaderPath = "//*[contains(.,'c-spinner')]";
        String loaderText = "DummyLoaderText";
        
        // The last button of the chipTAN section starts the chipTAN request in manual mode.
        String submitButtonPath = "(//section[@id='container_chipTan']//button)[last()]";
        // The second-to-last button of the chipTAN section submits the TAN, while the last button
        // (submitButtonPath) requests chipTAN.
        String submitButtonPath2 = "(//section[@id='container_chipTan']//button)[last()-1]";

        // Exception-Steuerung
        boolean isSelfException = false;

        try {

            // TAN-Art durch klick auf gewünschte FreigabeButton anfordern

            // Starte Freigabe
            if (authManual) {

                try {

                    // Starte den Wartevorgang
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "requestChipTan", submitButtonPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
                    // Each click is followed by waiting until the same button loses its spinner,
                    // so the next step only starts once the page has settled.
                    waitButtonLoader(seleniumWebDriver, submitButtonPath, externalLogger, externalProgressMonitor, externalDialogInterface);

                } catch (Exception error) {

                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));

                }

            }

            // TAN-Code anfordern
            try {

                // Starte den Wartevorgang
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "requestChipTanCode", "//span[contains(.,'chipTAN manuell generieren')]//parent::button", loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
                // This requests manual TAN generation. The instruction list and the input field
                // are read only after its spinner is gone.
                waitButtonLoader(seleniumWebDriver, "//span[contains(.,'chipTAN manuell generieren')]//parent::button", externalLogger, externalProgressMonitor, externalDialogInterface);

            } catch (Exception error) {

                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));

            }

            // Lese Anweisungstext ab
            String secText = seleniumWebDriver.findElement(By.xpath("//section[@id='container_chipTan']//ol")).getText();
            LogTrace.invoke(LogTrace, "[WebSync:Postbank] secText: " + secText);

            // Öffne Webelement für die Eingabe
            wait3.until(ExpectedConditions.presenceOfElementLocated(By.id("chipTanInput")));
            // The input field must appear within 3 seconds, otherwise the wait throws and the
            // outer catch wraps the TimeoutException.
            WebElement chipTanInput = seleniumWebDriver.findElement(By.id("chipTanInput"));
            // This logs the WebElement's toString, not the field's content.
            LogDebug.invoke(LogDebug, "[WebSync:Postbank] chipTanInput: " + chipTanInput);

            String userTanInput = null;

            // Triggere Dialog-Manager zur Freigabe
            String tanArt = "chipTAN";
            try {

                // askTAN must be static and take (TAN type, instruction text, logo file name) in
                // this order. Its result is cast to String and typed into the input field.
                userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText, "institutlogo-postbankcreditcard.png");
                    
            } catch (InvocationTargetException error) {

                isSelfException = true;

                // Only a cause whose text contains "OperationCanceledException" is reported as a
                // user abort. Every other dialog failure is logged with its stack trace and
                // rethrown. In both cases isSelfException keeps the outer catch from adding the
                // prefix again.
                if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
                    
                    throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
                
                } else {

                    LogError.invoke(LogError, "[WebSync:Postbank] " + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
                    throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());

                }

            }

            // The field is clicked and filled only after the dialog has returned, so a cancelled
            // dialog leaves it untouched.
            chipTanInput.click();
            chipTanInput.sendKeys(userTanInput);

            // Despinniere und speichere (vorletzter Button der Sektion)
            try {

                // Starte den Wartevorgang
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitChipTan", submitButtonPath2, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
                waitButtonLoader(seleniumWebDriver, submitButtonPath2, externalLogger, externalProgressMonitor, externalDialogInterface);

                return;

            } catch (Exception error) {

                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));

            }

        } catch (Exception error) {

            // Bestimme die zu werfende Exceptions
            if (isSelfException) {

                // Spreche selfException einfach nur weiter
                throw new Exception(error.getMessage());

            } else {

                // Spreche allgemeine Exception
                throw new Exception("chipTan-Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));

            }

        }

    }



    // TAN-Freigabe für mTAN
    //
    //  Es wird eine TANDialog-Eingabe benötigt - Eine Zwischenspeicherung gibt es nicht.
    protected static void authMTAN(WebDriver seleniumWebDriver, boolean authManual, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        // Setze Methoden für die Nachrichtenausgabe
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogTrace = externalLogger.getMethod("trace", String.class);

        Method DialogAskTan = externalDialogInterface.getMethod("askTAN", String.class, String.class, String.class);
        
        // Funktions-Parameter
        String getLogMethod = "[authMTAN] ";
        
        // WebDriverWait mit 3 Sekunden Wartezeit
        WebDriverWait wait3 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));
        
        // Format für xpath-Prüfungen
        String loaderCatchString = "DummyCatchString";
        String loaderExclusion = "DummyLoaderExclution";
        String loaderPath = "//*[contains(.,'c-spinner')]";
        String loaderText = "DummyLoaderText";
        // For mTAN, the last button of the section both requests the TAN and submits it.
        String submitButtonPath = "(//section[@id='container_mobileTan']//button)[last()]";

        // Exception-Steuerung
        boolean isSelfException = false;

        try {

            // TAN-Art durch klick auf gewünschte FreigabeButton anfordern

            // Starte Freigabe
            if (authManual) {

                try {

                    // Starte den Wartevorgang
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "requestMTAN", submitButtonPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
                    waitButtonLoader(seleniumWebDriver, submitButtonPath, externalLogger, externalProgressMonitor, externalDialogInterface);

                } catch (Exception error) {

                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));

                }

            }

            // Lese Anweisungstext ab
            String secText = seleniumWebDriver.findElement(By.xpath("//section[@id='container_mobileTan']//span[contains(@class,'u-copy-m')]")).getText();
            LogTrace.invoke(LogTrace, "[WebSync:Postbank] secText: " + secText);

            // Öffne Webelement für die Eingabe
            wait3.until(ExpectedConditions.presenceOfElementLocated(By.id("mobileTanInput")));
            // The input field must appear within 3 seconds of the instruction text being read.
            WebElement inputMTAN = seleniumWebDriver.findElement(By.id("mobileTanInput"));
            LogDebug.invoke(LogDebug, "[WebSync:Postbank] inputMTAN: " + inputMTAN);

            String userTanInput = null;

            // Triggere Dialog-Manager zur Freigabe
            String tanArt = "mobileTAN";
            try {

                userTanInput = (String) DialogAskTan.invoke(DialogAskTan, tanArt, secText, "institutlogo-postbankcreditcard.png");
                    
            } catch (InvocationTargetException error) {

                isSelfException = true;

                // Same abort rule as for chipTAN. Only a cause text containing
                // "OperationCanceledException" counts as a user abort.
                if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
                    
                    throw new Exception("Abbruch der " + tanArt + "-Eingabe durch Benutzer (OperationCanceledException)");
                
                } else {

                    LogError.invoke(LogError, "[WebSync:Postbank] " + getLogMethod + "TANAuthDialog fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
                    throw new Exception("TANAuthDialog fehlerhaft: " + error.getMessage());

                }

            }

            inputMTAN.click();
            inputMTAN.sendKeys(userTanInput);

            // Despinniere und speichere
            try {

                // Starte den Wartevorgang
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitMTAN", submitButtonPath, loaderCatchString, loaderExclusion, loaderPath, loaderText, true, externalLogger);
                // The method returns only after the submit button has lost its spinner or
                // disappeared.
                waitButtonLoader(seleniumWebDriver, submitButtonPath, externalLogger, externalProgressMonitor, externalDialogInterface);

                return;

            } catch (Exception error) {

                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));

            }

        } catch (Exception error) {

            // Bestimme die zu werfende Exceptions
            if (isSelfException) {

                // Spreche selfException einfach nur weiter
                throw new Exception(error.getMessage());

            } else {

                // Spreche allgemeine Exception
                throw new Exception("mobileTan-Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));

            }

        }

    }
    

    // Hilfsmethode zum Warten auf das Ende eines Buttondespinning über den XPATH des Buttons
    protected static void waitButtonLoader(WebDriver seleniumWebDriver, String buttonPath, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        // Setze Methoden für die Nachrichtenausgabe
        Method LogInfo = externalLogger.getMethod("info", String.class);
        Method LogTrace = externalLogger.getMethod("trace", String.class);

        // Mandanten-Parameter
        String logIdent = "[WebSync:Postbank] ";

        // Hilfsvariable zur Zwischenspeicherung eines WebElements
        WebElement waiterCheck = null;

        // Setze Prüf-Switch für while-Schleife TRUE zum Starten
        boolean waitButtonLoader = true;

        // Warte zu Beginn immer
        Thread.sleep(1000);

        do {

            // Suche den Button, bei Nichtfinden bleibt waiterCheck NULL
            try { 

                // A button that can no longer be found ends the wait immediately. There is no
                // cycle limit: the loop runs one-second rounds for as long as the button's
                // outerHTML contains "c-spinner".
                waiterCheck = seleniumWebDriver.findElement(By.xpath(buttonPath)); 

            } catch (TimeoutException | NoSuchElementException e) {

                waiterCheck = null;
                waitButtonLoader = false;

            }

            // Prüfe weiter, falls es das Element noch immer gibt
            if (waiterCheck != null) {

                // "Ping" der aktuelle Anwesenheit des WebElements des Buttons auf der Seite
                try {

                    // The log read doubles as a staleness probe. A stale button is looked up once
                    // more before the spinner check, and if it is gone the wait ends.
                    LogTrace.invoke(LogTrace, logIdent + "buttonCheck (outerHTML): " + waiterCheck.getAttribute("outerHTML"));

                } catch (StaleElementReferenceException ex) {

                    // Hole erneuert, wenn verwaist
                    try { waiterCheck = seleniumWebDriver.findElement(By.xpath(buttonPath)); }
                    catch (TimeoutException | NoSuchElementException goneError) { waiterCheck = null; waitButtonLoader = false; }

                }

                // Prüfe, ob Dialog-Element die C-Spinner-Klasse enthält
                if (waiterCheck != null && !waiterCheck.getAttribute("outerHTML").contains("c-spinner")) {

                    // Danach aufräumen
                    waitButtonLoader = false;

                }

                // Warte weiter, wenn noch gewartet werden muss
                if (waitButtonLoader) {

                    // One-second polling interval. Together with the initial sleep, even a button
                    // without a spinner costs at least one second.
                    LogInfo.invoke(LogInfo, logIdent + "Loader 'Button-Spinner' erkannt, warte 1 Sekunde ...");
                    Thread.sleep(1000);

                }


            } else {

                // Spring aus der Schleife
                waitButtonLoader = false;

            }

        } while (waitButtonLoader);

    }

}
