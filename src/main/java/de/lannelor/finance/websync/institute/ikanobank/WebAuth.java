/*
 * Logs in to and out of the bank's web portal with an HtmlUnit WebClient, reaching logging and
 * dialogs only through static methods found by reflection on caller-supplied classes.
 * loginWithHTMLUnit loads the login page, has WebUtils.checkResponse inspect it, fills one of two
 * login tabs, submits and verifies the follow-up page. logout clicks the last menu link on
 * whatever page the same client shows, checks for a logout notice and closes the client, so it
 * needs the client that login left on a logged-in page. Both methods use an isSelfException flag
 * so their own messages pass through unchanged while unexpected errors get a prefix and stack
 * trace.
 */
package de.lannelor.finance.websync.institute.ikanobank;

import java.lang.reflect.Method;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlButton;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;

public class WebAuth {

	/**
	 * Returns the page shown after submitting the form and never null: a null follow-up page, a
	 * bank error, a page still holding the login form or a failed lookup each ends in an Exception
	 * with a German message.
	 */
	public static HtmlPage loginWithHTMLUnit(
			final String responseLogin, 
			final String responsePassword, 
			final WebClient syncWebClient, 
			final String Unterkonto, 
			final Class<?> ExternalLogger, 
			final Class<?> ExternalProgressMonitor, 
			final Class<?> ExternalDialogInterface) throws Exception {
		// These lookups run before the try block, so a logger class lacking a static info, debug
		// or trace taking one String throws NoSuchMethodException unwrapped. invoke passes the
		// Method itself as receiver, which reflection ignores only for static methods.
		Method LogInfo = ExternalLogger.getMethod("info", String.class);
		Method LogDebug = ExternalLogger.getMethod("debug", String.class);
		Method LogTrace = ExternalLogger.getMethod("trace", String.class);
		final String getLogMethod = "[WebLogin] ";
		boolean isSelfException = false;
		HtmlPage pageLogin = null;
		HtmlButton submitLogin = null;
		HtmlPage postLoginPage = null;
		String pageLoginXML = null;
		String postLoginXML = null;
		try {
			// Login-Aufruf
			LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + InstitutOptions.SHORT_NAME + "-Login aufrufen ... (GET " + InstitutOptions.LOGIN_URL + ")");
			try {
				// getPage is generic, so this assignment casts; a non-HTML response fails here
				// with ClassCastException and is reported like any load error.
				pageLogin = syncWebClient.getPage(InstitutOptions.LOGIN_URL);
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "pageLogin: " + pageLogin);
				pageLoginXML = pageLogin.asXml();
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// Check the login page for error messages of the bank
			try {
				// checkResponse returns null on a clean page and throws on bank error markup or a
				// session-timeout notice; only the throw matters here.
				WebUtils.checkResponse(pageLoginXML, pageLogin, ExternalLogger, ExternalProgressMonitor, ExternalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung der Bank: " + ExceptionUtils.getStackTrace(error));
			}
			// --- Form Login ---
			try {
				boolean isUsername = false;
				// Float.parseFloat decides the branch: "12345678" parses, so the number tab is
				// used, while "max.muster" throws NumberFormatException and selects the user name
				// tab. Text such as "1e5" or "NaN" also counts as a number, and a null login
				// throws NullPointerException, which the catch below reports as a form error.
				try {
					Float.parseFloat(responseLogin);
				} catch (final NumberFormatException e) {
					isUsername = true;
				}
				// In both branches a missing element makes getFirstByXPath return null; contains()
				// on the id matches whatever prefix stands before the suffix.
				if (!isUsername) {
					LogTrace.invoke(LogTrace, InstitutOptions.LOGIDENT + "Benutzername ist eine reine Zahl also wohl Vertrags- oder Kartennummer");
					((HtmlInput) pageLogin.getFirstByXPath("//input[contains(@id,'loginTab:identificationNo')]")).setValue(responseLogin);
					((HtmlInput) pageLogin.getFirstByXPath("//input[contains(@id,'loginTab:agPassword')]")).setValue(responsePassword);
					submitLogin = pageLogin.getFirstByXPath("//button[contains(@id,'loginTab:submit_idNo')]");
				} else {
					LogTrace.invoke(LogTrace, InstitutOptions.LOGIDENT + "Benutzername enthält auch andere Zeichen also wohl Benutzername");
					// The anchor switches to the user name tab; the returned page replaces
					// pageLogin, and the wait of up to 3000 ms lets scripts build the fields the
					// next lookups need.
					pageLogin = ((HtmlAnchor) pageLogin.getFirstByXPath("//a[contains(@href,'loginTab:right')]")).click();
					syncWebClient.waitForBackgroundJavaScript(3000);
					((HtmlInput) pageLogin.getFirstByXPath("//input[contains(@id,'loginTab:userName')]")).setValue(responseLogin);
					((HtmlInput) pageLogin.getFirstByXPath("//input[contains(@id,'loginTab:agPassword2')]")).setValue(responsePassword);
					submitLogin = pageLogin.getFirstByXPath("//button[contains(@id,'loginTab:submit_userName')]");
				}
			} catch (Exception error) {
				// isSelfException stays false here, so the outer handler adds its system prefix
				// and a second stack trace.
				throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}
			// Login-Form absenden
			LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "Login-Form wird abgesendet ...");
			try {
				// If the submit button was not found, submitLogin is null and the
				// NullPointerException lands in this catch; the wait then allows up to 10000 ms of
				// background scripts.
				postLoginPage = submitLogin.click();
				syncWebClient.waitForBackgroundJavaScript(10000);
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "postLoginPage: " + postLoginPage);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			if (postLoginPage != null) {
				postLoginXML = postLoginPage.asXml();
				// Check if there is an explicit error information
				try {
					WebUtils.checkResponse(postLoginXML, postLoginPage, ExternalLogger, ExternalProgressMonitor, ExternalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
				}
				// Wird trotz Absenden noch immer das Login-Formular angezeigt?
				if (postLoginXML.contains("action=\"/plus-iss/iss/login.jsf\"")) {
					// The follow-up page still carries the login form's action, meaning the form
					// came back without any recognised error message.
					isSelfException = true;
					throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
				}
			} else
				throw new Exception("Die Login-Folgeseite konnte nicht aufgerufen werden!");
		} catch (Exception error) {
			// Flagged exceptions are rebuilt from their message alone; anything else, such as a
			// failing logger invoke or the unflagged null-page exception, gets the system prefix
			// and its stack trace.
			if (isSelfException)
				throw new Exception(error.getMessage());
			else
				throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));
		}
		return postLoginPage;
	}

	/**
	 * Logs out from the page the client currently shows and closes the client only when a known
	 * logout notice appears; on any failure the client stays open and an Exception is thrown.
	 */
	public static void logout(final WebClient syncWebClient, final String optionalOptions, final Class<?> ExternalLogger, final Class<?> ExternalProgressMonitor, final Class<?> ExternalDialogInterface) throws Exception {
		Method LogInfo = ExternalLogger.getMethod("info", String.class);
		Method LogError = ExternalLogger.getMethod("error", String.class);
		Method LogDebug = ExternalLogger.getMethod("debug", String.class);
		Method LogTrace = ExternalLogger.getMethod("trace", String.class);
		final String getLogMethod = "[WebLogout] ";
		boolean isSelfException = false;
		try {
			HtmlPage postLogoutPage = null;
			String postLogoutPageXML = null;
			final HtmlPage loginPage = (HtmlPage) syncWebClient.getCurrentWindow().getEnclosedPage();
			// Logout-Aufruf
			final HtmlAnchor logoutLinkButton = loginPage.getFirstByXPath("((//div[@id='menuPanel:menu']//li)[last()])//a");
			LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "Click " + logoutLinkButton);
			try {
				postLogoutPage = logoutLinkButton.click();
				syncWebClient.waitForBackgroundJavaScript(5000);
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "PostLogoutPage: " + postLogoutPage);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			// Check if there is an explicit error information
			postLogoutPageXML = postLogoutPage.asXml();
			try {
				WebUtils.checkResponse(postLogoutPageXML, postLogoutPage, ExternalLogger, ExternalProgressMonitor, ExternalDialogInterface);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}
			// HtmlPage-Inhalt soll einen der Hinweise enthalten (sonst noch nicht abgemeldet)
			if (!postLogoutPageXML.contains("Du wurdest erfolgreich abgemeldet") &&
				!postLogoutPageXML.contains("Deine Anmeldung ist abgelaufen") &&
				!postLogoutPageXML.contains("Bitte melde Dich erneut an")) {
				// Any one of the three notices counts as logged out; otherwise the whole page XML
				// goes to the trace log before failing.
				LogTrace.invoke(LogTrace, InstitutOptions.LOGIDENT + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPageXML);
				isSelfException = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			}
			// Logout war erfolgreich (Hinweis gefunden)
			LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "Logout bei der '" + InstitutOptions.LONG_NAME + "' war erfolgreich");
			// Close the client including all cached stuff
			syncWebClient.close();
		} catch (Exception error) {
			if (isSelfException)
				throw new Exception(error.getMessage());
			else {
				// Unexpected errors are logged in full at error level, while the thrown exception
				// carries only the message.
				LogError.invoke(LogError, InstitutOptions.LOGIDENT + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
			}
		}
	}
}
