/*
 * Fetches one account's transactions from a bank web portal through an HtmlUnit session that is
 * already logged in, and converts the downloaded CSV into the row lists used by the sync import.
 * The single method checks the welcome page for the account number, opens the account overview,
 * selects the account and reads the current and available balance. It then submits a date range
 * through the page's JSF ajax script, handles possible TAN prompts and downloads the CSV export.
 * Logging and dialogs go through classes passed in as parameters and called by reflection. The
 * result is a header built by StatementWorker followed by the sorted transaction rows, each a list
 * of twenty fields.
 */
package de.lannelor.finance.websync.institute.dabbnpparibas;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.jost_net.OBanToo.SEPA.IBAN;
import de.jost_net.OBanToo.SEPA.Land.SEPALand;
import de.jost_net.OBanToo.SEPA.SEPAException;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomText;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;

/**
 * Declares no fields, so each call works only on its parameters and the passed WebClient session.
 */
public class WebPull {

	/**
	 * Expects postLoginPage to be the page shown after login on the same syncWebClient, and the
	 * two dates as strings that are typed into the portal's date fields unchanged. Logger,
	 * progress monitor and dialog classes are forwarded to the helpers. The returned raw ArrayList
	 * holds the header entries first, then one ArrayList per transaction.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ArrayList getTransData (WebClient syncWebClient, String Kontonummer, String Unterkonto, String fromDateSimple, String toDateSimple, HtmlPage postLoginPage, final Class<?> ex_Class_Logger, final Class<?> ex_Class_ProgressMonitor, final Class<?> ex_Class_DialogInterface) throws Exception {
		//Externe Klassenmethoden holen
		Method LogInfo							= ex_Class_Logger.getMethod("info", new Class[] { String.class });
		// Each logger method is looked up by name with a single String parameter and later invoked
		// with the Method object as receiver. Method.invoke ignores the receiver only for static
		// methods, so these calls work only if info, debug and trace are static on the passed
		// class.
		Method LogDebug							= ex_Class_Logger.getMethod("debug", new Class[] { String.class });
		Method LogTrace							= ex_Class_Logger.getMethod("trace", new Class[] { String.class });
		
		String getLogMethod						= "[getTransData] ";
		// Set before each rethrow from an inner catch, so the outer catch can tell an already
		// worded message from any other exception.
		boolean isSelfException					= false;
		
		try {
			//Kontonummer auf der Startseite prüfen
			LogDebug.invoke(LogDebug, "[WebSync:DAB] Check ob in der Kontoübersicht der Willkommen-Seite die Kontonummer enthalten ist ...");
			try {
				// The account number is searched as plain text anywhere in the page's XML. On a
				// miss, and on any error while rendering the page, the user gets the message with
				// the Abbruch prefix.
				String responsePageXML = postLoginPage.asXml();
				if (!responsePageXML.contains(Kontonummer)) {
					throw new Exception("Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
					}
				else LogDebug.invoke(LogDebug, "[WebSync:DAB] " + getLogMethod + "OK - Kontonummer auf der Startseite vorhanden");
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Abbruch: " + error.getMessage());
			}
			
			// JavaScript must be on from here, because the account selection and the date search
			// below run through the page's scripts.
			syncWebClient.getOptions().setJavaScriptEnabled(true);
			
			//Kontoübersichtseite
			String transactions = "https://b2b.dab-bank.de/Tradingcenter/Konto/Kontouebersicht/index.xhtml";
			LogDebug.invoke(LogDebug, "[WebSync:DAB] " + getLogMethod + "GET " + transactions);
			HtmlPage dataPage;
			try {
				// Any exception from loading the overview is reported with its full stack trace
				// under the WebDriver-Fehler prefix.
				dataPage = syncWebClient.getPage(transactions);
				LogDebug.invoke(LogDebug, "[WebSync:DAB] " + getLogMethod + "dataPage (Seite): " + dataPage);
		    } catch (Exception error) {
		    	isSelfException = true;
		    	throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		    }
			if (dataPage == null) {
				throw new Exception("Die Umsatzübersicht konnte nicht aufgerufen werden!");
		    }
			String dataPageXML = dataPage.asXml();
			//Prüfe auf Servermeldungen
			try {
				// The helper decides from the page content whether the server reported an error;
				// whatever it throws is re-raised with its message only.
				WebUtils.checkHTMLUnitResponseHasError(dataPageXML, dataPage, ex_Class_Logger, ex_Class_DialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}
			
			//Kontoauswahl setzen
			try {
				//Konto per Klick auf den Eintrag mit der Kontonummer auswählen
				String pathvalue = "//div[contains(.,'" + Kontonummer + "')]/parent::a";
				// Takes the first anchor that directly contains a div whose text includes the
				// account number; the number is placed inside a single-quoted XPath literal. If
				// nothing matches, dropDownSelect is null and the click fails inside this try,
				// which produces the selection error message.
				HtmlAnchor dropDownSelect = dataPage.getFirstByXPath( pathvalue );
				LogDebug.invoke(LogDebug, "[WebSync:DAB] " + getLogMethod + "DropDownSelect: " + dropDownSelect );

				Page kontoselect = dropDownSelect.click();
				LogDebug.invoke(LogDebug, "[WebSync:DAB] " + getLogMethod + "kontoselect: " + kontoselect );
		    } catch (Exception error) {
		    	isSelfException = true;
		    	throw new Exception("Fehler beim setzen der Kontoauswahl in der Umsatzübersicht (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
		    }

			//Aktuellen Saldo und verfügbaren Betrag auslesen
				String amountPageXML = dataPage.asXml();
				// The balances are read from dataPage, the overview page loaded above. If its
				// markup lacks the label text, the method stops here with an error.
				if (!amountPageXML.contains("Aktueller Saldo")) {
					throw new Exception("Auf der Seite konnte kein 'Aktueller Saldo' gefunden werden. Falsche oder andere Seite");
				}
				// Each value is the text node of the div with class wert that follows the label
				// div with class anz; the label text chooses which pair is read.
				DomText amountText = dataPage.getFirstByXPath("//div[@class='anz' and contains(.,'Aktueller Saldo')]/following-sibling::div[@class='wert']/text()");
				LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "AmountText: " + amountText);
				DomText realAmountText = dataPage.getFirstByXPath("//div[@class='anz' and contains(.,'Verfügbarer Betrag')]/following-sibling::div[@class='wert']/text()");
				LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "RealAmountText: " + realAmountText);
				
				// parseAndFormatAmount turns the displayed amount into a string that
				// Double.parseDouble accepts. Both values go into the result header at the end.
				double amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText.getTextContent(), ex_Class_Logger));
				double realAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(realAmountText.getTextContent(), ex_Class_Logger));
				LogDebug.invoke(LogDebug, "[WebSync:DAB] " + getLogMethod + "Amount: " + amount);
				LogDebug.invoke(LogDebug, "[WebSync:DAB] " + getLogMethod + "realAmount: " + realAmount);

			//Datumsspanne setzen
			try {
				// Selects the from-to mode of the time range, types both dates into their inputs
				// and triggers the search. The dates are set exactly as given, so they must
				// already be in the format the page's fields expect.
				HtmlForm form = dataPage.getFormByName("dab");
				//Radio-Button "von - bis Datum"
				HtmlInput radioButton = dataPage.getFirstByXPath("(//input[@name='dab:timeRange:rangeTypeRadio'])[2]");
				// The click fires the radio's page handlers; setChecked afterwards leaves the
				// from-to option selected regardless of what the click did.
				radioButton.click();
				radioButton.setChecked(true);
				
				HtmlAnchor searchSubmit = dataPage.getFirstByXPath("//a[contains(@id,'submitSearch')]");

				//Set dateFrom
				form.getInputByName("dab:timeRange:dateFrom").setValue(fromDateSimple);
				
				//Set dateTo
				form.getInputByName("dab:timeRange:dateTo").setValue(toDateSimple);
				
				//Hilfs-Button mit dem onclick-Befehl der Suche in das Formular einfügen und klicken
				DomElement fakeSubmitSearch = dataPage.createElement("button");
				// The added button's onclick sends the JSF ajax valueChange request for the date
				// field and asks the server to re-render the transactions panel and the time
				// range, so the server receives the new dates before the search is clicked.
				fakeSubmitSearch.setAttribute("onclick", "jsf.ajax.request('dab:timeRange:dateFrom',event,{render:'dab:transactionsPanel dab:timeRange:main',onevent:clb.global.lockUnlock('#' + 'dab:transactionsPanel'),'javax.faces.behavior.event':'valueChange'})");
				fakeSubmitSearch.setAttribute("name", "dab:accountOverview_buttonSearch");
				fakeSubmitSearch.setAttribute("class", "search");
				fakeSubmitSearch.setAttribute("type", "submit");
				// The button has to be part of the form's DOM before the click, so that its
				// onclick script runs in the page context.
				form.appendChild(fakeSubmitSearch);
				
				// The click returns the current page. waitForBackgroundJavaScript waits up to 5000
				// ms for the ajax call, and the extra one-second sleep adds time before the page
				// is read again.
				dataPage = fakeSubmitSearch.click();
				syncWebClient.waitForBackgroundJavaScript(5000);
				Thread.sleep(1000);
		    } catch (Exception error) {
		    	isSelfException = true;
		    	throw new Exception("Fehler beim setzen der Abrufzeitraum-Werte oder des Suchen-Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
		    }
			
			//Suchen-Button klicken
			try {
				// The search anchor is looked up on the page returned by the ajax step. If it is
				// missing, the null click is reported under WebDriver-Fehler with its stack trace.
				HtmlAnchor searchSubmit = dataPage.getFirstByXPath("//a[contains(@id,'submitSearch')]");
				dataPage = searchSubmit.click();
				syncWebClient.waitForBackgroundJavaScript(5000);
				Thread.sleep(1000);
				LogDebug.invoke(LogDebug, "[WebSync:DAB] " + getLogMethod + "DataPage (Suche): " + dataPage);
		    } catch (Exception error) {
		    	isSelfException = true;
		    	throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		    }
			if (dataPage == null) {
				throw new Exception("Die Suche-Folgeseite konnte nicht aufgerufen werden!");
		    }
			
			//Prüfe auf Servermeldungen nach dem Setzen der Datumsspanne und Suche-Button
			dataPageXML = dataPage.asXml();
			try {
				// Checked again because the search response can carry its own server message.
				WebUtils.checkHTMLUnitResponseHasError(dataPageXML, dataPage, ex_Class_Logger, ex_Class_DialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}
			
			//TAN-Abfragen behandeln (TAN-Eingabe, mTAN, QR-TAN)
			try {
				// The three TAN helpers run in this order. Each gets the page returned by the
				// previous one and returns the page to continue with, and their messages are
				// re-raised unchanged.
				dataPage = WebUtils.checkTANRequest(syncWebClient, dataPage, ex_Class_Logger, ex_Class_DialogInterface);
				dataPage = WebUtils.checkForMTAN(syncWebClient, dataPage, ex_Class_Logger, ex_Class_DialogInterface);
				dataPage = WebUtils.checkForQRTAN(syncWebClient, dataPage, ex_Class_Logger, ex_Class_DialogInterface);
			} catch (Exception TANError) {
				isSelfException = true;
				throw new Exception(TANError.getMessage());
			}
			
			//CSV laden
			Page csv;
			LogDebug.invoke(LogDebug, "[WebSync:DAB] " + getLogMethod + "CSV laden: Click //a[@name='dab:accountOverview_buttonCsvExport'");
			try {
				// The export anchor is found by its name attribute on the search result page. The
				// click returns whatever the server answers, which may be a download or an HTML
				// page.
				HtmlAnchor csvDownload = dataPage.getFirstByXPath("//a[@name='dab:accountOverview_buttonCsvExport']");
				csv = csvDownload.click();
		    } catch (Exception error) {
		    	isSelfException = true;
		    	throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		    }
			if (csv == null) {
				throw new Exception("Der Kontoauszug (CSV) konnte nicht aufgerufen werden!");
		    }
			LogDebug.invoke(LogDebug, "[WebSync:DAB] " + getLogMethod + "csv: " + csv);

			// The response body is read as a string whatever the page type is, then checked for a
			// server error message.
			String csvResponse = csv.getWebResponse().getContentAsString();
			try {
				WebUtils.checkHTMLUnitResponseHasError(csvResponse, csv, ex_Class_Logger, ex_Class_DialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}
			
			//Prüfe ob statt des CSV-Inhalts eine HTML-Seite geliefert wurde
			{
				syncWebClient.getOptions().setJavaScriptEnabled(true);
				LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "csvResponse: \n\n====================== BEGIN DATA ======================\n" + csvResponse + "\n======================= END DATA =======================\n");
				boolean noValidData	= false;
				// A body containing an html or head tag means a web page arrived instead of CSV,
				// and the run is aborted.
				if (csvResponse.contains("<html") || csvResponse.contains("<head")) noValidData = true;
				if (noValidData) {
					throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
				}
			}

			String[] dataResponse	= new String[2];
			dataResponse[0] = csvResponse;
			dataResponse[1] = Double.toString(amount);

			//RAW-Kontoauszug CSV in ein Multidimensionales-Array übersetzen
			String[][] matrixArrayData = null;
			// Every double quote in the body gets a backslash in front of it. The text is then
			// split into rows and cells, with the double quote as quote character and the
			// semicolon as separator.
			matrixArrayData = StringCharUtils.data2matrixArray(csvResponse.replace("\"","\\\""), '"', ';', ex_Class_Logger);

			//MatrixArray aufbereiten und übersetzen zur Array-Liste für den Umsatz-Synchronzierungs-Import
			ArrayList transactionDataList = new ArrayList();
			
			int arrayRowCount = 0;
			// Rows are kept or skipped by their first cell. arrayRowCount counts only accepted
			// rows and so indexes transactionDataList, while i stays the row index in the CSV.
			for (int i = 0; i < matrixArrayData.length; i++) {
				if (matrixArrayData[i] == null) continue; //bei null weitermachen
				// Null rows and rows whose first cell is null or empty are skipped without a log
				// entry.
				if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) {
					LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "matrixArrayData: Zeile Nr. "  + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
					//Umsatzzeile: Feld 1 muss ein Datum mit drei durch Punkte getrennten Zahlen enthalten
					try {
						String[] checkColumn = matrixArrayData[i][0].split("\\.");
						// A transaction row's first cell must split at the dots into at least
						// three parts, the first three parseable as numbers, as in day.month.year.
						// Text such as a header fails the first parse and is skipped silently. A
						// cell like 12.5 has only two parts, so it reaches the index catch, which
						// logs it and skips the row.
						float testnumber = Float.parseFloat(checkColumn[0]);
							testnumber = Float.parseFloat(checkColumn[1]);
							testnumber = Float.parseFloat(checkColumn[2]);
						LogTrace.invoke(LogTrace, "[WebSync:DAB] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
					} catch (NumberFormatException  e) {
						//das Feld hat keine Zahl am Anfang
						continue;
				    } catch (ArrayIndexOutOfBoundsException  e) {
					    //Arrayindex nicht vorhanden
				    	LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + e.toString());
						continue;
					}

					// Each accepted row becomes a list of twenty values in fixed order: booking
					// date, value date, amount, balance, currency, type, purpose, IBAN, BIC,
					// counterpart name, account number, bank code, comment, primanota, customer
					// reference, end-to-end reference, mandate reference, transaction id, CSV line
					// number and a found marker. Fields are stored by position only, so the order
					// of the add calls below defines the layout.
					try {
						//ArrayList fuer die Zeile nun vorbereiten
						transactionDataList.add(new ArrayList());

						//{date
						String[] arraydatum = matrixArrayData[i][0].substring(0, 10).split("\\.");
						((ArrayList) transactionDataList.get(arrayRowCount)).add( SysUtils.getDate( Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10)-1, Integer.parseInt(arraydatum[0], 10) ) );
						// The booking date above comes from the first ten characters of column 0,
						// split as day, month and year. The month is passed to getDate minus one,
						// so a month of 04 goes in as 3. A first cell shorter than ten characters
						// throws and aborts the whole fetch through the catch below.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
						//}
		
						//{valuta
						String[] arrayvaluta = matrixArrayData[i][1].substring(0, 10).split("\\.");
						((ArrayList) transactionDataList.get(arrayRowCount)).add( SysUtils.getDate( Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10)-1, Integer.parseInt(arrayvaluta[0], 10) ) );
						// The value date above comes from column 1 in the same way, with the same
						// ten-character minimum.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
						//}
							
						//{amount
						double Betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][8], ex_Class_Logger));
						((ArrayList) transactionDataList.get(arrayRowCount)).add(Betrag);
						// The amount above comes from column 8 and is parsed like the page
						// balances.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
						//}
						
						//{saldo
						((ArrayList) transactionDataList.get(arrayRowCount)).add( Double.parseDouble("0") );
						// The per-row balance is always zero; only the header carries a balance.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
						//}
						
						//{currency				//String
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR") );
						// Currency is fixed to EUR for every row.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
						//}
						
						//{transferby			//String //Umsatzart
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][3]);
						// The transaction type is copied from column 3 unchanged.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
						//}
						
						//{description			//String //Verwendungszweck
						// if not null or empty aus Feld 8 in die Description
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][7])) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][7].replaceAll("\\<.*?\\>", ""))); //Remove all HTML-tags from a String
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						}
						// In the purpose from column 7, every text between angle brackets is
						// removed, matching each tag non-greedily, before shrinkString runs. A
						// null or empty column gives an empty string.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
						//}
						
						//{IBAN Gegenkonto			//String
						//matrixArrayData[i][5] = IBAN Empfänger / Zahlungspflichtiger
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][5])) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][5]);
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						}
						// The IBAN from column 5, and below the BIC from column 6 and the name
						// from column 4, are copied as they are, with an empty string for a null
						// or empty cell.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
						//}
						
						//{BIC										//String
						//BIC Gegenkonto --> matrixArrayData[i][6] = BIC Empfänger / Zahlungspflichtiger
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][6])) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][6]);
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						}
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
						//}
						
						//{Empfängername / Zahlungspflichtiger		//String
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][4])) { //Feld 5
							((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][4]);
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						}
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
						//}
						
						//{Kontonummer (Gegenkontonummer)			//String
						//matrixArrayData[i][5] (IBAN Format) wird hier in Kontonummer und BLZ umgerechnet
						String ibanFieldToCheck = matrixArrayData[i][5].replaceAll("\\s+","").trim(); //Whitespace entfernen
						// The IBAN cell with all whitespace removed is split into account number
						// and bank code. Both stay empty when the cell is blank.
						String Gegenkontonummer	= new String("");
						String GegenkontoBLZ	= new String("");
						if (!StringCharUtils.isNullOrEmptyOrNothing(ibanFieldToCheck)) {
							IBAN iban	= null;
					        try {
					        	// The OBanToo IBAN constructor validates the number. If it rejects
					        	// it, the stripped text is kept as the account number and the bank
					        	// code stays empty.
					        	iban	= new IBAN(ibanFieldToCheck);
					        } catch (SEPAException error) {
					        	LogInfo.invoke(LogInfo, "[WebSync:DAB] " + getLogMethod + "new IBAN error (set iban as useraccount-nr): "+ error.getMessage() );
					        	//Bei ungültiger IBAN die Nummer unverändert als Kontonummer verwenden
					        	Gegenkontonummer = ibanFieldToCheck;
					        }
					        if (iban != null) { //Validation OK
						        //prüfe ob die BLZ-Länge für das Land bekannt ist (bei ausländischen Konten z.B. nicht), sonst werden Kontonummer / Bankleitzahl nicht berechnet
						        SEPALand land = iban.getLand();
						        // With no known bank identifier length for the IBAN's country, the
						        // number cannot be cut into bank code and account, so the whole
						        // IBAN becomes the account number and the bank code stays empty.
						        if (land.getBankIdentifierLength() == null) {
						        	
						        	LogInfo.invoke(LogInfo, "[WebSync:DAB] length of bank identifier unknown for this country, set iban as useraccount-nr");
						        	//IBAN unverändert als Kontonummer verwenden
						        	Gegenkontonummer = ibanFieldToCheck;
						        } else {
									//Kontonummer und BLZ aus der IBAN ermitteln
									Gegenkontonummer	= iban.getKonto();
									// The account number above and the bank code below are the
									// parts the library cuts out of the validated IBAN.
									LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "Kontonummer aus IBAN: " + Gegenkontonummer);
						 
									GegenkontoBLZ	= iban.getBLZ();
									LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "BLZ aus IBAN: " + GegenkontoBLZ);
						        }
					        }
						}
						
						((ArrayList) transactionDataList.get(arrayRowCount)).add(Gegenkontonummer);
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
						//}
						
						//{Gegenkonto-BLZ							//String
						((ArrayList) transactionDataList.get(arrayRowCount)).add(GegenkontoBLZ);
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
						//}
						
						//{Kommentar								//String
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						// Comment, primanota, customer reference, end-to-end reference, mandate
						// reference and transaction id are not read from the CSV. They are filled
						// with empty strings to keep all twenty positions.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
						//}
						
						//{Primanotakennzeichen					//String
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
						//}
					
						//{Kundenreferenz							//String
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
						//}
						
						//{EndToEnd-Referenz						//String
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
						//}
						
						//{Mandatsreferenz							//String
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
						//}
						
						//{Transaktions-ID							//String
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
						//}
	
						//{Zeilennummer im Auszug					//int
						((ArrayList) transactionDataList.get(arrayRowCount)).add(i+1); //Array-Index hier +1, damit der angezeigte Inhalt mit der Zeilennummer in der Auszugsliste übereinstimmt
						// The line number is i + 1, so the first CSV row reports as 1. It counts
						// every CSV row, skipped ones included.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
						//}
						
						//{boolean									//vorhanden?-Marker
						((ArrayList) transactionDataList.get(arrayRowCount)).add(false);
						// The marker starts as false for every row, and nothing in this method
						// changes it.
						LogTrace.invoke(LogTrace, "[WebSync:DAB] " + getLogMethod + "transactionDataList["+arrayRowCount+"][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));
						//}
						
						//Wenn alles in der ArrayList mit arrayRowCount gespeichert ist, kann nun der Zeilen-Zähler erhöht werden
						arrayRowCount++;
						
					} catch (Exception error) {
						// Any failure while building a row aborts the whole fetch, and the rows
						// built so far are discarded with the list.
						isSelfException = true;
						throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
					}
				}
			}
		
			//Auszugs-ArrayList sortieren
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, true, "", ex_Class_Logger, ex_Class_ProgressMonitor);
			
			//BankArrayList für den Transfer aufbauen
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("DAB", Kontonummer, amount, realAmount, 0, fromDateSimple, toDateSimple);
			// The rows are sorted by StatementWorker first and appended after the header entries.
			// Those are built from a fixed institute string, the account number, both page
			// balances, a zero and the requested dates.
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);
			
			return sortetBankArrayListAndData;
		} catch (Exception e) {
			// Messages already worded by an inner catch are passed on without a stack trace.
			// Anything else, including the unflagged throws such as the null-page checks, gets the
			// general prefix and its full stack trace.
			if (isSelfException) throw new Exception(e.getMessage());
			throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(e));
		}
	}
}
