package de.lannelor.finance.websync.institute.consorsfinanzbnpparibas;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;

/**
 * Logs in and out through HtmlUnit. Logging uses methods looked up by name on externalLogger and
 * invoked with a Method object as receiver, so they must be public static methods taking one
 * String.
 */
public class WebAuth
{
	/**
	 * Loginfunktion über HTMLUnit
	 */
	public static HtmlPage loginWithHTMLUnit(String responseLogin, String responsePassword, WebClient syncWebClient, String Unterkonto, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface)
			throws Exception
	{
		/**
		 * References to Objects and Methods from external Java-Basis
		 */
		// Logger object and its methods
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);

		// Used local Strings and boolean
		String getLogMethod = "[WebLogin] ";
		// Set before each rethrow of a message built here, so the outer catch passes on only that
		// message. Any other error gets the system prefix and the full stack trace.
		boolean isSelfException = false;

		// Used external Objects
		HtmlPage pageLogin = null;
		HtmlInput usernameField = null;
		HtmlInput passwordField = null;
		DomElement submitLogin = null;
		HtmlPage postLoginPage = null;
		String pageLoginXML = null;
		String postLoginXML = null;

		// Try-catch um die Fehler aufgrund von genutzten ExceptionUtils und das
		// Auslesen der möglichen HTMLUnitException hinzuzufügen
		try
		{

			// Start HTMLUnit Login
			LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "[WebLogin] DAB-Bank-Login aufrufen ... (GET " + InstitutOptions.LOGIN_URL + ")");
			try
			{
				pageLogin = syncWebClient.getPage(InstitutOptions.LOGIN_URL);
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "[WebLogin] pageLogin: " + pageLogin);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			if (pageLogin == null)
				throw new Exception("Die Login-Seite konnte nicht aufgerufen werden!");

			pageLoginXML = pageLogin.asXml();

			// check errors
			try
			{
				WebUtils.checkHTMLUnitResponseHasError(pageLoginXML, pageLogin, externalLogger, externalDialogInterface);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// Loginfelder mit den Zugangsdaten füllen
			// Username-Feld enthält "loginForm:handle" in der ID
			try
			{
				// Username
				usernameField = (HtmlInput) pageLogin.getFirstByXPath("//input[contains(@id,'loginForm:handle')]");
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "[WebLogin] usernameField: " + usernameField);
				// getFirstByXPath returns null when nothing matches, so a missing field ends here
				// as a NullPointerException that the catch below handles.
				usernameField.setValue(responseLogin);

				// Password
				passwordField = (HtmlInput) pageLogin.getFirstByXPath("//input[contains(@id,'loginForm:password')]");
				passwordField.setValue(responsePassword);
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "[WebLogin] passwordField: " + passwordField);

				// Finde den Login Knopf
				submitLogin = (DomElement) pageLogin.getFirstByXPath("//button[contains(.,'Anmelden')]");

			}
			catch (Exception error)
			{
				// The flag is not set here, so the outer catch wraps this message again with the
				// system prefix and a stack trace.
				throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}

			// Login absenden
			LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "[WebLogin] Login-Form wird abgesendet ...");
			try
			{
				// submit by faking a submit button:
				// put fake submit button in as child of form
				DomElement fakeSubmitCC = pageLogin.createElement("button");
				fakeSubmitCC.setAttribute("type", "submit");
				HtmlForm formLogin = pageLogin.getFirstByXPath("//form[contains(@id,'loginForm')]");
				formLogin.appendChild(fakeSubmitCC);
				// Login klicken
				postLoginPage = fakeSubmitCC.click();
				// auf nachgeladenes JavaScript warten
				syncWebClient.waitForBackgroundJavaScript(50000);
				Thread.sleep(3000);
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "[WebLogin] postLoginPage: " + postLoginPage);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			if (postLoginPage == null)
				throw new Exception("Die Login-Folgeseite konnte nicht aufgerufen werden!");
			postLoginXML = postLoginPage.asXml();

			// check errors
			try
			{
				WebUtils.checkHTMLUnitResponseHasError(postLoginXML, postLoginPage, externalLogger, externalDialogInterface);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// Tests, ob Login erfolgreich
			if (!(postLoginXML.contains("loginForm:handle") && postLoginXML.contains("loginForm:password")))
			{
				// login form is no longer shown, so we are logged in
			}
			else
			{
				isSelfException = true;
				throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
			}
		}
		catch (Exception error)
		{
			// Don't remove these lines: if it is not a self-thrown
			// Exception, the stacktrace is passed on
			if (isSelfException)
				throw new Exception(error.getMessage());
			else
				throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));
		}

		return postLoginPage;

	}

	/**
	 * Logout der WebDriver-Klasse
	 */
	public static void logout(WebClient syncWebClient, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
	{
		/**
		 * References to Objects and Methods from external Java-Basis
		 */
		// Logger object and its methods
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);

		// Used local Strings and boolean
		String getLogMethod = "[WebLogout] ";
		boolean isSelfException = false;

		// Used external Strings
		String logoutURL = null;
		HtmlPage postLogoutPage = null;
		String postLogoutPageXML = null;

		// Try-catch um die Fehler aufgrund von genutzten ExceptionUtils und das
		// Auslesen der möglichen HTMLUnitException hinzuzufügen

		try
		{
			logoutURL = InstitutOptions.LOGOUT_URL;

			LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "GET: " + logoutURL);
			try
			{
				// Logout is a plain GET of the logout URL. The page is then checked for server
				// errors before the success texts are looked for.
				postLogoutPage = syncWebClient.getPage(logoutURL);
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "PostLogoutPage: " + postLogoutPage);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			postLogoutPageXML = postLogoutPage.asXml();

			// check errors
			try
			{
				WebUtils.checkHTMLUnitResponseHasError(postLogoutPageXML, postLogoutPage, externalLogger, externalDialogInterface);
			}
			catch (Exception error)
			{
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}
			// Logout prüfen
			if (postLogoutPageXML.contains("Sie haben sich erfolgreich abgemeldet") || postLogoutPageXML.contains("Abmeldung erfolgreich") || postLogoutPageXML.contains("Herzlich willkommen!"))
			{
				LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "Logout bei der '" + InstitutOptions.LONG_NAME + "' war erfolgreich");
			}
			else
			{
				// The whole page XML goes to trace level so an unknown page after logout can be
				// analysed.
				LogTrace.invoke(LogTrace, InstitutOptions.LOGIDENT + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPageXML);
				isSelfException = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			}

		}
		catch (Exception error)
		{
			if (isSelfException)
				throw new Exception(error.getMessage());
			else
			{
				// Unexpected errors are logged with their stack trace, but the thrown exception
				// carries only the message.
				LogError.invoke(LogError, InstitutOptions.LOGIDENT + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
			}

		}

	}
}
