package de.lannelor.finance.websync.institute.barclays;

import de.lannelor.finance.websync.utils.StringCharUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.htmlunit.Page;
import org.htmlunit.html.HtmlPage;

/**
 * Error checks for pages loaded through HtmlUnit, used after login and logout requests.
 */
public class WebUtils_Tg {

	/**
	 * <h1>checkResponse</h1>
	 * <h2>Grund-Aufgabe:</h2>
	 * <p>Prüfen, ob die übergebe Seite neben den "normalen" (gewünschten) Inhalten noch weitere Informationen (wie Fehlermledungen)
	 * enthält, die ggf. eine Sonderbehandlung benötigen (wie Fehlermeldungsanzeige, Abbruch)</p>
	 * 
	 * <h2>Besonderheiten</h2>
	 * <p>Dem User wird im Fehlerfall eine Meldung angezeigt</p>
	 * 
	 * <h2>Return</h2>
	 * <p>null</p>
	 * 
	 * @param responseContentAsString : String : Content-Information des übergebene Response-Objekts
	 * @param responsePage : Page : eigentliches Response-Objekt, das die zu prüfenden Inhlate hält
	 * @param externalLogger : Class<?> : Referenz auf das globale Logging-Modul
	 * @param externalProgressMonitor : Class<?> : Referenz auf das globale Progress-Modul (bzw. der Fortschritts-Darstellung im Realtime-Log dar Oberfläche)
	 * @param externalDialogInterface : Class<?> : Referenz auf das globale Dialog-Modul (bzw. der Dialoge für z.B. 2FA, PhotoTan...)
	 * @throws Exception - wenn ein Checkpunkt (z.B. Fehlermeldung auf der Seite enthalten ist), dann wird ein Error geworfen, ansonsten wird null zurück gegeben
	 */
	public static String checkResponse(String responseContentAsString, Page responsePage, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// Out-Source der Dialoge
		Method DialogError = externalDialogInterface.getMethod("error", String.class, String.class);
		// Marks exceptions whose message is meant for the user; anything else is wrapped as
		// "checkResponse fehlerhaft" with a stack trace.
		boolean isSelfException = false;
		
		try {
			String errorResponse = null;
			String errorMessage = null;
			
			// The page is cast to HtmlPage here. A non-HTML page containing the marker throws
			// ClassCastException, which ends in the wrapped "checkResponse fehlerhaft" message.
			if (responseContentAsString.contains("all_errors_explained")) {
				errorResponse = ((HtmlPage) responsePage).asXml();
				errorMessage = formErrorMessage (errorResponse, externalLogger, externalProgressMonitor);
				// The dialog is shown before the exception is thrown, so callers must not show the
				// same message again.
				DialogError.invoke(DialogError, "Fehlermeldung der "+"Barclays Bank Ireland PLC Hamburg"+":\n\n\n" + errorMessage, "institutlogo-barclays.png");
				// Fehler anzeigen
				errorMessage = StringCharUtils.shrinkString(errorMessage);
				isSelfException = true;
				throw new Exception (errorMessage);
			}
			
			// The bank's automatic sign-out page is reported as an ended session rather than a
			// server error.
			if( responseContentAsString.contains("Zu Ihrer Sicherheit wurden Sie automatisch abgemeldet") ) {
				isSelfException = true;
				throw new Exception("Die Sitzung wurde von der Bank beendet. Bitte melden Sie sich erneut an");
			}
			
			// Always null when nothing matched; only the absence of an exception means the page
			// passed.
			return null;
		} catch (Exception error) {
			if( isSelfException ) {
				throw new Exception (error.getMessage());
			} else {
				throw new Exception("checkResponse fehlerhaft: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}

	
	/**
	 * <h1>formErrorMessage</h1>
	 * <h2>Grund-Aufgabe:</h2>
	 * <p>generiert aus der übergebenen Seite eine saubere Fehlermeldung</p>
	 * 
	 * <h2>Return</h2>
	 * <p>String : die formatierte Fehlermeldung</p>
	 * 
	 * @param contentStringToParse : String : Fehlermeldungsseite als String (kommt z.B. von / aus der checkResponse-Funktion)
	 * @param ExternalLogger : Class<?> : Referenz auf das globale Logging-Modul
	 * @param ExternalProgressMonitor : Class<?> : Referenz auf das globale Progress-Modul (bzw. der Fortschritts-Darstellung im Realtime-Log dar Oberfläche)
	 * @throws Exception
	 */
	public static String formErrorMessage(String contentStringToParse, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception {
		Method LogDebug = ExternalLogger.getMethod("debug", String.class);
		Method LogTrace = ExternalLogger.getMethod("trace", String.class);
			
		String getLogMethod = "[formErrorMessage] ";
		try {
			// welcher Website-bereich soll analysiert werden?
			int errorTextIDXStart = 0;
			int errorTextIDXend = 0;
			
			// den Beginn der Fehlermeldung suchen
			errorTextIDXStart = contentStringToParse.indexOf("all_errors_explained");
			// indexOf returns -1 if the marker is missing. The next search then starts at 0, and a
			// missing "<li>" gives start index 3.
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "ErrorTextIDXStart: " + errorTextIDXStart); // DEBUG

			// den eigentlichen Fehlertext suchen
			errorTextIDXStart = contentStringToParse.indexOf("<li>", errorTextIDXStart)+4; // +4 -> Länge von "<li>" überspringen
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "ErrorTextIDXStart: " + errorTextIDXStart); // DEBUG
			// Example: marker at 100, "<li>" at 150 gives a start of 154; "</li>" at 180 makes the
			// text chars 154..179. If there is no "</li>", the end is -1 and substring throws,
			// which is wrapped below.
			errorTextIDXend = contentStringToParse.indexOf("</li>", errorTextIDXStart);
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "ErrorTextIDXend: " + errorTextIDXend); // DEBUG
			
			String ErrorText = contentStringToParse.substring(errorTextIDXStart, errorTextIDXend);
			LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "ErrorText (unformatiert): " + ErrorText);

			// Zeilenumbrüche umwandeln und HTML-Tags aus der Fehler-Nachricht entfernen
			String formErrorText;
			// replaceAll takes regex patterns. Line breaks must become newlines before the tag
			// stripping below, or they would be removed without leaving a break.
			formErrorText = ErrorText.replaceAll("<br/> ","\n");
			formErrorText = formErrorText.replaceAll("<br/ > ","\n");
			formErrorText = formErrorText.replaceAll("<br> ","\n");
			formErrorText = formErrorText.replaceAll("\t","");
			formErrorText = formErrorText.replaceAll("<BR>","\n");
			// Runs after tabs are removed; every remaining double space becomes a newline.
			formErrorText = formErrorText.replaceAll("  ","\n");
			// Unescapes before stripping, so escaped markup such as &lt;b&gt; becomes a tag and is
			// removed as well.
			formErrorText = StringEscapeUtils.unescapeHtml4(formErrorText);
			// The non-greedy match removes each tag on its own. '.' does not match newlines, so a
			// tag split across lines stays in the text.
			formErrorText = formErrorText.replaceAll("\\<.*?\\>",""); // beliebig viele HTML-Tags entfernen
			formErrorText = StringCharUtils.shrinkWhitespaces(formErrorText);
			formErrorText = formErrorText.trim();
			LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "ErrorText (formatiert): " + formErrorText);
		
			return formErrorText;
		} catch (Exception error) {
			throw new Exception ( "formErrorMessage fehlerhaft: " + ExceptionUtils.getStackTrace(error) );
		}
	}
}
