/*
 * Detects error pages returned by the institute's online banking and turns them into exceptions.
 * The two check entry points pass a fixed XPath pattern and a one-slot exclusion array to the
 * shared Selenium or HtmlUnit checker. Both arrays are static, and each entry point refills them
 * before every call. checkResponse instead scans the raw response text for known German phrases.
 * For some of them it first shows an error dialog through the reflectively supplied interface. For
 * a form error it calls formErrorMessage to cut the error list text out of the page XML.
 */
package de.lannelor.finance.websync.institute.mercedesbenzbank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.htmlunit.Page;
import org.htmlunit.html.DomNode;
import org.openqa.selenium.WebDriver;

public class WebUtils {

	/**
	 * Static state shared by both check methods and passed by reference to the checkers. It holds
	 * one XPath per slot and stays null until setSerchStrings runs, which is why each check method
	 * calls that first.
	 */
	protected static String[] xpathSearchString = new String[1];

	/**
	 * Parallel array for exclusion patterns, filled by setSerchExclusionStrings with a single
	 * placeholder entry.
	 */
	protected static String[] xpathSearchStringExclusion = new String[1];
	
	protected static void setSerchStrings() {
		WebUtils.xpathSearchString[0] = "(//div[contains(@class,'error')]//span)[1]"; 
	}
	
	protected static void setSerchExclusionStrings() {
		WebUtils.xpathSearchStringExclusion[0] = "Dummy";
	}
	
	public static void checkSeleniumResponseHasError(String ResponsePageAsString, WebDriver seleniumWebDriver, 
			Class<?> ExternalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface
		) throws Exception {
		
		String LOGIDENT = "[WebSync:MercedesBenz] ";
		String LONG_NAME = "Mercedes-Benz Bank AG";
		
		try {
			WebUtils.setSerchStrings();
			WebUtils.setSerchExclusionStrings();
			
			SeleniumUtils.checkWebDriverResponse(ResponsePageAsString, seleniumWebDriver, 
				LOGIDENT, LONG_NAME, "institutlogo-mercedesbenzbank.png", WebUtils.xpathSearchString, WebUtils.xpathSearchStringExclusion,
				ExternalLogger, externalProgressMonitor, externalDialogInterface
			);
				
		} catch (Exception e) {
			// Rewraps any failure as a plain Exception carrying only the message, so the original
			// exception type and stack trace are dropped here and in the HtmlUnit variant.
			throw new Exception(e.getMessage());
		}
	}
	
	public static void checkHTMLUnitResponseHasError(String pageResponse, Page currentPage, 
			Class<?> externalLogger, Class<?> externalDialogInterface
		) throws Exception {
		
		String LOGIDENT = "[WebSync:MercedesBenz] ";
		String LONG_NAME = "Mercedes-Benz Bank AG";
		
		try {
			WebUtils.setSerchStrings();
			WebUtils.setSerchExclusionStrings();
			
			HTMLUnitUtils.checkHTMLUnitWebClientResponse(pageResponse, currentPage, 
				LOGIDENT, LONG_NAME, "institutlogo-mercedesbenzbank.png", xpathSearchString, xpathSearchStringExclusion,
				externalLogger, externalDialogInterface
			);
				
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	public static String checkResponse(String ResponseContentAsString, Page ResponsePage, Class<?> ExternalLogger,
			Class<?> externalProgressMonitor, Class<?> externalDialogInterface
		) throws Exception {
		
		// This is looked up before the try block. If the interface has no public error(String,
		// String) method, the NoSuchMethodException leaves unwrapped instead of getting the
		// stack-trace prefix applied below.
		Method DialogError = externalDialogInterface.getMethod("error", String.class, String.class);
		// Marks exceptions thrown on purpose below, so the catch block passes their text through
		// unchanged and wraps everything else.
		boolean isSelfException = false;
		
		try	{
			String ErrorResponse = null;
			String ErrorMessage = null;
			
			// The checks run in this order and the first match wins. A page matching none falls
			// through to return null. A null content string fails here with a
			// NullPointerException, which the catch wraps as unexpected.
			if(ResponseContentAsString.contains("Online-Sperre aufheben")) {
				ErrorMessage = "Sie haben Ihre PIN drei mal falsch eingegeben oder Ihren Zugang aktiv gesperrt.\n" + 
						"Zum Freischalten Ihres Login melden Sie sich bitte im Online-Banking an und entsperren Ihren Account mit der Super-PIN\n";
				// The dialog shows the full text before shrinkString runs, so only the exception
				// message carries the shortened form.
				DialogError.invoke(DialogError, ("Fehlermeldung der Mercedes-Benz Bank AG:\n\n\n" + ErrorMessage), "institutlogo-mercedesbenzbank.png");
				ErrorMessage = StringCharUtils.shrinkString(ErrorMessage);
				isSelfException = true;
				throw new Exception(ErrorMessage);
				
			} else if(ResponseContentAsString.contains("class=\"fmError\"")) {
				// The page must be a DomNode. Any other Page type raises a ClassCastException,
				// which is reported as an unexpected failure rather than a self-raised one.
				ErrorResponse = ((DomNode) ResponsePage).asXml();
				ErrorMessage = formErrorMessage(ErrorResponse, ExternalLogger, externalProgressMonitor);
				DialogError.invoke(DialogError, ("Fehlermeldung der Mercedes-Benz Bank AG:\n\n\n" + ErrorMessage), "institutlogo-mercedesbenzbank.png");
				ErrorMessage = StringCharUtils.shrinkString(ErrorMessage);
				isSelfException = true;
				throw new Exception(ErrorMessage);
				
			} else if (ResponseContentAsString.contains("Anwendersitzung abgelaufen")
				&& ResponseContentAsString.contains("Bitte loggen Sie sich ein")
					) {
				isSelfException = true;
				throw new Exception("Die Online Banking Sitzung ist abgelaufen. Bitte melden Sie sich erneut an.");
				
			} else if (ResponseContentAsString.contains("Wartungsarbeiten Online-Banking")
					|| ResponseContentAsString.contains("wartungsarbeiten.jpg")
						) {
					isSelfException = true;
					throw new Exception("Wegen Wartungsarbeiten ist unser Online-Banking gerade leider nicht erreichbar");
			}
			
			// No known error pattern was found, so callers get null rather than a message.
			return null;

		} catch (Exception e) {
			if (isSelfException) {
				throw new Exception(e.getMessage());
			} else {
				// Unexpected failures, including exceptions from the reflective dialog call, carry
				// the full stack trace in the message.
				throw new Exception("checkResponse fehlerhaft: " + ExceptionUtils.getStackTrace(e));
			}
		}
	}
	
	public static String formErrorMessage(String ContentStringToParse, 
			Class<?> ExternalLogger, Class<?> ExternalProgressMonitor
		) throws Exception	{
		
		// Both logger methods are resolved before the try block, so a logger lacking either one
		// fails with an unwrapped NoSuchMethodException.
		Method LogDebug = ExternalLogger.getMethod("debug", String.class);
		Method LogTrace = ExternalLogger.getMethod("trace", String.class);
		String LOGIDENT = "[WebSync:MercedesBenz] ";
		String GETLOGMETHOD = "[formErrorMessage] ";
		
		try	{
			int ErrorTextIDXStart = 0;
			int ErrorTextIDXend = 0;
			
			ErrorTextIDXStart = ContentStringToParse.indexOf("class=\"fmError\"");
			LogDebug.invoke(LogDebug, LOGIDENT + GETLOGMETHOD + "ErrorTextIDXStart: " + ErrorTextIDXStart);
			// If the marker is missing, indexOf gives -1, which this indexOf treats as 0, so the
			// search starts at the beginning of the page. The +2 skips the quote and the > that
			// close the opening tag. Example: in <ul class="fmError"><li>Falsche
			// Angaben.</li></ul> the start lands on the first <li>.
			ErrorTextIDXStart = ContentStringToParse.indexOf("\">", ErrorTextIDXStart) + 2;
			// Without a later </ul> this is -1, and substring throws; the catch reports that with
			// a stack trace.
			ErrorTextIDXend = ContentStringToParse.indexOf("</ul>", ErrorTextIDXStart);
			LogDebug.invoke(LogDebug, LOGIDENT + GETLOGMETHOD + "ErrorTextIDXend: " + ErrorTextIDXend);
			String ErrorText = ContentStringToParse.substring(ErrorTextIDXStart, ErrorTextIDXend);
			LogTrace.invoke(LogTrace, LOGIDENT + GETLOGMETHOD + "ErrorText (unformatiert): " + ErrorText);
			
			// replaceAll takes regular expressions, so the dot after Angaben matches any
			// character. Joining the two sentences before tags are stripped keeps them on one
			// line, e.g. Angaben.</li><li>Leider becomes Angaben. Leider.
			String formErrorText = ErrorText.replaceAll("Angaben.<br>Leider", "Angaben. Leider");
			formErrorText = formErrorText.replaceAll("Angaben.</li><li>Leider", "Angaben. Leider");
			formErrorText = formErrorText.replaceAll("<br/> ", "\n");
			formErrorText = formErrorText.replaceAll("<br/ > ", "\n");
			formErrorText = formErrorText.replaceAll("<br> ", "\n");
			formErrorText = formErrorText.replaceAll("\t", "");
			formErrorText = formErrorText.replaceAll("<BR>", "\n");
			// Entities are decoded before the tag strip below, so an encoded tag such as &lt;b&gt;
			// becomes <b> and is removed as well.
			formErrorText = StringEscapeUtils.unescapeHtml4(formErrorText);
			formErrorText = formErrorText.replaceAll("\\<.*?\\>", ""); // Entfernt alle übrigen Tags
			formErrorText = StringCharUtils.shrinkWhitespaces(formErrorText);
			formErrorText = formErrorText.trim();

			LogDebug.invoke(LogDebug, LOGIDENT + GETLOGMETHOD + "ErrorText (formatiert): " + formErrorText);
			
			return formErrorText;
			
		} catch (Exception e) {
			throw new Exception("formErrorMessage fehlerhaft: " + ExceptionUtils.getStackTrace(e));
		} 
	}
	
}
