/*
 * Fetches account transactions from an online banking site after login. It first confirms that the
 * given account number appears on the post-login page. It then opens that account's page, reads
 * the current balance, chooses a period in the page's period selector from fromDateSimple, clicks
 * the CSV export and turns each CSV transaction row into a 20-entry list. Logging methods are
 * looked up by reflection on the passed-in classes. The rows are sorted by StatementWorker and
 * appended after a header built by StatementWorker, and that combined list is returned. Errors
 * from the method's own checks keep their text; other failures are rewrapped with a stack trace.
 */
package de.lannelor.finance.websync.institute.mercedesbenzbank;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlOption;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;

/**
 * Diese Klasse ermöglicht den Abruf von Kontoumsätzen aus dem Internet (Webcrawler)
 *
 */
public class WebPull {	

	/**
	 * Führt nach erfolgreichem Login den Abruf aller Umsätze durch
	 * @param syncWebClient org.htmlunit.WebClient
	 * @param kontonummer String
	 * @param Unterkonto String
	 * @param fromDateSimple String // format is dd.MM.yyyy
	 * @param toDateSimple String
	 * @param postLoginPage org.htmlunit.html.HtmlPage
	 * @param externalLogger Logger
	 * @param externalProgressMonitor ProgressMonitor
	 * @param externalDialogInterface Interface
	 * @return ArrayList
	 * @throws Exception Exception
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList getTransData(WebClient syncWebClient, String kontonummer, String Unterkonto, String fromDateSimple, String toDateSimple, HtmlPage postLoginPage, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {  
		// Class.getMethod throws NoSuchMethodException when the class lacks a public method with
		// that name and parameter type, so a logger or progress class without these methods makes
		// the call fail before any page work starts.
		externalLogger.getMethod("info", String.class);
		externalLogger.getMethod("warn", String.class);
		externalLogger.getMethod("error", String.class);
		// Debug and trace are the only methods kept. Each call passes the Method object itself as
		// the invoke target; Method.invoke ignores that argument only for static methods.
		final Method LogDebug = externalLogger.getMethod("debug", String.class);                 
		final Method LogTrace = externalLogger.getMethod("trace", String.class); 
		externalProgressMonitor.getMethod("log", String.class);
		externalProgressMonitor.getMethod("setPercentComplete", int.class);				
		String getLogMethod = "[getTransData] ";
		// Set just before throwing messages meant for the user, so the outer catch rethrows only
		// the message instead of adding a stack trace. The throws for a null page, a missing
		// balance, a null CSV page and an HTML-instead-of-CSV response do not set it, so those
		// arrive wrapped with a stack trace.
		boolean isSelfException = false;
				
		try {			
			// The page is serialized once so the account check below can be a plain substring
			// search over the markup.
			String responsePageXML = postLoginPage.asXml();
						
			LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"Check ob in der Kontoübersicht der Willkommen-Seite die Kontonummer enthalten ist ...");
			// Left-pads the account number with zeros to ten digits, e.g. "12345" becomes
			// "0000012345". Non-digit input makes Long.parseLong throw NumberFormatException,
			// which reaches the outer catch unflagged.
			String checkKontonummer = new DecimalFormat("0000000000").format(Long.parseLong(kontonummer));
			LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"checkKontonummer (formated): "+checkKontonummer);
			// For "0000012345" the padded part becomes "0000 0123 45", appended to the fixed eight
			// digits split into two groups of four. A number longer than ten digits contributes
			// only its first ten characters.
			String ibanSub = "60030000".substring(0,4)+" "+"60030000".substring(4,8)+" "+checkKontonummer.substring(0,4)+" "+checkKontonummer.substring(4,8)+" "+checkKontonummer.substring(8,10); // IBAN-Ausschnitt in Vierergruppen wie in der Kontoübersicht
			LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"Kontonummer-Check: IBAN: DExx "+ibanSub);
			
			try {
				 // The match is textual, so it only succeeds when the page shows the digits in
				 // exactly these space-separated groups.
				 if ( ! responsePageXML.contains(ibanSub) )
				 {
					 isSelfException = true;
					 throw new Exception("Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
				 }
				 else
				 {
					LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"OK - Kontonummer auf der Startseite vorhanden");
				 }	 									 				 		           
			} catch (Exception error) {
				// This catch also receives the exception thrown just above, so the user sees that
				// message prefixed with "Abbruch: ".
				isSelfException = true;
				throw new Exception("Abbruch: "+error.getMessage());
			}
			
			// Picks the first anchor, in document order, whose child div contains the IBAN
			// fragment. If none exists the result is null, and the click below then throws inside
			// its try, which reports selectKonto as null.
			HtmlAnchor selectKonto = postLoginPage.getFirstByXPath("//div[contains(.,'"+ibanSub+"')]/parent::a"); // wir brauchen das erste Auftauchen			
			LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"Click "+selectKonto);
			HtmlPage dataPage;
			try {
				dataPage = selectKonto.click();
				LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"getTransactionData: DataPage (Seite): "+dataPage);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: "+error+" [SelectKonto = '"+selectKonto+"']");
			}			
			if ( dataPage == null )
			{
				throw new Exception("Die Umsatzübersicht konnte nicht aufgerufen werden!");
			}								
			String dataPageXML = dataPage.asXml();
			try {
				// Any exception from this check is reported with the prefix "Fehlermeldung des
				// Servers: " followed by its message.
				WebUtils.checkResponse(dataPageXML, dataPage, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: "+error.getMessage());
			}					
			// Confirms the clicked link led to the account page by requiring the balance label in
			// the markup.
			if ( !dataPageXML.contains("Aktueller Kontostand") )
			{
				throw new Exception("Auf der Konto-Seite konnte kein Kontostand gefunden werden. Falsche oder andere Seite");
			}
			// The balance is read from the first span that follows the label span in document
			// order.
			HtmlElement amountSpan = dataPage.getFirstByXPath("//span[contains(.,'Aktueller Kontostand')]/following::span");
			LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"amountSpan: "+amountSpan);
			String amountText = amountSpan.getTextContent().trim();
			// Converts German number formatting to a Java double. Letters, NBSP, the euro sign and
			// plus signs are removed, thousands dots are dropped, and the comma becomes the
			// decimal point. Dots must be removed before commas are converted, or the decimal
			// point would be lost. Example: "1.234,56 €" becomes "1234.56", giving 1234.56; a
			// minus sign is kept, so "-12,00" gives -12.0.
			double amount = Double.parseDouble(StringCharUtils.shrinkString(amountText.replaceAll("[A-Za-z]+", "").replaceAll("\\.", "").replaceAll(",", ".").replaceAll("&nbsp;", "").replaceAll("\u00A0", "").replaceAll("\u20AC","").replaceAll("&euro;","").replaceAll("\\+","").replaceAll("\\s", "").trim()));			
			LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"Amount: "+amount);
			
			LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"Select für den Abrufzeitraum setzen ...");
			// HtmlUnit throws ElementNotFoundException when no form or select with the given name
			// exists; that exception reaches the outer catch with its stack trace.
			HtmlForm formData = dataPage.getFormByName("form");
			LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"getTransactionData: formData: "+formData);
			HtmlSelect zeitwahl = formData.getSelectByName("form:selectPeriodId");
			List<HtmlOption> list = zeitwahl.getOptions();
						
			// Auswahl vorbereiten: passende Zeiträume je nach Startdatum selektieren
			String zeitraum = null;
			// SimpleDateFormat reads dd.MM.yyyy in the default time zone, giving midnight of that
			// day. Input in any other shape throws ParseException.
			long fromDate = new SimpleDateFormat("dd.MM.yyyy").parse(fromDateSimple).getTime();
			long dateNow = new Date().getTime();
			for (int Auswahl = 0; Auswahl < list.size(); Auswahl++)
			{
				HtmlOption selectOption = list.get(Auswahl);												
				LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"Listeneintrag der Zeitraumauswahl gefunden: "+selectOption);
				zeitraum = selectOption.asNormalizedText();
				LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"dieser Eintrag als reiner Text: "+zeitraum);
				
				// Each window is counted in days of 86,400,000 ms: 30 days = 2,592,000,000; 6
				// months = 182.5 days = 15,768,000,000; 1 year = 365 days = 31,536,000,000; 4
				// years = 1,460 days. An option is picked when the next shorter window does not
				// reach back to fromDate (30 days when fromDate lies at or before now minus 30
				// days). In a single-choice select each setSelected replaces the previous choice,
				// so the last matching option in list order stays selected: the shortest window
				// that reaches fromDate. If fromDate is less than 30 days back, nothing is changed
				// and the page's own preselection (30 days) decides the period.
				if ( selectOption.getValueAttribute().equals("THIRTY_DAYS") && fromDate <= dateNow-2592000000L ) //30 Tage
				{  
					selectOption.setSelected(true);				    	
				}
				if ( selectOption.getValueAttribute().equals("SIXTY_DAYS") && fromDate < dateNow-2592000000L ) //60 Tage
				{   
					selectOption.setSelected(true);				    			    		
				}
				// Example: a fromDate 45 days back matches THIRTY_DAYS and SIXTY_DAYS, but not
				// this option, because 45 days does not reach back beyond 60 days (5,184,000,000
				// ms). With options listed in ascending order, SIXTY_DAYS stays selected.
				if ( selectOption.getValueAttribute().equals("NINETY_DAYS") && fromDate < dateNow-5184000000L ) //90 Tage
				{   
					selectOption.setSelected(true);				    			    		
				}
				if ( selectOption.getValueAttribute().equals("SIX_MONTHS") && fromDate < dateNow-7776000000L ) //6 Monate
				{  
					selectOption.setSelected(true);				    	
				}
				if ( selectOption.getValueAttribute().equals("ONE_YEAR") && fromDate < dateNow-15768000000L ) //1 Jahr
				{   
					selectOption.setSelected(true);				    			    		
				}
				if ( selectOption.getValueAttribute().equals("TWO_YEARS") && fromDate < dateNow-31536000000L ) //2 Jahre
				{   
					selectOption.setSelected(true);				    			    		
				}
				if ( selectOption.getValueAttribute().equals("THREE_YEARS") && fromDate < dateNow-63072000000L ) //3 Jahre
				{   
					selectOption.setSelected(true);				    			    		
				}
				if ( selectOption.getValueAttribute().equals("FOUR_YEARS") && fromDate < dateNow-94608000000L ) //4 Jahre
				{   
					selectOption.setSelected(true);				    			    		
				}			
			} // for			
						
			// Warten nach Auswahl
			syncWebClient.waitForBackgroundJavaScript(5000);
			
			LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"selektierte Listeneinträge sind nun: "+zeitwahl.getSelectedOptions());
			// get(0) throws IndexOutOfBoundsException if the select reports no selected option at
			// all.
			zeitraum = zeitwahl.getSelectedOptions().get(0).asNormalizedText();
			
			// The export link is found through its span text. If it is missing, the null click
			// below throws and is reported as "WebDriver-Fehler" with a stack trace.
			HtmlAnchor csvDownloadLink = dataPage.getFirstByXPath("//span[contains(.,'CSV Export')]/parent::a");
			LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"Click CSV-Download: "+csvDownloadLink);
			org.htmlunit.Page csv;
			try {
				// The result is held as a plain Page because a download response need not be HTML.
				csv = csvDownloadLink.click();	
				// Warten nach Auswahl
				syncWebClient.waitForBackgroundJavaScript(5000);
				LogDebug.invoke(LogDebug, "[WebSync:MercedesBenz] "+getLogMethod+"getCSVExport: csv: "+csv);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
			}			
			if ( csv == null )
			{
				throw new Exception("Der Kontoauszug (CSV) konnte nicht aufgerufen werden!");
			}								
			// The raw response body is used instead of a DOM serialization, so the CSV text
			// reaches the parser unchanged.
			String csvResponse = csv.getWebResponse().getContentAsString();
			try {
				WebUtils.checkResponse(csvResponse, csv, externalLogger, externalProgressMonitor, externalDialogInterface);			
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: "+error.getMessage());
			}	
	
			// Für Debugging ... //
			LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"csvResponse: \n\n====================== BEGIN DATA ======================\n"+csvResponse+"\n======================= END DATA =======================\n");

			// Prüfen ob Inhalt laut Kontoauszugsfunktion-Inhalt passt?
			if ( ( csvResponse.contains("<html") || csvResponse.contains("<head") ) )
			{
				// Rejects the response when it contains HTML markup instead of CSV data, before
				// any row is parsed.
				throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
			}
			
			// Übergabe-Array initialisieren
			String[] dataResponse = new String[2];
			dataResponse[0] = csvResponse;
			dataResponse[1] = Double.toString(amount);
	
			// CSV in TMP Matrix Array umformatieren und vorbereiten
			String [][] matrixArrayData = null;			
			// Embedded quotes are escaped with a backslash before the text is split into rows and
			// columns on ';' with '"' as the quote character. Rows in the result may be null,
			// which the loop below checks.
			matrixArrayData = StringCharUtils.data2matrixArray(csvResponse.replace("\"", "\\\""), '"', ';', externalLogger);
			
			// Daten-Arraylisten vorbereiten		 
			ArrayList transactionDataList = new ArrayList();			         				         
			
			// Formatieren cBank-kompatibel
			int arrayRowCount = 0;			
	        // i walks over all CSV rows, while arrayRowCount counts only accepted transaction rows
	        // and indexes transactionDataList.
	        for(int i = 0; i < matrixArrayData.length ;i++)
	        {
	        	if ( matrixArrayData[i] != null && (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) ) // nur wenn Zeile nicht leer ist ...
	        	{
	        		LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"matrixArrayData: Zeile Nr. "+i+" wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
	        		
	        		// Umsatzzeile nur, wenn Spalte 0 aus drei durch Punkte getrennten Zahlen (Datum) besteht
	        		try {
	        			// A header cell such as "Datum" throws NumberFormatException and is
	        			// skipped silently. A cell with fewer than three dot-separated parts, e.g.
	        			// "12.05", throws ArrayIndexOutOfBoundsException, which is logged before
	        			// the row is skipped.
	        			String[] CheckColumn = matrixArrayData[i][0].split("\\.");
	        			float testnumber = Float.parseFloat(CheckColumn[0]);
	        			testnumber = Float.parseFloat(CheckColumn[1]);
	        			testnumber = Float.parseFloat(CheckColumn[2]);
	        			LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
	        		} catch (NumberFormatException e) {
	        			continue;
	        		} catch (ArrayIndexOutOfBoundsException e) {
	        			LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+e.toString());
	        			continue;
	        		}

			        // Each accepted row becomes 20 entries in fixed order: booking date from the
			        // first 10 characters of column 1 and value date from column 0, amount,
			        // balance 0, EUR, type from column 2, purpose, IBAN, empty BIC, counterparty
			        // name, counterparty number, bank code, empty comment, column 1 without
			        // "Reference: ", four empty references, the 1-based CSV row, and false.
			        // Purpose is column 5, or column 4 when column 5 is empty. Dates pass month-1,
			        // so month 3 becomes argument 2.
			        try {		        	
						// Daten auf Feldform cBank mappen - setze [arrayRowCount]											
						transactionDataList.add(new ArrayList());
						
						// Buchungstag aus Spalte 1
						String[] arraydatum = matrixArrayData[i][1].substring(0, 10).split("\\.");
						((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2],10), Integer.parseInt(arraydatum[1],10)-1, Integer.parseInt(arraydatum[0],10)));
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][0]  hat nun folgenden Inhalt: (Datum)               : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(0));
						
						// Valuta aus Spalte 0
						String[] arrayvaluta = matrixArrayData[i][0].substring(0, 10).split("\\.");
						((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2],10), Integer.parseInt(arrayvaluta[1],10)-1, Integer.parseInt(arrayvaluta[0],10)));
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][1]  hat nun folgenden Inhalt: (Valuta)              : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(1));
																											
						// Betrag - achte auf Vorzeichen
						double Betrag = Double.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][6]).replaceAll("[A-Za-z]+", "").replaceAll("\\.", "").replaceAll(",", ".").replaceAll("&nbsp;", "").replaceAll("\u00A0", "").replaceAll("\u20AC","").replaceAll("&euro;","").replaceAll("\\+","").replaceAll("-","").replaceAll("\\s", "").trim());
						// The minus sign is removed during parsing and restored here whenever
						// column 6 contains '-'. Example: "-1.250,00 €" parses to 1250.0 and
						// becomes -1250.0.
						if ( matrixArrayData[i][6].contains("-") ) { Betrag = Betrag * -1; } // das zuvor entfernte "-" als Vorzeichen wieder setzen
						((ArrayList)transactionDataList.get(arrayRowCount)).add(Betrag);
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][2]  hat nun folgenden Inhalt: (Betrag)              : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(2));																												
						
						// Saldo - immer 0
						((ArrayList)transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][3]  hat nun folgenden Inhalt: (Saldo)               : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(3));
						
						// Währung - immer EUR ...			
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String("EUR"));
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][4]  hat nun folgenden Inhalt: (Währung)             : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(4));
												
						// Umsatzart
			            ((ArrayList)transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][2]);				
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][5]  hat nun folgenden Inhalt: (Umsatzart)           : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(5));
					
						// Verwendungszweck
						if ( !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][5]) )
				            { ((ArrayList)transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][5]); }
			            else
			            { ((ArrayList)transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][4]); }
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(6));						
																				
						// Daten sammeln: Prüfe und setze bei: Auftraggeber/Empfaenger, IBAN, BIC, BLZ und Kontonummer
						String gegenkontoName = "";
						String gegenkontoNummer = "";
						String gegenkontoBLZ = "";
						// Column 3 holds the counterparty IBAN or account identifier and decides
						// the three counterparty fields below.
						String gegenkontoIBAN = matrixArrayData[i][3];
						String gegenkontoBIC = "";
						if ( (!StringCharUtils.isNullOrEmptyOrNothing(gegenkontoIBAN)) && StringCharUtils.isIbanCountryStructure(gegenkontoIBAN) && ( gegenkontoIBAN.startsWith("DE") ) )
						{   
							// Assumes the German IBAN layout without spaces: "DE", two check
							// digits, eight bank-code characters at index 4 to 11, and ten account
							// characters at index 12 to 21.
							gegenkontoNummer = gegenkontoIBAN.substring(12, 22);
							gegenkontoBLZ = gegenkontoIBAN.substring(4,12);
						}
						else if ( !StringCharUtils.isNullOrEmptyOrNothing(gegenkontoIBAN) )
						{   
							// A non-German or non-IBAN value is kept as the account number. The
							// IBAN field keeps the value only if it passes isIbanCountryStructure.
							gegenkontoNummer = gegenkontoIBAN;						
							if ( !StringCharUtils.isIbanCountryStructure(gegenkontoIBAN) )
							{
								gegenkontoIBAN = "";
							}
						}				
						// auf gleiches Konto prüfen
						if ( gegenkontoNummer.equals(kontonummer) ) //gleiches Konto
						    {}
						else
						    {
							// The name from column 4 is set only when the derived counterparty
							// number differs from kontonummer as passed in, not from its
							// zero-padded form. Transfers recognised as being to the account
							// itself keep an empty name.
							if  ( !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][4]) )
							{ gegenkontoName = matrixArrayData[i][4]; }	
						    }
						(((ArrayList)transactionDataList.get(arrayRowCount))).add(gegenkontoIBAN);
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][7]  hat nun folgenden Inhalt: (IBAN)                : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(7));
						(((ArrayList)transactionDataList.get(arrayRowCount))).add(gegenkontoBIC);
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][8]  hat nun folgenden Inhalt: (BIC)                 : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(8));
						(((ArrayList)transactionDataList.get(arrayRowCount))).add(gegenkontoName);
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(9));
						(((ArrayList)transactionDataList.get(arrayRowCount))).add(gegenkontoNummer);
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(10));
						(((ArrayList)transactionDataList.get(arrayRowCount))).add(gegenkontoBLZ);
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(11));							
					
						// Kommentar - immer leer
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][12] hat nun folgenden Inhalt: (Kommentar)           : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(12));
		
						// Primanotakennzeichen --> Inhalt aus Spalte 1 ohne "Reference: "
						if ( !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][1]) ) 
						{ ((ArrayList)transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][1].replaceAll("Reference: ", "")); }
						else
						{ ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String()); }
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "+((ArrayList)transactionDataList.get(arrayRowCount)).get(13));

						// Kundenreferenz - leer
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(14));

						// End2End-Referenz - leer
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(15));
																											
						// Mandatsreferenz - leer
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(16));

						// Transaktions-ID - leer
						((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(17));
				
						// Zeilennummer-Auszug (1-basiert)
						((ArrayList)transactionDataList.get(arrayRowCount)).add(i+1);
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(18));
											
						// Eintrag vorhanden?
						((ArrayList)transactionDataList.get(arrayRowCount)).add(false);
						LogTrace.invoke(LogTrace, "[WebSync:MercedesBenz] "+getLogMethod+"transactionDataList["+arrayRowCount+"][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(19));
																		        
						// Incremented only after all 20 entries are added, so it always equals the
						// index of the next row list. Any exception in between aborts the whole
						// method instead of leaving a partial row.
						arrayRowCount++;
						
					} catch (Exception error) { isSelfException = true; throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "+ExceptionUtils.getStackTrace(error)); }						
			    }
	        }   
	        
			// Sorting is not reversed, and an empty string is passed as the sort specification.
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, /* byReverse */false, /* sortArray */"", externalLogger, externalProgressMonitor);

			// ArrayList-Kopfzeile vorbereiten
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("MercedesBenz", kontonummer, /* Amount */amount, /* LastAmount */amount, /* Diff */0.0, fromDateSimple, toDateSimple);
			
			// Hinzufügen der Daten
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);
			
			// The returned list starts with the header entries, built with the page balance as
			// both current and last amount and a difference of 0.0, followed by the sorted rows.
			return sortetBankArrayListAndData;
			
		} catch (Exception error) {
			// Flagged errors already carry a user-facing message, so only that text is passed on.
			// Any other exception is wrapped with its full stack trace for diagnosis.
			if ( isSelfException )
				{ throw new Exception(error.getMessage()); }
			else
				{ throw new Exception("Exception beim Abrufen der Kontoumsätze: "+ExceptionUtils.getStackTrace(error)); }
		}
	}
	
}
