package de.lannelor.finance.websync.institute.ingdiba;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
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
* WebSync:ING WebPull
* 
* This class retrieves/parses the bank request and retrieves the current balance and statement data.
* 
* The result is an array list structure with the transactions
*/
public class WebPull {
	
	
	public static ArrayList getTransData (WebDriver pSeleniumWebDriver, String pAccountNumberwithCharacters,
			String pStartdate, String pEnddate, Class<?> pClassLogger, Class<?> pClassProgressMonitor, Class<?> pClassDialogInterface) throws Exception
	{
		/** The Logger Methods */
		@SuppressWarnings("unused")
		Method LogInfo = pClassLogger.getMethod("info", String.class);
		@SuppressWarnings("unused")
		Method LogWarn = pClassLogger.getMethod("warn", String.class);
		@SuppressWarnings("unused")
		Method LogError = pClassLogger.getMethod("error", String.class);
		Method LogDebug = pClassLogger.getMethod("debug", String.class);
		Method LogTrace = pClassLogger.getMethod("trace", String.class);
		
		/** The ProgressMonitor Methods */
		@SuppressWarnings("unused")
		Method MonitorLog = pClassProgressMonitor.getMethod("log", String.class);
		// The progress monitor takes an int percentage; this method only ever sets 30.
		Method MonitorSetPercent = pClassProgressMonitor.getMethod("setPercentComplete", int.class);
		
		/** At first the whole method-name for the log file*/ 
		String log_NameOfThisMethod = "[getTransData] ";
		
		/** Some waiting objects*/		
		WebDriverWait wait1 = new WebDriverWait (pSeleniumWebDriver, Duration.ofSeconds(1));
		WebDriverWait wait10 = new WebDriverWait (pSeleniumWebDriver, Duration.ofSeconds(10));
		
		/** manual Exception toggle**/
		boolean manual_Exception = false;
		
		// The logger methods are looked up on a class, not an instance, so they must be static.
		// For a static method, Method.invoke ignores its first argument, which is why the Method
		// object itself can be passed there.
		LogTrace.invoke(LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "fromDateSimple: " + pStartdate);
		LogTrace.invoke(LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "toDateSimple: " + pEnddate);
		
		/*      DATUM IN MILLISEKUNDEN SELECT     */	

		SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yyyy");
		// This parse runs before the try block, so a start date not in dd.MM.yyyy form throws a
		// ParseException unwrapped. SimpleDateFormat is lenient by default, so "32.01.2024" is
		// read as 01.02.2024 rather than rejected.
		Date dateFrom = sdf.parse (pStartdate);
		long dateFromMilli = dateFrom.getTime();
		LogTrace.invoke(LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "dateFromMilli: " + dateFromMilli);
		
		// The upper bound is the current time, not pEnddate. pEnddate is only logged and passed on
		// to the header.
		long dateToMilli = System.currentTimeMillis();
		LogTrace.invoke(LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "dateToMilli: " + String.valueOf (dateToMilli));
		
		/** This array list will hold the rows with the transactions later **/
		ArrayList transactionDataList = new ArrayList();
	
	/**************************************************************************************************************************************
	* Close CookieLaw notice and waiting for pageloading and handling exceptions like "Overlay" on website 
	***************************************************************************************************************************************/
		try
		{
		/**
		* Close cookie law if exists 
		*/
			SeleniumUtils.closeCookieLaw (pSeleniumWebDriver, "[WebSync:ING] ", "ING-DiBa AG",
					"institutlogo-ingdibasepa.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
					WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, pClassLogger);			
			
		/**
		* Waiting for page loading at begin of the method (new page loading after different situations)
		*/			
			SeleniumUtils.waitForPageLoading (pSeleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, pClassLogger);
			
		/**
		* Check, if fullscreen info message appear and close them if necessary
		*/
			String msgDetectPath = "//section[contains(@class,'insight') and @aria-hidden='false']";
			// The heading is searched inside the visible insight section only, so hidden sections
			// are ignored.
			String msgTextPath = msgDetectPath + "//h1";
			String msgClosePath = "//div[contains(@class,'close')]";			
			SeleniumUtils.checkAndCloseInfoMessage (pSeleniumWebDriver, "[WebSync:ING] ", "ING-DiBa AG", "https://banking.ing.de/app/obligo",
					"institutlogo-ingdibasepa.png", msgDetectPath, msgTextPath, msgClosePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS,
					WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, pClassLogger, pClassProgressMonitor, pClassDialogInterface);
					
			
	/***************************************************************************************************************************************
	*  Check if targetaccountnumber is available on page --> So we are on startpage successfully
	***************************************************************************************************************************************/
			LogDebug.invoke (LogDebug, "[WebSync:ING] " + log_NameOfThisMethod + "Check ob in der Kontoübersicht die Kontonummer enthalten ist ...");
			// The account is looked up on the page in the spaced form returned by
			// banknumAddSpacesLikeIBAN. The presence check and the amount XPath below must both
			// use this same formatting.
			LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "Kontonummer (formated): " + StringCharUtils.banknumAddSpacesLikeIBAN (pAccountNumberwithCharacters));
			
			// Only a one-second wait is used here, because the page has already been waited on
			// above. A timeout means the account is missing or another page is shown.
			try
			{
			/*  Check if the target account is available */
				wait1.until (ExpectedConditions.presenceOfElementLocated (By.xpath ("//span[contains(.,'" + StringCharUtils.banknumAddSpacesLikeIBAN (pAccountNumberwithCharacters) + "')]")));
				LogDebug.invoke (LogDebug, "[WebSync:ING] " + log_NameOfThisMethod + "OK - Kontonummer auf der Startseite vorhanden");
			}
			catch (TimeoutException | NoSuchElementException pException)
			{
				// The flag is set before throwing, so the outer catch passes this message on as it
				// is, without a stack trace.
				manual_Exception = true;
				throw new Exception ("Abbruch: Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
			}
				
		/***************************************************************************************************************************************/
		/** Read the amount */
			double amount, availableAmount;
		/*  try to read amount from "Übersicht" page and parse the text to a double value  */
			try
			{
				LogDebug.invoke (LogDebug, "[WebSync:ING] " + log_NameOfThisMethod + "read amount ...");
				
				// The amount is the 'amount' span that follows, as a sibling, the 'details' span
				// containing the formatted account number.
				String amountPath = "//span[contains(@class,'details') and contains(.,'" + StringCharUtils.banknumAddSpacesLikeIBAN (pAccountNumberwithCharacters) + "')]//following-sibling::span[contains(@class,'amount')]";
				wait10.until (ExpectedConditions.presenceOfElementLocated (By.xpath (amountPath)));
				
				String amountText = pSeleniumWebDriver.findElement (By.xpath (amountPath)).getText();
				LogDebug.invoke (LogDebug, "[WebSync:ING] " + log_NameOfThisMethod + "amountText: " + amountText);
				
			/* Format the string to a double */
				amount = Double.parseDouble (StringCharUtils.parseAndFormatAmount (amountText, pClassLogger));
				// No separate available balance is read, so both header amounts are the same
				// value.
				availableAmount = amount; 
			}
			catch (Exception pException)
			{
				// Any failure while reading or parsing the balance ends the run, with the stack
				// trace in the message.
				manual_Exception = true;
				throw new Exception ("Auslesen des Kontostands fehlerhaft: " + ExceptionUtils.getStackTrace (pException));
			}
			
			MonitorSetPercent.invoke (MonitorSetPercent, 30);
		/*** END Read the amount ***/
		
		
				
		/******************************************************************************************************************************************
		/***************************************   UMSATZDATEN       ******************************************************************************
		/******************************************************************************************************************************************/
			String[] dataResponse = new String[2];
			
		/* Fester Hinweistext statt Umsatzdaten, daraus wird das multidimensionale Array über die StringCharUtils-Methode gebaut */
			String csvResponse = "Dies ist ein reines Saldo-Konto als Saldo-Info zum SEPA-Transfer";
			// This fixed text stands in for the statement data, so the result holds only the
			// balance. Split at '-', its first part is not a number. If it lands in column 0, the
			// date check below skips it and no transaction row is built.
			dataResponse [0] = csvResponse;
			dataResponse[1] = String.valueOf (amount);
			
			// Fields are separated by ',' and quoted with '"'.
			String[][] matrixArrayDataCSV = StringCharUtils.data2matrixArray(dataResponse[0], '"', ',', pClassLogger);
			
		/* Declare some variables */
			int arrayRowCount = 0, transDateCount = 1;
			
		/* read data from a multi-dimensional matrix array */
			for (int i = 0; i < matrixArrayDataCSV.length; i++)
			{
			/* Ignore empty or null lines */
				if (matrixArrayDataCSV[i] != null && !StringCharUtils.isNullOrEmptyOrNothing (matrixArrayDataCSV[i][0]))
				{
					LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "matrixArrayDataCSV: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ..." );
					
				/*        CHECK, ob die Zeile Umsatzzeile ist und nicht der erste Header-Tag   */
					try
					{
					/* Die erste Spalte muss ein Datum im Format (yyyy-MM-dd) sein */
						String checkColumn[] = matrixArrayDataCSV[i][0].split ("-");
						// A column 0 with fewer than three '-' parts throws
						// ArrayIndexOutOfBoundsException and is skipped, as is any non-numeric
						// part. Float.parseFloat accepts decimals and surrounding whitespace, so
						// this check is looser than the parsing used later.
						float testnumber = Float.parseFloat (checkColumn[0]);  // --> Jahr
						testnumber = Float.parseFloat (checkColumn[1]);  // --> Monat
						testnumber = Float.parseFloat (checkColumn[2]);  // --> Tag
						LogTrace.invoke (LogTrace, "[WebSync:ING] matrixArrayDataCSV: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ..." );
					}
					catch (NumberFormatException pException) {
					/* Keine Umsatzzeile --> Zeile ignorieren */
						continue;
					}
					catch (ArrayIndexOutOfBoundsException pException)
					{
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + pException.toString());
						continue;
					}
					
				/*   AB HIER RICHTIGES AUSLESEN MIT: FELDINHALTEN   */
					try
					{
					/* Add new array row to the array-list */
						transactionDataList.add (new ArrayList());
						
						// Integer.parseInt is stricter than the Float check above: "2024-1.5-03"
						// passes the check but fails here. That aborts the whole run instead of
						// skipping the row. The month is passed reduced by one, so "2024-03-05"
						// becomes getDate(2024, 2, 5). The new row list is already added at this
						// point, but any failure throws out of the method, so a partly filled row
						// is never returned.
						String[] arraydatum = matrixArrayDataCSV[i][0].split ("-");
								
					/*
					* [0] 	Datum							: aus Spalte 0 im Format "yyyy-MM-dd"
					* [1] 	Valuta							: (	wie 0 ) 
					* [2] 	Betrag							: (	Vorzeichen-behaftet ) 
					* [3] 	Saldo 							: immer 0
					* [4] 	Währung							: (EUR)
					* [5] 	Umsatzart/Vorgang				: der Vorgang des Eintrags, z.b. Direktüberweisung oder Dauerauftag 
					* [6] 	Verwendungszweck/Kommentar		: Der Verwendungszweck
					* [7] 	Gegenkonto						: IBAN
					* [8] 	Gegenkonto-BIC					: leer
					* [9] 	Gegenkonto-Name 				: Name des Gegenkontos
					* [10]	Gegenkonto-Nummer/ID			: Gegenkontonummer
					* [11]	Gegenkonto-BLZ					: Gegenkonto-BLZ
					* [12]	Kommentar						: Hinweis zur Fremdwährung
					* [13]	Primanota-Info					: leer
					*/
						
					/** STRING --> Datum **/
						((ArrayList)transactionDataList.get (arrayRowCount)).add (SysUtils.getDate (Integer.parseInt (arraydatum[0], 10), Integer.parseInt (arraydatum[1], 10) - 1, Integer.parseInt (arraydatum[2], 10)));
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (0));
					
					/** STRING --> Valuta **/
						((ArrayList)transactionDataList.get (arrayRowCount)).add (((ArrayList)transactionDataList.get (arrayRowCount)).get (0)); //  Valuta immer identisch mit Datum
						// Valuta is the same Date object as column 0, not a copy.
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (1));
						
					/** STRING --> Double - Betrag **/
						Double Betrag = Double.parseDouble (StringCharUtils.parseAndFormatAmount (matrixArrayDataCSV[i][5], pClassLogger));
						((ArrayList)transactionDataList.get (arrayRowCount)).add (Betrag);
						// The amount comes from column 5, after parseAndFormatAmount;
						// Double.parseDouble throws if the result is not numeric.
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (2));

					/** STRING --> Double - Saldo: immer 0 **/
						((ArrayList)transactionDataList.get (arrayRowCount)).add (Double.parseDouble("0"));
						// The running balance is never known per row, so it is always 0.0.
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (3));

					/** STRING --> String - WÄHRUNG **/
					/* fest auf EUR gesetzt */
						((ArrayList)transactionDataList.get (arrayRowCount)).add (new String ("EUR"));
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (4));
					
					/** String - Name des Vorgangs/der Umsatzart/Transaktion (Dauerauftrag, Überweisung, ...) */
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][3]))
						{
							((ArrayList)transactionDataList.get (arrayRowCount)).add (matrixArrayDataCSV[i][3]);
						}
						else
						{
							((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						}
						// Column 3 holds the transaction type; an empty value becomes an empty
						// string so that every row keeps 20 fields.
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (5));
						
					/** String - der Verwendungszweck/Kommentartext **/
						/* Wenn dieser nicht gefüllt ist, wird die Umsatzart übernommen */	
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][4])) {
							((ArrayList)transactionDataList.get (arrayRowCount)).add (matrixArrayDataCSV[i][4]);
						} 
						else if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][3])) {
							((ArrayList)transactionDataList.get (arrayRowCount)).add (matrixArrayDataCSV[i][3]);
						}
						else {
							((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						}
						// An empty purpose falls back to the transaction type from column 3, and
						// only then to an empty string.
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (6));
					
					/** String - IBAN **/
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][2]))
						{
							((ArrayList)transactionDataList.get (arrayRowCount)).add (matrixArrayDataCSV[i][2]);
						}
						else
						{
							((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						}
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (7));
					
					/** String - Gegenkonto-BIC nicht vorhanden */
						((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (8));
			
					/** String - Gegenkontoname / Auftraggeber etc */
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][1]))
						{
							((ArrayList)transactionDataList.get (arrayRowCount)).add (matrixArrayDataCSV[i][1]);
						}
						else
						{
							((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						}
						// The counterparty name comes from column 1.
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (9));
			
					/** String - Gegenkonto-Nummer */
						String iban = matrixArrayDataCSV[i][2];
						// Column 7 was already filled from the raw column 2 value above. This
						// block only decides columns 10 and 11 from that same value.
						String gegenkontoNummer = "";
						String GegenkontoBLZ = "";
						
						// A German IBAN needs at least 22 characters for these substrings. For
						// example, "DE00123456780123456789" gives BLZ "12345678" (positions 4-11)
						// and account "0123456789" (positions 12-21). A shorter value that still
						// passes the structure check throws here and aborts the run through the
						// catch below. A foreign IBAN is copied whole as the account number, and
						// its BLZ stays empty.
						if (!StringCharUtils.isNullOrEmptyOrNothing(iban) && StringCharUtils.isIbanCountryStructure (iban))
						{
							if (iban.startsWith ("DE"))
							{
							/** Deutsche IBAN: Länderkennung+Prüfziffer, dann BLZ (Stelle 4-11) und Kontonummer (Stelle 12-21) */
								gegenkontoNummer = iban.substring (12, 22);
								GegenkontoBLZ = iban.substring (4, 12);
							}
							else
							{
							/** Ausländische IBAN wird als Kontonummer übernommen */
								gegenkontoNummer = iban;
							}
						}
						else if (!StringCharUtils.isNullOrEmptyOrNothing(iban) && !StringCharUtils.isIbanCountryStructure (iban))
						{
						/** Kein IBAN-Standard -- Kontonummer oder ID wird stattdessen übergeben */
							gegenkontoNummer = iban;
							iban = "";
						}
						
						((ArrayList)transactionDataList.get (arrayRowCount)).add (gegenkontoNummer);
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (10));
			
					/** String - Gegenkonto-BLZ */
						((ArrayList)transactionDataList.get (arrayRowCount)).add (GegenkontoBLZ);
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (11));
					
					/** String - Kommentarfeld dieses Umsatzes bzw. Fremdwährung-Hinweis */
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayDataCSV[i][6]))
						{
						/* Vorhanden --> Infos zur Fremdwährung als Kommentar */
							((ArrayList)transactionDataList.get (arrayRowCount)).add ("Betrag Fremdwährung: " + matrixArrayDataCSV[i][6] + " " + matrixArrayDataCSV[i][7] + "\nWechselkurs: " + matrixArrayDataCSV[i][8]);
						}
						else
						{
							((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						}
						
						// Column 6 is read for every row, so each transaction row must have at
						// least 7 columns. When column 6 is filled, columns 7 and 8 are read as
						// well, so the row then needs 9 columns. A shorter row throws and ends the
						// run.
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + StringCharUtils.shrinkString (((ArrayList)transactionDataList.get (arrayRowCount)).get (12).toString()));
						
					/** String - Primanota-Kennzeichen (leer) */
						((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (13));
					
					/** String - Kundenreferenz */
						((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (14));
						
					/** String - EnD-to-End-Referenz */
						((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (15));
					
					/** String - Mandatsreferenz */
						((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (16));
					
					/** String - Transaktions-ID */
						((ArrayList)transactionDataList.get (arrayRowCount)).add (new String());
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (17));
						
					/** int - Zeilennummer im Rohdaten-Array (beginnend bei 1) */
						((ArrayList)transactionDataList.get (arrayRowCount)).add (i + 1);
						// This is the one-based index in the raw matrix, so skipped header or
						// empty rows still count. For example, the third matrix row is stored as 3
						// even if it is the first transaction.
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (18));
					
					/** boolean - Platzhalter für später im Parser - ob der Umsatz schon in einem Auszug vorhanden ist (true) bzw. beim ersten mal (false)*/
						((ArrayList)transactionDataList.get (arrayRowCount)).add (false);
						// Always false here; later parsing depends on this field being at index
						// 19.
						LogTrace.invoke (LogTrace, "[WebSync:ING] " + log_NameOfThisMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList)transactionDataList.get (arrayRowCount)).get (19));
						
					/* increment of array-row-counter by one */ 
						arrayRowCount ++;
						transDateCount ++;
									
					} // -- end: try: Ausgelesene Zeile mit den Transaktionsfeldern zusammenflicken.
					
				/* Exception BEI AUSLESEN */
					catch (Exception pException)
					{
						// A failure in any field aborts the whole method instead of skipping the
						// row.
						manual_Exception = true;
						throw new Exception ("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace (pException));
					}
				} // end: if (...) 
			} // end read raw array data - for-loop
			
		/**                 SORTIEREN DER GESAMTEN ARRAYLIST */   	
			transactionDataList = StatementWorker.sortBankArrayList (transactionDataList, false, "", pClassLogger, pClassProgressMonitor);
		/**                  ----> AB HIER LOGISCH 
		* transactionDataList[x][0]  Datum 
		* transactionDataList[x][1]  Valuta
		* transactionDataList[x][2]  Betrag             (Double)
		* transactionDataList[x][3]  Saldo              (Double)
		* transactionDataList[x][4]  Währung            (String)
		* transactionDataList[x][5]  Umsatzart 			(String)
		* transactionDataList[x][6]  Verwendungszweck  	(String)
		* transactionDataList[x][7]  Gegenkonto-IBAN   (String)
		* transactionDataList[x][8]  Gegenkonto-BIC   	(String)
		* transactionDataList[x][9]  Gegenkonto-Name  	(String)
		* transactionDataList[x][10] Gegenkonto-Nr     (String)
		* transactionDataList[x][11] Gegenkonto-BLZ    (String)
		* transactionDataList[x][12] Kommentar	    	(String)
		* transactionDataList[x][13] Primanotakennz.   (String)
		* transactionDataList[x][14] Kundenreferenz    (String)	
		* transactionDataList[x][15] EndToEnd-Referenz			
		* transactionDataList[x][16] Mandatsreferenz			
		* transactionDataList[x][17] Transaktions-ID			
		* transactionDataList[x][18] ZeilenNr.			
		* transactionDataList[x][19] vorhanden? Marker (Boolean) 
		*/
			
		/* Header zuerst, danach die sortierten Umsätze anhängen */
			ArrayList combinedReturnList = StatementWorker.createBankArrayListHeader ("ING", pAccountNumberwithCharacters, amount, availableAmount, 0, pStartdate, pEnddate);
			// The header comes first and the sorted transactions follow, so index 0 of the result
			// is always the header and transactions start at index 1.
			combinedReturnList.addAll (transactionDataList);
			
		return combinedReturnList;
		}
		catch (Exception pException)
		{
			// "manual_Exception" ist TRUE, wenn die Exception hier selbst mit eigener Meldung geworfen wurde
			if (manual_Exception)
			{
				// Messages built in this method are passed on as they are; the original exception
				// is not attached as the cause.
				throw new Exception (pException.getMessage());
			}
			else
			{
				// Unexpected errors, such as reflective logging, page helpers or sorting, are
				// wrapped with their full stack trace as text.
				throw new Exception ("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace (pException));
			}
		}
	}
}
