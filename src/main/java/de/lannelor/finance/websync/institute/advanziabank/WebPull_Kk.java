package de.lannelor.finance.websync.institute.advanziabank;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

// ==================================================================================================================================================================

/**
 *
 * Diese Klasse ist dazu da um Umsatzdaten im Webinterface der Advanzia Bank abzurufen.
 *
 *
 */
public class WebPull_Kk
{
   // ==================================================================================================================================================================

   public static ArrayList getTransData(final WebDriver seleniumWebDriver, final String kontonummer, final String bankArt, final String fromDateSimple, final String toDateSimple, final Class<?> externalLogger, final Class<?> externalProgressMonitor, final Class<?> externalDialogInterface) throws Exception
   {
      // Looking the logger methods up first means a logger class without public info, debug, trace
      // and error methods taking one String fails with NoSuchMethodException before the browser is
      // touched. Each is later called as method.invoke(method, text); invoke ignores the target
      // object for static methods, so the Method itself in that place does no harm.
      final Method LogInfo = externalLogger.getMethod("info", String.class);
      final Method LogDebug = externalLogger.getMethod("debug", String.class);
      final Method LogTrace = externalLogger.getMethod("trace", String.class);
      final Method LogError = externalLogger.getMethod("error", String.class);

      // The monitor needs a log(String) and a setPercentComplete(int) method; the primitive
      // int.class is required because getMethod matches parameter types exactly.
      final Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
      final Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", new Class[] { int.class });

      // Prefix placed after the bank's log identifier in most log lines of this method.
      final String getLogMethod = "[getTransData] ";

      // A short 3-second wait for places where a missing element is an expected answer: a
      // TimeoutException from it is read as "not there" for the no-results message and for the
      // statement rows.
      final WebDriverWait wait3 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));

      // Set just before throws whose message is already meant for the user, so the outer catch
      // rethrows only that message instead of wrapping it again; it stays false for unexpected
      // failures such as parse errors.
      boolean isSelfException = false;
      try
      {
         // Sum of the negated amounts of Pending rows in the current export; it is passed into the
         // returned header as the unbooked amount and stays 0 when there are none.
         double unbookedAmount = 0;
         // ---------------------------------------------------------------------------------------------------------------------------------------

         SeleniumUtils.closeCookieLaw(seleniumWebDriver, WebUtils_Kk.getLogIdent(bankArt), WebUtils_Kk.getLongName(bankArt), WebUtils_Kk.getLogoPath(bankArt), "#usercentrics-root,#focus-lock-id", "button[data-testid='uc-accept-all-button']", "DummyCatchString", "DummyExclutionCatchString", "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", externalLogger);

         // The consent dialog has just been handled with its root and accept-all selectors;
         // clicking the product number then opens the page from which the amounts below are read.
         try
         {
            // The loader xpath matches the loader div while its style lacks display: none, and it
            // is passed together with the text Anfrage wird bearbeitet; the same pair recurs in
            // every click and fill call below.
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "cardDetailsButton", "//div[contains(@class,'product-item-content')]//span[@data-role='product-number']", "DummyCatchString", "DummyExclutionCatchString", "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", true, externalLogger);
         }
         catch (final Exception error)
         {
            // Marking the error as self-raised keeps the outer catch from wrapping it a second
            // time, since this message already embeds the full stack trace of the WebDriver
            // failure.
            isSelfException = true;
            throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
         }

         try
         {
            // Plausibility check that the expected page is showing: findElement throws when no div
            // contains the text Saldo, and that is turned into a readable wrong-page error. No
            // explicit wait is used, so the text must already be present unless the driver has an
            // implicit wait configured.
            seleniumWebDriver.findElement(By.xpath("//div[contains(.,'Saldo')]"));
         }
         catch (final Exception waiterror)
         {
            isSelfException = true;
            throw new Exception("Auf der Seite konnte kein 'Aktuell gebuchter Saldo' gefunden werden. Falsche oder andere Seite");
         }

         // The parentheses with [1] select the first match of the whole node set in XPath's
         // one-based counting, so only the first owed value is taken even if the page shows
         // several.
         final String amountText = seleniumWebDriver.findElement(By.xpath("(//div[@data-role='credit-limit-owed-value']/bb-amount-ui)[1]")).getText().trim();
         LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "amountText: " + amountText);
         // The available credit limit value is read the same way; without a match findElement
         // throws and the outer catch wraps the failure with its stack trace.
         final String availableAmountText = seleniumWebDriver.findElement(By.xpath("//bb-amount-ui[@data-role='credit-limit-attribute-value']")).getText().trim();
         LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "availableAmountText: " + availableAmountText);

         // The displayed text goes through parseAndFormatAmount and must come back as something
         // Double.parseDouble accepts, otherwise a NumberFormatException reaches the outer catch.
         // This value is written into the text header and into the returned header list.
         final double amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
         LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "amount: " + String.valueOf(amount));
         // The available amount is used only for the returned header list.
         final double availableAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(availableAmountText, externalLogger));
         LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "availableAmount: " + String.valueOf(availableAmount));

         LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "Amount: " + String.valueOf(amount));

         // -------------------------------------------------------------------------------------------
         // Kontoauszug abrufen:
         // -------------------------------------------------------------------------------------------
         // prüfe auf Cookie-Banner (Cookie- bzw. Datenschutzhinweisleiste):
         SeleniumUtils.closeCookieLaw(seleniumWebDriver, WebUtils_Kk.getLogIdent(bankArt), WebUtils_Kk.getLongName(bankArt), WebUtils_Kk.getLogoPath(bankArt), "#usercentrics-root,#focus-lock-id", "button[data-testid='uc-accept-all-button']", "DummyCatchString", "DummyExclutionCatchString", "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", externalLogger);

         // klicke auf "Filter"-Button:
         try
         {
            // The date inputs filled next are located only after this filter button has been
            // clicked; a failure is reported like the other click failures.
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterButton", "//button[contains(.,'Filter')]", "DummyCatchString", "DummyExclutionCatchString", "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", true, externalLogger);
         }
         catch (final Exception error)
         {
            isSelfException = true;
            throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
         }

         // Eingabeparameter auf der Webseite ausfüllen:
         final String fromDateInputPath = "//input[@id='bb_input_1']";
         // The two input ids and the confirm button title are fixed page locators; a change in the
         // page layout shows up as a failure inside fillDateRangeSearchFields.
         final String endDateInputPath = "//input[@id='bb_input_2']";
         final String searchButtunPath = "//button[contains(@title,'Bestätigen')]";
         // The date strings are passed on as given; fromDateSimple is also parsed later with the
         // pattern dd.MM.yyyy, so it has to be in that form or the statement loop fails with a
         // ParseException.
         SeleniumUtils.fillDateRangeSearchFields(seleniumWebDriver, WebUtils_Kk.getLogIdent(bankArt), WebUtils_Kk.getLongName(bankArt), "institutlogo-advanziabank.png", fromDateSimple, toDateSimple, fromDateInputPath, endDateInputPath, searchButtunPath, false, "DummyCatchString", "DummyExclutionCatchString", "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", externalLogger, externalProgressMonitor, externalDialogInterface);
         // -------------------------------------------------------------------------------------------

         String transData = "Automatisch generierter Kontoauszug für ein Konto der " + WebUtils_Kk.getLongName(bankArt) + "\n\n\n";
         // Header erzeugen
         transData = transData + "Datum des Auszugs:;" + new Date() + "\n";
         // Header lines use label;value, the same semicolon separation as the transaction text
         // appended later.
         transData = transData + "Kontonummer:;" + kontonummer + "\n";
         // The balance is written with Double's string form, so a parsed 1234.5 appears as 1234.5,
         // with a dot and no thousands separator.
         transData = transData + "Kontostand:;" + amount + "\n";

         // Holds the transaction block cut from the statement being processed; after a block has
         // been used it is set to null, so a failed cut in the next round adds nothing.
         String transDataObject = "";

         // Daten für Advanzia Bank:
         String transDataTextCurrent = "";
         // Current holds the footer-stripped text of the exported PDF, Archiv the concatenated
         // blocks of all statements; only these two are parsed into rows later, while transData is
         // the readable copy.
         String transDataTextArchiv = "";

         // Set only when the no-results text does not show up; it alone decides whether the
         // current export is downloaded and parsed.
         boolean haveNewTrans = false;
         // Shared by both download waits; after each wait it refers to the newest file in the
         // downloads directory.
         File downloadedFile = null;
         String pdftext = null;
         try
         {
            // If the no-results text appears within 3 seconds, a no-transactions table goes into
            // the readable copy; haveNewTrans stays false, so transDataTextCurrent remains empty
            // and yields no current rows.
            wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//div[contains(text(),'Keine Ergebnisse')]")));
            transData = transData + "\nDatum;Beschreibung;Betrag EUR\nIm Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
         }
         catch (final Exception waiterror)
         {
            // Any failure of the wait, a timeout included, is read as results being present; the
            // export clicks below then throw if their elements are not found.
            haveNewTrans = true;
            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + "xpath //div[contains(text(),'Keine Ergebnisse')] NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
         }

         if (haveNewTrans)
         {
            final JavascriptExecutor jse = (JavascriptExecutor) seleniumWebDriver;
            // window.scrollTo takes x before y, so this scrolls vertically to the top (y = 0); the
            // horizontal value is clamped by the browser to the page width.
            jse.executeScript("window.scrollTo(document.body.scrollHeight,0)");

            // klicke auf "Exportieren"-Button:
            try
            {
               // The export menu is opened first and the PDF entry is clicked in the next step.
               SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "exportMenu", "//button[contains(@aria-label,'export')]", "DummyCatchString", "DummyExclutionCatchString", "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", true, externalLogger);
            }
            catch (final Exception error)
            {
               isSelfException = true;
               throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            // klicke auf "PDF"-Button:
            try
            {
               // Clicking the PDF link starts the browser download that the loop below waits for.
               SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "pdfDownload", "//a[contains(.,'PDF')]", "DummyCatchString", "DummyExclutionCatchString", "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", true, externalLogger);
            }
            catch (final Exception error)
            {
               isSelfException = true;
               throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
            // Each pass waits 500 ms and then takes the file that FileSysUtils.lastFileModified
            // returns for the download directory. A name ending in ".crdownload" is Chromium's
            // partial-download suffix, so the loop keeps polling until that suffix is gone, at
            // most 60 times. The other exits are the exceptions.
            int downloadRounds = 0;
            while (true)
            {
               Thread.sleep(500);

               // das Verzeichnis mit den Downloads checken:
               int waiter = 0;
               // Inner retry for an empty result: up to 30 lookups one second apart while
               // lastFileModified returns null, so one outer pass can take about 30.5 seconds
               // before giving up.
               do
               {
                  downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));

                  if (downloadedFile == null)
                  {
                     // 1 Sekunde warten
                     Thread.sleep(1000);
                     waiter++;
                  }
               }
               while (downloadedFile == null && waiter < 30);
               // A null after all retries, or a file that has vanished by now, is reported
               // together with the Chromium and download paths from the system properties so the
               // user can add them as exceptions.
               if (downloadedFile == null || !downloadedFile.exists())
               {
                  isSelfException = true;
                  throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
               }

               if (!downloadedFile.getAbsolutePath().endsWith(".crdownload"))
               {
                  break;
               }
               // Worst case before this throw is 60 passes of 500 ms, about 30 seconds, plus the
               // time of each directory lookup.
               if (++downloadRounds >= 60) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
            }

            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());

            MemoryUsageSetting.setupTempFileOnly();
            // PDFBox opens the whole downloaded file; the document is closed after text extraction
            // and only then is the file deleted.
            final PDDocument pdf = PDDocument.load(downloadedFile);

            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "[PDDocument.load FILE]: " + pdf);

            // Konvertierung in einen Kontoauszug:
            // ------------------------------------------------------------------------------------------------

            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "Erzeuge einen Kontoauszug aus PDF ...");

            try
            {
               final PDFTextStripper stripper = new PDFTextStripper();
               // With ';' as word separator the words of each PDF line come out as semicolon
               // fields, which data2matrixArray later splits on ';' into cells; sorting by
               // position orders text by its place on the page rather than by content-stream
               // order, keeping table cells on one line.
               stripper.setWordSeparator(";");
               // Sortierung auf die Position umstellen:
               stripper.setSortByPosition(true);

               // ausgelagert um eine potenzielle Fehlerbehandlung platzieren zu können:
               pdftext = stripper.getText(pdf);
            }
            catch (final Exception error)
            {
               // Extraction failures keep the full stack trace in the message and are passed on
               // unchanged by the outer catch.
               isSelfException = true;
               throw new Exception("Beim Lesen der PDF hat es Fehler gegeben (siehe Log)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
            }

            LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "getDataExport: soeben abgeholte und gestrippte PDF (aktuelleTransaktionen): \n" + pdftext);
            // Closing the document before deletion releases the file so forceDeleteTarget can
            // remove it.
            pdf.close();

            // pdf löschen:
            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "deleting downloaded transactions-file ...");
            // Deleting each processed file matters for the next download wait, which takes the
            // newest file in the directory and could otherwise find this one again.
            FileSysUtils.forceDeleteTarget(downloadedFile);

            // ------------------------------------------------------------------------------------------------

            // Page-Footer (von "Page " bis ";Amount") aus dem Text entfernen:

            transDataTextCurrent = StringEscapeUtils.unescapeHtml4(transDataTextCurrent + "\n" + pdftext);

            // The line break put in front above keeps a footer from ever sitting at index 0, which
            // matters because the loop below only acts on idxPageFooter > 0. Each footer span runs
            // from 'Page ' to the next ';Amount'.
            int idxPageFooter = transDataTextCurrent.indexOf("Page ");
            LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "idxPageFooter: " + idxPageFooter);
            int idxPageFooterEnd = transDataTextCurrent.indexOf(";Amount", idxPageFooter);
            LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "idxPageFooterEnd: " + idxPageFooterEnd);

            // Repeats until no 'Page ' is left; each pass removes the occurrence it found, so the
            // text shrinks and the loop ends.
            do
            {
               // With both markers in order the span between them is removed; with no ';Amount'
               // after the last 'Page ', everything from there to the end is dropped.
               if (idxPageFooter > 0 && idxPageFooterEnd > idxPageFooter)
               {
                  // The +8 skips the 7 characters of ';Amount' plus one more, normally the line
                  // break after it. Example: in 'x;1,00\nPage 2\nDate;Amount\ny' 'Page ' is at 7
                  // and ';Amount' at 18, so the result is 'x;1,00\n' followed by 'y'.
                  transDataTextCurrent = transDataTextCurrent.substring(0, idxPageFooter) + transDataTextCurrent.substring(idxPageFooterEnd + 8);
               }
               else if (idxPageFooter > 0)
               {
                  // kompletter Rest sonst ...
                  transDataTextCurrent = transDataTextCurrent.substring(0, idxPageFooter);
               }

               // The search restarts at the beginning because the text has changed; when 'Page '
               // is gone, indexOf with -1 as start simply searches from 0.
               idxPageFooter = transDataTextCurrent.indexOf("Page ");
               LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "idxPageFooter: " + idxPageFooter);
               idxPageFooterEnd = transDataTextCurrent.indexOf(";Amount", idxPageFooter);
               LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "idxPageFooterEnd: " + idxPageFooterEnd);
            }
            while (idxPageFooter > 0);

            LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "TransDataText (aktuelle Transaktionen, Page-Footer entfernt): \n" + transDataTextCurrent);
            // Only the readable copy gets the text here; transDataTextCurrent itself is parsed
            // into rows later.
            transData = transData + transDataTextCurrent;
            // Cleared so the statement loop starts without a leftover block.
            transDataObject = "";
         }

         // -------------------------------------------------------------------------------------------

         // Rechnungen / Abrechnungen auslesen ...
         // ------------------------------------------------------------------------------------------------

         // klicke auf Rechnungen (nun Abrechnungen genannt) hier sind alle Rechnungen gespeichert:
         final String billsLinkPath = "//a[contains(@href,'statements')]";

         // Passed to the monitor's log method while the statement PDFs are fetched.
         MonitorLog.invoke(MonitorLog, "Es werden alle notwendigen PDF-Abrechnungen abgerufen ... bitte warten ...");
         try
         {
            // The statements link is found by an href containing 'statements'; a click failure is
            // reported like the others.
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "billsLink", billsLinkPath, "DummyCatchString", "DummyExclutionCatchString", "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", true, externalLogger);
         }
         catch (final Exception error)
         {
            isSelfException = true;
            throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
         }

         // The page source after the click is checked for error content before the statement rows
         // are looked up.
         final String pageResponse = seleniumWebDriver.getPageSource();

         String billRowPath;
         List<WebElement> invoiceLinks;
         int invoiceCount = 0;
         try
         {
            // Any exception from checkSeleniumResponseHasError becomes a self-raised error
            // carrying only its message.
            WebUtils_Kk.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, bankArt, externalLogger, externalProgressMonitor, externalDialogInterface);
            // Matches table rows that carry the bb-account-statement-table-row attribute, whatever
            // its value.
            billRowPath = "//tr[@bb-account-statement-table-row]";
            invoiceLinks = null;
            invoiceCount = 0;
         }
         catch (final Exception error)
         {
            isSelfException = true;
            throw new Exception("Fehler auf der Rechnungs-Seite: " + error.getMessage());
         }

         // prüfe ab es Rechnungen gibt; getElements - und nicht getElement - sollte reichen:
         try
         {
            // Waits up to 3 seconds for a first row; a timeout only means there are no statements
            // and is swallowed, and findElements below then returns an empty list.
            wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(billRowPath)));
         }
         catch (final TimeoutException | NoSuchElementException e1)
         {
            invoiceCount = 0;
         }

         // findElements returns an empty list rather than throwing, so the count alone decides
         // between the statement loop and the no-statements text.
         invoiceLinks = seleniumWebDriver.findElements(By.xpath(billRowPath));
         invoiceCount = invoiceLinks.size();

         if (invoiceLinks != null && invoiceCount != 0)
         {
            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "(InvoiceCount) Es sind '" + invoiceCount + "' Rechnungen vorhanden");

            // Liste nach Rechnungszeilen abfragen:
            final List<WebElement> billTexts = seleniumWebDriver.findElements(By.xpath(billRowPath + "//td[contains(@class,'cell')][1]"));
            // Both lists are read in page order and indexed with the same readRound, so the n-th
            // first cell is taken to belong to the n-th download button; fewer buttons than rows
            // make get throw, which the outer catch wraps.
            final List<WebElement> downloadButtons = seleniumWebDriver.findElements(By.xpath(billRowPath + "//td[contains(@class,'cell')]//button[contains(@data-role,'download')]"));

            // gehe alle Rechnungen durch:
            for (int readRound = 0; readRound < invoiceCount; readRound++)
            {
               // Progress runs up to 59 percent: with 4 statements the rounds give 37.25, 44.5,
               // 51.75 and 59, passed on truncated to 37, 44, 51 and 59.
               final double MonitorPercent = 30d + 29 / (double) invoiceCount * (double) (readRound + 1);
               MonitorSetPercent.invoke(MonitorSetPercent, (int) MonitorPercent);

               LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "Es ist die '" + String.valueOf(readRound + 1) + "' Runde beim Rechnung auslesen");
               boolean getNextBill = true;
               PDDocument pdf = null;
               String billText = null;
               try
               {
                  // The first cell holds the statement's month name and year as text, which is
                  // turned into a date next.
                  billText = billTexts.get(readRound).getText();
               }
               catch (final Exception error)
               {
                  isSelfException = true;
                  throw new Exception("Fehler beim Auslesen des Datum-Text zu den Rechnungsdetails (siehe Log):\nLog-Eintrag:" + ExceptionUtils.getStackTrace(error));
               }

               // Monatsname der Rechnung in das Rechnungsdatum (3. des Folgemonats) umwandeln:
               String billDateText = billText;
               // Each month name with its trailing space becomes day 3 of the following month, so
               // 'Mai YYYY' turns into '3.6.YYYY' for the later dd.MM.yyyy parse; both the entity
               // and the plain spelling are covered for January and March. Text without a known
               // month reaches that parse unchanged.
               billDateText = billDateText.replace("Januar ", "3.2."); // January
               billDateText = billDateText.replace("J&auml;nner ", "3.2."); // January
               billDateText = billDateText.replace("Jänner ", "3.2.");
               billDateText = billDateText.replace("Februar ", "3.3."); // February
               billDateText = billDateText.replace("M&auml;rz ", "3.4."); // March
               billDateText = billDateText.replace("März ", "3.4.");
               billDateText = billDateText.replace("April ", "3.5."); // April
               billDateText = billDateText.replace("Mai ", "3.6."); // May
               billDateText = billDateText.replace("Juni ", "3.7."); // June
               billDateText = billDateText.replace("Juli ", "3.8."); // July
               billDateText = billDateText.replace("August ", "3.9."); // August
               billDateText = billDateText.replace("September ", "3.10."); // September
               billDateText = billDateText.replace("Oktober ", "3.11."); // October
               billDateText = billDateText.replace("November ", "3.12."); // November

               // December needs the year to move on, so the month name is removed and the rest
               // must be exactly the year for Integer.parseInt; 'Dezember YYYY' becomes '3.1.'
               // followed by YYYY + 1.
               if (billDateText.contains("Dezember"))
               {
                  billDateText = billDateText.replace("Dezember ", "");

                  int nextYear;
                  nextYear = Integer.parseInt(billDateText) + 1;

                  billDateText = "3.1." + String.valueOf(nextYear); // Dezember
               }

               LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "Datum der Rechnung (Kontoübersicht) aus Listeneintrag: " + billDateText + " und beinhaltet die Monatsrechnung " + billText);

               // Vergleich aktuelle Daten mit Abrufdatum filtern
               final Date billDate = new SimpleDateFormat("dd.MM.yyyy").parse(billDateText);
               // Both dates are parsed with dd.MM.yyyy at midnight in the default time zone, so
               // the comparison works on whole days.
               final Date fromDate = new SimpleDateFormat("dd.MM.yyyy").parse(fromDateSimple);
               // The loop ends at the first statement dated before the start date, so rows after
               // it are never examined; this works as a cutoff only when the table lists newer
               // statements first. A statement one day before fromDate ends the loop, one on
               // fromDate itself is still fetched.
               if (billDate.getTime() < fromDate.getTime())
               {
                  LogDebug.invoke(LogDebug, "BillDateText=" + billDateText + ";fromDateSimple=" + fromDateSimple + " - Billdate '" + String.valueOf(billDate.getTime()) + "' soll nun kleiner sein als fromDate: '" + String.valueOf(fromDate.getTime()));
                  LogInfo.invoke(LogInfo, WebUtils_Kk.getLogIdent(bankArt) + "Rechnung (Kontoübersicht) liegt außerhalb des Abrufdatum ... daher kein weiterer Abruf mehr");
                  getNextBill = false;
                  break;
               }

               pdf = null;

               // Objekt zur Rechnungszeile anklicken:
               final WebElement downloadButton = downloadButtons.get(readRound);
               LogDebug.invoke(LogDebug, "Link zur Rechnung: '" + downloadButton + " zur Rechnung: " + billText);
               try
               {
                  // The click starts the download; waitForPageLoading waits while the loader div
                  // is visible before the directory is polled.
                  downloadButton.click();

                  SeleniumUtils.waitForPageLoading(seleniumWebDriver, "//div[@id='loader' and not(contains(@style,'display: none;'))]", "Anfrage wird bearbeitet", true, externalLogger);

                  LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
                  // Same wait as for the current export: up to 60 passes of 500 ms until the
                  // newest file no longer has the .crdownload suffix.
                  int downloadRounds = 0;
                  while (true)
                  {
                     Thread.sleep(500);
                     int waiter = 0;
                     do
                     {
                        downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));

                        if (downloadedFile == null)
                        {
                           // 1 Sekunde warten
                           Thread.sleep(1000);
                           waiter++;
                        }
                     }
                     while (downloadedFile == null && waiter < 30);
                     if (downloadedFile == null || !downloadedFile.exists())
                     {
                        isSelfException = true;
                        throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
                     }

                     if (!downloadedFile.getAbsolutePath().endsWith(".crdownload"))
                     {
                        break;
                     }
                     if (++downloadRounds >= 60) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
                  }

                  LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());
               }
               catch (final Exception pdferror)
               {
                  // Every failure in this block is logged with its stack trace and rethrown with
                  // the message only; if isSelfException was not already set by the download
                  // checks, the outer catch adds the stack trace of this new exception.
                  LogError.invoke(LogError, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "PDF-Export fehlerhaft:\n" + ExceptionUtils.getStackTrace(pdferror));
                  throw new Exception("PDF-Export fehlerhaft: " + pdferror.getMessage());
               }

               LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "Erzeuge einen Kontoauszug aus Rechnung vom " + billText + " ...");

               // Loading happens outside the try above, so an unreadable file throws an
               // IOException that the outer catch wraps with its stack trace.
               pdf = PDDocument.load(downloadedFile);

               LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "[PDDocument.load FILE]: " + pdf);

               // ------------------------------------------------------------------------------------------------

               // Konvertierung in einen Kontoauszug:
               // ------------------------------------------------------------------------------------------------

               pdftext = null;

               try
               {
                  final PDFTextStripper stripper = new PDFTextStripper();
                  // Unlike the current export, position sorting is not switched on here, so the
                  // text comes in content-stream order; words are still joined with ';'.
                  stripper.setWordSeparator(";");

                  // ausgelagert um eine potenzielle Fehlerbehandlung platzieren zu können:
                  pdftext = stripper.getText(pdf);
               }
               catch (final Exception error)
               {
                  isSelfException = true;
                  throw new Exception("Beim Lesen der PDF hat es Fehler gegeben (siehe Log)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
               }

               LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + "getDataExport: soeben abgeholte und umgewandelte PDF-Rechnung (pdftext): \n" + pdftext);

               pdf.close();

               // pdf löschen:
               LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "deleting downloaded transactions-file ...");
               // Removed right away so the next statement's download wait cannot pick this file up
               // again.
               FileSysUtils.forceDeleteTarget(downloadedFile);

               // The transaction block starts at the table header 'Datum;Beschreibung;' and ends
               // right before the first 'Kreditlimit' after the last line with the minimum-amount
               // text. If that text is missing, lastIndexOf gives -1 and the search for
               // 'Kreditlimit' starts at 0.
               final int transDataObjectStart = pdftext.indexOf("Datum;Beschreibung;");
               int transDataObjectEnd = pdftext.lastIndexOf("MINDESTBETRAG föllig am");
               // zum Ende von Kreditlimit bringen
               transDataObjectEnd = pdftext.indexOf("Kreditlimit", transDataObjectEnd);

               try
               {
                  // A missing start or end (-1), or an end before the start, makes substring
                  // throw; that is only logged, and transDataObject keeps its previous value, null
                  // after an earlier appended block or the empty string before the first.
                  transDataObject = pdftext.substring(transDataObjectStart, transDataObjectEnd);
               }
               catch (final Exception error)
               {
                  LogError.invoke(LogError, WebUtils_Kk.getLogIdent(bankArt) + "transDataObject auslesen fehlerhaft: ! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
               }

               if (!getNextBill)
               {
                  break;
               }

               // ------------------------------------------------------------------------------------------------

               if (transDataObject != null)
               {
                  // Runs when the cut succeeded, and in the first round also on the empty start
                  // value; entities such as &amp; are decoded before the whitespace is shrunk and
                  // leftover 'AMP;' texts are turned into '&'.
                  transDataObject = StringEscapeUtils.unescapeHtml4(transDataObject);

                  // Wiederkehrende bzw. doppelte Leerzeichen entfernen bzw. in eins zusammenfassen:
                  transDataObject = StringCharUtils.shrinkWhitespaces(transDataObject);

                  // fehlerhaft übersetztes "&" korrigieren:
                  transDataObject = transDataObject.replace("AMP;", "&");

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transDataText (Rechnungsdaten): \n" + transDataObject);

                  // The readable copy gets a blank gap, a heading with the statement's list text
                  // and the block itself.
                  transData = transData + "\n\n\n";
                  transData = transData + "verfügbare Rechnung für " + billText + ":\n";
                  transData = transData + transDataObject;

                  // Blocks are joined without a separator; each block begins with its own
                  // 'Datum;Beschreibung;' header, whose first cell is no date and so is skipped by
                  // the row parsing.
                  transDataTextArchiv = transDataTextArchiv + transDataObject;
                  // Cleared so a failed cut in the next round appends nothing instead of repeating
                  // this block.
                  transDataObject = null;
               }
            }
            // Ende der Schleife der Rechnungsauslese
         }
         else
         {
            // Without statement rows only the readable copy gets a no-statements table;
            // transDataTextArchiv stays empty and yields no statement rows.
            transData = transData + "\n\n\n";
            transData = transData + "verfügbare Rechnung für Abrufzeitraum:\nDatum;Beschreibung;Betrag EUR\n" + "Im Abrufzeitraum sind keine Rechnungen vorhanden";
         }

         LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "TransData: " + "\n" + "\n" + "====================== BEGIN DATA ======================" + "\n" + transData + "\n" + "======================= END DATA =======================" + "\n");

         // Ergebniss melden:
         if (transData.contains("<html") || transData.contains("<head"))
         {
            // HTML tags in the collected text are taken as a sign that page markup was captured
            // instead of statement data; isSelfException is not set for this throw, so the outer
            // catch wraps it with its stack trace.
            throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
         }

         final String[] dataResponse = new String[2];
         dataResponse[0] = transData;
         // Kontostand (Amount) zurücksenden
         dataResponse[1] = Double.toString(amount);

         // -------------------------------------------------
         // TransData verarbeiten und in ArrayList schreiben
         // -------------------------------------------------

         final String[][] matrixArrayDataCurrent = StringCharUtils.data2matrixArray(transDataTextCurrent.replace("\"", "\\\""), '"', ';', externalLogger);
         // Every double quote in the text gets a backslash in front before splitting with '"' as
         // quote character and ';' as field separator; each row of the result is an array of cells
         // whose length the code below checks before reading amounts.
         final String[][] matrixArrayDataArchiv = StringCharUtils.data2matrixArray(transDataTextArchiv.replace("\"", "\\\""), '"', ';', externalLogger);
         // ARRAYLIST TEMPLATE (allgemeiner Container der Transaktionen)
         final ArrayList<Object> transactionDataList = new ArrayList<>();

         // Zählt die Zeilen des Arraylisten-Templates
         int arrayRowCount = 0;

         // Archiv-Position

         for (int currentArchiv = 0; currentArchiv < matrixArrayDataArchiv.length; currentArchiv++)
         {
            // Rows that are null or whose first cell is empty are skipped before any other cell is
            // read.
            if (matrixArrayDataArchiv[currentArchiv] != null && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataArchiv[currentArchiv][0]))
            {
               LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "matrixArrayDataArchiv: Zeile Nr. " + currentArchiv + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");

               // Statement dates are written with dots, so a transaction row's first cell splits
               // into three numeric parts; a word like 'Datum' fails parseFloat, and a two-part
               // value like '1.5' fails on the missing third part, both skipping the row.
               final String[] checkColumn = matrixArrayDataArchiv[currentArchiv][0].split("\\.");

               // Funktion, welche prüft ob es sich bei der Zeile um eine Transaktion handelt

               // Falls der erste Eintrag keine Zahl ist (*weil Transaktionen beginnen immer mit einem Datum)
               try
               {
                  float testnumber = Float.parseFloat(checkColumn[0]);
                  testnumber = Float.parseFloat(checkColumn[1]);
                  testnumber = Float.parseFloat(checkColumn[2]);
               }
               catch (final NumberFormatException e)
               {
                  // Wenn der Versuch in eine Zahl umzuwandeln erfolglos war wird ein Fehler geworfen und man gelangt in diesen Codeblock

                  continue;
               }
               catch (final ArrayIndexOutOfBoundsException e)
               {
                  // Too few dot parts are logged at trace level before the row is skipped.
                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + e.toString());

                  continue;
               }

               // Ignoriere zudem den Alten Saldo siehe Beschreibungseintrag
               if (matrixArrayDataArchiv[currentArchiv][1].equals("ALTER SALDO"))
               {
                  // überspringe diesen Loop-Durchlauf
                  continue;
               }
               else if (matrixArrayDataArchiv[currentArchiv][1].equals("NEUER SALDO"))
               {
                  // überspringe diesen Loop-Durchlauf
                  continue;
               }
               else if (matrixArrayDataArchiv[currentArchiv][1].equals("Letzter Rechnungssaldo"))
               {
                  // überspringe diesen Loop-Durchlauf
                  continue;
               }
               // Balance lines (ALTER SALDO, NEUER SALDO, Letzter Rechnungssaldo) were skipped
               // just above by their second cell, which must exist; a row with only a date cell
               // makes that lookup throw outside the inner try, and the outer catch wraps it.
               LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + "matrixArrayDataArchiv: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");

               // Versuche zu casten...
               try
               {
                  // Wenn dies der erste Eintrag (Zahl) ist wird ein neuer Eintrag in das Template gemacht
                  transactionDataList.add(new ArrayList<Object>());
                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new SimpleDateFormat("dd.MM.yyyy").parse(matrixArrayDataArchiv[currentArchiv][0]));

                  // Each row is built as 20 cells in a fixed order: 0 date, 1 value date, 2
                  // amount, 3 balance, 4 currency, 5 type, 6 purpose, 7 to 17 empty strings, 18
                  // line number, 19 a false marker. Cells are appended one after another, so the
                  // order of the adds fixes each index.
                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(0));

                  // Valuta entspricht dem Buchungsdatum:
                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(0));

                  // The value date is the same Date object as the booking date.
                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(1));

                  double betrag = 0;
                  // A four-cell row is read as date, text, extra text, amount; any other length
                  // takes the amount from the third cell, as in date, text, amount.
                  if (matrixArrayDataArchiv[currentArchiv].length == 4)
                  {
                     betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayDataArchiv[currentArchiv][3], externalLogger));
                  }
                  else
                  {
                     betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayDataArchiv[currentArchiv][2], externalLogger));
                  }

                  // The amount is negated: a parsed 25.0 becomes -25.0 and is typed Abrechnung
                  // below, a parsed -100.0 becomes 100.0 and is typed Zahlung / Überweisung.
                  betrag = betrag * -1;

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(betrag);

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(2));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));

                  // No running balance is known per row, so it is set to 0.
                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(3));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add("EUR");

                  // The currency is fixed to EUR for every statement row.
                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(4));

                  // The type is chosen from the decimal text: any '-' means Abrechnung. A parsed
                  // 0.0 becomes -0.0 through the negation above, and its text '-0.0' contains a
                  // minus, so zero amounts are typed Abrechnung as well.
                  if (String.valueOf(betrag).indexOf("-") == -1)
                  {
                     ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add("Zahlung / Überweisung");
                  }
                  else
                  {
                     ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add("Abrechnung");
                  }

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(5));

                  // Wenn die Matrix-CellArray-Items NICHT "null" bzw. leer sind:
                  if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataArchiv[currentArchiv][1]))
                  {
                     // The purpose starts with the second cell; for four-cell rows a non-empty
                     // third cell is appended after a space, so cells 'SHOP' and 'XYZ' give 'SHOP
                     // XYZ'.
                     String purpString = matrixArrayDataArchiv[currentArchiv][1];

                     if (matrixArrayDataArchiv[currentArchiv].length == 4)
                     {
                        if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataArchiv[currentArchiv][2]))
                        {
                           purpString = purpString + " " + matrixArrayDataArchiv[currentArchiv][2];
                        }
                     }
                     // Wenn dies geschehen ist geschrieben in Index 6 Spalte Verwendungszweck
                     ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(purpString);
                  }
                  // ...sonst nichts in die Verwendungszweckzeile schreiben:
                  else
                  {
                     ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());
                  }

                  // Cells 7 to 17 are filled with empty strings because this parsing reads no
                  // account, reference or ID data; they keep the row at its full width.
                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(6));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(7));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(8));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(9));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(10));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(11));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(12));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(13));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(14));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(15));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(16));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(17));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(currentArchiv + 1);

                  // The line number is the one-based row index in the statement matrix; current
                  // rows later use their own matrix index, so numbers from both sources can
                  // coincide.
                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(18));

                  ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(false);

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(19));

                  // Counter der nun zum Zuge kommt um diesen in einer nächst iteration in einen neuen Eintrag im Template einzufügen:
                  arrayRowCount++;
               }
               catch (final Exception error)
               {
                  // Any failure while building the row, such as a date that does not parse as
                  // dd.MM.yyyy or a missing amount cell, aborts the whole run with the stack trace
                  // in the message.
                  isSelfException = true;
                  throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
               }
            }
         }

         // Liste der unterschiedlichen Buchungsdaten aus den Rechnungen erstellen:
         final ArrayList<Object> copyUnsortedDataList = StringCharUtils.deepCopyMatrixArrayList(transactionDataList);
         // At this point transactionDataList holds only statement rows, so the copy yields the
         // dates covered by statements. A date is added only when it differs from the row before,
         // so equal dates further apart appear more than once; the sort and reverse then order the
         // list newest first.
         final ArrayList allDataDates = new ArrayList();
         Date newestBillDate = null;
         Date oldestBillDate = null;
         if (copyUnsortedDataList.size() > 0)
         {
            for (int i = 0; i < copyUnsortedDataList.size(); i++)
            {
               if (i == 0)
               {
                  allDataDates.add(((ArrayList<Object>) copyUnsortedDataList.get(i)).get(0));
               }
               else if (((Date) ((ArrayList<Object>) copyUnsortedDataList.get(i)).get(0)).getTime() != ((Date) ((ArrayList<Object>) copyUnsortedDataList.get(i - 1)).get(0)).getTime())
               {
                  allDataDates.add(((ArrayList<Object>) copyUnsortedDataList.get(i)).get(0));
               }
            }

            // sortiere aufsteigend:
            Collections.sort(allDataDates);
            // waagerecht spiegeln:
            Collections.reverse(allDataDates);

            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "bill allDataDates.size: " + String.valueOf(allDataDates.size()));
            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "bill allDataDates.first: " + new SimpleDateFormat("dd.MM.yyyy").format((Date) allDataDates.get(0)));
            LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "bill allDataDates.last: " + new SimpleDateFormat("dd.MM.yyyy").format((Date) allDataDates.get(allDataDates.size() - 1)));
         }
         else
         {
            // With no statement rows the list gets one fixed early date, so newest and oldest both
            // become that day and only current rows dated that very day fall into the overlap
            // range below.
            allDataDates.add(new SimpleDateFormat("dd.MM.yyyy").parse("01.01.1977"));
         }

         // neuestes und ältestes Datum der Rechnungsimporte bestimmen:
         if (((Date) allDataDates.get(0)).getTime() < ((Date) allDataDates.get(allDataDates.size() - 1)).getTime())
         {
            newestBillDate = (Date) allDataDates.get(allDataDates.size() - 1);
            oldestBillDate = (Date) allDataDates.get(0);
         }
         else if (((Date) allDataDates.get(0)).getTime() > ((Date) allDataDates.get(allDataDates.size() - 1)).getTime())
         {
            newestBillDate = (Date) allDataDates.get(0);
            oldestBillDate = (Date) allDataDates.get(allDataDates.size() - 1);
         }
         else
         {
            // gleichwertig:
            newestBillDate = (Date) allDataDates.get(0);
            oldestBillDate = (Date) allDataDates.get(0);
         }

         LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "newestBillDate: " + newestBillDate + " | " + newestBillDate.getTime());
         LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "oldestBillDate: " + oldestBillDate + " | " + oldestBillDate.getTime());

         // In the current export, Pending rows only feed unbookedAmount, dated rows outside the
         // statement span become transactions, and all other rows are skipped.
         for (int currentnext = 0; currentnext < matrixArrayDataCurrent.length; currentnext++)
         {
            if (matrixArrayDataCurrent[currentnext] != null && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCurrent[currentnext][0]))
            {
               LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "matrixArrayDataCurrent: Zeile Nr. " + currentnext + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");

               // Pending rows carry their amount in the fifth cell; it is negated and summed, so
               // pending 10.0 and 5.5 give an unbookedAmount of -15.5. A Pending row with fewer
               // than five cells throws, and the outer catch wraps it.
               if (matrixArrayDataCurrent[currentnext][0].equals("Pending"))
               {
                  final double thisamount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayDataCurrent[currentnext][4], externalLogger));
                  unbookedAmount += thisamount * -1;

                  LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "unbookedAmount at this time: " + unbookedAmount);
               }
               else
               {
                  // Dates here are expected with slashes as month/day/two-digit year, matching the
                  // MM/dd/yy pattern used below, where SimpleDateFormat resolves the two-digit
                  // year within its century window; a first cell without three numeric parts is
                  // skipped.
                  final String[] checkColumn = matrixArrayDataCurrent[currentnext][0].split("/");

                  // Falls der erste Eintrag keine Zahl ist (*weil Transaktionen beginnen immer mit einem Datum)
                  try
                  {
                     float testnumber = Float.parseFloat(checkColumn[0]);
                     testnumber = Float.parseFloat(checkColumn[1]);
                     testnumber = Float.parseFloat(checkColumn[2]);
                  }
                  catch (final NumberFormatException e)
                  {
                     // Wenn der Versuch in eine Zahl umzuwandeln erfolglos war wird ein Fehler geworfen und man gelangt in diesen Codeblock

                     continue;
                  }
                  catch (final ArrayIndexOutOfBoundsException e)
                  {
                     LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + e.toString());

                     continue;
                  }

                  // prüfe ab das Datum nicht vor oder nach dem der Rechnungen liegt:
                  final Date currentCSVdate = new SimpleDateFormat("MM/dd/yy").parse(matrixArrayDataCurrent[currentnext][0]);
                  LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "currentCSVdate: " + currentCSVdate + " | " + currentCSVdate.getTime());
                  LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "newestBillDate: " + newestBillDate + " | " + newestBillDate.getTime());
                  LogDebug.invoke(LogDebug, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "oldestBillDate: " + oldestBillDate + " | " + oldestBillDate.getTime());
                  // Rows dated within the span from the oldest to the newest statement
                  // transaction, both ends included, count as already contained in a statement and
                  // are only logged. If statement rows span from date A to date B, a current row
                  // on A, on B or in between is skipped, while one after B is added.
                  if (currentCSVdate.getTime() <= newestBillDate.getTime() && currentCSVdate.getTime() >= oldestBillDate.getTime())
                  {
                     LogDebug.invoke(LogDebug, "NewestBillDate=" + new SimpleDateFormat("dd.MM.yyyy").format(newestBillDate) + ";currentCSVdate=" + matrixArrayDataCurrent[currentnext][0] + " --- CurrentCSVdate '" + String.valueOf(currentCSVdate.getTime()) + "' soll nun kleiner oder gleich sein als NewestBillDate: '" + String.valueOf(newestBillDate.getTime()) + "' und größer oder gleich sein als OldestBillDate: '" + String.valueOf(oldestBillDate.getTime()));
                     LogInfo.invoke(LogInfo, WebUtils_Kk.getLogIdent(bankArt) + "CSV-Zeile (" + matrixArrayDataCurrent[currentnext] + ") ist in PDF-Rechnung enthalten ... daher kein Auslesen... mache aber mal weiter...");
                  }
                  else
                  {
                     // Platzhalter für Umsatzzeilen, die ausgelassen werden sollen:
                     if (matrixArrayDataCurrent[currentnext][1].equals("HIER EINTRAGEN WAS AUSGELASSEN WERDEN SOLLTE"))
                     {
                        // überspringe diesen Loop-Durchlauf
                        continue;
                     }
                     LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + "matrixArrayDataCurrent: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");

                     // Versuche zu casten...
                     try
                     {
                        // Wenn dies der erste Eintrag (Zahl) ist wird ein neuer Eintrag in das Template gemacht
                        transactionDataList.add(new ArrayList<Object>());

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new SimpleDateFormat("MM/dd/yy") .parse(matrixArrayDataCurrent[currentnext][0]));

                        // The row layout is the same 20 cells as for statement rows, with the date
                        // parsed as MM/dd/yy.
                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(0));

                        // Valuta entspricht dem Buchungsdatum:
                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(0));

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(1));

                        double betrag;
                        // A four-cell row has its amount in the fourth cell, any other length in
                        // the fifth, so a row of three cells or fewer throws here and aborts the
                        // run.
                        if (matrixArrayDataCurrent[currentnext].length == 4)
                        {
                           betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayDataCurrent[currentnext][3], externalLogger));
                        }
                        else
                        {
                           betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayDataCurrent[currentnext][4], externalLogger));
                        }

                        // Negated as in the statement rows, so the sign rule for the type and the
                        // -0.0 case apply here in the same way.
                        betrag = betrag * -1;

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(betrag);

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(2));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(3));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add("EUR");

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(4));

                        if (String.valueOf(betrag).indexOf("-") == -1)
                        {
                           ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add("Zahlung / Überweisung");
                        }
                        else
                        {
                           ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add("Abrechnung");
                        }

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(5));

                        // Wenn die Matrix-CellArray-Items NICHT "null" bzw. leer sind:
                        if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCurrent[currentnext][1]))
                        {
                           // Only rows with more than four cells take their second cell as the
                           // start of the purpose; a four-cell row starts empty and gets text only
                           // from continuation rows.
                           String purpString = "";
                           if (matrixArrayDataCurrent[currentnext].length > 4)
                           {
                              purpString = matrixArrayDataCurrent[currentnext][1];
                           }

                           // Folgezeilen mit nur einer Spalte gehören noch zum Verwendungszweck:
                           try
                           {
                              // A following row with just one cell and no 'Page ' text continues
                              // the purpose. A space goes in between only for rows with more than
                              // four cells whose text does not already end with a space or hyphen:
                              // 'SHOP ABC-' and 'XYZ' give 'SHOP ABC-XYZ', 'SHOP' and 'XYZ' give
                              // 'SHOP XYZ'. Past the end of the matrix the index exception is
                              // ignored.
                              if (matrixArrayDataCurrent[currentnext + 1].length == 1)
                              {
                                 if (!matrixArrayDataCurrent[currentnext + 1][0].contains("Page "))
                                 {
                                    if (matrixArrayDataCurrent[currentnext].length > 4)
                                    {
                                       if (!matrixArrayDataCurrent[currentnext][1].endsWith(" ") && !matrixArrayDataCurrent[currentnext][1].endsWith("-"))
                                       {
                                          purpString = purpString + " ";
                                       }
                                    }

                                    purpString = purpString + matrixArrayDataCurrent[currentnext + 1][0];
                                 }
                              }
                           }
                           catch (final ArrayIndexOutOfBoundsException e)
                           {
                           }

                           try
                           {
                              // A second continuation row is taken only when the row right after
                              // the transaction had at most one cell, so it extends the text
                              // gathered above; the space rule now looks at how the first
                              // continuation text ends.
                              if (matrixArrayDataCurrent[currentnext + 2].length == 1 && matrixArrayDataCurrent[currentnext + 1].length <= 1)
                              {
                                 if (!matrixArrayDataCurrent[currentnext + 2][0].contains("Page "))
                                 {
                                    if (matrixArrayDataCurrent[currentnext].length > 4)
                                    {
                                       if (!matrixArrayDataCurrent[currentnext + 1][0].endsWith(" ") && !matrixArrayDataCurrent[currentnext + 1][0].endsWith("-"))
                                       {
                                          purpString = purpString + " ";
                                       }
                                    }

                                    purpString = purpString + matrixArrayDataCurrent[currentnext + 2][0];
                                 }
                              }
                           }
                           catch (final ArrayIndexOutOfBoundsException e)
                           {
                           }

                           // Ersetze "PAYMENT"
                           if (purpString.equals("PAYMENT"))
                           {
                              // Only a purpose that is exactly PAYMENT after joining is renamed;
                              // longer texts containing that word stay as they are.
                              purpString = "EINZAHLUNG";
                           }

                           // Wenn dies geschehen ist geschrieben in Index 6 Spalte Verwendungszweck
                           ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(purpString);
                        }
                        // ...sonst nichts in die Verwendungszweckzeile schreiben:
                        else
                        {
                           ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());
                        }

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(6));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(7));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(8));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(9));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(10));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(11));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(12));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(13));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(14));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(15));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(16));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(new String());

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(17));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(currentnext + 1);

                        // As for statement rows, the line number is the one-based index, here in
                        // the current matrix.
                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(18));

                        ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).add(false);

                        LogTrace.invoke(LogTrace, WebUtils_Kk.getLogIdent(bankArt) + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList<Object>) transactionDataList.get(arrayRowCount)).get(19));

                        // Counter der nun zum Zuge kommt um diesen in einer nächst iteration in einen neuen Eintrag im Template einzufügen:
                        arrayRowCount++;
                     }
                     catch (final Exception error)
                     {
                        isSelfException = true;
                        // Errors while building a current row abort the run in the same way as
                        // those for statement rows.
                        throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
                     }
                  }
               }
            }
         }

         // Template sortieren
         final ArrayList<Object> sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "needTransPurpFusion", externalLogger, externalProgressMonitor);
         // Header voranstellen und die sortierten Umsätze anhängen:
         final ArrayList<Object> sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader(WebUtils_Kk.getShortName(bankArt), bankArt, amount, availableAmount, unbookedAmount, fromDateSimple, toDateSimple);
         // The rows, statement rows first and current rows after, are sorted by sortBankArrayList
         // with the flag false and the option text needTransPurpFusion. The header list is built
         // from short name, bankArt, balance, available amount, unbooked sum and date range; it
         // comes first and the sorted rows are appended after it.
         sortetBankArrayListAndData.addAll(sortetTransactionDataList);

         // The caller receives the header entries followed by the 20-cell rows; the readable text
         // in transData is not part of the result.
         return sortetBankArrayListAndData;
      }
      catch (final Exception error)
      {
         // Self-raised errors keep their prepared message; a new Exception is built from it, so
         // the original stack trace and cause are not carried along.
         if (isSelfException)
         {
            // Meldung nur weiterreichen:
            throw new Exception(error.getMessage());
         }
         else
         {
            // Unexpected failures, including those from the reflective log calls, get this prefix
            // and their full stack trace in the message.
            throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
         }
      }
   }// getTransData
    // ==================================================================================================================================================================

}// Klasse
// ==================================================================================================================================================================
