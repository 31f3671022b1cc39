/*
 * Logs in to and out of the Postbank online banking web pages by driving an HtmlUnit WebClient
 * that the caller supplies. The login method loads the login page, fills in and submits its form,
 * and returns the page shown after login. The logout method works on the same client's open
 * window, clicks the logout link until a confirmation text appears, and then closes the client, so
 * it must run after a successful login on that client. Both methods log through reflective calls
 * on the given logger class and pass every loaded page to WebUtils_oldSite.checkResponse together
 * with the progress and dialog classes.
 */
package de.lannelor.finance.websync.institute.postbanktask;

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
 * Holds only static methods and keeps no state; the WebClient that the caller passes in carries
 * the session from login to logout.
 */
public class WebAuth_oldSite {

  /**
   * Returns the page after login, or throws an Exception whose message is in German; the
   * Unterkonto argument is not read here.
   */
  public static HtmlPage loginWithHTMLUnit(String responseLogin, String responsePassword, WebClient syncWebClient, String Unterkonto,
      Class<?> ExternalLogger, Class<?> ExternalProgressMonitor, Class<?> ExternalDialogInterface)
          throws Exception {

    // These logging calls go through reflection and pass the Method object as the receiver, so
    // they succeed only when info and debug are static methods of ExternalLogger that take one
    // String.
    Method LogInfo = ExternalLogger.getMethod("info", String.class);
    Method LogDebug = ExternalLogger.getMethod("debug", String.class);

    String getLogMethod = "[WebLogin] ";
    // The flag marks exceptions that this method built with a message meant for the user, so the
    // outer catch passes their message on unchanged instead of adding the "Fehlermeldung des
    // Systems" prefix and a stack trace.
    boolean isSelfException = false;
    try {

      HtmlPage pageLogin = null;
      HtmlButton submitLogin = null;
      HtmlPage postLoginPage = null;

      String pageLoginXML = null;
      String postLoginXML = null;

      LogInfo.invoke(LogInfo, "[WebSync:Postbank] " + getLogMethod + "Postbank-Login aufrufen ... (GET " + "https://banking.postbank.de/rai/login/?legacy=true" + ")");
      // ** Post-Login-Page aufrufen:
      // *************************************************************************************************
      try {
        pageLogin = syncWebClient.getPage("https://banking.postbank.de/rai/login/?legacy=true");
        LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "pageLogin: " + pageLogin);
        // The same URL is loaded a second time and only this second page is used below; the first
        // result is just logged.
        pageLogin = syncWebClient.getPage("https://banking.postbank.de/rai/login/?legacy=true");
        LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "pageLogin: " + pageLogin);
      }
      catch (Exception e) {
        isSelfException = true;
        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
      }

      pageLoginXML = pageLogin.asXml();

      // Seiteninhalt auf Errormessages überprüfen:
      try {
        // Whatever checkResponse throws is reported with only its message, after the
        // "Fehlermeldung des Servers" prefix.
        WebUtils_oldSite.checkResponse(pageLoginXML, pageLogin, ExternalLogger, ExternalProgressMonitor, ExternalDialogInterface);
      }
      catch (Exception e) {
        isSelfException = true;
        throw new Exception("Fehlermeldung des Servers: " + e.getMessage());
      }

      // ** Form mit Eingaben setzen:
      // *************************************************************************************************
      try {
        // If no form has this exact action attribute, formLogin is null and the next line fails;
        // the catch below turns that, or a missing input or button, into the form error.
        HtmlForm formLogin = pageLogin.getFirstByXPath("//form[@action='./?-1.IFormSubmitListener-login-loginForm&legacy=true']");
        LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "formLogin: " + formLogin);

        formLogin.getInputByName("nutzernameStateEnclosure:nutzername").setValue(responseLogin);

        formLogin.getInputByName("kennwortStateEnclosure:kennwort").setValue(responsePassword);

        // ** Button - aus Form:
        // *************************************************************************************************
        submitLogin = formLogin.getButtonByName("loginButton");
      }
      catch (Exception e) {
        // The flag is not set here, so the outer catch wraps this message again with the
        // "Fehlermeldung des Systems" prefix and a stack trace.
        throw new Exception(
            "Fehler beim Setzen des Login-Formulars oder der Felder (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(e));
      }

      // ** Post-Login-Page anzeigen:
      // *************************************************************************************************
      LogInfo.invoke(LogInfo, "[WebSync:Postbank] " + getLogMethod + "Login-Form wird abgesendet ...");
      try {
        postLoginPage = submitLogin.click();
        // Waits up to 3000 ms for background JavaScript started by the submit before the page is
        // turned into XML and checked.
        syncWebClient.waitForBackgroundJavaScript(3000);
        LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "postLoginPage: " + postLoginPage);
      }
      catch (Exception e) {
        isSelfException = true;
        throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
      }

      postLoginXML = postLoginPage.asXml();

      // Seiteninhalt auf Errormessages überprüfen:
      try {
        WebUtils_oldSite.checkResponse(postLoginXML, postLoginPage, ExternalLogger, ExternalProgressMonitor, ExternalDialogInterface);
      }
      catch (Exception e) {
        isSelfException = true;
        throw new Exception("Fehlermeldung des Servers: " + e.getMessage());
      }

      // If the result still contains the login form's submit listener marker, the login did not go
      // through even though no known error text was found.
      if (postLoginXML.contains(":login:loginForm::IFormSubmitListener::")) {
        isSelfException = true;
        throw new Exception(
            "Die Loginseite wird trotz keinem bekannten Fehler noch immer angezeigt. Informieren Sie bitte den Entwickler im Forum");
      }

      return postLoginPage;
    }
    catch (Exception e) { // Ausnahmebehandlung
      // A flagged exception is rethrown with its message alone, which drops its stack trace; any
      // other exception, such as a reflection failure while logging, gets the system prefix and
      // its full trace.
      if (isSelfException) {
        throw new Exception(e.getMessage());
      }
      throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(e));
    }
  } // login

  /**
   * optionalOptions is not read; the method works on whatever page the client's first window
   * currently shows.
   */
  public static void logout(WebClient syncWebClient, String optionalOptions, Class<?> ExternalLogger, Class<?> ExternalProgressMonitor,
      Class<?> ExternalDialogInterface) throws Exception {
    Method LogInfo = ExternalLogger.getMethod("info", String.class);
    Method LogWarn = ExternalLogger.getMethod("warn", String.class);
    Method LogError = ExternalLogger.getMethod("error", String.class);
    Method LogDebug = ExternalLogger.getMethod("debug", String.class);
    Method LogTrace = ExternalLogger.getMethod("trace", String.class);

    // ** Logout:
    // *************************************************************************************************
    String getLogMethod = "[WebLogout] ";
    boolean isSelfException = false;

    try {

      HtmlPage logoutPage; // aktuell geladene Seite

      // Every open window is logged for diagnosis only; the steps below use window 0 and the
      // current window.
      List<WebWindow> webWindowArray = syncWebClient.getWebWindows();
      for (int i = 0; i < webWindowArray.size(); i++) {
        LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "offenes Web-Fenster #" + i + ": " + webWindowArray.get(i));
      }

      boolean isHtmlPage = false;

      // Each page that is not HTML cannot be searched for the logout link, so the loop below steps
      // back in window 0's history.
      Page currentPage = syncWebClient.getWebWindows().get(0).getTopWindow().getEnclosedPage();
      if (currentPage.isHtmlPage())
        isHtmlPage = true;
      else {
        int Versuche = 0;

        // At most two back steps: after the first, Versuche becomes 1 and the loop repeats if the
        // page is still not HTML; after the second it becomes 2 and the loop stops. The page is
        // read from the current window, not from window 0.
        do {
          if (Versuche == 0) {
            LogWarn.invoke(LogWarn, "[WebSync:Postbank] " + getLogMethod + "Aktuell geladene Seite ist keine HtmlPage sondern '" + currentPage.toString() + "'; Versuche Back-Sprung ...");
          }
          syncWebClient.getWebWindows().get(0).getHistory().back();

          syncWebClient.waitForBackgroundJavaScript(5000);

          currentPage = syncWebClient.getCurrentWindow().getTopWindow().getEnclosedPage();
          if (currentPage.isHtmlPage())
            isHtmlPage = true;
          else {
            LogWarn.invoke(LogWarn, "[WebSync:Postbank] " + getLogMethod + "... hat wohl nicht funktioniert/gereicht; probiere es nochmals ...");
          }
        }
        while (++Versuche < 2 && !isHtmlPage);
      }
      if (isHtmlPage)
        logoutPage = (HtmlPage) currentPage;
      else
        throw new Exception("Seite ist keine HtmlPage sondern (immer noch?) eine '" + currentPage.toString() + "; kann daher nicht verarbeitet werden");

      HtmlElement logoutButton = null;
      HtmlPage postLogoutPage;
      String postLogoutPageXML = null;

      // Finds the link whose bold child text contains "Banking beenden"; it returns null when no
      // such link exists, which is handled just below.
      logoutButton = (HtmlElement) logoutPage.getFirstByXPath("//b[contains(text(),'Banking beenden')]/parent::a");
      if (logoutButton == null) {
        LogTrace.invoke(LogTrace, "[WebSync:Postbank] " + getLogMethod + "logoutPageXML: \n" + logoutPage.asXml());
        // This exception does not set the flag, so the outer catch logs it at error level with its
        // trace and rethrows it with the "WebLogout fehlerhaft!" prefix.
        throw new Exception(
            "Button 'Banking beenden' in der oberen Navigation nicht gefunden! Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.!");
      }
      else { // ein Button-Object übergeben wurde
        LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "Click Button: " + logoutButton);
        try {
          postLogoutPage = logoutButton.click();
          syncWebClient.waitForBackgroundJavaScript(1000);
          // The click result is replaced by the page in the current top window after waiting up to
          // one second; if that page is not HTML the cast fails and is reported as a WebDriver
          // error.
          postLogoutPage = (HtmlPage) syncWebClient.getCurrentWindow().getTopWindow().getEnclosedPage();
          LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "PostLogoutPage: " + postLogoutPage);
        }
        catch (Exception e) {
          isSelfException = true;
          throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
        }

        postLogoutPageXML = postLogoutPage.asXml();
        // Seiteninhalt auf Errormessages überprüfen:
        try {
          WebUtils_oldSite.checkResponse(postLogoutPageXML, postLogoutPage, ExternalLogger, ExternalProgressMonitor, ExternalDialogInterface);
        }
        catch (Exception e) {
          isSelfException = true;
          throw new Exception("Fehlermeldung des Servers: " + e.getMessage());
        }

        // Falls immer noch kein bestätigter Logout vorliegt, nochmals versuchen (höchstens sieben Mal)
        int Versuche = 0;
        // Repeats the click while the confirmation text is missing, searching each new page again
        // for the logout link. Each pass checks the page with checkResponse, so a server error
        // stops the loop at once.
        while (!postLogoutPageXML.contains("Sie haben sich beim Postbank Online-Banking abgemeldet")) {
          LogDebug.invoke(LogDebug, "[WebSync:Postbank] immer noch kein bestätigter Logout vorhanden, vielleicht nicht aktuell, daher NOCHMALS Logout aufrufen ...");
          logoutButton = (HtmlElement) postLogoutPage.getFirstByXPath("//b[contains(text(),'Banking beenden')]/parent::a");
          if (logoutButton == null) {
            LogTrace.invoke(LogTrace, "[WebSync:Postbank] " + getLogMethod + "logoutPageXML: \n" + logoutPage.asXml());
            throw new Exception(
                "Button 'Banking beenden' in der oberen Navigation nicht gefunden! Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.!");
          }
          else { // ein Button-Object übergeben wurde
            LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "Click Button: " + logoutButton);
            try {
              postLogoutPage = logoutButton.click();
              syncWebClient.waitForBackgroundJavaScript(1000);
              postLogoutPage = (HtmlPage) syncWebClient.getCurrentWindow().getTopWindow().getEnclosedPage();
              LogDebug.invoke(LogDebug, "[WebSync:Postbank] " + getLogMethod + "PostLogoutPage: " + postLogoutPage);
            }
            catch (Exception e) {
              isSelfException = true;
              throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(e));
            }
          }

          postLogoutPageXML = postLogoutPage.asXml();
          // Seiteninhalt auf Errormessages überprüfen:
          try {
            WebUtils_oldSite.checkResponse(postLogoutPageXML, postLogoutPage, ExternalLogger, ExternalProgressMonitor, ExternalDialogInterface);
          }
          catch (Exception e) {
            isSelfException = true;
            throw new Exception("Fehlermeldung des Servers: " + e.getMessage());
          }

          // The break comes after the seventh extra attempt, so with no confirmation the link is
          // clicked eight times in all, and the check below then throws.
          if (++Versuche == 7) {
            LogInfo.invoke(LogInfo, "Nach sieben Versuchen immer noch keine  Logout-Bestätigung vorhanden ...");
            break;
          }
        }
      } // else (logoutButton == null)

      // Abmelde-Bestätigung vorhanden ???
      if (postLogoutPageXML.contains("Sie haben sich beim Postbank Online-Banking abgemeldet"))
        ;
      else {
        // Reached both when the retry loop gave up and when it ended without the text; the page's
        // XML is logged at trace level for analysis.
        LogTrace.invoke(LogTrace, "[WebSync:Postbank] " + getLogMethod + "Seite nach Logout-Aufruf unbekannt; Code zur Analyse:\n" + postLogoutPageXML);
        isSelfException = true;
        throw new Exception("Seite nach Logout-Aufruf unbekannt; Bitte dem Entwickler im Forum melden!");
      }

      LogInfo.invoke(LogInfo, "[WebSync:Postbank] " + getLogMethod + "Logout bei der '" + "Postbank AG" + "' war erfolgreich");

      // The client is closed only after a confirmed logout; on any exception it stays open for the
      // caller.
      syncWebClient.close();

    }
    catch (Exception e) {
      if (isSelfException) {
        throw new Exception(e.getMessage());
      }
      // Only exceptions that are not flagged are logged here, so each unexpected failure leaves a
      // stack trace in the log even though the rethrown exception carries only the message.
      LogError.invoke(LogError, "[WebSync:Postbank] " + getLogMethod + "WebLogout fehlerhaft! Stacktrace:\n" + ExceptionUtils.getStackTrace(e));
      throw new Exception("WebLogout fehlerhaft! Fehlermeldung:" + e.getMessage());
    }
  } // logout
}
