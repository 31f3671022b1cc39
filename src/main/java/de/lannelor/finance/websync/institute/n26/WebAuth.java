/*
 * Drives a Selenium browser through the N26 web login and logout, using German page texts
 * throughout. Login loads the login page, switches the locale to German and dismisses the cookie
 * notice. It then fills the credentials and detects whether the second factor is banking-app
 * approval or a mobile TAN, and verifies that the login button has disappeared. After each page
 * change, WebUtils.checkSeleniumResponseHasError scans the page for known error panels. Logger,
 * progress monitor and dialog are passed as classes whose static methods are called by reflection.
 * Logout only makes sense on a driver that login returned.
 */
package de.lannelor.finance.websync.institute.n26;

import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds no state, so every call works only on the driver and callback classes it is handed.
 */
public class WebAuth
{

	/**
	 * Takes a driver that is already open and returns that same driver once it is logged in. Any
	 * failure becomes a plain Exception with a German message. The logger class must declare
	 * static info, error, debug and trace methods taking a String, and the progress monitor class
	 * a static log(String). Otherwise getMethod throws before the try block, and the raw
	 * NoSuchMethodException escapes without the wrapping done by the final catch.
	 */
	public static WebDriver loginWithSelenium(String responseLogin, String responsePassword,
								  			  WebDriver seleniumWebDriver, String optionalOptions,
											  Class<?> external_Logger, Class<?> external_ProgressMonitor,
											  Class<?> external_DialogInterface)
																					throws Exception
	{
		// START - Pre-Init for "external units" usage
		Method LogInfo = external_Logger.getMethod("info", String.class);
		// These lookups sit outside the try block, so a missing callback method is not rewrapped
		// as a system error message.
		Method LogError = external_Logger.getMethod("error", String.class);
		Method LogDebug = external_Logger.getMethod("debug", String.class);
		Method LogTrace = external_Logger.getMethod("trace", String.class);
		
		// Method.invoke is later given the Method object itself as receiver; that argument is
		// ignored only for static methods, so the callbacks must be static.
		Method MonitorLog = external_ProgressMonitor.getMethod("log", String.class);
		// END - Pre-Init for "external units" usage
		
		String getLogMethod = "[WebLogin] ";
		// Set just before this code throws its own user-facing exception; the final catch then
		// rethrows only the message instead of logging a stack trace and adding a system-error
		// prefix.
		boolean isSelfException = false;
		
		// wait10 guards the login button, while wait1 probes optional two-factor screens, so each
		// screen that is absent costs about one second.
		WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
		WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
		
		try
		{
			
			// Every log line carries the "[WebSync:N26] " prefix plus the method tag, so both
			// login and logout entries can be filtered together.
			LogInfo.invoke(LogInfo, "[WebSync:N26] " + getLogMethod +
			   			  			"N26" + "-Login aufrufen ... (GET " + "https://app.n26.com/login" + ")");
			
			// #########################
			// GET LoginURL
			// #########################
			try
			{
				
				// A failure to load here, or a loader that never vanishes, is reported with the
				// full stack trace, because nothing on the page has been checked yet.
				seleniumWebDriver.get("https://app.n26.com/login");
				
				SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, external_Logger);
				
				// Only the hash of the window handle is logged, which lets debug lines from the
				// same browser window be matched up.
				LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod +
										  "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
				
			}
			catch (Exception error)
			{
				// The flag makes the final catch keep this message as it is.
				isSelfException = true;
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}
			
			// The page source is captured once, after loading has finished, so the error check
			// sees the rendered login page.
			String pageLoginResponse = seleniumWebDriver.getPageSource();
			
			
			// #########################
			// Prüfung des
			// Response so auf Fehler und .. usw.
			// #########################
			try { WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, external_Logger, external_ProgressMonitor,
														 external_DialogInterface); }
			catch (Exception error) { isSelfException = true; throw new Exception("Fehler auf der Login-Seite: " + error.getMessage()); }

			
			// #########################
			// Set (DE) Language
			// #########################
			Select langSelect = new Select(seleniumWebDriver.findElement(By.id("locale-picker")));
			// Every XPath that follows matches German texts such as 'Einloggen', 'Weiter' and the
			// approval heading, so the locale must be fixed first.
			LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod +
									  "langSelect: " + langSelect.getFirstSelectedOption().getText());
			// The check is on the visible option text, but the switch selects by the option value
			// "de".
			if (! langSelect.getFirstSelectedOption().getText().equals("Deutsch"))
			{
				langSelect.selectByValue("de");
				
				// Warten bis Seitenladung fertig
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				// After the JS wait, a fixed 1.5 s pause gives the page time to re-render in
				// German before the option text is read again.
				Thread.sleep(1500);
				
				LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod +
										  "langSelect (after set): " + langSelect.getFirstSelectedOption().getText());
			}
			
			
			
			// ############################################
			// Akzeptieren des AGB-Hinweises (Cookies)
			// ############################################
			// Akzeptieren - Button
			WebElement acceptCookies = null;
			// If the notice is absent, findElement throws; the empty catch keeps acceptCookies
			// null, so no click happens and login continues.
			try { acceptCookies =
					 // Element ermitteln
					 // Text des Elements wird durch das CSS (text-transform) in groß angezeigt
					 seleniumWebDriver.findElement(By.xpath("//div[@id='gdpr-notice']//button[text()='Akzeptieren']"));
			}
			catch (Exception error) {}
			
			// The notice is clicked only when present, since it could otherwise cover the form
			// fields.
			if (acceptCookies != null) { acceptCookies.click(); }
			

			
			// ############################################
			// Authentifizierung: Benutzer + Passwort eingeben und senden
			// ############################################
			try
			{
				// A TimeoutException after 10 s lands in the catch below and is reported as a form
				// error, with the stack trace for the log.
				wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//button[contains(.,'Einloggen')]")));
				
				// The username and password fields are searched only inside the form posting to
				// /graphql, so no other inputs with those names can be picked up.
				WebElement formLogin = seleniumWebDriver.findElement(By.xpath("//form[@action='/graphql']"));
				LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "formLogin: " + formLogin);
				
				WebElement inputUser = formLogin.findElement(By.name("username"));
				LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "inputUser: " + inputUser);
				WebElement inputPasswd = formLogin.findElement(By.name("password"));
				LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "inputPasswd: " + inputPasswd);
				
				// Each field is clicked before typing so that it has focus when sendKeys delivers
				// the text.
				inputUser.click();
				inputUser.sendKeys(responseLogin);
				
				inputPasswd.click();
				inputPasswd.sendKeys(responsePassword);			
				
			}
			catch (Exception error)
			{
				// Any missing element in this block, including the form itself, ends the login
				// with this single message.
				isSelfException = true;
				throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\n" +
								    "Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
			}
			
			
			// Login - Daten senden (klicken des Button)
			try
			{
				// Uses the same button XPath that was awaited above; the helper is given the
				// WebUtils loader settings and waits for the loader to go away.
				SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitContinue", "//button[contains(.,'Einloggen')]",
													   WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH,
													   WebUtils.LOADER_TEXT, true, external_Logger);
			}
			catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
			
			// The page source read next must reflect the response to the submit, so loading has to
			// finish first.
			SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, external_Logger);
			
			
			// #########################
			// Prüfung des
			// Response so auf Fehler und .. usw.
			// #########################
			String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
			
			// isMTANConfirm keeps its value across loop passes; the other two flags are reset at
			// the start of each pass.
			boolean isAppConfirm, isMTANConfirm, appAuthHasCancel;
			{
				isAppConfirm = false;
				isMTANConfirm = false;
				appAuthHasCancel = false;
				
				// Prüft auch auf Fehler der Authentifizierung !!
				try { WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, external_Logger,
															 external_ProgressMonitor, external_DialogInterface);
				}
				catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
			}
			
			
		   // ####################################################################
		   // START - AUTH with StrongCustomerAuth (SCA)
		   // ####################################################################
		   // Repeats the SCA-Authentication-Check as long as appAuthHasCancel is set
			do
			{
				// Each pass re-detects the second factor from scratch on the current page.
				LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod +
										  "Prüfen auf Verfahren der Zwei-Faktor-Authentifizierung ...");
				MonitorLog.invoke(MonitorLog, "Erste Login-Phase abgeschlossen, prüfe auf Verfahren der Zwei-Faktor-Authentifizierung ...");
				
				isAppConfirm = false;
				appAuthHasCancel = false;
				
				  // #######################################################
				  // Determine the AuthMode
				  // #######################################################
				  try
				  {
				  	// Optional intro screen: if its text appears within 1 s, its 'Weiter' button
				  	// is clicked to reach the actual second-factor page.
				  	wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//p[contains(.,'Logge dich mit nur einem Klick ein')]")));
					
					LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod +
											  "Überspringen von Vorankündigung der Zwei-Faktor-Authentifizierung");

					// Auf den Button klicken
					try
					{
						// An error here is rewrapped, so that the final catch rethrows it as a
						// message and not as a system error.
						SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitContinue", "//button[text()='Weiter']",
															   WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH,
															   WebUtils.LOADER_TEXT, true, external_Logger);
					}
					catch (Exception error) { isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
					
					
					// #########################
					// Prüfung des
					// Response so auf Fehler und .. usw.
					// #########################
					pageAfterLoginResponse = seleniumWebDriver.getPageSource();
					try { WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, external_Logger,
																 external_ProgressMonitor, external_DialogInterface); }
					catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
		  		}
		  		catch (TimeoutException | NoSuchElementException error) {
				   // A missing intro screen is the normal case and only logs.
				   LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod +
						   					 "Vorankündigung der Zwei-Faktor-Authentifizierung wird nicht angezeigt");
		  		}
		  		
		  		
			   // ################################
			   // Banking-App Verfahren prüfen ...
			   // ################################
			   // Einloggen über App nötig
			   String bankingAppWaitFormPath = "//h1[contains(.,'Bestätige den Login auf deinem Handy')]";
			   
			   try
			   {
			   	   // Seeing this heading within 1 s means approval in the banking app is pending.
			   	   wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(bankingAppWaitFormPath)));
				   
				   LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod +
						   					"Banking-App ist als Verfahren gesetzt ...");
				   
				   isAppConfirm = true;
			   }
			   catch (TimeoutException | NoSuchElementException error) {
				    // The mobile TAN is probed only when the app heading did not show up, so at
				    // most one of the two flows runs per pass.
				    LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod +
							   				 "Sicherheitsverfahren 'Banking-App' ohne TAN-Eingabe wird NICHT (direkt) angeboten oder User war schneller, " +
										   	 "prüfe auf mobileTAN-Verfahren ...");
				    
				    // ####################################################################
				    // MobileTAN Verfahren prüfen
				    // ####################################################################
				    try
					{
						wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//input[contains(@id,'verificationCode')]")));

						// With authManual false, authMTAN reads the prompt text, asks the user
						// through the dialog's askTAN, types the TAN, clicks 'Weiter' and waits
						// for the button spinner to stop. It throws plain Exceptions, for example
						// on a cancelled dialog. These are not caught by the Timeout/NoSuchElement
						// catch below, and they reach the final catch with isSelfException false.
						WebUtils.authMTAN(seleniumWebDriver, false, external_Logger, external_ProgressMonitor, external_DialogInterface);
						
						// This status message is sent only after the TAN has already been
						// submitted.
						MonitorLog.invoke(MonitorLog, "mobileTAN erkannt, wird abgefragt ...");
						isMTANConfirm = true;
						
					}
					catch (TimeoutException | NoSuchElementException error1)
					{
						LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod +
								 	  	  		  "Sicherheitsverfahren mobileTan wird NICHT angeboten ...");
					}
			   }
			   
			   
			   // ####################################################################
			   // Warten auf die Freigabe in der Banking-App
			   // ####################################################################
			   if (isAppConfirm)
			   {
				   try
					{
						WebElement waiterCheck = null;
						MonitorLog.invoke(MonitorLog, "Warte auf Banking-App Freigabe ...");

						// Counts the 3-second waits, which bounds the total time spent waiting for
						// app approval.
						int rounds = 0;
						
						// Die TAN-Freigabe kann etwas dauern
						// Sonst wäre ja auch eine 2SCA nicht sinnig.
						// WebDriver sieht außerdem zu schnell diese Seite...
						Thread.sleep(3000);

						boolean waitBankingApp = true;
						do
						{
							// findElement does not wait, so the loop ends as soon as the approval
							// heading is gone, whether approval succeeded or the page moved on.
							try { waiterCheck = seleniumWebDriver.findElement(By.xpath(bankingAppWaitFormPath)); }
							catch (TimeoutException | NoSuchElementException error) { waitBankingApp = false; }
							
							// Wenn weiterhin gefunden wird, weiter warten (bis nicht mehr gefunden oder bis TimeOut)
							if (waitBankingApp)
							{
								LogInfo.invoke(LogInfo, "[WebSync:N26] Warte weiter auf Banking-App Freigabe (weitere 3 Sekunden) ...");
								Thread.sleep(3000);
								// With an initial 3 s pause and the limit at 79 rounds, the abort
								// comes after 3 + 79 × 3 = 240 s, the four minutes named in the
								// message.
								rounds++;
							}
							
							// Wenn max. 4 Minuten bereits gewartet nicht "weiter" machen, da etwas "gehangen haben" muss
							if (rounds >= 79)
							{
								isSelfException = true;
								throw new Exception("Banking-App Authentifizierung auch nach 4 Minuten nicht abgeschlossen. Warten auf Banking-App Freigabe abgebrochen");
							}
							
						} while (waitBankingApp);

			        }
			        catch (Exception error)
					{
			        	// The own timeout message is passed on as it is, while driver or
			        	// reflection failures during the wait get a stack-trace prefix.
			        	if (isSelfException)
							throw new Exception(error.getMessage());
			        	else
			        	{
			        		isSelfException = true;
			        		throw new Exception("Warten auf Banking-App Freigabe fehlerhaft: " + ExceptionUtils.getStackTrace(error));
						}
			        }
			   }

		   } while (appAuthHasCancel);		   
		   // ####################################################################
		   // END - AUTH with StrongCustomerAuth (SCA)
		   // ####################################################################
			
			// Sollte weder eine App- noch dann erwartetet eine mTAN-Eingabe vorhanden sein,
			// liegt ein unerwarteter Fehler vor, wo der TAN angezeigt wird => um nicht aus Versehen
			// zu weit durchzuarbeiten soll hier ein Abbruch erfolgen
			if (! isAppConfirm)
			{
				// With no factor detected, the result depends on whether the login dialog is still
				// present. If it is, the method aborts with the page dumped at trace level. If it
				// is gone, the code treats the login as having needed no second factor.
				if (! isMTANConfirm)
				{
					try
					{
						seleniumWebDriver.findElement(By.id("verify-login-dialog"));
						
						LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod +
												  "Login-Dialog noch vorhanden ... bei der Seite mit dem vermeintlich angebotenen Sicherheitsverfahren handelt es sich um " +
												  "diese im XML-Format: \n" + seleniumWebDriver.getPageSource());
						
						isSelfException = true;
						throw new Exception("Angebotes Sicherheitsverfahren nicht erkannt oder bekannt. Bitte informieren Sie im Forum den Entwickler");
					}
					catch (TimeoutException | NoSuchElementException error) { isAppConfirm = true; }
				}
			}
			
			// Warten bis Seitenladung fertig
			SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, external_Logger);
			
			
			
			// #########################
			// Prüfung des
			// Response so auf Fehler und .. usw.
			// #########################
			pageAfterLoginResponse = seleniumWebDriver.getPageSource();
			// This check also covers a TAN that was rejected, because it runs on the page that
			// follows the second-factor step.
			try { WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, external_Logger,
														 external_ProgressMonitor, external_DialogInterface);
			}
			catch (Exception error) { isSelfException = true; throw new Exception(error.getMessage()); }
			
			
			
			// ############################################
			// Check auf Login - Fehler etc. am Ende der Funktion
			// ############################################
			try
			{
				// Back-Check Login
				seleniumWebDriver.findElement(By.xpath("//button[contains(.,'Einloggen')]") );
				// Finding the login button here means the credentials and second factor did not
				// take effect, even though no known error panel appeared.
				isSelfException = true;
				throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. " +
						            "Bitte prüfen Sie dies zuerst manuell Online, ansonsten informieren Sie bitte den Entwickler im Forum");
			}
			catch (TimeoutException | NoSuchElementException error) { /* Loginseite nicht mehr vorhanden ist korrekt */ }
			
			
			// Returns the same driver instance, now on the logged-in page.
			return (seleniumWebDriver);
			
		}
		catch (Exception error)
		{
			// Exceptions this code threw itself keep their message. Anything else, such as
			// reflection or driver errors, is logged with its full stack trace and rethrown with a
			// system-error prefix.
			if (isSelfException)
				throw new Exception(error.getMessage());
			else
			{
				// The full stack trace goes only to the log; the rethrown exception carries just
				// the message.
				LogError.invoke(LogError, "[WebSync:N26] " + getLogMethod +
						  "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
			}
		}
		
	}
	
	
	
	/**
	 * Loads the logout URL and checks the resulting page for errors. It then requires the
	 * 'Einloggen' button to appear within 10 s as proof that the session has ended. It uses only
	 * the logger by reflection; the monitor and dialog classes are only passed on to the error
	 * check.
	 */
	public static void logoutWithSelenium(WebDriver seleniumWebDriver, String optionalOptions,
			  	  				  		 Class<?> external_Logger, Class<?> external_ProgressMonitor,
			  	  				  		 Class<?> external_DialogInterface)
																				throws Exception
	{
		// START - Pre-Init for "external units" usage
		Method LogInfo = external_Logger.getMethod("info", String.class);
		// As in login, a missing callback method throws before the try block.
		Method LogError = external_Logger.getMethod("error", String.class);
		Method LogDebug = external_Logger.getMethod("debug", String.class);
		Method LogTrace = external_Logger.getMethod("trace", String.class);
		
		String getLogMethod = "[WebLogout] ";
		boolean isSelfException = false;
		
		// A single 10-second wait is used for the login button that confirms the logout.
		WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));
		
		try
		{
			
			LogInfo.invoke(LogInfo, "[WebSync:N26] " + getLogMethod + "Abmelden aufrufen ... (" + "https://app.n26.com/logout" + ")");
			
			// #########################
			// GET Logout-URL
			// #########################
			try
			{
				// A load failure here leaves isSelfException false. The final catch therefore logs
				// it and adds its own "WebLogout fehlerhaft!" prefix on top of this one.
				seleniumWebDriver.get("https://app.n26.com/logout");
				
				// Warten bis Seitenladung fertig
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				
				LogDebug.invoke(LogDebug, "[WebSync:N26] " + getLogMethod + "postLogoutPage: " + seleniumWebDriver);
			}
			catch (Exception error) { throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error)); }
			
			
			// This snapshot is the one dumped at trace level if the login button never appears.
			String postLogoutPage = seleniumWebDriver.getPageSource();
			
			
			// #########################
			// Prüfung des
			// Response so auf Fehler und .. usw.
			// #########################
			try { WebUtils.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver, external_Logger,
														 external_ProgressMonitor, external_DialogInterface);
			}
			catch (Exception error) { isSelfException = true;  throw new Exception(error.getMessage()); }
			
			
			try
			{
				// Matches the exact button text, whereas login uses contains(.,'Einloggen'), so
				// extra text inside the button would make this check fail.
				wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//button[text()='Einloggen']")));
				
				LogInfo.invoke(LogInfo, "[WebSync:N26] " + getLogMethod +
										"Logout bei der '" + "N26 Bank GmbH" + "' war erfolgreich");
			}
			catch (TimeoutException | NoSuchElementException error)
			{
				// Set before the trace call, so that even a failing trace invocation is reported
				// with this flag set.
				isSelfException = true;
				LogTrace.invoke(LogTrace, "[WebSync:N26] " + getLogMethod +
										  "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPage);
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
			}
			
		}
		catch (Exception error)
		{
			// Follows the same rethrow rule as login, with logout-specific wording.
			if (isSelfException)
				throw new Exception(error.getMessage());
			else
			{
				LogError.invoke(LogError, "[WebSync:N26] " + getLogMethod +
						  "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
				throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
			}
		}
	}

}
