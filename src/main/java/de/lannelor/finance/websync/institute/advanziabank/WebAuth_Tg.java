package de.lannelor.finance.websync.institute.advanziabank;

import de.lannelor.finance.websync.utils.StringCharUtils;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlImage;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;

/**
 * Static HtmlUnit helpers for logging in to and out of mein.advanziakonto.com. Logger and dialog
 * methods are called by reflection with the Method object as receiver, which Java ignores only for
 * static methods, so the external classes must offer them as public static methods.
 */
public class WebAuth_Tg {
	
	
	/**
	 * Request to https://mein.advanziakonto.com/
	 * 
	 * @param responseLogin 		{String} - Login name
	 * @param responsePassword 		{String} - Login password
	 * @param syncWebClient			{WebClient} - Syncronized instance of WebClient
	 * @param optionalOptions		{Optional String} - The optional [Options] from the INI-File
	 * @param externalLogger 		{Loader Class} - External LoggerClass
	 * @param externalProgressMonitor 		{Loader Class} - External ProgressMonitorClass
	 * @param externalDialogInterface		{Loader Class} - External DialogInterfaceClass
	 * @return pageLogin			{HtmlPage} - Page after login (null if the password length is invalid or the account was unlocked)
	 * @throws Exception			Details error information
	 */
	public static HtmlPage loginWithHTMLUnit (String responseLogin, String responsePassword, WebClient syncWebClient, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		/* get required external 'Methods' oder DialogInterface and Logger */
		/* Logger Required methods: */
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		// Looked up only so that getMethod throws NoSuchMethodException up front when the logger
		// has no trace(String).
		externalLogger.getMethod("trace", String.class);
		
		/* DialogInterface Required methods: */
		Method DialogWarn = externalDialogInterface.getMethod("warn", String.class, String.class);
		// askCaptcha must return a String, because its result is cast to String below.
		Method DialogCaptcha = externalDialogInterface.getMethod("askCaptcha", InputStream.class, String.class);
		
		/* Variables */
		String LV_GetLogMethod = "[WebLogin] ";
		// When true, the outer catch passes on only the message, which is already worded for the
		// user; otherwise it adds "Fehlermeldung des Systems" and the full stack trace.
		boolean LV_MainException = false;
		String LV_CaptchaIssue = null;
		HtmlPage pageLogin = null;
		DomElement submitLogin = null;
		
		String LV_gwtContentXML = null;
		
		String postLoginResponse = null;
		boolean LV_itsOK = false;
		String pageLoginResponse = null;
		
		/* Password must be 6 to 60 chars long */
		if ((responsePassword.length() >= 6) && (responsePassword.length() <= 60)) {
			
			try {
				
				/* Get Pages from mein.advanziakonto.com */
				LogInfo.invoke(LogInfo, "[WebSync:Advanzia] " + LV_GetLogMethod + "Advanzia" + "-Login aufrufen ... (GET " + "https://mein.advanziakonto.com" + ")");
				try {
					pageLogin = syncWebClient.getPage("https://mein.advanziakonto.com");
					// The content box is rendered by script; if it is still missing, get(0) below
					// throws and the outer catch reports a system error.
					syncWebClient.waitForBackgroundJavaScript(5000);
					LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "pageLogin: " + pageLogin);
				} catch (Exception error) { LV_MainException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); };
				
				
				/* Input Handler & Parser */
				if (pageLogin != null) {
					
					/* Read content */
					LV_gwtContentXML = ((DomNode) pageLogin.getByXPath("//div[@class='contentboxapp']/descendant::*").get(0)).asXml();
					
					/* Check if error is available on page */
					try { WebUtils_Tg.checkResponse (LV_gwtContentXML, pageLogin, externalLogger, externalProgressMonitor, externalDialogInterface); LV_gwtContentXML = null; } catch (Exception error) { LV_MainException = true; throw new Exception("Fehlermeldung des Servers: " + error.getMessage()); };
					
					/* Solve Captcha; repeat while the server rejects the captcha input */
					do {
					
						// On a repeat pass pageLogin is the page returned by the last submit, so
						// the captcha image and form fields are read from that page.
						try {
							/* Try to get captcha image and show to user */
							HtmlImage CaptchaImageObject = (HtmlImage) pageLogin.getFirstByXPath("//img[@class='gwt-Image']");
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "CaptchaImageObject: " + CaptchaImageObject);
							
							// With false, HtmlUnit does not fetch the image again and returns the
							// response already loaded with the page.
							InputStream CaptchaImageResponse = CaptchaImageObject.getWebResponse(false).getContentAsStream();
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "CaptchaImageResponse: " + CaptchaImageResponse);
							
							LV_CaptchaIssue = (String) DialogCaptcha.invoke(DialogCaptcha, CaptchaImageResponse, "institutlogo-advanziabank.png");
							
						} catch (InvocationTargetException error) { 
							LV_MainException = true;
							// The reflective call wraps dialog errors in
							// InvocationTargetException; a user cancel is detected only by the
							// class name in the cause's text and gets its own message instead of
							// an error log entry.
							if (!StringCharUtils.isNullOrEmptyOrNothing(error.getCause().toString()) && (error.getCause().toString().contains("OperationCanceledException"))) {
								throw new Exception("Abbruch der Captcha-Antwort durch Benutzer (OperationCanceledException)");
							} else {
								LogError.invoke(LogError, "[WebSync:Advanzia] " + LV_GetLogMethod + "DialogCaptcha fehlerhaft:\n" + ExceptionUtils.getStackTrace(error));
								throw new Exception("DialogCaptcha fehlerhaft: " + error.getMessage());
							} 
						} catch (Exception error) { throw new Exception("Fehler bei der Captcha-Abfrage oder Abbruch durch Benutzer (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error)); };
						
						/* Check and set Login Form */
						try {
							/* Autofill Account Number */
							HtmlInput userField = (HtmlInput) pageLogin.getFirstByXPath("//input[@maxlength='13']");
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "userField: " + userField);
							userField.setValue(responseLogin);
							
							/* Autofill password */
							HtmlInput passwordField  = (HtmlInput) pageLogin.getFirstByXPath("//input[@type='password']");
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "passwordField: " + passwordField);
							passwordField.setValue(responsePassword);
							
							/* Autofill captcha */
							List<?> TextInputFields = pageLogin.getByXPath("//input[@type='text']");
							// The captcha is taken to be the last text input on the page, while
							// the account field is found by its maxlength of 13.
							HtmlInput captchaField  = (HtmlInput) TextInputFields.get(TextInputFields.size() - 1);
							captchaField.setValue(LV_CaptchaIssue);
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "captchaField: " + captchaField);
							
							/* Set submit button */
							submitLogin = (DomElement) pageLogin.getFirstByXPath("//button[@class='gwt-Button']");
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "submitLogin: " + submitLogin);
						} catch (Exception error) { throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error)); };
						
										
						/* Get and parse Login response; Captcha-Check */
						pageLogin = null;
						// Cleared before the click, so no content from the previous page is left
						// for the checks after the submit.
						LV_gwtContentXML = null;
						
						LogInfo.invoke(LogInfo, "[WebSync:Advanzia] " + LV_GetLogMethod + "Login-Form wird abgesendet ...");
						
						try {
							// A response that is not an HtmlPage fails the cast and is reported as
							// a WebDriver error.
							pageLogin = (HtmlPage) ((HtmlElement) (Object) submitLogin).click();
							syncWebClient.waitForBackgroundJavaScript(3000);
							
							LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "pageLogin: " + pageLogin);
						} catch (Exception error) { LV_MainException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); };
						
						if (pageLogin != null) {
							
							/* Read content */
							LV_gwtContentXML = ((DomNode) pageLogin.getByXPath("//div[@class='contentboxapp']/descendant::*").get(0)).asXml();
							
							/* Check if error is available on page */
							try { WebUtils_Tg.checkResponse (LV_gwtContentXML, pageLogin, externalLogger, externalProgressMonitor, externalDialogInterface); } catch (Exception error) { if (error.equals("AdvanziaAccountUnlocked")) { return null; } else { LV_MainException = true; throw new Exception("Fehlermeldung des Servers: " + error.getMessage()); } }
							
							/* Check for valid Captcha */
							if (LV_gwtContentXML.indexOf("Die Bild-Zeichen sind nicht korrekt") == -1) {
								// This is the only exit from the loop. There is no retry limit:
								// each rejected captcha asks the user again until the captcha is
								// accepted, the dialog is cancelled or an error is thrown.
								LV_itsOK = true;
							};
							
						} else {
							throw new Exception("Die Login-Folgeseite konnte nicht aufgerufen werden!");
						};
			
					} while (!LV_itsOK);

					/* Sync processing - Check for valid Login */
					if (LV_gwtContentXML.contains ("type=\"password\"")) {
						// The captcha was accepted, but a password field in the content means the
						// login form is still shown.
						LV_MainException = true;
						throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum\nGanze Seite zur Analyse:\n" + postLoginResponse + "gwtContentXML zur Analyse:\n" + LV_gwtContentXML);
					};
					
					// This page is the current window page that logout later reads its URL from.
					return pageLogin;
				} else {
					throw new Exception("Die Login-Seite konnte nicht aufgerufen werden!");
				}
				
			} catch (Exception error) { if (LV_MainException) { throw new Exception(error.getMessage()); } else { throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));      	
			} }
			
		} else {
			
			/* Disallow password invalid lengths */
			DialogWarn.invoke(DialogWarn, "Das Advanzia-Passwort muss 6 bis 60-stellig sein", "institutlogo-advanziabank.png");
			
		};
		// Only reached after the length warning, since every path inside the length check either
		// returns or throws.
		return null;
	}; // END of loginWithHTMLUnit
	
	
	/**
	 * <p>Request to the logout page of the current session</p>
	 * 
	 * <p>Default: https://mein.advanziakonto.com/#logout</p>
	 * 
	 * @param syncWebClient 				{WebClient} - Syncronized instance of WebClient
	 * @param optionalOptions				{Optional String} - The optional [Options] from the INI-File
	 * @param externalLogger 				{Loader Class} - External LoggerClass
	 * @param externalProgressMonitor 		{Loader Class} - External ProgressMonitorClass
	 * @param externalDialogInterface		{Loader Class} - External DialogInterfaceClass
	 * @return none					{-}
	 */	
	public static void logout (WebClient syncWebClient, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		/* Logger Required methods: */
		Method LogInfo = externalLogger.getMethod("info", String.class);
		// Only checks that the logger has warn(String); it is not called here.
		externalLogger.getMethod("warn", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
		
		/* Variables */
		String LV_GetLogMethod = "[WebLogout] ";
		boolean LV_MainException = false;
		final int LV_LOGOUT_WAIT = 1500;
		
		URL currentURL = null;
		String currentURLString = null;
		String logoutURL = null;
		
		HtmlPage postLogoutPage = null;
		String postLogoutPageXML = null;

		/* WebLogout */
		try {
			
			// Needs a page in the current window, usually the page left by loginWithHTMLUnit.
			currentURL = syncWebClient.getCurrentWindow().getEnclosedPage().getUrl();
			currentURLString = currentURL.toString();
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "currentURL: " + currentURLString );
			
			logoutURL = currentURLString.substring(0, currentURLString.indexOf("#")) + "#logout";
			LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "Get: " + logoutURL );
			
			/* Get Page from mein.advanziakonto.com */
			try {
				/* Logout, wait and refresh the page, then request the logout page again */
				postLogoutPage = syncWebClient.getPage(logoutURL);
				// The page is loaded, refreshed and requested again, with a 1500 ms pause and up
				// to 5000 ms of script waiting after each step. Only the last getPage result is
				// checked.
				Thread.sleep(LV_LOGOUT_WAIT);
				syncWebClient.waitForBackgroundJavaScript(5000);
				postLogoutPage.refresh();
				Thread.sleep(LV_LOGOUT_WAIT);
				syncWebClient.waitForBackgroundJavaScript(5000);
				
				postLogoutPage = syncWebClient.getPage(logoutURL);
				LogDebug.invoke(LogDebug, "[WebSync:Advanzia] " + LV_GetLogMethod + "PostLogoutPage: " + postLogoutPage);
			} catch (Exception error) { LV_MainException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); };
			
			postLogoutPageXML = postLogoutPage.asXml();
			
			/* Check if error is available on page */
			try { WebUtils_Tg.checkResponse (postLogoutPageXML, postLogoutPage, externalLogger, externalProgressMonitor, externalDialogInterface); } catch (Exception error) { LV_MainException = true; throw new Exception("Fehlermeldung des Servers: " + error.getMessage()); };
			
			
			/* Sync processing - Check if response contains searchedInfo-String */
			if (postLogoutPageXML.contains ("Vielen Dank für Ihren Besuch")) {
				// Success is judged only by this farewell text in the page XML.
				LogInfo.invoke(LogInfo, "[WebSync:Advanzia] " + LV_GetLogMethod + "Logout bei der '" + "Advanzia Bank S.A." + "' war erfolgreich");
				
			} else {
				LogTrace.invoke(LogTrace, "[WebSync:Advanzia] " + LV_GetLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPageXML);
				LV_MainException = true; throw new Exception ("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			};
			
			// The client is closed only after a confirmed logout; on any exception it stays open.
			syncWebClient.close();
			
		} catch (Exception error) { if (LV_MainException) { throw new Exception(error.getMessage()); } else { LogError.invoke(LogError, "[WebSync:Advanzia] " + LV_GetLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error)); throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage()); } }
		
	}; // END of logout	
}
