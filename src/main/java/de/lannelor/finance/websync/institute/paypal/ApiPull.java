/*
 * Fetches a PayPal account's current balance and its transactions through the NVP HTTP API, and
 * turns them into the statement list that the rest of the program consumes. getTransData first
 * calls GetBalance. It then walks from the start date up to the current time in fixed-hour
 * windows, calling TransactionSearch for each window. For qualifying payments and donations it
 * also calls GetTransactionDetails to fill address, purpose and similar columns. Each kept
 * transaction becomes one semicolon-separated row in a CSV text under a 31-column header. That
 * text is split back into a matrix and walked from its end, adding a fee row before each
 * transaction with a non-zero fee and carrying a running balance down from the fetched balance.
 */
package de.lannelor.finance.websync.institute.paypal;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.Page;
import org.htmlunit.WebClient;

/**
 * Exposes getTransData as a static entry point; the public no-argument constructor creates no
 * state and is not needed to call it.
 */
public class ApiPull {

	public ApiPull() {
	}

	/**
	 * Returns the list built by StatementWorker.createBankArrayListHeader, with the sorted
	 * transaction rows appended after it; each row is a 20-element ArrayList. Kundennummer is the
	 * login address that is compared against sender and receiver addresses. The user, password and
	 * signature are sent with every request, responseIntervall is the window length in whole
	 * hours, and both dates use dd.MM.yyyy. The three Class arguments must expose the methods
	 * looked up below, otherwise NoSuchMethodException escapes before any request is made.
	 */
	public static ArrayList getTransData(WebClient syncWebClient, String Kundennummer, String responseUser,
			String ResponseSign, String responsePassword, String responseIntervall, String fromDateSimple, String toDateSimple,
			Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> ExternalDialogInterface) throws Exception {
		// getMethod resolves only public methods with exactly these parameter types. Each Method
		// is later invoked with itself as the receiver argument, and Method.invoke ignores that
		// argument when the target method is static.
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogWarn = externalLogger.getMethod("warn", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);

		// setPercentComplete is looked up with the primitive int.class, so the monitor class must
		// declare an int parameter, not Integer.
		Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
		Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);

		// A value shorter than 4 characters counts as not set. These checks and the reflection
		// lookups run outside the try block, so their messages reach the caller without the
		// wrapping applied in the final catch.
		if (StringCharUtils.isNullOrEmptyOrNothing(Kundennummer) || Kundennummer.length() < 4) throw new Exception(
				"Die Login-Mailadresse (Kundennummer) wurde nicht gesetzt");
		if (StringCharUtils.isNullOrEmptyOrNothing(responseUser) || responseUser.length() < 4) throw new Exception(
				"Der API-Benutzername wurde nicht gesetzt");
		if (StringCharUtils.isNullOrEmptyOrNothing(ResponseSign) || ResponseSign.length() < 4) throw new Exception(
				"Die API-Unterschrift wurde nicht gesetzt");
		if (StringCharUtils.isNullOrEmptyOrNothing(responsePassword) || responsePassword.length() < 4) throw new Exception(
				"Das API-Passwort wurde nicht gesetzt");
		// The interval is checked only for emptiness here. A non-numeric value fails later in
		// Long.parseLong, while isSelfException is still false, so it is reported with a full
		// stack trace.
		if (StringCharUtils.isNullOrEmptyOrNothing(responseIntervall)) throw new Exception("Das API-Abrufintervall wurde nicht gesetzt");

		String getLogMethod = "[getTransData] ";

		Page apiresponse;
		// Set to true just before each exception whose message is meant for the user. The outer
		// catch then rethrows only that message. Exceptions thrown without setting it are wrapped
		// together with their stack trace.
		boolean isSelfException = false;
		String adr = "";
		String send_adr = "";
		int Versuche;
		// Parses both dd.MM.yyyy inputs. SimpleDateFormat is lenient by default, so day or month
		// values out of range roll over instead of failing.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		// Captured once, so every clamp of a window end uses the same instant. This instant, not
		// toDateSimple, decides when the window loop ends.
		Date DateNow = new Date();
		try {
			// The column order fixes the matrix indices used in the final loop: 3 name, 4 type, 5
			// status, 6 currency, 7 gross, 8 fee, 10 and 11 sender and receiver address, 12
			// transaction code, 15 purpose, 16 article number, 30 note. This header row itself is
			// later skipped because "Datum" does not parse as a date.
			String transData = "Datum;Zeit;Zeitzone;Name;Art;Status;Währung;Brutto;Gebühr;Netto;Von E-Mail-Adresse;An E-Mail-Adresse;"
					+ "Transaktionscode;Status der Gegenpartei;Adressstatus;Verwendungszweck;Artikelnummer;Betrag für Versandkosten;"
					+ "Versicherungsbetrag;Umsatzsteuer;Käufer-ID;Angebotsende;Rechnungsnummer;Guthaben;Adresse;Zusätzliche Angaben;"
					+ "Ort;Staat/Provinz/Region/Landkreis/Territorium/Präfektur/Republik;PLZ;Land;Notiz\n";

			/*
			 *
			 * Kontostand abrufen
			 *
			 */

			// API-Authentifizierung mittels PWD:
			adr = "USER=" + responseUser + "&PWD=" + responsePassword + "&SIGNATURE=" + ResponseSign + "&VERSION=" + "204"
					+ "&METHOD=GetBalance";

			// Credentials and parameters are appended to the query string as plain text, without
			// URL encoding.
			send_adr = "https://api-3t.paypal.com/nvp?" + adr;

			// Every occurrence of user, password and signature is replaced with asterisks in the
			// logged copy only; send_adr keeps the real values.
			LogInfo.invoke(LogInfo, "[WebSync:PayPal] " + getLogMethod + "API-Saldoabruf ... (GET Encoded: "
					+ "https://api-3t.paypal.com/nvp?"
					+ adr.replace(responseUser, "*******").replace(responsePassword, "*******").replace(ResponseSign, "*******") + ")");
			Versuche = 0;

			try {
				// A failure inside HtmlUnit's getPage is flagged and reported with its message
				// only.
				apiresponse = syncWebClient.getPage(send_adr);
				LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "apiresponse (Guthaben): " + apiresponse);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + error.getMessage());
			}

			// This exception is thrown without setting the flag, so the outer catch reports it
			// with a stack trace.
			if (apiresponse == null) throw new Exception("Transaktionen (API) konnten nicht aufgerufen werden!");
			// The NVP body is URL-decoded once as a whole. The balance and search field scans
			// below search this decoded text for KEY= and the next '&'.
			String amountData = URLDecoder.decode(apiresponse.getWebResponse().getContentAsString(Charset.forName("UTF-8")), "UTF-8");

			/*
			 * Daten prüfen, Fehler auswerten, wenn Fehler vorhanden
			 */
			try {

				// checkApiResponse receives the decoded body and a context label. When it throws,
				// the full response is written to the debug log before a flagged exception carries
				// its message on to the caller.
				ApiUtils.checkApiResponse(amountData, "GetBalance", externalLogger, externalProgressMonitor, ExternalDialogInterface);

			} catch (Exception error) {
				isSelfException = true; // Exception wird selber verarbeitet
				LogDebug.invoke(
						LogDebug,
						"[WebSync:PayPal] Original API-Response zur Fehleranalyse beim Entwickler (kann sensible Daten enthalten):\n"
						+ "---------------BEGIN API-RESPONSE---------------\n"
						+ amountData + "\n----------------END API-RESPONSE----------------");
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			double amount = Double.NaN;
			// Only the first "L_AMT" occurrence is used, which is the first balance entry in the
			// response.
			if (amountData.indexOf("L_AMT") >= 0) {
				int amountStart = amountData.indexOf("L_AMT");
				// Skipping 7 characters passes over "L_AMT" (5), a single index digit and '=' (2),
				// as in L_AMT0=. The value then runs to the next '&' and is parsed as a double.
				amountStart += 7;
				LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "Index of amountStart: " + amountStart);
				int amountEnd = amountData.indexOf("&", amountStart);
				LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "Index of amountEnd: " + amountEnd);
				String amountText = amountData.substring(amountStart, amountEnd);
				amount = Double.parseDouble(amountText);
				LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "Amount-Text: " + amountText);
			} else {
				throw new Exception("Aktuelles Guthaben konnte mit der API nicht ermittelt werden!");
			}

			/*
			 *
			 * Transaktionen auslesen
			 *
			 */

			/*
			 * Intervall für API-Abrufe bereitstellen und ermitteln
			 */
			long intervall = Long.parseLong(responseIntervall) * 60 * 60 * 1000;
			// The interval above turns hours into milliseconds, so "24" gives 24*60*60*1000 =
			// 86,400,000. The two parsed dates feed only the window count, which is used for
			// logging and the progress bar.
			long fromDateLong = simpleDateFormat.parse(fromDateSimple).getTime();
			long toDateLong = simpleDateFormat.parse(toDateSimple).getTime();

			LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "übergebener Wert für das API-Abrufintervall: "
					+ String.valueOf(responseIntervall));
			LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "API-Abrufintervall wurde auf den Wert gesetzt (Stunden): "
					+ String.valueOf(intervall / 60 / 60 / 1000));

			int countIntervalls = (int) Math.ceil((toDateLong - fromDateLong - intervall) / intervall);
			// Keeps the count at least 1, so the progress formula in the loop never divides by
			// zero.
			if (countIntervalls < 1) countIntervalls = 1;
			LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "Im Abrufzeitraum befinden sich so viele Abruf-Intervalle: "
					+ String.valueOf(countIntervalls));
			// Counts the windows processed so far; it drives only the progress percentage.
			int CounterI = 0;

			Date fromDate;
			Date toDate;

			LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "Entwickler's Datum-Check [fromDateSimple]: "
					+ String.valueOf(fromDateSimple));
			// Parsed again into its own Date object, which is mutated in place below and advanced
			// window by window.
			fromDate = simpleDateFormat.parse(fromDateSimple);
			LogTrace.invoke(LogTrace,
					"[WebSync:PayPal] " + getLogMethod + "Entwickler's Datum-Check [fromDate]: " + String.valueOf(fromDate));

			// Zeitbereich Start auf eine gerade Uhrzeit setzen (0:00:00 Uhr)
			fromDate = SysUtils.setHour(fromDate, 0);
			LogTrace.invoke(LogTrace,
					"[WebSync:PayPal] " + getLogMethod + "Entwickler's Datum-Check [fromDate Hour 0]: " + String.valueOf(fromDate));
			fromDate = SysUtils.setMinutes(fromDate, 0);
			LogTrace.invoke(LogTrace,
					"[WebSync:PayPal] " + getLogMethod + "Entwickler's Datum-Check [fromDate Minutes 0]: " + String.valueOf(fromDate));
			fromDate = SysUtils.setSeconds(fromDate, 0);
			LogTrace.invoke(LogTrace,
					"[WebSync:PayPal] " + getLogMethod + "Entwickler's Datum-Check [fromDate Seconds 0]: " + String.valueOf(fromDate));

			// Abrufzeit der Zeitzone des Abrufers auf UTC umrechnen

			TimeZone callTimeZone = TimeZone.getTimeZone("Europe/Berlin");
			LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "Entwickler's Datum-Check [callTimeZone]: "
					+ String.valueOf(callTimeZone));
			// getRawOffset excludes daylight saving; for Europe/Berlin it is 3,600,000 ms.
			int callOffset = callTimeZone.getRawOffset(); // Zeitverschiebung der Zeitzone des Abrufers zur UTC-Zeit
			LogTrace.invoke(LogTrace,
					"[WebSync:PayPal] " + getLogMethod + "Entwickler's Datum-Check [callOffset]: " + String.valueOf(callOffset));

			Calendar callcalendar = Calendar.getInstance(callTimeZone);
			LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "Entwickler's Datum-Check [callcalendar with timezone]: "
					+ String.valueOf(callcalendar));

			// The calendar is filled from fromDate's fields only so that inDaylightTime can be
			// asked for that instant; it is not used afterwards.
			callcalendar.set(SysUtils.getYear(fromDate), SysUtils.getMonth(fromDate), SysUtils.getDay(fromDate), SysUtils.getHour(fromDate), SysUtils
					.getMinutes(fromDate), SysUtils.getSeconds(fromDate));
			LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "Entwickler's Datum-Check [callcalendar set fromdate]: "
					+ String.valueOf(callcalendar));

			LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "Abruf-Zeit im Kalender als Offset-Check (mSec): "
					+ String.valueOf(callcalendar.getTime()));
			int callTimeDiff;

			// Sommer- oder Winterzeit? berücksichtigen
			if (callTimeZone.inDaylightTime(callcalendar.getTime())) {
				callTimeDiff = callOffset * 2;
			} else {
				callTimeDiff = callOffset;
			}
			LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod
					+ "Differenz (Zeitverschiebung) der Zeitzone des Abrufers zur UTC-Zeit: " + String.valueOf(callTimeDiff));

			// Moves the start back by the computed difference. The STARTDATE fields below are read
			// from this shifted date and sent with a Z suffix.
			fromDate.setTime(fromDate.getTime() - callTimeDiff);
			LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "Entwickler's Datum-Check [fromDate - callTimeDiff]: "
					+ String.valueOf(fromDate));

			//
			//
			// PayPal startet Abruf mit StartDate
			//
			//

			toDate = simpleDateFormat.parse(toDateSimple);
			// The parsed toDateSimple value is overwritten at once, so the first window ends
			// exactly one interval after the shifted start.
			toDate.setTime(fromDate.getTime() + intervall);

			// lastIntervall marks the window that ends at DateNow; stopAPIcall ends the do-while
			// only after that window has been processed.
			boolean stopAPIcall = false;
			boolean lastIntervall = false;

			// Ende des Intervalls nicht hinter die aktuelle Zeit legen
			if (toDate.getTime() > DateNow.getTime()) {
				lastIntervall = true;
				// toDate now aliases DateNow. This is safe only because the loop stops after this
				// window, so the shared object is never advanced by setTime.
				toDate = DateNow; // das letzte Intervall wird bis jetzt abgefragt
			}

			MonitorLog.invoke(MonitorLog, "API-Transaktionssuche mit eingestelltem Intervall von '" + String.valueOf(intervall / 60 / 60 / 1000)
					+ " Std.' gestartet ...");

			do {

				CounterI++;
				// Spreads progress from 15 to 49 percent; for example, with 4 windows the first
				// pass sets ceil(15 + 8.5) = 24 and the fourth sets 49.
				double MonitorPercent = Math.ceil(15.0 + (34.0 / countIntervalls) * CounterI);
				MonitorSetPercent.invoke(MonitorSetPercent, (int) MonitorPercent);

				// API-Authentifizierung mittels PWD:
				adr = "USER=" + responseUser + "&PWD=" + responsePassword + "&SIGNATURE=" + ResponseSign + "&VERSION=" + "204"
						+ "&METHOD=TransactionSearch&STARTDATE=" + SysUtils.getYear(fromDate) + "-" + (SysUtils.getMonth(fromDate) + 1) + "-"
						+ SysUtils.getDay(fromDate) + "T" + SysUtils.getHour(fromDate) + ":" + SysUtils.getMinutes(fromDate) + ":"
						+ SysUtils.getSeconds(fromDate) + "Z&ENDDATE=" + SysUtils.getYear(toDate) + "-" + (SysUtils.getMonth(toDate) + 1) + "-"
						+ SysUtils.getDay(toDate) + "T" + SysUtils.getHour(toDate) + ":"
						+ SysUtils.getMinutes(toDate) + ":" + SysUtils.getSeconds(toDate) + "Z";

				send_adr = "https://api-3t.paypal.com/nvp?" + adr;

				LogInfo.invoke(LogInfo, "[WebSync:PayPal] " + getLogMethod + "API-Transaktionsabruf ... (GET Encoded: "
						+ "https://api-3t.paypal.com/nvp?" + adr.replace(responseUser, "*******").replace(responsePassword, "*******").replace(ResponseSign, "*******") + ")");

				// The "hh" pattern gives a 12-hour clock; these strings are used only in the log
				// and in the error context passed to checkApiResponse.
				String fromDateSimpleText = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss z").format(fromDate);
				String toDateSimpleText = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss z").format(toDate);
				String callIntervall = fromDateSimpleText + "  bis  " + toDateSimpleText;
				LogInfo.invoke(LogInfo, "[WebSync:PayPal] " + getLogMethod + "Abrufzeitraum: von " + callIntervall);

				Versuche = 0;

				try {
					apiresponse = syncWebClient.getPage(send_adr);
					LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "apiresponse (Umsatzsuche): " + apiresponse);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + error.getMessage());
				}

				// Not flagged, so it is reported with a stack trace like the balance case.
				if (apiresponse == null) throw new Exception("Tranaktionen (API) konnten nicht aufgerufen werden!");
				// The search body is decoded as a whole, so every list field below is located by
				// KEY plus index plus '=' in this decoded text.
				String dataMessage = URLDecoder.decode(apiresponse.getWebResponse().getContentAsString(Charset.forName("UTF-8")), "UTF-8");

				LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "DataMessage: \n" + dataMessage);

				/*
				 * Daten prüfen, Fehler auswerten, wenn Fehler vorhanden
				 */
				try {

					// The context passed along includes the window, so a server error names the
					// period that failed.
					ApiUtils.checkApiResponse(dataMessage, "TransactionSearch\n" + callIntervall, externalLogger, externalProgressMonitor,
							ExternalDialogInterface);

				} catch (Exception error) {
					isSelfException = true; // Exception wird selber verarbeitet
					LogDebug.invoke(LogDebug,
							"[WebSync:PayPal] Original API-Response zur Fehleranalyse beim Entwickler (kann sensible Daten enthalten):\n"
									+ "---------------BEGIN API-RESPONSE---------------\n"
							+ dataMessage + "\n----------------END API-RESPONSE----------------");
					throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
				}

				/*
				 * Paket-Infos aus dem Paket holen
				 */
				String[] transactionData = dataMessage.split("&");
				// Gathers one ID per L_TRANSACTIONID entry in response order. Its size sets how
				// many indices l are read, on the assumption that the list fields are numbered
				// from 0 without gaps.
				ArrayList transactionID = new ArrayList();
				for (int i = 0; i < transactionData.length; i++) {
					if (transactionData[i].contains("L_TRANSACTIONID")) {
						String[] IDsplit = transactionData[i].split("=");
						// IDsplit[1] is the text between the first and second '='. Quotes are
						// dropped and ';' becomes ',', so the value cannot break the
						// semicolon-separated row.
						transactionID.add(IDsplit[1].replace("\"", "").replace(";", ","));
					}
				}
				LogTrace.invoke(LogTrace,
						"[WebSync:PayPal] " + getLogMethod + "Dieses abgerufene Datenpaket enthält '" + transactionID.size()
						+ "' Transaktionen");

				LogTrace.invoke(LogTrace, "[WebSync:PayPal] "
						+ getLogMethod
						+ "API-Datenpaket analysieren, Daten aus dem Suchergebnis holen und Detailabruf starten wenn passend");

				double cGuthaben = Double.NaN;
				double prevNetto = Double.NaN;

				// die Zeilen in umgekehrter Reihenfolge auslesen und übergeben
				for (int l = transactionID.size() - 1; l >= 0; l--) {

					// Each column starts as an empty string, so a field that is not found or not
					// fetched is written as an empty column.
					String datum = "";
					String zeit = "";
					String zeitzone = "";
					String name = "";
					String art = "";
					String status = "";
					String waehrung = "";
					String brutto = "";
					String gebuehr = "";
					String netto = "";
					String von_E_Mail_Adresse = "";
					String an_E_Mail_Adresse = "";
					String transaktionscode = "";
					String status_der_Gegenpartei = "";
					String adressstatus = "";
					String verwendungszweck = "";
					String artikelnummer = "";
					String betrag_fuer_Versandkosten = "";
					String versicherungsbetrag = "";
					String umsatzsteuer = "";
					String option_1_Name = "";
					String option_1_Wert = "";
					String option_2_Name = "";
					String option_2_Wert = "";
					String auktions_Site = "";
					String kaeufer_ID = "";
					String artikel_URL = "";
					String angebotsende = "";
					String vorgangs_Nr = "";
					String rechnungs_Nr = "";
					String txn_Referenzkennung = "";
					String rechnungsnummer = "";
					String individuelle_Nummer = "";
					String bestaetigungsnummer = "";
					String guthaben = "";
					String adresse = "";
					String zusaetzliche_Angaben = "";
					String ort = "";
					String staat_Provinz_Region = "";
					String plz = "";
					String land = "";
					String telefonnummer_Kontaktperson = "";
					String notiz = "";

					/*
					 * Das Zeitstempelfeld auslesen TIMESTAMP0=2016-06-15T14%3a22%3a15Z&
					 * wir erhalten gleichzeitig das Datum und die Uhrzeit
					 */
					int timestampStart = dataMessage.indexOf("L_TIMESTAMP" + l + "=");
					// TIMESTAMP, TIMEZONE, STATUS, CURRENCYCODE, AMT, FEEAMT and NETAMT are
					// required for each index and abort the whole run when missing. NAME and EMAIL
					// are optional, and TYPE is handled case by case. Including '=' in the key
					// keeps "L_TIMESTAMP1=" from matching "L_TIMESTAMP10=".
					if (timestampStart == -1) {
						isSelfException = true; // Exception wird selber verarbeitet
						throw new Exception("Datenzeile 'L_TIMESTAMP" + l
								+ "=' in der Ergebnisliste nicht gefunden (idx -1 @ "
								+ transactionID.get(l) + "); Bitte dem Entwickler im Forum melden");
					}
					// The value starts after the '=' and ends at the next "&L", which is the start
					// of the following list field.
					timestampStart = dataMessage.indexOf("=", timestampStart) + 1;
					int timestampEnd = dataMessage.indexOf("&L", timestampStart);
					// Datum und Uhrzeit liegt nun im String timestampText vor (base Zeitzone GMT / Offset 0)
					String timestampText = dataMessage.substring(timestampStart, timestampEnd);
					// Datum und Zeit am 'T' trennen und an die Zeit in Deutschland anpassen
					String[] datumZeit = timestampText.split("T");

					// Datum und Zeit separat in Teile zerlegen (Zeit bis auf die Sekunde)
					String[] datumTeile = datumZeit[0].split("-");
					// The first 8 characters of the time part hold HH:mm:ss, so the trailing Z is
					// dropped before splitting on ':'.
					String[] zeitTeile = datumZeit[1].substring(0, 8).split(":");

					int jahr = Integer.parseInt(datumTeile[0], 10);
					// One is subtracted because Calendar months are zero-based.
					int monat = Integer.parseInt(datumTeile[1], 10) - 1;
					int tag = Integer.parseInt(datumTeile[2], 10);

					int stunde = Integer.parseInt(zeitTeile[0], 10);
					int minuten = Integer.parseInt(zeitTeile[1], 10);
					int sekunden = Integer.parseInt(zeitTeile[2], 10);
					// jetzt die fertigen Dateiausgabeparameter in LocalTime konvertieren
					TimeZone fromTimeZone = TimeZone.getTimeZone("GMT0");
					TimeZone toTimeZone = TimeZone.getTimeZone("Europe/Berlin");
					// empfangenes Zeit/Zeitzonen-Tupel (LocalTime): Zulu-Zeit
					Calendar calendar = Calendar.getInstance(fromTimeZone);
					// Erstmal das UTC-"Feld" auffüllen
					calendar.set(jahr, monat, tag, stunde, minuten, sekunden);
					// Dann die Offsets hinzuzählen (bzw. abzuziehen)
					// Zunächst den "von"-Offset der Zeitzone
					calendar.add(Calendar.MILLISECOND, (fromTimeZone.getRawOffset()) * -1);
					// dann ggf. "von"-Sommerzeitoffset berücksichtigen
					if (fromTimeZone.inDaylightTime(calendar.getTime())) {
						int getFromSummerTimeOffset = calendar.getTimeZone().getDSTSavings();
						calendar.add(Calendar.MILLISECOND, getFromSummerTimeOffset * -1);
					}
					// "bis"-Zeitzonen/Sommerzeit-Offset einberechnen
					calendar.add(Calendar.MILLISECOND, toTimeZone.getRawOffset());
					// The daylight check is made on the instant that has already been shifted by
					// the raw offset.
					if (toTimeZone.inDaylightTime(calendar.getTime())) {
						calendar.add(Calendar.MILLISECOND, toTimeZone.getDSTSavings());
					}
					LogTrace.invoke(LogTrace,
							"[WebSync:PayPal] " + getLogMethod + "Kalender-Zeit (nach dem Konvertieren in lokale Zeitzone) ist "
									+ calendar.getTime() + " in " + toTimeZone.getDisplayName());
					// Die beiden Einzelergebnisse in die zwei Strings zeit/datum übernehmen
					SimpleDateFormat datumFormat = new SimpleDateFormat("dd.MM.yyyy");
					// Formatting in GMT prints the shifted fields exactly as they stand, so the
					// JVM default zone does not apply a second offset.
					datumFormat.setTimeZone(fromTimeZone);
					datum = datumFormat.format(calendar.getTime());
					SimpleDateFormat zeitFormat = new SimpleDateFormat("HH:mm:ss");
					zeitFormat.setTimeZone(fromTimeZone);
					zeit = zeitFormat.format(calendar.getTime());

					/*
					 * Den Zeitstempelfeld zusätzlich die Zeitzone entnehmen TIMEZONE0="GMT"&
					 */
					int timezoneStart = dataMessage.indexOf("L_TIMEZONE" + l + "=");
					if (timezoneStart == -1) {
						isSelfException = true; // Exception wird selber verarbeitet
						throw new Exception("Datenzeile 'L_TIMEZONE" + l
								+ "=' in der Ergebnisliste nicht gefunden (idx -1 @ "
								+ transactionID.get(l) + "); Bitte dem Entwickler im Forum melden");
					}
					timezoneStart = dataMessage.indexOf("=", timezoneStart) + 1;
					int timezoneEnd = dataMessage.indexOf("&L", timezoneStart);
					// Zeitzone liegt nun im String timezoneText vor
					// entnehmen
					zeitzone = dataMessage.substring(timezoneStart, timezoneEnd).replace("\"", "").replace(";", ",");
					// wir prüfen hier, ob Sommerzeit oder NICHT Sommerzeit ist und brauchen nicht die Zeitzone unbedingt
					boolean checkDST = toTimeZone.inDaylightTime(calendar.getTime());
					if (!checkDST) {
						zeitzone = "MEZ";
					} else {
						if (checkDST) {
							zeitzone = "MESZ";
						}
					}

					/*
					 * Den Namen des Kontakts entnehmen
					 *
					 * NAME0=Erika%20Beispiel&
					 *
					 */
					// bei Bankeinzahlungen/Auszahlungen/Geldtransfer/Skrill/Amazon Payment gibt es keinen Namen
					int nameStart = dataMessage.indexOf("L_NAME" + l + "=");
					String checkName = "";
					// Without a NAME field checkName stays empty. That selects the special TYPE
					// handling below and rules out the detail request.
					if (nameStart == -1) {
						name = "";
					} else {
						nameStart = dataMessage.indexOf("=", nameStart) + 1;
						int nameEnd = dataMessage.indexOf("&L", nameStart);
						checkName = dataMessage.substring(nameStart, nameEnd).replace("\"", "").replace("'", "").replace(";", ",");
						name = ApiUtils.translateTransactions(checkName, "Name", "", externalLogger, externalProgressMonitor);
					}

					/*
					 * Art der Transaktion entnehmen
					 *
					 * TYPE0="Bezahlung"&
					 *
					 * interessant ...
					 * Subscription Completion
					 * Subscription Creation
					 * Chargeback Reversal
					 * Preapproved Payment Bill Create
					 * Bezahlung
					 * Bill
					 * Initial Payment
					 * Refund
					 * Mobile Payment
					 */
					int artStart = dataMessage.indexOf("L_TYPE" + l + "=");
					String checkArt = "";
					// With no TYPE field, a row whose name contains "PayPal" is skipped, a row
					// with any other non-empty name aborts the run, and a row without a name
					// continues with an empty type.
					if (artStart == -1) {
						// ohne Typ: Buchungen mit "PayPal" im Namen überspringen
						if (!checkName.contains("PayPal")) {
							if (!StringCharUtils.isNullOrEmptyOrNothing(name)) {
								isSelfException = true; // Exception wird selber verarbeitet
								throw new Exception("Datenzeile 'L_TYPE" + l
										+ "=' in der Ergebnisliste nicht gefunden (idx -1 @ "
										+ transactionID.get(l) + "); Bitte dem Entwickler im Forum melden");
							} else {art = "";}
						} else {continue;}
					} else {
						artStart = dataMessage.indexOf("=", artStart) + 1;
						int ArtEnd = dataMessage.indexOf("&L", artStart);
						checkArt = dataMessage.substring(artStart, ArtEnd).replace("\"", "").replace(";", ",");
						art = ApiUtils.translateTransactions(checkArt, "Typ", checkName, externalLogger, externalProgressMonitor);
					}

					// Abonnement-Ereignisse werden nicht ausgewertet
					if (checkArt.equals("Subscription Completion") || checkArt.equals("Subscription Creation"))
						continue;

					/*
					 * Transaktionsstatus entnehmen
					 *
					 * STATUS0="Abgeschlossen"& oder STATUS0="Pending"& ...
					 *
					 */
					int statusStart = dataMessage.indexOf("L_STATUS" + l + "=");
					if (statusStart == -1) {
						isSelfException = true; // Exception wird selber verarbeitet
						throw new Exception("Datenzeile 'L_STATUS" + l
								+ "=' in der Ergebnisliste nicht gefunden (idx -1 @ "
								+ transactionID.get(l) + "); Bitte dem Entwickler im Forum melden");
					}
					statusStart = dataMessage.indexOf("=", statusStart) + 1;
					int statusEnd = dataMessage.indexOf("&L", statusStart);
					String checkStatus = dataMessage.substring(statusStart, statusEnd).replace("\"", "").replace(";", ",");
					// The translated status goes into the CSV, while the raw checkStatus drives
					// the filters. Rows with Created, Canceled, Pending, Suspended or Updated
					// status are skipped before any amount is read.
					status = ApiUtils.translateTransactions(checkStatus, "Status", "", externalLogger, externalProgressMonitor);

					// Transaktionen mit diesen Status werden nicht übernommen
					if (checkStatus.equals("Created") || checkStatus.equals("Canceled") || checkStatus.equals("Pending")
							|| checkStatus.equals("Suspended") || checkStatus.equals("Updated"))
						continue;

					/*
					 * Währung entnehmen
					 *
					 * CURRENCYCODE0=EUR&
					 *
					 */
					int waehrungStart = dataMessage.indexOf("L_CURRENCYCODE" + l + "=");
					if (waehrungStart == -1) {
						isSelfException = true; // Exception wird selber verarbeitet
						throw new Exception("Datenzeile 'L_CURRENCYCODE" + l
								+ "=' in der Ergebnisliste nicht gefunden (idx -1 @ "
								+ transactionID.get(l) + "); Bitte dem Entwickler im Forum melden");
					}
					waehrungStart = dataMessage.indexOf("=", waehrungStart) + 1;
					int waehrungEnd = dataMessage.indexOf("&L", waehrungStart);
					// Currency, gross, fee and net stay as the API's text; they are parsed to
					// numbers only in the final matrix loop.
					waehrung = dataMessage.substring(waehrungStart, waehrungEnd).replace("\"", "").replace(";", ",");

					/*
					 * Bruttobetrag entnehmen
					 *
					 * AMT0=439.00&
					 *
					 */
					int bruttoStart = dataMessage.indexOf("L_AMT" + l + "=");
					if (bruttoStart == -1) {
						isSelfException = true; // Exception wird selber verarbeitet
						throw new Exception("Datenzeile 'L_AMT" + l
								+ "=' in der Ergebnisliste nicht gefunden (idx -1 @ "
								+ transactionID.get(l) + "); Bitte dem Entwickler im Forum melden");
					}
					bruttoStart = dataMessage.indexOf("=", bruttoStart) + 1;
					int bruttoEnd = dataMessage.indexOf("&L", bruttoStart);
					brutto = dataMessage.substring(bruttoStart, bruttoEnd).replace("\"", "").replace(";", ",");

					/*
					 * Betrag der Gebühr entnehmen
					 *
					 * L_FEEAMT0="0.00"
					 *
					 * oder bei Extern-Überweisungen: FEEAMT0="0.03"& -> hier den Beträgen zuordnen
					 */
					int gebuehrStart = dataMessage.indexOf("L_FEEAMT" + l + "=");
					if (gebuehrStart == -1) {
						isSelfException = true; // Exception wird selber verarbeitet
						throw new Exception("Datenzeile 'L_FEEAMT" + l
								+ "=' in der Ergebnisliste nicht gefunden (idx -1 @ "
								+ transactionID.get(l) + "); Bitte dem Entwickler im Forum melden");
					}
					gebuehrStart = dataMessage.indexOf("=", gebuehrStart) + 1;
					int gebuehrEnd = dataMessage.indexOf("&L", gebuehrStart);
					gebuehr = dataMessage.substring(gebuehrStart, gebuehrEnd).replace("\"", "").replace(";", ",");

					/*
					 * Nettobetrag entnehmen
					 *
					 * L_NETAMT0=439.00&
					 *
					 */
					int nettoStart = dataMessage.indexOf("L_NETAMT" + l + "=");
					if (nettoStart == -1) {
						isSelfException = true; // Exception wird selber verarbeitet
						throw new Exception("Datenzeile 'L_NETAMT" + l
								+ "=' in der Ergebnisliste nicht gefunden (idx -1 @ "
								+ transactionID.get(l) + "); Bitte dem Entwickler im Forum melden");
					}
					nettoStart = dataMessage.indexOf("=", nettoStart) + 1;
					// Unlike the other list fields, the net amount ends at the next '&' instead of
					// the next "&L".
					int nettoEnd = dataMessage.indexOf("&", nettoStart);
					netto = dataMessage.substring(nettoStart, nettoEnd).replace("\"", "").replace(";", ",");

					/*
					 * Emailadresse des Verkäufers entnehmen
					 *
					 * EMAIL0=haendler%40shop.example&
					 *
					 */
					boolean setAnEmail = false;
					// When the list already carries an address it becomes the receiver address,
					// and setAnEmail stops the detail response from replacing it.
					if (dataMessage.indexOf("L_EMAIL" + l + "=") >= 0) {
						int an_E_Mail_AdresseStart = dataMessage.indexOf("L_EMAIL" + l + "=");
						an_E_Mail_AdresseStart = dataMessage.indexOf("=", an_E_Mail_AdresseStart) + 1;
						int an_E_Mail_AdresseEnd = dataMessage.indexOf("&L", an_E_Mail_AdresseStart);
						an_E_Mail_Adresse = dataMessage.substring(an_E_Mail_AdresseStart, an_E_Mail_AdresseEnd).replace("\"", "").replace("'", "").replace(";", ",");
						setAnEmail = true;
					}

					/*
					 * Transaktionscode entnehmen
					 *
					 * TRANSACTIONID0="0AB12345CD6789012"
					 *
					 */
					transaktionscode = (String) transactionID.get(l);

					/*  ---------------------------------------------------------------------------------------------------------------
					 *        							Die übrigen Felder werden in einem eigenen API-Aufruf gefüllt
					 *  ---------------------------------------------------------------------------------------------------------------
					 */

					// Detailabruf nur für Zahlungen und Spenden mit passendem Status
					if (!checkArt.equals("Payment") && !checkArt.equals("Authorization") && !checkArt.equals("Donation")
							|| checkArt.equals("Fee Reversal") || checkArt.equals("Temporary Hold") || checkArt.equals("Authorization") || checkArt
								.equals("Bill") || checkStatus.equals("Created") || checkStatus.equals("Canceled") || checkStatus.equals("Reversed") || checkStatus
								.equals("Suspended") || checkStatus.equals("Unclaimed") || StringCharUtils.isNullOrEmptyOrNothing(checkName) || StringCharUtils
								.isNullOrEmptyOrNothing(checkArt) || checkStatus.equals("Returned")) {
						// Because && binds tighter than ||, the test above reads: (not Payment and
						// not Authorization and not Donation), or any listed type or status, or an
						// empty name or type. So a Payment with status Completed and a name gets
						// details, while an Authorization is skipped by its own clause.
						LogDebug.invoke(
								LogDebug,
								"[WebSync:PayPal] "
										+ getLogMethod
										+ "Detailabruf der Transaktion mit der Abrufnummer: '"
										+ l
										+ "' von der Art '" + checkArt + "' und der ID '" + transaktionscode + "' wurde ausgelassen!");
					} else {
							/*
							 *
							 * Daten zur Transaktion mittels neuer API-Anfrage holen
							 *
							 * Adresse (mit Zusatzangaben), Kundennr, Notiz, Artikelnummer, endgültige Trans-Art
							 *
							 */
							LogDebug.invoke(
									LogDebug,
									"[WebSync:PayPal] "
											+ getLogMethod
											+ "API-Detailabruf der Transaktion mit der Abrufnummer: '"
											+ l
											+ "' von der Art '" + checkArt + "' und der ID '" + transaktionscode + "' ...");
							// GetTransactionDetails is requested for this one transaction code,
							// using the same credentials as the search.
							adr = "USER=" + responseUser + "&PWD=" + responsePassword + "&SIGNATURE=" + ResponseSign + "&VERSION=" + "204"
									+ "&METHOD=GetTransactionDetails&TRANSACTIONID=" + transaktionscode;

							send_adr = "https://api-3t.paypal.com/nvp?" + adr;

							try {
								apiresponse = syncWebClient.getPage(send_adr);
								LogDebug.invoke(LogDebug, "[WebSync:PayPal] " + getLogMethod + "apiresponse (Detailabruf): " + apiresponse);
							} catch (Exception error) {
								isSelfException = true;
								throw new Exception("WebDriver-Fehler: " + error.getMessage());
							}

							if (apiresponse == null) throw new Exception("Transaktionsdetails (API) konnten nicht aufgerufen werden!");
							// The raw body is kept for slicing the fields later; the decoded copy
							// is used only for the error check and the logs.
							String detailRawMessage = apiresponse.getWebResponse().getContentAsString(Charset.forName("UTF-8"));
							String detailDataMessage = URLDecoder.decode(detailRawMessage, "UTF-8");
							LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "DetailDataMessage: \n" + detailDataMessage);

							/*
							 * Daten prüfen, Fehler auswerten, wenn Fehler vorhanden
							 */
							try {

								// The context passed on shows date, gross amount, and translated
								// and raw type and status, so the user can identify the failing
								// transaction.
								ApiUtils.checkApiResponse(detailDataMessage, "\nvom: " + datum + " mit Betrag: " + brutto + "\n" + art + " [" + checkArt
										+ "]\n" + status + " [" + checkStatus + "]", externalLogger, externalProgressMonitor, ExternalDialogInterface);

							} catch (Exception error) {
								// Rebuilds the list fields of this transaction in NVP form for the
								// debug log, adding the EMAIL field only when the list had one.
								String transErrorDetail = "L_TIMESTAMP" + l + "=" + timestampText + "&L_TIMEZONE" + l + "=" + zeitzone + "&L_NAME" + l + "=" + checkName + "&L_TYPE" + l + "=" + checkArt;
								if (setAnEmail) transErrorDetail += "&L_EMAIL" + l + "=" + an_E_Mail_Adresse;
								transErrorDetail += "&L_STATUS" + l + "=" + checkStatus + "&L_CURRENCYCODE" + l + "=" + waehrung + "&L_AMT" + l + "=" + brutto + "&L_FEEAMT" + l + "=" + gebuehr + "&L_NETAMT" + l + "=" + netto;
								LogDebug.invoke(
										LogDebug,
										"[WebSync:PayPal] Original API-Response zur Fehleranalyse beim Entwickler (kann sensible Daten enthalten):\n"
										+ "Detailabruf zu Transaktion: " + transErrorDetail + "\n"
										+ "---------------BEGIN API-RESPONSE---------------\n"
										+ detailDataMessage + "\n----------------END API-RESPONSE----------------");

								// The run continues only when the detail response contains both
								// that exact ERRORCODE0 text and that LONGMESSAGE0 text; any other
								// detail error aborts the run.
								if (!(detailDataMessage
										.contains("ERRORCODE0=10004-DIESER-ERROR-IST-WIRD-IM-MOMENT-ANGEZEIGT-ABER-NICHT-IGNORIERT") && detailDataMessage
										.contains("LONGMESSAGE0=The transaction could not be loaded"))) {
									isSelfException = true; // Exception wird selber verarbeitet
									throw new Exception("Fehlermeldung des Servers: " + error.getMessage() + "\nBeim Detailabruf einer Transaktion: "
											+ datum + "; " + brutto + "; " + art + "[" + checkArt + "]; " + status + "[" + checkStatus + "]");
								}
								// After a tolerated error the body is still parsed below; fields
								// that are absent from it stay empty.
								LogWarn.invoke(LogWarn, "[WebSync:PayPal] API-Abruf wird nach Fehlerausgabe fortgesetzt...");
							}

							// Each value below is cut out of the raw body at its '&' and only then
							// URL-decoded, so an encoded %26 inside a value cannot end the value
							// early. Any failure in this block aborts the run with a stack trace.
							try {
								// Die Felder werden einzeln dekodiert, gesucht wird in der undekodierten Antwort
								detailDataMessage = detailRawMessage;
								/*
								 * Emailadresse des Käufers entnehmen
								 *
								 * EMAIL=kaeufer%40mail.example&
								 *
								 */
								if (detailDataMessage.indexOf("&EMAIL=") >= 0) {
									// Matching "&EMAIL=" with the leading '&' avoids hitting
									// RECEIVEREMAIL=. The offset 7 is the length of "&EMAIL=".
									int Von_E_Mail_AdresseStart = detailDataMessage.indexOf("&EMAIL=") + 7;
									int Von_E_Mail_AdresseEnd = detailDataMessage.indexOf("&", Von_E_Mail_AdresseStart);
									von_E_Mail_Adresse = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(Von_E_Mail_AdresseStart,
											Von_E_Mail_AdresseEnd), "UTF-8")).replace("\"", "").replace("'", "").replace(";", ",");
								}

								/*
								 * Emailadresse des Verkäufers entnehmen - nur wenn noch nicht vorhanden
								 *
								 * RECEIVEREMAIL=haendler%40shop.example&
								 *
								 * oder
								 *
								 * RECEIVERBUSINESS="haendler@shop.example"
								 */
								if (!setAnEmail) {
									if (detailDataMessage.indexOf("RECEIVEREMAIL=") >= 0) {
										// 14 is the length of "RECEIVEREMAIL="; when that key is
										// missing, RECEIVERBUSINESS (17 characters with '=') is
										// the fallback.
										int an_E_Mail_AdresseStart = detailDataMessage.indexOf("RECEIVEREMAIL=") + 14;
										int an_E_Mail_AdresseEnd = detailDataMessage.indexOf("&", an_E_Mail_AdresseStart);
										an_E_Mail_Adresse = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(an_E_Mail_AdresseStart,
												an_E_Mail_AdresseEnd), "UTF-8")).replace("\"", "").replace("'", "").replace(";", ",");
									} else if (detailDataMessage.indexOf("RECEIVERBUSINESS=") >= 0) {
										int an_E_Mail_AdresseStart = detailDataMessage.indexOf("RECEIVERBUSINESS=") + 17;
										int an_E_Mail_AdresseEnd = detailDataMessage.indexOf("&", an_E_Mail_AdresseStart);
										an_E_Mail_Adresse = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(an_E_Mail_AdresseStart,
												an_E_Mail_AdresseEnd), "UTF-8")).replace("\"", "").replace("'", "").replace(";", ",");
									}
								}

								/*
								 * Status der Gegenpartei entnehmen
								 *
								 * PAYERSTATUS=unverified&
								 *
								 */
								if (detailDataMessage.indexOf("&PAYERSTATUS=") >= 0) {
									// 13 is the length of "&PAYERSTATUS=".
									int status_der_GegenparteiStart = detailDataMessage.indexOf("&PAYERSTATUS=") + 13;
									int status_der_GegenparteiEnd = detailDataMessage.indexOf("&", status_der_GegenparteiStart);
									status_der_Gegenpartei = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(status_der_GegenparteiStart,
											status_der_GegenparteiEnd), "UTF-8")).replace("\"", "").replace("'", "").replace(";", ",");
								}

								/*
								 * Adressstatus entnehmen
								 *
								 * ADDRESSSTATUS=none&
								 *
								 */
								if (detailDataMessage.indexOf("&ADDRESSSTATUS=") >= 0) {
									// 15 is the length of "&ADDRESSSTATUS=".
									int adressstatusStart = detailDataMessage.indexOf("&ADDRESSSTATUS=") + 15;
									int adressstatusEnd = detailDataMessage.indexOf("&", adressstatusStart);
									adressstatus = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(adressstatusStart, adressstatusEnd), "UTF-8")).replace(
											"\"", "").replace("'", "").replace(";", ",");
								}

								/*
								 * Verwendungszweck entnehmen
								 *
								 * L_NAME0=0297%3a458095+1455200105&
								 *
								 */
								if (detailDataMessage.indexOf("&L_NAME0=") >= 0) {
									// Reads L_NAME0, L_NAME1 and so on until the first missing
									// index, joining the values with ", " into the purpose text.
									int feldnr = 0;
									do {
										int verwendungszweckStart = detailDataMessage.indexOf("&L_NAME" + feldnr);
										verwendungszweckStart = detailDataMessage.indexOf("=", verwendungszweckStart) + 1;
										int verwendungszweckEnd = detailDataMessage.indexOf("&L", verwendungszweckStart);
										String verwendungszweckText = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(verwendungszweckStart,
												verwendungszweckEnd), "UTF-8"));
										// Base64-Feld decoden
										if (verwendungszweckText.indexOf("BASE64_") >= 0) {
									    // An entry containing "BASE64_" must also contain the end
									    // marker, otherwise the run aborts. The part up to that
									    // marker is decoded from Base64 and read as UTF-8 text.
									    int endOfBase64 = verwendungszweckText.indexOf("xxxBASE64_ENDxxx");
									    if (endOfBase64 == -1) throw new Exception("Das Ende dieser Base64-Zeile konnte nicht ermittelt werden: " + verwendungszweckText);
									     byte[] Base64byte = DatatypeConverter.parseBase64Binary(new String(verwendungszweckText.substring(18,endOfBase64)));
									    verwendungszweckText = StringCharUtils.shrinkString(new String(Base64byte, "UTF-8"));
										}
										if (feldnr == 0) {
											verwendungszweck = verwendungszweckText;
										} else {
											verwendungszweck += ", " + verwendungszweckText;
										}
										feldnr++;
									} while (detailDataMessage.indexOf("&L_NAME" + feldnr + "=") >= 0);

									// z.B. Text wurde in ein Element der PayPal-API gesetzt

										if ((verwendungszweck.indexOf("BASE64_") >= 0) && (detailDataMessage.indexOf("&SUBJECT=") >= 0)) {
										// noch Base64 enthalten: stattdessen den Betreff verwenden
										int verwendungszweckStart = detailDataMessage.indexOf("&SUBJECT=") + 9;
										// Used when the joined purpose still contains "BASE64_":
										// the SUBJECT value, starting 9 characters after the match
										// (the length of "&SUBJECT="), replaces it entirely.
										int verwendungszweckEnd = detailDataMessage.indexOf("&", verwendungszweckStart);
										verwendungszweck = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(verwendungszweckStart, verwendungszweckEnd), "UTF-8"));
									}
								} else if (detailDataMessage.indexOf("&SUBJECT=") >= 0) {
									// When there is no L_NAME0, SUBJECT is the only source of the
									// purpose.
									int verwendungszweckStart = detailDataMessage.indexOf("&SUBJECT=") + 9;
									int verwendungszweckEnd = detailDataMessage.indexOf("&", verwendungszweckStart);
									verwendungszweck = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(verwendungszweckStart,
											verwendungszweckEnd), "UTF-8"));
								}

								// Entferne Shopping Cart text aus Verwendungszweck
								verwendungszweck = verwendungszweck.replace("Shopping Cart", "");
								// "-Zeichen korrekt behandeln
								if (verwendungszweck.startsWith("\"")) {verwendungszweck = verwendungszweck.replaceAll("\"", "'");} else {verwendungszweck = verwendungszweck.replaceAll("\"", "\\\"");}
								// Semicolons become commas because the value is written into a
								// semicolon-separated row.
								verwendungszweck = verwendungszweck.replace(";", ",");

								/*
								 * Artikelnummer entnehmen
								 *
								 * L_NUMBER0=5597040&
								 *
								 */
								if (detailDataMessage.indexOf("&L_NUMBER0=") >= 0) {
									// Article numbers L_NUMBER0, L_NUMBER1 and so on are joined
									// with single spaces until the first missing index.
									int feldnr = 0;
									do {
										int artikelnummerStart = detailDataMessage.indexOf("&L_NUMBER" + feldnr);
										artikelnummerStart = detailDataMessage.indexOf("=", artikelnummerStart) + 1;
										int artikelnummerEnd = detailDataMessage.indexOf("&", artikelnummerStart);
										if (feldnr == 0) {
											artikelnummer = URLDecoder.decode(detailDataMessage.substring(artikelnummerStart, artikelnummerEnd), "UTF-8").replace("\"", "").replace("'", "").replace(";", ",");
										} else {
											artikelnummer += " " + URLDecoder.decode(detailDataMessage.substring(artikelnummerStart, artikelnummerEnd), "UTF-8").replace("\"", "").replace("'", "").replace(";", ",");
										}
										feldnr++;
									} while (detailDataMessage.indexOf("&L_NUMBER" + feldnr + "=") >= 0);
								}

								/*
								 * Betrag für Versandkosten entnehmen
								 *
								 * SHIPPINGAMT=0.00&
								 *
								 */
								if (detailDataMessage.indexOf("&SHIPPINGAMT=") >= 0) {
									// Shipping, insurance and tax amounts are copied as decoded
									// text after their key lengths of 13, 17 and 8.
									int betrag_fuer_VersandkostenStart = detailDataMessage.indexOf("&SHIPPINGAMT=") + 13;
									int betrag_fuer_VersandkostenEnd = detailDataMessage.indexOf("&", betrag_fuer_VersandkostenStart);
									betrag_fuer_Versandkosten = URLDecoder.decode(detailDataMessage.substring(betrag_fuer_VersandkostenStart, betrag_fuer_VersandkostenEnd), "UTF-8").replace(
											"\"", "").replace("'", "").replace(";", ",");
								}

								/*
								 * Betrag für Versicherung entnehmen
								 *
								 * INSURANCEAMOUNT=0.00&
								 *
								 */
								if (detailDataMessage.indexOf("&INSURANCEAMOUNT=") >= 0) {
									int versicherungsbetragStart = detailDataMessage.indexOf("&INSURANCEAMOUNT=") + 17;
									int versicherungsbetragEnd = detailDataMessage.indexOf("&", versicherungsbetragStart);
									versicherungsbetrag = URLDecoder.decode(detailDataMessage.substring(versicherungsbetragStart, versicherungsbetragEnd), "UTF-8").replace("\"", "").replace(
											"'", "").replace(";", ",");
								}

								/*
								 * Umsatzsteuer entnehmen
								 *
								 * TAXAMT=0.00&
								 *
								 */
								if (detailDataMessage.indexOf("&TAXAMT=") >= 0) {
									int umsatzsteuerStart = detailDataMessage.indexOf("&TAXAMT=") + 8;
									int umsatzsteuerEnd = detailDataMessage.indexOf("&", umsatzsteuerStart);
									umsatzsteuer = URLDecoder.decode(detailDataMessage.substring(umsatzsteuerStart, umsatzsteuerEnd), "UTF-8").replace("\"", "").replace("'", "").replace(
											";", ",");
								}

								/*
								 * Angebotsende entnehmen
								 *
								 * CLOSINGDATE=2016-07-08T08%3a23%3a00Z&
								 *
								 */
								if (detailDataMessage.indexOf("&CLOSINGDATE=") >= 0) {
									// The CLOSINGDATE value is rearranged from yyyy-MM-dd into
									// dd.MM.yyyy and its time is dropped. The timestamp variables
									// reused here are no longer needed, since datum and zeit are
									// already set.
									timestampStart = detailDataMessage.indexOf("CLOSINGDATE=") + 12;
									timestampEnd = detailDataMessage.indexOf("&", timestampStart);
									timestampText = detailDataMessage.substring(timestampStart, timestampEnd).replace("\"", "").replace("'", "").replace(";", ",");
									datumZeit = timestampText.split("T");
									datumTeile = datumZeit[0].split("-");
									// Datum als TT.MM.JJJJ zusammenbauen
									angebotsende = datumTeile[2] + "." + datumTeile[1] + "." + datumTeile[0];
								}

								/*
								 * Rechnungsnummer entnehmen
								 *
								 * INVNUM=INV2-XXXX-XXXX-XXXX&
								 *
								 */
								if (detailDataMessage.indexOf("&INVNUM=") >= 0) {
									// 8 is the length of "&INVNUM=".
									int rechnungsnummerStart = detailDataMessage.indexOf("&INVNUM=") + 8;
									int rechnungsnummerEnd = detailDataMessage.indexOf("&", rechnungsnummerStart);
									rechnungsnummer = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(rechnungsnummerStart, rechnungsnummerEnd), "UTF-8"))
											.replace("\"", "").replace("'", "").replace(";", ",");
								}

								/*
								 * Adresse entnehmen
								 * Die Adresse ist durch Tags von PayPal zusammengesetzt, die wir entfernen müssen
								 *
								 * SHIPTOSTREET=Hauptstr.%201&
								 * SHIPTOSTREET2=1.%20Stock&		(Hinweis 1.Stock, davor kein Leerzeichen...)
								 * SHIPTOCITY=12345%20Musterheim&
								 *
								 */
								if (detailDataMessage.indexOf("&SHIPTOSTREET=") >= 0) {
									// The address parts each skip their own key length: street 14,
									// street2 15, city 12, state 13, zip 11, country name 19.
									int adresseStart = detailDataMessage.indexOf("&SHIPTOSTREET=") + 14;
									int adresseEnd = detailDataMessage.indexOf("&", adresseStart);
									adresse = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(adresseStart, adresseEnd), "UTF-8")).replace("\"", "").replace("'", "").replace(
											";", ",");
								}
								if (detailDataMessage.indexOf("&SHIPTOSTREET2=") >= 0) {
									int zusaetzliche_AngabenStart = detailDataMessage.indexOf("&SHIPTOSTREET2=") + 15;
									int zusaetzliche_AngabenEnd = detailDataMessage.indexOf("&", zusaetzliche_AngabenStart);
									zusaetzliche_Angaben = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(zusaetzliche_AngabenStart,
											zusaetzliche_AngabenEnd), "UTF-8")).replace("\"", "").replace("'", "").replace(";", ",");
								}
								if (detailDataMessage.indexOf("&SHIPTOCITY=") >= 0) {
									int ortStart = detailDataMessage.indexOf("&SHIPTOCITY=") + 12;
									int ortEnd = detailDataMessage.indexOf("&", ortStart);
									ort = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(ortStart, ortEnd), "UTF-8")).replace("\"", "").replace("'", "").replace(
											";", ",");
								}
								if (detailDataMessage.indexOf("&SHIPTOSTATE=") >= 0) {
									int staat_Provinz_RegionStart = detailDataMessage.indexOf("&SHIPTOSTATE=") + 13;
									int staat_Provinz_RegionEnd = detailDataMessage.indexOf("&", staat_Provinz_RegionStart);
									staat_Provinz_Region = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(staat_Provinz_RegionStart,
											staat_Provinz_RegionEnd), "UTF-8")).replace("\"", "").replace("'", "").replace(";", ",");
								}
								if (detailDataMessage.indexOf("&SHIPTOZIP=") >= 0) {
									int PLZStart = detailDataMessage.indexOf("&SHIPTOZIP=") + 11;
									int PLZEnd = detailDataMessage.indexOf("&", PLZStart);
									plz = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(PLZStart, PLZEnd), "UTF-8")).replace("\"", "").replace("'", "").replace(
											";", ",");
								}
								if (detailDataMessage.indexOf("&SHIPTOCOUNTRYNAME=") >= 0) {
									int landStart = detailDataMessage.indexOf("&SHIPTOCOUNTRYNAME=") + 19;
									int landEnd = detailDataMessage.indexOf("&", landStart);
									land = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(landStart, landEnd), "UTF-8")).replace("\"", "").replace("'", "").replace(
											";", ",");
								}

								/*
								 * Notiz / Memo entnehmen
								 *
								 * NOTE=Fuer%20ihr%20Geburtstaggeschenk!&
								 *
								 */
								if (detailDataMessage.indexOf("&NOTE=") >= 0) {
									// 6 is the length of "&NOTE="; the note ends up in the last
									// column and later feeds the comment text.
									int notizStart = detailDataMessage.indexOf("&NOTE=") + 6;
									int notizEnd = detailDataMessage.indexOf("&", notizStart);
									notiz = StringCharUtils.shrinkString(URLDecoder.decode(detailDataMessage.substring(notizStart, notizEnd), "UTF-8"));
								}
								// "-Zeichen korrekt behandeln
								if (notiz.startsWith("\"")) {notiz = notiz.replaceAll("\"", "'");} else {notiz = notiz.replaceAll("\"", "\\\"");}
								notiz = notiz.replace(";", ",");
							} catch (Exception error) {
								// Flags the failure and attaches the stack trace, so the log shows
								// which field could not be read.
								isSelfException = true;
								throw new Exception("Die Transaktionsdaten konnten nicht ohne Fehler ausgelesen werden (siehe Log)\nLog-Eintrag: "
										+ ExceptionUtils.getStackTrace(error));
							}

						}

					/*
					 * ---------------------------------------------------------------------------------------------------------------
					 *
					 * Datenzeile an den Kontoauszug anhängen
					 *
					 * ---------------------------------------------------------------------------------------------------------------
					 */

					if (transData == null) throw new Exception("Der Kontoauszug konnte nicht erstellt werden! (TransData=NULL)");

					// Gebührenrückbuchungen, Autorisierungen, Stornos und Rechnungen nicht übernehmen
					if ((checkArt.equals("Fee Reversal")) || (checkArt.equals("Authorization")) || (checkStatus.equals("Canceled"))
							|| (checkArt.equals("Bill"))) {
					} else {
						// Writes 31 values in header order. Fee Reversal, Authorization, Bill and
						// Canceled rows are left out, even when their details were read.
						transData += datum + ";" + zeit + ";" + zeitzone + ";" + name + ";" + art + ";" + status + ";" + waehrung + ";"
								+ brutto + ";"
								+ gebuehr + ";" + netto + ";" + von_E_Mail_Adresse + ";"
								+ an_E_Mail_Adresse + ";" + transaktionscode + ";" + status_der_Gegenpartei + ";" + adressstatus + ";"
								+ verwendungszweck + ";" + artikelnummer + ";" + betrag_fuer_Versandkosten + ";" + versicherungsbetrag + ";"
								+ umsatzsteuer + ";" + kaeufer_ID + ";" + angebotsende + ";" + rechnungsnummer + ";" + guthaben + ";" + adresse + ";"
								+ zusaetzliche_Angaben + ";" + ort + ";" + staat_Provinz_Region + ";" + plz + ";" + land + ";" + notiz + "\n";
					}

				}

				// After the window that ends at now, the loop stops; otherwise both bounds move
				// forward by exactly one interval.
				if (lastIntervall) {
					stopAPIcall = true;
				} else {
					// Grenzen des Stapels setzen für den nächsten Durchlauf
					fromDate.setTime(fromDate.getTime() + intervall);
					toDate.setTime(toDate.getTime() + intervall);
					// Using >= means a window that would end exactly at DateNow also becomes the
					// last one, ending at DateNow.
					if (toDate.getTime() >= DateNow.getTime()) {
						lastIntervall = true;
						toDate = DateNow; // das letzte Intervall wird bis jetzt abgefragt
					}
				}

			} while (!stopAPIcall);

			/*
			 * Auf Fehler prüfen
			 */
			try {
				// Receives the finished CSV text and the Page of the last request made, which may
				// be a detail request rather than a search.
				WebUtils.checkResponse(transData, apiresponse, externalLogger, externalProgressMonitor, ExternalDialogInterface);
			} catch (Exception error) {
				isSelfException = true; // Exception wird selber verarbeitet
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod
					+ "formated apiResponse: \n\n====================== BEGIN DATA ======================\n"
					+ transData + "\n======================= END DATA =======================\n");

			/*
			 * nochmals Daten prüfen, unabhängig von den Bank-Fehlerankündigungen
			 */

			if (transData.contains("<html") || transData.contains("<head")) throw new Exception(
					"Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen oder überprüfen Sie dies mit einem manuellen Download auf der Bank-Homepage");

			String[] DataResponse = new String[2];
			DataResponse[0] = transData;
			DataResponse[1] = String.valueOf(amount);

			/*
			 * Daten in eine Matrix aufteilen, entleeren
			 */

			transData = transData.replace("\u26AA", "");
			transData = transData.replace("\u26AB", "");
			transData = transData.replace("\u26AC", "");
			transData = transData.replace("\u26AD", "");
			transData = transData.replace("\u26AE", "");
			transData = transData.replace("\u26AF", "");

			// "\/" is first turned into "/", then every remaining backslash is removed, before
			// quotes are escaped for the split below.
			transData = transData.replace("\\/", "/");
			transData = transData.replace("\\", "");

			String[][] matrixArrayData = null;

			// Passes '"' as the quote character and ';' as the separator. Each quote in the text
			// is first preceded by a backslash.
			matrixArrayData = StringCharUtils.data2matrixArray(transData.replace("\"", "\\\""), '"', ';', externalLogger);

			/*
			 * Abziehen der Gebühren
			 */

			ArrayList transactionDataList = new ArrayList();
			int arrayRowCount = 0;
			// The running balance starts at the fetched balance rounded to 2 places. Each emitted
			// row receives the balance before its own amount is taken off, walking the matrix from
			// its last row upward.
			double Saldo = StringCharUtils.mathRound(amount, 2);
			// This local shadows nothing, because the earlier prevNetto was declared inside the
			// loop body and is out of scope here.
			double prevNetto = 0;

			// die Zeilen in umgekehrter Reihenfolge auslesen und übergeben
			for (int i = matrixArrayData.length - 1; i >= 0; i--) {

				// Empty rows and rows whose first column is empty are skipped, including a
				// trailing empty line after the last newline.
				if (matrixArrayData[i] == null) {
					continue;
				} else {
					if (StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) {
						continue;
					} else {
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] "
								+ getLogMethod
								+ "matrixArrayData: Zeile Nr. "
								+ i
								+ " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");
					}
				}

				/*
				 * Wenn die Zeile mit min. 3x%NUMBER(.%NUMBER)% beinhaltet, ist es eine Umsatzzeile
				 * wir übertragen ab nun alle Umsatzzeilen der Paypal-API in das globale Array-Format
				 */

				try {
					// A transaction row starts with dd.MM.yyyy, which splits on '.' into three
					// numeric parts. The header word "Datum" gives one part that does not parse,
					// so it raises NumberFormatException and is skipped.
					String[] CheckColumn = matrixArrayData[i][0].split("\\.");
					float testnumber = Float.parseFloat(CheckColumn[0]);
					testnumber = Float.parseFloat(CheckColumn[1]);
					testnumber = Float.parseFloat(CheckColumn[2]);
					LogTrace.invoke(LogTrace,
							"[WebSync:PayPal] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");

				} catch (NumberFormatException e) {
					// keine Umsatzzeile, überspringen
					continue;
				} catch (ArrayIndexOutOfBoundsException e) {
					// hier liegen wir richtig, da ein leeres Element [0] existiert!
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + e.toString());
					// Fewer than three dot-separated parts throws ArrayIndexOutOfBoundsException,
					// and such a row is skipped as well.
					continue;
				}

				LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "MatrixArrayData to Read: Zeile Nr.: " + i + " wird ausgelesen: "
						+ ArrayUtils.toString(matrixArrayData[i]));

				try {

					/*
					 * Gebühren von der Bruttosumme abziehen
					 *
					 */

					double gebuehr = Double.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][8]).replaceAll(",", ".").replaceAll("&nbsp;", "")
							.replaceAll("\u00A0", "").replaceAll("€", "").replaceAll("&euro;", "").replaceAll("\\+", "").replaceAll("\\s+", "").trim());
					// The fee string is normalised before parsing: comma to dot, with non-breaking
					// spaces, euro signs, plus signs and whitespace removed. A zero fee produces
					// no fee row.
					if (gebuehr != 0) {

						// Hat die Gebühr ein Minuszeichen? Dann ist es eine normale Gebühr, sonst eine noch nicht abgezogene Rückbuchung
						String GebuehrArt = "PayPal-Gebühren";
						// String.valueOf(-0.5) is "-0.5", so a negative fee is a normal fee. A
						// positive value is labelled as a reversed fee.
						if (String.valueOf(gebuehr).indexOf("-") == -1) {
							GebuehrArt = "Widerrufene Gebühr";
						}

						// Row layout: 0 booking date, 1 value date (the same Date object), 2
						// amount, 3 balance, 4 currency, 5 type, 6 purpose, 7 IBAN, 8 BIC, 9
						// counterparty name, 10 counterparty number, 11 bank code, 12 comment, 13
						// primanota, 14 customer reference, 15 to 17 empty references, 18 row
						// number, 19 false marker.
						transactionDataList.add(new ArrayList());

						// Buchungsdatum aus der Datumsspalte, Valuta gleich Buchungsdatum
						String[] arraydatum = matrixArrayData[i][0].substring(0, 10).split("\\.");
						((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils
								.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0],
										10)));
						// Buchungsdatum
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(((ArrayList) transactionDataList.get(arrayRowCount)).get(0));

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.mathRound(gebuehr, 2));
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.mathRound(Saldo, 2));
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][6]);

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(GebuehrArt);

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(GebuehrArt);
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));

						String Kommentar = "";
						// For a non-EUR row the real currency is appended to the fee text, since
						// the amount itself carries no conversion.
						if (!matrixArrayData[i][6].equals("EUR")) {
							Kommentar = "Tatsächliche Währung: " + matrixArrayData[i][6];
						}
						// Die Transaktionsnummer kommt in den Buchungstext, damit Gebühren sauber abgeglichen und verbucht werden können
						if (!StringCharUtils.isNullOrEmptyOrNothing(Kommentar)) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(GebuehrArt + " zur Transaktion: " + matrixArrayData[i][12] + "\n\n"
									+ Kommentar);
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(GebuehrArt + " zur Transaktion: " + matrixArrayData[i][12]);
						}
						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));

						// Transaktionscode als Primanota-Bezug
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][12])) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][12]);
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						}

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));

						// Status als Kundenreferenz
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][5])) {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][5]);
						} else {
							((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
						}

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));

						// Zeilennummer des Auszugs für die Eindeutigkeit

						((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i + 1));

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));

						((ArrayList) transactionDataList.get(arrayRowCount)).add(false);

						LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
								+ "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));

						// Execute next row
						arrayRowCount++;

						// The balance moves past the fee. With a balance of 100.00, a gross of
						// 20.00 and a fee of -0.50, the fee row shows 100.00, the transaction row
						// shows 100.50, and the next balance is 80.50. Both rows carry the same
						// row number i+1.
						Saldo = StringCharUtils.mathRound(Saldo - gebuehr, 2);

					}

					/*
					 * Weiteres auslesen und übergeben
					 *
					 */

					transactionDataList.add(new ArrayList());

					// Buchungsdatum aus der Datumsspalte, Valuta gleich Buchungsdatum
					String[] arraydatum = matrixArrayData[i][0].substring(0, 10).split("\\.");
					((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer
							.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10))); // Buchungsdatum
					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(((ArrayList) transactionDataList.get(arrayRowCount)).get(0));

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));

					// The amount is the gross column; the fee has already been booked as its own
					// row above.
					double Betrag = Double.parseDouble(StringCharUtils.shrinkString(matrixArrayData[i][7]).replaceAll(",", ".").replaceAll("&nbsp;", "")
							.replaceAll("\u00A0", "").replaceAll("€", "").replaceAll("&euro;", "").replaceAll("\\+", "").replaceAll("\\s+", "").trim());
					((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.mathRound(Betrag, 2));

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.mathRound(Saldo, 2));

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][6]);

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][4]);

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));

					// The purpose combines the purpose column with " Artikelnummer " plus the
					// article column, and anything between '<' and '>' is then stripped by a
					// non-greedy regex.
					String purpbuild = new String();
					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][15])) {
						purpbuild = matrixArrayData[i][15];
					}
					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][16])) {
						purpbuild = purpbuild + " Artikelnummer " + matrixArrayData[i][16];
					}

					((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(purpbuild.replaceAll("\\<.*?\\>", "")));

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));

					// The counterparty number is the sender address when it differs from the login
					// address, otherwise the receiver address when it differs. For example, with
					// login A, sender A and receiver B, the result is B.
					String ggktonr = "";
					String email_von = StringCharUtils.shrinkString(matrixArrayData[i][10].toLowerCase()).replaceAll("\\s", "");
					String email_an = StringCharUtils.shrinkString(matrixArrayData[i][11].toLowerCase()).replaceAll("\\s", "");
					String checkmail = StringCharUtils.shrinkString(Kundennummer.toLowerCase()).replaceAll("\\s", "");

					// ggktonr Auto-reduziert auf 34 Zeichen
					if (ggktonr.length() > 34) {
						ggktonr = ggktonr.substring(0, 34);
					}
					if (!StringCharUtils.isNullOrEmptyOrNothing(email_von)) {
						if (!email_von.equals(checkmail)) ggktonr = email_von;
					}
					if (StringCharUtils.isNullOrEmptyOrNothing(ggktonr) && (!StringCharUtils.isNullOrEmptyOrNothing(email_an))) {
						if (!email_an.equals(checkmail)) if (!StringCharUtils.isNullOrEmptyOrNothing(email_an)) ggktonr = email_an;
					}

					// The name column becomes the counterparty name, or an empty string when it is
					// blank.
					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][3])) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][3]);
					} else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(ggktonr);

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));

					// The comment names the real currency for non-EUR rows and appends the note
					// column, adding a "Hinweis" separator only when both parts are present.
					String Kommentar = "";
					if (!matrixArrayData[i][6].equals("EUR")) {
						Kommentar = "Tatsächliche Währung: " + matrixArrayData[i][6];
						if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][30])) {
							Kommentar += "\nHinweis: ";
						}
					}
					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][30])) {
						Kommentar += matrixArrayData[i][30];
					}
					((ArrayList) transactionDataList.get(arrayRowCount)).add(Kommentar);

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));

					// The transaction code serves as the primanota value and the status as the
					// customer reference, the same as on fee rows.
					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][12])) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][12]);
					} else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));

					if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][5])) {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(matrixArrayData[i][5]);
					} else {
						((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
					}

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i + 1));

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));

					((ArrayList) transactionDataList.get(arrayRowCount)).add(false);

					LogTrace.invoke(LogTrace, "[WebSync:PayPal] " + getLogMethod + "transactionDataList[" + arrayRowCount
							+ "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));

					// Execute next row
					arrayRowCount++;

					// Subtracting the gross amount gives the balance for the next, earlier row of
					// the walk.
					Saldo = StringCharUtils.mathRound(Saldo - Betrag, 2);

				} catch (Exception err) {
					// Any parse or index failure in this row aborts the run with the stack trace
					// attached.
					isSelfException = true; // Exception wird selber verarbeitet
					throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "
							+ ExceptionUtils.getStackTrace(err));
				}

			}

			// The flag and label arguments are passed through to StatementWorker, which returns
			// the rows in its own order.
			ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "inclInterBalace", externalLogger,
					externalProgressMonitor);
			// The header list is built first, so its entries come before all transaction rows in
			// the returned list.
			ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("PayPal", responseUser, amount, amount, 0, fromDateSimple,
					toDateSimple);

			sortetBankArrayListAndData.addAll(sortetTransactionDataList);

			return sortetBankArrayListAndData;

		} catch (Exception error) {
			// A flagged exception passes on only its message. Anything else, such as a parse
			// failure or a null page, gets a generic prefix and the full stack trace.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
			}
		}

	}

}
