/*
 * Static helpers for an HtmlUnit-driven sync that check a loaded page for server error messages,
 * click away a cookie banner, and save a deep copy of the current page to disk. Logging, dialogs
 * and progress output are reached by reflection. Each method looks up methods by name on the Class
 * objects it is given and invokes them with the Method itself as receiver, which Java ignores only
 * for static methods, so those methods must be static. An isSelfException flag decides whether a
 * failure is rethrown with its message only or wrapped with a full stack trace. Static state is
 * shared by every caller: the two XPath arrays, which each check overwrites, and tempWebSitePath,
 * which each read-only screenshot replaces and which both save methods' error paths write a
 * placeholder page to.
 */
package de.lannelor.finance.websync.utils.webdrivertools;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.ZipFileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;

public class HTMLUnitUtils {

    private final static String LogIdent = "[HTMLUnitUtils] ";

    /**
     * Static, so one array is shared by every caller and thread. checkHTMLUnitWebClientResponse
     * replaces it and its exclusion partner below on every call and then reads them back in its
     * search loop.
     */
    protected static String[] xpathSearchString = new String[]{ };

    protected static String[] xpathSearchStringExclusion = new String[]{ };

    /**
     * Identify Error Messages in the HTML-Response of an HTML Page
     * @param currentPageResponse server respons code from current loaded page e.g. String.valueOf(currentPage.getWebResponse().getStatusCode())
     * @param currentPage the current page object
     * @param logIdent value of the logging identifier e.g. LogIdent
     * @param longName name of the bank e.g. this.longName
     * @param logo logo of the bank e.g. this.logo
     * @param xpathSearchArray mandatory list of string as xpath-expression to search in the current page for error messages; are case sensitiv -> ignore
     * @param xpathSearchArrayExclusion optional list of string as string-expression to ignore message if part of an error message identified with the xpath-expressions
     * @param externalLogger logging interface of the electronicbanking program
     * @param ExternalDialogInterface GUI dialog interface of the electronicbanking program
     * @exception Exception
     */
    public static String checkHTMLUnitWebClientResponse(String currentPageResponse,
                                                        Page currentPage, String logIdent, String longName, String logo, String[] xpathSearchArray, String[] xpathSearchArrayExclusion,
                                                        Class<?> externalLogger, Class<?> ExternalDialogInterface) throws Exception {

        // These lookups run outside the try, so a logger or dialog class lacking debug(String),
        // trace(String) or error(String,String) throws NoSuchMethodException to the caller
        // unwrapped.
        Method LogDebug = externalLogger.getMethod(("debug"), java.lang.String.class);
        Method LogTrace = externalLogger.getMethod(("trace"), java.lang.String.class);
        Method DialogError = ExternalDialogInterface.getMethod(("error"), java.lang.String.class, java.lang.String.class);

        // The caller's prefix and this class's prefix are joined, for example "[Bank] " becomes
        // "[Bank] [HTMLUnitUtils] ".
        logIdent = logIdent + HTMLUnitUtils.LogIdent;
        String getLogMethod = "[checkHTMLUnitWebClientResponse] ";
        // Set just before this method throws its own exception, so the outer catch rethrows only
        // the message instead of wrapping it a second time.
        boolean isSelfException = false;

        try {

            LogTrace.invoke(LogTrace, logIdent + "Funktion checkHTMLUnitWebClientResponse wurde aufgerufen...");

            // Make search and exclusion string as global value save
            xpathSearchString = xpathSearchArray;
            xpathSearchStringExclusion = xpathSearchArrayExclusion;

            String errorText = null;
            String xpathSearchRun = null;
            String xpathSearchResult = null;
            try {

                // A page that is not HTML skips the search, leaves xpathSearchRun null and ends in
                // return null. A null page throws NullPointerException here, which is reported as
                // "xPath-Suche fehlerhaft".
                if (currentPage.isHtmlPage()) {
                    // A null search array throws NullPointerException here, which is caught below
                    // and reported like a failed XPath.
                    for (String searchString : xpathSearchString) {
                        // The first match is cast to HtmlElement. An expression whose first hit is
                        // a text node or an attribute throws ClassCastException, which aborts the
                        // whole check via the inner catch.
                        HtmlElement xpathSearch = ((HtmlPage) currentPage)
                                .getFirstByXPath(searchString);
                        if (xpathSearch != null) {
                            LogDebug.invoke(LogDebug, logIdent + getLogMethod
                                    + "Gefundene xPathExpression: " + searchString);
                            xpathSearchRun = searchString;
                            xpathSearchResult = xpathSearch.asNormalizedText();

                            boolean isReal = true;

                            // check if messages is a true error message but htmlunit identify them empty
                            if(StringCharUtils.isNullOrEmptyOrNothing(xpathSearchResult)) {
                                LogDebug.invoke(LogDebug, logIdent + getLogMethod
                                        + "diese xPathExpression ist aber beim Auslesen mit HtmlUnit-TextConent leer und liefert keinen Text ...");
                            } else {

                                // Each exclusion is tested with a case-sensitive contains, and one
                                // match is enough to drop the hit. A null exclusion array throws
                                // here only when the hit has text.
                                for (String searchExclusionString : xpathSearchStringExclusion) {
                                    if (xpathSearchResult.contains(searchExclusionString)) {
                                        LogDebug.invoke(LogDebug, logIdent + getLogMethod
                                                + "diese xPathExpression enthält aber folgende Ausnahme: "
                                                + searchExclusionString);
                                        isReal = false;
                                    }
                                }
                            }

                            // Worked trace for expressions [A, B, C]: A matches text containing an
                            // exclusion, so the run is cleared. B finds nothing, so the run stays
                            // null. C matches non-excluded text, the loop breaks, and C's text
                            // becomes the error.
                            if (!isReal) {
                                xpathSearchRun = null;
                            } else if (!StringCharUtils.isNullOrEmptyOrNothing(xpathSearchResult)) {
                                // a real hit with text ends the search, so a later miss cannot clear it
                                break;
                            }
                        } else {
                            LogTrace.invoke(LogTrace, logIdent + getLogMethod + "xPathExpression \""
                                    + searchString + "\" ergab kein Ergebnis");
                            // A miss also clears an earlier empty-text hit, so only the last
                            // expression examined can leave a non-null run.
                            xpathSearchRun = null;
                        }
                    }
                }
            } catch (Exception notFounderr) {
                isSelfException = true;
                // Only the search loop is covered here. Its message embeds the cause's stack trace
                // as text, because the outer catch passes on just the message.
                throw new Exception("xPath-Suche fehlerhaft: " + ExceptionUtils.getStackTrace(notFounderr));
            }

            // Fehlermeldung der Bank aufbereitet anzeigen dann abbrechen
            if (xpathSearchRun != null) {

                // Reaching here means the last expression examined matched and was not excluded.
                // Its text may be empty, as described above.
                errorText = xpathSearchResult;

                LogTrace.invoke(LogTrace, logIdent + getLogMethod + "ErrorText (unformatiert): " + errorText);

                String formErrorText;
                try {
                    formErrorText = StringCharUtils.formMessageText(logIdent, errorText, externalLogger);
                } catch (Exception error) {
                    isSelfException = true;
                    throw new Exception(error);
                }

                // The dialog's error(String,String) gets the formatted text and the logo. If this
                // invocation fails, isSelfException is still false, so the outer catch wraps it
                // with a stack trace.
                DialogError.invoke(DialogError, "Fehlermeldung von " + longName + ":\n\n\n"
                        + formErrorText, logo);

                // stoppe Sync komplett
                isSelfException = true;
                // A found error always ends in this exception after the dialog. The only normal
                // result of the method is the null below.
                throw new Exception("Fehlermeldung des Servers: " + formErrorText);
            }

            return null;

        } catch (Exception error) {
            // Own exceptions lose their cause and stack trace here, and the message is all that
            // survives. Any other failure, such as a failing trace or debug call, is wrapped with
            // its full trace.
            if (isSelfException) {
                throw new Exception(error.getMessage());
            } else {
                throw new Exception("checkHTMLUnitWebClientResponse fehlerhaft: "
                        + ExceptionUtils.getStackTrace(error));
            }
        }
    }

    /**
     * Returns the page left after clicking the element at cookieAcceptPath for as long as
     * cookieDetectPath still matches. If no banner is found on the first pass, the given page is
     * returned unchanged.
     */
    public static HtmlPage closeCookieLaw(WebClient syncWebClient, HtmlPage currentPage, String logIdent, String longName, String logo, String cookieDetectPath, String cookieAcceptPath,
                                  Class<?> externalLogger) throws Exception {

        Method LogDebug = externalLogger.getMethod(("debug"), java.lang.String.class);
        Method LogError = externalLogger.getMethod(("error"), java.lang.String.class);

        logIdent = logIdent + HTMLUnitUtils.LogIdent;
        String getLogMethod = "[closeCookieLaw] ";
        boolean isSelfException = false;
        boolean isClosed = false;
        // Pass counter starting at 1. A successful pass adds one, and so does a pass that fails
        // with an unexpected exception. The limit check throws once the counter reaches 10.
        int round = 1;

        LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Prüfen auf Cookie-Banner das geschlossen werden muss ...");

        while (!isClosed) {
            try {
                DomElement detectBanner = currentPage.getFirstByXPath(cookieDetectPath);

                LogDebug.invoke(LogDebug, logIdent + getLogMethod + "detectBanner: " + detectBanner);

                if (detectBanner != null) {

                    LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Cookie-Banner erkannt das nun geschlossen werden muss ...");

                    // A missing accept button yields null, so click() throws NullPointerException.
                    // That becomes a fatal "WebDriver-Fehler" and is not retried.
                    final DomElement closeCookieButton = currentPage
                            .getFirstByXPath(cookieAcceptPath);
                    LogDebug.invoke(LogDebug, logIdent + getLogMethod + "closeCookieButton: " + closeCookieButton);
                    try {
                        // The click result is stored as an HtmlPage, so a click that leads to a
                        // non-HTML page throws ClassCastException and is just as fatal. The next
                        // pass searches the new page.
                        currentPage = closeCookieButton.click();
                        // Waits up to 5000 ms for background JavaScript, then pauses a fixed
                        // second, so each pass that clicks the banner takes at least about one
                        // second.
                        syncWebClient.waitForBackgroundJavaScript(5000);
                        Thread.sleep(1000);
                        LogDebug.invoke(LogDebug, logIdent + getLogMethod + "DataPage (callTan): " + currentPage);
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: "
                                + ExceptionUtils.getStackTrace(error));
                    }

                    if (currentPage == null) {
                        isSelfException = true;
                        throw new Exception("Die Seite konnte nach dem Schließen des Cookie-Banner nicht aufgerufen werden!");
                    }
                } else {
                    isClosed = true;
                }

                // The check also follows the pass that finds no banner. Starting from 1, the ninth
                // pass lifts the counter to 10 and throws.
                round++;
                if (round >= 10) {
                    isSelfException = true;
                    throw new Exception("Cookie-Banner konnte auch nach mehreren Versuchen nicht geschlossen werden!");
                }
            } catch (Exception error) {
                // Own messages are rethrown without a stack trace. Any other exception is logged
                // and counts as a pass, and the loop starts another pass until the limit.
                if (isSelfException) {
                    throw new Exception(error.getMessage());
                } else {
                    // Failures such as an invalid XPath or a failing debug call end up here. They
                    // are logged, counted once and followed by another pass.
                    LogError.invoke(LogError, logIdent + getLogMethod + "Fehler beim Schließen des Cookie-Banner: " + ExceptionUtils.getStackTrace(error));
                    round++;
                    if (round >= 10) {
                        throw new Exception("Cookie-Banner konnte auch nach mehreren Versuchen nicht geschlossen werden!");
                    }
                }
            }
        }

        return currentPage;
    }

    /**
     * Initial value used only if an error page is written before any read-only screenshot has set
     * a host-specific path. Each such screenshot replaces it, and both save methods write their
     * placeholder page to whatever value it holds.
     */
    private static String tempWebSitePath = System.getProperty("java.io.tmpdir")
            + File.separator + "syncWebClient_ScreenCaptureTmp" + File.separator + "template_"
            + String.valueOf((new Date()).getTime()) + "-transfer.htm";

    /**
     * Saves a copy of the session's current page as a temp HTML file with links, click handlers,
     * targets and form actions disabled, and returns its path. On any failure in the body it
     * writes a placeholder page instead and returns that path.
     */
    public static String saveCurrentPageAndBuildROScreenshot(WebClient webClientSession, Class<?> externalLogger)
            throws Exception {

        Method LogDebug = externalLogger.getMethod(("debug"), java.lang.String.class);
        Method LogError = externalLogger.getMethod(("error"), java.lang.String.class);
        String getLogMethod = "[screenCaputre] ";

        // The original setting is remembered so JavaScript can be switched back off once the file
        // is written.
        Boolean activeJS = webClientSession.getOptions().isJavaScriptEnabled();

        try {

            if (!activeJS) {
                webClientSession.getOptions().setJavaScriptEnabled(true);
            }

            // The deep clone is edited and saved, so the rewrites below never touch the page the
            // session keeps working with. A current page that is not HTML throws
            // ClassCastException and leads to the placeholder page.
            HtmlPage currentPage = ((HtmlPage) webClientSession
                    .getCurrentWindow().getEnclosedPage()).cloneNode(true);

            // new temp file name for every saved page
            tempWebSitePath = System.getProperty("java.io.tmpdir")
                    + File.separator + "syncWebClient_ScreenCaptureTmp" + File.separator
                    + currentPage.getUrl().getHost() + "_"
                    + String.valueOf((new Date()).getTime()) + "-transfer.htm";

            // Änderung der Verlinkung (preventing website transition)
            List<DomElement> allHref = currentPage
                    .getByXPath("//*[@href][not(self::link)]");
            for (DomElement element : allHref) {
                element.setAttribute("href", "javascript:");
            }

            // Änderung der Verlinkung (preventing website transition)
            List<DomElement> allOnClick = currentPage
                    .getByXPath("//*[@onClick]");
            for (DomElement element : allOnClick) {
                element.setAttribute("onClick", "javascript:");
            }

            // Änderung der Verlinkung (preventing website transition)
            List<DomElement> allTarget = currentPage
                    .getByXPath("//*[@target]");
            for (DomElement element : allTarget) {
                element.setAttribute("target", "");
            }

            // Änderung der Verlinkung (preventing website transition)
            List<DomElement> allForms = currentPage
                    .getByXPath("//form");
            // An empty action leaves every form in the copy with no target page.
            for (DomElement element : allForms) {
                element.setAttribute("action", "");
            }

            // ersetzen der Eurozeichen für korrekte Darstellung in der Debugging Website
            // each text node on its own, so markup around it stays (the serializer writes text unescaped)
            List<DomNode> allTextWithEUR = currentPage
                    .getByXPath("//text()[contains(.,'€')]");
            // Each text node is changed on its own, so "12,50 €" becomes "12,50 &euro;" and the
            // markup around it stays intact.
            for (DomNode element : allTextWithEUR) {
                element.setTextContent(element.getTextContent().replaceAll("€",
                        "&euro;"));
            }

            // ersetzen der Pfundzeichen für korrekte Darstellung in der Debugging Website
            List<DomNode> allTextWithPound = currentPage
                    .getByXPath("//text()[contains(.,'£')]");
            for (DomNode element : allTextWithPound) {
                element.setTextContent(element.getTextContent().replaceAll("£",
                        "&pound;"));
            }

            // ersetzen der Currentzeichen für korrekte Darstellung in der Debugging Website
            List<DomNode> allTextWithCurrent = currentPage
                    .getByXPath("//text()[contains(.,'¤')]");
            for (DomNode element : allTextWithCurrent) {
                element.setTextContent(element.getTextContent().replaceAll("¤",
                        "&curren;"));
            }

            // ersetzen der Dollarzeichen für korrekte Darstellung in der Debugging Website
            List<DomNode> allTextWithDollar = currentPage
                    .getByXPath("//text()[contains(.,'$')]");
            for (DomNode element : allTextWithDollar) {
                // Uses replace rather than replaceAll because "$" as a regex is the end-of-input
                // anchor, and replaceAll would only append the entity at the end instead of
                // replacing the sign.
                element.setTextContent(element.getTextContent().replace("$",
                        "&#x24;"));
            }

            // mkdir creates only this last folder, and its result is not checked. A failure
            // surfaces at save and leads to the placeholder page.
            if (!new File(System.getProperty("java.io.tmpdir")
                    + File.separator + "syncWebClient_ScreenCaptureTmp").exists()) {
                new File(System.getProperty("java.io.tmpdir")
                        + File.separator + "syncWebClient_ScreenCaptureTmp").mkdir();
            }

            File tempWebSiteFile = new File(tempWebSitePath);

            currentPage.save(tempWebSiteFile);

            LogDebug.invoke(LogDebug, getLogMethod + "PageEncoding: " + currentPage.getCharset().displayName());
            LogDebug.invoke(LogDebug, getLogMethod + "System-Encoding: " + System.getProperty("file.encoding"));

            // Exact string comparison of the charset names. When they differ, the converted copy
            // is written to the path plus "l", so "...-transfer.htm" becomes "...-transfer.html".
            // The .htm file is then deleted, and the .html path is the one returned.
            if (!System.getProperty("file.encoding").equals(currentPage.getCharset().displayName())) {

                // check and consider page encoding in contrast to system standard encoding
                FileSysUtils.fileEncodingConverter(new String[]{tempWebSiteFile.getAbsolutePath(), System.getProperty("file.encoding"),
                        tempWebSiteFile.getAbsolutePath() + "l", currentPage.getCharset().displayName()});

                FileUtils.forceDelete(tempWebSiteFile);
                tempWebSiteFile = new File(tempWebSiteFile.getAbsolutePath() + "l");
            }

            if (!activeJS) {
                webClientSession.getOptions().setJavaScriptEnabled(false);
            }

            LogDebug.invoke(LogDebug, getLogMethod + "creating screencaputre from current page to temp done");

            return tempWebSiteFile.getAbsolutePath();

        } catch (Exception error) {

            // Save Error Infomations
            try {
                // Writes to the current tempWebSitePath. That is the new host-specific name if the
                // failure came after it was set, otherwise the previous call's or the initial
                // path. The path is returned, so the caller still gets a file to show.
                if (!new File(System.getProperty("java.io.tmpdir")
                        + File.separator + "syncWebClient_ScreenCaptureTmp").exists()) {
                    new File(System.getProperty("java.io.tmpdir")
                            + File.separator + "syncWebClient_ScreenCaptureTmp").mkdir();
                }
                File ausgabedatei = new File(tempWebSitePath);
                FileWriter fw = new FileWriter(ausgabedatei);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write("<html><h1>"
                        + "Beim Erstellen der aktuellen Ansicht ist ein Fehler aufgetreten. Sehen Sie im Log nach und informieren bitte den Entwickler im Forum. Danke"
                        + "</h1></html>");
                bw.close();
            } catch (Exception ioe) {
                LogError.invoke(LogError,
                        getLogMethod + "Erstellung einer Error-Ersatzseite ist fehlgeschlagen: "
                                + ExceptionUtils.getStackTrace(ioe));
            }

            LogError.invoke(LogError,
                    getLogMethod + "Exception beim Erstellen eines ScreenCaputure: " + ExceptionUtils.getStackTrace(error));

            return tempWebSitePath;
        }
    }

    /**
     * Save current page from a WebClient Session to file and create archived ScreenShot with Encoding friendly
     *
     * @param webClientSession syncWebClient Session from WebClient-Object Type
     * @param savePath        savePath to the Screenshot
     * @param externalLogger  class-object of external logging interface
     * @throws Exception
     */
    public static void saveCurrentPageAsScreenshotArchiv(WebClient webClientSession, File savePath, String logoPath, String bankName,
                                                 Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        // Saves the current page to savePath, converting its encoding if needed. It then zips
        // savePath's folder into an archive beside that folder, deletes the folder and reports the
        // archive. Failures inside the try are logged and swallowed, so the method returns
        // normally.
        Method LogDebug = externalLogger.getMethod(("debug"), java.lang.String.class);
        Method LogError = externalLogger.getMethod(("error"), java.lang.String.class);

        Method DialogNotifyError = externalDialogInterface.getMethod(("notifyError"), java.lang.String.class, java.lang.String.class);

        Method MonitorLog = externalProgressMonitor.getMethod(("log"), java.lang.String.class);

        String getLogMethod = "[screenCaputre] ";

        Boolean activeJS = webClientSession.getOptions().isJavaScriptEnabled();

        // Worked example: savePath /x/cap/page.htm gives folderPath /x/cap and the archive
        // /x/page.zip. A file name without a dot makes substring throw here, outside the try, so
        // that error reaches the caller.
        File folderPath = new File(savePath.getParent());
        File archivPath = new File(folderPath.getParent() + File.separator + savePath.getName().substring(0, savePath.getName().lastIndexOf(".")) + ".zip");
        String fileName = archivPath.getName();

        try {

            if (!activeJS) {
                webClientSession.getOptions().setJavaScriptEnabled(true);
            }

            HtmlPage currentPage = ((HtmlPage) webClientSession
                    .getCurrentWindow().getEnclosedPage()).cloneNode(true);

            // Only the last folder level is created.
            if (!folderPath.exists()) {
                folderPath.mkdir();
            }
            currentPage.save(savePath);

            LogDebug.invoke(LogDebug, getLogMethod + "PageEncoding: " + currentPage.getCharset().displayName());
            LogDebug.invoke(LogDebug, getLogMethod + "System-Encoding: " + System.getProperty("file.encoding"));

            // The converted file is moved back onto savePath, so the saved page keeps its name,
            // unlike the temp screenshot above.
            if (!System.getProperty("file.encoding").equals(currentPage.getCharset().displayName())) {
                File convertedFile = new File(savePath.getAbsolutePath() + ".converted");

                // check and adopt page encoding in contrast to system standard encoding
                FileSysUtils.fileEncodingConverter(new String[]{savePath.getAbsolutePath(), System.getProperty("file.encoding"),
                        convertedFile.getAbsolutePath(), currentPage.getCharset().displayName()});

                FileUtils.forceDelete(savePath);
                FileUtils.moveFile(convertedFile, savePath);
            }

            if (!activeJS) {
                webClientSession.getOptions().setJavaScriptEnabled(false);
            }

            /// compress all the files in the directory.
            ZipFileUtils.compressDirectory(folderPath, true, archivPath, externalLogger);

            // cleaning
            FileSysUtils.forceDeleteTarget(folderPath);

            // By now every file in folderPath, the saved page included, exists only inside the
            // archive, because the folder was zipped and then deleted.
            LogDebug.invoke(LogDebug, getLogMethod + "creating screencaputre from current page to temp done");
            // Uses only this class's prefix, as no caller prefix is passed to this method.
            LogDebug.invoke(LogDebug, LogIdent + "INFO: Vom folgenden Fehler wurde ein Screenshot-Archiv auf dem Desktop abgelegt! Datei: " + archivPath + " (Pfad: " + FileSysUtils.getUsersDesktop() + ")");
            MonitorLog.invoke(MonitorLog, "INFO: Vom folgenden Fehler wurde ein Screenshot-Archiv auf dem Desktop abgelegt! Datei: " + archivPath + " (Pfad: " + FileSysUtils.getUsersDesktop() + ")");
            // The dialog names only the archive file and the desktop path, with the bank name and
            // logo passed in by the caller.
            DialogNotifyError.invoke(DialogNotifyError, "Vom folgenden Fehler des " + bankName + "-Sync wurde ein Screenshot-Archiv auf dem Desktop abgelegt!\n\nDatei:\n" + fileName + "\n(Pfad: " + FileSysUtils.getUsersDesktop() + ")\n\n\n(Dieses Verhalten kann in den Synchronisierungsoptionen des Kontos deaktiviert werden)", logoPath);

        } catch (Exception error) {

            // Save Error Infomations
            try {
                // The placeholder page goes to the shared tempWebSitePath, not to savePath. If the
                // failure came before the cleanup, the folder and any partly saved files are left
                // in place.
                if (!new File(System.getProperty("java.io.tmpdir")
                        + File.separator + "syncWebClient_ScreenCaptureTmp").exists()) {
                    new File(System.getProperty("java.io.tmpdir")
                            + File.separator + "syncWebClient_ScreenCaptureTmp").mkdir();
                }
                File ausgabedatei = new File(tempWebSitePath);
                FileWriter fw = new FileWriter(ausgabedatei);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write("<html><h1>"
                        + "Beim Erstellen der aktuellen Ansicht ist ein Fehler aufgetreten. Sehen Sie im Log nach und informieren bitte den Entwickler im Forum. Danke"
                        + "</h1></html>");
                bw.close();
            } catch (Exception ioe) {
                LogError.invoke(LogError,
                        getLogMethod + "Erstellung einer Error-Ersatzseite ist fehlgeschlagen: "
                                + ExceptionUtils.getStackTrace(ioe));
            }

            LogError.invoke(LogError,
                    getLogMethod + "Exception beim Erstellen eines ScreenCaputure: " + ExceptionUtils.getStackTrace(error));
        }

    }
}
