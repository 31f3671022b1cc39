/*
 * Drives a Selenium browser through login and logout on the WeltSparen online-banking site, taking
 * URLs and names from InstitutOptions and page checks, loader constants and the mTAN step from
 * WebUtils. loginWithSelenium opens the login page, dismisses the cookie banner, fills email and
 * password, submits, checks the result, runs the mTAN check and returns the driver to use
 * afterwards. logoutWithSelenium expects that logged-in driver: it opens the header profile menu,
 * clicks "Abmelden" and waits for the login form's label as confirmation. Both log through static
 * info/debug/error/trace(String) methods looked up by reflection on the passed logger class, which
 * is why invoke gets a Method instead of an instance.
 */
package de.lannelor.finance.websync.institute.weltsparen;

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

public class WebAuth
{
    public static WebDriver loginWithSelenium(String responseLogin, String responsePassword, WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
    {  
    	// Hochgereichte Logger-Methoden
        final Method infoMethod = externalLogger.getMethod("info", new Class[]{String.class}); 
        // Each lookup throws NoSuchMethodException if the logger class lacks that method. That
        // includes trace, whose result is not kept, so a missing method ends the call before any
        // page is opened.
        final Method errorMethod = externalLogger.getMethod("error", new Class[]{String.class});
        final Method debugMethod = externalLogger.getMethod("debug", new Class[]{String.class});
        externalLogger.getMethod("trace", new Class[]{String.class});
        
        final String logPrefix = "[WebLogin] ";
        // Set just before each exception this method raises itself, so the outer catch rethrows
        // only that message instead of logging it a second time as a system error.
        boolean isSelfException = false;
        // Ten-second wait, used only for the email field to appear.
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

        // Catchstring überschreiben
        final String loaderCatchString      = "spinner";
        // Together with loaderCatchString above, these loader settings go only to the login-button
        // click. Every other wait here uses the WebUtils loader constants.
        final String loaderExclusionStrings = "DummyExclutionCatchString";
        final String loaderCSSPath          = "//div[contains(@class,'spinner')]";
        final String loaderCSSText          = "DummyLoaderText";
        
        // The outer try also covers steps without their own catch, such as closeCookieLaw,
        // checkForMTAN and the page-load wait after submitting. Their failures reach the outer
        // catch with isSelfException still false.
        try
        {
            // Loginseite aufrufen
        	infoMethod.invoke(infoMethod, InstitutOptions.LOGIDENT + logPrefix + "Weltsparen-Login aufrufen ... (GET " + InstitutOptions.LOGIN_URL + ")");
        	
        	try
        	{
        		// A failure loading the page or waiting for its loader is wrapped with the full
        		// stack trace and marked as self-raised.
        		seleniumWebDriver.get(InstitutOptions.LOGIN_URL);
            	
            	// Warten, bis die Seite vollständig geladen ist
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                
                // Logged again after login, so the two hashes show whether the window handle
                // changed during the mTAN step.
                debugMethod.invoke(debugMethod, InstitutOptions.LOGIDENT + logPrefix + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
        	}
        	catch (Exception e) {isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));}
         
            // HTML Parsen	
        	String pageLoginResponse = seleniumWebDriver.getPageSource(); 
        	
        	// Seite auf Fehler prüfen
        	try {WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);}
        	catch (Exception e) {isSelfException = true; throw new Exception("Fehler auf der Login-Seite: " + e.getMessage());}
    	
            // Cookie-Richtlinie schließen
            SeleniumUtils.closeCookieLaw(seleniumWebDriver, InstitutOptions.LOGIDENT, InstitutOptions.LONG_NAME, InstitutOptions.LOGO_PATH, "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
           
            // The cookie banner is closed once before this block and once inside it, after the
            // fields are located and before they are clicked.
            try 
            {
           	    // Login
                // Element auf der Seite holen 
            	wait.until(ExpectedConditions.presenceOfElementLocated(By.id("emailInput"))); 
            	WebElement inputUser= seleniumWebDriver.findElement(By.id("emailInput"));   
            	debugMethod.invoke(debugMethod, InstitutOptions.LOGIDENT + logPrefix + "inputUser: " + inputUser);
            	// The password field gets no wait of its own. It must already exist when the email
            	// field appears, or findElement throws NoSuchElementException and the form error
            	// below is raised.
            	WebElement inputPasswd= seleniumWebDriver.findElement(By.id("passInput"));  
            	debugMethod.invoke(debugMethod, InstitutOptions.LOGIDENT + logPrefix + "inputPasswd: " + inputPasswd);
           
            	// Cookie-Richtlinie vorsorglich schließen, falls etwas die Buttons überlagert
            	SeleniumUtils.closeCookieLaw(seleniumWebDriver, InstitutOptions.LOGIDENT, InstitutOptions.LONG_NAME, InstitutOptions.LOGO_PATH, "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
                                
            	// Zugangsdaten eingeben
            	inputUser.click();
            	// Each field is clicked before typing so that sendKeys goes to a focused input.
            	inputUser.sendKeys(responseLogin);
                inputPasswd.click();
                inputPasswd.sendKeys(responsePassword);
            }   
        	catch (Exception e) {isSelfException = true; throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(e));}

        	// Login-Button klicken
        	try {SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitContinue", "//button[@id='loginSubmitButton']", loaderCatchString, loaderExclusionStrings, loaderCSSPath, loaderCSSText, true, externalLogger);}
        	catch (Exception e) {isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));}
           
        	// Warten, bis die Seite vollständig geladen ist
        	SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
        	// Fixed two-second pause after the loader wait, so that the page source read next is
        	// taken from the page reached after submitting.
        	Thread.sleep(2000);
        
        	// HTML Parsen	
        	String pageAfterLoginResponse = seleniumWebDriver.getPageSource(); 
        	
        	// Seite auf Fehler prüfen und ausgeben
        	try {WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);}
        	catch (Exception e) {isSelfException = true; throw new Exception(e.getMessage());}

        	// Cookie-Richtlinie schließen
            SeleniumUtils.closeCookieLaw(seleniumWebDriver, InstitutOptions.LOGIDENT, InstitutOptions.LONG_NAME, InstitutOptions.LOGO_PATH, "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
        	
            // Wenn verlangt, MTAN-Abfrage durchführen
            seleniumWebDriver = WebUtils.checkForMTAN(seleniumWebDriver, externalLogger, externalDialogInterface, externalProgressMonitor);
        
        	// Cookie-Richtlinie schließen
            SeleniumUtils.closeCookieLaw(seleniumWebDriver, InstitutOptions.LOGIDENT, InstitutOptions.LONG_NAME, InstitutOptions.LOGO_PATH, "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
        
        	// Current-Webdriver-Hash anzeigen	
        	debugMethod.invoke(debugMethod, InstitutOptions.LOGIDENT + logPrefix + "after login: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
        
        	// Prüfen, ob trotz allem noch die Loginseite angezeigt wird
        	if (pageAfterLoginResponse.contains("/savingglobal/part/Welcome/content/loginEmail/login-form")) {isSelfException = true; throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");}
        	
        	// checkForMTAN may return a different driver than the one passed in, so callers must
        	// continue with this returned driver and not their original reference.
        	return seleniumWebDriver;
        }
        catch(Exception e) 
        {
        	// Only the message is kept. For wrapped WebDriver errors that message already contains
        	// the original stack trace text.
        	if (isSelfException == true) {throw new Exception(e.getMessage());}
        	else
        	{
                // Unexpected failures, such as a failing cookie-banner close, mTAN step or
                // reflective logger call, are logged in full and rethrown with the prefix
                // "Fehlermeldung des Systems".
                errorMethod.invoke(errorMethod, InstitutOptions.LOGIDENT + logPrefix + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(e));
                throw new Exception("Fehlermeldung des Systems: " + e.getMessage());
        	}
        }
    }

    /**
     * Needs a driver on a logged-in page whose header holds the profile button, as left by
     * loginWithSelenium.
     */
    public static void logoutWithSelenium(WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
    {
    	// Hochgereichte Logger-Methoden
        final Method infoMethod = externalLogger.getMethod("info", new Class[]{String.class});
        final Method debugMethod = externalLogger.getMethod("debug", new Class[]{String.class});
        final Method errorMethod = externalLogger.getMethod("error", new Class[]{String.class});
        final Method traceMethod = externalLogger.getMethod("trace", new Class[]{String.class});
        
        final String logPrefix = "[WebLogout] ";
        // Same role as in loginWithSelenium: self-raised errors are rethrown by message only.
        boolean isSelfException = false;
        
        // Three-second wait, shared by the profile-button lookup and the logout confirmation.
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));
    
    	try
        {		
    		infoMethod.invoke(infoMethod, InstitutOptions.LOGIDENT + logPrefix + "Abmelden aufrufen ...");
    	        	    
    	    try 
    	    {
     			// Profilbutton öffnen
    	    	String profileButtonPath = "//header//button[last()]"; // letzten Button auswählen
    	    	// The profile menu is taken to be the last button inside the header, so another
    	    	// button added after it would be clicked instead.
    	    	wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(profileButtonPath))); 
    	    	WebElement profileButton = seleniumWebDriver.findElement(By.xpath(profileButtonPath));
    	    	profileButton.click();
    	    	
    	    	// Übrige Elemente des Klappmenüs abwarten
    	    	SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

    	    	// Logoutbutton klicken
    	    	SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "logoutButton", "//section//a[contains(.,'Abmelden')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);    
    	    }
            catch (Exception e) {isSelfException = true; throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));}
    	           	    	    
    	    // HTML Parsen und auf Fehler prüfen	
    	    String postLogoutPage = seleniumWebDriver.getPageSource();
    	    
    	    // The page source is read right after the logout click, before the confirmation wait,
    	    // so any error check runs on that state.
    	    try {WebUtils.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);}
	        catch (Exception e) {isSelfException = true; throw new Exception(e.getMessage());}    	    

            // 	Logout bestätigen	
    	    String successLogoutXpath = "//span[contains(.,'E-Mail oder Kontonummer')]";// Xpath eines Logout-Bestätigungselementes
    	    // Logout counts as confirmed once a span containing "E-Mail oder Kontonummer", the
    	    // label of the login form, appears. On timeout or a missing element the saved page
    	    // source goes to trace and a self-raised error is thrown. Other exceptions leave the
    	    // flag false, so the outer catch logs them again.
    	    try 
    	    {
           		// Bestätigungselement auf der Seite identifizieren
        	    debugMethod.invoke(debugMethod, InstitutOptions.LOGIDENT + logPrefix + "Gefundene Logout-Bestätigung: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));
	           	SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
    	    }
	        catch (TimeoutException | NoSuchElementException e) {traceMethod.invoke(traceMethod, InstitutOptions.LOGIDENT + logPrefix + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPage); isSelfException = true; throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");}
	        catch (Exception e) {throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));}

    	    // Reached only when the confirmation element was found within the wait.
    	    infoMethod.invoke(infoMethod, InstitutOptions.LOGIDENT + logPrefix + "Logout bei der '" + InstitutOptions.LONG_NAME + "' war erfolgreich");
      
        }
        catch(Exception e) 
        {	
        	// Self-raised messages pass through unchanged. Everything else is logged with its
        	// stack trace and rethrown as "WebLogout fehlerhaft!".
        	if (isSelfException == true) {throw new Exception(e.getMessage());}
        	else
        	{
        		errorMethod.invoke(errorMethod, InstitutOptions.LOGIDENT + logPrefix + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(e));
        		throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + e.getMessage());
        	}
        }
    }
}
