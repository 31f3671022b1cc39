/*
 * Fetches an account's balance and transactions from the institute's web banking through an
 * already logged-in Selenium WebDriver, and turns them into one list of booking rows. The single
 * static method walks the site in a fixed order: it acknowledges interstitial messages, reads the
 * balance figures, filters the transaction list by date, downloads and parses the CSV export, and
 * then pages through the postbox, downloading PDF bills and extracting their transaction blocks
 * with PDFBox. CSV rows newer than the newest bill, plus all PDF rows, become 20-field row lists
 * that StatementWorker sorts and appends after a header built from the balances. Logging, progress
 * and dialogs go through static methods of caller-supplied classes found by reflection.
 */
package de.lannelor.finance.websync.institute.lbb;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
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

/**
 * Stateless holder of the retrieval routine; every piece of state lives in local variables of
 * getTransData, so calls share nothing except the WebDriver session and the download directory
 * that the caller passes in or configures.
 */
public class WebPull {

	/**
	 * Drives the browser through the account pages and returns the header list from
	 * StatementWorker.createBankArrayListHeader, with every sorted transaction row appended after
	 * it. fromDateSimple and toDateSimple must be in dd.MM.yyyy form, because both the date filter
	 * and the bill cut-off parse them with that pattern. The three Class arguments are only used
	 * to look up static methods by name. The method leaves the driver on the postbox page,
	 * switched back to the window it started the bill downloads from.
	 */
	@SuppressWarnings("unused")
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer,
			String bankArt, String fromDateSimple,
			String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor,
			Class<?> externalDialogInterface) throws Exception {

		// Each Method is later invoked with the Method object itself as receiver. Reflection
		// ignores the receiver only for static methods, so info, warn, debug, trace, log,
		// setPercentComplete and the dialog warn must be static on the passed classes; otherwise
		// every invoke fails with IllegalArgumentException.
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogWarn = externalLogger.getMethod("warn", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		// The dialog method takes two strings, the message text and a logo path, and is called
		// with WebUtils.getLogoPath(bankArt) as the second argument.
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);

		// distinguishes own Exceptions from unexpected Exceptions
		boolean isSelfException = false;
		// selenium webdriverwait - short wait of one second
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		// selenium webdriverwait - long wait of 30 seconds
		WebDriverWait wait30 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));

		// String is for method name position in log
		String getLogMethod = "[getTransData] ";

		// Every failure path below sets isSelfException before throwing, so the catch at the end
		// can tell the code's own messages apart from unexpected errors. The flag is never reset,
		// but each place that sets it throws at once.
		try {
			// Exits only through a TimeoutException or NoSuchElementException from the one-second
			// wait below, meaning no message page is present any more. Any other error, including
			// the self-raised exceptions, passes through to the outer catch.
			try {
				// check for message after login that must be accepted first
				String detectPath =
						"//*[@id='mailboxtermsconditions-submitButton' or @id='welcome-process-form' or @id='datenabgleich' or contains(@class,'modal-dialog')]";
				// Collects every h1 under any of the detected message containers, so several
				// stacked messages are joined into one warning text.
				String messagePath = detectPath + "//h1";
				String closePath = "//*[contains(@data-test-id,'close')]";
				boolean hasAbortButton = false;
				// Repeats as long as each message could be closed, because closing one message can
				// reveal the next. A message without a close element ends the whole retrieval.
				do {
					LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt) + "Prüfen ob etwas bestätigt werden muss...");
					// Times out after one second when none of the message containers exists, which
					// sends control to the catch at the end of this inner try and counts as the
					// normal case.
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectPath)));
					LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
							+ "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
					String formWarnText = "";
					// Headlines are passed through StringCharUtils.formMessageText one by one and
					// joined with a trailing space each; the trailing space is trimmed before the
					// text is shown.
					List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath));
					for (WebElement headline : allHeadlines) {
						String headlinetext = headline.getText();
						formWarnText =
								formWarnText + StringCharUtils.formMessageText(WebUtils.getLogIdent(bankArt), headlinetext,
										externalLogger) + " ";
					}
					LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod + "warnText: " + formWarnText);
					// The dialog is shown for every detected message, even one that is then closed
					// automatically, so the user always learns what the bank displayed.
					DialogWarn.invoke(DialogWarn, "Meldung der " + WebUtils.getLongName(bankArt) + ":\n\n\n"
							+ formWarnText.trim() + "\n\n" + "Bitte melden Sie sich am Online-Banking unter\n"
							+ WebUtils.getMainURL(bankArt) + "\n" + "an und bestätigen Sie diese Meldung(en).",
							WebUtils.getLogoPath(bankArt));
					// -- check whether the message can be closed directly
					LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
							+ "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
					try {
						// A missing close element means the message needs manual action in online
						// banking. The wait's timeout is turned into a self-raised exception
						// carrying the warning text, which aborts the run.
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(closePath)));
					} catch (TimeoutException | NoSuchElementException e) {
						hasAbortButton = false;
						isSelfException = true;
						throw new Exception("Im Onlinebanking muss auf folgende Meldung reagiert werden: "
								+ formWarnText.trim());
					}
					// Setting the flag only after the close element was found keeps the loop
					// going, so after the click the detection wait runs again on the next page
					// state.
					hasAbortButton = true;
					// if no exception what mean element is found (if isn't throws a timeout or unknown situation)
					LogWarn.invoke(LogWarn, WebUtils.getLogIdent(bankArt) + "Meldung(en) der Bank: " + formWarnText);
					MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);
					// click on button at the end at the message page
					try {
						// Closes the message through the shared click helper, which is given the
						// loader markers so it can wait out the loading overlay. Any helper
						// failure is reported with its full stack trace.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", closePath,
								WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH,
								WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
					// --------------------------------
					// check pagesource for error
					try {
						// WebUtils.checkSeleniumResponseHasError throws when the page source shows
						// an error. Only its message is kept here, so the user sees the
						// server-side text rather than a stack trace.
						WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver,
								bankArt, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
					// --------------------------------
				} while (hasAbortButton == true);
			} catch (TimeoutException | NoSuchElementException e) {
	
				// Reached when the first wait finds no message container at all, or when the page
				// after the last closed message no longer shows one.
				LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt)
						+ "Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}
	
			// Cookie Law Popup quick click out
			SeleniumUtils.closeCookieLaw(seleniumWebDriver, WebUtils.getLogIdent(bankArt), WebUtils.getLongName(bankArt),
					WebUtils.getLogoPath(bankArt), WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH,
					WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT,
					externalLogger);
	
			// ##################################
			// ############################################ [2] Kontostand ruasuchen
	
			double amountLimit = Double.NaN;
			// Balances start as NaN, so a value that never gets set shows up as NaN in the header.
			// amountLimit stays NaN unless the fallback path below reads the monthly limit.
			double amount = Double.NaN;
			double availableAmount = Double.NaN;
			// These counters are filled while the CSV rows are classified. unbookedAmount sums
			// rows that have an amount but no value date, and previewTransCount counts rows left
			// out as pending.
			double unbookedAmount = 0;
			int unbookedTransCount = 0;
			int previewTransCount = 0;
			// Konto-Übersicht auslesen nach Betrag und Verfügungsrahmen
			try {
				// Takes the second element that contains 'Verfügbar' and has a 'wheel' class, then
				// the first following div that contains a euro sign. The element's text is
				// normalised by parseAndFormatAmount into a form Double.parseDouble accepts.
				String availableAmountText =
						seleniumWebDriver
								.findElement(
										By.xpath("((//div[contains(.,'Verfügbar') and contains(@class,'wheel')])[2]//following::div[contains(.,'€')])[1]"))
								.getText();
				LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "availableAmountText: "
						+ availableAmountText);
				availableAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(availableAmountText,
						externalLogger));
				try {
					// Same pattern for the third 'Verbraucht' wheel. When that element is missing,
					// the NoSuchElementException switches to deriving the balance from the monthly
					// limit.
					String amountText =
							seleniumWebDriver
									.findElement(
											By.xpath("((//div[contains(.,'Verbraucht') and contains(@class,'wheel')])[3]//following::div[contains(.,'€')])[1]"))
									.getText();
					LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "amountText: "
							+ amountText);
					amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
					// The page shows consumption as a positive figure, so the sign is flipped to
					// store it as a negative balance; a shown 120.00 becomes -120.0.
					amount = amount * -1;
					LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod + "Amount: "
							+ String.valueOf(amount));
				} catch (NoSuchElementException noAmount) {
					// no used amount shown - calculate it from the monthly limit
					String amountLimitText =
							seleniumWebDriver.findElement(By.xpath("//span[contains(.,'monatliches Limit')]"))
									.getText();
					LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "amountLimitText: "
							+ amountLimitText);
					// Fallback balance is available minus limit, rounded to two places. With a
					// limit of 1000.00 and 750.50 available, the result is round(750.50 - 1000.00,
					// 2) = -249.5, the same consumed amount as a negative figure.
					amountLimit =
							Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountLimitText, externalLogger));
					amount = StringCharUtils.mathRound((availableAmount - amountLimit), 2);
					LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
							+ "Amount is (amountLimit - availableAmount) * -1: " + String.valueOf(amount));
				}
			} catch (Exception error) {
				// Any failure in either path, including a missing limit span or an unparsable
				// amount, ends the run with the underlying message appended.
				isSelfException = true;
				throw new Exception("Auslesen des 'Verbrauchten oder Verfügbaren Betrag' fehlgeschlagen: "
						+ error.getMessage());
			}
	
			// Progress is reported at fixed checkpoints (25, 30, 45, 55, 65) as each stage
			// completes; no percentage is reported after 65.
			MonitorSetPercent.invoke(MonitorSetPercent, 25);
			// ##################################
			// ############################################ [5] ruasuchen
	
			try {
				// Opens the first link to /transactions; the click helper waits for the loader
				// before the page source is checked.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "transactionsLink",
						"(//a[@href='/transactions'])[1]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
						WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
	
			// -- check pagesource for error
			String accdetailResponse = seleniumWebDriver.getPageSource();
			// Prüfung auf Fehler auf Webseite und dynamisch, (Troubleshooting) Auslesen und Ausgabe der getätigten
			// Request bei Fehlverhalten
			try {
				// Unlike the message-page check, this one prefixes the server message so the user
				// can tell at which stage it failed.
				WebUtils.checkSeleniumResponseHasError(accdetailResponse, seleniumWebDriver, bankArt, externalLogger,
						externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}
	
			MonitorSetPercent.invoke(MonitorSetPercent, 30);
			// ##################################
			// ############################################ [6] Anpassen
			try {
				// Opens the date filter panel through the button whose text contains 'Letzte'; the
				// date inputs filled below only exist once this panel is open.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterButton",
						"//button[contains(.,'Letzte')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
						WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// fromDate auslesen und prüfen des Alters
			SimpleDateFormat gerDateFormat = new SimpleDateFormat("dd.MM.yyyy");
			// A fromDateSimple that does not match dd.MM.yyyy throws ParseException here without
			// setting the flag, so it is reported with the generic prefix and stack trace.
			Date fromDate = gerDateFormat.parse(fromDateSimple);
			long fromDateMillis = fromDate.toInstant().toEpochMilli();
			// 31,363,200,000 ms is 363 × 86,400,000 ms, that is 363 days. Only the string used for
			// the date inputs and the report header is clamped; fromDate keeps the caller's date
			// and is what the bill cut-off later compares against.
			if ((System.currentTimeMillis() - fromDateMillis) > 31363200000L) {
				// limit fromDate to 363 days before now
				fromDateSimple = gerDateFormat.format(System.currentTimeMillis() - 31363200000L);
			}
			try {
				// The two inputs are told apart only by position among the datepicker inputs: the
				// first is the start date, the second the end date.
				String fromInputPath = "(//input[contains(@class,'mat-datepicker')])[1]";
				String toInputPath = "(//input[contains(@class,'mat-datepicker')])[2]";
				String filterButtonPath = "//button[contains(.,' Übernehmen ')]";
				// The helper returns the driver, and the variable is reassigned so all later steps
				// use whatever instance it hands back.
				seleniumWebDriver =
						SeleniumUtils.fillDateRangeSearchFields(seleniumWebDriver, WebUtils.getLogIdent(bankArt),
								WebUtils.getLongName(bankArt), WebUtils.getLogoPath(bankArt), fromDateSimple,
								toDateSimple, fromInputPath, toInputPath, filterButtonPath, false,
								WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH,
								WebUtils.LOADER_TEXT, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception searchError) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(searchError));
			}
	
			MonitorSetPercent.invoke(MonitorSetPercent, 45);
			// ##################################
			// ########################### [7] Umsatz CSV-Datei Abfrage
	
			String transactionData = "";
			// No work happens between the 45 and 55 marks; both are reported back to back before
			// the export starts.
			MonitorSetPercent.invoke(MonitorSetPercent, 55);
			
			// Set from the first page of bills, and later used to drop CSV rows whose value date
			// is already covered by a downloaded bill. It stays null when no bill list is found,
			// and then no CSV row is dropped for that reason.
			String newestBillDate = null;

			// Default statement text, used as-is only when the page reports no transactions. A
			// downloaded CSV replaces it completely further down.
			String doctext=
					"Automatisch generierter Kontoauszug für ein Konto der " + WebUtils.getLogIdent(bankArt) + "\n\n\n"
							+ "Datum des Auszugs:;" + (new Date()) + "\n" + "Kontonummer:;" + kontonummer + "\n"
							+ "Kontostand:;" + amount + "\n";

			
			// findElement throws NoSuchElementException when the element is absent, so the
			// comparison with null only runs when the no-transactions notice is present. Its
			// absence, caught below, is what marks new transactions.
			boolean haveNewTrans = false;
			// check for no available transactions
 			try {
				if (seleniumWebDriver.findElement(By.xpath("//div[contains(.,'keine Umsätze ')]")) != null) {
					doctext =
							doctext
									+ "\n"
									+ "Datum;"
									+ "Beschreibung;"
									+ "Betrag EUR"
									+ "\n"
									+ "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
				}
			} catch (Exception waiterror) {
				// Any exception from the lookup counts as transactions being present, so the CSV
				// export runs.
				haveNewTrans = true;
				LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt)
						+ "xpath //div[contains(.,'Keine Umsätze ')] NICHT gefunden; Es sollten"
						+ " neue Transaktionen vorhanden sein ...");
			}
			// With this flag false, the bill section always uses the live postbox and real
			// downloads.
			boolean localPDFTest = false;
			// /*****************************
			// PDF-part
			String transDataPDFs = "";
			// only if we have new transactionts in csv or localTest is activated
			File downloadedFile = null;
			// Holds the upper-case extension of the last downloaded CSV file, which is used for
			// the wrong-file check and the trace output.
			String filetype = "";
			// localTest-section for local file read (debug reason)
			boolean localTest = false; // only for local program tests..... must be false by runtime
			// Disabled branch: with localTest false the file is never preset, and the loop below
			// downloads it.
			if (localTest) {
				String docFixTempFilePath = "/Users/sampleuser/Desktop/Kontoauszug.csv";
				// Läd die Transaktionsdaten aus einer Datei
				downloadedFile = new File(docFixTempFilePath);
			}
			// Retry state for the CSV download; the bill loop later reuses both variables and
			// resets them per bill.
			boolean downloadedFileIsFalse = false;
			int downloadCount = 1;
//			localTest section for local file read (debug reason)
			if (haveNewTrans || localTest) {
				// Each pass clicks the export link once and waits for the newest file in the
				// download directory. The loop repeats only when that file has a page or script
				// extension.
				do {
					if (!localTest) { // !localTest == normal runtime section
						// -- click and check pagesource for error
						try {
							// When the CSV link cannot be clicked, the error lists every link on
							// the page so the log shows what the page offered instead.
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "csvExport",
									"//a[contains(.,'CSV')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
									WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)
									+ "\nAuf dieser Seite befindliche Links zur Analyse:"
									+ SeleniumUtils.getFormatedListOfAllWebElements(seleniumWebDriver, "//a",
											externalLogger));
						}
						LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
								+ "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
						// Bounds the in-progress wait: 60 rounds of at least 500 ms each, about 30
						// seconds, plus any time spent waiting for a file to appear.
						int downloadRounds = 0;
						do {
							Thread.sleep(500);
							// holt sich das letzte gedownloadete File im download-verzeichnis
							// check whether the latest downloaded file exists or not (zero)
							int waiter = 0;
							// Polls the directory named by the selenium.downloads.path system
							// property once per second, up to 30 times, until
							// FileSysUtils.lastFileModified returns a file.
							do {
								downloadedFile =
										FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
								// waiter bis die csv-Datei vorhanden bzw. geladen bzw. fertig downgeloadet wurde bzw.
								// bis der waiter 30 Sekunden durchgelaufen ist)
								if (downloadedFile == null) {
									Thread.sleep(1000);
									waiter++;
								}
							} while (downloadedFile == null && waiter < 30);
							// check whether the latest downloaded file exists or not (zero)
							if (downloadedFile == null || !downloadedFile.exists()) {
								// No file after 30 polls, or a file that disappeared, is reported
								// with both configured paths so the user can add them to any
								// blocking software's exceptions.
								isSelfException = true;
								throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert"
										+ " ein Sicherheitsprogramm? Außnahmen für die Pfade: '"
										+ System.getProperty("chromium.root.path") + "' und '"
										+ System.getProperty("selenium.downloads.path") + "' eintragen");
							}
							// Warten wenn crdownload-datei vorhanden
						} while (downloadedFile.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60);
						// Still a .crdownload file after 60 rounds means the browser never
						// finished writing it, so the run aborts rather than parse a partial file.
						if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
					}
					LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod + "downloaded file: "
							+ downloadedFile.getAbsolutePath());
					// Only the extension is checked; content is not inspected, so any file that is
					// not txt, htm, html, asp or js is read as the statement.
					filetype = FilenameUtils.getExtension(downloadedFile.getAbsolutePath()).toUpperCase();
					// retry if a text or web page was downloaded instead of the statement
					if (filetype.toLowerCase().equals("txt") || filetype.toLowerCase().equals("htm")
							|| filetype.toLowerCase().equals("html") || filetype.toLowerCase().equals("asp")
							|| filetype.toLowerCase().equals("js")) {
						// A wrong file is deleted so the next lastFileModified call does not find
						// it again, and the attempt counter goes up.
						LogWarn.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod + "wrong downloaded file: "
								+ downloadedFile.getAbsolutePath() + " / falscher Dateityp, versuche es nochmals ...");
						if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
						downloadCount++;
						downloadedFileIsFalse = true;
					} else {
						downloadedFileIsFalse = false;
					}
					// give up after three wrong downloads
					if (downloadCount >= 4) {
						// downloadCount starts at 1 and grows by one per wrong file: 2, 3, then 4
						// after the third wrong download, which ends the run here instead of
						// looping forever.
						isSelfException = true;
						throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument"
								+ " geliefert");
					}
				} while (downloadedFileIsFalse);
				String fileResponse = "";
				// The CSV is read as UTF-8. Because this value is fixed, the conversion branch
				// below is skipped and the text is used as read.
				String fileencoding = "UTF-8"; // file encoding for the csv-files
				// read the file with the given encoding
				fileResponse = new String(FileUtils.readFileToString(downloadedFile,Charset.forName(fileencoding)));
				// Dumps the raw file text at trace level between BEGIN and END markers, so the
				// exact export can be recovered from the log when parsing fails.
				LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
						+ "raw-fileResponse witout file-encoding convert:\n\n======================"
						+ " BEGIN DATA ======================\n" + fileResponse
						+ "\n======================= END DATA =======================\n");
				// encode the read file into given file-encoding and write it in the string
				if (!fileencoding.equals("UTF-8")) {
					LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt) + getLogMethod + "CSV-Datei mit"
							+ " Zeichen-Codierung '" + fileencoding + "' auslesen und zu System-Codierung '"
							+ System.getProperty("file.encoding") + "' konvertieren...");
					byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
					doctext = new String(filebytes, System.getProperty("file.encoding"));
				} else {
					// The file text replaces the default header built earlier; from here on
					// transactionData is exactly the CSV content.
					doctext = fileResponse;
				}
				LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                        + "getDataExport: soeben abgeholte und ausgelesene " + filetype + "-Auszug (text):\n\n"
                        + "====================== BEGIN DATA ======================\n" + doctext
                        + "\n======================= END DATA =======================\n");
				if (!localTest) {
					LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
							+ "deleting downloaded transactions-file ...");
					// The CSV is removed after reading so it cannot be picked up as the newest
					// download by the bill loop that follows.
					FileSysUtils.forceDeleteTarget(downloadedFile);
				}
			}
			// When no transactions were found, this is the short default text with the 'keine
			// aktuellen Transaktionen' line. It still runs through the CSV parser later, where its
			// rows fail the date check and are skipped.
			transactionData = doctext;
			// only for testing
			if (!localPDFTest) {
	
				// Postfach öffnen
				LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt) + getLogMethod
						+ WebUtils.getShortName(bankArt) + "-Rechnungen aufrufen ... (GET " + WebUtils.getMainURL(bankArt)
						+ "/postbox/overview)");
				// Tells the progress monitor that the bill download starts; no percentage changes
				// until all bills are processed.
				MonitorLog.invoke(MonitorLog, "Es werden alle notwendigen PDF-Abrechnungen abgerufen ... bitte warten ...");
				// -- get and check pagesource for error
				try {
					// Navigates directly by URL instead of clicking, then waits for the loader
					// before any postbox element is looked up.
					seleniumWebDriver.get(WebUtils.getMainURL(bankArt) + "/postbox/overview");
					SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true,
							externalLogger);
					LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
							+ "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}
	
				// -- click on bills filter button
				String billFilterPath =
						"(//button[contains(@class,'filter-button') and contains(.,'Rechnungen')])[2]";
				// Unlike the one-second waits above, this waits up to 30 seconds. A timeout here
				// is not caught locally, so it reaches the final catch as an unexpected error with
				// a stack trace.
				wait30.until(ExpectedConditions.presenceOfElementLocated(By.xpath(billFilterPath)));
				// --------------------------------
				// short wait before clicking the filterbutton
				Thread.sleep(500);
				// --------------------------------
				try {
					// Selects the second 'Rechnungen' filter button so that only bills are listed.
					// The short sleep above gives the list time to settle before the click.
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "billsFilterButton",
							billFilterPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
							WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}
				// -- check pagesource for error
				String pageDownlodsResponse = seleniumWebDriver.getPageSource();
				// Prüfung auf Fehler auf Webseite und dynamisch, (Troubleshooting) Auslesen und Ausgabe der getätigten
				// Request bei Fehlverhalten
				try {
					// Checks the filtered postbox page for a server error before any bill link is
					// read; the server message is passed on unchanged.
					WebUtils.checkSeleniumResponseHasError(pageDownlodsResponse, seleniumWebDriver, bankArt, externalLogger,
							externalProgressMonitor, externalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}
			}
			// start building the Rechnungen String for results
			transDataPDFs =
					"Gesammelte Rechnung(en) für ein Konto der " + WebUtils.getLongName(bankArt) + "\n\n\n"
							+ "Datum des Auszugs:;" + (new Date()) + "\n" + "Kontostand:;" + amount + "\n"
							+ "Verfügbarer Betrag:;" + availableAmount + "\n\n";
			// check if is more than one bill - mult bills are spread upon pages
			boolean haveNextSite = false;
			// haveNextSite drives the page loop and haveNextPDFs the per-bill loop; both are
			// cleared when a bill is older than fromDate.
			boolean haveNextPDFs = false;
			// Keeps the text of the bill being processed so the IOException handler can name it in
			// its warning.
			String nextBillToReadAsText = "";
			// billDateTextBefore holds the previous bill's date, or the current one on the first
			// round; it is parsed and logged only.
			String billDateText = null;
			String billDateTextBefore = null;
			// Only IOException is handled here; it stops bill collection with a warning and keeps
			// what was gathered. Every other failure propagates.
			try {
				// One pass per postbox page. The next-page button is clicked at the end of the
				// last bill on a page, and the loop repeats while haveNextSite is true.
				do {
					haveNextPDFs = false;
					// check for different available bills
					// path for links
					String billLinksPath = "//div[contains(@class,'kkb-postbox-list-item__subject')]";
					// prepare arraylist
					ArrayList<String> sortedBillLinksDates = null;
					// billLinks holds the live elements and sortedBillLinksDates the date strings
					// in processing order. Both stay null when the no-bills notice is shown.
					List<WebElement> billLinks = null;
					// start at first bill read from ['Rechnungen']-filter
					int billRound = 0;
					if (!localPDFTest) {
						try {
							// When the notice is present, a placeholder table is appended and
							// haveNextPDFs stays false, so the bill loop below does not run for
							// this page.
							if (seleniumWebDriver.findElement(By.xpath("//div[contains(.,'Es sind keine ')]"))
									!= null) {
								transDataPDFs =
										transDataPDFs
												+ "Kaufdatum;" + "Umsatz/Ort;"
												+ "Buchungsdatum;" + "Währung;" + "Betrag;" + "Kurs;"
												+ "Betrag in Euro"
												+ "\n"
												+ "Im Abrufzeitraum sind keine PDF-Abrechnungen vorhanden";
							}
						} catch (Exception waiterror) {
							// The lookup throwing means bills are listed, so the links are
							// collected and sorted before the bill loop starts.
							haveNextPDFs = true;
							LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + "xpath //div[contains(.,'Es sind"
									+ " keine ')] NICHT gefunden; Es sollten PDF-Abrechnungen vorhanden sein...");
							// get number of bills
							LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt)
									+ "Lese alle Rechnungs-Links um Anzahl zu erhalten ...");
							// get all available bills
							billLinks = seleniumWebDriver.findElements(By.xpath(billLinksPath));
							// shows the format links for debug
							SeleniumUtils.showFormatedListOfAllWebElementsInLog(seleniumWebDriver, billLinksPath,
									externalLogger);
							LogDebug.invoke(LogDebug,
									WebUtils.getLogIdent(bankArt)
											+ "Formatiere und sortiere die Rechnungs-Links um sicher saubere Reihenfolge"
											+ " zu bearbeiten...");
							// Extracts a d.m.yyyy date from each link text with the regex and
							// returns the dates as sorted strings; the bill loop walks this list
							// by index instead of using the page order.
							sortedBillLinksDates =
									SeleniumUtils.getSortedDatesAsStringOfAllWebElements(seleniumWebDriver,
											billLinksPath, "(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})", true, externalLogger);
							// remember the date of the newest bill
							if (newestBillDate == null)
                            {
                                // Only the first page sets this, because it is only assigned while
                                // still null; entry 0 of that page's sorted list becomes the
                                // cut-off for CSV rows.
                                newestBillDate = sortedBillLinksDates.get(0);
                                LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + "newestBillDate: " + newestBillDate);
                            }
						}
					} else {
						haveNextPDFs = true;
					}
					// Processes one bill per round. It ends when the page's last bill is done,
					// when a bill is older than fromDate, or in the local test mode after one
					// bill.
					while (haveNextPDFs) {
						File downloadedBill = null;
						String billtext = null;
						String fileType = "";
						WebElement nextBillLinkFromSortedDates = null;
						// re-read all bill-links, the page may have been reloaded
						if (!localPDFTest) {
							// Links are looked up again every round because closing the download
							// tab and clicking can re-render the list, which would make previously
							// found elements stale.
							billLinks = seleniumWebDriver.findElements(By.xpath(billLinksPath));
						}
						// if we have really some pdfs here
	
						if (!localPDFTest) {
							// get date of current element out of pre-sort list
							billDateText = sortedBillLinksDates.get(billRound);
							// For round n the previous date is entry n-1; on round 0 there is no
							// predecessor, so the current date is reused.
							if (billRound > 0) {
								billDateTextBefore = sortedBillLinksDates.get(billRound - 1);
							} else {
								// use the date of the first round again
								billDateTextBefore = billDateText;
							}
							// search the link with the same date as needed in the pre-sort list
							for (int i = 0; i < billLinks.size(); i++) {
								// if website datetime equalsTo sort-datetime than get this and exit for
								if (billLinks.get(i).getText().contains(billDateText)) {
									// Picks the first link whose text contains the date. If none
									// matches, nextBillLinkFromSortedDates stays null and the
									// click below fails inside the WebDriver error handler.
									nextBillToReadAsText = billLinks.get(i).getText();
									nextBillLinkFromSortedDates = billLinks.get(i);
									break;
								}
							}
							LogDebug.invoke(LogDebug,
									WebUtils.getLogIdent(bankArt)
											+ getLogMethod
											+ "Datum der Rechnung (Kreditkartenabrechnung) aus Listeneintrag die nun verarbeitet wird: "
											+ billDateText + " [" + nextBillToReadAsText
											+ "]");
							// Bill dates are parsed with dd.MM.yyyy; a date string in another form
							// throws ParseException, which ends the run as an unexpected error.
							Date billDate = new SimpleDateFormat("dd.MM.yyyy").parse(billDateText);
							LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod + "billDate: "
									+ billDate + " | " + Long.toString(billDate.getTime()));
							Date billDateBefore = new SimpleDateFormat("dd.MM.yyyy").parse(billDateTextBefore);
							LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
									+ "billDateBefore: " + billDateBefore + " | "
									+ Long.toString(billDateBefore.getTime()));
							// stop if the bill is older than the given start date
							if (billDate.getTime() < fromDate.getTime() && localPDFTest == false) {
								// The cut-off uses fromDate as parsed from the caller's value, not
								// the clamped string. The first bill older than it stops both the
								// bill loop and the page loop, because the sorted walk reaches
								// older bills only after newer ones.
								LogDebug.invoke(LogDebug, "BillDateText=" + billDateText + ";"
										+ "fromDateSimple=" + fromDateSimple + " --- Billdate '"
										+ String.valueOf(billDate.getTime())
										+ "' soll nun kleiner sein als fromDate: '"
										+ String.valueOf(fromDate.getTime()));
								LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt) + "Rechnung ("
										+ billLinks.get(billRound).getText()
										+ ") liegt außerhalb des Abrufdatum ... daher kein weiterer Abruf mehr");
								// Clearing both flags before the break ensures the page loop does
								// not click to a further page either.
								haveNextPDFs = false;
								haveNextSite = false;
								break;
							}
						} else {
							// file test section for local tests
							String docFixTempFilePath = "/Users/sampleuser/Desktop/Kontoauszug.pdf";
							/* only for testing */
							downloadedBill = new File(docFixTempFilePath);
						}
						// Each bill gets its own budget of three attempts, shared by missing-file
						// retries and wrong-type retries.
						downloadedFileIsFalse = false;
						downloadCount = 1;
						// Repeats the download of the same bill while the newest file has a page
						// or script extension.
						do {
							// click the link for download
							if (!localPDFTest) {
								// open link on website (download is directly and next step is to find the download in
								// the download folder)
								String billViewLinkPath = "//*[contains(@class,'download__container')]";
								try {
									LogDebug.invoke(LogDebug,
											WebUtils.getLogIdent(bankArt) + getLogMethod
													+ "[headless download-fix in js-tab] current original windowhandle are: "
													+ seleniumWebDriver.getWindowHandle());
									LogDebug.invoke(LogDebug,
											WebUtils.getLogIdent(bankArt) + getLogMethod
													+ "[headless download-fix in js-tab] current original pagetitle: "
													+ seleniumWebDriver.getTitle());
									LogDebug.invoke(LogDebug,
											WebUtils.getLogIdent(bankArt) + getLogMethod
													+ "[headless download-fix in js-tab] current original url: "
													+ seleniumWebDriver.getCurrentUrl());
									// Scrolls to the top, clicks the bill entry to open its
									// detail, then clicks the download container. The JS and
									// jQuery waits between steps let the page finish updating
									// before the next action.
									JavascriptExecutor jse = (JavascriptExecutor) seleniumWebDriver;
									jse.executeScript("window.scrollTo(document.body.scrollHeight,0)");
									SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
									// Opens the bill's detail view; the download element it
									// reveals is clicked next.
									nextBillLinkFromSortedDates.click();
									SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
									Thread.sleep(500);
									jse.executeScript("window.scrollTo(document.body.scrollHeight,0)");
									SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
									// open the download link - in headless mode this opens a new windowhandle
									try {
										// Clicking the download element may open a new window,
										// which is why the window handles are inspected after this
										// block.
										SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "billViewLink",
												billViewLinkPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
												WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
									} catch (Exception error) {
										isSelfException = true;
										throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
									}
	
									SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
									// just add a little wait, if the Syncwait from Utils way not enough sharpen than here
									Thread.sleep(1000);
								} catch (Exception error) {
									isSelfException = true;
									throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
								}
	
								// switch window to new Tab
								String originalWindowHandle = seleniumWebDriver.getWindowHandle();
								// The last handle in the set is taken as the new tab. If no new
								// tab opened, this is the original window and the close step below
								// is skipped.
								ArrayList<String> windowHandles =
										new ArrayList<String>(seleniumWebDriver.getWindowHandles());
								LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
                                        + "[headless download-fix in js-tab] all current windowhandles: "
                                        + windowHandles);
								// Change the control to new window tab
								LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
                                        + "[headless download-fix in js-tab] *** switch the windowhandle to"
                                        + " second tab ***");
								// Switches to the last handle so that the download wait runs in
								// the tab that started it.
								seleniumWebDriver.switchTo().window(windowHandles.get(windowHandles.size() - 1));
								LogDebug.invoke(LogDebug,
										WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "[headless download-fix in js-tab] title of second Page/Tab (after switch): "
												+ seleniumWebDriver.getTitle());
								LogDebug.invoke(LogDebug,
										WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "[headless download-fix in js-tab] url of second Page/Tab (after switch): "
												+ seleniumWebDriver.getCurrentUrl());
								LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
                                        + "Warte auf die Fertigstellung des Downloads einer PDF-Rechnung ...");
	
								// Same wait scheme as for the CSV: up to 30 one-second polls for a
								// file, then up to 60 half-second rounds while the file is still a
								// .crdownload.
								int downloadRounds = 0;
								do {
									Thread.sleep(500);
									// download the latest file in selected dir
									// check whether the latest downloaded file exists or not (zero)
									int waiter = 0;
									do {
										downloadedBill =
												FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
										// waiter bis die Datei vorhanden bzw. geladen bzw. fertig downgeloadet
										// wurde bzw. bis
										// der waiter 30 Sekunden durchgelaufen ist)
										if (downloadedBill == null) {
											Thread.sleep(1000);
											waiter++;
										}
									} while (downloadedBill == null && waiter < 30);
									// When no file appeared, the download element is clicked again
									// and counted as an attempt, up to the limit of four checked
									// above; on the fourth missing file the run ends with the path
									// hint.
									if (downloadedBill == null || !downloadedBill.exists()) {
										if (downloadCount >= 4) {
											isSelfException = true;
											throw new Exception(
													"Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert"
															+ " ein Sicherheitsprogramm? Außnahmen für die Pfade: '"
															+ System.getProperty("chromium.root.path") + "' und '"
															+ System.getProperty("selenium.downloads.path")
															+ "' eintragen");
										} else {
											// if the page not really got loaded on the first time
											try {
												SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "billViewLink",
													billViewLinkPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
													WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						
											} catch (Exception error) {
												isSelfException = true;
												throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
											}
											// The extra click costs one attempt from the same
											// counter the wrong-type check uses, so a missing file
											// and a wrong file together can exhaust the three
											// tries.
											downloadCount++;
											// give the page some space to be loading ...
											Thread.sleep(500);
											// After the retry click the directory is read once
											// more without the 30-second poll. If it is still
											// empty, the next line fails on the null file and the
											// run ends in the outer handler.
											waiter = 0;
											downloadedBill =
													FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
										}
									}
									// Warten wenn crdownload-datei vorhanden
								} while (downloadedBill.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60);
								// A bill still in progress after 60 rounds ends the run, just like
								// an unfinished CSV.
								if (downloadedBill.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
								// close the download tab and return to the bill list
								if (!seleniumWebDriver.getWindowHandle().equals(originalWindowHandle)) {
									// Closes the download tab and returns to the list window, so
									// the next round's link lookup runs against the bill list.
									seleniumWebDriver.close();
									seleniumWebDriver.switchTo().window(originalWindowHandle);
								}
							}
							LogDebug.invoke(LogDebug,
									WebUtils.getLogIdent(bankArt) + getLogMethod + "downloaded file: "
											+ downloadedBill.getAbsolutePath());
							// Extension check identical to the CSV one; only txt, htm, html, asp
							// and js count as a wrong download.
							fileType = FilenameUtils.getExtension(downloadedBill.getAbsolutePath()).toUpperCase();
							if (fileType.toLowerCase().equals("txt") || fileType.toLowerCase().equals("htm")
									|| fileType.toLowerCase().equals("html") || fileType.toLowerCase().equals("asp")
									|| fileType.toLowerCase().equals("js")) {
								LogWarn.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod + "wrong downloaded file: "
										+ downloadedBill.getAbsolutePath() + " / Falscher Dateityp, versuche es nochmals ...");
								// A wrong file is deleted so it cannot be picked up again as the
								// newest download, and the attempt counter goes up.
								if (!localPDFTest) { FileSysUtils.forceDeleteTarget(downloadedBill); }
								downloadCount++;
								downloadedFileIsFalse = true;
							} else {
								downloadedFileIsFalse = false;
							}
							// give up after three failed attempts
							if (downloadCount >= 4) {
								// Reached after the third failed attempt for this bill; the whole
								// retrieval stops rather than skipping the bill.
								isSelfException = true;
								throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches"
										+ " Dokument geliefert");
							}
						} while (downloadedFileIsFalse);
	
						MemoryUsageSetting.setupTempFileOnly();
						// PDDocument.load throws IOException for an unreadable or truncated file,
						// which the IOException handler turns into a warning that ends the bill
						// collection.
						PDDocument pdf = PDDocument.load(downloadedBill);
						LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
                                + "[PDDocument.load FILE]: " + (pdf));
						LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod + "Erzeuge einen"
                                + " Kontoauszug aus PDF ...");
						try {
							// Using ';' as the word separator and sorting text by position turns
							// each printed table line into a semicolon-separated row that the CSV
							// parser can split later.
							PDFTextStripper stripper = new PDFTextStripper();
							stripper.setWordSeparator(";");
							stripper.setSortByPosition(true);
							billtext = stripper.getText(pdf);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception(
									"Beim Lesen der PDF hat es Fehler gegeben (siehe Log)\nLog-Eintrag: "
											+ ExceptionUtils.getStackTrace(error));
						}
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                                + "getDataExport: soeben abgeholte und umgewandelte PDF-Rechnung (pdftext): \n"
                                + billtext);
						// close the PDF document
						pdf.close();
						// cut out all unuseful textparts, keep only the transactions block
						String header = "Kaufdatum;Umsatz/Ort;Buchungs";
						// The block starts at the table header and ends at the end of the line
						// holding 'Neuer Kontostand;'. When the header is missing, indexOf yields
						// -1 and the substring call throws.
						int idxStart = (billtext.indexOf(header));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                                + "billtext - idxStart: " + idxStart);
						// next $idx must after start
						int idxEnd = (billtext.indexOf("Neuer Kontostand;", idxStart));
						// end of the row after the last data
						idxEnd = (billtext.indexOf("\n", idxEnd));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                                + "billtext - idxEnd: " + idxEnd);
						// HTML entities are decoded after cutting, so the later string searches
						// match plain characters.
						billtext = StringCharUtils.unescapeHtml4(billtext.substring(idxStart, idxEnd));
						// cut out the page breaks between repeated headers
						while (billtext.lastIndexOf(header) > 10) {
							// find out what Bill-Version are currently read
							int startCutIDX = -1;
							// Each pass removes one page-break region: from the start of the line
							// with a page-footer marker up to the end of the next repeated header
							// line. The loop ends when the last header occurrence lies within the
							// first 10 characters, meaning only the leading header is left.
							int endCutIDX = -1;
							// Two bill layouts are recognised by their footer text; the first is
							// used when its notice sentence is present, otherwise the
							// 'Kontoverbindung bei Einzahlungen' line marks the break.
							if (billtext.contains("Prüfen Sie Ihre Kartenabrechnung unverz")) {
								// Version 01
								startCutIDX = (billtext.lastIndexOf("\n", billtext.indexOf("Prüfen Sie Ihre Kartenabrechnung unverz")));
							} else {
								// Version 02
								startCutIDX = (billtext.lastIndexOf("\n", billtext.indexOf("Kontoverbindung bei Einzahlungen")));
							}
							// The end of the region is the line after the repeated header: in one
							// layout after a row containing 'datum;rung;EUR', in the other after
							// the next full header marker.
							if (billtext.contains("datum;rung;EUR")) {
								// Version 01
								endCutIDX = (billtext.indexOf("\n", billtext.indexOf("datum;rung;EUR", startCutIDX)));
							} else {
								// Version 02
								endCutIDX = (billtext.indexOf("\n", billtext.indexOf(header, startCutIDX)));
							}
							// Keeps everything before the footer line and everything from the
							// newline that ends the repeated header; for example, 'rows
							// A\nfooter…\nheader\nrows B' becomes 'rows A\nrows B'.
							billtext =
									billtext.substring(0, startCutIDX)
											+ billtext.substring(endCutIDX);
						}
						if (!localPDFTest) {
							LogDebug.invoke(LogDebug,
									WebUtils.getLogIdent(bankArt) + getLogMethod + "deleting downloaded pdf-bill file ...");
							// The bill file is deleted after parsing, so the next bill's download
							// wait cannot mistake it for the new file.
							FileSysUtils.forceDeleteTarget(downloadedBill);
						}
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                                + "fileResponse: \n\n====================== BEGIN DATA ======================\n"
                                + billtext + "\n======================= "
                                + "END DATA =======================\n");
						// Double quotes are stripped because the later split treats '"' as a quote
						// character, and stray quotes from the PDF text would join cells.
						transDataPDFs += "\n\n" + billtext.replace("\"", "");
						// In the local test mode only the one fixed file is read.
						if (localPDFTest) {
							break;
						}
						// if round to number of bills set round to "next page" mode else goes to "final" situation
						if (billRound < (billLinks.size() - 1) && !localPDFTest) {
							// More entries on this page: advance to the next sorted date and
							// restart the bill loop.
							billRound++;
							continue;
						} else {
							// check wenn weitere Seiten mit Einträgen vorhanden
							haveNextPDFs = false;
							// after loop update to next pages
							String pagingNavPath = "//*[contains(@class,'paging__position')]";
							// After the page's last bill, the paging label decides whether another
							// page exists. A missing label is treated as a single page.
							try {
								if (seleniumWebDriver.findElement(By.xpath(pagingNavPath)) != null) {
									String pagePosition =
											seleniumWebDriver.findElement(By.xpath(pagingNavPath)).getText();
									LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                                            + "currentPagePosition: " + pagePosition);
									// The label is split on ' von '; for '2 von 3' current is 2
									// and last is 3, so the next-page button is clicked and the
									// page loop runs again.
									int currentPage = Integer.valueOf(pagePosition.split(" von ")[0]);
									int lastPage = Integer.valueOf(pagePosition.split(" von ")[1]);
									if (currentPage < lastPage) {
										haveNextSite = true;
										// -- open next site
										try {
											// Clicking next re-renders the list; the page loop
											// then re-reads the no-bills notice, the links and the
											// sorted dates for the new page.
											SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "nextPageButton",
													"//*[@data-mat-icon-name='navigate-next']", WebUtils.LOADER_CATCHSTRING,
													WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT,
													true, externalLogger);
										} catch (Exception error) {
											isSelfException = true;
											throw new Exception(
													"WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
										}
									} else {
										haveNextSite = false;
									}
								} else {
									haveNextSite = false;
								}
							} catch (NoSuchElementException finderror) {
								// A missing paging label ends the page loop without error.
								haveNextSite = false;
								LogDebug.invoke(LogDebug,
										WebUtils.getLogIdent(bankArt) + "xpath " + pagingNavPath
												+ " NICHT gefunden; Es sollten keine weiteren "
												+ "Seiten vorhanden sein");
							}
						}
					}
				} while (haveNextSite == true);
			} catch (IOException ioerror) {
				// Bills already appended stay in transDataPDFs, and processing continues with the
				// CSV and PDF rows gathered so far.
				LogWarn.invoke(LogWarn, WebUtils.getLogIdent(bankArt) + getLogMethod + nextBillToReadAsText
                        + " konnte nicht gelesen werden! Bitte im Onlinebanking den Zugriff prüfen"
                        + " (IOException: Error: End-of-File)! Der PDF-Abruf wird daher hier beendet!");
				MonitorLog.invoke(MonitorLog, "Fehler-Warnung!: " + nextBillToReadAsText
                        + " konnte nicht gelesen werden! Bitte im Onlinebanking den Zugriff prüfen"
                        + " (IOException: Error: End-of-File)! Der PDF-Abruf wird daher hier beendet!");
			}
			// Full text report combining the CSV content and the bill blocks. It is only checked
			// for HTML here and does not end up in the returned list.
			String dataResponse = "";
			// In the local PDF test mode only the bill text is kept; in normal runs the header,
			// the CSV text and the bill text are concatenated.
			if (localPDFTest) {
				transactionData = "";
				dataResponse = transDataPDFs;
			} else {
				// finalize all String to first step
				dataResponse = "Automatisch generierter Kontoauszug für ein Konto der "
								+ WebUtils.getLongName(bankArt) + "\n\n\n" + "Datum des Auszugs:;" + (new Date())
								+ "\n" + "Zeitraum:;" + fromDateSimple + " bis "
								+ toDateSimple + "\n" + "Kontostand:;" + amount + "\n\n"
								+ "Buchungsdatum;" + "Valutadatum;" + "Transaktions-ID;" + "Kategorie;"
								+ "Kartennummer;" + "Kurz-Nr.;" + "Verwendungszweck;" + "Betrag;"
								+ "Fremdbetrag;" + "Fremdwährung;" + "Wechselkurs;" + "Bonuspunkte;"
								+ "Extrapunkte" + "\n" + transactionData + "\n\n\n" + transDataPDFs;
			}
			// Last progress report from this method; the remaining work is local parsing.
			MonitorSetPercent.invoke(MonitorSetPercent, 65);
			// -------------------------------
			LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                    + "dataResponse: \n\n====================== BEGIN DATA ======================\n" + dataResponse
                    + "\n======================= END DATA =======================\n");
			// Check for HTML that not accepted
			if (dataResponse.contains("<html") || dataResponse.contains("<head")) {
				// Thrown without setting the flag, so unless an earlier step had set it, the
				// message is reported with the generic prefix and a stack trace.
				throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
			}
			// -------------------------------
	
			String[] dataFile = new String[2];
			dataFile[0] = dataResponse; // Daten -> Umsatz als csv
			dataFile[1] = Double.toString(amount); // Endsaldo des Abrufs, als String!...
	
			// ##############################################################
			// ############################## does umsatzliste extract from file
			String[][] matrixArrayDataCSV = null; // Daten -> Umsatz als Array aus Daten aus der .csv-Datei
			String[][] matrixArrayDataPDF = null; // Daten -> Umsatz als Array aus Daten aus der PDF-Datei
			// work over bill string-csv to array
			matrixArrayDataCSV = StringCharUtils.data2matrixArray(transactionData, '"', ';', externalLogger);
			// Both texts are split on ';' with '"' as the quote character into row arrays; rows
			// may be null and may have different lengths, which the loops below check before use.
			matrixArrayDataPDF = StringCharUtils.data2matrixArray(transDataPDFs, '"', ';', externalLogger);
			// -------------------------------- transactionDataList ---------------------------------------
			ArrayList transactionDataList = new ArrayList();
			// Index of the next row in transactionDataList, advanced only after a row has all 20
			// fields, so it always equals the list size between rows.
			int arrayRowCount = 0;
			// Arraystring[Zeilennummer][Spaltennummer]
			// matrixArrayData im array-typ auf datum pürfen und wenn kein array ist überspringen bzw. matrixArrayDataa
			// lauslesen - CSV
			for (int i = 0; i < matrixArrayDataCSV.length; i++) {
				// Null rows from the splitter are skipped; non-null rows must still prove they are
				// transactions through the date check.
				if (matrixArrayDataCSV[i] != null) {
					LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "matrixArrayDataCSV:"
							+ " Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf"
							+ " eine Umsatzzeile geprüft ...");
					// first try, check for date ...
					try {
						// A transaction row has a date in column 1. For a date the split gives
						// three numeric parts; a header such as 'Buchungsdatum' fails parseFloat
						// and is skipped, and text without enough dots fails at checkColumn[1] or
						// [2] and is skipped after a trace.
						String[] checkColumn = matrixArrayDataCSV[i][1].split("\\.");
						float testnumber = Float.parseFloat(checkColumn[0]);
						testnumber = Float.parseFloat(checkColumn[1]);
						testnumber = Float.parseFloat(checkColumn[2]);
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + "matrixArrayDataCSV: "
                                + "OK - diese hat die Grund-Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
					} catch (NumberFormatException e) {
						continue;
					} catch (ArrayIndexOutOfBoundsException e) {
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + e.toString());
						continue;
					}
					// --------------------------------
					// NOTE HIER: filtere die 0-Umsätze aber gebe auch die Punkteumsäzte (Amazon) raus
					if ((matrixArrayDataCSV[i][8] != null
							&& !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][8])
							&& !matrixArrayDataCSV[i][8].equals("0") && !matrixArrayDataCSV[i][8]
							.equals("0,00")) || !matrixArrayDataCSV[i][3].contains("AMAZON PUNKTE")) {
						// The enclosing test lets a row through when column 8 holds a non-zero
						// amount or column 3 lacks 'AMAZON PUNKTE'. Here, rows with an amount go
						// on to the value-date check, while zero-amount rows are counted as
						// pending below. Zero means null, empty, '0' or '0,00'.
						if (matrixArrayDataCSV[i][8] != null
								&& !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][8])
								&& !matrixArrayDataCSV[i][8].equals("0") && !matrixArrayDataCSV[i][8].equals("0,00")) {
							// EUR-Buchungs-Umsatz
							if (matrixArrayDataCSV[i][2] != null
									&& (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][2])
									|| !matrixArrayDataCSV[i][3].contains("AMAZON PUNKTE"))) {
								// und er hat auch ein Valuta-Datum
								if (matrixArrayDataCSV[i][2] != null
										&& !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][2])) {
									// Parsed per row from newestBillDate; it stays null when no
									// bill list was read, and then the cut-off below never
									// applies.
									Date lastBillDate = null;
									if (newestBillDate != null) {
										lastBillDate = new SimpleDateFormat("dd.MM.yyyy").parse(newestBillDate);
										LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
                                                + "lastBillDate: " + lastBillDate + " | " + Long
                                                .toString(lastBillDate.getTime()));
									}
									// for odl amzon punte - set data equals to first date as it has
									if (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][2])) {
										matrixArrayDataCSV[i][2] = matrixArrayDataCSV[i][1];
									}
									// prüfen, ob transaction-valuta date (string) überhaupt in dem datum in
									// billLinks|bills enthalten ist (bis auf Datum-Vergleich)
									Date currentCSVdate =
											new SimpleDateFormat("dd.MM.yyyy").parse(matrixArrayDataCSV[i][2]
													.substring(0, 10));
									LogDebug.invoke(LogDebug, WebUtils.getLogIdent(bankArt) + getLogMethod
                                            + "CurrentCSVdate: " + currentCSVdate + " | " + Long
                                            .toString(currentCSVdate.getTime()));
									// if currentDate is before or same to lastBill currentDate - do nothing futher
									// (previous bill contains )
									if (lastBillDate != null && currentCSVdate.getTime() <= lastBillDate.getTime()
											&& localPDFTest == false) {
										// This is a break, not a continue: the first row whose
										// value date is on or before the newest bill date ends the
										// whole CSV pass, so every later row is dropped too. This
										// only works when the CSV lists its newest rows first.
										LogDebug.invoke(LogDebug, "NewestBillDate="
												+ newestBillDate + ";" + "currentCSVdate="
												+ matrixArrayDataCSV[i][2].substring(0, 10) + " --- CurrentCSVdate '"
												+ String.valueOf(currentCSVdate.getTime())
												+ "' soll nun kleiner oder gleich sein als NewestBillDate: '"
												+ String.valueOf(lastBillDate.getTime()));
										LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt)
										+ "CSV-Zeile (" + matrixArrayDataCSV[i][0] + ";"
										+ matrixArrayDataCSV[i][1] + ";" + matrixArrayDataCSV[i][2]
									    + ") ist in PDF-Rechnung enthalten "
									    + "... daher kein weiteres Auslesen mehr");
										break;
									}
									try {
										// Each accepted row gets exactly 20 fields in this order:
										// booking date, value date, amount, balance 0, currency
										// EUR, type, purpose, seven empty reference fields with
										// the comment at 12, the 1-based source row number i+1,
										// and a false marker. Dates go through
										// SysUtils.getDate(year, month - 1, day), so day 15 of
										// month 03 is passed as month 2.
										transactionDataList.add(new ArrayList()); // create arraypart fpr subarray
										// --------------------------------
										// fill first value - Datum (Start-Datenbank-Box)
										String[] arraydatum = matrixArrayDataCSV[i][1].substring(0, 10).split("\\.");
										((ArrayList) transactionDataList.get(arrayRowCount))
												.add(SysUtils.getDate(
														Integer.parseInt(arraydatum[2], 10),
														Integer.parseInt(arraydatum[1], 10) - 1,
														Integer.parseInt(arraydatum[0], 10)));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][0]  hat nun folgenden Inhalt: (Datum)               : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(0));
										// --------------------------------
										// fill second value - Valuta (Start-Datenbank-Box)
										String[] arrayvaluta = matrixArrayDataCSV[i][2].substring(0, 10).split("\\.");
										((ArrayList) transactionDataList.get(arrayRowCount))
												.add(SysUtils.getDate(
														Integer.parseInt(arrayvaluta[2], 10),
														Integer.parseInt(arrayvaluta[1], 10) - 1,
														Integer.parseInt(arrayvaluta[0], 10)));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][1]  hat nun folgenden Inhalt: (Valuta)              : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(1));
										// --------------------------------
										// fill third value - Betrag in EUR
										if (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][8])) {
											// Guards the amount parse; a missing amount ends the
											// run with a self-raised message.
											isSelfException = true;
											throw new Exception("Der Betrag konnte nich ausgelesen da das Felde leer sind");
										}
										// The parsed amount is stored with the sign flipped, so a
										// CSV value of 12,50 ends up as -12.5 in the row.
										double Betrag = Double.parseDouble(StringCharUtils
												.parseAndFormatAmount(matrixArrayDataCSV[i][8], externalLogger));
										
										// invert the sign of the CSV amount
										Betrag = Betrag * -1;
										((ArrayList) transactionDataList.get(arrayRowCount)).add(Betrag);
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][2]  hat nun folgenden Inhalt: (Betrag)              : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(2));
										// --------------------------------
										// fill fourth value - Saldo (Start-Datenbank-Box)
										((ArrayList) transactionDataList.get(arrayRowCount))
												.add(Double.parseDouble("0"));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                                                + "transactionDataList[" + arrayRowCount
                                                + "][3]  hat nun folgenden Inhalt: (Saldo)               : "
                                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(3));
										// --------------------------------
										// fill fifth value - Währung ISO (EUR)
										((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][4]  hat nun folgenden Inhalt: (Währung)             : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(4));
										// --------------------------------
										// fill sixt value - Umsatzart
										((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayDataCSV[i][4]);
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][5]  hat nun folgenden Inhalt: (Umsatzart)           : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(5));
										// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
										// fill seven value - Verwendungszweck
										if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][3])) {
											((ArrayList) transactionDataList.get(arrayRowCount))
													.add(StringCharUtils.shrinkString(matrixArrayDataCSV[i][3]));
										} else {
											((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
										}
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(6));
										// --------------------------------
										// fill eigth value - IBAN
										((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][7]  hat nun folgenden Inhalt: (IBAN)                : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(7));
										// --------------------------------
										// fill nineth value - BIC
										((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][8]  hat nun folgenden Inhalt: (BIC)                 : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(8));
										// --------------------------------
										// fill tenth value - Gegenkonto-Name
										((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(9));
										// --------------------------------
										// fill elenen value - Gegenkonto-Nummer
										((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(10));
										// --------------------------------
										// fill twelve value - Gegenkonto-Nummer - Gegenkonto-BankleitzahlBLZ
										((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(11));
										// --------------------------------
										// fill thirteenth value - Kommentar where Fremdbetrag, Fremdwährung, Wechselkurs
										// gathered
										String kommentarText = "";
										// Columns 5 to 7 carry the foreign amount, currency and
										// exchange rate. Column 0 is shown as the masked card
										// number, and columns 9 and 10 as bonus points.
										String foreignAmount = StringCharUtils.shrinkString(matrixArrayDataCSV[i][5]);
										String foreignCurrencyName = StringCharUtils.shrinkString(matrixArrayDataCSV[i][6]);
										String foreignExchange = StringCharUtils.shrinkString(matrixArrayDataCSV[i][7]);
										// card number and bonus points
										String shortCardNumber = StringCharUtils.shrinkString(matrixArrayDataCSV[i][0]);
										String bonusPoints = StringCharUtils.shrinkString(matrixArrayDataCSV[i][9]).trim();
										String additionalBonusPoints = StringCharUtils.shrinkString(matrixArrayDataCSV[i][10]).trim();
										// The foreign block is added only for a real foreign
										// amount: a value containing '€' or equal to '0' is the
										// EUR amount again and is left out.
										if (!(StringCharUtils.isNullOrEmptyOrNothing(foreignAmount) || foreignAmount.contains("€") || foreignAmount.equals("0"))) {
											kommentarText = "Originalbetrag: " + foreignAmount;
											if (!StringCharUtils.isNullOrEmptyOrNothing(foreignCurrencyName)) {
												kommentarText = kommentarText + " " + foreignCurrencyName;
											}
											if (!StringCharUtils.isNullOrEmptyOrNothing(foreignExchange)) {
												kommentarText = kommentarText + "\n" + "Wechselkurs: " + foreignExchange;
											}
										}
										// The card number follows the foreign block after a blank
										// line, or starts the comment when there is no foreign
										// block.
										if (!StringCharUtils.isNullOrEmptyOrNothing(shortCardNumber)) {
											if (!StringCharUtils.isNullOrEmptyOrNothing(kommentarText)) {
												kommentarText = kommentarText + "\n\n";
											}
											kommentarText = kommentarText + "Kartennummer (maskiert): " + shortCardNumber;
										}
										// Bonus points of '0' are ignored, so a row that earned
										// none does not get an empty bonus line.
										if (!(StringCharUtils.isNullOrEmptyOrNothing(bonusPoints) || bonusPoints.equals("0"))) {
											if (!StringCharUtils.isNullOrEmptyOrNothing(kommentarText)) {
												kommentarText = kommentarText + "\n\n";
											}
											kommentarText = kommentarText + "Bonuspunkte: " + bonusPoints;
										}
										if (!(StringCharUtils.isNullOrEmptyOrNothing(additionalBonusPoints) || additionalBonusPoints.equals("0"))) {
											// Extra points follow regular bonus points on the next
											// line, but get a blank line before them when only
											// other comment text precedes; for example
											// 'Bonuspunkte: 5\nExtra-Bonuspunkte: 2'.
											if (!StringCharUtils.isNullOrEmptyOrNothing(kommentarText) && !StringCharUtils.isNullOrEmptyOrNothing(bonusPoints)) {
												kommentarText = kommentarText + "\n";
											} else if (!StringCharUtils.isNullOrEmptyOrNothing(kommentarText)) {
												kommentarText = kommentarText + "\n\n";
											}
											kommentarText = kommentarText + "Extra-Bonuspunkte: " + additionalBonusPoints;
										}
										((ArrayList) transactionDataList.get(arrayRowCount)).add(kommentarText);
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                                                + "transactionDataList[" + arrayRowCount
                                                + "][12] hat nun folgenden Inhalt: (Kommentar)           : "
                                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(12));
										// --------------------------------
										// fill fourteenth value - Primanotakennzeichen
										((ArrayList) transactionDataList.get(arrayRowCount))
												.add(StringCharUtils.shrinkString(new String("")));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(13));
										// --------------------------------
										// fill fifteenth value - Kundenreferenz
										((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(14));
										// --------------------------------
										// fill sixteenth value - EndToEnd-Referenz
										((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(15));
										// --------------------------------
										// fill seventeenth value - Mandatsreferenz
										((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(16));
										// --------------------------------
										// fill eighteenth value - Transactions-ID
										((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(17));
										// --------------------------------
										// fill nineteenth value - Referenz auf Zeile im RAW-Kontoauszug
										((ArrayList) transactionDataList.get(arrayRowCount)).add(i + 1);
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(18));
										// --------------------------------
										// fill twentieth value - boolean if already used
										((ArrayList) transactionDataList.get(arrayRowCount)).add(false);
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "transactionDataList[" + arrayRowCount
												+ "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "
												+ ((ArrayList) (transactionDataList.get(arrayRowCount))).get(19));
										// --------------------------------
										// at least increment the arrayRowCount
										arrayRowCount++;
									} catch (Exception error) {
										// Any error while building a row, such as a short array or
										// an unparsable date, ends the run and includes the stack
										// trace in the message.
										isSelfException = true;
										throw new Exception(
												"Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "
														+ ExceptionUtils.getStackTrace(error));
									}
								} else {
									// no valuta date - preview dataset, not added to the transactionDataList
									LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt)
											+ "matrixArrayDataCSV: Umsatz ohne Valuta-Datum, gilt als 'Vorgemerkt',"
											+ " Umsatzzeile wird daher nun ausgelassen ...");
									// A row with an amount but no value date counts as pending
									// first. If it has a non-zero amount, it is moved from the
									// pending count to the unbooked count.
									previewTransCount++;
									if (!matrixArrayDataCSV[i][8].equals("0,00") && matrixArrayDataCSV[i][8] != null
											&& !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][8])) {
										// count the amount as unbooked instead
										LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
												+ "und Buchung im Status 'Vorgemerkt', Der Saldo wird aber auf Ungebucht gerechnet ...");
										// The unbooked sum uses the amount as parsed, without the
										// sign flip applied to booked rows.
										double unbookedEuroAmount = Double.parseDouble(StringCharUtils
												.parseAndFormatAmount(matrixArrayDataCSV[i][8], externalLogger));
										unbookedAmount += unbookedEuroAmount;
										unbookedTransCount++;
										// Undoes the pending increment above, so each such row is
										// counted exactly once, as unbooked.
										previewTransCount--;
									}
								}
							} else {
								// no valuta date and Amazon points - not added to the transactionDataList
								LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt)
										+ "matrixArrayDataCSV: Umsatz ohne Valuta-Datum, gilt als 'Vorgemerkt' und"
										+ " sind AMAZON-PUNKTE, Umsatzzeile wird daher nun ausgelassen ...");
							}
						} else {
							// no transactional currency values - exclude this from learning - maybe in future learn
							// this as preview datasets
							// for preview daten wird aber KEINE transactionDataList für DB-saving befüllt!
							LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt)
									+ "matrixArrayDataCSV: Null-Umsatz, gilt als 'vorgemerkt', Umsatzzeile wird"
									+ " daher nun ausgelassen ...");
							// Zero-amount rows that are not points rows are counted as pending and
							// get no booking row.
							previewTransCount = previewTransCount + 1;
						}
					} else {
						// zero amount with Amazon points - not added to the transactionDataList
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt)
								+ "matrixArrayDataCSV: Umsatz ohne Valuta-Datum, gilt als 'Vorgemerkt' und"
								+ " sind AMAZON-PUNKTE, Umsatzzeile wird daher nun ausgelassen ...");
					}
				}
			}
			// workover the array prepare to fill - PDF
			String currentCard = "";
			// currentCard carries over from row to row: a card heading sets it, and it is added to
			// the comment of every following row until a row with the date in column 1 clears it.
			for (int i = 0; i < matrixArrayDataPDF.length; i++) {
				// Rows that are null or have an empty first cell, such as blank lines of the bill
				// text, are skipped.
				if (matrixArrayDataPDF[i] != null && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataPDF[i][0])) {
					LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "matrixArrayDataPDF:"
                            + " Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf"
                            + " eine Umsatzzeile geprüft ...");
					// prepare array for later prework
					// rows with 3 columns or 4 columns without a leading date have to be shifted
					if (matrixArrayDataPDF[i].length != 3 && (matrixArrayDataPDF[i].length != 4
                            || matrixArrayDataPDF[i][0].contains(".") || matrixArrayDataPDF[i][0].length() == 10)) {
						// This branch takes rows whose first cell holds the date, plus card
						// headings and foreign-fee rows. Foreign-fee rows carry no date of their
						// own and are rebuilt from the rows above.
						if (!matrixArrayDataPDF[i][0].contains("AUSLANDSEINSATZENTGELT")) {
							if (matrixArrayDataPDF[i][0].contains("Visa Karte")
                                    || matrixArrayDataPDF[i][0].contains("MasterCard")) {
								// A card heading only sets the card for the following rows and
								// does not become a booking itself.
								currentCard = matrixArrayDataPDF[i][0];
								LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                                        + ">>> aktuell auszulesende Karte: " + currentCard);
								continue;
							} else {
								// check for the date data, if no date then jump to next entry
								try {
									// Same three-part numeric date test as for the CSV, applied to
									// column 0; rows that fail are skipped.
									String[] checkColumn = matrixArrayDataPDF[i][0].split("\\.");
									// check fpr 01.01.1970
									float testnumber = Float.parseFloat(checkColumn[0]);
									testnumber = Float.parseFloat(checkColumn[1]);
									testnumber = Float.parseFloat(checkColumn[2]);
									LogTrace.invoke(LogTrace,
											WebUtils.getLogIdent(bankArt) + "matrixArrayDataPDF: "
													+ "OK - diese hat die Kriterien für eine Umsatzzeile und wird"
													+ " nun ausgelesen ...");
								} catch (NumberFormatException e) {
									continue;
								} catch (ArrayIndexOutOfBoundsException e) {
									LogTrace.invoke(LogTrace,
											WebUtils.getLogIdent(bankArt) + getLogMethod + e.toString());
									continue;
								}
							}
						} else {
							LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                                    + ">>> alten Auslandeinsatzengelt-Umsatz erkannt, hier die drie vorherigen"
                                    + " Zeilen+diese selbst:\n" + Arrays.toString(matrixArrayDataPDF[i - 3])
                                    + "\n" + Arrays.toString(matrixArrayDataPDF[i - 2]) + "\n" + Arrays
                                    .toString(matrixArrayDataPDF[i - 1]) + "\n" + Arrays.toString(matrixArrayDataPDF[i]));
	
							// check to load old auslandseinsatz-transactions with missing date
							String[] copyClone = matrixArrayDataPDF[i].clone();
							// The fee row is rebuilt as four cells: purchase date and booking date
							// from the nearest of the three rows above whose first cell looks like
							// a date, that is it contains a dot and is 10 characters long.
							matrixArrayDataPDF[i] = new String[4];
	
							// this works only with correctly data chunks - otherwise throw error
							// try the 1st previous array
							if (matrixArrayDataPDF[i - 1][0].contains(".") && matrixArrayDataPDF[i - 1][0].length() == 10) {
								matrixArrayDataPDF[i][0] = matrixArrayDataPDF[i - 1][0];
								matrixArrayDataPDF[i][2] = matrixArrayDataPDF[i - 1][2];
								// failed, try the 2nd previous
							} else if (matrixArrayDataPDF[i - 2][0].contains(".") && matrixArrayDataPDF[i - 2][0].length() == 10) {
								matrixArrayDataPDF[i][0] = matrixArrayDataPDF[i - 2][0];
								matrixArrayDataPDF[i][2] = matrixArrayDataPDF[i - 2][2];
								// last hope to find in the 3rd previous
							} else if (matrixArrayDataPDF[i - 3][0].contains(".") && matrixArrayDataPDF[i - 3][0].length() == 10) {
								matrixArrayDataPDF[i][0] = matrixArrayDataPDF[i - 3][0];
								matrixArrayDataPDF[i][2] = matrixArrayDataPDF[i - 3][2];
								// completely failed ...
							} else {
								// None of the three rows above has a date, so the run stops. The
								// message includes the fee text so the row can be found in the
								// bill.
								String umsatz = copyClone[0] + ";" + copyClone[1];
								if (copyClone.length > 2) {
									umsatz += copyClone[2];
								}
								isSelfException = true;
								throw new Exception(
                                        "Notwendiges Datum zu Auslandseinsatzentgelt konnte in den"
                                                + " vorherigen Transaktionen nicht gefunden werden! (" + umsatz + ")");
							}
							// The fee description becomes the purpose, and the amount goes into
							// the fourth cell, which the seven-column step below moves to the
							// amount column.
							matrixArrayDataPDF[i][1] = copyClone[0]; // Umsatzart
							// combine the amount parts if the row has more than two columns
							if (copyClone.length > 2) {
								// With three or more cells, the third cell is placed in front of
								// the second; cells '12,50' and '-' would give '-12,50'.
								matrixArrayDataPDF[i][3] = copyClone[2] + copyClone[1];
							} else {
								matrixArrayDataPDF[i][3] = copyClone[1];
							}
						}
					} else {
						// the date is in the second column
						try {
							// Rows handled here must carry the date in column 1; anything else is
							// skipped.
							String[] checkColumn = matrixArrayDataPDF[i][1].split("\\.");
							// check for 01.01.1970
							float testnumber = Float.parseFloat(checkColumn[0]);
							testnumber = Float.parseFloat(checkColumn[1]);
							testnumber = Float.parseFloat(checkColumn[2]);
							LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt)
									+ "matrixArrayDataPDF: OK - diese hat die Kriterien für eine Umsatzzeile"
									+ " und wird nun ausgelesen ...");
						} catch (NumberFormatException e) {
							continue;
						} catch (ArrayIndexOutOfBoundsException e) {
							LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + e.toString());
							continue;
						}
						// A row of this layout does not belong to the card heading above, so the
						// card is cleared before the row is built.
						currentCard = "";
						// shift the fields one column up and use the date as Kaufdatum
						String[] copyClone = matrixArrayDataPDF[i].clone();
						// Puts the date in front and keeps all original cells after it; for
						// example [text, date, amount] becomes [date, text, date, amount],
						// matching the four-cell layout handled next.
						matrixArrayDataPDF[i] = new String[copyClone.length + 1];
						matrixArrayDataPDF[i][0] = copyClone[1]; // Kaufdatum
						for (int dataset = 0; dataset < copyClone.length; dataset++) {
							matrixArrayDataPDF[i][dataset + 1] = copyClone[dataset];
						}
					}
					// Brings every row to seven columns: purchase date, purpose, booking date,
					// foreign currency, foreign amount, exchange rate and EUR amount. Rows that
					// already have seven cells are kept as they are.
					try {
						// combine single "copyClone" arrays to one single array
						if (matrixArrayDataPDF[i].length != 7) {
							// combine broken line data to singleArray
							String[] copyClone = matrixArrayDataPDF[i].clone();
							// Only the lengths handled below fill column 6; with length 7 the row
							// is not rebuilt, and any other length leaves column 6 empty, which
							// the amount check then rejects.
							matrixArrayDataPDF[i] = new String[7]; // 7 columns are expected to happend
							matrixArrayDataPDF[i][0] = copyClone[0]; // Kaufdatum
							matrixArrayDataPDF[i][1] = copyClone[1]; // Umsatz/Ort
							matrixArrayDataPDF[i][2] = copyClone[2]; // Buchungsdatum
							// check for ok currency array
							if (copyClone.length == 4) {
								// combine perhaps broken data
								matrixArrayDataPDF[i][6] = copyClone[3]; // $array[$i][3] is automatically EUR
							} else if (copyClone.length == 5) {
								// Five cells: the last cell is placed in front of the fourth to
								// form the amount, for example '-' and '12,50' give '-12,50'.
								matrixArrayDataPDF[i][6] = copyClone[4] + copyClone[3]; // combine $array[$i][3] and $array[$i][4]
							} else if (copyClone.length == 6) {
								// broken Umsatz/Ort
								matrixArrayDataPDF[i][1] = copyClone[1] + copyClone[2]; // combine $array[$i][1] and $array[$i][2]
								// Six cells mean the purpose was split in two; it is rejoined, and
								// the booking date and amount move left by one.
								matrixArrayDataPDF[i][2] = copyClone[3]; // Buchungsdatum
								matrixArrayDataPDF[i][6] = copyClone[5] + copyClone[4]; // combine $array[$i][5] and $array[$i][4]
							} else if (copyClone.length > 7) {
								// More than seven cells: the foreign fields take cells 3 to 5, and
								// the amount joins cell 7 in front of cell 6.
								matrixArrayDataPDF[i][3] = copyClone[3]; // Fremdwährung
								matrixArrayDataPDF[i][4] = copyClone[4]; // Fremdbetrag
								matrixArrayDataPDF[i][5] = copyClone[5]; // Wechselkurs
								matrixArrayDataPDF[i][6] = copyClone[7] + copyClone[6]; // combine $array[$i][7] and $array[$i][6]
							}
						}
						// --------------------------------
						transactionDataList.add(new ArrayList()); // create arraypart fpr subarray
						// --------------------------------
						// fill first value - Datum (Start-Datenbank-Box)
						String[] arraydatum = matrixArrayDataPDF[i][0].substring(0, 10).split("\\.");
						((ArrayList) transactionDataList.get(arrayRowCount))
								.add(SysUtils.getDate(
										Integer.parseInt(arraydatum[2], 10),
										Integer.parseInt(arraydatum[1],
												10) - 1, Integer.parseInt(arraydatum[0], 10)));
						// Both date columns go through the same day.month.year split as for the
						// CSV, with the month passed minus one.
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod
                                + "transactionDataList[" + arrayRowCount
                                + "][0]  hat nun folgenden Inhalt: (Datum)               : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(0));
						// --------------------------------
						// fill second value - Valuta (Start-Datenbank-Box)
						String[] arrayvaluta = matrixArrayDataPDF[i][2].substring(0, 10).split("\\.");
						((ArrayList) transactionDataList.get(arrayRowCount))
								.add(SysUtils.getDate(
										Integer.parseInt(arrayvaluta[2], 10),
										Integer.parseInt(arrayvaluta[1],
												10) - 1, Integer.parseInt(arrayvaluta[0], 10)));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(1));
						// --------------------------------
						// fill third value - Betrag in EUR
						if (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataPDF[i][6])) {
							// An empty amount column ends the run; this also catches rows whose
							// length matched none of the cases above.
							isSelfException = true;
							throw new Exception("Der Betrag konnte nich ausgelesen da das Felde leer sind");
						}
						// PDF amounts keep their own sign, unlike CSV amounts; column 6 already
						// holds any sign joined in during the normalisation.
						double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayDataPDF[i][6],
                                externalLogger));
						// After normalisation every row has seven cells, so this length-5 branch
						// does not change the sign.
						if (matrixArrayDataPDF[i].length == 5) {
							if (matrixArrayDataPDF[i][4].contains("-")) {
								betrag = betrag * -1;
							}
						}
						((ArrayList) transactionDataList.get(arrayRowCount)).add(betrag);
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(2));
						// --------------------------------
						// fill fourth value - Saldo (Start-Datenbank-Box)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(3));
						// --------------------------------
						// fill fifth value - Währung ISO (EUR)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(4));
						// --------------------------------
						// fill sixt value - Umsatzart
						if (matrixArrayDataPDF[i][1].contains("ZAHLUNG-LASTSCHRIFT")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add("ZAHLUNG-LASTSCHRIFT");
						} else {
							// The type is chosen from the amount's text form: for example -12.5
							// contains '-' and becomes 'Abrechnung', while 12.5 becomes 'Zahlung /
							// Überweisung'.
							if (String.valueOf(betrag).indexOf("-") == -1) {
								((ArrayList) transactionDataList.get(arrayRowCount)).add("Zahlung / Überweisung");
							} else {
								((ArrayList) transactionDataList.get(arrayRowCount)).add("Abrechnung");
							}
						}
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(5));
						// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
						// fill seven value - Verwendungszweck
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataPDF[i][1])) {
							((ArrayList) transactionDataList.get(arrayRowCount))
									.add(StringCharUtils.shrinkString(matrixArrayDataPDF[i][1]));
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						}
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(6));
						// --------------------------------
						// fill eigth value - IBAN
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(7));
						// --------------------------------
						// fill nineth value - BIC
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(8));
						// --------------------------------
						// fill tenth value - Gegenkonto-Name
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(9));
						// --------------------------------
						// fill elenen value - Gegenkonto-Nummer
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(10));
						// --------------------------------
						// fill twelve value - Gegenkonto-Nummer - Gegenkonto-BankleitzahlBLZ
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "
                                + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
						// --------------------------------
						// fill thirteenth value - Kommentar where Fremdbetrag, Fremdwährung, Wechselkurs gathered
						String kommentarText = "";
						// Unlike the CSV layout, column 4 is the foreign amount and column 3 the
						// currency; column 5 is the exchange rate in both.
						String foreignAmount = StringCharUtils.shrinkString(matrixArrayDataPDF[i][4]);
						String foreignCurrencyName = StringCharUtils.shrinkString(matrixArrayDataPDF[i][3]);
						String foreignExchange = StringCharUtils.shrinkString(matrixArrayDataPDF[i][5]);
						
						// Format Fremdbetrag manual (some data has "+ 00,111", some others just missing + betrag 100,00
						if (!(StringCharUtils.isNullOrEmptyOrNothing(foreignAmount) || foreignAmount.equals("0"))) {
							// Spaces after a sign are removed, so '- 12,00' becomes '-12,00' and
							// '+ 00,111' becomes '+00,111'; a value without a sign is kept as it
							// is.
							if (foreignAmount.contains("-")) {
								foreignAmount = "-" + foreignAmount.replace("-", "").trim();
							} else if (foreignAmount.contains("+")) {
								foreignAmount = "+" + foreignAmount.replace("+", "").trim();
							}
							
							kommentarText = "Originalbetrag: " + foreignAmount;
							if (!StringCharUtils.isNullOrEmptyOrNothing(foreignCurrencyName)) {
								kommentarText = kommentarText + " " + foreignCurrencyName;
							}
							if (!StringCharUtils.isNullOrEmptyOrNothing(foreignExchange)) {
								kommentarText = kommentarText + "\n" + "Wechselkurs: " + foreignExchange;
							}
						}
						// add the current card information
						if (!StringCharUtils.isNullOrEmptyOrNothing(currentCard)) {
							// The card heading is added after a blank line following any foreign
							// block.
							if (!StringCharUtils.isNullOrEmptyOrNothing(kommentarText)) {
								kommentarText = kommentarText + "\n\n";
							}
							kommentarText = kommentarText + "Karte: " + currentCard;
						}
						// check for bonuspoints
						if (matrixArrayDataPDF[i + 1][0].toLowerCase().contains("punkte")) {
							// Bonus point lines are the one or two rows directly after the
							// transaction whose first cell contains 'punkte' in any case; they are
							// added to this row's comment.
							if (!StringCharUtils.isNullOrEmptyOrNothing(kommentarText)) {
								kommentarText = kommentarText + "\n\n";
							}
							kommentarText = kommentarText + matrixArrayDataPDF[i + 1][0];
							// A second points row, when present, is added on the next line.
							if (matrixArrayDataPDF[i + 2][0].toLowerCase().contains("punkte")) {
								kommentarText = kommentarText + "\n" + matrixArrayDataPDF[i + 2][0];
							}
						}
						((ArrayList) transactionDataList.get(arrayRowCount)).add(kommentarText);
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(12));
						// --------------------------------
						// fill fourteenth value - Primanotakennzeichen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(13));
						// --------------------------------
						// fill fifteenth value - Kundenreferenz
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(14));
						// --------------------------------
						// fill sixteenth value - EndToEnd-Referenz
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(15));
						// --------------------------------
						// fill seventeenth value - Mandatsreferenz
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(16));
						// --------------------------------
						// fill eighteenth value - Transactions-ID
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String(""));
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(17));
						// --------------------------------
						// fill nineteenth value - Referenz auf Zeile im RAW-Kontoauszug
						((ArrayList) transactionDataList.get(arrayRowCount)).add(i + 1);
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(18));
						// --------------------------------
						// fill twentieth value - boolean if already used
						((ArrayList) transactionDataList.get(arrayRowCount)).add(false);
						LogTrace.invoke(LogTrace, WebUtils.getLogIdent(bankArt) + getLogMethod + "transactionDataList["
                                + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "
                                + ((ArrayList) (transactionDataList.get(arrayRowCount))).get(19));
						// --------------------------------
						// at least increment the arrayRowCount
						arrayRowCount++;
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(
								"Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "
										+ ExceptionUtils.getStackTrace(error));
					}
				}
			}
			// Pending rows are only reported, in the log and to the monitor; they are not part of
			// the returned list.
			LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt) + getLogMethod
                    + "Anzahl an vorgemerkter Transaktionen die nicht übernommen wurden: " + previewTransCount);
			// The monitor message uses the singular text for one pending row and the count for two
			// or more; zero adds no message.
			if (previewTransCount == 1) {
				MonitorLog.invoke(MonitorLog, "Info: Es wurde 'eine' vorgemerkte Transaktion (noch)"
                        + " nicht in den Kontoauszug übernommen");
			} else if (previewTransCount > 1) {
				MonitorLog.invoke(MonitorLog, "Info: Es wurden '" + previewTransCount + "'"
                        + " vorgemerkte Transaktionen (noch) nicht in den Kontoauszug übernommen");
			}
			// Unbooked rows are reported the same way; their amounts only reach the header through
			// unbookedAmount.
			LogInfo.invoke(LogInfo, WebUtils.getLogIdent(bankArt) + getLogMethod
                    + "Anzahl an ungebuchten Transaktionen die nicht übernommen wurden: " + unbookedTransCount);
			// Singular text for one unbooked row, the count for more, and nothing for zero.
			if (unbookedTransCount == 1) {
				MonitorLog.invoke(MonitorLog, "Info: Es wurde 'eine' ungebuchte Transaktion (noch)"
                        + " nicht in den Kontoauszug übernommen");
			} else if (unbookedTransCount > 1) {
				MonitorLog.invoke(MonitorLog, "Info: Es wurden '" + unbookedTransCount + "'"
                        + " ungebuchte Transaktionen (noch) nicht in den Kontoauszug übernommen");
			}
			// Rows from CSV and PDF are sorted together by StatementWorker, with the given flag
			// and mode string, and come back as a new list.
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, true,
                    "needTransPurpFusion", externalLogger, externalProgressMonitor);
			// The header carries the short name, account type, balance, available amount, unbooked
			// total and the clamped date range; rows from the sort are appended behind it.
			ArrayList sortetBankArrayListAndData =
					StatementWorker.createBankArrayListHeader(WebUtils.getShortName(bankArt), bankArt, amount,
							availableAmount, unbookedAmount, fromDateSimple, toDateSimple);
			// The returned list therefore starts with the header entries, followed by the sorted
			// 20-field rows.
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);
			return sortetBankArrayListAndData;
		} catch (Exception error) {
			// Self-raised errors are rethrown with their message only, so the user sees the
			// readable German text; any other error gets a prefix and its full stack trace.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
}
