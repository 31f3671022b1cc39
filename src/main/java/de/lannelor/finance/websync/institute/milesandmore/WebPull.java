/*
 * Reads a credit card account from a browser page that Selenium already has open and returns it as
 * a bank statement list. The single static method first reads the balance and the available amount
 * from the page. If the page shows transactions, it downloads the CSV export, waits for the
 * browser to finish the file and reads the file's text. It turns booked rows from the requested
 * start date onward into 20-element row lists and returns a result header followed by the sorted
 * rows. The downloads directory comes from the system property selenium.downloads.path, and
 * logging goes through a logger class called by reflection.
 */
package de.lannelor.finance.websync.institute.milesandmore;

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
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds no state; all work happens in one static call, so separate calls share only the browser
 * session and the downloads directory.
 */
public class WebPull {


	/**
	 * fromDateSimple and toDateSimple are dd.MM.yyyy strings: the first sets the cutoff for rows,
	 * the second is only passed on to the result header. kontonummer appears in both the generated
	 * header text and the result header. The logger class is also handed to the string and
	 * Selenium utilities, and the progress monitor goes only to the sort step. Every failure
	 * leaves as a plain Exception whose message is German text for the user.
	 */
	public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		
		
		// The methods are looked up by name with a single String parameter and are later invoked
		// with the Method object itself as receiver. This works only when info, warn, debug and
		// trace are static, because reflection ignores the receiver for static methods and rejects
		// a wrong one for instance methods.
		Method LogInfo = externalLogger.getMethod("info", new Class[] {String.class});
		Method LogWarn = externalLogger.getMethod("warn", new Class[] {String.class});
		Method LogDebug = externalLogger.getMethod("debug", new Class[] {String.class});
		Method LogTrace = externalLogger.getMethod("trace", new Class[] {String.class});
		
		
		// This prefix is added to most log lines so that messages from this method can be told
		// apart.
		String getLogMethod = "[getTransData] ";
		
		// Set just before each deliberate throw. The outer catch then passes that message on
		// unchanged instead of wrapping it again with the generic prefix and a full stack trace.
		boolean isSelfException 		= false;
		
		WebDriverWait wait10;
		
		// Each until() call on this wait gives up after 10 seconds with a TimeoutException. That
		// exception reaches the outer catch with isSelfException still false.
		wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
		
		try {
		
		// A fixed pause before any lookup, so the page has time to render before the 10-second
		// wait starts counting.
		Thread.sleep(2500L);
				
		
		boolean haveNewTrans = false;
		boolean localTest	 = false;
		
		
		// The export button's XPath is used twice: once here as a readiness check for the page and
		// again later to open the export menu.
		String downloadButtonPath = "//button[contains(@id,'transactions-export')]";
		
		
		wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(downloadButtonPath)));
		
		
		double amount;
		double availableAmount;
		
		try {
			
			LogDebug.invoke(LogDebug, "[WebSync:Miles&&More] " + getLogMethod + "read amount ...");
			
			// Matches either the balance element's id or its class. This lets the same lookup work
			// with both page layouts the XPath names.
			String amountTextPath = "//div[contains(@id,'card-balance') or contains(@class,'creditStyle')]";
			
			wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(amountTextPath)));
			
			String amountText = seleniumWebDriver.findElement(By.xpath(amountTextPath)).getText();
		
			LogDebug.invoke(LogDebug, "[WebSync:Miles&&More] " + getLogMethod + "amountText: " + amountText);
			LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] " + getLogMethod + "amountText html: " + seleniumWebDriver.findElement(By.xpath(amountTextPath)).getAttribute("outerHTML"));
			
			// parseAndFormatAmount must return text that Double.parseDouble accepts. Any failure
			// in this block aborts the call with the balance error text and the stack trace.
			amount   = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
			// Java needs a definite value before the next block. That block either overwrites NaN
			// or throws, so NaN never reaches the header.
			availableAmount = Double.NaN;
			
		} catch(Exception error) {
		
			isSelfException = true;
			
			throw new Exception("Auslesen des Kontostands fehlerhaft: " + ExceptionUtils.getStackTrace(error));
					
		}
		
		try {
			
			// The available amount is read without a wait, because the balance wait above has
			// already let the page load. If the element is missing, the call ends with only the
			// inner error's message.
			String availableAmountText = seleniumWebDriver.findElement(By.xpath("//div[@id='card-limit']")).getText().trim();
			
			LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + "availableAmountText: " + availableAmountText);
			
			availableAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(availableAmountText, externalLogger));
			
		} catch(Exception error) {
		
			isSelfException = true;
			
			throw new Exception("Auslesen des 'Verfügbarer Betrag' fehlgeschlagen" + ": " + error.getMessage());
			
		}
		
	
			
		// Semicolon-separated text. When no file is downloaded, this text is what gets parsed
		// further down. None of its lines has seven columns ending in "Gebucht", so the row list
		// stays empty and only the result header is returned.
		String transData = "Automatisch generierter Kontoauszug für ein Konto der Miles && More Kreditkarte\n\n\n"
			        	+ "Datum des Auszugs:;" 		+ new Date() 	+ "\n"
						+ "Kontonummer:;"		+ kontonummer 	+ "\n"
						+ "Kontostand:;"        + amount 		+ "\n"
						+ "Verfügbarer Betrag:;"    + availableAmount 		+ "\n"
						+ "\n";
		
		
		// If the "no transactions in this period" notice is missing, findElement throws and new transactions are expected
		try {
			
			// findElement either returns an element or throws NoSuchElementException, so the body
			// runs exactly when the notice text is on the page.
			if ( (seleniumWebDriver.findElement(By.xpath("//*[contains(.,'r den angegebenen Zeitraum sind keine Ums')]"))) != null ) {
				
				// Adds a column line and the notice to the header text. This is for readability
				// only; neither line qualifies as a transaction row.
				transData += "Datum;Beschreibung;Betrag EUR\n"
						   + "Im Abrufzeitraum sind keine aktuellen Transaktionen vorhanden";
				
			}
			
		} catch (Exception waiterror) {
			
			
			// Only this path turns on the download, the file read and the replacement of transData
			// by the file's text.
			haveNewTrans = true;
			
			LogDebug.invoke(LogDebug, 	"[WebSync:Miles&&More] " 
									+ 	"xpath ///*[contains(.,'r den angegebenen Zeitraum sind keine Ums')]" 
									+	" NICHT gefunden; Es sollten neue Transaktionen vorhanden sein ...");
			
		}
		
		File downloadedFile = null;
		String doctext 		= "";
		String filetype		= "";
		
		// localTest is fixed to false, so the browser download is always used. With it set to
		// true, a fixed local file would be parsed instead and never deleted.
		if (localTest) {
			
			final String GeneratedFilepath = "/Users/exampleuser/Desktop/Kontoauszug.csv";
			
			downloadedFile = new File(GeneratedFilepath);
		
		}
		
		
		if (haveNewTrans) {
			
			// Stays true while the last download had a rejected file type; it keeps the outer
			// download loop running.
			boolean downloadedFileIsFalse = false;
			
		
		// Counts attempts starting at 1 and goes up once per rejected file. After three rejected
		// files it reaches 4 and the check below aborts, so at most three downloads are tried.
		int downloadCount = 1;
		
		do {
		
	
			if (!localTest) {
				
				try {
				
					// The first click opens the export menu through the button found at the start.
					// The loader constants let the utility deal with a loading overlay while
					// clicking.
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadMenu",
							downloadButtonPath, WebUtils.LOADER_CATCHSTRING,
							WebUtils.LOADER_EXCLUSIONS,	WebUtils.LOADER_PATH,
							WebUtils.LOADER_TEXT, true, externalLogger);
				
				} catch (Exception error) {
	
					isSelfException = true;
	
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
					
				}
				
				
				try {
				
					// The second click picks the menu entry whose text contains CSV or Excel. A
					// failure in either click aborts the call with "WebDriver-Fehler" and the
					// stack trace.
					SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "csvExport",
							"//li[contains(.,'CSV') or contains(.,'Excel')]", WebUtils.LOADER_CATCHSTRING,
							WebUtils.LOADER_EXCLUSIONS,	WebUtils.LOADER_PATH,
							WebUtils.LOADER_TEXT, true, externalLogger);
								
					
				} catch (Exception error) {
				
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				
				}
					
					
				LogDebug.invoke(LogDebug, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
				
	            
	            // wait until the browser has finished the download (no more .crdownload file)
	            int downloadRounds = 0;
	            // Bounds the wait for the download to finish. The pre-increment below stops the
	            // loop after 60 passes, which is at least 30 seconds given the 500 ms sleep in
	            // each pass.
	            do {
		            
			
					// Gives the browser time to create or rename the file before the directory is
					// read.
					Thread.sleep(500L);
					
					
		            int waiter = 0;
		            
		            do {
		            	
			            // Asks for the latest file in the downloads directory. A null result is
			            // retried once per second, up to 30 times, so about 30 extra seconds
			            // before giving up.
			            downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
		            	
		            	if (downloadedFile == null) {
		            		Thread.sleep(1000);
				            waiter++;
		            	}
			            	
		            	
		            } while ( downloadedFile == null 
		            			&& waiter < 30);
		           
		            
		            // An empty directory after all retries, or a file that is gone again, aborts
		            // the call. The message names both configured paths so they can be checked.
		            if ( downloadedFile == null || !(downloadedFile.exists()) ) {
		            	
		            	isSelfException = true;
		            	throw new Exception(	"Download des Kontoauszuges nicht erfolgreich! (=NULL)" + "; "
		            						+	"Blockiert ein Sicherheitsprogramm? "
		            						+	"Außnahmen für die Pfade: '" 
		            										+	System.getProperty("chromium.root.path") + "' und '" 
		            										+	System.getProperty("selenium.downloads.path") 
		            										+	"' eintragen");
		            }
		            
	            } while ( downloadedFile.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60 );
	            // Chromium marks a download still in progress with the .crdownload extension. If
	            // that name is still there after 60 rounds, the download counts as unfinished and
	            // the call aborts.
	            if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
	            
	
				  
			}
				
				
			LogDebug.invoke(LogDebug, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + "downloaded file: " + downloadedFile.getAbsolutePath());
			
			
			
			// The extension is upper-cased only for the log lines; the checks below compare it in
			// lower case.
			filetype = FilenameUtils.getExtension(downloadedFile.getAbsolutePath()).toUpperCase();
			
			// Text and web-page extensions mean the portal delivered something other than the
			// export, so the file is treated as a wrong document. Any other extension, including
			// one with no extension at all, is accepted and parsed as semicolon-separated text.
			if (filetype.toLowerCase().equals("txt") || filetype.toLowerCase().equals("htm") || filetype.toLowerCase().equals("html")
					|| filetype.toLowerCase().equals("asp")
					|| filetype.toLowerCase().equals("js")) {
				
				LogWarn.invoke(LogDebug, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + "wrong downloaded file: " + downloadedFile.getAbsolutePath() + " / falscher Dateityp, versuche es nochmals ...");
				
				// Removes the rejected file from the downloads directory before the next attempt
				// clicks the export again.
				if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
				downloadCount++;
				
				downloadedFileIsFalse = true;
				
			} else {
				
				downloadedFileIsFalse = false;
				
			}
			
			// Worked example: three rejected files in a row raise downloadCount from 1 to 2, then
			// to 3, then to 4, and the call stops here with the "always a wrong document" message.
			if (downloadCount >= 4) {
				
				isSelfException = true;
				throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert");
				
			}
			
			
		} while (downloadedFileIsFalse);
		

		String fileResponse		= "";
		
		// The export is read as windows-1252. Umlauts in descriptions depend on this matching the
		// encoding the portal actually writes.
		String fileencoding		= "windows-1252";
	
		// Reads the whole file into memory. A missing or unreadable file at this point ends in the
		// outer catch with the generic prefix.
		fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));
		
		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + "raw-fileResponse witout file-encoding convert:"
				+ "\n\n====================== BEGIN DATA ======================\n"
				+ fileResponse
				+ "\n======================= END DATA =======================\n");
		
		
		// fileencoding is fixed to windows-1252 above, so this branch always runs. The text is
		// turned back into windows-1252 bytes and decoded with the same encoding, so umlauts
		// survive whatever the JVM's file.encoding is.
		if (!fileencoding.equals("UTF-8")) {
			
			LogInfo.invoke(LogInfo, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + "CSV-Datei mit Zeichen-Codierung '" + fileencoding + "' auslesen und zu System-Codierung '" + System.getProperty("file.encoding") + "' konvertieren...");
			
			byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
			doctext = new String(filebytes, fileencoding);
			
		} else {
			
			doctext = fileResponse;
		}
		
		
		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + "getDataExport: soeben abgeholte und ausgelesene " + filetype + "-Rechnung (text):"
                + "\n\n====================== BEGIN DATA ======================\n"
                + doctext
                + "\n======================= END DATA =======================\n");
	
	 	
		 if (!localTest) {
	 	
		 	LogDebug.invoke(LogDebug, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + "deleting downloaded transactions-file ...");
		 
			 // The file is deleted only after its full text is in doctext. A failure before this
			 // point leaves the file in the downloads directory.
			 FileSysUtils.forceDeleteTarget(downloadedFile);
		 	 
		 }
		 
		 // From here on, transData holds only the downloaded CSV text; the generated header text
		 // is dropped.
		 transData = doctext;
		 
		}
	 	
		 String[] dataResponseArray = new String[2];
		 
		 dataResponseArray[0] = transData;
		 dataResponseArray[1] = Double.toString(amount);
	
		 	
		 	// Quotes nested inside quoted fields are replaced first. Then the text is split into
		 	// rows and columns on semicolons, with double quotes as the field delimiter. Row i of
		 	// the matrix is the line number that later goes into index 18.
		 	String[][] matrixArrayData = StringCharUtils.data2matrixArray(
		 	        StringCharUtils.replaceDoubleQuotesInDoubleQuotes(transData, ";"), '"', ';', externalLogger);
			
			
			ArrayList transactionDataList = new ArrayList();
			
			String arrayvaluta;
		
			
			int arrayRowCount = 0;
	
				
				// Rows are checked from top to bottom. Empty rows are skipped, and the first
				// booked row older than the start date ends the whole loop.
				for (int i=0; i < matrixArrayData.length; i++) {
					 
					if ( matrixArrayData[i] != null 
							&& !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) {
					 		
					 	
					 	LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"matrixArrayData: "
					 			+ 	"Zeile Nr. "
					 						+ 	i 
					 						+ 	" wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");	
								
	
							// A row counts only with at least seven columns, the status "Gebucht"
							// in column 6 (exact and case-sensitive), and non-empty booking and
							// value dates. Pending or otherwise labelled rows are skipped without
							// a log line.
							if (	matrixArrayData[i].length >= 7
					 				&& matrixArrayData[i][6].equals("Gebucht")
									&& !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])
									&& !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][1])
									) {
						 	    
							
								float testnumber;
								
								// only rows whose first column is a dd.MM.yyyy date are transactions
								try {
									
										// A first column with fewer than two dots leaves
										// checkColumn too short. The resulting index error is not
										// a NumberFormatException, so it is not caught here and
										// ends the whole call through the outer catch.
										String[] checkColumn = matrixArrayData[i][0].split("\\.");
										
										testnumber = Float.parseFloat(checkColumn[0]);
										testnumber = Float.parseFloat(checkColumn[1]);
										testnumber = Float.parseFloat(checkColumn[2]);
				
										LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&")
							    									+ "matrixArrayData: "
							    									+ "OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
										
				    				
				    			} catch (NumberFormatException e) {
				    				
				    				continue;
				    				
				    			}
				    		
							
								// Only the first ten characters, the dd.MM.yyyy part, are parsed,
								// so anything after the date in that column is ignored.
								// SimpleDateFormat is lenient here, so an out-of-range day rolls
								// over rather than failing.
								Date currentCSVdate = new SimpleDateFormat("dd.MM.yyyy").parse(matrixArrayData[i][0].substring(0, 10));
								
								Date fromDate = new SimpleDateFormat("dd.MM.yyyy").parse(fromDateSimple);
							
								LogDebug.invoke(LogDebug, "[WebSync:Miles&&More] " + getLogMethod + 	"CurrentCSVdate: " + currentCSVdate + " | " + currentCSVdate.getTime());
								
								// Only the lower bound is checked; rows after toDateSimple are
								// kept. The break assumes the export lists rows newest first, so
								// any booked row below the first older one is never read.
								if (currentCSVdate.getTime() < fromDate.getTime()) {

									LogDebug.invoke(LogDebug, "toDate=" + fromDateSimple + ";currentCSVdate=" + matrixArrayData[i][0].substring(0, 10) + " --- CurrentCSVdate " + 	"'" + String.valueOf(currentCSVdate.getTime()) + "' soll nun kleiner oder gleich sein als toDate: '" + String.valueOf(fromDate.getTime()));
									LogInfo.invoke(LogInfo, "[WebSync:Miles&&More] " + "CSV-Zeile " + 	"(" + matrixArrayData[i][0] + ";" + matrixArrayData[i][1] + ";" + matrixArrayData[i][2] + ")" + " ist älter als der Abrufzeitraum ... daher kein weiteres Auslesen mehr");
									
									break;
									
								}
							
								
								try {
								
									// A new row is added before its fields are filled.
									// arrayRowCount always points at this row, because it goes up
									// only after all 20 entries are in place.
									transactionDataList.add(new ArrayList());
					    			
	                        		// The month goes to SysUtils.getDate minus one. For example, a
	                        		// date with month 03 is passed as 2, in the zero-based month
	                        		// numbering that Calendar uses.
	                        		String[] arraydatum = matrixArrayData[i][0].substring(0, 10).split("\\.");
	                        		((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2],10), Integer.parseInt(arraydatum[1],10)-1, Integer.parseInt(arraydatum[0],10)));
	                        		
	                        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
	                                 					+ 	"[0]" 
	                                 					+   "  hat nun folgenden Inhalt: "
	                                 					+	"(Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
	                                                                          
	                        		
	                        		// The value date comes from column 1. A value shorter than ten
	                        		// characters makes substring throw, which the catch below
	                        		// turns into the processing error.
	                        		arrayvaluta = matrixArrayData[i][1].substring(0, 10);
	                        		
	                        		String[] arrayvalutadatum = arrayvaluta.split("\\.");
	                    			
	                    			
	                            	((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvalutadatum[2],10), Integer.parseInt(arrayvalutadatum[1],10)-1, Integer.parseInt(arrayvalutadatum[0],10)));
	                            	
	                            	
	                                LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
	                                            				+ 	"[1]" 
	                                            				+   "  hat nun folgenden Inhalt: "
	                                            				+	"(Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
	                                
	                                
	                				// The amount in column 2 goes through the same amount parser
	                				// as the balance and is kept as a double, so its sign decides
	                				// the booking type below.
	                				double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][2], externalLogger));
	                				
	                                ((ArrayList) transactionDataList.get(arrayRowCount)).add(betrag);
	                				
	                                // After this log, index 3 (balance) is set to 0.0 and index 4
	                                // (currency) to EUR for every row; the export does not supply
	                                // either value here.
	                                LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
	                                            				+ 	"[2]" 
	                                            				+   "  hat nun folgenden Inhalt: "
	                                            				+	"(Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
	                                                                              
	                				
	                                ((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));
	                               
	                     
	                                LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
	                                            				+ 	"[3]" 
	                                            				+   "  hat nun folgenden Inhalt: "
	                                            				+	"(Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
		                
	                                ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));
	                                
	                                
	                                LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
	                                            				+ 	"[4]" 
	                                            				+   "  hat nun folgenden Inhalt: "
																+	"(Währung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
		                        
		                           
	                           		// Sets the booking type in index 5. A column 5 containing
	                           		// lowercase "zinsen" gives an interest label. For example,
	                           		// amount 50.0 with "unknown" gives a payment label; any other
	                           		// text than "unknown" is copied as it is; and -12.5 with
	                           		// "unknown" falls through to "Abrechnung".
	                           		if (matrixArrayData[i][5].contains("zinsen")) {
	                           			
	                           			((ArrayList) transactionDataList.get(arrayRowCount)).add("Zinsen vor Steuern");
	                           			
	                           		}
	                            		
	                           		else if (!String.valueOf(betrag).contains("-") 
	                            					&& matrixArrayData[i][5].equals("unknown")) {
	                           			
	                           			((ArrayList) transactionDataList.get(arrayRowCount)).add("Zahlung / Überweisung");
	                           			
	                           		}
	                           		
	                            	else if (!matrixArrayData[i][5].equals("unknown")) {
	                            		
	                            		((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][5]);
	                            		
	                            	}
	                                
	                            		else { 
	                            				
				                            ((ArrayList) transactionDataList.get(arrayRowCount)).add("Abrechnung");
	                            			
	                                	}
	                            		

	        	                    LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                            						+ 	"[5]" 
                            						+   "  hat nun folgenden Inhalt: "
                            						+	"(Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
		
	    	                   
	                            		// The purpose comes from column 4, with every <...> tag
	                            		// removed by a non-greedy regex and then shortened by
	                            		// shrinkString. An empty column gives an empty string, so
	                            		// index 6 always exists.
	                            		if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][4])) {
	                            			
	                            			((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][4].replaceAll("\\<.*?\\>", "")));
	                            			
	                            		}
	                            		
	                            		else {
	                            		
	                                		((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
	                                	
	                            		}
	                                
	                            	
	    	                        // Indexes 7 to 11 (IBAN, BIC, counterparty name, counterparty
	    	                        // number, bank code) are filled with empty strings so that
	    	                        // later positions keep their fixed indexes.
	    	                        LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
															+ 	"[6]" 
															+   "  hat nun folgenden Inhalt: "
															+	"(Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
			
	                                
	    	        				((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
	    	        			
	                        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
	                        										+ 	"[7]" 
	                        										+   "  hat nun folgenden Inhalt: "
	                        				    					+	"(IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
		
	                        		((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                        		
	                        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                                    						+ 	"[8]" 
                                    						+   "  hat nun folgenden Inhalt: "
				                        				    	+	"(BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
					
							
	                        		((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                        		
	                        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                                    						+ 	"[9]" 
                                    						+   "  hat nun folgenden Inhalt: "
				                        				    	+	"(Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
					
							
	                        		((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                        		
	                        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                                    						+ 	"[10]" 
                                    						+   " hat nun folgenden Inhalt: "
				                        				    	+	"(Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
					
							
	                        		((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                        		
	                        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                                    						+ 	"[11]" 
                                    						+   " hat nun folgenden Inhalt: "
				                        				    	+	"(Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
											
							
	                        		// Columns 7 and 8 are optional, so their lengths are checked
	                        		// first. With both present, the comment reads "Ursprünglicher
	                        		// Betrag: X", a newline, then "Umrechnungskurs: Y". An
	                        		// exchange rate without an original amount is dropped.
	                        		if (matrixArrayData[i].length > 7 && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][7])) {
							
	                        			String kommentar = "Ursprünglicher Betrag: " + matrixArrayData[i][7];
							
	                        			if (matrixArrayData[i].length > 8 && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][8])) {
									
	                        				kommentar += "\nUmrechnungskurs: " + matrixArrayData[i][8];
									
	                        			}
							
	                        			((ArrayList) transactionDataList.get(arrayRowCount)).add(kommentar);
							
	                        		} else {
							
	                        			((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
							
	                        		}
						
					
				        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                									+ 	"[12]" 
                									+   " hat nun folgenden Inhalt: "
				        							+	"(Kommentar)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
					
					
				        		((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
				        			
				        		// Indexes 13 to 17 (Primanota key, customer reference, end-to-end
				        		// reference, mandate reference, transaction id) are filled with
				        		// empty strings.
				        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                                						+ 	"[13]" 
                                						+   " hat nun folgenden Inhalt: "
										+	"(Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
			
							
	                        		((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                        		
	                        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                                    						+ 	"[14]" 
                                    						+   " hat nun folgenden Inhalt: "
				                        				    	+	"(Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
					
							
	                        		((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                        		
	                        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                                						+ 	"[15]" 
                                						+   " hat nun folgenden Inhalt: "
			                        				    +	"(EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
					
							
	                        		((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
                        		
	                        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                                						+ 	"[16]" 
                                						+   " hat nun folgenden Inhalt: "
			                        				    +	"(Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
					
	                        		((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
	                            	            	
	                        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
                                						+ 	"[17]" 
                                						+   " hat nun folgenden Inhalt: "
			                        				    +	"(Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
					
	                        		((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i+1));
				            	            	
				        		// Index 18 holds i+1, the 1-based position of the source row in
				        		// the parsed matrix. Because skipped rows still count, the numbers
				        		// can have gaps.
				        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
				        						+ 	"[18]" 
				        						+   " hat nun folgenden Inhalt: "
											+	"(Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
					
	        		
				        		((ArrayList) transactionDataList.get(arrayRowCount)).add(false);
				            	            	
				        		// Index 19 starts as false for each row; nothing in this method
				        		// changes it.
				        		LogTrace.invoke(LogTrace, "[WebSync:Miles&&More] ".replace("&&", "&") + getLogMethod + 	"transactionDataList[" + arrayRowCount + "]" 
				        						+ 	"[19]" 
				        						+   " hat nun folgenden Inhalt: "
		 	                    						+	"(vorhanden? Marker)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));
	
	                        		
	                        			// Runs only after all 20 entries are added, so every row
	                        			// in the list has the same layout when handed to the
	                        			// sorter.
	                        			arrayRowCount++;
								
								} catch (Exception error) {

									// Any failure while building a row, such as a bad value date
									// or amount, stops the whole call rather than skipping that
									// row.
									isSelfException = true;

									throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
								
								}
							
							}
							
						}
						
					
					}
	
		
		// The finished rows are passed to the shared sorter along with the flag true, the option
		// string "needTransPurpFusion" and the progress monitor.
		ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, true, "needTransPurpFusion", externalLogger, externalProgressMonitor);
		
		
		// The result header carries the balance, the available amount, a fixed 0.0 and both date
		// strings. The rows are appended after it, so callers find the header entries first.
		ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("Miles&&More".replace("&&", "&"), kontonummer, amount, availableAmount, 0.0, fromDateSimple, toDateSimple);
		
		
		sortetBankArrayListAndData.addAll(sortetTransactionDataList);

		
		return sortetBankArrayListAndData;
		
		} catch (Exception error) {
		
			// Deliberate errors keep their own message text only, while unexpected ones, such as a
			// wait timeout, get the generic retrieval prefix and a full stack trace.
			if (isSelfException) {
				
				throw new Exception(error.getMessage());
				
			} else {
			
				throw new Exception("Exception beim Abrufen der Kontoumsätze" + ": "
				 + ExceptionUtils.getStackTrace(error));
			}
		
		}
	
	}	

}
