/*
 * Turns a bank web page reached after login into a sorted list of account transactions for a
 * Tagesgeld or Festgeld sub-account. It reads the session token from the page, opens that
 * sub-account's overview, takes the balance, fills the date range into the search form and submits
 * it. The result table is walked twice: first to count rows and pages, then to read every row into
 * a semicolon-separated statement text. That text is split back into a matrix, each dated row
 * becomes a 20-element list, and the sorted rows are returned after a header block. Logging and
 * progress go through methods found by reflection on caller-supplied classes.
 */
package de.lannelor.finance.websync.institute.barclays;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlButton;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSpan;
import org.htmlunit.html.HtmlTable;
import org.htmlunit.html.HtmlTableRow;

/**
 * Holds only the static getTransData; all intermediate state lives in local variables of that one
 * call.
 */
public class WebPull_Tg {

	/**
	 * Expects postLoginPage to be the page shown after login and fromDateSimple/toDateSimple as
	 * dot-separated day.month.year strings; returns the header list from
	 * StatementWorker.createBankArrayListHeader followed by one list per transaction. The logger
	 * and monitor methods are invoked with the Method object itself as receiver, which Java
	 * ignores only for static methods, so these classes must offer them as static methods.
	 */
	public static ArrayList getTransData(
		WebClient syncWebClient,
		String unterkontoArt,
		String fromDateSimple,
		String toDateSimple,
		HtmlPage postLoginPage,
		Class<?> externalLogger,
		Class<?> externalProgressMonitor,
		Class<?> externalDialogInterface)
		throws Exception {

		// Prefix put in front of every log line so entries can be traced back to this method.
		String getLogMethod = "[getTransData] ";
		// Set before each deliberate rethrow so the outermost catch passes the message on
		// unchanged instead of wrapping it again with a full stack trace.
		boolean isSelfException = false;

		// Die Methoden müssen vorhanden sein, auch wenn sie hier nicht alle aufgerufen werden
		externalLogger.getMethod("info", String.class);
		externalLogger.getMethod("warn", String.class);
		externalLogger.getMethod("error", String.class);
		// Only debug and trace are kept and invoked; the other level lookups serve as presence
		// checks.
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);

		// Like the logger lookups, "log" is only checked for presence, while setPercentComplete is
		// used later while rows are read.
		externalProgressMonitor.getMethod("log", String.class);
		// Drives the progress bar between 30 and 59 percent while transaction rows are read.
		Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);

		try {
			// Auslesen des aktuellen Token
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Auslesen des aktuellen Token der Sitzung ...");
			String token;
			String kontoart;
			try {
				// Without the token marker no later URL can be built, so the call stops here with
				// a readable message.
				if(postLoginPage.asXml().contains("_toktok_=") != true) {
					throw new Exception("Die aktuelle Seite enth\u00e4lt keinen Token der aktuellen Sitzung. Bitte nochmals versuchen oder den Entwickler im Forum informieren");
				}
				else {
					String postLoginResponse = postLoginPage.asXml();
					// The token starts right after the marker and runs to the next double quote;
					// for XML holding ...?_toktok_=abc" the token is abc. If no quote follows,
					// indexOf returns -1, substring throws, and the catch below turns it into an
					// "Abbruch" message.
					int tokenStart = (postLoginResponse.indexOf("_toktok_=") + "_toktok_=".length());
					int tokenEnde = postLoginResponse.indexOf('"', tokenStart);
					token = postLoginResponse.substring(tokenStart, tokenEnde);
					LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + (getLogMethod + "aktueller Token der Sitzung wurde ausgelesen (L\u00e4nge: " + token.length() + ")"));

					// The value is lowercased and "konto" dropped, so "Tagesgeld" and "Tagesgeldkonto" (as the
					// options offer it) are accepted. The lowercased value is
					// also what goes into the header below and into the URL path. A null value
					// throws inside the try and surfaces as "Abbruch: null".
					unterkontoArt = unterkontoArt.toLowerCase().replace("konto", "");
					if(unterkontoArt.equals("tagesgeld") ||
						unterkontoArt.equals("festgeld")
						) {
						kontoart = unterkontoArt;
						LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + (getLogMethod + "Die abzurufende Kontoart ist: " + kontoart));
					}
					else {
						throw new Exception("Ihre Einstellungen im Feld Unterkonto sind nicht korrekt. Stellen Sie bitte 'Tagesgeld' oder 'Festgeld' ein");
					}
				}
			} catch (Exception error) {
				// Every problem in token or sub-account handling leaves as one "Abbruch: " message
				// without a stack trace.
				isSelfException=true;
				throw new Exception("Abbruch: " + error.getMessage());
			}

			// Abrufen der Transaktionsdaten-Seite
			String getDataPageURL = "https://service.barclays.de/<kontoart>/index?_toktok_=".replace("<kontoart>", kontoart) + token;
			// The token is replaced by *** so it never appears in the log.
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + (getLogMethod + "GET " + getDataPageURL.replace("_toktok_=" + token, "_toktok_=***")));
			HtmlPage dataPage;
			try {
				// getPage is generic in HtmlUnit, so a response that is not HTML fails with a
				// ClassCastException here and is reported as a WebDriver error.
				dataPage = syncWebClient.getPage(getDataPageURL);
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + (getLogMethod + "dataPage (Seite): " + dataPage));
			} catch (Exception error) {
				isSelfException=true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// A null page is not caught above, so it is checked separately.
			if(dataPage==null) {
				throw new Exception("Die Umsatz\u00fcbersicht konnte nicht aufgerufen werden!");}
			String dataPageXML = dataPage.asXml();
			try {
				// WebUtils_Tg.checkResponse inspects the page; any exception it throws is reported
				// with the server-message prefix.
				WebUtils_Tg.checkResponse(dataPageXML, dataPage, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException=true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// Guthaben (Kontostand) ermitteln
			if(dataPageXML.contains("class=\"betrag\"") != true) {
				throw new Exception("Auf der Seite konnte kein 'Guthaben' gefunden werden. Falsche oder andere Seite");
			}
			// Only the first span with class betrag is read; its text is taken as the account
			// balance.
			String amountText = ((HtmlSpan) dataPage.getFirstByXPath("//span[@class='betrag']")).asNormalizedText();
			LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod + "amountText: " + amountText));
			// parseAndFormatAmount returns a text that Double.parseDouble must accept; a text it
			// cannot parse ends in the generic outer exception.
			double amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + (getLogMethod + "Amount: " + amount));

			// Suche-Button / Form bestimmen und mit den Zeiträumen versehen
			HtmlButton searchSubmit;
			// For kontoart "festgeld" this gives "/festgeld/umsatz/", which must match the form's
			// action attribute exactly.
			String formaction = "/"+ kontoart +"/umsatz/";
			try {
				// If no form matches, form is null and the next field access throws, which lands
				// in the catch of this block.
				HtmlForm form = (HtmlForm) dataPage.getFirstByXPath("//form[@action='"+ formaction +"']");
				// A date like d.m.y splits into three parts that are joined again below; with
				// fewer than three parts indexing throws, and anything after a third dot is
				// dropped.
				String [] fromDateArray = fromDateSimple.split("\\.");
				String [] toDateArray = toDateSimple.split("\\.");
				form.getInputByName("uf[start_date]").setValue(fromDateArray[0] + "." + fromDateArray[1] + "." + fromDateArray[2]);
				form.getInputByName("uf[end_date]").setValue(toDateArray[0] + "." + toDateArray[1] + "." + toDateArray[2]);
				// The search button is looked up by its exact class value; if absent, searchSubmit
				// stays null and the click below fails as a WebDriver error.
				searchSubmit = dataPage.getFirstByXPath("//button[@class='btn btn-finder']");
			} catch (Exception error) {isSelfException=true;throw new Exception("Fehler beim setzen der Abrufzeitraum-Werte oder des Suchen-Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke f\u00fcr Ihre Mithilfe.)\nLog-Eintrag: " +  ExceptionUtils.getStackTrace(error));}

			// DataPage neu mit den gesuchte Zeiträumen aufrufen
			try {
				// The click returns the result page for the chosen period, which replaces dataPage
				// for everything that follows.
				dataPage = searchSubmit.click();
				// Waits up to 10000 ms for scripts so the result table is complete before it is
				// read.
				syncWebClient.waitForBackgroundJavaScript(10000);
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + (getLogMethod + "DataPage (Suche): " + dataPage));
			} catch (Exception error) {
				isSelfException=true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			if(dataPage==null) {
				throw new Exception("Die Suche-Folgeseite konnte nicht aufgerufen werden!");
			}
			// The result page is checked for server messages in the same way as the overview page.
			dataPageXML = dataPage.asXml();
			try {
				WebUtils_Tg.checkResponse(dataPageXML, dataPage, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException=true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}
			String transData;
			// Sum of unbooked amounts, filled while rows are read and used in the statement text
			// and the returned header.
			double notSaldo = 0d;

			// Prüfen ob im gewählten Zeitraum keine Umsätze vorhanden sind
			if(dataPageXML.contains("keine Ums\u00e4tze im gew\u00e4hlten Zeitraum")) {
				transData = "Automatisch generierter Kontoauszug f\u00fcr ein Konto der Barclays Bank Ireland PLC Hamburg\n\n" + "\n" +
					"Datum des Auszugs:;" + new Date() + "\n" +
					"Zeitraum:;" + fromDateSimple + " bis " + toDateSimple + "\n" +
					"Anzahl der Transaktionen:;0\n" +
					"Kontostand:;" + amount + "\n" +
					"davon nicht abgerechnet:;0" + "\n\n" +
					"Gebucht am;Wertstellung am;Verwendungszweck;Betrag (EUR)\n" +
					"Im gew\u00e4hltem Abrufzeitraum sind keine Transaktionen vorhanden";
			}
			else {
				// ermittle erstmal die Anzahl der Transaktionen
				int rowCount = 0;
				// Filled only in the second pass, from the actual row counts of each page read.
				int transCount = 0;
				int loopCount = 0;
				boolean moreRadio = false;
				// Counting runs on a deep copy so that clicking through pages does not change
				// dataPage, from which the read pass starts again.
				HtmlPage countDataPage = dataPage.cloneNode(true);
				HtmlAnchor nextPage = null;
				int pageCount = 1;
				// Hash of the previous page's rows; -1 marks that no page has been counted yet.
				int CheckUmsatzZeilenHash = -1;

				// Counting pass: adds each page's rows to rowCount and sets pageCount to the
				// number of distinct pages found.
				do {
					LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + (getLogMethod + "############### ES WIRD DIE '" + pageCount + "' SEITE GEZ\u00c4HLT ###############"));

					loopCount++;

					nextPage = null;
					// Makes this copy the window's current page so clicks on its anchors are
					// resolved from it.
					countDataPage.getEnclosingWindow().setEnclosedPage(countDataPage);

					// The hash of the row list tells whether the next page shows new rows or
					// repeats the last ones.
					int UmsatzZeilenHash = ((HtmlTable) countDataPage.getFirstByXPath("//table[@id='umsaetze']")).getRows().hashCode();
					LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + (getLogMethod + "UmsatzZeilen-Liste und dessen Hash-Code von dieser Seite (UmsatzZeilenHash): " + UmsatzZeilenHash));

					// Kopf- und Fußzeile der Tabelle nicht mitzählen
					int ZeilenCount = ((HtmlTable) countDataPage.getFirstByXPath("//table[@id='umsaetze']")).getRowCount()-2;
					rowCount += ZeilenCount;

					if(CheckUmsatzZeilenHash != UmsatzZeilenHash) {
						LogDebug.invoke(LogDebug,"[WebSync:Barclays] UmsatzZeilen und CheckUmsatzZeilen sind hier KOMMISCHERWEISE GLEICH ...");
					}
					else {
						LogDebug.invoke(LogDebug,"[WebSync:Barclays] UmsatzZeilen und CheckUmsatzZeilen sind nun RICHTIG UNTERSCHIEDLICH ...");
					}

					// Only a page with at least ten transactions can have a successor; a shorter
					// page ends the counting.
					if (ZeilenCount >= 10) {
						moreRadio = false;
						LogTrace.invoke(LogTrace,"[WebSync:Barclays] Es sind zehn Umsatz-Zeilen auf dieser Seite vorhanden; Check ob es danach noch weiter geht ...");
						// The next-page link is the anchor directly inside a div whose text
						// contains "Weiter".
						nextPage = (HtmlAnchor) countDataPage.getFirstByXPath("//div[contains(.,'Weiter')]/child::a");
						LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + (getLogMethod + "getTransData; nextPage: " + nextPage));
						if (nextPage != null) {
							LogTrace.invoke(LogTrace,"[WebSync:Barclays] Es ist ein 'Seite vor'-Button vorhanden; Check ob dieser einen Verweis als Attribut hat");
							String nextButtonValue = nextPage.getHrefAttribute();
							// The link is followed only if it has a non-empty href and this page's
							// rows differ from the previous page's; a repeated page stops the
							// loop.
							if ((StringCharUtils.isNullOrEmptyOrNothing(nextButtonValue) == false) && (CheckUmsatzZeilenHash != UmsatzZeilenHash) ) {
								LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + (getLogMethod + "getTransData; nextButtonValue: " + nextButtonValue));
								LogDebug.invoke(LogDebug,"[WebSync:Barclays] aktueller 'Weiter'-Button hat einen Verweis als Attribute und neue UmsatzZeilen sind auf der Seite vorhanden; demnach pr\u00fcfen ob noch mehr Transaktionen vorhanden ...");
								moreRadio = true;
								// Stores this page's hash so the next round can compare against
								// it.
								CheckUmsatzZeilenHash  = UmsatzZeilenHash;
								if(CheckUmsatzZeilenHash == UmsatzZeilenHash) {
									LogDebug.invoke(LogDebug,"[WebSync:Barclays] UmsatzZeilen und CheckUmsatzZeilen sind nach Angleich RICHTIG GLEICH ...");
								}
								else {
									LogDebug.invoke(LogDebug,"[WebSync:Barclays] UmsatzZeilen und CheckUmsatzZeilen sind nach Angleich KOMISCHERWEISE UNTERSCHIEDLICH ...");
								}
							}
							else {
								moreRadio = false;}
						}
						else {
							LogDebug.invoke(LogDebug,"[WebSync:Barclays] Weiter-Button hat keinen HREF also keine weitere Seite vorhanden");
						}
					}
					else {
						moreRadio = false;
					}

					// Cleared so only a successfully clicked next page is carried into the next
					// round.
					countDataPage = null;
					if (moreRadio == true) {
						// moreRadio is true only when nextPage was found and checked above, so
						// nextPage is not null here.
						countDataPage = nextPage.click();
						LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + (getLogMethod + "getTransData; Next countDataPage: " + countDataPage));
						countDataPage.getEnclosingWindow().setEnclosedPage(countDataPage);

						// pageCount rises only if the new page's rows differ from the stored hash.
						// Example with 10, 10 and 4 rows: rounds one and two each add a page,
						// round three has fewer than ten rows and stops, giving rowCount 24 and
						// pageCount 3.
						int PreCheckUmsatzZeilenHash = ((HtmlTable) countDataPage.getFirstByXPath("//table[@id='umsaetze']")).getRows().hashCode();
						if(CheckUmsatzZeilenHash == PreCheckUmsatzZeilenHash) {
							LogDebug.invoke(LogDebug,"[WebSync:Barclays] UmsatzZeilen auf der n\u00e4chsten Seite sind GLEICH also keine Transaktionen mehr vorhanden...");
						}
						else {
							LogDebug.invoke(LogDebug,"[WebSync:Barclays] UmsatzZeilen auf der n\u00e4chsten Seite sind UNTERSCHIEDLICH also weitere Transaktionen...");
							pageCount++;
						}
						LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + (getLogMethod + "Es gibt somit nun soviele Seiten: " + pageCount));
					}
				}
				while (loopCount != 200 && moreRadio == true);
				// rowCount is used below as the divisor for the progress percentage.
				LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + (getLogMethod + "getTransData; Anzahl aller Umsatz-Zeilen: " + rowCount + "  (Sollte Anzahl Transaktionen entsprechen)"));

				// Kopf schreiben
				transData = "Automatisch generierter Kontoauszug f\u00fcr ein Konto der Barclays Bank Ireland PLC Hamburg\n\n" + "\n" +
					"Datum des Auszugs:;" + new Date() + "\n" +
					"Zeitraum:;" + fromDateSimple + " bis " + toDateSimple + "\n" +
					"Anzahl der Transaktionen:;<insertTransCount>\n" +
					"Kontostand:;" + amount + "\n" +
					"davon nicht abgerechnet:;<insertNotSaldo>" + "\n\n" +
					"Gebucht am;Wertstellung am;Verwendungszweck;Betrag (EUR)\n";
				// The header just built holds the placeholders <insertTransCount> and
				// <insertNotSaldo>, which are replaced only after every page has been read.
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + (getLogMethod+"Transaktionsdaten aus der Homepage exportieren ..."));

				// Transaktionsdaten zusammensuchen. DataPage-Zeile entspricht der eines Kontoauszugs
				try {
					// Reused as the round counter for the read pass, which has its own limit of
					// 200.
					loopCount = 0;
					int rowCountLoop = 0;
					int runCount = 0;
					// Reading starts again from a fresh copy of the first result page, independent
					// of the copy used for counting.
					HtmlPage getDataPage = dataPage.cloneNode(true);
					// As in the counting pass, later clicks on this copy's anchors only work while
					// it is the window's current page.
					getDataPage.getEnclosingWindow().setEnclosedPage(getDataPage); // wichtig!

					do {
						// höchstens 200 Durchläufe
						if(loopCount == 200)
						 {break;}
						loopCount++;

						String dataXML = getDataPage.asXml();
						runCount++;
						HtmlTable umsatzTabelle = (HtmlTable) getDataPage.getFirstByXPath("//table[@id='umsaetze']");
						List<HtmlTableRow> umsatzZeilen = ((HtmlTable) getDataPage.getFirstByXPath("//table[@id='umsaetze']")).getRows();
						int dataCount = umsatzZeilen.size();
						LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"alle '" +(dataCount-2)+ "' UmsatzZeilen dieser Seite:\n" + umsatzTabelle.asNormalizedText()));
						// transCount counts table rows without header and footer, the same measure
						// as rowCount, but taken while reading.
						transCount = transCount + dataCount -2;
						// Index 0 is the header row and dataCount-1 the footer row, so only
						// transaction rows are read.
						for (int i=1; i<dataCount -1; i++) {
							// Maps read rows onto 30 to 59 percent; with rowCount 24 the 12th row
							// gives 30 + 29/24*12 = 44.5, cast to 44, and the last row gives 59.
							double monitorPercent = 30d + 29d/rowCount*(rowCountLoop+1);
							MonitorSetPercent.invoke(MonitorSetPercent, (int) monitorPercent);
							rowCountLoop++;
							// Buchungsdatum
							String buchungsDataText = umsatzZeilen.get(i).getCell(0).asNormalizedText();
							// Non-breaking spaces, both as entity text and as the character, and
							// all other whitespace are removed, so only the date digits and dots
							// remain.
							String buchungsData = StringCharUtils.shrinkString(buchungsDataText).replaceAll("&nbsp;", "").replaceAll("\u00A0", "").replaceAll("\\s+", "");
							LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"BuchungsData: " + buchungsData));

							// Valuta
							String valutaDataText = umsatzZeilen.get(i).getCell(1).asNormalizedText();
							String valutaData = StringCharUtils.shrinkString(valutaDataText).replaceAll("&nbsp;", "").replaceAll("\u00A0", "").replaceAll("\\s+", "");

							// Alle redundanten Leerzeichen innerhalb der Umsatzbeschreibung entfernen
							// Verwendungszweck
							String purpDataText = umsatzZeilen.get(i).getCell(2).asNormalizedText().replaceAll("\\u00dcberweisung", "");
							String purpData = StringCharUtils.shrinkString(purpDataText);

							// Betrag auslesen
							String saldoDataText = umsatzZeilen.get(i).getCell(3).asNormalizedText();
							// The amount keeps its own sign and separators; only spaces are
							// removed here.
							String saldoData = StringCharUtils.shrinkString(saldoDataText).replaceAll("&nbsp;", "").replaceAll("\u00A0", "").replaceAll("\\s+", "");

							// Staus der Transaktion ermitteln
							String stateData;
							// A row without a booking date counts as unbooked; its amount is added
							// to notSaldo with the sign reversed, and every row is appended as
							// five fields: booking date, value date, purpose, amount and state.
							if(StringCharUtils.isNullOrEmptyOrNothing(buchungsData)==true) {
								stateData = "ungebucht";
								// German format is turned into a number: "-1.234,56 €" loses the
								// thousands dot, the comma becomes a point, euro sign, plus and
								// spaces go, leaving -1234.56, which adds 1234.56 to notSaldo.
								notSaldo = notSaldo + Double.parseDouble(StringCharUtils.shrinkString(saldoData).replaceAll("\\.", "").replaceAll(",", ".").replaceAll("&nbsp;", "").replaceAll("\u00a0", "").replaceAll("\u20ac", "").replaceAll("&euro;", "").replaceAll("\\+", "").replaceAll("\\s", "").trim()) * -1d;
							}
							else {stateData = "abgerechnet";}
							// Transaktionsdaten in den Kontoauszug-String zusammenbringen
							transData = (transData + buchungsData + ";" + valutaData + ";" + purpData + ";" + saldoData + ";" + stateData + "\n");
						}
						// Pages after the first are reached through the anchor whose text is the
						// next page number, such as "2" after the first round; if it is missing,
						// getAnchorByText throws and the catch below reports it.
						if(pageCount > runCount) {
							getDataPage.getEnclosingWindow().setEnclosedPage(getDataPage);
							nextPage = getDataPage.getAnchorByText(String.valueOf(runCount+1));
							LogDebug.invoke(LogDebug,"[WebSync:Barclays] " + (getLogMethod + "getTransData; nextPage: " + nextPage));
							getDataPage = nextPage.click();
						}
					}
					while (runCount < pageCount);

					// Kontoauszug Transaktionsanzahl und Saldo ergänzen
					transData = transData.replace("<insertNotSaldo>", String.valueOf(notSaldo));
					transData = transData.replace("<insertTransCount>", String.valueOf(transCount));
				} catch (Exception error) {
					isSelfException=true;throw new Exception("Die Transaktionsdaten konnten nicht ohne Fehler ausgelesen werden (siehe Log)\nLog-Eintrag: "+  ExceptionUtils.getStackTrace(error));
				}
			}
			if(transData==null) {
				throw new Exception("Der Kontoauszug konnte nicht erstellt werden! (TransData=NULL)");}
			// The whole statement is traced, then checked for HTML tags, which would mean page
			// markup was read instead of table rows.
			LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"csvResponse: "+
				"\n\n"+
				"====================== BEGIN DATA ======================"+
				"\n" + transData + "\n" +
				"======================= END DATA ======================="+
				"\n"));

			// Antwort darauf überprüfen ob der Download des Kontoauszugs im richtigen Format erfolgt ist
			if(transData.contains("<html") || transData.contains("<head")) {
				// Es ist kein XML/CSV-Kontoauszug
				throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder \u00fcberpr\u00fcfen Sie dies mit einem manuellen Download auf der Bank-Homepage");
			}

			// Array für Kontoauszug vorbereiten
			String[] dataResponse = new String[2];
			dataResponse[0] = transData;
			dataResponse[1] = Double.toString(amount);
			String[][] matrixArrayData = null;
			// Each double quote is escaped with a backslash before the text is split with '"' as
			// quote character and ';' as separator, so a quote inside a purpose text does not open
			// a quoted field.
			matrixArrayData = StringCharUtils.data2matrixArray(transData.replace("\"", "\\\""), '"', ';', externalLogger);

			// Bankarray initiieren
			ArrayList transactionDataList = new ArrayList();
			// Index of the list being filled; it advances only after a row is complete, so skipped
			// lines leave no gaps.
			int arrayRowCount = 0;
			for(int i=0; i < matrixArrayData.length; i++) {
				// Blank lines and rows with an empty first column, like the blank lines between
				// header and table, are skipped.
				if(matrixArrayData[i] == null || StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0]) == true) { // Falls Zeile leer überspringe und next loop;
					continue;
				}
				LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile gepr\u00fcft ..."));

				// The first element must have the format of: x.x.xxxx
				try {
					// check if column 0 consists of three numbers separated by points
					String[] checkColumn = matrixArrayData[i][0].split("\\.");
					float testnumber = Float.parseFloat(checkColumn[0]);
					testnumber = Float.parseFloat(checkColumn[1]);
					testnumber = Float.parseFloat(checkColumn[2]);
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] matrixArrayData: OK - diese hat die Kriterien f\u00fcr eine Umsatzzeile und wird nun ausgelesen ...");
				} catch(NumberFormatException e) {
					continue;
				} catch(ArrayIndexOutOfBoundsException e) {
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod + e.toString()));
					continue;
				}
				try {
					// Each transaction becomes a list of 20 entries in fixed order, index 0 to 19,
					// as named in the trace messages below.
					transactionDataList.add(new ArrayList());

					// The date parts go to SysUtils.getDate as year, month minus one and day, so a
					// month written "03" is passed as 2.
					String[] arraydatum = matrixArrayData[i][0].split("\\.");
					((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10)));
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0)));
					String[] arrayvaluta = matrixArrayData[i][1].split("\\.");
					((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10) - 1, Integer.parseInt(arrayvaluta[0], 10)));
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1)));
					// Betrag
					double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(matrixArrayData[i][3], externalLogger));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.valueOf(betrag));
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2)));
					// Saldo
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.valueOf(Double.parseDouble("0")));
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3)));
					// Währung
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String("EUR"));
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (W\u00e4hrung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4)));
					// Umsatzart (Art der Transaktion Bank)
					if(String.valueOf(betrag).indexOf("-") == -1) {((ArrayList) transactionDataList.get(arrayRowCount)).add("Einzahlung");} // Alle positiven Beträge sind Einzahlungen
					else {((ArrayList) transactionDataList.get(arrayRowCount)).add("\u00dcberweisung");} // Alle negativen Beträge sind Überweisungen
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(5)));
					// Verwendungszweck
					if(StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][2]) != true) {((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][2]));}
					else {((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());}
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(6)));
					// IBAN
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(7)));
					// BIC
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(8)));
					// Gegenkonto-Name: bei negativen Beträgen "Referenzkonto"
					if(String.valueOf(betrag).indexOf("-") != -1) {((ArrayList) transactionDataList.get(arrayRowCount)).add("Referenzkonto");}
					else {((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());}
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(9)));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(10)));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(11)));
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(12)));
					// Primanotakennzeichen
					if(StringCharUtils.isNullOrEmptyOrNothing(new String()) != true) {((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][1].replaceAll("Reference: ", ""));}
					else {((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());}
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(13)));
					// Kundenreferenz
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(14)));
					// End-to-End-Referenz
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(15)));
					// Mandatsreferenz
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(16)));
					// Transaktions-ID
					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(17)));
					// Zeilennummer von Auszug
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i+1));
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(18)));
					// Marker ob vorhanden
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Boolean.valueOf(false));
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + (getLogMethod+"transactionDataList["+ arrayRowCount +"][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList)transactionDataList.get(arrayRowCount)).get(19)));
				} catch (Exception error){
					// A failure on any single row aborts the whole call rather than skipping that
					// row.
					isSelfException = true;
					throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "+  ExceptionUtils.getStackTrace(error));
				}
				arrayRowCount += 1;
			}

			// Transaktionen sortieren
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "", externalLogger, externalProgressMonitor);

			// Hinzufügen des Blocks in der sortetBankArrayList vor den Transaktionen
			ArrayList sortetBankArrayListAndData;
			// The balance is passed twice together with notSaldo and the requested period, and the
			// sorted transactions are appended after this header.
			sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("Barclays", unterkontoArt, amount, amount, notSaldo, fromDateSimple, toDateSimple);
			sortetBankArrayListAndData.addAll(sortetTransactionDataList);

			return sortetBankArrayListAndData;
		} catch (Exception error) {
			// Messages built on purpose above pass through unchanged; anything else, such as
			// failed reflective log calls, gets the generic prefix and a stack trace.
			if(isSelfException == true) {throw new Exception(error.getMessage());}
			else{
				throw new Exception("Exception beim Abrufen der Kontoums\u00e4tze: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
}
