/*
 * Pulls the account statement of one savings account from a browser session that is already on the
 * bank's web portal. It closes a newsletter dialog if one is shown, reads the balance and the
 * available amount from the header, and opens the transactions page. If transactions are listed,
 * it downloads the CSV statement, rejoins wrapped lines and turns each dated row into a 20-entry
 * list. The rows are sorted and put after a header block from StatementWorker. Logging goes
 * through String methods looked up by reflection on caller-supplied classes, and these must be
 * static, since the Method object itself is passed as the receiver.
 */
package de.lannelor.finance.websync.institute.weltsparen;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebPull {

	/**
	 * Performs no login, so the portal's header must appear within 30 seconds. kontonummer goes
	 * into the text preamble and the header block, while fromDateSimple and toDateSimple only
	 * reach the header block. Every failure comes out as a plain Exception whose message is either
	 * the method's own German text or a wrapped stack trace.
	 */
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// These lookups run before the try block. If a supplied class lacks one of the named
		// methods, the NoSuchMethodException propagates unwrapped before the browser is touched.
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogWarn = externalLogger.getMethod("warn", String.class);
		@SuppressWarnings("unused")
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);

		@SuppressWarnings("unused")
		Method DialogPublisher = externalProgressMonitor.getMethod("log", String.class);
		@SuppressWarnings("unused")
		Method setPercentage = externalProgressMonitor.getMethod("setPercentComplete", int.class);

		// diese Variable wird als Pre-Text für manche Log-Einträge verwendet
		String getLogMethod = "[getTransData] ";

		WebDriverWait wait_30 = null;
		// This single 30-second wait object serves both the profile-button check and the
		// transactions-container check. When either times out, the TimeoutException is not
		// flagged, so the outer catch wraps it with its stack trace.
		wait_30 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));

		// These values are passed unchanged to both clickElementHandleErrors calls.
		String loaderCatchString = "spinner", loaderExclusion = "DummyExclutionCatchString";
		String loaderPath = "//div[contains(@class,'spinner')]";
		String loaderText = "DummyLoaderText";
		// Set before every deliberate throw. The outer catch then forwards only the message
		// instead of adding a second stack-trace wrapper.
		boolean isSelfException = false; // Flag zum Unterscheiden von 2 Exception-Typen

		try {

			WebElement acceptNews = null;
			try {
				// findElement throws rather than returning null when nothing matches. The empty
				// catch turns "no dialog" into acceptNews staying null.
				acceptNews = seleniumWebDriver.findElement(By.id("newsletterOptInModal"));
			}
			catch (Exception e) {}

			// Newsletter-Anfrage schließen, falls angezeigt
			if (acceptNews != null) {
				try {
					// The dialog is closed before anything else so that it cannot cover the header
					// button clicked below.
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "closeNewsletter",
							"//span[@id='newsletterModalCrossIcon']", loaderCatchString, loaderExclusion, loaderPath,
							loaderText, true, externalLogger);
				}
				catch (Exception error) {
					isSelfException = true;
					throw new Exception("Newsletter-Anfrage konnte nicht geschlossen werden: " + ExceptionUtils.getStackTrace(error));
				}
			}

			// warten bis das element verfügbar ist und dann holen oder Exception
			String profileButtonPath = "//header//button[last()]";
			// Waits for presence only, not for clickability, then looks the element up again by
			// the same path.
			wait_30.until(ExpectedConditions.presenceOfElementLocated(By.xpath(profileButtonPath)));
			WebElement profileButton = seleniumWebDriver.findElement(By.xpath(profileButtonPath));

			profileButton.click();
			// The amount labels are read right after this click and wait, so they must be in the
			// page by then.
			SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

			// Kontostand
			double amount, availableAmount;
			try {
				LogDebug.invoke(LogDebug, "[WebSync:WeltSparen] " + getLogMethod + "read amount ...");

				//get amount ...
				String amountTextPath = "(//span[contains(@class,'AmountLabel')])[1]";
				// Positional XPath: the first AmountLabel span in document order is taken as the
				// balance, the second as the available amount. If the order of the labels changes,
				// the two values swap silently.
				String availableAmountTextPath = "(//span[contains(@class,'AmountLabel')])[2]";

				String amountText = seleniumWebDriver.findElement(By.xpath(amountTextPath)).getText();
				LogDebug.invoke(LogDebug, "[WebSync:WeltSparen] " + getLogMethod + "amountText: " + amountText);
				LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "amountText html: " + seleniumWebDriver.findElement(By.xpath(amountTextPath)).getAttribute("outerHTML"));
				String availableAmountText = seleniumWebDriver.findElement(By.xpath(availableAmountTextPath)).getText();
				LogDebug.invoke(LogDebug, "[WebSync:WeltSparen] " + getLogMethod + "availableAmountText: " + availableAmountText);
				LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "availableAmountText html: " + seleniumWebDriver.findElement(By.xpath(availableAmountTextPath)).getAttribute("outerHTML"));

				// A failure here or in either lookup is reported as one flagged balance error.
				// Both doubles are needed later, for the preamble and for the header block.
				amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
				availableAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(availableAmountText, externalLogger));
			}
			catch (Exception error) {
				isSelfException = true;
				throw new Exception("Auslesen des Kontostands fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			}

			try {
				// Navigates by absolute address within the same web app rather than by clicking,
				// then waits for scripts to settle.
				seleniumWebDriver.get("https://banking.weltsparen.de/savingglobal/#/Administration/Transactions");
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			}
			catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			String pageDownlodsResponse = seleniumWebDriver.getPageSource();

			try {
				// Fehler abfangen (Wartung, etc.)
				WebUtils.checkSeleniumResponseHasError(pageDownlodsResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			}
			catch (Exception error) {
				isSelfException = true;
				// The helper's message is already meant for the user, so only that message is
				// kept.
				throw new Exception(error.getMessage());
			}

			// Semicolon-separated "label;value" lines, so the same CSV parser below can read them.
			// No preamble line has a dd.mm.yy date in its first column, so none becomes a
			// transaction. When a file is downloaded, this whole text is replaced at the end of
			// that branch.
			String transData = "Automatisch generierter Kontoauszug f\u00fcr ein Konto der WeltSparen - Raisin GmbH\n\n\n" +
					"Datum des Auszugs:;" + new Date() + "\n" +
					"Kontonummer:;" + kontonummer + "\n" +
					"Kontostand:;" + amount + "\n" +
					"Verf\u00fcgbarer Betrag:;" + availableAmount + "\n\n";

			boolean haveNewTrans = false;

			wait_30.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//div[@id='transactions']")));

			try {
				// keine Transaktionen im Abrufzeitraum?
				if (seleniumWebDriver.findElement(By.xpath("//span[contains(.,'es gibt keine Daten')]")) != null) {
					transData = transData + "Datum;Beschreibung;Betrag EUR\n" + "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
				}
			}
			catch (Exception waiterror) {
				haveNewTrans = true; // technisch unschön: fehlender Hinweis bedeutet neue Transaktionen
				LogDebug.invoke(LogDebug, "[WebSync:WeltSparen] xpath //span[contains(.,'es gibt keine Daten')] NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
			}

			File downloadedFile = null;
			String doctext = null;
			String doctype = ""; // der Dateityp
			boolean localTest = false;

			if (localTest) {
				// Testsystem ...
				haveNewTrans = true;
				// falls vorhanden ...
				String docFixTempFilePath = "/Users/testuser/Desktop/Kontoauszug.csv";
				downloadedFile = new File(docFixTempFilePath);
			}

			if (haveNewTrans) {

				boolean downloadedFileIsFalse = false;
				int downloadCount = 1;

				// Repeats the click and download until the file has an accepted extension, or
				// until the rejection limit below throws.
				do {
					if (!localTest) {
						// click "download" button ...
						try {
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadButton",
									"//button[@id='transactions-download-link']", loaderCatchString, loaderExclusion,
									loaderPath, loaderText, true, externalLogger);
						}
						catch (Exception error) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
						}

						// Warte bis der Download fertig ist ...
						LogDebug.invoke(LogDebug, "[WebSync:WeltSparen] " + getLogMethod + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");

						// Overall limit for a download still in progress: the outer loop keeps
						// polling while the newest file is a Chromium partial download ending in
						// .crdownload.
						long downloadDeadline = System.currentTimeMillis() + Duration.ofSeconds(30).toMillis();
						do {
							Thread.sleep(500);

							// warte 30 Sekunden ab ...
							int waiter = 0;
							// Polls the download folder once per second, up to 30 times per outer
							// pass. The counter restarts on each outer pass, so a missing file can
							// cost about 30.5 seconds before the throw below.
							do {
								// der Download des Kontoauszugs kann etwas dauern
								// sodass dieser evtl. noch nicht stattgefunden haben kann
								downloadedFile = FileSysUtils.lastFileModified(
										System.getProperty("selenium.downloads.path"));

								if (downloadedFile == null) {
									Thread.sleep(1000);
									waiter++;
								}
							} while (downloadedFile == null && waiter < 30);

							// Reaching here with null means 30 polls found nothing. The message
							// names both configured paths so they can be exempted from security
							// software.
							if (downloadedFile == null || !downloadedFile.exists()) {
								isSelfException = true;
								throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Au\u00dfnahmen f\u00fcr die Pfade: '" +
										System.getProperty("chromium.root.path") + "' und '" +
										System.getProperty("selenium.downloads.path") + "' eintragen");
							}
						} while (downloadedFile.getAbsolutePath().endsWith(".crdownload") && System.currentTimeMillis() < downloadDeadline); // erst beenden, wenn die Datei nicht mehr auf .crdownload endet

						// The deadline passed while the newest file was still partial, so the
						// incomplete file is not read.
						if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) {
							isSelfException = true;
							throw new Exception("Download des Kontoauszuges nicht abgeschlossen: " + downloadedFile.getAbsolutePath());
						}
					} // if (!localTest) ...

					LogDebug.invoke(LogDebug, "[WebSync:WeltSparen] " + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());

					// Check Datei-Typ (keine Text-/HTML-/Script-Datei)
					doctype = FilenameUtils.getExtension(downloadedFile.getAbsolutePath()).toUpperCase();
					// Extension check on the newest file in the folder. For example,
					// "Kontoauszug.html" gives "HTML", which is rejected, while ".csv" passes.
					if (doctype.toLowerCase().equals("txt") ||
							doctype.toLowerCase().equals("htm") ||
							doctype.toLowerCase().equals("html") ||
							doctype.toLowerCase().equals("asp") ||
							doctype.toLowerCase().equals("js")) {

						LogWarn.invoke(LogDebug, "[WebSync:WeltSparen] " + getLogMethod + "wrong downloaded file: " + downloadedFile.getAbsolutePath() + " / Falscher Dateityp, versuche es nochmals ...");
						if (!localTest) {
							// The rejected file is deleted so that the next poll does not pick it
							// up again as the newest file.
							FileSysUtils.forceDeleteTarget(downloadedFile);
						}
						downloadCount++;
						downloadedFileIsFalse = true;
					}
					else {
						downloadedFileIsFalse = false;
					}

					// downloadCount starts at 1 and grows only on rejection. The third rejected
					// file brings it to 4 and this throws, so at most three downloads are
					// attempted.
					if (downloadCount >= 4) {
						isSelfException = true;
						throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert"); // Exception werfen
					}

				} while (downloadedFileIsFalse);

				// Abrufen der Datei und umwandeln in einen String ...
				String fileResponse = "";
				String fileencoding = "UTF-8";

				// Always read as UTF-8 from disk; the file is deleted only after parsing.
				fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));

				LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod +
						"raw-fileResponse witout file-encoding convert: \n\n====================== BEGIN DATA ======================\n" +
						fileResponse + "\n======================= END DATA =======================\n");

				// File encoding in System Encoding tauschen
				if (!fileencoding.equals("UTF-8")) {

					LogInfo.invoke(LogInfo, "[WebSync:WeltSparen] " + getLogMethod + "CSV-Datei mit Zeichen-Codierung '" +
							fileencoding + "' auslesen und zu System-Codierung '" +
							System.getProperty("file.encoding") + "' konvertieren...");

					byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
					doctext = new String(filebytes, System.getProperty("file.encoding"));
				}
				else {
					doctext = fileResponse;
				}

				// Zeilen neu zusammensetzen: leere Zeilen entfernen und
				// umbrochene Einträge wieder an die vorherige Zeile anhängen
				Scanner scan = new Scanner(fileResponse);
				doctext = "";
				boolean isHeader = true;
				// Rebuilds the CSV so that each transaction occupies one line. Segments are
				// counted after quoted text collapses to "", so a line like a;b;"x;y";c;d;e counts
				// 6. Six segments start a new trimmed line. Five also start a new line, which
				// covers an empty last column, because split drops trailing empty strings. Fewer
				// than five are glued to the previous line without a separator, which also drops
				// blank lines, since "" splits to one segment. More than six are dropped.
				while (scan.hasNextLine()) {
					String line = scan.nextLine();
					// a semicolon inside a quoted field is no separator: quoted text is left out of the count
					String[] lineSegments = line.replaceAll("\"[^\"]*\"", "\"\"").split(";");

					// first line is the header, this has not to be striped ...
					if (isHeader) {
						// The header line starts doctext without a leading newline, so later rows
						// each bring their own.
						doctext = doctext + line.trim().replaceAll("\\n", "").replaceAll("\\r", "");
						isHeader = false;
						continue;
					}

					// first we may have the transaction on one line ...
					if (lineSegments.length == 6) {
						doctext = doctext + "\n" + line.trim().replaceAll("\\n", "").replaceAll("\\r", "");
						continue;
					}
					else if (lineSegments.length == 5) {
						doctext = doctext + "\n" + line.replaceAll("\\n", "").replaceAll("\\r", "");
						continue;
					}
					else if (lineSegments.length < 5) {
						doctext = doctext + line.replaceAll("\\n", "").replaceAll("\\r", "");
					}
				}

				LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "getDataExport: soeben abgeholte und ausgelesene " + doctype + "-Rechnung (text):\n\n" +
						"====================== BEGIN DATA ======================\n" +
						doctext + "\n======================= END DATA =======================\n");

				if (!localTest) {
					// Kontoauszugsdatei wieder löschen, wurde ja nun nach einem String eingelesen
					LogDebug.invoke(LogDebug, "[WebSync:WeltSparen] " + getLogMethod + "deleting downloaded transactions-file ...");
					// The file has been fully turned into a String, so it is no longer needed on
					// disk.
					FileSysUtils.forceDeleteTarget(downloadedFile);
				}
				// From here on, the downloaded CSV replaces the preamble text. The balances still
				// reach the caller through the header block built at the end.
				transData = doctext;
			} // if(haveNewTrans) ...

			LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod +
					"transData: \n\n====================== BEGIN DATA ======================\n" +
					transData + "\n======================= END DATA =======================\n");

			String[] dataResponse = new String[2];
			dataResponse[0] = transData;
			dataResponse[1] = String.valueOf(amount);

			// Quoted fields keep their quotes, so a semicolon inside one stays in its column.
			String[][] matrixArrayDataCSV = StringCharUtils.data2matrixArray(transData, '\"', ';', externalLogger);

			// Transaktionen-Liste erzeugen
			ArrayList transactionDataList = new ArrayList();
			// Index of the inner list being filled. A new list is appended first and then
			// addressed by this index, so the index must equal the number of rows already
			// completed. It is raised only after all 20 entries are added.
			int arrayRowCount = 0;
			int transDateCount = 1;

			for (int i = 0; i < matrixArrayDataCSV.length; i++) {

				if (matrixArrayDataCSV[i] != null) {
					// Rows with a null or empty first column are skipped silently, as are rows
					// failing the date check below.
					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][0])) {
						LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "matrixArrayDataCSV: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile gepr\u00fcft ...");

						// do Check
						try {
							// Accepts only a first column of three dot-separated numbers, e.g.
							// "05.03.24". A header such as "Buchungstag" throws
							// NumberFormatException, and "05/03" does too, while "2024" has a
							// single part and fails on index 1.
							String[] CheckColumn = matrixArrayDataCSV[i][0].split("\\.");
							float testnumber = Float.parseFloat(CheckColumn[0]);
							testnumber = Float.parseFloat(CheckColumn[1]);
							testnumber = Float.parseFloat(CheckColumn[2]);

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] matrixArrayDataCSV: OK - diese hat die Kriterien f\u00fcr eine Umsatzzeile und wird nun ausgelesen ...");
						}
						catch (NumberFormatException e) {
							// ignore string entries
							continue;
						}
						catch (ArrayIndexOutOfBoundsException e) {
							// ignore split entries
							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + e.toString());
							continue;
						}

						// From here on, any failure such as a row with fewer than six columns or
						// an unparsable date aborts the whole fetch, not just this row.
						try {
							// transactionDataList:
							// 0: Buchungstag
							// 1: Valutadatum
							// 2: Betrag
							// 3: Saldo
							// 4: Währung
							// 5: Umsatzart
							// 6: Verwendungszweck
							// 7: IBAN Geschaeftspartner
							// 8: BIC Geschaeftspartner
							// 9: Name Geschaeftspartner
							// 10: Gegenkonto-Nummer
							// 11: Gegenkonto-BLZ
							// 12: Kommentarfeld
							// 13: PrimanotaKennzeichen
							// 14: Kundenreferenz
							// 15: EndToEnd-Referenz
							// 16: Mandatsreferenz
							// 17: Transaktions-ID
							// 18: Zeilennummer Auszug
							// 19: Markierung "vorhanden?"
							transactionDataList.add(new ArrayList());

							// Buchungstag
							String[] arraydatum = matrixArrayDataCSV[i][0].split("\\.");
							((ArrayList) transactionDataList.get(arrayRowCount)).add(
									SysUtils.getDate(
											Integer.parseInt(arraydatum[2], 10) + 2000,
											Integer.parseInt(arraydatum[1], 10) - 1,
											Integer.parseInt(arraydatum[0], 10)));

							// Year is taken as two digits plus 2000 and the month is passed minus
							// one: "05.03.24" becomes getDate(2024, 2, 5). A four-digit year such
							// as "05.03.2024" would become 4024.
							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));

							// Valutadatum
							String[] valutadatum = matrixArrayDataCSV[i][1].split("\\.");
							((ArrayList) transactionDataList.get(arrayRowCount)).add(
									SysUtils.getDate(
											Integer.parseInt(valutadatum[2], 10) + 2000,
											Integer.parseInt(valutadatum[1], 10) - 1,
											Integer.parseInt(valutadatum[0], 10)));

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));

							// Betrag
							Double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayDataCSV[i][5], externalLogger));
							((ArrayList) transactionDataList.get(arrayRowCount)).add(betrag);

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));

							// Saldo
							((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));

							// Währung
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (W\u00e4hrung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));

							// Umsatzart
							if (matrixArrayDataCSV[i][5].contains("-")) {
								((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("Abbuchung"));
							}
							else {
								((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("Gutschrift")); // Umsatzart
							}

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));

							// Verwendungszweck
							if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][4])) {
								((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayDataCSV[i][4]));
							}
							else {
								((ArrayList) transactionDataList.get(arrayRowCount)).add(((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
							}

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));

							if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][3])) {
								// IBAN Geschaeftspartner
								((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayDataCSV[i][3]);
							}
							else {
								((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							}

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));

							// BIC Geschaeftspartner, dazu gibt es keine Spalte (keine Daten ...)
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));

							// Name Geschaeftspartner
							if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][2])) {
								((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayDataCSV[i][2]);
							}
							else {
								((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							}

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));

							// Gegenkonto aufsplitten
							String IBAN = matrixArrayDataCSV[i][3];
							String GegenkontoNummer = "";
							String GegenkontoBLZ = "";

							// A German IBAN is DE, two check digits, an eight-digit bank code and
							// a ten-digit account, 22 characters in all. For example,
							// DE00123456780123456789 gives the bank code 12345678 and the account
							// 0123456789. Other non-empty values go into the account-number entry
							// unchanged with an empty bank code.
							if (!StringCharUtils.isNullOrEmptyOrNothing(IBAN) && StringCharUtils.isIbanCountryStructure(IBAN) && IBAN.startsWith("DE")) {
								// deutsche IBAN: [12-22] Kontonummer, [4-12] BLZ
								GegenkontoNummer = IBAN.substring(12, 22);
								GegenkontoBLZ = IBAN.substring(4, 12);
							}
							else if (!StringCharUtils.isNullOrEmptyOrNothing(IBAN)) {
								// sonst den Wert unverändert als Gegenkonto-Nummer übernehmen
								GegenkontoNummer = IBAN;
								if (!StringCharUtils.isIbanCountryStructure(IBAN)) {
									IBAN = "";
								}
							}

							((ArrayList) transactionDataList.get(arrayRowCount)).add(GegenkontoNummer);

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));

							((ArrayList) transactionDataList.get(arrayRowCount)).add(GegenkontoBLZ); // Gegenkonto-blz

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));

							// Kommentar kommt bei dieser CSV nicht vor!
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + StringCharUtils.shrinkString(((ArrayList) transactionDataList.get(arrayRowCount)).get(12).toString()));

							// Primanota kommt bei dieser CSV nicht vor!
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));

							// Kundenreferenz kommt bei dieser CSV nicht vor!
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));

							// EndToEnd-Referenz kommt bei dieser CSV nicht vor!
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));

							// Mandatsreferenz kommt bei dieser CSV nicht vor!
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));

							// Transaktions-ID kommt bei dieser CSV nicht vor!
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));

							// Zeilennummer Auszugs
							((ArrayList) transactionDataList.get(arrayRowCount)).add(i + 1);

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));

							// Markierung (vorhandene Transaktion): vorerst nicht vorhanden
							((ArrayList) transactionDataList.get(arrayRowCount)).add(false);

							LogTrace.invoke(LogTrace, "[WebSync:WeltSparen] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "
									+ ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));

							arrayRowCount++;
							transDateCount++;
						}
						catch (Exception error) {
							isSelfException = true;
							throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
						}
					}
				}
			}

			//
			// Umsätze sortieren
			//
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, (boolean) false, "", externalLogger, externalProgressMonitor);

			//
			// Header-Bereich
			//
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("WeltSparen", kontonummer, amount, availableAmount, 0.00, fromDateSimple, toDateSimple);

			// nun Header-Bereich und Body-Bereich zusammenführen
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);

			return sortetBankArrayListAndData;
		}
		catch (Exception error) {
			// Flagged errors already carry a readable message, which may itself contain the stack
			// trace of the inner cause. Anything else, such as a wait timeout or a failed click,
			// is wrapped with its stack trace.
			if (isSelfException) {
				throw new Exception(error.getMessage()); // Fehlerbeschreibung nicht "dick" auftragen, selbsterklärend genug ...
			}
			throw new Exception("Exception beim Abrufen der Kontoums\u00e4tze: " + ExceptionUtils.getStackTrace(error));
		}
	}
}
