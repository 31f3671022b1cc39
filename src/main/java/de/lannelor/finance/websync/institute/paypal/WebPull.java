/*
 * Fetches PayPal account activity through a Selenium-driven browser and turns it into the
 * bank-statement list used elsewhere in the program. A single static method runs the steps in a
 * fixed order: read the current balance from the page already open, open the reports page, set the
 * date range, request a report, and poll until its download row appears. It then downloads the
 * CSV, rereads it as text and converts each transaction row into a 20-entry list, adding a
 * separate entry for any fee. Logging and progress output go through methods looked up by
 * reflection on the caller-supplied classes.
 */
package de.lannelor.finance.websync.institute.paypal;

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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Stateless holder for the PayPal download routine; every value lives in locals of the one static
 * method, so calls do not share state.
 */
public class WebPull {
	
	/**
	 * Returns a list whose first elements come from the statement header built for "PayPal" and
	 * whose remaining elements are the sorted transaction rows. The driver must already be on a
	 * page that shows the available balance, because the balance is read before any navigation.
	 * fromDateSimple and toDateSimple are typed into the date inputs as given and are also matched
	 * literally against the report row label, so they must use the same dd.MM.yyyy form the page
	 * shows. Failures raised here carry German messages.
	 */
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kundennummer, String unterkonto, String fromDateSimple, String toDateSimple,
										 Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// The logger and monitor methods are later invoked with a Method object as the target,
		// which Java ignores only for static methods, so these classes must declare static info,
		// warn, debug, trace and log methods taking one String.
		Method LogInfo = externalLogger.getMethod("info", new Class[] { String.class });
		Method LogWarn = externalLogger.getMethod("warn", new Class[] { String.class });
		Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
		Method LogTrace = externalLogger.getMethod("trace", new Class[] { String.class });
		Method MonitorLog = externalProgressMonitor.getMethod("log", new Class[] { String.class });
		String getLogMethod = "[getTransData] ";
		// Set just before each deliberate throw, so the outer catch can pass these messages on
		// without wrapping them in a second stack trace.
		boolean isSelfException = false;
		
	
	    // One-second wait used only to detect the feedback overlay; a short timeout keeps the
	    // normal case, where no overlay appears, from stalling the run.
	    WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1L));
	
	    try{
	  
	      double amount = Double.NaN;
	      double availableAmount = Double.NaN;
	      
	      /******************** AKTUELLEN KONTOSTAND ABFRAGEN *************************/
	      try{
		      // Kontostand im PayPal-Online-Banking
		      String amountText = seleniumWebDriver.findElement(By.xpath("//div[contains(@data-test-id,'available-balance')]")).getText().trim();
		      // Raw text is logged before parsing so a format change on the page can be seen in
		      // the trace output.
		      LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"amountText: "+amountText);
		      // The text is normalised by StringCharUtils.parseAndFormatAmount and the result must
		      // be a plain decimal that Double.parseDouble accepts.
		      amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
	      } catch (Exception e){
	      	// Any failure in reading the balance ends the whole call, since the header built at
	      	// the end needs this amount.
	      	isSelfException = true;
	        throw new Exception("Auslesen des 'Kontostand' fehlgeschlagen: " + e.getMessage());
	      }
	      // No separate available amount is read, so both values are the same balance.
	      availableAmount = amount;
	      LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"Amount: "+amount);
	      LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"availableAmount: "+availableAmount);
			
			/******************** KONTOBEWEGUNGEN/UMSÄTZE ABFRAGEN *************************/
			LogInfo.invoke(LogInfo, "[WebSync:PayPal] "+getLogMethod+"Kontobewegungen aufrufen ... (GET "+"https://www.paypal.com/reports/dlog"+")");
			try{
				// Navigation replaces the balance page, which is why the balance has to be read
				// first.
				seleniumWebDriver.get("https://www.paypal.com/reports/dlog");
	      SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
	      LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"transpage: current webdriver hash: "+seleniumWebDriver.getWindowHandle().hashCode());
			}catch (Exception e){
				isSelfException = true;
			  throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
			}
			
			// check response for errors
			String pageTransResponse = seleniumWebDriver.getPageSource();
			try{
			  // Checks the reports page source for known error markers; a failure here also stops
			  // the call before any date input is touched.
			  WebUtils.checkSeleniumResponseHasError(pageTransResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception("Fehler auf der Login-Seite: " + e.getMessage());
			}
			
			/***** CLICK shortcut in dropdown menu of range-picker *****/
			try{
				// Opens the range-picker dropdown so that the start and end inputs located next
				// are present in the page.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "searchSelect", "//div[contains(@class,'rangePickerDropDown')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
			}
			
			/***** INPUT DATE fields *****/
			try{
				// Both inputs are located before either is edited, so a missing one fails the
				// block before any text is typed.
				WebElement fromInput = seleniumWebDriver.findElement(By.xpath("//input[@id='start']"));
				WebElement toInputPath = seleniumWebDriver.findElement(By.xpath("//input[@id='end']"));
				
				fromInput.click();
				// Select-all uses Command on macOS and Control elsewhere, so the typed date
				// replaces whatever the input already held instead of being appended to it.
				if (System.getProperty("os.name").toLowerCase().contains("mac")){
					fromInput.sendKeys(Keys.chord(Keys.COMMAND, "a"));
				} else {
					fromInput.sendKeys(Keys.chord(Keys.CONTROL, "a"));
				}
				fromInput.sendKeys(fromDateSimple);
				// Escape closes the calendar popup that opens on click, so it cannot cover the
				// end-date input clicked next.
				new Actions(seleniumWebDriver).sendKeys(Keys.ESCAPE).perform();
				
				toInputPath.click();
				if (System.getProperty("os.name").toLowerCase().contains("mac")){
					toInputPath.sendKeys(Keys.chord(Keys.COMMAND, "a"));
				} else {
					toInputPath.sendKeys(Keys.chord(Keys.CONTROL, "a"));
				}
				toInputPath.sendKeys(toDateSimple);
				new Actions(seleniumWebDriver).sendKeys(Keys.ESCAPE).perform();
				
				// close pickers
				new Actions(seleniumWebDriver).sendKeys(Keys.ESCAPE).perform();
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
			}
			
			/***** CLICK on report button *****/
			try{
				// Submitting the form starts report generation on the server side; the resulting
				// row is polled for further below.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "genReportButton", "//button[contains(@class,'csrSubmit')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
			}
			// Source is captured right after the click, so the error check below sees the page
			// state directly following submission.
			String searchPageSource =  seleniumWebDriver.getPageSource();
			
			/***** CHECK if get transaction request has error on next page *****/
			String messagePath = "//iframe[@title='PayPal Feedback']";
			boolean hasAbortButton = false;
			try{
			  // Errors from this check already carry their own message, so only the message is
			  // rethrown.
			  WebUtils.checkSeleniumResponseHasError(searchPageSource, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception(e.getMessage());
			}
			try{
				do {
					/***** Check if a Message-Layer or approve of options is presented *****/
					LogInfo.invoke(LogInfo, "[WebSync:PayPal] Prüfen ob etwas bestätigt werden muss...");
					// Throws TimeoutException after one second when no feedback iframe is present;
					// that exception is caught after the loop and counts as the normal outcome.
					wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(messagePath)));
					LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"Zwischenseite oder PopUp mit Bank-Meldung erkannt die bestätigt werden muss...");
					// close the message dialog
					try{
						// The dialog's close button is clicked so the overlay no longer hides the
						// report list that is read next.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "closeButton", "//button[contains(@class,'Dialog') and contains(@class,'close-btn')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
					}catch (Exception e){
						isSelfException = true;
					  throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
					}
					// check response for errors
					try{
						// Page source is read again after closing the dialog, because closing it
						// may have changed what is shown.
						WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(), seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					} catch (Exception e) {
						isSelfException = true;
						throw new Exception(e.getMessage());
					}
				} while (hasAbortButton);
				
			} catch (TimeoutException | NoSuchElementException e) {
				LogInfo.invoke(LogInfo, "[WebSync:PayPal] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
			}
	    // Defaults to the requested end date and is replaced only if the page's info text can be
	    // parsed; the value is used to find the report row.
	    String payPalToDateSimple = toDateSimple;
			try{
				String transInfoText = seleniumWebDriver.findElement(By.xpath("//div[contains(@class,'rangeInfo__bodyText')]")).getText();
				LogInfo.invoke(LogInfo, "[WebSync:PayPal] "+getLogMethod+transInfoText);
				MonitorLog.invoke(MonitorLog, "PayPal-INFO: "+transInfoText);
				// The offset 10 is the length of "wurden am ", so the substring starts at the
				// first character after that phrase and ends before " aktualisiert"; a missing
				// phrase makes indexOf return -1 and the substring call throws.
				String payPalToDateSimpleTime = transInfoText.substring(transInfoText.indexOf("wurden am ")+10, transInfoText.indexOf(" aktualisiert"));
				LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"payPalToDateSimpleTime: "+payPalToDateSimpleTime);
				// Keeps only the date part before " um ", dropping the time of day.
				payPalToDateSimple = payPalToDateSimpleTime.substring(0, payPalToDateSimpleTime.indexOf(" um "));
				// German month names are turned into a month number with a trailing dot; for
				// example a day "5." followed by " Mai " and a year becomes "5.05." plus the year.
				payPalToDateSimple = payPalToDateSimple.replace(" Januar ", "01.");
				payPalToDateSimple = payPalToDateSimple.replace(" Februar ", "02.");
				// The month name containing an umlaut is matched both as an HTML entity and as the
				// Unicode character, because either form may appear in the text.
				payPalToDateSimple = payPalToDateSimple.replace(" M&auml;rz ", "03.");
				payPalToDateSimple = payPalToDateSimple.replace(" M"+"\u00E4"+"rz ", "03.");
				payPalToDateSimple = payPalToDateSimple.replace(" April ", "04.");
				payPalToDateSimple = payPalToDateSimple.replace(" Mai ", "05.");
				payPalToDateSimple = payPalToDateSimple.replace(" Juni ", "06.");
				payPalToDateSimple = payPalToDateSimple.replace(" Juli ", "07.");
				payPalToDateSimple = payPalToDateSimple.replace(" August ", "08.");
				payPalToDateSimple = payPalToDateSimple.replace(" September ", "09.");
				payPalToDateSimple = payPalToDateSimple.replace(" Oktober ", "10.");
				payPalToDateSimple = payPalToDateSimple.replace(" November ", "11.");
				payPalToDateSimple = payPalToDateSimple.replace(" Dezember ", "12.");
				// Parsing and reformatting with dd.MM.yyyy pads a one-digit day, so "5.05." plus
				// year comes back as "05.05." plus year, matching the label of the report row.
				SimpleDateFormat gerDateFormat = new SimpleDateFormat("dd.MM.yyyy");
				payPalToDateSimple = gerDateFormat.format(gerDateFormat.parse(payPalToDateSimple));
				LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"payPalToDateSimple: "+payPalToDateSimple);
			}catch (TimeoutException | NoSuchElementException e) {
				// Only a missing element is tolerated here; a text that cannot be cut or parsed
				// throws another exception type and ends the call through the outer catch.
				LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"Info-Text zum Zeitraum der Daten in Berichten nicht gefunden?!");
			}
			
			/***** Download CSV of transactions *****/
			boolean localTest = false;
			File downloadedFile = null;
			String doctext = null;
			String filetype = "";
			try{
				LogInfo.invoke(LogInfo, "[WebSync:PayPal] "+getLogMethod+"Kontoauszug angefordert, warte auf Bereitstellung...");
				// This message tells the user the maximum wait of five minutes enforced by the
				// polling loop below.
				MonitorLog.invoke(MonitorLog, "Kontoauszug angefordert, warte (max. 5 Min.) auf Bereitstellung...");
				// XPath for the download button in the report table row whose text contains "from
				// - to"; if the converted end date differs from the row label, no row matches and
				// the loop below times out.
				String reportPath = "//tr[contains(.,'"+fromDateSimple+" - "+payPalToDateSimple+"')]//button[contains(.,'Herunterladen')]";
				boolean isReady = false;
				// Counts estimated seconds waited, not loop passes.
				int readyWait = 0;
				do{
					Thread.sleep(3000); // 3 Sekunden warten und "Aktualisieren" drücken
					// The list of generated reports is refreshed with the "Aktualisieren" button
					// on each pass, since a new row does not appear on its own.
					seleniumWebDriver.findElement(By.xpath("//button[contains(.,'Aktualisieren')]")).click();
					SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					try{
						// findElement throws when the row is missing, so isReady becomes true only
						// once the row is present.
						seleniumWebDriver.findElement(By.xpath(reportPath));
						isReady = true;
					}catch (TimeoutException | NoSuchElementException e) {
						LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"Kontoauszug noch nicht fertig gestellt, warte weitere 3 Sekunden...");
					}
					// Each pass is counted as 4 seconds (3 seconds sleep plus refresh time); the
					// check below throws on the 76th pass without a row, when the count reaches
					// 304.
					readyWait = readyWait+4; // pro Durchlauf werden 4 Sek. angerechnet
					if (readyWait > 300){ // 5 Minuten "warten"
						isSelfException = true;
						throw new Exception("Der CSV-Kontoauszug wurde auch nach 5 Minuten Wartezeit nicht generiert. Bitte online prüfen oder auf die Mail-Benachrichtigung warten und dann nochmals abrufen.");
					}
				} while (isReady == false);
				if (localTest == true){
					String docFixTempFilePath = "/Users/exampleuser/Desktop/Kontoauszug.csv";
					downloadedFile = new File(docFixTempFilePath);
				}
				boolean downloadedFileIsFalse = false;
				// Starts at 1 and grows by one per rejected file; the check below aborts when it
				// reaches 4, so three wrong files end the download attempts.
				int downloadCount = 1;
				do{
					if (localTest == false){
						try{
							// Pauses before each click so a page still reacting to the previous
							// click or refresh has time to settle.
							Thread.sleep(1000); // vor jedem neuen download erst noch 1 Sek. warten
							SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver); // auf korrekte geladene Webseite warten
							// Clicking the row's "Herunterladen" button triggers the browser
							// download into the directory given by the selenium.downloads.path
							// property.
							SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "csvExport", reportPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
						} catch (Exception e) {
							isSelfException = true;
							throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
						}

						// wait for download to finish
						LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
						// Repeats while the newest file is still a partial Chrome download,
						// polling every 0.5 seconds for at most 5 minutes.
						int downloadWait = 0;
						do{
							Thread.sleep(500);
							downloadWait = downloadWait+500;
							// Counts one-second retries while the download directory has no file
							// yet; after 30 empty checks the null check below fails.
							int waiter = 0;
							do {
								// The newest file in the download directory is taken as the
								// download, so a leftover file newer than the one just requested
								// would be picked up instead.
								downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
								if (downloadedFile == null){
									Thread.sleep(1000);
									waiter++;
								}
							} while ((downloadedFile == null) && (waiter < 30));
							// A missing file after 30 seconds is reported with both configured
							// paths, since an external program blocking those directories is one
							// way to get no file.
							if ((downloadedFile == null) || (downloadedFile.exists() == false)) {
								isSelfException = true;
								throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '"+System.getProperty("chromium.root.path")+"' und '"+System.getProperty("selenium.downloads.path")+"' eintragen");
							}
							// Polls every 500 ms; a file still ending in .crdownload after more
							// than 300000 ms, which is the 601st pass, ends the call.
							if (downloadedFile.getAbsolutePath().endsWith(".crdownload") && (downloadWait > 300000)){ // 5 Minuten "warten"
								isSelfException = true;
								throw new Exception("Download des Kontoauszuges wurde auch nach 5 Minuten Wartezeit nicht abgeschlossen. Bitte nochmals abrufen.");
							}
						} while(downloadedFile.getAbsolutePath().endsWith(".crdownload")); //.crdownload = Partiell file download
					}
					
					LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"downloaded file: "+downloadedFile.getAbsolutePath());
					// Extension is taken from the final file name, after the .crdownload suffix is
					// gone.
					filetype = FilenameUtils.getExtension(downloadedFile.getAbsolutePath()).toUpperCase();
					// Text, HTML and script extensions mean a page was saved instead of the CSV;
					// such a file is deleted and the download is clicked again.
					if ((filetype.toLowerCase().equals("txt"))
							|| (filetype.toLowerCase().equals("htm"))
							|| (filetype.toLowerCase().equals("html"))
							|| (filetype.toLowerCase().equals("asp"))
							|| (filetype.toLowerCase().equals("js"))){
						LogWarn.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"wrong downloaded file: "+downloadedFile.getAbsolutePath()+" / falscher Dateityp, versuche es nochmals ...");
						if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
						// Raising the count before the check below means the third rejected file
						// triggers the exception.
						downloadCount++;
						downloadedFileIsFalse = true;
					} else {
						downloadedFileIsFalse = false;
					}
					// Checked on every pass, including after a file was accepted, which is fine
					// because downloadCount only rises on rejection.
					if (downloadCount >= 4){
						isSelfException = true;
						throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert");
					}
				} while (downloadedFileIsFalse == true);
			} catch (Exception e) {
				isSelfException = true;
				// Wraps every failure from generation and download, including the five-minute
				// messages above, into one message with the full stack trace.
				throw new Exception("Der CSV-Kontoauszug konnte nicht generiert bzw. geladen werden"+"\nStacktrace: "+ExceptionUtils.getStackTrace(e));
			}
			/***** READ and PARSE CSV in transactions-feed *****/
			String fileResponse = "";
			// The file is read as UTF-8; the conversion branch below runs only when this value
			// names another encoding.
			String fileencoding = "UTF-8";
			// Reads the whole CSV into memory through commons-io; a null file here would throw
			// before any parsing.
			fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));
			LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"raw-fileResponse witout file-encoding convert:"+"\n\n"+"====================== BEGIN DATA ======================"+"\n"+fileResponse+"\n"+"======================= END DATA =======================\n");
			if (!fileencoding.equals("UTF-8")){
				LogInfo.invoke(LogInfo, "[WebSync:PayPal] "+getLogMethod+"CSV-Datei mit Zeichen-Codierung '"+fileencoding+"' auslesen und zu System-Codierung '"+System.getProperty("file.encoding")+"' konvertieren...");
				byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
				doctext = new String(filebytes, System.getProperty("file.encoding")); // Konvertiere zu System-Codierung
			}else{
				doctext = fileResponse;
			}
			LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"getDataExport: soeben abgeholte und ausgelesene "+filetype+"-Rechnung (text):"+"\n\n"+"====================== BEGIN DATA ======================"+"\n"+doctext+"\n"+"======================= END DATA =======================\n");
			// A file whose extension passed the check can still contain a saved web page, so the
			// text itself is searched for HTML tags before parsing.
			if ((doctext.contains("<html")) || (doctext.contains("<head"))){
				throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
			}
			
			// delete downloaded file
			if (localTest == false){
				LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"deleting downloaded transactions-file ...");
				// The file is deleted once its text is held in memory, so the next run's
				// newest-file lookup does not find it again.
				FileSysUtils.forceDeleteTarget(downloadedFile);
			}
			
			/***** CSV-Format der Umsatzdaten pasen ********************************************************************************/
			String[] dataResponse = new String[2];
			dataResponse[0] = doctext;
			dataResponse[1] = Double.toString(amount);
			String[][] matrixArrayData = null;
			// Splits the CSV text into rows and columns, using double quotes for quoting and comma
			// as separator; row 0 is the header.
			matrixArrayData = StringCharUtils.data2matrixArray(doctext, '"', ',', externalLogger);
			ArrayList transactionDataList = new ArrayList();
			int arrayRowCount = 0;
          
			LogDebug.invoke(LogDebug, "[WebSync:PayPal] "+getLogMethod+"Der Header des aktuellen Kontoauszugs hat '"+String.valueOf(matrixArrayData[0].length)+"' Spalten");
			// Column positions are found by the German header names, so column order in the export
			// may change but the names must stay as written here.
			int datumPos =WebUtils.getPosInCSV("Datum", matrixArrayData[0], externalLogger);
			int betragPos = WebUtils.getPosInCSV("Brutto", matrixArrayData[0], externalLogger);
	  	int gebuehrPos = WebUtils.getPosInCSV("Gebühr", matrixArrayData[0], externalLogger);
			int saldoPos = WebUtils.getPosInCSV("Guthaben", matrixArrayData[0], externalLogger);
			int waehrungPos = WebUtils.getPosInCSV("Währung", matrixArrayData[0], externalLogger);
			int umsatzArtPos = WebUtils.getPosInCSV("Typ", matrixArrayData[0], externalLogger);
			int verwendungszweckPos = WebUtils.getPosInCSV("Artikelbezeichnung", matrixArrayData[0], externalLogger);
			int vonEmailPos = WebUtils.getPosInCSV("Absender E-Mail-Adresse", matrixArrayData[0], externalLogger);
			int anEmailPos = WebUtils.getPosInCSV("Empfänger E-Mail-Adresse", matrixArrayData[0], externalLogger);
			int namePos = WebUtils.getPosInCSV("Name", matrixArrayData[0], externalLogger);
			// Hinweis is the only column whose position is checked for -1 before use further
			// below.
			int hinweisPos = WebUtils.getPosInCSV("Hinweis", matrixArrayData[0], externalLogger);
			int primanotaPos = WebUtils.getPosInCSV("Transaktionscode", matrixArrayData[0], externalLogger);
			int statusPos = WebUtils.getPosInCSV("Status", matrixArrayData[0], externalLogger);
			// Rows are walked from the last to the first data row, skipping the header at index 0,
			// so the output starts with the rows at the end of the file.
			for (int i=matrixArrayData.length-1; i>0; i--){ // durchlaufe 2dim Array von hinten nach vorne (Kopfzeile ausgenommen)
				// Null rows and rows with an empty first column are skipped before any parsing.
				if ((matrixArrayData[i] != null) && (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0]) == false)){
					LogTrace.invoke(LogTrace,
							"[WebSync:PayPal] "+getLogMethod+"matrixArrayData: Zeile Nr. "+i+" wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
					/***** PRÜFEN ob Zeile irgendwas enthält was mit einem Umsatz zu tun hat (beginnend mit einer Datumsangabe) *****/
					try{
						// A transaction row must start with three dot-separated numbers in
						// dd.MM.yyyy form; a header-like word throws NumberFormatException and a
						// value without two dots throws ArrayIndexOutOfBoundsException, and both
						// skip the row.
						String CheckColumn[] = matrixArrayData[i][0].split("\\.");
	          float testnumber = Float.parseFloat(CheckColumn[0]);
	          testnumber = Float.parseFloat(CheckColumn[1]);
	          testnumber = Float.parseFloat(CheckColumn[2]);
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
					} catch (NumberFormatException e) {
	          continue;
					} catch (ArrayIndexOutOfBoundsException e) {
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+e.toString());
						continue;
					}
					/***** Zeile ist eine Umsatzzeile, Kontoauszugs-Umsatzzeile-Daten einlesen ****************************************************/
					try{
						
						// Each output row is a plain list filled by position, indices 0 to 19, and
						// arrayRowCount points at the row being filled.
						transactionDataList.add(new ArrayList());
						
						// Date/time-information
						String[] arraydatum = matrixArrayData[i][datumPos].substring(0, 10).split("\\.");
						// Datum
						((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10)-1, Integer.parseInt(arraydatum[0], 10))); // Monat fängt bei 0 an
						// getDate receives year, zero-based month and day, hence the minus one on
						// the month part of the first ten characters of the date.
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][0]  hat nun folgenden Inhalt: (Datum)               : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
						// Valuta-Date (Valutadatum wird für PayPal nicht unterschieden)
						((ArrayList) transactionDataList.get(arrayRowCount)).add(((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
	          LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][1]  hat nun folgenden Inhalt: (Valuta)              : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
						
	          // German amounts are normalised by removing thousands dots, turning the decimal
	          // comma into a dot and dropping euro signs, non-breaking spaces, plus signs and
	          // whitespace; for example "-1.234,56 €" becomes "-1234.56".
	          double Betrag = Double.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][betragPos]).replaceAll("\\.", "").replaceAll(",", ".").replaceAll("&nbsp;", "").replaceAll("\u00a0", "").replaceAll("€", "").replaceAll("&euro;", "").replaceAll("\\+", "").replaceAll("\\s", "").trim());
	          // Fee is parsed the same way and kept apart for the extra row. With Brutto -20,00,
	          // fee -0,50 and Guthaben 79,50, the main row stores balance 79.50 - (-0.50) = 80.00
	          // and the fee row stores -0.50 with balance 79.50.
	          double Gebuehr = Double.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][gebuehrPos]).replaceAll("\\.", "").replaceAll(",", ".").replaceAll("&nbsp;", "").replaceAll("\u00a0", "").replaceAll("€", "").replaceAll("&euro;", "").replaceAll("\\+", "").replaceAll("\\s", "").trim());
					// Betrag
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Betrag);
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][2]  hat nun folgenden Inhalt: (Betrag)              : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
					// Saldo
          double Saldo = Double.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][saldoPos]).replaceAll("\\.", "").replaceAll(",", ".").replaceAll("&nbsp;", "").replaceAll("\u00a0", "").replaceAll("€", "").replaceAll("&euro;", "").replaceAll("\\+", "").replaceAll("\\s", "").trim());
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(Saldo-Gebuehr); // Saldo bereinigen um die enthaltene Gebühr
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][3]  hat nun folgenden Inhalt: (Saldo)               : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
	        ((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][waehrungPos]);
	        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][4]  hat nun folgenden Inhalt: (Währung)             : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
	        ((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][umsatzArtPos]);
	        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][5]  hat nun folgenden Inhalt: (Umsatzart)           : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
					// Angle-bracket tags are removed from the item title before it is stored as
					// the purpose text at index 6.
					if (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][verwendungszweckPos]) == false){
						((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][verwendungszweckPos].replaceAll("\\<.*?\\>", "")));
					} else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // hat keine IBAN (kontonummer)
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][7]  hat nun folgenden Inhalt: (IBAN)                : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // hat keinen BIC (BLZ)
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][8]  hat nun folgenden Inhalt: (BIC)                 : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
					
					String ggktonr = "";
					// Both e-mails and the customer number are lowercased and stripped of
					// whitespace, so the equality tests below ignore case and spacing.
					String email_von = StringCharUtils.shrinkString(matrixArrayData[i][vonEmailPos].toLowerCase()).replaceAll("\\s", "");
					String email_an = StringCharUtils.shrinkString(matrixArrayData[i][anEmailPos].toLowerCase()).replaceAll("\\s", "");
					String checkmail = StringCharUtils.shrinkString(kundennummer.toLowerCase()).replaceAll("\\s", "");
					if (ggktonr.length() > 34) ggktonr = ggktonr.substring(0, 34);
					// Sender e-mail is used as the counterpart number when it is set and differs
					// from the own login; for an incoming payment this is the payer.
					if ((StringCharUtils.isNullOrEmptyOrNothing(email_von) == false) && (email_von.equals(checkmail) == false)) ggktonr = email_von;
					// Receiver e-mail is used only when no sender e-mail was taken and the
					// receiver is not the own login, so outgoing payments point at the payee.
					if (StringCharUtils.isNullOrEmptyOrNothing(ggktonr) && (StringCharUtils.isNullOrEmptyOrNothing(email_an) == false) && (email_an.equals(checkmail) == false) && (StringCharUtils.isNullOrEmptyOrNothing(email_an) == false)) ggktonr = email_an;

					// Gegenkontoname
					if (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][namePos]) == false){
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][namePos]);
					} else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					// Index 9 holds the Name column, or an empty string when it is blank.
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(ggktonr); // Gegenkonto-Nummer = E-Mail des Gegenübers (Absender oder Empfänger)
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // hat keine BLZ (BIC) des Gegenkontos (Gegenkontonummer)
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
					
					// Index 12 holds the currency code for non-EUR rows; EUR rows get the Hinweis
					// text when that column exists and is not blank, otherwise an empty string.
					String dWaehrung = matrixArrayData[i][waehrungPos];
					// Informationen für Kommentar:
					// Fremdwährung ermöglichen
					if (matrixArrayData[i][waehrungPos].equals("EUR") == false){
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][waehrungPos]); // KOMMENTAR = FREMDWÄHRUNGEN-BUCHUNG?!
					} else {
						// Wenn vorhanden Hinweis/Bestellnr sonst leer
						if (hinweisPos != -1){ // Optional, Position im Array muss abfragbar sein
							// Only entered when the Hinweis column was found, so the index is
							// never -1 here.
							if (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][hinweisPos]) == false){
								((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][hinweisPos]);
							} else {
								((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							}
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						}
					}
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][12] hat nun folgenden Inhalt: (Kommentar)           : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
					// Transaction-Code / Auftraggeber Prima Nota
					if (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][primanotaPos]) == false){
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][primanotaPos]);
					} else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					// Index 13 carries the Transaktionscode column and index 14 the transaction
					// status.
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "+((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
					// Kundenreferenz = Status der Transaktion
					if (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][statusPos]) == false) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][statusPos]);
					} else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
					// Endtoend reference for SEPA
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // hat keine end-to-end reference für SEPA
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // hat keine Mandatsreferenz
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // hat keine Transaktions-ID
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
					// Extrakategorien zuweisen: Zeilennummer in Zeilen-Array
					((ArrayList) transactionDataList.get(arrayRowCount)).add(i+1);
					// Index 18 stores i+1, the position of the row in the parsed file counting the
					// header as 1.
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
					// Marker Kontoauszugsumsatz in der Datenbank vorhanden
					((ArrayList) transactionDataList.get(arrayRowCount)).add(false);
					// Index 19 starts as false for every row built here.
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(19));

					// Gebühr als eigene Buchungszeile eintragen
					arrayRowCount++;
		      // A fee row is added only when the fee is nonzero; rows without a fee produce a
		      // single output row.
		      if (Gebuehr != 0.0) {
		      	String GebuehrArt = "PayPal-Gebühren";
		      	// The sign of the fee picks the type: a negative value is a charged fee, a
		      	// positive one a returned fee.
		      	if (String.valueOf(Gebuehr).indexOf("-") == -1){
		      		GebuehrArt = "Widerrufene Gebühr";
		      	}
		        transactionDataList.add(new ArrayList());
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(((ArrayList) transactionDataList.get(arrayRowCount-1)).get(0));
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][0]  hat nun folgenden Inhalt: (Datum)               : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(((ArrayList) transactionDataList.get(arrayRowCount-1)).get(0));
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][1]  hat nun folgenden Inhalt: (Valuta)              : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(Gebuehr);
		        // The fee row reuses the main row's date for both date fields, and its amount is
		        // the fee alone.
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][2]  hat nun folgenden Inhalt: (Betrag)              : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(Saldo);
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][3]  hat nun folgenden Inhalt: (Saldo)               : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][waehrungPos]);
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][4]  hat nun folgenden Inhalt: (Währung)             : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(GebuehrArt);
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][5]  hat nun folgenden Inhalt: (Umsatzart)           : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(GebuehrArt);
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][7]  hat nun folgenden Inhalt: (IBAN)                : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][8]  hat nun folgenden Inhalt: (BIC)                 : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
		        // Fee rows get comment text only when the main row's comment is set; the text
		        // names the fee type and adds the main row's index 13 value.
		        if (StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(arrayRowCount-1)).get(12)) == false) {
		          ((ArrayList) transactionDataList.get(arrayRowCount)).add(GebuehrArt+" zur Transaktion:\n"+(String) ((ArrayList) transactionDataList.get(arrayRowCount-1)).get(13));
		        } else {
		          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
		        }
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][12] hat nun folgenden Inhalt: (Kommentar)           : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
		        // Copies the main row's transaction code so the fee row can be matched with its
		        // payment.
		        if (StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(arrayRowCount-1)).get(13)) == false) {
		          ((ArrayList) transactionDataList.get(arrayRowCount)).add(((ArrayList) transactionDataList.get(arrayRowCount-1)).get(13));
		        } else {
		          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
		        }
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "+((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
		        // Index 14 is copied from the main row's status in the same way.
		        if (StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(arrayRowCount-1)).get(14)) == false) {
		          ((ArrayList) transactionDataList.get(arrayRowCount)).add(((ArrayList) transactionDataList.get(arrayRowCount-1)).get(14));
		        } else {
		          ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
		        }
		        LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // hat keine end-to-end reference für SEPA
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // hat keine Mandatsreferenz
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
		        ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String()); // hat keine Transaktions-ID
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
		        // Extrakategorien zuweisen: Zeilennummer in Zeilen-Array
						((ArrayList) transactionDataList.get(arrayRowCount)).add(i+1);
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
						// Marker Kontoauszugsumsatz in der Datenbank vorhanden
						((ArrayList) transactionDataList.get(arrayRowCount)).add(false);
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] "+getLogMethod+"transactionDataList["+arrayRowCount+"][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "+((ArrayList) transactionDataList.get(arrayRowCount)).get(19));
		        // The count is raised a second time only after a fee row, keeping arrayRowCount
		        // equal to the list size.
		        arrayRowCount++;
		      }
					} catch (Exception e){
						// Any parse failure in a transaction row ends the whole call; a single bad
						// row is not skipped.
						isSelfException = true;
						throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "+ExceptionUtils.getStackTrace(e));
					}
				}
			}
			
			/***** SORTING ALL NEW TRANS-ROWS *****/
	    ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, true, "inclInterBalace", externalLogger, externalProgressMonitor); // zwischensaldo einrechnen
	    
	    /***** ATTACH HEADER TO SORTED MASS-DATA *****/
      ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("PayPal", kundennummer, amount, amount, 0d,  fromDateSimple,  toDateSimple);
      // Header entries come first and the sorted rows are appended after them, so callers find the
      // header at the start of the list.
      sortetBankArrayListAndData.addAll(sortetTransactionDataList);
      // The returned rows are the sorted copy from StatementWorker, not transactionDataList in
      // file order.
      return sortetBankArrayListAndData;
      
	  } catch (Exception e) {
	  	// Flagged failures keep the message built at their throw site; any other exception is
	  	// wrapped with a general message and its full stack trace.
	  	if (isSelfException == true) throw new Exception(e.getMessage());
	    throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(e));
	  }
	}
}
