/*
 * Drives an already opened browser session through the bank's web banking pages to collect the
 * balance and the transactions of one account for a date range. It returns a header list followed
 * by sorted transaction rows. The single static method first dismisses any modal bank messages,
 * finds the account by its spaced number and reads the balance. It then opens the transaction
 * view, fills the date range and clicks a load-more button until the oldest shown date falls
 * before the start date. Each transaction is opened and its fields are appended to a
 * semicolon-separated statement text, which is split back into a matrix and turned into 20-entry
 * rows. Logging, progress and dialogs go through methods looked up by reflection on
 * caller-supplied classes, and a local flag tells the outer handler whether to pass an error
 * message through unchanged or wrap it with a stack trace.
 */
package de.lannelor.finance.websync.institute.crediteuropebank;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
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
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds no state: every call works only on the driver and the strings passed in, so calls for
 * different accounts do not share anything.
 */
public class WebPull {
	
	
	/** Pull-Transaktionen */
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String unterkonto, String fromDateSimple,
			String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface)
			throws Exception {
		// setup interface method for WebSync.jar transfer
		Method LogInfo = externalLogger.getMethod("info", new Class[] { String.class });
		// Each Method object is later passed as the receiver to invoke, and Java ignores the
		// receiver only for static methods, so every looked-up method must be static on its class.
		// getMethod throws NoSuchMethodException before any browser work if a signature is absent.
		Method LogWarn = externalLogger.getMethod("warn", new Class[] { String.class });
		Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
		Method LogTrace = externalLogger.getMethod("trace", new Class[] { String.class });

		// The dialog call takes two strings, the message text and an image file name, as the call
		// inside the message loop shows.
		Method DialogWarn = externalDialogInterface.getMethod("warn",
				new Class[] { String.class, String.class });

		// The progress percent is an int, so computed doubles are truncated before being passed.
		Method MonitorLog = externalProgressMonitor.getMethod("log", new Class[] { String.class });
		Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete",
				new Class[] { int.class });

		String getLogMethod = "[getTransData] ";
		// Set to true just before the method throws one of its own readable messages; the outer
		// catch then rethrows only that message instead of a stack trace.
		boolean isSelfException = false;
		
		// Parses both fromDateSimple and the dates shown on the page, so both must follow the
		// day.month.year pattern with dots.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

		/** SeleniumWebDriver-Waiter */
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		// The one-second wait is used where a timeout simply means absent (message modal, account
		// label, transaction list); the three-second wait is used for the load-more button, which
		// may need longer to appear after a click.
		WebDriverWait wait3 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));

		// Every failure inside this block ends in the single catch at the end of the method.
		try {
			/** start of error/warn/message on website process **/
			try {
				// check ob Meldungen bestätigt werden müssen
				String detectPath = "//div[contains(@class,'proto-modal')]";
				// Both paths are scoped under the modal, so labels and close icons elsewhere on
				// the page are not matched.
				String messagePath = detectPath + "//*[@id='message-label']";
				String closePath = detectPath + "//*[contains(@class,'proto-svg-clickable')]";
				// Stays true for each message that was dismissed; it only becomes false right
				// before an exception, so in practice the loop ends when the presence wait at its
				// top times out.
				boolean hasAbortButton = false;
				// Each pass waits up to one second for a modal; after one is closed the next pass
				// looks for a further one, so several stacked messages are handled one by one.
				do {
					LogInfo.invoke(LogInfo, "[WebSync:CreditEuropeBank] Prüfen ob etwas bestätigt werden muss...");
					/** Meldung aufgetaucht ? */
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectPath)));
					LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
					/** ... lets find all text thats needed */
					String formWarnText = "";
					// All message labels in the modal are joined, each formatted and followed by a
					// space, so the dialog and log show every line of the message.
					List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath));
					for (WebElement headline : allHeadlines) {
						String headlinetext = headline.getText();
						formWarnText = formWarnText + StringCharUtils.formMessageText("[WebSync:CreditEuropeBank] ", headlinetext, externalLogger) + " ";
					}
					LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "warnText: " + formWarnText);
					// The user sees this dialog for every detected message, even when the code can
					// close it right afterwards.
					DialogWarn.invoke(DialogWarn, "Meldung der Credit Europe Bank N.V.:\n\n\n" + formWarnText.trim() + "\n\nBitte melden Sie sich am Online-Banking unter\n"
							+ "https://banking.crediteurope.de/web/#" + "\nan und bestätigen Sie diese Meldung(en).", "institutlogo-crediteuropebank.png");
					/** Okay lets check for "Buttonclick without reaction" */
					LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
					// A close icon means the message can be dismissed automatically; without one
					// the sync cannot go on, and the own exception asks the user to answer it in
					// online banking.
					try {
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(closePath)));
						hasAbortButton = true;
					} catch (org.openqa.selenium.TimeoutException | NoSuchElementException e) {
						hasAbortButton = false;
						isSelfException = true;
						throw new Exception("Im Onlinebanking muss auf folgende Meldung reagiert werden: " + formWarnText.trim());
					}
					if (hasAbortButton)
						LogWarn.invoke(LogWarn, "[WebSync:CreditEuropeBank] Meldung(en) der Bank: " + formWarnText);
					MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);
					// Click on 'abort'/close Button to accept the warn msg
					try {
						// Closing the modal with the shared loader settings; any click failure
						// ends the sync with the driver's stack trace.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", closePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
								WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
					// maybe there is another page to accept?
					try {
						// After closing, the new page source is checked again, and any error found
						// there is reported with its message only.
						WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor,
								externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
				} while (hasAbortButton);
			} catch (org.openqa.selenium.TimeoutException | NoSuchElementException e) {
				// Reached when the presence wait at the top of the loop times out, either on the
				// first pass because no message exists or after all messages were closed. The
				// plain Exceptions thrown inside the loop are not caught here and go to the outer
				// handler.
				LogInfo.invoke(LogInfo, "[WebSync:CreditEuropeBank] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}

			/** Show Account-details page **/
			String pageResponse = "";
			// Both are reused later for page-source checks and the load-more XPath.
			String xPathExpression = "";
			// Check ob Konto gefunden
			LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Check ob in der Kontoübersicht die Kontonummer enthalten ist ...");
			// The account number is matched in its spaced form, so the XPath contains() check
			// depends on the page showing the number the same way.
			LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "Kontonummer (formated): " + StringCharUtils.banknumAddSpacesLikeIBAN(kontonummer));
			// If the number is not on the overview within one second, the method stops with a
			// message that also covers an unknown page shown in between.
			try {
				/** wait for the account id to show up */
				wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//*[contains(.,'" + StringCharUtils.banknumAddSpacesLikeIBAN(kontonummer) + "')]")));
				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "OK - Kontonummer auf der Startseite vorhanden");
			} catch (org.openqa.selenium.TimeoutException | NoSuchElementException e) {
				isSelfException = true;
				throw new Exception(
						"Abbruch: Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
			}

			LogInfo.invoke(LogInfo, "[WebSync:CreditEuropeBank] " + getLogMethod + "Umsatzübersicht aufrufen ...");
			// Both start as NaN right after the click and are overwritten by the balance read; if
			// that read fails the method throws, so NaN never reaches the header.
			double amount;
			double availableAmount;
			try {
				// Clicking the account's label opens the view in which the balance element is read
				// next.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "accountIDLabel", "//label[contains(.,'" + StringCharUtils.banknumAddSpacesLikeIBAN(kontonummer) + "')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
						WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				// Kontostand vorbelegen, wird danach ausgelesen
				amount = Double.NaN;
				availableAmount = Double.NaN;
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			try {
				// The first element whose id contains 'amount' is taken as the balance;
				// parseAndFormatAmount must return text that Double.parseDouble accepts.
				String amountText = seleniumWebDriver.findElement(By.xpath("//*[contains(@id,'amount')]")).getText().trim();
				LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "amountText: " + amountText);
				amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
				// No separate available balance is read, so both header values carry the same
				// number.
				availableAmount = amount;
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Auslesen des 'Kontostand' fehlgeschlagen: " + error.getMessage());
			}
			LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Amount: " + amount);
			LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "availableAmount: " + availableAmount);


			try {
				// Switches to the account page that holds the transactions button.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "accountLink", "//label[contains(.,'Ihr Konto')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// Auf Login-Fehler prüfen ...
			pageResponse = seleniumWebDriver.getPageSource();
			try {
				WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
			}


			try {
				// Opens the transaction list and then the date search, in this order, since the
				// date fields belong to the search opened second.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "showTransaktions", "//*[@id='show-transactions-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			try {
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "searchBar", "//*[@id='search-date-label']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}


			// Geben Sie einen Zeitraum ein ...
			try {
				// The from and to fields are filled with the caller's strings and then the forward
				// button applies the filter.
				String fromInputPath = "//*[@id='start-date-datepicker']";
				String toInputPath = "//*[@id='end-date-datepicker']";
				String filterButtonPath = "//*[@id='modal-forward-button']";
				// The helper returns the driver to use afterwards, and that reference replaces the
				// local one.
				seleniumWebDriver = SeleniumUtils.fillDateRangeSearchFields(seleniumWebDriver, getLogMethod, "Credit Europe Bank N.V.", "institutlogo-crediteuropebank.png",
						fromDateSimple, toDateSimple, fromInputPath, toInputPath, filterButtonPath, true, WebUtils.LOADER_CATCHSTRING,
						WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception searchError) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(searchError));
			}
			// The filtered result page is checked for bank error messages before rows are loaded.
			pageResponse = seleniumWebDriver.getPageSource();
			try {
				WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}


			/** Weitere Umsätze nachladen bis der Abrufzeitraum erreicht ist */
			xPathExpression = "//span[contains(.,'Weitere Umsätze laden')]/parent::button";
			// Reads the date text of the last group headline, which is the oldest date loaded so
			// far.
			String lastDate = "(//h3[contains(@class,'c-table-list__headline')])[last()]/span/span[2]";
			boolean more = true;
			// Although named maxDate, this holds the start of the requested range; loading stops
			// once the page shows something older than it. A badly formatted fromDateSimple throws
			// here and is wrapped with a stack trace.
			Date maxDate = sdf.parse(fromDateSimple);
			// Each pass waits up to three seconds for the button. If the oldest shown date is
			// still on or after the start date, the button is clicked and the loop pauses, so the
			// list grows until it reaches past the range or no button is left.
			do {
				try {
					LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Gefundener Weitere-Button: " + wait3.until(
							ExpectedConditions.presenceOfElementLocated(By.xpath(xPathExpression))));
					// nur weiter nachladen, solange das letzte angezeigte Datum nicht vor dem Startdatum liegt
					String lastDateText = seleniumWebDriver.findElement(By.xpath(lastDate)).getText();
					// A date that fails to parse lands in the generic catch below and ends the
					// sync with a stack trace.
					Date strDate = sdf.parse(lastDateText);
					// before() is strict, so rows dated exactly on the start date still trigger
					// another load.
					if (strDate.before(maxDate)) {
						LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Abrufzeitraum überschritten, stoppe Aufruf weitere Umsätze");
						more = false;
						break;
					}		
					try {
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "moreButton", xPathExpression, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
					// Gives the newly loaded rows time to render before the next pass reads the
					// last headline again.
					Thread.sleep(1000);
				} catch (org.openqa.selenium.TimeoutException | NoSuchElementException e) {
					// No button within three seconds means every row is already shown, which ends
					// loading without an error.
					LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod
							+ "Weitere-Button-Button wurde nicht (mehr) gefunden.  xPathExpression " + xPathExpression + " ergab kein Ergebnis");
					more = false;
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}
			} while (more);
			

			// These header lines have no date in their first column, so the conversion below skips
			// them and only transaction lines become rows.
			String transData = "Automatisch generierter Kontoauszug für ein Konto der Credit Europe Bank N.V." + "\n\n\n" + "Datum des Auszugs:;" + new Date()
					+ "\n" + "Kontonummer:;" + kontonummer + "\n" + "Kontostand:;" + amount
					+ "\n";
			// Becomes true only when the 'no transactions' text is missing. findElement throws
			// instead of returning null when nothing matches, so the catch is the path taken for
			// pages with transactions.
			boolean haveNewTrans = false;
			// Check ob auf der Seite Umsätze vorhanden sind.
			try {
				if (seleniumWebDriver.findElement(By.xpath("//*[contains(.,'diesen Zeitraum liegen keine Transaktionen')]")) != null) {
					// The added column line and notice also fail the date check later, so an empty
					// period gives a statement text but no rows.
					transData += "\n" + "Datum;Beschreibung;Betrag EUR" + "\n" + "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
				}
			} catch (Exception waiterror) {
				haveNewTrans = true;
				LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] xpath //section[contains(.,'Zeitraum sind keine Umsätze vorhanden')] NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
			}

			// Datendetails holen ... falls Umsätze vorhanden sind
			String transDetailsPath = "//ul[contains(@class,'proto-list')]//*[contains(@id,'show-details-label-item')]";
			try {
				if (haveNewTrans) {

					// so die Umsätze auslesen ...
					String betragPath = "//label[@id='sign-label-itemIDX']";
					String purpPath = "//label[@id='effective-desc-label-itemIDX']";
					String bookingDatePath = "//label[@id='transaction-date-label-itemIDX']";
					String valutaDatePath = "//label[@id='date-value-label-itemIDX']";
					String showDetailsPath = "//label[@id='show-details-label-itemIDX']";

					// Waits up to one second for the first item; a timeout is caught below and
					// leaves the statement without transaction lines.
					LogDebug.invoke(LogDebug, "[WebSync:CreditEuropeBank] " + getLogMethod + "Gefundene Umsätze: " + wait1.until(
							ExpectedConditions.presenceOfElementLocated(By.xpath(transDetailsPath))));
					List<WebElement> transactions = seleniumWebDriver.findElements(By.xpath(transDetailsPath));
					LogInfo.invoke(LogInfo, "[WebSync:CreditEuropeBank] " + getLogMethod + "Anzahl der gefundenen Transaktionen auf der Seite: " + String.valueOf(transactions.size()));

					// Progress runs from just above 30 to 59: with 4 items the values are 37.25,
					// 44.5, 51.75 and 59, sent as 37, 44, 51 and 59.
					for (int i = 0; i < transactions.size(); i++) {
						double MonitorPercent = 30 + (double) 29 / transactions.size() * (i + 1);
						MonitorSetPercent.invoke(MonitorSetPercent, (int) MonitorPercent);

						String purpPathText = "";
						String betragPathText = "";
						String bookingDatePathText = "";
						String valutaDatePathText = "";
						// Name, IBAN and BIC are never read from the page and stay empty, but
						// still keep their three columns in each line.
						String namePathText = "";
						String ibanPathText = "";
						String bicPathText = "";

						//click ins Detail ...
						try {
							// The item's details are opened before its labels are read.
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "openDetailDialog", showDetailsPath.replace("IDX", String.valueOf(i)), WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
									WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						} catch (Exception error) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
						}

						// Buchungsdatum, Valuta, Verwendungszweck und Betrag einlesen
						bookingDatePathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(bookingDatePath.replace("IDX", String.valueOf(i)))).getText());
						LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "bookingDatePathText: " + bookingDatePathText);

						valutaDatePathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(valutaDatePath.replace("IDX", String.valueOf(i)))).getText());
						LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "valutaDatePathText: " + valutaDatePathText);

						purpPathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(purpPath.replace("IDX", String.valueOf(i)))).getText());
						LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "purpPathText: " + purpPathText);

						betragPathText = StringCharUtils.shrinkString(seleniumWebDriver.findElement(By.xpath(betragPath.replace("IDX", String.valueOf(i)))).getText());
						LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "betragPathText: " + betragPathText);


						// Each line has seven fields in the order booking date, value date,
						// purpose, amount, name, IBAN, BIC; the conversion below reads columns 0
						// to 3 by that position.
						transData = transData + bookingDatePathText + ";"
								+ valutaDatePathText + ";"
								+ purpPathText + ";"
								+ betragPathText + ";"
								+ namePathText + ";"
								+ ibanPathText + ";"
								+ bicPathText + "\n";
					}
				}
			} catch (org.openqa.selenium.TimeoutException notFounderr) {
				// Only a timeout of the first wait leads here; a missing label inside the loop
				// throws NoSuchElementException, which goes to the outer handler.
				LogInfo.invoke(LogInfo, "[WebSync:CreditEuropeBank] " + getLogMethod + "Keine Umsätze gefunden. xPathExpression " + transDetailsPath + " ergab kein Ergebnis");
			}

			// Fenster schließen
			try {
				// The same close button is clicked twice in a row, and both clicks must succeed
				// even when no transaction was opened, or the method throws.
				String closeButtonPath = "//*[@id='icon-close']";
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "closeButton", closeButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "closeButton", closeButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			// Ausgabe der Umsätze
			LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transData (Statement): " + "\n\n"
					+ "====================== BEGIN STATEMENT DATA ======================" + "\n" + transData + "\n"
					+ "======================= END STATEMENT DATA =======================" + "\n");


			// RAW-Daten bereitstellen
			String[] dataResponse = new String[2];
			dataResponse[0] = transData; // Umsatzdaten in CSV-Form
			dataResponse[1] = Double.toString(amount); // Kontostand nach Umsatzliste

			// Auftrennen der Kontoauszugsdaten zeilenweise in Fragmente welche die Umsatzdaten beinhalten
			String[][] matrixArrayData = null;
			// Double quotes are removed first, then the text is split into lines and
			// semicolon-separated columns, with the quote character given to the splitter.
			matrixArrayData = StringCharUtils.data2matrixArray(transData.replace("\"", ""), '"', ';', externalLogger); // Trennzeichen Semikolon 

			// Umsaetze befuellen
			ArrayList transactionDataList = new ArrayList();
			// Index of the next row in transactionDataList; it grows only after a row is complete,
			// so it can differ from the matrix line index i.
			int arrayRowCount = 0;

			// leere Datenzeilen prüfen und Umsatzzeilen in das Array konvertieren
			for (int i = 0; i < matrixArrayData.length; i++) {
				/* Abfragen das nur Umsätze gefüllt werden und KEINE Leeren Arrays */
				if (matrixArrayData[i] != null) {
					// Null lines and lines with an empty first cell are skipped without a log
					// entry.
					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) {
						LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
						// nur Zeilen mit Datum in der ersten Spalte sind Umsatzzeilen, der Kopf mit den Kontoinfos wird übersprungen
						// 0 = Datum // 1 = Valuta // 2 = Buchungstext/Verwendungszweck // 3 = Betrag
						try {
							// A line counts as a transaction only if its first cell has at least
							// three dot-separated numeric parts. For example 'Kontostand:' fails
							// on the first parse and is skipped, while a dd.MM.yyyy date passes
							// all three.
							String[] checkColumn = matrixArrayData[i][0].split("\\.");
							// Check das Split erzeugt hat 0 = Tag, 1 = Monat und 2 = Jahr // Auf
							// ArrayIndexOutOfBoundsException prüfen
							float testnumber = Float.parseFloat(checkColumn[0]);
							testnumber = Float.parseFloat(checkColumn[1]);
							testnumber = Float.parseFloat(checkColumn[2]);
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
						} catch (NumberFormatException e) {
							continue;
						} catch (ArrayIndexOutOfBoundsException e) {
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + e.toString());
							continue;
						}
						// Befüllung des Arrays der Umsätze vornehmen

						try {

							// The row is added empty and then filled entry by entry; each entry's
							// position is its meaning (0 booking date up to 19 marker), so adding
							// or reordering entries shifts every later index.
							transactionDataList.add(new ArrayList<>());
							// Buchungsdatum
							String[] arraydatum = matrixArrayData[i][0].substring(0, 10).split("\\.");
							((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10),
									Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10)));
							// The booking date comes from the first ten characters of column 0,
							// and its month is decremented before it goes to SysUtils.getDate, so
							// that call receives a zero-based month.
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));

							// The value date in column 1 is handled the same way and likewise
							// needs at least ten characters.
							String[] arrayvaluta = matrixArrayData[i][1].substring(0, 10).split("\\.");
							((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10),
									Integer.parseInt(arrayvaluta[1], 10) - 1, Integer.parseInt(arrayvaluta[0], 10)));
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));

							// The amount in column 3 is normalized by parseAndFormatAmount before
							// being parsed as a double.
							double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][3], externalLogger));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.valueOf(betrag));
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
							
							((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.valueOf(Double.parseDouble("0"))); // Saldo
							// The balance after each transaction is not known here and is stored
							// as 0; the currency is fixed to EUR.
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));

							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));
							// The type picked next depends on the sign in the double's text form:
							// -12.5 gives 'Auszahlung', 12.5 gives 'Einzahlung', and -0.0 also
							// counts as a withdrawal.
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));

							// Umsatzart bestimmen
							if (String.valueOf(betrag).startsWith("-")) {
								((ArrayList) transactionDataList.get(arrayRowCount)).add("Auszahlung"); // Auszahlung
							} else {
								((ArrayList) transactionDataList.get(arrayRowCount)).add("Einzahlung"); // Einzahlung
							}
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));

							// Verwendungszweck
							String purp = matrixArrayData[i][2];
							// Tag-like fragments are removed non-greedily before shrinking, so
							// 'a<b>x</b>' becomes 'ax'.
							if (!StringCharUtils.isNullOrEmptyOrNothing(purp)) {
								((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(purp.replaceAll("\\<.*?\\>", ""))); // strip all HTML tags leftovers
							} else {
								((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							}
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));

							// IBAN / Gegenkonto / BLZ / kommentar etc.
							String gegenkontoName = "";
							// Except the IBAN, these counterparty fields are never filled and go
							// into the row as empty strings.
							String gegenkontoNummer = "";
							String gegenkontoBLZ = "";
							String iban = "";
							String bic = "";
							String kommentar = "";

							// IBAN am Anfang des Verwendungszwecks?
							String[] checkString = purp.split(" ");
							// The first space-separated word of the raw purpose text is taken as
							// IBAN if it passes isIbanCountryStructure; otherwise the IBAN stays
							// empty.
							if (StringCharUtils.isIbanCountryStructure(checkString[0])) {
								iban = checkString[0];
							}

							((ArrayList) transactionDataList.get(arrayRowCount)).add(iban);
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));

							// BIC?
							((ArrayList) transactionDataList.get(arrayRowCount)).add(bic);
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));

							// Name des Zahlungsbeteiligten
							((ArrayList) transactionDataList.get(arrayRowCount)).add(gegenkontoName);
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));

							// Gegenkontonummer
							((ArrayList) transactionDataList.get(arrayRowCount)).add(gegenkontoNummer);
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));

							// Gegenkonto-Bankleitzahl
							((ArrayList) transactionDataList.get(arrayRowCount)).add(gegenkontoBLZ);
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));

							// Kommentar
							((ArrayList) transactionDataList.get(arrayRowCount)).add(kommentar);
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));

							// Primanota
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));

							// KundenRef
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));

							// EndToEnd
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));

							// Mandatsref
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));

							// Transaktions-ID
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));

							// Zeilennummer im Kontoauszug
							((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i + 1));
							// Stores i plus one, the one-based line number in the matrix, which
							// counts the header lines as well as the transactions.
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));

							// vorhanden?-Marker
							((ArrayList) transactionDataList.get(arrayRowCount)).add(Boolean.FALSE);
							// Every row starts with the marker set to FALSE.
							LogTrace.invoke(LogTrace, "[WebSync:CreditEuropeBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));

							// Reached only after all 20 entries are added, so a failed row never
							// advances the index.
							arrayRowCount = arrayRowCount + 1;

						} catch (Exception error) {
							// Any failure while building a row stops the whole sync instead of
							// skipping that row.
							isSelfException = true;
							throw new Exception(
									"Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
						}

					}
				}
			}

			// The rows are sorted by StatementWorker and placed after a header built from the
			// account number, the balance, the available balance and the requested range.
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "", externalLogger, externalProgressMonitor);
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("CreditEuropeBank", kontonummer, amount, availableAmount, 0,
					fromDateSimple, toDateSimple);
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);
			return sortetBankArrayListAndData;
		} catch (Exception error) {
			// eigene Meldungen unverändert weiterreichen, sonst mit Stacktrace
			if (isSelfException) {
				// Own messages keep their readable text; any other failure is wrapped with its
				// full stack trace.
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
}
