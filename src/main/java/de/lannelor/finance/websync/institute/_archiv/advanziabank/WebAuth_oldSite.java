/*
 * Logs a user into a web banking portal with an HtmlUnit WebClient and logs out again, sending all
 * logging and user dialogs through static methods looked up by reflection on the caller's classes.
 * Login loads the start page, lets WebUtils_Tg.checkResponse inspect it for server messages, then
 * loops: it shows the captcha image to the user, fills user, password and captcha fields, submits,
 * and checks the result again. The loop repeats as long as the result contains the captcha
 * rejection text. Logout needs the client from a finished login: it steps back to an HTML page if
 * needed, clicks the Logout anchor, checks the farewell text and closes the client.
 */
package de.lannelor.finance.websync.institute._archiv.advanziabank;

import de.lannelor.finance.websync.institute.advanziabank.WebUtils_Tg;
import de.lannelor.finance.websync.utils.StringCharUtils;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebWindow;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlImage;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;

/**
 * <p><b>Webinteraktion: Login</b></p>
 */

public class WebAuth_oldSite {

	/**
	 * Login über HtmlUnit-WebClient
	 * 
	 * @param responseLogin - Benutzerkennung
	 * @param responsePassword - Passwort
	 * @param syncWebClient - WebClient
	 * @param optionalOptions - optionale Optionen
	 * @return Seite nach dem Login als HtmlPage (oder null)
	 * @throws Exception
	 */

	@SuppressWarnings({ "unchecked" })
	public static HtmlPage loginWithHTMLUnit(String responseLogin, String responsePassword, WebClient syncWebClient, String optionalOptions,
												Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		// Reflection für von der externen Klasse implementierte und davor benötigte Interfaces/Klassen
        Method LogInfo = externalLogger.getMethod("info", String.class);
        // Every lookup here runs before any network access, so a logger or dialog class lacking
        // one of these signatures fails at once with NoSuchMethodException. Each call below passes
        // the Method object itself as receiver, which Method.invoke ignores only for static
        // methods, so these methods must be static.
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
        Method DialogCaptcha = externalDialogInterface.getMethod("askCaptcha", InputStream.class, String.class);
        
        // Variablen
		String getLogMethod = "[WebLogin] ";
		// Set just before throwing a message meant for the user; the outer catch then rethrows
		// only that message instead of wrapping it with a stack trace.
		boolean isSelfException = false;
		HtmlPage pageLogin = null;
		DomElement submitLogin = null;
		String gwtContentXML = null;
		InputStream captchaImageResponse = null;
		String PostLoginResponse = null;
		String pageLoginResponse = null;
		String userCaptchaInput = null;

		// Passwort-Prüfung
		if (responsePassword.length() < 6 || responsePassword.length() > 60) {
			// A password outside 6 to 60 characters ends the login with a warning dialog and a
			// null return, not an exception, so callers must handle null.
			DialogWarn.invoke(DialogWarn, "Das Advanzia-Passwort muss 6 bis 60-stellig sein", "institutlogo-advanziabank.png");
			return null;
		}

		try {
	        LogInfo.invoke(LogInfo, "[WebSync:Advanzia] " + getLogMethod + "Advanzia" + "-Login aufrufen ... (GET " + "https://mein.advanziakonto.com" + ")");	// per GET
	        
	        // Authentifizierungs-/Login-Seite aufrufen
	        try {
		        // The cast fails with ClassCastException if the address does not deliver HTML; the
		        // catch below turns that into a WebDriver error.
		        pageLogin = (HtmlPage) syncWebClient.getPage("https://mein.advanziakonto.com");
		        
		        // Warte auf im Hintergrund laufendes JavaScript (allgemein zur Vermeidung von "ElementNotFound"-Fehlern)
			    syncWebClient.waitForBackgroundJavaScript(5000);
		        
	        	// Logged only after the background script wait, so the logged page reflects the
	        	// state the XPath lookups below will see.
	        	LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "pageLogin: " + pageLogin);
		    } catch (Exception error) {
		     	isSelfException = true;
		        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		    }
		    
		    // Auf gültige Seite prüfen
		    if (pageLogin == null) {
		     	// Thrown without setting the flag, so the outer catch prefixes it with the system
		     	// error text and a stack trace.
		     	throw new Exception("Die Login-Seite konnte nicht aufgerufen werden!");
		    }
		    
		    // Dom-XML-Content von GWT-Tag abholen
			gwtContentXML = ((DomNode) pageLogin.getByXPath("//div[@class='contentboxapp']/descendant::*").get(0)).asXml();
			
			// Becomes true only once a submitted page lacks the captcha rejection text; it is the
			// sole exit condition of the loop below.
			boolean trueCaptcha = false;

			// Auf Meldungen prüfen
			try {
				// checkResponse signals any message it finds by throwing; only that exception's
				// message is passed on.
				WebUtils_Tg.checkResponse(gwtContentXML, pageLogin, externalLogger, externalProgressMonitor, externalDialogInterface);	// Externe Klasse als Parameter übergeben
				gwtContentXML = null;
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}

			// Each pass reads the captcha from the page held in pageLogin, which after a rejected
			// attempt is the page returned by the previous submit. Example: one wrong captcha
			// gives two passes, the first ending in continue, the second setting trueCaptcha.
			do {
				
				// Captcha anfordern, laden und in Dialog übergeben
				try {
					// Picks the first image with class gwt-Image; if none exists the null leads to
					// a NullPointerException, caught by the generic handler below.
					HtmlImage captchaImageObject = (HtmlImage) pageLogin.getFirstByXPath("//img[@class='gwt-Image']");
		        	LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "CaptchaImageObject: " + captchaImageObject);
		        	
					// Captcha-Daten herunterladen, Captcha-Bild anzeigen und Benutzereingabe übernehmen
		        	captchaImageResponse = captchaImageObject.getWebResponse(false).getContentAsStream();
		        	LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "CaptchaImageResponse: " + captchaImageResponse);
		        	// The dialog returns the text the user read from the image; a cancel surfaces
		        	// as an exception thrown by the invoked method.
		        	userCaptchaInput = (String) DialogCaptcha.invoke(DialogCaptcha, captchaImageResponse, "institutlogo-advanziabank.png");
		        	
				} catch (InvocationTargetException error) {
					isSelfException = true;
					// A cancel is recognised only by the name OperationCanceledException in the
					// cause's text; every other dialog failure is logged with its stack trace.
					if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && error.getCause().toString().contains("OperationCanceledException")) {
						throw new Exception("Abbruch der Captcha-Antwort durch Benutzer (OperationCanceledException)");
					} else {
						LogError.invoke(LogError, "[WebSync:Advanzia] " + getLogMethod + "DialogCaptcha fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
						throw new Exception("DialogCaptcha fehlerhaft: " + error.getMessage());
					}
		        } catch (Exception error) {
					// Exceptions thrown inside the sibling catch above do not reach this handler;
					// it covers only failures such as a missing image or a failing download, and
					// it leaves the flag unset.
					throw new Exception("Fehler bei der Captcha-Abfrage oder Abbruch durch Benutzer (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
		        }
				
				try {
					// UserField setzen
					HtmlInput userField = (HtmlInput) pageLogin.getFirstByXPath("//input[@maxlength='16']");
		        	// A missing field leaves userField null, so setValue throws and the handler
		        	// below reports a form error.
		        	LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "UserField: " + userField);
					userField.setValue(responseLogin);
					
					// PasswordField setzen
					HtmlInput passwordField = (HtmlInput) pageLogin.getFirstByXPath("//input[@type='password']");
		        	LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "passwordField: " + passwordField);
					passwordField.setValue(responsePassword);
					
					// Captcha-Feld setzen (vorletztes Textfeld)
					List<?> TextInputFields = pageLogin.getByXPath("//input[@type='text']");
					// The captcha box is taken to be the second-to-last text input: with three
					// text inputs it is index 1. With fewer than two, get throws and the form
					// error handler applies.
					HtmlInput CaptchaField = (HtmlInput) TextInputFields.get(TextInputFields.size() - 2);
					CaptchaField.setValue(userCaptchaInput);
		        	LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "CaptchaField: " + CaptchaField);
					
					// Submit-Button suchen
					submitLogin = (DomElement) pageLogin.getFirstByXPath("//button[@class='gwt-Button']");
		        	// Found here but clicked only after the fields are set, so the submitted form
		        	// carries all three values.
		        	LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "submitLogin: " + submitLogin);
					
		        } catch (Exception error) {
		        	throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
		        }

		        // Variablen für nächsten Login-Durchgang löschen (falls nötig)
				pageLogin = null;
				// Cleared so that a failed click cannot leave the previous page's content in place
				// for the checks below.
				gwtContentXML = null;
		        
				LogInfo.invoke(LogInfo, "[WebSync:Advanzia] " + getLogMethod + "Login-Form wird abgesendet ...");
			    
			    // Absenden des Login-Formulars
			    try {
				    // The click returns the page the form leads to, which replaces the login page
				    // for the rest of the pass and is the value returned on success.
				    pageLogin = (HtmlPage) ((HtmlElement)submitLogin).click();	// und Post-Login-Seite in pageLogin "laden"
			    
				    // Warte auf im Hintergrund laufendes JavaScript (allgemein zur Vermeidung von "ElementNotFound"-Fehlern)
				    syncWebClient.waitForBackgroundJavaScript(3000);
				    
				    LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "pageLogin: " + pageLogin);
				} catch (Exception error) {
				    isSelfException = true;
				    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}
			    
			    // Auf gültige Seite prüfen
			    if (pageLogin == null) {
			    	throw new Exception("Die Login-Folgeseite konnte nicht aufgerufen werden!");
			    }
	
				// Dom-XML-Content von GWT-Tag abholen
			    gwtContentXML = ((DomNode) pageLogin.getByXPath("//div[@class='contentboxapp']/descendant::*").get(0)).asXml();
			
				// Auf Meldungen prüfen
				try {
					// Same message check as for the start page, here applied to the answer to the
					// submitted form.
					WebUtils_Tg.checkResponse(gwtContentXML, pageLogin, externalLogger, externalProgressMonitor, externalDialogInterface);	// Externe Klasse als Parameter übergeben
				} catch (Exception error) {
					if (error.equals("AdvanziaAccountUnlocked")) {
						return null;
					} else {
						isSelfException = true;
						throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
					}
				}
				
				// Falls Captcha nicht OK, dann Login-Vorgang wiederholen
				if (gwtContentXML.indexOf("Die Bild-Zeichen sind nicht korrekt") != -1) {
					continue;
				} else {
					trueCaptcha = true;
				}
			} while (!trueCaptcha);
			
			// Prüfen, ob Login fehlerfrei
			if (gwtContentXML.contains("type=\"password\"")) {
				isSelfException = true;
		        throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum\n" +
		        									"Ganze Seite zur Analyse:\n" + PostLoginResponse + 
		        									"gwtContentXML zur Analyse:\n" + gwtContentXML);
			}
		} catch (Exception error) {
			// Messages raised on purpose pass through unchanged; anything unexpected gets a prefix
			// and its full stack trace.
			if (isSelfException == true) {
		        throw new Exception(error.getMessage());
			} else {
		        throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));
			}
		}
		
		// ist erfolgreich eingeloggt
		return pageLogin;
	}





	/**
	 * Logout über WebClient
	 * 
	 * @param syncWebClient - WebClient
	 * @param optionalOptions
	 * @param externalLogger - externes Logger-Objekt
	 * @param externalProgressMonitor - externes ProgressMonitor-Objekt
	 * @param externalDialogInterface - externes DialogInterface-Objekt
	 * @throws Exception
	 */

	@SuppressWarnings("unused")
	public static void logout(WebClient syncWebClient, String optionalOptions,
								Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

		// Reflection für von der externen Klasse implementierte und davor benötigte Interfaces/Klassen
        Method LogInfo = externalLogger.getMethod("info", String.class);
        Method LogWarn = externalLogger.getMethod("warn", String.class);
        Method LogError = externalLogger.getMethod("error", String.class);
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method LogTrace = externalLogger.getMethod("trace", String.class);

        // Variablen
		String getLogMethod = "[WebLogout] ";
		boolean isSelfException = false;
		HtmlPage postLogoutPage = null;
		String postLogoutPageXML = null;
		// Counts back-navigation attempts; the loop below stops after two. Example: both back
		// steps landing on non-HTML content leave Versuche at 2 and isHtmlPage false, which raises
		// the exception after the loop.
		int Versuche = 0;
		boolean isHtmlPage = false;

		try {
			// Offene Web-Fenster protokollieren
			List<WebWindow> webWindowArray = syncWebClient.getWebWindows();
			for (int i = 0; i < webWindowArray.size(); i++) {
				// Logs every open window to show which one the logout below will use.
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "offenes Web-Fenster #" + i + ": " + webWindowArray.get(i));
			}
			
			// Logout-Seite aufrufen - Zurückspringen auf Seite mit Formular --------------------------------------------------------------------------
			Page currentPage = syncWebClient.getWebWindows().get(0).getTopWindow().getEnclosedPage();

			if (currentPage.isHtmlPage()) {
				isHtmlPage = true;
			} else {
				do {
					if (Versuche == 0) {
						// Warned only on the first attempt; later attempts log the shorter retry
						// notice instead.
						LogWarn.invoke(LogWarn, "[WebSync:Advanzia] " + getLogMethod + "Aktuell geladene Seite ist keine HtmlPage sondern '" + currentPage.toString() + "'; Versuche Back-Sprung ...");
					}
	
					syncWebClient.getWebWindows().get(0).getHistory().back();
					syncWebClient.waitForBackgroundJavaScript(5000);
					currentPage = syncWebClient.getCurrentWindow().getTopWindow().getEnclosedPage();
					if (currentPage.isHtmlPage()) {
						isHtmlPage = true;
					} else {
						LogWarn.invoke(LogWarn, "[WebSync:Advanzia] " + getLogMethod + "... hat wohl nicht funktioniert/gereicht; probiere es nochmals ...");
					}

					// elendige Sackgassen verhindern...
					Versuche++;
				} while (Versuche < 2 && !isHtmlPage);
			}
			
			if (!isHtmlPage) {
				// Only HTML pages can be searched for the logout link, so a non-HTML page after
				// all back steps ends the logout.
				throw new Exception("Seite ist keine HtmlPage sondern (immer noch?) eine '" + currentPage.toString() + "; kann daher nicht verarbeitet werden");
			}
			
			HtmlPage logoutPage = (HtmlPage) currentPage;
			// ----------------------------------------------------------------------------------------------------------------------------------------
			
			// Logout-Link suchen
			HtmlAnchor logoutLink = logoutPage.getAnchorByText("Logout");
	        // getAnchorByText throws when no anchor has this text; that happens outside the inner
	        // try, so it reaches the outer handler as an unexpected error and is logged.
	        LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "Click Link: " + logoutLink);
	        			   
	        // Logout    
			try {
		        postLogoutPage = logoutLink.click();
			    // Warte auf im Hintergrund laufendes JavaScript (allgemein zur Vermeidung von "ElementNotFound"-Fehlern)
			    syncWebClient.waitForBackgroundJavaScript(5000);
			    // After the script wait the page is read again from the current window, so a page
			    // loaded by scripts after the click replaces the one click returned.
			    postLogoutPage = (HtmlPage) syncWebClient.getCurrentWindow().getEnclosedPage();
			    
		        LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + getLogMethod + "PostLogoutPage: " + postLogoutPage);
			} catch (Exception error) {
				isSelfException = true;
		        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		    }

			// Dom-XML-Content
			postLogoutPageXML = postLogoutPage.asXml();

			// Auf Meldungen prüfen
			try {
				WebUtils_Tg.checkResponse(postLogoutPageXML, postLogoutPage, externalLogger, externalProgressMonitor, externalDialogInterface);	// externe Klasse als Parameter
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
			}
					
			// The farewell text is the only sign of a successful logout; any other page counts as
			// unknown.
			if (postLogoutPageXML.contains("Vielen Dank für Ihren Besuch")){
				LogInfo.invoke(LogInfo, "[WebSync:Advanzia] " + getLogMethod + "Logout bei der '" + "Advanzia Bank S.A." + "' war erfolgreich");
			} else {
				// The full page is logged only at trace level, since it can be large.
				LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPageXML);
				isSelfException = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");				
			}
			
			// Web-Client schließen
			syncWebClient.close();
        } catch (Exception error) {
        	// As in login, messages meant for the user are passed on unchanged, while unexpected
        	// failures are logged with their stack trace before being rethrown.
        	if (isSelfException == true) {
		        throw new Exception(error.getMessage());		        
        	} else {
				LogError.invoke(LogError, "[WebSync:Advanzia] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
		        throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
        	}
        }
	}
}
