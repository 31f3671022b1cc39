package de.lannelor.finance.websync.institute._archiv.psadirektbank;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Fetches the transactions of one account from the PSA Direktbank web portal with Selenium, parses
 * the XLS export and returns a header followed by one 20-field list per transaction.
 */
public class WebPull {

  /**
   * Step001 - Pull Data from internet
   */
  public static ArrayList getTransData(
    WebDriver seleniumWebDriver, String kontonummer, String fromDateSimple,
    String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface)
      throws Exception {

    // Each invoke below passes the Method itself as its target, which works only because these
    // logger, dialog and monitor methods are static; an instance method would fail at the first
    // log call.
    Method LogInfo          = externalLogger.getMethod("info", String.class);
    Method LogWarn          = externalLogger.getMethod("warn", String.class);
    // This result is not kept, but getMethod still throws NoSuchMethodException before any browser
    // step if the class lacks error(String).
    externalLogger.getMethod("error", String.class);
    Method LogDebug         = externalLogger.getMethod("debug", String.class);
    Method LogTrace         = externalLogger.getMethod("trace", String.class);
    Method DialogWarn       = externalDialogInterface.getMethod("warn", String.class, String.class);
    Method MonitorLog       = externalProgressMonitor.getMethod("log", String.class);
    externalProgressMonitor.getMethod("setPercentComplete", int.class);

    String mainClassName = "[WebSync:PSADirektbank] ";
    String methodName = "[getTransData] ";

    // SeleniumWebDriver-Settings
    WebDriverWait wait1  = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
    WebDriverWait wait30 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));

    // Set before every exception that already carries a user-facing message; the outer catch then
    // passes on only that message instead of wrapping it with a full stack trace.
    boolean isSelfException = false;
    try {
      try {
        // Erkenne und akzeptiere eine evtl. existierende Seite mit Meldungen
        String messagePath = "//*[@id='datenabgleich' or contains(@class,'modal-dialog')]";
        String closeButtonPath = "//*[contains(@id,'btnClose')]";
        boolean hasAbortButton = false;
        // The loop never ends through its condition. It ends when no message appears within 1 s,
        // because the TimeoutException from wait1 falls through to the catch below, or when a
        // message has no close button, which throws.
        do {
          LogInfo.invoke(LogInfo, "Pr\u00fcfen ob etwas best\u00e4tigt werden muss...");

          // Suche nach einer Meldung der Bank was bestaetigt werden muss
          wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(messagePath)));
          LogDebug.invoke(LogDebug, methodName + "Zwischenseite mit Bank-Meldung erkannt die best\u00e4tigt werden muss...");

          //Meldung auslesen und an GUI uebergeben
          String formWarnText = "";
          List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath + "//span//span"));
          for (WebElement headline : allHeadlines) {
            String headlinetext = headline.getText();
            formWarnText += StringCharUtils.formMessageText(mainClassName, headlinetext, externalLogger) + " ";
          }

          // Ausgabe der Meldung an die GUI
          LogDebug.invoke(LogDebug, methodName + "warnText: " + formWarnText);
          StringBuilder sb = new StringBuilder()
            .append("Meldung der PSA Direktbank:\n\n\n").append(formWarnText.trim())
            .append("\n\nBitte melden Sie sich am Online-Banking unter\n")
            .append("https://www.psa-direktbank.de/services_cloud/portal/")
            .append("\nan und best\u00e4tigen Sie diese Meldung(en).");
          DialogWarn.invoke(DialogWarn, sb.toString(), "institutlogo-psadirektbank.png");

          // Pruefen ob ein Abbrechen-Button vorhanden ist
          LogDebug.invoke(LogDebug, methodName + "Pr\u00fcfen ob diese Meldung aber direkt automatisch \u00fcbersprungen werden kann...");
          try {
            // Without a close button the message cannot be dismissed here, so the whole fetch
            // stops after the user has been shown the dialog.
            wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(closeButtonPath)));
          } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e) {
            hasAbortButton = false;
            isSelfException = true; // damit ist der gesamte thread aus
            throw new Exception("Meldung(en) der Bank: " + formWarnText.trim());
          }
          // Always true at this point, so the while condition alone keeps the loop running for the
          // next message.
          hasAbortButton = true;

          // Meldung ausgeben
          LogWarn.invoke(LogWarn, "Meldung(en) der Bank: " + formWarnText);
          MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);

          // Seite mit der Meldung ueber den 'Abbrechen'-Button (abort_button) verlassen
          try {
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", "//button[@id='abort_button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
          } catch (Exception error) {
            isSelfException = true; // damit ist der gesamte thread aus
            throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
          }
          try {
            WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
          } catch (Exception error) {
            isSelfException = true; // damit ist der gesamte thread aus
            throw new Exception(error.getMessage());
          }

          // Schleife wiederholen, solange weitere Meldungen erscheinen
        } while (hasAbortButton);
      } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e) {
        // Reaching this catch is the normal path when there is no bank message; nothing is thrown
        // on.
        LogInfo.invoke(LogInfo, mainClassName + "Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
      }

      // ########## Nun abrufen der Umsatze ##########
      // Pruefen und ggf. warten auf Seite mit Umsaetzen
      String transLinkPath = "(//a[contains(.,'Ums\u00e4tze')])[2]";
      // The index [2] picks the second link containing 'Umsätze' in document order; the first
      // match is skipped. The wait allows up to 30 s for the page to appear.
      try {
        wait30.until(ExpectedConditions.presenceOfElementLocated(By.xpath(transLinkPath)));
      } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e) {
        isSelfException = true; // damit ist der gesamte thread aus
        LogTrace.invoke(LogTrace, mainClassName + methodName + "xPathExpression " + transLinkPath + " ergab kein Ergebnis");
        throw new Exception("Button zur Umsatzanzeige nicht gefunden.  (Bitte den Entwickler im Forum informieren. Danke f\u00fcr Ihre Mithilfe.)");
      }

      // ###### BEGIN LINKLISTE / UMSATZANFRAGE
      // Anwaehlen
      try {
        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "translistButton", transLinkPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
      } catch (Exception error) {
        isSelfException = true; // damit ist der gesamte thread aus
        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
      }
      // The page source is read only after a fixed 2 s pause following the click.
      Thread.sleep(2000);
      String transPageSource = seleniumWebDriver.getPageSource();

      // Umsaetze-Auflistung auf Fehler pruefen
      double amount = Double.NaN;
      try {
        WebUtils.checkSeleniumResponseHasError(transPageSource, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
      } catch (Exception error) {
        isSelfException = true; // damit ist der gesamte thread aus
        throw new Exception(error.getMessage());
      }

      // Die Deckung des Kontos heranziehen!
      double availableAmount;
      try {
        // den aktuellen Saldo findet man im Element mit der Klasse 'right-sum'
        String amountText = seleniumWebDriver.findElement(By.xpath("//span[contains(@class,'right-sum')]")).getText();
        LogTrace.invoke(LogTrace, methodName + "amountText: " + amountText);
        // A parse failure throws, so past this block amount is never left at its NaN start value.
        amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
        LogDebug.invoke(LogDebug, methodName + "Amount: " + String.valueOf(amount));
        // The portal gives no separate available amount, so the balance is reported for both.
        availableAmount = amount; // diese wird nicht ermittelt - wir bekommen diese nicht. => = Saldo
      } catch (Exception error) {
        isSelfException = true; // damit ist der gesamte thread aus
        throw new Exception("Auslesen des 'Konto-Saldo' fehlgeschlagen: " + error.getMessage());
      }

      // ###### BEGIN DATUMFILTER-EINGABE
      try {
        String fromInputPath = "//input[@id='contentForm:inbox-datetimepicker-start']";
        String toInputPath = "//input[@id='contentForm:inbox-datetimepicker-end']";
        String filterButtonPath = "//a[contains(.,'Anzeigen')]";

        // The helper returns the driver, and later steps use the returned instance.
        seleniumWebDriver = SeleniumUtils.fillDateRangeSearchFields(
          seleniumWebDriver, methodName, "PSA Direktbank", "institutlogo-psadirektbank.png", fromDateSimple, toDateSimple, fromInputPath,
          toInputPath, filterButtonPath, false, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger, externalProgressMonitor, externalDialogInterface);
      } catch (Exception error) {
        isSelfException = true; // damit ist der gesamte thread aus
        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
      }

      String searchPageSource = seleniumWebDriver.getPageSource();

      // Auswahl-Seite auf Fehler pruefen
      try {
        WebUtils.checkSeleniumResponseHasError(searchPageSource, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
      } catch (Exception error) {
        isSelfException = true; // damit ist der gesamte thread aus
        throw new Exception(error.getMessage());
      }

      // #################################
      // Ergebnis - Seite mit den Umsaetzen (und Downloadbutton)
      String transData = "Automatisch generierter Kontoauszug f\u00fcr ein Konto der PSA Direktbank\n\n\n" + //
        "Datum des Auszugs:;" + new Date() + "\n" + //
        "Kontonummer:;" + kontonummer + "\n" + "Kontostand:;" + amount + "\n";

      // The header text above is kept only when there are no new transactions. With a download, it
      // is replaced entirely by the sheet text, and its lines are dropped later by the date check.
      boolean haveNewTrans = false;
      // findElement throws instead of returning null, so the null test always passes when reached.
      // A missing notice is detected only through the catch, and any exception here counts as new
      // transactions being present.
      try {
        // Hinweis der Bank, dass im Zeitraum keine Umsaetze vorhanden sind
        if (seleniumWebDriver.findElement(By.xpath("//section[contains(.,'Zeitraum sind keine Ums\u00e4tze vorhanden')]")) != null) {
          transData += "\nDatum;Beschreibung;Betrag EUR\n" + "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
        }
      } catch (Exception waiterror) {
        haveNewTrans = true;
        LogDebug.invoke(LogDebug, mainClassName + "xpath //section[contains(.,'Zeitraum sind keine Ums\u00e4tze vorhanden')] NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
      } //--> Flow shall continue ...

      File downloadedFile = null;
      String doctext = "";
      String doctype = "???"; /*txt or xls or xlsx or pdf (generalerror)*/
      // When true, the browser download is skipped and a fixed local file is parsed instead. That
      // file is never deleted.
      boolean localTest = false;
      if (localTest) {
        haveNewTrans = true; // bitte hier die gewünschte lokale Datei eintragen...
        String docFixTempFilePath = "C:\\Users\\jdoe\\Desktop\\Kontoauszug.xlsx";
        downloadedFile = new File(docFixTempFilePath);
      }

      // #######
      // Bei neuen Umsaetzen: Nun den Download des Kontoauszugs starten
      if (haveNewTrans) {
        // This flag is the condition of the surrounding do-while and must be reset on every pass.
        boolean downloadedFileIsFalse = false; //dont remove this line!! is used in the do while loop below ...
        // This counts attempts from 1 and adds one per wrong file type. Three wrong files in a row
        // reach 4 and abort, so there are at most three attempts.
        int downloadCount = 1;
        do {
          // Hole und lade den Umsatz als EXCEL
          if (!localTest) {
            // GetExcel Button anwaehlen
            String downloadButtonPath = "//a[contains(@data-wt,'excel-download')]";
            WebElement downloadButton = seleniumWebDriver.findElement(By.xpath(downloadButtonPath));
            // Scrollen bis der Button im View ist
            JavascriptExecutor jse = (JavascriptExecutor) seleniumWebDriver;
            jse.executeScript("arguments[0].scrollIntoView(true);", downloadButton);
            try {
              // und Anklicken
              SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadButton", downloadButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
            } catch (Exception error) {
              isSelfException = true; // damit ist der gesamte thread aus
              throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }

            LogDebug.invoke(LogDebug, mainClassName + methodName + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
            // The 30 one-second retries apply per pass. The outer loop repeats every 0.5 s while
            // the newest file still has Chromium's partial-download suffix .crdownload, at most 60
            // times.
            int downloadRounds = 0;
            do {
              Thread.sleep(500); // wait 0,5s to finish the download process ...
              int waiter = 0;
              do {
                downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
                if (downloadedFile == null) {
                  Thread.sleep(1000); // <-- IMPORTANT
                  waiter++;
                }
              } while ((downloadedFile == null) && (waiter < 30));
              if ((downloadedFile == null) || (!downloadedFile.exists())) {
                isSelfException = true; // damit ist der gesamte thread aus
                throw new Exception("Download eines Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Au\u00dfnahmen f\u00fcr die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
              }
            } while (downloadedFile.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60);
            if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte sp\u00e4ter erneut versuchen."); }
          }

          LogDebug.invoke(LogDebug, mainClassName + methodName + "downloaded file: " + downloadedFile.getAbsolutePath());

          // ###########
          // Wird ein falsches Dokument geliefert (z.B. .asp statt .xls),
          // wird der Download erneut versucht ...
          doctype = downloadedFile.getAbsolutePath().substring(downloadedFile.getAbsolutePath().lastIndexOf(".") + 1).toUpperCase();
          // doctype is the text after the last dot, upper-cased. For example,
          // ".../Kontoauszug.xls" gives "XLS". Only these text-like types trigger another
          // download. Any other type, including xlsx or pdf, goes on to HSSF parsing, which reads
          // only the binary .xls format, and a parse failure there ends in the outer catch with a
          // full stack trace.
          if ((doctype.toLowerCase().equals("txt")) ||
              (doctype.toLowerCase().equals("htm")) ||
              (doctype.toLowerCase().equals("html")) ||
              (doctype.toLowerCase().equals("asp")) ||
              (doctype.toLowerCase().equals("js"))) {

            LogWarn.invoke(LogDebug, mainClassName + methodName + "wrong downloaded file: " + downloadedFile.getAbsolutePath() + " / Falscher Dateityp, versuche es nochmals ...");
            if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
            downloadCount++;
            downloadedFileIsFalse = true; //-> DO LOOP NOCHMAL FÜR DIE DOWNLOAD DATEI
          } else {
            downloadedFileIsFalse = false;
          }

          // Es darf ein Fehler sein, aber nicht unendlich ...
          if (downloadCount >= 4) {
            isSelfException = true; // damit ist der gesamte thread aus
            throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert: Typ: " + doctype);
          }
        } while (downloadedFileIsFalse);

        // Both the stream and the workbook are closed at the end of the read block below.
        FileInputStream fis = new FileInputStream(downloadedFile);
        HSSFWorkbook workbook;
        workbook = new HSSFWorkbook(fis);

        LogDebug.invoke(LogDebug, mainClassName + methodName + "[workbook "+doctype+"-FILE]: " + workbook);
        LogDebug.invoke(LogDebug, mainClassName + methodName + "Erzeuge einen Kontoauszug aus dem " + doctype + "-Dokument ...");

        // ###########
        // USE APACHE POI LIBRARY NOW FOR READING THE XLS FILE
        // Jede Zeile der ersten Tabelle wird zu einer semikolongetrennten Textzeile
        try {
          // Only the first sheet is read. Each row becomes its cell texts, each followed by ';',
          // with '\n' after the row. A row of five cells gives "a;b;c;d;e;\n". Columns 0 to 4 are
          // used below as date, value date, booking text, purpose and amount.
          HSSFSheet sheet = workbook.getSheetAt(0);
          Iterator<Row> rowIt = sheet.iterator();

          while (rowIt.hasNext()) {
            Row row = rowIt.next();
            for (int c = 0; c < row.getLastCellNum(); c++) {
              Cell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
              // Cells are read by column index, so an undefined cell in the middle of a row
              // still leaves its empty field and later values keep their columns.
              doctext += StringCharUtils.shrinkString(cell.toString()) + ";";
            }
            doctext += "\n";
          }
          workbook.close();
          fis.close();
        } catch (Exception error) {
          isSelfException = true; // damit ist der gesamte thread aus
          throw new Exception("Beim Lesen der hat es Fehler gegeben (siehe Log)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
        }

        LogTrace.invoke(LogTrace, mainClassName + methodName + "getDataExport: soeben abgeholte und ausgelesene " + doctype + "-Rechnung (text): \n" + doctext);
        if (!localTest) {
          LogDebug.invoke(LogDebug, mainClassName + methodName + "deleting downloaded transactions-file ...");
          // Deleted only after parsing succeeded. Any earlier exception leaves the file in the
          // downloads directory.
          FileSysUtils.forceDeleteTarget(downloadedFile);
        }

        LogTrace.invoke(LogTrace, mainClassName + methodName + "fileResponse: \n\n====================== BEGIN DATA ======================\n" + doctext + "\n======================= END DATA =======================\n");
        transData = doctext;
      }
      // Ende Umsatzauslesen

      LogTrace.invoke(LogTrace, mainClassName + methodName + "transData: \n\n====================== BEGIN DATA ======================\n" + transData + "\n======================= END DATA =======================\n");

      String[] dataResponse = new String[2];
      dataResponse[0] = transData;
      dataResponse[1] = String.valueOf(amount);

      // Auszug in eine Matrix (Zeilen x Spalten) umwandeln
      String[][] transDataArray = StringCharUtils.data2matrixArray(transData.replace("\"", ""), '"', ';', externalLogger);
      ArrayList transactionDataList = new ArrayList();
      int arrayRowCount = 0;
      // Only rows whose first column looks like a date survive. The header lines, the
      // no-transactions text and the sheet's column titles are all dropped here.
      for (int i = 0; i < transDataArray.length; i++) {
        // 1) Zeilentest ob die Zeile nicht bereits leer ist, dann wird nicht mal weiter geprüft!
        if ((transDataArray[i] == null) ||
          (StringCharUtils.isNullOrEmptyOrNothing(transDataArray[i][0]))) {
          continue;
        }

        // 2) Nur Zeilen mit einem gueltigen Datum (Tag.Monat.Jahr) in der ersten Spalte sind Umsatzzeilen
        LogTrace.invoke(LogTrace, mainClassName + methodName + "transDataArray: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile gepr\u00fcft ...");
        try {
          // The first three dot-separated parts must parse as numbers. "1.2.3" passes, "Datum"
          // fails with NumberFormatException, and "12.5" has only two parts, so reading part [2]
          // throws ArrayIndexOutOfBoundsException and the row is skipped.
          String[] CheckColumn = transDataArray[i][0].split("\\.");
          float testnumber = Float.parseFloat(CheckColumn[0]);
          testnumber = Float.parseFloat(CheckColumn[1]);
          testnumber = Float.parseFloat(CheckColumn[2]);
          LogTrace.invoke(LogTrace, mainClassName + "transDataArray: OK - diese hat die Kriterien f\u00fcr eine Umsatzzeile und wird nun ausgelesen ...");

        } catch (NumberFormatException e) {
          // keine Umsatzzeile
          continue;
        } catch (ArrayIndexOutOfBoundsException e) {
          // zu wenige Datumsbestandteile - keine Umsatzzeile
          LogTrace.invoke(LogTrace, mainClassName + methodName + e.toString());
          continue;
        }

        // Each accepted row gets exactly 20 entries in the order listed, and the trace lines read
        // them back by position, so adding or omitting one shifts every later field. A bad value
        // date or a missing amount column in a date-like row aborts the whole fetch rather than
        // skipping the row.
        try {
          // erstelle je Datensatz ein neues ArrayList innerhalb der TransactionDataList
          //   0 = Datum
          //   1 = Valuta
          //   2 = Betrag
          //   3 = Saldo
          //   4 = Waehrung
          //   5 = Umsatzart
          //   6 = Verwendungszweck
          //   7 = IBAN
          //   8 = BIC
          //   9 = Gegenkonto-Name
          //  10 = Gegenkonto-Nummer
          //  11 = Gegenkonto-BLZ
          //  12 = Kommentar
          //  13 = Primanotakennzeichen
          //  14 = Kundenreferenz
          //  15 = EndToEnd-Referenz
          //  16 = Mandatsreferenz
          //  17 = Transaktions-ID
          //  18 = Zeilennummer (aus Auszug)
          //  19 = Flag fuer manuelle markierung vorhandener transaktionen
          transactionDataList.add(new ArrayList());

          // DATUM - Splitte das Datum in seine einzelnen Parts auf und setze diese zusammen ...
          String[] arraydatum = transDataArray[i][0].split("\\.");
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10)));
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));

          // Valuta
          String[] arrayvaluta = transDataArray[i][1].split("\\.");
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10) - 1, Integer.parseInt(arrayvaluta[0], 10)));
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));

          // Betrag in eine korrekte Form bringen und an die Arraylist anhaengen
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.parseDouble(StringCharUtils.parseAndFormatAmount(transDataArray[i][4], externalLogger)));
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));

          // Saldo ist nicht im Export enthalten (0)
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));

          // Waehrung anhaengen
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR")); //<- hier kommt die Währung
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (W\u00e4hrung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));

          // Buchungstext (und somit Umsatzart)
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(transDataArray[i][2]);
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));

          // Verwendungszweck (mit shrink)
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(transDataArray[i][3]));
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));

          // IBAN[7] ist nicht im Export
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));

          // BIC[8] ist nicht im Export
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));

          // Gegenkonto Name[9]
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));

          // Gegenkonto Nummer[10]
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));

          // Gegenkonto Blz[11]
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));

          // Kommentar[12]
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + StringCharUtils.shrinkString(((ArrayList) transactionDataList.get(arrayRowCount)).get(12).toString()));

          // Primanota[13]
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));

          // Kundenreferenz[14]
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));

          // EndToEndReferenz[15]
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));

          // Mandatsreferenz[16]
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));

          // Transaktions-ID[17]
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));

          // Zeile (im Auszug)[18] (diese hilft später um die richtige Reihenfolge zu erkennen, sollten Transaktionen am selben Tag mal identisch sein) ...
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i + 1));
          // The value stored just above is i + 1, the 1-based position in the matrix counting
          // skipped rows as well. For example, matrix row index 5 stores 6.
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));

          // Flag ob ein integrierter, manueller Kontoabgleich durchgefuehrt wurde[19]
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(false);
          LogTrace.invoke(LogTrace, mainClassName + methodName + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));

          // naechste Zeile der TransactionDataList
          arrayRowCount++;
        } catch (Exception error) {
          isSelfException = true; // damit ist der gesamte thread aus
          throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
        }
      }

      ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "", externalLogger, externalProgressMonitor);

      // The header list comes first and the sorted transactions are appended after it. amount is
      // passed as both the balance and the available amount.
      ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("PSADirektbank", kontonummer, amount, availableAmount, 0.0, fromDateSimple, toDateSimple);
      sortetBankArrayListAndData.addAll(sortetTransactionDataList);
      return sortetBankArrayListAndData;

    } catch (Exception error) {
      // Self-raised exceptions keep only their message. Anything else, such as a driver or
      // reflection failure, is wrapped with its full stack trace.
      if (isSelfException) {
        throw new Exception(error.getMessage());
      } else {
        throw new Exception("Exception beim Abrufen der Kontoums\u00e4tze: " + ExceptionUtils.getStackTrace(error));
      }
    }
  }
}
