/*
 * Drives a Selenium browser through the bank's web login and logout. Logging goes through a logger
 * class that is passed in and called by reflection, and the progress and dialog classes are only
 * handed on to WebUtils. loginWithSelenium loads the login page and enters the user ID. If a
 * legitimization prompt appears within one second it runs a second-factor flow; otherwise it
 * enters the password. It then handles a method-selection page and finally checks that the login
 * form is gone. Between steps it pauses, calls SeleniumUtils.closeCookieLaw and passes the page
 * source to WebUtils.checkSeleniumResponseHasError. logoutWithSelenium expects a logged-in driver,
 * clicks logout and waits for the confirmation text.
 */
package de.lannelor.finance.websync.institute.postbanktask;

import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebAuth {

  /**
   * Prefix used by some log calls; other calls in this class write a different literal prefix
   * instead, so log lines from one run carry both forms.
   */
  private static String logIdent = "[[WebSync:Postbank] ] ";

  /**
   * Returns the same driver it was given, left on the page reached after login. responseLogin goes
   * into the ID field and responsePassword is typed only on the password fallback path. Every
   * failure surfaces as a plain Exception with a German message. Messages this method composes
   * itself are passed up unchanged; anything unexpected is logged with its stack trace and
   * wrapped.
   */
  public static WebDriver loginWithSelenium(String responseLogin,
                                            String responsePassword,
                                            WebDriver  seleniumWebDriver,
                                            String optionalOptions,
                                            Class<?>   externalLogger,
                                            Class<?>   externalProgressMonitor,
                                            Class<?>   externalDialogInterface) throws Exception {


    // Method.invoke is called with the Method object itself as receiver, which Java ignores only
    // for static methods, so the logger class must offer public static info, error and debug
    // methods taking one String; getMethod throws NoSuchMethodException before any browser work if
    // one is missing.
    Method LogInfo    = externalLogger.getMethod("info", String.class);
    Method LogError   = externalLogger.getMethod("error", String.class);
    Method LogDebug   = externalLogger.getMethod("debug", String.class);
    externalLogger.getMethod("trace", String.class);


    String      getLogMethod      = "[WebLogin] ";
    // Set just before throwing a message composed here; the catch blocks that follow read it to
    // rethrow that message as is, instead of logging and wrapping it a second time as a system
    // error.
    boolean     isSelfException   = false;
    String      pageLoginResponse = null;


    // wait1 polls for one second and is used for elements that may legitimately be absent, where
    // its TimeoutException selects a branch; wait30 is used for form fields that must appear,
    // where a timeout is a real failure.
    WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
    WebDriverWait wait30 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));

    try {

      //Seite aufrufen:
      LogInfo.invoke(LogInfo, "[WebSync:Postbank] " + getLogMethod + "Postbank" + "-Login aufrufen ... (GET " + "https://meine.postbank.de/#/login" + ")");

      try {
        // Any driver failure here, including a page-load timeout, is turned into a self-marked
        // exception carrying the full stack trace.
        seleniumWebDriver.get("https://meine.postbank.de/#/login");
        SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

        LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "loginpage: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());

      } catch (Exception e1) {
        isSelfException = true;
        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e1));
      }

      // check result and catch unknown errors (User choice or response modes ?)
      pageLoginResponse = seleniumWebDriver.getPageSource();

      try {
        // Reads the page source taken just before; any exception from the check is rewrapped with
        // this step's prefix and marked as self-composed.
        WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
      } catch (Exception e1) {
        isSelfException = true;
        throw new Exception("Fehler auf der Login-Seite: " + e1.getMessage());
      }

      // Fixed two-second pause before the consent handling, independent of the JS/jQuery wait
      // above.
      Thread.sleep(2000);

      // Called six times in this method with identical arguments, after each page change and
      // before the next interaction, so a change to these arguments has to be repeated at every
      // call site.
      SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Postbank] ", "Postbank AG", "institutlogo-postbankcreditcard.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH
              , WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);


      try {

        // Matches any input whose id contains db-input. findElement takes the first match, and the
        // same expression is reused for the password field and for the final still-on-login-page
        // check.
        String userIDpath = "//input[contains(@id,'db-input')]";

        // Waits up to 30 seconds; a TimeoutException here reaches the catch below unmarked and is
        // wrapped with its stack trace.
        wait30.until(ExpectedConditions.presenceOfElementLocated(By.xpath(userIDpath)));

        //Postbank ID
        String postbankIDcontent = responseLogin;

        WebElement postbankId = seleniumWebDriver.findElement(By.xpath(userIDpath));
        LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "postbankId: " + postbankId);
        //Button "Weiter"
        WebElement submitID  = seleniumWebDriver.findElement(By.xpath("//button[contains(@class,'db-button')]"));
        LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "submitID: " + submitID );


        // Nutzereingabe frisch eingeben:

        postbankId.click();
        postbankId.sendKeys(postbankIDcontent);



        SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

        String oldBanking = null;
        WebElement oldBankingButton = null;

        // Verweis zum bisherigen Online-Banking: ist er vorhanden oder #submitUsername nicht enabled,
        // wird eine Fehlermeldung ausgegeben
        oldBanking = "//button[contains(@data-test-anchor,'migrationwizard')]";

        // Nicht essentiell, Timeout oder NoSuchElement -> alles in Ordnung
        try {
          // The element returned by wait1 is concatenated into the log text. The lookup throws
          // TimeoutException after one second when the migration link is absent, which is the
          // normal case and leaves oldBankingButton null.
          LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundener Verweis zum bisherigen Online-Banking: " + wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(oldBanking))));
          oldBankingButton = seleniumWebDriver.findElement(By.xpath(oldBanking));
        } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e1) {
          LogDebug.invoke(LogDebug, "OK. Button zum bisherigen Online-Banking nicht gefunden. xPathExpression " + oldBanking + " ergab kein Ergebnis");
        }

        // Aborts when the continue button found at the start of this block is disabled after
        // typing the ID, or when the migration link exists; the condition is checked only after
        // the one-second probe above.
        if (!submitID.isEnabled() || oldBankingButton != null) {
          isSelfException = true;
          throw new Exception("Um das Postbank Banking nutzen zu können, legen Sie sich bitte hier eine Postbank ID an: https://meine.postbank.de/#/migrationsassistent");
        }

      } catch (Exception error) {
        // Rethrows only the message of the abort above, so the user does not see a stack trace for
        // it; other failures in this block get the developer-facing text plus stack trace.
        if (isSelfException) throw new Exception(error.getMessage());
        isSelfException = true;
        throw new Exception(
                "Fehler beim Setzen des PostbankID-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\n" +
                        "Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
      }

      Thread.sleep(1000);

      SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Postbank] ", "Postbank AG", "institutlogo-postbankcreditcard.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH
              , WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);


      // "Weiter"-Button klicken:

      try {

        String loginButtonPath = "//button[contains(@class,'primary')]";

        // The click uses a different, class-based expression than the submitID element checked
        // earlier; the boolean and loader settings are passed through to SeleniumUtils unchanged.
        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitUsername",  loginButtonPath, WebUtils.LOADER_CATCHSTRING, 
        		  WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
        
        // Waits for the loader on the same button to finish before the page source is read below.
        WebUtils.waitButtonLoader(seleniumWebDriver, loginButtonPath, externalLogger, externalProgressMonitor, externalDialogInterface);

      } catch (Exception e1) {
        isSelfException = true;
        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e1));
      }

      // check result and catch unknown errors (User choice or response modes ?)
      pageLoginResponse = seleniumWebDriver.getPageSource();

      try {
        WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
      } catch (Exception e1) {
        isSelfException = true;
        throw new Exception(e1.getMessage());
      }

      //mögliche Seiten nun:
      // - 2.Stufe mit Frage nach Standart-Verfahren
      // - Auswahl das Zweitverfahren


      try {


        // Seite "Um sich mit Ihrer Postbank ID legitimieren Sie sich bitte:"

        try {
          // Decides the branch. If this text appears within one second, a default method is set
          // and each method is tried in turn with false as the second argument; if the wait times
          // out, control jumps to the password fallback in the outer catch.
          LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Das Standart-Sicherheitsverfahren wird angefragt, Authentifizierungsaufforderung wird angezeigt ..." +
                  wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//span[contains(.,'Um sich mit Ihrer Postbank ID') and contains(.,'legitimieren Sie sich bitte')]"))));


          try {

            // Only when the waiting-for-release text is present is authBestSign called; a
            // TimeoutException or NoSuchElementException raised inside authBestSign itself is also
            // caught by the same handler and logged as not offered.
            wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//span[contains(.,'Warte auf BestSign Freigabe')]")));

            WebUtils.authBestSign(seleniumWebDriver, false, externalLogger, externalProgressMonitor, externalDialogInterface);

          } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e2) {
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Sicherheitsverfahren BestSign wird NICHT angeboten ...");
          }

          Thread.sleep(1000);

          SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Postbank] ", "Postbank AG", "institutlogo-postbankcreditcard.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH
                  , WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);

          try {

            // The chipTAN and mobileTAN probes run independently after the first one, so more than
            // one auth helper can run in a single login if several buttons are present.
            wait1.until(ExpectedConditions.presenceOfElementLocated(By.id("button_chipTan")));

            WebUtils.authChipTAN(seleniumWebDriver, false, externalLogger, externalProgressMonitor, externalDialogInterface);

          } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e2) {
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Sicherheitsverfahren chipTan wird NICHT angeboten ...");
          }

          try {

            wait1.until(ExpectedConditions.presenceOfElementLocated(By.id("button_mobileTan")));

            WebUtils.authMTAN(seleniumWebDriver, false, externalLogger, externalProgressMonitor, externalDialogInterface);

          } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e2) {
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Sicherheitsverfahren mobileTan wird NICHT angeboten ...");
          }


        } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e) {



          // Eingabe des Passworts auf der Loginseite

          LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Scheinbar kein Standard-Sicherheitsverfahren eingestellt, mache mit Authentifizierung mit Passwort weiter ...");

          Thread.sleep(2000);

          SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Postbank] ", "Postbank AG", "institutlogo-postbankcreditcard.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH
                  , WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);

          // Passwort eintragen
          try {

            // Same db-input expression as the ID field, because the password form replaces the ID
            // form at the same position; waits up to 30 seconds for it.
            String passPath = "//input[contains(@id,'db-input')]";

            wait30.until(ExpectedConditions.presenceOfElementLocated(By.xpath(passPath)));

            //Passwort
            WebElement inputPasswd = seleniumWebDriver.findElement(By.xpath(passPath));
            LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "inputPasswd: " + inputPasswd);

            inputPasswd.click();
            inputPasswd.sendKeys(responsePassword);

          } catch (Exception e2) {
            // Marked as self-composed, so the outer handlers pass this developer-facing message up
            // without wrapping it again.
            isSelfException = true;
            throw new Exception(
                    "Fehler beim Setzen des Passwort-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\n" +
                            "Log-Eintrag: " + ExceptionUtils.getStackTrace(e2));
          }


          try {

            // Clicks and then waits on the primary-button expression, which here is narrower than
            // the one used for the ID step.
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitPassword", "//button[contains(@class,'db-button--primary')]"
                    , WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
            WebUtils.waitButtonLoader(seleniumWebDriver, "//button[contains(@class,'db-button--primary')]", externalLogger, externalProgressMonitor, externalDialogInterface);

          } catch (Exception e1) {

            isSelfException = true;
            throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e1));
          }

          // check result and catch unknown errors (User choice or response modes ?)
          pageLoginResponse = seleniumWebDriver.getPageSource();

          try {
            WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
          } catch (Exception e1) {
            isSelfException = true;
            throw new Exception(e1.getMessage());
          }


          Thread.sleep(2000);

          SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Postbank] ", "Postbank AG", "institutlogo-postbankcreditcard.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH
                  , WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);
        }

      } catch (Exception e1) {
        // Catches everything from either branch, including failures from the auth helpers, and
        // keeps only the message, dropping the stack trace.
        isSelfException = true;
        throw new Exception(e1.getMessage());
      }


      // check result and catch unknown errors (User choice or response modes ?)
      pageLoginResponse = seleniumWebDriver.getPageSource();

      try {
        WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
      } catch (Exception e1) {
        isSelfException = true;
        throw new Exception(e1.getMessage());
      }


      // checking the page: Wird nur eine Liste der Sicherheitsverfahren angezeigt oder direkt / Warten auf Freigabe ...?

      try {

        //Variante mit mehreren verfügbaren Verfahren:

        try {

          // Second page check: if the selection prompt appears within one second, only the tab
          // whose markup is currently selected gets its auth helper called, this time with true; a
          // timeout means no selection page and the code moves on.
          LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Kein Standart-Sicherheitsverfahren eingestellt, Auswahl wird angezeigt ..." +
                  wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//span[contains(.,'legitimieren Sie sich bitte mit einem Sicherheitsverfahren')]"))));


          try {

            wait1.until(ExpectedConditions.presenceOfElementLocated(By.id("button_bestSign")));

            // Tests the raw outerHTML for the exact text aria-selected="true". A tab that is
            // present but not selected is only logged, and the next method is probed.
            if (seleniumWebDriver.findElement(By.id("button_bestSign")).getAttribute("outerHTML").contains("aria-selected=\"true\"")) {

              WebUtils.authBestSign(seleniumWebDriver, true, externalLogger, externalProgressMonitor, externalDialogInterface);

            } else {

              LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Sicherheitsverfahren BestSign wird angeboten, der Tab ist aber nicht aktiv?! Versuche weiter ...");
            }

          } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e2) {
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Sicherheitsverfahren BestSign wird NICHT angeboten ...");
          }

          // Two-second pause and consent handling between the first probe and the remaining ones,
          // mirroring the first branch.
          Thread.sleep(2000);

          SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Postbank] ", "Postbank AG", "institutlogo-postbankcreditcard.png", WebUtils.COOKIE_DETECT_PATH, WebUtils.COOKIE_ACCEPT_PATH
                  , WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);


          try {

            wait1.until(ExpectedConditions.presenceOfElementLocated(By.id("button_chipTan")));

            if (seleniumWebDriver.findElement(By.id("button_chipTan")).getAttribute("outerHTML").contains("aria-selected=\"true\"")) {

              WebUtils.authChipTAN(seleniumWebDriver, true, externalLogger, externalProgressMonitor, externalDialogInterface);

            } else {

              LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Sicherheitsverfahren chipTan wird angeboten, der Tab ist aber nicht aktiv?! Versuche weiter ...");
            }

          } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e2) {
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Sicherheitsverfahren chipTan wird NICHT angeboten ...");
          }


          try {

            wait1.until(ExpectedConditions.presenceOfElementLocated(By.id("button_mobileTan")));

            if (seleniumWebDriver.findElement(By.id("button_mobileTan")).getAttribute("outerHTML").contains("aria-selected=\"true\"")) {

              WebUtils.authMTAN(seleniumWebDriver, true, externalLogger, externalProgressMonitor, externalDialogInterface);

            } else {

              LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Sicherheitsverfahren mobileTan wird angeboten, der Tab ist aber nicht aktiv?! Versuche weiter ...");
            }

          } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e2) {
            LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Sicherheitsverfahren mobileTan wird NICHT angeboten ...");
          }

        } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e) {

          // No selection page within one second is treated as the normal case after a default
          // method or a password login.
          LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Scheinbar war ein Standard-Sicherheitsverfahren eingestellt, mache mit Abruf weiter ...");
        }


      } catch (Exception e1) {

        isSelfException = true;
        throw new Exception(e1.getMessage());
      }


      // check result and catch unknown errors (User choice or response modes ?)
      pageLoginResponse = seleniumWebDriver.getPageSource();

      try {
        // Last page check before the success test; its failures are marked self-composed like the
        // earlier ones.
        WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
      } catch (Exception e1) {

        isSelfException = true;
        throw new Exception(e1.getMessage());
      }

      //Überprüfen, ob trotzdem noch die Loginseite angezeigt wird.

      try {

        // Success is defined by absence. findElement throws NoSuchElementException immediately
        // when no db-input field remains, which is caught and ignored; finding one means the login
        // did not advance although no error was detected.
        seleniumWebDriver.findElement(By.xpath("//input[contains(@id,'db-input')]"));
        isSelfException = true;
        throw new Exception("Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");

      } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e1) {
        // Eingabefeld nicht mehr vorhanden -> Login erfolgreich
      }

    } catch (Exception error) {

      // Self-composed failures keep their message; anything else, such as an InterruptedException
      // from a sleep or a reflection error from a logger call, is logged via error with its stack
      // trace and wrapped.
      if (isSelfException) throw new Exception(error.getMessage());

      LogError.invoke(LogError, "[WebSync:Postbank] " + getLogMethod + "Fehlermeldung/Exception des Systems:\n" + ExceptionUtils.getStackTrace(error));

      throw new Exception("Fehlermeldung des Systems: " + error.getMessage());
    }


    return seleniumWebDriver;
  }




  /**
   * Requires a driver on a logged-in page. It returns normally only when the confirmation text
   * appears within 15 seconds; every other outcome throws.
   */
  public static void logoutWithSelenium(WebDriver  seleniumWebDriver,
                                        String optionalOptions,
                                        Class<?> externalLogger,
                                        Class<?> externalProgressMonitor,
                                        Class<?> externalDialogInterface) throws Exception {

    // Same reflective logger lookup as in the login method; these calls also require static logger
    // methods.
    Method LogInfo    = externalLogger.getMethod("info", String.class);
    Method LogError   = externalLogger.getMethod("error", String.class);
    Method LogDebug   = externalLogger.getMethod("debug", String.class);

    String      getLogMethod    = "[WebLogout] ";
    boolean     isSelfException = false;

    // A single 15-second wait serves both the logout button and the confirmation text.
    WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(15));

    try {

      // Seite per JavaScript scrollen, bevor der Logout-Button gesucht wird
      JavascriptExecutor jse = (JavascriptExecutor) seleniumWebDriver;
      // scrollTo takes x first, so for a body 3000 pixels high this is scrollTo(3000, 0): vertical
      // scroll goes to 0, the top of the page, where the logout button is searched.
      jse.executeScript("window.scrollTo(document.body.scrollHeight,0)");

      //Navigationselement
      String logoutXpath = "//button[contains(@id,'logout')]";

      LogInfo.invoke(LogInfo, "[WebSync:Postbank] " + getLogMethod + "Abmelden aufrufen durch klicken ... ");
      try {

        // Throws TimeoutException after 15 seconds when no button id contains logout; the catch
        // below turns that into the not-found message.
        LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundener Logout-Button: " + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(logoutXpath))));
        WebElement logoutButton = seleniumWebDriver.findElement(By.xpath(logoutXpath));

        logoutButton.click();

        SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

      } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e) {
        isSelfException = true;
        // Thrown from a catch clause, so the sibling catch for Exception does not intercept it; it
        // reaches the outer handler marked and keeps this message.
        throw new Exception("Logout-Button nicht gefunden! xPathExpression \"" + logoutXpath + "\" ergab kein Ergebnis");
      } catch (Exception error) {
        // Not marked, so the outer handler logs this wrapped message and wraps it once more.
        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
      }

      LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "postLogoutPage: " + seleniumWebDriver);

      String postLogoutPage = seleniumWebDriver.getPageSource();
      // Assigned only inside the following try; the compiler accepts its later use because that
      // try's catch always throws.
      String successLogoutXpath;

      // check result and catch unknown errors (User choice or response modes ?)
      try {
        // A failure from the error check is marked and reported with its message only.
        WebUtils.checkSeleniumResponseHasError(postLogoutPage, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
        //Überprüfen ob tatsächlich das Abmelde-Ergebnis angezeigt wird.
        successLogoutXpath = "//*[contains(.,'Sie haben sich erfolgreich abgemeldet')]";

      } catch (Exception e1) {
        isSelfException = true;
        throw new Exception(e1.getMessage());
      }

      try {

        // Searches any element whose text contains the confirmation phrase, waiting up to 15
        // seconds.
        LogDebug.invoke(LogDebug, logIdent + getLogMethod + "Gefundene Logout-Bestätigung: "
                + wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(successLogoutXpath))));

        SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

      } catch (org.openqa.selenium.TimeoutException | org.openqa.selenium.NoSuchElementException e) {
        // Not marked, so the outer handler logs a stack trace and prefixes this message with the
        // logout-failure text.
        throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
      } catch (Exception error) {
        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
      }

      LogInfo.invoke(LogInfo, logIdent + getLogMethod + "Logout bei der '" + "Postbank AG" + "' war erfolgreich");

    } catch (Exception error) {
      // Only the not-found and error-check failures arrive marked; everything else is logged
      // through error and wrapped.
      if (isSelfException) throw new Exception(error.getMessage());

      LogError.invoke(LogError, "[WebSync:Postbank] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(error));
      throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + error.getMessage());

    }

  }

}
