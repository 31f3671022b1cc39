/*
 * Logs a user in to and out of an online-banking site, with one static method per engine and
 * direction: Selenium WebDriver or HtmlUnit WebClient, login or logout. Logging and dialogs go
 * through classes passed in as Class objects. Their info/debug/error/trace and warn/error methods
 * are looked up by reflection and invoked with the Method object as receiver, so they must be
 * static. Each method loads a page, runs the page text through the WebUtils error checks, acts on
 * the page, then looks for text markers of success or of known failure states. The login methods
 * hand back the driver or page, and the matching logout method expects that same still-open
 * session. In each method, a local isSelfException flag separates failures raised on purpose,
 * whose message is rethrown unchanged, from unexpected ones, which get a "system" prefix.
 */
package de.lannelor.finance.websync.institute._archiv.moneyou;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Has no fields, so all session state (cookies, current page, frame focus) lives in the driver or
 * client that the caller passes in and keeps.
 */
public class WebAuth {

    /**
     * Opens the login page and fills user id and password into the form. It clicks the submit
     * button, checks the resulting page and returns the same driver, now logged in. The flow is
     * get, error check, wait for the form, fill, click, error check, wait for the account link,
     * and finally a check that the login button has gone. Any failure ends in an Exception whose
     * message is meant for the user.
     */
    public static WebDriver loginWithSelenium(String responseLogin, String responsePassword, WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        // Log-Methoden abrufen
        Method LogInfo = externalLogger.getMethod("info", String.class);
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        externalLogger.getMethod("trace", String.class);

        String getLogMethod = "[WebLogin] ";                                                                                   // "[WebLogin]" => für jede Methode anders setzen, um im Wartungsfall auf die entsprechende Methode schnell reagieren zu können bzw. das "Suchen" zu erleichtern

        // DECLARE VARIABLES
        boolean isSelfException = false;

        // Declared outside the try blocks because it is found in one block and clicked in the
        // next.
        WebElement submitContinue = null;

        // create a new instance of WebDriverWait
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(60));          // max wait time 60 seconds

        try {


            // *******************************************************************************************************************************************************************************************
            // *******************************************************************************************************************************************************************************************
            // ********************************************************** LOGIN REQUEST ON INSTITUTE ***************************************************************************************************
            // *******************************************************************************************************************************************************************************************
            // *******************************************************************************************************************************************************************************************

            LogInfo.invoke(LogInfo, "[WebSync:MoneYou] " + getLogMethod + "MoneYou-Login aufrufen ... (GET " + "https://www.moneyou.de/personalpage/login" + ")");

            // Flagging before rethrowing makes the outer catch pass this message on unchanged; the
            // message already carries the full stack trace.
            try {
              seleniumWebDriver.get("https://www.moneyou.de/personalpage/login");                                      // Login-Page
              LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
            } catch (Exception error) {
              isSelfException = true;
              throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            // Snapshot taken straight after get(), used only for the error check that follows.
            String pageLoginResponse = seleniumWebDriver.getPageSource();

            // Server-Fehler auswerten, falls sie jemals auftreten ...
            try {
                // Any exception from the check counts as an error shown on the login page and is
                // rewrapped with a login-page prefix.
                WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);          // ERROR-DETECTION
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
            }

            try {
                // Waiting for presence first keeps the findElement call below from failing on a
                // form that is still rendering.
                wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//form[@class='possiblewaiterform']")));
                WebElement formLogin = seleniumWebDriver.findElement(By.xpath("//form[@class='possiblewaiterform']"));
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "formLogin: " + formLogin);

                // z.B. <input id="UserId" name="UserId" placeholder="Benutzerkennung" autofocus="" required="" value="" type="text">
                WebElement inputUser = formLogin.findElement(By.name("UserId"));           // id="UserId" name="UserId"
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "inputUser: " + inputUser);
                WebElement inputPasswd = formLogin.findElement(By.name("Password"));      // <input id="Password" name="Password" placeholder="Passwort" required="" value="" type="password">
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "inputPasswd: " + inputPasswd);
                // An XPath starting with // searches from the document root even when called on
                // formLogin, so this is the first matching button anywhere on the page.
                submitContinue = formLogin.findElement(By.xpath("//button[contains(text(),\'Anmelden\')]"));
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "submitContinue: " + submitContinue);

                // Formulardaten setzen
                inputUser.sendKeys(responseLogin);
                inputPasswd.sendKeys(responsePassword);

                // Pauses one second before the click; an InterruptedException here is reported as
                // a form error by the catch below.
                Thread.sleep(1000);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
            }

            try {
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "click on the login-button ....");
                // Cannot be null here: findElement throws rather than returning null, so the block
                // above either set this or already threw.
                submitContinue.click();

                // The page is only read after this SeleniumUtils wait, so the source below
                // reflects the page reached by the click.
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "loginpage2 after login-click: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            String pageLogin2Response = seleniumWebDriver.getPageSource();

            // Server-Fehler auswerten, falls sie jemals auftreten ...
            try {
                // Unlike the first check, the message is rethrown without a prefix.
                WebUtils.checkSeleniumResponseHasError(pageLogin2Response, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);          // ERROR-DETECTION
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }

            try {
                // Waits for the link that appears after a successful login and re-reads the source
                // once it is there. On timeout it only logs, keeps the earlier snapshot and leaves
                // the decision to the button check below.
                wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//a[@id='lnk_Tagesgeld']")));
                pageLogin2Response = seleniumWebDriver.getPageSource();
            } catch (TimeoutException | NoSuchElementException e) {
                LogError.invoke(LogError, "[WebSync:MoneYou] " + "Tagesgeld-Link nicht gefunden.");
            }

            LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "after login: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());

            // A login-confirm button still in the source means the login page was not left even
            // though no error was detected.
            if (pageLogin2Response.contains("<button id=\"btnLoginConfirm\"")) {
                isSelfException = true;
                throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
            }

            // The caller keeps using this driver for the logged-in steps and later for
            // logoutWithSelenium.
            return seleniumWebDriver;

        } catch (Exception error) {
            // Flagged failures already have a user message; anything else is logged with its stack
            // trace and rethrown with a system prefix.
            if (isSelfException) {
                throw new Exception(error.getMessage());
            } else {
                LogError.invoke(LogError, "[WebSync:MoneYou] " + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
                throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
            }
        }

    }


    /**
     * Does the same login without a browser, by filling and clicking the form in HtmlUnit, and
     * returns the page reached after login. It returns null, without throwing, in two cases: a
     * password longer than 12 characters, and the account-unlocked message from the second error
     * check. Callers must test for null. It also screens the post-login page for a forced PIN
     * change, a page still showing the login form, and an unfinished account-opening checklist,
     * which is listed in an error dialog.
     */
    public static HtmlPage loginWithHTMLUnit(String responseLogin, String responsePassword, WebClient syncWebClient, String optionalOptions, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor, Class<?> ExternalDialogInterface) throws Exception {

        // Log-Methoden abrufen
        Method LogInfo = ExternalLogger.getMethod("info", String.class);
        Method LogDebug = ExternalLogger.getMethod("debug", String.class);
        // Both dialog methods take a message and the name of an image shown with it.
        Method DialogWarn = ExternalDialogInterface.getMethod("warn", String.class, String.class);
        Method DialogError = ExternalDialogInterface.getMethod("error", String.class, String.class);


        // if the password is longer than 12 symbols a warning will be shown
        if (responsePassword.length() > 12) {
            // For example, a 13-character password shows this warning and returns null before any
            // request is made; 12 characters pass.
            DialogWarn.invoke(DialogWarn, "Das MoneYou-Passwort darf nicht mehr als 12-stellig sein", "institutlogo-moneyou.png");     // Dialog-Wartungsmeldung
            return null;
        }


        // DECLARE STATIC VARIABLES
        String getLogMethod = "[WebLogin] ";

        // DECLARE GENERIC VARIABLES
        boolean isSelfException = false;

        // DECLARE HTMLUNIT PARAMETERS
        HtmlPage pageLogin = null;                               // die Seite mit dem Login-Formular
        // Declared before the try so the later blocks can fill and read them in turn.
        DomElement submitLogin = null;           // der Submit-Button des Formulars
        HtmlPage postLoginPage = null;                  // Dann die Login-Folgeseite
        String pageLoginXML = null;                                                                    // Der Seiteninhalt

        try {


            //  ********************************************************************
            //  ** LOGIN ***********************************************************
            //  ********************************************************************

            LogInfo.invoke(LogInfo, "[WebSync:MoneYou] " + getLogMethod + "MoneYou-Login aufrufen ... (GET " + "https://www.moneyou.de/personalpage/login" + ")");

            try {
                // The cast fails with ClassCastException for a non-HTML response, which the catch
                // reports as a flagged fetch error.
                pageLogin = (HtmlPage) syncWebClient.getPage("https://www.moneyou.de/personalpage/login");       // Login-Page holen
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "pageLogin: " + pageLogin);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            // Left unflagged, so the outer catch adds the system prefix and stack trace; the same
            // holds for the checks after the form and after the click.
            if (pageLogin == null) {
                throw new Exception("Die Login-Seite konnte nicht aufgerufen werden!");
            }

            // The DOM is serialized once so that the checks can use plain string searches.
            pageLoginXML = pageLogin.asXml();

            // Server-Fehler auswerten, falls sie jemals auftreten ...
            try {
                WebUtils.checkHTMLUnitResponseHasError(pageLoginXML, pageLogin, ExternalLogger, ExternalDialogInterface);          // ERROR-DETECTION
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
            }

            try {
                // getFirstByXPath returns null when the form is missing, so the next call fails
                // with NullPointerException. A missing input makes getInputByName throw. Both end
                // up in the catch below.
                HtmlForm formLogin = (HtmlForm) pageLogin.getFirstByXPath("//form[@class='possiblewaiterform']");
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "formLogin: " + formLogin);

                formLogin.getInputByName("UserId").setValue(responseLogin);              // Benutzerkennung ausfüllen
                formLogin.getInputByName("Password").setValue(responsePassword);         // und natürlich auch die PIN
                // submit-button
                submitLogin = (DomElement) pageLogin.getFirstByXPath("//button[contains(text(),\'Anmelden\')]");

            } catch (Exception error) {
                // Not flagged, so this message reaches the caller with the system prefix and a
                // second stack trace added.
                throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
            }

            LogInfo.invoke(LogInfo, "[WebSync:MoneYou] " + getLogMethod + "Login-Form wird abgesendet ...");
            try {
                // click() returns the page loaded as a result. If the button was not found,
                // submitLogin is null, the call throws NullPointerException, and this is reported
                // as a flagged fetch error.
                postLoginPage = ((HtmlElement) submitLogin).click();                 // Wir haben das Formular und den Button: jetzt abschicken!
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "postLoginPage: " + postLoginPage);

            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            if (postLoginPage == null) {
                throw new Exception("Die Login-Folgeseite konnte nicht aufgerufen werden!");
            }

            // Serialized again for the marker checks on the post-login page.
            String postLoginXML = postLoginPage.asXml();

            // Server-Fehler auswerten, falls sie jemals auftreten ...
            try {
                WebUtils.checkHTMLUnitResponseHasError(postLoginXML, postLoginPage, ExternalLogger, ExternalDialogInterface);          // ERROR-DETECTION
            } catch (Exception error) {
                // sollte das EMPTYPIN-Problem auftauchen
                if ("MoneYouAccountUnlocked".equals(error.getMessage())) {
                    // This one message counts as a handled case. The caller gets null, as with an
                    // overlong password, and no dialog is shown here.
                    return null;
                }

                // ansonsten => Fehlermeldung anzeigen
                isSelfException = true;
                // Any other message from the check becomes a flagged server error.
                throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
            }


            // Both phrases must be present; together they mark the page that demands a new PIN.
            // The user is told in a dialog before the flagged exception ends the login.
            if (postLoginXML.contains("MoneYou findet den Schutz Ihrer Daten wichtig") && postLoginXML.contains("Ihr Kennwort muss aus")) {
                isSelfException = true;
                DialogWarn.invoke(DialogWarn, "Meldung der MoneYou (ABN AMRO Bank):\n\n\nVergabe einer neuen PIN notwendig. Loggen Sie sich im Online-Banking ein um dies zu erledigen", "institutlogo-moneyou.png");     // Dialog-Wartungsmeldung
                throw new Exception("Vergabe einer neuen PIN notwendig. Loggen Sie sich im Online-Banking ein um dies zu erledigen");
            }

            // The login form's class still being in the page means the submit landed back on the
            // login page.
            if (postLoginXML.contains("possiblewaiterform")) {
                isSelfException = true;
                throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
            }

            postLoginXML = postLoginPage.asXml();

            // Both phrases together mark the account-opening checklist, which is shown instead of
            // the normal start page while the opening is incomplete.
            if (postLoginXML.contains("Ihren Antrag") && postLoginXML.contains("ist erfolgreich abgeschlossen, wenn alle Punkte abgehakt sind")) {

                // check for "Ihren Antrag ..." =>
                //    "Um die Kontoeröffnung abzuschließen sehen Sie hier, was noch zu tun ist"

                // Check, die Anzahl der offenen/erledigten Punkte zu ermttel => jedes Auftreten von untickbox oder tickbox kann da hilfreich sein
                int openPointsCount = postLoginXML.split("untickbox").length - 1;
                // The split counts of the two markers give the number of open and done checklist
                // rows. For example, "a untickbox b untickbox c" splits into 3 pieces, which gives
                // 2. Trailing empty pieces are dropped, so a marker at the very end of the text
                // would not be counted.
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "HibiscusScripting_MoneYou_AfterLogin: openPointsCount: " + openPointsCount);
                // The full alt="tickbox" attribute is searched so that the "untickbox" markers are
                // not also counted as done points.
                int donePointsCount = postLoginXML.split("alt=\"tickbox\"").length - 1;
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "HibiscusScripting_MoneYou_AfterLogin: donePointsCount: " + donePointsCount);

                // a jump index to find the infos
                String openPoints = "";
                String donePoints = "";
                String openPoint = "";
                String donePoint = "";
                int NrIDXstart;
                int NrIDXend;
                // A cursor into postLoginXML, moved forward after each extracted row so that each
                // search finds the next marker.
                int SearchPos = 0;

                // take the open points
                for (int i = 0; i < openPointsCount; i++) {
                    // Finds the next marker from the cursor, then moves past the '>' that closes
                    // the tag holding it, so the text starts after the tag.
                    NrIDXstart = postLoginXML.indexOf("untickbox", SearchPos);
                    NrIDXstart = postLoginXML.indexOf(">", NrIDXstart) + 1;
                    LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "NrIDXstart: " + NrIDXstart);
                    // Ends at the next row close; the HTML between is that row's remaining cells.
                    // If no "</tr>" follows, this is -1 and substring throws, which surfaces as a
                    // system error.
                    NrIDXend = postLoginXML.indexOf("</tr>", NrIDXstart);
                    LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "NrIDXend: " + NrIDXend);
                    String RAWopenPoint = postLoginXML.substring(NrIDXstart, NrIDXend);
                    // Entities are decoded before the tags are stripped. For example, "<td>Ausweis
                    // &amp; Konto</td>" becomes "Ausweis & Konto", and an escaped "&lt;b&gt;"
                    // would also be removed as a tag.
                    openPoint = StringEscapeUtils.unescapeHtml4(RAWopenPoint);
                    openPoint = openPoint.replaceAll("\\<.*?\\>", "");
                    // The stripped text is passed through StringCharUtils.shrinkString before it
                    // is listed.
                    openPoint = StringCharUtils.shrinkString(openPoint);
                    LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "AfterLogin openPoint gefunden: " + openPoint);
                    // Each point becomes a " - text" line for the dialog.
                    openPoints = openPoints + " - " + openPoint + "\n";
                    // Continuing from the row end ensures the next indexOf finds the following
                    // marker instead of this one again.
                    SearchPos = NrIDXend;
                }

                // reset the jump index
                SearchPos = 0;

                // take the done points
                for (int i = 0; i < donePointsCount; i++) {
                    // The same extraction as for the open points, started again from the top of
                    // the page for the done markers.
                    NrIDXstart = postLoginXML.indexOf("alt=\"tickbox\"", SearchPos);
                    NrIDXstart = postLoginXML.indexOf(">", NrIDXstart) + 1;
                    LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "NrIDXstart: " + NrIDXstart);
                    NrIDXend = postLoginXML.indexOf("</tr>", NrIDXstart);
                    LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "NrIDXend: " + NrIDXend);
                    String RAWdonePoint = postLoginXML.substring(NrIDXstart, NrIDXend);
                    donePoint = StringEscapeUtils.unescapeHtml4(RAWdonePoint);
                    donePoint = donePoint.replaceAll("\\<.*?\\>", "");
                    donePoint = StringCharUtils.shrinkString(donePoint);
                    // Drops the sentence that refers to the account number shown elsewhere on the
                    // page, since only the list is shown in the dialog.
                    donePoint = donePoint.replace("Ihre Kontonummer ist oben angegeben.", "");
                    LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "AfterLogin donePoint gefunden: " + donePoint);
                    donePoints = donePoints + " - " + donePoint + "\n";
                    SearchPos = NrIDXend;
                }

                // Shows both lists in one error dialog, then throws a flagged exception, so the
                // caller only gets the short message.
                DialogError.invoke(DialogError, "\nMeldung der MoneYou:\n\n\nUm die Kontoeröffnung abzuschließen, sehen Sie hier, was noch zu tun ist:\n\n\nWas müssen Sie oder Wir noch tun?\n\n" + openPoints + "\n\nWie aktiviert MoneYou Ihr Konto? Was ist erledigt?\n\n" + donePoints, "institutlogo-moneyou.png");     // Dialog-Wartungsmeldung
                throw new Exception("Die Kontoeröffnung ist noch nicht abgeschlossen. Es müssen alle angegebenen Punkte erledigt sein ...");

            }

            // The returned page belongs to syncWebClient, which keeps the session for the
            // following requests and for logoutWithHTMLUnit.
            return postLoginPage;

        } catch (Exception error) {
            // Unflagged failures are not logged here; their whole stack trace goes into the
            // message after the system prefix.
            if (isSelfException)
                throw new Exception(error.getMessage());
            else
                throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));
        }
    }


    /**
     * Logs out of a session left open by loginWithSelenium by clicking the logout button on the
     * current page. It then waits, error-checks the result and accepts it only if a logged-out
     * phrase is found; any other page is dumped at trace level and reported as unknown.
     */
    public static void logoutWithSelenium(WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        // Log-Methoden abrufen
        Method LogInfo = externalLogger.getMethod("info", String.class);
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method LogTrace = externalLogger.getMethod("trace", String.class);

        // DECLARE STATIC VARIABLES
        String getLogMethod = "[WebLogout] ";

        // DECLARE NONSTATIC VARIABLES
        boolean isSelfException = false;

        // DECLARE SELENIUMDRIVER VARIABLES
        WebElement logoutButton = null;

        String logoutPageXML = null;

        try {
            // END SESSION
            logoutButton = seleniumWebDriver.findElements(By.xpath("//button[contains(@onclick,'logout')]")).get(1);
            LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "logoutButton: " + logoutButton);

            // Captured before the click and used only in the debug dump that follows.
            logoutPageXML = seleniumWebDriver.getPageSource();

            if (logoutButton == null) {
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "logoutPageXML: \n" + logoutPageXML);
                throw new Exception("Button 'Abmelden' im oberen Frame nicht gefunden! Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.!");
            }

            LogInfo.invoke(LogInfo, "[WebSync:MoneYou] " + getLogMethod + "Abmelden anklicken ... (Click " + logoutButton + ")");
            try {
                logoutButton.click();

                // Moves the driver's focus back to the top-level document, so the page source read
                // below is not taken from a frame that was selected earlier.
                seleniumWebDriver.switchTo().defaultContent();      // WICHTIG
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                // Waits a further second after the script wait before the page is read.
                Thread.sleep(1000);
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "postLogoutPage: " + seleniumWebDriver);
            } catch (Exception error) {
                // Not flagged, so the outer catch logs the stack trace and adds its own
                // logout-failed prefix.
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            String postLogoutPageXML = seleniumWebDriver.getPageSource();

            // Server-Fehler auswerten, falls sie jemals auftreten ...
            try {
                // As in the login, any exception from the check ends the logout with the check's
                // own message.
                WebUtils.checkSeleniumResponseHasError(postLogoutPageXML, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);          // ERROR-DETECTION
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }

            // Either phrase counts as a confirmed logout.
            if (postLogoutPageXML.contains("Sie sind jetzt ausgeloggt") || postLogoutPageXML.contains("Abgemeldet")) {
                LogInfo.invoke(LogInfo, "[WebSync:MoneYou] " + getLogMethod + "Logout bei der '" + "MoneYou (ABN AMRO Bank)" + "' war erfolgreich");
                return;
            } else {
                // An unknown result page is dumped in full at trace level before the flagged
                // error.
                LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPageXML);
                isSelfException = true;
                throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
            }

        } catch (Exception error) {
            // Only unexpected failures are logged at error level here, because flagged ones
            // already carry a user message.
            if (isSelfException)
                throw new Exception(error.getMessage());
            else {
                LogError.invoke(LogError, "[WebSync:MoneYou] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
                throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
            }
        }
    }


    /**
     * Logs out of an HtmlUnit session by requesting the logout URL directly instead of clicking a
     * button. The result page must contain a known marker string. Only then is the client closed.
     */
    public static void logoutWithHTMLUnit(WebClient syncWebClient, String optionalOptions, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor, Class<?> ExternalDialogInterface) throws Exception {

        // Log-Methoden abrufen
        Method LogInfo = ExternalLogger.getMethod("info", String.class);
        Method LogError = ExternalLogger.getMethod("error", String.class);
        Method LogDebug = ExternalLogger.getMethod("debug", String.class);
        Method LogTrace = ExternalLogger.getMethod("trace", String.class);

        // DECLARE STATIC VARIABLES
        String getLogMethod = "[WebLogout] ";

        //DECLARE NONSTATIC VARIABLES
        boolean isSelfException = false;

        //DECLARE HTMLUNIT-VARIABLES
        HtmlPage postLogoutPage;                  // Die Logout-Folgeseite
        String postLogoutPageXML = null;

        try {
            //  ********************************************************************
            //  ** LOGOUT **********************************************************
            //  ********************************************************************

            String logoutURL = "https://www.moneyou.de/personalpage/api/security/logout";
            LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "GET: " + logoutURL);
            try {
                // The cast fails for a non-HTML response, which the catch turns into a flagged
                // fetch error.
                postLogoutPage = (HtmlPage) syncWebClient.getPage(logoutURL);

                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "PostLogoutPage: " + postLogoutPage);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            // Serialized so that the error check and the marker test below can work on text.
            postLogoutPageXML = postLogoutPage.asXml();

            // Server-Fehler auswerten, falls sie jemals auftreten ...
            try {
                // Any message from the check is passed on with a server-error prefix.
                WebUtils.checkHTMLUnitResponseHasError(postLogoutPageXML, postLogoutPage, ExternalLogger, ExternalDialogInterface);          // ERROR-DETECTION
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
            }

            // The marker string must be present for the logout to count as successful; without it
            // the page is dumped at trace level and a flagged error is thrown.
            if (!postLogoutPageXML.contains("click.indexlogout.topmenu.home")) {    // POSSIBLY INCORRECT LOGOUT? THEN NOTICE .....
                LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPageXML);
                isSelfException = true;
                throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
            } else {                                                            // have we logged out correctly?
                LogInfo.invoke(LogInfo, "[WebSync:MoneYou] " + getLogMethod + "Logout bei der '" + "MoneYou (ABN AMRO Bank)" + "' war erfolgreich");
                // The client is closed only after a confirmed logout; on every failure path it
                // stays open and the caller still owns it.
                syncWebClient.close();
            }
        } catch (Exception error) {
            // Flagged messages pass through unchanged; other failures are logged with their stack
            // trace and prefixed.
            if (isSelfException)
                throw new Exception(error.getMessage());
            else {
                LogError.invoke(LogError, "[WebSync:MoneYou] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
                throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
            }
        }
    }
}
