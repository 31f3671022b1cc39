package de.lannelor.finance.websync.institute.santanderconsumerbank;

import com.browserup.bup.BrowserUpProxy;
import com.browserup.bup.proxy.CaptureType;
import com.browserup.harreader.model.Har;
import com.browserup.harreader.model.HarEntry;
import com.browserup.harreader.model.HarLog;
import com.browserup.harreader.model.HarPage;

import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;
import de.jost_net.OBanToo.SEPA.IBAN;
import de.jost_net.OBanToo.SEPA.Land.SEPALand;
import de.jost_net.OBanToo.SEPA.SEPAException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds no fields. Runs share nothing except the WebDriver and proxy passed in, and the download
 * folder named by the system property selenium.downloads.path.
 */
@SuppressWarnings({"unused"})
public class WebPull
{
    // Dates are expected as dd.MM.yyyy strings. An empty toDateSimple means today. The iban and
    // unterkonto arguments must not be null, because they are stripped of whitespace before the
    // guarded block starts. The result begins with the entries from
    // StatementWorker.createBankArrayListHeader, followed by one 20-element ArrayList per accepted
    // transaction row. Failures surface as Exception: user-facing German messages pass through
    // unchanged, and anything unexpected gets a prefix and its stack trace.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ArrayList getTransData(final WebDriver seleniumWebDriver, String iban, String unterkonto, String fromDateSimple, String toDateSimple, final BrowserUpProxy browserupProxy, final Class<?> externalLogger, final Class<?> externalProgressMonitor, final Class<?> externalDialogInterface) throws Exception
    {
        // Every method handle below is invoked with the Method object itself as the target.
        // Method.invoke ignores the target only for static methods, so the supplied logger and
        // monitor classes must declare these as public static methods taking the listed parameter.
        // A missing method throws NoSuchMethodException here, before any browser action takes
        // place.
        final Method LogInfo;
        LogInfo = externalLogger.getMethod("info", new Class[]{String.class});
        final Method LogWarn;
        LogWarn = externalLogger.getMethod("warn", new Class[]{String.class});
        final Method LogDebug;
        LogDebug = externalLogger.getMethod("debug", new Class[]{String.class});
        final Method LogTrace;
        LogTrace = externalLogger.getMethod("trace", new Class[]{String.class});

        // The progress monitor needs a public static log(String), and setPercentComplete must take
        // a primitive int (Integer.TYPE). A method declared with an Integer parameter would not be
        // found by this lookup.
        final Method MonitorLog;
        MonitorLog = externalProgressMonitor.getMethod("log", new Class[]{String.class});
        final Method MonitorSetPercent;
        MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", new Class[]{Integer.TYPE});

        // Prefix inserted into most log lines, so trace output can be attributed to this method.
        final String getLogMethod = "[getTransData] ";
        // Set to true just before throwing an Exception whose message is meant for the user. The
        // outer catch at the end, and the HAR catch, test this flag: when it is true they rethrow
        // only the message, and when it is false they prepend a generic text and the full stack
        // trace.
        boolean isSelfException = false;

        // Resolves the end of the requested range. When the caller supplies none, the current day
        // formatted as dd.MM.yyyy is used both as toDateSimple, which feeds the date filter and
        // the header, and as dateNowSimple, which seeds lastTransDateString for the card path.
        String dateNowSimple = null;
        if (!StringCharUtils.isNullOrEmptyOrNothing(toDateSimple)) {
            dateNowSimple = toDateSimple;
        } else {
            final SimpleDateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy"); /* The date format */
            dateNowSimple = dateformat.format(new Date()); /* the date now in our date format */
            toDateSimple = dateNowSimple;
        } /* this day, now if empty */

        // Shared ten-second wait used for the presence checks of the account number on the
        // overview page and of the date input. If the element does not appear in time, until()
        // throws TimeoutException.
        final WebDriverWait wait10 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(10));

        // Removes all whitespace so that a grouped input such as "DE00 1234 5678" is compared and
        // formatted as one run of characters.
        iban = iban.replaceAll("\\s+", "").trim();

        // Card detection: after whitespace is removed, the sub-account must be exactly 16
        // characters long and accepted by Float.parseFloat. The parsed value itself is discarded;
        // only the lack of a NumberFormatException matters. A grouped "1234 5678 9012 3456"
        // therefore counts as a card, while an empty or shorter value leaves isCreditcard false
        // and selects the IBAN path.
        Boolean isCreditcard = false; /* ..and a boolean store for saving that we work with creditcards */
        unterkonto = unterkonto.replaceAll("\\s+", "").trim();
        if (unterkonto.length() == 16) {
            try {
                final float number = Float.parseFloat(unterkonto);
                LogTrace.invoke(LogTrace, "[WebSync:Santander] Unterkonto entspricht den Kriterien einer Kreditkartennummer ... setze Boolean-Variable"); /* Trace */
                isCreditcard = true; /* set boolean */
            } catch (NumberFormatException e) {
            }
        } /* Checks, if creditcard given and set boolean var for later use */

        // Everything from here to the end runs inside one try. Its catch converts any failure into
        // an Exception according to isSelfException.
        try
        {
            /** Close LoadingPage and Cookielaw if been open */
            SeleniumUtils.closeCookieLaw(seleniumWebDriver, "[WebSync:Santander] ", "Santander Consumer Bank AG", "institutlogo-santanderconsumerbank.png", "#usercentrics-root,#uc-center-container", "button[data-testid='uc-accept-all-button']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger);

            /** Sometimes we get a message, close it */
            final String detectPath = "//div[contains(@class,'stepsModal__wrapper')]";
            // The message body is located inside the modal wrapper given by detectPath. The same
            // three paths are reused after the account page has loaded, because the message can
            // appear again there.
            final String messagePath = detectPath+"//div[contains(@class,'initialScreen')]";
            final String closePath = "//div[contains(@class,'close')]";
            SeleniumUtils.checkAndCloseInfoMessage(seleniumWebDriver, "[WebSync:Santander] ", "Santander Consumer Bank AG", "https://meine.santander.de/olb", "institutlogo-santanderconsumerbank.png", detectPath, messagePath, closePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger, externalProgressMonitor, externalDialogInterface);

            /** The currentURL of seleniumWebDriver */
            String currentURL = seleniumWebDriver.getCurrentUrl();
            // Keeps the current URL up to and including the last "#/" of the hash route. For
            // example, ".../app/#/login" becomes ".../app/#/", and other routes are appended to
            // that. Without a "#/", lastIndexOf returns -1, so only the first character of the URL
            // would remain.
            String currentURLmain = currentURL.substring(0, currentURL.lastIndexOf("#/")+2);
            // Route of the overview page. Loading it directly does not depend on which page the
            // session currently shows.
            final String maimURL = currentURLmain+"global-position";
            try
            {
                /** Call the main-page by changeing the current URL */
                seleniumWebDriver.get(maimURL);
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                // Logs the hash of the window handle so that the page changes in a run can be
                // matched to the same browser window in the log.
                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"mainPage: current webdriver hash: "+seleniumWebDriver.getWindowHandle().hashCode());
            } catch (final Exception error) {
                // Any driver failure during navigation is reported with its full stack trace, and
                // the flag keeps the outer catch from wrapping it a second time.
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
            } /* try to fetch the main page */

            // The number chosen below is used as a path segment of the account URL and as the
            // title of the HAR recording.
            String accountnr = "";
            if (isCreditcard) /* we have creditcard as account */
            {
                try /* check if the creditcard is included */
                {
                    // The overview shows card numbers in spaced groups, so the number is formatted
                    // with creditCardAddSpaces before it is matched with an XPath contains() on
                    // span text.
                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Check ob in der Kontoübersicht die Kartennummer enthalten ist ...");
                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"checkSubAccountNr (formated): "+StringCharUtils.creditCardAddSpaces(unterkonto));

                    // For cards, the unterkonto value is the account key. The iban argument is not
                    // used to pick the account on this path.
                    accountnr = unterkonto; /* get creditcard-number */
                    // Only checks that such a span exists within ten seconds; the element is not
                    // used further. Both a timeout and a missing element end in the same user
                    // message.
                    wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//span[contains(.,'"+StringCharUtils.creditCardAddSpaces(unterkonto)+"')]"))); /* try to check which maybe is the corresponding creditcard-number in account-page. */
                } catch (final TimeoutException | NoSuchElementException e) {
                    isSelfException = true;
                    throw new Exception("Abbruch: Ihre angegebene Kartennummer ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
                }
            } else /* iban as account given */
            {
                try /* check if the IBAN is included */
                {
                    // Throwing here skips the catch below, which only handles Timeout and
                    // NoSuchElement exceptions. With the flag set, the outer catch passes this
                    // message to the caller unchanged.
                    if (StringCharUtils.isNullOrEmptyOrNothing(iban)) /* IBAN should not be empty */
                    {
                        isSelfException = true;
                        throw new Exception("Abbruch: IBAN nicht angegeben. Bitte eintragen");
                    }
                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Check ob in der Kontoübersicht die IBAN enthalten ist ...");
                    // Formats the compact IBAN into the grouped form shown on the overview page,
                    // so the later contains() match can succeed.
                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"checkAccountNr (formated): "+StringCharUtils.banknumAddSpacesLikeIBAN(iban));

                    // For accounts, the compact IBAN becomes the account key in the URL.
                    accountnr = iban; /* get IBAN */
                    // Checks that the overview lists the IBAN in its grouped form. If it is
                    // missing, the run stops before any navigation to the account page.
                    wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//span[contains(.,'"+StringCharUtils.banknumAddSpacesLikeIBAN(iban)+"')]"))); /* try to check which maybe is the corresponding IBAN in account-page. */
                } catch (final TimeoutException | NoSuchElementException e) {
                    isSelfException = true;
                    throw new Exception("Abbruch: Ihre angegebene IBAN ist in der Kontoübersicht nicht vorhanden oder unbekannte Zwischenseite. Bitte prüfen");
                }
            } /* check if the IBAN or creditcard is included in the maipage */

            // Reached on both paths once the account key has been found on the overview page.
            LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"OK - IBAN auf der Startseite vorhanden"); /* IBAN is in bank main page */

            // For cards, HAR capture is started before the account page is opened. The API call
            // that the page makes for its transactions therefore lands in the recording, and
            // newHar keeps traffic from the earlier pages out of it.
            if (isCreditcard) /* Only for creditcard-data */
            {
                /** Beginning Recording of response data */
                browserupProxy.enableHarCaptureTypes(CaptureType.getNonBinaryContentCaptureTypes()); /* response=true */
                // The HAR title carries the account key, which makes the recording recognisable in
                // the trace log.
                browserupProxy.newHar("response data of transactions for account "+accountnr);
            } /* Only for creditcard-data - beginning Recording of response data which we may need later*/

            /** The currentURL of seleniumWebDriver */
            currentURL = seleniumWebDriver.getCurrentUrl();
            // The base URL is taken again from the page that is now open, then extended with
            // "global-position/<accountnr>/" to address the account detail page.
            currentURLmain = currentURL.substring(0, currentURL.lastIndexOf("#/")+2);
            final String accountURL = currentURLmain+"global-position/"+accountnr+"/";

            /** At first we try to call the url-site by changeing the current URL */
            try
            {
                // Loading this page also fires the API request that the card path reads afterwards
                // from the HAR.
                seleniumWebDriver.get(accountURL);
                SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"accountPage: current webdriver hash: "+seleniumWebDriver.getWindowHandle().hashCode());
            } catch (final Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
            } /* try to fetch the link */

            // A snapshot of the HTML is taken right after loading, and the error check below
            // inspects that snapshot.
            final String pageResponse = seleniumWebDriver.getPageSource();

            /** Check if Page throw an error */
            try
            {
                // WebUtils.checkSeleniumResponseHasError throws when the page shows an error or
                // warning. Only its message is kept, so the caller sees the text of that check
                // without a stack trace.
                WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (final Exception error) {
                isSelfException = true;
                throw new Exception(error.getMessage());
            } /* Check result for errors */

            /** Sometimes we get a message, close it */
            SeleniumUtils.checkAndCloseInfoMessage(seleniumWebDriver, "[WebSync:Santander] ", "Santander Consumer Bank AG", "https://meine.santander.de/olb", "institutlogo-santanderconsumerbank.png", detectPath, messagePath, closePath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, externalLogger, externalProgressMonitor, externalDialogInterface);

            // Both values start as NaN. They are either set from the page or the method throws, so
            // NaN does not reach the result.
            double amount = Double.NaN;
            double availableAmount = Double.NaN;
            String amountText = "";
            String availableAmountText = null;
            try /* get ammount */
            {
                // The first element in document order whose class contains either of the two names
                // supplies the balance text.
                amountText = seleniumWebDriver.findElement(By.xpath("//div[contains(@class,'OverallSalda') or contains(@class,'amount')]")).getText();
                LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"amountText: "+amountText);

                // Double.parseDouble must accept the string returned by parseAndFormatAmount. Any
                // other form throws NumberFormatException, which is caught below and reported as a
                // failure to read the balance.
                amount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(amountText, externalLogger)); /* the clear value */
            } catch (final Exception error) {
                isSelfException = true;
                throw new Exception("Auslesen des 'aktuellen Kontosaldos' fehlgeschlagen: "+error.getMessage());
            }
            // The available amount is read in two ways. The first looks for a labelled paragraph
            // on the account page. If that paragraph is missing, it is computed from the overdraft
            // shown in the account details dialog.
            try /* get available ammount */
            {
                try
                {
                    // Takes the outerHTML of the paragraph that follows the label, not just its
                    // text, so the amount parser receives the markup as well.
                    availableAmountText = seleniumWebDriver.findElement(By.xpath("//p[contains(.,'Verfügbarer Betrag')]//following::p")).getAttribute("outerHTML");
                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"availableAmountText: "+availableAmountText);

                    availableAmount = Double.parseDouble(StringCharUtils.parseAndFormatAmount(availableAmountText, externalLogger)); /* the clear value */
                } catch (final NoSuchElementException noCredit) {
                    try {
                        // Opens the details dialog in which the overdraft line is shown.
                        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "kontoDetailsButton", "//button[contains(@class,'detailsButton')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                    } catch (final Exception error) {
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                    } /* Button click */
                    try
                    {
                        // The value sits in the span that follows the label span.
                        final String creditText = seleniumWebDriver.findElement(By.xpath("//span[contains(.,'Dispokredit')]//following-sibling::span")).getText();
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"creditText: "+creditText);

                        final double credit = Double.parseDouble(StringCharUtils.parseAndFormatAmount(creditText, externalLogger)); /* the clear value */
                        // The available amount is the overdraft added to the balance. For example,
                        // a balance of -200.0 with an overdraft of 1000.0 gives 800.0.
                        availableAmount = credit + amount;
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"availableAmount with credit: "+String.valueOf(availableAmount));
                    } catch (final NoSuchElementException noCreditdetails) {
                        // Without an overdraft line, the available amount equals the balance.
                        availableAmount = amount;
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"availableAmount is amount: "+String.valueOf(availableAmount));
                    } /* info of credit if not set to 0.00 on bank-details site */
                    try {
                        // The dialog is closed again before the page is used for the filter and
                        // export buttons.
                        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "closeKontoDetails", "//button[contains(@class,'btnClose')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                    } catch (final Exception error) {
                        isSelfException = true;
                        throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                    } /* Button click */
                }
            } catch (final Exception error) {
                // Every failure in the available-amount block is wrapped here, including the
                // WebDriver errors thrown inside it. The message gets this prefix and the stack
                // trace.
                isSelfException = true;
                throw new Exception("Auslesen des 'Verfügbarer Betrag' fehlgeschlagen: "+error.getMessage()+"; Stacktrace: "+ExceptionUtils.getStackTrace(error));
            }

            // Each source fills its own buffer. Cards use apiTransData and pdfsTransData, accounts
            // use csvTransData, and the buffers are joined into transactionsData after the PDF
            // phase.
            String transactionsData = "";
            String apiTransData = "";
            String csvTransData = "";
            String pdfsTransData = "";
            // Fixed nine-column layout shared by the API and PDF rows and matched by the CSV
            // export. Later, column 0 is the booking date, 1 the value date, 2 the amount, 3 the
            // balance, 4 the purpose, 5 to 7 the foreign amount, currency and rate, and 8 the
            // transaction-type hint.
            final String transDataHeader = "Buchungsdatum;Wertstellung;Betrag(EUR);Saldo(EUR);Verwendungszweck;Fremdbetrag;Fremdwährung;Wechselkurs;Umsatzart\n";

            // Starts at the end of the range and is moved to each API transaction's date in turn.
            // The PDF phase skips bills dated after it, because those transactions are expected in
            // the API data.
            String lastTransDateString = dateNowSimple;

            // Incremented for rows built from the API response and from PDF bills. The CSV path
            // leaves it unchanged. The value is printed in the statement header.
            int transCount = 0;

            // For cards, the pending transactions come from the JSON response of the API request
            // captured earlier.
            if (isCreditcard) /* Only for creditcard-data the latest transactions come from the api-response */
            {
                String apiResponseData = "";
                // A response is taken as the transactions call when its URL contains both of these
                // substrings.
                final String wantedDomain = "api.santander.de";
                final String wantedURLsection = "transactions";

                /** At first we search in the log */
                final LogEntries logs = seleniumWebDriver.manage().logs().get("performance");
                int status = -1;

                final int spacesToIndentEachLevel = 8;
                LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"List of wanted entries from the api:");
                for (final LogEntry entry : logs)
                {
                    try
                    {
                        // Each message has the form {"message": {"method": ..., "params": ...}}.
                        // Only Network.responseReceived events have the response object read
                        // below.
                        final JSONObject json = new JSONObject(entry.getMessage());
                        final JSONObject message = json.getJSONObject("message");
                        final String method = message.getString("method");
                        if (null != method && "Network.responseReceived".equals(method))
                        {
                            final JSONObject params = message.getJSONObject("params");
                            final JSONObject response = params.getJSONObject("response");
                            final JSONObject headers = response.getJSONObject("headers");
                            String allowMethod; /* allowed method if http-OPTIONS */
                            // When the Access-Control-Allow-Methods header is missing, a
                            // placeholder value is used, so the equals("GET") test below fails.
                            // Only a header value of exactly "GET" qualifies; "GET, OPTIONS" does
                            // not.
                            try /* works only with http-OPTIONS, the Access-Control-Allow header is sometimes missing */
                            {
                                allowMethod = headers.getString("Access-Control-Allow-Methods");
                            }
                            catch (final Exception notFound)
                            {
                                allowMethod = "MashupDummy";
                            }
                            final String messageUrl = response.getString("url");
                            if (messageUrl.contains(wantedDomain) && messageUrl.contains(wantedURLsection) && allowMethod.equals("GET"))
                            {
                                status = response.getInt("status");
                                // Pretty-prints the response metadata with an indentation of 8
                                // spaces per level.
                                LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"returned response headers for "+messageUrl+" (status-code: "+status+"):\n"+response.toString(spacesToIndentEachLevel));
                            }
                        } /* log the responses which possibly may include the api-response data */
                    } catch (final JSONException e) {
                        // A malformed or unexpected log entry is logged and skipped, and the loop
                        // continues with the next entry.
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Auslesen des JSON-Objekts fehlgeschlagen!"+ExceptionUtils.getStackTrace(e));
                    }
                }

                // The HAR covers the traffic since newHar was called before the account page was
                // opened.
                final Har har = browserupProxy.getHar(); /* track the response */
                LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"HAR-Response Object: "+har);

                try
                {
                    final HarLog log = har.getLog(); /* the har log */
                    final List<HarEntry> entries = log.getEntries();
                    final List<HarPage> pages = log.getPages();
                    // Page titles are only written to the trace log.
                    for (final HarPage page : pages)
                    {
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+page.getTitle());
                    }
                    for (final HarEntry entry : entries)
                    {
                        // Entries are matched on request URL and method GET. If several entries
                        // match, each overwrites apiResponseData, so the last one in HAR order is
                        // used.
                        final String entryUrl = entry.getRequest().getUrl();
                        final int entryStatus = entry.getResponse().getStatus();
                        /* find for our URL if responded and get data */
                        if (entryUrl.contains(wantedDomain) && entryUrl.contains(wantedURLsection) && String.valueOf(entry.getRequest().getMethod()).equals("GET"))
                        {
                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"    response url: "+entryUrl);
                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"    response status: "+entryStatus);
                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"    response content data (unformated): "+entry.getResponse().getContent().getText());
                            // shrinkString is applied to the response body before logging and JSON
                            // parsing.
                            apiResponseData = StringCharUtils.shrinkString(entry.getResponse().getContent().getText()); /* shrink the string for log and later json */
                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"apiResponseData: "+apiResponseData);

                            // The body is stored before the status is checked, so an error
                            // response is included in the exception message.
                            if (entryStatus != 200) /* only Code 200 is okay */
                            {
                                isSelfException = true;
                                throw new Exception("API-Response der Transaktionen fehlerhaft mit Status-Code: "+entryStatus+"; Bitte versuchen Sie es später nochmals; Error-Response: "+apiResponseData);
                            } /* all else then code 200 is an error! */
                        }
                    }
                } catch (final Exception harerror) {
                    // The status-code exception was flagged before it was thrown, so its message
                    // is passed on as is. Other failures, such as a missing log or response
                    // content, are reported with the HAR prefix and the stack trace.
                    if (isSelfException) {
                        throw new Exception(harerror.getMessage());
                    } else {
                        isSelfException = true;
                        throw new Exception("Auslesen des 'HAR-Objekts' fehlgeschlagen: "+ExceptionUtils.getStackTrace(harerror));
                    }
                } /* try get the returned data from the har (check the status-code is okay) */
                // Stops recording. It is only reached when reading the HAR succeeded.
                browserupProxy.endHar(); /* end recording of response data */

                // When no matching entry was found, no API rows are produced and no note is added;
                // apiTransData later holds only the header.
                if (!StringCharUtils.isNullOrEmptyOrNothing(apiResponseData))
                {
                    // Expects the structure {"transactions": {"pending": [...]}}. Only the pending
                    // array is read, and a missing key throws JSONException, which is reported
                    // with its stack trace.
                    final JSONObject jsonResponseObject = new JSONObject(apiResponseData); /* get the json-object from the string data */
                    final JSONObject jsonObject = jsonResponseObject.getJSONObject("transactions"); /* get the main json-object */
                    final JSONArray jsonTransArray = jsonObject.getJSONArray("pending"); /* the array of transactions */
                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"jsonResponse enhält '"+jsonTransArray.length()+"' Transaktionen");

                    if (jsonTransArray.length() == 0)
                    {
                        // The note becomes a line without semicolons. The row filter later skips
                        // it because it does not start with a date.
                        apiTransData += "\nIm Abrufzeitraum sind keine Transaktionen vorhanden";
                    }

                    for(int dataround = 0; dataround < jsonTransArray.length(); dataround++)
                    {
                        // An empty or short transactionDate makes substring throw. The value must
                        // start with yyyy-MM-dd.
                        final String transactionRawDate = jsonTransArray.getJSONObject(dataround).optString("transactionDate");
                        // Reorders the ISO parts into dd.MM.yyyy: characters 8 and 9 become the
                        // day, 5 and 6 the month, and 0 to 3 the year.
                        final String transactionDate = transactionRawDate.substring(8,10)+"."+transactionRawDate.substring(5,7)+"."+transactionRawDate.substring(0,4);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionRawDate (JSON): " +transactionRawDate+ " : transactionDate: " +transactionDate);

                        String euroAmount = "";

                        String foreignCurrencyName = "";
                        String foreignAmount = "";
                        String foreignExchange = "";

                        boolean isAuslandsumsatz = false;

                        // The amount string is copied as given. Its sign is later detected only by
                        // a contained "-".
                        euroAmount = jsonTransArray.getJSONObject(dataround).getJSONObject("transactionAmount").optString("amount");
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"amount (JSON): " +euroAmount);
                        // Every element must have an originalAmount object; getJSONObject throws
                        // when it is missing. A currency other than "EUR" marks the row as foreign
                        // and fills columns 5 to 7.
                        if( !jsonTransArray.getJSONObject(dataround).getJSONObject("originalAmount").optString("currency").equals("EUR"))
                        {
                            foreignCurrencyName = jsonTransArray.getJSONObject(dataround).getJSONObject("originalAmount").optString("currency");
                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"foreignCurrencyName (JSON): " +foreignCurrencyName);

                            foreignAmount = jsonTransArray.getJSONObject(dataround).getJSONObject("originalAmount").optString("amount");
                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"foreignAmount (JSON): " +foreignAmount);

                            foreignExchange = jsonTransArray.getJSONObject(dataround).optString("exchangeRate");
                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"foreignExchange (JSON): " +foreignExchange);

                            isAuslandsumsatz = true;
                        } /* this is a foreign transaction */

                        // The purpose is built from the acceptor name, then a space and the
                        // location when these are non-empty.
                        String transPurpCollection = ""; /* build the Verwendungszweck */
                        try
                        {
                            // Semicolons become commas and double quotes are removed. A ";" in the
                            // text would otherwise split the row into extra columns when the
                            // semicolon matrix is built.
                            final String cardAcceptorId = StringCharUtils.shrinkString(jsonTransArray.getJSONObject(dataround).optString("cardAcceptorId").replace(";",",").replace("\"","")); /* The name */
                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"cardAcceptorId (JSON): "+cardAcceptorId);
                            if(!StringCharUtils.isNullOrEmpty(cardAcceptorId))
                            {
                                transPurpCollection += cardAcceptorId;
                            }

                        } catch (final NoSuchElementException e) {
                            ; /* ignore */
                        }
                        try
                        {
                            // Handled in the same way as the acceptor name, so that the location
                            // cannot shift columns either.
                            final String cardAcceptorLocation = StringCharUtils.shrinkString(jsonTransArray.getJSONObject(dataround).optString("cardAcceptorLocation").replace(";",",").replace("\"","")); /* The ort */
                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"cardAcceptorLocation (JSON): "+cardAcceptorLocation);
                            if(!StringCharUtils.isNullOrEmpty(cardAcceptorLocation))
                            {
                                transPurpCollection +=" "+cardAcceptorLocation; /* The ort */
                            }
                        }
                        catch (final NoSuchElementException e)
                        {
                            ;
                        }

                        // The details text is cleaned the same way. It is used as the purpose only
                        // in the cases below.
                        final String transactionDetails = StringCharUtils.shrinkString(jsonTransArray.getJSONObject(dataround).optString("transactionDetails").replace(";",",").replace("\"","")); /* also the Verwendungszweck */
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDetails (JSON): "+transactionDetails);
                        // A positive amount with no acceptor data and the details "Zahlung" is
                        // labelled as a payment by direct debit. A details text of "Ihr
                        // Tankrabatt" replaces any acceptor text.
                        if (!euroAmount.contains("-") && StringCharUtils.isNullOrEmptyOrNothing(transPurpCollection) && transactionDetails.equals("Zahlung")) /* + ammount */
                        {
                            transPurpCollection = "Zahlung Lastschrift";
                        } else if (transactionDetails.equals("Ihr Tankrabatt"))
                        {
                            transPurpCollection = "Ihr Tankrabatt";
                        } /* we have to adjust Gutschrift text */
                        // When the purpose is still empty, the raw details text is used.
                        if (StringCharUtils.isNullOrEmpty(transPurpCollection)) /* it is totally empty */
                        {
                            transPurpCollection = transactionDetails;
                        }

                        // The card number of the transaction is only logged.
                        final String cardNumber = jsonTransArray.getJSONObject(dataround).optString("pan"); /* cardnumber */
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"cardNumber alias pan (JSON): "+cardNumber);

                        String umsatzartText = null;
                        // Foreign currency takes precedence over the sign. A negative foreign
                        // purchase is therefore still labelled as a foreign-currency purchase.
                        if (isAuslandsumsatz)
                        {
                            umsatzartText = "Kauf Fremdwährung"; /* just a hint */
                        } else if (euroAmount.contains("-")) /* Minus-Betrag */
                        {
                            umsatzartText = "Kauf EURO"; /* just a hint */
                        } else /* Plus-Betrag */
                        {
                            umsatzartText = "Gutschrift/Einzahlung/Zahlung Lastschrift"; /* just a hint */
                        } /* Info! : this are hints, because we dont know if it is Gutschrift or Einzahlung or Zahlung Lastschrift!!! */

                        // Booking and value date are both the transaction date, and the balance
                        // column stays empty. Foreign fields are empty strings for euro rows, so
                        // every row keeps nine columns.
                        apiTransData += transactionDate+";"+transactionDate+";"+euroAmount+";;"+transPurpCollection+";"+foreignAmount+";"+foreignCurrencyName+";"+foreignExchange+";"+umsatzartText+"\n";
                        // After the loop this holds the date of the last array element.
                        lastTransDateString = transactionDate;
                        transCount++;
                    }

                    // HTML entities in the API text are decoded before the header is prepended at
                    // the end.
                    apiTransData = StringCharUtils.unescapeHtml4(apiTransData); /* security replacement like &quot; with ", ...*/
                } /* API-Response available - JSON Object created */
            } /* latest transactions of a creditcard via api json-response */
            else /* Account */
            {
                // When the page shows a reset button for an active filter, it is clicked so that
                // only the date range set below applies. Both a missing button and a failed click
                // are ignored.
                try /* Maybe the user had set a filter ... but we dont want to use it */
                {
                    final String resetFilterLinkPath = "//button[contains(.,'Filter zurücksetzen')]";
                    // findElement throws when there is no reset button, and the surrounding catch
                    // turns that into the no-filter case.
                    seleniumWebDriver.findElement(By.xpath(resetFilterLinkPath)); /* finder error if we have no filter! */
                    try
                    {
                        SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterButton", resetFilterLinkPath, WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                    } /* Click to reset */
                    catch (final Exception error)
                    {
                        ; /* ignore */
                    } /* Button click */
                } catch (final Exception noFilterSet) {
                    ;
                } /* Filter reset if set */

                /** Download */
                try
                {
                    // Opens the filter panel that holds the date inputs and the submit button.
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "filterButton", "//button[contains(@class,'filterBtn')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                } catch (final Exception error) {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                } /* Button click */

                /* Now we enter the Abrufzeitraum*/
                final String startDateInputPath = "//input[@name='start_date']";
                final String endDateInputPath = "//input[@name='end_date']";

                // Waits up to ten seconds for the start input; the end input is expected on the
                // same panel.
                wait10.until(ExpectedConditions.presenceOfElementLocated(By.xpath(startDateInputPath)));
                final WebElement fromDateField = seleniumWebDriver.findElement(By.xpath(startDateInputPath));
                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"fromDateField: " +fromDateField);

                final WebElement toDateField = seleniumWebDriver.findElement(By.xpath(endDateInputPath));
                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"toDateField: " +toDateField);

                try /* Get and set the date fields */
                {
                    /** Write date FromDate */
                    new Actions(seleniumWebDriver).click(fromDateField).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).perform();

                    fromDateField.sendKeys(fromDateSimple);
                    /* trigger the onchange event by the enter key */
                    fromDateField.sendKeys(Keys.ENTER);
                    // Lets page scripts process the change before the second field is edited.
                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

                    /** Write date ToDate */
                    new Actions(seleniumWebDriver).click(toDateField).sendKeys(Keys.CLEAR).sendKeys(Keys.END).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).sendKeys(Keys.BACK_SPACE).perform();
                    toDateField.sendKeys(toDateSimple);
                    /* trigger the onchange event by the enter key */
                    toDateField.sendKeys(Keys.ENTER);
                    // Waits again so the end date is applied before submitting.
                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                } catch(final Exception error) {
                    isSelfException = true;
                    // A failure while typing either date is reported with its stack trace.
                    throw new Exception("Fehler beim setzen der Abrufzeitraum-Werte oder des Anfordern-Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: "+ExceptionUtils.getStackTrace(error));
                } /* Exception while set the Abrufzeitraum dates */

                try
                {
                    // Submits the date range. The page then shows either the transactions with an
                    // export link or a note that there is no data.
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "submitButton", "//button[contains(@class,'containedPrimary')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                } /* Button click */
                catch (final Exception error)
                {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                }

                boolean hasCSVdata; /* has Export-Button ... and so have CSV-Download */
                // Snapshot of the result page, checked for error or warning messages first.
                final String pageAfterSearchResponse = seleniumWebDriver.getPageSource();
                try
                {
                    WebUtils.checkSeleniumResponseHasError(pageAfterSearchResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface); /* Check for errors */

                    hasCSVdata = false;
                } catch (final Exception error) {
                    isSelfException = true;
                    throw new Exception(error.getMessage());
                } /* Check for errors - Warning or Error maessage */
                try
                {
                    // The "no data" paragraph means no export is offered. The CSV buffer then
                    // holds the header and a note, and no download happens.
                    seleniumWebDriver.findElement(By.xpath("//p[contains(.,'Auswahl keine Daten')]"));
                    csvTransData = transDataHeader+"\nIm Abrufzeitraum sind keine Transaktionen vorhanden";
                } catch (final NoSuchElementException finderror) {
                    LogDebug.invoke(LogDebug, "[WebSync:Santander] xpath //p[contains(.,'Auswahl keine Daten')] NICHT gefunden; Es sollte ein CSV-Download möglich sein ...");
                    // A missing note is taken to mean that a CSV export link exists.
                    hasCSVdata = true;
                } /* Warning Message text exists? */

                if (hasCSVdata) /* we have to read out the generated csv-file */
                {
                    File downloadedFile = null;

                    String doctext = null;

                    String fileType = "";
                    final boolean localTest = false;
                    if (localTest)
                    {
                        final String docFixTempFilePath = "/Users/developer/Desktop/Kontoauszug.csv";
                        downloadedFile = new File(docFixTempFilePath);
                    } /* this is only for developing */

                    boolean downloadedFileIsFalse = false;
                    int downloadCount = 1;
                    // Download loop. A file with a web-page extension is deleted and the download
                    // is repeated. downloadCount starts at 1 and grows with each bad file, so the
                    // third bad file raises it to 4 and ends the run with an error.
                    do  /* Loop for bad download with try download again*/
                    {
                        if (!localTest)
                        {
                            try
                            {
                                // Clicks the export link whose download attribute names the CSV
                                // file.
                                SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "csvExport", "//a[@download='transactions.csv']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                            } catch (final Exception error) {
                                isSelfException = true;
                                throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                            }
                            LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Warte auf die Fertigstellung des Downloads des Kontoauszugs ...");
                            int downloadRounds = 0;
                            // Outer wait: up to 60 rounds of 500 ms. A name ending in
                            // ".crdownload" is the in-progress file of Chromium-based browsers,
                            // which is renamed when the download completes.
                            do
                            {
                                Thread.sleep(500);
                                int waiter = 0;
                                // Inner wait: polls the downloads folder once per second, up to 30
                                // times, until lastFileModified returns a file.
                                do /* waiting for downloaded file */
                                {
                                    downloadedFile = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
                                    if (downloadedFile == null)
                                    {
                                        Thread.sleep(1000); /* 1 second */
                                        waiter++;
                                    }
                                } while((downloadedFile == null) && (waiter < 30)); /* max 30 sec */

                                // Still no file after the waits: the message names the browser and
                                // download paths from the system properties.
                                if((downloadedFile == null) || !downloadedFile.exists())
                                {
                                    isSelfException = true;
                                    throw new Exception("Download eines Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '"+System.getProperty("chromium.root.path")+"' und '"+System.getProperty("selenium.downloads.path")+"' eintragen");
                                }
                            } while(downloadedFile.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60); /* wait till the incomplete file will be renamed */
                            // A file that is still unfinished after 60 rounds stops the run.
                            if (downloadedFile.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
                        } /* no download from selenium when single-file test */

                        LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"downloaded file: "+downloadedFile.getAbsolutePath());

                        // Extract the file extension to detect a wrong download (like a html page)
                        fileType = FilenameUtils.getExtension(downloadedFile.getAbsolutePath()).toUpperCase();
                        // The extension check is case-insensitive. txt, htm, html, asp and js are
                        // treated as a page delivered instead of the export.
                        if(fileType.toLowerCase().equals("txt") || fileType.toLowerCase().equals("htm") || fileType.toLowerCase().equals("html") || fileType.toLowerCase().equals("asp") || fileType.toLowerCase().equals("js"))
                        {
                            LogWarn.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"wrong downloaded file: "+downloadedFile.getAbsolutePath()+" / falscher Dateityp, versuche es nochmals ...");
                            if (!localTest) { FileSysUtils.forceDeleteTarget(downloadedFile); }
                            downloadCount++;
                            downloadedFileIsFalse = true;
                        } else
                        {
                            downloadedFileIsFalse = false;
                        }
                        // Compared after the increment, so a fourth attempt is not made after the
                        // third bad file.
                        if (downloadCount >= 4) /* check if we have done many tries ... */
                        {
                            isSelfException = true;
                            throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert");
                        }
                    } while(downloadedFileIsFalse);

                    String fileResponse = "";
                    String fileencoding = "UTF-8"; /* file-encoding is UTF-8 (set static for this bank) */

                    /* Read the file and convert the response data to a single string */
                    fileResponse = new String(FileUtils.readFileToString(downloadedFile, Charset.forName(fileencoding)));
                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"raw-fileResponse witout file-encoding convert:\n\n====================== BEGIN DATA ======================\n"+fileResponse+"\n======================= END DATA =======================\n");

                    if(!fileencoding.equals("UTF-8"))
                    {
                        LogInfo.invoke(LogInfo, "[WebSync:Santander] "+getLogMethod+"CSV-Datei mit Zeichen-Codierung '"+fileencoding+"' auslesen und zu System-Codierung '"+System.getProperty("file.encoding")+"' konvertieren...");

                        final byte[] filebytes = fileResponse.getBytes(Charset.forName(fileencoding));
                        // decode with system-encoding
                        doctext = new String(filebytes,System.getProperty("file.encoding"));
                    } else
                    {
                        doctext = fileResponse;
                    }
                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"getDataExport: soeben abgeholte und ausgelesene "+fileType+"-Rechnung (text):\n\n====================== BEGIN DATA ======================\n"+doctext+"\n======================= END DATA =======================\n");

                    if (!localTest)
                    {
                        LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"deleting downloaded transactions-file ...");
                        // The export is deleted once its text has been read, so the downloads
                        // folder does not keep it.
                        FileSysUtils.forceDeleteTarget(downloadedFile); /* Delete downloaded file */
                    } /* not on developer-test */

                    // Holds the raw export including any preamble. It is cut back to the header
                    // line when the statement text is assembled.
                    csvTransData = doctext;
                } /* we have csv-download available */
            } /* csv download fetching for an account */

            // The progress monitor reports 25 percent once the API or CSV data is in hand.
            MonitorSetPercent.invoke(MonitorSetPercent, 25);

            final boolean localPDFTest = false;
            /* --------------------------- CREDITCARDS CURRENTLY AVAILABLE PDF --------------- */
            if (isCreditcard) /* get bills of the credit cards by PDFs */
            {
                // open the postbox to get the list of creditcard bills
                /** The currentURL of seleniumWebDriver */
                currentURL = seleniumWebDriver.getCurrentUrl();
                // The base URL is taken from the account page and extended with the postbox route.
                currentURLmain = currentURL.substring(0, currentURL.lastIndexOf("#/")+2);
                final String postboxURL = currentURLmain+"postbox";
                try
                {
                    seleniumWebDriver.get(postboxURL);
                    SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"postboxPage: current webdriver hash: "+seleniumWebDriver.getWindowHandle().hashCode());
                } catch (final Exception error) {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                } /* try to fetch the postbox page */

                try
                {
                    // Switches the postbox to the card documents, where the bill links are listed.
                    SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "postboxButton", "//button[contains(.,'Kreditkartendokumente')]", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                } /* Button click */
                catch (final Exception error)
                {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                }

                /* Header of the data collected from the PDF bills */
                pdfsTransData = "Gesammelte Transaktionen von Rechnung(en) für eine Karte der Santander Consumer Bank AG\n\n\n"+
                                "Kartennummer:;"+unterkonto+"\n"+
                                "Datum des Auszugs:;"+new Date()+"\n"+
                                "Kontostand:;"+amount+"\n"+
                                "Verfügbarer Betrag:;"+availableAmount+"\n\n"+
                                transDataHeader;

                // Remembers the text of the link currently being handled, so the IOException
                // warning at the end can name the bill.
                String nextBillToReadAsText = "";
                // The list shows bill dates only as month abbreviation and day. billYear starts at
                // the current year and is decremented at December bills, and billDateCount tells
                // whether a bill is the first one handled. Both carry over across pages.
                int billDateCount = 0;
                LocalDateTime dateNow = LocalDateTime.now();
                int billYear = dateNow.getYear();
                int currentMonth = dateNow.getMonthValue();
                try /* get the PDFs per credit card */
                {
                    // Outer loop over pages of the postbox list. It repeats only after the
                    // next-page button has been clicked.
                    boolean haveNextSite = false;
                    do /* Loop for PDF-Rechnungen */
                    {
                        boolean haveNextPDFs = false;
                        String billLinksPath;
                        List<WebElement> billLinks;
                        String billDatesPath;
                        List<WebElement> billDates;
                        int billRound;
                        try
                        {
                            // The list masks card numbers down to the last six digits in two
                            // groups. For "1234567890123456", characters 10 and 11 give "12" and
                            // characters 12 to 15 give "3456", which yields "xxxx xxxx xx12 3456".
                            billLinksPath = "//span[contains(.,'xxxx xxxx xx"+unterkonto.substring(10,12)+" "+unterkonto.substring(12,16)+"')]";
                            billLinks = null;
                            billDates = null;
                            billRound = 0;
                        } catch (final Exception error) {
                            throw new Exception("Kreditkartennummer konnte nicht gelesen werden. Falsche Länge. Präfen Sie die Einstellungen");
                        }
                        try
                        {
                            /** Possible that we have no bills - catch this case */
                            if(seleniumWebDriver.findElement(By.xpath("//p[contains(.,'Es sind keine ')]")) != null)
                            {
                                // Without bills, haveNextPDFs stays false and the loop over this
                                // page is skipped.
                                pdfsTransData += "\nIm Abrufzeitraum sind keine PDF-Abrechnungen vorhanden";
                            } /* if we have no PDF bills the site should show a note: 'Es sind keine ...' */
                        } catch (final Exception waiterror) /* we have pdfs for this set */
                        {
                            haveNextPDFs = true;

                            LogDebug.invoke(LogDebug, "[WebSync:Santander] xpath //p[contains(.,'Es sind keine ')] NICHT gefunden; Es sollten PDF-Abrechnungen vorhanden sein ...");

                            /** Read all links (the bills are identified by their position in the list, not via an ID, so we have to use a loop) */
                            LogDebug.invoke(LogDebug, "[WebSync:Santander] Lese alle Rechnungs-Links um Anzahl zu erhalten ...");
                            // Bills are addressed by their position in this list, so billRound is
                            // used as the index into both billLinks and billDates.
                            billLinks = seleniumWebDriver.findElements(By.xpath(billLinksPath));
                            SeleniumUtils.showFormatedListOfAllWebElementsInLog(seleniumWebDriver, billLinksPath, externalLogger);

                            MonitorLog.invoke(MonitorLog, "Es werden alle notwendigen PDF-Abrechnungen abgerufen ... bitte warten ...");

                            // An empty link list ends the whole PDF phase; the break leaves the
                            // page loop.
                            if (billLinks.size() == 0)
                            {
                                haveNextPDFs = false;
                                LogWarn.invoke(LogWarn, "[WebSync:Santander] Die Liste der Links zu den Abrechnungen hat aber keine Einträge, daher kein weiterer Abruf (eventuell Linkaufbau neu?) ...");
                                break;
                            } /* empty list to process */

                            // Dates are read from a separate list of date paragraphs in wrappers
                            // that contain the same masked number. Its entries must line up
                            // one-to-one with billLinks.
                            billDatesPath = "//div[contains(@class,'DateWrapper__wrapper') and contains(.,'xxxx xxxx xx"+unterkonto.substring(10,12)+" "+unterkonto.substring(12,16)+"')]//p[contains(@class,'DateWrapper__')]";
                            LogDebug.invoke(LogDebug, "[WebSync:Santander] Lese alle Datumsangaben der Rechnungen gesondert, da diese nicht im Rechnungsnamen angegeben sind; Anzahl muss gleich sein ...");
                            billDates = seleniumWebDriver.findElements(By.xpath(billDatesPath));
                            SeleniumUtils.showFormatedListOfAllWebElementsInLog(seleniumWebDriver, billDatesPath, externalLogger);
                        }

                        // Loop over the bills of the current page, advancing billRound.
                        while(haveNextPDFs)
                        {
                            // Spreads progress over 30 to 64 percent in proportion to the bills on
                            // this page. With 4 links, round 0 gives 38.5, reported as 38, and
                            // round 3 gives 64.
                            final double MonitorPercent = 30+(34.0/billLinks.size()*(billRound+1));
                            MonitorSetPercent.invoke(MonitorSetPercent, (int)MonitorPercent);

                            File downloadedBill = null;

                            String fileType = "";
                            if (localPDFTest)
                            {
                                haveNextPDFs = true; /* developer testing */

                                final String docFixTempFilePath = "/Users/developer/Desktop/Kontoauszug.pdf";
                                downloadedBill = new File(docFixTempFilePath);
                            } /* this is only for developing */
                            else
                            {
                                // Whitespace is removed, so an entry such as "Jan 15" becomes
                                // "Jan15". The first three characters select the month and the
                                // rest is the day.
                                final String billDateText = billDates.get(billRound).getText().replaceAll("\\s+","").trim();

                                /** Date of bill */
                                nextBillToReadAsText = billLinks.get(billRound).getText();
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Datum der letzten aktuellen Transaktion: "+lastTransDateString);
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Datum der Rechnung (Kreditkartenabrechnung) aus Listeneintrag die nun verarbeitet wird: "+billDateText+" ["+nextBillToReadAsText+"]"); /* the list shows only the abbreviated month and the day, so we have to attach the year */
                                int billMonth = 999;
                                // The literals 01 to 07 are octal in Java but equal their decimal
                                // values; 08 and 09 would not compile, so 8 and 9 are written
                                // plainly. An unknown prefix leaves billMonth at 999.
                                if(billDateText.startsWith("Jan")) { billMonth = 01; } else
                                if(billDateText.startsWith("Feb")) { billMonth = 02; } else
                                if(billDateText.startsWith("Mar")) { billMonth = 03; } else
                                if(billDateText.startsWith("Apr")) { billMonth = 04; } else
                                if(billDateText.startsWith("Mai")) { billMonth = 05; } else
                                if(billDateText.startsWith("Jun")) { billMonth = 06; } else
                                if(billDateText.startsWith("Jul")) { billMonth = 07; } else
                                if(billDateText.startsWith("Aug")) { billMonth = 8; } else
                                if(billDateText.startsWith("Sep")) { billMonth = 9; } else
                                if(billDateText.startsWith("Okt")) { billMonth = 10; } else
                                if(billDateText.startsWith("Nov")) { billMonth = 11; } else
                                if(billDateText.startsWith("Dez")) { billMonth = 12; }
                                /* to get the right year we have to check if we are in a continues year count of bills where we put the year to the date */
                                if (billDateCount > 0 && billMonth == 12 || billDateCount == 0 && billMonth == 12 && currentMonth == 1)
                                {
                                    billYear--; /* December = always bevore */
                                } /* all others = actual year */
                                // The day is everything after the three-letter month. A
                                // non-numeric remainder throws NumberFormatException, which is not
                                // an IOException and therefore ends the whole run.
                                final int billDay = Integer.valueOf(billDateText.substring(3));
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Datum der Rechnung (Kreditkartenabrechnung) laut dem soeben manuell hinzugefügtem Jahr: "+billDay+"."+billMonth+"."+billYear);
                                // The month is passed zero-based, as with the last-transaction
                                // date below.
                                final Date billDate = SysUtils.getDate(billYear, billMonth-1, billDay); /* create date from string */
                                billDateCount++;

                                /** Date of latest transaction */
                                final String[] lastTransDateStringArray = lastTransDateString.split("\\.");
                                final Date lastTransDate = SysUtils.getDate(Integer.parseInt(lastTransDateStringArray[2],10), Integer.parseInt(lastTransDateStringArray[1],10)-1, Integer.parseInt(lastTransDateStringArray[0],10)); /* month is zero based */

                                /** Date covered the wanted time range */
                                final Date fromDate = new SimpleDateFormat("dd.MM.yyyy").parse(fromDateSimple);

                                /** Check date of bill is not older then the date where we wan to start */
                                if (billDate.getTime() < fromDate.getTime() && !localPDFTest)
                                {
                                    LogDebug.invoke(LogDebug, "billDateText="+billDay+"."+billMonth+"."+billYear+"("+billDateText+");fromDateSimple="+fromDateSimple+" --- billdate '"+String.valueOf(billDate.getTime())+"' soll nun kleiner sein als fromDate: '"+String.valueOf(fromDate.getTime()));
                                    LogInfo.invoke(LogInfo, "[WebSync:Santander] Rechnung ("+billLinks.get(billRound).getText()+" vom billDateText="+billDay+"."+billMonth+"."+billYear+"("+billDateText+")) liegt außerhalb des Abrufdatum ... daher kein weiterer Abruf mehr"); /* log information about the bill */
                                    haveNextPDFs = false;
                                    haveNextSite = false;
                                    break;
                                } /* PDF found outside lookup timerange */

                                /** Check date of bill is newer than the last transaction in the api-data of this creditcard */
                                if (billDate.getTime() > lastTransDate.getTime())
                                {
                                    LogDebug.invoke(LogDebug, "billDateText=billDateText="+billDay+"."+billMonth+"."+billYear+"("+billDateText+"); lastTransDateString="+lastTransDateString+" --- billdate '"+String.valueOf(billDate.getTime())+"' soll nun größer sein als lastTransDate: '"+String.valueOf(lastTransDate.getTime()));
                                    LogInfo.invoke(LogInfo, "[WebSync:Santander] Rechnung ("+billLinks.get(billRound).getText()+"vom billDateText="+billDay+"."+billMonth+"."+billYear+"("+billDateText+")) liegt innerhalb des Abrufbereich der neuesten Transaktionen... daher wird diese ausgelassen"); /* log information about the bill */

                                    // If the skipped bill was the last link on this page, the page
                                    // loop ends here; otherwise the index advances to the next
                                    // link.
                                    if (billRound >= billLinks.size()-1 && !localPDFTest) /* last bill of this site */
                                    {
                                        haveNextPDFs = false;
                                        break;
                                    }

                                    billRound++;
                                    continue;
                                } /* PDF is already covered by the received api-data */
                            } /* skip the download parts for developer-testing a local file */

                            boolean downloadedFileIsFalse = false;
                            int downloadCount = 1;
                            // Same retry rules as the CSV download: a web-page extension deletes
                            // the file and retries, and the fourth count ends the run.
                            do /* Loop for bad download with try download again*/
                            {
                                /** Download the next PDF per iteration */
                                if(!localPDFTest)
                                {
                                    try
                                    {
                                        // Waits for scripts and the loading overlay on both sides
                                        // of the click so that the download starts from a settled
                                        // page.
                                        SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                                        SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                                        billLinks.get(billRound).click();
                                        SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                                        SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                                    } catch (final Exception error) {
                                        isSelfException = true;
                                        throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                                    }
                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Warte auf die Fertigstellung des Downloads einer Abrechnung ...");
                                    int downloadRounds = 0;
                                    // Waits up to 60 rounds of 500 ms for an in-progress
                                    // ".crdownload" file to be renamed, polling up to 30 seconds
                                    // each round for a file to appear.
                                    do
                                    {
                                        Thread.sleep(500);
                                        int waiter = 0;
                                        do /* waiting for downloaded file */
                                        {
                                            downloadedBill = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
                                            if(downloadedBill == null)
                                            {
                                                Thread.sleep(1000); // 1 second wait
                                                waiter++;
                                            }
                                        } while((downloadedBill == null) && (waiter < 30));

                                        // If no file appeared, the link is clicked again.
                                        // downloadCount then grows, and once it is at least 4 the
                                        // next failed check ends the run.
                                        if((downloadedBill == null) || !downloadedBill.exists())
                                        {
                                            if (downloadCount >= 4) /* give up after several attempts */
                                            {
                                                isSelfException = true;
                                                throw new Exception("Download des Kontoauszuges nicht erfolgreich! (=NULL); Blockiert ein Sicherheitsprogramm? Außnahmen für die Pfade: '"+System.getProperty("chromium.root.path")+"' und '"+System.getProperty("selenium.downloads.path")+"' eintragen");
                                            }
                                            try
                                            {
                                                /** second try */
                                                billLinks.get(billRound).click();
                                                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                                                SeleniumUtils.waitForPageLoading(seleniumWebDriver, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                                            } catch (final Exception error) {
                                                isSelfException = true;
                                                throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                                            }
                                            downloadCount++;
                                            Thread.sleep(500);
                                            waiter = 0;
                                            downloadedBill = FileSysUtils.lastFileModified(System.getProperty("selenium.downloads.path"));
                                        } /* if null - for some reason the download is empty */
                                    } while(downloadedBill.getAbsolutePath().endsWith(".crdownload") && ++downloadRounds < 60); /* wait till the incomplete file will be renamed */
                                    // A file that is still unfinished after the waiting rounds
                                    // stops the run.
                                    if (downloadedBill.getAbsolutePath().endsWith(".crdownload")) { isSelfException = true; throw new Exception("Download des Kontoauszuges nicht abgeschlossen! Bitte später erneut versuchen."); }
                                } /* download each bill */

                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"downloaded file: "+downloadedBill.getAbsolutePath());

                                fileType = FilenameUtils.getExtension(downloadedBill.getAbsolutePath()).toUpperCase();
                                // The bill is rejected when its extension marks a text or web page
                                // instead of a PDF.
                                if(fileType.toLowerCase().equals("txt") || fileType.toLowerCase().equals("htm") || fileType.toLowerCase().equals("html") || fileType.toLowerCase().equals("asp") || fileType.toLowerCase().equals("js"))
                                {
                                    LogWarn.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"wrong downloaded file: "+downloadedBill.getAbsolutePath()+" / Falscher Dateityp, versuche es nochmals ...");
                                    if (!localPDFTest) { FileSysUtils.forceDeleteTarget(downloadedBill); }
                                    downloadCount++;
                                    downloadedFileIsFalse = true;
                                } else
                                {
                                    downloadedFileIsFalse = false;
                                }
                                if (downloadCount >= 4)
                                {
                                    isSelfException = true;
                                    throw new Exception("Fehler beim Download des Kontoauszugs, es wird immer ein falsches Dokument geliefert");
                                }
                            } while(downloadedFileIsFalse);

                            /** read the PDF file */
                            MemoryUsageSetting.setupTempFileOnly();
                            /* load a pdf ..*/
                            final PDDocument pdf = PDDocument.load(downloadedBill);
                            // PDDocument.load throws IOException for an unreadable file. That
                            // exception reaches the catch at the end of the PDF phase, which logs
                            // a warning and keeps the rows gathered so far.
                            LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"[PDDocument.load FILE]: "+pdf);

                            LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Erzeuge einen Kontoauszug-StreamDump aus PDF ...");
                            String pdfContentDump = "";
                            try
                            {
                                // The dump is the raw content stream of each page, that is, PDF
                                // operators such as "[(text)]TJ" and "Td", not extracted text.
                                // Every parser step below searches this operator text.
                                final int pageIndex = pdf.getNumberOfPages(); /* for multi-page pdf */
                                for (int page = 0 ; page < pageIndex ; page++)
                                {
                                    final InputStream contents = pdf.getPage(page).getContents(); /* store each page to stream for reading content */
                                    final BufferedReader buffer = new BufferedReader(new InputStreamReader(contents)); /* store stream to buffer */
                                    // Each page is prefixed with a marker line and followed by
                                    // blank lines, so page boundaries can be seen in the trace
                                    // log.
                                    pdfContentDump+="####### Page Nr.: "+String.valueOf(page+1)+" #######\n\n"+buffer.lines().collect(Collectors.joining("\n"))+"\n\n\n\n\n";
                                    contents.close();
                                }
                            } catch (final Exception error) {
                                isSelfException = true;
                                throw new Exception("Beim Lesen der PDF hat es Fehler gegeben (siehe Log)\nLog-Eintrag: "+ExceptionUtils.getStackTrace(error));
                            }

                            /** Date of Bill from the textblock, to ensure the bill can be in our download timerange
                             * Rechnungsdatum (dd.MM.yyyy)
                             */
                            int billDateIdxStart = pdfContentDump.indexOf("[(Rechnungsdatum)]TJ")+3;
                            billDateIdxStart = pdfContentDump.indexOf("[(", billDateIdxStart)+2;
                            final int billDateIdxEnd = pdfContentDump.indexOf(")]TJ", billDateIdxStart);
                            // Removes the ")-12(" spacing code that splits the date into pieces,
                            // so "ab)-12(cd" becomes "abcd". The result must parse as dd.MM.yyyy.
                            final String billDateText = pdfContentDump.substring(billDateIdxStart, billDateIdxEnd).replace(")-12(","");
                            LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Rechnungsdatum dieser PDF-Rechnung (billDateText): "+billDateText);
                            final long billDate = new SimpleDateFormat("dd.MM.yyyy").parse(billDateText).getTime(); /* date format == current date pattern in the string */
                            final long fromDate = new SimpleDateFormat("dd.MM.yyyy").parse(fromDateSimple).getTime(); /* date format == current date pattern in the string */
                            // This second check uses the exact date printed in the PDF. The list
                            // date checked earlier only has month and day plus an inferred year.
                            if (billDate < fromDate)
                            {
                                LogDebug.invoke(LogDebug, "BillDateText="+billDateText+";fromDateSimple="+fromDateSimple+" - Billdate '"+String.valueOf(billDate)+"' soll nun kleiner sein als fromDate: '"+String.valueOf(fromDate));
                                LogInfo.invoke(LogInfo, "[WebSync:Santander] Rechnung (Kontoübersicht) liegt außerhalb des Abrufdatum ... daher kein weiterer Abruf mehr"); /* log information about the bill */
                                haveNextPDFs = false;
                                haveNextSite = false;
                                break;
                            } /* PDF found outside lookup timerange */

                            /** the transaction area of the dump */
                            String footerString = "(NEUER)-269(SALDO)-269(IN)-269(EURO)";
                            // The transaction area starts two characters before "SALDOVORTRAG". If
                            // that word is missing, the start index is -3 and substring throws.
                            int contentDumpIdxStart = pdfContentDump.indexOf("SALDOVORTRAG")-2;
                            int contentDumpIdxEnd = pdfContentDump.indexOf(footerString);
                            /* this is another format which may must be included */
                            if (contentDumpIdxEnd <= -1)
                            {
                                footerString = "(NEUER SALDO IN EURO)";
                                contentDumpIdxEnd = pdfContentDump.indexOf(footerString);
                            } /* the sequence after the last transaction-block */
                            if (contentDumpIdxEnd <= -1)
                            {
                                isSelfException = true;
                                throw new Exception("Dump-Ende konnte nicht gefunden werden! ("+contentDumpIdxEnd+"); Bitte dem Entwickler im Forum melden");
                            }
                            // The area ends at the next "ET" (PDF end-text operator) after the
                            // footer, so the footer's whole text object is included.
                            contentDumpIdxEnd = pdfContentDump.indexOf("ET", contentDumpIdxEnd);
                            String contentDump = pdfContentDump.substring(contentDumpIdxStart, contentDumpIdxEnd);
                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"getDataExportByDump: soeben abgeholte und per Dump-Parser geladene PDF-Rechnung (pdfContentDump): \n"+contentDump);
                            int startIdxCard;
                            int endIdxCard;
                            // Lines naming the card brand are removed from the char before their
                            // "[(" through the next " Td" inclusive. The loop repeats until no
                            // such line remains.
                            while (contentDump.contains("[(VISA"))
                            {
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"contentDump - Datenzeile von Visa-Kreditkarte gefunden und wird entfernt ...");
                                startIdxCard = contentDump.indexOf("[(VISA")-1;
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"contentDump - startIdxCard: "+String.valueOf(startIdxCard));
                                endIdxCard = contentDump.indexOf(" Td", startIdxCard)+3; /* ..to have parts of line */
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"contentDump - endIdxCard: "+String.valueOf(endIdxCard));
                                contentDump = contentDump.substring(0, startIdxCard)+contentDump.substring(endIdxCard);
                            } /* cut out the card line (while, because there may be more than one) */
                            // The second card-brand line is removed the same way, because these
                            // lines would otherwise be read as data rows.
                            while (contentDump.contains("[(MASTERCARD"))
                            {
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"contentDump - Datenzeile von Mastercard-Kreditkarte gefunden und wird entfernt ...");
                                startIdxCard = contentDump.indexOf("[(MASTERCARD")-1;
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"contentDump - startIdxCard: "+String.valueOf(startIdxCard));
                                endIdxCard = contentDump.indexOf(" Td", startIdxCard)+3; /* ..to have parts of line */
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"contentDump - endIdxCard: "+String.valueOf(endIdxCard));
                                contentDump = contentDump.substring(0, startIdxCard)+contentDump.substring(endIdxCard);
                            } /* cut out the card line */

                            // The number of blocks is the number of separators that split finds.
                            // With three separators, split yields four parts, giving 3. A
                            // separator at the very end of the area adds no part, because split
                            // drops trailing empty strings.
                            int blockCount = contentDump.split("6\\.3749 |6\\.375 ").length-1; /* number of transaction-blocks */
                            int blockCountLog = blockCount;
                            String hasZinsLogText = ""; /* for debug */
                            // "\\334" matches a literal backslash followed by three digits in the
                            // dump, while "\334" is a Java octal escape that matches the single
                            // character written directly. The fee line only adds one to the logged
                            // count.
                            if (contentDump.contains("[(FINANZIERUNGSGEB\\334HR)]TJ") || contentDump.contains("[(FINANZIERUNGSGEB\334HR)]TJ")) // second format without octal-escaping
                            {
                                blockCountLog++; // for debug
                                hasZinsLogText = " (inkl. Zinsumsatz)"; // for debug
                            } /* it is like a transaction-block but seperated from others */
                            LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Anzahl der in dieser PDF enhaltenen Umsatz-Blöcke: "+String.valueOf(blockCountLog)+hasZinsLogText);
                            final String[] blocks = new String[blockCount];
                            int actPos = 0;
                            int blockIdxStart;
                            int blockIdxEnd;
                            // Extracts one block per separator, continuing from actPos, which
                            // points just past the previous block.
                            for (int find = 0 ; find < blockCount ; find++)
                            {
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"####### Data-Block #"+find+" Begin #######");

                                // A "6.37" whose next seven characters hold neither separator is
                                // skipped once, and the following occurrence is used.
                                blockIdxStart = contentDump.indexOf("6.37", actPos);
                                String checkStart = contentDump.substring(blockIdxStart, blockIdxStart+7);
                                if (!checkStart.contains("6.3749 ") && !checkStart.contains("6.375 "))
                                {
                                    blockIdxStart = contentDump.indexOf("6.37", blockIdxStart+7);
                                } /* we have catched a line between season-header */
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - blockIdxStart: "+String.valueOf(blockIdxStart));
                                // Moves the start back to the "[(" that opens the row containing
                                // the separator, so the block begins with its first row.
                                blockIdxStart = contentDump.lastIndexOf("[(", blockIdxStart);
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - blockIdxStart: "+String.valueOf(blockIdxStart));
                                // First steps past this block's own separator, then looks for the
                                // next one. For the last block, the footer is used instead.
                                blockIdxEnd = contentDump.indexOf("6.37", blockIdxStart)+6;
                                String checkEnd = contentDump.substring(blockIdxEnd, blockIdxEnd+7);
                                if (!checkEnd.contains("6.3749 ") && !checkEnd.contains("6.375 "))
                                {
                                    blockIdxEnd = contentDump.indexOf("6.37", blockIdxEnd+7);
                                }
                                /* get next end of possible transaction block, and check that we have another block this in not the last block */
                                if (find+1 == blockCount)
                                {
                                    blockIdxEnd = contentDump.indexOf(footerString, blockIdxEnd); /* last block */
                                } else
                                {
                                    blockIdxEnd = contentDump.indexOf("6.37", blockIdxEnd);
                                    checkEnd = contentDump.substring(blockIdxEnd, blockIdxEnd+7);
                                    if (!checkEnd.contains("6.3749 ") && !checkEnd.contains("6.375 "))
                                    {
                                        blockIdxEnd = contentDump.indexOf("6.37", blockIdxEnd+7);
                                    } /* we have catched a line between season-header */
                                } /* docks at next block */
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - blockIdxEnd: "+String.valueOf(blockIdxEnd));
                                // Pulls the end back to the last " Td" before the next block and
                                // includes it, which cuts at a row boundary.
                                blockIdxEnd = contentDump.lastIndexOf(" Td", blockIdxEnd)+3; /* ..to have parts of line */
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - blockIdxEnd: "+String.valueOf(blockIdxEnd));
                                blocks[find] = contentDump.substring(blockIdxStart, blockIdxEnd);

                                // The next search starts where this block ended, so blocks cannot
                                // overlap.
                                actPos = blockIdxEnd; /* next start is next end - de facto */

                                /* CUT possible ZWISCHENSUMME-Block */
                                if(blocks[find].contains("[(ZWISCHENSUMME)]TJ"))
                                {
                                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Transactionblock #"+String.valueOf(find)+" >> Dump-Block RAW before cut:\n"+blocks[find]);

                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" Zwischensumme vorhanden, daher Ausschneiden dieser Daten-Zeilen ...");
                                    int endIdxCut = blocks[find].indexOf("[(ZWISCHENSUMME)]TJ")-1;
                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - startIdxCut: "+String.valueOf(endIdxCut));
                                    blocks[find] = blocks[find].substring(0, endIdxCut);
                                } /* a ZWISCHENSUMME at the end of a page */

                                /* CUT possible SALDOÜBERTRAG Block from Seitenwechsel */
                                if(blocks[find].contains("[(S)-21(A)-72(L)-14(D)-53(O)-89(\\334)-90(B)-38(E)-39(R)-19(T)-58(R)-19(A)-72(G)]TJ"))
                                {
                                    /** Check possible Seitenwechsel */
                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" Seitenwechsel vorhanden, daher Ausschneiden des Seitenheaders ...");
                                    final int startIdxCut = blocks[find].indexOf("[(S)-21(A)-72(L)-14(D)-53(O)-89(\\334)-90(B)-38(E)-39(R)-19(T)-58(R)-19(A)-72(G)]TJ") - 1;
                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - startIdxCut: "+String.valueOf(startIdxCut));
                                    int endIdxCut = blocks[find].indexOf("[(S)-21(A)-72(L)-14(D)-53(O)-89(\\334)-90(B)-38(E)-39(R)-19(T)-58(R)-19(A)-72(G)]TJ", startIdxCut+80);
                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - endIdxCut: "+String.valueOf(endIdxCut));
                                    endIdxCut = blocks[find].indexOf(" Td", endIdxCut) + 3; /* ..to have parts of line */
                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - endIdxCut: "+String.valueOf(endIdxCut));
                                    endIdxCut = blocks[find].indexOf(" Td", endIdxCut) + 3; /* ..to have next parts-lookup of line */
                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - endIdxCut: "+String.valueOf(endIdxCut));

                                    /** Maybe the Betrag-Header is marked by H (Haben), then we have to cut this line too */
                                    final int endIdxCutHabenCheck = blocks[find].indexOf(" Td", endIdxCut) + 3; /* ..to have parts of line */
                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - endIdxCutHabenCheck: "+String.valueOf(endIdxCutHabenCheck));
                                    if (endIdxCutHabenCheck > endIdxCut) /* set new again*/
                                    {
                                        if (blocks[find].substring(endIdxCut, endIdxCutHabenCheck).contains("[(H)]TJ"))
                                        {
                                            endIdxCut = endIdxCutHabenCheck;
                                        }
                                    }

                                    /** Now cut out this area and update Block! */
                                    blocks[find] = blocks[find].substring(0, startIdxCut) + blocks[find].substring(endIdxCut);
                                } /* page header after a page break */

                                /* CUT possible Finanzierungsgebühr Block into separate info */
                                boolean hasZins = false;
                                String zinsBetragText = "";
                                if (blocks[find].contains("[(FINANZIERUNGSGEB\\334HR)]TJ") || blocks[find].contains("[(FINANZIERUNGSGEB\334HR)]TJ") /* second format without octal escaping */)
                                {
                                    hasZins = true;

                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" Zinsen alias Finanzierungsgebühr vorhanden, daher auslassen der letzten Datenzeilen mit dieser und merken des Betrags ...");
                                    // Tries the escaped form first and falls back to the directly
                                    // written character.
                                    int startIdxCut = blocks[find].indexOf("[(FINANZIERUNGSGEB\\334HR)]TJ")-1; /* ..to have parts of line */
                                    if (startIdxCut <= -1)
                                    {
                                        startIdxCut = blocks[find].indexOf("[(FINANZIERUNGSGEB\334HR)]TJ")-1; /* if used second format without octal escaping*/
                                    }
                                    LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"Data-Block #"+find+" - startIdxCut: "+String.valueOf(startIdxCut));

                                    /* get the bettrag */
                                    int zinsBetragIdxStart = blocks[find].indexOf("[(", startIdxCut+29)+2;
                                    final int zinsBetragIdxEnd = blocks[find].indexOf(")]TJ", zinsBetragIdxStart);
                                    String zinsBetragBlock = blocks[find].substring(zinsBetragIdxStart, zinsBetragIdxEnd);
                                    if (StringCharUtils.isNullOrEmptyOrNothing(zinsBetragBlock))
                                    {
                                        isSelfException = true;
                                        throw new Exception("Dump-Snippet 'Zinsen' konnte nicht ausgelesen werden! (NULL); Bitte dem Entwickler im Forum melden");
                                    }
                                    zinsBetragBlock = StringCharUtils.shrinkString(zinsBetragBlock);
                                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Parser found interest in Transactionblock #"+String.valueOf(find)+" zinsBetragBlock: "+zinsBetragBlock);
                                    // Fees are charges, so a "-" is prefixed. For example, "12,34"
                                    // becomes "-12,34".
                                    zinsBetragText = "-"+zinsBetragBlock; /* ..to have the correct minus sign */

                                    /** ignore the rest of the block */
                                    blocks[find] = blocks[find].substring(0, startIdxCut);
                                }

                                LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Transactionblock #"+String.valueOf(find)+" Dump-Block:\n"+blocks[find]);

                                /* Gibt es Währungscodes geschrieben in der Zeile, dann ist es eine Auslandsumsatz */
                                boolean isAuslandsumsatz = false;
                                // Splitting on "[(" counts the rows. A block "[(a)]TJ ... [(b)]TJ"
                                // gives ["", "a)]TJ ...", "b)]TJ"], so the count is 2. The layout
                                // below is chosen from this count (6, 7 or 8).
                                final String[] rowArray = blocks[find].split("\\[\\(");
                                final int rowCount = rowArray.length-1; /* remove the DataBlock count */
                                LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Transactionblock #"+String.valueOf(find)+" enthält '"+rowCount+"' Datenzeilen");
                                // A block counts as foreign when any code from
                                // WebUtils.getCurrencys() occurs in it, bracketed as "[(" + block
                                // + ")" so that codes at either edge can match.
                                final Stream stream = WebUtils.getCurrencys().parallelStream();
                                final String blockForMatch = new String("[("+blocks[find]+")");
                                if(stream.anyMatch((Predicate<String>) currency -> blockForMatch.contains(currency)))
                                {
                                    isAuslandsumsatz = true;
                                }

                                if (isAuslandsumsatz)
                                {
                                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"und wurde als Auslandsumsatz eingestuft");
                                }

                                /* Check if positiv value */
                                boolean isHabenUmsatz = false;
                                // The "[(H)]TJ" marker anywhere in the block makes the amount
                                // positive. Without it the amount is negated.
                                if(blocks[find].contains("[(H)]TJ"))
                                {
                                    isHabenUmsatz = true;
                                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"und dies ist ein positiver HABEN-Umsatz");
                                }

                                /* get data from parts ... */
                                /** Buchungsdatum(Valuta) (ddMM) */
                                String valutaBlock = blocks[find].substring(2, 6);
                                if (!StringCharUtils.isNullOrEmptyOrNothing(valutaBlock))
                                {
                                    valutaBlock = StringCharUtils.shrinkString(valutaBlock);
                                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Parser found in Transactionblock #"+String.valueOf(find)+" valutaBlock: "+valutaBlock);

                                    String valutaTagText;
                                    String valutaMonatText;
                                    String valutaJahrText;
                                    String valutaText;

                                    valutaTagText = valutaBlock.substring(0, 2);
                                    valutaMonatText = valutaBlock.substring(2, 4);

                                    /* the year depends on the month of the bill and the month of this value */
                                    final String billMonthText = billDateText.substring(3,5);
                                    final String billYearText = billDateText.substring(6,10);
                                    final String yearBevoreBill = String.valueOf((Integer.parseInt(billYearText)-1));
                                    // Transactions in months 8 to 12 on a bill from month 1 or 2
                                    // belong to the previous year. With a bill in month 01 of year
                                    // Y, a value date in month 12 gets Y-1, while one in month 06
                                    // keeps Y.
                                    if (Integer.valueOf(valutaMonatText) > 7 && Integer.valueOf(billMonthText) < 3) /* the month is between 8-12 and bill is in month 1-2 */
                                    {
                                        valutaJahrText = yearBevoreBill;
                                    } else
                                    {
                                        valutaJahrText = billYearText;
                                    }
                                    valutaText = valutaTagText+"."+valutaMonatText+"."+valutaJahrText;

                                    /** Verwendungszweck-Zeile 1 (Unternehmen) */
                                    int purp1BlockIdxStart = blocks[find].indexOf("[(", 8)+2;
                                    int purp1blockIdxEnd = blocks[find].indexOf(")]TJ", purp1BlockIdxStart);
                                    String purp1Block = blocks[find].substring(purp1BlockIdxStart, purp1blockIdxEnd);
                                    // Spacing codes of exactly three digits become a space.
                                    // "ABC)-278(SHOP" becomes "ABC SHOP".
                                    purp1Block = purp1Block.replaceAll("\\)\\-\\d{3}\\(", " "); /* remove the spacing codes */
                                    String purp1Text = purp1Block.replace(";",",").trim();

                                    // Points just past the next "[(". Each field below reads from
                                    // nextStep and then moves it one row further.
                                    int nextStep = blocks[find].indexOf("[(", purp1blockIdxEnd)+2;

                                    // In a seven-row foreign debit, the merchant name wraps into a
                                    // second row, which is appended with a space.
                                    if (isAuslandsumsatz && rowCount == 7 && !isHabenUmsatz) /* the Unternehmen text continues in a second row */
                                    {
                                        purp1BlockIdxStart = blocks[find].indexOf("[(", purp1blockIdxEnd+4)+2;
                                        purp1blockIdxEnd = blocks[find].indexOf(")]TJ", purp1BlockIdxStart);
                                        purp1Block = blocks[find].substring(purp1BlockIdxStart, purp1blockIdxEnd);
                                        purp1Block = purp1Block.replaceAll("\\)\\-\\d{3}\\(", " "); /* remove the spacing codes */
                                        purp1Text += " "+purp1Block.replace(";",",").trim(); /* attaches the second line */

                                        nextStep = blocks[find].indexOf("[(", purp1blockIdxEnd)+2;
                                    } /* attach this row because we got text in more than one row */

                                    // An empty merchant text ends the run with the message in the
                                    // final else branch.
                                    if (!StringCharUtils.isNullOrEmptyOrNothing(purp1Text))
                                    {
                                        purp1Block = StringCharUtils.shrinkString(purp1Text);
                                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Parser found in Transactionblock #"+String.valueOf(find)+" purp1Block: "+purp1Text);
                                        /* Now replace octal escapes with chars */
                                        purp1Text = StringCharUtils.OctaltoChar(purp1Text);

                                        /** Verwendungszweck-Zeile 2 (Ort) */
                                        String purp2Text = "";
                                        // A location row is read when the block contains "29.668",
                                        // when it is foreign, or when a domestic debit has six
                                        // rows.
                                        if(blocks[find].contains("29.668") || isAuslandsumsatz || rowCount == 6 && !isHabenUmsatz && !isAuslandsumsatz)
                                        {
                                            int purp2blockIdxEnd = blocks[find].indexOf(")]TJ", nextStep);
                                            String purp2Block = blocks[find].substring(nextStep, purp2blockIdxEnd);
                                            purp2Block = purp2Block.replaceAll("\\)\\-\\d{3}\\(", " "); /* remove the spacing codes */
                                            purp2Text = purp2Block.replace(";",",").trim();

                                            nextStep = blocks[find].indexOf("[(", purp2blockIdxEnd)+2; /* next for exchange if set */

                                            // A six-row domestic debit carries a second location
                                            // row, which is appended in the same way.
                                            if (rowCount == 6 && !isHabenUmsatz && !isAuslandsumsatz)
                                            {
                                                final int purp2BlockIdxStart = blocks[find].indexOf("[(", purp2blockIdxEnd+4)+2;
                                                purp2blockIdxEnd = blocks[find].indexOf(")]TJ", purp2BlockIdxStart);
                                                purp2Block = blocks[find].substring(purp2BlockIdxStart, purp2blockIdxEnd);
                                                purp2Block = purp2Block.replaceAll("\\)\\-\\d{3}\\(", " "); /* remove the spacing codes */
                                                purp2Text += " "+purp2Block.replace(";",",").trim(); /* attaches the second line */

                                                nextStep =  blocks[find].indexOf("[(", purp2blockIdxEnd)+2; /* next for exchange if set */
                                            } /* attach this row */

                                            // When a location row was expected but came out empty,
                                            // the run stops.
                                            if (StringCharUtils.isNullOrEmptyOrNothing(purp2Text))
                                            {
                                                isSelfException = true;
                                                throw new Exception("Dump-Snippet 'Ort/Verwendungszweck2' konnte nicht gefunden werden! (NULL); Bitte dem Entwickler im Forum melden");
                                            }
                                            purp2Block = StringCharUtils.shrinkString(purp2Text);
                                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Parser found in Transactionblock #"+String.valueOf(find)+" purp2Block: "+purp2Text);
                                            purp2Text = StringCharUtils.OctaltoChar(purp2Text); /* Now replace octal escapes with chars */
                                        }

                                        // Column 6 is "EUR" for every PDF row, and the foreign
                                        // currency code stays inside the foreign amount text. The
                                        // foreign-currency comment built later therefore only
                                        // arises for API rows.
                                        String currencyText = "EUR";

                                        /** Auslands Betrag und Kurs */
                                        String betragAusText = "";
                                        String kursAusText = "";
                                        if (isAuslandsumsatz)
                                        {
                                            int auslandsBlockEnd = blocks[find].indexOf(")]TJ", nextStep);
                                            // For six or seven rows, amount and rate share one
                                            // row. The two listed spacing codes and any ")-53d("
                                            // become spaces, and the text is then split at a
                                            // ")-6dd(" code. "USD)-269(12,00)-612(1,0850" yields
                                            // ["USD 12,00", "1,0850"].
                                            if (rowCount == 6 || rowCount == 7) /* Betrag and Kurs in one row */
                                            {
                                                final String auslandsArrayString = blocks[find].substring(nextStep, auslandsBlockEnd).replace(")-269(", " ").replace(")-813(", " ");

                                                String[] auslandsArray;
                                                auslandsArray = auslandsArrayString.replaceAll("\\)\\-53\\d{1}\\(", " ").split("\\)-6\\d{2}\\(");

                                                betragAusText = auslandsArray[0]; /* .. this contains also the currency */
                                                kursAusText = auslandsArray[1];
                                            } else if (rowCount == 8) /* currency, Betrag and Kurs in separate rows */
                                            {
                                                final String currencyAusText = blocks[find].substring(nextStep, auslandsBlockEnd);
                                                nextStep = blocks[find].indexOf("[(", auslandsBlockEnd)+2;
                                                auslandsBlockEnd = blocks[find].indexOf(")]TJ", nextStep);
                                                betragAusText = currencyAusText + " "+blocks[find].substring(nextStep, auslandsBlockEnd);
                                                nextStep = blocks[find].indexOf("[(", auslandsBlockEnd)+2;
                                                auslandsBlockEnd = blocks[find].indexOf(")]TJ", nextStep);
                                                kursAusText = blocks[find].substring(nextStep, auslandsBlockEnd);
                                            } else
                                            {
                                                // Any other row count for a foreign block stops the
                                                // run with a request to report the layout.
                                                isSelfException = true;
                                                throw new Exception("Aktueller Dump-Block scheint Auslandsumsatz zu sein hat aber falsche Anzahl Datenzeilen. Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe..");
                                            }
                                            if (StringCharUtils.isNullOrEmptyOrNothing(betragAusText))
                                            {
                                                isSelfException = true;
                                                throw new Exception("Dump-Snippet 'Ausl. Betrag' konnte nicht gefunden werden! (NULL); Bitte dem Entwickler im Forum melden");
                                            }
                                            betragAusText = StringCharUtils.shrinkString(betragAusText);
                                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Parser found in Transactionblock #"+String.valueOf(find)+" betragAusText: "+betragAusText);

                                            /* Auslands Kurs */
                                            if (StringCharUtils.isNullOrEmptyOrNothing(kursAusText))
                                            {
                                                isSelfException = true;
                                                throw new Exception("Dump-Snippet 'Kurs' konnte nicht gefunden werden! (NULL); Bitte dem Entwickler im Forum melden");
                                            }
                                            kursAusText = StringCharUtils.shrinkString(kursAusText);
                                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Parser found in Transactionblock #"+String.valueOf(find)+" kursAusText: "+kursAusText);

                                            // Moves past the rate row to the booking date.
                                            nextStep = blocks[find].indexOf("[(", auslandsBlockEnd)+2;
                                        } /* get foreign currency values if available */

                                        /* Buchungsdatum */
                                        String dateBlock = blocks[find].substring(nextStep, nextStep+4);
                                        if (!StringCharUtils.isNullOrEmptyOrNothing(dateBlock))
                                        {
                                            dateBlock = StringCharUtils.shrinkString(dateBlock);
                                            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Parser found in Transactionblock #"+String.valueOf(find)+" dateBlock: "+dateBlock);

                                            String dateTagText;
                                            String dateMonatText;
                                            String dateJahrText;
                                            String dateText;

                                            dateTagText = dateBlock.substring(0, 2);
                                            dateMonatText = dateBlock.substring(2, 4);

                                            /* the year depends on the month of the bill and the month of this value */
                                            if (Integer.valueOf(dateMonatText) > 7 && Integer.valueOf(billMonthText) < 3) /* the month is between 8-12 and bill is in month 1-2 */
                                            {
                                                dateJahrText = yearBevoreBill;
                                            } else
                                            {
                                                dateJahrText = billYearText;
                                            }

                                            dateText = dateTagText+"."+dateMonatText+"."+dateJahrText;

                                            /* Betrag */
                                            nextStep = blocks[find].indexOf("[(", nextStep+4)+2;
                                            String betragSaldo = "";
                                            if (!isHabenUmsatz)
                                            {
                                                betragSaldo = "-";
                                            } /* usually minus */
                                            else {
                                                nextStep = blocks[find].indexOf("[(", nextStep+2)+2;
                                            } /* if positiv haben umsatz */

                                            // Reads the amount text up to ")]TJ". An empty text
                                            // ends the run with the final else branch.
                                            final int betragblockIdxEnd = blocks[find].indexOf(")]TJ", nextStep);
                                            String betragBlock = blocks[find].substring(nextStep, betragblockIdxEnd);

                                            if (!StringCharUtils.isNullOrEmptyOrNothing(betragBlock))
                                            {
                                                String betragText;
                                                betragBlock = StringCharUtils.shrinkString(betragBlock);
                                                LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Parser found in Transactionblock #"+String.valueOf(find)+" betragBlock: "+betragBlock);
                                                betragText = betragSaldo+betragBlock;

                                                String umsatzartText = null;
                                                if (isAuslandsumsatz)
                                                {
                                                    umsatzartText = "Kauf Fremdwährung"; /* just a hint */
                                                } else if (betragSaldo.equals("-")) /* Minus-Betrag */
                                                {
                                                    umsatzartText = "Kauf EURO"; /* just a hint */
                                                } else /* Plus-Betrag */
                                                {
                                                    umsatzartText = "Gutschrift/Einzahlung/Zahlung Lastschrift"; /* just a hint */
                                                } /* Info! : this are hints, because we dont know if it is Gutschrift or Einzahlung or Zahlung Lastschrift!!! */

                                                // Builds a row with the same nine columns as the API
                                                // rows. Purpose is merchant, a space and location;
                                                // the balance stays empty.
                                                pdfsTransData += (dateText+";"+valutaText+";"+betragText+";;"+purp1Text+" "+purp2Text+";"+betragAusText+";"+currencyText+";"+kursAusText+";"+umsatzartText+"\n");

                                                transCount++;

                                                /* the interest is added as an own transaction */
                                                if (hasZins)
                                                {
                                                    dateText = billDateText;
                                                    valutaText = billDateText;
                                                    umsatzartText = "Zinsen/Finanzierungsgebühr";
                                                    purp1Text = "Finanzierungsgebühr";
                                                    purp2Text = "";
                                                    betragText = zinsBetragText;
                                                    currencyText = "EUR";
                                                    betragAusText = "";
                                                    kursAusText = "";

                                                    pdfsTransData += (dateText+";"+valutaText+";"+betragText+";;"+purp1Text+" "+purp2Text+";"+betragAusText+";"+currencyText+";"+kursAusText+";"+umsatzartText+"\n");

                                                    transCount++;
                                                }

                                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"####### Data-Block #"+find+" END #######");
                                            }
                                            else
                                            {
                                                isSelfException = true;
                                                throw new Exception("Dump-Snippet 'Einreicher' konnte nicht gefunden werden! (NULL); Bitte dem Entwickler im Forum melden");
                                            }
                                        }
                                        else
                                        {
                                            isSelfException = true;
                                            throw new Exception("Dump-Snippet 'Buchungsdatum(Valuta)' konnte nicht gefunden werden! (NULL); Bitte dem Entwickler im Forum melden");
                                        }
                                    }
                                    else
                                    {
                                        isSelfException = true;
                                        throw new Exception("Dump-Snippet 'Einreicher/Unternehmen/Verwendungszweck1' konnte nicht gefunden werden! (NULL); Bitte dem Entwickler im Forum melden");
                                    }
                                }
                                else
                                {
                                    isSelfException = true;
                                    throw new Exception("Dump-Snippet 'Buchungsdatum(Valuta)' konnte nicht gefunden werden! (NULL); Bitte dem Entwickler im Forum melden");
                                }
                            }

                            // The document is closed before its file is deleted.
                            pdf.close(); /* close the PDF */

                            LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"deleting downloaded transactions-file ...");
                            // The bill is removed from the downloads folder after parsing, so the
                            // next lastFileModified lookup is not served the same file.
                            FileSysUtils.forceDeleteTarget(downloadedBill); /* Delete downloaded file */

                            if(!localPDFTest)
                            {
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] "+getLogMethod+"deleting downloaded pdf-bill file ...");
                                FileSysUtils.forceDeleteTarget(downloadedBill); /* Delete downloaded file */
                            } /* if no developer-test */

                            if (localPDFTest)
                            {
                                break;
                            }

                            // Moves to the next link on this page when there is one.
                            if(billRound < billLinks.size()-1 && !localPDFTest)
                            {
                                billRound++;
                                continue;
                            }
                            // After the last link, pagination decides whether the outer loop
                            // fetches another page.
                            haveNextPDFs = false; /* we are at the end of this site */

                            try
                            {
                                // findElement throws when there is no paging bar. The catch then
                                // treats the list as a single page.
                                if(seleniumWebDriver.findElement(By.xpath("//div[contains(@class,'kkb-postbox-list__paging')]")) != null)
                                {
                                    /** More than one page - next step */
                                    final String pagePosition = seleniumWebDriver.findElement(By.xpath("//span[contains(@class,'kkb-postbox-list__position')]")).getText();
                                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"currentPagePosition: "+pagePosition);
                                    if(pagePosition.substring(0,1).equals(pagePosition.substring(pagePosition.length()-1)))
                                    {
                                        haveNextSite = false;
                                        break;
                                    } else /* more pages */
                                    {
                                        haveNextSite = true; /* read bills from next site then */
                                        try
                                        {
                                            SeleniumUtils.clickElementHandleErrors(seleniumWebDriver, "nextPageButton", "//*[@id='general/arrow-right']", WebUtils.LOADER_CATCHSTRING, WebUtils.LOADER_EXCLUSIONS, WebUtils.LOADER_PATH, WebUtils.LOADER_TEXT, true, externalLogger);
                                        } catch (final Exception error) {
                                            isSelfException = true;
                                            throw new Exception("WebDriver-Fehler: "+ExceptionUtils.getStackTrace(error));
                                        }
                                        // haveNextPDFs is already false, so continue leaves the
                                        // bill loop. The outer do-while then reloads the links for
                                        // the new page with billRound reset to 0.
                                        continue;
                                    } /* check end of list of pages */
                                } else /* only one page */
                                {
                                    haveNextSite = false;
                                } /* check end of list of pages */
                            } catch (final NoSuchElementException finderror) {
                                haveNextSite = false;
                                LogDebug.invoke(LogDebug, "[WebSync:Santander] xpath //div[contains(@class,'kkb-postbox-list__paging')] NICHT gefunden; Es sollten keine weiteren Seiten vorhanden sein");
                            } /* check end of list of pages */
                        } /* process all Rechnungen with the list of links */
                    } while(haveNextSite); /* process all pages with links */
                } catch (final IOException ioerror) { /* a bill could not be read */
                    LogWarn.invoke(LogWarn, "[WebSync:Santander] "+getLogMethod+nextBillToReadAsText+" konnte nicht gelesen werden! Bitte im Onlinebanking den Zugriff prüfen (IOException: Error: End-of-File)! Der PDF-Abruf wird daher hier beendet!");
                    MonitorLog.invoke(MonitorLog, "Fehler-Warnung!: "+nextBillToReadAsText+" konnte nicht gelesen werden! Bitte im Onlinebanking den Zugriff prüfen (IOException: Error: End-of-File)! Der PDF-Abruf wird daher hier beendet!");
                } /* cancel the PDF fetching instead of crashing the tool */
            } /* bills of creditcards from the postbox */
            /* --------------------------- for creditcards currently available PDF --------------- */

            /** Security replacement like &quot; with ", ... */
            apiTransData = transDataHeader+StringEscapeUtils.unescapeHtml4(apiTransData);
            // Entities such as &quot; in the export text are decoded.
            csvTransData = StringEscapeUtils.unescapeHtml4(csvTransData);
            pdfsTransData = StringEscapeUtils.unescapeHtml4(pdfsTransData);

            if (localPDFTest) /* test from local testfile */
            {
                transactionsData = pdfsTransData; /* skip here the methods for joining them */
            } else /* real fetch and use the data */
            {
                /* Date-Header */
                transactionsData = "Automatisch generierter Kontoauszug für ein Konto der Santander Consumer Bank AG\n\n\n"+
                                   "Datum des Auszugs:;"+new Date()+"\n"+
                                   "Zeitraum:;"+fromDateSimple+" bis "+toDateSimple+"\n"+
                                   "Anzahl der Transaktionen:;"+transCount+"\n"+
                                   "Kontostand:;"+amount+"\n\n";

                // Cards list API rows first and then the PDF section, separated by blank lines.
                if (isCreditcard)
                {
                    transactionsData += apiTransData; /* API-Data of transactions */
                    transactionsData += "\n\n\n";
                    transactionsData += pdfsTransData; /* PDFs */
                } /* if credit card - joining this ways the data */
                else
                {
                    // Only the part from the CSV header line onward is kept. When that header is
                    // missing, indexOf gives -1 and substring throws, which is reported with a
                    // stack trace.
                    transactionsData += csvTransData.substring(csvTransData.indexOf("Buchungsdatum;Wertstellung;Betrag"));
                } /* if account - we need only the clean data after the description */
            }

            // Progress is set to 65 percent after the statement text is assembled.
            MonitorSetPercent.invoke(MonitorSetPercent, 65);

            LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"TransData: \n\n====================== BEGIN DATA ======================\n"+transactionsData+"\n======================= END DATA =======================\n");

            /** Throw error when get wrong html pages */
            if (transactionsData.contains("<html") || transactionsData.contains("<head"))
            {
                throw new Exception("Kontoauszug abholen fehlgeschlagen! Beinhaltet falsche Daten. Bitte neu versuchen.");
            }

            final String[] dataResponse = new String[2];
            dataResponse[0] = transactionsData;
            dataResponse[1] = Double.toString(amount);
            String[][] dataResponseMatrixArray = null;

            // Double quotes are removed first, then the text is split into cells at ";", with '"'
            // passed as the quote character.
            dataResponseMatrixArray = StringCharUtils.data2matrixArray(transactionsData.replace("\"",""), '"', ';', externalLogger);

            /** Array Data for sort () */
            final ArrayList transactionDataList = new ArrayList();
            int arrayRowCount = 0;
            // Each non-empty row becomes a transaction row only when its first cell splits at "."
            // into at least three parts that parse as numbers, as in "15.03.2025". Header, note
            // and preamble rows fail this test and are skipped.
            for (int i = 0; i < dataResponseMatrixArray.length; i++) /* we have to check each row whether it is a transaction row */
            {
                if (dataResponseMatrixArray[i] != null && !StringCharUtils.isNullOrEmptyOrNothing(dataResponseMatrixArray[i][0]))
                {
                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"matrixArrayData: Zeile Nr. "+i+" wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");

                    try
                    {
                        String[] checkColumn = dataResponseMatrixArray[i][0].trim().split("\\.");
                        float testnumber = Float.parseFloat(checkColumn[0]);
                        testnumber = Float.parseFloat(checkColumn[1]);
                        testnumber = Float.parseFloat(checkColumn[2]);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+"dataResponseMatrixArray["+i+"]: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");
                    } catch (final NumberFormatException e)
                    {
                        // A non-numeric part skips the row.
                        continue;
                    } catch (final ArrayIndexOutOfBoundsException e)
                    {
                        // A first cell with fewer than three dotted parts skips the row.
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+e.toString());
                        continue;
                    } /* NOT OKAY - SKIP THIS ROW AND go to the next */

                    try
                    {
                        // The new row list is reached through arrayRowCount, which counts accepted
                        // rows only. The matrix index i can be larger.
                        transactionDataList.add(new ArrayList());

                        // Index 0 is the booking date, built from the first ten characters of the
                        // cell with a zero-based month.
                        String[] arraydatum = dataResponseMatrixArray[i][0].trim().substring(0,10).split("\\.");
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2],10),Integer.parseInt(arraydatum[1],10)-1,Integer.parseInt(arraydatum[0],10))); /* month is zero based */
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][0]  hat nun folgenden Inhalt: (Datum)               : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(0));

                        // Index 1 is the value date, built the same way from column 1.
                        String[] arrayvaluta = dataResponseMatrixArray[i][1].trim().substring(0,10).split("\\."); /* 1=Valuta */
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2],10),Integer.parseInt(arrayvaluta[1],10)-1,Integer.parseInt(arrayvaluta[0],10))); /* month is zero based */
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][0]  hat nun folgenden Inhalt: (Valuta)              : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(0));

                        // Index 2 is the amount as a double.
                        double betrag = Double.parseDouble(StringCharUtils.parseAndFormatAmount(dataResponseMatrixArray[i][2], externalLogger)); /* convert comma based double-string to dot based double-string */
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(betrag); /* 2=Betrag */
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][2]  hat nun folgenden Inhalt: (Betrag)              : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(2));

                        double saldo = Double.NaN;
                        try
                        {
                            // Index 3 is the balance. A NumberFormatException sets it to 0, as for
                            // card rows whose balance column is empty.
                            saldo = Double.parseDouble(StringCharUtils.parseAndFormatAmount(dataResponseMatrixArray[i][3], externalLogger)); /* convert comma based double-string to dot based double-string */
                        } catch (final NumberFormatException noSaldo) {
                            saldo = 0;
                        } /* for example usual for credit-card billing no saldo is set in this column */
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(saldo); /* 3=Saldo */
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][3]  hat nun folgenden Inhalt: (Saldo)               : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(3));

                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String("EUR")); /* 4=Currency; ISO 4217 für Euro ist EUR */
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][4]  hat nun folgenden Inhalt: (Währung)             : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(4));

                        // Index 4 is fixed to "EUR".
                        String originalPurpText = dataResponseMatrixArray[i][4];

                        // Normalises the SEPA keywords so that a space before or after the "+" is
                        // removed, making the searches below for "KREF+", "EREF+" and the others
                        // reliable. "SVWZ + Miete" becomes "SVWZ+Miete", and "CREF" is mapped to
                        // "KREF+".
                        String shrinkedPurpText = StringCharUtils.shrinkString(originalPurpText).replace(" IBAN ", " IBAN+").replace(" BIC ", " BIC+").replace("SVWZ +","SVWZ+").replace("SVWZ+ ","SVWZ+").replace("EREF +","EREF+").replace("EREF+ ","EREF+").replace("KREF +","KREF+").replace("KREF+ ","KREF+").replace("CREF +","KREF+").replace("CREF+ ","KREF+").replace("MREF +","MREF+").replace("MREF+ ","MREF+").replace("CRED+ ","CRED+").replace("CRED +","CRED+"); /* normalise the SEPA keywords */
                        String umsatzart = "";
                        // Index 5 is the transaction type. Card rows take the hint from column 8,
                        // while account rows derive it from the start of the purpose text.
                        if (isCreditcard)
                        {
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(dataResponseMatrixArray[i][8]));
                        } else
                        {
                            // Prefixes are tested in order and the first match wins. Texts with
                            // "Zins", "zinsen" or "BONUS" become interest or bonus, and other
                            // texts fall back on the sign: String.valueOf(-5.0) is "-5.0", which
                            // gives "Abrechnung".
                            if (shrinkedPurpText.startsWith("ÜBERWEISUNG")) { umsatzart = "ÜBERWEISUNG"; } else /* detect the umsatzart by the beginning of the text */
                            if (shrinkedPurpText.startsWith("ECHTZEIT-ÜBERWEISUNG")) { umsatzart = "ECHTZEIT-ÜBERWEISUNG"; } else
                            if (shrinkedPurpText.startsWith("TERMIN-ÜBERWEISUNG")) { umsatzart = "TERMIN-ÜBERWEISUNG"; } else
                            if (shrinkedPurpText.startsWith("TERMINÜBERWEISUNG")) { umsatzart = "TERMINÜBERWEISUNG"; } else
                            if (shrinkedPurpText.startsWith("ECHTZEIT-ÜBERWEISUNG")) { umsatzart = "ECHTZEIT-ÜBERWEISUNG"; } else
                            if (shrinkedPurpText.startsWith("SEPA-LASTSCHRIFT")) { umsatzart = "SEPA-LASTSCHRIFT"; } else
                            if (shrinkedPurpText.startsWith("LASTSCHRIFT")) { umsatzart = "LASTSCHRIFT"; } else
                            if (shrinkedPurpText.startsWith("DAUERAUFTRAG")) { umsatzart = "DAUERAUFTRAG"; } else
                            if (shrinkedPurpText.startsWith("SEPA-DAUERAUFTRAG")) { umsatzart = "SEPA-DAUERAUFTRAG"; } else
                            if (shrinkedPurpText.contains("Zins")) { umsatzart = "Zinszahlung"; } else
                            if (shrinkedPurpText.contains("zinsen")) { umsatzart = "Zinszahlung"; } else
                            if (shrinkedPurpText.contains("BONUS")) { umsatzart = "Bonuszahlung"; } else
                            if (!String.valueOf(betrag).contains("-")) { umsatzart = "Zahlung / Überweisung"; } else
                            { umsatzart = "Abrechnung"; }
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add(umsatzart); /* 5=Umsatzart */
                        }
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][5]  hat nun folgenden Inhalt: (Umsatzart)           : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(5));

                        // Index 6 is the purpose with every <...> span removed by a non-greedy
                        // match. "<b>X</b> Y" becomes "X Y".
                        if (!StringCharUtils.isNullOrEmptyOrNothing(shrinkedPurpText)) /* if we have content, it may have HTML items, so remove all text between '<' and '>' */
                        {
                            String finalPurpText = shrinkedPurpText;
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(finalPurpText.replaceAll("\\<.*?\\>", "")).trim()); /* this remove all in <> in order to be just text in the string */
                        } else
                        {
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                        } /* 6=Verwendungszweck (clean up html tags)*/
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(6));

                        String transactionid = "";

                        String gegenkontoName = "";
                        String gegenkontoNummer = "";
                        String gegenkontoBLZ = "";
                        String gegenkontoIBAN = "";
                        String gegenkontoBIC = "";
                        // The counterparty name is extracted only from texts that contain a
                        // transfer, debit or standing-order keyword followed by AN or VON.
                        if (shrinkedPurpText.contains("ÜBERWEISUNG AN ") || shrinkedPurpText.contains("ÜBERWEISUNG VON ") || shrinkedPurpText.contains("LASTSCHRIFT VON ") || shrinkedPurpText.contains("LASTSCHRIFT AN ") || shrinkedPurpText.contains("DAUERAUFTRAG VON ") || shrinkedPurpText.contains("DAUERAUFTRAG AN "))
                        {
                            int gegenkontoNameIDXstart = 0;
                            // The offsets cover the keyword plus its space ("ÜBERWEISUNG " and
                            // "LASTSCHRIFT " are 12 characters, "DAUERAUFTRAG " is 13). The next
                            // space then skips the word AN or VON.
                            if (shrinkedPurpText.contains("ÜBERWEISUNG ")) { gegenkontoNameIDXstart = shrinkedPurpText.indexOf("ÜBERWEISUNG ")+12; } else /* word+space */
                            if (shrinkedPurpText.contains("LASTSCHRIFT ")) { gegenkontoNameIDXstart = shrinkedPurpText.indexOf("LASTSCHRIFT ")+12; } else /* word+space */
                            if (shrinkedPurpText.contains("DAUERAUFTRAG ")) { gegenkontoNameIDXstart = shrinkedPurpText.indexOf("DAUERAUFTRAG ")+13; } /* word+space */
                            gegenkontoNameIDXstart = shrinkedPurpText.indexOf(" ", gegenkontoNameIDXstart)+1; /* the name follows after AN/VON */
                            if (shrinkedPurpText.contains(" IBAN+"))
                            {
                                // The name runs up to " IBAN+" when that is present, otherwise to
                                // the end of the text.
                                gegenkontoName = StringCharUtils.shrinkString(shrinkedPurpText.substring(gegenkontoNameIDXstart, shrinkedPurpText.indexOf(" IBAN+")));
                            } else
                            {
                                gegenkontoName = StringCharUtils.shrinkString(shrinkedPurpText.substring(gegenkontoNameIDXstart));
                            }
                            /* Check was is a transactionid */
                            if (gegenkontoName.lastIndexOf(" ") == gegenkontoName.length()-19)
                            {
                                transactionid = StringCharUtils.shrinkString(gegenkontoName.substring(gegenkontoName.lastIndexOf(" ")+1));
                                gegenkontoName = StringCharUtils.shrinkString(gegenkontoName.substring(0, gegenkontoName.lastIndexOf(" ")));
                            }
                        } /* get gegenkontoname if given in text */

                        if (shrinkedPurpText.contains(" IBAN+"))
                        {
                            // The IBAN is the text after " IBAN+" up to the next space, with
                            // spaces removed.
                            gegenkontoIBAN = StringCharUtils.shrinkString(StringCharUtils.getSubString(shrinkedPurpText, shrinkedPurpText.indexOf(" IBAN+")+6, shrinkedPurpText.indexOf(" ",shrinkedPurpText.indexOf(" IBAN+")+6)).replace(" ", ""));
                            IBAN ibanObject = null;
                            try /* do we have an IBAN? */
                            {
                                // The IBAN class validates the string and throws SEPAException
                                // when it is invalid. The raw text is then used as the account
                                // number.
                                ibanObject = new IBAN(gegenkontoIBAN);
                            } catch (final SEPAException error) /* IBAN field is not valid */
                            {
                                gegenkontoNummer = gegenkontoIBAN; /* .. we will use this then as account number */
                                LogInfo.invoke(LogInfo, "[WebSync:Santander] "+getLogMethod+"new IBAN error (set iban as useraccount-nr): "+error.getMessage());
                            }
                            if (ibanObject != null) /* Valid IBAN given as string */
                            {
                                final SEPALand land = ibanObject.getLand();
                                // Account number and bank code are split out of the IBAN only when
                                // the country's bank identifier length is known; otherwise the
                                // whole IBAN serves as the account number.
                                if (land.getBankIdentifierLength() == null) /* we do not know the length of the bank identifier */
                                {
                                    LogInfo.invoke(LogInfo, "[WebSync:Santander] length of bank identifier unknown for this country, set iban as useraccount-nr");
                                    gegenkontoNummer = gegenkontoIBAN;
                                } else
                                {
                                    gegenkontoNummer = ibanObject.getKonto();
                                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"Kontonummer aus IBAN: "+gegenkontoNummer);
                                    gegenkontoBLZ = ibanObject.getBLZ();
                                    LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"BLZ aus IBAN: "+gegenkontoBLZ);
                                }
                            } /* no error means we have a valid IBAN */
                        } /* IBAN attached */

                        if (shrinkedPurpText.contains(" BIC+"))
                        {
                            // The BIC is the word after " BIC+", up to the next space, taken as
                            // is.
                            gegenkontoBIC = StringCharUtils.getSubString(shrinkedPurpText, shrinkedPurpText.indexOf(" BIC+")+5, shrinkedPurpText.indexOf(" ",shrinkedPurpText.indexOf(" BIC+")+5));
                        } /* BIC attached */
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(gegenkontoIBAN); /* ..but keep the iban */
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][7]  hat nun folgenden Inhalt: (IBAN)                : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(7));
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(gegenkontoBIC);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][8]  hat nun folgenden Inhalt: (BIC)                 : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(8));
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(gegenkontoName);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(9));
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(gegenkontoNummer);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(10));
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(gegenkontoBLZ);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(11));

                        // Index 12 is a comment built for card rows whose column 6 holds a
                        // currency other than EUR. It lists foreign amount, currency and rate on
                        // separate lines; otherwise it is empty.
                        if (isCreditcard && !StringCharUtils.isNullOrEmptyOrNothing(dataResponseMatrixArray[i][6]) && !dataResponseMatrixArray[i][6].equals("EUR"))
                        {
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add("Ursprünglicher Betrag: "+dataResponseMatrixArray[i][5].trim()+"\nUrsprüngliche Währung: "+dataResponseMatrixArray[i][6].trim()+"\nWechselkurs: "+ dataResponseMatrixArray[i][7].trim()); /* foreign-currency info as comment */
                        } else /* if not set or it is EUR */
                        {
                            ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                        }
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][12] hat nun folgenden Inhalt: (Kommentar)           : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(12));
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(new String());
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][13] hat nun folgenden Inhalt: (Primanotakennzeichen): "+((ArrayList)transactionDataList.get(arrayRowCount)).get(13));

                        // Indices 14 to 16 hold the KREF, EREF and MREF values. Each takes the
                        // text after its keyword up to the next space, so only the first word is
                        // kept: "EREF+ABC123 SVWZ+..." gives "ABC123".
                        String krefText = ""; /* Customer reference of paying party */
                        if (shrinkedPurpText.contains("KREF+"))
                        {
                            krefText = StringCharUtils.shrinkString(StringCharUtils.getSubString(shrinkedPurpText, shrinkedPurpText.indexOf("KREF+")+5, shrinkedPurpText.indexOf(" ",shrinkedPurpText.indexOf("KREF+")+5)));
                        }
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(krefText);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][14] hat nun folgenden Inhalt: (Kundenreferenz)      : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(14));

                        String erefText = ""; /* End to End reference */
                        if (shrinkedPurpText.contains("EREF+"))
                        {
                            erefText = StringCharUtils.shrinkString(StringCharUtils.getSubString(shrinkedPurpText, shrinkedPurpText.indexOf("EREF+")+5, shrinkedPurpText.indexOf(" ",shrinkedPurpText.indexOf("EREF+")+5)));
                        }
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(erefText);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(15));

                        String mrefText = ""; /* Mandate reference */
                        if (shrinkedPurpText.contains("MREF+"))
                        {
                            mrefText = StringCharUtils.shrinkString(StringCharUtils.getSubString(shrinkedPurpText, shrinkedPurpText.indexOf("MREF+")+5, shrinkedPurpText.indexOf(" ",shrinkedPurpText.indexOf("MREF+")+5)));
                        }
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(mrefText);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(16));
                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(transactionid);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][17] hat nun folgenden Inhalt: (Transaktions-ID)     : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(17));

                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(i+1);
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(18));

                        ((ArrayList)transactionDataList.get(arrayRowCount)).add(false); /* marker whether the transaction already exists */
                        LogTrace.invoke(LogTrace, "[WebSync:Santander] "+getLogMethod+"transactionDataList["+arrayRowCount+"][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : "+((ArrayList)transactionDataList.get(arrayRowCount)).get(19));

                        // Advanced only after all 20 fields were added. A failure in between ends
                        // the whole run, so no partial row is returned.
                        arrayRowCount++;
                    } catch (final Exception error)
                    {
                        // Any error while building a row aborts the method with the stack trace,
                        // not just that row.
                        isSelfException = true;
                        throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: "+ExceptionUtils.getStackTrace(error));
                    }
                } /* skip empty rows */
            } /* matrixArray loop */

            /** Now we have the array which are not filtered */
            final ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, false, "needTransDateAndOrValutaFusion", externalLogger, externalProgressMonitor);

            // The header always receives the iban argument and a fixed 0.0, even on the card path.
            // The sorted rows follow the header.
            final ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("Santander", iban, amount, availableAmount, 0.0, fromDateSimple, toDateSimple);
            sortetBankArrayListAndData.addAll(sortetTransactionDataList);
            return sortetBankArrayListAndData;
        } catch (final Exception error) {
            // Flagged exceptions reach the caller with their message only. Anything else gets a
            // generic prefix and the full stack trace.
            if (isSelfException) {
                throw new Exception(error.getMessage());
            } else {
                throw new Exception("Exception beim Abrufen der Kontoumsätze: "+ExceptionUtils.getStackTrace(error));
            }
        }
    } /* getTransData-Method for bank for WebSync */
}
