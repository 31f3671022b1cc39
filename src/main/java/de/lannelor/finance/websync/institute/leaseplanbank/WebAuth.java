/*
 * Logs in to and out of the LeasePlan Bank savings site with a Selenium WebDriver that the caller
 * supplies. loginWithSelenium loads the login page, runs the package's WebUtils error check,
 * closes the cookie banner, fills user name and password, submits, checks again, runs checkForMTAN
 * and waits for a Tagesgeld account link. It returns the driver that checkForMTAN hands back.
 * logoutWithSelenium clicks the first LogOut link and waits for an 'Anmelden' heading. Both
 * methods use an isSelfException flag, so failures they have already worded pass on with their
 * message alone, while other exceptions are first logged with a stack trace.
 */
package de.lannelor.finance.websync.institute.leaseplanbank;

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
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Initialisiere die Login-Daten
 *
 */
public class WebAuth {

	/**
	 * Only the logout debug lines use this prefix; every other message uses
	 * InstitutOptions.LOGIDENT.
	 */
	private static String logIdent = "[[WebSync:LeasePlanBank] ] ";
	
	/**
	 * 
	 * webDriver navigation to login page + input credentials + sending + validating successful login
	 * 
	 * @return selenium WebDriver
	 */
	public static WebDriver loginWithSelenium(String responseLogin, String responsePassword, WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
		// These lookups sit outside the try, so a logger class lacking info, error, debug or trace
		// with a String parameter throws NoSuchMethodException straight to the caller, without the
		// error logging below.
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		externalLogger.getMethod("trace", String.class);		
				
		String getLogMethod = "[WebLogin] ";
		// Set before each deliberate throw; the outer catch then rethrows only the message instead
		// of logging it as an unexpected system error.
		boolean isSelfException = false;
		
		// One 60-second wait serves both the login-form lookup and the final Tagesgeld check.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(60));
		
		try {
			
		    LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "LeasePlanBank-Login aufrufen ... (GET " + InstitutOptions.LOGIN_URL + ")");
			
			// Loginseite aufrufen
			try {
			    seleniumWebDriver.get(InstitutOptions.LOGIN_URL);
			    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				// A fixed pause on top of the JS/jQuery wait; the window-handle hash logged next
				// can be compared with the one logged after login.
				Thread.sleep(1000); // warten, bis geladen
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
				
		    }catch (Exception error){
			    	isSelfException = true;
			        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			    }			
								
			String pageLoginResponse = seleniumWebDriver.getPageSource();
			
			// check for Errors on Loginpage
			try {
				// The page source is read once above and passed in, so the check sees the page as
				// it was right after loading.
				WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			}catch (Exception error){
				isSelfException = true;
				throw new Exception("Fehler auf der Login-Seite: " + error.getMessage());
			}			
			
			/**
			 *	Cookies Meldung schliessen
			 */
			Thread.sleep(2000);	
			
			// Runs after a fixed 2-second pause so the banner has time to appear; the cookie and
			// loader XPaths come from this package's WebUtils.
			SeleniumUtils.closeCookieLaw(seleniumWebDriver
										, InstitutOptions.LOGIDENT
										, InstitutOptions.LONG_NAME
										, InstitutOptions.LOGO_PATH
										, WebUtils.COOKIE_DETECT_PATH
										, WebUtils.COOKIE_ACCEPT_PATH
										, WebUtils.LOADER_CATCHSTRING
										, WebUtils.LOADER_EXCLUSIONS
										, WebUtils.LOADER_PATH
										, WebUtils.LOADER_TEXT
										, externalLogger);	
			
			// entry login-data, "pass word" und "click the submit button" on Login page
			WebElement inputUser;
			WebElement inputPasswd;
			WebElement submitContinue;			
			try {
								
				// Only the user field is waited for; the password field and the Weiter button are
				// looked up right after it, and a missing one throws into the catch below.
				wait.until(ExpectedConditions.presenceOfElementLocated(By.id("account-name")));
				inputUser 			= seleniumWebDriver.findElement(By.id("account-name"));				
				LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "inputUser: " + inputUser);			    
																
			    inputPasswd 		= seleniumWebDriver.findElement(By.id("password"));	
			    LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "inputPasswd: " + inputPasswd);			    
				
											    
			    // Locating the button here makes the form check fail early; the click itself is
			    // done by clickElementHandleErrors, which receives the same XPath again rather
			    // than this element.
			    submitContinue 		= seleniumWebDriver.findElement(By.xpath("//button[@type='submit' and contains(.,'Weiter')]"));	
			    LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "submitContinue: " + submitContinue);		    
			    
			    // Each field is clicked before typing, and the JS wait after each entry lets page
			    // scripts run before the next field is touched.
			    inputUser.click();
			    inputUser.sendKeys(responseLogin);// User
			    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);			    							    

			    inputPasswd.click();
			    inputPasswd.sendKeys(responsePassword);// Passwd	
			    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
			    
			    
		    }catch (Exception error){
		    	isSelfException = true;
		        throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke f\u00fcr Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
		    }			
			
		    // warten, bis geladen
			try {
				 SeleniumUtils.clickElementHandleErrors(seleniumWebDriver
						 								, "submitContinue"
						 								, "//button[@type='submit' and contains(.,'Weiter')]"
						 								, WebUtils.LOADER_CATCHSTRING
						 								, WebUtils.LOADER_EXCLUSIONS
						 								, WebUtils.LOADER_PATH
						 								, WebUtils.LOADER_TEXT
						 								, true
						 								, externalLogger);
			    
		    }catch (Exception error){
		    	isSelfException = true;
		        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
		    }		    
	
			// This source is captured before checkForMTAN, so the loginForm test below judges the
			// page right after submitting, not after an mTAN step.
			String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
								
			// check for Errors
			try {
				WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
			}catch (Exception error){
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
			
			/*
			 *  check for mTAN-Area
			 */
			seleniumWebDriver =  WebUtils.checkForMTAN(seleniumWebDriver, externalLogger, externalDialogInterface, externalProgressMonitor);
		    // The driver checkForMTAN returns replaces the local one and is the driver this method
		    // returns.
		    LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "after login: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());												
			// If the login form marker is still present although the error check passed, the login
			// counts as failed.
			if (pageAfterLoginResponse.contains("data-module=\"loginForm\"")) {
				isSelfException = true;
		        throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
			}			
			
			// warten, bis geladen
			try {				
			    // A Tagesgeld link must appear within 60 seconds. The throw below does not set
			    // isSelfException, so the outer catch logs it with a stack trace and adds the
			    // prefix 'Fehlermeldung des Systems: '.
			    wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//a[contains(@class,'deposito') and contains(text(),'Tagesgeld')]")));		
			}catch (Exception afterloginerror) {
			  throw new Exception("Kein Tagesgeldkonten-Block gefunden (scheinbar keine Konten vorhanden): " + afterloginerror.getMessage());
		    }		    		    			
				
		}catch(Exception error) {
			// Only the message is kept; the cause and its stack trace are dropped.
			if(isSelfException) throw new Exception(error.getMessage());
			LogError.invoke(LogError, InstitutOptions.LOGIDENT + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
			throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
		}
			
		return seleniumWebDriver; 
	}
	
	/* 
	 * webDriver navigiert auf die Logout-Seite
	 * 
	 */
	public static void logoutWithSelenium(WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception{
		Method LogInfo = externalLogger.getMethod("info", String.class);
		Method LogError = externalLogger.getMethod("error", String.class);
		Method LogDebug = externalLogger.getMethod("debug", String.class);
		Method LogTrace = externalLogger.getMethod("trace", String.class);
				
		String getLogMethod = "[WebLogout] ";
		boolean isSelfException = false;
		
		// Logout uses a shorter 15-second wait for both the button and the confirmation.
		WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(15));
	
		try {
			/*
			 *  Abmeldevorgang starten
			 */
			String logoutXpath = "(//a[@data-module='LogOut'])[1]";
			LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "Abmelden aufrufen durch klicken ... ");
			
			// Only the first LogOut link is clicked. A timeout or missing element becomes a fixed
			// message; any other failure is wrapped as a WebDriver error and, with the flag unset,
			// also logged by the outer catch.
			try {
			    LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundener Logout-Button: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(logoutXpath))));
				WebElement logoutButton = seleniumWebDriver.findElement(By.xpath(logoutXpath));
						    
				logoutButton.click();
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
				Thread.sleep(1000); // warten, bis geladen
					    
				}catch (TimeoutException | NoSuchElementException e) {
					isSelfException = true;
				    throw new Exception("Logout-Button nicht gefunden! xPathExpression \""+logoutXpath+"\" ergab kein Ergebnis");
				            				
				}catch (Exception error){
				    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
				}	
			
			LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "postLogoutPage: " + seleniumWebDriver);
			
			String postLogoutPage = seleniumWebDriver.getPageSource();
					
			String successLogoutXpath = null;
				
				// check for Errors
				try {
					WebUtils.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
					// The success XPath is assigned only after the error check passes, so the wait
					// below never runs with null; a failed check leaves through the catch.
					successLogoutXpath = "//h1[contains(.,'Anmelden')]";
				}catch (Exception error){
					isSelfException = true;
					throw new Exception(error.getMessage());
					}
			
			// warten, bis geladen
			try {
			    // The 'Anmelden' heading of the login page is taken as proof that the session
			    // ended.
			    LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundene Logout-Best\u00e4tigung: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));		    
				SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
					    
			}catch (TimeoutException | NoSuchElementException e) {
						
				// At trace level the whole post-logout page source is logged for analysis before
				// the method fails.
				LogTrace.invoke(LogTrace, InstitutOptions.LOGIDENT + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPage);

				isSelfException = true;
				throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
					            				
			}catch (Exception error){
				throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
			}		
			
			LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "Logout bei der '" + InstitutOptions.LONG_NAME + "' war erfolgreich");
		}catch(Exception error) {
			// As in login, flagged failures pass on with their message alone; anything else is
			// logged with its stack trace and rewrapped.
			if(isSelfException) throw new Exception(error.getMessage());
			LogError.invoke(LogError, InstitutOptions.LOGIDENT + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
			throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
		}
	}
}
