/*
 * Reads the balance and the transactions of one onvista bank account from the page the given
 * Selenium WebDriver is showing, and returns them as a header list followed by one list per
 * transaction. getTransData first closes any bank modal that offers a close button, then reads the
 * balance, opens the transaction overview through the account menu and walks every month in its
 * selector. Table rows from all months are collected into a semicolon-separated statement text.
 * That text is split back into a matrix, and each row whose first column is a dd.mm.yyyy date
 * becomes a 20-field list; these lists are sorted and appended after a header built by
 * StatementWorker. Logging, progress output and user dialogs go through static methods looked up
 * by reflection on the three classes passed in.
 */
package de.lannelor.finance.websync.institute.onvistabank;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds only the static getTransData and keeps no fields, so each call works solely from its
 * arguments and the driver's current page.
 */
public class WebPull 
{
    // ############################# Kontoauszüge und den Saldo von der Bank holen
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String unterkonto, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception 
    {
        // Each hook is looked up by name and parameter types on the caller's classes. These
        // lookups sit outside the main try, so a missing method escapes as a plain
        // NoSuchMethodException instead of the wrapped message built in the final catch.
        Method LogInfo    = externalLogger.getMethod("info", String.class);
        Method LogWarn    = externalLogger.getMethod("warn", String.class);
        Method LogDebug   = externalLogger.getMethod("debug", String.class);
        Method LogTrace   = externalLogger.getMethod("trace", String.class);
        Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
        Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
        
        // Prefix added to debug and trace lines to show which method wrote them.
        String getLogMethod = "[getTransData] ";
        // Set just before each deliberate throw whose message is already meant for the user; the
        // outer catch reads it to decide between passing that message on and wrapping the error
        // with a stack trace.
        boolean isSelfException = false;
        
        // Timeout von bis zu 1 Sekunde in der sich der Browser auf das Auffinden aller Elemente vorbereiten kann
        WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
        
        // Every failure inside ends in the catch at the bottom, which turns it into a plain
        // Exception with a German message.
        try /* ########### MAIN-TRY-CATCH ################################*/
        {
            // A TimeoutException or NoSuchElementException escaping this block means no further
            // modal was found and counts as normal; the plain Exceptions thrown inside pass
            // through to the main catch.
            try /* ########### MESSAGE/DIALOG-DETECTION-TRY-CATCH ################################*/
            {
                // The loop condition is true whenever the end of the body is reached, so the loop
                // only ends through an exception, normally the one-second timeout of the next
                // presence check once no modal remains.
                boolean abortButtonVisibleAfterTry;
                /* -- ERKENNEN UND AKTION FUER SEITEN-MELDUNGEN/-DIALOGE -- */
                String modalDialogOuterPath = "//div[contains(@class,'modal-dialog-centered')]";
                // Title and close-button paths are nested under the outer modal, so titles and
                // buttons elsewhere on the page are not matched.
                String modalDialogTextPath  = modalDialogOuterPath + "//*[@class='modal-title']";
                String modalDialogButtonPath = modalDialogOuterPath + "//button[contains(@class,'close')]";
                do
                {
                    abortButtonVisibleAfterTry = false;
                    // invoke gets the Method object itself as target; Java ignores the target for
                    // static methods, so the hooks must be static on the passed classes.
                    LogInfo.invoke(LogInfo, "[WebSync:onvista] Prüfen ob etwas bestätigt werden muss...");
                    // Throws TimeoutException after one second when no centered modal exists,
                    // which jumps to the catch below and skips all dialog handling.
                    wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(modalDialogOuterPath)));
                    LogDebug.invoke(LogDebug, "[WebSync:onvista] " + getLogMethod + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
                    
                    String formWarnText = "";
                    // An empty list leaves formWarnText empty, and the dialog and log messages
                    // below then carry blank text.
                    List<WebElement> modalDialogText = seleniumWebDriver.findElements(By.xpath(modalDialogTextPath));
                    for (WebElement headline : modalDialogText)
                    {
                        String headlinetext = headline.getText();
                        // Each title goes through formMessageText and gets a trailing space;
                        // trim() removes the last one before the text is shown or thrown.
                        formWarnText = formWarnText + StringCharUtils.formMessageText("[WebSync:onvista] ", headlinetext, externalLogger) + " ";
                    }
                    
                    LogDebug.invoke(LogDebug, "[WebSync:onvista] " + getLogMethod + "warnText: " + formWarnText);
                    // spezialfall bei meldung "Freigabeverfahren verwalten ..."
                    if(!formWarnText.contains("Freigabeverfahren verwalten")) /*Standard*/
                    {
                        // Shows the bank's text to the user with the login address and an image
                        // name; a modal whose text contains 'Freigabeverfahren verwalten' skips
                        // this dialog but still goes through the close-button check below.
                        DialogWarn.invoke(DialogWarn, "Meldung der onvista bank:\n\n\n" + formWarnText.trim() + "\n\nBitte melden Sie sich am Online-Banking unter\n" + "https://webtrading.onvista-bank.de/login" + "\nan und bestätigen Sie diese Meldung(en).", "institutlogo-onvistabank.png");
                    }
                    LogDebug.invoke(LogDebug, "[WebSync:onvista] " + getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
                    try
                    {
                        // Prüfen ob ein Schließen-Button vorhanden ist, dann darf die Meldung temporär ignoriert werden
                        wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(modalDialogButtonPath)));
                    } catch (TimeoutException | NoSuchElementException exitbutton) // Falls kein Schließen-Button vorhanden ist, muss auf die Meldungen reagiert werden
                    {
                        // Without a close button the modal has to be answered in the web interface
                        // itself, so reading stops here with the joined modal text as message.
                        isSelfException = true;
                        throw new Exception("Im Onlinebanking muss auf folgende Meldung reagiert werden: " + formWarnText.trim());
                    }
                    // Falls ein Schließen-Button vorhanden ist, wird auf diesen geklickt um fortzufahren
                    abortButtonVisibleAfterTry = true;
                    // Reaching this point means the modal can be closed, so its text goes to the
                    // log and progress monitor as a warning instead of stopping the run.
                    LogWarn.invoke(LogWarn, "[WebSync:onvista] Meldung(en) der Bank: " + formWarnText);
                    MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);
                    try {
                        // Clicks the close button with the shared loader settings from WebUtils;
                        // any click failure is reported with its full stack trace.
                        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", modalDialogButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                    }
                    try {
                        // After closing, the page source is checked for bank error pages before
                        // the next modal is looked for; only the message of such an error is kept.
                        WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception(error.getMessage());
                    }
                }
                while(abortButtonVisibleAfterTry);
                /* -- ENDE: ERKENNEN UND AKTION FUER SEITEN-MELDUNGEN/-DIALOGE -- */                
            } 
            catch (TimeoutException | NoSuchElementException exception)
            {
                // Reached on the first pass when no modal appeared, and also after every closable
                // modal has been dismissed, because the loop always ends with this timeout.
                LogInfo.invoke(LogInfo, "[WebSync:onvista] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
            }
            
            /*###############################    Kontostand auslesen ###############################*/
            double amount = Double.NaN;
            double availableAmount = Double.NaN;
            // Element lookup, amount formatting and number conversion failures all land in the
            // same catch, so a missing balance element stops the whole run.
            try
            {
                // Kontostand ermitteln
                String amountPath = "//div[contains(@class,'overview d-flex')]//following::div[contains(.,'€')]";
                // Takes the first div containing a euro sign that follows the overview block in
                // document order, and trims its text before parsing.
                String amountText = seleniumWebDriver.findElement(By.xpath(amountPath)).getText().trim();
                LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "amountText: " + amountText);
                
                // parseAndFormatAmount must return a string that Double.parseDouble accepts;
                // anything else throws NumberFormatException and ends reading with the message
                // below.
                amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText,externalLogger)); //Guthaben
                
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Auslesen des 'Kontostand' fehlgeschlagen: " + error.getMessage());
            }
            // No separate available amount is read, so both values passed to the header are equal;
            // a failed parse has already thrown, so neither is NaN here.
            availableAmount = amount; // der aktuelle Kontostand wird als verfügbarer Betrag verwendet
            
            LogDebug.invoke(LogDebug, "[WebSync:onvista] " + getLogMethod + "Amount: " + amount);
            LogDebug.invoke(LogDebug, "[WebSync:onvista] " + getLogMethod + "availableAmount: " + availableAmount);
            /*###############################   ENDE Kontostand auslesen ###############################*/
            
            /*###############################    Transaktionsumsätze auslesen ###############################*/
            /* -- Kontoauszugsseite aufrufen -- */
            LogInfo.invoke(LogInfo, "[WebSync:onvista] " + getLogMethod + "Transaktionsübersicht-Seite aufrufen ...");
            try
            {
                // The account menu must be opened first: the next XPath only matches inside a
                // menu-item element carrying the menu-open class.
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "accountMenu", "//div[contains(@class,'menu-item')]/div[contains(.,'Konto')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
            } catch (Exception error){
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            try
            {
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "transactionsLink", "//div[contains(@class,'menu-open')]/div[contains(.,'Transaktionsübersicht')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
            } catch (Exception error){
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }
            
            /* ########### TRY-CATCH KONTOUMSÄTZE AUS SEITE AUSLESEN ################################*/
            String xPath;            
            boolean haveNewTrans;
            String BankResumeText = "";
            
            // Page source is taken once after navigation and used only for the error check below.
            String dataPageResponse = seleniumWebDriver.getPageSource();
            /* ########### TRY-CATCH FEHLERHANDLING DER SEITEN-ANTWORT ################################*/
            try
            {
                // xPath and haveNewTrans are assigned inside this try; because the catch always
                // throws, the compiler still treats them as definitely assigned afterwards.
                WebUtils.checkSeleniumResponseHasError(dataPageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
                haveNewTrans = false;
                xPath = "//div[contains(.,'noch keine getätigten Transaktionen')]";
                
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehler auf der Login-Seite: " + ExceptionUtils.getStackTrace(error));
            }
            /* ########### ENDE TRY-CATCH FEHLERHANDLING DER SEITEN-ANTWORT ################################*/
            /* ########### TRY-CATCH ÜBERPRÜFEN OB ÜBERHAUPT TRANSAKTIONEN VORHANDEN SIND ################################*/
            try
            {
                // Finding the 'no transactions yet' text within one second skips the month loop;
                // any exception, including the timeout when the text is absent, counts as
                // transactions being present.
                wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(xPath)));
                seleniumWebDriver.findElement(By.xpath(xPath));
                LogDebug.invoke(LogDebug, "[WebSync:onvista] keine aktuelle Transaktionen vorhanden: " + xPath);
                haveNewTrans = false;
                
            } catch (Exception error) {
                LogDebug.invoke(LogDebug, "[WebSync:onvista] xpath " + xPath + "NICHT gefunden; Es sollten (aktuelle) Transaktionen vorhanden sein...");
                haveNewTrans = true;
            }
            /* ########### ENDE TRY-CATCH ÜBERPRÜFEN OB ÜBERHAUPT TRANSAKTIONEN VORHANDEN SIND ################################*/
            
            String monthSelectorPath = "//div[contains(@class,'transactions')]//select";
            String transDetailsPath = "//div[contains(@class,'transactions')]//tbody/tr";
            String transData;
            // The header lines below use ':;' so each label and its value become separate columns
            // when the text is split at semicolons later; none of their first columns is a
            // dd.mm.yyyy date, so the parsing loop skips them.
            String browserInfo = "Automatisch generierter Kontoauszug für ein Konto der onvista bank\n\n\n";
            String dateHead = "Datum des Auszugs:;";
            // Date.toString() gives the default English pattern with weekday, month name and time
            // zone; the value only appears in the statement text.
            String currentDate = String.valueOf(new Date()) + "\n";
            String accHead = "Kontonummer:;";
            String currentAcc = kontonummer + "\n";
            String balHead = "Kontostand:;";
            // String.valueOf(double) writes the parsed balance with a dot as decimal separator,
            // for example 1234.5.
            String currentBal = String.valueOf(amount) + "\n";
            
            // Durch alle selektierbaren Monate laufen und dort enthaltene Umsätze auslesen
            try
            {
                // Exceptions other than TimeoutException thrown here, such as a missing month
                // selector, are not caught below and reach the main catch with isSelfException
                // still false.
                if(haveNewTrans)
                {
                    // Ausgabezeile: Datum; Umsatzart; Verwendungszweck; Betrag
                    String betragPath = ".//td[2]";
                    String purpPath = ".//td[3]";
                    String bookingDatePath = ".//td[1]";
                    String artPath = ".//td[3]"; //dirty
                    
                    String betragPathText;
                    String purpPathText;
                    String bookingDatePathText;
                    String artPathText;
                    
                    // Options are read once up front; each is then selected in turn by its visible
                    // text.
                    Select mountSelector = new Select(seleniumWebDriver.findElement(By.xpath(monthSelectorPath)));
                    List<WebElement> mountList = mountSelector.getOptions();
                    for(WebElement month : mountList)
                    {
                        LogDebug.invoke(LogDebug, "[WebSync:onvista] " + getLogMethod + "current Option to select: " + month.getAccessibleName() + " | "+month.getText());
                        LogDebug.invoke(LogDebug, "[WebSync:onvista] " + getLogMethod + "current Option is selected?: " + month.isSelected());
                        // The month already shown is read without reselecting; for any other, the
                        // code waits for JavaScript and jQuery activity to finish before rows are
                        // looked up.
                        if(!month.isSelected())
                        {
                            mountSelector.selectByVisibleText(month.getText());
                            SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                            LogDebug.invoke(LogDebug, "[WebSync:onvista] " + getLogMethod + "current Option after select is selected?: " + month.isSelected());
                        }
                        // If a month shows no table rows within one second, that month is skipped
                        // and the next month is read.
                        try
                        {
                            // The first matching row returned by the wait is only logged; all rows
                            // are fetched again below.
                            LogDebug.invoke(LogDebug, "[WebSync:onvista] " + getLogMethod + "Gefundene Monats-Umsätze: " + wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(transDetailsPath))));
                        } catch (TimeoutException noRows)
                        {
                            LogDebug.invoke(LogDebug, "[WebSync:onvista] " + getLogMethod + "Keine Monats-Umsätze gefunden: " + month.getText());
                            continue;
                        }
                        // All rows of the currently selected month; rows from every month are
                        // appended to the same BankResumeText.
                        List<WebElement> transactions = seleniumWebDriver.findElements(By.xpath(transDetailsPath));
                        
                        LogInfo.invoke(LogInfo, "[WebSync:onvista] " + getLogMethod + "Anzahl der gefundenen Transaktionen auf der Monats-Seite: " + String.valueOf(transactions.size()));
                        for(WebElement transaction : transactions)
                        {
                            // reset all trans-data
                            purpPathText = "";
                            betragPathText = "";
                            bookingDatePathText = "";
                            artPathText = "";
                            
                            // Each cell lookup uses findElement, which throws
                            // NoSuchElementException when a row lacks that cell; the
                            // TimeoutException handler below does not catch it, so the run ends
                            // through the main catch.
                            artPathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(artPath)).getText());
                            LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "artPathText: " + artPathText);
                            bookingDatePathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(bookingDatePath)).getText());
                            LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "bookingDatePathText: " + bookingDatePathText);
                            purpPathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(purpPath)).getText());
                            LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "purpPathText: " + purpPathText);
                            betragPathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(betragPath)).getText());
                            LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "betragPathText: " + betragPathText);
                            // Every row becomes one line 'date;type;purpose;amount;' whose first
                            // column is the booking date text the parsing loop later tests.
                            BankResumeText = BankResumeText + bookingDatePathText + ";" + artPathText + ";" + purpPathText + ";" + betragPathText + ";\n";
                        }
                        
                    }
                    // Header lines come first and the collected row lines last, so the row numbers
                    // stored later count the header lines too.
                    transData = browserInfo + dateHead + currentDate + accHead + currentAcc + balHead + currentBal + BankResumeText;
                } 
                else // wenn keine neuen Transaktionen vorhanden sind ...
                {
                    // This text has no date in its first column, so the parsing loop yields no
                    // transactions and the returned list holds only the header.
                    BankResumeText = BankResumeText + "\n\n" + "Keine neuen Transaktionen vorhanden";
                    transData = browserInfo + dateHead + currentDate + accHead + currentAcc + balHead + currentBal + BankResumeText;
                }
            } 
            catch (TimeoutException notFounderr) 
            {
                isSelfException = true;
                throw new Exception("Transaktionen aus Seite auslesen fehlerhaft: " + ExceptionUtils.getStackTrace(notFounderr));
            }
            
            // Logs the whole statement text at trace level, framed by begin and end markers.
            LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transDatas (Statement): \n"
		    		+ "\n====================== BEGIN STATEMENT DATA ======================\n"
		    		+ transData
		    		+ "\n\n\n\n"
		    		+ "======================= END STATEMENT DATA =======================\n");
            
            String [] dataResponse = new String[2];
            dataResponse[0] = transData;
            dataResponse[1] = Double.toString(amount);
            
            // ############### Konvertiere die Kontoauszug-Daten in eine Liste mit folgendem Format ######################################
            // 0 Buchungstag, 1 Valuta, 2 Betrag, 3 Saldo, 4 Währung, 5 Umsatzart, 6 Verwendungszweck, 7 IBAN, 8 BIC, 9 Gegenkonto-Name, 10 Gegenkonto-Nummer, 11 Gegenkonto-BLZ, 12 Kommentar, 13 Primanotakennzeichen, 14 Kundenreferenz, 15 EndToEnd-Referenz, 16 Mandatsreferenz, 17 Transaktions-ID, 18 Zeile der Transaktion im Auszug, 19 vorhanden?-Marker
            // ============================================================================================
            String[][] MatrixArrayData = StringCharUtils.data2matrixArray(dataResponse[0].replace("\"", ""), '\"', ';', externalLogger);
            
            // One inner list per accepted transaction row, filled in the fixed order of the 20
            // fields listed above.
            ArrayList<ArrayList> transactionDataList = new ArrayList<ArrayList>();
            // Index of the row being filled; it advances only for accepted rows, so it differs
            // from i whenever header or blank rows are skipped.
            int arrayRowCount=0;
            // The matrix comes from the statement text with all double quotes removed first, so
            // the quote character handed to data2matrixArray never occurs and every semicolon
            // separates columns.
            for(int i=0; i<MatrixArrayData.length;i++)
            {
                // Zeilen mit leerer erster Spalte werden ignoriert
                if(MatrixArrayData[i]!=null && !StringCharUtils.isNullOrEmptyOrNothing(MatrixArrayData[i][0]))
                {
                    LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
                    
                    try // Nur Zeilen mit einem Datum (TT.MM.JJJJ) in der ersten Spalte sind Umsatzzeilen
                    {
                        // 1. Bsp.: 11.04.2016
                        String[] checkColumn = MatrixArrayData[i][0].split("\\."); // Split bei "." wegen Datum
                        // Float.parseFloat serves only as a number check on each dot-separated
                        // part: '11.04.2016' gives three numeric parts and passes, 'Kontostand:'
                        // gives one part and fails with NumberFormatException, and '1.5' gives two
                        // parts and fails with ArrayIndexOutOfBoundsException at the year.
                        float testNumber = Float.parseFloat(checkColumn[0]); // Tag
                        testNumber = Float.parseFloat(checkColumn[1]); // Monat
                        testNumber = Float.parseFloat(checkColumn[2]); // Jahr
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
                                                       
                    } catch (NumberFormatException nfe) {
                        // Non-date first columns are skipped without logging, which covers the
                        // header lines of the statement.
                        continue;
                    } catch (ArrayIndexOutOfBoundsException iboobe) {
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] "  + getLogMethod + iboobe.toString());
                        continue;
                    }
                    try
                    {
                        // The new inner list's index equals arrayRowCount, since lists are added
                        // only here and arrayRowCount is incremented once each list is complete.
                        transactionDataList.add(new ArrayList());
                        String[] arraydatum = MatrixArrayData[i][0].trim().split("\\.");
                        // Buchungsdatum
                        transactionDataList.get(arrayRowCount).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10),Integer.parseInt(arraydatum[1], 10)-1, Integer.parseInt(arraydatum[0], 10)));
                        // Day, month and year are parsed in base 10 and the month is passed minus
                        // one, so '11.04.2016' becomes getDate(2016, 3, 11).
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + transactionDataList.get(arrayRowCount).get(0));
                        // Valuta
                        String[] arrayvaluta = MatrixArrayData[i][0].trim().split("\\.");
                        // Valuta is built from the same first column as the booking date, since
                        // only one date column is read from the page.
                        transactionDataList.get(arrayRowCount).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10),Integer.parseInt(arrayvaluta[1], 10)-1, Integer.parseInt(arrayvaluta[0], 10)));
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + transactionDataList.get(arrayRowCount).get(1));
                        // Betrag
                        double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(MatrixArrayData[i][3],externalLogger));
                        // The fourth column holds the amount cell text; it goes through the same
                        // parseAndFormatAmount conversion as the balance before being stored as a
                        // double.
                        transactionDataList.get(arrayRowCount).add(betrag);
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + transactionDataList.get(arrayRowCount).get(2));
                        // default saldo leer im array
                        transactionDataList.get(arrayRowCount).add(Double.parseDouble("0"));
                        // No running balance is read per row, so the saldo field is stored as 0.0.
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + transactionDataList.get(arrayRowCount).get(3));
                        // Währung
                        transactionDataList.get(arrayRowCount).add(new String("EUR")); // immer EUR
                        // Currency is fixed to EUR for every row and is not read from the page.
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + transactionDataList.get(arrayRowCount).get(4));
                        // Umsatzart
                        transactionDataList.get(arrayRowCount).add(StringCharUtils.shrinkString(MatrixArrayData[i][1]));
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + transactionDataList.get(arrayRowCount).get(5));
                        // Verwendungszweck (ohne HTML-Tags)
                        String purp = MatrixArrayData[i][2];
                        // Tags are removed with a non-greedy pattern, so 'a<b>x</b>' keeps 'ax';
                        // when isNullOrEmptyOrNothing reports the purpose as empty, an empty
                        // string is stored so the field stays at position 6.
                        if(!StringCharUtils.isNullOrEmptyOrNothing(purp))
                        {
                            transactionDataList.get(arrayRowCount).add(StringCharUtils.shrinkString(purp.replaceAll("\\<.*?\\>", "")));
                        } else
                        {
                            transactionDataList.get(arrayRowCount).add(new String()); // Wenn verwendungszweck leer ist dann leer bitte angeben...
                        }
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + transactionDataList.get(arrayRowCount).get(6));
                        // IBAN
                        transactionDataList.get(arrayRowCount).add(new String());
                        // Fields 7 to 17 are not read from the page, so each is stored as an empty
                        // string to keep all 20 positions present.
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + transactionDataList.get(arrayRowCount).get(7));
                        // BIC
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + transactionDataList.get(arrayRowCount).get(8));
                        // Gegenkonto-Name
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + transactionDataList.get(arrayRowCount).get(9));
                        // Gegenkonto-Nummer
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + transactionDataList.get(arrayRowCount).get(10));
                        // Gegenkonto-BLZ
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + transactionDataList.get(arrayRowCount).get(11));
                        // Kommentar
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + transactionDataList.get(arrayRowCount).get(12));
                        // Primanotakennzeichen
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + transactionDataList.get(arrayRowCount).get(13));
                        // Kundenreferenz
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + transactionDataList.get(arrayRowCount).get(14));
                        // EndToEnd-Referenz
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + transactionDataList.get(arrayRowCount).get(15));
                        // Mandatsreferenz
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + transactionDataList.get(arrayRowCount).get(16));
                        // Trans-ID
                        transactionDataList.get(arrayRowCount).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + transactionDataList.get(arrayRowCount).get(17));
                        // Zeile
                        transactionDataList.get(arrayRowCount).add(i+1);
                        // Stores the 1-based matrix row, which counts the header lines before it,
                        // not the position among transactions.
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + transactionDataList.get(arrayRowCount).get(18));
                        // vorhanden?
                        transactionDataList.get(arrayRowCount).add(false);
                        // The presence marker starts as false for every row.
                        LogTrace.invoke(LogTrace, "[WebSync:onvista] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + transactionDataList.get(arrayRowCount).get(19));
                        // Advanced only after all 20 fields were added; if any step above throws,
                        // the run ends with the message below.
                        arrayRowCount++;
                    } catch (Exception error){
                        isSelfException = true;
                        throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
                    }
                }
            }
            
            // The accepted rows are passed to StatementWorker.sortBankArrayList with false and an
            // empty string; the sorted rows are appended after the separately built header, so the
            // returned list starts with the header entries.
            ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "", externalLogger, externalProgressMonitor);
            // The header gets the bank label, account number, balance, available amount (equal
            // here), 0 as the third amount, and the caller's date range passed on unchanged.
            ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("onvista", kontonummer, amount, availableAmount, (double)0, fromDateSimple, toDateSimple);
            sortetBankArrayListAndData.addAll(sortetTransactionDataList);
            
            return sortetBankArrayListAndData;
           
        } 
        catch (Exception error) 
        {
            // Deliberately thrown errors already carry a readable message and are rethrown with
            // just that message; any other exception, such as a WebDriver failure outside the
            // guarded steps, is wrapped with its full stack trace.
            if(isSelfException)
            {   throw new Exception(error.getMessage());
            } else 
            {throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));    }
        }
    }

}
