/*
 * Recognises error states in a bank response and turns the page's error summary into plain text.
 * checkResponse scans the page's XML text for error CSS classes or a session-timeout notice; for
 * error classes it asks formErrorMessage for the text, shows it in the caller's dialog, shortens
 * it and throws, and otherwise returns null. WebAuth calls checkResponse after each page load, so
 * a throw here ends the login or logout.
 */
package de.lannelor.finance.websync.institute.ikanobank;

import de.lannelor.finance.websync.utils.StringCharUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.htmlunit.Page;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlPage;

public class WebUtils {

	// Check response from the bank if it contains any error-related informations.
	// Throws an exception with the error message on errors, otherwise returns null.
	public static String checkResponse(
			final String responseContentAsString, 
			final Page responsePage, 
			final Class<?> externalLogger, 
			final Class<?> ExternalProgressMonitor, 
			final Class<?> externalDialogInterface) throws Exception {
		// Found before the try, so a dialog class without a static error(String, String) throws
		// NoSuchMethodException unwrapped.
		Method DialogError = externalDialogInterface.getMethod("error", String.class, String.class);
		boolean isSelfException = false;
		try {
			String errorMessage = null;
			// Fehlermeldungen
			if (responseContentAsString.contains("class=\"error\"") || responseContentAsString.contains("class=\"ui-messages-error-summary\"")) {
				// A notice about too many search hits uses the same error markup but is not a
				// failure, so it returns null before any dialog.
				if (responseContentAsString.contains("Die Suche ergab zu viele Treffer und wurde automatisch eingeschr"))
					return null;
				// If only class="error" is present and no summary span exists, formErrorMessage
				// fails on null, and since the flag is still false its wrapped error gets the
				// "checkResponse fehlerhaft" prefix below.
				errorMessage = formErrorMessage(responsePage, externalLogger, ExternalProgressMonitor);
				// The dialog shows the full text with the logo; only the thrown message is
				// shortened.
				DialogError.invoke(DialogError, "Fehlermeldung der " + InstitutOptions.LONG_NAME + ":\n\n\n" + errorMessage, InstitutOptions.LOGO_PATH);
				// Shorten
				errorMessage = StringCharUtils.shrinkString(errorMessage);
				isSelfException = true;
				throw new Exception(errorMessage);
			} else if (responseContentAsString.contains("wurden automatisch vom System abgemeldet")) {
				isSelfException = true;
				throw new Exception("Die Online Banking Sitzung ist abgelaufen. Bitte melden Sie sich erneut an.");
			} else
				return null;
		} catch (final Exception error) {
			if (isSelfException)
				throw new Exception(error.getMessage());
			else throw new Exception("checkResponse fehlerhaft: " + ExceptionUtils.getStackTrace(error));
		}
	}

	// Form a readable error message out of the HTML content.
	public static String formErrorMessage(final Page responsePage, final Class<?> externalLogger, final Class<?> externalProgressMonitor) throws Exception {
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		final String getLogMethod = "[formErrorMessage] ";
		try {
			// responsePage must be an HtmlPage, and only the first span whose class contains the
			// summary marker is read; a missing span or another page type fails into the wrapped
			// exception below.
			String formErrorText = ((DomElement) ((HtmlPage) responsePage).getFirstByXPath("//span[contains(@class,'messages-error-summary')]")).asNormalizedText();
			formErrorText = StringEscapeUtils.unescapeHtml4(formErrorText);
			// Runs after unescaping, so escaped markup such as "&lt;b&gt;" becomes "<b>" and is
			// removed here as well.
			formErrorText = formErrorText.replaceAll("\\<.*?\\>", "");
			// The tag removal above is non-greedy: "a <x> b <y> c" loses each tag separately and
			// leaves "a  b  c" for this whitespace step and the trim.
			formErrorText = StringCharUtils.shrinkWhitespaces(formErrorText);
			formErrorText = formErrorText.trim();
			LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "ErrorText (formatiert): " + formErrorText);
			return formErrorText;
		} catch (final Exception error) {
			throw new Exception("formErrorMessage fehlerhaft: " + ExceptionUtils.getStackTrace(error));
		}
	}
}
