/*
 * Walks an already open browser session through the bank's web pages and returns the booked
 * transactions of one account for a date range as nested lists. Control runs in a fixed order:
 * open the account overview, confirm the account number is listed, open the account, read the
 * balance and blocked amount, pick a date interval, then either note that there are no
 * transactions or download the statement. The downloaded text is split into rows, each row that
 * begins with a dotted three-part number becomes a 20-field list, and the rows are sorted and
 * placed after a header built from the balances and dates. Every error path funnels into one outer
 * catch, where a local flag decides whether only the message or a full stack trace is passed on.
 */
package de.lannelor.finance.websync.institute.akbank;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds a single static entry point and no state, so calls share nothing but the WebDriver passed
 * in.
 */
public class WebPull {

	/**
	 * The three Class arguments are used only reflectively or handed on to helpers; getMethod
	 * below throws before any browser step if the logger class has no info, debug or trace method
	 * taking one String, and that exception escapes without the outer wrapping.
	 */
	public static ArrayList getTransData (WebDriver seleniumWebDriver, String kontonummer, String unterkonto, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// externalLogger invoke info - Use e.g.: LogInfo.invoke(LogInfo, <String>);
		Method LogInfo = externalLogger.getMethod("info", String.class);
        // Looked up once and reused for every debug line, so the reflective lookup cost is paid a
        // single time per call.
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        // Trace output carries the raw amount texts, the whole statement text and every field of
        // every parsed row, so it is the level to enable when a row is read wrongly.
        Method LogTrace = externalLogger.getMethod("trace", String.class);

        // Prefix put in front of most log lines and also passed to the date range helper, so its
        // log output carries the same tag.
        String getLogMethod = "[getTransData] ";
        // Set to true right before every throw written inside the try block; the outer catch
        // relies on it to tell these prepared messages apart from unexpected exceptions.
        boolean isSelfException = false;
        // This one second wait is used only for the account number check, so the account link has
        // one second after the overview loads to appear before the run is aborted.
        WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
        try {
            LogInfo.invoke(LogInfo, "[WebSync:AKBank] " + getLogMethod + "Kontenübersicht aufrufen ...");
            try {
                // Opens the anchor that targets '#collapse1' before the 'Meine Konten' link is
                // searched, and the link is only looked up after this click returns.
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
                        "mainmenu1","//a[contains(@href,'#collapse1')]",
                        WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT,
                        true,
                        externalLogger);
            } catch (Exception error) {
                // The stack trace is folded into the message text because the outer catch keeps
                // only getMessage() for flagged errors, so this is where the detail survives.
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: "+ ExceptionUtils.getStackTrace(error));
            }
            try {
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
                        "accountsLink","//a[contains(.,'Meine Konten')]",
                        WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT,
                        true,
                        externalLogger);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: "+ ExceptionUtils.getStackTrace(error));
            }
            // The page source is read after the navigation clicks so the WebUtils check sees the
            // page that resulted from them.
            String pageResponse = seleniumWebDriver.getPageSource();
            try{
                // The helper signals a problem on the page by throwing; its message is kept and
                // prefixed, and the flag stops the outer catch from wrapping it again.
                WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
            }
            LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod + "Check ob in der Kontoübersicht die Kontonummer enthalten ist ...");
            // Logged at trace level so the exact account number used in the XPath below can be
            // compared with the page text when the check fails.
            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "Kontonummer (formated): " + kontonummer);
            try {
                // Matches any anchor whose text contains the account number as a substring; the
                // same expression is clicked below, which opens the first matching anchor.
                wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//a[contains(.,'"+kontonummer+"')]")));
                LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod + "OK - Kontonummer auf der Startseite vorhanden");
            } catch (TimeoutException | NoSuchElementException e) {
                // Both a timeout and a missing element lead to the same user-facing abort, since
                // either means the account link is not on the page.
                isSelfException = true;
                throw new Exception("Abbruch: Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
            }
            LogInfo.invoke(LogInfo, "[WebSync:AKBank] " + getLogMethod + "Umsatzübersicht aufrufen ...");
            try {
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
                        "accountDetails","//a[contains(.,'"+kontonummer+"')]",
                        WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT,
                        true,
                        externalLogger);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: "+ ExceptionUtils.getStackTrace(error));
            }
            // Taken after the account click so the error check runs against the account detail
            // page rather than the overview.
            String pageTransResponse = seleniumWebDriver.getPageSource();
            // NaN is only a placeholder; the two blocks below either assign both values or throw,
            // so no NaN reaches the header or the log.
            double amount = Double.NaN;
            double availableAmount = Double.NaN;
            try{
                WebUtils.checkSeleniumResponseHasError(pageTransResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
            }
            try {
                // The balance is read by element id from the account page, with surrounding
                // whitespace trimmed before parsing.
                String amountText = seleniumWebDriver.findElement(By.id("vcSavingBalance")).getText().trim();
                LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "amountText: "+amountText);
                // The helper turns the page's amount text into a string that Double.parseDouble
                // must accept; any failure in lookup or parsing aborts with the 'Kontostand'
                // message.
                amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Auslesen des 'Kontostand' fehlgeschlagen: " + error.getMessage());
            }
            try {
                String blockedAmountText = seleniumWebDriver.findElement(By.id("vcSavingBlockedAmount")).getText().trim();
                LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "blockedAmountText: "+blockedAmountText);
                double blockedAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(blockedAmountText, externalLogger));
                // Available amount is the balance minus the blocked amount; a balance of 1500.00
                // with 200.00 blocked gives 1300.0, and with nothing blocked both values are
                // equal.
                availableAmount = amount - blockedAmount;
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Auslesen des 'Verfügbarer Betrag' fehlgeschlagen: " + error.getMessage());
            }
            LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod + "Amount: "+amount);
            LogDebug.invoke(LogDebug, "[WebSync:AKBank] " + getLogMethod + "availableAmount: "+availableAmount);
            try {
                // Opens the period combobox; the interval entry is clicked next, and the date
                // fields are filled only after both clicks have returned.
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
                        "comboboxPeriod","//*[@id='comboboxPeriod']",
                        WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT,
                        true,
                        externalLogger);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: "+ ExceptionUtils.getStackTrace(error));
            }
            try {
                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver,
                        "dateInterval","//li[contains(.,'Datumsintervall')]",
                        WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT,
                        true,
                        externalLogger);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: "+ ExceptionUtils.getStackTrace(error));
            }

            // The three XPaths address the start date input, the end date input and the search
            // button that the helper fills and clicks.
            try {
                // Datefields & search button
                String FROMINPUTDATEPATH = "//*[@id='datePickerStartDate']";
                String TOINPUTDATEPATH = "//*[@id='datePickerEndDate']";
                String FILTERBUTTONPATH = "//a[contains(.,'Suchen')]";
                // The helper returns a driver that replaces the local reference, so every later
                // page read and lookup uses the returned instance.
                seleniumWebDriver = SeleniumUtils.fillDateRangeSearchFields(seleniumWebDriver, getLogMethod, "AKBANK AG", "institutlogo-akbank.png", fromDateSimple, toDateSimple, FROMINPUTDATEPATH, TOINPUTDATEPATH, FILTERBUTTONPATH, false,
						WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT,
						externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception searchError) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: "+ ExceptionUtils.getStackTrace(searchError));
            }
            String searchPageSource = seleniumWebDriver.getPageSource();
            try{
                // Checks the result page of the search; unlike the earlier checks its message is
                // rethrown without a prefix.
                WebUtils.checkSeleniumResponseHasError(searchPageSource, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            }
			// Auslesen Meine Umsätze
			String transData = "Automatisch generierter Kontoauszug für ein Konto der AKBANK AG\n\n" +
					"\n" +
					"Datum des Auszugs:;" + new Date() + "\n" +
					"Kontonummer:;" + kontonummer + "\n" +
					"Kontostand:;" + amount + "\n";
            // Check if bank statements are available for the search (date range) and continue
			boolean haveNewTrans = false;
			// The statement text starts with generated header lines; their first cells hold no
			// dotted number, so the row parser below skips them.
			try{
				// findElement throws when nothing matches, so reaching the catch block is what
				// marks the presence of transactions; any other exception thrown there also counts
				// as 'transactions present'.
				if (seleniumWebDriver.findElement(By.xpath("//span[contains(.,'keine Transaktionen')]")) != null) {
                    // When the marker text is found a column header and a notice line are appended
                    // instead of downloaded data, and haveNewTrans stays false so no download
                    // happens.
                    transData = transData + "\nDatum;Beschreibung;Betrag EUR\nIm Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
                }
			} catch (Exception waiterror) {
				haveNewTrans = true;
				LogDebug.invoke(LogDebug, "[WebSync:AKBank] xpath //section[contains(.,'Zeitraum sind keine Umsätze vorhanden')] NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
			}
			// The download runs only when the 'no transactions' marker was absent.
			if (haveNewTrans) {
				// Umsatzdaten herunterladen
				String downloadButtonPath = "//*[@id='ExcelButton']";
				try {
					// The converted download is appended after a blank line, so the header lines
					// and the downloaded rows are parsed together as one text.
					transData = transData + "\n\n" + SeleniumUtils.downloadStatementAndConvert(seleniumWebDriver,
							"[WebSync:AKBank] ", downloadButtonPath, "", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}
			}
            // Logs the full combined text between markers so the exact input to the parser can be
            // copied out of a trace log.
            LogTrace.invoke(LogTrace, "[WebSync:AKBank] "+getLogMethod+"transData (Statement): \n\n"+
                    "====================== BEGIN STATEMENT DATA ======================\n" +
                    transData +
                    "\n======================= END STATEMENT DATA =======================\n");
            String[] dataResponse = new String[2];
            dataResponse[0] = transData;
            // Only the first element is read further down; the balance string is stored alongside
            // it.
            dataResponse[1] = Double.toString(amount);
            // Convert CSV data
            String[][] matrixArrayData = null;
            // Every double quote is removed before parsing, so the quote character passed to the
            // helper has nothing left to match and fields are split only at semicolons.
            matrixArrayData = StringCharUtils.data2matrixArray(dataResponse[0].replace("\"", ""), '"', ';', externalLogger);

            // Each element becomes its own raw ArrayList of 20 fields in a fixed order: booking
            // date, value date, amount, balance, currency, type, purpose, IBAN, BIC, counterpart
            // name, number, bank code, comment, four empty references, a transaction id, the
            // source row number and a marker.
            ArrayList transactionDataList = new ArrayList();
            // Counts accepted rows and is the index of the row being filled; it only rises after
            // all 20 fields are added, and any failure throws, so no half-filled row is kept.
            int arrayRowCount = 0;

            // Null rows and rows whose first cell is empty are skipped without any log entry.
            for (int i = 0; i < matrixArrayData.length; i++) {
                if (matrixArrayData[i] != null) {
                    if ( !(StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0]))) {
                        LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i
                                + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
                        try {
                            // Decides whether a row is a transaction by splitting the first cell
                            // at dots and parsing the first three parts as numbers; only the
                            // throwing or not of the parses matters, the values are discarded.
                            String[] checkColumn = matrixArrayData[i][0].split("\\.");
                            float testnumber = Float.parseFloat(checkColumn[0]);
                            testnumber = Float.parseFloat(checkColumn[1]);
                            testnumber = Float.parseFloat(checkColumn[2]);
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] "
                                    + "matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
                        } catch (NumberFormatException e) {
                            // A non-numeric part such as 'Kontonummer:' or 'Datum' skips the row
                            // silently.
                            continue;
                        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                            // A cell with fewer than three dotted parts, such as the amount text
                            // '1500.5', passes the first two parses and fails on index 2, so it is
                            // skipped with a trace entry.
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + e.toString());
                            continue;
                        }
                        // Column 0 and column 1 must each hold at least ten characters in
                        // day.month.year order; a failure anywhere in this block aborts the whole
                        // import instead of skipping the row.
                        try {
                            // Day, month and year are read from the first ten characters of a
                            // cell, and the month is passed as its number minus one, so a month
                            // part of 05 goes in as 4.
                            transactionDataList.add(new ArrayList());
                            // Get data from bank statement file
                            // Datum
                            String[] arraydatum = matrixArrayData[i][0].substring(0, 10).split("\\.");
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10),
														 					 Integer.parseInt(arraydatum[1], 10) - 1,
																			 Integer.parseInt(arraydatum[0], 10)));
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][0]  hat nun folgenden Inhalt: (Datum)               : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
                            // Valuta
                            String[] arrayvaluta = matrixArrayData[i][1].substring(0, 10).split("\\.");
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10),
																						   Integer.parseInt(arrayvaluta[1], 10) - 1,
																						   Integer.parseInt(arrayvaluta[0], 10)));
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][1]  hat nun folgenden Inhalt: (Valuta)              : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
                            // Betrag
                            double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][5], externalLogger));
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(betrag);
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][2]  hat nun folgenden Inhalt: (Betrag)              : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
                            // Saldo
                            double saldo = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][6], externalLogger));
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(saldo);
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][3]  hat nun folgenden Inhalt: (Saldo)               : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
                            // Währung
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));
                            // The currency is fixed to EUR for every row, whatever the statement
                            // contains.
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][4]  hat nun folgenden Inhalt: (Währung)             : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
                            // Umsatzart
                            if (String.valueOf(betrag).startsWith("-")) {
                                ((ArrayList) transactionDataList.get(arrayRowCount)).add("Auszahlung");
                            } else {
                                ((ArrayList) transactionDataList.get(arrayRowCount)).add("Einzahlung");
                            }
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
                            // Verwendungszweck
                            String purp = matrixArrayData[i][2];
                            // Text between angle brackets is removed with a non-greedy match, so
                            // '<b>Rent</b>' becomes 'Rent', before the helper shortens the result;
                            // an empty purpose yields an empty string.
                            if (!(StringCharUtils.isNullOrEmptyOrNothing(purp))) {
                                ((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(purp.replaceAll("\\<.*?\\>","")));
                            } else {
                                ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                            }
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
                            // Gegenkonto - Name, Kontonummer, BLZ
                            String gegenkontoName ="";
                            String gegenkontoNummer = "";
                            String gegenkontoBLZ = "";
                            // IBAN / BIC
                            String iban = "";
                            String bic = "";
                            // Kommentar
                            String kommentar = "";
                            // The IBAN is taken from the first space-separated word of the purpose
                            // as it was read, before tag removal; if that word fails the country
                            // structure check the field stays empty.
                            String[] checkString = purp.split(" ");
							// BIC, counterpart name, number, bank code and comment are never
							// filled from the statement and are always added as empty strings.
							if (StringCharUtils.isIbanCountryStructure(checkString[0])) {
								iban = checkString[0];
                            }
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(iban);
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][7]  hat nun folgenden Inhalt: (IBAN)                : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(bic);
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][8]  hat nun folgenden Inhalt: (BIC)                 : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(gegenkontoName);
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(gegenkontoNummer);
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(gegenkontoBLZ);
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(kommentar);
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][12] hat nun folgenden Inhalt: (Kommentar)           : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
                            // Primanotakennzeichen
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
                            // Kundenreferenz
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
                            // EndToEnd-Referenz
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
                            // Mandatsreferenz
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
                            // Transaktions-ID
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
                            // Zeilennummer Auszug
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add((int) (i + 1));
                            // Stores i + 1, the one-based index of the row in the parsed matrix,
                            // which counts header and skipped lines as well.
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
                            // Umsatz auf vorhanden prüfen (Marker)
                            ((ArrayList) transactionDataList.get(arrayRowCount)).add(false);
                            // Every row starts with the marker set to false.
                            LogTrace.invoke(LogTrace, "[WebSync:AKBank] " + getLogMethod + "transactionDataList[" + arrayRowCount
                                    + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "
                                    + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));
                            // Advanced only here, after index 19 is in place, so it always matches
                            // the number of completed rows.
                            arrayRowCount++;
                        } catch (Exception error) {
                            // The flag keeps the outer catch from wrapping this message a second
                            // time; the row's stack trace is already embedded.
                            isSelfException = true;
                            throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "
                                    + ExceptionUtils.getStackTrace(error));
                        }
                    }
                }
            }
            // Return new ArrayList values
            ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "inclInterBalace", externalLogger, externalProgressMonitor);

            // The header receives the account number, balance, available amount, a fixed 0.00 and
            // the requested date range, and the sorted transaction rows are appended after its
            // entries.
            ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("AKBank", kontonummer, amount, availableAmount, 0.00D, fromDateSimple, toDateSimple);
            sortetBankArrayListAndData.addAll(sortetTransactionDataList);
            // Callers get the header entries first and then the rows; when no row passed the date
            // test only the header entries are returned.
            return sortetBankArrayListAndData;
        } catch (Exception error) {
            // Flagged errors already carry a prepared message, so only the message is rethrown and
            // the cause chain is dropped.
            if (isSelfException) {
                throw new Exception(error.getMessage());
            } else {
                // Unexpected exceptions, such as a failing reflective log call, the matrix
                // conversion or the sort, are wrapped with their full stack trace in the message.
                throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
            }
        }
    }
}
