/*
 * Collects a credit card's transactions from a banking site through a browser session that is
 * already on the account overview, and returns them as a sorted statement list. The single static
 * method reads the balance and filters the card view by date. It then downloads the CSV export,
 * switches to the inbox and downloads every bill PDF in the range, cutting each down to its
 * booking table as semicolon-separated text. Downloads are found by taking the newest file in the
 * folder named by the selenium.downloads.path system property, and each file is deleted after
 * reading so the next wait does not pick it up again. Both texts are split into rows, and rows
 * whose first two columns look like dot-separated dates become 20-field transaction lists, which
 * are sorted and placed after a statement header.
 */
package de.lannelor.finance.websync.institute.bwbank;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds only the static getTransData and no fields, so nothing carries over between calls and
 * every call drives the given WebDriver through the whole sequence again.
 */
public class WebPull
{

    /* getTransData */
    public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String kundennummer, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
    {

        // Logger and progress monitor are reached via reflection; the methods are static, so invoke(...) ignores its first argument
        Method LogInfo =    externalLogger.getMethod("info",   String.class );
        // All getMethod lookups run before the try block, so a logger class without public info,
        // warn, debug and trace methods taking one String fails with NoSuchMethodException
        // straight to the caller, not wrapped by the catch at the end.
        Method LogWarn =    externalLogger.getMethod("warn",   String.class );
        Method LogDebug =   externalLogger.getMethod("debug",  String.class );
        Method LogTrace =   externalLogger.getMethod("trace",  String.class );
        // The progress monitor class must offer log(String) and setPercentComplete(int); the
        // second lookup uses the primitive int type, so a method declared with Integer would not
        // be found.
        Method MonitorLog = externalProgressMonitor.getMethod("log", String.class );
        Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class );
        // Every log line starts with WebUtils.getLogIdent(kontonummer) followed by this prefix, so
        // entries from several accounts can be told apart.
        String getLogMethod = "[getTransData] "; // put your class or method name synonym in front of every log message

        // Only the Saldo check below uses this 30-second wait; every other lookup calls
        // findElement directly, which throws at once when the element is absent.
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));

        // boolean to catch statement as external error
        boolean isSelfException = false;

        // Variabels for SeleniumUtils clickElementHandleErrors
        String objectNameLabel = "DummyLoaderCatchString";
        // These four strings are passed unchanged to every SeleniumUtils.clickElementHandleErrors
        // call in this method.
        String loaderExclusionXPath = "DummyLoaderExclusion";
        String loaderActiveXPath = "DummyLoaderPath";
        String focuslistenerSearchPrefix = "DummyLoaderText";

        // Variabels for Testing
        boolean localTest = false;
        // Both flags are false, so the browser path runs; setting either to true skips the site
        // interaction and reads a fixed local CSV or PDF file instead, which is only useful for
        // working on the parsing steps.
        boolean localPDFTest = false;

        // processing the commands
        try
        {
            // Amount is only set from the live page; in either local mode it stays 0.0 and is
            // written into both headers and the returned header as zero.
            Double Amount = 0.00d;
            String data = new String();
            // newTrans decides whether the CSV export is downloaded; the live path sets it from
            // the no-transactions notice and the local CSV mode forces it to true.
            boolean newTrans = true;

            // Local-Test-Modus -> wird benötigt für den schnelleren Parse-Durchlauf
            if (!localTest && !localPDFTest)
            {

                /*
                * Die Willkommen-Seite prüfen auf - die Kartennummer - (damit auch ein Feedback an den User geht, dass es geklappt hat)
                * ... ist Teil des ich-habe-mich-erfolgreich-eingeloggt-Checkes
                */
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "Check ob in der Kontoübersicht der Willkommen-Seite die Kreditkartennummer enthalten ist ...");
                // The card number must have at least 16 characters; a shorter one makes substring
                // throw here, outside any inner try, so the outer catch reports it with a full
                // stack trace instead of a user message.
                LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "Kreditkartennummer-Check: " + kundennummer.substring(0, 4) + " **** **** " + kundennummer.substring(12, 16));
                try
                {
                    // contains(.) tests the whole text of an element, and the root element's text
                    // holds the whole page, so this passes whenever both four-digit groups appear
                    // anywhere on the page, not necessarily side by side.
                    seleniumWebDriver.findElement(By.xpath("//*[contains(.,'" + kundennummer.substring(0, 4) + "') and contains(.,'" + kundennummer.substring(12, 16) + "')]"));
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "OK - Kreditkartennummer auf der Startseite vorhanden");
                }
                catch (Exception waiterror)
                {
                    // Setting isSelfException right before the throw makes the final catch pass
                    // this message on as it is, without adding the generic prefix and stack trace.
                    isSelfException = true;
                    throw new Exception("Ihre angegebene Kreditkartennummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
                }

                // Waits up to 30 seconds for the first table cell whose data-header is Saldo; its
                // presence counts as the overview being loaded, and the same cell is read just
                // below for the balance.
                try
                {
                    // wait until logged in (saldo was detected)
                    wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("(//td[@data-header='Saldo'])[1]")));
                }
                catch (Exception waiterror)
                {
                    isSelfException = true;
                    throw new Exception("Auf der Seite konnte kein 'Saldo' zum angegebenen Konto gefunden werden. Falsche oder andere Seite");
                }

                // Saldo zum Konto ermitteln
                WebElement amountCollum = seleniumWebDriver.findElement(By.xpath("(//td[@data-header='Saldo'])[1]"));
                // Logging the WebElement prints the driver's description of the element, not its
                // text; the text is read and logged on the next lines.
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "getAmount: amountCollum: " + amountCollum);
                String AmountText = amountCollum.getText();
                LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "AmountText: " + AmountText);
                // A balance cell showing only a dash, after shrinkString tidies its spaces, is
                // read as zero, because "-" alone would not parse as an amount.
                if (StringCharUtils.shrinkString(AmountText).equals("-"))
                {
                    AmountText = "0,00";
                }
                // The page shows the amount in German notation; parseAndFormatAmount has to turn
                // it into text that Double.parseDouble accepts, otherwise a NumberFormatException
                // ends the run through the outer catch with its stack trace.
                Amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(AmountText, externalLogger));
                LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "Amount: " + String.valueOf(Amount));


                // Open menu for credit card
                String openMenuCardPath = "//a[contains(@href,'/kreditkarten')]";
                // Opens the card section through the first link whose href contains /kreditkarten;
                // any click failure is rethrown with its stack trace as a WebDriver error.
                try
                {
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "openMenuCard", openMenuCardPath, objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                }
                catch (Exception error)
                {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                }
                // After the menu click the pointer is moved onto the first element whose class
                // contains logo; findElement throws here if the page has none.
                WebElement logo = seleniumWebDriver.findElement(By.xpath("//div[contains(@class,'logo')]"));
                // Mouse over the logo
                Actions actions = new Actions(seleniumWebDriver);
                actions.moveToElement(logo).perform();

                // Check if response have a Error-Response which need a Exception ...
                String pageDownlodsResponse = seleniumWebDriver.getPageSource();
                try
                {
                    // The page source after navigation is checked for an error page by WebUtils;
                    // only the message of its exception is kept, so the user sees that text
                    // without a stack trace.
                    WebUtils.checkSeleniumResponseHasError(pageDownlodsResponse, seleniumWebDriver, kontonummer, externalLogger, externalProgressMonitor, externalDialogInterface);
                }
                catch (Exception error)
                {
                    isSelfException = true;
                    throw new Exception(error.getMessage());
                }

                // Checks for the date arguments coming from JJS
                String datumHeuteEinfach = null;

                // Prüfe ob für toDateSimple bereits ein expliziter Wert als Argument aus der JJS genutzt wurde
                if (!StringCharUtils.isNullOrEmptyOrNothing(toDateSimple))
                {
                    // An explicit end date from the caller is used as given, with no format check.
                    datumHeuteEinfach = toDateSimple;
                }
                else
                {
                    // Without an end date, today's date in the JVM's default time zone is used,
                    // formatted as dd.MM.yyyy with two-digit day and month.
                    datumHeuteEinfach = new SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
                    // Writing the default back into toDateSimple matters: the PDF search and the
                    // returned header both read toDateSimple later.
                    toDateSimple = datumHeuteEinfach; // Dies setzen wir auch als eigentliches Rückgabe-Argument
                }

                // Date fields
                WebElement fromDateField = seleniumWebDriver.findElement(By.id("datumVon"));
                // The two date inputs are looked up once here by id and reused after the clicks
                // below; the clicks address the same inputs by XPath.
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "fromDateField: " + fromDateField);
                WebElement toDateField = seleniumWebDriver.findElement(By.id("datumBis"));
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "toDateField: " + toDateField);


                // Each field is clicked first and then typed into; sendKeys appends to whatever
                // the field already holds, and the final wait lets the page's scripts react to the
                // new values before searching.
                try
                {

                    // Set from-date
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "fromDateField", "//input[@id='datumVon']", objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                    // The start date is typed exactly as passed in, so the caller must supply it
                    // in the form the site's field accepts.
                    fromDateField.sendKeys(fromDateSimple);

                    // set to-date
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "toDateField", "//input[@id='datumBis']", objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                    toDateField.sendKeys(toDateSimple);

                    // Wait for JS and JQuery
                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                }
                catch (Exception error)
                {
                    isSelfException = true;
                    // Any failure while setting either date or waiting for scripts ends the run
                    // with this message plus the stack trace.
                    throw new Exception("Fehler beim setzen der Abrufzeitraum-Werte oder des Anfordern-Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
                }


                // Click search button
                try
                {
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "searchButton", "//input[@name='aktualisieren']", objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                    // A fixed 1.5-second pause after the search stands in for waiting on the
                    // result list; the no-transactions check below runs straight after it.
                    Thread.sleep(1500);
                }
                catch (Exception error)
                {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                }

                // StatementBegin
                data = "Automatisch generierter Kontoauszug für ein Konto der " + WebUtils.getLongName(kontonummer) + "\n\n\n" + "Datum des Auszugs:;" + new Date() + "\n" + "Kartennummer:;" + kundennummer.substring(0, 4) + " **** **** " + kundennummer.substring(12) + "\n" + "Kontostand:;" + Amount + "\n" + "Verfügbarer Betrag:;" + Amount + "\n\n"; // Header des Auszugs ...

                // Prüfe auf leere Kontoauszüge ...
                newTrans = false;
                // findElement either returns an element or throws NoSuchElementException, so the
                // != null test always holds when reached; the real decision is the catch, which
                // sets newTrans to true when the notice is absent.
                try
                {
                    // Dieser xpath zeigt diese Option, sobald die Zeitraum-Auswahl erfolgreich war und KEINE Umsätze vorhanden sind ...
                    if (seleniumWebDriver.findElement(By.xpath("//li[contains(.,'Es liegen keine Umsätze vor')]")) != null)
                    {
                        // This placeholder line has no date in its first column, so the final
                        // parse skips it and no transaction is created from it.
                        data = data + "Datum;Beschreibung;Betrag EUR\n" + "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
                    }
                }
                catch (Exception waiterror)
                {
                    newTrans = true;
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + "xpath //li[contains(.,'Es liegen keine Umsätze vor')] NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
                }

            } // end -> Local-Test-Modus


            // File für Abhol-Lager: LocalTestModus: vorgehaltene Datei; ansonsten Export-Button betätigen
            File downloadedFile = null;
            String doctext = null;
            // doctype stays empty unless a file is read; it holds the upper-cased file extension.
            String doctype = "";

            // In the local CSV mode the export is replaced by a fixed file and newTrans is forced
            // so that file is parsed.
            if (localTest)
            {
                newTrans = true;
                String docFixTempFilePath = "/Users/sampleuser/Desktop/Kontoauszug.csv";
                downloadedFile = new File(docFixTempFilePath);
            }


            // Download und Auslesen des Kontoauszug CSV - nur, wenn auch was vorhanden wäre
            if (newTrans) {

                // downloadedFileIsFalse repeats the export when a file with a wrong type arrives;
                // downloadCount starts at 1 and the run stops once it reaches 4, so at most three
                // exports are tried.
                boolean downloadedFileIsFalse = false;
                int downloadCount = 1;
                do {
                    // In the local modes the click and wait are skipped and the fixed file set
                    // above is checked instead.
                    if (!localTest && !localPDFTest) {
                        // Export herunterladen; danach wird die zuletzt geänderte Datei im Download-Ordner genommen
                        try {
                            // Clicking Export starts the browser download; the file is not
                            // returned by the page but picked up from the download folder below.
                            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadButton", "//input[@name='Export']", objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                        } catch (Exception error) {
                            isSelfException = true;
                            throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                        }
                        // Wait at most 30 rounds of 1 sec for a file to appear
                        LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "Warte auf die Fertigstellung des Downloads der Kontoauszugs ...");
                        // downloadRounds limits how often the wait is repeated while the newest
                        // file still has the partial-download suffix.
                        int downloadRounds = 0;
                        do {
                            // Each round first pauses half a second, which gives the browser time
                            // to create the file after the click.
                            Thread.sleep(500);
                            int waiter = 0;
                            while (true) {
                                {
                                    // The newest file in the download folder is taken as the
                                    // export, so the folder must not receive other files
                                    // meanwhile; earlier downloads are deleted after reading so
                                    // they do not count as newest.
                                    downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
                                    if (!(downloadedFile == null)) {
                                        // A partial ".crdownload" file also ends this loop at
                                        // once. The outer do-while then polls again every 500 ms,
                                        // at most 60 times, while the newest file has that suffix.
                                        break;
                                    }
                                    Thread.sleep(1000);
                                    // If the folder stays empty, the wait lasts about 30.5
                                    // seconds, 500 ms plus 30 times 1 s, and ends with
                                    // downloadedFile null, which the check below turns into an
                                    // error.
                                    waiter++;
                                    if (downloadedFile != null || waiter >= 30) {
                                        break;
                                    }
                                }
                            }
                            // A null result or a file that no longer exists ends the run; the
                            // message names the browser root path and download path system
                            // properties.
                            if (downloadedFile == null || !downloadedFile.exists()) {
                                isSelfException = true;
                                throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
                            }
                        } while (downloadedFile.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60); // download still in progress
                        // After 60 rounds with only a partial download the run stops; when the
                        // partial file is found at once each round, that is about 30 seconds of
                        // waiting.
                        if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
                    }
                    // downloadedFile is only null here if a local mode has no file set.
                    if(downloadedFile != null) {
                        LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());
                        // getExtension returns the text after the last dot, so for example
                        // Export.CSV and export.csv both give CSV.
                        doctype = FilenameUtils.getExtension(downloadedFile.getAbsolutePath()).toUpperCase();
                        // A file ending in txt, htm, html, asp or js counts as the wrong document;
                        // the comparison is done on the lower-cased extension, so case does not
                        // matter.
                        if (doctype.toLowerCase().equals("txt") || doctype.toLowerCase().equals("htm") || doctype.toLowerCase().equals("html") || doctype.toLowerCase().equals("asp") || doctype.toLowerCase().equals("js") ) {
                            LogWarn.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "wrong downloaded file: " + downloadedFile.getAbsolutePath() + " / falscher Dateityp, versuche es nochmals ...");
                            // The wrong file is deleted so the next wait does not find it again as
                            // the newest file; in the local CSV mode the fixed file is kept.
                            if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
                            downloadCount++;
                            downloadedFileIsFalse = true;
                        } else {
                            downloadedFileIsFalse = false;
                        }
                    }
                    // Reached after the third wrong file; the message differs depending on whether
                    // a file is still present.
                    if(downloadCount >= 4) {
                        isSelfException = true;
                        if(downloadedFile != null && downloadedFile.exists()) {
                            throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert");
                        } else {
                            throw new Exception("Fehler beim Download des Kontoauszugs, Datei wurde nicht geladen (NULL)");
                        }
                    }
                }while (downloadedFileIsFalse);

                // Read filecontent from store

                String fileResponse = new String();

                // The export is always read as windows-1252, whatever the file actually contains.
                String fileencoding = "windows-1252"; // statically defined
                if (!localPDFTest)
                {
                    // Get the fileresponse: just read the text without any convert
                    fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));
                    // At trace level the whole downloaded file is written to the log.
                    LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "raw-fileResponse witout file-encoding convert: " + "\n\n====================== BEGIN DATA ======================\n" + fileResponse + "\n======================= END DATA =======================\n");

                    // Convert from the file encoding to the system encoding
                    if (!fileencoding.equals("UTF-8"))
                    {
                        LogInfo.invoke(LogInfo, WebUtils.getLogIdent(kontonummer) + getLogMethod + "CSV-Datei mit Zeichen-Codierung '" + fileencoding + "' auslesen und zu System-Codierung '" + System.getProperty("file.encoding") + "' konvertieren...");
                        // The same charset is used for encoding and decoding, so the text that
                        // results equals fileResponse.
                        byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
                        // The windows-1252 text is encoded back to bytes and decoded with the
                        // same encoding, so it comes out unchanged whatever the JVM's file.encoding.
                        doctext = new String(filebytes, fileencoding);
                    } else
                    {
                        doctext = fileResponse;
                    }
                    // At trace level the decoded text is logged again with its file type.
                    LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "getDataExport: soeben abgeholte und ausgelesene " + doctype + "-Rechnung (text):" + "\n\n====================== BEGIN DATA ======================\n" + doctext + "\n======================= END DATA =======================\n");
                }

                // Cleaning Tempfile:
                if (!localTest && !localPDFTest)
                {
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "deleting downloaded transactions-file ...");
                    // Deleting the CSV matters for the PDF downloads: if it stayed in the folder,
                    // the newest-file lookup there could return it instead of a bill.
                    FileSysUtils.forceDeleteTarget(downloadedFile);
                }
                // data now holds the statement header followed by the CSV text; without new
                // transactions it holds the header and the placeholder line only.
                data = data + doctext;
            } // end newTrans

            // PDF HANDLING

            String dataPDFs = new String();
            // newPDFs controls the bill loop below; the live path sets it from the inbox notice
            // and the local PDF mode forces it to true.
            boolean newPDFs = true;

            String billLinksPath = null;
            // billLinks stays null unless the inbox lists bills; the loop uses its size for
            // progress and for its end condition.
            List<WebElement> billLinks = null;
            int billRound = 0;

            // The inbox part runs only on the live site; the local modes go straight to the bill
            // loop.
            if (!localTest && !localPDFTest) // Local Test skip
            {
                // The progress message is shown through the monitor's static log method.
                MonitorLog.invoke(MonitorLog, "Es werden alle notwendigen PDF-Abrechnungen abgerufen ... bitte warten ...");
                // Open menu for Inbox
                String openMenuInboxPath = "//a[contains(@href,'/postfach')]";

                try
                {
                    // Opens the inbox through the first link whose href contains /postfach; a
                    // click failure is rethrown with its stack trace.
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "openMenuInbox", openMenuInboxPath, objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                }
                catch (Exception error)
                {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                }
                // As on the card page, the pointer is moved onto the logo after the menu click.
                WebElement logo = seleniumWebDriver.findElement(By.xpath("//div[contains(@class,'logo')]"));
                // Mouse over the logo
                Actions actions = new Actions(seleniumWebDriver);
                actions.moveToElement(logo).perform();

                // Check if response have a Error-Response which need a Exception ...
                String pageDownlodsResponse = seleniumWebDriver.getPageSource();
                try
                {
                    // Same error-page check as after opening the card menu, again passing on only
                    // the message.
                    WebUtils.checkSeleniumResponseHasError(pageDownlodsResponse, seleniumWebDriver, kontonummer, externalLogger, externalProgressMonitor, externalDialogInterface);
                } catch (Exception error)
                {
                    isSelfException = true;
                    throw new Exception(error.getMessage());
                }

                // With new transactions the search ends at the date in row 9 of the CSV instead of toDateSimple
                String maxSearchDate = toDateSimple;
                // With transactions in the CSV, the bill search ends at the date read from the
                // statement text instead of at toDateSimple.
                if (newTrans)
                {
                    // Every double quote is prefixed with a backslash before the split, with '"'
                    // as quote character and ';' as separator; the final parse prepares both texts
                    // the same way.
                    String[][] matrixArrayDataTempCSV = StringCharUtils.data2matrixArray(data.replace("\"", "\\\""), '"', ';', externalLogger);
                    maxSearchDate = matrixArrayDataTempCSV[9][0].trim();
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "maxSearchDate (oldest Transaction in CSV): " + maxSearchDate);
                }

                // Date fields
                WebElement fromDateField = seleniumWebDriver.findElement(By.id("datumVon"));
                // The inbox page uses the same datumVon and datumBis ids as the card page, so the
                // fields are looked up again on the new page.
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "fromDateField: " + fromDateField);
                WebElement toDateField = seleniumWebDriver.findElement(By.id("datumBis"));
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "toDateField: " + toDateField);

                try
                {

                    // Set from-date
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "fromDateField", "//input[@id='datumVon']", objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                    fromDateField.sendKeys(fromDateSimple);

                    // set to-date
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "toDateField", "//input[@id='datumBis']", objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                    // The end date typed here is maxSearchDate, which is toDateSimple unless new
                    // transactions replaced it.
                    toDateField.sendKeys(maxSearchDate);

                    // Wait for JS and JQuery
                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                } catch (Exception error)
                {
                    isSelfException = true;
                    // Same failure handling as for the date fields on the card page.
                    throw new Exception("Fehler beim setzen der Abrufzeitraum-Werte oder des Anfordern-Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
                }

                // Dokumententyp "Abrechnungen" auswählen
                Select accountSelect = new Select(seleniumWebDriver.findElement(By.name("dokumententyp")));
                // Select throws UnexpectedTagNameException if the element named dokumententyp is
                // not a select, and findElement throws if it is absent; neither is inside an inner
                // try, so both are reported with a stack trace.
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "accountSelect: " + accountSelect);
                // Filters the inbox to the option whose value is ABRECHNUNGEN; selectByValue
                // throws if no such option exists.
                accountSelect.selectByValue("ABRECHNUNGEN");
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

                // Click search button
                try
                {
                    // Runs the inbox search with the new dates and document type.
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "searchButton", "//input[@name='aktualisieren']", objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                }
                catch (Exception error)
                {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                }
                // A fixed one-second pause before checking whether bills were found.
                Thread.sleep(1 * 1000);



                // Prepare dataPDFs-Auszug
                // StatementBegin
                dataPDFs = "Gesammelte Rechnung(en) für ein Konto der " + WebUtils.getLongName(kontonummer) + "\n\n\n" + "Datum des Auszugs:;" + new Date() + "\n" + "Kartennummer:;" + kundennummer.substring(0, 4) + " **** **** " + kundennummer.substring(12) + "\n" + "Kontostand:;" + Amount + "\n" + "Verfügbarer Betrag:;" + Amount + "\n\n"; // Header des Auszugs ...

                // Prüfe auf leere Kontoauszüge PDFs ...
                newPDFs = false;

                // Without any bill the clicks on the details buttons would fail, so check first
                billLinksPath = "//input[@value='Details anzeigen']";
                // Resets the link list and round counter before the check, so the loop starts from
                // the first bill.
                billLinks = null;
                billRound = 0;

                // As with the CSV, a found notice means no bills; only the exception from
                // findElement marks bills as present.
                try
                {
                    // No bills or messages in the selected period
                    if (seleniumWebDriver.findElement(By.xpath("//li[contains(.,' keine Abrechnungen') or contains(.,' keine Nachrichten')]"))!= null)
                    {
                        // StatementDummy -> No Bills
                        dataPDFs = dataPDFs + "Datum;Beschreibung;Betrag EUR\n" + "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
                    }
                }
                catch (Exception waiterror)
                {
                    // Bills are expected, so the loop below will run and needs the link list read
                    // next.
                    newPDFs = true;
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + "xpath //li[contains(.,' keine Abrechnungen') or contains(' keine Nachrichten')] NICHT gefunden; Es sollten neue Abrechnungen vorhanden sein ...");
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + "Lese alle Rechnungs-Links um Anzahl zu erhalten ...");
                    // findElements returns a list, empty when nothing matches, rather than
                    // throwing; its order is the order the details buttons appear in the page.
                    billLinks = seleniumWebDriver.findElements(By.xpath(billLinksPath));
                    // Count of Bills
                    SeleniumUtils.showFormatedListOfAllWebElementsInLog(seleniumWebDriver, billLinksPath, externalLogger);
                }
                // Ende Prüfe auf leere dataPDFs-Auszüge
            }


            // File für Abhol-Lager
            File downloadedBill = null;
            String billtext = null;
            // fileType holds the upper-cased extension of the current bill.
            String fileType = "";

            // Local test -> pre-stored statement from the desktop
            if (localPDFTest)
            {
                // In the local PDF mode a fixed file replaces the downloads and the loop runs
                // once.
                newPDFs = true;
                String docFixTempFilePath = "/Users/sampleuser/Desktop/Kontoauszug.pdf";
                downloadedBill = new File(docFixTempFilePath);
            }

            // LOOP OVER ALL LINKS: each round downloads one bill
            while (newPDFs)
            {

                // Counter // start with one
                billRound++;

                // The retry state is fresh for each bill, so every bill gets its own three
                // attempts.
                boolean downloadedFileIsFalse = false;
                int downloadCount = 1;
                do {
                    if (!localTest && !localPDFTest) {
                        // MonitorSetPercent setzen
                        double MonitorPercent = 30.0 + (((29.0 / billLinks.size()) * (billRound + 1)));
                        // The bills share 29 percent above a base of 30; with 4 bills, round 1
                        // gives 30 + 7.25 × 2 = 44.5, cast to 44, and round 4 gives 66.25, cast to
                        // 66.
                        MonitorSetPercent.invoke(MonitorSetPercent, (int) MonitorPercent);
                        // The button is addressed as (xpath)[billRound], and XPath indexes count
                        // from 1, which matches billRound starting at 1.
                        try {
                            // now try to click the next bill button
                            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "detailsButton", "(" + billLinksPath + ")[" + billRound + "]", objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                        } catch (Exception error) {
                            isSelfException = true;
                            throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                        }
                        // Wait at most 30 rounds of 1 sec for a file to appear
                        LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "Warte auf die Fertigstellung des Downloads einer PDF-Rechnung ...");
                        // Bounds the partial-download re-polls for this bill to 60, as for the
                        // CSV.
                        int downloadRounds = 0;
                        do {
                            Thread.sleep(500);
                            int waiter = 0;
                            while (true) {
                                {
                                    // The CSV and any earlier bill were deleted, so the newest
                                    // file should be this bill's PDF.
                                    downloadedBill = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
                                    if (!(downloadedBill == null)) {
                                        break;
                                    }
                                    Thread.sleep(1000);
                                    waiter++;
                                    if (downloadedBill != null || waiter >= 30) {
                                        break;
                                    }
                                }
                            }

                            // When no file appeared, the details button is clicked again instead
                            // of ending the run at once.
                            if (downloadedBill == null || !downloadedBill.exists()) {
                                // No file: click the details button again, up to the fourth attempt
                                if (downloadCount >= 4) {
                                    // With downloadCount at 4, three re-clicks have already been
                                    // made for this bill, so the run stops with the
                                    // blocked-download message.
                                    isSelfException = true;
                                    throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
                                }

                                // A failed re-click is rethrown with its stack trace as a
                                // WebDriver error.
                                try {
                                    // we will try to download it again
                                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "detailsButton", "(" + billLinksPath + ")[" + billRound + "]", objectNameLabel, loaderExclusionXPath, loaderActiveXPath, focuslistenerSearchPrefix, true, externalLogger);
                                } catch (Exception error) {
                                    isSelfException = true;
                                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                                }
                                // increase counter
                                downloadCount++;
                                // After a short pause the folder is read once more, without the
                                // long wait; the condition of the surrounding loop then checks
                                // that result for the partial suffix.
                                Thread.sleep(500);
                                waiter = 0;

                                downloadedBill = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
                            }
                        } while (downloadedBill.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60); // download still in progress
                        // After 60 rounds with only a partial download the run stops with the
                        // not-finished message.
                        if (downloadedBill.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
                    }
                    // In the local PDF mode this is the fixed file set before the loop.
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "downloaded file: " + downloadedBill.getAbsolutePath());
                    fileType = FilenameUtils.getExtension(downloadedBill.getAbsolutePath()).toUpperCase();
                    // Same wrong-type test as for the CSV, on the lower-cased extension.
                    if (fileType.toLowerCase().equals("txt") || fileType.toLowerCase().equals("htm") || fileType.toLowerCase().equals("html") || fileType.toLowerCase().equals("asp") || fileType.toLowerCase().equals("js")) {
                        LogWarn.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "wrong downloaded file: " + downloadedBill.getAbsolutePath() + " / Falscher Dateityp, versuche es nochmals ...");
                        if (!localPDFTest) { FileSysUtils.forceDeleteTarget(downloadedBill); }
                        // downloadCount is shared between missing files and wrong types: one
                        // missing file followed by two wrong files also reaches 4.
                        downloadCount++;
                        downloadedFileIsFalse = true;
                    } else {
                        downloadedFileIsFalse = false;
                    }
                    // Reached when the attempts for this bill are used up, whatever mix of causes
                    // used them.
                    if(downloadCount >= 4) {
                        isSelfException = true;
                        throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert");
                    }
                }while (downloadedFileIsFalse);

                // Handle PDF File
                // Open File with pdfbox
                MemoryUsageSetting.setupTempFileOnly();
                // The whole bill is parsed with PDFBox from the downloaded file; a damaged or
                // non-PDF file throws here and is reported with a stack trace.
                PDDocument pdf = PDDocument.load(downloadedBill);
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "[PDDocument.load FILE]: " + pdf);

                // Now, we process the PDF text
                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "Erzeuge einen Kontoauszug aus PDF ...");

                // Convert PDF into text
                try
                {
                    // The stripper turns the PDF into plain text so the bill can be split into
                    // rows and columns like the CSV.
                    PDFTextStripper stripper = new PDFTextStripper();

                    // Separate words with ";" so the text can be parsed like CSV
                    stripper.setWordSeparator(";");

                    // Sort the text by its position on the page
                    stripper.setSortByPosition(true);

                    // Transform
                    billtext = stripper.getText(pdf);
                }
                catch (Exception error)
                {
                    isSelfException = true;
                    throw new Exception("Beim Lesen der PDF hat es Fehler gegeben (siehe Log)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
                }
                LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "getDataExport: soeben abgeholte und umgewandelte PDF-Rechnung (pdftext): " + "\n" + billtext);

                // Trim text: from the table header up to the end of the "Neuer Kontostand zum " line

                int idxStart = billtext.indexOf("Buchungstext/Ort;Betrag;Kurs");
                // If the table header is not found, idxStart is -1 and indexOf then searches from
                // the start of the text.
                int idxEnd = billtext.indexOf("Neuer Kontostand zum ", idxStart); // search only behind the start
                idxEnd = billtext.indexOf("\n",idxEnd); // the first \n after the end position
                // The slice keeps the table header and ends just before the newline that closes
                // the new-balance line, so that line is the last row. If the header text is
                // missing, idxStart is -1 and substring throws StringIndexOutOfBoundsException,
                // which the outer catch reports with its stack trace.
                billtext = billtext.substring(idxStart,idxEnd);


                // Close PDF
                pdf.close();

                // The bill is deleted only in the live path, so the next round's newest-file
                // lookup cannot return it; the local PDF file is kept.
                if (!localPDFTest)
                {
                    // Cleaning Tempfile:
                    LogDebug.invoke(LogDebug, WebUtils.getLogIdent(kontonummer) + getLogMethod + "deleting downloaded transactions-file ...");
                    FileSysUtils.forceDeleteTarget(downloadedBill);
                }

                // At trace level the cut bill text is logged.
                LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "fileResponse: " + "\n\n====================== BEGIN DATA ======================\n" + billtext + "\n======================= END DATA =======================\n");

                // Bills are joined with two blank lines between them; their first columns are not
                // dates, so the final parse skips these gaps.
                dataPDFs = dataPDFs + "\n\n" + billtext;
                if (localPDFTest) {
                    // The local PDF mode has no link list, so it stops after the single fixed
                    // file.
                    newPDFs = false; // Durchlauf jetzt sofort beenden!
                } else {
                    // Until all bills are read
                    if (billRound >= billLinks.size()) {
                        // The loop ends once the round counter reaches the number of details
                        // buttons found.
                        newPDFs = false;
                    }
                }

            } // end newPDFs

            // At trace level the CSV text and the collected bill text are logged together.
            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transdata + transDataPDFs: " + "\n\n====================== BEGIN DATA ======================\n" + data + "\n\n\n" + dataPDFs + "\n======================= END DATA =======================\n");

            String[] dataResponse = new String[2]; // max 2 items
            String csvResponse = data;
            String pdfResponse = dataPDFs;
            dataResponse[0] = csvResponse + "\n\n\n\n\n\n" + pdfResponse;
            dataResponse[1] = Double.toString(Amount);

            // Finaler Parse-Durchlauf
            String[][] matrixArrayDataCSV = StringCharUtils.data2matrixArray(csvResponse.replace("\"", "\\\""), '"', ';',externalLogger);
            // Both texts, headers included, are split the same way; header and balance lines are
            // dropped later because their first column is not a date.
            String[][] matrixArrayDataPDFs = StringCharUtils.data2matrixArray(pdfResponse.replace("\"", "\\\""), '"', ';',externalLogger);

            // Transaktionen aufbereiten und in die KTO-Auszugs-ArrayList eintragen
            ArrayList transactionDataList = new ArrayList();
            // arrayRowCount is the index of the list being filled; any failure while filling
            // throws, so it always equals the size of transactionDataList before each new list is
            // added.
            int arrayRowCount = 0;

            // Nur Zeilen mit Datum in Spalte 0 und 1 werden als Umsatzzeile gelesen, alle anderen übersprungen
            for(int i = 0; i < matrixArrayDataCSV.length; i++) {
                if (matrixArrayDataCSV[i] != null) {
                    // Rows that are null or whose first cell is empty are skipped without logging.
                    if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][0])) {
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "matrixArrayDataCSV: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
                        // A row counts as a transaction only if columns 0 and 1 each split on dots
                        // into at least three parts that all parse as numbers, as in the
                        // dd.MM.yyyy form. A header cell like Datum fails with
                        // NumberFormatException; a cell with fewer than three parts fails with
                        // ArrayIndexOutOfBoundsException.
                        try {
                            // Testparse datum
                            String[] checkColumn = matrixArrayDataCSV[i][0].trim().split("\\.");
                            float testnumber = Float.parseFloat(checkColumn[0]);
                            testnumber = Float.parseFloat(checkColumn[1]);
                            testnumber = Float.parseFloat(checkColumn[2]);
                            // Testparse zweites Datum
                            String[] checkColumn2 = matrixArrayDataCSV[i][1].trim().split("\\.");
                            float testnumber2 = Float.parseFloat(checkColumn2[0]);
                            testnumber2 = Float.parseFloat(checkColumn2[1]);
                            testnumber2 = Float.parseFloat(checkColumn2[2]);
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + "matrixArrayDataCSV: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
                        } catch (NumberFormatException e) {
                            // Rows that fail the number test are skipped without a log entry.
                            continue; // nächste Zeile
                        } catch (ArrayIndexOutOfBoundsException e) {
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + e.toString());
                            // Rows with too few date parts or columns are logged at trace level
                            // and skipped.
                            continue;
                        }
                        try {
                            // CSV columns as used below: 0 value date, 1 booking date, 2 card, 3
                            // purpose, 4 currency, 5 amount, 6 mark S or H. Each transaction is a
                            // list of 20 values at fixed positions 0 to 19, and both loops build
                            // them in the same order.
                            transactionDataList.add(new ArrayList());
                            // [0] Datum aus Spalte 1
                            String[] arraydatum = matrixArrayDataCSV[i][1].substring(0, 10).split("\\.");
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10)));
                            // Only the first ten characters of the date are used, so a trailing
                            // time is dropped; the parts are passed as year, month minus one and
                            // day, and a cell shorter than ten characters throws and ends the run.
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
                            // [1] Valuta aus Spalte 0
                            String[] arrayvaluta = matrixArrayDataCSV[i][0].substring(0, 10).split("\\.");
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10) - 1, Integer.parseInt(arrayvaluta[0], 10)));
                            // The value date comes from column 0 with the same cut and month shift
                            // as the booking date.
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
                            // [2] Betrag aus Spalte 5
                            double Betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayDataCSV[i][5],externalLogger));
                            //if the amount is a debit-booking -> set as negative array entry
                            if (matrixArrayDataCSV[i][6].equals("S")) {
                                // Mark S makes the amount negative: a cell that parses as 12.5 is
                                // stored as -12.5; any other mark keeps it positive.
                                Betrag = Betrag * -1;
                            }
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.valueOf(Betrag));
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
                            // [3] Saldo = 0
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.valueOf(Double.parseDouble("0")));
                            // Every row gets a balance of 0; the account balance is only passed to
                            // the returned header.
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
                            // [4] Währung aus Spalte 4
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayDataCSV[i][4]);
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
                            // [5] Umsatzart: H = Haben, sonst Abrechnung
                            if (matrixArrayDataCSV[i][6].equals("H")) {
                                ((ArrayList) transactionDataList.get(arrayRowCount)).add("Zahlung / Überweisung");
                            } else ((ArrayList) transactionDataList.get(arrayRowCount)).add("Abrechnung");
                            // Only mark H gives the payment type; S, an empty mark or anything
                            // else becomes Abrechnung.
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
                            // [6] Verwendungszweck aus Spalte 3
                            if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][3])) {
                                ((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayDataCSV[i][3].replaceAll("\\<.*?\\>",""))); // get rid of double spaces and html-tags
                            } else {
                                ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                            }
                            // Tags are removed with a non-greedy pattern before shrinkString, so
                            // for example <b>Shop</b> becomes Shop.
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
                            // [7] IBAN
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // empty
                            // Positions 7 to 11 and 13 to 17 are always empty strings in rows
                            // built from the CSV.
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
                            // [8] BIC
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // empty
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
                            // [9] Gegenkonto-Name
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // empty
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
                            // [10] Gegenkonto-Nummer
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // empty
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
                            // [11] Gegenkonto-BLZ
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // empty
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
                            // [12] Kommentar: original currency if not EUR, otherwise the card
                            if (!matrixArrayDataCSV[i][4].equals("EUR")) {
                                ((ArrayList) transactionDataList.get(arrayRowCount)).add("Ursprüngliche Währung: " + matrixArrayDataCSV[i][4]);
                            } else {
                                ((ArrayList) transactionDataList.get(arrayRowCount)).add("Karte: " + matrixArrayDataCSV[i][2]);
                            }
                            // A non-EUR currency is stated as the original currency; for EUR the
                            // card column is recorded, as in Karte: followed by the text in column
                            // 2.
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
                            // [13] Primanotakennzeichen
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // empty
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
                            // [14] Kundenreferenz
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // empty
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
                            // [15] EndToEnd-Referenz
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // empty
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
                            // [16] Mandatsreferenz
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // empty
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
                            // [17] Transaktions-ID
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // empty
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
                            // [18] Zeilennummer im Auszug
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i + 1)); // -> Important: Row-Number!
                            // The row number is i + 1, counted from 1 over all split rows of the
                            // text, header lines included.
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
                            // [19] vorhanden? Marker
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(Boolean.FALSE); // -> Important: false!
                            // Rows built here always carry Boolean.FALSE at position 19.
                            LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));
                            // Only a fully built list advances the index, so the next row uses the
                            // following position.
                            arrayRowCount++; // increase after a successful parsing
                        } catch (Exception error) {
                            isSelfException = true;
                            // A row that passed the date test but cannot be read stops the whole
                            // run with this message and the stack trace.
                            throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
                        }
                    }
                }
            } // finish each with csv transactions

            // Transactions from the PDF bills; arrayRowCount continues
            for(int i = 0; i < matrixArrayDataPDFs.length; i++) {
                // The PDF rows go through the same date test; their lists continue after the CSV
                // rows in the same transactionDataList.
                if (matrixArrayDataPDFs[i] != null && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataPDFs[i][0])) {
                    LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "matrixArrayDataPDFs: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
                    try {
                        // Testparse datum
                        String[] checkColumn = matrixArrayDataPDFs[i][0].trim().split("\\.");
                        float testnumber = Float.parseFloat(checkColumn[0]);
                        testnumber = Float.parseFloat(checkColumn[1]);
                        testnumber = Float.parseFloat(checkColumn[2]);
                        // Testparse zweites Datum
                        checkColumn = matrixArrayDataPDFs[i][1].trim().split("\\.");
                        testnumber = Float.parseFloat(checkColumn[0]);
                        testnumber = Float.parseFloat(checkColumn[1]);
                        testnumber = Float.parseFloat(checkColumn[2]);
                        // Passing rows are read from their first columns as value date and booking
                        // date, as in the CSV.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + "matrixArrayDataPDFs: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
                    } catch (NumberFormatException e) {
                        continue; // nächste Zeile
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + e.toString());

                        // Rows with too few date parts or columns are logged at trace level and
                        // skipped.
                        continue;
                    }
                    try {
                        transactionDataList.add(new ArrayList());
                        // [0] Datum aus Spalte 1
                        String[] arraydatum = matrixArrayDataPDFs[i][1].substring(0, 10).split("\\.");
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10)));
                        // Booking date from column 1, cut to ten characters and passed with the
                        // month minus one.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(0));
                        // [1] Valuta aus Spalte 0
                        String[] arrayvaluta = matrixArrayDataPDFs[i][0].substring(0, 10).split("\\.");
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10) - 1, Integer.parseInt(arrayvaluta[0], 10)));
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(1));
                        // [2] Betrag: row and column depend on the line layout
                        int transIDX = i;
                        // By default the amount is in column 3 of the same row, which is the case
                        // for a row with exactly four columns.
                        int betragIDX = 3;
                        // A three-column row takes its amount from the next row when that row has
                        // two columns and is not a balance line; then the amount is column 1 of
                        // that next row. Without such a row, column 3 is out of range and the run
                        // stops with the reading error.
                        if (matrixArrayDataPDFs[i].length == 3) {
                            // 3 columns: the amount sits in the following 2-column line, unless that one is a balance line
                            if(i<(matrixArrayDataPDFs.length - 1) ) {
                                if (matrixArrayDataPDFs[i + 1].length == 2) {
                                    if (!(matrixArrayDataPDFs[i + 1][0].contains("Alter Kontostand vom ") || matrixArrayDataPDFs[i + 1][0].contains("Neuer Kontostand zum "))) {
                                        transIDX = i + 1;
                                        betragIDX = 1;
                                    }
                                }
                            }
                        // More than 4 columns -> line with currency, original amount and rate
                        } else if (matrixArrayDataPDFs[i].length > 4) {
                            // A row with more than four columns is a foreign-currency line: column
                            // 3 currency, 4 original amount, 5 rate and 6 the booked amount.
                            betragIDX = 6;
                        }

                        // The amount is taken with its sign as parseAndFormatAmount returns it;
                        // unlike the CSV, no sign is applied here.
                        double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayDataPDFs[transIDX][betragIDX],externalLogger));
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(Double.valueOf(betrag));
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(2));
                        // [3] Saldo = 0
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(Double.valueOf(Double.parseDouble("0")));
                        // As for the CSV rows, the balance at position 3 is always 0.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(3));
                        // [4] Währung aus Spalte 3, sonst EUR
                        if (matrixArrayDataPDFs[i].length > 4)
                        {
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add(matrixArrayDataPDFs[i][3]);
                        } else {
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String("EUR"));
                        }
                        // Only foreign-currency rows carry their own currency; all other PDF rows
                        // are recorded as EUR.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(4));
                        // [5] Umsatzart: "-" in the amount column means Abrechnung
                        if (!matrixArrayDataPDFs[transIDX][betragIDX].contains("-")) ((ArrayList)transactionDataList.get(arrayRowCount)).add("Zahlung / Überweisung");
                        else ((ArrayList)transactionDataList.get(arrayRowCount)).add("Abrechnung");
                        // The type is chosen from the raw amount text: any minus sign in it gives
                        // Abrechnung, otherwise it is a payment.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(5));
                        // [6] Verwendungszweck aus Spalte 2
                        if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataPDFs[i][2])) {
                            // The purpose comes from column 2, and a following two-column row that
                            // is not a balance line is appended to it with a space.
                            String purp = matrixArrayDataPDFs[i][2];
                            // Append the following 2-column line, unless it is a balance line
                            if(i<(matrixArrayDataPDFs.length - 1) ) {
                                if (matrixArrayDataPDFs[i + 1].length == 2) {
                                    if (!(matrixArrayDataPDFs[i + 1][0].contains("Alter Kontostand vom ") || matrixArrayDataPDFs[i + 1][0].contains("Neuer Kontostand zum "))) {
                                        purp = purp + " " + matrixArrayDataPDFs[i + 1][0];
                                    }
                                }
                            }
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(purp.replaceAll("\\<.*?\\>",""))); // get rid of double spaces and html-tags
                        } else {
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                        }
                        // The same tag and space cleanup is used as for the CSV purpose.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(6));
                        // [7] IBAN
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // empty
                        // Positions 7 to 11 and 13 to 17 are always empty strings in rows built
                        // from the PDFs.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(7));
                        // [8] BIC
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // empty
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(8));
                        // [9] Gegenkonto-Name
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // empty
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(9));
                        // [10] Gegenkonto-Nummer
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // empty
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(10));
                        // [11] Gegenkonto-BLZ
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // empty
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(11));
                        // [12] Kommentar: original amount and rate for foreign currencies
                        if (matrixArrayDataPDFs[i].length > 4 && !matrixArrayDataPDFs[i][3].equals("EUR"))
                        {
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add("Ursprünglicher Betrag: " + matrixArrayDataPDFs[i][4] + " " + matrixArrayDataPDFs[i][3] + "\nzum Kurs: " + matrixArrayDataPDFs[i][5]);
                        } else {
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                        }
                        // For a foreign-currency row the comment reads like Ursprünglicher Betrag:
                        // 10,00 USD followed by a line with zum Kurs and the rate; EUR and shorter
                        // rows get an empty comment.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(12));
                        // [13] Primanotakennzeichen
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // empty
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(13));
                        // [14] Kundenreferenz
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // empty
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(14));
                        // [15] EndToEnd-Referenz
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // empty
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(15));
                        // [16] Mandatsreferenz
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // empty
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(16));
                        // [17] Transaktions-ID
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); // empty
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(17));
                        // [18] Zeilennummer im Auszug
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i + 1)); // -> Important: Row-Number!
                        // The row number counts from 1 within the bill text, header lines
                        // included, so PDF and CSV rows can carry the same number.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(18));
                        // [19] vorhanden? Marker
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(Boolean.FALSE); // -> Important: false!
                        // PDF rows also always carry Boolean.FALSE at position 19.
                        LogTrace.invoke(LogTrace, WebUtils.getLogIdent(kontonummer) + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(19));

                        // Advances to the next list position only after all 20 values were added.
                        arrayRowCount++; // increase after a successful parsing

                    } catch (Exception error) {
                        isSelfException = true;
                        // A PDF row that passed the date test but cannot be read stops the whole
                        // run with the stack trace.
                        throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
                    }

                }
            } // finish each with pdf transactions



            /* SORT */
            ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, true, "", externalLogger, externalProgressMonitor);

            // The transactions are first sorted by StatementWorker; this header is then built with
            // the short account name, the masked card, the balance as both current and available
            // amount, 0.0, and the date range, where toDateSimple may be the default filled in
            // earlier.
            ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader(WebUtils.getShortName(kontonummer), kundennummer.substring(0, 4) + " **** **** " + kundennummer.substring(12, 16), Amount, Amount,0.0d, fromDateSimple, toDateSimple);

            // Append the sorted transactions behind the header
            sortetBankArrayListAndData.addAll(sortetTransactionDataList);

            // The returned list holds the header entries first and the sorted transactions after
            // them.
            return sortetBankArrayListAndData;

        }
        catch (Exception error)
        {
            // isSelfException is only set right before one of the method's own throws, so true
            // means the message is already meant for the user and is passed on without the stack
            // trace.
            if (isSelfException)
            {
                throw new Exception(error.getMessage());
            }
            else
            {
                // Any other exception, such as a parse failure outside the guarded steps or a
                // reflection error while logging, gets the generic prefix and its full stack
                // trace.
                throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
            }
        }
    }
}
