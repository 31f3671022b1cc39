/*
 * Holds the constant settings for the second card account of this package. It has the same fields
 * as the first options class but its own account number, login URL, names and logo. WebUtils picks
 * these values whenever the account number passed in equals KONTONUMMER here, and WebAuth uses
 * them to open the login page and label its log lines.
 */
package de.lannelor.finance.websync.institute.bwbank;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class InstitutOptions_PAYBACKVisa {

    public static final String SHORT_NAME = "PAYBACKVisa";
    public static final String LONG_NAME = "PAYBACK Visa Kartenservice";
    public static final String LOGIDENT = "[WebSync:PAYBACKVisa] ";
    public static final String BLZ = "60050101";
    /**
     * Must stay distinct from the other class's KONTONUMMER. WebUtils checks that class first, so
     * for a duplicate it would return that class's values.
     */
    public static final String KONTONUMMER = "0002785550";
    public static final String IBAN = "DE30600501010002785550";
    public static final String BIC = "SOLADEST600";
    public static final int MIN_PASS_LENGTH = 5;
    /**
     * Equal to MIN_PASS_LENGTH, so exactly five characters are allowed.
     */
    public static final int MAX_PASS_LENGTH = 5;
    public static final String INSTITUT_CHARACTERISTICS = "";

    //maximaler Sync-Zeitraum: Millisekunden seit dem 01.01.2000
    public static final long MAX_DATASYNC_TIME = (long) new Date().getTime() - new GregorianCalendar(2000, 0, 1).getTimeInMillis();

    //LoginURL
    public static final String LOGIN_URL = "https://kso.bw-bank.de/payback";

    //Define Engines to use
    public static final String neededEngines = "selenium,pdfbox";
    public static final String excludeSeleniumOn = "";
    public static final String excludeHTMLUnitOn = "";
    public static final String excludePhantomJsOn = "";
    public static final String excludePDFBoxOn = "";
    public static final String excludePOIOn = "";
    public static final String excludeBrowserUpProxyOn = "";

    //Institut-Spezifische Variablen
    public static final String LOGO_PATH = "institutlogo-paybackvisa.png";
    public static final String AD_URL = "https://www.payback.de";
    /**
     * Describes the login that WebAuth enters into the kartennummer field.
     */
    public static final String USERNAME_NOTE = "Ihre 16-stellige Kreditkartennummer";
    public static final String ACCOUNTNR_NOTE = "";
    public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>() {{
        add("0002785550 - PAYBACK Visa Kartenservice");
    }};
    public static final ArrayList<String> BANKNR_LIST = new ArrayList<>() {{

    }};
    public static final boolean NEED_SUBACCOUNTNR = false;
    public static final String SUBACCOUNTNR_NOTE = "";
    /**
     * This is the only list field here without final, so the list itself can be replaced, not just
     * its entries.
     */
    public static ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<>() {{

    }};
    public static final boolean NEED_CREDITCARDNR = true;
    public static final String ACCOUNTTYPE1 = "";
    public static final String ACCOUNTTYPE2 = "";
    public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<>() {{

    }};
    public static final String EXTRAATTRIBUTES_NOTE = "";
}
