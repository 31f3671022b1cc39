/*
 * Declares, as public static constants, the fixed settings of one card account: bank identifiers,
 * login page, password bounds, the engines to load, and the labels and fixed lists used when the
 * account is set up. WebUtils compares an account number with KONTONUMMER to choose this class,
 * then hands its login URL, names, log prefix and logo to WebAuth.
 */
package de.lannelor.finance.websync.institute.bwbank;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class InstitutOptions_MercedesCard {

    public static final String SHORT_NAME = "MercedesCard";
    public static final String LONG_NAME = "MercedesCard Visa Kartenservice";
    public static final String LOGIDENT = "[WebSync:MercedesCard] ";
    public static final String BLZ = "60050101";
    /**
     * WebUtils matches the account number against this value with equals, so it must differ from
     * the KONTONUMMER of the other options class.
     */
    public static final String KONTONUMMER = "0002785419";
    public static final String IBAN = "DE75600501010002785419";
    public static final String BIC = "SOLADEST600";
    /**
     * Both bounds are 5, so a password must have exactly five characters.
     */
    public static final int MIN_PASS_LENGTH = 5;
    public static final int MAX_PASS_LENGTH = 5;
    public static final String INSTITUT_CHARACTERISTICS = "";

    //maximaler Sync-Zeitraum: Millisekunden seit dem 01.01.2000
    public static final long MAX_DATASYNC_TIME = (long) new Date().getTime() - new GregorianCalendar(2000, 0, 1).getTimeInMillis();

    //LoginURL
    public static final String LOGIN_URL = "https://kso.bw-bank.de/";

    //Define Engines to use
    public static final String neededEngines = "selenium,pdfbox";
    public static final String excludeSeleniumOn = "";
    public static final String excludeHTMLUnitOn = "";
    public static final String excludePhantomJsOn = "";
    public static final String excludePDFBoxOn = "";
    public static final String excludePOIOn = "";
    public static final String excludeBrowserUpProxyOn = "";

    //Institut-Spezifische Variablen
    public static final String LOGO_PATH = "institutlogo-mercedescard.png";
    public static final String AD_URL = "https://www.mercedes-creditcard.de";
    public static final String USERNAME_NOTE = "Ihre 16-stellige Kreditkartennummer";
    public static final String ACCOUNTNR_NOTE = "";
    /**
     * Double-brace initialisation builds an anonymous ArrayList subclass. Final fixes only the
     * reference, so entries can still be changed. The one entry starts with KONTONUMMER.
     */
    public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {{
        add("0002785419 - MercedesCard Visa Kartenservice");
    }};
    public static final ArrayList<String> BANKNR_LIST = new ArrayList<>() {{

    }};
    public static final boolean NEED_SUBACCOUNTNR = false;
    public static final String SUBACCOUNTNR_NOTE = "";
    public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<>() {{

    }};
    /**
     * The login is the card number, which WebAuth types into the field with id kartennummer.
     */
    public static final boolean NEED_CREDITCARDNR = true;
    public static final String ACCOUNTTYPE1 = "";
    public static final String ACCOUNTTYPE2 = "";
    public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<>() {{

    }};
    public static final String EXTRAATTRIBUTES_NOTE = "";

}
