/*
 * Fetches the transactions of one bank account through a Selenium-driven browser and turns them
 * into the row lists that StatementWorker sorts and puts a header in front of. getTransData first
 * clears any notice pages and the logout timer, opens the account overview, finds the account by
 * parts of its number and reads its balance. It then sets a custom date range in the account
 * filter and, when the export button is enabled, waits for the CSV download in the directory named
 * by the selenium.downloads.path property. Without a download it builds a placeholder statement
 * that holds only the balance, so a successful call returns the header even when no transactions
 * are found. Logging, progress and dialogs go through methods looked up by reflection on the
 * caller's classes, and every failure leaves as a plain Exception whose text depends on
 * isSelfException.
 */
package de.lannelor.finance.websync.institute.volkswagenfinancialservices;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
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
 * Abruf der Kontoumsätze aus dem Online-Banking der Volkswagen Financial Services via Selenium
 */
public class WebPull
{
    /**
     * Expects a WebDriver that already has an online banking session open, an account number of at
     * least 8 characters, and both dates as dd.MM.yyyy, because they are typed into the date
     * fields and fromDateSimple is split on dots. Returns the rows from createBankArrayListHeader
     * followed by one 20-element row per transaction, sorted by StatementWorker. The raw ArrayList
     * type lets callers treat the rows as untyped lists.
     */
    public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String blz, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
    {
        // Logger-, Dialog- und Monitor-Methoden per Reflection holen
        Method LogInfo = externalLogger.getMethod("info", String.class);
        // Each getMethod call throws NoSuchMethodException if a class lacks that exact signature,
        // so a caller class with a missing method makes the call fail before the browser is
        // touched.
        Method LogWarn = externalLogger.getMethod("warn", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method LogTrace = externalLogger.getMethod("trace", String.class);
        Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
        Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
        Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);
        // Set to true just before each throw that carries a message meant for the user. The final
        // catch then passes only that message on, while any other exception gets a generic prefix
        // and its full stack trace. Once set it stays true for the rest of the call.
        boolean isSelfException = false;
        // Two timeouts: the 30-second wait is for elements that must appear, such as the account
        // entry and the export button. The 3-second wait3 is for optional elements (notices,
        // logout timer, date fields), where a timeout is the normal "not there" answer.
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));
        WebDriverWait wait3 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));
        String getLogMethod = "[getTransData] ";
        try
        {
            // Drives the do-while below: the loop repeats only after a notice was dismissed with
            // its abort button, to catch a further notice that may follow.
            boolean hasAbortButton = false;
            try
            {
                // Prüfen da eine Meldung angezeigt wird und diese bestätigt werden muss!
                String messagePath = "//*[@id='mailboxtermsconditions-submitButton' or @id='welcome-process-form' or @id='personalDataEditLink' or contains(.,'Aktualisierung Ihrer Kontaktdaten')]";
                // Each pass handles one notice. The loop ends in one of three ways: a
                // TimeoutException from wait3 when no notice is left (normal path), a user-facing
                // exception when a notice has no abort button, or an error after clicking.
                do
                {
                    LogInfo.invoke(LogInfo, WebUtils.getLogIdent(blz) + "Prüfen ob etwas bestätigt werden muss...");
                    // When none of the listed ids or the contact-data text is present within 3 s,
                    // this throws TimeoutException, which skips the rest of the loop and lands in
                    // the catch that logs "no notice".
                    wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(messagePath)));
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz) + getLogMethod + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
                    String formWarnText = "";
                    // Collects every h4 inside the body that contains the matched element and
                    // joins the formatted heading texts with single spaces; formWarnText is
                    // rebuilt from empty on each pass, so headings from an earlier notice are not
                    // carried over.
                    List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath + "//ancestor::body//h4"));
                    for (WebElement headline : allHeadlines)
                    {
                        String headlinetext = headline.getText();
                        formWarnText = formWarnText + StringCharUtils.formMessageText(WebUtils.getLogIdent(blz), headlinetext, externalLogger) + " ";
                    }
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz) + getLogMethod + "warnText: " + formWarnText);
                    // The dialog and the warning log are produced on every pass, even for notices
                    // that are then dismissed automatically a moment later.
                    DialogWarn.invoke(DialogWarn, "Meldung der " + WebUtils.getLongName(blz) + ":\n\n\n" + formWarnText.trim() + "\n\nBitte melden Sie sich am Online-Banking unter\n" + "https://banking.vwfs.de/PBODE-FE-UI/#/login" + "\nan und bestätigen Sie diese Meldung(en).", WebUtils.getLogoPath(blz));
                    LogWarn.invoke(LogWarn, WebUtils.getLogIdent(blz) + "Meldung(en) der Bank: " + formWarnText);
                    MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);
                    // Jetzt mal schauen ob es so einen Button gibt den wir einfach automatisch anklicken können:
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz) + getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
                    try
                    {
                        // The abort button decides whether the notice can be skipped by the
                        // program; only a 3-second presence check is made.
                        wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//button[@id='abort_button']")));
                        hasAbortButton = true;
                    }
                    catch (TimeoutException | NoSuchElementException e)
                    {
                        hasAbortButton = false;
                        isSelfException = true;
                        // A notice without an abort button needs the user in the browser. The
                        // plain Exception thrown here is not a TimeoutException, so it passes the
                        // outer catch and reaches the final handler, which keeps only the
                        // collected heading text as the message.
                        throw new Exception(formWarnText.trim());
                    }
                    if (hasAbortButton)
                    {
                        try
                        {
                            // The click helper receives the loader locators and texts from
                            // WebUtils together with the logger class; the same argument set is
                            // used for every click in this method.
                            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", "//button[@id='abort_button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                        }
                        catch (Exception error)
                        {
                            isSelfException = true;
                            throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                        }
                        try
                        {
                            // Checks the page after the click through WebUtils. Its message is
                            // rethrown unchanged as a user-facing error.
                            WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, blz, externalLogger, externalProgressMonitor, externalDialogInterface);
                        }
                        catch (Exception error)
                        {
                            isSelfException = true;
                            throw new Exception(error.getMessage());
                        }
                        // Warten bis die Seite neu geladen wurde
                        SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, "", true, externalLogger);
                    }
                }
                while (hasAbortButton);
            }
            catch (TimeoutException | NoSuchElementException e)
            {
                // Vermutlich keine Meldung zu bestätigen, deshalb alles ok...
                LogInfo.invoke(LogInfo, WebUtils.getLogIdent(blz) + "Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
            }
            // Jetzt muss auch noch der Abmelde-Counter geschlossen werden, falls vorhanden
            boolean counterClosed = false;
            // The logout timer is optional: if its close button is missing within 3 s, only an
            // info line is logged and the flow continues with counterClosed still false.
            try
            {
                LogInfo.invoke(LogInfo, WebUtils.getLogIdent(blz) + "Abmelde-Counter wird geschlossen...");
                wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//button[@id='logoutTimerCloseButton']")));
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "counterClose", "//button[@id='logoutTimerCloseButton']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                counterClosed = true;
            }
            catch (TimeoutException | NoSuchElementException e) {
                LogInfo.invoke(LogInfo, WebUtils.getLogIdent(blz) + "Kein Abmelde-Counter zum Schließen vorhanden?!");
            }
            if (counterClosed)
            {
                LogInfo.invoke(LogInfo, WebUtils.getLogIdent(blz) + "Abmelde-Counter wurde geschlossen");
            }
            String accountsURL = "https://banking.vwfs.de/PBODE-FE-UI/#/accountoverview";
            // The literal blz value DEMOMODE switches to the demo overview page; every other blz
            // uses the regular overview address.
            if (blz.equals("DEMOMODE")) {
                accountsURL = "https://banking.vwfs.de/Demo/#/accountoverview";
            }
            LogInfo.invoke(LogInfo, WebUtils.getLogIdent(blz) + getLogMethod + "Kontoübersicht aufrufen um Finanzcockpit zu überspringen... (GET " + accountsURL + ")");
            try
            {
                // Loads the account overview directly by URL instead of clicking through, then
                // waits for the loader. Any driver failure here becomes a user-facing
                // "WebDriver-Fehler" with stack trace.
                seleniumWebDriver.get(accountsURL);
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, "", true, externalLogger);
                // Logs only the hash of the window handle, which lets separate runs be compared in
                // the debug log without writing the handle itself.
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz) + getLogMethod + "accountspage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
            }
            catch (Exception error)
            {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            String pageAccountsResponse = seleniumWebDriver.getPageSource();
            try
            {
                // Like every checkSeleniumResponseHasError call in this method, it gets the
                // current page source plus the caller's classes. Its message is passed on
                // unchanged for this page, and with a "Fehlermeldung des Servers" prefix for the
                // account detail page.
                WebUtils.checkSeleniumResponseHasError(pageAccountsResponse, seleniumWebDriver, blz, externalLogger, externalProgressMonitor, externalDialogInterface);
            }
            catch (Exception error)
            {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }
            String searchNr = StringCharUtils.banknumAddCharLikeIBAN(kontonummer, " ");
            // Matches a strong element whose text contains three pieces of the account number:
            // characters 0–3, 4–5 and 8 to the end, so characters 6–7 are not checked. For
            // 0123456789 the pieces are "0123", "45" and "89". The path then climbs to the
            // enclosing li, which later locators use as their root. A number shorter than 8
            // characters makes substring throw, and the final handler wraps that with a stack
            // trace.
            String accountPath = "//strong[contains(text(),'" + kontonummer.substring(0, 4) + "') and contains(text(),'" + kontonummer.substring(4, 6) + "') and contains(text(),'" + kontonummer.substring(8) + "')]//ancestor::li";
            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz) + getLogMethod + "xPath zur Kontonummer '" + searchNr + "' oder Konto-Detailslink: " + accountPath);

            // Checken ob existent!
            double amount = Double.NaN;
            try
            {
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz) + getLogMethod + "Auf vorhandene Kontonummer prüfen...");
                // Waits up to 30 s for the account entry; whatever goes wrong here, including a
                // timeout, is reported as "account number or details link not found".
                wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(By.xpath(accountPath)));
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz) + getLogMethod + "OK: Kontonummer mit xPath '" + accountPath + "' gefunden");
            }
            catch (Exception linkerror)
            {
                isSelfException = true;
                throw new Exception("Angegebene Kontonummer oder Kontodetails-Link nicht gefunden, prüfen Sie Ihre Angaben oder melden Sie den Fehler im Forum");
            }
            // Saldo auslesen
            String amountText;
            try
            {
                // The balance is taken from the first strong element inside the account's li. The
                // loader is waited for before getText so the value is not read while the page is
                // still updating.
                wait.until(ExpectedConditions.presenceOfAllElementsLocatedBy(By.xpath("(" + accountPath + "//strong)[1]")));
                // Bevor ausgelesen wird muss noch checken ob evtl der Loader noch angezeigt wird:
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                amountText = seleniumWebDriver.findElement(By.xpath("(" + accountPath + "//strong)[1]")).getText();
                LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz) + getLogMethod + "Ausgelesener nicht formatierter RAW-Saldo aus der Seite:\n" + amountText);
            }
            catch (Exception error)
            {
                isSelfException = true;
                throw new Exception("Auslesen des Saldo fehlgeschlagen: " + ExceptionUtils.getStackTrace(error));
            }
            // Parsing runs outside any local try, so a NumberFormatException from an unexpected
            // balance text reaches the final handler with the generic prefix and stack trace. The
            // parsed amount is used both for the header and for the placeholder statement.
            amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
            LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz) + getLogMethod + "Ausgelesener und formatierter Saldo aus der Seite: " + amount);
            // Progress goes 25, 30, 45, 55 and 65 percent through the method; the caller's monitor
            // receives only these fixed steps.
            MonitorSetPercent.invoke(MonitorSetPercent, 25);
            // Hier kommt der erste Klick...
            try
            {
                // Klicken ...
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "kontoDetailsLink", accountPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
            }
            catch (Exception error)
            {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            // The click on accountPath before this opens the account detail view. Its page source
            // is checked, and a reported error is rethrown with a "Fehlermeldung des Servers"
            // prefix.
            String accdetailResponse = seleniumWebDriver.getPageSource();
            try
            {
                WebUtils.checkSeleniumResponseHasError(accdetailResponse, seleniumWebDriver, blz, externalLogger, externalProgressMonitor, externalDialogInterface);
            }
            catch (Exception error)
            {
                isSelfException = true;
                throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
            }
            MonitorSetPercent.invoke(MonitorSetPercent, 30);

            // Jetzt versuchen den Abrufzeitraum auf "individuell" zu stellen
            // Zuerst "bewusst" den Filter Tab öffnen:
            String filterButtonPath = accountPath + "//*[contains(@id,'filterButton')]";
            // Opens the filter tab inside the account's li. It is called outside a local try, so a
            // failed click reaches the final handler with a stack trace.
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterLink", filterButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
            LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz) + getLogMethod + "Filter-Sektion (is-open?): " + (seleniumWebDriver.findElements(By.xpath(filterButtonPath))).get(0).getAttribute("outerHTML"));

            // Passes the //input locator and the logger to the helper, before and again after the
            // period switch, so the two log entries can be compared when the date fields do not
            // show up.
            SeleniumUtils.showFormatedListOfAllWebElementsInLog(seleniumWebDriver, "//input", externalLogger);

            // Falls die Datumsfelder nicht erscheinen und der Filter nicht offen ist, den Filter-Tab nochmals öffnen
            try
            {
                wait3.until(ExpectedConditions.presenceOfElementLocated(By.id("range-from")));
            }
            catch (TimeoutException | NoSuchElementException e)
            {
                // A second click is made only when range-from did not appear within 3 s and the
                // first filter button's outerHTML lacks "is-open". If the tab is open but the
                // field is still missing, no retry happens and findElement for the date fields
                // fails later.
                if (!(seleniumWebDriver.findElements(By.xpath(filterButtonPath))).get(0).getAttribute("outerHTML").contains("is-open"))
                {
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz)+getLogMethod + "Aufruf des Filter-Tab wohl fehlgeschlagen, versuche es nochmals...");
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterLink", filterButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                }
            }
            LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz)+getLogMethod + "Zeitraum-Selecter auf individuell stellen...");
            // Opens the period selector and then picks the individual option; both locators are
            // scoped to the account's li, so a selector in another account's block is not touched.
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "timeSelect", accountPath + "//div[@id='periodOption-selection']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "timeSelectOption", accountPath + "//div[@id='periodOption-selection']//span[@id='periodOption-individual']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);

            SeleniumUtils.showFormatedListOfAllWebElementsInLog(seleniumWebDriver, "//input", externalLogger);

            // Both start as null and are set inside the try; a missing field throws there, so the
            // typing block below never runs with null fields.
            WebElement fromDateField = null;
            WebElement toDateField = null;
            try
            {
                fromDateField = seleniumWebDriver.findElement(By.id("range-from"));
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz)+getLogMethod + "fromDateField: "+fromDateField);
                toDateField = seleniumWebDriver.findElement(By.id("range-to"));
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz)+getLogMethod + "toDateField: "+toDateField);
            }
            catch (Exception error)
            {
                isSelfException = true;
                throw new Exception("Datum-Felder nicht gefunden (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
            }

            try
            {
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz)+getLogMethod + "in fromDateField will type: "+fromDateSimple);
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz)+getLogMethod + "in toDateField will type: "+toDateSimple);

                Actions dummy = new Actions(seleniumWebDriver);
                // The double-click focuses the field, and the select-all chord that follows makes
                // the typed date replace the field's current value instead of being appended to
                // it.
                dummy.doubleClick(fromDateField).build().perform();

                // macOS browsers select all with Command+A, other systems with Control+A; the
                // choice follows the os.name system property of the JVM running this code.
                if (System.getProperty("os.name").toLowerCase().contains("mac"))
                {
                    fromDateField.sendKeys(Keys.chord(Keys.COMMAND, "a"));
                }
                else
                {
                    fromDateField.sendKeys(Keys.chord(Keys.CONTROL, "a"));
                }

                fromDateField.sendKeys(fromDateSimple);

                dummy.doubleClick(toDateField).build().perform();

                if (System.getProperty("os.name").toLowerCase().contains("mac"))
                {
                    toDateField.sendKeys(Keys.chord(Keys.COMMAND, "a"));
                }
                else
                {
                    toDateField.sendKeys(Keys.chord(Keys.CONTROL, "a"));
                }

                toDateField.sendKeys(toDateSimple);

                // Waits for the loader shown by the page after the dates are typed, before the
                // filter is closed.
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
            }
            catch (Exception error)
            {
                isSelfException = true;
                throw new Exception("Fehler beim setzen der Abrufzeitraum-Werte oder des Anfordern-Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
            }
            // Filter über den Schließen-Button wieder schließen
            try
            {
                // Closes the filter with the page's close button; a failed click becomes a
                // user-facing "WebDriver-Fehler".
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterCloseButton", "//*[@id='close_button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
            }
            catch (Exception error)
            {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            seleniumWebDriver.getPageSource();

            // Liegt das Abrufdatum (fromDate) mehr als ca. 3 Monate zurück, wird länger gewartet
            LocalDateTime dateNow = LocalDateTime.now();
            // 7,884,000,000 ms is 2,190 hours, or 91.25 days, so maxSyncDate lies about three
            // months before now.
            LocalDateTime maxSyncDate = dateNow.minus(7884000000L, ChronoUnit.MILLIS);

            String[] dateValues = fromDateSimple.split("\\.");
            // Splits fromDateSimple on dots into day, month and year and builds midnight of that
            // day. Any other format throws here, and the final handler wraps it with a stack
            // trace.
            LocalDateTime syncDate = LocalDateTime.of(Integer.parseInt(dateValues[2]), Integer.parseInt(dateValues[1]), Integer.parseInt(dateValues[0]), 0, 0);

            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "zusätzliches Warten auf Aktualisierung da während dieser der Download-Button aktiv ist auch wenn keine Daten gefunden werden und dieser dann wieder inaktiv wird!");
            // A start date older than maxSyncDate gets a 5-second pause instead of 1.5 s, before
            // the loader wait and the look at the export button.
            if (syncDate.isBefore(maxSyncDate))
            {
                Thread.sleep(5000);
            }
            else
            {
                Thread.sleep(1500);
            }

            SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);

            MonitorSetPercent.invoke(MonitorSetPercent, 45);

            // Ist der Download-Button aktiviert?
            // dann klicken und download starten
            // falls nicht:
            // leeres CSV mit dem Kontostand erzeugen
            String downloadButtonPath = accountPath + "//*[contains(@id,'exportButton')]";
            // The export button must exist within 30 s; a TimeoutException here is not caught
            // locally and ends the call through the final handler.
            wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(downloadButtonPath)));

            WebElement downloadButton = seleniumWebDriver.findElement(By.xpath(downloadButtonPath));

            boolean downloadButtonIsEnabled = true;

            String downloadButtonHTML = downloadButton.getAttribute("outerHTML");
            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "downloadButtonHTML: "+downloadButtonHTML);

            // A button counts as disabled when "disabled" appears anywhere in its outerHTML,
            // whether as an attribute or inside a class name. Then no download is attempted and
            // the placeholder statement below is used.
            if (downloadButtonHTML.contains("disabled"))
            {
                // is disabled
                downloadButtonIsEnabled = false;
            }
            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "downloadButton (after Search) is enabled: "+String.valueOf(downloadButtonIsEnabled));

            if (downloadButtonIsEnabled)
            {
                try
                {
                    LogInfo.invoke(LogInfo, WebUtils.getLogIdent(blz)+getLogMethod + "click the download button and start the transactions-csv-download ...");
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadButton", downloadButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                    // After the click the same date test picks a 10-second wait for older start
                    // dates, otherwise 3 s, before the page is checked for errors.
                    if (syncDate.isBefore(maxSyncDate))
                    {
                        Thread.sleep(10000);
                    }
                    else
                    {
                        Thread.sleep(3000);
                    }
                }
                catch (Exception error)
                {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                }

                String downloadResponse = seleniumWebDriver.getPageSource();
                try
                {
                    WebUtils.checkSeleniumResponseHasError(downloadResponse, seleniumWebDriver, blz, externalLogger, externalProgressMonitor, externalDialogInterface);
                }
                catch (Exception error)
                {
                    isSelfException = true;
                    throw new Exception(error.getMessage());
                }
            }

            MonitorSetPercent.invoke(MonitorSetPercent, 55);

            // Auszug erzeugen:
            String csvResponse = "Automatisch generierter Kontoauszug für ein Konto der "+WebUtils.getLongName(blz)+"\n\n\n" + "Datum des Auszugs:;" + new Date() + "\n" + "Zeitraum:;" + fromDateSimple + " bis " + toDateSimple + "\n" + "Anzahl der Transaktionen:;" + "0" + "\n" + "Kontostand:;" + amount + "\n\n" + "Buchungsdatum;Valutadatum;Transaktion;Absender / Empfänger;Verwendungszweck;Betrag" + "\n";
            csvResponse = csvResponse + "Im gewähltem Abrufzeitraum sind keine Transaktionen vorhanden";
            if (downloadButtonIsEnabled)
            {
                // Download state: downloadedFile is the newest file found on each pass, and
                // lastPartialLength starts at -1 so the first size seen always counts as growth
                // and resets stalledPasses to 0.
                File downloadedFile = null;
                long lastPartialLength = -1;
                int stalledPasses = 0;
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz)+getLogMethod + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
                // Warten bis die heruntergeladene Datei existiert und nicht mehr auf .crdownload endet
                do
                {
                    // Waits for the newest file in the downloads directory to stop ending in
                    // ".crdownload". Each pass polls up to 30 times at 1-second intervals for any
                    // file, about 30 s in total. The outer loop repeats every 500 ms while the
                    // newest file is still partial, and gives up once it stops growing for 30 passes.
                    Thread.sleep(500);
                    int waiter = 0;
                    do
                    {
                        // The directory comes from the selenium.downloads.path system property,
                        // which must match the browser's download directory for the CSV to be
                        // found here.
                        downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
                        if (downloadedFile == null)
                        {
                            Thread.sleep(1000);
                            waiter++;
                        }
                    }
                    // Bremsmechanismus: höchstens 30 Versuche, falls keine Datei auftaucht
                    while (downloadedFile == null && waiter < 30);
                    // Reached when no file showed up after the 30 one-second retries; the message
                    // names the browser and download paths from system properties to help the user
                    // add exclusions.
                    if (downloadedFile == null || downloadedFile.exists() == false)
                    {
                        // Also da ist was schief gegangen, keine "Daten"
                        isSelfException = true;
                        throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? " + "Außnahmen für die Pfade: '"+System.getProperty("chromium.root.path")+"' und '"+System.getProperty("selenium.downloads.path")+"' eintragen");
                    }
                    // A name without the .crdownload suffix is taken as a finished download. Its
                    // text replaces the placeholder statement completely.
                    if (downloadedFile.getAbsolutePath().endsWith(".crdownload") == false)
                    {
                        // Lese Datei aus
                        LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz)+getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());
                        String fileResponse = "";
                        String fileencoding = "UTF-8";
                        LogInfo.invoke(LogInfo, WebUtils.getLogIdent(blz)+getLogMethod + "CSV-Datei mit Zeichen-Codierung '"+fileencoding+"' auslesen und zu System-Codierung '"+System.getProperty("file.encoding")+"' konvertieren...");
                        // The CSV is read as UTF-8 through commons-io FileUtils.
                        fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));
                        // Nur bei abweichender Datei-Codierung in die System-Codierung umwandeln
                        if (!fileencoding.equals("UTF-8"))
                        {
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "fileResponse: \n\n====================== BEGIN DATA ======================\n" + fileResponse + "\n======================= END DATA =======================\n");
                            byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
                            csvResponse = new String(filebytes, System.getProperty("file.encoding"));
                        }
                        else
                        {
                            csvResponse = fileResponse;
                        }
                        // Datei löschen, die brauchen wir nicht mehr:
                        LogDebug.invoke(LogDebug, WebUtils.getLogIdent(blz) + getLogMethod + "deleting downloaded transactions-file ...");

                        // The text is already in memory, so the file is removed from the downloads
                        // directory before the loop is left.
                        FileSysUtils.forceDeleteTarget(downloadedFile);

                        // This break is the only way out of the do-while(true) apart from the two
                        // exceptions.
                        break;
                    }
                    // Bremsmechanismus: Abbruch, wenn die Teil-Datei 30 Durchläufe lang nicht wächst
                    long partialLength = downloadedFile.length();
                    // With a 500 ms sleep plus at least one directory lookup per pass, 30
                    // unchanged passes take at least 15 seconds before the stall error is thrown;
                    // any change in size resets the count.
                    if (partialLength == lastPartialLength)
                    {
                        stalledPasses++;
                    }
                    else
                    {
                        lastPartialLength = partialLength;
                        stalledPasses = 0;
                    }
                    if (stalledPasses >= 30)
                    {
                        isSelfException = true;
                        throw new Exception("Download des Kontoauszuges nicht abgeschlossen! (Download stockt); Blockiert ein Sicherheitsprogramm? " + "Außnahmen für die Pfade: '"+System.getProperty("chromium.root.path")+"' und '"+System.getProperty("selenium.downloads.path")+"' eintragen");
                    }
                }
                while (true);
            }
            MonitorSetPercent.invoke(MonitorSetPercent, 65);

            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "csvResponse: \n\n====================== BEGIN DATA ======================\n" + csvResponse + "\n======================= END DATA =======================\n");

            // A CSV that contains HTML head or html tags came from an error or login page, not an
            // export. This throw leaves isSelfException as it was, so the final handler usually
            // adds the generic prefix and stack trace.
            if (csvResponse.contains("<html") || csvResponse.contains("<head"))
            {
                throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
            }
            String[] DataResponse = new String[2];
            DataResponse[0] = csvResponse;
            DataResponse[1] = Double.toString(amount);

            String[][] matrixArrayData = null;
            // Splits the statement text into rows and fields with ';' as the separator and '"' as
            // the quote character. The same parsing is applied to the placeholder statement, whose
            // header lines are then filtered out by the date check below.
            matrixArrayData = StringCharUtils.data2matrixArray(csvResponse, '"', ';', externalLogger);

            ArrayList<ArrayList<Object>> transactionDataList = new ArrayList<ArrayList<Object>>();

            int arrayRowCount = 0;
            // arrayRowCount counts only rows that became transactions, while i keeps the position
            // in matrixArrayData; the two differ as soon as a header or blank row is skipped.
            for (int i = 0; i < matrixArrayData.length; i++)
            {
                // Rows that are null or have an empty first field are skipped before any column is
                // read.
                if (matrixArrayData[i] != null && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0]))
                {
                    LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod+"matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
                    // Hier wird erstmal mit der try/catch Methode
                    // geschaut ob die Zeile einen Umsatz darstellt:
                    // Das Datum in Spalte 1 wird auf korrektes Format geprüft,
                    // Zeilen ohne gültiges Datum werden übersprungen

                    try
                    {
                        // A row counts as a transaction only if column 1 splits on dots into at
                        // least three numeric parts. In the placeholder, "Kontostand:;1234.5"
                        // yields two parts and is skipped on the array index, and the period line
                        // fails on "yyyy bis dd"-like text with NumberFormatException. The other
                        // placeholder lines do not pass either, so it yields no transactions.
                        String[] CheckColumn = matrixArrayData[i][1].split("\\.");
                        float testnumber = Float.parseFloat(CheckColumn[0]);
                        testnumber = Float.parseFloat(CheckColumn[1]);
                        testnumber = Float.parseFloat(CheckColumn[2]);
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+"matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
                    }
                    catch (NumberFormatException e)
                    {
                        continue;
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + e.toString());
                        continue;
                    }

                    try
                    {
                        // Alle Daten auf korrektheit prüfen und auslesen
                        // - Datum
                        transactionDataList.add(new ArrayList<Object>());
                        // Only the first 10 characters of column 1 are read as dd.MM.yyyy, so
                        // anything after the date is ignored; the month is passed to
                        // SysUtils.getDate one lower than written.
                        String[] arraydatum = matrixArrayData[i][1].substring(0, 10).split("\\.");
                        transactionDataList.get(arrayRowCount).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10)));
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][0]  hat nun folgenden Inhalt: (Datum)               : "+transactionDataList.get(arrayRowCount).get(0));
                        // - Valuta
                        if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][9]))
                        {
                            // Column 9 holds the value date; when it is empty the booking date
                            // object is reused for index 1.
                            String[] arrayvaluta = (matrixArrayData[i][9].substring(0, 10)).split("\\.");
                            transactionDataList.get(arrayRowCount).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10) - 1, Integer.parseInt(arrayvaluta[0], 10)));
                        }
                        else
                        {
                            // Valuta entspricht dem Datum
                            transactionDataList.get(arrayRowCount).add(transactionDataList.get(arrayRowCount).get(0));
                        }
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][1]  hat nun folgenden Inhalt: (Valuta)              : "+transactionDataList.get(arrayRowCount).get(1));
                        // - Umsatz
                        double Betrag;
                        if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][11]))
                        {
                            // Column 11 is read as a German-formatted amount: "1.234,56 €" loses
                            // the thousands dot, turns the comma into a decimal point and drops
                            // euro signs, non-breaking spaces, plus signs and whitespace, leaving
                            // 1234.56. A minus sign is kept, so negative values still parse.
                            Betrag = Double.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][11]).replaceAll("\\.", "").replaceAll(",", ".").replaceAll("&nbsp;", "").replaceAll("\u00a0", "").replaceAll("€", "").replaceAll("&euro;", "").replaceAll("\\+", "").replaceAll("\\s", "").trim());
                        }
                        else
                        {
                            if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][10]))
                            {
                                // Column 10 is used only when column 11 is empty, and its value is
                                // negated: "25,00" becomes 25.0 and then -25.0.
                                Betrag = Double.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][10]).replaceAll("\\.", "").replaceAll(",", ".").replaceAll("&nbsp;", "").replaceAll("\u00a0", "").replaceAll("€", "").replaceAll("&euro;", "").replaceAll("\\+", "").replaceAll("\\s", "").trim());
                                // Betrag aus der anderen Betragsspalte, deshalb muss der Betrag negiert werden
                                Betrag = Betrag * (-1);
                            }
                            else
                            {
                                // A row that passed the date check but has both amount columns
                                // empty stops the whole call; the inner message is then wrapped by
                                // the row-level catch with its stack trace.
                                isSelfException = true;
                                throw new Exception("Der Betrag konnte nich ausgelesen da beide Felder leer sind");
                            }
                        }
                        transactionDataList.get(arrayRowCount).add(Double.valueOf(Betrag));
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][2]  hat nun folgenden Inhalt: (Betrag)              : "+transactionDataList.get(arrayRowCount).get(2));
                        // - Saldo
                        // Saldo mit 0.0 anlegen:
                        transactionDataList.get(arrayRowCount).add(Double.valueOf(Double.parseDouble("0")));
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][3]  hat nun folgenden Inhalt: (Saldo)               : "+transactionDataList.get(arrayRowCount).get(3));
                        // - Währung
                        transactionDataList.get(arrayRowCount).add(new String("EUR"));
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][4]  hat nun folgenden Inhalt: (Währung)             : "+transactionDataList.get(arrayRowCount).get(4));
                        // - Art
                        transactionDataList.get(arrayRowCount).add(matrixArrayData[i][2]);
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][5]  hat nun folgenden Inhalt: (Umsatzart)           : "+transactionDataList.get(arrayRowCount).get(5));
                        String purpValue = null;
                        String bankName = null;
                        String bankBic = null;
                        String bankIBAN = null;
                        String bankBLZ = null;
                        String bankNumber = null;
                        // - Verwendungszweck
                        if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][3]))
                        {
                            // Column 3 is split on runs of exactly three spaces: part 0 is the
                            // purpose, part 1 may carry the counterpart's bank name, BIC and IBAN,
                            // and any further parts are ignored.
                            String[] purbAndBank = matrixArrayData[i][3].split("   ");
                            purpValue = purbAndBank[0].trim();
                            if (purbAndBank.length > 1)
                            {
                                LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod+"Uebrig bleibt: " + purbAndBank[1]);
                                if (purbAndBank[1].contains("BIC:"))
                                {
                                    String[] bankNameAndNumbers = purbAndBank[1].split("BIC:");
                                    bankName = bankNameAndNumbers[0].trim();
                                    LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod+"Uebrig bleibt: " + bankNameAndNumbers[1]);
                                    if (!StringCharUtils.isNullOrEmptyOrNothing((bankNameAndNumbers[1])) && bankNameAndNumbers[1].contains("IBAN:"))
                                    {
                                        String[] BankNumbers = bankNameAndNumbers[1].split("IBAN:");
                                        bankBic = BankNumbers[0].trim();
                                        bankIBAN = BankNumbers[1].trim();
                                        // The bank code and account number are cut from the IBAN
                                        // by position: characters 4–11 and 12 onward. For
                                        // DE00123456780123456789 that gives 12345678 and
                                        // 0123456789. An IBAN text shorter than 12 characters
                                        // makes substring throw and ends the call.
                                        bankBLZ = BankNumbers[1].trim().substring(4, 12);
                                        bankNumber = BankNumbers[1].trim().substring(12);
                                    }
                                }
                            }
                        }
                        // Purpose text is built only when part 0 of column 3 is non-empty: HTML
                        // tags are stripped from it and from columns 4–7, and the five pieces are
                        // joined with single spaces. Columns 4–7 are ignored when the purpose is
                        // empty.
                        if (!StringCharUtils.isNullOrEmptyOrNothing(purpValue))
                        {
                            // HTML-Tags (alles zwischen < und >) aus den Texten herausfiltern:
                            transactionDataList.get(arrayRowCount).add(StringCharUtils.shrinkString(purpValue.replaceAll("\\<.*?\\>", "")) + " " + StringCharUtils.shrinkString(matrixArrayData[i][4].replaceAll("\\<.*?\\>", "")) + " " + StringCharUtils.shrinkString(matrixArrayData[i][5].replaceAll("\\<.*?\\>", "")) + " " + StringCharUtils.shrinkString(matrixArrayData[i][6].replaceAll("\\<.*?\\>", "")) + " " + StringCharUtils.shrinkString(matrixArrayData[i][7].replaceAll("\\<.*?\\>", "")));
                        }
                        else
                        {
                            // Every optional field gets an empty string instead of null, so each
                            // row keeps exactly 20 entries at fixed indexes.
                            transactionDataList.get(arrayRowCount).add(new String());
                        }
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "+transactionDataList.get(arrayRowCount).get(6));
                        // - IBAN
                        if (!StringCharUtils.isNullOrEmptyOrNothing(bankIBAN))
                        {
                            transactionDataList.get(arrayRowCount).add(bankIBAN);
                        }
                        else
                        {
                            transactionDataList.get(arrayRowCount).add(new String());
                        }
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][7]  hat nun folgenden Inhalt: (IBAN)                : "+transactionDataList.get(arrayRowCount).get(7));
                        // - BIC
                        if (!StringCharUtils.isNullOrEmptyOrNothing(bankBic))
                        {
                            transactionDataList.get(arrayRowCount).add(bankBic);
                        }
                        else
                        {
                            transactionDataList.get(arrayRowCount).add(new String());
                        }
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][8]  hat nun folgenden Inhalt: (BIC)                 : "+transactionDataList.get(arrayRowCount).get(8));
                        // - Kontoname?!
                        if (!StringCharUtils.isNullOrEmptyOrNothing(bankName))
                        {
                            transactionDataList.get(arrayRowCount).add(bankName);
                        }
                        else
                        {
                            transactionDataList.get(arrayRowCount).add(new String());
                        }
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "+transactionDataList.get(arrayRowCount).get(9));
                        // - Kontonummer?!
                        if (!StringCharUtils.isNullOrEmptyOrNothing(bankNumber))
                        {
                            transactionDataList.get(arrayRowCount).add(bankNumber);
                        }
                        else
                        {
                            transactionDataList.get(arrayRowCount).add(new String());
                        }
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "+transactionDataList.get(arrayRowCount).get(10));
                        // - Gegenkonto BLZ
                        if (!StringCharUtils.isNullOrEmptyOrNothing(bankBLZ))
                        {
                            transactionDataList.get(arrayRowCount).add(bankBLZ);
                        }
                        else
                        {
                            transactionDataList.get(arrayRowCount).add(new String());
                        }
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "+transactionDataList.get(arrayRowCount).get(11));
                        // - Kommentar
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][12] hat nun folgenden Inhalt: (Kommentar)           : "+transactionDataList.get(arrayRowCount).get(12));
                        // - Primanotakennzeichen
                        if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][8]))
                        {
                            transactionDataList.get(arrayRowCount).add(matrixArrayData[i][8]);
                        }
                        else
                        {
                            transactionDataList.get(arrayRowCount).add(new String());
                        }
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "+transactionDataList.get(arrayRowCount).get(13));
                        // - Kundenreferenzen/SCC
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "+transactionDataList.get(arrayRowCount).get(14));
                        // - EndToEndReferenzen
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "+transactionDataList.get(arrayRowCount).get(15));
                        // - MandatsReferenzen
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "+transactionDataList.get(arrayRowCount).get(16));
                        // - Transaktions-ID
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "+transactionDataList.get(arrayRowCount).get(17));
                        // - Originaldatenzeilennummer
                        transactionDataList.get(arrayRowCount).add(Integer.valueOf(i + 1));
                        // Index 18 holds i + 1, the one-based position of the row in
                        // matrixArrayData, not in the final sorted list.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "+transactionDataList.get(arrayRowCount).get(18));
                        // - noch ein Feld um die zu verschiebende Transaktion zu markieren
                        transactionDataList.get(arrayRowCount).add(Boolean.FALSE);
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(blz)+getLogMethod + "transactionDataList["+arrayRowCount+"][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "+transactionDataList.get(arrayRowCount).get(19));
                        // arrayRowCount hochzählen:
                        arrayRowCount = arrayRowCount + 1;
                    }
                    catch (Exception error)
                    {
                        isSelfException = true;
                        throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
                    }
                }
            }
            // Sorting runs on the transaction rows alone; the boolean and empty-string arguments
            // are passed through to StatementWorker unchanged.
            ArrayList<ArrayList<Object>> sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, true, "", externalLogger, externalProgressMonitor);
            // The header gets the short bank name, the account number, the balance twice, 0.0 and
            // the requested date range; the sorted transactions are appended after it, so header
            // rows always come first in the returned list.
            ArrayList<ArrayList<Object>> sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader(WebUtils.getShortName(blz), kontonummer, amount, amount, 0.0, fromDateSimple, toDateSimple);
            sortetBankArrayListAndData.addAll(sortetTransactionDataList);
            return sortetBankArrayListAndData;
        }
        catch (Exception error)
        {
            // Messages from throws marked by isSelfException are rethrown as they are, without
            // their stack trace. Any other exception is turned into "Exception beim Abrufen der
            // Kontoumsätze" followed by its full stack trace.
            if(isSelfException)
            {
                throw new Exception(error.getMessage());
            }
            else
            {
                throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
            }
        }
    }
}
