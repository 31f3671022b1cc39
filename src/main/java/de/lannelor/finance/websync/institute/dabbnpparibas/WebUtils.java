/*
 * Runs the two-factor steps and the error checks for one online-banking site that is driven
 * through HtmlUnit, with a Selenium variant for the error check. Each TAN method takes the current
 * HtmlPage and looks for its own marker element by XPath. If the marker is there, the method
 * clicks or submits, waits for background JavaScript, checks the follow-up page through
 * checkHTMLUnitResponseHasError and returns the newest page; if not, it returns the page it was
 * given. Logging and user dialogs are reached only by reflection on the Class objects passed in,
 * looking up methods such as debug, warn and askTAN by name. Because invoke gets the Method object
 * as its receiver, those methods must be static. The two response checkers fill the shared static
 * arrays before handing them to the utility classes, while checkResponse and formErrorMessage form
 * a separate path that finds error markup in raw text, shows it in a dialog and throws it.
 */
package de.lannelor.finance.websync.institute.dabbnpparibas;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomText;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlDivision;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.openqa.selenium.WebDriver;

/**
 * Holds only static helpers, so the two arrays below are shared by every caller in the process.
 */
public class WebUtils
{
    /**
     * Two XPath expressions, each selecting a div or p with a given error class whose text is not
     * empty. The slots stay null until setSerchStrings runs, and each call of the two response
     * checkers writes them again before use.
     */
    protected static String[] xpathSearchString = new String[2];
    /**
     * Two text fragments passed to the response utilities next to the XPath array;
     * setSerchExclusionStrings fills them, and they are written again on each check call.
     */
    protected static String[] xpathSearchStringExclusion = new String[2];

    /**
     * Writes fixed values, so calling it again is harmless. It must run before the array is passed
     * on, because until then both slots are null.
     */
    protected static void setSerchStrings()
    {
        xpathSearchString[0] = "//div[@class='fehlermeldung' and text()!='']";
        xpathSearchString[1] = "//p[@class='error' and text()!='']";
    }

    /**
     * Like setSerchStrings, it only assigns constants, so it can be called any number of times.
     */
    protected static void setSerchExclusionStrings()
    {
        xpathSearchStringExclusion[0] = "Bitte aktivieren Sie Cookies in Ihren Browser-Einstellungen";
        xpathSearchStringExclusion[1] = "ist eine TAN-Freigabe erforderlich";
    }

    /**
     * Fills both shared arrays, then hands the response text and driver to
     * SeleniumUtils.checkWebDriverResponse. The call also passes the reflective collaborators,
     * this site's log prefix, its display name and its logo file name.
     */
    public static void checkSeleniumResponseHasError(String responsePageAsString,
                                                     WebDriver seleniumWebDriver,
                                                     java.lang.Class<?> externalLogger,
                                                     java.lang.Class<?> externalProgressMonitor,
                                                     java.lang.Class<?> externalDialogInterface) throws Exception
    {
        String logIdent = "[WebSync:DAB] ";
        String longName = "DAB BNP Paribas S.A.";

        try
        {
            // Both setters run before the delegated call, so the arrays are filled even on the
            // very first check in a fresh process.
            setSerchStrings();
            setSerchExclusionStrings();

            SeleniumUtils.checkWebDriverResponse(responsePageAsString,
                                                 seleniumWebDriver,
                                                 logIdent,
                                                 longName,
                                                 "institutlogo-dabbnpparibas.png",
                                                 xpathSearchString,
                                                 xpathSearchStringExclusion,
                                                 externalLogger,
                                                 externalProgressMonitor,
                                                 externalDialogInterface);
        }
        catch(Exception error)
        {
            // Callers get a plain Exception that carries only the message text; the original type
            // and stack trace are not kept.
            throw new Exception(error.getMessage());
        }
    }

    /**
     * HtmlUnit counterpart of the Selenium check, without a progress monitor. Each of the three
     * TAN methods calls it after every click or submit.
     */
    public static void checkHTMLUnitResponseHasError(String pageResponse,
                                                     Page currentPage,
                                                     java.lang.Class<?> externalLogger,
                                                     java.lang.Class<?> externalDialogInterface) throws Exception
    {
        String logIdent = "[WebSync:DAB] ";
        String longName = "DAB BNP Paribas S.A.";
        
        try
        {
            setSerchStrings();
            setSerchExclusionStrings();

            HTMLUnitUtils.checkHTMLUnitWebClientResponse(pageResponse,
                                                         currentPage,
                                                         logIdent,
                                                         longName,
                                                         "institutlogo-dabbnpparibas.png",
                                                         xpathSearchString,
                                                         xpathSearchStringExclusion,
                                                         externalLogger,
                                                         externalDialogInterface);
        }
        catch(Exception error)
        {
            throw new Exception(error.getMessage());
        }
    }

    /**
     * Handles a release step that shows a link whose text contains 'Zur TAN Freigabe'; clicking it
     * only opens the next page, and no TAN is typed here. With the link present, it returns the
     * page the click reached, after checking that page for server errors. Without it, it returns
     * dataPage unchanged.
     */
    public static HtmlPage checkTANRequest(WebClient syncWebClient, HtmlPage dataPage, java.lang.Class<?> externalLogger, java.lang.Class<?> externalDialogInterface) throws Exception
    {
        // Logging
        java.lang.reflect.Method LogDebug = externalLogger.getMethod("debug", new Class[] {java.lang.String.class});
        // The debug lookup just above runs before the try, so a logger class without a public
        // debug(String) reaches the caller as an unwrapped NoSuchMethodException.
        String logIdent = "[WebSync:DAB] ";

        // xPath
        String getLogMethod = "[checkTANRequest] ";
        String tanArt = "TAN-Request";
        String detectTANrequestPath = "//a[contains(.,'Zur TAN Freigabe')]";

        // Set just before throwing a message that is already meant for the user, so the outer
        // catch rethrows only that message. Any other failure is wrapped there with the TAN-type
        // prefix and a full stack trace.
        boolean isSelfException = false;

        try
        {
            // Initialisierung
            LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Prüfen auf "+tanArt+"-Verfahren der Zwei-Faktor-Authentifizierung ...");

            // getFirstByXPath returns the first match or null; null means the step is absent and
            // the method falls through to the else branch.
            HtmlAnchor detectTANrequestButton = (HtmlAnchor) dataPage.getFirstByXPath(detectTANrequestPath);
            LogDebug.invoke(LogDebug, logIdent+getLogMethod+"detectTANrequestButton: "+detectTANrequestButton);
            if (detectTANrequestButton != null)
            {
                // TAN-Abfragelink bestimmen
                HtmlAnchor callTanOffer = null;
                // The same query runs a second time in its own try. If it throws, the failure is
                // only logged, callTanOffer stays null, no click happens and the original page is
                // returned.
                try
                {
                    callTanOffer = (HtmlAnchor) dataPage.getFirstByXPath("//a[contains(.,'Zur TAN Freigabe')]");
                    LogDebug.invoke(LogDebug, logIdent+getLogMethod+"callTanOffer: "+callTanOffer);
                }
                catch(Exception callTanOfferError)
                {
                    LogDebug.invoke(LogDebug, logIdent+getLogMethod+"xPath callTanOffer ergab Fehler: "+callTanOfferError.getMessage());
                }

                // TAN-Abfrage anstoßen
                if (callTanOffer != null)
                {
                    try
                    {
                        // Reassigning dataPage makes the server-error check and the return value
                        // use the page that the click led to.
                        dataPage = callTanOffer.click();

                        // JavaScript fertig laden lassen
                        syncWebClient.waitForBackgroundJavaScript(5000);  // 5000ms -> 5 Sekunden
                        // Besides waiting up to five seconds for background JavaScript, the method
                        // adds a fixed one-second pause, so each click can take about six seconds.
                        Thread.sleep(1000);

                        LogDebug.invoke(LogDebug, logIdent+getLogMethod+"DataPage (callTanOffer): "+dataPage);
                    }
                    catch(Exception error)
                    {
                        // The stack-trace text is built here, so the flag stops the outer catch
                        // from wrapping it a second time.
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                    }
                    // This check sits outside the inner try and leaves isSelfException false. The
                    // outer catch therefore adds the 'TAN-Request-Verarbeitung fehlerhaft: '
                    // prefix and the stack trace to this message.
                    if (dataPage == null) {throw new Exception ("Die TanAnforderungsAufruf-Folgeseite konnte nicht aufgerufen werden!");}

                    // Prüfung auf Server-Fehlermeldung (alle bekannten Formen)
                    String dataPageXML = dataPage.asXml();
                    try
                    {
                        // A server error on the follow-up page ends the method; its message is
                        // prefixed once here and passed up unchanged by the outer catch.
                        checkHTMLUnitResponseHasError(dataPageXML,
                                                      dataPage,
                                                      externalLogger,
                                                      externalDialogInterface);
                    }
                    catch(Exception error)
                    {
                        isSelfException = true;
                        throw new Exception("Fehlermeldung des Servers: "+error.getMessage());
                    }
                }

                LogDebug.invoke(LogDebug, logIdent+getLogMethod+tanArt+"TAN-Request gestartet ... untersuche Tan-Abfrage ...");
            }
            else
            {
                LogDebug.invoke(LogDebug, logIdent+getLogMethod+tanArt+"' wird NICHT (direkt) abgefragt ... mache weiter ...");
            }

            // Either the page reached by the click or, when no link was found, the caller's own
            // page.
            return dataPage;
        }
        catch(Exception error)
        {
            // For example, a failing log call inside the try arrives here with the flag false and
            // surfaces as 'TAN-Request-Verarbeitung fehlerhaft: ' followed by its stack trace.
            if (isSelfException) throw new Exception(error.getMessage());
            else throw new Exception(tanArt+"-Verarbeitung fehlerhaft: "+ExceptionUtils.getStackTrace(error));
        }
    }

    
    /**
     * Detects the mobile TAN step, clicks the link that has the TAN sent, checks the page for
     * server errors and reads the prompt. It then loops: ask the user through askTAN, type the
     * answer, submit, and repeat while the response shows the wrong-input hint. It returns the
     * last page reached, or dataPage unchanged when the marker is missing.
     */
    public static HtmlPage checkForMTAN(WebClient syncWebClient, HtmlPage dataPage, java.lang.Class<?> externalLogger, java.lang.Class<?> externalDialogInterface) throws Exception
    {
        // Logging
        java.lang.reflect.Method LogError = externalLogger.getMethod("error", new Class[] {java.lang.String.class});
        java.lang.reflect.Method LogDebug = externalLogger.getMethod("debug", new Class[] {java.lang.String.class});
        String logIdent = "[WebSync:DAB] ";

        // DialogInterface
        java.lang.reflect.Method DialogWarn = externalDialogInterface.getMethod("warn", new Class[] {java.lang.String.class, java.lang.String.class});
        // askTAN must take three Strings: the TAN type label, the prompt text and the logo file
        // name. warn takes a message and a logo file name. All four lookups run before the try, so
        // a missing method is not wrapped.
        java.lang.reflect.Method DialogAskTan = externalDialogInterface.getMethod("askTAN", new Class[] {java.lang.String.class, java.lang.String.class, java.lang.String.class});

        // xPath
        String getLogMethod = "[checkForMTAN] ";
        String tanArt = "mobileTAN";
        // The same expression both detects the step and finds the link to click, so matching
        // either the link text or the id is enough.
        String detectTANformPath = "//a[contains(.,'mobileTAN anfordern') or @id='strongLogin_confirm_gen_mtan']";
        String secTextPath = "//div[contains(@class,'h2') or @id='authDialog']//text()";
        String tanInputPath = "//input[@id='strongLogin_confirm_da_mtan']";
        // The submit link is found by a fixed id, the same one the SecurePlus method uses.
        String submitTanPath = "//a[@id='confirmStrongLogin_submitButton']";

        boolean isSelfException = false;

        try
        {
            // Initialisierung
            LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Prüfen auf "+tanArt+"-Verfahren der Zwei-Faktor-Authentifizierung ...");

            HtmlAnchor detectTANButton = (HtmlAnchor) dataPage.getFirstByXPath(detectTANformPath);
            LogDebug.invoke(LogDebug, logIdent+getLogMethod+"detectTANButton: "+detectTANButton);
            if (detectTANButton != null)
            {
                LogDebug.invoke(LogDebug, logIdent+getLogMethod+tanArt+" ist als Verfahren gesetzt ... Beginne Abfrage ...");

                // TAN-Abfragelink bestimmen
                HtmlAnchor callTanButton = (HtmlAnchor) dataPage.getFirstByXPath(detectTANformPath);
                LogDebug.invoke(LogDebug, logIdent+getLogMethod+"callTanButton: "+callTanButton);

                // TAN-Abfrage anstoßen
                try
                {
                    // callTanButton comes from the query that just matched on the same unchanged
                    // page, so the click has a target.
                    dataPage = callTanButton.click();

                    // JavaScript fertig laden lassen
                    syncWebClient.waitForBackgroundJavaScript(5000);  // 5000ms -> 5 Sekunden
                    Thread.sleep(1000);

                    LogDebug.invoke(LogDebug, logIdent+getLogMethod+"DataPage (callTan): "+dataPage);
                }
                catch(Exception error)
                {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                }
                // Outside the inner try, so this message ends up with the processing prefix and a
                // stack trace from the outer catch.
                if (dataPage == null) {throw new Exception ("Die TanAnforderungs-Folgeseite konnte nicht aufgerufen werden!");}

                // Prüfung auf Server-Fehlermeldung (alle bekannten Formen)
                String dataPageXML = dataPage.asXml();
                try
                {
                    // The page reached after requesting the TAN is checked before its prompt text
                    // is read, so a server error stops the method before any dialog opens.
                    checkHTMLUnitResponseHasError(dataPageXML,
                                                  dataPage,
                                                  externalLogger,
                                                  externalDialogInterface);
                }
                catch(Exception error)
                {
                    isSelfException = true;
                    throw new Exception("Fehlermeldung des Servers: "+error.getMessage());
                }


                // TAN-Abfrage übernehmen
                String secText = ((DomText) dataPage.getFirstByXPath("("+secTextPath+")"+"[1]")).getTextContent().trim()+"\n"+
                                 ((DomText) dataPage.getFirstByXPath("("+secTextPath+")"+"[31]")).getTextContent().trim();
                // secText joins the first and the 31st text node found under any div whose class
                // contains 'h2' or whose id is authDialog, with a line break between them. If
                // either node is missing, the lookup gives null and getTextContent throws
                // NullPointerException, which ends as a wrapped processing failure.
                LogDebug.invoke(LogDebug, logIdent+getLogMethod+"secText: "+secText);

                // The wrong-TAN check sets the flag again on each pass, so the loop runs at least
                // once and repeats only after a page that shows the hint.
                boolean retryInput = false;
                do
                {
                    String userTanInput = null;
                    try
                    {
                        // Abfrage Dialog
                        userTanInput = (String)DialogAskTan.invoke(DialogAskTan, new Object[] {tanArt,
                                                                                               secText,
                                                                                               "institutlogo-dabbnpparibas.png"});
                    }
                    catch(InvocationTargetException error)
                    {
                        // Any failure inside the dialog comes wrapped in
                        // InvocationTargetException. If the cause's text contains
                        // 'OperationCanceledException', the user cancelled and gets a message of
                        // its own; any other cause is logged with its stack trace and rethrown.
                        isSelfException = true;
                        if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString())
                         && error.getCause().toString().contains("OperationCanceledException"))
                        {
                            throw new Exception("Abbruch der "+tanArt+"-Eingabe durch Benutzer (OperationCanceledException)");
                        }
                        else
                        {
                            LogError.invoke(LogError,logIdent+getLogMethod+"TANAuthDialog fehlerhaft:\n"+ExceptionUtils.getStackTrace(error));
                            throw new Exception("TANAuthDialog fehlerhaft: "+error.getMessage());
                        }
                    }

                    //TAN eingeben
                    HtmlInput tanInput = (HtmlInput) dataPage.getFirstByXPath(tanInputPath);
                    LogDebug.invoke(LogDebug, logIdent+getLogMethod+"tanInput: "+tanInput);
                    // The click gives the field focus before type() enters the characters as
                    // keystrokes. If the page has no input with that id, tanInput is null and this
                    // throws NullPointerException.
                    tanInput.click();
                    tanInput.type(userTanInput);

                    //TAN absenden
                    HtmlAnchor submitTanButton = (HtmlAnchor) dataPage.getFirstByXPath(submitTanPath);
                    LogDebug.invoke(LogDebug, logIdent+getLogMethod+"submitTanButton: "+submitTanButton);
                    try
                    {
                        // On a retry pass this submits from the page the previous submit returned,
                        // so that error page must itself carry the input field and the button.
                        dataPage = submitTanButton.click();

                        // JavaScript fertig laden lassen
                        syncWebClient.waitForBackgroundJavaScript(5000);  // 5000ms -> 5 Sekunden
                        Thread.sleep(1000);

                        LogDebug.invoke(LogDebug, logIdent+getLogMethod+"DataPage (callTanOffer): "+dataPage);
                    }
                    catch(Exception error)
                    {
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                    }

                    if (dataPage == null) {throw new Exception ("Die Suche-Folgeseite konnte nicht aufgerufen werden!");}
                    
                    // Prüfung auf Server-Fehlermeldung (alle bekannten Formen)
                    dataPageXML = dataPage.asXml();

                    // Fehlerformulardarstellung mit Wiederholungserfordernis (dann: retryInput = true)
                    try
                    {
                        // The XML snapshot was taken just before. An element whose class contains
                        // 'input-hint--error' means the TAN was rejected: the user is warned and
                        // the loop runs again.
                        DomElement checkWrongTAN = (DomElement) dataPage.getFirstByXPath("//div[contains(@class,'input-hint--error')]");
                        if (checkWrongTAN != null)
                        {
                            // The warning always names the TAN type and passes the logo file name
                            // as the second argument.
                            DialogWarn.invoke(DialogWarn, new Object[] {"Fehlermeldung der DAB BNP Paribas S.A.:\n\n"+"\n"+"Die eingegebene "+tanArt+" ist falsch.",
                                                                        "institutlogo-dabbnpparibas.png"});
                            retryInput = true;
                        }
                        else
                        {
                            retryInput = false;
                        }
                    }
                    catch(Exception noSecondSec)
                    {
                        // If the lookup or the warn dialog throws, no retry follows and the loop
                        // ends after the server-error check below.
                        retryInput = false;
                    }

                    try
                    {
                        // Runs on every pass, even when a retry was chosen, so a server error
                        // shown together with the wrong-TAN hint still stops the loop.
                        checkHTMLUnitResponseHasError(dataPageXML,
                                                      dataPage,
                                                      externalLogger,
                                                      externalDialogInterface);
                    }
                    catch(Exception error)
                    {
                        isSelfException = true;
                        throw new Exception("Fehlermeldung des Servers: "+error.getMessage());
                    }
                }
                while (retryInput);
            }
            else
            {
                LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Sicherheitsverfahren '"+tanArt+"' wird NICHT (direkt) abgefragt ... mache weiter ...");
            }

            // The page returned by the last submit, or the caller's page when the step was absent.
            return dataPage;
        }
        catch(Exception error)
        {
            if (isSelfException) throw new Exception(error.getMessage());
            else  throw new Exception(tanArt+"-Verarbeitung fehlerhaft: "+ExceptionUtils.getStackTrace(error));
        }
    }
    
    
    /**
     * Handles the SecurePlus step, found by a div with a fixed id; unlike the mTAN method, nothing
     * is clicked to start it. Each pass reads an image's src attribute, turns it into an
     * InputStream, and passes it with the prompt text and logo name to askImageTAN. The String
     * that comes back is typed into the input and submitted, and the wrong-TAN hint repeats the
     * pass. It returns the last page, or dataPage unchanged when the div is missing.
     */
    @SuppressWarnings("unused")
	public static HtmlPage checkForQRTAN(WebClient syncWebClient, HtmlPage dataPage, java.lang.Class<?> externalLogger, java.lang.Class<?> externalDialogInterface) throws Exception
    {
        // Logging
        java.lang.reflect.Method LogError = externalLogger.getMethod("error", new Class[] {java.lang.String.class});
        java.lang.reflect.Method LogDebug = externalLogger.getMethod("debug", new Class[] {java.lang.String.class});
        // The logger class must also offer trace(String), because that lookup, like the others,
        // runs before the try.
        java.lang.reflect.Method LogTrace = externalLogger.getMethod("trace", new Class[] {java.lang.String.class});
        String logIdent = "[WebSync:DAB] ";

        // DialogInterface
        java.lang.reflect.Method DialogWarn = externalDialogInterface.getMethod("warn", new Class[] {java.lang.String.class, java.lang.String.class});
        // askImageTAN is looked up with parameters in this order: TAN type, image stream, prompt
        // text, logo file name. The invoke call below passes its arguments in the same order.
        java.lang.reflect.Method DialogAskImageTan = externalDialogInterface.getMethod("askImageTAN", new Class[] {java.lang.String.class,      // tanArt
                                                                                                                  java.io.InputStream.class,  // image
                                                                                                                  java.lang.String.class,     // beschreibung
                                                                                                                  java.lang.String.class});   // imageName

        // xPath
        String getLogMethod = "[checkForQRTAN] ";
        String tanArt = "SecurePlus";
        String detectTANformPath = "//div[@id='strongLogin_confirm_def_auth_securePlusCode']";
        String secTextPath = "//div[contains(@class,'h2') or @id='authDialog']//text()";
        String tanInputPath = "//input[@id='strongLogin_confirm_da_secureplus']";
        String submitTanPath = "//a[@id='confirmStrongLogin_submitButton']";
        // The src attribute of this image holds the base64 data that the loop turns into a stream.
        String imageToScanPath = "//img[@id='strongLogin_confirm_def_auth_securePlusCodeImage']";

        boolean isSelfException = false;

        try
        {
            // Initialisierung
            LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Prüfen auf "+tanArt+"-Verfahren der Zwei-Faktor-Authentifizierung ...");
            
            
            // The div is only used to detect the step; it is never clicked.
            HtmlDivision detectTANButton = (HtmlDivision) dataPage.getFirstByXPath(detectTANformPath);
            LogDebug.invoke(LogDebug, logIdent+getLogMethod+"detectTANButton: "+detectTANButton);
            if (detectTANButton != null)
            {
                LogDebug.invoke(LogDebug, logIdent+getLogMethod+tanArt+" ist als Verfahren gesetzt ... Beginne Abfrage ...");

                // TAN-Abfrage übernehmen
                String secText = ((DomText) dataPage.getFirstByXPath("("+secTextPath+")"+"[1]")).getTextContent().trim()+"\n"+
                                 ((DomText) dataPage.getFirstByXPath("("+secTextPath+")"+"[16]")).getTextContent().trim();
                // Built like the mTAN prompt, but from the first and the 16th text node under the
                // same expression; a missing node again ends as a wrapped processing failure.
                LogDebug.invoke(LogDebug, logIdent+getLogMethod+"secText: "+secText);

                boolean retryInput = false;
                do
                {
                    // Inhalte des Tasks "TAN bestimmen"
                    // Vorbereitung Vorlage TAN-Scan
                    String base64ImageData = ((DomElement) dataPage.getFirstByXPath(imageToScanPath)).getAttribute("src").trim();
                    // The image is read inside the loop, so after a rejected TAN the dialog shows
                    // the image from the page the last submit returned, not the first one.
                    LogTrace.invoke(LogTrace, getLogMethod+"base64ImageData: "+base64ImageData);
                    // StringCharUtils.base64ImagetoInputStream turns the src value into a stream
                    // and is given the logger class; the stream goes straight to the dialog.
                    java.io.InputStream streamImage = StringCharUtils.base64ImagetoInputStream(base64ImageData, externalLogger);
                    LogTrace.invoke(LogTrace, getLogMethod+"streamImage (InputStream): "+streamImage);

                    // TAN-Eingabe und -Übermittlung
                    String userTanInput = null;
                    try
                    {
                        // Abfrage Dialog
                        userTanInput = (String)DialogAskImageTan.invoke( DialogAskImageTan, new Object[] {tanArt,
                                                                                                          streamImage,
                                                                                                          secText,
                                                                                                          "institutlogo-dabbnpparibas.png"});
                    }
                    catch(InvocationTargetException error)
                    {
                        // Same cancel detection as in the mTAN method: the cause's text decides
                        // between the cancel message and a logged dialog failure.
                        isSelfException = true;
                        if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString())
                         && error.getCause().toString().contains("OperationCanceledException"))
                        {
                            throw new Exception("Abbruch der "+tanArt+"-Eingabe durch Benutzer (OperationCanceledException)");
                        }
                        else
                        {
                            LogError.invoke(LogError,getLogMethod+"TANAuthDialog fehlerhaft:\n"+ExceptionUtils.getStackTrace(error));
                            throw new Exception("TANAuthDialog fehlerhaft: "+error.getMessage());
                        }
                    }

                    //TAN eingeben
                    HtmlInput tanInput = (HtmlInput) dataPage.getFirstByXPath(tanInputPath);
                    LogDebug.invoke(LogDebug, logIdent+getLogMethod+"tanInput: "+tanInput);
                    // A missing input on the current page gives NullPointerException here, which
                    // ends as a wrapped processing failure.
                    tanInput.click();
                    tanInput.type(userTanInput);

                    //TAN absenden
                    HtmlAnchor submitTanButton = (HtmlAnchor) dataPage.getFirstByXPath(submitTanPath);
                    LogDebug.invoke(LogDebug, logIdent+getLogMethod+"submitTanButton: "+submitTanButton);
                    try
                    {
                        // Reassigning dataPage means the next pass reads the image, input field
                        // and button from the page this submit led to.
                        dataPage = submitTanButton.click();

                        // JavaScript fertig laden lassen
                        syncWebClient.waitForBackgroundJavaScript(5000);  // 5000ms -> 5 Sekunden
                        Thread.sleep(1000);

                        LogDebug.invoke(LogDebug, logIdent+getLogMethod+"DataPage (callTanOffer): "+dataPage);
                    }
                    catch(Exception error)
                    {
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                    }

                    if (dataPage == null) {throw new Exception ("Die Suche-Folgeseite konnte nicht aufgerufen werden!");}
                    
                    // Prüfung auf Server-Fehlermeldung (alle bekannten Formen)
                    String dataPageXML = dataPage.asXml();

                    // Fehlerformulardarstellung mit Wiederholungserfordernis (dann: retryInput = true)
                    try
                    {
                        // Same retry rule as for mTAN: the error-hint element triggers a warning
                        // and another pass with fresh image data.
                        DomElement checkWrongTAN = (DomElement) dataPage.getFirstByXPath("//div[contains(@class,'input-hint--error')]");
                        if (checkWrongTAN != null)
                        {
                            DialogWarn.invoke(DialogWarn, new Object[] {"Fehlermeldung der DAB BNP Paribas S.A.:\n\n"+"\n"+"Die eingegebene "+tanArt+" ist falsch.",
                                                                        "institutlogo-dabbnpparibas.png"});
                            retryInput = true;
                        }
                        else
                        {
                            retryInput = false;
                        }
                    }
                    catch(Exception noSecondSec)
                    {
                        retryInput = false;
                    }

                    try
                    {
                        // Checked after the retry decision on every pass, so a server error ends
                        // the loop even when a retry was set.
                        checkHTMLUnitResponseHasError(dataPageXML,
                                                      dataPage,
                                                      externalLogger,
                                                      externalDialogInterface);
                    }
                    catch(Exception error)
                    {
                        isSelfException = true;
                        throw new Exception("Fehlermeldung des Servers: "+error.getMessage());
                    }
                }
                while (retryInput);
            }
            else
            {
                LogDebug.invoke(LogDebug, logIdent+getLogMethod+"Sicherheitsverfahren '"+tanArt+"' wird NICHT (direkt) abgefragt ... mache weiter ...");
            }

            return dataPage;
        }
        catch(Exception error)
        {
            if (isSelfException) throw new Exception(error.getMessage());
            else  throw new Exception(tanArt+"-Verarbeitung fehlerhaft: "+ExceptionUtils.getStackTrace(error));
        }
    }
    
    
    /**
     * Scans the raw response text, not the DOM. Error markup found by class name leads to the
     * page's error text being extracted, shown through the dialog's error method and thrown. A
     * session-timeout or maintenance phrase throws a fixed message instead. It returns null only
     * when none of these matches.
     */
    public static String checkResponse(String responseContentAsString,
                                       Page responsePage,
                                       java.lang.Class<?> ExternalLogger,
                                       java.lang.Class<?> ExternalProgressMonitor,
                                       java.lang.Class<?> ExternalDialogInterface) throws Exception    // returns null, throws on server error
    {
        // DialogInterface
        java.lang.reflect.Method DialogError = ExternalDialogInterface.getMethod("error", new Class[] { java.lang.String.class, java.lang.String.class });

        // Marks the deliberate throws below, so the catch passes their message on without the
        // 'checkResponse fehlerhaft' prefix.
        boolean isSelfException = false;

        try
        {
            // Bestimmen Serverantwortfehler (alle bekannten Formen)
            String errorResponse = null;
            String errorMessage = null;
            // The condition is an error if class="error" appears at least once, or if
            // class="fehlermeldung" appears more than once, or exactly once without the cookie
            // notice. Occurrences are counted as split parts minus one. For example, the text 'a
            // class="fehlermeldung" b class="fehlermeldung" c' splits into three parts, so the
            // count is 2 and it is an error even with the cookie notice present.
            if ((responseContentAsString.contains("class=\"fehlermeldung\"")
                 && (responseContentAsString.split("class=\"fehlermeldung\"").length-1 == 1  // Wenn 'class="fehlermeldung"' genau 1x vorkommt
                     && !responseContentAsString.contains("Bitte aktivieren Sie Cookies in Ihren Browser-Einstellungen!")  // keine Aktivierung von Cookies anfordern
                    || responseContentAsString.split("class=\"fehlermeldung\"").length-1 > 1)  // Wenn 'class="fehlermeldung"' mehr als 1x vorkommt
                )
             || (responseContentAsString.contains("class=\"error\"")  // Wenn 'class="error"' zumindest 1x vorkommt
                )
                )
            {
                // The cast requires an HtmlPage, or the catch wraps a ClassCastException. The
                // message is taken from this page's XML, not from responseContentAsString, so both
                // arguments must describe the same response.
                errorResponse = ((HtmlPage) responsePage).asXml();
                errorMessage = formErrorMessage(errorResponse,
                                                ExternalLogger,
                                                ExternalProgressMonitor);
                
                // Aufbau: (DialogText,Bildname)
                DialogError.invoke(DialogError,"Fehlermeldung der DAB BNP Paribas S.A.:\n\n"+"\n"+errorMessage,"institutlogo-dabbnpparibas.png");
                // The dialog above showed the full text; only the thrown message goes through
                // shrinkString.
                errorMessage = StringCharUtils.shrinkString(errorMessage);

                isSelfException = true;
                throw new Exception(errorMessage);
            }

            // Sitzungstimeout
            if (responseContentAsString.contains("wurden automatisch vom System abgemeldet"))
            {
                // The checks run in this order: error markup, then session timeout, then
                // maintenance. The first hit throws, so later ones are never reached.
                isSelfException = true;
                throw new Exception(("Die Online Banking Sitzung ist abgelaufen. Bitte melden Sie sich erneut an."));
            }
            // Wartungshinweis (analog zu Sitzungstimeout)
            if (responseContentAsString.contains("Sie unsere IT-Systeme erweitern und optimieren"))
            {
                isSelfException = true;
                throw new Exception(("Wegen Wartungsarbeiten ist unser Online-Banking gerade leider nicht erreichbar"));
            }
            
            // Null doubles as the 'no error' result; nothing else is ever returned.
            return null;
        }
        catch(Exception error)
        {
            // For example, a null responseContentAsString gives a NullPointerException at the
            // first contains call and surfaces as 'checkResponse fehlerhaft: ' with its stack
            // trace.
            if (isSelfException) throw new Exception(error.getMessage());
            else throw new Exception("checkResponse fehlerhaft: "+ExceptionUtils.getStackTrace(error));
        }
    }

    /**
     * Cuts the first error text out of a page string by index arithmetic, then turns markup into
     * plain text. Only the start index depends on which marker is found; the end is always the
     * next '</p>'.
     */
    public static String formErrorMessage(String contentStringToParse,
                                          java.lang.Class<?> externalLogger,
                                          java.lang.Class<?> externalProgressMonitor) throws Exception  // returns error message
    {
        // Logging
        java.lang.reflect.Method LogDebug = externalLogger.getMethod("debug", new Class[] {java.lang.String.class});
        java.lang.reflect.Method LogTrace = externalLogger.getMethod("trace", new Class[] {java.lang.String.class});
        String logIdent = "[WebSync:DAB] ";

        String getLogMethod = "[formErrorMessage] ";

        try
        {
            // Both start at 0, so if neither marker is present the text runs from the start of the
            // string up to the first '</p>'.
            int errorTextIDXStart = 0;
            int errorTextIDXend = 0;

            // Fehlermeldungen mit 'class="error"'
            if (contentStringToParse.contains("class=\"error\""))
            {
                // class="error" is checked first, so it wins when both markers appear in the
                // string.
                errorTextIDXStart = contentStringToParse.indexOf("class=\"error\"");
                LogDebug.invoke(LogDebug,logIdent+getLogMethod+"ErrorTextIDXStart: "+errorTextIDXStart);
                // Starts just after the first "</span>" that follows the error marker; 7 is the
                // length of "</span>". If none is found, indexOf gives -1 and the
                // start becomes 6.
                errorTextIDXStart = contentStringToParse.indexOf("</span>", errorTextIDXStart) + 7;
                LogDebug.invoke(LogDebug,logIdent+getLogMethod+"ErrorTextIDXStart: "+errorTextIDXStart);
            }
            // Sonstige kommunizierte Fehlermeldungen (normaler Form)
            else if (contentStringToParse.contains("class=\"fehlermeldung\""))
            {
                // Start
                errorTextIDXStart = contentStringToParse.indexOf("class=\"fehlermeldung\"");
                LogDebug.invoke(LogDebug,logIdent+getLogMethod+"ErrorTextIDXStart: "+errorTextIDXStart);
                // Adding 3 skips '<p>'; if no '<p>' follows, indexOf gives -1 and the start
                // becomes 2. For example, '<div class="fehlermeldung"><p>Text</p>' has the marker
                // at 5 and '<p>' at 27, so the start is 30; '</p>' is at 34, and the substring is
                // 'Text'.
                errorTextIDXStart = contentStringToParse.indexOf("<p>", errorTextIDXStart) + 3;
                LogDebug.invoke(LogDebug,logIdent+getLogMethod+"ErrorTextIDXStart: "+errorTextIDXStart);
            }

            // Ende
            errorTextIDXend = contentStringToParse.indexOf("</p>", errorTextIDXStart);
            // If no '</p>' follows the start, the end is -1 and substring throws; the catch wraps
            // that as 'formErrorMessage fehlerhaft'.
            LogDebug.invoke(LogDebug,logIdent+getLogMethod+"ErrorTextIDXend: "+errorTextIDXend);

            // Extraktion der Fehlermeldung
            String ErrorText = contentStringToParse.substring(errorTextIDXStart, errorTextIDXend);
            LogTrace.invoke(LogTrace,logIdent+getLogMethod+"ErrorText (unformatiert): "+ErrorText);

            //Formatierung
            String formErrorText = ErrorText.replaceAll("<br/> ","\n");  // ExtendedErrorMessage
            // replaceAll reads its first argument as a regex, but these patterns contain no
            // special characters and match literally. The three br forms become a line break only
            // when a space follows them; tabs are dropped, and '<BR>' becomes a line break with no
            // space needed.
            formErrorText = formErrorText.replaceAll("<br/ > ","\n");  // ExtendedErrorMessage
            formErrorText = formErrorText.replaceAll("<br> ","\n");  // ExtendedErrorMessage
            formErrorText = formErrorText.replaceAll("\t","");  // ExtendedErrorMessage
            formErrorText = formErrorText.replaceAll("<BR>","\n");  // ExtendedErrorMessage
            // Turns HTML entities such as '&amp;' into their characters before the tag-stripping
            // step below.
            formErrorText = StringEscapeUtils.unescapeHtml4(formErrorText);
            // Runs after unescapeHtml4, so escaped markup such as "&lt;b&gt;" becomes a tag here
            // and is removed too. The pattern is non-greedy and "." does not match a line break,
            // so a tag spanning lines is left in place.
            formErrorText = formErrorText.replaceAll("\\<.*?\\>","");  // HTML-Tags entfernen
            // Whitespace is condensed by the shared utility before the final trim, so the returned
            // text has no leading or trailing whitespace.
            formErrorText = StringCharUtils.shrinkWhitespaces(formErrorText);
            formErrorText = formErrorText.trim();

            LogDebug.invoke(LogDebug,logIdent+getLogMethod+"ErrorText (formatiert): "+formErrorText);
            return formErrorText;
        }
        catch(Exception error)
        {
            // Every failure, including the substring index error above, reaches the caller with
            // this prefix and the full stack trace.
            throw new Exception("formErrorMessage fehlerhaft: "+ExceptionUtils.getStackTrace(error));
        }
    }
}
