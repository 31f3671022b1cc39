/*
 * Logs in to and out of the Mercedes-Benz Bank site with an HtmlUnit WebClient. loginWithHTMLUnit
 * fetches the login page, fills customer number and PIN, submits the form and inspects the
 * resulting XML for known notices. It returns the page after login, or null for the
 * account-unlocked case. logout requests the logout URL, expects a re-login prompt and then closes
 * the client. In both methods most errors raised on purpose set isSelfException, so the final
 * catch forwards their message alone, while any other error is rethrown with its stack trace.
 */
package de.lannelor.finance.websync.institute.mercedesbenzbank;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlButton;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;

/**
 * <h1>Aufgabe der Klasse</h1>
 * Die Klasse dient zum Login auf die Internetseite und zum Logout
 */
public class WebAuth {

	/**
	 * <h1>Aufgabe der Methode</h1>
	 * Diese Methode erstellt den Login mittels HTMLUnit.
	 * 
	 * @param responseLogin
	 * @param responsePassword
	 * @param syncWebClient
	 * @param unterkonto
	 * @param externalLogger
	 * @param externalProgressMonitor
	 * @param externalDialogInterface
	 * @return
	 * @throws Exception
	 */
	public static HtmlPage loginWithHTMLUnit(String responseLogin, String responsePassword, WebClient syncWebClient,
			String unterkonto, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// Externe Methoden
		Method logInfo = externalLogger.getMethod("info", String.class);
		Method logDebug = externalLogger.getMethod("debug", String.class);
		Method dialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);

		// Lokale Variablen
		String getLogMethod = "[WebLogin] ";
		boolean isSelfException = false;
		HtmlPage pageLogin = null;
		HtmlButton submitLogin = null;
		HtmlPage postLoginPage = null;
		String pageLoginXML = null;
		String postLoginXML = null;

		try {

			logInfo.invoke(logInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "" + InstitutOptions.SHORT_NAME
					+ "-Login aufrufen ... (GET " + InstitutOptions.LOGIN_URL + ")");
			try {
				pageLogin = syncWebClient.getPage(InstitutOptions.LOGIN_URL);
				logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "pageLogin: " + pageLogin);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// This throw leaves isSelfException false, so the caller receives it wrapped in
			// 'Fehlermeldung des Systems' together with a stack trace.
			if (pageLogin == null) {
				throw new Exception("Die Login-Seite konnte nicht aufgerufen werden!");
			}

			// Fehler prüfen
			pageLoginXML = pageLogin.asXml();
			try {
				// The login page itself is checked first, so a server notice is reported before
				// any credential is typed.
				WebUtils.checkHTMLUnitResponseHasError(pageLoginXML, pageLogin, externalLogger, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// Login-Formular mit Kundennummer und PIN
			try {
				// HtmlUnit throws if the form named 'form' or one of the named fields or the
				// button is missing; because the flag stays false, the outer catch wraps that
				// message once more.
				HtmlForm formLogin = pageLogin.getFormByName("form");
				logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "formLogin: " + formLogin);
				formLogin.getInputByName("form:customerNumber").setValue(responseLogin);
				formLogin.getInputByName("form:pin").setValue(responsePassword);
				submitLogin = formLogin.getButtonByName("form:btnLogin");
			} catch (Exception error) {
				throw new Exception(
						"Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: "
								+ ExceptionUtils.getStackTrace(error));
			}

			logInfo.invoke(logInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "Login-Form wird abgesendet ...");
			try {
				// The click returns the page HtmlUnit loads in response, which is null-checked
				// below.
				postLoginPage = submitLogin.click();
				logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "postLoginPage: " + postLoginPage);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			if (postLoginPage == null) {
				throw new Exception("Die Login-Folgeseite konnte nicht aufgerufen werden!");
			}

			// Fehler prüfen
			postLoginXML = postLoginPage.asXml();
			try {
				WebUtils.checkHTMLUnitResponseHasError(postLoginXML, postLoginPage, externalLogger, externalDialogInterface);
			} catch (Exception error) {
				// This one message is treated as an outcome without a page: the method returns
				// null, so callers must check for null before using the result.
				if ("MercedesBenzAccountUnlocked".equals(error.getMessage())) {
					return null;
				}
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// Spezielle Logins
			// -----------------------------------------------------------------------------------------
			if (postLoginXML.contains("PIN ändern") && postLoginXML.contains("Bitte beachten Sie")) {
				dialogWarn.invoke(dialogWarn, "Meldung der " + InstitutOptions.LONG_NAME + ":\n\n\n"
						+ "Vergabe einer neuen PIN notwendig. Loggen Sie sich im Online-Banking ein um dies zu erledigen",
						InstitutOptions.LOGO_PATH);
				isSelfException = true;
				throw new Exception("Vergabe einer neuen PIN notwendig. Loggen Sie sich im Online-Banking ein um dies zu erledigen");
			}
			// ------------------------------------------------------------------------------------------
			if (postLoginXML.contains("Auftragskennwort neu vergeben")) {
				isSelfException = true;
				throw new Exception(
						"Vergabe eines neuen Auftragskennwort notwendig. Loggen Sie sich im Online-Banking ein um dies zu erledigen");
			}

			// ------------------------------------------------------------------------------------------
			if (postLoginXML.contains("Nur noch eine E-Mailadresse von Ihrem Online-Banking entfernt")) {
				String showMessage = "Seit dem 14. Oktober 2017 ist die Hinterlegung einer gültigen E-Mailadresse Voraussetzung f\u00c3\u0152r die Nutzung Ihres Online-Bankings und des Mercedes-Benz Bank Postfachs.\nBitte beachten Sie, dass die Nutzung Ihres Online-Bankings daher seit dem 01.07.2018 nicht mehr möglich bis diese hinterlegt wurde.\n\n";
				String errorMessage = "Loggen Sie sich im Online-Banking ein und hinterlegen Sie dort Ihre E-Mailadresse und bestätigen Sie die Angabe mit Ihrem Auftragskennwort";
				dialogWarn.invoke(dialogWarn, "Meldung der " + InstitutOptions.LONG_NAME + ":\n\n\n" + showMessage + errorMessage,
						InstitutOptions.LOGO_PATH);
				isSelfException = true;
				throw new Exception(errorMessage);
			}

			// Login-Formular wird trotz Absenden noch immer angezeigt?
			// -----------------------------------------------------------------------------------------
			if (postLoginXML.contains("action=\"/intrade/login/login.jsf\"")) {
				isSelfException = true;
				throw new Exception(
						"Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den "
								+ "Entwickler im Forum");
			}

			// Reached only when none of the checks above threw.
			return postLoginPage;

		} catch (Exception error) {
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));
			}
		} // try
	}

	/**
	 * Diese Methode führt einen http-Request auf den Logoutpfad durch
	 * 
	 * @param syncWebClient
	 * @param optionalOptions
	 * @throws Exception
	 */
	public static void logout(WebClient syncWebClient, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface)
			throws Exception {
		// Externe Methoden
		Method logInfo = externalLogger.getMethod("info", String.class);
		Method logError = externalLogger.getMethod("error", String.class);
		Method logDebug = externalLogger.getMethod("debug", String.class);
		Method logTrace = externalLogger.getMethod("trace", String.class);

		// Lokale Variablen
		String getLogMethod = "[WebLogout] ";
		boolean isSelfException = false;

		try {

			String logoutURL = InstitutOptions.LOGOUT_URL;
			HtmlPage postLogoutPage = null;
			String postLogoutPageXML = null;

			logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "GET: " + logoutURL);
			try {
				postLogoutPage = syncWebClient.getPage(logoutURL);
				logDebug.invoke(logDebug, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "PostLogoutPage: " + postLogoutPage);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}

			// Fehlerausgabe?
			postLogoutPageXML = postLogoutPage.asXml();
			try {
				WebUtils.checkResponse(postLogoutPageXML, postLogoutPage, externalLogger, externalProgressMonitor, externalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// Contents check
			if (!postLogoutPageXML.contains("Erneut anmelden")) {
				logTrace.invoke(logTrace, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod
						+ "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPageXML);
				isSelfException = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			}
			// Logout geglückt
			logInfo.invoke(logInfo, "[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod
					+ "Logout bei der '" + InstitutOptions.LONG_NAME + "' war erfolgreich");
			// Sync-Client schließen
			syncWebClient.close();

		} catch (Exception error) {
			// Unexpected errors are logged here with their stack trace at error level, while the
			// caller gets only their message.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				logError.invoke(logError,
						"[WebSync:" + InstitutOptions.SHORT_NAME + "] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
			}
		}

	}

}
