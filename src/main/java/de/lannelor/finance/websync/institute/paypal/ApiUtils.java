/*
 * Parses decoded API reply strings and fetched page text into readable error messages, and
 * translates English transaction and error labels into German. checkApiResponse is the entry point
 * for API replies. It reads ACK and the first error fields, asks translateAPIerrors for a German
 * hint, then reports through a logger, a progress monitor and a dialog class, each passed in as a
 * Class and reached by reflection. getErrorString and formErrorMessage cut error text out of
 * fetched pages, and translateTransactions rewrites labels of transaction rows. No method keeps
 * state; failures inside each try block are rethrown as a plain Exception with a German prefix.
 */
package de.lannelor.finance.websync.institute.paypal;

import de.lannelor.finance.websync.utils.StringCharUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;

@SuppressWarnings("static-method")
public class ApiUtils {

	/*****************************************************
	 * Methode: checkApiResponse
	 ******************************************************/
	public static String checkApiResponse(String dataMessage, String details, Class<?> externalLogger,
			Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		// These lookups run outside the try block, so a class without a public warn(String),
		// log(String) or warn/error(String, String) fails with the raw reflection exception. Each
		// invoke passes the Method itself as receiver, which reflection ignores only for static
		// methods, so these members must be static.
		Method LogWarn = externalLogger.getMethod("warn", new Class[] { String.class });
		Method MonitorLog = externalProgressMonitor.getMethod("log", new Class[] { String.class });
		Method DialogWarn = externalDialogInterface.getMethod("warn", new Class[] { String.class, String.class });
		Method DialogError = externalDialogInterface.getMethod("error", new Class[] { String.class, String.class });

		String getLogMethod = "[CheckApiResponse] ";

		// Marks exceptions thrown on purpose below, so the catch block can tell them apart from
		// unexpected failures such as substring index errors.
		boolean isSelfException = false;
		try {
			// Expects name=value pairs joined by '&'. A text without any ACK key, including an
			// empty string, goes to the else branch and is rejected; a null dataMessage fails here
			// and is wrapped as unexpected.
			if (dataMessage.contains("ACK=")) {
				/*
				 * FEHLER METHODIK NEU: - ACK=Failure - L_SHORTMESSAGE0=Blabla - L_LONGMESSAGE0=Blabla - L_ERRORCODE0=12345
				 * - L_SEVERITYCODE0=Blabla (optional)
				 * Bsp:NEU=ACK%3DSuccess%26VERSION%3D93.0%26BUILD%3D3450986%26L_ERRORCODE0%3D10005%26L_SHORTMESSAGE0%3DSecurity%20error%26L_
				 * LONGMESSAGE0%3DVersion%2093.0%20is%20not%20supported.%20The%20minimum%20supported%20version%20is%2053.0.%
				 * 26L_SEVERITYCODE0%3DError%26CORRELATIONID%3D29ed1a2eeb393%26TIMEST
				 */
				int ackStart = dataMessage.indexOf("ACK=") + 4;
				// A value runs from just after its key to the next '&'. Example: for
				// 'ACK=Failure&VERSION=204', ackStart points at 'F' and ackText is 'Failure'. If
				// ACK is the last pair, indexOf gives -1, substring throws, and the catch reports
				// an unexpected error.
				int ackEnd = dataMessage.indexOf("&", ackStart);
				String ackText = dataMessage.substring(ackStart, ackEnd);

				// Only the exact value Success passes silently; any other value, even one
				// differing only in case, takes the error path.
				if (ackText.equals("Success")) {
					// It's all right
					/* Sonst -> Fehler: PayPal liefert brauchbare Meldung */
				} else {
					// Only the first error entry (index 0) is read. Each added constant is its
					// key's length, so the start lands on the value: 13 for L_ERRORCODE0=, 16 for
					// L_SHORTMESSAGE0= and L_SEVERITYCODE0=, 15 for L_LONGMESSAGE0=.
					int codeStart = dataMessage.indexOf("L_ERRORCODE0=") + 13;
					int codeEnd = dataMessage.indexOf("&", codeStart);
					String codeText = dataMessage.substring(codeStart, codeEnd);

					int smStart = dataMessage.indexOf("L_SHORTMESSAGE0=") + 16;
					int smEnd = dataMessage.indexOf("&", smStart);
					String smtext = dataMessage.substring(smStart, smEnd);

					int lmStart = dataMessage.indexOf("L_LONGMESSAGE0=") + 15;
					int lmEnd = dataMessage.indexOf("&", lmStart);
					String lmtext = dataMessage.substring(lmStart, lmEnd);

					// Example: for '...&L_SEVERITYCODE0=Error&CORRELATIONID=ab', sctext becomes
					// 'Error&CORRELATIONID=ab', so all later pairs appear in the dialog and
					// exception text.
					int scStart = dataMessage.indexOf("L_SEVERITYCODE0=") + 16;
					int scEnd = dataMessage.indexOf("&", scStart);
					// Severity code is taken up to the end of the message
					String sctext = dataMessage.substring(scStart);

					// TRANSLATE errors
					String gerText = translateAPIerrors(codeText, lmtext, externalLogger, externalProgressMonitor);

					/* FEHLERTEST UND MELDUNG */
					if ((codeText.equals("10004")) && (lmtext.equals("The transaction could not be loaded"))) {
						// WARNING ONLY, SEND A WARNING
						LogWarn.invoke(LogWarn, InstitutOptions.LOGIDENT + getLogMethod
								+ "Warnung wegen Error 10004: The transaction could not be loaded; Folgefehler nicht ausgeschlossen");
						// The progress monitor gets the same warning without the log prefix.
						MonitorLog.invoke(MonitorLog,
								"Warnung wegen Error 10004: The transaction could not be loaded; Folgefehler nicht ausgeschlossen");
						// The dialog lists ACK, code, both messages, severity, the caller's record
						// details and the German hint; InstitutOptions.LOGO_PATH is passed as the
						// second argument.
						DialogWarn.invoke(DialogWarn,
								InstitutOptions.LOGIDENT + getLogMethod + "\n" + "-------------------------------\n"
										+ "ACK: " + ackText + "\n" + "ErrorCode: " + codeText + "\n" + "Short Message: "
										+ smtext + "\n\n" + "Long Message:\n" + lmtext + "\n\n" + "SeverityCode: "
										+ sctext + "\n" + "-------------------------------\n\n" + "Datensatzdetails: "
										+ details + "\n\n\n" + "Dies könnte Übersetzt soviel bedeuten wie:\n\n"
										+ gerText,
								InstitutOptions.LOGO_PATH);

						// Code 10004 with exactly this long message is the one failure that does
						// not abort: after the log, monitor and warning dialog, the method returns
						// normally, as on Success.
						return null;
					} else {
						// SEND ANY OTHER ERROR
						DialogError.invoke(DialogError,
								InstitutOptions.LOGIDENT + getLogMethod + "\n" + "-------------------------------\n"
										+ "ACK: " + ackText + "\n" + "ErrorCode: " + codeText + "\n" + "Short Message: "
										+ smtext + "\n\n" + "Long Message:\n" + lmtext + "\n\n" + "SeverityCode: "
										+ sctext + "\n" + "-------------------------------\n\n" + "Datensatzdetails: "
										+ details + "\n\n\n" + "Dies könnte Übersetzt soviel bedeuten wie:\n\n"
										+ gerText,
								InstitutOptions.LOGO_PATH);

						// The flag is set only after the dialog call, so a failing dialog is
						// reported as an unexpected error with stack trace. When severity is the
						// last pair, the message looks like '(Error) Username/Password is
						// incorrect [Security error]'.
						isSelfException = true;
						throw new Exception("(" + sctext + ") " + lmtext + " [" + smtext + "]");
					}
				}
			}

			else {
				/*------> 1. Fehler Check --> ungültiger Datensatz (ACK nicht vorhanden) */
				isSelfException = true;
				// The flag is set before throwing so this message reaches the caller unchanged.
				throw new Exception(
						"Der empfangene Datensatz enthält keinen Abrufstatus. Fehlerprüfung nicht möglich da falsche Daten");
			}
		} catch (Exception error) {
			// Own exceptions are rethrown with just their message, dropping the stack trace;
			// anything else is wrapped with the record details and the full stack trace text.
			if (isSelfException == true) {
				// Own Exception
				throw new Exception(error.getMessage());
			} else {
				// Error Exception
				throw new Exception("checkApiResponse fehlerhaft (Datensatzdetails: " + details + "): "
						+ ExceptionUtils.getStackTrace(error));
			}
		}

		// Reached after Success. The method returns null on every path that does not throw, so
		// callers learn of errors only through the exception.
		return null;
	}

	/*****************************************************
	 * Methode: getErrorString
	 ******************************************************/
	public static String getErrorString(String contentStringToParse, Class<?> ExternalLogger,
			Class<?> ExternalProgressMonitor) throws Exception {

		// The error and trace lookups only require the logger class to declare them; a missing one
		// throws NoSuchMethodException before the try block. Only debug is invoked, and it must be
		// static.
		ExternalLogger.getMethod("error", new Class[] { String.class });
		Method LogDebug = ExternalLogger.getMethod("debug", new Class[] { String.class });
		ExternalLogger.getMethod("trace", new Class[] { String.class });

		String getLogMethod = "[GetErrorString] ";

		int shortErrorIDXstart = 0;
		int shortErrorIDXend = 0;

		try {

			// get the short error text behind "s.prop14="
			shortErrorIDXstart = contentStringToParse.indexOf("s.prop14=");
			LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "shortErrorIDXstart: "
					+ shortErrorIDXstart);

			// Check if error exists
			String shortErrorText;
			// Absence is reported as the literal string "NULL", not as null; formErrorMessage uses
			// the same convention.
			if (shortErrorIDXstart == -1) {
				return "NULL";
			} else {
				// Skips the 9-character marker plus one more character, so in text of the form
				// s.prop14="Abc"; the value starts at 'A' and ends before the closing '";', giving
				// Abc.
				shortErrorIDXstart += 10;
				// Without a following '";' the end index is -1 and substring throws; the catch
				// wraps that with a stack trace.
				shortErrorIDXend = contentStringToParse.indexOf("\";", shortErrorIDXstart);
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "shortErrorIDXend: "
						+ shortErrorIDXend);
				shortErrorText = contentStringToParse.substring(shortErrorIDXstart, shortErrorIDXend);
			}

			// FORMAT TO REAL HTML FORMAT BLABLA \\000A -> HEX \n
			String shortErrorTextString = StringCharUtils.HEXtoChar(shortErrorText);
			// Remove blackslashes
			shortErrorTextString = shortErrorTextString.replace("\\", "");
			// Unescape HTML entities
			shortErrorTextString = StringEscapeUtils.unescapeHtml4(shortErrorTextString);
			LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "shortErrorTextString (formatiert): "
					+ shortErrorTextString);

			// The steps run in a fixed order: HEXtoChar on the raw value, then every backslash
			// removed, then HTML4 entities such as &amp; turned into their characters.
			return shortErrorTextString;

			// ERROR
		} catch (Exception error) {
			throw new Exception("getErrorString fehlerhaft: " + ExceptionUtils.getStackTrace(error));
		}
	}

	/*****************************************************
	 * Methode: formErrorMessage
	 ******************************************************/
	public static String formErrorMessage(String contentStringToParse, Class<?> externalLogger,
			Class<?> externalProgressMonitor) throws Exception {

		// As in getErrorString, error and trace are looked up only so their absence fails early;
		// only debug is called.
		externalLogger.getMethod("error", new Class[] { String.class });
		Method LogDebug = externalLogger.getMethod("debug", new Class[] { String.class });
		externalLogger.getMethod("trace", new Class[] { String.class });

		String getLogMethod = "[formErrorMessage] ";

		int longErrorIDXstart = 0;
		int longErrorIDXend = 0;

		try {

			// get the error text behind "Fehlermeldung"
			longErrorIDXstart = contentStringToParse.indexOf("Fehlermeldung");
			LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "longErrorIDXstart: "
					+ longErrorIDXstart);

			// Check if error exists
			String longErrorText;
			if (longErrorIDXstart == -1) {
				return "NULL";
			} else {
				// 13 is the length of "Fehlermeldung", so the text starts right after the keyword
				// and ends at the first "</p>". Example: '<h2>Fehlermeldung</h2><p>Text &amp;
				// mehr</p>' gives '</h2><p>Text &amp; mehr', which the steps below turn into 'Text
				// & mehr'.
				longErrorIDXstart += 13;
				longErrorIDXend = contentStringToParse.indexOf("</p>", longErrorIDXstart);
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "longErrorIDXend: "
						+ longErrorIDXend);
				longErrorText = contentStringToParse.substring(longErrorIDXstart, longErrorIDXend);
			}

			// Remove HTML tags
			longErrorText = longErrorText.replaceAll("<b>", "").replaceAll("</b>", "").replaceAll("</h2>", "")
					.replaceAll("<p>", "");
			// Only <b>, </b>, </h2> and <p> are removed above; any other tag stays in the text.
			// The phrase is matched literally and replaced with a two-line German hint.
			longErrorText = longErrorText.replace("die folgenden Tipps zur Fehlerbehebung",
					"die Tipps zur Fehlerbehebung unter der PayPal-Homepage\noder warten Sie zwei Stunden");
			// Unescape HTML entities
			longErrorText = StringEscapeUtils.unescapeHtml4(longErrorText);
			// WordUtils.wrap inserts line breaks so lines stay within 100 characters where spaces
			// allow; a single longer word is not split.
			String errorFenster = WordUtils.wrap(longErrorText, 100);

			return errorFenster;

			// ERROR
		} catch (Exception error) {
			throw new Exception("formErrorMessage fehlerhaft: " + ExceptionUtils.getStackTrace(error));
		}
	}

	/************************************************************
	 * Methode: translateTransactions
	 ************************************************************/
	public static String translateTransactions(String engText, String Art, String linkText, Class<?> externalLogger,
			Class<?> ExternalProgressMonitor) throws Exception {

		// Only checks that the logger declares error, debug and trace; none of them is invoked
		// here.
		externalLogger.getMethod("error", new Class[] { String.class });
		externalLogger.getMethod("debug", new Class[] { String.class });
		externalLogger.getMethod("trace", new Class[] { String.class });

		String getLogMethod = "[translateTransactions] ";

		try {

			String translated = engText;

			// For the type Transfer the label comes from linkText and Art is ignored; engText is
			// reassigned so the replacements below work on the link text.
			if (engText.equals("Transfer")) {
				engText = linkText;
				// Replacements run in order over the whole string, so longer phrases come first.
				// If 'Bank Account' ran before 'Bank Account (direct debit)', the result would be
				// 'Einzahlung von einem Bankkonto (direct debit)' and the specific rule would
				// never match.
				translated = engText
						.replace("Bank Account (direct debit)", "Einzahlung vom Bankkonto (Lastschrift)")
						.replace("Bank Account (giropay)", "Einzahlung von einem Bankkonto")
						.replace("Bank Account", "Einzahlung von einem Bankkonto")
						.replace("Credit Card", "Belastung von Kreditkarte");
			} else if (Art.equals("Typ")) {
				// Art chooses Typ, Name or Status; any other Art, or text with no match, comes
				// back unchanged. Payment and Purchase both map to 'Zahlung (diverse)'.
				translated = engText
						.replace("Currency Conversion (credit)", "Währungsumrechnung")
						.replace("Currency Conversion (debit)", "Währungsumrechnung")
						.replace("Donation", "Spenden")
						.replace("Refund", "Rückzahlung")
						.replace("Temporary Hold", "Verzögerte Verfügbarkeit")
						.replace("Authorization", "Autorisierung")
						.replace("Bill", "Zahlungsbeleg")
						.replace("Payment", "Zahlung (diverse)")
						.replace("Purchase", "Zahlung (diverse)");
			} else if (Art.equals("Name")) {
				// Example: 'From Euro' returns 'von Euro', and 'Bank Account (giropay)' returns
				// 'Bankkonto (giropay)' because its rule runs before the plain 'Bank Account' one.
				translated = engText
						.replace("Bank Account (direct debit)", "Bankkonto (Lastschrift)")
						.replace("Bank Account (giropay)", "Bankkonto (giropay)")
						.replace("Bank Account", "Bankkonto")
						.replace("Credit Card", "Kreditkarte")
						.replace("From Euro", "von Euro")
						.replace("From U.S. Dollar", "von US-Dollar")
						.replace("To U.S. Dollar", "in US-Dollar");
			} else if (Art.equals("Status")) {
				// Matches are substrings, so a status word inside a longer label is replaced in
				// place.
				translated = engText
						.replace("Completed", "Abgeschlossen")
						.replace("Refunded", "Zurückgezahlt")
						.replace("Removed", "Aufgehoben")
						.replace("Placed", "Ausgeführt")
						.replace("Canceled", "Abgebrochen");
			}

			return translated;

			// ERROR
		} catch (Exception error) {
			throw new Exception("translateTransactions fehlerhaft: " + ExceptionUtils.getStackTrace(error));
		}
	}

	/************************************************************
	 * Methode: translateAPIerrors
	 ************************************************************/
	public static String translateAPIerrors(String code, String engText, Class<?> externalLogger,
			Class<?> externalProgressMonitor) throws Exception {

		externalLogger.getMethod("error", new Class[] { String.class });
		externalLogger.getMethod("debug", new Class[] { String.class });
		externalLogger.getMethod("trace", new Class[] { String.class });

		String getLogMethod = "[translateAPIerrors] ";

		try {

			String translated;

			// Codes are compared as exact strings, so a code with spaces or extra characters falls
			// through to the fallback.
			if (code.equals("10001")) {
				translated = "Interner Fehler\n"
						+ "(Tipp: Dieser ist meist nur temporär, versuchen Sie es daher später einfach nochmals. Ansonsten ist dieser ausschließlich durch PayPal selbst bearbeitbar. Melden Sie alle hier angegeben Daten im Online Kontaktformular unter https://de.paypal-techsupport.com, im Fussbereich unter 'Fragen Sie uns')";
			} else if (code.equals("10002")) {
				// For 10002 the English text picks the detail line under a shared header; an
				// unlisted text yields the header alone. Example: 'Account is locked or inactive'
				// gives the header, a newline and 'Zugang ist gesperrt oder inaktiv'.
				String header = "Authorisierung fehlgeschlagen\n";

				if (engText.equals("Username/Password is incorrect")) {
					translated = header
							+ "API-Benutzername oder API-Passwort nicht korrekt\n"
							+ "(Tipp: API-Passwort ist nicht gleich WebLogin-Passwort auf Webseite)";
				} else if (engText.equals("You do not have permission to make this API call")) {
					translated = header
							+ "Sie haben keine Berechtigung um diesen Abruf auszuführen";
				} else if (engText.equals("Account is locked or inactive")) {
					translated = header
							+ "Zugang ist gesperrt oder inaktiv";
				} else if (engText.equals("Internal Error")) {
					translated = header
							+ "Interner Fehler\n"
							+ "(Tipp: Dieser ist meist nur temporär, versuchen Sie es daher später einfach nochmals. Ansonsten ist dieser ausschließlich durch PayPal selbst bearbeitbar. Melden Sie alle hier angegeben Daten im Online Kontaktformular unter https://de.paypal-techsupport.com, im Fussbereich unter 'Contact us' oder 'Fragen Sie uns')";
				} else if (engText.equals("Account is not verified")) {
					translated = header + "Zugang ist nicht bestätigt";
				} else if (engText.equals("Account is restricted")) {
					translated = header
							+ "Ihr PayPal-Konto wurde eingeschränkt. Bitte wenden Sie sich an PayPal";
				} else if (engText.equals("API access is disabled for this account")) {
					translated = header
							+ "Der API-Zugang wurde für diesen Account gesperrt";
				} else if (engText.equals("Security header is not valid")) {
					translated = header
							+ "API-Benutzername, API-Passwort oder Unterschrift ist nicht korrekt\n"
							+ "(Tipp: API-Passwort ist nicht gleich WebLogin-Passwort auf Webseite)";
				} else {
					translated = header;
				}
			} else if (code.equals("10004")) {
				// This is the same code and message pair that checkApiResponse downgrades to a
				// warning, so this text appears in the warning dialog.
				if (engText
						.equals("The transaction could not be loaded")) {
					translated = "Die Transaktionsdetails konnten (im Moment) nicht abgerufen werden oder es liegt ein Problem bei PayPal vor. Bitte probieren Sie es daher entweder die nächsten Tage noch einmal oder melden Sie diesen Fehler im Online Kontaktformular unter https://de.paypal-techsupport.com im Fussbereich unter 'Contact us' oder 'Fragen Sie uns'.\n(Die Entwicklung von Finance.Websync kann dieses Problem nicht lösen!)";
				} else {
					translated = " - keine Übersetzung vorhanden -\n(bitte den ganzen Fehler dem Entwickler im Forum melden)";
				}
			} else if (code.equals("10008")) {
				translated = "API-Benutzername, API-Passwort oder Unterschrift ist nicht korrekt\n"
						+ "(Tipp: API-Passwort ist nicht gleich WebLogin-Passwort auf Webseite)";
			} else if (code.equals("10101")) {
				translated = "Der API-Zugang ist im Moment nicht verfügbar. Bitte versuchen Sie es später erneut";
			} else if (code.equals("10007")) {
				translated = "Sie haben keine Berechtigung um diesen Abruf auszuführen";
			} else if (code.equals("11002")) {
				translated = "Die Zahl der Ergebnisse überschreitet das Limit von 100 Transaktionen\n"
						+ "Bitte verringern Sie Ihr angegebenes Abrufintervall (z. B. in den Synchronisierungsoptionen)";
			} else if (code.equals("10014")) {
				translated = "Der API-Aufruf wurde abgelehnt, da dieser die zulässige Grenze der Anrufrate überschritten hat";
			} else if (code.equals("81002")) {
				translated = "Die aufgerufene Methode ist nicht bekannt.\n\n"
						+ "(Diese Fehlermeldung erscheint auch wenn das WebLogin-Passwort statt richtigerweise das API-Passwort verwendet wurde!)";
			} else {
				// Every unlisted code, and 10004 with another message, gets the same fallback
				// asking the user to report the whole error.
				translated = " - keine Übersetzung vorhanden -\n(bitte den ganzen Fehler dem Entwickler im Forum melden)";
			}
			return translated;

			// ERROR
		} catch (Exception error) {
			// A null code, or a null engText for codes 10002 and 10004, fails at equals and ends
			// here wrapped with its stack trace.
			throw new Exception("translateAPIerrors fehlerhaft: " + ExceptionUtils.getStackTrace(error));
		}
	}
}
