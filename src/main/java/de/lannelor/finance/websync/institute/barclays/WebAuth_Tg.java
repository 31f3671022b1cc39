/*
 * Logs in to and out of the bank's web service with an HtmlUnit WebClient that the caller owns and
 * passes to both methods. Login loads the start page, screens it with WebUtils_Tg.checkResponse,
 * fills and submits the login form, then screens the result and checks that the form is gone.
 * Logout takes the top page of the first window, steps back in history if that page is not HTML,
 * clicks the logout control, checks for the confirmation text and closes the client. Logging goes
 * through methods looked up by name on the passed classes. Method.invoke ignores its first
 * argument only for static methods, so these methods must be static.
 */
package de.lannelor.finance.websync.institute.barclays;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebWindow;
import org.htmlunit.html.HtmlButton;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;

/**
 * Has only static methods and keeps no fields, so the two methods share nothing but the WebClient
 * the caller passes in.
 */
public class WebAuth_Tg {

	/**
	 * <h1>loginWithHTMLUnit</h1>
	 * <h2>Grund-Aufgabe:</h2>
	 * <p>Aufruf der Barclays Bank Ireland PLC Hamburg Login-Seite und Login durch Eintrag der Credentials / Absende des Formulars / Weiterleitung auf die Landingpage</p>
	 * 
	 * <h2>Return</h2>
	 * <p>HtmlPage : die Landingpage nach dem Login (bzw. der Login-Bestätigung); null, wenn die Bank "BarclaysBankAccountUnlocked" meldet</p>
	 * 
	 * @param responseLogin : String : das Login bzw. die Kartennummer
	 * @param responsePassword : String : das zugehörige Passwort
	 * @param syncWebClient : WebClient : Referenz auf den HTMLUnit_Browser
	 * @param ExternalLogger : Class<?> : Referenz auf das globale Logging-Modul
	 * @param ExternalProgressMonitor : Class<?> : Referenz auf das globale Progress-Modul (bzw. der Fortschritts-Darstellung im Realtime-Log dar Oberfläche)
	 * @param ExternalDialogInterface : Class<?> : Referenz auf das globale Dialog-Modul (bzw. der Dialoge für z.B. 2FA, PhotoTan...)
	 * @throws Exception 
	 */
	public static HtmlPage loginWithHTMLUnit(String responseLogin, String responsePassword, WebClient syncWebClient, String optionalOptions, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor, Class<?> ExternalDialogInterface) throws Exception {
		// Extra-Methoden für die Nutzung der übergebenen Klassen laden
		Method LogInfo = ExternalLogger.getMethod("info", String.class);
			@SuppressWarnings("unused")
		Method LogWarn = ExternalLogger.getMethod("warn", String.class);
			@SuppressWarnings("unused")
		Method LogError = ExternalLogger.getMethod("error", String.class);
		// Only info and debug are invoked below; the other lookups still throw
		// NoSuchMethodException if the passed class lacks them.
		Method LogDebug = ExternalLogger.getMethod("debug", String.class);
			@SuppressWarnings("unused")
		Method LogTrace = ExternalLogger.getMethod("trace", String.class);
			@SuppressWarnings("unused")
		Method MonitorLog = ExternalProgressMonitor.getMethod("log", String.class);
			@SuppressWarnings("unused")
		Method MonitorSetPercentComplete = ExternalProgressMonitor.getMethod("setPercentComplete", int.class);
				
		// Initialisierung der globalen Funktions-Variablen
		String getLogMethod = "[WebLogin] ";
		// Set just before throwing an error whose message is already meant for the user. The outer
		// catch then passes on only that message; any other exception gets the "Fehlermeldung des
		// Systems" prefix and the full stack trace.
		boolean isSelfException = false;
		HtmlPage pageLogin = null;
		HtmlButton submitLogin  = null;
		HtmlPage postLoginPage = null;
		String pageLoginXML = null;
		String postLoginXML = null;

		
		try {
			// Any exception from a logger invoke here is not flagged, so it ends up in the outer
			// catch with the system prefix.
			LogInfo.invoke(LogInfo, "[WebSync:Barclays] " + getLogMethod + "BarclaysBank-Login aufrufen ... (GET "+"https://service.barclays.de/"+")");
		    try {
				// getPage is generic, so a non-HTML response fails the HtmlPage assignment inside
				// this try and is reported as a WebDriver error.
				pageLogin = syncWebClient.getPage("https://service.barclays.de/");
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "pageLogin: " + pageLogin);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			
			// Check for pageLogin
			if( pageLogin == null ) {
				// The flag is not set, so this message reaches the caller with the system prefix
				// and a stack trace.
				throw new Exception ("Die Login-Seite konnte nicht aufgerufen werden!");
			} else {
				// The XML text is what checkResponse searches for its marker strings.
				pageLoginXML = pageLogin.asXml();
				try {
					// checkResponse throws if the page holds "all_errors_explained", after showing
					// its dialog, or holds the automatic-logout notice. Its message is passed
					// through unchanged.
					WebUtils_Tg.checkResponse(pageLoginXML, pageLogin, ExternalLogger, ExternalProgressMonitor, ExternalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception ("Fehlermeldung des Servers: " + error.getMessage());
				}
			}
			
			// Login ...
			try {
				// bei Erfolg relevanten HtmlForm holen 
				HtmlForm formLogin = (HtmlForm) pageLogin.getFirstByXPath("//form[@action='/']");
				// formLogin is null if no form has action "/". The input lookups below then fail
				// and are reported through the form-setup message at the catch.
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "formLogin: " + formLogin);
				
				// Setzen der Login-Daten
				formLogin.getInputByName("login[b_usr]").setValue(responseLogin);
				formLogin.getInputByName("login[b_pwd]").setValue(responsePassword);
				
				// Login bestätigen (absenden)
				submitLogin  = (HtmlButton) pageLogin.getFirstByXPath("//button[@type='Submit']");

			} catch (Exception error) {
				throw new Exception ("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}
			
			// submitLogin stays null when no button matches. click then throws a
			// NullPointerException, which is reported as a WebDriver error.
			LogInfo.invoke(LogInfo, "[WebSync:Barclays] " + getLogMethod + "Login-Form wird abgesendet ...");
			try {
				// The clicked page is assigned to an HtmlPage, so a non-HTML response also ends up
				// in the catch below.
				postLoginPage = submitLogin.click();
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "postLoginPage: " + postLoginPage);
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			
			// Check for postLoginPage
			if ( postLoginPage == null ) {
				throw new Exception ("Die Login-Folgeseite konnte nicht aufgerufen werden!");
			} else {
				postLoginXML = postLoginPage.asXml();
				try {
					WebUtils_Tg.checkResponse(postLoginXML, postLoginPage, ExternalLogger, ExternalProgressMonitor, ExternalDialogInterface);
				} catch (Exception error) {
					// Only this exact message turns into a null return instead of an error, so
					// callers must treat null as a valid outcome.
					if( error.getMessage().equals("BarclaysBankAccountUnlocked")) {
						return null;
					} else {
						isSelfException = true;
						throw new Exception ("Fehlermeldung des Servers: " + error.getMessage() );
					}
				}
			}
			
			// Prüfen, ob das Login erfolgreich war
			// --> falls Eingabefelder noch vorhanden sind, war das Login falsch
			if( postLoginXML.contains("name=\"login[b_usr]\"") && postLoginXML.contains("name=\"login[b_pwd]\"") ) {
				// If both credential inputs are still in the response, the bank showed the login
				// form again without any error that checkResponse recognises.
				isSelfException = true;
				throw new Exception ("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
			}
			
			// Return der aktuellen Seite
			return postLoginPage;
		} catch (Exception error) {
			// Rethrowing a new Exception with only the message drops the original cause for
			// flagged errors.
			if( isSelfException ) {
				throw new Exception (error.getMessage());
			} else {
				throw new Exception ("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error) );
			}
		}
	}
	
	/**
	 * Needs the client's first window to still show a page of the logged-in session. On success
	 * the client is closed and can't be used again.
	 */
	public static void logout(WebClient syncWebClient, String optionalOptions, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor, Class<?> ExternalDialogInterface) throws Exception {
		// Extra-Methoden für die Nutzung der übergebenen Klassen laden
		Method LogInfo = ExternalLogger.getMethod("info", String.class);
		Method LogWarn = ExternalLogger.getMethod("warn", String.class);
		Method LogError = ExternalLogger.getMethod("error", String.class);
		Method LogDebug = ExternalLogger.getMethod("debug", String.class);
		Method LogTrace = ExternalLogger.getMethod("trace", String.class);
			
		// Initialisierung der globalen Funktions-Variablen
		String getLogMethod = "[WebLogout] ";
		boolean isSelfException = false;
		Page currentPage;
		boolean isHtmlPage = false;
		HtmlPage logoutPage;
		HtmlElement logoutButton = null;
		HtmlPage postLogoutPage = null;
		String postLogoutPageXML = null;
		
		try {
			List<WebWindow> webWindowArray;
			// Lists all open windows at debug level only, because the page is always taken from
			// index 0.
			webWindowArray = syncWebClient.getWebWindows();
			for(int i=0;i<webWindowArray.size();i++) {
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "offenes Web-Fenster #"+i+": " + webWindowArray.get(i));
			}

			// aktuelle Seite holen
			currentPage = syncWebClient.getWebWindows().get(0).getTopWindow().getEnclosedPage();

			// prüfen, ob die Seite eine HtmlPage ist; im Fehlerfall einen Zurück-Klick versuchen
			if( currentPage.isHtmlPage() ) {
				isHtmlPage = true;
			} else {
				// The condition ++Versuche < 2 allows at most two back-steps. After the first step
				// Versuche is 1 and the loop runs again if the page is still not HTML; after the
				// second it is 2 and the loop stops. The first warning is logged only once, before
				// the first step.
				int Versuche = 0;
				do {
					if( Versuche == 0 ) {
						LogWarn.invoke(LogWarn, "[WebSync:Barclays] " + getLogMethod + "Aktuell geladene Seite ist keine HtmlPage sondern '"+currentPage.toString()+"'; Versuche Back-Sprung ...");
					}
					// Goes back in window 0's history but reads the page from the current window
					// below, so both must be the same window for the check to be meaningful.
					syncWebClient.getWebWindows().get(0).getHistory().back();
					// Waits up to 5000 ms for background JavaScript so the page read next is the
					// one reached by the back-step.
					syncWebClient.waitForBackgroundJavaScript(5000);
					currentPage = syncWebClient.getCurrentWindow().getTopWindow().getEnclosedPage();
					if( currentPage.isHtmlPage() ) {
						isHtmlPage = true;
					} else {
						LogWarn.invoke(LogWarn, "[WebSync:Barclays] " + getLogMethod + "... hat wohl nicht funktioniert/gereicht; probiere es nochmals ...");
					}
				} while (++Versuche < 2 && !isHtmlPage );
			}
				
			// After two failed back-steps the method gives up, and the error is wrapped by the
			// catch at the end with an error-level log.
			if( !isHtmlPage ) {
				throw new Exception("Seite ist keine HtmlPage sondern (immer noch?) eine '"+currentPage.toString()+"; kann daher nicht verarbeitet werden");
			} else {
				logoutPage = (HtmlPage) currentPage;
			}	
			
			// Seite nach dem Klick und Check auf mögliche Fehler ...	
			logoutButton = (HtmlElement) logoutPage.getFirstByXPath("//input[@value='abmelden']");
			// The logout control is an input whose value is the literal 'abmelden'. If it is
			// missing, the page XML is written at trace level so the markup can be inspected.
			if( logoutButton == null ) {
				LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "logoutPageXML: \n" + logoutPage.asXml());
				throw new Exception("Button 'Abmelden' in der linken Navigation nicht gefunden! Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.!");
			} else {
				LogDebug.invoke(LogDebug, "[WebSync:Barclays] " + getLogMethod + "Click Button: " + logoutButton);
				try {
					postLogoutPage = logoutButton.click();
					LogDebug.invoke(LogDebug, "[WebSync:Barclays] "+ getLogMethod + "PostLogoutPage: " + postLogoutPage);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}
				postLogoutPageXML = postLogoutPage.asXml();
				try {
					// Screens the logout result the same way as during login; the automatic-logout
					// notice also surfaces here as an error.
					WebUtils_Tg.checkResponse(postLogoutPageXML, postLogoutPage, ExternalLogger, ExternalProgressMonitor, ExternalDialogInterface);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception ("Fehlermeldung des Servers: " + error.getMessage() );
				}
				// Success is judged only by this confirmation sentence; any other page is dumped
				// at trace level and reported as unknown.
				if( !(postLogoutPageXML.contains("Sie haben sich aus dem Online-Banking-Bereich ausgeloggt"))) {
					LogTrace.invoke(LogTrace, "[WebSync:Barclays] " + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPageXML);
					isSelfException = true;
					throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
				} else {
					LogInfo.invoke(LogInfo, "[WebSync:Barclays] " + getLogMethod + "Logout bei der '"+ "Barclays Bank Ireland PLC Hamburg" +"' war erfolgreich");
					// Closing happens only on the success path, so on any failure above the client
					// stays open for the caller.
					syncWebClient.close();
				}
			}
		} catch (Exception error) {
			// Unflagged errors are logged at error level with the full stack trace, while the
			// exception passed on carries only the message.
			if( isSelfException ) {
				throw new Exception(error.getMessage());
			} else {
				LogError.invoke(LogError, "[WebSync:Barclays] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
			}
		}
	}
}
