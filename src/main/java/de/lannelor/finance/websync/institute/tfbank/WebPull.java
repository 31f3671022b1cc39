/*
 * Reads an account's balance and transactions from an already opened browser session on the bank's
 * web portal and returns them as one list: a header followed by one row list per transaction. It
 * first closes any notice dialogs, then reads the balance, opens the transaction overview, and
 * visits each option of the month selector. Each table row becomes a semicolon-separated line of a
 * statement text. That text is split into a matrix, and each row whose first cell is a dotted date
 * becomes a 20-element list. The rows are sorted and appended after a header list. Logging,
 * progress and dialog output go through static methods that are looked up by reflection on the
 * three passed classes.
 */
package de.lannelor.finance.websync.institute.tfbank;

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
 * Sync Pull Klasse für die TF Bank AB.
 *
 */
public class WebPull {

	/**
	 * Methode um die Kontoums&auml;tze der Bank abzurufen.
	 * 
	 * @throws Exception
	 */
	public static ArrayList getTransData(final WebDriver seleniumWebDriver, String kontonummer, final String unterkonto,
			String fromDateSimple,
			String toDateSimple,
			final Class<?> externalLogger,
			final Class<?> externalProgressMonitor,
			final Class<?> externalDialogInterface) throws Exception {

		// The logger, dialog and monitor methods are resolved by name and parameter types before
		// any page is touched, so a class without one of them fails here with
		// NoSuchMethodException. Each is later invoked with the Method object as target, which
		// Method.invoke ignores only when the method is static.
		final Method logInfo = externalLogger.getMethod("info", new Class[] { String.class });
		final Method logWarn = externalLogger.getMethod("warn", new Class[] { String.class });
		final Method logDebug = externalLogger.getMethod("debug", new Class[] { String.class });
		final Method logTrace = externalLogger.getMethod("trace", new Class[] { String.class });
		final Method dialogWarn = externalDialogInterface.getMethod("warn", new Class[] { String.class, String.class });
		final Method monitorLog = externalProgressMonitor.getMethod("log", new Class[] { String.class });

		// Prefix put in front of debug and trace messages to mark the step that logged them.
		String getLogMethod = "[getTransData] ";
		// Set to true just before the method throws one of its own messages. The final catch then
		// passes on only that message, while any other exception is wrapped with a generic text
		// and its full stack trace.
		boolean isSelfException = false;

//		Schnelle Timouts beim warten auf error oder warnSeite definieren
		final WebDriverWait shorTWait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));

		// Everything up to the return runs inside this try, so every failure reaches the single
		// catch at the end.
		try {
//			////////////////////////////////////////////////////////////
//			Schauen ob eine Warn-Seite angezeigt wird, die bestätigt werden muss
//			////////////////////////////////////////////////////////////
			boolean hasAbortButton = false;

			// The do-while ends through the one-second wait on the modal container: when no dialog
			// is found, a TimeoutException leaves the loop and lands in the catch below. That is
			// the normal path, both when there is no notice at all and after the last notice was
			// closed.
			try {
				// Title and close button are both searched inside the modal container, so the text
				// shown and the button clicked belong to the detected dialog.
				String detectPath = "//div[contains(@class,'modal-dialog-centered')]";
				String messagePath = detectPath + "//*[@class='modal-title']";
				String closePath = detectPath + "//button[contains(@class,'close')]";

//				solange einen Abort-Button vorhanden ist, wird diese Schleife durchlaufen um alle Warnungen durch zu schalten
				do {
					logInfo.invoke(logInfo, "[WebSync:TFBank] Prüfen ob etwas bestätigt werden muss...");
					// Throws TimeoutException after one second if no modal is present, which is
					// the only normal way out of the loop.
					shorTWait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectPath)));

					logDebug.invoke(logDebug,
							"[WebSync:TFBank] " + getLogMethod + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
					String formWarnText = "";

					// All modal titles are passed through formMessageText and joined with a
					// trailing space each. With no titles, the warning text stays empty and the
					// dialog below shows only the fixed wording.
					List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath));
					for (WebElement headline : allHeadlines) {
						String headlinetext = headline.getText();
						formWarnText = formWarnText
								+ StringCharUtils.formMessageText("[WebSync:TFBank] ", headlinetext, externalLogger)
								+ " ";
					}
					logDebug.invoke(logDebug,
							"[WebSync:TFBank] " + getLogMethod + "warnText: " + formWarnText);

//						Prüfen ob die Meldung vor dem rechtmodal "Freigabeverfahren" aufgerufen wird,
//						in diesem Fall wollen wir grundsätzlich nicht die Meldung ausgeben, nur das Programm überspringen
					if (!formWarnText.contains("Freigabeverfahren verwalten")) {
						// The user is shown every notice except one whose text contains
						// "Freigabeverfahren verwalten". That one is only skipped, without a
						// dialog.
						dialogWarn.invoke(dialogWarn, "Meldung der TF Bank AB:\n\n\n" + formWarnText.trim()
								+ "\n\nBitte melden Sie sich am Online-Banking unter\n"
								+ "https://meine.tfbank.de/login" + "\nan und bestätigen Sie diese Meldung(en).",
								"institutlogo-tfbank.png");
					}

//					Statt auf der begrüßungsseite auszusteigen wird die Seite einfach langsam durchgeschaltet...
					logDebug.invoke(logDebug, "[WebSync:TFBank] " + getLogMethod
							+ "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
					// If no close button appears within one second, the notice cannot be dismissed
					// automatically and the sync aborts with the notice text. This throw is caught
					// by the outer catch, not by the TimeoutException catch of the loop.
					try {
						shorTWait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(closePath)));
					} catch (TimeoutException | NoSuchElementException e) {
//						wir haben keinen Button gefunden...
						hasAbortButton = false;
						isSelfException = true;
						throw new Exception(
								"Im Onlinebanking muss auf folgende Meldung reagiert werden: " + formWarnText.trim());
					}

//					wir haben einen Button gefunden...
					hasAbortButton = true;
					// The notice goes to the warning log and to the progress monitor before it is
					// closed, so it is recorded even when no dialog was shown.
					logWarn.invoke(logWarn, "[WebSync:TFBank] Meldung(en) der Bank: " + formWarnText);
					monitorLog.invoke(monitorLog, "Meldung(en) der Bank: " + formWarnText);

					try {
						// The close click uses the shared helper with the portal's loader settings
						// from WebUtils, so the click waits out the loading overlay. Any failure
						// there ends the sync as "WebDriver-Fehler" with the full stack trace.
						SeleniumUtils.clickElementHandleErrors(
								seleniumWebDriver,
								"abortButton",
								closePath,
								WebUtils.LOADER_CATCHSTRING,
								WebUtils.LOADER_EXCLUSIONS,
								WebUtils.LOADER_PATH,
								WebUtils.LOADER_TEXT,
								true,
								externalLogger);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					}
//				////////////////////////////////////////////////////////////
//				Ergebnis des Login nun prüfen
//				////////////////////////////////////////////////////////////
					try {
						// After closing a notice, the new page source is checked for bank error
						// messages; an error ends the sync with its message only. Otherwise
						// hasAbortButton is true here, so the loop runs again to look for a
						// further dialog.
						WebUtils.checkSeleniumResponseHasError(
								seleniumWebDriver.getPageSource(),
								seleniumWebDriver,
								externalLogger,
								externalProgressMonitor,
								externalDialogInterface);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
//				jetzt die schleife nochmal darchlaufen um zu schauen ob noch Meldungen kommen
				} while (hasAbortButton);

			} catch (TimeoutException | NoSuchElementException e) {
				// Reached when the one-second wait for a dialog times out. It means no (further)
				// notice is open and is not treated as an error.
				logInfo.invoke(logInfo, "[WebSync:TFBank] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}
//			////////////////////////////////////////////////////////////
//			ENDE des Schauens ob eine Warn-Seite angezeigt wird, die bestätigt werden muss
//			////////////////////////////////////////////////////////////

//			Variablen vorbereiten um die Salden der Konten später zu ermitteln
			double amount = Double.NaN;
			// Both start as NaN. availableAmount is later set equal to amount, because the page
			// shows only one balance.
			double availableAmount = Double.NaN;

//			Benutzerkonto
			try {
//				Kontostand holen - 'Kontostand' ist das als Text
				String amountText = seleniumWebDriver
						.findElement(By.xpath("//div[contains(@class,'overview d-flex')]//following::div[contains(.,'\u20ac')]"))
						.getText().trim();
				// amountText is the text of the first div after the overview block that contains a
				// euro sign. parseAndFormatAmount turns it into a string Double.parseDouble
				// accepts; a missing element or an unparsable text aborts with "Kontostand" in the
				// message.
				logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod + "amountText: " + amountText);

//				Saldo zuweisen
				amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Auslesen des 'Kontostand' fehlgeschlagen: " + error.getMessage());
			}

//			Abgleich verfügbarer Betrag zum Saldo
			availableAmount = amount;

			logDebug.invoke(logDebug, "[WebSync:TFBank] " + getLogMethod + "Amount: " + amount);
			logDebug.invoke(logDebug, "[WebSync:TFBank] " + getLogMethod + "availableAmount: " + availableAmount);

//			////////////////////////////////////////////////////////////
//			Zu den Umsätzen klicken
//			////////////////////////////////////////////////////////////
			logInfo.invoke(logInfo, "[WebSync:TFBank] " + getLogMethod + "Transaktionsübersicht-Seite aufrufen ...");

			try {
				// The account menu item must be clicked first. The transaction entry clicked next
				// is searched only inside a div whose class contains 'menu-open', so reversing the
				// two clicks would make the second one fail.
				SeleniumUtils.clickElementHandleErrors(
						seleniumWebDriver,
						"accountMenu",
						"//div[contains(@class,'menu-item')]/div[contains(.,'Konto')]",
						WebUtils.LOADER_CATCHSTRING,
						WebUtils.LOADER_EXCLUSIONS,
						WebUtils.LOADER_PATH,
						WebUtils.LOADER_TEXT,
						true,
						externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			try {
				SeleniumUtils.clickElementHandleErrors(
						seleniumWebDriver,
						"transactionsLink",
						"//div[contains(@class,'menu-open')]/div[contains(.,'Transaktionsübersicht')]",
						WebUtils.LOADER_CATCHSTRING,
						WebUtils.LOADER_EXCLUSIONS,
						WebUtils.LOADER_PATH,
						WebUtils.LOADER_TEXT,
						true,
						externalLogger);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			// The page source is captured right after the second click and checked for bank error
			// messages before the table is read.
			String dataPageResponse = seleniumWebDriver.getPageSource();

			// Chooses between walking the month selector and writing a single no-transactions line
			// into the statement text.
			boolean haveNewTrans;
//			noNewTransPath definieren
			String noNewTransPath;

//			////////////////////////////////////////////////////////////
//			Ergebnis der Kontouebersicht-Seite prüfen
//			////////////////////////////////////////////////////////////
			try {
				WebUtils
						.checkSeleniumResponseHasError(
								dataPageResponse,
								seleniumWebDriver,
								externalLogger,
								externalProgressMonitor, externalDialogInterface);

//			////////////////////////////////////////////////////////////
//			Prüfen ob aktuelle Umsätze vorhanden sind
//			////////////////////////////////////////////////////////////
				haveNewTrans = false;
				// Assigned inside the try; because the catch always throws, noNewTransPath is
				// definitely assigned when it is used below.
				noNewTransPath = "//div[contains(.,'noch keine getätigten Transaktionen')]";

			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehler auf der Login-Seite: " + ExceptionUtils.getStackTrace(error));
			}
			try {
				// If the text "noch keine getätigten Transaktionen" appears within one second, the
				// account has no transactions. Any exception here, including the timeout, is read
				// as transactions being present.
				shorTWait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(noNewTransPath)));
				seleniumWebDriver.findElement(By.xpath(noNewTransPath));
				logDebug.invoke(logDebug, "[WebSync:TFBank] keine aktuelle Transaktionen vorhanden: " + noNewTransPath);
				haveNewTrans = false;
			} catch (Exception waiterror) {
				// No separator comes before "NICHT" in this message, so the path and the word run
				// together in the log.
				logDebug.invoke(logDebug, "[WebSync:TFBank] xpath " + noNewTransPath
						+ "NICHT gefunden; Es sollten (aktuelle) Transaktionen vorhanden sein...");
				haveNewTrans = true;
			}

//			Pfad der Monats-Auswahlliste
			String monthSelectorPath = "//div[contains(@class,'transactions')]//select";

//			Pfad der Tabellenzeilen mit den Umsätzen
			String transDetailsPath = "//div[contains(@class,'transactions')]//tbody/tr";

//			Statement Daten-String vorbereiten und mit den Kopfzeilen des Kontos beginnen.
			String transData = "Automatisch generierter Kontoauszug für ein Konto der TF Bank AB\n\n\nDatum des Auszugs:;" + new Date()
					+ "\nKontonummer:;" + kontonummer
					+ "\nKontostand:;" + amount
					+ "\n";

			// transData starts with label;value lines for the title, current time, account number
			// and balance. None of their first cells is a dotted number triple, so the matrix
			// parser below skips them, together with the no-transactions line.
			try {
				if (haveNewTrans) {
//					Pfade der einzelnen Umsatz-Spalten innerhalb einer Tabellenzeile
					String betragPath = ".//td[2]";
					String purpPath = ".//td[3]";
					String bookingDatePath = ".//td[1]";
					String artPath = ".//td[3]";

//					Monats-Auswahlliste holen
					Select mountSelector = new Select(seleniumWebDriver.findElement(By.xpath(monthSelectorPath)));

//					Alle Monats-Optionen der Auswahlliste durchlaufen
					List<WebElement> mountList = mountSelector.getOptions();
					// Options are visited in list order. The option already selected is read as
					// shown. Every other option is chosen by its visible text, and the code waits
					// for JavaScript and jQuery to settle before rows are read.
					for (WebElement month : mountList) {
						logDebug.invoke(logDebug,
								"[WebSync:TFBank] " + getLogMethod + "current Option to select: " + month.getAccessibleName() + " | "
										+ month.getText());
						logDebug.invoke(logDebug,
								"[WebSync:TFBank] " + getLogMethod + "current Option is selected?: " + month.isSelected());

						if (!month.isSelected()) {
							mountSelector.selectByVisibleText(month.getText());
							SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
							logDebug.invoke(logDebug,
									"[WebSync:TFBank] " + getLogMethod + "current Option after select is selected?: " + month.isSelected());
						}

						// Waits up to one second for rows in the selected month. A month with no
						// rows is read as it stands, and the loop goes on with the next month.
						try {
							logDebug.invoke(logDebug,
									"[WebSync:TFBank] " + getLogMethod + "Gefundene Monats-Umsätze: "
											+ shorTWait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(transDetailsPath))));
						} catch (TimeoutException noRowsErr) {
							logDebug.invoke(logDebug,
									"[WebSync:TFBank] " + getLogMethod + "Keine Monats-Umsätze gefunden: " + month.getText());
						}

						// Rows are looked up again after each selection, so only the table for the
						// month now shown is collected. For an empty month the list is empty and
						// nothing is added.
						List<WebElement> transactions = seleniumWebDriver.findElements(By.xpath(transDetailsPath));

						logInfo.invoke(logInfo, "[WebSync:TFBank] " + getLogMethod
								+ "Anzahl der gefundenen Transaktionen auf der Monats-Seite: " + String.valueOf(transactions.size()));

						// Each row is appended as "date;type;purpose;amount;" after shrinkString
						// on every cell. For example, cells d, a and t give the line d;t;t;a; in
						// the statement text. A row missing one of the cells throws
						// NoSuchElementException, which reaches the outer catch.
						for (WebElement transaction : transactions) {
							String purpPathText = "";
							String betragPathText = "";
							String bookingDatePathText = "";
							String artPathText = "";

							artPathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(artPath)).getText());
							logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod + "artPathText: " + artPathText);
							bookingDatePathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(bookingDatePath)).getText());
							logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod + "bookingDatePathText: " + bookingDatePathText);
							purpPathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(purpPath)).getText());
							logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod + "purpPathText: " + purpPathText);
							betragPathText = StringCharUtils.shrinkString(transaction.findElement(By.xpath(betragPath)).getText());
							logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod + "betragPathText: " + betragPathText);

//							new String data to transData String
							transData = transData + bookingDatePathText + ";" + artPathText + ";" + purpPathText + ";" + betragPathText + ";\n";
						}
					}
				} else {
					// The marker line has no dotted date, so it produces no transaction row. The
					// result then holds only the header.
					transData = transData + "\n\nKeine neuen Transaktionen vorhanden";
				}
			} catch (TimeoutException notFounderr) {
				// Only a TimeoutException from the reading block is wrapped here. Other failures,
				// such as a missing cell, fall through to the final catch and get the generic
				// prefix.
				isSelfException = true;
				throw new Exception("Transaktionen aus Seite auslesen fehlerhaft: " + ExceptionUtils.getStackTrace(notFounderr));
			}

			// The complete statement text is logged at trace level between BEGIN and END markers.
			logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
					+ "transDatas (Statement): \n\n====================== BEGIN STATEMENT DATA ======================\n"
					+ transData + "\n\n\n\n======================= END STATEMENT DATA =======================\n");

//		Version des Benötigten Rüclgabewerts
			String[] dataResponse = new String[2];

			dataResponse[0] = transData;
			dataResponse[1] = Double.toString(amount);

//		Array vorbereiten in das die Umsätze eingetragen werden

			String[][] matrixArrayData = StringCharUtils.data2matrixArray(transData.replace("\"", ""), '"', ';', externalLogger);
			// Double quotes are removed from the text before it is split into a matrix with ';' as
			// separator and '"' as quote character. Matrix rows follow the
			// date;type;purpose;amount layout built above.
			ArrayList transactionDataList = new ArrayList();

			// Index of the next row list in transactionDataList. It only grows for accepted rows,
			// so it differs from i whenever header or non-date rows are skipped.
			int arrayRowCount = 0;
//		fill arraylist with transaction rows
			for (int i = 0; i < matrixArrayData.length; i++) {
//			damit keine leeren Array-Objekte vorhanden sind, und die Zeile Länge hat
				if (matrixArrayData[i] != null && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) {
					logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
							+ "matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
//				Prüfen ob Array !null und kein LeerString (Das Datum steht in Array[][0])
					try {
//					testet ob Datum als float formatiert ist: wenn ja, ist es ein gültiger Umsatz.
						String checkColumn[] = matrixArrayData[i][0].split("\\.");

						// A row counts as a transaction only if its first cell splits at dots into
						// at least three parts and the first three parse as numbers, as in
						// dd.mm.yyyy. Fewer parts raise ArrayIndexOutOfBoundsException and
						// non-numbers NumberFormatException; both skip the row without adding
						// anything.
						float testnumber = Float.parseFloat(checkColumn[0]);
						testnumber = Float.parseFloat(checkColumn[1]);
						testnumber = Float.parseFloat(checkColumn[2]);

						logTrace.invoke(logTrace, "[WebSync:TFBank] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
					} catch (NumberFormatException e) {
						continue;
					} catch (ArrayIndexOutOfBoundsException e) {
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod + e.toString());
						continue;
					}
//				einfügen der Einzelnen Angaben in Array
					try {

//					Array mit Wert belegen
						transactionDataList.add(new ArrayList());

						// The date parts are read as day, month and year in that order, and the
						// month is lowered by one for getDate. For example, a cell 7.3.Y is passed
						// as getDate(Y, 2, 7).
						String[] arraydatum = matrixArrayData[i][0].trim().split("\\.");

						((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(
								Integer.parseInt(arraydatum[2], 10),
								Integer.parseInt(arraydatum[1], 10) - 1,
								Integer.parseInt(arraydatum[0], 10)));
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));

//					Array mit Wert belegen
						String[] arrayvaluta = matrixArrayData[i][0].trim().split("\\.");

						((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(
								Integer.parseInt(arrayvaluta[2], 10),
								Integer.parseInt(arrayvaluta[1], 10) - 1,
								Integer.parseInt(arrayvaluta[0], 10)));
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));

//					Array mit Wert belegen
						double betrag = Double
								.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][3], externalLogger));

//					sind Zahlungen vorhanden, müssen die ausgehenden auch als Minus-Betrag eingefügt werden
						if (matrixArrayData[i][1].contains("Sofortgeld")) {
							betrag = betrag * -1.0;
						}
						((ArrayList) transactionDataList.get(arrayRowCount)).add(betrag);
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][1]));
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));

//					Array mit Wert belegen
						String purp = matrixArrayData[i][2];
						// Anything between angle brackets is removed from the purpose before
						// shrinkString, e.g. "a<b>c" becomes "ac". A null or empty purpose is
						// stored as an empty string, so index 6 always exists.
						if (!StringCharUtils.isNullOrEmptyOrNothing(purp)) {
							((ArrayList) transactionDataList.get(arrayRowCount))
									.add(StringCharUtils.shrinkString(purp.replaceAll("\\<.*?\\>", "")));
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						}
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						// Indices 7 to 17 are filled with empty strings, since the table gives no
						// counterparty or reference data. Each row still gets every position, so
						// the index written in each log line matches the column.
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));

//					Array mit Wert belegen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));

//					Array mit Wert belegen: Speichern wir nun auch die Zeilennummer des Auszugs, dann macht nun auch das Erkennen von DoppelEinträgen Sinn...
						((ArrayList) transactionDataList.get(arrayRowCount)).add(i + 1); //Zähler Array beginnt bei 0, die Zeilennummer bei 1.
						// Index 18 is i + 1, the one-based position of the row in the whole
						// matrix. Skipped header lines are counted too, so this is a statement
						// line number rather than a transaction counter.
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));

//					vorhanden-Marker des Umsatzes initial auf false setzen
						((ArrayList) transactionDataList.get(arrayRowCount)).add(false);
						// Index 19 starts as false for every row, giving the row list its 20th and
						// last element.
						logTrace.invoke(logTrace, "[WebSync:TFBank] " + getLogMethod
								+ "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "
								+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));

//					Zähler am Ende der Schlaufe für die nun abgearbeitete Umsatzzeile um 1 erhöhen.
						arrayRowCount++;
					} catch (Exception error) {
						// Any failure while building a row aborts the whole sync instead of
						// skipping the row. This covers a short matrix row without a purpose or
						// amount cell, and an amount that cannot be parsed.
						isSelfException = true;
						throw new Exception(
								"Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
					}

				}

			}

//			////////////////////////////////////////////////////////////
//			Ergebnis zurückgeben
//			////////////////////////////////////////////////////////////
//		sort arraylist
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(
					transactionDataList, false, "",
					externalLogger, externalProgressMonitor);

//		füge die Daten der Arraylist den Kopfdaten hinzu
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("TFBank", kontonummer, amount, availableAmount, 0.0d, fromDateSimple,
					toDateSimple);
			// The header from createBankArrayListHeader comes first, then the sorted rows. The
			// date range and the 0.0 in the header come from the arguments and constants, not from
			// the rows that were read.
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);

			// The result holds only the header when no accepted transaction row exists.
			return sortetBankArrayListAndData;

		} catch (Exception error) {
			// Own messages are passed on with their text only. Other exceptions, such as
			// reflective invoke failures or Selenium errors outside the guarded calls, get the
			// generic prefix and the full stack trace.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
			}
		}

	}
}
