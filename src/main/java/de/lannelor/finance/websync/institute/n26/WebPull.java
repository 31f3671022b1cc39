/*
 * Pulls an account statement from the bank's web app through a Selenium browser that is already
 * logged in, and turns the downloaded CSV into the transaction-list format that StatementWorker
 * sorts and wraps with a header. The single static method runs a fixed sequence: dismiss
 * interstitial bank messages, confirm the German interface, read the balance from the dashboard,
 * open the downloads page, set the date range by JavaScript, trigger the CSV download, wait for
 * the file, then read and delete it. Each dated CSV row is then mapped to a list of 20 values.
 * Logging, progress and user dialogs go through methods looked up by reflection on the three
 * passed classes. Any failing step aborts the whole call with an exception, so partial results are
 * never returned.
 */
package de.lannelor.finance.websync.institute.n26;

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
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebPull
  {
    //####################################################################
    public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
      {
        // All reflective methods are looked up before any browser work, so a missing method fails
        // at once with NoSuchMethodException. Each later invoke passes the Method object itself as
        // the receiver, which Java ignores only for static methods, so every looked-up method must
        // be static.
        Method LogInfo = externalLogger.getMethod("info", new Class[] { String.class });
        Method LogWarn = externalLogger.getMethod("warn", new Class[] { String.class });
        externalLogger.getMethod("error", new Class[] { String.class });
        Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
        Method LogTrace = externalLogger.getMethod("trace", new Class[] { String.class });
        Method DialogWarn = externalDialogInterface.getMethod("warn", new Class[] { String.class, String.class });
        Method MonitorLog = externalProgressMonitor.getMethod("log", new Class[] { String.class });
        Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", new Class[] { int.class });
        //##############################
        String functionName = "getTransData";
        // Prefix added to most log lines so that entries can be traced back to this method.
        String getLogMethod = "[" + functionName + "] ";
        //####################################################################
        WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
        WebDriverWait wait3 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));
        WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
        // Set just before throwing an exception whose message is already meant for the user. The
        // outer catch then rethrows only that message instead of wrapping it with a prefix and a
        // stack trace.
        boolean isSelfException = false;
      
        //####################################################################
        //    convert fromDate and toDate to milliseconds
        //####################################################################
        LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "fromDateSimple: " + fromDateSimple);
        LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "toDateSimple: " + toDateSimple);
        //##############################
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date dateFrom = sdf.parse(fromDateSimple);
        // Epoch milliseconds of local midnight in the JVM default time zone. For example,
        // "01.10.2018" gives midnight on 1 October 2018 local time. The download form later
        // receives this value directly.
        long dateFromMilli = dateFrom.getTime ();
        LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "dateFromMilli: " + dateFromMilli);
        //##############################
        long dateToMilli = System.currentTimeMillis();
        LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "dateToMilli: " + dateToMilli);
      
        try
          {
            //####################################################################
            // Sometimes Warn-/MessageBox after Login. Try Match words for this
            //####################################################################
            try
              {
                // Matches an interstitial by a known container id, a modal-dialog class, or an
                // upgrade-offer text anywhere inside a div. Its h1 headlines are used as the
                // message text.
                String messagePath = "//div[@id='mailboxtermsconditions-submitButton' or @id='welcome-process-form' or @id='datenabgleich' or "
                        + "contains(@class,'modal-dialog') or "
                        + "contains(.,'Upgrade zu N26 Smart') or "
                        + "contains(.,'Upgrade zu N26 Business Smart')]";
                // The loop ends only when the 1 s wait for another message times out. That
                // TimeoutException is caught at the end of this block and means no (more) messages
                // are present, so processing continues normally.
                boolean hasAbortButton = false;
                //##############################
                do
                  {
                    LogInfo.invoke(LogInfo, "[WebSync:N26] " + "Prüfen ob etwas bestätigt werden muss...");
                    //##############################
                    wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(messagePath)));
                    // Reached only when a matching element appeared within 1 s; otherwise the
                    // TimeoutException has already left the loop.
                    LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
                    //##############################
                    String formWarnText = "";
                    // All h1 texts under the matched elements are normalised by formMessageText
                    // and joined with single spaces. The trailing space is removed by the trim
                    // calls below.
                    List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath + "//h1"));
                    for (WebElement headline : allHeadlines)
                      {
                        String headlinetext = headline.getText();
                        formWarnText += StringCharUtils.formMessageText("[WebSync:N26] ", headlinetext, externalLogger) + " ";
                      }
                    LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "warnText: " + formWarnText);
                    //##############################
                    if (!formWarnText.contains("Upgrade zu N26"))
                      {
                        // Upgrade offers are not shown to the user, but they still go through the
                        // close-button check below. Every other message is shown in a warning
                        // dialog with the bank logo before it is dismissed or reported as an
                        // error.
                        DialogWarn.invoke(DialogWarn, "Meldung der N26 Bank GmbH:\n\n\n" + formWarnText.trim() + "\n\nBitte melden Sie sich am Online-Banking unter\n" + "https://app.n26.com/login" + "\nan und bestätigen Sie diese Meldung(en).", "institutlogo-n26.png");
                      }
                    //##############################
                    //    If button "Schließen" (Close) exists, this message can be accepted automatically
                    //##############################
                    LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
                    // A message without a "Schließen" button cannot be dismissed here. The timeout
                    // is turned into a plain Exception carrying the message text and flagged, so
                    // the user sees that text as the error. The plain Exception does not match the
                    // TimeoutException catch below, so the loop does not treat it as "no message".
                    try
                      {
                        wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//button[contains(.,'Schließen')]")));
                      }
                    catch (TimeoutException | NoSuchElementException e) { hasAbortButton = false; isSelfException = true; throw new Exception(formWarnText.trim()); }
                    // Reaching this line means a close button exists. The message is logged and
                    // shown in the progress monitor, the button is clicked with the WebUtils
                    // loader settings, and the resulting page is checked for bank errors before
                    // the loop looks for the next message.
                    hasAbortButton = true;
                    LogWarn.invoke(LogWarn, "[WebSync:N26] " + "Meldung(en) der Bank: " + formWarnText);
                    MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);
                    //##############################
                    try
                        { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", "//button[contains(.,'Schließen')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger); }
                    catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
                    //##############################
                    try { WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface); }
                    catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
                  }
                while (hasAbortButton == true);
              }
            catch (TimeoutException | NoSuchElementException e) { LogInfo.invoke(LogInfo, "[WebSync:N26] " + "Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK"); }
          
            //####################################################################
            //    Check that the page language is German
            //####################################################################
            try
              {
                // The presence of a "Suchen" button within 3 s is taken as proof that the
                // dashboard is shown in German. All later XPaths match German button texts, so any
                // other language or an unexpected page stops here with a hint to switch the app
                // language.
                LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "Suche Schaltfläche auf deutscher Sprache...");
                //##############################
                wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//button[contains(text(),'Suchen')]")));
              }
            catch (Exception error) { isSelfException = true; throw new Exception("Unerwartete Meldung bzw. Seite oder Sprache konnte nicht gefunden werden; Stellen Sie in Ihrem Online-Account unter App-Einstellungen "
                    + "die Sprache auf 'Deutsch'; Ist dies der Fall informieren Sie bitte den Entwickler im Forum."); }
          
            //####################################################################
            //    Get amount from dashboard
            //####################################################################
            double amount;
            double availableAmount;
            try
              {
                // First span containing a euro sign inside any section. The dashboard balance is
                // expected to be the first such span in document order.
                String amountPath = "(//section//span[contains(.,'€')])[1]";
                LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "read amount ...");
                //##############################
                wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(amountPath)));
                //##############################
                String amountText = seleniumWebDriver.findElement(By.xpath(amountPath)).getText();
                LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "amountText: " + amountText);
                //##############################
                amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
                // No separate available balance is read, so the header receives the same figure
                // twice.
                availableAmount = amount;
              }
            catch (Exception error) { isSelfException = true; throw new Exception("Auslesen des Kontostands fehlerhaft: " + ExceptionUtils.getStackTrace(error)); }
          
            //####################################################################
            MonitorSetPercent.invoke(MonitorSetPercent, 30);
            //####################################################################
            //    switch to the right page url
            //####################################################################
            String downloadsXpath = "//a[contains(@href,'download')]";
            // The downloads link is clicked when it appears within 3 s. If the wait or the click
            // fails, the catch loads the downloads page directly and waits for the loader to
            // finish, so both paths end on the same page.
            try
              {
                wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(downloadsXpath)));
                //##############################
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "gotoDownloads", downloadsXpath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
              }
            catch (Exception error)
              {
                LogWarn.invoke(LogWarn, "[WebSync:N26] " + getLogMethod + "Click on Xpath fail or no Element: " + downloadsXpath);
                //##############################
                LogInfo.invoke(LogInfo, "[WebSync:N26] " + getLogMethod + "Direct-Call Page: " + "https://app.n26.com/downloads");
                //##############################
                seleniumWebDriver.get("https://app.n26.com/downloads");
                //##############################
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                //##############################
                LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "downloads-page: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
              }
          
            //####################################################################
            //    Checks the site for error messages
            //####################################################################
            String pageDownlodsResponse = seleniumWebDriver.getPageSource();
            // The page source is scanned by WebUtils for bank error messages. Its exception
            // message is rethrown flagged, so the user sees the bank's wording.
            try { WebUtils.checkSeleniumResponseHasError(pageDownlodsResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface); }
            catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
          
            //####################################################################
            //    CSV-Download: set date period and click for download
            //####################################################################
            try
              {
                // The form and its two named fields are looked up only to prove they exist;
                // findElement throws NoSuchElementException when one is missing. The JavaScript
                // below then addresses the first document-wide element with each name, not these
                // element handles.
                WebElement formSearch = seleniumWebDriver.findElement(By.xpath("//form[@action='/download-csv']"));
                LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "formSearch: " + formSearch);
                WebElement fromDate = formSearch.findElement(By.name("startDate"));
                LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "fromDate: " + fromDate);
                WebElement toDate = formSearch.findElement(By.name("endDate"));
                LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "toDate: " + toDate);
                //##############################
                //    WORKARROUND - set the date values directly via JavaScript
                //##############################
                JavascriptExecutor jse = (JavascriptExecutor)seleniumWebDriver;
                // The value attributes receive epoch milliseconds, not dd.MM.yyyy text, so the
                // form submits the range as timestamps. This failure path is not flagged, so the
                // outer catch adds its own prefix and the full stack trace to this message.
                jse.executeScript("document.getElementsByName('startDate')[0].setAttribute('value', '" + dateFromMilli + "');");
                jse.executeScript("document.getElementsByName('endDate')[0].setAttribute('value', '" + dateToMilli + "');");
              }
            catch (Exception error) { throw new Exception("Fehler beim Setzen des Umsatz-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error)); }
            //##############################
            try
              { SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitDownload", "//button[text()='CSV herunterladen']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger); }
            catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
          
            //####################################################################
            //    Checks the site for error messages
            //####################################################################
            String downloadResponse = seleniumWebDriver.getPageSource();
            // A second error scan runs after the download click, because the bank may answer the
            // request with an error page instead of a file.
            try { WebUtils.checkSeleniumResponseHasError(downloadResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface); }
            catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
          
            //####################################################################
            //    Loads the downloaded CSV file from supplied default download folder
            //    === WARTEN für BEWEGUNG
            //####################################################################
            File downloadedFile = null;
            //##############################
            LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
            // This outer loop repeats every 500 ms while the newest file still has the Chromium
            // partial-download suffix .crdownload. The inner counter restarts on each round, so
            // a separate count limits the rounds to 30 seconds in total while a partial file stays newest.
            int downloadRounds = 0;
            do
              {
                Thread.sleep(500);
                //##############################
                int waiter = 0;
                do
                  {
                    // The download is assumed to be the most recently modified file in the folder
                    // named by the selenium.downloads.path property. The inner loop polls once per
                    // second until lastFileModified returns a file, giving up after 30 attempts,
                    // about 30 s.
                    downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
                    if (downloadedFile == null) { Thread.sleep(1000); waiter++; }
                  }
                while ((downloadedFile == null) && (waiter < 30));
                  // This check runs in every outer round. A file that vanished between rounds, for
                  // example a partial file renamed on completion, also ends the call here with the
                  // hint about security software and the two folder paths.
                  if ((downloadedFile == null) || (downloadedFile.exists() == false))
                    { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Ausnahmen für die Pfade: "
                        + "'" + System.getProperty("chromium.root.path") + "' und "
                        + "'" + System.getProperty("selenium.downloads.path") + "' eintragen"); }
              //##############################
              }
            while (downloadedFile.getAbsolutePath().endsWith(".crdownload") && (++downloadRounds * 500 < 30000));
            // The outer condition allows at most 60 rounds: after the 60th, 60 × 500 = 30000 is
            // not below 30000. A file that still has the partial-download suffix at that point is
            // reported as an incomplete download.
            if (downloadedFile.getAbsolutePath().endsWith(".crdownload"))
              { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte neu versuchen."); }
            LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());
          
            //####################################################################
            //    choose Character Set and convert into system encoding
            //####################################################################
            String csvResponse = "";
            String fileResponse = "";
            // Fixed to UTF-8, so csvResponse is simply fileResponse. Setting another value here
            // activates the re-encoding branch below.
            String fileencoding = "UTF-8";
            //##############################
            //    read out + convert
            //##############################
            fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));
            LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "fileResponse: \n\n====================== BEGIN DATA ======================\n" + fileResponse + "\n======================= END DATA =======================\n");
            if (!(fileencoding.equals("UTF-8")))
              {
                // workarround solution for "Ä"/"ä", "Ö"/"ö", "Ü"/"ü", "ß"
                LogInfo.invoke(LogInfo, "[WebSync:N26] " + getLogMethod + "CSV-Datei mit Zeichen-Codierung '" + fileencoding + "' auslesen und zu System-Codierung '" + System.getProperty("file.encoding") + "' konvertieren...");
                //##############################
                byte[] filebytes = fileResponse.getBytes(java.nio.charset.Charset.forName(fileencoding));
                // Re-encodes the decoded text into bytes of the file encoding, then decodes those
                // bytes with the JVM's file.encoding property, converting the text to the system
                // charset.
                csvResponse  = new String(filebytes, System.getProperty("file.encoding"));
              }
            else
                csvResponse = fileResponse;
          
            //####################################################################
            //    Delete Download CSV
            //####################################################################
            LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "deleting downloaded transactions-file ...");
            // The file is deleted once its content is in memory, so the next run's newest-file
            // lookup does not find this statement again.
            FileSysUtils.forceDeleteTarget(downloadedFile);
          
            //####################################################################
            //    Export data from supplied CSV response and write in arrays
            //####################################################################
            LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "csvResponse: \n\n====================== BEGIN DATA ======================\n" + csvResponse + "\n======================= END DATA =======================\n");
            // An HTML page saved in place of the CSV is rejected. This exception is not flagged,
            // so the outer catch wraps it with a prefix and the stack trace.
            if ((csvResponse.contains("<html")) || (csvResponse.contains("<head")))
              { throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage"); }
            String[]  DataResponse = new String[2];
            DataResponse[0] = csvResponse;
            DataResponse[1] = String.valueOf(amount);
            //##############################
            String[][] matrixArrayDataCSV = StringCharUtils.data2matrixArray(csvResponse, '"', ',', externalLogger);
            // Each entry is an ArrayList of exactly 20 values in a fixed index order (0 to 19).
            // arrayRowCount is always the index of the entry being filled and is advanced only
            // after all 20 values were added.
            ArrayList transactionDataList = new ArrayList();
            int          arrayRowCount    = 0;
            int          transDateCount   = 1;
            //##############################
            for (int i = 0; i < matrixArrayDataCSV.length; i++)
              {
                // Null rows and rows whose first cell is empty are skipped before the date test,
                // so blank lines never produce entries.
                if ((matrixArrayDataCSV[i] != null) && (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][0])))
                  {
                    LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "matrixArrayDataCSV: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
                  
                    //##############################
                    //    ignore fixed lines/rows in csv content which containing this lines
                    //    Datum,Empfänger,Kontonummer,Transaktionstyp,Verwendungszweck,Betrag (EUR),Betrag (Fremdwährung),Fremdwährung,Wechselkurs
                    //    (space),(space),(space),(space),(space),(space),(space),(space),(space)
                    //##############################
                    //"Datum","Empfänger","Kontonummer","Transaktionstyp","Verwendungszweck","Betrag (EUR)","Betrag (Fremdwährung)","Fremdwährung","Wechselkurs"
                    //2018-10-13,"test","","DIRECT_DEBIT","test 2","-1.00",,,
                    //####################################################################
                    //    Check is a valid transactions-row or no (cause number), is valid date?
                    //####################################################################
                    //2018-10-13
                    try
                      {
                        // A row counts as a transaction only if its first cell splits on "-" into
                        // at least three numeric parts. The header cell "Datum" fails on the first
                        // parse and is skipped silently. A cell such as "2018-10" fails on index
                        // 2, is logged and skipped. "2018-10-13" passes.
                        String[] CheckColumn = matrixArrayDataCSV[i][0].split("-");
                        //##############################
                        float testnumber = Float.parseFloat(CheckColumn[0]);
                        testnumber = Float.parseFloat(CheckColumn[1]);
                        testnumber = Float.parseFloat(CheckColumn[2]);
                        LogTrace.invoke(LogTrace, "[WebSync:N26] " + "matrixArrayDataCSV: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
                      }
                    //##############################
                    catch (NumberFormatException e) { continue; /* none number values skip */ }
                    catch (ArrayIndexOutOfBoundsException e) { LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + e.toString()); continue; /* out of bounds skip */ }
                    //##############################
                    try
                      {
                      //####################################################################
                      //    add empty array item for next transaction ArrayList ...
                      //####################################################################
                      transactionDataList.add(new ArrayList());
                      
                      //####################################################################
                      //    WRITE DATA in transactionDataList
                      //####################################################################
                      //##############################
                      //    [0] Buchungsdatum
                      //##############################
                      String[] arraydatum = matrixArrayDataCSV[i][0].split("-");
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[0], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[2], 10)));
                      // The date added above came from column 0 with the month reduced by one:
                      // "2018-10-13" calls getDate(2018, 9, 13). Any exception while filling the
                      // entry is flagged and aborts the whole statement, leaving an incomplete
                      // entry behind in the discarded list.
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(0));
                      //##############################
                      //    [1] Valuta = Buchungsdatum
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(((ArrayList)transactionDataList.get(arrayRowCount)).get(0));
                      // The value date reuses the same object as the booking date, because the CSV
                      // provides only one date.
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(1));
                      //##############################
                      //    [2] Amount from Transaction
                      //##############################
                      Double Betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayDataCSV[i][5], externalLogger));
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(Betrag);
                      // The amount comes from column 5 through parseAndFormatAmount and
                      // Double.parseDouble. Foreign-currency details are kept separately in the
                      // comment at index 12.
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(2));
                      //##############################
                      //    [3] Saldo (Data not supplied - writing 0)
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));
                      // The running balance is not in the CSV, so 0.0 is stored as a placeholder.
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(3));
                      //##############################
                      //    [4] Waehrung always EUR
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String("EUR"));
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(4));
                      //##############################
                      //    [5] Transaktions-Art
                      //##############################
                      if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][3]))
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add(matrixArrayDataCSV[i][3]);
                      else
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                      // The transaction type from column 3, or an empty string when it is blank.
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(5));
                      //##############################
                      //    [6] Verwendungszweck
                      //##############################
                      if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][4]))
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add(matrixArrayDataCSV[i][4]);
                      else if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][3]))
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add(matrixArrayDataCSV[i][3]);
                      else
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                      // The purpose from column 4 falls back to the transaction type. The sample
                      // row yields "test 2"; with an empty purpose it would yield "DIRECT_DEBIT".
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(6));
                      //##############################
                      //    [7] IBAN  (of foreign account)
                      //##############################
                      if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][2]))
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add(matrixArrayDataCSV[i][2]);
                      else
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                      // Index 7 stores column 2 unchanged. The IBAN-based split below affects only
                      // indexes 10 and 11.
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(7));
                      //##############################
                      //    [8] BIC (Data not supplied - writing empty)
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(8));
                      //##############################
                      //    [9] Gegenkonto-Name of foreign account
                      //##############################
                      if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][1]))
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add(matrixArrayDataCSV[i][1]);
                      else
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(9));
                      //##############################
                      //    [10] Gegenkonto-Nummer and [11] Gegenkonto-BLZ of foreign account
                      //##############################
                      String iban = matrixArrayDataCSV[i][2];
                      // For a German IBAN, the bank code is characters 4 to 11 and the account
                      // number characters 12 to 21. If isIbanCountryStructure accepts a DE value
                      // shorter than 22 characters, substring throws and the whole call fails via
                      // the row catch.
                      String gegenkontoNummer = "";
                      String GegenkontoBLZ = "";
                      if ((!StringCharUtils.isNullOrEmptyOrNothing(iban)) && StringCharUtils.isIbanCountryStructure(iban) && iban.startsWith("DE"))
                        {
                          gegenkontoNummer = iban.substring(12, 22);
                          GegenkontoBLZ = iban.substring(4, 12);
                        }
                      else if (!StringCharUtils.isNullOrEmptyOrNothing(iban))
                        {
                          // A non-German IBAN or any other non-empty value is used whole as the
                          // account number, and the bank code stays empty.
                          gegenkontoNummer = iban;
                          if (!StringCharUtils.isIbanCountryStructure(iban))
                              iban = "";
                        }
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(gegenkontoNummer);
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(10));
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(GegenkontoBLZ);
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(11));
                      //##############################
                      //    [12] Kommentar from [6] Betrag (Fremdwährung), [7] Fremdwährung, [8] Wechselkurs
                      //##############################
                      if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][6]))
                        {
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add("Betrag Fremdwährung: " + matrixArrayDataCSV[i][6] + " " + matrixArrayDataCSV[i][7] + "\nWechselkurs: " + matrixArrayDataCSV[i][8]);
                        }
                      else
                        {
                          ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                        }
                      // When column 6 holds a foreign amount, the comment combines it with columns
                      // 7 and 8, for example "Betrag Fremdwährung: 10.00 USD" followed by a line
                      // with the exchange rate. shrinkString is applied only to this log output,
                      // not to the stored value.
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + StringCharUtils.shrinkString(((ArrayList)transactionDataList.get(arrayRowCount)).get(12).toString()));
                      //##############################
                      //    other columns (Data not supplied - writing empty)
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                      // Indexes 13 to 17 have no CSV source and are filled with empty strings,
                      // which keeps the fixed 20-value layout that the sorter and the header code
                      // index into.
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(13));
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(14));
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(15));
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(16));
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(17));
                      //##############################
                      //    Line count of bank statement
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(i + 1);
                      // One-based row number within the whole CSV matrix, counting the header and
                      // skipped rows. The first data row after the header (i = 1) gets 2.
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(18));
                      //##############################
                      //    for marker for only update-able transactions (of this pull=getTransData())
                      //##############################
                      ((ArrayList)transactionDataList.get(arrayRowCount)).add(false);
                      // Always false for freshly pulled rows. This is the marker slot at index 19.
                      LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(19));
                      //##############################
                      arrayRowCount++;
                      transDateCount++;
                      }
                    catch(Exception error) { isSelfException = true; throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error)); }
                }
            }
          
            //##############################
            //    Sort and set array content in correct order back to ArrayList
            //##############################
            ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "", externalLogger, externalProgressMonitor);
            ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("N26", kontonummer, amount, availableAmount, 0.0, fromDateSimple, toDateSimple);
            sortetBankArrayListAndData.addAll(sortetTransactionDataList);
            return sortetBankArrayListAndData;
          }
      //##############################
      catch(Exception error)
        {
          // Flagged errors already carry a user-facing message and are rethrown with that message
          // only. Everything else, including reflective invoke failures, gets a generic prefix and
          // the full stack trace. Either way a new Exception is thrown without the original as its
          // cause.
          if (isSelfException)
              throw new Exception(error.getMessage());
          throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
        }
    }
    //####################################################################
  }
