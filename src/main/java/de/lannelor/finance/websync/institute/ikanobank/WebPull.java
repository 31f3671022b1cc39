/*
 * Pulls the transaction list for one account from the bank's web portal with HtmlUnit, continuing
 * the session of an already logged-in page, and turns it into the list structure that
 * StatementWorker sorts and heads. getTransData first checks that the given page shows a balance
 * and reads an amount from it. It then opens the transactions page, fills the date range into its
 * form and submits it, searching again from a later start date while the site reports a truncated
 * result. Rows are collected as semicolon-separated text under a header, then parsed back through
 * StringCharUtils into a matrix, and each row that starts with a three-part numeric date becomes a
 * 20-element list. Logging and progress reporting go through static methods looked up by
 * reflection on the passed classes.
 */
package de.lannelor.finance.websync.institute.ikanobank;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSpan;

public class WebPull
{
	/**
	 * Returns a list whose leading elements come from StatementWorker.createBankArrayListHeader,
	 * followed by the sorted per-transaction lists. postLoginPage must belong to a session already
	 * held by syncWebClient, because the transactions page is then requested by that same client.
	 * fromDateSimple and toDateSimple are typed into the search form as given. fromDateSimple is
	 * also compared with dd.MM.yyyy strings while paging, so it has to use that format. Every
	 * failure leaves as a plain Exception with a German message.
	 */
	public static ArrayList getTransData ( final WebClient syncWebClient,
										   final String kundenummer,
										   final String kontonummer,
										   final String Unterkonto,
										   final String BLZ,
										   String fromDateSimple, final String toDateSimple,
										   final HtmlPage postLoginPage,
										   final Class<?> externalLogger,
										   final Class<?> externalProgressMonitor,
										   final Class<?> externalDialogInterface ) throws Exception
	{

		// Each lookup throws NoSuchMethodException up front if the class lacks a public method
		// with that name and a single String parameter. The calls below pass the Method object
		// itself as receiver, which reflection ignores only for static methods, so the logger and
		// monitor classes must offer these as public static methods.
		final Method LogInfo = externalLogger.getMethod ( "info", String.class );
		final Method LogWarn = externalLogger.getMethod ( "warn", String.class );
		@SuppressWarnings ( "unused" )
		final Method LogError = externalLogger.getMethod ( "error", String.class );
		final Method LogDebug = externalLogger.getMethod ( "debug", String.class );
		final Method LogTrace = externalLogger.getMethod ( "trace", String.class );
		@SuppressWarnings ( "unused" )
		final Method MonitorLog = externalProgressMonitor.getMethod ( "log", String.class );
		// Takes an int; the row loop reports values between 30 and 59 through it.
		final Method MonitorSetPercent = externalProgressMonitor.getMethod ( "setPercentComplete", int.class );

		// Prefix placed after the bank tag in every log line of this method.
		final String getLogMethod = "[getTransData] ";
		// Set just before each self-built exception is thrown inside the try block, so the outer
		// catch passes that message on unchanged instead of prefixing it and adding another stack
		// trace.
		boolean isSelfException = false;

		// Replaced by each search submit, so after the loop it holds the last result page.
		HtmlPage dataPage = null;

		try
		{
			// The markup is only searched for a balance label here; it is not parsed further.
			final String responsePageXML = postLoginPage.asXml();
			@SuppressWarnings ( "unused" )
			final String responsePageText = postLoginPage.asNormalizedText();

			// Either the German or the English label is accepted; a page with neither is treated
			// as the wrong page.
			if ( !responsePageXML.contains ( "Kontostand" ) && !responsePageXML.contains ( "Account balance" ) )
			{
				throw new Exception ( "Auf der Seite konnte kein Kontostand gefunden werden. Falsche oder andere Seite" );
			}

			// The span is found by its id and cast to HtmlSpan. If it is absent, getFirstByXPath
			// returns null, and the resulting NullPointerException reaches the outer catch as a
			// generic failure with a stack trace.
			final String amountText = ( ( HtmlSpan ) postLoginPage.getFirstByXPath ( "//span[@id='creditinfoMinRepayAmo']" ) ).asNormalizedText();
			LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "amountText: " + amountText );
			// parseAndFormatAmount must yield a string that Double.parseDouble accepts, otherwise
			// a NumberFormatException ends the call. The value is later written as the balance in
			// the CSV header and passed twice to the result header.
			final double amount = Double.parseDouble ( StringCharUtils.parseAndFormatAmount ( amountText, externalLogger ) );
			LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "Amount: " + amount );

			LogInfo.invoke ( LogInfo, "[WebSync:IkanoBank] " + getLogMethod + "Umsatzsuche aufrufen ... " + "(GET " + "https://www.ikano-storeportal.de/plus-iss/iss/login.xhtml?prodCode=IB1DP&_ga=2.62082665.476520232.1520414199-2052144078.1481700067&&&&&&&&&&&&&&&&&&&&&&source=DE_Br_Brand&searchString=CjwKCAjwtuOlBhBREiwA7agf1iHrS4SgK9a_Rsb9PG2Osxx0CDX-PPKoLbm2Z9vTZKfJXgByU6rxLBoCRZIQAvD_BwE" + ")" );
			try
			{
				// The page is requested directly by URL on the same WebClient, so this only works
				// while that client still holds the login session.
				dataPage = syncWebClient.getPage ( "https://www.ikano-storeportal.de/plus-iss/iss/auth/showTransactions/transactions.xhtml?dswid=531" );
				// Waits up to 10000 milliseconds for the page's background scripts, so the form
				// exists before it is read.
				syncWebClient.waitForBackgroundJavaScript ( 10000 );
				LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "dataPage: " + dataPage );
			}
			catch ( final Exception error )
			{
				isSelfException = true;
				throw new Exception ( "WebDriver-Fehler: " + ExceptionUtils.getStackTrace ( error ) );
			}

			// dataPageXML is reassigned after each submit and holds the markup that the count and
			// truncation checks search.
			String dataPageXML = dataPage.asXml();

			try
			{
				// checkResponse inspects the page for server-side problems and throws on them. Its
				// message is wrapped with a server-error prefix and marked as self-built.
				WebUtils.checkResponse ( dataPageXML, dataPage, externalLogger, externalProgressMonitor, externalDialogInterface );
			}
			catch ( final Exception error )
			{
				isSelfException = true;
				throw new Exception ( "Fehlermeldung des Servers: " + error.getMessage() );
			}

			if ( dataPage == null )
			{
				throw new Exception ( "Die Umsatzübersicht konnte nicht aufgerufen werden!" );
			}

			// transData accumulates the CSV text across all search passes. firstRun makes sure the
			// header lines are written only once, by the first pass.
			String transData = "";
			boolean firstRun = true;

			boolean searchForTransactions = true;
			// Each pass searches from fromDateSimple to toDateSimple. The loop ends when the first
			// pass reports zero transactions or when a pass carries no truncation notice. A
			// truncated pass moves fromDateSimple forward and the loop runs again.
			while ( searchForTransactions )
			{
				// Start Search
				HtmlForm form = null;
				try
				{
					// The form is looked up anew on every pass because dataPage is replaced by
					// each submit.
					form = dataPage.getFormByName ( "transactionsForm" );
					form.getInputByName ( "transactionsForm:startdate_input" ).setValue ( fromDateSimple );
					form.getInputByName ( "transactionsForm:enddate_input" ).setValue ( toDateSimple );
				}
				catch ( final Exception error )
				{
					isSelfException = true;
					throw new Exception ( "Fehler beim setzen der Abrufzeitraum-Werte (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace ( error ) );
				}
				try
				{
					// Clicking the refresh button submits the date range and yields the result
					// page, which replaces dataPage.
					dataPage = ( ( HtmlPage ) form.getButtonByName ( "transactionsForm:refreshButton" ).click() );
					syncWebClient.waitForBackgroundJavaScript ( 10000 );
					LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "dataPage (Suche): " + dataPage );
				}
				catch ( final Exception error )
				{
					isSelfException = true;
					throw new Exception ( "WebDriver-Fehler: " + ExceptionUtils.getStackTrace ( error ) );
				}

				dataPageXML = dataPage.asXml();

				try
				{
					WebUtils.checkResponse ( dataPageXML, dataPage, externalLogger, externalProgressMonitor, externalDialogInterface );
				}
				catch ( final Exception error )
				{
					isSelfException = true;
					throw new Exception ( "Fehlermeldung des Servers: " + error.getMessage() );
				}

				if ( dataPage == null )
				{
					throw new Exception ( "Die Suche-Folgeseite konnte nicht aufgerufen werden!" );
				}

				// Matches a count span that renders exactly 0. On the first pass this writes a
				// header with count 0 plus a notice line instead of table rows, then clears the
				// loop flag and continues, which ends the loop. On a later pass a zero count falls
				// through to the normal extraction path.
				if ( dataPageXML.contains ( "transactionsCount\">0</span>" ) && firstRun )
				{
					transData = "Automatisch generierter Kontoauszug für ein Konto der Ikano Bank AB (publ)\n" + "\n" + "\n" + "Datum des Auszugs:;" + new Date() + "\n" + "Zeitraum:;" + fromDateSimple + " bis " + toDateSimple + "\n" + "Anzahl der Transaktionen:;" + 0 + "\n" + "Kontostand:;" + amount + "\n" + "\n" + "Buchungsdatum;" + "Valutadatum;" + "Transaktion;" + "Absender / Empfänger;" + "Verwendungszweck;" + "Betrag\n" + "Im gewähltem Abrufzeitraum sind keine Transaktionen vorhanden";
					searchForTransactions = false;
					continue;
				}

				LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "Transaktionsdaten aus der Homepage exportieren ..." );

				// Rows of the result table carry a data-ri attribute, and their count bounds the
				// row loop. The XPaths below assume these rows are numbered 0 to transCount-1.
				final int transCount = dataPage.getByXPath ( "//tr[@data-ri]" ).size();
				LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "transCount nach xPath: " + transCount );

				// The count shown on the page feeds the header line and the progress denominator.
				// Integer.valueOf throws if the span text is not a plain integer.
				final int dataCount = Integer.valueOf ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "//span[contains(@id,'transactionsCount')]" ) ).asNormalizedText() ).intValue();
				LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "dataCount Angabe auf Seite: " + dataCount );

				// A mismatch is only logged; extraction still follows transCount.
				if ( dataCount != transCount )
				{
					LogWarn.invoke ( LogWarn, "[WebSync:IkanoBank] " + getLogMethod + "dataCount, also Angabe auf Seite ist nicht gleich xPath-Suche!" );
				}

				String belegData;
				String valutaData;
				String artData;
				String senderData;
				String zweckData;
				String saldoData;

				try
				{
					String lastBelegData = null;
					if ( dataPageXML.contains ( "Die Suche ergab zu viele Treffer und wurde automatisch eingeschr" ) )
					{
						// Es scheint zu viele Daten zu sein; lese letzes
						// Belegdatum aus und rufe ab diesem weiter ab ...
						LogInfo.invoke ( LogInfo, "[WebSync:IkanoBank] Die Suche ergab zu viele Treffer und wurde automatisch eingeschräh; lese letzes Belegdatum aus und rufe ab diesem weiter ab ..." );
						// Holds the first-cell text of the last row on this page. Rows with
						// exactly that text are skipped in this pass, including the last row
						// itself, because the next pass starts on that date and picks them up,
						// unless that date is already the start date.
						lastBelegData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + ( transCount - 1 ) + "']//td)[1]//span[2]" ) ).asNormalizedText() );
						// The first ten characters are split at the dots into day, month and year.
						// These are passed to SysUtils.getDate as year, zero-based month (month
						// minus one) and day.
						final String[] arraydatum = lastBelegData.substring ( 0, 10 ).split ( "\\." );
						final Date lastDate = SysUtils.getDate ( Integer.parseInt ( arraydatum[2], 10 ), ( Integer.parseInt ( arraydatum[1], 10 ) - 1 ), Integer.parseInt ( arraydatum[0], 10 ) );

						// Formatting back to dd.MM.yyyy gives a string that can be compared with
						// fromDateSimple. The comparison is textual, so it only matches if the
						// caller also uses zero-padded dd.MM.yyyy.
						final String nextFromDate = new SimpleDateFormat ( "dd.MM.yyyy" ).format ( new Date ( lastDate.getTime() ) );
						// If the last shown date is already the start date, starting the next pass
						// there would submit the same window and get the same truncated page
						// again, so the window would never move.
						if ( nextFromDate.equals ( fromDateSimple ) )
						{
							// All rows shown fall on the start date; keep them and go on with the following day.
							lastBelegData = null;
							final Calendar nextDay = Calendar.getInstance();
							nextDay.setTime ( lastDate );
							nextDay.add ( Calendar.DAY_OF_MONTH, 1 );
							// Calendar.add rolls over month and year ends, so the last day of a
							// month yields the first day of the next.
							fromDateSimple = new SimpleDateFormat ( "dd.MM.yyyy" ).format ( nextDay.getTime() );
						}
						else
						{
							// The next pass starts on the last shown date, so the rows of that
							// date skipped in this pass are fetched again in full there.
							fromDateSimple = nextFromDate;
						}
					}
					else
					{
						// No truncation notice means this is the final pass, and nothing is
						// skipped.
						searchForTransactions = false;
						lastBelegData = null;
					}

					if ( firstRun )
					{
						// The header lines are the title, two blank lines, creation time, period,
						// count, balance, a blank line and the six column names. They use
						// semicolons like the rows, so they pass through the same parsing below,
						// where they fail the date check and are dropped.
						transData = "Automatisch generierter Kontoauszug für ein Konto der Ikano Bank AB (publ)\n" + "\n" + "\n" + "Datum des Auszugs:;" + new Date() + "\n" + "Zeitraum:;" + fromDateSimple + " bis " + toDateSimple + "\n" + "Anzahl der Transaktionen:;" + dataCount + "\n" + "Kontostand:;" + amount + "\n" + "\n" + "Buchungsdatum;" + "Valutadatum;" + "Transaktion/Art;" + "Absender-Empfänger/Referenz;" + "Verwendungszweck;" + "Betrag\n";
						firstRun = false;
					}

					for ( int i = 0; i < transCount; i++ )
					{
						// Progress runs from 30 to 59 over dataCount rows. With dataCount 10, row
						// 0 gives 30 + 2.9 = 32.9, reported as 32, and row 9 gives 59. Each pass
						// starts again at 30.
						final double MonitorPercent = 30 + ( ( 59.00 - 30.00 ) / ( dataCount ) ) * ( i + 1 );
						MonitorSetPercent.invoke ( MonitorSetPercent, ( int ) MonitorPercent );

						// The second span of a row's first cell holds the booking date text, which
						// the parser later reads as dd.MM.yyyy from its first ten characters.
						belegData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + i + "']//td)[1]//span[2]" ) ).asNormalizedText() );
						LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "belegData: " + belegData );
						// equals returns false for a null lastBelegData, so rows are only skipped
						// on a truncated pass that moves the start to this date.
						if ( belegData.equals ( lastBelegData ) )
						{
							continue;
						}
						// For this bank code or either of these account numbers, the table has no
						// separate value-date column. The booking date is reused as value date,
						// and every later column is read one cell further left (cells 2 to 5
						// instead of 3 to 6). The same condition is repeated for each field below
						// and must stay identical in all of them.
						if ( BLZ.equals ( "51430300" ) || kontonummer.equals ( "0011218055" ) || kontonummer.equals ( "0011218205" ) )
						{
							valutaData = belegData;
						}
						else
						{
							valutaData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + i + "']//td)[2]//span[2]" ) ).asNormalizedText() );
						}
						LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "valutaData: " + valutaData );
						if ( BLZ.equals ( "51430300" ) || kontonummer.equals ( "0011218055" ) || kontonummer.equals ( "0011218205" ) )
						{
							artData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + i + "']//td)[2]//span[2]" ) ).asNormalizedText() );
						}
						else
						{
							artData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + i + "']//td)[3]//span[2]" ) ).asNormalizedText() );
						}
						LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "artData: " + artData );
						if ( BLZ.equals ( "51430300" ) || kontonummer.equals ( "0011218055" ) || kontonummer.equals ( "0011218205" ) )
						{
							senderData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + i + "']//td)[3]//span[2]" ) ).asNormalizedText() );
							LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "accData: " + senderData );
						}
						else
						{
							senderData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + i + "']//td)[4]//span[2]" ) ).asNormalizedText() );
							LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "accData: " + senderData );
						}
						if ( BLZ.equals ( "51430300" ) || kontonummer.equals ( "0011218055" ) || kontonummer.equals ( "0011218205" ) )
						{
							zweckData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + i + "']//td)[4]//span[2]" ) ).asNormalizedText() );
						}
						else
						{
							zweckData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + i + "']//td)[5]//span[2]" ) ).asNormalizedText() );
						}
						LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "zweckData: " + zweckData );
						if ( BLZ.equals ( "51430300" ) || kontonummer.equals ( "0011218055" ) || kontonummer.equals ( "0011218205" ) )
						{
							saldoData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + i + "']//td)[5]//span[2]" ) ).asNormalizedText() );
						}
						else
						{
							saldoData = StringCharUtils.shrinkString ( ( ( HtmlSpan ) dataPage.getFirstByXPath ( "(//tr[@data-ri='" + i + "']//td)[6]//span[2]" ) ).asNormalizedText() );
						}
						LogDebug.invoke ( LogDebug, "[WebSync:IkanoBank] " + getLogMethod + "saldoData: " + saldoData );

						// Appends one CSV line whose six fields follow the header's column order.
						transData = transData + belegData + ";" + valutaData + ";" + artData + ";" + senderData + ";" + zweckData + ";" + saldoData + "\n";
						// Decodes HTML entities in the accumulated text, such as &amp; into &,
						// before it is logged and parsed.
						transData = StringEscapeUtils.unescapeHtml4 ( transData );
					}
				}
				catch ( final Exception error )
				{
					isSelfException = true;
					// Any failure while reading cells, such as a missing span that turns into a
					// NullPointerException, aborts the whole call with the stack trace in the
					// message.
					throw new Exception ( "Die Transaktionsdaten konnten nicht ohne Fehler ausgelesen werden (siehe Log)\nLog-Eintrag: " + ExceptionUtils.getStackTrace ( error ) );
				}

				if ( transData == null )
				{
					throw new Exception ( "Der Kontoauszug konnte nicht erstellt werden! (TransData=NULL)" );
				}
			} // Ende while-Schleife

			LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "csvResponse: \n\n====================== BEGIN DATA ======================\n" + transData + "\n======================= END DATA =======================\n" );

			// A result that contains page markup is refused, since its rows would not be
			// transaction data.
			if ( transData.contains ( "<html" ) || transData.contains ( "<head" ) )
			{
				throw new Exception ( "Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage" );
			}

			final String[] DataResponse = new String[ 2 ];
			DataResponse[ 0 ] = transData;
			DataResponse[ 1 ] = Double.toString ( amount );

			// Konvertieren des CSV-Inputs in ein Multi-Array
			String[][] matrixArrayData = null;
			// Each double quote in the text gets a backslash in front. The text is then split into
			// rows and semicolon-separated fields, with the double quote as quote character.
			// Header and notice lines are included and are sorted out below.
			matrixArrayData = StringCharUtils.data2matrixArray ( transData.replace ( "\"", "\\\"" ), '"', ';', externalLogger );

			// Each element will be an ArrayList of 20 values for one transaction; arrayRowCount is
			// the index of the one being filled.
			final ArrayList transactionDataList = new ArrayList();
			int arrayRowCount = 0;
			float testnumber = 0;

			String[] CheckColumn = null;
			String[] arraydatum = null;
			String[] arrayvaluta = null;
			double betrag = 0;
			Date date = null;
			Date valuedDate = null;

			// Rows are kept only when the first field splits at dots into at least three numeric
			// parts. For example, Buchungsdatum fails parseFloat, and Kontostand: yields a single
			// part and fails with an index error, while a booking date in dd.MM.yyyy passes.
			for ( int i = 0; i < matrixArrayData.length; i++ )
			{
				if ( matrixArrayData[ i ] == null )
				{
					continue;
				}

				if ( StringCharUtils.isNullOrEmptyOrNothing ( matrixArrayData[ i ][ 0 ] ) )
				{
					continue;
				}

				LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ..." );
				try
				{
					// Wir nehmen die erste Spalte und teilen sie an den
					// Punkten auf
					CheckColumn = matrixArrayData[ i ][ 0 ].split ( "\\." );

					// Checken ob die geteilte kleine Spalte den Wert 'float'
					// enthält und drei Teile existieren
					// zB: 01. 05. 2017 -> kann abgetrennt werden mit Punkt ->
					// 01 05 2017 -> sind Zahlen
					testnumber = Float.parseFloat ( CheckColumn[ 0 ] );
					testnumber = Float.parseFloat ( CheckColumn[ 1 ] );
					testnumber = Float.parseFloat ( CheckColumn[ 2 ] );
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ..." );
				}
				catch ( final NumberFormatException e )
				{
					// 'float'-Checks nicht bestanden, wir springen ans Ende
					// vom for-Loop zum nächsten Element
					continue;
				}
				catch ( final ArrayIndexOutOfBoundsException e )
				{
					// 'float'-Checks nicht bestanden, wir springen ans Ende
					// vom for-Loop zum nächsten Element
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + e.toString() );
					continue;
				}

				// The list is built in fixed order: 0 booking date, 1 value date, 2 amount, 3
				// balance fixed at 0, 4 EUR, 5 type, 6 purpose, 7 IBAN and 8 BIC both empty, 9 to
				// 11 counterparty name, number and bank code, 12 and 13 empty, 14 customer
				// reference, 15 to 17 empty, 18 matrix row index plus one, 19 false.
				try
				{
					// Diese Zeile beinhaltet einen Umsatz/Buchung
					transactionDataList.add ( new ArrayList() );

					// Datum
					arraydatum = ( matrixArrayData[ i ][ 0 ] ).substring ( 0, 10 ).split ( "\\." );
					// Uses the same day, month, year split as the paging code. A first field
					// shorter than ten characters throws here and aborts the call rather than
					// skipping the row.
					date = SysUtils.getDate ( Integer.parseInt ( arraydatum[2], 10 ), ( ( Integer.parseInt ( arraydatum[1], 10 ) ) - 1 ), Integer.parseInt ( arraydatum[0], 10 ) );
					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( date );
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 0 ) );

					// Valuta
					arrayvaluta = ( matrixArrayData[ i ][ 1 ] ).substring ( 0, 10 ).split ( "\\." );
					// The value date comes from the second field, which for the special-cased
					// accounts holds the booking date copied earlier.
					valuedDate = SysUtils.getDate ( Integer.parseInt ( arrayvaluta[2], 10 ), ( ( Integer.parseInt ( arrayvaluta[1], 10 ) ) - 1 ), Integer.parseInt ( arrayvaluta[0], 10 ) );
					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( valuedDate );
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 1 ) );

					// Ändern des Betrags in einen Double-Wert ...

					betrag = Double.parseDouble ( StringCharUtils.parseAndFormatAmount ( matrixArrayData[ i ][ 5 ], externalLogger ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( Double.valueOf ( betrag ) );
					// The amount is taken from the sixth field through the same formatter as the
					// page balance.
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 2 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( Double.valueOf ( Double.parseDouble ( "0" ) ) ); // Saldo
																																		// idR
																																		// unbekannt
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 3 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( new String ( "EUR" ) );
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 4 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( matrixArrayData[ i ][ 2 ].replaceAll ( kontonummer, "" ) ); // Art
					// replaceAll treats kontonummer as a regular expression, so every occurrence
					// of the account number is removed from the type text.
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 5 ) );

					// The purpose comes from the fifth field, with the customer number and
					// anything between angle brackets removed by a non-greedy tag pattern. An
					// empty purpose falls back to the type text without the account number.
					if ( !StringCharUtils.isNullOrEmptyOrNothing ( matrixArrayData[ i ][ 4 ] ) )
					{
						( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( StringCharUtils.shrinkString ( matrixArrayData[ i ][ 4 ].replaceAll ( kundenummer, "" ).replaceAll ( "\\<.*?\\>", "" ) ) ); // Zweck
					}
					else
					{
						( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( matrixArrayData[ i ][ 2 ].replaceAll ( kontonummer, "" ) ); // Zweck
					}
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 6 ) );

					// Gegenkonto-Feld parsen
					String GegenkontoName = "";
					String GegenkontoNummer = "";
					String GegenkontoBLZ = "";
					// IBAN and BIC are not taken from the page data and stay empty.
					final String IBAN = "";
					final String BIC = "";

					// The counterparty field is read as "name - number/bank code". For example,
					// "Shop - 123/456" gives name Shop, number 123 and bank code 456, while "Shop"
					// alone gives only a name. A field of just " - " counts as empty.
					if ( !StringCharUtils.isNullOrEmptyOrNothing ( matrixArrayData[ i ][ 3 ] ) && !matrixArrayData[ i ][ 3 ].equals ( " - " ) )
					{
						final String Gegenkonto = StringCharUtils.shrinkString ( matrixArrayData[ i ][ 3 ] );
						final String[] GegenkontoArray = Gegenkonto.split ( " - " );
						if ( GegenkontoArray.length > 0 )
						{
							if ( !GegenkontoArray[ 0 ].contains ( " - " ) )
							{
								GegenkontoName = GegenkontoArray[ 0 ];
							}
						}

						if ( GegenkontoArray.length > 1 )
						{
							final String[] GegenkontoArray2 = GegenkontoArray[ 1 ].split ( "/" );

							if ( GegenkontoArray2.length > 0 )
							{
								if ( !GegenkontoArray2[ 0 ].contains ( "/" ) )
								{
									GegenkontoNummer = GegenkontoArray2[ 0 ];
								}
							}

							if ( GegenkontoArray2.length > 1 )
							{
								GegenkontoBLZ = GegenkontoArray2[ 1 ];
							}
						}
					}

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( IBAN ); // IBAN
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 7 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( BIC ); // BIC
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 8 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( GegenkontoName ); // Gegenkonto-Name
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 9 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( GegenkontoNummer );
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 10 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( GegenkontoBLZ );
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 11 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( new String() ); // im
																										// CSV
																										// nicht
																										// vorhanden
																										// (Kommentar)
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 12 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( new String() ); // im
																										// CSV
																										// nicht
																										// vorhanden
																										// (Primanotakennzeichen)
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 13 ) );

					// Kundenreferenz identifizieren
					if ( matrixArrayData[ i ][ 4 ].indexOf ( kundenummer ) != -1 )
					{
						( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( kundenummer );
					}
					else
					{
						( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( new String() ); // im
																											// CSV
																											// nicht
																											// vorhanden
																											// (Kundenreferenz)
					}
					// Index 14 holds kundenummer when the raw fifth field contained it. The check
					// runs on the unmodified field, because the copy stored at index 6 has the
					// customer number stripped.
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 14 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( new String() ); // im
																										// CSV
																										// nicht
																										// vorhanden
																										// (EndToEnd-Referenz)
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 15 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( new String() ); // im
																										// CSV
																										// nicht
																										// vorhanden
																										// (Mandatsreferenz)
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 16 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( new String() ); // im
																										// CSV
																										// nicht
																										// vorhanden
																										// (Transaktions-ID)
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 17 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( Integer.valueOf ( ( i + 1 ) ) ); // im
																														// CSV
																														// nicht
																														// vorhanden
																														// (Zeilennummer-Auszug)
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 18 ) );

					( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).add ( Boolean.FALSE );
					// Index 19 is always Boolean.FALSE here. Index 18, written just before, is the
					// matrix row plus one, so it also counts the header lines.
					LogTrace.invoke ( LogTrace, "[WebSync:IkanoBank] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ( ( ArrayList ) transactionDataList.get ( arrayRowCount ) ).get ( 19 ) );

					// Incremented only after all 20 values are added. A failure part way through
					// aborts the whole call, so no partly filled list is returned.
					arrayRowCount++;
				}
				catch ( final Exception error )
				{
					isSelfException = true;
					throw new Exception ( "Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace ( error ) );
				}

			} // for(int i = 0; i < matrixArrayData.length; i++)

			// The collected lists go through StatementWorker.sortBankArrayList before being
			// appended after the header.
			final ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList ( transactionDataList, true, "", externalLogger, externalProgressMonitor );

			// The header receives amount for two amount slots and 0.00 for a third, along with
			// fromDateSimple as it stands after the search loop, and toDateSimple.
			final ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader ( "IkanoBank", kontonummer, amount, amount, 0.00, fromDateSimple, toDateSimple );

			sortetBankArrayListAndData.addAll ( sortetTransactionDataList );

			return sortetBankArrayListAndData;
		}
		catch ( final Exception error )
		{
			// Self-built exceptions already hold a full message, often with the inner stack trace,
			// so only that message is rethrown. Anything else, such as a failed reflective call or
			// parse, is wrapped with a general prefix and its stack trace. In both cases the new
			// exception has no cause attached.
			if ( isSelfException )
			{
				throw new Exception ( error.getMessage() );
			}
			else
			{
				throw new Exception ( "Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace ( error ) );
			}
		}
	}
}
