package de.lannelor.finance.websync.institute._archiv.moneyou;

import de.lannelor.finance.websync.utils.StatementWorker;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;
import de.jost_net.OBanToo.SEPA.IBAN;
import de.jost_net.OBanToo.SEPA.Land.SEPALand;
import de.jost_net.OBanToo.SEPA.SEPAException;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holt die Kontoumsätze von der Internetseite ab
 */
public class WebPull {

    /**
     * Zugriffsmethode um die Transaktionsdaten direkt von der MoneYou-Seite abzurufen.
     *
     * @param seleniumWebDriver aktuelles WebDriver-Objekt
     * @param accountNr         Kontonummer (ohne IBAN!)
     * @param fromDateSimple    Vom Datum als String im Format dd.MM.yyyy
     * @param toDateSimple      Bis Datum als String im Format dd.MM.yyyy (optional, bei Leer wird bis aktuellem Datum abgerufen)
     * @param externalLogger      Externe Logging-Klasse
     * @param externalDialogInterface Externe Interface-Klasse für Dialog-Fenster
     * @param externalProgressMonitor Externe Progress-Bar
     * @return Liefert eine ArrayList mit dem Kopf aus StatementWorker.createBankArrayListHeader, gefolgt von den sortierten Umsatzzeilen.
     * Jede Umsatzzeile ist eine ArrayList mit folgendem Aufbau:
     * <p>
     * Inhalt in jeweiliger Zeile = ArrayIndex
     * Datum                              = 0
     * Valuta / Wertestellung             = 1
     * Betrag                             = 2    Nummer (double)
     * Saldo                              = 3    Nummer (double)
     * Währung                            = 4    String (3-stellig)
     * Umsatzart                          = 5    String
     * Verwendungszweck                   = 6    String
     * IBAN            (des Gegners)      = 7    String
     * BIC             (des Gegners)      = 8    String
     * Gegenkonto Name                    = 9    String (des Gegners)
     * Gegenkonto Nummer                  = 10   String (des Gegners)
     * BLZ                                = 11   String (des Gegners)
     * Kommentar bzw. extern geaenderter Buchungstext  = 12    String (optional)
     * Primanotazeichen                   = 13   String (optional)
     * Kundenreferenz                     = 14   String (optional)
     * End-To-End-Referenz                = 15   String (optional)
     * Mandatsreferenz                    = 16   String (optional)
     * Transaktions-ID                    = 17   String (optional)
     * <p>
     * Zeilennummer des Auszugs           = 18   Nummer
     * <p>
     * Vorhanden (true/false)             = 19   Boolean
     * @throws Exception Exception wenn ein Fehler beim Abrufen oder Verarbeiten auftritt
     */
    @SuppressWarnings({"unused", "unchecked"})
    public static ArrayList getTransData(WebDriver seleniumWebDriver, String accountNr, String fromDateSimple, String toDateSimple, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception {

        /*
         * externalLogger als Class-Type mitgegeben,
         * Interface-Klasse dann nutzen zum loggen wie folgt:
         *
         * LogInfo.invoke(LogInfo, "string textstring");
         */
        Method LogInfo = externalLogger.getMethod("info", String.class);
        // getMethod throws if the class has no public method of this name taking one String (or
        // int, for the monitor). That happens before the try, so the exception reaches the caller
        // unwrapped. All of the calls below pass the Method object itself as the receiver.
        Method LogDebug = externalLogger.getMethod("debug", String.class);
        Method LogTrace = externalLogger.getMethod("trace", String.class);
        Method MonitorSetPercent = externalProgressMonitor.getMethod("setPercentComplete", int.class);

        String getLogMethod = "[getTransData] ";

        // When this flag is set, the outer catch rethrows only the message, so the texts built
        // here reach the caller without a second "Exception beim Abrufen" prefix. Every inner
        // throw sets the flag just before it throws. Anything else that escapes is wrapped with
        // its full stack trace.
        boolean isSelfException = false;

        //Objekte für das ArrayList Rückgabe Objekt mit den ausgelesenen Kontoumsätze
        String transData;
        String[] dataResponse;

        /*
         * =======================================================================================================================================
         * Wartezeiten für das Laden der Seitenelemente
         * =======================================================================================================================================
         */
        WebDriverWait wait = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(30));
        // The long wait covers page loads; the short one only checks for the optional load-more
        // area.
        WebDriverWait wait2 = new WebDriverWait(seleniumWebDriver, Duration.ofSeconds(2));

        try {

            // ============================================================================
            // Dann die Liste der Tagesgeld-Konten zum aktuellem Kunden abrufen / bzw.
            // zur Cookie-bezogenen Inital-Seite.

            wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//a[@href='/persoenlicheseite/tagesgeld']")));

            WebElement accountsListURL = seleniumWebDriver.findElement(By.xpath("//a[@href='/persoenlicheseite/tagesgeld']"));

            LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "Click " + accountsListURL);

            try {
                accountsListURL.click();
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                // The hash of the window handle is logged so that a switched or replaced window
                // shows up in the debug log.
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "accountsList: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());

            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }


            String pageLoginResponse = seleniumWebDriver.getPageSource();

            try {
                // The error message from this check is passed on as it is. The flag is set, so the
                // outer catch adds no stack trace.
                WebUtils.checkSeleniumResponseHasError(pageLoginResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
            }


            // ============================================================================
            // Suche nach dem Block mit dem Daten vom Tagesgeld-Konto
            //
            try {
                // A 30-second timeout here is reported as "no savings accounts", not as a page
                // error.
                wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath("//div[contains(@id,'savingsAccountBlock')]")));

            } catch (Exception waiterror) {
                isSelfException = true;
                throw new Exception("Kein Tagesgeldkonto-Block gefunden (scheinbar keine Konten vorhanden): " + waiterror.getMessage());
            }


            // ============================================================================
            // Dann das HTML-Element rausholen, z.B. "//a[contains(@id,'lnkSADetail_11000000000_00')]"
            //
            WebElement kontoDetailsLink;

            try {
                // contains() matches any link whose id holds accountNr as a substring, and
                // findElement takes the first match in document order.
                kontoDetailsLink = seleniumWebDriver.findElement(By.xpath("//a[contains(@id,'lnkSADetail_') and contains(@id,'" + accountNr + "')]"));
            } catch (Exception error2) {
                isSelfException = true;
                throw new Exception("Angegebene Kontonummer oder Kontodetails-Link nicht gefunden, prüfen Sie Ihre Angaben oder melden Sie den Fehler im Forum");
            }

            // ============================================================================
            // Und dann auf diesen Klicken und warten bis die Seite geladen wurde und alle Daten abrufen

            try {

                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "Click " + kontoDetailsLink);

                kontoDetailsLink.click();

                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "account-details: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());

            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
            }


            // -------
            // (1.) Auf richtige Seite redirected? (inklusive: Zugangsdaten ungültig :: dann aber auch redirect auf login)
            // -------
            String accdetailResponse = seleniumWebDriver.getPageSource();

            try {
                WebUtils.checkSeleniumResponseHasError(accdetailResponse, seleniumWebDriver, externalLogger, externalProgressMonitor, externalDialogInterface);
            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Fehlermeldung des Servers: " + error.getMessage());
            }


            // ============================================================================
            // Dann alle Daten zum Konto abrufen, zum Beispiel der Saldo usw.
            //

            /*
             * -------------------------------------
             * (2.) Kontosaldo auslesen
             * -------------------------------------
             */
            String kontoSaldoString;
            String kontoSaldoStringHelp;
            // NaN is never returned: either the parse below assigns a value, or an exception ends
            // the method first.
            double kontoSaldo = Double.NaN;

            try {

                kontoSaldoStringHelp = seleniumWebDriver.findElement(By.xpath("//div[@class='myEm mynofloat']")).getText();

                LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "Ausgelesener nicht formatierter RAW-Saldo aus der Seite:\n" + kontoSaldoStringHelp);

                kontoSaldoString = kontoSaldoStringHelp;

            } catch (Exception error) {
                isSelfException = true;
                throw new Exception("Auslesen des Saldo fehlgeschlagen: " + ExceptionUtils.getStackTrace(error));
            }

            // The parse runs outside the inner try, so a format failure is not marked as a self
            // exception. It reaches the caller with its stack trace.
            kontoSaldo = Double.parseDouble(StringCharUtils.parseAndFormatAmount(kontoSaldoString, externalLogger));

            LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "Ausgelesener und formatierter Saldo aus der Seite: " + kontoSaldo);


            /*
             * -------------------------------------
             * (3.) Kontotitel und IBAN auslesen
             * -------------------------------------
             */

            String accountTitle = null;
            String accountIBAN = null;

            try {
                // After this block both values are non-null, which the trim calls in the
                // counterparty comparison below rely on.
                accountTitle = seleniumWebDriver.findElement(By.xpath("(//div[@class='myPageheader']/h1)")).getText();
                accountIBAN = seleniumWebDriver.findElement(By.xpath("(//div[@class='myPageheader']/div)")).getText();

            } catch (Exception error1) {
                isSelfException = true;
                throw new Exception("Auslesen des Titel und IBAN fehlerhaft: " + ExceptionUtils.getStackTrace(error1));
            }


            LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "Kontotitel: " + accountTitle + "   IBAN: " + accountIBAN);


            // This counts both the pending rows and the filtered rows. It appears in the "Anzahl
            // der Transaktionen" line and is not used to build the list.
            int transactionsCount = 0;


            //Setzen des Startbefehl in das Status/Percent-Fenster:
            MonitorSetPercent.invoke(MonitorSetPercent, 30);

            /*
             * ========================================================================================================================================
             * -----------------------
             * 1. VORGEMERKTE Data-Block auslesen
             * -----------------------
             *
             * die Umsätze die bereits angezeigt werden und wohl schon im Kontosaldo sind
             */

            String transDataRows = "";
            boolean haveTransSection = false;

            Iterable<WebElement> dataBlock = null;
            try {
                // findElements returns an empty list when there are no rows. Only a missing
                // transferResults container throws, so haveTransSection means the container
                // exists, even if it holds zero rows.
                dataBlock = seleniumWebDriver.findElement(By.id("transferResults")).findElements(By.xpath(".//div[@data-panelid='pnlTransactionDetail']"));

                //so now we detect failure exception if not exists
                haveTransSection = true;

            } catch (Exception ignored) {
                // kein Transaktionsbereich vorhanden
            }


            // Without the container, no filter is set and no rows are read. The statement then
            // holds only the header, toDateSimple keeps its passed value, and the count is 0.
            if (haveTransSection) {

                LogInfo.invoke(LogInfo, "[WebSync:MoneYou] zukünftige Transaktionen auslesen die bereits angezeigt werden und wohl schon im Kontosaldo sind...");


                // Alle Daten der Vorgemerkten Buchungen
                for (WebElement rawTransaction : dataBlock) {

                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "raw text from future-transaction to check:\n" + rawTransaction.getText());

                    /*
                     * Rohe Transaktionsdaten:
                     */
                    String Buchungsdatum = rawTransaction.getAttribute("data-transactiondate").trim();
                    String Valuta = rawTransaction.getAttribute("data-interestdate").trim();
                    String Umsatzart = rawTransaction.getAttribute("data-transactiontext").trim();
                    String Empfaengername = rawTransaction.getAttribute("data-totitle").trim();
                    String EmpfaengerIBAN = rawTransaction.getAttribute("data-toiban").trim();
                    String Sendername = rawTransaction.getAttribute("data-fromtitle").trim();
                    String SenderIBAN = rawTransaction.getAttribute("data-fromiban").trim();
                    String Verwendungszweck = rawTransaction.getAttribute("data-comment").replace(";", ",").trim();
                    String Betrag = rawTransaction.getAttribute("data-amount").trim();


                    // Betrag kommt immer ohne minus oder sonstiges Zeichen ... am Aussehen im HTML wird aber umgedreht wenn diese ein Minus hat
                    if (rawTransaction.getAttribute("class").contains("myNegative")) {
                        Betrag = "-" + Betrag;
                    }


                    // Nur Transaktionen mit einem Datum in der ZUKUNFT werden hier übernommen,
                    // bei der ersten Transaktion die nicht in der Zukunft liegt wird abgebrochen
                    // um dann darunter die Filter setzen zu können

                    long currentDate = new Date().getTime();

                    long transDate = new SimpleDateFormat("dd.MM.yyyy").parse(Buchungsdatum).getTime();

                    // Each date is parsed as midnight, while currentDate is the current moment, so
                    // a booking dated today counts as not in the future and ends the loop. The
                    // break assumes the list is ordered newest first: every row after the first
                    // non-future one is skipped, whatever its date.
                    if (transDate <= currentDate) {

                        LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "this transaction is not in the future, abort ..." + rawTransaction);
                        break;
                    }


                    // The nine fields are Buchungsdatum, Valuta, Umsatzart, to-name, to-IBAN,
                    // from-name, from-IBAN, comment and amount. This order must match the column
                    // header built below and the indices 0 to 8 read back in the matrix loop.
                    // Semicolons in the comment were replaced with commas above, so the comment
                    // cannot add columns.
                    transDataRows += Buchungsdatum + ";" + Valuta + ";" + Umsatzart + ";" + Empfaengername + ";" + EmpfaengerIBAN + ";" + Sendername + ";" + SenderIBAN + ";" + Verwendungszweck + ";" + Betrag + "\n";

                    transactionsCount++;
                }

                /*
                 * Erst mal klicken um den Filter aufzuklappen
                 */

                WebElement filterFormField = seleniumWebDriver.findElement(By.id("lnkSavingsAccountFilter"));

                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "filterFormField: " + filterFormField);

                filterFormField.click();
                SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                // This pause gives the filter panel time to open before its fields are looked up.
                // The JS/jQuery wait alone is not relied on for that.
                Thread.sleep(1000L);


                // Hier gibt es dann im Formular die Felder: fromDateField, toDateField und einen Filter:
                //

                //FilterPeriodMin -> FromDate
                //FilterPeriodMax -> ToDate (now date)

                String dateNowSimple = null;

                // An empty to-date is replaced by today in the same dd.MM.yyyy format.
                // toDateSimple is reassigned so that the statement text and the list header show
                // the real end of the range.
                if (!StringCharUtils.isNullOrEmptyOrNothing(toDateSimple)) {
                    dateNowSimple = toDateSimple;
                } else {
                    dateNowSimple = new SimpleDateFormat("dd.MM.yyyy").format(new Date());

                    // if empty the current date is used as ToDate
                    toDateSimple = dateNowSimple;
                }


                WebElement fromDateField = seleniumWebDriver.findElement(By.id("FilterPeriodMin"));
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "fromDateField: " + fromDateField);

                WebElement toDateField = seleniumWebDriver.findElement(By.id("FilterPeriodMax"));
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "toDateField: " + toDateField);


                try {

                    fromDateField.click();
                    // sendKeys types into the fields as they are, so the dates are exact only if
                    // the fields start empty. The click first gives each field focus.
                    fromDateField.sendKeys(fromDateSimple);

                    toDateField.click();
                    toDateField.sendKeys(toDateSimple);


                    // This pause lets the date inputs settle before the search button is clicked.
                    Thread.sleep(1000L);


                } catch (Exception error) {
                    isSelfException = true;
                    throw new Exception("Fehler beim setzen der Abrufzeitraum-Werte oder des Anfordern-Button (siehe Log - Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.)\nLog-Eintrag: " + ExceptionUtils.getStackTrace(error));
                }


                // giving the XPath for submit
                WebElement searchButton = seleniumWebDriver.findElement(By.xpath("//button[contains(text(),'Suchen')]"));
                LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "searchButton: " + searchButton);


                if (searchButton == null) {
                    isSelfException = true;
                    throw new Exception("Der Suchen-Button bzw. Filtern-Button konnte nicht gefunden werden! (Null)");
                }


                try {

                    searchButton.click();

                    SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);

                    LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "searchButton.click: current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());

                } catch (Exception error) {
                    isSelfException = true;
                    throw new Exception("WebDriver-Fehler: " + ExceptionUtils.getStackTrace(error));
                }

                seleniumWebDriver.getPageSource();


                MonitorSetPercent.invoke(MonitorSetPercent, 45);


                /*
                 * ========================================================================================================================================
                 * -----------------------
                 * 2. Data-Row Detail-Block nun wenn Transaktionen vorhanden mit den Filtern auslesen
                 * -----------------------
                 *
                 * Die Ergebnisse werden per AJAX nachgeladen, daher wird auf das Styling der Ergebnis-Bereiche geprüft
                 * (noTransferResults sichtbar bzw. transferResults unsichtbar = keine Umsätze)
                 */
                wait.until(ExpectedConditions.presenceOfElementLocated(By.id("transferResults")));


                WebElement transferResults = seleniumWebDriver.findElement(By.id("transferResults"));

                WebElement noTransferResults = seleniumWebDriver.findElement(By.id("noTransferResults"));


                LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "style of transferResults (after Search): " + transferResults.getAttribute("style"));
                LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "style of noTransferResults (after Search): " + noTransferResults.getAttribute("style"));


                // The exact style strings decide the empty case. The text appended here has no
                // dotted date in its first field, so the matrix loop skips it, and the statement
                // then lists only the pending rows counted above.
                if (noTransferResults.getAttribute("style").equals("display: block;") || transferResults.getAttribute("style").equals("display: none;")) {
                    // nothing todo here

                    transDataRows += "Im gewähltem Abrufzeitraum sind keine Transaktionen vorhanden";


                } else {

                    // Click Load more data till end, this is until we reach the DIV with style>display:none with ID=LoadMoreButton
                    try {
                        // The 2-second wait is used only here, so a page without a load-more area
                        // costs 2 seconds rather than 30.
                        wait2.until(ExpectedConditions.presenceOfElementLocated(By.id("LoadMoreButton")));

                        WebElement loadMoreArea = seleniumWebDriver.findElement(By.id("LoadMoreButton"));

                        // The loop clicks until the area's style is exactly "display: none;"; it
                        // has no other limit. The button is looked up again on each pass after the
                        // page reloads. If the area or the button is not found within the wait,
                        // the loop ends as a normal "nothing more to load".
                        while (!loadMoreArea.getAttribute("style").equals("display: none;")) {

                            WebElement loadMoreButton = seleniumWebDriver.findElement(By.id("btnShowMore"));
                            loadMoreButton.click();
                            SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
                        }

                    } catch (TimeoutException | NoSuchElementException error) {

                        LogDebug.invoke(LogDebug, "[WebSync:MoneYou] Kein Button  zum Anzeigen weiterer Transaktionen vorhanden");
                    }


                    // The list is queried again after all loading, because the earlier result was
                    // taken before filtering and loading more rows.
                    dataBlock = seleniumWebDriver.findElement(By.id("transferResults")).findElements(By.xpath(".//div[@data-panelid='pnlTransactionDetail']"));

                    int datacount = ((ArrayList) dataBlock).size();
                    int dataround = 0;

                    // Alle Daten der Buchungen
                    for (WebElement rawTransaction : dataBlock) {

                        // ** we calculate here and reach the value of 75 on finish
                        double MonitorPercent = 45.0 + (30.0 / datacount) * (dataround + 1);

                        // The bar moves from 45 to 75 across the rows. With datacount 4 the values
                        // are 52, 60, 67 and 75 after the int cast. The division only happens
                        // inside the loop, so an empty list never divides by zero.
                        MonitorSetPercent.invoke(MonitorSetPercent, (int) MonitorPercent);

                        dataround++;


                        LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "raw text from transaction to read:\n" + rawTransaction.getText());

                        /*
                        Aufbau eines Transaktions-Blocks:
                        <div data-panelid="pnlTransactionDetail" data-transactionid="data.TransactionId" class="ng-scope" data-fromiban="[[data.FromIBAN]]" data-toiban="[[data.ToIBAN]]" data-fromtitle="[[data.FromTitle]]" data-totitle="[[data.ToTitle]]" data-amount="[[data.Amount]]" data-interestdate="[[data.InterestDate]]" data-transactiondate="[[data.TransactionDate]]" data-comment="[[data.PaymentRef]]" data-transactiontext="[[data.TransactionText]]" data-idx="[[data.idx]]">
                         */

                        String buchungsdatum = rawTransaction.getAttribute("data-transactiondate").trim();
                        String valuta = rawTransaction.getAttribute("data-interestdate").trim();
                        String umsatzart = rawTransaction.getAttribute("data-transactiontext").trim();
                        String empfaengername = rawTransaction.getAttribute("data-totitle").trim();
                        String empfaengerIBAN = rawTransaction.getAttribute("data-toiban").trim();
                        String sendername = rawTransaction.getAttribute("data-fromtitle").trim();
                        String senderIBAN = rawTransaction.getAttribute("data-fromiban").trim();
                        String verwendungszweck = rawTransaction.getAttribute("data-comment").replace(";", ",").trim();
                        String betrag = rawTransaction.getAttribute("data-amount").trim();


                        // Betrag kommt immer ohne minus oder sonstiges Zeichen ... am Aussehen im HTML wird aber umgedreht wenn diese ein Minus hat
                        if (rawTransaction.getAttribute("class").contains("myNegative")) {
                            betrag = "-" + betrag;
                        }


                        //
                        // now detect date is not in trans. range of values
                        // if data (buchungsdate of trans in array row) is lower then set request date from-date
                        // then no further alloc of data in array row works instead stopps loop [dataBlock] at all
                        //

                        long getDateTime = new SimpleDateFormat("dd.MM.yyyy").parse(fromDateSimple).getTime();
                        // Both dates must be in dd.MM.yyyy form. A ParseException from either one
                        // is not caught here, so it reaches the outer catch and the caller gets
                        // the full stack trace. SimpleDateFormat is lenient by default, so a day
                        // such as 32.01.2024 rolls over into February instead of failing.
                        long buchungsDateTime = new SimpleDateFormat("dd.MM.yyyy").parse(buchungsdatum).getTime();

                        // The comparison is strict, so a booking on the from-date itself is kept.
                        // Like the pending loop above, this relies on newest-first order: the
                        // first older booking ends reading, and every row below it is dropped even
                        // if it is newer.
                        if (buchungsDateTime < getDateTime) {
                            LogDebug.invoke(LogDebug, "[WebSync:MoneYou] " + getLogMethod + "Buchungsdatum '" + buchungsdatum + "' außerhalb des Abrufzeitraums, daher keine weitere Verarbeitung");
                            break;
                        }


                        transDataRows += buchungsdatum + ";" + valuta + ";" + umsatzart + ";" + empfaengername + ";" + empfaengerIBAN + ";" + sendername + ";" + senderIBAN + ";" + verwendungszweck + ";" + betrag + "\n";

                        transactionsCount++;


                    } //foreach finish


                }
            } //haveTransSection - END if

            // Strukturierten String nun per Format bauen ->  Den Metadaten und auszulesenden Sachen
            transData = "" +
                    "Automatisch generierter Kontoauszug für ein Konto der MoneYou (ABN AMRO Bank)" + "\n" +
                    "\n" +
                    "\n" +
                    "Kontotitel:;" + accountTitle + "\n" +
                    "IBAN:;" + accountIBAN + "\n" +
                    "Datum des Auszugs:;" + new Date() + "\n" +
                    "Zeitraum:;" + fromDateSimple + " bis " + toDateSimple + "\n" +
                    "Anzahl der Transaktionen:;" + transactionsCount + "\n" +
                    "Kontostand:;" + kontoSaldo + "\n" +
                    "" + "\n" +
                    "Buchungsdatum;Valutadatum;Umsatzart;Empfänger Name;Empfänger IBAN;Absender Name;Absender IBAN;Verwendungszweck;Betrag" + "\n" +
                    "" + transDataRows;


            // The full statement text, names and IBANs included, is written at trace level.
            LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "TransData: \n\n====================== BEGIN DATA ======================\n" + transData + "\n======================= END DATA =======================\n");


            dataResponse = new String[2];

            // Daten sind drin im String
            dataResponse[0] = transData;

            // Saldo noch mit drin
            dataResponse[1] = Double.toString(kontoSaldo);

            /*
             * Daten aus dem CSV-String in eine Matrix einlesen und die Umsatzzeilen in einzelne ArrayListen abspeichern
             */

            String[][] matrixArrayData = null;
            // The separator ';' must match the one used to build transData above. Otherwise every
            // line becomes a single column.
            matrixArrayData = StringCharUtils.data2matrixArray(transData, '\"', ';', externalLogger);

            ArrayList transactionDataList = new ArrayList();
            int arrayRowCount = 0;

            // The matrix holds every line of transData, including the title, the key/value
            // metadata lines, the column header and the no-transactions text. Only lines that pass
            // the date-shape check below become transaction rows. Null rows and rows whose first
            // field is blank are skipped first.
            for (int i = 0; i < matrixArrayData.length; i++) {

                /* ---------------------------------------------------------------------------------------------
                 * Prüfen ob die Zeile nicht leer oder leerzeichengefüllt leer ist, dies soll übersprungen werden
                 */
                if (matrixArrayData[i] != null && !StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][0])) {

                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "matrixArrayData: Zeile Nr. " + i + " wurde beachtet da diese nicht leer ist ... und wird nun auf eine Umsatzzeile geprüft ...");

                } else {
                    continue;
                }


                /*
                 * Prüfen ob in der CSV-Reihe es sich um eine Umsatzreihe handelt die das richtige Format hat Zahl.Zahl.Zahl
                 * (Buchungsdatum und Valuta), sonst wird sie übersprungen
                 */
                try {
                    // Both column 0 and column 1 must split on dots into at least three numeric
                    // parts, as in 05.03.2024. Metadata lines such as "Kontotitel:" fail the
                    // number parse and are skipped. A booking with an empty Valuta also fails,
                    // because "".split gives [""], so that booking is dropped without a message.
                    String[] CheckColumn = matrixArrayData[i][0].trim().split("\\.");
                    float testnumber = Float.parseFloat(CheckColumn[0]); // wir testen hier ob das eine Nummer ist
                    testnumber = Float.parseFloat(CheckColumn[1]); // wir testen hier ob das eine Nummer ist
                    testnumber = Float.parseFloat(CheckColumn[2]); // wir testen hier ob das eine Nummer ist

                    String[] CheckColumn2 = matrixArrayData[i][1].trim().split("\\.");
                    float testnumber2 = Float.parseFloat(CheckColumn2[0]); // wir testen hier ob das eine Nummer ist
                    testnumber2 = Float.parseFloat(CheckColumn2[1]); // wir testen hier ob das eine Nummer ist
                    testnumber2 = Float.parseFloat(CheckColumn2[2]); // wir testen hier ob das eine Nummer ist

                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] matrixArrayData: OK - diese hat die Kriterien für eine Umsatzzeile und wird nun ausgelesen ...");

                } catch (NumberFormatException error) {
                    // Fehler, dann war das hier keine Zahl bzw. kein Umsatz
                    continue;
                } catch (ArrayIndexOutOfBoundsException error) {
                    // Fehler, dann war das hier keine Zahl bzw. kein Umsatz
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + error.toString());
                    // This exception covers first columns with fewer than three dot parts, and
                    // rows that have no second column at all.
                    continue;
                }


                /*
                 * ---------------------------------------------------------------------------------------------
                 * Wenn wir hier ankommen, müssen die Daten vollständig/korrekt sein
                 * ---------------------------------------------------------------------------------------------
                 */

                try {

                    /*
                     * ===============================
                     * Array-Daten in die Liste setzen (Aufbau siehe Methodenbeschreibung)
                     * ===============================
                     */

                    // "transactionDataList" in "Zeilen" - für neue Transaktion
                    transactionDataList.add(new ArrayList());


                    // "transactionDataList" DIE LETZTE ZEILE 0  STELLE (also die 0 jeder Umsatzzeile)
                    // Datum                              = 0

                    String[] arraydatum = matrixArrayData[i][0].trim().split("\\.");
                    ((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10)));
                    // The month is passed minus one. For example, "05.03.2024" becomes
                    // SysUtils.getDate(2024, 2, 5).
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][0]  hat nun folgenden Inhalt: (Datum)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(0));


                    // "transactionDataList" DIE LETZTE ZEILE 1  STELLE (also die 1 jeder Umsatzzeile)
                    // Valuta / Wertestellung             = 1

                    String[] arrayvaluta = matrixArrayData[i][1].trim().split("\\.");
                    ((ArrayList) transactionDataList.get(arrayRowCount)).add(SysUtils.getDate(Integer.parseInt(arrayvaluta[2], 10), Integer.parseInt(arrayvaluta[1], 10) - 1, Integer.parseInt(arrayvaluta[0], 10)));
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][1]  hat nun folgenden Inhalt: (Valuta)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(1));


                    // "transactionDataList" DIE LETZTE ZEILE 2  STELLE (also die 2 jeder Umsatzzeile)
                    // Betrag                            = 2    Nummer (double)

                    double Betrag = Double.parseDouble(matrixArrayData[i][8].replaceAll("\\.", "").replace(",", "."));
                    ((ArrayList) transactionDataList.get(arrayRowCount)).add(Betrag);
                    // The amount is read in German format: dots are removed as thousands
                    // separators, then the comma becomes the decimal point. For example,
                    // "-1.234,56" becomes "-1234.56", which parses to -1234.56. The sign comes
                    // from the minus added while reading the page.
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][2]  hat nun folgenden Inhalt: (Betrag)              : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(2));


                    // "transactionDataList" DIE LETZTE ZEILE 3  STELLE (also die 3 jeder Umsatzzeile)
                    // Saldo                                = 3    Nummer (double)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add(Double.parseDouble("0"));
                    // Every row gets a balance of 0. Only the current account balance read from
                    // the page goes into the header.
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][3]  hat nun folgenden Inhalt: (Saldo)               : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(3));


                    // "transactionDataList" DIE LETZTE ZEILE 4  STELLE (also die 4 jeder Umsatzzeile)
                    // Währung                            = 4    String (3-stellig)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add("EUR");
                    // The currency is always EUR; it is not read from the page.
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][4]  hat nun folgenden Inhalt: (Währung)             : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(4));


                    // "transactionDataList" DIE LETZTE ZEILE 5  STELLE (also die 5 jeder Umsatzzeile)
                    // Umsatzart                            = 5    String

                    if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][2])) {
                        ((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][2].replaceAll("\\<.*?\\>", "")));
                    } else {
                        ((ArrayList) transactionDataList.get(arrayRowCount)).add("");
                    }
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][5]  hat nun folgenden Inhalt: (Umsatzart)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(5));


                    // "transactionDataList" DIE LETZTE ZEILE 6  STELLE (also die 6 jeder Umsatzzeile)
                    // Verwendungszweck                   = 6    String
                    //
                    // hier noch: stripping html tags  .replaceAll("\\<.*?\\>", "")

                    if (!StringCharUtils.isNullOrEmptyOrNothing(matrixArrayData[i][7])) {
                        ((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][7].replaceAll("\\<.*?\\>", "")));
                    } else {
                        ((ArrayList) transactionDataList.get(arrayRowCount)).add(StringCharUtils.shrinkString(matrixArrayData[i][2].replaceAll("\\<.*?\\>", "")));
                    }
                    // A blank comment falls back to the Umsatzart text, so column 6 holds the
                    // Umsatzart whenever the comment is empty.
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][6]  hat nun folgenden Inhalt: (Verwendungszweck)    : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(6));


                    // "transactionDataList" DIE LETZTE ZEILE 7  STELLE (also die 7 jeder Umsatzzeile)
                    // IBAN            (des Gegners)      = 7    String

                    String toTitle = matrixArrayData[i][3].trim();
                    String toIBAN = matrixArrayData[i][4].replaceAll("\\s+", "").trim();
                    String fromTitle = matrixArrayData[i][5].trim();
                    String fromIBAN = matrixArrayData[i][6].replaceAll("\\s+", "").trim();


                    //wir speichern hier auf jedenfall den IBAN als Gegenkonto!
                    String gegenkontoName = "";
                    String gegenkontoIBAN = "";
                    String gegenkontoNR = "";
                    String gegenkontoBLZ = "";


                    // The sender counts as the counterparty only if both its name and its IBAN
                    // differ from the own account; a match on either one marks it as the own side.
                    // IBANs are compared with all whitespace removed on both sides. If neither
                    // branch applies, all four counterparty fields stay empty strings.
                    if (!fromTitle.equals(accountTitle.trim()) && !fromIBAN.equals(accountIBAN.replaceAll("\\s+", "").trim())) {

                        // Absender ist nicht das eigene Konto -> Absender ist das Gegenkonto
                        // fallback: if fromIBAN is no valid IBAN, then use it as gegenkontoNR

                        IBAN iban = null;
                        try {
                            // If SEPAException is thrown, the raw string becomes the account
                            // number and the BLZ stays empty. The raw string is still stored as
                            // the IBAN below.
                            iban = new IBAN(fromIBAN);
                        } catch (SEPAException error) {
                            LogInfo.invoke(LogInfo, "[WebSync:MoneYou] " + getLogMethod + "new IBAN error (set iban as useraccount-nr): " + error.getMessage());

                            gegenkontoNR = fromIBAN;
                        }


                        // now process, only if iban was generated, IBAN obj not null
                        if (iban != null) {

                            SEPALand land = iban.getLand();


                            // if the length of the bank identifier is unknown for this country, no Konto/BLZ can be taken from the IBAN
                            if (land.getBankIdentifierLength() == null) {

                                LogInfo.invoke(LogInfo, "[WebSync:MoneYou] length of bank identifier unknown for this country, set iban as useraccount-nr");

                                gegenkontoNR = fromIBAN;

                            } else {

                                gegenkontoNR = iban.getKonto();
                                LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "Kontonummer aus IBAN: " + gegenkontoNR);

                                gegenkontoBLZ = iban.getBLZ();
                                LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "BLZ aus IBAN: " + gegenkontoBLZ);

                            }

                        } // end iban != null


                        // Hier noch die Daten Namen und IBAN also 1:1 Brutto übernehmen
                        gegenkontoName = fromTitle;
                        // The name and IBAN are taken as they are, whichever way the IBAN split
                        // turned out.
                        gegenkontoIBAN = fromIBAN;

                    } else if (!toTitle.equals(accountTitle.trim()) && !toIBAN.equals(accountIBAN.replaceAll("\\s+", "").trim())) {

                        // Empfänger ist nicht das eigene Konto -> Empfänger ist das Gegenkonto
                        // fallback same as above case: if toIBAN is no valid IBAN, then use it as gegenkontoNR

                        IBAN iban = null;
                        try {
                            // Same fallback as for the sender: an invalid IBAN becomes the account
                            // number, and the BLZ stays empty.
                            iban = new IBAN(toIBAN);
                        } catch (SEPAException error) {
                            gegenkontoNR = toIBAN;

                            LogInfo.invoke(LogInfo, "[WebSync:MoneYou] " + getLogMethod + "new IBAN error (set iban as useraccount-nr): " + error.getMessage());
                        }

                        // now process, only if iban was generated ,IBAN obj not null
                        if (iban != null) {

                            SEPALand land = iban.getLand();


                            // if the length of the bank identifier is unknown for this country, no Konto/BLZ can be taken from the IBAN
                            if (land.getBankIdentifierLength() == null) {

                                LogInfo.invoke(LogInfo, "[WebSync:MoneYou] length of bank identifier unknown for this country, set iban as useraccount-nr");

                                gegenkontoNR = toIBAN;

                            } else {

                                gegenkontoNR = iban.getKonto();
                                LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "Kontonummer aus IBAN: " + gegenkontoNR);

                                gegenkontoBLZ = iban.getBLZ();
                                LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "BLZ aus IBAN: " + gegenkontoBLZ);

                            }

                        } // end iban != null


                        // Hier noch die Daten Namen und IBAN also 1:1 Brutto übernehmen
                        gegenkontoName = toTitle;
                        gegenkontoIBAN = toIBAN;

                    }

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add(gegenkontoIBAN);
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][7]  hat nun folgenden Inhalt: (IBAN)                : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(7));


                    // "transactionDataList" DIE LETZTE ZEILE 8  STELLE (also die 8 jeder Umsatzzeile)
                    // BIC             (des Gegners)      = 8    String

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add("");
                    // No BIC is read from the page rows, so this column is always empty.
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][8]  hat nun folgenden Inhalt: (BIC)                 : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(8));


                    // "transactionDataList" DIE LETZTE ZEILE 9  STELLE (also die 9 jeder Umsatzzeile)
                    // Gegenkonto Name                    = 9    String (des Gegners)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add(gegenkontoName);
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][9]  hat nun folgenden Inhalt: (Gegenkonto-Name)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(9));


                    // "transactionDataList" DIE LETZTE ZEILE 10 STELLE (also die 10 jeder Umsatzzeile)
                    // Gegenkonto Nummer                  = 10   String (des Gegners)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add(gegenkontoNR);
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][10] hat nun folgenden Inhalt: (Gegenkonto-Nummer)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(10));


                    // "transactionDataList" DIE LETZTE ZEILE 11 STELLE (also die 11 jeder Umsatzzeile)
                    // BLZ                                = 11   String (des Gegners)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add(gegenkontoBLZ);
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][11] hat nun folgenden Inhalt: (Gegenkonto-BLZ)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(11));


                    // "transactionDataList" DIE LETZTE ZEILE 12 STELLE (also die 12 jeder Umsatzzeile)
                    // Kommentar bzw. extern geaenderter Buchungstext  = 12    String (optional)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add("");
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][12] hat nun folgenden Inhalt: (Kommentar)           : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(12));


                    // "transactionDataList" DIE LETZTE ZEILE 13 STELLE (also die 13 jeder Umsatzzeile)
                    // Primanotazeichen                   = 13   String (optional)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add("");
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][13] hat nun folgenden Inhalt: (Primanotakennzeichen): " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(13));


                    // "transactionDataList" DIE LETZTE ZEILE 14 STELLE (also die 14 jeder Umsatzzeile)
                    // Kundenreferenz                     = 14   String (optional)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add("");
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][14] hat nun folgenden Inhalt: (Kundenreferenz)      : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(14));


                    // "transactionDataList" DIE LETZTE ZEILE 15 STELLE (also die 15 jeder Umsatzzeile)
                    // End-To-End-Referenz                = 15   String (optional)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add("");
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][15] hat nun folgenden Inhalt: (EndToEnd-Referenz)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(15));


                    // "transactionDataList" DIE LETZTE ZEILE 16 STELLE (also die 16 jeder Umsatzzeile)
                    // Mandatsreferenz                    = 16   String (optional)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add("");
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][16] hat nun folgenden Inhalt: (Mandatsreferenz)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(16));


                    // "transactionDataList" DIE LETZTE ZEILE 17 STELLE (also die 17 jeder Umsatzzeile)
                    // Transaktions-ID                    = 17   String (optional)

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add("");
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][17] hat nun folgenden Inhalt: (Transaktions-ID)     : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(17));


                    // "transactionDataList" DIE LETZTE ZEILE 18 STELLE (also die 18 jeder Umsatzzeile)
                    // Zeilennummer (Array-Nummer+1 der verarbeiteten CSV-Daten in dieser for-schleife) des Auszugs   = 18    Nummer

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add(Integer.valueOf(i + 1));
                    // This is the 1-based index of the matrix row the transaction came from, not a
                    // running transaction number.
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][18] hat nun folgenden Inhalt: (Zeilennummer-Auszug) : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(18));


                    // "transactionDataList" DIE LETZTE ZEILE 19 STELLE (also die 19 jeder Umsatzzeile)
                    // Vorhanden (true/false)             = 19   Boolean, hier vorerst immer false

                    ((ArrayList) transactionDataList.get(arrayRowCount)).add(Boolean.FALSE);
                    LogTrace.invoke(LogTrace, "[WebSync:MoneYou] " + getLogMethod + "transactionDataList[" + arrayRowCount + "][19] hat nun folgenden Inhalt: (vorhanden? Marker)   : " + ((ArrayList) transactionDataList.get(arrayRowCount)).get(19));


                    // The index moves on only after all twenty fields have been added, so
                    // arrayRowCount always points at the row being filled.
                    arrayRowCount++;

                } catch (Exception error) {
                    // Any failure while building a row ends the whole fetch; the row is not
                    // skipped.
                    isSelfException = true;
                    throw new Exception("Exception beim Verarbeiten/Auslesen des RAW-Kontoauszugs-Array - Log-Eintrag: " + ExceptionUtils.getStackTrace(error));
                }

            } // for finish


            /*
             * +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
             * Array Sortieren
             *
             */

            ArrayList sortetTransactionDataList = StatementWorker.sortBankArrayList(transactionDataList, true, "", externalLogger, externalProgressMonitor);

        /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
         * Kopf für die ArrayList erzeugen und an den Anfang jetzt packen
         */

            ArrayList sortetBankArrayListAndData = StatementWorker.createBankArrayListHeader("MoneYou", accountNr, kontoSaldo, kontoSaldo, 0.0, fromDateSimple, toDateSimple);


        /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
         * Array mit Daten anfügen
         */

            sortetBankArrayListAndData.addAll(sortetTransactionDataList);


            // The header comes first, followed by the rows sorted on their own, so the sort never
            // moves the header.
            return sortetBankArrayListAndData;


        } catch (Exception error) {
            // Self exceptions already carry a prepared message; some of those messages hold a
            // stack trace as text. Everything else is wrapped once with its full stack trace.
            if (isSelfException) {
                throw new Exception(error.getMessage());
            } else {
                throw new Exception("Exception beim Abrufen der Kontoumsätze: " + ExceptionUtils.getStackTrace(error));
            }
        }


    }


}
