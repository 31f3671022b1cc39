package de.lannelor.finance.websync.institute.santanderconsumerbank;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebDriver;

/*
 * Santander
 * - Web Utilities
 */
public class WebUtils
{
    /**
     * The comma makes the selector match either element.
     */
    static final String COOKIE_DETECT_PATH                  = "#usercentrics-root,#uc-center-container";
    static final String COOKIE_ACCEPT_PATH                  = "button[data-testid='uc-accept-all-button']";
    /**
     * These four fields are not final and can be changed at run time, unlike the two cookie
     * selectors above.
     */
    static String       LOADER_CATCHSTRING                  = "LoadingOverlay";
    static String       LOADER_EXCLUSIONS                   = "DummyExclutionCatchString";
    static String       LOADER_PATH                         = "//div[contains(@class,'LoadingOverlay') or contains(@class,'pageLoader')]";
    static String       LOADER_TEXT                         = "LoadingOverlay";
    /**
     * The array is sized to the five indices set in setSerchStrings. Adding a pattern needs a
     * larger array, or index 5 throws ArrayIndexOutOfBoundsException.
     */
    protected static String[] xpathSearchString = new String[5];
    /**
     * The array is sized for the single exclusion set in setSerchExclusionStrings.
     */
    protected static String[] xpathSearchStringExclusion = new String[1];
    
    /**
     * This refills the shared static array on every check. The values are constants, so repeated
     * calls leave the same content.
     */
    protected static void setSerchStrings()
    {
    	// This selects the p element that is the parent of the warning icon, so the whole
    	// paragraph text is read rather than the icon.
    	xpathSearchString[0] = "//*[contains(@class,'iconWarning')]//parent::p";
    	// contains(.) tests the whole string value of a node, so html, body and every ancestor of
    	// the text match as well. The result therefore holds more than one node.
    	xpathSearchString[1] = "//*[contains(.,'504 Gateway Time-out')]";
    	xpathSearchString[2] = "//*[contains(@class,'MuiAlert-message')]";
    	xpathSearchString[3] = "//*[contains(@class,'headline-error')]//parent::div";
    	// The match is restricted to p elements, so the same text inside another tag does not
    	// match.
    	xpathSearchString[4] = "//p[contains(.,'Die Verifizierung ist fehlgeschlagen')]";
    }
    
    protected static void setSerchExclusionStrings()
    {
    	// This text is passed in the exclusion array alongside the search patterns on every check.
    	xpathSearchStringExclusion[0] = "Bitte tragen Sie die korrekte 6-stellige mobileTAN ein";
    }
    
    /**
    Überprüft das Selenium Response Objekt auf bekannte Fehler
    */
   public static void checkSeleniumResponseHasError(String responsePageAsString, WebDriver seleniumWebDriver, Class<?> externalLogger, Class<?> externalProgressMonitor, Class<?> externalDialogInterface) throws Exception
   {
       //Benötigte Methoden der externen Dialog-Instanz
       Method DialogError = externalDialogInterface.getMethod("error", String.class, String.class);
       
       // The maintenance and session checks below run on the raw page string before any XPath
       // check. Each shows the dialog and then throws, so the XPath check is reached only when
       // neither text is present.
       String logIdent = InstitutOptions.LOGIDENT;
       String longName = InstitutOptions.LONG_NAME;
       String errorMessage = null;
       
       //Geplante wartungsarbeiten Finden
       if (responsePageAsString.contains("id=\"wartungsSeite\"") && responsePageAsString.contains("Geplante Wartungsarbeiten"))
       {
           // Both the id attribute, written literally with double quotes, and the headline must be
           // present. The same id written with single quotes does not match.
           errorMessage = "Geplante Wartungsarbeiten\n\nManchmal muss man auch in der digitalen Welt manuell Hand anlegen.\n\nDie "
           				+ "Webseite steht aufgrund von Wartungsarbeiten aktuell nicht zur Verfügung. Wir bitten um Ihr Verständnis.";
           
           //Fehler anzeigen
           DialogError.invoke(DialogError, "Fehlermeldung der " + longName + ":\n\n\n" + errorMessage, InstitutOptions.LOGO_PATH);

           //Exception senden
           errorMessage = StringCharUtils.shrinkString(errorMessage);
           // The dialog shows the text with its line breaks. Only the exception message passes
           // through shrinkString.
           throw new Exception(errorMessage);
       }
       
       //Sitzungsfehler
       else if(responsePageAsString.contains("Die Sitzung wurde zu Ihrer Sicherheit beendet"))
       {
           // This branch is reached only when the maintenance check above did not match.
           errorMessage = "Es ist ein Sitzungsfehler aufgetreten.\n\nDer Bank-Server hat die Sitzung zu Ihrer Sicherheit beendet.";

           //Fehler anzeigen
           DialogError.invoke(DialogError, "Fehlermeldung der " + longName + ":\n\n\n" + errorMessage, InstitutOptions.LOGO_PATH);

           //Exception senden
           errorMessage = StringCharUtils.shrinkString(errorMessage);
           throw new Exception(errorMessage);
       }
           
       // The arrays are filled right before the call, so they hold their patterns even on the
       // first check.
       try
       {
    	   setSerchStrings();
           setSerchExclusionStrings();
    	   SeleniumUtils.checkWebDriverResponse(responsePageAsString, seleniumWebDriver, logIdent, longName, InstitutOptions.LOGO_PATH, xpathSearchString, xpathSearchStringExclusion, externalLogger, externalProgressMonitor, externalDialogInterface);
       }
       catch(Exception error)
       {
           // Only the message survives: the cause and its stack trace are dropped, and any
           // subclass type becomes a plain Exception.
           throw new Exception(error.getMessage());
       }
   }

    /**
     * This builds a new list on every call, with 165 entries sorted by three-letter code. Changes
     * a caller makes to the returned list do not affect later calls.
     */
    public static List<String> getCurrencys()
    {
        //Alle Währungen Liste im ISO 4217 Format
        List<String> iso4217 = new ArrayList<String>();

        // Each entry is "[(" plus the code plus ")", with no closing square bracket, and every
        // entry follows that same pattern.
        iso4217.add("[(AED)"); // {    "alphabetic_code": "AED",    "decimal_digits": "2",    "name": "United Arab Emirates dirham",    "numeric_code": "784" },
        iso4217.add("[(AFN)"); // {    "alphabetic_code": "AFN",    "decimal_digits": "2",    "name": "Afghan afghani",    "numeric_code": "971" },
        iso4217.add("[(ALL)"); // {    "alphabetic_code": "ALL",    "decimal_digits": "2",    "name": "Albanian lek",    "numeric_code": "008" },
        iso4217.add("[(AMD)"); // {    "alphabetic_code": "AMD",    "decimal_digits": "2",    "name": "Armenian dram",    "numeric_code": "051" },
        iso4217.add("[(ANG)"); // {    "alphabetic_code": "ANG",    "decimal_digits": "2",    "name": "Netherlands Antillean guilder",    "numeric_code": "532" },
        iso4217.add("[(AOA)"); // {    "alphabetic_code": "AOA",    "decimal_digits": "2",    "name": "Angolan kwanza",    "numeric_code": "973" },
        iso4217.add("[(ARS)"); // {    "alphabetic_code": "ARS",    "decimal_digits": "2",    "name": "Argentine peso",    "numeric_code": "032" },
        iso4217.add("[(AUD)"); // {    "alphabetic_code": "AUD",    "decimal_digits": "2",    "name": "Australian dollar",    "numeric_code": "036" },
        iso4217.add("[(AWG)"); // {    "alphabetic_code": "AWG",    "decimal_digits": "2",    "name": "Aruban florin",    "numeric_code": "533" },
        iso4217.add("[(AZN)"); // {    "alphabetic_code": "AZN",    "decimal_digits": "2",    "name": "Azerbaijani manat",    "numeric_code": "944" },
        iso4217.add("[(BAM)"); // {    "alphabetic_code": "BAM",    "decimal_digits": "2",    "name": "Bosnia and Herzegovina convertible mark",    "numeric_code": "977" },
        iso4217.add("[(BBD)"); // {    "alphabetic_code": "BBD",    "decimal_digits": "2",    "name": "Barbados dollar",    "numeric_code": "052" },
        iso4217.add("[(BDT)"); // {    "alphabetic_code": "BDT",    "decimal_digits": "2",    "name": "Bangladeshi taka",    "numeric_code": "050" },
        iso4217.add("[(BGN)"); // {    "alphabetic_code": "BGN",    "decimal_digits": "2",    "name": "Bulgarian lev",    "numeric_code": "975" },
        iso4217.add("[(BHD)"); // {    "alphabetic_code": "BHD",    "decimal_digits": "3",    "name": "Bahraini dinar",    "numeric_code": "048" },
        iso4217.add("[(BIF)"); // {    "alphabetic_code": "BIF",    "decimal_digits": "0",    "name": "Burundian franc",    "numeric_code": "108" },
        iso4217.add("[(BMD)"); // {    "alphabetic_code": "BMD",    "decimal_digits": "2",    "name": "Bermudian dollar (customarily known as Bermuda dollar)",    "numeric_code": "060" },
        iso4217.add("[(BND)"); // {    "alphabetic_code": "BND",    "decimal_digits": "2",    "name": "Brunei dollar",    "numeric_code": "096" },
        iso4217.add("[(BOB)"); // {    "alphabetic_code": "BOB",    "decimal_digits": "2",    "name": "Boliviano",    "numeric_code": "068" },
        iso4217.add("[(BOV)"); // {    "alphabetic_code": "BOV",    "decimal_digits": "2",    "name": "Bolivian Mvdol (funds code)",    "numeric_code": "984" },
        iso4217.add("[(BRL)"); // {    "alphabetic_code": "BRL",    "decimal_digits": "2",    "name": "Brazilian real",    "numeric_code": "986" },
        iso4217.add("[(BSD)"); // {    "alphabetic_code": "BSD",    "decimal_digits": "2",    "name": "Bahamian dollar",    "numeric_code": "044" },
        iso4217.add("[(BTN)"); // {    "alphabetic_code": "BTN",    "decimal_digits": "2",    "name": "Ngultrum",    "numeric_code": "064" },
        iso4217.add("[(BWP)"); // {    "alphabetic_code": "BWP",    "decimal_digits": "2",    "name": "Pula",    "numeric_code": "072" },
        iso4217.add("[(BYN)"); // {    "alphabetic_code": "BYN",    "decimal_digits": "2",    "name": "Belarusian ruble",    "numeric_code": "933" },
        iso4217.add("[(BYR)"); // {    "alphabetic_code": "BYR",    "decimal_digits": "0",    "name": "Belarusian ruble",    "numeric_code": "974" },
        iso4217.add("[(BZD)"); // {    "alphabetic_code": "BZD",    "decimal_digits": "2",    "name": "Belize dollar",    "numeric_code": "084" },
        iso4217.add("[(CAD)"); // {    "alphabetic_code": "CAD",    "decimal_digits": "2",    "name": "Canadian dollar",    "numeric_code": "124" },
        iso4217.add("[(CDF)"); // {    "alphabetic_code": "CDF",    "decimal_digits": "2",    "name": "Congolese franc",    "numeric_code": "976" },
        iso4217.add("[(CHE)"); // {    "alphabetic_code": "CHE",    "decimal_digits": "2",    "name": "WIR bank (complementary currency)",    "numeric_code": "947" },
        iso4217.add("[(CHF)"); // {    "alphabetic_code": "CHF",    "decimal_digits": "2",    "name": "Swiss franc",    "numeric_code": "756" },
        iso4217.add("[(CHW)"); // {    "alphabetic_code": "CHW",    "decimal_digits": "2",    "name": "WIR bank (complementary currency)",    "numeric_code": "948" },
        iso4217.add("[(CLF)"); // {    "alphabetic_code": "CLF",    "decimal_digits": "4",    "name": "Unidad de Fomento (funds code)",    "numeric_code": "990" },
        iso4217.add("[(CLP)"); // {    "alphabetic_code": "CLP",    "decimal_digits": "0",    "name": "Chilean peso",    "numeric_code": "152" },
        iso4217.add("[(CNY)"); // {    "alphabetic_code": "CNY",    "decimal_digits": "2",    "name": "Yuan Renminbi",    "numeric_code": "156" },
        iso4217.add("[(COP)"); // {    "alphabetic_code": "COP",    "decimal_digits": "2",    "name": "Colombian peso",    "numeric_code": "170" },
        iso4217.add("[(COU)"); // {    "alphabetic_code": "COU",    "decimal_digits": "2",    "name": "Unidad de Valor Real",    "numeric_code": "970" },
        iso4217.add("[(CRC)"); // {    "alphabetic_code": "CRC",    "decimal_digits": "2",    "name": "Costa Rican colon",    "numeric_code": "188" },
        iso4217.add("[(CUC)"); // {    "alphabetic_code": "CUC",    "decimal_digits": "2",    "name": "Peso convertible",    "numeric_code": "931" },
        iso4217.add("[(CUP)"); // {    "alphabetic_code": "CUP",    "decimal_digits": "2",    "name": "Cuban peso",    "numeric_code": "192" },
        iso4217.add("[(CVE)"); // {    "alphabetic_code": "CVE",    "decimal_digits": "2",    "name": "Cabo Verde escudo",    "numeric_code": "132" },
        iso4217.add("[(CZK)"); // {    "alphabetic_code": "CZK",    "decimal_digits": "2",    "name": "Czech koruna",    "numeric_code": "203" },
        iso4217.add("[(DJF)"); // {    "alphabetic_code": "DJF",    "decimal_digits": "0",    "name": "Djibouti franc",    "numeric_code": "262" },
        iso4217.add("[(DKK)"); // {    "alphabetic_code": "DKK",    "decimal_digits": "2",    "name": "Danish krone",    "numeric_code": "208" },
        iso4217.add("[(DOP)"); // {    "alphabetic_code": "DOP",    "decimal_digits": "2",    "name": "Dominican peso",    "numeric_code": "214" },
        iso4217.add("[(DZD)"); // {    "alphabetic_code": "DZD",    "decimal_digits": "2",    "name": "Algerian dinar",    "numeric_code": "012" },
        iso4217.add("[(EGP)"); // {    "alphabetic_code": "EGP",    "decimal_digits": "2",    "name": "Egyptian pound",    "numeric_code": "818" },
        iso4217.add("[(ERN)"); // {    "alphabetic_code": "ERN",    "decimal_digits": "2",    "name": "Nakfa",    "numeric_code": "232" },
        iso4217.add("[(ETB)"); // {    "alphabetic_code": "ETB",    "decimal_digits": "2",    "name": "Ethiopian birr",    "numeric_code": "230" },
        iso4217.add("[(FJD)"); // {    "alphabetic_code": "FJD",    "decimal_digits": "2",    "name": "Fiji dollar",    "numeric_code": "242" },
        iso4217.add("[(FKP)"); // {    "alphabetic_code": "FKP",    "decimal_digits": "2",    "name": "Falkland Islands pound",    "numeric_code": "238" },
        iso4217.add("[(GBP)"); // {    "alphabetic_code": "GBP",    "decimal_digits": "2",    "name": "Pound sterling",    "numeric_code": "826" },
        iso4217.add("[(GEL)"); // {    "alphabetic_code": "GEL",    "decimal_digits": "2",    "name": "Lari",    "numeric_code": "981" },
        iso4217.add("[(GHS)"); // {    "alphabetic_code": "GHS",    "decimal_digits": "2",    "name": "Ghana cedi",    "numeric_code": "936" },
        iso4217.add("[(GIP)"); // {    "alphabetic_code": "GIP",    "decimal_digits": "2",    "name": "Gibraltar pound",    "numeric_code": "292" },
        iso4217.add("[(GMD)"); // {    "alphabetic_code": "GMD",    "decimal_digits": "2",    "name": "Dalasi",    "numeric_code": "270" },
        iso4217.add("[(GNF)"); // {    "alphabetic_code": "GNF",    "decimal_digits": "0",    "name": "Guinean franc",    "numeric_code": "324" },
        iso4217.add("[(GTQ)"); // {    "alphabetic_code": "GTQ",    "decimal_digits": "2",    "name": "Quetzal",    "numeric_code": "320" },
        iso4217.add("[(GYD)"); // {    "alphabetic_code": "GYD",    "decimal_digits": "2",    "name": "Guyana dollar",    "numeric_code": "328" },
        iso4217.add("[(HKD)"); // {    "alphabetic_code": "HKD",    "decimal_digits": "2",    "name": "Hong Kong dollar",    "numeric_code": "344" },
        iso4217.add("[(HNL)"); // {    "alphabetic_code": "HNL",    "decimal_digits": "2",    "name": "Lempira",    "numeric_code": "340" },
        iso4217.add("[(HRK)"); // {    "alphabetic_code": "HRK",    "decimal_digits": "2",    "name": "Croatian kuna",    "numeric_code": "191" },
        iso4217.add("[(HTG)"); // {    "alphabetic_code": "HTG",    "decimal_digits": "2",    "name": "Gourde",    "numeric_code": "332" },
        iso4217.add("[(HUF)"); // {    "alphabetic_code": "HUF",    "decimal_digits": "2",    "name": "Forint",    "numeric_code": "348" },
        iso4217.add("[(IDR)"); // {    "alphabetic_code": "IDR",    "decimal_digits": "2",    "name": "Rupiah",    "numeric_code": "360" },
        iso4217.add("[(ILS)"); // {    "alphabetic_code": "ILS",    "decimal_digits": "2",    "name": "New Israeli sheqel",    "numeric_code": "376" },
        iso4217.add("[(INR)"); // {    "alphabetic_code": "INR",    "decimal_digits": "2",    "name": "Indian rupee",    "numeric_code": "356" },
        iso4217.add("[(IQD)"); // {    "alphabetic_code": "IQD",    "decimal_digits": "3",    "name": "Iraqi dinar",    "numeric_code": "368" },
        iso4217.add("[(IRR)"); // {    "alphabetic_code": "IRR",    "decimal_digits": "2",    "name": "Iranian rial",    "numeric_code": "364" },
        iso4217.add("[(ISK)"); // {    "alphabetic_code": "ISK",    "decimal_digits": "0",    "name": "Iceland krona",    "numeric_code": "352" },
        iso4217.add("[(JMD)"); // {    "alphabetic_code": "JMD",    "decimal_digits": "2",    "name": "Jamaican dollar",    "numeric_code": "388" },
        iso4217.add("[(JOD)"); // {    "alphabetic_code": "JOD",    "decimal_digits": "3",    "name": "Jordanian dinar",    "numeric_code": "400" },
        iso4217.add("[(JPY)"); // {    "alphabetic_code": "JPY",    "decimal_digits": "0",    "name": "Yen",    "numeric_code": "392" },
        iso4217.add("[(KES)"); // {    "alphabetic_code": "KES",    "decimal_digits": "2",    "name": "Kenyan shilling",    "numeric_code": "404" },
        iso4217.add("[(KGS)"); // {    "alphabetic_code": "KGS",    "decimal_digits": "2",    "name": "Som",    "numeric_code": "417" },
        iso4217.add("[(KHR)"); // {    "alphabetic_code": "KHR",    "decimal_digits": "2",    "name": "Riel",    "numeric_code": "116" },
        iso4217.add("[(KMF)"); // {    "alphabetic_code": "KMF",    "decimal_digits": "0",    "name": "Comoro franc",    "numeric_code": "174" },
        iso4217.add("[(KPW)"); // {    "alphabetic_code": "KPW",    "decimal_digits": "2",    "name": "North Korean won",    "numeric_code": "408" },
        iso4217.add("[(KRW)"); // {    "alphabetic_code": "KRW",    "decimal_digits": "0",    "name": "Won",    "numeric_code": "410" },
        iso4217.add("[(KWD)"); // {    "alphabetic_code": "KWD",    "decimal_digits": "3",    "name": "Kuwaiti dinar",    "numeric_code": "414" },
        iso4217.add("[(KYD)"); // {    "alphabetic_code": "KYD",    "decimal_digits": "2",    "name": "Cayman Islands dollar",    "numeric_code": "136" },
        iso4217.add("[(KZT)"); // {    "alphabetic_code": "KZT",    "decimal_digits": "2",    "name": "Tenge",    "numeric_code": "398" },
        iso4217.add("[(LAK)"); // {    "alphabetic_code": "LAK",    "decimal_digits": "2",    "name": "Kip",    "numeric_code": "418" },
        iso4217.add("[(LBP)"); // {    "alphabetic_code": "LBP",    "decimal_digits": "2",    "name": "Lebanese pound",    "numeric_code": "422" },
        iso4217.add("[(LKR)"); // {    "alphabetic_code": "LKR",    "decimal_digits": "2",    "name": "Sri Lanka rupee",    "numeric_code": "144" },
        iso4217.add("[(LRD)"); // {    "alphabetic_code": "LRD",    "decimal_digits": "2",    "name": "Liberian dollar",    "numeric_code": "430" },
        iso4217.add("[(LSL)"); // {    "alphabetic_code": "LSL",    "decimal_digits": "2",    "name": "Loti",    "numeric_code": "426" },
        iso4217.add("[(LYD)"); // {    "alphabetic_code": "LYD",    "decimal_digits": "3",    "name": "Libyan dinar",    "numeric_code": "434" },
        iso4217.add("[(MAD)"); // {    "alphabetic_code": "MAD",    "decimal_digits": "2",    "name": "Moroccan dirham",    "numeric_code": "504" },
        iso4217.add("[(MDL)"); // {    "alphabetic_code": "MDL",    "decimal_digits": "2",    "name": "Moldovan leu",    "numeric_code": "498" },
        iso4217.add("[(MGA)"); // {    "alphabetic_code": "MGA",    "decimal_digits": "2",    "name": "Malagasy ariary",    "numeric_code": "969" },
        iso4217.add("[(MKD)"); // {    "alphabetic_code": "MKD",    "decimal_digits": "2",    "name": "Denar",    "numeric_code": "807" },
        iso4217.add("[(MMK)"); // {    "alphabetic_code": "MMK",    "decimal_digits": "2",    "name": "Kyat",    "numeric_code": "104" },
        iso4217.add("[(MNT)"); // {    "alphabetic_code": "MNT",    "decimal_digits": "2",    "name": "Tugrik",    "numeric_code": "496" },
        iso4217.add("[(MOP)"); // {    "alphabetic_code": "MOP",    "decimal_digits": "2",    "name": "Pataca",    "numeric_code": "446" },
        iso4217.add("[(MRU)"); // {    "alphabetic_code": "MRU",    "decimal_digits": "2",    "name": "Ouguiya",    "numeric_code": "929" },
        iso4217.add("[(MUR)"); // {    "alphabetic_code": "MUR",    "decimal_digits": "2",    "name": "Mauritius rupee",    "numeric_code": "480" },
        iso4217.add("[(MVR)"); // {    "alphabetic_code": "MVR",    "decimal_digits": "2",    "name": "Rufiyaa",    "numeric_code": "462" },
        iso4217.add("[(MWK)"); // {    "alphabetic_code": "MWK",    "decimal_digits": "2",    "name": "Malawi kwacha",    "numeric_code": "454" },
        iso4217.add("[(MXN)"); // {    "alphabetic_code": "MXN",    "decimal_digits": "2",    "name": "Mexican peso",    "numeric_code": "484" },
        iso4217.add("[(MXV)"); // {    "alphabetic_code": "MXV",    "decimal_digits": "2",    "name": "Mexican Unidad de Inversion (UDI) (funds code)",    "numeric_code": "979" },
        iso4217.add("[(MYR)"); // {    "alphabetic_code": "MYR",    "decimal_digits": "2",    "name": "Malaysian ringgit",    "numeric_code": "458" },
        iso4217.add("[(MZN)"); // {    "alphabetic_code": "MZN",    "decimal_digits": "2",    "name": "Mozambique metical",    "numeric_code": "943" },
        iso4217.add("[(NAD)"); // {    "alphabetic_code": "NAD",    "decimal_digits": "2",    "name": "Namibia dollar",    "numeric_code": "516" },
        iso4217.add("[(NGN)"); // {    "alphabetic_code": "NGN",    "decimal_digits": "2",    "name": "Naira",    "numeric_code": "566" },
        iso4217.add("[(NIO)"); // {    "alphabetic_code": "NIO",    "decimal_digits": "2",    "name": "Cordoba oro",    "numeric_code": "558" },
        iso4217.add("[(NOK)"); // {    "alphabetic_code": "NOK",    "decimal_digits": "2",    "name": "Norwegian krone",    "numeric_code": "578" },
        iso4217.add("[(NPR)"); // {    "alphabetic_code": "NPR",    "decimal_digits": "2",    "name": "Nepalese rupee",    "numeric_code": "524" },
        iso4217.add("[(NZD)"); // {    "alphabetic_code": "NZD",    "decimal_digits": "2",    "name": "New Zealand dollar",    "numeric_code": "554" },
        iso4217.add("[(OMR)"); // {    "alphabetic_code": "OMR",    "decimal_digits": "3",    "name": "Rial Omani",    "numeric_code": "512" },
        iso4217.add("[(PAB)"); // {    "alphabetic_code": "PAB",    "decimal_digits": "2",    "name": "Balboa",    "numeric_code": "590" },
        iso4217.add("[(PEN)"); // {    "alphabetic_code": "PEN",    "decimal_digits": "2",    "name": "Nuevo sol",    "numeric_code": "604" },
        iso4217.add("[(PGK)"); // {    "alphabetic_code": "PGK",    "decimal_digits": "2",    "name": "Kina",    "numeric_code": "598" },
        iso4217.add("[(PHP)"); // {    "alphabetic_code": "PHP",    "decimal_digits": "2",    "name": "Philippine peso",    "numeric_code": "608" },
        iso4217.add("[(PKR)"); // {    "alphabetic_code": "PKR",    "decimal_digits": "2",    "name": "Pakistan rupee",    "numeric_code": "586" },
        iso4217.add("[(PLN)"); // {    "alphabetic_code": "PLN",    "decimal_digits": "2",    "name": "Zloty",    "numeric_code": "985" },
        iso4217.add("[(PYG)"); // {    "alphabetic_code": "PYG",    "decimal_digits": "0",    "name": "Guarani",    "numeric_code": "600" },
        iso4217.add("[(QAR)"); // {    "alphabetic_code": "QAR",    "decimal_digits": "2",    "name": "Qatari rial",    "numeric_code": "634" },
        iso4217.add("[(RON)"); // {    "alphabetic_code": "RON",    "decimal_digits": "2",    "name": "Romanian new leu",    "numeric_code": "946" },
        iso4217.add("[(RSD)"); // {    "alphabetic_code": "RSD",    "decimal_digits": "2",    "name": "Serbian dinar",    "numeric_code": "941" },
        iso4217.add("[(RUB)"); // {    "alphabetic_code": "RUB",    "decimal_digits": "2",    "name": "Russian rouble",    "numeric_code": "643" },
        iso4217.add("[(RWF)"); // {    "alphabetic_code": "RWF",    "decimal_digits": "0",    "name": "Rwanda franc",    "numeric_code": "646" },
        iso4217.add("[(SAR)"); // {    "alphabetic_code": "SAR",    "decimal_digits": "2",    "name": "Saudi riyal",    "numeric_code": "682" },
        iso4217.add("[(SBD)"); // {    "alphabetic_code": "SBD",    "decimal_digits": "2",    "name": "Solomon Islands dollar",    "numeric_code": "090" },
        iso4217.add("[(SCR)"); // {    "alphabetic_code": "SCR",    "decimal_digits": "2",    "name": "Seychelles rupee",    "numeric_code": "690" },
        iso4217.add("[(SDG)"); // {    "alphabetic_code": "SDG",    "decimal_digits": "2",    "name": "Sudanese pound",    "numeric_code": "938" },
        iso4217.add("[(SEK)"); // {    "alphabetic_code": "SEK",    "decimal_digits": "2",    "name": "Swedish krona/kronor",    "numeric_code": "752" },
        iso4217.add("[(SGD)"); // {    "alphabetic_code": "SGD",    "decimal_digits": "2",    "name": "Singapore dollar",    "numeric_code": "702" },
        iso4217.add("[(SHP)"); // {    "alphabetic_code": "SHP",    "decimal_digits": "2",    "name": "Saint Helena pound",    "numeric_code": "654" },
        iso4217.add("[(SLL)"); // {    "alphabetic_code": "SLL",    "decimal_digits": "2",    "name": "Leone",    "numeric_code": "694" },
        iso4217.add("[(SOS)"); // {    "alphabetic_code": "SOS",    "decimal_digits": "2",    "name": "Somali shilling",    "numeric_code": "706" },
        iso4217.add("[(SRD)"); // {    "alphabetic_code": "SRD",    "decimal_digits": "2",    "name": "Surinamese dollar",    "numeric_code": "968" },
        iso4217.add("[(SSP)"); // {    "alphabetic_code": "SSP",    "decimal_digits": "2",    "name": "South Sudanese pound",    "numeric_code": "728" },
        iso4217.add("[(STN)"); // {    "alphabetic_code": "STN",    "decimal_digits": "2",    "name": "Dobra",    "numeric_code": "930" },
        iso4217.add("[(SVC)"); // {    "alphabetic_code": "SVC",    "decimal_digits": "2",    "name": "El Salvador colon",    "numeric_code": "222" },
        iso4217.add("[(SYP)"); // {    "alphabetic_code": "SYP",    "decimal_digits": "2",    "name": "Syrian pound",    "numeric_code": "760" },
        iso4217.add("[(SZL)"); // {    "alphabetic_code": "SZL",    "decimal_digits": "2",    "name": "Lilangeni",    "numeric_code": "748" },
        iso4217.add("[(THB)"); // {    "alphabetic_code": "THB",    "decimal_digits": "2",    "name": "Baht",    "numeric_code": "764" },
        iso4217.add("[(TJS)"); // {    "alphabetic_code": "TJS",    "decimal_digits": "2",    "name": "Somoni",    "numeric_code": "972" },
        iso4217.add("[(TMT)"); // {    "alphabetic_code": "TMT",    "decimal_digits": "2",    "name": "Turkmenistan new manat",    "numeric_code": "934" },
        iso4217.add("[(TND)"); // {    "alphabetic_code": "TND",    "decimal_digits": "3",    "name": "Tunisian dinar",    "numeric_code": "788" },
        iso4217.add("[(TOP)"); // {    "alphabetic_code": "TOP",    "decimal_digits": "2",    "name": "Pa'anga",    "numeric_code": "776" },
        iso4217.add("[(TRY)"); // {    "alphabetic_code": "TRY",    "decimal_digits": "2",    "name": "Turkish lira",    "numeric_code": "949" },
        iso4217.add("[(TTD)"); // {    "alphabetic_code": "TTD",    "decimal_digits": "2",    "name": "Trinidad and Tobago dollar",    "numeric_code": "780" },
        iso4217.add("[(TWD)"); // {    "alphabetic_code": "TWD",    "decimal_digits": "2",    "name": "New Taiwan dollar",    "numeric_code": "901" },
        iso4217.add("[(TZS)"); // {    "alphabetic_code": "TZS",    "decimal_digits": "2",    "name": "Tanzanian shilling",    "numeric_code": "834" },
        iso4217.add("[(UAH)"); // {    "alphabetic_code": "UAH",    "decimal_digits": "2",    "name": "Hryvnia",    "numeric_code": "980" },
        iso4217.add("[(UGX)"); // {    "alphabetic_code": "UGX",    "decimal_digits": "0",    "name": "Uganda shilling",    "numeric_code": "800" },
        iso4217.add("[(USD)"); // {    "alphabetic_code": "USD",    "decimal_digits": "2",    "name": "US dollar",    "numeric_code": "840" },
        iso4217.add("[(UYI)"); // {    "alphabetic_code": "UYI",    "decimal_digits": "0",    "name": "Uruguay Peso en Unidades Indexadas (UI)",    "numeric_code": "940" },
        iso4217.add("[(UYU)"); // {    "alphabetic_code": "UYU",    "decimal_digits": "2",    "name": "Peso Uruguayo",    "numeric_code": "858" },
        iso4217.add("[(UZS)"); // {    "alphabetic_code": "UZS",    "decimal_digits": "2",    "name": "Uzbekistan sum",    "numeric_code": "860" },
        iso4217.add("[(VEF)"); // {    "alphabetic_code": "VEF",    "decimal_digits": "2",    "name": "Bolivar Fuerte",    "numeric_code": "937" },
        iso4217.add("[(VND)"); // {    "alphabetic_code": "VND",    "decimal_digits": "0",    "name": "Dong",    "numeric_code": "704" },
        iso4217.add("[(VUV)"); // {    "alphabetic_code": "VUV",    "decimal_digits": "0",    "name": "Vatu",    "numeric_code": "548" },
        iso4217.add("[(WST)"); // {    "alphabetic_code": "WST",    "decimal_digits": "2",    "name": "Tala",    "numeric_code": "882" },
        iso4217.add("[(XAF)"); // {    "alphabetic_code": "XAF",    "decimal_digits": "0",    "name": "CFA Franc BEAC",    "numeric_code": "950" },
        iso4217.add("[(XCD)"); // {    "alphabetic_code": "XCD",    "decimal_digits": "2",    "name": "East Caribbean dollar",    "numeric_code": "951" },
        iso4217.add("[(XOF)"); // {    "alphabetic_code": "XOF",    "decimal_digits": "0",    "name": "CFA Franc BCEAO",    "numeric_code": "952" },
        iso4217.add("[(XPF)"); // {    "alphabetic_code": "XPF",    "decimal_digits": "0",    "name": "CFP franc",    "numeric_code": "953" },
        iso4217.add("[(XSU)"); // {    "alphabetic_code": "XSU",    "decimal_digits": "0",    "name": "SUCRE",    "numeric_code": "994" },
        iso4217.add("[(YER)"); // {    "alphabetic_code": "YER",    "decimal_digits": "2",    "name": "Yemeni rial",    "numeric_code": "886" },
        iso4217.add("[(ZAR)"); // {    "alphabetic_code": "ZAR",    "decimal_digits": "2",    "name": "Rand",    "numeric_code": "710" },
        iso4217.add("[(ZMW)"); // {    "alphabetic_code": "ZMW",    "decimal_digits": "2",    "name": "Zambian kwacha",    "numeric_code": "967" },
        iso4217.add("[(ZWL)"); // {    "alphabetic_code": "ZWL",    "decimal_digits": "2",    "name": "ZWL",    "numeric_code": "932" }
        return iso4217;
    }
}
