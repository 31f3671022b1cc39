/*
 * Drives a browser session that is already open on an online-banking site to fetch one account's
 * transactions for a date range, and returns them as a list of lists. First it clears any bank
 * notice dialogs, then opens the transaction list, reads the balance and fills in the date filter.
 * It then either finds the no-transactions notice or downloads the spreadsheet export, waits for
 * the file to finish and flattens its first sheet into semicolon-separated text. Rows of that text
 * whose first cell has three dot-separated numbers become 20-field entries, which are sorted and
 * placed after a header entry. Logging, progress and user dialogs go through methods looked up by
 * reflection on the three classes passed in.
 */
package de.lannelor.finance.websync.institute.bankofscotland;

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
 * Holds only the static fetch routine; there is no instance state, so every call works on the
 * WebDriver and reflective classes it is given.
 */
public class WebPull {

	/**
	 * The driver must already show the logged-in banking page. The result is the header list from
	 * createBankArrayListHeader, followed by one 20-element list per accepted transaction row. Any
	 * Exception inside is rethrown as a new plain Exception by the outer catch.
	 */
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// getMethod finds public methods by name and parameter types and throws
		// NoSuchMethodException at once if a class lacks one, so a wrong logger, monitor or dialog
		// class fails before any page is touched. Later calls pass the Method object itself as
		// receiver, which Method.invoke ignores only for static methods.
		java.lang.reflect.Method LogInfo = externalLogger.getMethod("info", String.class);
		java.lang.reflect.Method LogWarn = externalLogger.getMethod("warn", String.class);
		// The result is not kept; the lookup still makes the call fail early if the logger has no
		// error(String).
		externalLogger.getMethod("error", String.class);
		java.lang.reflect.Method LogDebug = externalLogger.getMethod("debug", String.class);
		java.lang.reflect.Method LogTrace = externalLogger.getMethod("trace", String.class);
		java.lang.reflect.Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		java.lang.reflect.Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		// As with error above, this only makes sure the monitor class offers
		// setPercentComplete(int).
		externalProgressMonitor.getMethod("setPercentComplete", int.class);

		// Prefix prepended to debug and trace messages so log lines can be traced back to this
		// routine.
		String getLogMethod = "[getTransData] ";
		// The one-second wait acts as a quick probe for optional dialogs; the thirty-second wait
		// is for the transaction-list link, which must appear.
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		WebDriverWait wait30 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));
		// Set just before this method throws its own exception; the outer catch then rethrows only
		// the message instead of wrapping a full stack trace under a generic prefix.
		boolean isSelfException = false;

		try {
			// Bank-Meldung akzeptieren, falls welche vorhanden ... //
			try {
				String formWarnText;
				// Matches either an element with id datenabgleich or any element whose class
				// contains modal-dialog, so both kinds of notice are handled by one loop.
				String alertBoxPathBase = "//*[@id='datenabgleich' or contains(@class,'modal-dialog')]";
				String buttonPath = "//*[contains(@id,'btnClose')]";
				boolean isAlert;
				// isAlert is true whenever the end of the body is reached, so the loop only ends
				// through an exception. The usual exit is the one-second wait below timing out
				// once no dialog is left; that timeout is caught after the loop.
				do {
					isAlert = false;
					LogInfo.invoke(LogInfo, "Prüfen ob etwas bestätigt werden muss...");
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(alertBoxPathBase)));
					LogDebug.invoke(LogDebug, getLogMethod + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
					formWarnText = "";
					// Nested span texts inside the dialog are taken as its message lines and
					// joined with single spaces after formMessageText.
					List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(alertBoxPathBase + "//span//span"));
					for (WebElement headline : allHeadlines) {
						String headlinetext = headline.getText();
						formWarnText = formWarnText + StringCharUtils.formMessageText("[WebSync:BankOfScotland] ", headlinetext, externalLogger) + " ";
					}
					LogDebug.invoke(LogDebug, getLogMethod + "warnText: " + formWarnText);
					// The user is shown the notice text before the code checks whether it can be
					// dismissed, so the notice is reported even if closing fails.
					DialogWarn.invoke(DialogWarn, new StringBuilder().append("Meldung der Bank of Scotland:\n\n\n").append(formWarnText.trim())
						.append("\n\nBitte melden Sie sich am Online-Banking unter\n")
						.append("https://banking.bankofscotland.de/eBankingClient/pages/login/login.jsf#login")
						.append("\nan und bestätigen Sie diese Meldung(en).").toString(), "institutlogo-bankofscotland.png");
					LogDebug.invoke(LogDebug, getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
					try {
						// A close button means the notice can be dismissed here. Without one, the
						// method stops with the notice text, because only the user can confirm it
						// in the browser.
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(buttonPath)));
					} catch (TimeoutException | NoSuchElementException e) {
						isAlert = false;
						isSelfException = true;
						// This plain Exception is not a TimeoutException, so the catch after the
						// loop does not swallow it and it reaches the outer catch.
						throw new Exception("Meldung(en) der Bank: " + formWarnText.trim());
					} 
					isAlert = true;
					String warnText = "Meldung(en) der Bank: " + formWarnText;
					LogWarn.invoke(LogWarn, warnText);
					MonitorLog.invoke(MonitorLog, warnText);
					try {
						// The loader arguments let the click helper wait for the site's loading
						// overlay, using WebUtils constants shared by every click in this method.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "closeButton", buttonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					} 
					try {
						// Checks the page after each dismissal, and the wrapping keeps its errors
						// out of the loop's timeout catch, so an error page ends the method
						// instead of being taken as "no more dialogs".
						WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
				} while (isAlert);
			} catch (TimeoutException | NoSuchElementException e) {
				// Reached when no dialog appears within one second, including after the last
				// dialog has been closed.
				LogInfo.invoke(LogInfo, "[WebSync:BankOfScotland] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}
			// END  Bank-Meldung akzeptieren, falls welche vorhanden ... //

			// Umsatzliste aufrufen ... //
			String transListPath = "(//a[contains(.,'Umsätze')])[2]";
			try {
				wait30.until(ExpectedConditions.presenceOfElementLocated(By.xpath(transListPath)));
			} catch (TimeoutException | NoSuchElementException t) {
				isSelfException = true;
				LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "xPathExpression " + transListPath + " ergab kein Ergebnis");
				throw new Exception("Button zur Umsatzanzeige nicht gefunden.  (Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)");
			}

			try {
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "translistButton", transListPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			// A fixed two-second pause after the click, before the page source is read, so the
			// list has time to render.
			Thread.sleep(2000L);
			
			String transPageSource = seleniumWebDriver.getPageSource();
			
			double amount;
			try {
				WebUtils.checkSeleniumResponseHasError(transPageSource, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
				// NaN is only an initial value; the balance parse below either replaces it or
				// throws, so NaN never reaches the result.
				amount = Double.NaN;
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception(e.getMessage());
			} 

			try {
				// Selenium's findElement throws if the span is missing, and that lands in the
				// catch with the same message as a failed parse.
				String amountText = seleniumWebDriver.findElement(By.xpath("//span[contains(@class,'right-sum')]")).getText();
				LogTrace.invoke(LogTrace, getLogMethod + "amountText: " + amountText);
				amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
				LogDebug.invoke(LogDebug, getLogMethod + "Amount: " + String.valueOf(amount));
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Auslesen des 'Konto-Saldo' fehlgeschlagen: " + error.getMessage());
			} 

			// The same figure is passed to the header as both balance and available amount.
			double availableAmount = amount;

			try {
				String fromDatePath = "//input[@id='contentForm:inbox-datetimepicker-start']";
				String toDatePath = "//input[@id='contentForm:inbox-datetimepicker-end']";
				String setTransFilterButton = "//a[contains(.,'Anzeigen')]";
				// The helper returns a driver that replaces the local reference, so every later
				// lookup uses whatever session it hands back.
				seleniumWebDriver = SeleniumUtils.fillDateRangeSearchFields(seleniumWebDriver, getLogMethod, "Bank of Scotland", "institutlogo-bankofscotland.png", fromDateSimple, toDateSimple, fromDatePath, toDatePath, setTransFilterButton, false, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			String transDataPageSource = seleniumWebDriver.getPageSource();
			
			try {
				WebUtils.checkSeleniumResponseHasError(transDataPageSource, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			} 

			// Header text used when there are no transactions; if a file is downloaded, transData
			// is replaced by the file text and this header is dropped.
			String transData = "Automatisch generierter Kontoauszug für ein Konto der Bank of Scotland\n\n\n" + "Datum des Auszugs:;" + new Date() + "\n" + "Kontonummer:;" + kontonummer + "\n" + "Kontostand:;" + amount + "\n";

			boolean haveNewTrans = false;
			try {
				// findElement throws rather than returning null when nothing matches, so the null
				// test is true whenever it returns, and absence of the notice is detected only
				// through the catch.
				if (seleniumWebDriver.findElement(By.xpath("//section[contains(.,'Zeitraum sind keine Umsätze vorhanden')]")) != null) {
					transData = transData + "\nDatum;Beschreibung;Betrag EUR\n" + "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
				}
			} catch (Exception waiterror) {
				// Any exception from the lookup, not just a missing element, is taken to mean that
				// transactions exist.
				haveNewTrans = true;
				LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] xpath //section[contains(.,'Zeitraum sind keine Umsätze vorhanden')] NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
			} 

			File downloadedFile = null;
			String doctext = "";
			String doctype = "???";
			// When true, the browser download is skipped, the fixed path below is read instead,
			// and neither delete of the file runs.
			boolean localTest = false;
			if (localTest) {
				haveNewTrans = true;
				String docFixTempFilePath = "C:\\Users\\exampleuser\\Desktop\\Kontoauszug.xlsx";
				downloadedFile = new File(docFixTempFilePath);
			} 

			if (haveNewTrans) {
				boolean downloadedFileIsFalse = false;
				// Counts download attempts starting at 1. Each rejected file adds one, and
				// reaching 4 throws, so after three rejected files no fourth download is tried.
				int downloadCount = 1;
				do {
					if (!localTest) {
						String downloadButtonPath = "//a[contains(@data-wt,'excel-download')]";
						// The button is scrolled into view with JavaScript before the helper
						// clicks it by the same XPath.
						WebElement downloadButton = seleniumWebDriver.findElement(By.xpath(downloadButtonPath));
						JavascriptExecutor jse = (JavascriptExecutor)seleniumWebDriver;
						jse.executeScript("arguments[0].scrollIntoView(true);", new Object[] { downloadButton });
						try {
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadButton", downloadButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						} catch (Exception webDriverError) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(webDriverError));
						} 
						LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] " + getLogMethod + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
						// Repeats while the newest file still ends in .crdownload, Chromium's
						// suffix for a download in progress, at most 60 times; it ends when a
						// finished file appears or one of the waits throws. Each
						// pass sleeps 0.5 s, then polls up to 30 times at 1 s.
						int downloadRounds = 0;
						do {
							Thread.sleep(500L);
							int waiter = 0;
							do {
								// Polls the directory named by the selenium.downloads.path system
								// property for its newest file, up to 30 times one second apart,
								// while none is found.
								downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
								if (downloadedFile == null) {
									Thread.sleep(1000L);
									waiter++;
								} 
							} while (downloadedFile == null && waiter < 30);
							// exists() also covers a file that vanished between listing and
							// checking, for example a temporary file renamed when its download
							// finished.
							if (downloadedFile == null || !downloadedFile.exists()) {
								isSelfException = true;
								throw new Exception("Download eines Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '" + System.getProperty("chromium.root.path") + "' und '" + System.getProperty("selenium.downloads.path") + "' eintragen");
							} 
						} while (downloadedFile.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60);
						// Reached after 60 rounds with the newest file still unfinished. At 0.5 s
						// per round plus the polling, this is roughly 30 s or more of waiting.
						if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
					} 
					LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] " + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());
					// Takes the text after the last dot, in upper case: a file ending in .xls
					// gives XLS. With no dot, lastIndexOf gives -1 and the whole path becomes the
					// type.
					doctype = downloadedFile.getAbsolutePath().substring(downloadedFile.getAbsolutePath().lastIndexOf(".") + 1).toUpperCase();
					// Text, web page and script extensions are rejected and the download is
					// retried, with the comparison made in lower case.
					if (doctype.toLowerCase().equals("txt") || doctype.toLowerCase().equals("htm") || doctype.toLowerCase().equals("html") || 
						doctype.toLowerCase().equals("asp") || doctype.toLowerCase().equals("js")) {
						LogWarn.invoke(LogDebug, "[WebSync:BankOfScotland] " + getLogMethod + "wrong downloaded file: " + downloadedFile.getAbsolutePath() + " / Falscher Dateityp, versuche es nochmals ...");
						// The rejected file is removed so it is no longer in the download
						// directory when the next attempt polls for the newest file.
						if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
						downloadCount++;
						downloadedFileIsFalse = true;
					} else {
						downloadedFileIsFalse = false;
					} 
					if (downloadCount >= 4) {
						isSelfException = true;
						throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert: Typ: " + doctype);
					} 
				} while (downloadedFileIsFalse);

				// HSSFWorkbook reads the binary .xls format. An error here comes before the inner
				// try, so it reaches the outer catch with the flag unset and is wrapped with its
				// stack trace.
				FileInputStream fis = new FileInputStream(downloadedFile);
				HSSFWorkbook workbook = new HSSFWorkbook(fis);
				LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] " + getLogMethod + "[workbook " + doctype + "-FILE]: " + workbook);
				LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] " + getLogMethod + "Erzeuge einen Kontoauszug aus dem " + doctype + "-Dokument ...");
				try {
					HSSFSheet sheet = workbook.getSheetAt(0);
					Iterator<Row> rowIt = sheet.iterator();
					while (rowIt.hasNext()) {
						Row row = rowIt.next();
						// getLastCellNum is one past the last cell index, and -1 for a row without
						// cells, in which case this loop is skipped and the row adds only a
						// newline.
						for (int c = 0; c < row.getLastCellNum(); c++) {
							Cell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
							// Each cell is followed by ';' and each row by '\n', so every row ends
							// with an empty trailing field. Cells are read by column index, so a
							// cell that was never defined still leaves its empty field.
							doctext = doctext + StringCharUtils.shrinkString(cell.toString()) + ";";
						} 
						// Closes the row; empty rows still add a newline, which later produces
						// matrix rows with an empty first cell that the filter below skips.
						doctext = doctext + "\n";
					} 
					workbook.close();
					fis.close();
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Beim Lesen der hat es Fehler gegeben (siehe Log)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
				} 
				LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "getDataExport: soeben abgeholte und ausgelesene " + doctype + "-Rechnung (text): \n" + doctext);
				if (!localTest) {
					LogDebug.invoke(LogDebug, "[WebSync:BankOfScotland] " + getLogMethod + "deleting downloaded transactions-file ...");
					// The export is deleted only after its text has been read into doctext.
					FileSysUtils.forceDeleteTarget(downloadedFile);
				} 
				LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "fileResponse: \n\n====================== BEGIN DATA ======================\n" + doctext + "\n======================= END DATA =======================\n");
				// From here on the returned data comes only from the spreadsheet text.
				transData = doctext;
			} 
			LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transData: \n\n====================== BEGIN DATA ======================\n" + transData + "\n======================= END DATA =======================\n");

			@SuppressWarnings("unused")
			String[] dataResponse = new String[2];
			// Holds the text and balance side by side; nothing below reads this array.
			dataResponse[0] = transData;
			dataResponse[1] = String.valueOf(amount);
			
			// Double quotes are stripped before splitting, so no field is treated as quoted and a
			// ';' inside a cell would split it.
			String[][] transDataArray = StringCharUtils.data2matrixArray(transData.replace("\"", ""), '"', ';', externalLogger);
			ArrayList<?> transactionDataList = new ArrayList();
			int arrayRowCount = 0;
			for (int i = 0; i < transDataArray.length; i++) {
				// Skips null rows and rows whose first cell is empty or blank, as judged by
				// isNullOrEmptyOrNothing.
				if (transDataArray[i] != null && !StringCharUtils.isNullOrEmptyOrNothing(transDataArray[i][0])) {
					LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transDataArray: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
					try {
						// A row counts as a transaction only if its first cell splits on dots into
						// at least three parts and each of the first three parses as a float. For
						// example 1.2.3 passes, a text header throws NumberFormatException, and
						// 1.2 throws ArrayIndexOutOfBoundsException; both of those rows are
						// skipped.
						String[] CheckColumn = transDataArray[i][0].split("\\.");
						float testnumber = Float.parseFloat(CheckColumn[0]);
						testnumber = Float.parseFloat(CheckColumn[1]);
						testnumber = Float.parseFloat(CheckColumn[2]);
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] transDataArray: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
					} catch (NumberFormatException n) {
						continue;
					} catch (ArrayIndexOutOfBoundsException a) {
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + a.toString());
						continue;
					} 
					try {
						@SuppressWarnings("unchecked")
						ArrayList<Object> innerList = (ArrayList<Object>) transactionDataList;
						// A new empty entry is appended, and arrayRowCount always points at it,
						// because the counter only rises after a row is complete and any failure
						// inside aborts the whole method.
						innerList.add(new ArrayList());

						String[] arraydatum = transDataArray[i][0].split("\\.");
						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList2 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						// The first cell in day.month.year form becomes getDate(year, month - 1,
						// day), with the month passed zero-based.
						transactionDataList2.add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10)));
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "0" + "]  hat nun folgenden Inhalt: " + "(Datum)               : " + transactionDataList2.get(0));

						String[] arrayvaluta = transDataArray[i][1].split("\\.");
						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList3 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						// The second column is the value date, converted the same way as the
						// booking date; it must have three dot-separated integers or the method
						// fails.
						transactionDataList3.add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10) - 1, Integer.parseInt(arrayvaluta[0], 10)));
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "1" + "]  hat nun folgenden Inhalt: " + "(Valuta)              : " + transactionDataList3.get(1));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList4 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						// The amount is taken from the fifth column (index 4) and parsed the same
						// way as the balance.
						transactionDataList4.add(Double.valueOf(Double.parseDouble(StringCharUtils.parseAndFormatAmount(transDataArray[i][4], externalLogger))));
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "2" + "]  hat nun folgenden Inhalt: " + "(Betrag)              : " + transactionDataList4.get(2));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList5 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						// The running balance is always 0 per row; the real balance is carried
						// only in the header.
						transactionDataList5.add(Double.valueOf(Double.parseDouble("0")));
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "3" + "]  hat nun folgenden Inhalt: " + "(Saldo)               : " + transactionDataList5.get(3));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList6 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						// The currency is fixed as EUR for every row; the export's columns are not
						// checked for it.
						transactionDataList6.add(new String("EUR"));
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "4" + "]  hat nun folgenden Inhalt: " + "(Währung)             : " + transactionDataList6.get(4));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList7 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						// The third column (index 2) is stored as the transaction type without
						// change.
						transactionDataList7.add(transDataArray[i][2]);
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "5" + "]  hat nun folgenden Inhalt: " + "(Umsatzart)           : " + transactionDataList7.get(5));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList8 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						// The fourth column (index 3) becomes the purpose text after shrinkString.
						transactionDataList8.add(StringCharUtils.shrinkString(transDataArray[i][3]));
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "6" + "]  hat nun folgenden Inhalt: " + "(Verwendungszweck)    : " + transactionDataList8.get(6));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList9 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						// Indices 7 to 17 are empty strings because the export has no such fields,
						// but each slot must exist so the entry always has 20 positions.
						transactionDataList9.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "7" + "]  hat nun folgenden Inhalt: " + "(IBAN)                : " + transactionDataList9.get(7));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList10 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						transactionDataList10.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "8" + "]  hat nun folgenden Inhalt: " + "(BIC)                 : " + transactionDataList10.get(8));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList11 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						transactionDataList11.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "9" + "]  hat nun folgenden Inhalt: " + "(Gegenkonto-Name)     : " + transactionDataList11.get(9));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList12 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						transactionDataList12.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "10" + "] hat nun folgenden Inhalt: " + "(Gegenkonto-Nummer)   : " + transactionDataList12.get(10));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList13 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						transactionDataList13.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "11" + "] hat nun folgenden Inhalt: " + "(Gegenkonto-BLZ)      : " + transactionDataList13.get(11));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList14 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						transactionDataList14.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "12" + "] hat nun folgenden Inhalt: " + "(Kommentar)           : " + StringCharUtils.shrinkString(transactionDataList14.get(12).toString()));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList15 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						transactionDataList15.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "13" + "] hat nun folgenden Inhalt: " + "(Primanotakennzeichen): " + transactionDataList15.get(13));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList16 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						transactionDataList16.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "14" + "] hat nun folgenden Inhalt: " + "(Kundenreferenz)      : " + transactionDataList16.get(14));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList17 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						transactionDataList17.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "15" + "] hat nun folgenden Inhalt: " + "(EndToEnd-Referenz)   : " + transactionDataList17.get(15));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList18 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						transactionDataList18.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "16" + "] hat nun folgenden Inhalt: " + "(Mandatsreferenz)     : " + transactionDataList18.get(16));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList19 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						transactionDataList19.add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "17" + "] hat nun folgenden Inhalt: " + "(Transaktions-ID)     : " + transactionDataList19.get(17));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList20 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						// Stores i + 1, the one-based row of the matrix, so a row that began at
						// index 5 is stored as 6.
						transactionDataList20.add(Integer.valueOf(i + 1));
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "18" + "] hat nun folgenden Inhalt: " + "(Zeilennummer-Auszug) : " + transactionDataList20.get(18));

						@SuppressWarnings("unchecked")
						ArrayList<Object> transactionDataList21 = (ArrayList<Object>) transactionDataList.get(arrayRowCount);
						// Every entry starts with this marker false.
						transactionDataList21.add(Boolean.valueOf(false));
						LogTrace.invoke(LogTrace, "[WebSync:BankOfScotland] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][" + "19" + "] hat nun folgenden Inhalt: " + "(vorhanden? Marker)   : " + transactionDataList21.get(19));

						arrayRowCount++;
					} catch (Exception error) {
						isSelfException = true;
						// Any failure while building an entry, such as a non-numeric value date or
						// a missing column, aborts the whole fetch instead of skipping that row.
						throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
					} 
				} 
			} 

			@SuppressWarnings("unchecked")
			ArrayList<Object> sortetTransactionDataList = StatementWorker.sortBankArrayList((ArrayList<Object>) transactionDataList, false, "", externalLogger, externalProgressMonitor);

			@SuppressWarnings("unchecked")
			ArrayList<Object> sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("BankOfScotland", kontonummer, amount, availableAmount, 0.0D, fromDateSimple, toDateSimple);
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);

			return sortetBankArrayListAndData;
		} catch (Exception getTransError) {
			// Exceptions this method raised itself already carry a readable message and are
			// rethrown with it alone; others are wrapped with their stack trace under a generic
			// prefix.
			if (isSelfException) {
				throw new Exception(getTransError.getMessage());
			}
			throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(getTransError));
		}
	}

}
