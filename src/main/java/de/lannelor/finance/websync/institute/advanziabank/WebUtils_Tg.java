/*
 * Checks raw response text for known error markers and turns the error block of a page into
 * readable text. checkResponse tests three markers in a fixed order; for an error block it calls
 * formErrorMessage, shows the result in an error dialog and then throws it, except for the
 * image-character message, which returns null. formErrorMessage cuts the text from the first span
 * after the error class up to the next closing div and then normalises whitespace, line breaks,
 * entities and tags. Logger and dialog methods are looked up by name on the Class objects passed
 * in.
 */
package de.lannelor.finance.websync.institute.advanziabank;

import de.lannelor.finance.websync.utils.StringCharUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

import org.apache.commons.text.StringEscapeUtils;
import org.htmlunit.Page;

public class WebUtils_Tg {

	/*
	 * public static ===========================================================================
	 */
	
	/**
	 * Untersucht einen erhaltenen Response-Inhalt auf Fehlermeldungen.
	 * @param responseContentAsString
	 * @param responsePage
	 * @param externalDialogInterface
	 * @throws Exception
	 */
	public static String checkResponse(String responseContentAsString, Page responsePage, 
			Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		
		Method LogError 	= externalLogger.getMethod("error", new Class<?>[] {String.class});
		
		// Expects an error method taking a message and a logo file name.
		Method DialogError 	= externalDialogInterface.getMethod("error", new Class<?>[] {String.class, String.class});
		
		final String getLogMethod = "[checkResponse] ";
		boolean isSelfException = false;
		
		try {
			String ErrorMessage = null;
			// The error-class marker is tested first, so a page that also shows a popup or logout
			// text is reported as an error block.
			if (responseContentAsString.contains("class=\"error\"")) {
				ErrorMessage = formErrorMessage(responseContentAsString, externalLogger, externalProgressMonitor);
				
				// The dialog is shown before deciding whether to throw, so the user sees the
				// message even in the case that returns null.
				DialogError.invoke(DialogError, new Object[] { "Fehlermeldung der Advanzia Bank S.A.:\n\n\n" + ErrorMessage,
						"institutlogo-advanziabank.png" });
	
				ErrorMessage = StringCharUtils.shrinkString(ErrorMessage);
				
				// Returns null, the same result as a page with no marker at all.
				if (responseContentAsString.contains("Die Bild-Zeichen sind nicht korrekt")) {
					return null;
				} else {
					isSelfException = true;
					throw new Exception(ErrorMessage);
				}				
		} else if (responseContentAsString.contains("class=\"popup_contentinboxapp\"")) {				
			isSelfException = true;
			throw new Exception("Die Webseite stellt wohl eine PopUp-Nachricht dar. Melden Sie sich dort manuell an und reagieren Sie auf diese.");
		} else if (responseContentAsString.contains("Zu Ihrer Sicherheit wurden Sie automatisch abgemeldet")) {				
			isSelfException = true;
			throw new Exception("Die Sitzung wurde von der Bank beendet. Bitte melden Sie sich erneut an");
		} else {
			// Every path that does not throw returns null; the method never returns text.
			return null;
		}	
		
		} catch (Exception error) {
			// Flagged exceptions keep their own message; any other failure is logged with its
			// stack trace and rethrown with a prefix.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				StringWriter sw = new StringWriter();
				error.printStackTrace(new PrintWriter(sw));
				LogError.invoke(LogError, "[WebSync:Advanzia] " + getLogMethod + "checkResponse fehlerhaft:\n" + sw.toString());
				throw new Exception("checkResponse fehlerhaft: " + error.getMessage());
			}
		}
	}
	
	/**
	 * Formatiert die <code>contentStringToParse</code>, um eine Fehlermeldung zu extrahieren.
	 * @param contentStringToParse
	 */
	public static String formErrorMessage(String contentStringToParse, 
			Class<?> ExternalLogger, Class<?> ExternalProgressMonitor) throws Exception { 
	
		final Method LogError 	       = ExternalLogger.getMethod("error", new Class<?>[] {String.class});	
		final Method LogDebug 	       = ExternalLogger.getMethod("debug", new Class<?>[] {String.class});
		final Method LogTrace 	       = ExternalLogger.getMethod("trace", new Class<?>[] {String.class});
		
		final String getLogMethod = "[formErrorMessage] ";
		
		String formErrorText = null;
		
		try {
			// checkResponse calls this only after finding the marker, so the index is not -1
			// there. Example: for '<div class="error"><span>Falsch: (Code 12)</span></div>' the
			// cut keeps '<span>Falsch: (Code 12)</span>'.
			final int ErrorIDXstart = contentStringToParse.indexOf("class=\"error\"");
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "ErrorIDXstart: " + ErrorIDXstart);
			
			final int ErrorTextIDXStart = contentStringToParse.indexOf("<span", ErrorIDXstart);
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "ErrorTextIDXStart: " + ErrorTextIDXStart);

			// If no closing div follows, the end index is -1 and substring throws; the catch below
			// logs and wraps that.
			final int ErrorTextIDXend = contentStringToParse.indexOf("</div>", ErrorTextIDXStart);
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "ErrorTextIDXend: " + ErrorTextIDXend);
			
			final String ErrorText = contentStringToParse.substring(ErrorTextIDXStart, ErrorTextIDXend);
			LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "ErrorText (unformatiert): " + ErrorText);

			// Tabs and line breaks from the page source are removed, so line breaks in the result
			// come only from the steps further down.
			formErrorText = ErrorText.replaceAll("\t", "");
			formErrorText = formErrorText.replaceAll("\n", "");
			formErrorText = formErrorText.replaceAll("\r\n", "");
	
			formErrorText = formErrorText.replaceAll("\r\n ", "");
			
			formErrorText = formErrorText.replaceAll("\n ", "");
			
			formErrorText = formErrorText.replaceAll("\r", "");
			formErrorText = formErrorText.replaceAll("\r ", "");
			
			// Removes spaces in pairs: a run of four spaces disappears and a run of three leaves
			// one.
			formErrorText = formErrorText.replaceAll("  ", "");
			
			// Continuing the example, '(Code 12)' becomes a line of its own and ': ' becomes ':'
			// plus a line break, giving 'Falsch:' then a blank line then '(Code 12)'.
			formErrorText = formErrorText.replaceAll("\\(", "\n\\(");
			formErrorText = formErrorText.replaceAll("\\)", "\\)\n");
			
			formErrorText = formErrorText.replaceAll(": ", ":\n");
			
			formErrorText = StringCharUtils.shrinkString(formErrorText);
			formErrorText = StringEscapeUtils.unescapeHtml4(formErrorText);
			// Tags are stripped after unescaping, so an escaped "&lt;b&gt;" is turned into a tag
			// first and then removed as well.
			formErrorText = formErrorText.replaceAll("\\<.*?\\>", "");
			
			// After tag removal, whitespace is normalised again as StringCharUtils defines it,
			// then the ends are trimmed.
			formErrorText = StringCharUtils.shrinkWhitespaces(formErrorText);	
			// nochmal Abschneiden
			formErrorText = formErrorText.trim();
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "ErrorText (formatiert):\n" + formErrorText);				
		} catch (Exception error) {
			StringWriter sw = new StringWriter();
			error.printStackTrace(new PrintWriter(sw));
			LogError.invoke(LogError, "[WebSync:Advanzia] " + getLogMethod + "formErrorMessage fehlerhaft:\n" + sw.toString());
			throw new Exception("formErrorMessage fehlerhaft: " + error.getMessage());
		}
		return formErrorText;
	}
}
