/*
 * Drives a Selenium browser through the bank's web login and logout, writing progress to a logger
 * class that is passed in and reached by reflection. Login loads the start page, sets a cookie
 * refusing consent, opens the login URL and has WebUtils check it for errors, then fills in
 * document type, document number and password and submits. It rechecks the result page, sets the
 * cookie again and fails if the customer-area button is still shown. Logout clicks the end button
 * and waits for that same button as proof of the welcome page. In both methods a local flag marks
 * exceptions the method raises itself, so the outer catch passes their message on unchanged and
 * logs any other exception with its stack trace before rewrapping it.
 */
package de.lannelor.finance.websync.institute.openbank;

import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebAuth {
  /**
   * On success it returns the same driver it was given, now logged in. The logger's info, error,
   * debug and trace methods must be static with one String parameter, because each invoke call
   * passes the Method object itself as the receiver, and Java ignores the receiver only for static
   * methods.
   */
  public static WebDriver loginWithSelenium(String responseLogin, String responsePassword, WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
    // entsprechende Methoden des als externer Parameter übergebenen Loggers
    Method LogInfo = externalLogger.getMethod("info", String.class);
    Method LogError = externalLogger.getMethod("error", String.class);
    Method LogDebug = externalLogger.getMethod("debug", String.class);
    // der Logger muss auch eine trace-Methode besitzen
    externalLogger.getMethod("trace", String.class);
    
    String getLogMethod = "[WebLogin] ";
    
    // Set to true just before every throw the method raises itself. The outer catch then rethrows
    // that message as it is instead of logging it as a system error.
    boolean isSelfException = false;
    // Waits up to 20 seconds; it is used only for the document-type dropdown and the username
    // field.
    WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(20));
   
    /* 
     *  Login
     *  
     *  1. Startseite aufrufen und Cookie zur Ablehnung der Einwilligungen setzen
     *  2. Login-Seite aufrufen
     *  3. Dokumenttyp wählen, Benutzername und Passwort eingeben und abschicken
     *  4. Seite nach dem Login auf Fehler prüfen
     */
    try {
    // The check runs before any page load and is case sensitive. "P-123" and "R-123" pass, while
    // "123" or "p-123" are rejected with the format hint.
    if (!responseLogin.startsWith("P-") && !responseLogin.startsWith("R-")) {
      isSelfException = true;
      throw new Exception("Benutzerkennung nicht im erforderlichen Format angegeben: Geben Sie zuerst P- für Personalausweis oder R- "
          + "für Reisepass und gleich dahinter Ihre Reisepass- oder Personalausweis- Dokumentennummer die Sie auf der "
          + "Hompage des Online-Banking angeben. Also im Format P-XXXXXXXXX oder R-XXXXXXXXX");
    }

    LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + InstitutOptions.SHORT_NAME + "-Seite aufrufen ... (GET " + InstitutOptions.AD_URL + ")");
    
    try {
      // The start page is loaded first because Selenium adds a cookie only to the domain of the
      // page currently open.
      seleniumWebDriver.get(InstitutOptions.AD_URL);
      SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
      LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
    } catch (Exception error) {
      isSelfException = true;
      throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
    }    
    
    
    /**
     * Cookie zur Ablehnung der Einwilligungen setzen
     */
    try {
      // Set after the start page has loaded and before the login URL is requested. The cookie
      // value is fixed and not built from any input.
      seleniumWebDriver.manage().addCookie(new Cookie("CONSENTMGR","c1:0%7Cc2:0%7Cc3:0%7Cc4:0%7Cc5:0%7Cc6:0%7Cc7:0%7Cc8:0%7Cc9:0%7Cc10:0%7Cc11:0%7Cc12:0%7Cc13:0%7Cc14:0%7Cc15:0%7Cts:1678016523781%7Cconsent:false"));
      SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
    } catch (Exception error) {
      isSelfException = true;
      throw new Exception("Cookie mit Ablehnung konnte in der aktuellen Browser-Sitzung nicht erstellt werden: " + ExceptionUtils.getStackTrace(error));
    }
    
    
    // Gehe nun zur Loginseite mit toggleLogin
    LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + InstitutOptions.SHORT_NAME + "-Login aufrufen ... (GET " + InstitutOptions.LOGIN_URL + ")");
    
    try {
      seleniumWebDriver.get(InstitutOptions.LOGIN_URL);
      SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
      LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
    } catch (Exception error) {
      isSelfException = true;
      throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
    }
    
    // A snapshot of the login page's source. If WebUtils rejects it, its exception is wrapped with
    // a login-page prefix and its stack trace.
    String pageLoginResponse = seleniumWebDriver.getPageSource();

    try {  
      WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
    } catch (Exception error) {
      isSelfException = true;
      throw new Exception("Fehler auf der Login-Seite: " + ExceptionUtils.getStackTrace(error));
    } 
      
    /**
     * Dokumenttyp im Dropdown-Feld wählen (bei 'R-' den Reisepass)
     */
    try {
      String selectWrapperPath = "//span[@class='Select-multi-value-wrapper']";
      
      wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(selectWrapperPath)));
      WebElement selectWrapper = seleniumWebDriver.findElement(By.xpath(selectWrapperPath));
      
      // For a passport the dropdown is opened and the entry one below the default is chosen with
      // arrow-down and Enter. For "P-" the default selection is left as it is, so this relies on
      // the passport being that next entry.
      if (responseLogin.startsWith("R-")) {
        selectWrapper.click();
        Actions action = new Actions(seleniumWebDriver);
        action.sendKeys(Keys.ARROW_DOWN).sendKeys(Keys.ENTER).perform();
      }
      
      SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
    
    
      String userNameXpath = "//input[@name='documentNumber']";
      String passXpath = "//input[@id='userPassword']";
      
      wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(userNameXpath)));
      WebElement inputUsername =  seleniumWebDriver.findElement(By.xpath(userNameXpath));
      LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "inputUsername: " + inputUsername);
      WebElement inputPasswd =  seleniumWebDriver.findElement(By.xpath(passXpath));
      LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "inputPassword: " + inputPasswd);
      inputUsername.click();
      // Removes every occurrence of both prefixes, not only a leading one. For example, "R-AB123"
      // becomes "AB123" and is sent as the document number.
      inputUsername.sendKeys(responseLogin.replace("R-", "").replace("P-", ""));
      SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
      inputPasswd.click();
      inputPasswd.sendKeys(responsePassword);
      SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
      
    } catch (Exception error) {
      isSelfException = true;
      throw new Exception("Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
    }
      
      
    try {
      // Submits with the first button whose class contains "primary". The helper is given the
      // loader settings from WebUtils so it can handle the loading indicator after the click.
      SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitContinue", "//button[contains(@class,'primary')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
    } catch (Exception error) {
      isSelfException = true;
      throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
    }
    String pageAfterLoginResponse = seleniumWebDriver.getPageSource();
    
    try {
      // Unlike the login-page check, only the error's message is passed on here, so the user sees
      // the bank-side text without a stack trace.
      WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
    } catch (Exception error) {
      isSelfException = true;
      throw new Exception(error.getMessage());
    }  
    

    // The page source is read again after the first check returns, so this second check sees the
    // page as it is now and not the earlier snapshot.
    pageAfterLoginResponse = seleniumWebDriver.getPageSource();
    
    try {
      WebUtils.checkSeleniumResponseHasError(pageAfterLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
    } catch (Exception error) {
      isSelfException = true;
      throw new Exception(error.getMessage());
    }  
      
    /**
     * Cookie zur Ablehnung der Einwilligungen erneut setzen
     */
    try {
      // Set once more after the login redirect, this time on whatever domain the driver now shows.
      seleniumWebDriver.manage().addCookie(new Cookie("CONSENTMGR","c1:0%7Cc2:0%7Cc3:0%7Cc4:0%7Cc5:0%7Cc6:0%7Cc7:0%7Cc8:0%7Cc9:0%7Cc10:0%7Cc11:0%7Cc12:0%7Cc13:0%7Cc14:0%7Cc15:0%7Cts:1678016523781%7Cconsent:false"));
      SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
    } catch (Exception error) {
      isSelfException = true;
      throw new Exception("Cookie mit Ablehnung konnte in der aktuellen Browser-Sitzung nicht erstellt werden: " + ExceptionUtils.getStackTrace(error));
    }
    
    // prüfe ob man nun immer noch auf der Loginseite ist
    try { 
      // findElement throws NoSuchElementException when the button is missing, and that is the
      // success path. If the button is found, login is treated as failed even though no error was
      // detected. The plain Exception thrown here is not caught by the catch below and reaches the
      // outer handler.
      seleniumWebDriver.findElement(By.xpath("//button[contains(.,'Kundenbereich')]"));
      isSelfException = true;
      throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
    } catch (TimeoutException | NoSuchElementException e) { 
      // Element ist erwartungsgemäß nicht mehr vorhanden
    }  
    
    /*
     * erfolgreicher Login
     */
    return seleniumWebDriver;
    
    } catch (Exception error) {
      // Self-raised errors keep their message. Any other exception, such as a failed reflective
      // logger call, is first logged with its full stack trace and then rethrown with a
      // system-error prefix.
      if (isSelfException == true) {
        throw new Exception(error.getMessage());
      } else {
        LogError.invoke(LogError, InstitutOptions.LOGIDENT + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));
        throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
      }
    }
  }



  /**
   * Expects a driver logged in by loginWithSelenium and the same static logger methods. Its wait
   * is only 3 seconds, so a slow welcome page counts as an unknown page.
   */
  public static void logoutWithSelenium(WebDriver seleniumWebDriver, String optionalOptions, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {
    // entsprechende Methoden des als externer Parameter übergebenen Loggers
    Method LogInfo = externalLogger.getMethod("info", String.class);
    Method LogError = externalLogger.getMethod("error", String.class);
    Method LogDebug = externalLogger.getMethod("debug", String.class);
    Method LogTrace = externalLogger.getMethod("trace", String.class);
    
    String getLogMethod = "[WebLogout] ";
    
    boolean isSelfException = false;
    WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(3));
    
    try {
      LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "Abmelden aufrufen...");
        
      try {
        // Logs out with the button whose text contains "Beenden"; a click failure is reported as a
        // WebDriver error.
        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "logoutLink", "//button[contains(.,'Beenden')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
      } catch (Exception error) {
        isSelfException = true;
        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
      }

      // Seite nach dem Drücken des LogOut Button
      LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "postLogoutPage: " + seleniumWebDriver);
      String postLogoutPage = seleniumWebDriver.getPageSource();
      String successLogoutXpath;
      
      try {  
        // The confirmation XPath is assigned only after the error check passes, which keeps it
        // definitely assigned for the wait below.
        WebUtils.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
        // Prüfen ob nun auf der Willkommensseite
        successLogoutXpath = "//button[contains(.,'Kundenbereich')]";
      } catch (Exception error) {
        isSelfException = true;
        throw new Exception(error.getMessage());
      }
        
      try {
        // The customer-area button is the same marker that login treats as still being logged out,
        // so here its presence confirms the logout.
        LogDebug.invoke(LogDebug, InstitutOptions.LOGIDENT + getLogMethod + "Gefundene Logout-Bestätigung: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));
        SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
      } catch (TimeoutException | NoSuchElementException e) { 
        // Element nicht gefunden
        LogTrace.invoke(LogTrace, InstitutOptions.LOGIDENT + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPage);
        // The full page source goes to the trace log so the unknown page can be examined; the user
        // only gets a short message.
        isSelfException = true;
        throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
      } catch (Exception error) {
        // isSelfException stays false on this path, so the outer catch logs this wrapped error
        // again and adds its own prefix.
        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
      }
      
      // Reached only when the error check passed and the confirmation button appeared within the
      // wait.
      LogInfo.invoke(LogInfo, InstitutOptions.LOGIDENT + getLogMethod + "Logout bei der '" +  InstitutOptions.LONG_NAME + "' war erfolgreich");
      
    } catch (Exception error) {
      if (isSelfException == true) {
        throw new Exception(error.getMessage());
      } else {
        LogError.invoke(LogError, InstitutOptions.LOGIDENT + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
        throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());
      }
    }
  }

}
