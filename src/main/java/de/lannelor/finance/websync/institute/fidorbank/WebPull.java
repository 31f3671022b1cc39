/*
 * Fetches the transactions of one account from the bank's web interface using the WebDriver
 * session it is given; no login happens here. It then turns the exported CSV into the list
 * structure that StatementWorker sorts. The single static method runs in order: it reads the
 * balance and available amount from the transactions page and requests a CSV export for the date
 * range. It then polls until a new export link appears, dismisses bank popups, clicks the link and
 * waits for the browser download to finish. Finally it reads and deletes the file, and maps each
 * dated CSV row to a 20-slot row list behind a header. Logging, progress and dialog output go
 * through methods looked up by reflection and invoked with the Method object as receiver, which
 * only works when those methods are static.
 */
package de.lannelor.finance.websync.institute.fidorbank;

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
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds no state; everything happens inside the one static method, so concurrent calls share
 * nothing but the browser and the download directory they are given.
 */
public class WebPull {

	/**
	 * Bankumsaetze von der Fidor Bank AG Web-Oberflaeche abholen...
	 */
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String unterkonto, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// getMethod needs public methods with exactly these parameter types. A missing one throws
		// NoSuchMethodException here, before the try block, so it reaches the caller unwrapped and
		// before any page is loaded.
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogWarn = externalLogger.getMethod("warn", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		
		final String getLogMethod = "[getTransData] ";
		// Set before every exception this method raises itself. The outer catch then rethrows only
		// the message instead of wrapping it again with a full stack trace.
		boolean isSelfException = false;
		// Used only by the popup handling below. Each wait gives up after 3 seconds with a
		// TimeoutException, and that timeout is the normal way out when no popup is shown.
		WebDriverWait wait3 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));
		
		try {
			LogInfo.invoke(LogInfo, "[WebSync:FidorBank] "+getLogMethod+"Umsatzübersicht aufrufen ... (GET "+"https://banking.fidor.de/smart-account/transactions"+")");
			try {
				// Direkt zur Umsatz-Seite wechseln...
				seleniumWebDriver.get("https://banking.fidor.de/smart-account/transactions");
				// Waits until the page's scripts have settled, so the page source and the balance
				// cells read next belong to the loaded transactions page.
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"transpage: current webdriver hash: "+seleniumWebDriver.getWindowHandle().hashCode());
			} catch(Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
			}
				
			// Auf Fehler pruefen...
			String pageTransResponse = seleniumWebDriver.getPageSource();
			// NaN only until parsed; both parse steps below throw on failure, so NaN never reaches
			// the header built at the end.
			double amount = Double.NaN;
			double availableAmount = Double.NaN;
			try {
				// Any exception from the page check is rethrown with the login-page prefix and
				// marked as self-raised, so the outer catch keeps that message short.
				WebUtils.checkSeleniumResponseHasError(pageTransResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch(Exception error) {
				isSelfException = true;
				throw new Exception("Fehler auf der Login-Seite: "+error.getMessage());
			}
			
			try {
				// Takes the table cell that follows the header cell containing 'Kontostand am'. If
				// no such cell exists, findElement throws NoSuchElementException, and the catch
				// turns it into a readable message.
				String amountText = seleniumWebDriver.findElement(By.xpath("//th[contains(.,'Kontostand am')]//following-sibling::td")).getText().trim();
				
				LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"amountText: "+amountText);
				// parseAndFormatAmount must return text that Double.parseDouble accepts; anything
				// else ends in a NumberFormatException and aborts the pull.
				amount = Double.parseDouble( StringCharUtils.parseAndFormatAmount(amountText, externalLogger) );
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Auslesen des 'Kontostand' fehlgeschlagen: "+error.getMessage());
			}
			
			try {
				// Same lookup as for the balance, but for the cell next to 'Verfügbarer Betrag';
				// it only ends up in the header, not in any row.
				String availableAmountText = seleniumWebDriver.findElement(By.xpath("//th[contains(.,'Verfügbarer Betrag')]//following-sibling::td")).getText().trim();
				
				LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"availableAmountText: "+availableAmountText);
				availableAmount = Double.parseDouble( StringCharUtils.parseAndFormatAmount(availableAmountText, externalLogger) );
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Auslesen des 'Verfügbarer Betrag' fehlgeschlagen: "+error.getMessage());
			}
			
			LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"Amount: "+amount);
			LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"availableAmount: "+availableAmount);
			
			// Cookie-Elemente verbergen oder weg-klicken...
			SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:FidorBank] ", "Fidor Bank AG", "institutlogo-fidorbank.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
			
			// Anzahl vorhandener CSV-Links vor dem Export-Auftrag ermitteln
			int csvLinksCountBefore = 0;
			int csvLinksCountAfter = 0;
			int waiterRound = 1;
			// Counts the export links that already exist. The wait loop below treats a higher
			// count as proof that the requested export has been generated, so old exports on the
			// page are not mistaken for the new one.
			List<WebElement> csvLinksElementsBefore = seleniumWebDriver.findElements(By.xpath("//a[contains(@href,'download_export')]"));
			if(csvLinksElementsBefore!=null) {
				csvLinksCountBefore=csvLinksElementsBefore.size();
			}
			LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"csvLinksCountBefore: "+csvLinksCountBefore);
			LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"csvLinksElementsBefore: "+csvLinksElementsBefore);
			
			// Both date strings are inserted into the URL exactly as given, without checks or
			// encoding, so they must already be in the form the bank expects.
			String csvDownloadLink = "https://banking.fidor.de/smart-account/transactions.csv?from=FDFMFJ&time_selection=from_to&to=TDTMTJ".replace("FDFMFJ", fromDateSimple).replace("TDTMTJ", toDateSimple);
			LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"CSV laden: "+csvDownloadLink);
			
			// With localTest true, the fixed file path replaces the browser download: the download
			// click and both file deletions are skipped.
			final boolean localTest = false;
			final String docFixTempFilePath = "/Users/example-user/Desktop/Kontoauszug.csv";
			
			File downloadedFile = null;
			String doctext = null;
			String fileencoding = null;
			String filetype = "";
					
			String fileResponse;
			try {
				// Requesting this URL is treated only as starting an export. The file itself is
				// fetched later through a download link on the transactions page.
				seleniumWebDriver.get(csvDownloadLink);
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"transactions-page: current webdriver hash: "+seleniumWebDriver.getWindowHandle().hashCode());
				
				LogInfo.invoke(LogInfo, "[WebSync:FidorBank] "+getLogMethod+"Kontoauszug angefordert, warte auf Bereitstellung...");
				MonitorLog.invoke(MonitorLog, "Kontoauszug angefordert, warte auf Bereitstellung...");
				
				// Cookie-Elemente verbergen oder weg-klicken...
				SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:FidorBank] ", "Fidor Bank AG", "institutlogo-fidorbank.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
				
				// Each round sleeps 3 seconds, reloads the transactions page and recounts the
				// export links. waiterRound starts at 1 and is raised after each round, and the
				// loop stops once it passes 20. That gives at most 20 rounds, so at least 60
				// seconds of sleep before giving up.
				do {
					Thread.sleep(3000L); // warten...
					
					// Umsatzseite neu laden und auf einen neuen CSV-Link warten...
					seleniumWebDriver.get("https://banking.fidor.de/smart-account/transactions");

					List<WebElement> csvLinksElementsAfter = seleniumWebDriver.findElements(By.xpath("//a[contains(@href,'download_export')]"));
					if(csvLinksElementsAfter!=null) {
						csvLinksCountAfter=csvLinksElementsAfter.size();
					}
					LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"csvLinksAfter Round#"+waiterRound+": Found '"+csvLinksCountAfter+"' ->"+csvLinksElementsAfter);
					waiterRound++;
				} while(!(csvLinksCountAfter>csvLinksCountBefore) && waiterRound<=20); // maximal 60 Sekunden auf CSV warten...
				// Thrown inside the download try block, so the catch at its end wraps it again
				// with the 'konnte nicht generiert' text and a stack trace.
				if(!(csvLinksCountAfter>csvLinksCountBefore)) {
					isSelfException = true;
					throw new Exception("Der CSV-Kontoauszug wurde auch nach 60 Sekunden Wartezeit nicht generiert. Bitte online prüfen und der Fidor Bank melden");
				}
				
				// Bei lokalen File-Test macht dieser Bereich hier nicht ---< START >---------------------
				if(localTest) {
					downloadedFile = new File(docFixTempFilePath);
				}
				// Bei lokalen File-Test macht dieser Bereich hier nicht ---< END >-----------------------
				
				//====================================================================================================================================
				// Es muss auch gewartet werden, ob vor dem CSV-Download noch irgendetwas mit dem Popup-Fenster akzeptiert werden muss...
				//
				boolean downloadedFileIsFalse = false;
				// Starts at 1 and rises with each download of a wrong file type. The check further
				// down stops the retries once it reaches 4.
				int downloadCount = 1;
				// Only TimeoutException and NoSuchElementException are caught here, which is how
				// the popup loop ends normally. The plain Exceptions thrown inside it pass through
				// to the outer download catch.
				try {
					// Matches a div whose class is exactly 'popup' and whose inline style does not
					// hide it, with or without a space after 'display:'. Hidden popup markup left
					// on the page is therefore ignored.
					String detectPath =  "//div[@class='popup' and not(contains(@style,'display: none')) and not(contains(@style,'display:none'))]";
					String messagePath =  detectPath + "//div[@class='popup__content']";
					String closePath =  detectPath + "//div[@class='reject cross-popup']";
					
					boolean hasAbortButton = false;
					// Repeats after each popup is closed, so stacked popups are handled one at a
					// time. The loop only ends when the 3-second presence wait times out or an
					// exception is thrown.
					do {
						LogInfo.invoke(LogInfo, "[WebSync:FidorBank] Prüfen ob etwas bestätigt werden muss...");
						
						wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectPath)));
						LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
						
						String formWarnText = "";
						// Collects the text of every content block of the visible popup into one
						// space-separated message, used both in the dialog and in the abort
						// message.
						List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath));
						for (WebElement headline : allHeadlines) {
							String headlinetext = headline.getText();
							formWarnText += StringCharUtils.formMessageText("[WebSync:FidorBank] ", headlinetext, externalLogger)+" ";
						}
						LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"warnText: "+formWarnText);
						// Popups that mention 'Freigabeverfahren verwalten' get no dialog. All
						// others are shown to the user, and processing continues afterwards either
						// way.
						if(!formWarnText.contains("Freigabeverfahren verwalten")) {
							DialogWarn.invoke(DialogWarn,
									"Meldung der Fidor Bank AG:\n\n\n"+formWarnText.trim()+"\n\n"
									+"Bitte melden Sie sich am Online-Banking unter\n"+ "https://auth.fidor.de/session/new"+"\nan und bestätigen Sie diese Meldung(en).",
									"institutlogo-fidorbank.png");
						}
						
						LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
						try {
							// If no close cross appears within 3 seconds, the timeout is turned
							// into a plain Exception. That keeps the popup catch below from
							// swallowing it, so the pull stops with the popup text.
							wait3.until(ExpectedConditions.presenceOfElementLocated(By.xpath(closePath)));
						} catch(TimeoutException | NoSuchElementException e) {
							hasAbortButton = false;
							
							isSelfException = true;
							throw new Exception("Im Onlinebanking muss auf folgende Meldung reagiert werden: "+formWarnText.trim());
						}
						hasAbortButton = true;
						
						LogWarn.invoke(LogWarn, "[WebSync:FidorBank] Meldung(en) der Bank: "+formWarnText);
						MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: "+formWarnText);
						
						try {
							// Clicks the popup's close cross. A failed click aborts the pull
							// rather than letting the same popup be detected again on the next
							// round.
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", closePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						} catch(Exception error) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
						}
						// Auf Fehler nochmal pruefen...
						try {
							// Checks the page again after closing the popup, because the next
							// state may be a bank error page rather than the transactions list.
							WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
						} catch(Exception error) {
							isSelfException = true;
							throw new Exception(error.getMessage());
						}
					} while(hasAbortButton); 
				} catch(TimeoutException | NoSuchElementException e) {
					// Normal path: either no popup became visible within 3 seconds, or the last
					// closed popup was the only one.
					LogInfo.invoke(LogInfo, "[WebSync:FidorBank] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
				}
				//====================================================================================================================================
				
				do {
					// Bei lokalen File-Test macht dieser Bereich hier nicht ---< START >---------------------
					if(!localTest) {
						// Fuer den Kontoauszug den Download-Link anklicken...
						try {
							// Clicks a link whose href contains 'download_export.csv'. Each retry
							// of the outer loop clicks again, which starts a new browser download.
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "csvExport", "//a[contains(@href,'download_export.csv')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						} catch(Exception error) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
						}
						
						LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
						// Polls until the newest file no longer ends in .crdownload, the suffix
						// Chromium gives partial downloads. This outer loop gives up after 60
						// rounds; the inner search for a file gives up after about 30 seconds.
						int downloadRounds = 0;
						do {
							Thread.sleep(500L);
							int waiter = 0;
							do {
								// Takes the file that FileSysUtils.lastFileModified reports for
								// the directory named by the selenium.downloads.path system
								// property. A null result is retried once per second, up to 30
								// times.
								downloadedFile = de.lannelor.finance.websync.utils.FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
								if(downloadedFile==null) {
									Thread.sleep(1000);
									waiter++;
								}
							} while(downloadedFile==null && waiter<30);
							
							// Stops if no file turned up or the file vanished meanwhile. The
							// message names the browser and download paths so they can be allowed
							// in security software.
							if(downloadedFile==null || !downloadedFile.exists()) {
								isSelfException = true;
								throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '"+System.getProperty("chromium.root.path") +"' und '"+ System.getProperty("selenium.downloads.path") +"' eintragen");
							}
						} while(downloadedFile.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60);
						// Reached only after 60 rounds that still saw a partial file; the attempt
						// is abandoned and nothing is parsed.
						if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
					}
					// Bei lokalen File-Test macht dieser Bereich hier nicht ---< END >-----------------------
					
					LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"downloaded file: "+downloadedFile.getAbsolutePath());
					
					//----- DOWNLOAD END ---------------------------------------------- <- ENDE -----
					
					// Dateityp anhand der Endung bestimmen...
					filetype = FilenameUtils.getExtension(downloadedFile.getAbsolutePath()).toUpperCase();
					
					// Falls es sich um eine falsche Datei handelt dann nochmals versuchen...
					if(filetype.toLowerCase().equals("txt") || filetype.toLowerCase().equals("htm") || filetype.toLowerCase().equals("html") || filetype.toLowerCase().equals("asp") || filetype.toLowerCase().equals("js")) {
						// A text or web-page extension means the browser saved something other
						// than the export. The file is deleted and the outer loop clicks the
						// download link again.
						LogWarn.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"wrong downloaded file: "+downloadedFile.getAbsolutePath()+" / falscher Dateityp, versuche es nochmals ...");
						if (!localTest) { de.lannelor.finance.websync.utils.FileSysUtils.forceDeleteTarget(downloadedFile); }
						// Traced: the first wrong file raises the count to 2, the second to 3 and
						// the third to 4, which triggers the throw below. That allows at most
						// three downloads in total.
						downloadCount++;
						downloadedFileIsFalse = true;
					} else {
						downloadedFileIsFalse = false;
					}
					if(downloadCount>=4) {
						isSelfException = true;
						throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert");
					}
				} while(downloadedFileIsFalse);
			} catch(Exception error) {
				// Every failure in the export and download phase ends here and is wrapped again
				// with its stack trace, including the messages this method raised itself.
				isSelfException = true;
				throw new Exception("Der CSV-Kontoauszug konnte nicht generiert bzw. geladen werden\nStacktrace: "+ExceptionUtils.getStackTrace(error));
			}
			
			fileResponse = new String("");
			String charset = "UTF-8";
			
			// Get Document TEXT + ggf. konvertieren [ ENCODING ]------------------------------------------------------------------------------------
			fileencoding = "windows-1252";
			// The file is always decoded as windows-1252, whatever encoding the bank actually
			// used.
			fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));
			LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"raw-fileResponse witout file-encoding convert:"+"\n\n"+"====================== BEGIN DATA ======================"+"\n"+fileResponse+"\n======================= END DATA =======================\n");
			
			// ggf. fileResponse konvertieren...
			if(!charset.equals(fileencoding)) {
				// charset is fixed at UTF-8 and fileencoding at windows-1252, so this branch is
				// the one taken. It encodes the text back to windows-1252 bytes and decodes them
				// with that same charset. The system encoding appears only in this log line.
				LogInfo.invoke(LogInfo, "[WebSync:FidorBank] "+getLogMethod+"CSV-Datei mit Zeichen-Codierung '"+fileencoding+"' auslesen und zu System-Codierung '"+System.getProperty("file.encoding")+"' konvertieren...");
				byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
				// Umwandeln in die System-Codierung
				doctext = new String(filebytes, fileencoding);
			} else {
				doctext = fileResponse;
			}
			LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"getDataExport: soeben abgeholte und ausgelesene "+filetype+"-Rechnung (text):"+"\n\n"+"====================== BEGIN DATA ======================"+"\n"+doctext+"\n======================= END DATA =======================\n");
			
			// Auf HTML-Inhalt statt CSV pruefen
			if(doctext.contains("<html") || doctext.contains("<head")) {
				// An HTML page instead of CSV data ends the pull here. isSelfException stays
				// false, so the outer catch adds its own prefix and the stack trace, and the
				// downloaded file is not deleted.
				throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
			}
			
			// Bei lokalen File-Test macht dieser Bereich hier nicht ---< START >---------------------
			if(!localTest) {
				// Downloaded file loeschen
				LogDebug.invoke(LogDebug, "[WebSync:FidorBank] "+getLogMethod+"deleting downloaded transactions-file ...");
				// Removes the export once its text is in memory, so it is not left in the download
				// directory for a later run to find.
				FileSysUtils.forceDeleteTarget(downloadedFile);	
			}
			// Bei lokalen File-Test macht dieser Bereich hier nicht ---< END >-----------------------
			
			//	String[0] - Rohdaten
			//	String[1] - Saldo
			String[] dataResponse = new String[2];
			dataResponse[0] = doctext;
			dataResponse[1] = Double.toString(amount);
			
			// Bankspezifisch hierbei 3 Funktionen:
			//	1. Array string-Daten aus dataResponse[0] auslesen und in matrixArrayData Array aufbauen...
			//	2. Array matrixArrayData sortiert zum Hauptarray transactionDataList uebergeben...
			//	3. Sortierung mit übersprungenen Zeilen durchfuehren...

			// 1. + 2. Umsatzdaten aus Rohdaten exportieren - String(Zeilen)-Array[]-array
			String[][] matrixArrayData = null;
			// Splits the text into rows and columns, with '"' as quote character and ';' as
			// separator. The mapping below reads column 0 as the date, 1 as type plus purpose, 2
			// as counterparty details and 3 as the amount.
			matrixArrayData = StringCharUtils.data2matrixArray(doctext, '"', ';', externalLogger);
			
			// transactionDataList befuellen [ START ]------------------------------------------------------------------------------------------------------
			ArrayList transactionDataList = new ArrayList();
			// ---------------------------
			// Kontoauszugs-Daten-Pool(s)
			// ---------------------------
			// 0  = Buchungsdatum
			// 1  = Valutadatum
			// 2  = Betrag
			// 3  = Saldo
			// 4  = Waehrung
			// 5  = Umsatzart
			// 6  = Verwendungszweck
			// 7  = IBAN
			// 8  = BIC
			// 9  = Gegenkonto-Name
			// 10 = Gegenkonto-Nummer
			// 11 = Gegenkonto-BLZ
			// 12 = Kommentar
			// 13 = Primanotakennzeichen
			// 14 = Kundenreferenz
			// 15 = EndToEnd-Referenz
			// 16 = Mandatsreferenz
			// 17 = Transaction-ID
			// 18 = Zeilennummer (gefundene Rohansc-Daten)
			// 19 = vorhanden? (true|false)
			int arrayRowCount = 0;	
			// i counts every matrix row, including skipped ones; arrayRowCount counts only the
			// rows actually added.
			for(int i=0; i<matrixArrayData.length; i++) {
				// Skips null rows and rows whose first cell is empty before the date test.
				if(matrixArrayData[i]!=null && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) {
					LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"matrixArrayData: Zeile Nr. "+i+" wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
					
					try {
						// Abfrage ob die Zeile eine Umsatz-Zeile ist (Datum in [x][0])
						String[] CheckColumn = matrixArrayData[i][0].split("\\.");
						float testnumber = Float.parseFloat(CheckColumn[0]);
						testnumber = Float.parseFloat(CheckColumn[1]);
						testnumber = Float.parseFloat(CheckColumn[2]);
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+"matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
					} catch(NumberFormatException e) {
						continue; // nur Zeilen - Kopfzeile / Fuzzeile ueberspringen...
					} catch(ArrayIndexOutOfBoundsException e) {
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+e.toString());
						continue; // nur Zeilen - Kopfzeile / Fuzzeile ueberspringen...
					}
					
					// offset[0]  = Buchungsdatum
					// offset[1]  = Valutadatum
					// offset[2]  = Betrag
					// offset[3]  = Saldo
					// offset[4]  = Waehrung
					// offset[5]  = Umsatzart
					// offset[6]  = Verwendungszweck
					// offset[7]  = IBAN
					// offset[8]  = BIC
					// offset[9]  = Gegenkonto-Name
					// offset[10] = Gegenkonto-Nummer
					// offset[11] = Gegenkonto-BLZ
					// offset[12] = Kommentar
					// offset[13] = Primanotakennzeichen
					// offset[14] = Kundenreferenz
					// offset[15] = EndToEnd-Referenz
					// offset[16] = Mandatsreference
					// offste[17] = Transaction-ID
					// offset[18] = Zeilennummer (gefundene Rohansc-Daten)
					// offset[19] = vorhanden? (true|false)
					try {
						// 0 + 1. Buchungsdatum + Valutadatum
						transactionDataList.add(new ArrayList());
						// Each add(index, …) on the row list must come in the order 0 to 19, since
						// ArrayList rejects an index above its current size. The date takes only
						// the first 10 characters and passes year, month minus one and day to
						// SysUtils.getDate. A shorter cell such as D.M.YYYY throws
						// StringIndexOutOfBoundsException and aborts the whole pull through the
						// catch below.
						String[] arraydatum  = matrixArrayData[i][0].substring(0, 10).split("\\.");
						((ArrayList) transactionDataList.get(arrayRowCount)).add(0, SysUtils.getDate(Integer.parseInt(arraydatum[2], 10),  Integer.parseInt(arraydatum[1], 10)-1, Integer.parseInt(arraydatum[0], 10)));
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][0]  hat nun folgenden Inhalt: (Datum)               : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
						// The valuta date is read from the same column 0 as the booking date, so
						// both slots always hold the same date.
						String[] arrayvaluta = matrixArrayData[i][0].substring(0, 10).split("\\.");
						((ArrayList) transactionDataList.get(arrayRowCount)).add(1, SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10)-1, Integer.parseInt(arrayvaluta[0], 10)));
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][1]  hat nun folgenden Inhalt: (Valuta)              : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
						// 2. Betrag
						double Betrag = Double.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][3]).replaceAll("\\.", "").replaceAll(",", ".").replaceAll("&nbsp;", "").replaceAll("\u00A0", "").replaceAll("€", "").replaceAll("&euro;", "").replaceAll("EUR", "").replaceAll("\\+", "").replaceAll("\\s","").trim());
						((ArrayList) transactionDataList.get(arrayRowCount)).add(2, Betrag);
						// The amount stored above comes from column 3 after shrinkString. Dots,
						// currency marks, non-breaking spaces, '+' and whitespace are dropped, and
						// the comma becomes a decimal point: '-1.234,56 €' becomes '-1234.56', and
						// '+50,00 EUR' becomes '50.00'.
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][2]  hat nun folgenden Inhalt: (Betrag)              : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
						// 3. Saldo
						((ArrayList) transactionDataList.get(arrayRowCount)).add(3, Double.parseDouble("0"));
						// The per-row balance is always 0; the account balance goes only into the
						// header.
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][3]  hat nun folgenden Inhalt: (Saldo)               : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
						// 4. Waehrung
						((ArrayList) transactionDataList.get(arrayRowCount)).add(4, new String("EUR"));
						// The currency is always set to EUR, whatever the CSV says.
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][4]  hat nun folgenden Inhalt: (Währung)             : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
						// 5. Umsatzart
						if(matrixArrayData[i][1].startsWith("Bonusgutschrift")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, "Bonusgutschrift");
						} else if(matrixArrayData[i][1].startsWith("Überweisung")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, "Überweisung");
						} else if(matrixArrayData[i][1].startsWith("Ueberweisung")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, "Überweisung");
						} else if(matrixArrayData[i][1].startsWith("Auszahlung")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, "Auszahlung");
						} else if(matrixArrayData[i][1].startsWith("Geldsendung")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, "Geldsendung");
						} else if(matrixArrayData[i][1].startsWith("Lastschrift")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, "Lastschrift");
						} else if(matrixArrayData[i][1].startsWith("Transaktionskosten")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, "Transaktionskosten");
						} else if(matrixArrayData[i][1].startsWith("DTA-Gutschrift")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, "DTA-Gutschrift");
						} else if(matrixArrayData[i][1].startsWith("Gutschrift")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, "Gutschrift");
						} else if(matrixArrayData[i][1].startsWith("Sollzinsen")) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, "Sollzinsen");
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(5, new String());
						}
						// The chain above picks the type from a fixed list of prefixes of column
						// 1, writing the spelling 'Ueberweisung' as 'Überweisung'. A row matching
						// none of them gets an empty type.
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][5]  hat nun folgenden Inhalt: (Umsatzart)           : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
						// 6. Verwendungszweck
						if(!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][1])) {
							
							// The leading type word is cut off by a fixed character count:
							// 'Überweisung' has 11 characters, so substring(11) leaves the text
							// after it.
							String purp = matrixArrayData[i][1];
							
							if(purp.startsWith("Überweisung")) {
								purp = purp.substring(11);
							} else if(purp.startsWith("Ueberweisung")) {
								purp = purp.substring(12);
							} else if(purp.startsWith("Auszahlung")) {
								purp = purp.substring(10);
							} else if(purp.startsWith("Geldsendung")) {
								purp = purp.substring(11);
							} else if(purp.startsWith("Lastschrift")) {
								purp = purp.substring(11);
							} else if(purp.startsWith("Transaktionskosten")) {
								purp = purp.substring(18);
							} else if(purp.startsWith("DTA-Gutschrift")) {
								purp = purp.substring(13);
							} else if(purp.startsWith("Gutschrift")) {
								purp = purp.substring(10);
							} else if(purp.startsWith("Sollzinsen")) {
								purp = purp.substring(10);
							}
							
							purp = purp.trim();
							
							// Only the text after the BIC is kept, and everything before it is
							// dropped. For '… BIC: ABCDEFGH Miete', indexOf(" BIC")+7 lands inside
							// the code, the next space ends it, and +1 starts at 'Miete'. If no
							// space follows, indexOf gives -1, the start becomes 0, and the
							// purpose is emptied.
							if(purp.contains(" BIC: ") || purp.contains(" BIC ")) {
								int startPurp = purp.indexOf(" BIC")+7;
								startPurp = purp.indexOf(" ", startPurp)+1;
								if(startPurp<=1) {
									purp = "";
								} else {
									purp = purp.substring(startPurp).trim();
								}
							} else if(purp.contains(" IBAN: ") || purp.contains(" IBAN ")) {
								// Same skip for an IBAN: +7 lands inside the IBAN value, and the
								// purpose starts after the next space. With no space after it, the
								// start is 0 or 1 and the purpose becomes empty.
								int startPurp = purp.indexOf(" IBAN")+7;
								startPurp = purp.indexOf(" ", startPurp)+1;
								if(startPurp<=1) {
									purp = "";
								} else {
									purp = purp.substring(startPurp).trim();
								}
							}
							
							((ArrayList) transactionDataList.get(arrayRowCount)).add(6, StringCharUtils.shrinkString(purp.replaceAll("\\<.*?\\>", "")));
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(6, new String());
						}
						// The stored purpose had every span between angle brackets removed before
						// shrinkString, so markup in the export does not reach the purpose field.
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
						// 7. Gegenkonto-IBAN
						// 8. Gegenkonto-BIC
						// 9. Gegenkonto-Name
						// 10. Gegenkonto-Nummer
						// 11. Gegenkonto-BLZ
						// 12. Kommentar
						String gegenkontoName = "";
						String gegenkontoNummer = "";
						String gegenkontoBLZ = "";
						String iban = "";
						String bic = "";
						String kommentar = "";
						// Column 2 becomes the comment if it names no role (Empfänger, Empfaenger,
						// Absender). It also does if it has no recognisable account pair: neither
						// Konto with BLZ, nor IBAN with BIC, nor ', IBAN:' or ' IBAN '. Only the
						// other cases are split into name, number and bank code.
						if( (matrixArrayData[i][2].indexOf("Empfänger")<0 && matrixArrayData[i][2].indexOf("Empfaenger")<0 && matrixArrayData[i][2].indexOf("Absender")<0) || ((matrixArrayData[i][2].indexOf("Konto")<0 || matrixArrayData[i][2].indexOf("BLZ")<0) && (matrixArrayData[i][2].indexOf("IBAN")<0 || matrixArrayData[i][2].indexOf("BIC")<0) && matrixArrayData[i][2].indexOf(", IBAN:")<0 && matrixArrayData[i][2].indexOf(" IBAN ")<0) ) {
							kommentar = matrixArrayData[i][2];
						} else if(matrixArrayData[i][2].indexOf("Konto")>=0 && matrixArrayData[i][2].indexOf("BLZ")>=0) {
							// Part 0 of the split holds the role word and the name, and part 1
							// holds the number and the bank code. For 'Empfänger: Name X, Konto:
							// 123, BLZ: 456', the name comes from 'Empfänger: Name X, ' with the
							// role, colons and commas removed, then ': 123, ' and ': 456' give 123
							// and 456.
							String[] gegenkontoArray1 = matrixArrayData[i][2].split("Konto");
							
							if(matrixArrayData[i][2].indexOf("Empfänger")>=0) {
								gegenkontoName = StringCharUtils.shrinkWhitespaces(gegenkontoArray1[0].replaceAll("Empfänger", "").replaceAll(":", "").replaceAll(",", ""));
							} else if(matrixArrayData[i][2].indexOf("Empfaenger")>=0) {
								gegenkontoName = StringCharUtils.shrinkWhitespaces(gegenkontoArray1[0].replaceAll("Empfaenger", "").replaceAll(":", "").replaceAll(",", ""));
							} else if(matrixArrayData[i][2].indexOf("Absender")>=0) {
								gegenkontoName = StringCharUtils.shrinkWhitespaces(gegenkontoArray1[0].replaceAll("Absender", "").replaceAll(":", "").replaceAll(",", ""));
							}
							
							String[] gegenkontoArray2 = gegenkontoArray1[1].split("BLZ");
							
							gegenkontoNummer = StringCharUtils.shrinkWhitespaces(gegenkontoArray2[0].replaceAll(":", "").replaceAll(",", ""));
							
							gegenkontoBLZ = StringCharUtils.shrinkWhitespaces(gegenkontoArray2[1].replaceAll(":", "").replaceAll(",", ""));
						} else if(matrixArrayData[i][2].indexOf("IBAN ")>=0 || matrixArrayData[i][2].indexOf("IBAN: ")>=0) {
							// Everything before the first 'IBAN' holds the role and the name;
							// everything after it holds the IBAN and possibly the BIC.
							String[] gegenkontoArray1 = matrixArrayData[i][2].split("IBAN");
							
							if(matrixArrayData[i][2].indexOf("Empfänger")>=0) {
								gegenkontoName = StringCharUtils.shrinkWhitespaces(gegenkontoArray1[0].replaceAll("Empfänger", "").replaceAll(":", "").replaceAll(",", ""));
							} else if(matrixArrayData[i][2].indexOf("Empfaenger")>=0) {
								gegenkontoName = StringCharUtils.shrinkWhitespaces(gegenkontoArray1[0].replaceAll("Empfaenger", "").replaceAll(":", "").replaceAll(",", ""));
							} else if(matrixArrayData[i][2].indexOf("Absender")>=0) {
								gegenkontoName = StringCharUtils.shrinkWhitespaces(gegenkontoArray1[0].replaceAll("Absender", "").replaceAll(":", "").replaceAll(",", ""));
							}
							
							// Without a BIC marker the whole rest after 'IBAN' is taken as the
							// IBAN value.
							if(matrixArrayData[i][2].indexOf("BIC ")<0 && matrixArrayData[i][2].indexOf("BIC: ")<0) {
								String ibanValue = StringCharUtils.shrinkWhitespaces(gegenkontoArray1[1].replaceAll(":", "").replaceAll(",", ""));
								// A German IBAN is laid out as DE, two check digits, an 8-digit
								// bank code and a 10-digit account number. substring(4,12)
								// therefore yields the bank code and substring(12,22) the account
								// number, and a shorter value throws and aborts the pull.
								if(ibanValue.startsWith("DE")) {
									gegenkontoNummer = ibanValue.substring(12, 22);
									gegenkontoBLZ = ibanValue.substring(4, 12);
								} else {
									gegenkontoNummer = ibanValue;
								}
								iban = ibanValue;
							} else {
								// The part after 'IBAN' is split at 'BIC': piece 0 is the IBAN,
								// and piece 1 becomes the BIC once colons and commas are removed.
								String[] gegenkontoArray2 = gegenkontoArray1[1].split("BIC");
								
								String ibanValue = StringCharUtils.shrinkWhitespaces(gegenkontoArray2[0].replaceAll(":", "").replaceAll(",", ""));
								if(ibanValue.startsWith("DE")) {
									gegenkontoNummer = ibanValue.substring(12, 22);
									gegenkontoBLZ = ibanValue.substring(4, 12);
								} else {
									gegenkontoNummer = ibanValue;
								}
								iban = ibanValue;
								
								bic =  StringCharUtils.shrinkWhitespaces(gegenkontoArray2[1].replaceAll(":", "").replaceAll(",", ""));
							}
						}
						((ArrayList) transactionDataList.get(arrayRowCount)).add(7, iban);
						// Slots 7 to 12 are filled from the values worked out above, in slot
						// order.
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][7]  hat nun folgenden Inhalt: (IBAN)                : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
						((ArrayList) transactionDataList.get(arrayRowCount)).add(8, bic);
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][8]  hat nun folgenden Inhalt: (BIC)                 : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
						((ArrayList) transactionDataList.get(arrayRowCount)).add(9, gegenkontoName);
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
						((ArrayList) transactionDataList.get(arrayRowCount)).add(10, gegenkontoNummer);
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
						((ArrayList) transactionDataList.get(arrayRowCount)).add(11, gegenkontoBLZ);
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
						((ArrayList) transactionDataList.get(arrayRowCount)).add(12, kommentar);
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][12] hat nun folgenden Inhalt: (Kommentar)           : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
						// Folgende Felder bleiben leer...
						((ArrayList) transactionDataList.get(arrayRowCount)).add(13, new String());
						// Slots 13 to 17 are always empty strings, since the CSV mapping fills
						// none of them.
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "+((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
						((ArrayList) transactionDataList.get(arrayRowCount)).add(14, new String());
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
						((ArrayList) transactionDataList.get(arrayRowCount)).add(15, new String());
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
						((ArrayList) transactionDataList.get(arrayRowCount)).add(16, new String());
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
						((ArrayList) transactionDataList.get(arrayRowCount)).add(17, new String());
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
						// 18. Zeilennummer (gefundene Rohansc-Daten)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(18, Integer.valueOf(i+1));
						// The stored line number is i+1, a 1-based position in the matrix that
						// counts skipped header and footer rows too.
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
						// 19. vorhanden? (true|false)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(19, false);
						// Every row starts marked as not present; this method never sets the
						// marker to true.
						LogTrace.invoke(LogTrace, "[WebSync:FidorBank] "+getLogMethod+"transactionDataList["+arrayRowCount+"][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(19));
						
						// Advanced only after all 20 slots are filled. Any failure aborts the
						// whole call, so no half-filled row list is left behind.
						arrayRowCount++;
					} catch(Exception error) {
						isSelfException = true;
						// A single malformed transaction row stops the entire pull; no partial
						// result is returned.
						throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "+ExceptionUtils.getStackTrace(error));
					}
				}
			}
			
			// The rows are sorted by StatementWorker.sortBankArrayList, which receives false, the
			// fusion flag text and the log and progress classes.
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "needTransDateAndOrValutaFusion", externalLogger, externalProgressMonitor);
			// The header takes the bank name, account number, balance, available amount, a fixed
			// 0.0 and the requested date range.
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("FidorBank", kontonummer, amount, availableAmount, 0.0, fromDateSimple, toDateSimple);
			
			// Header entries come first in the returned list, followed by the sorted transaction
			// rows.
			sortetBankArrayListAndData.addAll(sortetTransactionDataList); // die Umsatzdaten
			
			return sortetBankArrayListAndData;
		} catch(Exception error) {
			// Self-raised exceptions already carry a readable message and are rethrown with just
			// that text.
			if(isSelfException) {
				throw new Exception(error.getMessage());
			}
			// Anything not raised by this method, such as a failed reflective log call, is wrapped
			// with a generic prefix and its full stack trace.
			throw new Exception("Exception beim Abrufen der Kontoumsätze: "+ExceptionUtils.getStackTrace(error));
		}
	}
}
