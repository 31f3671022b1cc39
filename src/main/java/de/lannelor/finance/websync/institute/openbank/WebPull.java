/*
 * Logs in nothing itself: it drives an already opened, logged-in Selenium browser session through
 * the bank's web pages and turns one account's transactions into a list of rows. Control runs in a
 * fixed order. First it clears confirmation interstitials and opens the accounts overview. It
 * checks the account by its last four digits and reads the balances from the detail page. It then
 * sets the date filter, passes any second-factor prompts, downloads the export and parses its
 * first HTML table. It ends with a sorted row list behind a header. Logging, dialogs and progress
 * output go through reflected static methods of the three passed classes, and one local flag
 * decides how errors are worded.
 */
package de.lannelor.finance.websync.institute.openbank;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds only the single static entry point below, so it keeps no state between calls; all state
 * lives in the browser session passed in.
 */
public class WebPull
{

  /**
   * Fetches balance and transactions for the account whose number ends in the same four characters
   * as kontonummer, between two date strings shaped DD.MM.YYYY. Returns a raw ArrayList from
   * StatementWorker.createBankArrayListHeader with one 20-element list per transaction appended.
   * Each list holds booking date, value date, amount, saldo 0.0, "EUR", kind, purpose, eleven
   * empty or fixed fields, the one-based matrix line number and a false marker. The unterkonto
   * parameter is not read here. Every failure leaves as a plain Exception whose text depends on
   * isSelfException.
   */
  public static ArrayList getTransData(WebDriver seleniumWebDriver, String kontonummer,
      String unterkonto, String fromDateSimple, String toDateSimple, Class<?> externalLogger,
      Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
  {
    // initialize class-interaction-methods
    Method LogInfo = externalLogger.getMethod("info", String.class);
    // Method.invoke ignores its first argument only for static methods, and every call here passes
    // a Method object as the receiver, so info, warn, debug, trace, warn(String,String) and log
    // must be static on the supplied classes.
    Method LogWarn = externalLogger.getMethod("warn", String.class);
    Method LogDebug = externalLogger.getMethod("debug", String.class);
    Method LogTrace = externalLogger.getMethod("trace", String.class);
    Method DialogWarn =
        externalDialogInterface.getMethod("warn", new Class[] { String.class, String.class });
    Method MonitorLog = externalProgressMonitor.getMethod("log", String.class);
    // Prefix added to most log lines so entries from this method can be told apart.
    String getLogMethod = "[getTransData] ";
    // Set to true just before each deliberate throw; the outer catch then rethrows only the
    // message, while any other exception is reported with its full stack trace.
    boolean isSelfException = false;

    // Short wait used as a presence probe: when an optional element is absent the check fails
    // after about one second with a TimeoutException, which the code treats as a normal case.
    WebDriverWait wait1 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(1));
    // Longer wait used only for the date inputs of the filter panel, which can take a while to
    // appear after the filter button is clicked.
    WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

    try
    {
      /**
       * Bestaetigungsseiten erkennen / wegklicken
       */
      try
      {
        // The message and close-button paths are nested under the interstitial container, so they
        // only match inside a confirmation page, not elsewhere on the site.
        String detectPath = "//div[contains(@class,'interstitial-generic')]";
        String messagePath = detectPath + "//*[@class='interstitial-c__body']";
        String closePath = detectPath + "//*[contains(@class,'interstitial-close-button')]";
        // Drives the loop below: it is true only after a close button was found and clicked, so
        // each pass handles one interstitial and the loop repeats to catch a following one.
        boolean hasAbortButton = false;
        // The loop ends only when the one-second presence check times out; that TimeoutException
        // is caught by the outer catch, which logs that nothing needed confirming and lets the
        // flow continue.
        do
        {
          LogInfo.invoke(LogInfo, "[WebSync:Openbank] Prüfen ob etwas bestätigt werden muss...");
          // Throws TimeoutException after one second if no interstitial is present, which skips
          // the rest of the block straight to the outer catch.
          wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(detectPath)));
          LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod
              + "Zwischenseite mit Bank-Meldung erkannt die bestätigt werden muss...");
          // Concatenates every matched body text, each followed by a space; with no matched body
          // elements the text stays empty and the dialog still appears, since an empty string does
          // not contain the filter phrase.
          String formWarnText = "";
          List<WebElement> allHeadlines = seleniumWebDriver.findElements(By.xpath(messagePath));
          for (WebElement headline : allHeadlines)
          {
            String headlinetext = headline.getText();
            formWarnText += StringCharUtils.formMessageText("[WebSync:Openbank] ", headlinetext,
                externalLogger) + " ";
          }
          LogDebug.invoke(LogDebug,
              "[WebSync:Openbank] " + getLogMethod + "warnText: " + formWarnText);
          // Messages containing this phrase are treated as the second-factor settings notice and
          // are not shown to the user, though they are still logged and still need a close button.
          if (!formWarnText.contains("Freigabeverfahren verwalten")) // filter for 2FA
          {
            DialogWarn.invoke(DialogWarn,
                "Meldung der Open Bank, S.A.:\n\n\n" + formWarnText.trim()
                    + "\n\nBitte melden Sie sich am Online-Banking unter\n"
                    + "https://www.openbank.de/?toggleLogin" + "\nan und bestätigen Sie diese Meldung(en).",
                "institutlogo-openbank.png");
          }
          LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod
              + "Prüfen ob diese Meldung aber direkt automatisch übersprungen werden kann...");
          // A confirmation without a close button cannot be skipped automatically, so the run
          // stops here and the user is told to answer the message in the browser themselves.
          try
          {
            wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(closePath)));
            hasAbortButton = true;
          }
          catch (TimeoutException | NoSuchElementException e)
          {
            hasAbortButton = false;
            isSelfException = true;
            // This is a plain Exception, not a TimeoutException, so it is not caught by the catch
            // that ends the loop and instead reaches the method's outer catch.
            throw new Exception("Im Onlinebanking muss auf folgende Meldung reagiert werden: "
                + formWarnText.trim());
          }
          LogWarn.invoke(LogWarn, "[WebSync:Openbank] Meldung(en) der Bank: " + formWarnText);
          MonitorLog.invoke(MonitorLog, "Meldung(en) der Bank: " + formWarnText);
          // Failures while clicking are wrapped in a plain Exception with the stack trace, so they
          // too bypass the timeout catch and abort the whole fetch.
          try
          {
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "abortButton", closePath,
                WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH,
                WebUtils.LOADER_TEXT, true, externalLogger);
          }
          catch (Exception error)
          {
            isSelfException = true;
            throw new Exception(
                "WebDriver-Fehler: " + org.apache.commons.lang3.exception.ExceptionUtils
                    .getStackTrace(error));
          }
          // Checks the page after dismissing the message; only the message text of a detected
          // error is kept for the user.
          try
          {
            WebUtils.checkSeleniumResponseHasError(seleniumWebDriver.getPageSource(),
                seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
          }
          catch (Exception error)
          {
            isSelfException = true;
            throw new Exception(error.getMessage());
          }
        }
        while (hasAbortButton);
      }
      catch (TimeoutException| NoSuchElementException e)
      {
        // Reached on the normal path whenever the one-second probe finds no further interstitial,
        // including after one or more were dismissed.
        LogInfo.invoke(LogInfo,
            "[WebSync:Openbank] Keine Meldung erkannt und kein Button zum akzeptieren vorhanden. OK");
      }
      LogInfo.invoke(LogInfo,
          "[WebSync:Openbank] " + getLogMethod + "Kontoübersicht-Seite aufrufen ...");
      try
      {
        // Navigates directly to the accounts URL constant rather than clicking through, then waits
        // for the site's loader element to disappear before anything is read.
        seleniumWebDriver.get(InstitutOptions.ACCOUNTS_URL);
        SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH,
            WebUtils.LOADER_TEXT, true, externalLogger);
        LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod
            + "accountspage: current webdriver hash: "+ seleniumWebDriver.getWindowHandle().hashCode());
      }
      catch (Exception error)
      {
        isSelfException = true;
        throw new Exception("WebDriver-Fehler: "
            + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
      }
      /**-------------------------------------------------------------------------------------------------------
       * KONTO-NUMMER AUF DER STARTSEITE PRÜFEN
       -------------------------------------------------------------------------------------------------------*/
      LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod
          + "Check ob in der Kontoübersicht die Kontonummer enthalten ist ...");
      // Only the last four characters of the account number are logged and matched; with fewer
      // than four characters substring throws StringIndexOutOfBoundsException, which reaches the
      // outer catch unflagged and is reported with its stack trace.
      LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
          + "Kontonummer (formated): " + kontonummer.substring(kontonummer.length() - 4));
      try
      {
        // Looks for a section whose text contains the last four digits; for an account number
        // ending in 1234 the XPath becomes //section[contains(.,'1234')], so any section showing
        // those four digits counts as a match.
        wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(
            "//section[contains(.,'" + kontonummer.substring(kontonummer.length() - 4) + "')]")));
        LogDebug.invoke(LogDebug,
            "[WebSync:Openbank] " + getLogMethod + "OK - Kontonummer auf der Startseite vorhanden");
      }
      catch (TimeoutException| NoSuchElementException e)
      {
        isSelfException = true;
        throw new Exception(
            "Abbruch: Ihre angegebene Kontonummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
      }

      /**========================================================================================================
       * KONTODETAILS AUFRUFEN
       =========================================================================================================*/
      LogInfo.invoke(LogInfo,
          "[WebSync:Openbank] " + getLogMethod + "Kontodetails-Seite aufrufen ...");
      // Both balances are read from the detail page and must parse, otherwise the whole fetch
      // fails; they are passed on to the result header.
      double amount;
      double availableAmount;
      try
      {
        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "accountDetails",
            "//section[contains(.,'" + kontonummer.substring(kontonummer.length() - 4) + "')]//a",
            WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH,
            WebUtils.LOADER_TEXT, true, externalLogger);
      }
      catch (Exception error)
      {
        isSelfException = true;
        throw new Exception("WebDriver-Fehler: "
            + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
      }
      try
      {
        // The third element with the amount class is taken as the booked balance and the first as
        // the available amount, so the order of those spans on the detail page decides which value
        // is which.
        String amountText =
            seleniumWebDriver.findElement(By.xpath("(//span[contains(@class,'account-header-details__amount')])[3]")).getText().trim();
        LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod + "amountText: " + amountText);
        // parseAndFormatAmount must return a string Double.parseDouble accepts; any parse failure
        // is reported as a failed balance read.
        amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger));
      }
      catch (Exception error)
      {
        isSelfException = true;
        throw new Exception("Auslesen des 'Kontostand' fehlgeschlagen: " + error.getMessage());
      }
      try
      {
        // Same span class as above but index 1, taken as the available amount.
        String availableAmountText =
            seleniumWebDriver.findElement(By.xpath("(//span[contains(@class,'account-header-details__amount')])[1]")).getText().trim();
        LogTrace.invoke(LogTrace,
            "[WebSync:Openbank] " + getLogMethod + "availableAmountText: " + availableAmountText);
        availableAmount =
            Double.parseDouble(StringCharUtils.parseAndFormatAmount(availableAmountText, externalLogger));
      }
      catch (Exception error)
      {
        isSelfException = true;
        throw new Exception("Auslesen des 'Verfügbarer Betrag' fehlgeschlagen: " + error.getMessage()
            + "; Stacktrace: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(
                error));
      }
      LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod + "Amount: " + amount);
      LogDebug.invoke(LogDebug,
          "[WebSync:Openbank] " + getLogMethod + "availableAmount: " + availableAmount);
      // The detail page source is fetched again after reading the balances and checked for a bank
      // error message before the filter is used.
      String dataPageResponse = seleniumWebDriver.getPageSource();
      // check for errors again
      try
      {
        WebUtils.checkSeleniumResponseHasError(dataPageResponse, seleniumWebDriver, externalLogger,
            externalProgressMonitor, externalDialogInterface);
      }
      catch (Exception error)
      {
        isSelfException = true;
        throw new Exception("Fehler auf der Login-Seite: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(
            error));
      }

      /**========================================================================================================
       * UMSATZDATEN
       =========================================================================================================*/
      boolean haveNewTrans = false;
      // Stays null on the normal path until the download loop assigns the newest file in the
      // download folder.
      File downloadedFile = null;
      // Fixed to false, so the block below is skipped and every branch guarded by !localTest runs.
      boolean localTest = false;
      if (localTest)
      {
        haveNewTrans = true;
        String docFixTempFilePath = "/Users/example/Desktop/Kontotransaktionen.xls";
        downloadedFile = new File(docFixTempFilePath);
      }
      /**--------------------------------------------------------------------------------------------------------
       * SET DATE RANGE AND SEARCH
       ----------------------------------------------------------------------------------------------------------*/
      if (!localTest)
      {
        String startDateInputPath;
        String endDateInputPath;
        String dayInputPath;
        String monthInputPath;
        String yearInputPath;
        try
        {
          SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterButton",
              "//button[contains(@id,'filterButton')]", WebUtils.LOADER_CATCHSTRING,
              WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true,
              externalLogger);
          // The two date inputs are told apart only by position: the first match is the start
          // date, the second the end date.
          startDateInputPath = "(//input[@class='ok-date-picker__input'])[1]";
          endDateInputPath = "(//input[@class='ok-date-picker__input'])[2]";
          dayInputPath = "//input[contains(@class,'input-custom-day')]";
          monthInputPath = "//input[contains(@class,'input-custom-month')]";
          yearInputPath = "//input[contains(@class,'input-custom-year')]";
          
        }
        catch (Exception error)
        {
          isSelfException = true;
          throw new Exception("WebDriver-Fehler: "
              + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
        }
        try
        {
          SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "customDateFilterButton",
              "//input[@type='radio' and @value='Custom']//following::label", WebUtils.LOADER_CATCHSTRING,
              WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true,
              externalLogger);
        }
        catch (Exception error)
        {
          isSelfException = true;
          throw new Exception("WebDriver-Fehler: "
              + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
        }
        // Waits up to ten seconds for the start-date input after the custom range option is
        // chosen; a timeout here is not caught locally and reaches the outer catch unflagged.
        wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(startDateInputPath)));
        WebElement fromDateField = seleniumWebDriver.findElement(By.xpath(startDateInputPath));
        LogDebug.invoke(LogDebug,
            "[WebSync:Openbank] " + getLogMethod + "fromDateField: " + fromDateField);
        WebElement toDateField = seleniumWebDriver.findElement(By.xpath(endDateInputPath));
        LogDebug.invoke(LogDebug,
            "[WebSync:Openbank] " + getLogMethod + "toDateField: " + toDateField);
        try
        {
          // Clicking a date input opens a picker with separate day, month and year fields; the
          // same three paths are looked up again after the end field is clicked, so findElement
          // returns whichever fields are present at that moment.
          SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "fromDateField", startDateInputPath,
              WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH,
              WebUtils.LOADER_TEXT, true, externalLogger);
          WebElement fromDayField = seleniumWebDriver.findElement(By.xpath(dayInputPath));
          fromDayField.clear();
          // The date string is cut by fixed positions: for a DD.MM.YYYY value, characters 0-1 give
          // the day, 3-4 the month and everything from index 6 the year; a shorter string throws
          // and is reported as a failure setting the range.
          fromDayField.sendKeys(fromDateSimple.substring(0, 2));
          WebElement fromMonthField = seleniumWebDriver.findElement(By.xpath(monthInputPath));
          fromMonthField.clear();
          fromMonthField.sendKeys(fromDateSimple.substring(3, 5));
          WebElement fromYearField = seleniumWebDriver.findElement(By.xpath(yearInputPath));
          fromYearField.clear();
          fromYearField.sendKeys(fromDateSimple.substring(6));
          SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
          // waitForJSandJQueryToLoad runs between the two pickers so the start values are taken
          // before the end picker is opened.
          SeleniumUtils
              .clickElementHandleErrors(seleniumWebDriver, "toDateField", endDateInputPath,
                  WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH,
                  WebUtils.LOADER_TEXT, true, externalLogger);
          WebElement toDayField = seleniumWebDriver.findElement(By.xpath(dayInputPath));
          toDayField.clear();
          toDayField.sendKeys(toDateSimple.substring(0, 2));
          WebElement toMonthField = seleniumWebDriver.findElement(By.xpath(monthInputPath));
          toMonthField.clear();
          toMonthField.sendKeys(toDateSimple.substring(3, 5));
          WebElement toYearField = seleniumWebDriver.findElement(By.xpath(yearInputPath));
          toYearField.clear();
          toYearField.sendKeys(toDateSimple.substring(6));
          SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
        }
        catch (Exception error)
        {
          isSelfException = true;
          throw new Exception(
              "Fehler beim setzen der Abrufzeitraum-Werte oder des Anfordern-Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)"
                  + "\nLog-Eintrag: "
                  + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
        }

        try
        {
          // The last primary-styled button on the page is taken as the search button of the filter
          // panel.
          SeleniumUtils
              .clickElementHandleErrors(seleniumWebDriver, "submitButton",
                  "(//button[contains(@class,'buttons-base--primary')])[last()]", WebUtils.LOADER_CATCHSTRING,
                  WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true,
                  externalLogger);
        }
        catch (Exception error)
        {
          isSelfException = true;
          throw new Exception("WebDriver-Fehler: "
              + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
        }
        String pageAfterSearchResponse = seleniumWebDriver.getPageSource();
        try
        {
          WebUtils.checkSeleniumResponseHasError(pageAfterSearchResponse, seleniumWebDriver,
              externalLogger, externalProgressMonitor, externalDialogInterface);
        }
        catch (Exception error)
        {
          isSelfException = true;
          throw new Exception(error.getMessage());
        }
        /**--------------------------------------------------------------------------------------------------------
         * 2FA - CHECK FOR OLD TRANSACTIONS
         ----------------------------------------------------------------------------------------------------------*/
        try
        {
          // A paragraph containing both phrases marks the notice that older transactions require a
          // code; findElement without a wait throws NoSuchElementException at once when it is
          // missing, which is the expected no-notice case.
          String check2FAviewPath =
              "//p[contains(.,'um Transaktionen über 90 Tage alt')" + " and contains(.,'einen Code per ')]";
          // If found, the first primary button is clicked to request the code; a click failure is
          // wrapped in a plain Exception and therefore not swallowed by the NoSuchElementException
          // catch of this block.
          WebElement check2FAview = seleniumWebDriver.findElement(By.xpath(check2FAviewPath));
          LogDebug.invoke(LogDebug,
              "[WebSync:Openbank] " + getLogMethod + "check2FAview: " + check2FAview);
          LogInfo.invoke(LogInfo,
              "[WebSync:Openbank] " + getLogMethod + "Openbank"
                  + "2FA-Verfahren anfragen, da auf der Homepage Transaktionen älter als 90 Tage vorhanden sind...");
          try
          {
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitButton",
                "//button[contains(@class,'buttons-base--primary')]",
                  WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true,
                  externalLogger);
          }
          catch (Exception error)
          {
            isSelfException = true;
            throw new Exception("WebDriver-Fehler: "
                + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
          }
        }
        catch (TimeoutException | NoSuchElementException e)
        {
          LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod
                  + "kein Hinweis auf alte Transkaktionen älter als 90 Tage");
        }
        /**--------------------------------------------------------------------------------------------------------
         * 2FA - CHECK FOR MORE (OLDER) TRANSACTIONS
         ----------------------------------------------------------------------------------------------------------*/
        try
        {
          // A link inside the more-movements block means the list continues; clicking it and then
          // the first primary button starts the same code request as above.
          String checkMoreViewPath =
              "//div[contains(@class,'more-movements')]//a";
          // Absence throws NoSuchElementException immediately and only produces a debug entry.
          WebElement checkMoreView = seleniumWebDriver.findElement(By.xpath(checkMoreViewPath));
          LogDebug.invoke(LogDebug,
              "[WebSync:Openbank] " + getLogMethod + "checkMoreView: " + checkMoreView);
          LogInfo.invoke(LogInfo,
              "[WebSync:Openbank] " + getLogMethod + "Openbank"
                  + "2FA-Verfahren anfragen, da auf der Homepage weitere Transaktionen vorhanden sind, vermutlich älter als 90 Tage...");
          try
          {
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitButton",
                checkMoreViewPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true,
                externalLogger);
          }
          catch (Exception error)
          {
            isSelfException = true;
            throw new Exception("WebDriver-Fehler: "
                + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
          }
          try
          {
            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitButton",
                "//button[contains(@class,'buttons-base--primary')]",
                WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true,
                externalLogger);
          }
          catch (Exception error)
          {
            isSelfException = true;
            throw new Exception("WebDriver-Fehler: "
                + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
          }
        }
        catch (TimeoutException | NoSuchElementException e)
        {
          LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod
                  + "kein Hinweis auf alte Transkaktionen älter als 90 Tage");
        }
        /**--------------------------------------------------------------------------------------------------------
         * 2FA - LOGIN WITH mTAN IF NECESSARY
         ----------------------------------------------------------------------------------------------------------*/
        try
        {
          try
          {
            // checkForMTAN returns true when it went through a code entry and false when none was
            // needed; any exception it throws keeps only its message and aborts the fetch.
            if (WebUtils.checkForMTAN(seleniumWebDriver, externalLogger, externalProgressMonitor,
                externalDialogInterface))
            {
              LogInfo.invoke(LogInfo, "[WebSync:Openbank] " + getLogMethod + "Openbank" +

                  "-2FA-Login mit mTAN durchlaufen");
            }
            else
            {
              // nothing to do
              LogInfo.invoke(LogInfo, "[WebSync:Openbank] " + getLogMethod
                  + "2FA-Verfahren nicht erkannt, daher wohl nicht notwendig, mache weiter...");
            }
          }
          catch (Exception error)
          {
            isSelfException = true;
            throw new Exception(error.getMessage());
          }
          // This wait is outside the inner try, so a TimeoutException or NoSuchElementException it
          // throws is caught below and only logged, while any other exception reaches the outer
          // catch unflagged.
          SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH,
              WebUtils.LOADER_TEXT, true, externalLogger);
          pageAfterSearchResponse = seleniumWebDriver.getPageSource();
          // check for errors again
          try
          {
            WebUtils.checkSeleniumResponseHasError(pageAfterSearchResponse, seleniumWebDriver,
                externalLogger, externalProgressMonitor, externalDialogInterface);
          }
          catch (Exception error)
          {
            isSelfException = true;
            throw new Exception(error.getMessage());
          }
        }
        catch (TimeoutException | NoSuchElementException e)
        {
          LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod
                  + "kein Hinweis auf alte Transkaktionen älter als 90 Tage");
        }
      }
      /**--------------------------------------------------------------------------------------------------------
       * 3. CHECK FOR NEW TRANSACTIONS
       ----------------------------------------------------------------------------------------------------------*/
      String noTransPath = "//div[contains(.,'Es wurden keine Transaktionen ')]";
      // Presence of the no-transactions notice within one second sets haveNewTrans to false; any
      // failure of the probe, not just a timeout, is taken as a sign that transactions are listed.
      try
      {
        wait1.until(ExpectedConditions.presenceOfElementLocated(By.xpath(noTransPath)));
        seleniumWebDriver.findElement(By.xpath(noTransPath));
        LogDebug.invoke(LogDebug,
            "[WebSync:Openbank] keine aktuelle Transaktionen vorhanden: " + noTransPath);
        haveNewTrans = false;
      }
      catch (Exception waiterror)
      {
        LogDebug.invoke(LogDebug,
            "[WebSync:Openbank] xpath " + noTransPath + "NICHT gefunden; "
                + "Es sollten (aktuelle) Transaktionen vorhanden sein...");
        // Decides whether the export is downloaded at all; without it the summary text below is
        // the only input to the matrix parsing.
        haveNewTrans = true;
      }
      /**---------------------------------------------------------------------------------------------------
       * CREATE/GENERATE STATEMENT - generate html source of donwloaded statement and pars this
       ------------------------------------------------------------------------------------------------*/
      String transData = "Automatisch generierter Kontoauszug für ein Konto der Open Bank, S.A.\n"
          + "\n" + "\n" + "Datum des Auszugs:;" + new Date() + "\n" + "Kontonummer:;"
          + kontonummer + "\n" + "Kontostand:;" + amount + "\n";
      String doctext = "";
      String doctype = "";
      // When no transactions were found this block is skipped and transData keeps the summary
      // lines; their second fields are not day/month/year numbers, so the row filter below drops
      // them and only the header is returned.
      if (haveNewTrans || localTest)
      {
        boolean downloadedFileIsFalse = false;
        // Counts download attempts starting at 1; each file with a rejected type adds one, and the
        // check at the end of the loop fails once it reaches 4, so after three rejected downloads
        // the fetch stops.
        int downloadCount = 1;
        do
        {
          if (!localTest) // when localTest then -> predefined downloadedFile (set above) gets used!
          {
            /**--------------------------------------------------------------------------------------------------
             * 3.1 DOWNLOAD STATEMENT
             ------------------------------------------------------------------------------------------------*/
            String downloadButtonPath = "//button[@id='btnDownloadAccountTransactions']";
            try
            {
              SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadButton",
                  downloadButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH,
                  WebUtils.LOADER_TEXT, true, externalLogger);
              // The first click only opens the download menu; the path is then switched so the
              // second click hits the button whose label contains Excel.
              downloadButtonPath = "//span[contains(.,'Excel')]//ancestor::button[contains(@class,'buttons-base--')]";
            }
            catch (Exception error)
            {
              isSelfException = true;
              throw new Exception("WebDriver-Fehler: "
                  + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
            }
            try
            {
              SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "downloadExcelButton",
                  downloadButtonPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH,
                  WebUtils.LOADER_TEXT, true, externalLogger);
            }
            catch (Exception error)
            {
              isSelfException = true;
              throw new Exception("WebDriver-Fehler: "
                  + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
            }
            LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod
                + "Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
            // Repeats while the newest file in the download folder still has Chromium's
            // ".crdownload" in-progress suffix, so the file is only used once it is complete.
            // Polls once a second, at most 30 times in total across all passes, so the download
            // must appear and complete within about 30 seconds before failing.
            int waiter = 0;
            // Each pass sleeps half a second before looking, and another half second when the file
            // is still in progress, so one pass of the in-progress wait takes about a second and
            // adds one to waiter.
            do
            {
              // kleiner sleep, dass er den download auch ausfuehrt
              Thread.sleep(500);
              do
              {
                downloadedFile =
                    FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
                if (downloadedFile == null)
                {
                  Thread.sleep(1000);
                  waiter++;
                }
              }
              while (downloadedFile == null && waiter < 30); // 30x je 1sec =
              // max. 30sec warten
              // auf den download
              // des kontoauszugs
              // --> exception
              // wenn der download
              // in der zeit nicht
              // fertig wird
              if (downloadedFile == null || !downloadedFile.exists() || (waiter >= 30
                  && downloadedFile.getAbsolutePath().endsWith(".crdownload")))
              {
                isSelfException = true;
                throw new Exception(
                    "Download eines Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? "
                        + "Außnahmen für die Pfade: '"
                        + System.getProperty("chromium.root.path") + "' und '"
                        + System.getProperty("selenium.downloads.path") + "' eintragen");
              }
              // The in-progress check uses the full path ending, so the loop keeps polling until
              // the newest file no longer ends in .crdownload.
              if (downloadedFile.getAbsolutePath().endsWith(".crdownload"))
              {
                Thread.sleep(500);
                waiter++;
              }
            }
            while (downloadedFile.getAbsolutePath().endsWith(".crdownload"));
          }
          LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod
              + "downloaded file: " + downloadedFile.getAbsolutePath());
          // Takes everything after the last dot in the path and uppercases it, so a file named
          // export.xls gives XLS; without any dot lastIndexOf is -1 and the whole path becomes the
          // type.
          doctype = downloadedFile.getAbsolutePath()
              .substring(downloadedFile.getAbsolutePath().lastIndexOf(".") + 1).toUpperCase();
          // is wrong filetyoe
          if (doctype.toLowerCase().equals("txt") || doctype.toLowerCase().equals("htm")
              || doctype.toLowerCase().equals("html") || doctype.toLowerCase().equals("asp")
              || doctype.toLowerCase().equals("js"))
          {
            // Files typed as text, web page or script are treated as a wrong document; the file is
            // deleted and another download is attempted.
            LogWarn.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod + "wrong downloaded file: "
                + downloadedFile.getAbsolutePath() + " / Falscher Dateityp, versuche es nochmals ...");
            if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
            downloadCount++;
            downloadedFileIsFalse = true;
          }
          else
          {
            downloadedFileIsFalse = false;
          }
          // Checked on every pass, but the count only grows on a rejected file, so a good file on
          // the first try never triggers it.
          if (downloadCount >= 4)
          {
            isSelfException = true;
            throw new Exception(
                "Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert");
          }
        }
        while (downloadedFileIsFalse);
        /**--------------------------------------------------------------------------------------------------
         * 3.2 GENERATE CONTENT
         ------------------------------------------------------------------------------------------------*/
        LogDebug.invoke(LogDebug, "[WebSync:Openbank] " + getLogMethod
            + "Erzeuge einen Kontoauszug aus dem " + doctype + "-Dokument ...");
        try
        {
          // parse to jsoup html document
          Document doc = Jsoup.parse(downloadedFile, "ISO-8859-15", "http://example.com/");
          LogTrace.invoke(LogTrace,
              "[WebSync:Openbank] " + getLogMethod + "[XHTML-Document.load FILE]:\n" + doc);
          // fetching the statement data and fill doctext with it
          Element table = doc.select("table").first();
          // Only the first table of the parsed export is used; if the document has no table,
          // first() returns null and the resulting NullPointerException is reported as a failure
          // reading the statement.
          Elements rows = table.select("tr");
          for (Element row : rows)
          {
            // Only td cells are read, so a header row made of th cells contributes just a line
            // break.
            Elements cols = row.select("td");
            for (Element col : cols)
            {
              // Every cell is followed by a semicolon, including the last, so a row with cells A
              // and B becomes "A;B;" and then a newline; column positions stay stable for the
              // index-based reads below.
              doctext += col.text() + ";";
            }
            doctext += "\n";
          }
        }
        catch (Exception error)
        {
          isSelfException = true;
          throw new Exception("Beim Lesen des " + doctype + "-Kontoauszug hat es Fehler gegeben (siehe Log)"
              + "\nLog-Eintrag: "
              + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
        }
        /**--------------------------------------------------------------------------------------------------
         * 3.3 REMOVE ALL UNNECESSARY/UNUSED FILES
         ------------------------------------------------------------------------------------------------*/
        if (!localTest)
        {
          /**
           * REMOVE DOWNLOADED STATEMENT
           */
          LogDebug.invoke(LogDebug,
              "[WebSync:Openbank] " + getLogMethod + "deleting downloaded transactions-file ...");
          // The export is removed right after parsing, so the next download sees a folder without
          // it when searching for the newest file.
          FileSysUtils.forceDeleteTarget(downloadedFile);
        }
        /**---------------------------------------------------------------------------------------------------
         * DATEN-OUTPUT
         ----------------------------------------------------------------------------------------------------*/
        LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod + "fileResponse with jsoup-parsing: \n\n"
            + "====================== BEGIN DATA ======================\n" + doctext + "\n"
            + "======================= END DATA =======================\n");
        // Replaces the summary text entirely, so the matrix below is built only from the table
        // rows of the export.
        transData = doctext;
      } // haveNewTrans
      /**--------------------------------------------------------------------------------------
       * ARRAY FROM RAW DATA
       ----------------------------------------------------------------------------------------*/
      String[] dataResponse = new String[2];
      // Slot 0 holds the raw text and slot 1 the booked balance as text.
      dataResponse[0] = transData;
      dataResponse[1] = Double.toString(amount);
      // Kontoauszugsdaten in ein Array bringen
      String[][] matrixArrayData = StringCharUtils.data2matrixArray(transData, '"', ';', externalLogger);
      /**--------------------------------------------------------------------------------------
       * EMPTY ARRAYLIST ERSTELLEN FUER ALLE TRANSAKTIONEN
       ----------------------------------------------------------------------------------------*/
      ArrayList transactionDataList = new ArrayList();
      /**--------------------------------------------------------------------------------------
       * ASSIGN ARRAY TO ARRAYLIST transactionDataList
       * in blocks of transactions
       ----------------------------------------------------------------------------------------*/
      int arrayRowCount = 0;
      // i walks every matrix line while arrayRowCount counts only accepted transactions, so
      // arrayRowCount always indexes the list created for the current row.
      for (int i = 0; i < matrixArrayData.length; i++)
      {
        try
        {
          // Rows without a second column value are skipped before any parsing.
          if (matrixArrayData[i] == null
              || StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][1]))
          {
            continue;
          }
          LogTrace.invoke(LogTrace,
              "[WebSync:Openbank] " + getLogMethod + "matrixArrayData: " + "Zeile Nr. " + i
                  + " wurde beachtet da diese nicht leer ist ... "
                  + "und wird nun auf eine Umsatzzeile geprüft ...");
          // check auf format
          String[] checkColumn = matrixArrayData[i][1].split("/");
          // check for float as check for transaction data and not for details
          // error catching
          float testnumber = Float.parseFloat(checkColumn[0]);
          // The second field must split on slashes into three numbers; a value like 05/03/2024
          // passes, text throws NumberFormatException and is skipped silently, and a value with
          // fewer than three parts throws ArrayIndexOutOfBoundsException and is skipped with a
          // trace entry.
          testnumber = Float.parseFloat(checkColumn[1]);
          testnumber = Float.parseFloat(checkColumn[2]);
          LogTrace.invoke(LogTrace,
              "[WebSync:Openbank] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
        }
        catch (NumberFormatException e)
        {
          /**
           * warning-message is not needed because of lines in
           * statement-csv-data that are not sales lines
           * and so mostly not transactions
           */
          continue;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          // Only the exception text is traced; the line is then ignored like any other
          // non-transaction line.
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod + e.toString());
          continue;
        }
        /**--------------------------------------------------------------------------------------
         * MAKE ARRAY STRING TO FORMATED DATA IN ARRAYLIST ENTRIES
         ----------------------------------------------------------------------------------------*/
        try
        {
          // row in the transaction-arraylist
          transactionDataList.add(new ArrayList());
          // Fields are day/month/year; the month is reduced by one before SysUtils.getDate, so
          // month 03 is passed as 2, matching zero-based months.
          String[] arraydatum = matrixArrayData[i][1].trim().split("/");
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(
              SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), // y
                  Integer.parseInt(arraydatum[1], 10) - 1, // m
                  Integer.parseInt(arraydatum[0], 10))); // d
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));
          // Column 3 holds the value date in the same day/month/year form; a malformed value here
          // is not filtered but aborts the whole fetch through the catch below.
          String[] arrayvaluta = matrixArrayData[i][3].trim().split("/");
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(
              SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), // y
                  Integer.parseInt(arrayvaluta[1], 10) - 1, // m
                  Integer.parseInt(arrayvaluta[0], 10))); // d
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));
          // Column 7 is parsed as the amount with the same helper used for the balances.
          double betrag = Double.parseDouble(
              StringCharUtils.parseAndFormatAmount(matrixArrayData[i][7], externalLogger));
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(betrag);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));
          // Saldo is not delivered from the bank
          double saldo = Double.parseDouble("0");
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(saldo);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));
          // Waehrung
          String waehrung = new String("EUR");
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(waehrung);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));
          // The kind is derived from the printed amount: -12.5 prints as "-12.5" and becomes a
          // debit, 12.5 or 0.0 becomes a credit.
          String art = "";
          if (String.valueOf(betrag).contains("-")) {
            art = "Abbuchung";
          } else {
            art = "Gutschrift";
          }
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(art));
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));
          // Column 5 is the purpose; text between angle brackets is removed by a non-greedy
          // pattern before the text is shrunk, and an empty value becomes an empty string.
          String purp = matrixArrayData[i][5];
          if (StringCharUtils.isNullOrEmptyOrNothing(purp))
          {
            ((ArrayList) transactionDataList.get(arrayRowCount)).add(new String());
          }
          else
          {
            ((ArrayList) transactionDataList.get(arrayRowCount))
                .add(StringCharUtils.shrinkString(purp.replaceAll("\\<.*?\\>", "")));
          }
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));
          // IBAN
          String iban = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(iban);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));
          // BIC
          String bic = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(bic);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));
          // Name Kontoinhaber
          String kontoname = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(kontoname);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));
          // Kontonummer
          String kontonr = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(kontonr);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));
          // Bankleitzahl
          String blz = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(blz);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));
          // Kommentar
          String comment = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(comment);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));
          // Primanotennummer
          String primanoteNr = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(primanoteNr);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));
          // Kundenreferenz
          String customerReference = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(customerReference);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));
          // End-to-End-Referenz
          String endToEndReference = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(endToEndReference);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));
          // Mandatsreferenz
          String mandateReference = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(mandateReference);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));
          // transactionsID
          String transactionID = new String();
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(transactionID);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));
          // Integer ZeilenNr.CSV
          Integer lineNr = i + 1;
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(lineNr);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));
          // vorhanden-Marker
          Boolean isFalseENTRY = false;
          ((ArrayList) transactionDataList.get(arrayRowCount)).add(isFalseENTRY);
          LogTrace.invoke(LogTrace, "[WebSync:Openbank] " + getLogMethod
              + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "
              + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));
          // Advanced only after all 20 fields were added, so a row that fails partway never leaves
          // the counter pointing past the list.
          arrayRowCount++;
        }
        catch (Exception error)
        {
          // Any failure while building an accepted row stops the whole fetch; unlike the filter
          // above, nothing is skipped here.
          isSelfException = true;
          throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "
              + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
        }
      }
      /**-------------------------------------------------------------------------------------------------------
       * SORTING
       * + CREATE DATA ARRAY
       -------------------------------------------------------------------------------------------------------*/
      ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "", externalLogger, externalProgressMonitor);
      // create Header and attach all found transactiondata to it =
      // returning data
      ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("Openbank", kontonummer, amount,
          availableAmount, 0.00, fromDateSimple, toDateSimple);
      // The header entries come first and the sorted transaction lists follow, so callers find the
      // header at the start of the returned list.
      sortetBankArrayListAndData.addAll(sortetTransactionDataList); // kopiere daten
      // in das sortierte
      // array
      return sortetBankArrayListAndData;
    }
    catch (Exception error)
    {
      // check if the message is from self-thrown exception or from an get-error
      if (isSelfException)
      {
        // Self-raised errors already carry a user-facing message, so only that message is passed
        // on and the stack trace is dropped.
        throw new Exception(error.getMessage());
      }
      else
      {
        // Unexpected errors, such as a timeout outside the guarded steps, are passed on with a
        // fixed prefix and the full stack trace to help diagnosis.
        throw new Exception("Exception beim Abrufen der Kontoumsätze: "
            + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error));
      }
    }
  } // END getTransData
} // WebPull-Class ENDE
